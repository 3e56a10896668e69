/*
 * Sends workflow notification mail as a WorkflowEventListener. Most handlers first call
 * isSendMailMessage, which requires both the process definition's send flag and MAIL among its
 * message types. For multi-step approval activities, isSendMailToPrincipalsOfStep decides the
 * granularity of the mail. When it is false, activityStarted sends the mail. When it is true, the
 * step handlers (step start, sanctioner addition and principal change) send it instead, so the
 * same activity never triggers both. Sending is passed to WorkflowEventNotify, or, for comment
 * requests and answers, to the application mail manager with a template name. askedForComment,
 * activityNoExecutor and processBroken use their own gating instead of isSendMailMessage.
 */
package jp.co.fenritia.hibiki.workflow.message;

import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.fenritia.hibiki.smartdb.helper.Recipients;
import jp.co.fenritia.hibiki.workflow.event.WorkflowEvent;
import jp.co.fenritia.hibiki.workflow.event.WorkflowEventListener;
import jp.co.fenritia.hibiki.workflow.instance.PrincipalChangeDiffInfo;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedActivity;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcess;
import jp.co.fenritia.hibiki.workflow.notify.WorkflowEventNotify;
import jp.co.fenritia.hibiki.workflow.process.WfIndividualActivity;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionFacade;
import jp.co.fenritia.hibiki.workflow.smartdb.WfActivity_DocumentApprovalMultiStep;
import jp.co.fenritia.hibiki.workflow.util.ProcessUtil;
import jp.co.fenritia.hibiki.workflow.velocity.ProcessTool;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.message.impl.MessageType;

/**
 * Mailに関するイベント。<br>
 * WorkflowEventListenerの各イベントでのMail送信を担当するクラス
 *
 *
 */
public class WorkflowMailMessageCreator implements WorkflowEventListener {

	@Override
	public void activityStarted(WorkflowEvent event) throws Exception {
		if (!isSendMailMessage(event)) {
			return;
		}
		WfStartedActivity activity = event.getActivity();
		// 多段承認
		if (ProcessTool.isMultiStepTask(activity)) {

			WfIndividualActivity individualActivity = activity.getActivityDefinition().getIndividualActivity();
			// The cast assumes that every activity isMultiStepTask accepts has a
			// WfActivity_DocumentApprovalMultiStep individual activity; any other type throws
			// ClassCastException.
			WfActivity_DocumentApprovalMultiStep individualMultiStepActivity =
				(WfActivity_DocumentApprovalMultiStep) individualActivity;

			// When mail goes per step, this handler stays silent and activityStepStarted sends it,
			// which avoids a duplicate mail for the same activity.
			if (individualMultiStepActivity.isSendMailToPrincipalsOfStep()) {
				return;
			}
		}

		WorkflowEventNotify.sendActivityStartedEvent(event.getProcess(), activity, event.getCreator());
	}

	/**
	 * Ending an activity, an activity group or an activity step, or aborting or breaking an
	 * activity, sends no mail; those handlers are empty.
	 */
	@Override
	public void activityGroupFinished(WorkflowEvent event) {
	}

	@Override
	public void activityFinished(WorkflowEvent event) throws Exception {}

	@Override
	public void activityAborted(WorkflowEvent event) throws Exception {}

	@Override
	public void activityBroken(WorkflowEvent event) throws Exception {}

	/**
	 * メッセージを送信するか否かを判定する
	 *
	 * @param event ワークフローイベント
	 * @return 結果
	 */
	private boolean isSendMailMessage(final WorkflowEvent event) {
		WfProcessDefinition processDefinition = event.getProcess().getProcessDefinition();
		if (!processDefinition.isSendMessage()) return false;

		WfProcessDefinitionFacade facade = event.getProcessDefinitionFacade();
		// Both conditions are required: sending enabled on the definition, and MAIL among the
		// facade's message types.
		return facade.getMessageTypes().contains(MessageType.MAIL);
	}

