/*
 * Keeps the sanction route-to-process rows in step with workflow process definitions through the
 * caller's Connection, and does nothing when Sanction is disabled. On save, if both a draft and a
 * latest revision exist and the saved revision is not the latest, it returns without changes.
 * Otherwise it deletes the rows of both the draft and the latest revision IDs and inserts one row
 * for each sanction-route activity with a positive route ID, tagged with the active generation. On
 * delete, it removes the rows of the given definition ID.
 */
package jp.co.fenritia.hibiki.workflow.struts.extension;

import java.sql.Connection;
import java.util.List;

import jp.co.fenritia.hibiki.smartdb.sanction.Sanction;
import jp.co.fenritia.hibiki.smartdb.sanction.SanctionRouteProcessManager;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRouteProcess;
import jp.co.fenritia.hibiki.smartdb.sanction.exception.SanctionException;
import jp.co.fenritia.hibiki.workflow.process.WfActivityDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionFacade;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionManager;
import jp.co.fenritia.hibiki.workflow.smartdb.WfActivity_SanctionRoute;
import jp.co.fenritia.insuite.common.account.Account;

public class SanctionWfProcDefManagerExtension implements
		WfProcDefManagerExtension {

	@Override
	public void saveProcessExtensionInfo(Connection conn,
			WfProcessDefinitionFacade process, Account user) throws Throwable {
		if(!Sanction.isEnabled()) {
			return;
		}

		WfProcessDefinitionManager man = new WfProcessDefinitionManager();
		WfProcessDefinition draft = man.loadDraftedRevision(process.getNumber());
		WfProcessDefinition latest = man.loadLatestRevision(process.getNumber());

		// ドラフトを保存場合
		if(draft != null && latest != null && process.getProcessDefinition().getRevisionStatus() != WfProcessDefinition.RevisionStatus.LATEST) return;

		SanctionRouteProcessManager manger = Sanction.getInstance().getSanctionRouteProcessManager();
		if(draft != null){
			// Both revision IDs are cleared so that only rows for the revision being saved remain
			// after the inserts below.
			manger.deleteSanctionRouteProcess(conn, draft.getId());
		}

		if(latest != null) {
			manger.deleteSanctionRouteProcess(conn, latest.getId());
		}

		List<WfActivityDefinition> activityList = process.getActivityUnmodifiableList();
		if(activityList != null){
			for(int i = 0; i <activityList.size(); i++) {
				if((activityList.get(i).getIndividualActivity() != null)
						&&(activityList.get(i).getIndividualActivity() instanceof WfActivity_SanctionRoute)) {
					long routeId = ((WfActivity_SanctionRoute) activityList.get(i).getIndividualActivity()).getRouteId();
					// A route ID of 0 or less means no route is chosen for that activity, and no
					// row is written for it.
					if(routeId > 0) {
						SanctionRouteProcess routeProcess = new SanctionRouteProcess();
						routeProcess.setProcessId(process.getProcessDefinition().getId());
						routeProcess.setProcessName(process.getProcessDefinition().getTitle());
						routeProcess.setRouteId(routeId);
						routeProcess.setActivityId(activityList.get(i).getId());
						routeProcess.setGenerationId(Sanction.getInstance().getAccountGenerationManager().getActiveAccountGenerationId());
						routeProcess.setUpdateFlg(1);
						manger.insertSanctionRouteProcess(conn, routeProcess);
					}
				}
			}
		}
	}

	@Override
	public void deleteProcessExtensionInfo(Connection conn,
			WfProcessDefinition process, Account user) throws SanctionException {
		if(!Sanction.isEnabled()) {
			return;
		}

		SanctionRouteProcessManager manger = Sanction.getInstance().getSanctionRouteProcessManager();
		manger.deleteSanctionRouteProcess(conn, process.getId());
	}
}
