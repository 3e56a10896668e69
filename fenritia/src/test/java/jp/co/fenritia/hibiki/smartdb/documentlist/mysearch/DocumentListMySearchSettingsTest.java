package jp.co.fenritia.hibiki.smartdb.documentlist.mysearch;

import static org.junit.Assert.assertFalse;

import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

/**
 * The settings of the document list's "My Search", as the save of the settings screen parses them.
 */
public class DocumentListMySearchSettingsTest {

	@Test
	public void settingsSavedWithoutTheSearchingActionBoxReadItAsOff() throws Exception {
		// the unchecked box sends no parameter; the other box is checked
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, m, args) -> m.getName().equals("getParameter")
						&& DocumentListMySearchSettings.KEY_DIF_DISPALY.equals(args[0]) ? "true" : null);
		DocumentListMySearchSettings settings = new DocumentListMySearchSettings();
		settings.parseHttpParams(request);
		assertFalse(settings.isSearchingAction());
	}
}
