/*
 * Grants bulk operation only when the binder's authority checker exists and enables it; a missing
 * checker denies.
 */
package jp.co.fenritia.insuite.brd.binder;

import jp.co.fenritia.insuite.system.PermissionChecker;

/**
 * 一括操作権限を設定する
 * 
 */
public class BulkOperatorPermission extends AbstractBinderPermission {

	@Override
	public boolean check(PermissionChecker.PermissionContext context) {
		
		BinderAuthorityChecker bac = getAuthorityChecker(context);
		if (bac == null) return false;
		return bac.isBulkOperationEnabled();
	}

}
