/*
 * Starts the application once and checks the JSON that RichTextData produces for the edit form
 * when the request's User-Agent is a phone and the CKEditor switch is off. The test sets
 * request-wide attributes from a proxy request and changes the private static flag by reflection.
 * It restores both in finally, because the flag is static and so outlives this test.
 */
package jp.co.fenritia.hibiki.smartdb.richtext;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.TestApplication;
import jp.co.fenritia.insuite.system.TestBinders;

import net.sf.json.JSONObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A rich text value as an iPhone or Android browser edits it when CKEditor is not used: a value that the rich
 * text editor did not write is edited as its text.
 */
public class RichTextDataTest {

	@BeforeClass
	public static void start() throws Exception {
		TestApplication.start(2525);
		Application.init(null);
	}

	@AfterClass
	public static void stop() {
		TestApplication.stop();
	}

	/**
	 * Answers only the User-Agent header and the context path; every other call returns null.
	 */
	private static HttpServletRequest request(String userAgent) {
		return (HttpServletRequest) Proxy.newProxyInstance(RichTextDataTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, m, args) -> {
					if (m.getName().equals("getHeader") && "User-Agent".equals(args[0])) {
						return userAgent;
					} else if (m.getName().equals("getContextPath")) {
						return "/hibiki";
					}
					return null;
				});
	}

	@Test
	public void mobileEditsAPlainValueAsItsText() throws Exception {
		TestBinders.signIn("admin");
		SessionValidator.setGlobalAttributes(request("Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X)"),
				SessionValidator.getRequestSession());
		Field ck = RichText.class.getDeclaredField("useCKEDITOR");
		ck.setAccessible(true);
		boolean old = ck.getBoolean(null);
		// Forces the path without CKEditor; the old value is read first so that finally can
		// restore it.
		ck.setBoolean(null, false);
		try {
			RichTextData data = new RichTextData();
			data.setValue("<p>first <b>line</b></p>");
			JSONObject json = data.toJSONObject(RichTextItem.createInstance());
			assertEquals(true, json.getBoolean("isNotRichText"));
			// Tags are dropped and their text kept: "<p>first <b>line</b></p>" gives "first line".
			assertEquals("first line", json.getString("value"));
		} finally {
			ck.setBoolean(null, old);
			SessionValidator.clearThreadLocalValues();
		}
	}
}
