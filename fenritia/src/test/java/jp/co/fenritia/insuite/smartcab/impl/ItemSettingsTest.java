/*
 * Posts item settings through a fake request and checks validation twice on the same item. The
 * non-numeric value makes isValid false. The numeric value posted next replaces it, and isValid
 * must then be true, so the earlier error cannot stay on the item.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.insuite.smartcab.HttpFormParameters;

import org.apache.struts.action.ActionMessages;
import org.junit.Test;

/**
 * An item's settings as the form designer posts them: a wrong value is refused, and the corrected value posted
 * again on the same item is accepted.
 */
public class ItemSettingsTest {

	/**
	 * Builds form parameters from name/value arguments given in alternation. The proxy answers
	 * only getParameter and returns null for every other request method.
	 */
	private static HttpFormParameters params(String... params) {
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(ItemSettingsTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, m, args) -> {
					if (m.getName().equals("getParameter")) {
						int i = Arrays.asList(params).indexOf(args[0]);
						// A name counts only at an even index. For example, with params("size",
						// "10"), size maps to 10, while asking for "10" finds it at index 1 and
						// returns null.
						return i >= 0 && i % 2 == 0 ? params[i + 1] : null;
					}
					return null;
				});
		// The cast on null picks which create overload is called; no account is passed.
		return HttpFormParameters.create(request, (jp.co.fenritia.insuite.common.account.Account) null);
	}

	@Test
	public void correctedNumberSizeIsAccepted() {
		NumberItem item = new NumberItem();
		item.setProperties(params("size", "ten"), null, false);
		assertFalse(item.isValid(new ActionMessages()));
		// This post goes to the same item instance, so its valid value has to overwrite the
		// refused one.
		item.setProperties(params("size", "10"), null, false);
		assertTrue(item.isValid(new ActionMessages()));
	}

	@Test
	public void correctedRichTextHeightIsAccepted() {
		RichTextItem item = new RichTextItem();
		item.setProperties(params("height", "tall"), null, false);
		assertFalse(item.isValid(new ActionMessages()));
		item.setProperties(params("height", "300"), null, false);
		assertTrue(item.isValid(new ActionMessages()));
	}
}
