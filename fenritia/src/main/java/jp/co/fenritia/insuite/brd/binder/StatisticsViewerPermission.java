/*
 * Grants the statistics view only when the binder's authority checker exists and enables
 * statistics. A missing checker, or any exception during the check, denies it; an exception is
 * logged first.
 */
package jp.co.fenritia.insuite.brd.binder;

import jp.co.fenritia.insuite.system.PermissionChecker;

/**
 * 統計グラフの権限チェック
 * 
 */
public class StatisticsViewerPermission extends AbstractBinderPermission {
	@Override
	public boolean check(PermissionChecker.PermissionContext context) {
		try {
			BinderAuthorityChecker bac = getAuthorityChecker(context);
			if (bac == null) return false;
			return bac.isStatEnabled();
		} catch (Exception e) {
			log.error("failed to check statistics viewer permission for binder", e);
			return false;
		}
	}
}
