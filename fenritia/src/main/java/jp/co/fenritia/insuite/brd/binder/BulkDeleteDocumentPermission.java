/*
 * Decides whether the bulk-delete side-menu item may be shown. An item linking to
 * "BRDBulkDelete.do" also needs the system default "brd.side-menu.show.bulkDeleteDocument" to be
 * true, on top of the parent bulk-operation check.
 */
package jp.co.fenritia.insuite.brd.binder;

import jp.co.fenritia.insuite.common.menu.SideMenuItem;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.PermissionChecker;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 一括削除権限のチェック
 * 一括削除のシステムのデフォルト値を参照する
 * 
 */
public class BulkDeleteDocumentPermission extends BulkOperatorPermission {

	private final Log log = LogFactory.getLog(BulkDeleteDocumentPermission.class);

	@Override
	public boolean check(PermissionChecker.PermissionContext context) {
		// システムのデフォルト値よりも一括削除が操作ができるか判断
		SideMenuItem item = (SideMenuItem) context
				.getParameter("SideMenuPermissionContext.item");
		// Any other link, or no item in the context, skips the system default and goes straight to
		// the parent check.
		if (item != null && "BRDBulkDelete.do".equals(item.getLinkUrl())) {
			String key = "brd.side-menu.show.bulkDeleteDocument";
			try {
				boolean isShowDocBulkDeleteMenuItem = Application
						.getHibikiApplication().getSystemDefault()
						.getBoolean(key, false);
				if (isShowDocBulkDeleteMenuItem == false) {
					return false;
				}
			} catch (Exception e) {
				// ログを出力して表示しない
				log.warn(String.format("Failed load default value for %s, use false for default value.",key),e);
				// A failure to read the setting hides the item, the same as a false value.
				return false;
			}
		}
		return super.check(context);
	}
}
