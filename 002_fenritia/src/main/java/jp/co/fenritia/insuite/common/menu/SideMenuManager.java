package jp.co.fenritia.insuite.common.menu;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.co.fenritia.insuite.common.menu.impl.SideMenuImpl;

/**
 * Holds the side menus by key. Menu files are read from the class path /WEB-INF/side-menu/; a menu
 * changed by a module (clusters added) is loaded again to replace the one held.
 */
public class SideMenuManager {

	/** Where the side menu files are on the class path. */
	public static final String MENU_PATH = "/WEB-INF/side-menu/";

	private final Map<String, SideMenu> menus = new ConcurrentHashMap<String, SideMenu>();

	public SideMenu loadMenu(String fname) throws Exception {
		InputStream in = SideMenuManager.class.getResourceAsStream(MENU_PATH + fname);
		if (in == null) {
			throw new IllegalArgumentException("side menu file not found: " + MENU_PATH + fname);
		}
		return loadMenu(new SideMenuImpl(in));
	}

	public SideMenu loadMenu(SideMenu menu) {
		menus.put(menu.getKey(), menu);
		return menu;
	}

	public SideMenu getSideMenu(String key) {
		return menus.get(key);
	}
}
