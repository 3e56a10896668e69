/*
 * Struts dispatch action that fires one workflow button on many selected data records in the
 * background and reports progress and results. bulkFireConfirm prepares the confirmation page.
 * bulkFire checks the session and authority, gathers the target record ids and any JSON edits,
 * issues a transaction id and starts a BulkFireThread. The worker runs a pre-check, an optional
 * bulk edit and then the firing. Each phase reports through a TaskProgressController tied to the
 * session, a task name and that transaction id. bulkFireing and checkStatus read those controllers
 * to drive the progress page, and bulkFireResult takes the OK and NG record ids from them,
 * destroys them and builds the result list.
 */
package jp.co.fenritia.hibiki.smartdb.operations.struts;

import com.google.common.collect.Lists;

import java.io.BufferedOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import jp.co.fenritia.hibiki.audit.AuditBean;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.hibiki.smartdb.documentlist.ColumnPropertiesTool;
import jp.co.fenritia.hibiki.smartdb.documentlist.form.DocumentSelectorForm;
import jp.co.fenritia.hibiki.smartdb.editview.TableViewImpl;
import jp.co.fenritia.hibiki.smartdb.linkage.impl.LinkageUtils;
import jp.co.fenritia.hibiki.smartdb.lookfeel.ViewDisplayTool;
import jp.co.fenritia.hibiki.smartdb.operations.DataRecordUpdateOperation;
import jp.co.fenritia.hibiki.smartdb.operations.DataRecordUpdateOperationFactory;
import jp.co.fenritia.hibiki.smartdb.operations.UpdateDynaItems;
import jp.co.fenritia.hibiki.smartdb.operations.bulk.BulkOperationUtil;
import jp.co.fenritia.hibiki.smartdb.operations.bulk.DataRecordBulkFireWorkflowEvent;
import jp.co.fenritia.hibiki.smartdb.operations.bulk.TargetDataRecordSet;
import jp.co.fenritia.hibiki.smartdb.operations.bulk.WorkflowBulkOperationButton;
import jp.co.fenritia.hibiki.workflow.Workflow;
import jp.co.fenritia.hibiki.workflow.activity.WfActivity_SimpleTask;
import jp.co.fenritia.hibiki.workflow.activity.data.HandleButton;
import jp.co.fenritia.hibiki.workflow.process.WfActivityDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfIndividualActivity;
import jp.co.fenritia.hibiki.workflow.smartdb.WfActivity_DocumentTask;
import jp.co.fenritia.hibiki.workflow.smartdb.WorkflowPrincipalPermissions;
import jp.co.fenritia.insuite.brd.action._BRDDispatchAction;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.FormItemAccessControl;
import jp.co.fenritia.insuite.brd.binder.PickupBinder;
import jp.co.fenritia.insuite.brd.binder.impl.BinderAuthorityCheckerImpl;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.brd.service.ItemStyleService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.CAB;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.TableView;
import jp.co.fenritia.insuite.smartcab.TableViewColumn;
import jp.co.fenritia.insuite.smartcab.TableViewFactory;
import jp.co.fenritia.insuite.smartcab.action.SetToSessionHandler;
import jp.co.fenritia.insuite.smartcab.helper.TableRowFormatter;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.TaskProgressController;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.utils.StringFormatter;
import jp.co.fenritia.insuite.system.utils.XmlTools;
import jp.co.fenritia.insuite.system.velocity.ExtensionPointTool;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * ワークフローのイベント一括発火
 */
public class BulkFireWorkflowEventAction extends _BRDDispatchAction {

    private static Log log = LogFactory.getLog(BulkFireWorkflowEventAction.class);

    /** リクエスト属性に帳票一覧を格納するキー */
    final static String REQ_ALL_VIEWS = "allViews";
    /** リクエスト属性に現在使われている帳票を格納するキー */
    final static String REQ_VIEW = "currentView";

    /**
     * Task names under which the per-phase progress controllers are created in the worker and
     * found again with getTask(session, name, transactionId); FIRE_CHECK, EDIT_COMMIT and
     * FIRE_COMMIT name the pre-check, bulk edit and firing phases.
     */
    static final String TASKNAME_EDIT_CHECK = "bulkOperation.edit.check";
    static final String TASKNAME_EDIT_COMMIT = "bulkOperation.edit.commit";
    static final String TASKNAME_FIRE_CHECK = "bulkOperation.fireWorkflowEvent.check";
    static final String TASKNAME_FIRE_COMMIT = "bulkOperation.fireWorkflowEvent.commit";

    /**
     * Values written into the step parameter of the progress URLs that each controller carries.
     * They are separate from the step and numSteps attributes shown on screen, which count only
     * the phases actually run.
     */
    static final int TASK_STEP_EDIT_CHECK = 1;
    static final int TASK_STEP_EDIT_COMMIT = 2;
    static final int TASK_STEP_FIRE_CHECK = 3;
    static final int TASK_STEP_FIRE_COMMIT = 4;

    /**
     * Returns "bulkFire", the name of the method that starts the worker.
     */
    protected String defaultFunctionName() {
        return "bulkFire";
    }

