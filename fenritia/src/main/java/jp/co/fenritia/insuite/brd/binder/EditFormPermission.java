/*
 * Grants form settings editing only when the binder's authority checker exists and allows it; a
 * missing checker denies.
 */
package jp.co.fenritia.insuite.brd.binder;

import jp.co.fenritia.insuite.system.PermissionChecker;

/**
 * ドキュメント設定権限を設定する
 * 
 */
public class EditFormPermission extends AbstractBinderPermission {
	@Override
	public boolean check(PermissionChecker.PermissionContext context) {
		BinderAuthorityChecker bac = getAuthorityChecker(context);
		if (bac == null) return false;
		return bac.isSettingFormEditable();
	}
}