	@Override
	public void activityStepStarted(WorkflowEvent event) throws Exception {
		if (!isSendMailMessage(event)) {
			return;
		}
		WfStartedActivity activity = event.getActivity();
		// 多段承認
		if (ProcessTool.isMultiStepTask(activity)) {

			WfIndividualActivity individualActivity = activity.getActivityDefinition().getIndividualActivity();
			WfActivity_DocumentApprovalMultiStep individualMultiStepActivity =
				(WfActivity_DocumentApprovalMultiStep) individualActivity;

			// The opposite of the check in activityStarted: multi-step activities get step mail
			// only when per-step sending is on. Activities that are not multi-step always fall
			// through and send.
			if (!individualMultiStepActivity.isSendMailToPrincipalsOfStep()) {
				return;
			}
		}

		WorkflowEventNotify.sendActivityStartedEventForMultiStep(event.getProcess(), activity, event.getActivityStep(),
			event.getCreator());
	}

	@Override
	public void activityStepSanctionerAddition(WorkflowEvent event) throws Exception {
		if (!isSendMailMessage(event)) {
			return;
		}
		WfStartedActivity activity = event.getActivity();
		// 多段承認
		if (ProcessTool.isMultiStepTask(activity)) {

			WfIndividualActivity individualActivity = activity.getActivityDefinition().getIndividualActivity();
			WfActivity_DocumentApprovalMultiStep individualMultiStepActivity =
				(WfActivity_DocumentApprovalMultiStep) individualActivity;

			if (!individualMultiStepActivity.isSendMailToPrincipalsOfStep()) {
				return;
			}
		}

		// Gated like activityStepStarted. The mail names the sanctioner added to the step, taken
		// from the event.
		WorkflowEventNotify.sendActivityStepSanctionerAdditionEvent(event.getProcess(), activity, event.getActivityStep(),
			event.getAdditionalSanctioner(), event.getCreator());
	}

	@Override
	public void activityStepGroupFinished(WorkflowEvent event) throws Exception {
	}

	@Override
	public void activityStepFinished(WorkflowEvent event) throws Exception {

	}

	@Override
	public void processFinished(WorkflowEvent event) throws Exception {
		if (!isSendMailMessage(event)) {
			return;
		}

		// Process completion and abort mails are passed the event's activity along with the
		// process and the creator.
		WorkflowEventNotify.sendFinishedEvent(event.getProcess(), event.getActivity(), event.getCreator());
	}

	@Override
	public void processAborted(WorkflowEvent event) throws Exception {
		if (!isSendMailMessage(event)) {
			return;
		}

		WorkflowEventNotify.sendAbortedEvent(event.getProcess(), event.getActivity(), event.getCreator());
	}

	@Override
	public void askedForComment(WorkflowEvent event) throws Exception {

		// Gated by the event's "sendMessage" property rather than the definition's send flag; if
		// the property is missing, unboxing it throws NullPointerException.
		Boolean sendMessage = (Boolean) event.getProperty("sendMessage");
		if (!sendMessage) return;

		WfProcessDefinitionFacade facade = event.getProcessDefinitionFacade();
		if (!facade.getMessageTypes().contains(MessageType.MAIL))return;

		WfStartedActivity activity = event.getActivity();

		// The send type and the added commenters go to ProcessUtil, which decides who receives the
		// comment request.
		int sendType = (Integer)event.getProperty("sendType");

		@SuppressWarnings("unchecked")
		List<Integer> addedCommenters = (List<Integer>) event.getProperty("addedCommenters");

		AccountList recipients = ProcessUtil.getAskedForCommentRecipients(activity, sendType, addedCommenters);
		// Returns without sending when no recipient is resolved.
		if (recipients.isEmpty()) return;

		Map<String, Object> params = ProcessUtil.createAskedForCommentParameters(event.getProperty("message").toString(), activity, event.getCreator());

		// The recipient list is wrapped in a new AccountList before it is passed to the mail
		// manager.
		Application.getHibikiApplication().getMailManager()
			.sendMessage("WfAskedForComment", params, new AccountList(recipients), event.getCreator(), false);

	}

