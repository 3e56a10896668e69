/*
 * Grants the check only to accounts that report themselves as system administrators; a null
 * context or account, or an exception from that lookup, yields false.
 */
package jp.co.fenritia.insuite.system;

/**
 * Permits the system administrators (Account.isSystemAdministrator()).
 */
public class SystemAdminPermission extends PermissionChecker.AbstractPermissionChecker {

	@Override
	public boolean check(PermissionContext context) {
		if (context == null || context.getUserAccount() == null) {
			return false;
		}
		try {
			return context.getUserAccount().isSystemAdministrator();
		} catch (Exception e) {
			log.error("failed to check system administrator permission", e);
			return false;
		}
	}
}