    /**
     * Takes the activity definition id and owner flag encoded in the button id, loads the
     * definition, and exposes its title, the definition itself, its id and the flag as request
     * attributes for the confirmation page.
     */
    public ActionForward bulkFireConfirm(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        BulkFireWorkflowEventForm actionForm = (BulkFireWorkflowEventForm) form;

        String buttonId = actionForm.getButtonId();
        long defActvId = WorkflowBulkOperationButton.getDefActivityId(buttonId);
        Boolean isMeOwner = WorkflowBulkOperationButton.isMeOwner(buttonId);

        // ActivityDefinition の取得
        WfActivityDefinition<?> act = (WfActivityDefinition<?>) Workflow.getThreadLocalHibernateSession().get(WfActivityDefinition.class, defActvId);

        // Activity名の取得
        request.setAttribute("defActvName", act.getTitle());

        // 個人単位作業以外は処理しない
        WfIndividualActivity ind = act.getIndividualActivity();
        // For an activity whose individual activity is not a WfActivity_SimpleTask, only a log
        // line is written and null is returned, so Struts forwards nowhere and no confirmation
        // page is rendered.
        if (!(ind instanceof WfActivity_SimpleTask)) {
            log.info("Can not convert to WfActivity_SimpleTask. DefActivityId: " + defActvId);
            return null;
        }

        request.setAttribute("activityDef", act);
        request.setAttribute("defActvId", defActvId);
        request.setAttribute("isMeOwner", isMeOwner);

        return mapping.findForward("bulkFireConfirm");
    }

    /**
     * 選択されたドキュメントのワークフローのイベントを一括発火を行う
     * 
     * @param mapping
     * @param form {@link BulkFireWorkflowEventForm}にキャストできるプロパティを持ちます。
     * @param request　カレントリクエストです。一括処理、状態取得、結果取得の各フェーズでのリクエストが同一URIにくる想定
     * @param response　カレントレスポンスです。応答をつくります。
     * 一括編集タブのform要素に含まれる以下のフィールドが容認されます。
     *  <ul>
     *  <li>BulkFireWorkflowEventForm.setBinderId：文書属性枠番号</li>
     *  <li>BulkFireWorkflowEventForm.setViewId：帳票ＩＤ</li>
     *  <li>BulkFireWorkflowEventForm.selected：発火対象のデータレコードＩＤリスト</li>
     *  </ul>
     * @return bulkFireingの結果のフォワード。バインダがロックされている場合は"confirmError"フォワード
     * @throws Exception
     */
    public ActionForward bulkFire(ActionMapping mapping, ActionForm form, final HttpServletRequest request, HttpServletResponse response) throws Exception {
        BulkFireWorkflowEventForm actionForm = (BulkFireWorkflowEventForm) form;

        // An invalid session ends here with the liaison forward; no worker is started.
        Session session = SessionValidator.verifySession(request);
        if (session == null)
            return mapping.findForward(SessionValidator.startLiaison(request));

        // A worker is started only when the selection converts to a record id list. Otherwise the
        // call goes straight to the progress display with whatever transaction id the form already
        // carries.
        if (actionForm.convertSelectedToRecordIdList()) {

            Account account = SessionValidator.getAccount(request);
            Binder binder = loadBinder(actionForm.getBinderId(), account, request);
            // Bulk operation authority is checked against the binder and view before anything is
            // queued.
            BulkOperationUtil.checkBulkOperationAuthority(binder, actionForm.getViewId());

            long defActvId = actionForm.getDefActvId();

            // ActivityDefinition の取得
            WfActivityDefinition<?> act = (WfActivityDefinition<?>) Workflow.getThreadLocalHibernateSession().get(WfActivityDefinition.class, defActvId);

            // セッションで保持する編集結果取得時刻
            Date startTime = null;
            // transactionStartTime is read as milliseconds since the epoch and becomes the
            // reference time of the target set; without it the current time is taken. A
            // non-numeric value makes Long.valueOf throw NumberFormatException.
            if (request.getParameter("transactionStartTime") != null) {
                startTime = new Date(Long.valueOf(request.getParameter("transactionStartTime")));
            } else {
                startTime = new Date();
            }

            // 対象データレコードを取得
            TargetDataRecordSet target = new TargetDataRecordSet(binder.getId(), startTime);
            // Ids are added one by one, and recordSize is then set from the target's id
            // collection; bulkFireing checks that attribute to know that this request started a
            // worker.
            for (long recordId : actionForm.getRecordIdList()) {
                target.addRecordId(recordId);
            }
            request.setAttribute("recordSize", target.getRecordIds().size());

            ActionMessages messages = new ActionMessages();

            WfIndividualActivity ind = act.getIndividualActivity();
            // Firing requires a WfActivity_DocumentTask, because the task is passed to
            // WorkflowPrincipalPermissions, whose item access control limits the edit operations
            // built below. Any other activity ends the request with an ActionErrorException.
            if (!(ind instanceof WfActivity_DocumentTask)) {
                throw new ActionErrorException("", "BRD");
            }
            WfActivity_DocumentTask task = (WfActivity_DocumentTask) ind;
            FormItemAccessControl itemAccessControl = new WorkflowPrincipalPermissions(binder, WorkflowBulkOperationButton.getProcessNumber(actionForm.getButtonId()), task,
                    account);

            DataRecordUpdateOperationFactory operationFactory = new DataRecordUpdateOperationFactory();

            // 一括編集中のbinderがロックされていないかチェック(一括編集を行う場合のみ発生)
            String json = request.getParameter("json");
            // The binder lock is checked only when edits were posted. A locked binder returns
            // confirmError with the lock details before any worker starts, while a firing without
            // edits skips this check.
            if (StringUtils.isNotBlank(json)) {
                BinderAuthorityCheckerImpl bac = (BinderAuthorityCheckerImpl) binder.getAuthorityChecker(account);
                PickupBinder binderLock = bac.getBinderLock();
                if (binderLock != null) {
                    BinderBulkOperationUtil.setBinderLockErrorInfoToRequest(binderLock, request);
                    return mapping.findForward("confirmError");
                }
            }

            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            // Without JSON the list stays empty, so the update sequence holds no edits and the
            // worker also skips its edit phase.
            if (StringUtils.isNotBlank(json)) {
                BulkEditUtil bulkEdit = new BulkEditUtil();
                list = bulkEdit.listFromJSON(json);
            }
            // The operations and the recalculation helper are built on the request thread and
            // handed to the worker, which applies them only after the pre-check passes.
            DataRecordUpdateOperation ops = operationFactory.createUpdateSequence(binder, account, list, itemAccessControl, null, messages);
            UpdateDynaItems recalcDyna = new UpdateDynaItems(binder);

            String transactionId = SetToSessionHandler.issueTransactionId();
            actionForm.setTransactionId(transactionId); // フェーズ間の情報伝播をセッション経由で行うため、客先からの取得処理要求時に必要

            BulkFireThread thread = new BulkFireThread(binder, account, actionForm, target, act, json, ops, recalcDyna, session);
            // The worker runs on its own thread named BulkFire_<binderId>_<defActvId>, e.g.
            // BulkFire_12_345. This request does not wait for it.
            new Thread(thread, "BulkFire_" + binder.getId() + "_" + defActvId).start();
        }
        // Both paths go on to the progress display, which refuses a request that started no worker.
        return bulkFireing(mapping, form, request, response);

    }

