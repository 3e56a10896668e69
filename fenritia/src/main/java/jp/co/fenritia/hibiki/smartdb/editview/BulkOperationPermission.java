/*
 * Grants bulk operation unless the context parameter enableBulkOperation holds Boolean false; a
 * missing value, a null, or any exception such as a failed cast all grant it.
 */
package jp.co.fenritia.hibiki.smartdb.editview;

import jp.co.fenritia.insuite.system.PermissionChecker;

/**
 * 一括操作権限
 */
public class BulkOperationPermission extends PermissionChecker.AbstractPermissionChecker{

	@Override
	public boolean check(PermissionChecker.PermissionContext context) {
		try{
			Boolean b = (Boolean)context.getParameter( "enableBulkOperation" );
			return b == null ? true : b.booleanValue();
		}catch(Exception e){
			return true;
		}
	}
}
