/*
 * Permission check for the delegation menu. It returns false when the sanction license is off;
 * otherwise the side-menu permission setting picks the rule. Under user, sanction administrators
 * and organization principals pass; under admin, only administrators pass; under none, nobody
 * does.
 */
package jp.co.fenritia.hibiki.smartdb.sanction.authority;

import jp.co.fenritia.hibiki.smartdb.sanction.Sanction;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.role.RoleException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.PermissionChecker;

/**
 * 稟議委任権限のチェッカーです。
 */
public class  SanctionDelegationChecker extends SanctionPermissionSettingsChecker {
  
	@Override
	public boolean check(PermissionChecker.PermissionContext pc) {

		//ライセンスチェック
		boolean isSanctionEnable = Sanction.isEnabled();
	    if (!isSanctionEnable) {
	      return false;
	    }
	    
	    SettingValue  value = getSideMenuPermissionSettings();
        
        boolean isSanctionAdmin =  false;
        // The account comes from the current request's session, not from the permission context
        // pc.
        Account loginUser = SessionValidator.getRequestAccount();     
        try {
            isSanctionAdmin =  SanctionAuthorityManager.isSanctionAdministrator(loginUser);     
        }
        catch (RoleException e) {
            // A failed administrator lookup is logged and counts as not an administrator.
            log.error(null, e);
        }
        
        boolean enable = false;

        switch (value) {
            case user:
                // isPrincipal is evaluated only for the user setting, and its RuntimeException is
                // not caught here.
                boolean isPrincipal = SanctionAuthorityManager.isPrincipal(loginUser);
                enable = isSanctionAdmin || isPrincipal;
                break;

            case admin:
                enable = isSanctionAdmin;
                break;

            case none:
                enable =  false;
                break;
        }
        return enable;

		
	}
}