    /**
     * workflowイベントの一括発火実行を行うスレッドクラス
     *
     */
    private class BulkFireThread implements Runnable {
        /**
         * Values captured from bulkFire; the worker uses them after the starting request has
         * already returned the progress page.
         */
        Binder binder;
        Account account;
        BulkFireWorkflowEventForm actionForm;
        TargetDataRecordSet target;
        WfActivityDefinition<?> act;
        String json;
        DataRecordUpdateOperation ops;
        UpdateDynaItems recalcDyna;
        jp.co.fenritia.insuite.common.session.Session session;

        public BulkFireThread(Binder bdr, Account aco, BulkFireWorkflowEventForm frm, TargetDataRecordSet tar, WfActivityDefinition<?> wac, String js, DataRecordUpdateOperation op,
                UpdateDynaItems ud, Session ss) {
            this.binder = bdr;
            this.account = aco;
            this.actionForm = frm;
            this.target = tar;
            this.act = wac;
            this.json = js;
            this.ops = op;
            this.recalcDyna = ud;
            this.session = ss;
        }

        /**
         * Runs the phases in order: the pre-check of every record, the optional bulk edit, then
         * the firing. A failure in an earlier phase aborts the controllers of the later phases and
         * returns. An audit entry for the whole process is logged in every case.
         */
        public void run() {
            String transactionId = null;
            try {
                // Session and account are copied into this thread's thread-local values so code
                // called from the worker can read them. The outer finally clears them again.
                SessionValidator.copyThreadLocalValues(session, account);
                transactionId = actionForm.getTransactionId();
                int recordSize = target.getRecordIds().size();
                int step = 0;
                // Number of displayed phases: 2 (check, fire) without edits and 3 (check, edit,
                // fire) with them, so the screen shows 1/2 then 2/2, or 1/3, 2/3 and 3/3.
                int numSteps = StringUtils.isBlank(json) ? 2 : 3;

                String carrier = "";
                try {
                    // The carrier is URL-encoded and appended to every progress URL; a null
                    // carrier leaves it out. "UTF8" is a standard Java charset alias, so the
                    // exception branch only rethrows as unchecked.
                    if (actionForm.getCarrier() != null) {
                        carrier = "&carrier=" + URLEncoder.encode(actionForm.getCarrier(), "UTF8");
                    }
                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeException("UTF8 unsupported?", e);
                }

                // One controller per phase, each with a URL back to bulkFireing carrying the
                // binder, view, transaction, button, recordSize and carrier values that
                // bulkFireing and bulkFireResult read from the form.
                TaskProgressController controllerApprivalCheck = new TaskProgressController(TASKNAME_FIRE_CHECK, "BRD_Operations", "BRDBulkFireWorkflowEvent.do?func=bulkFireing&type=1&step="
                        + TASK_STEP_FIRE_CHECK + "&binderId=" + actionForm.getBinderId() + "&viewId=" + actionForm.getViewId() + "&transactionId=" + transactionId + "&buttonId="
                        + actionForm.getButtonId() + "&recordSize=" + recordSize + carrier, session);
                TaskProgressController controllerEditCommit = new TaskProgressController(TASKNAME_EDIT_COMMIT, "BRD_Operations", "BRDBulkFireWorkflowEvent.do?func=bulkFireing&type=1&step="
                        + TASK_STEP_EDIT_COMMIT + "&binderId=" + actionForm.getBinderId() + "&viewId=" + actionForm.getViewId() + "&transactionId=" + transactionId + "&buttonId="
                        + actionForm.getButtonId() + "&recordSize=" + recordSize + carrier, session);
                TaskProgressController controllerApprovalCommit = new TaskProgressController(TASKNAME_FIRE_COMMIT, "BRD_Operations", "BRDBulkFireWorkflowEvent.do?func=bulkFireing&step="
                        + TASK_STEP_FIRE_COMMIT + "&binderId=" + actionForm.getBinderId() + "&viewId=" + actionForm.getViewId() + "&transactionId=" + transactionId + "&buttonId="
                        + actionForm.getButtonId() + "&recordSize=" + recordSize + carrier, session);

                // Tagging all three controllers with the same transaction id lets getTask(session,
                // name, transactionId) and checkStatus find them again.
                controllerApprivalCheck.setTransactionId(transactionId);
                controllerEditCommit.setTransactionId(transactionId);
                controllerApprovalCommit.setTransactionId(transactionId);

                // audit log
                AuditBean procAuditBean = new AuditBean();
                procAuditBean.setWhen(new Date());
                // A failure reading the remote address is only logged, so auditing and firing
                // still go ahead.
                try {
                    procAuditBean.setWhere((String) session.getAttribute("RemoteAddress"));
                } catch (Exception e) {
                    log.info("session.getAttribute(\"RemoteAddress\") failure. ingore", e);
                }
                procAuditBean.setWho(account);
                procAuditBean.setModule("Wf");
                procAuditBean.setOperation("procBulkDoButton");
                // Objective text example: binder 12, activity "Approve" with definition id 345 and
                // button index 1 named "OK" give [12,Approve(345),OK(1)]. A negative index leaves
                // the name empty.
                List<HandleButton> buttons = ((WfActivity_SimpleTask) act.getIndividualActivity()).getHandleButtons();
                int buttonIndex = actionForm.getButtonIndex();
                StringBuilder sb = new StringBuilder();
                sb.append('[').append(actionForm.getBinderId());
                sb.append(',').append(act.getTitle()).append('(').append(act.getIndividualActivity().getActivityDefinition().getId()).append(')');
                sb.append(',').append(buttonIndex >= 0 ? buttons.get(buttonIndex).getButtonName() : "").append('(').append(buttonIndex).append(')');
                sb.append(']');
                procAuditBean.setObjective(sb.toString());
                procAuditBean.setView(String.valueOf(actionForm.getViewId()));

                try {
                    // １行発火事前チェック
                    DataRecordBulkFireWorkflowEvent fire = new DataRecordBulkFireWorkflowEvent(target, act, actionForm.getComment(), actionForm.getButtonIndex(), actionForm
                            .getIsMeOwner(), account);

                    // The check is displayed step 1 of numSteps; both values are stored on the
                    // controller so that bulkFireing and checkStatus can show them.
                    step++;
                    controllerApprivalCheck.setAttribute("step", step);
                    controllerApprivalCheck.setAttribute("numSteps", numSteps);
                    fire.setController(controllerApprivalCheck);

                    fire.check();

                    for (Long l : fire.getNg()) {
                        log.info("BulkFire check NG. Record Id: " + l + " " + fire.getError(l));
                    }
                    // Any NG record from the check stops everything. The edit and firing
                    // controllers are aborted before they run, and the finally below still writes
                    // the process audit entry, with no result set on it.
                    if (fire.getNg().size() != 0) {
                        controllerEditCommit.abort();
                        controllerApprovalCommit.abort();
                        return;
                    }

                    // 一括編集実行
                    if (StringUtils.isNotBlank(json)) {
                        AuditBean auditBean = new AuditBean();
                        auditBean.setWhen(new Date());
                        auditBean.setWhere((String) session.getAttribute("RemoteAddress"));
                        auditBean.setWho(account);
                        auditBean.setModule("BRD");
                        auditBean.setOperation("bulkDocUpdate");
                        auditBean.setObjective(String.valueOf(actionForm.getBinderId()));
                        auditBean.setView(String.valueOf(actionForm.getViewId()));
                        try {
                            step++;
                            controllerEditCommit.setAttribute("step", step);
                            controllerEditCommit.setAttribute("numSteps", numSteps);

                            // bulkEditCommit returns a list of record id sets; the first is used
                            // as the committed ids and the second as the failed ones.
                            List<Set<Long>> commitSetList = BulkEditUtil.bulkEditCommit(binder, account, target, ops, recalcDyna, controllerEditCommit, null);

                            // A single failed edit aborts the firing controller and returns, so no
                            // record is fired after a partial edit. The edit audit entry is still
                            // logged, marked NG, in the finally.
                            if (commitSetList.get(1).size() != 0) {
                                controllerApprovalCommit.abort();
                                auditBean.setResult(AuditBean.OperationResult.NG);
                                return;
                            }

                            Set<Long> ok = commitSetList.get(0);
                            if (CollectionUtils.isNotEmpty(ok)) {
                                auditBean.setTargets(AuditUtil.dataRecordSetToTargets(new ArrayList<Long>(ok)));
                            }

                            auditBean.setResult(AuditBean.OperationResult.OK);
                        } catch (Exception e) {
                            auditBean.setException(e);
                            auditBean.setResult(AuditBean.OperationResult.NG);
                            throw e;
                        } finally {
                            AuditUtil.logWithoutReq(auditBean);
                        }
                    }

                    // １行発火実行
                    step++;
                    // A fresh event object is built for the real run with the same arguments as
                    // the check, this time reporting to the firing controller.
                    DataRecordBulkFireWorkflowEvent fire1 = new DataRecordBulkFireWorkflowEvent(target, act, actionForm.getComment(), actionForm.getButtonIndex(), actionForm
                            .getIsMeOwner(), account);
                    controllerApprovalCommit.setAttribute("step", step);
                    controllerApprovalCommit.setAttribute("numSteps", numSteps);
                    fire1.setController(controllerApprovalCommit);

                    fire1.run();

                    // audit log
                    procAuditBean.setTargets(AuditUtil.dataRecordSetToTargets(new ArrayList<Long>(fire1.getOk())));
                    procAuditBean.setResult(AuditBean.OperationResult.OK);

                    for (Long l : fire1.getNg()) {
                        log.info("BulkFire run NG. Record Id: " + l + " " + fire1.getError(l));
                    }
                } catch (Exception ex) {
                    // Any exception from the check, the edit or the firing aborts the firing
                    // controller with the cause and marks the process audit NG.
                    controllerApprovalCommit.abort(ex);
                    procAuditBean.setResult(AuditBean.OperationResult.NG);
                    procAuditBean.setException(ex);
                } finally {
                    AuditUtil.logWithoutReq(procAuditBean);
                }
            } finally {
                // Runs even on the early returns above, so no session or account values stay on
                // this thread.
                SessionValidator.clearThreadLocalValues();
            }
        }
    }

