/*
 * Grants the permission only when the context's user account is a sanction administrator according
 * to SanctionAuthorityManager; any exception from that lookup is logged and the result stays
 * false, so an error denies access.
 */
package jp.co.fenritia.hibiki.smartdb.sanction.authority;

import jp.co.fenritia.insuite.system.PermissionChecker;

/**
 * 稟議管理者権限のチェッカーです。
 */
public class SanctionAdministratorChecker extends PermissionChecker.AbstractPermissionChecker {

    @Override
    public boolean check(PermissionChecker.PermissionContext pc) {
        
        boolean allowed = false;
        try {

            allowed = SanctionAuthorityManager.isSanctionAdministrator(pc.getUserAccount());

        } catch (Exception e) {
            log.error("failed to check Sanction Admin permission", e);
        }

        return allowed;
    }
}
