/*
 * Grants this binder permission exactly when Master.isEnabled() returns true, whatever context is
 * passed in.
 */
package jp.co.fenritia.hibiki.smartdb.master;

import jp.co.fenritia.insuite.brd.binder.AbstractBinderPermission;
import jp.co.fenritia.insuite.system.PermissionChecker;

public class MasterAdministratorsSettingPermission extends AbstractBinderPermission {
 @Override
 public boolean check(PermissionChecker.PermissionContext context) {
     return Master.isEnabled();
 }
}
