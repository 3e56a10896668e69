/*
 * Struts dispatch action for the screen where a user confirms and starts a workflow process. show
 * loads the latest revision of the numbered definition and checks start authority. It puts the
 * definition, the user and the current date and time strings on the request, and for a
 * re-application it loads the earlier process instance only when the current account started it.
 * start repeats these checks, adds open-status, start-binder and input checks, and runs the
 * StartProcessExtension instances; it then either returns to the confirm page with messages or
 * starts the process and fills in audit fields. poll is a plain-text endpoint that answers "wait",
 * "declined" or "catchup:" plus an activity id.
 */
package jp.co.fenritia.hibiki.workflow.struts;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.api.workflow.ProcessInstance;
import jp.co.fenritia.hibiki.api.workflow.ProcessManager;
import jp.co.fenritia.hibiki.api.workflow.ProcessPriority;
import jp.co.fenritia.hibiki.api.workflow.StartProcessOptions;
import jp.co.fenritia.hibiki.audit.AuditBean;
import jp.co.fenritia.hibiki.audit.AuditConfig;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.workflow.Workflow;
import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.authority.ProcessAuthorityManager;
import jp.co.fenritia.hibiki.workflow.instance.PrincipalAndProxy;
import jp.co.fenritia.hibiki.workflow.instance.WfActivity_SubprocessRobot;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedActivity;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcess;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcessManager;
import jp.co.fenritia.hibiki.workflow.process.WfIndividualActivity;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionFacade;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionManager;
import jp.co.fenritia.hibiki.workflow.smartdb.StartProcessOptionsImpl;
import jp.co.fenritia.hibiki.workflow.struts.extension.StartProcessExtension;
import jp.co.fenritia.hibiki.workflow.util.ProcessUtil;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.action.HibikiDispatchAction;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.plugin.ExtensionPoints;
import jp.co.fenritia.insuite.system.utils.DateUtil;
import jp.co.fenritia.insuite.system.utils.StringFormatter;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.hibernate.Session;

public class StartConfirmAction extends HibikiDispatchAction {
	/**
	 * Request attribute key for the loaded definition; show and start both set it so the forwarded
	 * page can read it.
	 */
	private static final String PROCESS_DEFFINITION = "procDef";

	@Override
	public String defaultFunctionName() {
		// Requests that name no function are dispatched to show.
		return "show";
	}


	public ActionForward show(ActionMapping mapping, ActionForm actionForm,
		HttpServletRequest request, HttpServletResponse response) throws Exception {
		StartConfirmForm form = (StartConfirmForm) actionForm;

		WfProcessDefinitionManager man = new WfProcessDefinitionManager();
		// show and start each load the latest revision of the number on their own, so neither
		// depends on a revision chosen earlier.
		WfProcessDefinition def = man.loadLatestRevision(form.getNumber());
		if (def == null) {
			throw new ActionErrorException("error.noProcess", "Wf");
		}

		WfProcessDefinitionFacade process = man.loadFacade(def);
		if (!ProcessAuthorityManager.canStartProcess(process, SessionValidator.getAccount(request))) {
			throw new ActionErrorException("process.error.noAuthorityToStartProcess", "Wf");
		}

		request.setAttribute(PROCESS_DEFFINITION, def);
		setObjectForShow(request);

		// 再申請の場合は申請対象の内容を取得
		ProcessInstance processInstance = null;
		// A process id of 0 means a fresh application; any other value asks for the contents of an
		// earlier process to be applied again.
		if (form.getProcessId() != 0) {
			try {
				SmartdbAPI api = SmartdbAPI.getServerSmartdbAPI();
				ProcessManager pm = api.getProcessManager();
				// Only the starter's own process is applied again.
				WfStartedProcess reused = ProcessUtil.getStartedProcessInfo(form.getProcessId());
				// Account ids are compared, so a process started by someone else leaves
				// processInstance null and the page gets no earlier contents.
				if (reused != null && reused.getStarter() != null
						&& reused.getStarter().getId() == SessionValidator.getAccount(request).getId()) {
					processInstance = pm.getProcessInstance(form.getProcessId());
				}
			} catch (Exception e) {
				// Lookup failures are logged and swallowed so the confirm page still renders, just
				// without the earlier contents.
				e.printStackTrace();
				log.info("failed to get processes instance", e);
			}

			request.setAttribute("processInstance", processInstance);
		}
		// Set in both cases, so the page sees 0 for a fresh application.
		request.setAttribute("processInstanceIdForReuse",
				form.getProcessId());

		return mapping.findForward("confirm");
	}


