/*
 * Base permission checker for the sanction side menu. getSideMenuPermissionSettings reads the
 * system default hibiki.brd.sidemenu.permissionsettings as user, admin or none, falling back to
 * admin. check applies the license test and then the rule for that value. The delegation checkers
 * in this package reuse the setting lookup and override check with their own rules.
 */
package jp.co.fenritia.hibiki.smartdb.sanction.authority;

import jp.co.fenritia.hibiki.smartdb.sanction.Sanction;
import jp.co.fenritia.hibiki.smartdb.sanction.SanctionDelegationManager;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.role.RoleException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.PermissionChecker;

public class SanctionPermissionSettingsChecker extends PermissionChecker.AbstractPermissionChecker {
    
    protected static  final String ENABLE_PERMISSION_SETTINGS ="hibiki.brd.sidemenu.permissionsettings";  //ruleフラグ  
    

    /**
     * The constant names must match the setting's text exactly, because valueOf is case-sensitive.
     */
    protected  enum SettingValue {
        user,
        admin,
        none ;     
    }


    protected SettingValue getSideMenuPermissionSettings(){
        
        SettingValue value = SettingValue.admin;
        
        try {
            Application app = Application.getHibikiApplication();

            // An unset key yields the default "admin". A value matching no constant, such as
            // "Admin", makes valueOf throw; the error is logged and admin is kept.
            value = SettingValue.valueOf(app.getSystemDefault().getString(ENABLE_PERMISSION_SETTINGS, SettingValue.admin.toString()));
        }
        catch(Exception ex) {
            log.error("Failed to get hibiki.brd.sidemenu.permissionsettings", ex);
        }

        return value;
        
    }  
    
  public boolean check(PermissionChecker.PermissionContext pc) {

    // ライセンスチェック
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
        log.error(null, e);
    }
    
    boolean enable = false;

    switch (value) {
        case user:
            boolean isPrincipal = SanctionAuthorityManager.isPrincipal(loginUser);
            
            // Under user, administrators and principals pass without a delegation lookup; anyone
            // else passes only as a delegate.
            if( isSanctionAdmin || isPrincipal){
                enable =  true;
            }
            else{
                SanctionDelegationManager manager = Sanction.getInstance().getSanctionDelegManager(); 
                enable = manager.isDelegate(loginUser.getId());
            }
            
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