	@Override
	public void answeredComment(WorkflowEvent event) throws Exception {
		if (!isSendMailMessage(event)) {
			return;
		}

		Account creator = event.getCreator();
		WfStartedProcess process = event.getProcess();
		WfStartedActivity activity = event.getActivity();
		// The single recipient is the principal ID carried on the event. The row number and the
		// message pick out the comment being answered.
		int recipient = (Integer)event.getProperty("principal");
		int rowNumber = event.getRowNumber();
		String optString = (String)event.getProperty("message");

		AccountList recipients = new AccountList();
		recipients.add(recipient);
		Map<String, Object> params =
			ProcessUtil.createAnsweredCommentParameters(process, activity, creator, recipient, rowNumber, optString, recipients);

		Application.getHibikiApplication().getMailManager()
			.sendMessage("WfAnsweredComment", params, new AccountList(recipients), event.getCreator(), false);

	}

	// 担当者不在時、システム設定で有効かつ送信先が設定されていればメールを送信する
	@Override
	public void activityNoExecutor(final WorkflowEvent event) throws Exception {

		final Configuration sysDefault = Application.getHibikiApplication().getSystemDefault();
		// Sending is on by default. It is skipped when the setting is false or when no sendTo
		// target is configured.
		final boolean sendMail = sysDefault.defaultBoolean("hibiki.workflow.activity.noPrincipal.sendMail", true);

		if(!sendMail) return;
		if(sysDefault.defaultString("hibiki.workflow.activity.noPrincipal.sendTo", null) == null) return;

		Recipients recipients = ProcessUtil.getRecipientsForActivityNoExecutorEvent(event.getProcess());
		Set<String> crs = recipients.getCustomRecipients();
		// The custom recipients are turned into an array and sent along with the account
		// recipients.
		WorkflowEventNotify.sendNoExecutorEvent(event.getProcess(), event.getActivity(), recipients.getAccountList(), crs.toArray(new String[crs.size()]));
	}

	/* (非 Javadoc)
	 * @see jp.co.fenritia.hibiki.workflow.event.WorkflowEventListener#processBroken(jp.co.fenritia.hibiki.workflow.event.WorkflowEvent)
	 */
	@Override
	public void processBroken(final WorkflowEvent event) throws Exception {
		// There is no send check here, neither isSendMailMessage nor a system setting, so a broken
		// process always triggers this notification.
		Recipients recipients = ProcessUtil.getRecipientsForProcessBrokenEvent(event.getProcess());
		Set<String> crs = recipients.getCustomRecipients();
		WorkflowEventNotify.sendBrokenEvent(event.getProcess(), event.getActivity(), recipients.getAccountList(), crs.toArray(new String[crs.size()]));
	}

	@Override
	public void principalChanged(WorkflowEvent event) throws Exception {
		if (!isSendMailMessage(event)) {
			return;
		}
		WfStartedActivity activity = event.getActivity();
		// 多段承認
		if (ProcessTool.isMultiStepTask(activity)) {

			WfIndividualActivity individualActivity = activity.getActivityDefinition().getIndividualActivity();
			WfActivity_DocumentApprovalMultiStep individualMultiStepActivity =
					(WfActivity_DocumentApprovalMultiStep) individualActivity;

			if (!individualMultiStepActivity.isSendMailToPrincipalsOfStep()) {
				return;
			}
		}

		// Only the principals added by the change are sent a message; removed ones get none.
		PrincipalChangeDiffInfo diffInfo = (PrincipalChangeDiffInfo) event.getProperty("principalChangeDiffInfo");
		// 新たに選抜されたユーザーに対してメッセージを送信する
		WorkflowEventNotify.sendPrincipalChanged(event.getProcess(), activity, event.getCreator(), diffInfo.getAddedPrincipals());
	}
}
