/*
 * Builds a binder's side menu for a second account and inspects the items of the binder cluster.
 * The class setup starts the test application and initialises Application. The test loads the
 * BRD-BINDER.xml menu, creates a binder as admin, then switches account so the permission checks
 * apply to an account that did not create it. The request proxy supplies only the binderId
 * parameter, and items flattens a cluster into "resource link" strings that the assertions match.
 */
package jp.co.fenritia.insuite.common.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.TestApplication;
import jp.co.fenritia.insuite.system.TestBinders;

/**
 * A binder's side menu as its page shows it: the binder hook adds the favourite item, the form design item is
 * left out for an account that may not design the form, and the links carry the binder.
 */
public class SideMenuManagerTest {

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
	 * Only getParameter("binderId") answers; every other request call returns null.
	 */
	private static HttpServletRequest request(String binderId) {
		return (HttpServletRequest) Proxy.newProxyInstance(SideMenuManagerTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class },
				(proxy, m, args) -> m.getName().equals("getParameter") && "binderId".equals(args[0]) ? binderId : null);
	}

	/**
	 * Each entry is the resource name, a space, then the link URL, or the JavaScript link when the
	 * URL is null, for example "Favorite.insert.title setFavorite('on')". Items from every cluster
	 * with the given id are collected, and an unknown id yields an empty list.
	 */
	private static List<String> items(SideMenu menu, String clusterId) {
		List<String> names = new ArrayList<String>();
		for (SideMenuItemCluster c : menu.getClusterList()) {
			if (c.getId().equals(clusterId)) {
				for (SideMenuItem i : c.getItemList()) {
					names.add(i.getResourceName() + " " + (i.getLinkUrl() != null ? i.getLinkUrl() : i.getLinkJS()));
				}
			}
		}
		return names;
	}

	@Test
	public void binderMenuRunsItsHookAndChecksPermissions() throws Exception {
		SideMenuManager manager = Application.getHibikiApplication().getSideMenuManager();
		// The menu definition is loaded before getSideMenu asks for the BRD_BINDER menu.
		manager.loadMenu("BRD-BINDER.xml");
		TestBinders.signIn("admin");
		Binder binder = TestBinders.create("side menu binder", "title", "Text");
		try {
			TestBinders.signIn("tanaka");
			List<String> user = items(manager.getSideMenu(request(String.valueOf(binder.getId())), "BRD_BINDER"), "binder");
			// The user.toString() message shows the whole item list when the assertion fails.
			assertFalse(user.toString(), user.contains("SideMenu.FormDesign.label BRDFormDesign.do?func=edit&binderId=" + binder.getId()));
			assertTrue(user.toString(), user.contains("SideMenu.BinderDetail.label BRDBinder.do?func=detail&binderId=" + binder.getId()));
			// The favourite item must come last, after the items from the menu file.
			assertEquals("Favorite.insert.title setFavorite('on')", user.get(user.size() - 1));
		} finally {
			TestBinders.signIn("admin");
			TestBinders.delete(binder);
		}
	}
}
