package jp.co.fenritia.insuite.common.menu;

import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.toolbox.widgets.TopMenu;
import jp.co.fenritia.insuite.common.menu.impl.MenuImpl;
import jp.co.fenritia.insuite.common.menu.impl.MenuItemImpl;
import jp.co.fenritia.insuite.common.session.SessionValidator;

/**
 * Holds the tab menus read from the menu files (class path /WEB-INF/menu/), by descriptor, and puts
 * a menu with its selected tab into the request for the view.
 */
public class MenuManager {

	/** Where the menu files are on the class path. */
	public static final String MENU_PATH = "/WEB-INF/menu/";

	private final Map<String, Menu> menus = new ConcurrentHashMap<String, Menu>();

	/**
	 * Reads a menu file and keeps the menu under its descriptor.
	 */
	public Menu loadMenu(String fname) throws Exception {
		InputStream in = MenuManager.class.getResourceAsStream(MENU_PATH + fname);
		if (in == null) {
			throw new IllegalArgumentException("menu file not found: " + MENU_PATH + fname);
		}
		Menu menu = new MenuImpl(in);
		menus.put(menu.getDescriptor(), menu);
		return menu;
	}

	public Menu getMenu(String descriptor) {
		return menus.get(descriptor);
	}

	public MenuItem createNewItem() {
		return new MenuItemImpl();
	}

	public void setMenuToRequestById(HttpServletRequest request, String descriptor, String selectedId) {
		setMenuToRequestById(request, getMenu(descriptor), selectedId, Collections.<String, String>emptyMap());
	}

	public void setMenuToRequestById(HttpServletRequest request, String descriptor, String selectedId,
			Map<String, String> parameterMap) {
		setMenuToRequestById(request, getMenu(descriptor), selectedId, parameterMap);
	}

	public void setMenuToRequestById(HttpServletRequest request, Menu menu, String selectedId) {
		setMenuToRequestById(request, menu, selectedId, Collections.<String, String>emptyMap());
	}

	/**
	 * Puts the menu into the request as "menu" (a TopMenu) with the tab of selectedId selected and
	 * the parameters added to every link.
	 */
	public void setMenuToRequestById(HttpServletRequest request, Menu menu, String selectedId,
			Map<String, String> parameterMap) {
		Menu copy = (Menu) menu.clone();
		if (!parameterMap.isEmpty()) {
			for (MenuItem item : copy.getList()) {
				item.setLinkUrl(item.getLinkUrl(parameterMap));
			}
		}
		try {
			TopMenu topMenu = new TopMenu(SessionValidator.getSession(request), copy);
			topMenu.setSelectedItem(selectedId);
			request.setAttribute("menu", topMenu);
		} catch (Exception e) {
			throw new IllegalStateException("failed to set menu " + menu.getDescriptor(), e);
		}
	}
}
