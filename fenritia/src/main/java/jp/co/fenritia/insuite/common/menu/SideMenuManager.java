package jp.co.fenritia.insuite.common.menu;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.insuite.common.menu.impl.SideMenuImpl;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.PermissionChecker;

import org.apache.commons.lang.StringUtils;

/**
 * Holds the side menus by key. Menu files are read from the class path /WEB-INF/side-menu/; a menu
 * changed by a module (clusters added) is loaded again to replace the one held. A view shows a side
 * menu as getSideMenu(request, key) gives it for the request.
 */
public class SideMenuManager {

	/** Where the side menu files are on the class path. */
	public static final String MENU_PATH = "/WEB-INF/side-menu/";

	/** The request parameters that a side menu and its hook read, and that its links carry on. */
	private static final String[] PARAMETERS = { "binderId", "menuAction", "favorite" };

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

	/**
	 * The side menu of key for this request with the request's binderId, menuAction and favorite
	 * as its parameters (see getSideMenu(request, key, parameterMap)).
	 */
	public SideMenu getSideMenu(HttpServletRequest request, String key) throws Exception {
		return getSideMenu(request, key, requestParameters(request));
	}

	/**
	 * The request's binderId, menuAction and favorite, those that are given.
	 */
	public static Map<String, String> requestParameters(HttpServletRequest request) {
		Map<String, String> parameterMap = new LinkedHashMap<String, String>();
		for (String name : PARAMETERS) {
			if (StringUtils.isNotEmpty(request.getParameter(name))) {
				parameterMap.put(name, request.getParameter(name));
			}
		}
		return parameterMap;
	}

	/**
	 * The side menu of key for this request: a copy that the menu's hook adjusts with the
	 * parameters, keeping the items whose permission passes for the request account (the
	 * parameters are those of the permission context too), their links carrying the parameters
	 * the hook leaves. Null for an unknown key.
	 */
	public SideMenu getSideMenu(HttpServletRequest request, String key, Map<String, String> parameterMap)
			throws Exception {
		SideMenu menu = menus.get(key);
		if (menu == null) {
			return null;
		}
		SideMenuImpl copy = ((SideMenuImpl) menu).copy();
		PermissionChecker.PermissionContext context = new PermissionChecker.PermissionContext(
				SessionValidator.getRequestAccount());
		for (Map.Entry<String, String> p : parameterMap.entrySet()) {
			context.setParameter(p.getKey(), p.getValue());
		}
		if (copy.getHook() != null) {
			SideMenuHook hook = (SideMenuHook) Class.forName(copy.getHook()).newInstance();
			hook.postProcess(request, copy, context, parameterMap);
		}
		for (SideMenuItemCluster cluster : copy.getClusterList()) {
			for (ListIterator<SideMenuItem> it = cluster.getItemList().listIterator(); it.hasNext();) {
				SideMenuItem item = it.next();
				context.setParameter("SideMenuPermissionContext.item", item);
				PermissionChecker checker = item.getRequiredPermission();
				if (checker != null && !checker.check(context)) {
					it.remove();
				} else if (item.getLinkUrl() != null) {
					SideMenuItem shown = cluster.createNewItem();
					shown.setResourceName(item.getResourceName());
					shown.setResourceBundle(item.getResourceBundle());
					shown.setIconFilename(item.getIconFilename());
					shown.setLinkJS(item.getLinkJS());
					StringBuilder url = new StringBuilder(item.getLinkUrl());
					for (Map.Entry<String, String> p : parameterMap.entrySet()) {
						if (url.indexOf("?" + p.getKey() + "=") < 0 && url.indexOf("&" + p.getKey() + "=") < 0) {
							url.append(url.indexOf("?") < 0 ? '?' : '&').append(p.getKey()).append('=')
									.append(URLEncoder.encode(p.getValue(), "UTF-8"));
						}
					}
					shown.setLinkUrl(url.toString());
					it.set(shown);
				}
			}
		}
		return copy;
	}
}
