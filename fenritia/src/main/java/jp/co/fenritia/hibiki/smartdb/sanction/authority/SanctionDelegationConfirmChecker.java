/*
 * Permission check for delegation confirmation. It returns false when the sanction license is off.
 * Otherwise the user must be a delegate according to SanctionDelegationManager, and under the
 * admin setting must also be a sanction administrator. The none setting denies everyone.
 */
package jp.co.fenritia.hibiki.smartdb.sanction.authority;

import jp.co.fenritia.hibiki.smartdb.sanction.Sanction;
import jp.co.fenritia.hibiki.smartdb.sanction.SanctionDelegationManager;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.role.RoleException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.PermissionChecker;

/**
 * 稟議委任権限のチェッカーです。
 */
public class  SanctionDelegationConfirmChecker extends SanctionPermissionSettingsChecker {
        
    @Override
    public boolean check(PermissionChecker.PermissionContext pc) {
        
        //ライセンスチェック
        boolean isSanctionEnable = Sanction.isEnabled();
        if (!isSanctionEnable) {
          return false;
        }
        
        SettingValue  value = getSideMenuPermissionSettings();
        
        boolean isSanctionAdmin =  false;
        Account loginUser = SessionValidator.getRequestAccount();     
        try {
            isSanctionAdmin =  SanctionAuthorityManager.isSanctionAdministrator(loginUser);     
        }
        catch (RoleException e) {
            // A failed administrator lookup is logged and counts as not an administrator.
            log.error(null, e);
        }
        
        SanctionDelegationManager manager = Sanction.getInstance().getSanctionDelegManager(); 
        
        // Looked up for every setting, including none, before the switch.
        boolean isDelegate = manager.isDelegate(loginUser.getId());

        
        boolean enable = false;

        switch (value) {
            case user:
                enable =  isDelegate;
                break;

            case admin:
                // For example, under admin a sanction administrator who is not a delegate gets
                // false, and so does a delegate who is not an administrator.
                enable = isSanctionAdmin && isDelegate; 
                break;

            case none:
                enable =  false;
                break;
                
        }
        
        return enable;
    }
        
}