	/**
	 * 今日の日付などを渡す
	 * 
	 * @param request
	 */
	private void setObjectForShow(HttpServletRequest request) {
		// Called by show and by start's validation-failure path, so the confirm page gets the same
		// attributes either way.
		Account user = SessionValidator.getAccount(request);
		request.setAttribute("user", user);

		StringFormatter formatter = new StringFormatter();

		List<String> dateList = new ArrayList<String>();
		// One timestamp feeds all five strings so they describe the same instant; MMdd gives four
		// digits, yyMMdd six, yyyyMMdd eight.
		long lnow = System.currentTimeMillis();
		dateList.add(formatter.formatDate(lnow, "MMdd"));
		dateList.add(formatter.formatDate(lnow, "yyMMdd"));
		dateList.add(formatter.formatDate(lnow, "yyyyMMdd"));

		List<String> timeList = new ArrayList<String>();
		timeList.add(formatter.formatDate(lnow, "HHmm"));
		timeList.add(formatter.formatDate(lnow,"HH:mm"));

		request.setAttribute("dateList", dateList);
		request.setAttribute("timeList", timeList);
	}

	
	public ActionForward start(ActionMapping mapping, ActionForm actionForm,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		StartConfirmForm form = (StartConfirmForm) actionForm;

		ActionMessages messages = getActionMessages(request);
		Account user = SessionValidator.getAccount(request);

		// The operation is recorded before any check, so an attempt that throws below still
		// carries it.
		AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "procStart", "Wf");

		WfProcessDefinitionManager man = new WfProcessDefinitionManager();
		WfProcessDefinition def = man.loadLatestRevision(form.getNumber());
		if (def == null) {
			throw new ActionErrorException("error.noProcess", "Wf");
		}

		AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective, String.valueOf(def.getNumber()), "Wf");
		AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.revision, String.valueOf(def.getRevision()), "Wf");

		// Only definitions whose open status is OPENED may be started here; show does not make
		// this check.
		if (def.getOpenStatus() != WfProcessDefinition.OpenStatus.OPENED) {
			throw new ActionErrorException("process.error.notOpened", "Wf");
		}

		if (def.getBinderInfo().usesStartBinder()) {
			// start binder is ON. so this process should have been started in another controller:
			// See WorkflowDocumentAction.
			log.error("Trying to start a process in StartConfirmAction with start binder option on. It should be started in WorkflowDocumentAction. ProcessDefId: " + def.getId() + ", ProcessNumber:" + def.getNumber());
			throw new ActionErrorException("process.error.invalidStartBinderStatus", "Wf");
		}

		WfProcessDefinitionFacade process = man.loadFacade(def);
		if (!ProcessAuthorityManager.canStartProcess(process, user)) {
			throw new ActionErrorException("process.error.noAuthorityToStartProcess", "Wf");
		}

		// Set before validation so the confirm page can be shown again if messages are found.
		request.setAttribute(PROCESS_DEFFINITION, def);

		// Adds title and comment errors to messages and may replace a blank comment with an empty
		// string.
		validateInput(form, messages);

		ExtensionPoints points = ExtensionPoints.getExtensionPoints();
		List<StartProcessExtension> startProcessExtensions = points.getInstances(
				StartProcessExtension.class,
				null);
		// Extensions get the same messages object, so any message they add stops the start at the
		// check below.
		for (StartProcessExtension extension: startProcessExtensions) {
			extension.beforeStart(def.getId(), mapping, actionForm, request, response, messages);
		}

		if (!messages.isEmpty()) {
			// start does not put the user or date lists on the request itself, so they are added
			// here before returning to the confirm page.
			setObjectForShow(request);
			return mapping.findForward("confirm");
		}

		WfStartedProcessManager startProcMan = new WfStartedProcessManager();

		String year = request.getParameter("dateLimitYear");
		String month = request.getParameter("dateLimitMonth");
		String day = request.getParameter("dateLimitDay");
		String dateLimit = null;
		// A missing year or the value "0" means no deadline; for example, year Y, month M and day
		// D give "Y-M-D", and the form shows "Y/M/D".
		if (year != null && !"0".equals(year)) {
			dateLimit = String.format("%s-%s-%s", year, month, day);
		}
		dateLimit = StringUtils.trimToNull(dateLimit);
		if (dateLimit != null) {
			form.setDateLimit(dateLimit.replaceAll("-", "/"));
		}

		StartProcessOptions options = new StartProcessOptionsImpl();
		options.setDateLimit(DateUtil.parseLocalDate(dateLimit));
		options.setPriority(ProcessPriority.valueOf(form.getPriority()));

		// The returned id becomes the audit target and a request attribute for the start_ok page.
		long processId = startProcMan.startProcess(form.getNumber(), user,
				form.getTitle(), form.getComment(), options);

		AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.target, String.valueOf(processId), "Wf");
		// The result is marked OK only after startProcess has returned without throwing.
		AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "Wf");

		messages.add("remind", new ActionMessage("application.list.confirm.receiptForStart"));
		request.setAttribute("started", true);
		request.setAttribute("processId", processId);

		return mapping.findForward("start_ok");
	}

	public ActionForward poll(ActionMapping mapping, ActionForm actionForm,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		StartConfirmForm form = (StartConfirmForm) actionForm;
		Account user = SessionValidator.getAccount(request);

		String instruction;
		WfStartedProcessManager man = new WfStartedProcessManager();

		// Authority is checked against the definition behind the started process, not against a
		// process number from the form.
		WfProcessDefinitionFacade process = ProcessUtil.loadProcessFacade(form.getProcessId());
		if (!ProcessAuthorityManager.canStartProcess(process, user)) {
			instruction = "declined";
			log.info("no authority for start process. ProcessID: " + form.getProcessId() + ", Account: " + user);
		} else {
			List<WfStartedActivity> activities = man.waitForActivities(form
					.getProcessId(), WfStartedActivity.StartedActivityStatus.WAITING, form.getCount());

			// A null or empty list means nothing is waiting yet, so the client is told to wait.
			if ((activities != null) && (!activities.isEmpty())) {
				// With several activities waiting at once, the answer is always declined.
				if (activities.size() > 1) {
					// it's a parallel process, just return declined
					instruction = "declined";
					log.info("poll get " + activities.size() + " activities, parallel running activities are not supported yet, ignore.");
				} else {
					WfStartedActivity activity = activities.get(0);
					WfIndividualActivity iact =
							activity.getActivityDefinition().getIndividualActivity();
					// A subprocess activity is resolved to a task inside its subprocesses, and
					// that task is checked instead of the parent.
					if (iact instanceof WfActivity_SubprocessRobot) {
						WfActivity_SubprocessRobot sub =
							(WfActivity_SubprocessRobot) iact;
						activity = getTaskFromSubprocess(man, activity, sub, user);
						if (null == activity) {
							instruction = "wait";
						} else if (userIsPrincipalOrProxy(activity, user)) {
							instruction = "catchup:" + activity.getId();
						} else {
							instruction = "declined";
						}
					} else if (userIsPrincipalOrProxy(activity, user)) {
						instruction = "catchup:" + activity.getId();
					} else {
						instruction = "declined";
					}
				}
			} else {
				instruction = "wait";
			}
		}

		// The no-cache headers make each poll reach the server for a fresh answer.
		request.setAttribute("started", true);
		response.setContentType("text/plain");
		response.setContentLength(instruction.length());
		response.setHeader("Cache-Control", "no-cache");
		response.setHeader("Pragma", "no-cache");
		ServletOutputStream output = response.getOutputStream();
		output.print(instruction);
		output.flush();

		// The response body has already been written, so no forward is returned.
		return null;
	}

	private boolean userIsPrincipalOrProxy(WfStartedActivity activity,
			Account user) {
		// Principals and proxies from every waiting entry are merged into one list; the order of
		// the sorted map does not matter for the membership test.
		SortedMap<Integer, PrincipalAndProxy> ppMap =
				activity.getWaitingPrincipalAndProxy();
		AccountList list = new AccountList();
		for (PrincipalAndProxy pp : ppMap.values()) {
			list.addAll(pp.getPrincipals());
			list.addAll(pp.getProxies());
		}
		return list.indirectlyContainsAccount(user);
	}

	private WfStartedActivity getTaskFromSubprocess(WfStartedProcessManager man,
			WfStartedActivity parent, WfActivity_SubprocessRobot sub, Account user) {

		// A wait type ending in NOWAIT yields null, so poll answers wait.
		if (sub.getWaitType().endsWith("NOWAIT")) {
			// NOWAIT sub-process is just like a robot, ignore it...
			return null;
		}

		Session session = Workflow.getThreadLocalHibernateSession();
		List<Long> subs = sub.getWaitForProcesses(
				new WorkflowContext(session, parent));
		// With no subprocesses to wait for, the result is null and poll answers wait.
		if (subs.isEmpty()) {
			return null;
		}
		// look, if it contains robot
		int foundRobots = 0;
		WfStartedActivity waitFor = null;
		// Each subprocess is checked for one waiting activity. An empty result counts as a robot
		// step, meaning there is no human task.
		for (Long s : subs) {
			try {
				List<WfStartedActivity> activities = man.waitForActivities(
						s, WfStartedActivity.StartedActivityStatus.WAITING, 1);
				if (activities.isEmpty()) {
					++foundRobots;
				} else {
					// The first task where the user is a principal or proxy is returned at once,
					// even one found by recursing into a nested subprocess.
					for (WfStartedActivity task : activities) {
						if (userIsPrincipalOrProxy(task, user)) {
							return task;
						}
						if (task.getActivityDefinition().getIndividualActivity()
								instanceof WfActivity_SubprocessRobot) {
							task = getTaskFromSubprocess(man, task,
									(WfActivity_SubprocessRobot)
									task.getActivityDefinition().getIndividualActivity(),
									user);
							if (null == task) {
								++foundRobots;
							} else if (userIsPrincipalOrProxy(task, user)) {
								return task;
							}
						}
						// waitFor keeps the last task examined, which may be null after a nested
						// subprocess resolved to nothing.
						waitFor = task;
					}
				}
			} catch (Exception e) {
				// continue with the next process
				log.warn("Failed to check waiting activities for subprocess " + s, e);
			}
		}

		// If any subprocess is still at a robot step, the result is null, so poll answers wait
		// even if another subprocess has a task for someone else.
		if (foundRobots > 0) {
			return null;
		}

		// The task returned here does not list the user, so poll's check on it answers declined.
		return waitFor;
	}

	/**
	 * The title is required and limited to 80 characters, so an 81-character title gets
	 * stringTooLong. The comment is optional, a blank comment becomes an empty string, and the
	 * limit is 600 characters.
	 */
	private void validateInput(StartConfirmForm form, ActionMessages messages) {
		if (StringUtils.isBlank(form.getTitle())) {
			messages.add("title", new ActionMessage("application.list.confirm.error.noTitle"));
		} else if (form.getTitle().length() > 80) {
			messages.add("title", new ActionMessage("Error.message.stringTooLong"));
		}
		if (StringUtils.isBlank(form.getComment())) {
			form.setComment("");
		} else if (form.getComment().length() > 600) {
			messages.add("comment", new ActionMessage("Error.message.stringTooLong"));
		}
	}

}
