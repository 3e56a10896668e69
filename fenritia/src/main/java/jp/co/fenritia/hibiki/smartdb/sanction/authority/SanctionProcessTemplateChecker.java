/*
 * Grants the permission only when the context's user account is a sanction administrator and the
 * sanction license is enabled. The administrator lookup runs even when the license is off; any
 * exception from it is logged and denies access.
 */
package jp.co.fenritia.hibiki.smartdb.sanction.authority;

import jp.co.fenritia.hibiki.smartdb.sanction.Sanction;
import jp.co.fenritia.insuite.system.PermissionChecker;

/**
 * 稟議承認権限のチェッカーです。
 */
public class SanctionProcessTemplateChecker extends PermissionChecker.AbstractPermissionChecker {
  
  @Override
  public boolean check(PermissionChecker.PermissionContext pc) {

      //ライセンスチェック
      boolean isSanctionEnable = Sanction.isEnabled();
        
    boolean allowed = false;
    try {
        
      allowed =  SanctionAuthorityManager.isSanctionAdministrator(pc.getUserAccount())&& isSanctionEnable; 
       
    } 
    catch (Exception e) {
      log.error("failed to check Sanction Admin permission", e);
    }

    return allowed;
  }
}
