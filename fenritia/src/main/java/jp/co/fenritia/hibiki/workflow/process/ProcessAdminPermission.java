/*
 * Permission check that passes only when the context's user account is a process administrator;
 * any exception during the lookup counts as no permission.
 */
package jp.co.fenritia.hibiki.workflow.process;

import jp.co.fenritia.hibiki.workflow.authority.ProcessAuthorityManager;
import jp.co.fenritia.insuite.system.PermissionChecker;

/**
 * プロセス管理者権限チェッカです.
 */
public class ProcessAdminPermission extends PermissionChecker.AbstractPermissionChecker {

    @Override
    public boolean check(PermissionChecker.PermissionContext context) {
        boolean r = false;
        try {
            if (ProcessAuthorityManager.isProcessAdministrator(context
                    .getUserAccount())) {
                r = true;
            }
        } catch (Exception e) {
            // A failed lookup denies access instead of propagating.
            r = false;
        }
        return r;
    }

}
