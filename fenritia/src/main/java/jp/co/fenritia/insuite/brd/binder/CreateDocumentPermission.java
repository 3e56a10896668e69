/*
 * Grants document creation only when the binder's authority checker exists and reports documents
 * as creatable; otherwise it denies.
 */
package jp.co.fenritia.insuite.brd.binder;

import jp.co.fenritia.insuite.system.PermissionChecker;

public class CreateDocumentPermission extends AbstractBinderPermission {
    @Override
    public boolean check(PermissionChecker.PermissionContext context) {
        BinderAuthorityChecker bac = getAuthorityChecker(context);
        if (bac == null) return false;
        return bac.isDocumentCreatable();
    }
}
