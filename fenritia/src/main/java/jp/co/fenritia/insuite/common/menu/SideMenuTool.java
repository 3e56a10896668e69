package jp.co.fenritia.insuite.common.menu;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.insuite.system.Application;

import org.apache.velocity.tools.view.context.ViewContext;
import org.apache.velocity.tools.view.tools.ViewTool;

/**
 * The side menus for the views: $sideMenus.get(key) is the side menu of key as this request shows it
 * (see SideMenuManager.getSideMenu(request, key)); $sideMenus.get(key, binderId) for the binder that the page
 * shows when the request does not name it.
 */
public class SideMenuTool implements ViewTool {

	private HttpServletRequest request;

	public void init(Object context) {
		request = ((ViewContext) context).getRequest();
	}

	public SideMenu get(String key) throws Exception {
		return Application.getHibikiApplication().getSideMenuManager().getSideMenu(request, key);
	}

	public SideMenu get(String key, Object binderId) throws Exception {
		Map<String, String> parameterMap = SideMenuManager.requestParameters(request);
		parameterMap.put("binderId", String.valueOf(binderId));
		return Application.getHibikiApplication().getSideMenuManager().getSideMenu(request, key, parameterMap);
	}
}
