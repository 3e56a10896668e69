/*
 * Carries one workflow notification through the message queue and turns it into a templated mail
 * on the receiving side. The static send methods run as workflow events happen: each picks
 * recipients and a mail resource name, then funnels into the eight-argument sendEvent. That method
 * drops empty or disabled cases and posts an event holding ids, recipient lists and an attributes
 * map. When the listener later calls doMessage, the process and activity are reloaded by id.
 * setParameter then builds the template model of process, activity, link, recipient and comment
 * data, and the mail manager sends it. AccountBean stores only an account id and looks up name and
 * email whenever they are asked for.
 */
package jp.co.fenritia.hibiki.workflow.notify;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import jp.co.fenritia.hibiki.api.workflow.ActivityInstance;
import jp.co.fenritia.hibiki.api.workflow.ExecutedRow;
import jp.co.fenritia.hibiki.api.workflow.ProcessInstance;
import jp.co.fenritia.hibiki.smartdb.api.APIDocument;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.api.server.ReadOnlyAPIDocument;
import jp.co.fenritia.hibiki.workflow.Workflow;
import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.authority.ProcessAuthorityManager;
import jp.co.fenritia.hibiki.workflow.instance.PrincipalAndProxy;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedActivity;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcess;
import jp.co.fenritia.hibiki.workflow.process.WfPVarDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionFacade;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionManager;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionSmartDB;
import jp.co.fenritia.hibiki.workflow.smartdb.ActivityStep;
import jp.co.fenritia.hibiki.workflow.util.ProcessUtil;
import jp.co.fenritia.hibiki.workflow.util.WfAccountUtil;
import jp.co.fenritia.hibiki.workflow.velocity.ProcessTool;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.mail.Mail;
import jp.co.fenritia.insuite.system.mail.impl.MailUtil;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WorkflowEventNotify implements _MQEvent {
	
	private static final long serialVersionUID = 6084057006455398347L;
	private static final Log   log = LogFactory.getLog(WorkflowEventNotify.class);
	
	/**
	 * Set by sendEvent. activityId stays 0 when no activity was given. accountId is the process
	 * starter's id, which doMessage resolves to an account and passes to the mail send.
	 */
	private long processId;
	private long activityId;
	private int accountId;
	
	/**
	 * May be null or empty when custom addresses alone were supplied; sendEvent proceeds as long
	 * as either source is non-empty.
	 */
	private AccountList recipients;
	
	/**
	 * Left null by sendEvent when the given array is null or empty.
	 */
	private String[] customRecipients;
	
	/**
	 * Holds the mail resource name under "resource" and, when an executor is known, an AccountBean
	 * under "executor". doMessage reads both back by these keys.
	 */
	private final HashMap<String, Object> attributes = new HashMap<String, Object>();
	
	public int getAccountId() {
		return accountId;
	}

	public void setAccountId(int accoutntId) {
		this.accountId = accoutntId;
	}

	/**
	 * プロセス番号
	 */
	public long getProcessId() {
		return processId;
	}

	/**
	 * プロセス番号
	 */
	public void setProcessId(long processId) {
		this.processId = processId;
	}

	/**
	 * アクティビティ番号
	 */
	public long getActivityId() {
		return activityId;
	}

	/**
	 * アクティビティ番号
	 */
	public void setActivityId(long activityId) {
		this.activityId = activityId;
	}

	/**
	 * 受信者
	 */
	public AccountList getRecipients() {
		return recipients;
	}

	/**
	 * 受信者
	 */
	public void setRecipients(AccountList recipients) {
		this.recipients = recipients;
	}

	/**
	 * カスタム受信者メールアドレス
	 */
	public void setCustomRecipients(String[] customRecipients) {
		this.customRecipients = customRecipients;
	}

	/**
	 * カスタム受信者メールアドレス
	 */
	public String[] getCustomRecipients() {
		return customRecipients;
	}

	/**
	 * Recipients are the principals of each principal-and-proxy entry, taken in ascending key
	 * order of the sorted map. An activity without that map sends nothing. The process starter is
	 * the sender.
	 */
	public static void sendActivityStartedEvent(
			WfStartedProcess process,
			WfStartedActivity activity,
			Account executor
			) {
		
		SortedMap<Integer, PrincipalAndProxy> ppMap = activity.getPrincipalAndProxy();
		if(ppMap == null) return;
		
		AccountList recipients = new AccountList();
		for(PrincipalAndProxy pp: ppMap.values()) {
			recipients.addAll(pp.getPrincipals());
		}
		
		Account starter = process.getStarter();
		sendEvent("WfActivityStartedNotify", process, activity, starter, executor, recipients);

	}

    /**
     * アクティビティの担当者が変更されたことを通知します。 process.started/activity.startedと同様のメール通知を行う。
     * 
     * @param process
     * @param activity
     * @param executor
     * @param addedPrincipals
     */
    public static void sendPrincipalChanged(
            WfStartedProcess process, 
            WfStartedActivity activity, 
            Account executor, 
            AccountList addedPrincipals) {
        // Reuses the activity-started mail but notifies only the newly added principals. The
        // executor is passed as both sender and executor, instead of the process starter as
        // sender.
        sendEvent("WfActivityStartedNotify", process, activity, executor, executor, addedPrincipals);
    }

    /**
     * マルチステップアクティビティ使用時に次の担当者に通知を行う。
     * 
     * @param process
     * @param activity
     * @param step
     * @param executor
     */
    public static void sendActivityStartedEventForMultiStep(
            WfStartedProcess process,
            WfStartedActivity activity,
            ActivityStep step,
            Account executor) {
        // Recipients come from the waiting entries only, rather than from every entry as in
        // sendActivityStartedEvent.
        AccountList recipients = new AccountList();
        for (final PrincipalAndProxy pp : activity.getWaitingPrincipalAndProxy().values()) {
            recipients.addAll(pp.getPrincipals());
        }
        Account starter = process.getStarter();
        sendEvent("WfActivityStartedNotify", process, activity, starter, executor, recipients);
    }

    /**
     * 追加された承認者に通知を行う。
     * 
     * @param process
     * @param activity
     * @param step
     * @param additionalSanctioner
     * @param executor
     */
    public static void sendActivityStepSanctionerAdditionEvent(
            WfStartedProcess process,
            WfStartedActivity activity,
            ActivityStep step,
            AccountList additionalSanctioner,
            Account executor) {
        Account starter = process.getStarter();
        // Only the added sanctioners receive mail, under a separate resource name. A null or empty
        // list makes sendEvent return without queuing.
        sendEvent("WfActivityAddSanctionerNotify", process, activity, starter, executor, additionalSanctioner);
    }
	
	/**
	 * プロセスが正常に完了したことを通知します。
	 * 
	 * @param process
	 * @param executor
	 */
	public static void sendFinishedEvent(
			WfStartedProcess process,
			WfStartedActivity activity,
			Account executor
			) {
		
		// Without an activity nothing is queued; otherwise only the starter is notified. The
		// WfFinishedNotify resource later makes doMessage ask for the comment history.
		if(activity != null) {
			
			AccountList recipients = new AccountList();
			Account starter = process.getStarter();
			recipients.add(starter);
			
			sendEvent("WfFinishedNotify", process, activity, starter, executor, recipients);

		}
	}
	
	/**
	 * プロセスがコントローラによって中止されたことを通知します。
	 * 
	 * @param process
	 * @param executor
	 */
	public static void sendAbortedEvent(
			WfStartedProcess process,
			WfStartedActivity activity,
			Account executor
			) {
		
		// Tests the process rather than the activity, so an abort with a null activity still
		// notifies the starter, with activityId left at 0.
		if(process != null) {
			
	        AccountList recipients = new AccountList();
	        Account starter = process.getStarter();
	        recipients.add(starter);
			
            sendEvent("WfAbortedNotify", process, activity, starter, executor, recipients);
		}
	}

	/**
	 * プロセスにエラーが発生したことを通知します。
	 * 
	 * @param process
	 * @param activity
	 * @param recipients
	 */
	public static void sendBrokenEvent(
			WfStartedProcess process,
			WfStartedActivity activity,
			AccountList recipients,
			String[] customRecipients
			) {
		
		// Error notices go to accounts and addresses chosen by the caller. They pass forceSend
		// true, so they are queued even when the process definition has sending turned off. The
		// activity's finisher is passed as the executor.
		if(process != null) {
			Account starter = process.getStarter();
			sendEvent("WfBrokenNotify", process, activity, starter, activity.getFinisher(),
					recipients, customRecipients, true);
		}
	}
	
	/**
	 * 中継を行うユーザが存在しないことを通知します。
	 * @param process
	 * @param activity
	 * @param recipients
	 */
	public static void sendNoExecutorEvent(
			WfStartedProcess process,
			WfStartedActivity activity,
			AccountList recipients,
			String[] customRecipients
			) {
		
		// Forces sending like sendBrokenEvent, but with a null executor, so the queued event
		// carries no executor attribute.
		if(process != null) {
			Account starter = process.getStarter();
			sendEvent("WfNoExecutorNotify", process, activity, starter, null,
					recipients, customRecipients, true);
		}
	}
	
	/**
	 * ワークフローイベント通知メッセージをMQに保存します。
	 * 
	 * @param resource
	 * @param process
	 * @param sender
	 * @param recipients
	 */
	private static void sendEvent(
			String resource,
			WfStartedProcess process,
			WfStartedActivity activity,
			Account sender,
			Account executor,
			AccountList recipients) {
		// forceSend false means the process definition's send setting is honoured.
		sendEvent(resource, process, activity, sender, executor, recipients, false);
	}
	
    private static void sendEvent(
            String resource,
            WfStartedProcess process,
            WfStartedActivity activity,
            Account sender,
            Account executor,
            AccountList recipients,
            boolean forceSend) {
        // No custom addresses on this path.
        sendEvent(resource, process, activity, sender, executor, recipients, null, forceSend);
	}
	
	/**
	 * ワークフローイベント通知メッセージをMQに保存します。
	 * 
	 * @param resource
	 * @param process
	 * @param sender
	 * @param recipients
	 * @param customRecipients 
	 * @param forceSend プロセス定義の通知ON/OFFに関わらず送信する場合はtrue
	 */
	private static void sendEvent(
			String resource,
			WfStartedProcess process,
			WfStartedActivity activity,
			Account sender,
			Account executor,
			AccountList recipients,
			String[] customRecipients,
			boolean forceSend) {
		
		// Ids are logged as -1 for a null process or activity, before the guards below can return.
		log.debug(String.format("1.begin sendEvent, processId:%d, activityId:%d.",
				process == null ? -1 : process.getId(),
				activity == null ? -1 : activity.getId()));
		
		// A null sender also ends here, even though the sender is not stored; only the starter's
		// id is kept.
		if(process == null || sender == null)
			return;
		// Returns only when both sources are empty; for example, null recipients with one custom
		// address still proceed.
		if((recipients == null || recipients.size() == 0)
		        && (customRecipients == null || customRecipients.length == 0))
			return;
		// The definition flag is consulted only after the recipient checks, and forceSend skips it
		// entirely.
		if (!forceSend && !process.getProcessDefinition().isSendMessage()) {
		    return;
		}
		
		WorkflowEventNotify event = new WorkflowEventNotify();
		event.setProcessId(process.getId());
		
		if(activity != null)
			event.setActivityId(activity.getId());
		
		// The starter, not the sender, is stored; doMessage later passes this account to
		// sendMessage.
		event.setAccountId(process.getStarter().getId());
		
		event.setRecipients(recipients);
		if (customRecipients != null && customRecipients.length > 0) {
		    event.setCustomRecipients(customRecipients);
		}
		
		// AccountBean keeps only the id, and an executor whose name is null is stored as id 0.
		event.setAttribute("resource", resource);
		if (executor != null) {
		    event.setAttribute("executor", new AccountBean(executor));
		}
		
		// The first call here creates the manager and opens its queue connection if init has not
		// already done so.
		WorkflowEventManager manager = WorkflowEventManager.getInstance();
		manager.send(event);
		
		log.debug(String.format("2.end sendEvent."));
	}
	
	/**
	 * キューからメッセージを取り出し、メール送信を行います。
	 */
	public void doMessage() throws Exception {
		
		// Runs on the consumer side. The account lookup comes first, and any exception from it
		// propagates out of doMessage to the listener.
		Account account = Application.getHibikiApplication().getAccountManager().getAccountInstance(accountId);
		
		log.debug(String.format("begin doMessage. processId:%d, activityId:%d", processId, activityId));
		
		// Closes the thread-local session left on this listener thread before the process is
		// reloaded below.
		Workflow.closeThreadLocalHibernateSession();

		WfStartedProcess process = ProcessUtil.getStartedProcessInfo(processId);
		// If the process cannot be found by id, the message ends with an error log and nothing is
		// rethrown.
		if(process == null) {
			log.error("WorkflowEventNotify: Failed on recovering StartedProcess from QUEUE to acknowledge.");
			return;
		}
		
		// The activity result is not checked, because setParameter tests for a null activity in
		// each place it uses one.
		WfStartedActivity activity = ProcessUtil.getStartedActivity(activityId);
		
		String resource  = (String) getAttribute("resource");
		AccountBean executor = (AccountBean) getAttribute("executor");
		
		Map<String, Object> parameter = new HashMap<String, Object>();
		
		// Only finished-process mails request comments, through a flag that setParameter reads
		// back from this same map.
		if ("WfFinishedNotify".equals(resource)) {
		    parameter.put("fetchComments", true);
		}
		
		setParameter(parameter, process, activity, executor, recipients);
		
		// Without a mail manager the message is consumed and no mail is sent.
		Mail mail = Application.getHibikiApplication().getMailManager();
		if(mail != null) {
		    mail.sendMessage(resource, parameter, null, recipients, customRecipients, account, true, null, null);
		 
	        if(log.isTraceEnabled()) {
				log.debug("Send \"waiting-for-action\" messages of [" +
						processId + ":" + activityId + "] to:" +
						recipients.toString()
                );
			}
		}
		
		log.debug(String.format("end doMessage. processId:%d, activityId:%d", processId, activityId));
	}
	
	/**
	 * Turns the comma-separated system default read below into display strings. Each of the four
	 * role keywords becomes its localized role label. Any other entry is kept as a trimmed address
	 * if it validates, and is otherwise logged and dropped. For example, "
	 * definition_admin,INSTANCE_ADMIN" yields the two admin labels in that order.
	 */
	private static List<String> getRecipientRolers() {
		// 無担当の差し戻し先
		String mailTo = null;
		List<String> recipientRolers = new ArrayList<String>();
		// Any error while reading the setting is swallowed, leaving mailTo null and the result
		// empty.
		try{
			mailTo = Application.getHibikiApplication().getSystemDefault().getString(
					"hibiki.workflow.activity.noPrincipal.sendTo", "");
		}catch(Exception e){
			//なにもしない
		}
		if (StringUtils.isEmpty(mailTo)){
			return recipientRolers;
		}
		
		List<String> roleNames = new ArrayList<String>();
		roleNames.add("WORKFLOW_DEFINITION_ADMIN");
		roleNames.add("WORKFLOW_INSTANCE_ADMIN");
		roleNames.add("DEFINITION_ADMIN");
		roleNames.add("INSTANCE_ADMIN");
		// Entries keep their order and duplicates are not removed, so a role listed twice appears
		// twice.
		String []tos = mailTo.split(",");
		for(String to : tos) {
			// Uppercasing makes role matching case-insensitive, while the address branch keeps the
			// original case.
			String t = to.trim().toUpperCase();
			if(roleNames.contains(t)){
				// 権限の種類
				if(t.equals("WORKFLOW_DEFINITION_ADMIN")){
					// ワークフロー管理者
					recipientRolers.add(Workflow.MESSAGE_TOOL.get("system.setting.administrators", "Wf"));
				}else if(t.equals("WORKFLOW_INSTANCE_ADMIN")){
					// プロセス代理
					recipientRolers.add(Workflow.MESSAGE_TOOL.get("system.setting.proxies", "Wf"));
				}else if(t.equals("DEFINITION_ADMIN")){
					// プロセス定義管理者
					recipientRolers.add(Workflow.MESSAGE_TOOL.get("jp.co.fenritia.hibiki.workflow.role.ProcessDefinitionRole$ADMIN", "Wf"));
				}else if(t.equals("INSTANCE_ADMIN")){
					// プロセス管理者
					recipientRolers.add(Workflow.MESSAGE_TOOL.get("jp.co.fenritia.hibiki.workflow.role.ProcessDefinitionRole$INSTANCE_ADMIN", "Wf"));
				}
			}else{
				// A failed validation skips only that entry rather than the whole list.
				try{
					MailUtil.validateMailAddress(to.trim());
					recipientRolers.add(to.trim());
				}catch(Exception e){
					log.warn(String.format("invalid mail address %s in the default.xml#<hibiki.workflow.activity.noPrincipal.mailTo>", to));
				}
			}
		}
		return recipientRolers;		
	}
	
	/**
	 * Fills parameter with the template model: process data under "process", the activity title
	 * under "activity", links under "url" and recipients as AccountBeans. Comments are added only
	 * when the caller has pre-set fetchComments in the same map.
	 */
	public static void setParameter(Map<String, Object> parameter, WfStartedProcess process,
			WfStartedActivity activity, AccountBean executor, AccountList recipients)
            throws Exception {
		Map<String, Object> pMap = new HashMap<String, Object>();
		pMap.put("name", process.getProcessDefinition().getTitle());
		pMap.put("title", process.getTitle());
		pMap.put("comment", process.getComment());
		pMap.put("dateLimit", process.getDateLimit());
		pMap.put("priorityValue", process.getPriority().getValue());
		pMap.put("priorityLabel", process.getPriority().getLabel());
		pMap.put("starter", new AccountBean(process.getStarter()));
		// May be null when the event carried no executor attribute.
		pMap.put("executor", executor);
		// プロセス定義の作者
		pMap.put("processCreator", new AccountBean(process.getProcessDefinition().getRegMidAccount()));
		
		// Joins with commas and no spaces, so labels A and B give "A,B"; an empty list gives an
		// empty buffer.
		StringBuffer strRolers = new StringBuffer();
		List<String> recipientRolers = getRecipientRolers();
		for(int i = 0; i < recipientRolers.size(); i++){
			if(i > 0){
				strRolers.append(",");
			}
			strRolers.append(recipientRolers.get(i));
		}
		pMap.put("recipientRolers", strRolers);
		// プロセス代理
		AccountList ProcessInstanceAdminList = ProcessAuthorityManager.getProcessProxy();
		StringBuffer processInstanceAdminStr = new StringBuffer();
		// The " :" prefix appears only when at least one proxy exists. Two proxies give "
		// :name1,name2", and none give an empty string.
		if(ProcessInstanceAdminList.size() > 0){
			processInstanceAdminStr.append(" :");
		}
		for(int i = 0; i < ProcessInstanceAdminList.size(); i++){
			if(i > 0){
				processInstanceAdminStr.append(",");
			}
			processInstanceAdminStr.append(ProcessInstanceAdminList.getAccount(i).getName());
		}
		pMap.put("processInstanceAdmin", processInstanceAdminStr);
		
		// プロセス定義読み込み
		WfProcessDefinitionManager manager = new WfProcessDefinitionManager();
		// The facade supplies the summary template, binder settings and variable definitions used
		// below.
		WfProcessDefinitionFacade facade = manager.loadFacade(process.getProcessDefinition());
		
		parameter.put("process", pMap);
		// abortReason and the activity title are added only when an activity exists.
		if (activity != null) {
		    String abortReason = activity.getAbortReason();
		    pMap.put("abortReason", abortReason);

		    Map<String, Object> aMap = new HashMap<String, Object>();
			aMap.put("name", activity.getActivityDefinition().getTitle());
			parameter.put("activity", aMap);
		}
		
		String template = facade.getMessageSummaryTemplate();
		
		// A summary is produced only when the definition has a non-empty template.
		if (StringUtils.isNotEmpty(template)) {
		    
		    WfProcessDefinitionSmartDB binderInfo = facade.getBinderInfo();
		    
		    if (binderInfo != null) {
		        
		        // The binder settings name a process variable, and its value on this activity is
		        // read next.
		        String pvarName = binderInfo.getIndividualSmartDB().getTargetPVarName();
		        
		        WfPVarDefinition pVar = facade.getPVarDefinition(pvarName);
		        
		        Object value = pVar != null && activity != null ? activity.getPVarValue(pVar) : null;
		        
                // The value must be two space-separated numbers, binder id then record id. For
                // example, "12 345" loads record 345 of binder 12; any other shape skips the
                // document. Non-numeric parts throw NumberFormatException out of setParameter.
                if (value instanceof String) {
                    String[] ids = ((String)value).split(" ");
                    if (ids.length == 2) {
                        long binderId = Long.valueOf(ids[0]);
                        long recordId = Long.valueOf(ids[1]);
                        
                        SmartdbAPI api = SmartdbAPI.getServerSmartdbAPI();
                        APIDocument doc = api.loadDocument(binderId, recordId);
                        
                        // Exposed to the template as startDoc through a read-only wrapper.
                        parameter.put("startDoc", new ReadOnlyAPIDocument(doc));
                    }
                }
		    }
		    
            // Rendered against parameter as it stands now, so url, recipients and comments, which
            // are added further down, are not visible to the summary.
            pMap.put("messageSummary", MailUtil.getTemplatedMessageFromString(template, parameter));
        }
		
		Map<String, Object> uMap = new HashMap<String, Object>();
		// Each link is this context URL concatenated directly with a relative path; no separator
		// is added.
		String contextUrl = Application.getHibikiApplication()
				.getConfigurations().getSystemConfig().getContextUrl();
		
		final boolean isUseNewUI = ProcessTool.isUseNewUI();
		final boolean sequentApproveEnabled = ProcessTool.enableNavigationBar();

		String executeURL = "";

		// With no activity the execute link is the bare context URL. With the new UI and the
		// navigation bar both enabled, activity 42 gives
		// WorkList.do?func=sequent&activityId=42&...&activityIds=42,&commentIds= for that single
		// activity.
		if (activity != null) {
		    long activityId = activity.getId();
	        executeURL = "WfWorkflowList.do?func=operation&activityId=" + activityId;
		    
		    if (isUseNewUI && sequentApproveEnabled) {
                executeURL = "WorkList.do?func=sequent&activityId=" + activityId
                        + "&startPageNum=1&pageSize=1&totalCount=1&activityIds=" + activityId
                        + ",&commentIds=";
		    }
		}
		
		uMap.put("execute", contextUrl + executeURL);
		uMap.put("define", contextUrl + "WfProcess.do?func=show&number=" + process.getProcessDefinition().getNumber());
		
		// The worklist link depends only on the new-UI switch.
		String worklistURL = "WfWorkflowList.do?func=my_working_list";
		if (isUseNewUI) {
            worklistURL = "WorkList.do";
		}
		uMap.put("worklist", contextUrl + worklistURL);
		
		uMap.put("history", contextUrl + "WfStartedProcess.do?func=view&processId=" + process.getId());
		parameter.put("url", uMap);
		
		// A null list becomes an empty list, so the template can always iterate recipients.
		parameter.put("recipients", recipients != null ? convertAccountList(recipients) : new ArrayList<AccountBean>());
		
		Boolean fetchComments = (Boolean)parameter.get("fetchComments");
		if (fetchComments != null && fetchComments) {
		    // Walks every activity's executed rows through the public API wrapper and keeps rows
		    // with a non-empty comment, in activity order then row order.
		    List<CommentBean> comments = Lists.newArrayList();
		    
		    final ProcessInstance apiProcess = WorkflowContext.wrapForPublicAPI(process);
		    
	        for (ActivityInstance apiActivity : apiProcess.getActivities()) {
	            
	            for (ExecutedRow row : apiActivity.getExecutedRows()) {
	                if (!StringUtils.isEmpty(row.getComment())) {
	                    comments.add(new CommentBean(row));
                    }
                }
	        }
		    
		    // comments and dateUtil are added only when at least one comment exists, so templates
		    // must allow for their absence.
		    if (!comments.isEmpty()) {
		        parameter.put("comments", comments);
                parameter.put("dateUtil", new DateUtil());
		    }
		}
	}
	
	/**
	 * Template view of one executed row. The executor is looked up by id on every getExecutor
	 * call, while date and comment come straight from the row.
	 */
	public static class CommentBean {
	    
	    private final ExecutedRow row;
	    
	    public CommentBean(ExecutedRow row) {
	        this.row = row;
        }
	    
	    public AccountBean getExecutor() {
	        return new AccountBean(WfAccountUtil.getAccountInstance(this.row.getExecutor().getId()));
	    }
	    
	    public Date getDate() {
	        return this.row.getDate();
	    }
	    
	    public String getComment() {
	        return this.row.getComment();
	    }
	    
	    @Override
	    public String toString() {
	        // Shows the executor name and the comment separated by a full-width colon.
	        return String.format("%s ： %s", this.row.getExecutor().getName(), this.row.getComment());
	    }
	}
	
	/**
	 * Elements are iterated as Object and cast to Account, so a non-Account element throws
	 * ClassCastException.
	 */
	private static List<AccountBean> convertAccountList(AccountList list) {
	    List<AccountBean> result = new ArrayList<AccountBean>();
	    
	    for (Object obj : list) {
            result.add(new AccountBean((Account)obj));
        }
	    
	    return result;
	}
	
	/**
	 * ユーザ情報
	 */
	public static class AccountBean implements Serializable {
		private static final long serialVersionUID = 2L;
		private int id;
		/**
		 * A null account, or one with a null name, is stored as id 0, which getEmail and getName
		 * render as empty strings.
		 */
		public AccountBean(Account account) {
			if(account != null && account.getName() != null)
				this.id = account.getId();
			else
				this.id = 0;
		}
		public String getEmail() {
			if (id == 0) {
				return "";
			}
			// Looks the account up again on every call. A failed lookup returns the id in
			// brackets, such as "[17]", instead of throwing.
			try {
				return Application.getHibikiApplication().getAccountManager().getAccountInstance(id).getEmail();
			} catch (Exception e) {
				return "[" + id + "]";
			}
		}
		public int getId() {
			return id;
		}
		public String getName() {
			if (id == 0) {
				return "";
			}
			// Same lookup and bracketed-id fallback as getEmail.
			try {
				return Application.getHibikiApplication().getAccountManager().getAccountInstance(id).getName();
			} catch (Exception e) {
				return "[" + id + "]";
			}
		}
		/**
		 * Templates that print the bean directly get the name.
		 */
		public String toString() {
			return this.getName();
		}
	}
	
	/**
	 * Untyped; callers cast the stored value, as doMessage does for resource and executor.
	 */
	public Object getAttribute(String key) {
		return attributes.get(key);
	}
	
	public void setAttribute(String key, Object value) {
		attributes.put(key, value);
	}
}
