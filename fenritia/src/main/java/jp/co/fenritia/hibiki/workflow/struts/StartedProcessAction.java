/*
 * Serves the screens for one started workflow process: the main view, header, footer, operation
 * list, redirects to the flow and info pages, the abort confirmation and abort itself, the
 * aborted-reason page, the approver change and the approver-change history details. Most handlers
 * read the process id from StartedProcessForm and load the process through ProcessUtil. They then
 * check a ProcessAuthorityManager permission, throwing ActionErrorException with a message key
 * when it fails, put objects into request attributes and forward to a named mapping; the rest
 * redirect or write JSON and return null. Approver change works as a pair of requests:
 * changePrincipal renders the waiting rows, their row numbers and the change-history count, and
 * doChangePrincipal compares the submitted copies of these with the current state to reject stale
 * submissions before saving through WfStartedProcessManager.
 */
package jp.co.fenritia.hibiki.workflow.struts;

import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Optional;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.audit.AuditBean;
import jp.co.fenritia.hibiki.audit.AuditConfig;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.hibiki.module.LazyMenuManager;
import jp.co.fenritia.hibiki.smartdb.lookfeel.WorkflowDisplayTool;
import jp.co.fenritia.hibiki.toolbox.widgets.TopMenu;
import jp.co.fenritia.hibiki.workflow.Workflow;
import jp.co.fenritia.hibiki.workflow.activity.WfActivity_SimpleTask;
import jp.co.fenritia.hibiki.workflow.authority.ProcessAuthorityManager;
import jp.co.fenritia.hibiki.workflow.instance.PrincipalAndProxy;
import jp.co.fenritia.hibiki.workflow.instance.PrincipalChangeDiffInfo;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedActivity;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcess;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcessManager;
import jp.co.fenritia.hibiki.workflow.process.WfIndividualActivity;
import jp.co.fenritia.hibiki.workflow.smartdb.ActivityStep;
import jp.co.fenritia.hibiki.workflow.smartdb.WfActivity_DocumentApprovalMultiStep;
import jp.co.fenritia.hibiki.workflow.util.ProcessUtil;
import jp.co.fenritia.hibiki.workflow.velocity.ProcessTool;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.action.HibikiDispatchAction;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.menu.Menu;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.utils.ResponseWrapper;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * Dispatch action whose handlers are chosen by function name; defaultFunctionName names view as
 * the default handler.
 */
public class StartedProcessAction extends HibikiDispatchAction {

    /**
     * Request attribute key under which a ProcessTool built from the current session is placed for
     * the rendered page.
     */
    public static final String PROCESS_TOOL = "processTool";

    @Override
    public String defaultFunctionName() {
        return "view";
    }

