package jp.co.fenritia.insuite.system.filters;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.PermissionChecker.PermissionContext;
import jp.co.fenritia.insuite.system.SystemAdminPermission;

/**
 * Who may use the REST API and the system administration pages.
 */
public class ApiAccessFilter {

	/**
	 * @return whether the request comes through the REST API or from a system administrator
	 */
	public static boolean canAccessAPIorSystemAdminPage(HttpServletRequest request) {
		String path = request.getRequestURI().substring(request.getContextPath().length());
		if (path.startsWith("/rest/")) {
			return true;
		}
		Account account = SessionValidator.getRequestAccount();
		return account != null && new SystemAdminPermission().check(new PermissionContext(account));
	}
}
