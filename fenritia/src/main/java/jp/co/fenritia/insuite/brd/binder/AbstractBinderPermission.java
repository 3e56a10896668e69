/*
 * Base for permission checkers that need a binder's authority checker, built from values held in
 * the permission context.
 */
package jp.co.fenritia.insuite.brd.binder;

import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.system.PermissionChecker;

/**
 * BinderAuthorityCheckerを使って権限チェックを行うためのスーパークラス<br>
 */
abstract public class AbstractBinderPermission extends
        PermissionChecker.AbstractPermissionChecker {

    /**
     * バインダー権限チェックを行うbacを取得<br>
     * 
     * @param context
     * @return
     */
    protected BinderAuthorityChecker getAuthorityChecker(PermissionChecker.PermissionContext context){
        // The checker is cached in the context under binderAuthorityChecker, so later calls on the
        // same context skip loading the binder.
        BinderAuthorityChecker bac = (BinderAuthorityChecker)context.getParameter("binderAuthorityChecker");
        if(bac!=null) return bac;
        try {
            // binderId must be a decimal string. A missing id gives null, and a non-numeric id
            // raises NumberFormatException, which the catch below handles.
            String strBinderId = (String) context.getParameter("binderId");
            if(strBinderId==null) return null;
            Binder binder = BRD.getBinderFactory().loadBinder(Long.parseLong(strBinderId));
            if(binder==null) return null;
            bac = binder.getAuthorityChecker(context.getUserAccount());
            context.setParameter("binderAuthorityChecker", bac); // 一度取得したらセットして再度取らないようにする
            return bac;
        } catch (Exception e) {
            log.error("failed to get BinderAuthorityChecker to check permission"
                    + getClass().getName(), e);
            // Any failure is logged and reported as null, so callers must treat null as meaning no
            // checker is available.
            return null;
        }
    }
}
