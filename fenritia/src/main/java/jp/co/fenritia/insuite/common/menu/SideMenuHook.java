package jp.co.fenritia.insuite.common.menu;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.insuite.system.PermissionChecker;

/**
 * Adjusts a side menu for one request before it is shown.
 */
public interface SideMenuHook {

	void postProcess(HttpServletRequest request, SideMenu sideMenu,
			PermissionChecker.PermissionContext permissionContext, Map<String, String> parameterMap);
}
