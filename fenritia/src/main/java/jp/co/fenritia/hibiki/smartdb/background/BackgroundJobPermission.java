package jp.co.fenritia.hibiki.smartdb.background;

import jp.co.fenritia.hibiki.smartdb.background.service.BulkOperationService;
import jp.co.fenritia.hibiki.smartdb.background.service.CSVExportService;
import jp.co.fenritia.insuite.system.PermissionChecker;

/**
 * Grants while the bulk operation or the CSV export runs in the background (as the background jobs page,
 * BackgroundManageAction, requires), so its menu entries show only then.
 */
public class BackgroundJobPermission extends PermissionChecker.AbstractPermissionChecker {

	public boolean check(PermissionChecker.PermissionContext context) {
		return BulkOperationService.isBackground() || CSVExportService.isBackground();
	}
}
