/*
 * Grants or denies access according to a system setting that is read on every check. With user
 * everyone is allowed, with admin only process administrators are allowed, and with none nobody
 * is.
 */
package jp.co.fenritia.hibiki.workflow.absenceproxy;

import jp.co.fenritia.hibiki.workflow.authority.ProcessAuthorityManager;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.role.RoleException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.PermissionChecker;

/**
 * システム設定 hibiki.brd.sidemenu.personalsettings の値に応じて、アクセス可否を判定します。<br>
 * <ul>
 * <li>admin（業務アプリ管理者のみ）</li>
 * <li>user（全員）</li>
 * <li>none（アクセス不可）</li>
 * </ul>
 *
 */
public class PersonalSettingsChecker extends PermissionChecker.AbstractPermissionChecker {
    /** 設定値のキーです。 */
    private static final String ENABLE_PERSONAL_SETTINGS = "hibiki.brd.sidemenu.personalsettings";

    /** 設定値に使用する名前 */
    enum SettingValue {
        user, admin, none;
    }

    @Override
    public boolean check(PermissionChecker.PermissionContext context) {
        // Starting at user keeps that level if reading the setting fails below.
        SettingValue value = SettingValue.user;

        try {
            // A missing setting defaults to user. A value that names no constant makes valueOf
            // throw, which is logged and leaves the value at user.
            value = SettingValue.valueOf(Application.getHibikiApplication().getSystemDefault().getString(ENABLE_PERSONAL_SETTINGS, SettingValue.user.toString()));
        } catch (Exception e) {
            log.error("Failed to get " + ENABLE_PERSONAL_SETTINGS, e);
        }

        boolean enable = false;

        switch (value) {
            case user:
                enable = true;
                break;
            case admin:
                /* 業務アプリ管理者のみに処理を許可する場合 */
                Account loginUser = SessionValidator.getRequestAccount();
                try {
                    // A RoleException is logged and leaves enable false, so the check denies
                    // access.
                    enable = ProcessAuthorityManager.isProcessAdministrator(loginUser);
                } catch (RoleException e) {
                    log.error(null, e);
                }
                break;
            case none:
                /* 無効 */
                enable = false;
                break;
        }
        return enable;
    }
}
