/*
 * Describes one step of an activity for display: its title, the groups of principals and proxies
 * who act on it, how their consents combine, and what kind of operation it is. fromActivityStep
 * builds an instance from an ActivityStep, producing one Participants per group id and resolving
 * each id to its owner group account. getStepName derives the title lazily from the activity
 * definition and the stored operation and consent types, then caches it, so those values should be
 * set before the first call.
 */
package jp.co.fenritia.hibiki.workflow.execinfer;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import jp.co.fenritia.hibiki.workflow.instance.PrincipalAndProxy;
import jp.co.fenritia.hibiki.workflow.instance.WfActivity_End;
import jp.co.fenritia.hibiki.workflow.instance.WfActivity_Start;
import jp.co.fenritia.hibiki.workflow.process.WfActivityDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfIndividualActivity;
import jp.co.fenritia.hibiki.workflow.smartdb.ActivityStep;
import jp.co.fenritia.hibiki.workflow.smartdb.WfActivity_DocumentApprovalMultiStep;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.system.Application;

/**
 * 基本的なステップ情報
 */
public class BasicStepInfo {
	/** 処理中アクティビティ名 */
	private String stepName;

	/** 責任者および責任者代理のリスト */
	private List<Participants> participantsList = Lists.newArrayList();

	/** 順序関係を示す */
	private ActivityStep.GroupConsentType groupConsentType;

	/** 処理の種類を示す */
	private ActivityStep.OperationType operationType;

	/** アクティビティ定義データ */
	private WfActivityDefinition<?> activityDef;

	/**
	 * The definition is needed by getStepName, which reads its individual activity and title when
	 * no name has been set.
	 */
	public BasicStepInfo(WfActivityDefinition<?> activityDef) {
		this.activityDef = activityDef;
	}

	public static BasicStepInfo fromActivityStep(WfActivityDefinition<?> activityDef,
	                                             ActivityStep as) {
		BasicStepInfo step = new BasicStepInfo(activityDef);
		step.setGroupConsentType(as.getGroupConsentType());
		step.setOperationType(as.getOperationType());
		// Each key of the map is a group id, and every PrincipalAndProxy under that key is merged
		// into a single Participants. A step with groups 10 and 20 therefore yields two entries,
		// in the order the map returns its keys.
		Map<Integer, List<PrincipalAndProxy>> ppMap = as.getPpMap();
		for(Integer gid : as.getPpMap().keySet()) {
			Participants participants = new Participants();
			List<PrincipalAndProxy> ppList = ppMap.get(gid);
			for(PrincipalAndProxy pp : ppList) {
				participants.addPrincipalAccounts(pp.getPrincipals());
				participants.addProxyAccounts(pp.getProxies());
			}
			// Any failure to resolve the group id is ignored: the owner group stays null, and the
			// participants are still added.
			try {
				participants.setOwnerGroup(
						Application.getHibikiApplication().getAccountManager().getAccountInstance(gid));
			} catch(Exception ignore) {
			}
			step.addParticipants(participants);
		}
		return step;
	}

	public void addParticipants(Participants participants) {
		// setParticipantsList may store null, so the list is recreated here before adding.
		if(participantsList == null) {
			participantsList = Lists.newArrayList();
		}
		participantsList.add(participants);
	}

	public String getStepName() {
		// The computed name is stored in stepName. Later changes to the operation type, consent
		// type or participants do not alter it unless setStepName is called, and setting a name
		// beforehand skips the derivation entirely.
		if(stepName == null) {
			WfIndividualActivity individual = activityDef.getIndividualActivity();
			if(individual instanceof WfActivity_DocumentApprovalMultiStep &&
					operationType != null) {
				HibikiMessageTool tool = new HibikiMessageTool();
				StringBuilder title = new StringBuilder();
				switch(operationType) {
				case APPROVE:
					title.append(tool.get("SanctionRoute.message.approval", "BRD_Sanction"));
					break;
				case SANCTION:
					title.append(tool.get("SanctionRoute.message.sanction", "BRD_Sanction"));
					break;
				case CONFIRM:
					title.append(tool.get("SanctionRoute.message.check", "BRD_Sanction"));
					break;
				}
				// The consent type is shown in full-width brackets only when the step has two or
				// more participant groups. For example, an approval step with two groups under OR
				// gets the approval label followed by the OR label in brackets.
				if(participantsList.size() > 1) {
					title.append("（");
					switch(groupConsentType) {
					case AND:
						title.append(tool.get("activity.step.groupConsentType.AND", "Wf"));
						break;
					case OR:
						title.append(tool.get("activity.step.groupConsentType.OR", "Wf"));
						break;
					}
					title.append("）");
				}
				stepName = title.toString();
			} else if(individual instanceof WfActivity_Start) {
				stepName = "Start";
			} else if(individual instanceof WfActivity_End) {
				stepName = "End";
			}
			// Reached when the activity is none of the recognised kinds, so the definition's own
			// title becomes the name.
			if(stepName == null) {
				stepName = activityDef.getTitle();
			}
		}
		return stepName;
	}

	public void setStepName(String stepName) {
		this.stepName = stepName;
	}

	public List<Participants> getParticipantsList() {
		return participantsList;
	}

	public void setParticipantsList(List<Participants> participantsList) {
		this.participantsList = participantsList;
	}

	public ActivityStep.GroupConsentType getGroupConsentType() {
		return groupConsentType;
	}

	public void setGroupConsentType(ActivityStep.GroupConsentType groupConsentType) {
		this.groupConsentType = groupConsentType;
	}

	public ActivityStep.OperationType getOperationType() {
		return operationType;
	}

	public void setOperationType(ActivityStep.OperationType operationType) {
		this.operationType = operationType;
	}

	public WfActivityDefinition<?> getActivityDef() {
		return activityDef;
	}

	public void setActivityDef(WfActivityDefinition<?> activityDef) {
		this.activityDef = activityDef;
	}

}
