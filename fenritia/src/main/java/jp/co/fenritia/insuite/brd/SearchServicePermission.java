/*
 * Grants the permission only when the full-text search executor reports isLuxorService as true; an
 * exception during the check is logged and denies it.
 */
package jp.co.fenritia.insuite.brd;

import jp.co.fenritia.insuite.common.search.FullTextSearchExecutor;
import jp.co.fenritia.insuite.system.PermissionChecker;

/**
 * 全文検索サービスが有効かどうかをチェックします。<br />
 */
public class SearchServicePermission extends PermissionChecker.AbstractPermissionChecker {

	public SearchServicePermission() {
	}

		public boolean check(PermissionChecker.PermissionContext permissionContext) {
		try {
			// ルクソールサービスかどうか
			if(FullTextSearchExecutor.getInstance().isLuxorService() == false){
				return false;
			}
		} catch (Exception e) {
			log.error("failed to check Search Service permission", e);
			return false;
		}
		return true;
	}
}