    /**
     * workflowの一括イベント発火の実行中画面を表示
     * 
     * @param mapping
     * @param form {@link BulkFireWorkflowEventForm}にキャストできるプロパティを持ちます。
     * @param request　カレントリクエストです。一括処理、状態取得、結果取得の各フェーズでのリクエストが同一URIにくる想定
     * @param response　カレントレスポンスです。応答宛先がクライアントに対して変更されるものの構造は維持されています。
     * @return "taskProgressBar"フォワード。ProgressBar表示用の情報が問い合わせもととなるJSPに設定されます
     * @throws Exception
     */
    public ActionForward bulkFireing(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Entry polled by the progress frame. It re-checks authority, looks up the three
        // controllers for the form's transaction id, and then goes to the result page, shows the
        // running phase, or waits.
        BulkFireWorkflowEventForm actionForm = (BulkFireWorkflowEventForm) form;
        Binder binder = loadBinder(actionForm.getBinderId(), SessionValidator.getRequestAccount(), request);
        BulkOperationUtil.checkBulkOperationAuthority(binder, actionForm.getViewId());

        Session session = SessionValidator.verifySession(request);
        String transactionId = actionForm.getTransactionId();
        TaskProgressController con1 = TaskProgressController.getTask(session, TASKNAME_FIRE_CHECK, transactionId);
        TaskProgressController con2 = TaskProgressController.getTask(session, TASKNAME_EDIT_COMMIT, transactionId);
        TaskProgressController con3 = TaskProgressController.getTask(session, TASKNAME_FIRE_COMMIT, transactionId);

        // 事前チェックと発火のタスクがいずれも存在しない
        if (con1 == null && con3 == null) {
            // Only bulkFire, which sets recordSize when it starts a worker, can come before the
            // worker has published its controllers. Otherwise none will ever appear.
            if (request.getAttribute("recordSize") == null) {
                throw new ActionErrorException("bulkOperation.edit.error.exception", "BRD_Operations");
            }
            // 一括発火で未実行でも処理に来てしまった（レース）
            Thread.sleep(100);
            // The worker has not registered its controllers yet, so this waits 100 ms and calls
            // itself again until one appears.
            return bulkFireing(mapping, form, request, response);
        }

        // いずれかのタスクが完了済みまたは中断済みなら結果画面へ
        if (con3 != null && con3.getStatus() == 2) { // 単発及び全件フローEXEC完了:全件完了
            // The result page is reached when the firing finished (2) or was aborted (3), or when
            // the edit or the check was aborted. A check that merely finished with status 2 does
            // not count, since later phases may still be running.
            return bulkFireResult(mapping, form, request, response);
        }
        if (con3 != null && con3.getStatus() == 3) { // 単発及び全件フローEXEC例外:中断
            return bulkFireResult(mapping, form, request, response);
        }
        if (con2 != null && con2.getStatus() == 3) {
            return bulkFireResult(mapping, form, request, response);
        }
        if (con1 != null && con1.getStatus() == 3) { // 単発及び全件フローCHECK例外:中断
            return bulkFireResult(mapping, form, request, response);
        }

        // 実行中があればこれを画面表示の対象にします
        // 実行中が無ければ、一括発火は連続した性質のある処理だが待機フレームが画面にできているので、処理そのものが未実行ということになります（レース）
        TaskProgressController con = null;
        // Later phases override earlier ones: if the check is done and the edit is at status 1,
        // con2 is shown. The progress page then polls checkStatus.
        if (con1 != null && con1.getStatus() == 1) {
            con = con1;
        }
        if (con2 != null && con2.getStatus() == 1) {
            con = con2;
        }
        if (con3 != null && con3.getStatus() == 1) {
            con = con3;
        }
        if (con != null) {
            request.setAttribute("taskProgress", con);
            request.setAttribute("step", con.getAttribute("step"));
            request.setAttribute("numSteps", con.getAttribute("numSteps"));
            request.setAttribute("url", "BRDBulkFireWorkflowEvent.do?func=checkStatus");
            return mapping.findForward("taskProgressBar");
        }
        // 実行中のタスクが無いので再度状態を確認します
        return bulkFireing(mapping, form, request, response);
    }

