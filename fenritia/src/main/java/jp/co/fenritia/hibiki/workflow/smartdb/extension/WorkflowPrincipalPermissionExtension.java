/*
 * Extension point for per-block edit and display checks in workflow principal permissions; an
 * implementation returns a Boolean decision, or null when it gives none, as the sanction
 * implementation does.
 */
package jp.co.fenritia.hibiki.workflow.smartdb.extension;

import jp.co.fenritia.hibiki.workflow.smartdb.WorkflowPrincipalPermissions;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormBlock;

public interface WorkflowPrincipalPermissionExtension {

	public Boolean canEditBlock(WorkflowPrincipalPermissions permissions, FormBlock block, DataRecord dataRecord);
	public Boolean canDisplayBlock(WorkflowPrincipalPermissions permissions, FormBlock block, DataRecord dataRecord);

}
