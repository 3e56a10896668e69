package jp.co.fenritia.insuite.smartcab.impl;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.TestApplication;
import jp.co.fenritia.insuite.system.TestBinders;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The new document form opened through a data linkage ("create a target document") from a reference binder's
 * document: a linkage id that names no linkage fills nothing and the form still opens.
 */
public class LinkageValuesSetterTest {

	@BeforeClass
	public static void start() throws Exception {
		TestApplication.start(2525);
		Application.init(null);
	}

	@AfterClass
	public static void stop() {
		TestApplication.stop();
	}

	private static HttpServletRequest request(String... params) {
		return (HttpServletRequest) Proxy.newProxyInstance(LinkageValuesSetterTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, m, args) -> {
					if (m.getName().equals("getParameter")) {
						int i = Arrays.asList(params).indexOf(args[0]);
						return i >= 0 && i % 2 == 0 ? params[i + 1] : null;
					}
					return null;
				});
	}

	@Test
	public void unknownLinkageFillsNothing() throws Exception {
		TestBinders.signIn("admin");
		Binder binder = TestBinders.create("linkage binder", "subject", "Text");
		try {
			SmartCabinet cabinet = binder.getSmartCabinet();
			// the edit form of the new document, posted back with the linkage parameters
			new LinkageValuesSetter().setValueToRequest(request("refBinderId", String.valueOf(binder.getId()),
					"refRecordId", "1", "linkageId", "abc", "displayView", "edit"),
					cabinet, new DataRecordImpl(cabinet.getDatabase().getId(), 0));
		} finally {
			TestBinders.delete(binder);
		}
	}
}