    /**
     * workflow一括イベント発火処理の結果状態を取得し、Waitフレームに表示します。
     * 
     * @param mapping
     * @param form　{@link BulkFireWorkflowEventForm}にキャストできるプロパティを持ちます。
     * @param request
     * @param response
     * @return mappingの"bulkFireResult"フォワード
     * @throws Exception
     */
    public ActionForward bulkFireResult(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Builds the result screen: it prepares the table view tools, takes the OK and NG ids from
        // this transaction's controllers, destroys those controllers, loads the records and
        // applies hierarchy and item style plugins.
        Account account = SessionValidator.getAccount(request);
        BulkFireWorkflowEventForm actionForm = (BulkFireWorkflowEventForm) form;
        Binder binder = loadBinder(actionForm.getBinderId(), account, request);
        BulkOperationUtil.checkBulkOperationAuthority(binder, actionForm.getViewId());

        LinkageUtils.setLinkageListToRequst(request, binder);

        // make current table view
        SmartCabinet cabinet = binder.getSmartCabinet();
        TableViewFactory tvf = cabinet.getManager().getTableViewFactory();
        int viewId = actionForm.getViewId();
        TableViewImpl view = (TableViewImpl) tvf.load(cabinet, viewId);
        TableRowFormatter trf = BinderService.singleton.getInstance(binder, TableRowFormatter.class);

        request.setAttribute("tableView", view.getColumnList());
        request.setAttribute("formatTableRow", trf);
        request.setAttribute("displayTool", new ViewDisplayTool(binder, view));

        // 列の幅設定取得
        Configuration defaultXML = Application.getHibikiApplication().getSystemDefault();
        // Per-column width settings are honoured unless the system default sets
        // brd.editview.per-column-settings to false. The last argument is its negation, which is
        // false when the key is absent.
        request.setAttribute("formatColumn", new ColumnPropertiesTool(view, binder,
                SessionValidator.getAccount(request), defaultXML, !defaultXML.getBoolean(
                        "brd.editview.per-column-settings", true)));

        DocumentSelectorForm selectorForm = new DocumentSelectorForm();
        selectorForm.setFunc("bulkFire");
        selectorForm.setBinderId(actionForm.getBinderId());
        request.setAttribute("selectorForm", selectorForm);

        Session session = SessionValidator.getRequestSession();

        // TaskProgressControllerの安全な取得と破棄
        String transactionId = actionForm.getTransactionId();
        TaskProgressController con1 = TaskProgressController.getTask(session, TASKNAME_FIRE_CHECK, transactionId);
        TaskProgressController con2 = TaskProgressController.getTask(session, TASKNAME_EDIT_COMMIT, transactionId);
        TaskProgressController con3 = TaskProgressController.getTask(session, TASKNAME_FIRE_COMMIT, transactionId);

        // con3の状態が2の場合のみ一括発火ありとする(それ以外はnoBulkFireがtrueのまま)
        TaskProgressController con = null;
        Boolean noBulkFire = true;

        // 事前チェック
        if (con1 != null) {
            con = con1;
            // Each controller is destroyed right after it is examined, so the transaction's
            // progress state is removed once the result is built.
            con1.destroy(session);
        }
        // 一括編集
        if (con2 != null) {
            if (con2.getStatus() == 2 || con2.getNumberOfSteps() != 0) {
                con = con2;
            }
            con2.destroy(session);
        }
        // 発火
        if (con3 != null) {
            if (con3.getStatus() == 2) {
                con = con3;
                noBulkFire = false;
            }
            con3.destroy(session);
        }

        String buttonId = actionForm.getButtonId();
        long defActvId = WorkflowBulkOperationButton.getDefActivityId(buttonId);
        // ActivityDefinition の取得
        WfActivityDefinition<?> act = (WfActivityDefinition<?>) Workflow.getThreadLocalHibernateSession().get(WfActivityDefinition.class, defActvId);
        List<HandleButton> buttons = ((WfActivity_SimpleTask) act.getIndividualActivity()).getHandleButtons();
        // The label is the name of the handle button at the form's index, XML-escaped before
        // display.
        request.setAttribute("operationLabel", StringFormatter.escapeXml(buttons.get(actionForm.getButtonIndex()).getButtonName()));

        // 処理結果レコードリストの作成
        List<DataRecord> bulkFireOkList = new ArrayList<DataRecord>();
        List<DataRecord> bulkFireNgList = new ArrayList<DataRecord>();

        // con1の状態のパターンにより、con3はこの時点でnullの場合あり
        // 一括発火がない場合は何もしない(保存用リストを空のままにする)
        if (!noBulkFire) {
            Object okList = con.getAttribute("okList");
            bulkFireOkList.addAll(BinderBulkOperationUtil.loadDataRecordList((Set<Long>) okList, cabinet, viewId));
        }

        // NG処理結果の取得
        Map<Long, Throwable> daNgMap = (Map<Long, Throwable>) con.getAttribute("ngList");
        // NG ids are the keys of the record-to-Throwable map; the map itself goes to the page as
        // NGMapList so each record's reason can be shown.
        bulkFireNgList.addAll(BinderBulkOperationUtil.loadDataRecordList((Set<Long>) daNgMap.keySet(), cabinet, true));

        // 処理対象であったレコードの総数
        if (request.getAttribute("recordSize") == null) {
            request.setAttribute("recordSize", request.getParameter("recordSize"));
        }

        List<DataRecord> recordList = new ArrayList<DataRecord>();
        recordList.addAll(bulkFireOkList);
        recordList.addAll(bulkFireNgList);

        // 階層を取得
        DatabaseSession db = null;
        try {
            db = Application.getHibikiApplication().getDatabaseSession();
            // Hierarchy information is set on the combined OK and NG list using the current view.
            BinderService.singleton.setHierarchyDocsToDocumentList(db, recordList, binder, view);

            // 書式関係のプラグイン拡張ポイントの情報を取得する
            ExtensionPointTool tool = new ExtensionPointTool();
            // init(null) loads the extension point information, and each ItemStyleService found
            // below then adds its styles to the request.
            tool.init(null);

            // 表示しているアイテムID取得
            List<String> displayItemIds = new ArrayList<String>();
            // Only custom data columns contribute ids, as strings of their form item ids; a column
            // bound to form item 42 adds "42".
            for (TableViewColumn column : view.getColumnList()) {
                if (column.getType() == TableViewColumn.CUSTOM_DATA) {
                    displayItemIds.add(String.valueOf(column.getFormItem().getId()));
                }
            }

            // 先に取得した(拡張ポイントの)情報(ここではプラグイン)を適用
            for (ItemStyleService service : tool.getInstances(ItemStyleService.class)) {
                // If recordList is empty when a service is reached, it is refilled from the OK and
                // NG lists before that service is called.
                if (recordList.isEmpty()) {
                    if (bulkFireOkList != null) {
                        recordList.addAll(bulkFireOkList);
                    }
                    if (bulkFireNgList != null) {
                        recordList.addAll(bulkFireNgList);
                    }
                }
                service.setItemStyleToRequest(request, db, cabinet, SessionValidator.getRequestSession(), recordList, account, displayItemIds);
            }
        } finally {
            // The database session opened for hierarchy and styles is closed even when one of
            // these steps throws.
            if (db != null) {
                db.close();
            }
        }

        // キャリア情報を画面へ引き継ぐ
        request.setAttribute("carrier", actionForm.getCarrier());

        request.setAttribute("OKList", bulkFireOkList);
        request.setAttribute("NGList", bulkFireNgList);

        // 発火NGだった場合の理由
        List<Map<Long, Throwable>> daNgMapList = Lists.newArrayList();
        daNgMapList.add(daNgMap);
        request.setAttribute("NGMapList", daNgMapList);

        request.setAttribute("noBulkFire", noBulkFire);

        // Without any visible view the error page is shown instead of the result.
        TableView currentView = getActiveView(request, binder, actionForm.getViewId());
        if (currentView == null) {
            request.setAttribute("errorMessage", new HibikiMessageTool(SessionValidator.getRequestLocale()).get("DocumentList.message.noView", "BRD"));
            return mapping.findForward("error-page");
        } else {
            request.setAttribute(BulkFireWorkflowEventAction.REQ_VIEW, currentView);
            return mapping.findForward("bulkFireResult");
        }
    }

