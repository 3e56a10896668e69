/*
 * Grants the common-item admin permission only when the feature is switched on in configuration
 * and the user is a BRD system administrator; any exception during the admin check is logged and
 * treated as a denial.
 */
package jp.co.fenritia.hibiki.smartdb.commonitem;

import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.BRDSystemAdminPermission;
import jp.co.fenritia.insuite.system.PermissionChecker;

public class CommonItemAdminPermission extends BRDSystemAdminPermission {
	@Override
	public boolean check(PermissionChecker.PermissionContext context) {
		if (!CommonItemManager.isCommonItemEnabled()) {
			return false;
		}
		try {
			return BRD.getSystemAdministrators().isAdministrator(context.getUserAccount());
		} catch (Exception e) {
			log.error("failed to check BRD System Admin permission", e);
		}
		return false;
	}
}
