/*
 * Grants the permission only when BRD's system administrator list reports the context's user
 * account as an administrator; any exception is logged and yields false.
 */
package jp.co.fenritia.insuite.brd;

import jp.co.fenritia.insuite.system.PermissionChecker;

/**
 * BRDシステム管理者権限
 */
public class BRDSystemAdminPermission extends PermissionChecker.AbstractPermissionChecker {
	
	public boolean check(PermissionChecker.PermissionContext context) {
		try {
			return BRD.getSystemAdministrators().isAdministrator(context.getUserAccount());

		} catch (Exception e) {
			log.error("failed to check BRD System Admin permission", e);
			return false;
		}
	}
}