    /**
     * 現在参照可能な帳票の一覧を取得します
     * 
     * @param request　リクエスト
     * @param binder　文書属性枠
     * @return　参照可能な帳票一覧
     * @throws BinderException
     * @throws SmartCabinetException
     */
    @SuppressWarnings("unchecked")
    protected List<TableView> getVisibleViews(HttpServletRequest request, Binder binder) throws BinderException, SmartCabinetException {
        // The list is cached in the request under REQ_ALL_VIEWS, so later calls in the same
        // request skip the service lookup; a cached empty list is reused as well.
        List<TableView> visibleViews = (List<TableView>) request.getAttribute(REQ_ALL_VIEWS);
        if (visibleViews != null) {
            return visibleViews;
        }

        // 参照可能な帳票を取得
        Account viewer = SessionValidator.getRequestAccount();
        BinderService service = BinderService.singleton;
        visibleViews = service.getNormalGroupVisibleTableViews(binder, viewer);
        request.setAttribute(REQ_ALL_VIEWS, visibleViews);

        return visibleViews;
    }

    /**
     * 文書属性枠に適用されている帳票を取得します
     * 
     * @param request　リクエスト
     * @param binder 　文書属性枠
     * @param viewId　帳票ID
     * @return　帳票
     * @throws Exception
     */
    protected TableView getActiveView(HttpServletRequest request, Binder binder, int viewId) throws Exception {
        // A positive viewId is returned if it is visible; for 0 or less the binder's default view
        // is tried instead. Either way, the first visible view is the fallback, and null means
        // none are visible. Example: viewId 7 with visible views [3,5] returns view 3, and the
        // default view is not consulted.
        List<TableView> availableViews = getVisibleViews(request, binder);

        // If the current view id is specified, is it in the list?
        if (viewId > 0) {
            for (TableView tv : availableViews) {
                if (tv.getId() == viewId)
                    return tv;
            }
        } else {
            // あらかじめ文書属性枠に設定されている既定の帳票
            int defaultViewId = CAB.getInstance().getSmartCabinetManager().getTableViewFactory()
                    .getNormalDocGroupDefaultViewId(binder.getSmartCabinet());

            // Is the default view in the list?
            for (TableView tv : availableViews) {
                if (tv.getId() == defaultViewId)
                    return tv;
            }
        }

        if (0 < availableViews.size()) {
            return availableViews.get(0);
        }

        return null;
    }

