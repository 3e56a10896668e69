/*
 * Grants access to the hook administrator settings only when the system default
 * hibiki.brd.documentControl.enable is true, which it is not when unset.
 */
package jp.co.fenritia.hibiki.smartdb.documentcontrol;

import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.PermissionChecker;

/**
 * ドキュメントコントロールの管理者設定の権限チェック
 */
public class DocumentControlAdministratorsSettingPermission extends PermissionChecker.AbstractPermissionChecker {

	@Override
	public boolean check(PermissionChecker.PermissionContext context) {
        Configuration defaults = Application.getHibikiApplication().getSystemDefault();
        return defaults.defaultBoolean("hibiki.brd.documentControl.enable", false);
    }
}
