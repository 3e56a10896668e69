/*
 * Decides, for sanction-route workflow tasks, whether the current principal may edit or display a
 * form block of a data record. Both methods return null when sanction is off or when the task
 * taken from the permissions object is not a WfActivity_SanctionRoute. Otherwise they look up the
 * principal's started activities for the record and pick the one whose activity definition matches
 * the task's. For internal documents the task then adjusts a serialized copy of the block, and
 * that copy makes the decision. Each call opens its own workflow session and closes it before the
 * decision is computed.
 */
package jp.co.fenritia.hibiki.workflow.smartdb.extension;

import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.hibiki.smartdb.sanction.Sanction;
import jp.co.fenritia.hibiki.workflow.Workflow;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedActivity;
import jp.co.fenritia.hibiki.workflow.smartdb.WfActivity_DocumentTask;
import jp.co.fenritia.hibiki.workflow.smartdb.WfActivity_SanctionRoute;
import jp.co.fenritia.hibiki.workflow.smartdb.WorkflowPermissions;
import jp.co.fenritia.hibiki.workflow.smartdb.WorkflowPrincipalPermissions;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.impl.AbstractBlock;

import org.apache.commons.lang.SerializationUtils;
import org.hibernate.Session;

public class SanctionWorkflowPrincipalPermissionExtension implements WorkflowPrincipalPermissionExtension {
	
	/**
	 * Returns null when sanction is disabled or the task is not a sanction route, so no decision
	 * is given; otherwise returns the edit decision for the block.
	 */
	public Boolean canEditBlock(WorkflowPrincipalPermissions permissions, FormBlock block, DataRecord dataRecord){
		if (!Sanction.isEnabled()) return null;
		WfActivity_DocumentTask task = permissions.getTask();
		if (!(task instanceof WfActivity_SanctionRoute)) return null;
		
		Binder binder = permissions.getBinder();
		Account user = permissions.getUser();
		SmartCabinet smartCabinet = permissions.getSmartCabinet();
		
		// The block is deep-copied through serialization, so the task's layout adjustments change
		// only tempBlock and never the block passed in.
		AbstractBlock tempBlock = (AbstractBlock)SerializationUtils.clone((AbstractBlock)block) ;

		Session session = jp.co.fenritia.hibiki.workflow.Workflow.getSession();
		List<WfStartedActivity> insList = new ArrayList<WfStartedActivity>();
		// The session is closed in finally, so it is released even when the lookup throws.
		try {
			insList = WorkflowPermissions.getPrincipalDocumentTask(dataRecord.getRecordId(), session, binder, user);
		} finally {
			session.close();
		}
		
		WfStartedActivity currentIns = null;
		// Takes the first started activity whose definition id equals the task's; currentIns stays
		// null when none matches and is passed on as it is.
		for (WfStartedActivity ins : insList) {
			if (ins.getActivityDefinition().getId().longValue() == task.getActivityDefinition().getId().longValue()) {
				currentIns = ins;
				break;
			}
		}
		
		Boolean canEdit;
		if(permissions.isInternalDocument(dataRecord)){
			task.adjustLayoutBlockPermissions_InternalDocument(currentIns, tempBlock);
			canEdit = tempBlock.canEditIt(user, smartCabinet, dataRecord);
		}else{
			// For documents that are not internal, editability depends only on whether the task
			// marks the external document read-only for this instance; the block is not consulted.
			canEdit = !task.externalDocumentIsReadOnly(currentIns);
		}
		
		return canEdit;
	}
	public Boolean canDisplayBlock(WorkflowPrincipalPermissions permissions, FormBlock block, DataRecord dataRecord){
		if (!Sanction.isEnabled()) return null;
        WfActivity_DocumentTask task = permissions.getTask();
        if (!(task instanceof WfActivity_SanctionRoute)) return null;
        
        Binder binder = permissions.getBinder();
        Account user = permissions.getUser();
        SmartCabinet smartCabinet = permissions.getSmartCabinet();
        
        AbstractBlock tempBlock = (AbstractBlock)SerializationUtils.clone((AbstractBlock)block) ;
        
        Session session = jp.co.fenritia.hibiki.workflow.Workflow.getSession();
        List<WfStartedActivity> insList = new ArrayList<WfStartedActivity>();
        try {
        	insList = WorkflowPermissions.getPrincipalDocumentTask(dataRecord.getRecordId(), session, binder, user);
        } finally {
        	session.close();
        }
        
        WfStartedActivity currentIns = null;
        // This loop has no break, so when several started activities match, the last one wins.
        for (WfStartedActivity ins : insList) {
            if (ins.getActivityDefinition().getId().longValue() == task.getActivityDefinition().getId().longValue()) {
                currentIns = ins;
            }
        }
        
        Boolean canDisplay;
        if(permissions.isInternalDocument(dataRecord)){
            task.adjustLayoutBlockPermissions_InternalDocument(currentIns, tempBlock);
            canDisplay = tempBlock.canDisplayIt(user, smartCabinet, dataRecord);
        }else{
            // Documents that are not internal use the original block's own display rule, without
            // the task's adjustments.
            canDisplay = block.canDisplayIt(user, smartCabinet, dataRecord);
        }
        
        return canDisplay;
	}
	

}