    public ActionForward view(ActionMapping mapping, ActionForm _form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        // The audit operation, objective and view fields are set before the permission check, so a
        // denied request still carries them; the result field is set to OK only after the check
        // passes.
        StartedProcessForm form = (StartedProcessForm) _form;

        // 監査ログ
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation,
                "procHistory", "Wf");
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective, String.valueOf(form.getProcessId()),
                "Wf");
        // The form's view value "process" is audited as "details"; any other value, including
        // null, is audited as "executionList".
        if ("process".equals(form.getView())) {
            AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.view,
                    "details", "Wf");
        } else {
            AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.view,
                    "executionList", "Wf");
        }

        /* プロセス情報取得*/
        WfStartedProcess process = ProcessUtil.getStartedProcessInfo(form.getProcessId());

        if (!ProcessAuthorityManager.canViewInstance(process, SessionValidator.getAccount(request))) {
            throw new ActionErrorException("process.error.instance.accessDenied.view", "Wf");
        }

        // 監査ログ
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK,
                "Wf");

        request.setAttribute("process", process);

        return mapping.findForward("view");
    }

    /**
     * Builds the page header: top menu, process, display tool and ProcessTool, after the same view
     * permission check used by view.
     */
    public ActionForward header(ActionMapping mapping, ActionForm _form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        StartedProcessForm form = (StartedProcessForm) _form;

        Session session = SessionValidator.getSession(request);
        request.setAttribute(PROCESS_TOOL, new ProcessTool(session));

        /* メニュー設定*/
        TopMenu menu = getTopMenu(session);
        // StringUtils.equals treats a null view as unequal, so a missing view parameter selects
        // the "history" menu item.
        String forward = StringUtils.equals(form.getView(), "process") ? "process" : "history";
        menu.setSelectedItem(forward);
        request.setAttribute("menu", menu);

        WfStartedProcess process = ProcessUtil.getStartedProcessInfo(form.getProcessId());

        if (!ProcessAuthorityManager.canViewInstance(process, SessionValidator.getAccount(request))) {
            throw new ActionErrorException("process.error.instance.accessDenied.view", "Wf");
        }

        request.setAttribute("process", process);
        request.setAttribute("displayTool", new WorkflowDisplayTool());

        return mapping.findForward("header");
    }

    /**
     * Wraps the "WorkflowHistory" menu from the Workflow menu registration in a TopMenu bound to
     * the session.
     */
    private TopMenu getTopMenu(Session session) throws Exception {
        LazyMenuManager man = Workflow.getInstance().getMenuRegistration();
        Menu menu = man.getMenu(Workflow.class, "WorkflowHistory");
        return new TopMenu(session, menu);
    }

    public ActionForward footer(ActionMapping mapping, ActionForm _form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        StartedProcessForm form = (StartedProcessForm) _form;
        WfStartedProcess process = ProcessUtil.getStartedProcessInfo(form.getProcessId());

        if (!ProcessAuthorityManager.canViewInstance(process, SessionValidator.getAccount(request))) {
            throw new ActionErrorException("process.error.instance.accessDenied.view", "Wf");
        }

        request.setAttribute("process", process);

        // The regain button is offered only when the current request account started the process
        // and the process is still WORKING, and only if ProcessUtil.canRegain accepts its waiting
        // activity.
        if (process.getStarter().getId() == SessionValidator.getRequestAccount().getId() &&
                WfStartedProcess.StartedProcessStatus.WORKING.equals(process.getStatus())) {
            WfStartedActivity activityIns = ProcessUtil.getWaitingActivity(form.getProcessId());

            if (ProcessUtil.canRegain(activityIns)) {
                request.setAttribute("showRegainButton", true);
                request.setAttribute("activityInsId", activityIns.getId());
                request.setAttribute("regainButtonName", ProcessUtil.getRegainButtonName(activityIns));
            }
        }

        Session session = SessionValidator.getSession(request);
        request.setAttribute(PROCESS_TOOL, new ProcessTool(session));

        return mapping.findForward("footer");
    }

    /**
     * Redirects to the WfProcess.do flow page in history mode and returns null, because the
     * response is already committed to the redirect and no forward is wanted.
     */
    public ActionForward flow(ActionMapping mapping, ActionForm _form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        StartedProcessForm form = (StartedProcessForm) _form;
        Session session = SessionValidator.getSession(request);

        WfStartedProcess process = ProcessUtil.getStartedProcessInfo(form.getProcessId());

        if (!ProcessAuthorityManager.canViewInstance(process, SessionValidator.getAccount(request))) {
            throw new ActionErrorException("process.error.instance.accessDenied.view", "Wf");
        }

        request.setAttribute("process", process);
        request.setAttribute(PROCESS_TOOL, new ProcessTool(session));

        String uri = "";

        // Focus choice: an aborted process gets focus=none; an empty operation list or a finished
        // last operation gets focus=basic; otherwise the last operation's activity definition is
        // focused. Example: process 42 whose last operation is waiting on definition 7 gives
        // "WfProcess.do?func=flow&processId=42&mode=history&focus=activity&focusId=7".
        if (process.getStatus() == WfStartedProcess.StartedProcessStatus.ABORTED) {
            uri += "WfProcess.do?func=flow&processId=" + form.getProcessId() + "&mode=history&focus=none";
        } else {
            List<WfStartedActivity> list = ProcessUtil.getOperationList(form.getProcessId());
            // The last entry of the operation list is taken as the current operation; an empty
            // list yields null, which falls into the basic-focus branch.
            WfStartedActivity activity = list.isEmpty() ? null : list.get(list.size()-1);
            if (activity == null || activity.isFinished()) {
                uri += "WfProcess.do?func=flow&processId=" + form.getProcessId() + "&mode=history&focus=basic";
            } else {
                uri += "WfProcess.do?func=flow&processId=" + form.getProcessId() + "&mode=history&focus=activity&focusId=" + activity.getActivityDefinition().getId();
            }
        }
        ResponseWrapper.sendAbsoluteRedirect(response, uri);
        return null;
    }

    /**
     * Renders the operation list, moving aborted and broken operations out of the list into
     * attributes of their own.
     */
    public ActionForward operations(ActionMapping mapping, ActionForm _form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        StartedProcessForm form = (StartedProcessForm) _form;

        /* プロセス情報取得*/
        WfStartedProcess process = ProcessUtil.getStartedProcessInfo(form.getProcessId());

        if (!ProcessAuthorityManager.canViewInstance(process, SessionValidator.getAccount(request))) {
            throw new ActionErrorException("process.error.instance.accessDenied.view", "Wf");
        }

        /* Session情報取得*/
        Session session = SessionValidator.getSession(request);

        List<WfStartedActivity> activityList = ProcessUtil.getOperationList(form.getProcessId());
        WfStartedActivity abortedActivity = null;
        WfStartedActivity brokenActivity = null;

        // When several operations share a status, the last one wins: the form keeps the last
        // WAITING id, and only the last ABORTED and last BROKEN entries are separated out.
        for (WfStartedActivity activity : activityList) {
            if (activity.getStatus() == WfStartedActivity.StartedActivityStatus.WAITING) {
                form.setActivityId(activity.getId());
            } else if (activity.getStatus() == WfStartedActivity.StartedActivityStatus.ABORTED) {
                abortedActivity = activity;
            } else if (activity.getStatus() == WfStartedActivity.StartedActivityStatus.BROKEN) {
                brokenActivity = activity;
            }
        }

        if (abortedActivity != null) {
            // Removal happens after the loop, since removing from the list during the for-each
            // would throw ConcurrentModificationException.
            activityList.remove(abortedActivity);
            request.setAttribute("abortedActivity", abortedActivity);
        }

        if (brokenActivity != null) {
            activityList.remove(brokenActivity);
            request.setAttribute("brokenActivity", brokenActivity);
        }

        request.setAttribute("process", process);
        request.setAttribute("operations", activityList);

        request.setAttribute(PROCESS_TOOL, new ProcessTool(session));

        return mapping.findForward("operations");
    }

    /**
     * Redirects to the most specific info page: the aborted handler of this action for an aborted
     * process, the basic-info page when there is no operation or the last one is finished,
     * otherwise the started-activity view of the last operation.
     */
    public ActionForward info(ActionMapping mapping, ActionForm _form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        StartedProcessForm form = (StartedProcessForm) _form;

        WfStartedProcess process = ProcessUtil.getStartedProcessInfo(form.getProcessId());

        if (!ProcessAuthorityManager.canViewInstance(process, SessionValidator.getAccount(request))) {
            throw new ActionErrorException("process.error.instance.accessDenied.view", "Wf");
        }

        String uri = "";

        if (process.getStatus() == WfStartedProcess.StartedProcessStatus.ABORTED) {
            uri += "WfStartedProcess.do?func=aborted&processId=" + form.getProcessId();
        } else {
            /* Session情報取得*/
            Session session = SessionValidator.getSession(request);

            request.setAttribute(PROCESS_TOOL, new ProcessTool(session));

            List<WfStartedActivity> list = ProcessUtil.getOperationList(form.getProcessId());
            WfStartedActivity activity = list.isEmpty() ? null : list.get(list.size()-1);
            if (activity == null || activity.isFinished()) {
                uri += "WfProcessBasicInfo.do?func=view&processId=" + form.getProcessId() + "&mode=history";
            } else {
                uri += "WfStartedActivity.do?func=view&processId=" + form.getProcessId() + "&range=one&activityId=" + activity.getId();
            }
        }
        ResponseWrapper.sendAbsoluteRedirect(response, uri);

        return null;
    }

    /**
     * プロセス中止
     * @param mapping
     * @param _form
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public ActionForward abort(ActionMapping mapping, ActionForm _form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        StartedProcessForm form = (StartedProcessForm) _form;
        Account account = SessionValidator.getAccount(request);

        WfStartedProcess process = ProcessUtil.getStartedProcessInfo(form.getProcessId());

        // abort runs the same three checks as doAbort, in the same order: process exists, account
        // may stop it, status is WORKING. So the confirmation screen is shown only when the abort
        // itself could proceed.
        if (process == null) {
            throw new ActionErrorException("process.error.instance.noSuchProcess", "Wf");
        }

        if (!ProcessAuthorityManager.canStopProcess(process, account)) {
            throw new ActionErrorException("process.error.instance.accessDenied.abort", "Wf");
        }
        if (process.getStatus() != WfStartedProcess.StartedProcessStatus.WORKING) {
            throw new ActionErrorException("process.error.instance.notWaitingProcess", "Wf");
        }

        Session session = SessionValidator.getSession(request);

        request.setAttribute("process", process);
        request.setAttribute(PROCESS_TOOL, new ProcessTool(session));

        return mapping.findForward("abort");
    }

    /**
     * プロセス中止の実行
     * @param mapping
     * @param _form
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public ActionForward doAbort(ActionMapping mapping, ActionForm _form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        // The audit operation and objective are recorded before any check, so a failed or denied
        // abort is still audited; the result is set only on the paths that try the abort.
        StartedProcessForm form = (StartedProcessForm) _form;
        Account account = SessionValidator.getAccount(request);

        // 監査ログ
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation,
                "procAbort", "Wf" );
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective, String.valueOf(form.getProcessId()),
                "Wf");

        WfStartedProcess process = ProcessUtil.getStartedProcessInfo(form.getProcessId());

        if (process == null) {
            throw new ActionErrorException("process.error.instance.noSuchProcess", "Wf");
        }

        if (!ProcessAuthorityManager.canStopProcess(process, account)) {
            throw new ActionErrorException("process.error.instance.accessDenied.abort", "Wf");
        }
        if (process.getStatus() != WfStartedProcess.StartedProcessStatus.WORKING) {
            throw new ActionErrorException("process.error.instance.notWaitingProcess", "Wf");
        }

        WfStartedProcessManager man = new WfStartedProcessManager();

        // The submitted reason is put back on the request so the confirmation page can redisplay
        // it after a validation error.
        String reason = request.getParameter("reason");
        request.setAttribute("reason", reason);

        ActionMessages messages = getActionMessages(request);

        // A reason longer than 1000 characters is rejected without calling abortProcess; a null or
        // empty reason is passed through to the manager unchanged.
        if (reason != null && reason.length() > 1000) {
            messages.add("reason", new ActionMessage("Error.message.stringTooLong"));
            request.setAttribute("result", Boolean.FALSE);
        } else {
            // Any exception from abortProcess is caught and logged at info level; the "result"
            // attribute becomes FALSE and the audit result NG. Both outcomes forward to the same
            // "abort" page, which shows the messages.
            try {
                man.abortProcess(process.getId(), account, reason);
                messages.add("result", new ActionMessage("process.instance.message.abortProcessSuccess"));
                request.setAttribute("result", Boolean.TRUE);

                // 監査ログ
                AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result,
                        AuditBean.OperationResult.OK, "Wf");
            } catch (Exception e) {
                messages.add("result", new ActionMessage("process.instance.message.abortProcessFailure"));
                log.info("failed to abort process " + process, e);
                request.setAttribute("result", Boolean.FALSE);

                // 監査ログ
                AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result,
                        AuditBean.OperationResult.NG, "Wf");
            }
        }

        /* Session情報取得*/
        Session session = SessionValidator.getSession(request);

        request.setAttribute("process", process);
        request.setAttribute(PROCESS_TOOL, new ProcessTool(session));

        return mapping.findForward("abort");
    }

    /**
     * プロセス中止理由を表示する
     * @param mapping
     * @param _form
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public ActionForward aborted(ActionMapping mapping, ActionForm _form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        // Shows why a process was aborted; unlike abort it needs only view permission, but the
        // process must already be ABORTED.
        StartedProcessForm form = (StartedProcessForm) _form;

        Account account = SessionValidator.getAccount(request);

        WfStartedProcess process = ProcessUtil.getStartedProcessInfo(form.getProcessId());

        if (process == null) {
            throw new ActionErrorException("process.error.instance.noSuchProcess", "Wf");
        }
        if (!ProcessAuthorityManager.canViewInstance(process, account)) {
            throw new ActionErrorException("process.error.instance.accessDenied.view", "Wf");
        }
        if (process.getStatus() != WfStartedProcess.StartedProcessStatus.ABORTED) {
            throw new ActionErrorException("process.error.instance.notAbortedProcess", "Wf");
        }

        // The aborted activity comes from ProcessUtil and is exposed as "abortedActivity", the
        // same attribute name operations uses.
        WfStartedActivity activity = ProcessUtil.getAbortedActivity(form.getProcessId());

        request.setAttribute("process", process);
        request.setAttribute("abortedActivity", activity);

        Session session = SessionValidator.getSession(request);
        request.setAttribute(PROCESS_TOOL, new ProcessTool(session));

        return mapping.findForward("aborted");
    }

    /**
     * 承認者変更
     * @param mapping
     * @param _form
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public ActionForward changePrincipal(ActionMapping mapping, ActionForm _form,
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        StartedProcessForm form = (StartedProcessForm) _form;

        Account account = SessionValidator.getAccount(request);
        WfStartedProcess process = ProcessUtil.getStartedProcessInfo(form.getProcessId());
        // getPrincipalChangableActivity throws on every failing condition, so a returned activity
        // is never null and the page can be populated directly.
        WfStartedActivity activity = getPrincipalChangableActivity(process, account);

        setAttributesForChangePrincipal(request, process, activity);

        return mapping.findForward("changePrincipal");
    }

    /**
     * 指定した承認者がList上に存在するかを確認する
     * @param mapping
     * @param _form
     * @param request
     * @param response
     * @return
     * @throws IOException
     */
    public ActionForward checkPrincipal(ActionMapping mapping, ActionForm _form,
            HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Answers {"success": true} when the comma-style id string still holds at least one
        // account after abnormal accounts are purged, otherwise false; no form or process is
        // involved.
        String idsStr = request.getParameter("principalAccountIds");
        AccountList principalAccountIds = new AccountList(idsStr);
        principalAccountIds.purgeAbnormalAccount();

        JSONObject json = new JSONObject();
        json.put("success", !principalAccountIds.isEmpty());
        // Content type and character encoding are set before getWriter, because the servlet writer
        // picks up the encoding only if it is set first.
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();
        out.write(json.toString());
        out.flush();

        return null;
    }

    /**
     * 承認者変更処理の実行
     * @param mapping
     * @param _form
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public ActionForward doChangePrincipal(ActionMapping mapping, ActionForm _form,
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        StartedProcessForm form = (StartedProcessForm) _form;

        Account account = SessionValidator.getAccount(request);
        WfStartedProcess process = ProcessUtil.getStartedProcessInfo(form.getProcessId());
        WfStartedActivity activity = getPrincipalChangableActivity(process, account);
        // The activity id posted by the page must match the activity that is still waiting; if it
        // has moved on, the change is refused as already executed.
        if (activity == null || activity.getId().longValue() != form.getActivityId()) {
            throw new ActionErrorException("process.instance.changePrincipal.message.activityExecuted", "Wf");
        }

        SortedMap<Integer, PrincipalAndProxy> curWaittingPp = activity.getWaitingPrincipalAndProxy();
        // Row numbers are compared as joined strings. Example: the page was rendered with rows
        // 1,2,3 and row 2 has since been approved, so the current keys give "1,3" and the
        // submission is refused.
        if (!waitingRowNumbers(curWaittingPp).equals(request.getParameter("waitingRowNumbers"))) {
            throw new ActionErrorException("process.instance.changePrincipal.message.activityExecuted", "Wf");
        }
        // The history count posted by the page must equal the current number of principal-change
        // entries; a difference means someone else changed approvers after the page was rendered.
        // A missing or non-numeric parameter makes parseInt throw.
        int changeHisCount = Integer.parseInt(request.getParameter("changeHisCount"));
        if (activity.getPrincipalChangeHistory().size() != changeHisCount) {
            //登録チェックした後に別のユーザーが変更した場合等
            throw new ActionErrorException("process.instance.changePrincipal.message.changeConflict", "Wf");
        }

        // Rebuilds the waiting map from parameters whose name contains "AccountIds_"; the row
        // index is the text after the first underscore. Names starting with "principalAccountIds_"
        // fill principals, and any other matching name fills proxies.
        TreeMap<Integer, PrincipalAndProxy> newPpMap = Maps.newTreeMap();
        for (Enumeration<String> pnames = request.getParameterNames(); pnames.hasMoreElements(); ) {
            String name = pnames.nextElement();
            if (name.contains("AccountIds_")) {
                int index = Integer.parseInt(name.split("_")[1]);
                Arrays.stream(request.getParameterValues(name)).map(Integer::parseInt).forEach(acctId -> {
                    // A row entry is created even when all its ids are 0, so a row cleared on the
                    // page stays in the map with empty lists. Example: "principalAccountIds_2"
                    // with values ["15","0"] gives row 2 with principals [15].
                    PrincipalAndProxy pp = newPpMap.get(index);
                    if (pp == null) {
                        pp = new PrincipalAndProxy();
                        newPpMap.put(index, pp);
                    }
                    //有効な承認者・代理承認者リストだけ更新する
                    if (acctId != 0) {
                        if (name.startsWith("principalAccountIds_")) {
                            pp.getPrincipals().add(acctId);
                        } else {
                            pp.getProxies().add(acctId);
                        }
                    }
                });
            }
        }

        ActionMessages messages = getActionMessages(request);

        // TreeMap.equals compares keys and PrincipalAndProxy values; when nothing differs, only a
        // no-change message is added, nothing is saved and "success" stays unset.
        if (newPpMap.equals(curWaittingPp)) {
            //変更無し
            messages.add("change.result", new ActionMessage("process.instance.changePrincipal.message.noChange"));
        } else {
            // The change goes through the thread-local Hibernate session and is flushed at once,
            // so the pending writes reach the database before the page is built.
            org.hibernate.Session session = Workflow.getThreadLocalHibernateSession();
            WfStartedProcessManager man = new WfStartedProcessManager();
            man.changeActivityPrincipal(session, activity, account, newPpMap);
            session.flush();
            messages.add("change.result", new ActionMessage("process.instance.changePrincipal.message.success"));
            request.setAttribute("success", true);
        }

        // The page attributes are rebuilt from the same activity object after the change,
        // including fresh row numbers for any next submission.
        setAttributesForChangePrincipal(request, process, activity);

        return mapping.findForward("changePrincipal");
    }

    /**
     * 現在実行中の承認アクティビティを取得する
     * @param process
     * @param account
     * @return
     * @throws Exception
     */
    private WfStartedActivity getPrincipalChangableActivity(WfStartedProcess process, Account account)
            throws Exception {
        // Checks run in this order, each with its own message key: process exists, process is
        // WORKING, account may change principals, a WAITING activity exists, and its logic is a
        // simple task.
        if (process == null) {
            throw new ActionErrorException("process.error.instance.noSuchProcess", "Wf");
        }
        if (process.getStatus() != WfStartedProcess.StartedProcessStatus.WORKING) {
            throw new ActionErrorException("process.error.instance.notWaitingProcess", "Wf");
        }
        if (!ProcessAuthorityManager.canChangePrincipal(process, account)) {
            throw new ActionErrorException("process.instance.changePrincipal.message.accessDenied", "Wf");
        }

        WfStartedProcessManager man = new WfStartedProcessManager();
        org.hibernate.Session session = Workflow.getThreadLocalHibernateSession();
        // Only the first WAITING activity returned by the manager is considered; any further
        // waiting activities are ignored.
        List<WfStartedActivity> activities = man.getStartedActivityInfo(session, process.getId().longValue(),
                WfStartedActivity.StartedActivityStatus.WAITING);
        if (activities.isEmpty()) {
            //実行中の承認アクティビティー無し
            throw new ActionErrorException("process.instance.changePrincipal.message.noChangableActivity", "Wf");
        }
        WfIndividualActivity individual = activities.get(0).getActivityDefinition().getIndividualActivity();
        // Activities whose individual logic is not a WfActivity_SimpleTask are reported as having
        // no changeable activity.
        if (!(individual instanceof WfActivity_SimpleTask)) {
            //現在の承認アクティビティーのロジックチェック（単純な承認ケースにのみ対応）
            throw new ActionErrorException("process.instance.changePrincipal.message.noChangableActivity", "Wf");
        }

        return activities.get(0);
    }

    /**
     * 承認者変更画面用の属性を設定する
     * @param request
     * @param process
     * @param activity
     */
    private void setAttributesForChangePrincipal(HttpServletRequest request, WfStartedProcess process, WfStartedActivity activity) {
        // Multi-step approval activities also expose a "multiStep" flag and their current step for
        // the page.
        WfIndividualActivity individual = activity.getActivityDefinition().getIndividualActivity();
        if (individual instanceof WfActivity_DocumentApprovalMultiStep) {
            request.setAttribute("multiStep", true);
            ActivityStep curStep = ((WfActivity_DocumentApprovalMultiStep) individual).getCurrentStep(activity);
            request.setAttribute("activityStep", curStep);
        }
        SortedMap<Integer, PrincipalAndProxy> waitingPp = activity.getWaitingPrincipalAndProxy();
        request.setAttribute("waitingPp", waitingPp);
        // This row-number string is what doChangePrincipal later compares against its
        // "waitingRowNumbers" parameter.
        request.setAttribute("waitingRowNumbers", waitingRowNumbers(waitingPp));
        request.setAttribute("process", process);
        request.setAttribute("activity", activity);
        request.setAttribute(PROCESS_TOOL, new ProcessTool(SessionValidator.getSession(request)));
    }

    /**
     * Joins the map keys in ascending order with commas, e.g. keys {1,3,4} give "1,3,4"; an empty
     * map gives an empty string.
     */
    private String waitingRowNumbers(SortedMap<Integer, PrincipalAndProxy> waitingPp) {
        return waitingPp.keySet().stream().map(String::valueOf).collect(Collectors.joining(","));
    }

    //承認者変更履歴の変更内容
    public ActionForward principalChangeDetails(ActionMapping mapping, ActionForm _form,
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        StartedProcessForm form = (StartedProcessForm) _form;

        Account account = SessionValidator.getAccount(request);
        // The activity is looked up by the form's activityId, and the permission check uses the
        // process that activity belongs to.
        WfStartedActivity activity = ProcessUtil.getStartedActivity(form.getActivityId());

        WfStartedProcess process = activity.getStartedProcess();
        if (!ProcessAuthorityManager.canViewInstance(process, account)) {
            throw new ActionErrorException("process.error.instance.accessDenied.view", "Wf");
        }

        // The change entry is chosen by an exact match on its timestamp in milliseconds, taking
        // the first match. When none matches, "changeInfo" is left unset; a missing dateMillis
        // parameter makes parseLong throw.
        long dateMillis = Long.parseLong(request.getParameter("dateMillis"));
        Optional<PrincipalChangeDiffInfo> diffInfo = ProcessTool.getPrincipalChangeDiff(activity).stream().filter(e -> e.getDateMillis() == dateMillis).findFirst();
        if (diffInfo.isPresent()) {
            request.setAttribute("changeInfo", diffInfo.get());
        }

        return mapping.findForward("principalChangeDetails");
    }

}