    /**
     * 一括処理の状態を取得し、結果を返します。
     * 
     * @param mapping
     * @param form KeyValueFwFormである必要はありません。
     * @param request キーに“taskId”が必要です。TaskProgressController.getId()の返す値をセットしてください。
     * @param response
     * @return nullです。xmlを出力ストリームに書出します。
     * @throws Exception
     */
    public ActionForward checkStatus(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The controller is found by the taskId parameter, then matched again among the three
        // controllers of its transaction by that id; its progress is written as an XML body.
        TaskProgressController con = TaskProgressController.getTask(SessionValidator.verifySession(request), request.getParameter("taskId"));
        int step = 0; // 現在のステップ
        int numSteps = 0; // 最大ステップ数

        Session session = SessionValidator.getRequestSession();
        if (con != null) {
            String transactionId = con.getTransactionId();
            TaskProgressController con1 = TaskProgressController.getTask(session, TASKNAME_FIRE_CHECK, transactionId);
            TaskProgressController con2 = TaskProgressController.getTask(session, TASKNAME_EDIT_COMMIT, transactionId);
            TaskProgressController con3 = TaskProgressController.getTask(session, TASKNAME_FIRE_COMMIT, transactionId);

            // 有効なタスクマネージャ取得
            if (con1 != null && con1.getId().equals(request.getParameter("taskId"))) {
                con = con1;
            } else if (con2 != null && con2.getId().equals(request.getParameter("taskId"))) {
                con = con2;
            } else if (con3 != null && con3.getId().equals(request.getParameter("taskId"))) {
                con = con3;
            }
        }

        long remaining = -1;
        long count = -1;
        long numRecords = -1;
        // With no controller the reply reports status 2, -1 for count, records and remaining time,
        // and 0 for step and numSteps.
        int controllerStatus = 2; // タスクが無い場合の既定値
        if (con != null) {
            // step and numSteps come from the attributes the worker sets on each controller at the
            // start of its phase.
            step = Integer.valueOf(con.getAttribute("step").toString());
            numSteps = Integer.valueOf(con.getAttribute("numSteps").toString());
            // Remaining time is truncated to whole seconds; 2500 ms gives 2.
            remaining = (con.getEstimatedRemainingMillis()) / 1000;
            count = con.getCompletedSteps();
            numRecords = con.getNumberOfSteps();
            controllerStatus = con.getStatus();
        }

        DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder domBuilder = domFactory.newDocumentBuilder();
        Document dom = domBuilder.newDocument();
        // The reply has the shape <response><status controller-status count num-records remaining
        // step num-steps/></response>.
        Element root = dom.createElement("response");
        dom.appendChild(root);

        Element status = dom.createElement("status");
        status.setAttribute("controller-status", String.valueOf(controllerStatus)); // タスクの状態
        status.setAttribute("count", String.valueOf(count)); // 完了したステップ数
        status.setAttribute("num-records", String.valueOf(numRecords)); // タスクに割り当てられた総ステップ数
        status.setAttribute("remaining", String.valueOf(remaining)); // 残り予測秒
        status.setAttribute("step", String.valueOf(step)); // 表示上の総ステップ中の現在値
        status.setAttribute("num-steps", String.valueOf(numSteps)); // 総ステップ数
        root.appendChild(status);

        // Content type and no-store are set before XmlTools writes the body, so no poll reply is
        // cached.
        BufferedOutputStream xmlstream = new BufferedOutputStream(response.getOutputStream());
        response.setContentType("text/xml");
        response.setHeader("Cache-Control", "no-store");

        XmlTools.marshalize(xmlstream, dom);
        xmlstream.close();
        return null;
    }

}
