/*
 * Handles bulk editing of binder records as a Struts dispatch action. edit prepares the input
 * screen; bulkEdit validates the submission and then either queues a background job or starts a
 * BulkEditThread. bulkEditing and bulkEditResult poll for that run's outcome and render it. The
 * request handlers and the worker thread share state only through the session, keyed by a
 * transaction id issued in bulkEdit. The worker's TaskProgressController is looked up by task name
 * plus that id, and a "BulkEditFailed" flag with the same suffix marks a worker failure. Queued
 * jobs are shown by bulkBackgroundResult instead, which reads stored detail rows grouped by the
 * status codes 0 to 3 held in the private constants.
 */
package jp.co.fenritia.hibiki.smartdb.operations.struts;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.audit.AuditBean;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.hibiki.smartdb.api.APIBinder;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.api.operation.APIBulkOperationButton;
import jp.co.fenritia.hibiki.smartdb.api.operation.APIBulkOperationPermissions;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerAPIBinder;
import jp.co.fenritia.hibiki.smartdb.background.bean.BulkDetailBean;
import jp.co.fenritia.hibiki.smartdb.background.bean.BulkOperationBean;
import jp.co.fenritia.hibiki.smartdb.background.service.BulkOperationService;
import jp.co.fenritia.hibiki.smartdb.documentlist.ColumnPropertiesTool;
import jp.co.fenritia.hibiki.smartdb.documentlist.form.DocumentSelectorForm;
import jp.co.fenritia.hibiki.smartdb.editview.TableViewImpl;
import jp.co.fenritia.hibiki.smartdb.linkage.impl.LinkageUtils;
import jp.co.fenritia.hibiki.smartdb.lookfeel.ViewDisplayTool;
import jp.co.fenritia.hibiki.smartdb.operations.DataRecordUpdateOperation;
import jp.co.fenritia.hibiki.smartdb.operations.DataRecordUpdateOperationFactory;
import jp.co.fenritia.hibiki.smartdb.operations.UpdateDynaItems;
import jp.co.fenritia.hibiki.smartdb.operations.background.BulkEditService;
import jp.co.fenritia.hibiki.smartdb.operations.bulk.BulkOperationButton;
import jp.co.fenritia.hibiki.smartdb.operations.bulk.BulkOperationUtil;
import jp.co.fenritia.hibiki.smartdb.operations.bulk.BulkUpdateDocumentButton;
import jp.co.fenritia.hibiki.smartdb.operations.bulk.TargetDataRecordSet;
import jp.co.fenritia.hibiki.smartdb.operations.bulk.WorkflowBulkOperationButton;
import jp.co.fenritia.hibiki.workflow.smartdb.WorkflowPermissions;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.FormItemAccessControl;
import jp.co.fenritia.insuite.brd.binder.PickupBinder;
import jp.co.fenritia.insuite.brd.binder.impl.BinderAuthorityCheckerImpl;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.brd.service.ItemStyleService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.search.FullTextSearchExecutor;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetManager;
import jp.co.fenritia.insuite.smartcab.TableView;
import jp.co.fenritia.insuite.smartcab.TableViewColumn;
import jp.co.fenritia.insuite.smartcab.TableViewFactory;
import jp.co.fenritia.insuite.smartcab.action.SetToSessionHandler;
import jp.co.fenritia.insuite.smartcab.helper.TableRowFormatter;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.TaskProgressController;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.velocity.ExtensionPointTool;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

public class BulkEditAction extends BinderBulkOperationAction {
    /**
     * Shared by two paths: bulkEdit inserts queued jobs through it, and bulkBackgroundResult reads
     * a job's header, button id and detail rows back through it.
     */
    private final BulkEditService bulkEditService = new BulkEditService();

    /**
     * These codes are the keys of the detail map returned by getDetail. getDeletedRecordInfo loops
     * over 0 to 3 directly, so a new code outside that range would not appear in its result.
     */
    private final int EDIT_PREPARING = 0;
    private final int EDIT_OK = 1;
    private final int EDIT_NG = 2;
    private final int EIDT_NoUpdate = 3;

    /**
     * Supplies edit as this action's default function name.
     */
    @Override
    protected String defaultFunctionName() {
        return "edit";
    }

    @Override
    protected ActionForward dispatchMethod(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response,
            String method) throws Exception {
        // A "noSession" forward becomes an ActionErrorException only when the function is
        // bulkEdit. Both comparisons ignore case, and every other forward, including null, is
        // returned unchanged.
        ActionForward forward = super.dispatchMethod(mapping, form, request, response, method);
        if (forward != null && "noSession".equalsIgnoreCase(forward.getName()) &&
            "bulkEdit".equalsIgnoreCase(method)) {
            throw new ActionErrorException("error.logout.invalidSession", "HBK");
        }
        return forward;
    }

    public ActionForward edit(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
            throws Exception {

        // Builds the bulk edit input page. It loads the binder, checks bulk authority for the
        // view, and loads the selected records. It then narrows the view's columns to the items
        // the user may set on those records.
        BulkEditForm actionForm = (BulkEditForm) form;
        Account account = SessionValidator.getAccount(request);
        Binder binder = loadBinder(actionForm.getBinderId(), account, request);
        SmartCabinet cabinet = binder.getSmartCabinet();

        int viewId = actionForm.getViewId();
        BulkOperationUtil.checkBulkOperationAuthority(binder, viewId);

        // The record id list is read only after the form has resolved the selected record id.
        actionForm.resolveSelectedRecordId();
        List<Long> recordIdList = actionForm.getRecordIdList();

        BulkEditUtil util = new BulkEditUtil();

        // Wrapping the ids in a TreeSet drops duplicates and sorts them ascending before loading.
        // For example, ids 7, 3, 7 are loaded as 3 then 7.
        List<DataRecord> recordList = BinderBulkOperationUtil.loadDataRecordList(new TreeSet<Long>(recordIdList), cabinet, viewId);

        SmartCabinetManager man = cabinet.getManager();
        TableView view = (TableView) man.getTableViewFactory().load(cabinet, viewId);
        List<FormItem> items = getBulkEditableItemListInView(view);
        // Two filters apply in sequence: first the view-level filter (list-visible, bulk-editable
        // columns), then BulkEditUtil's check against the loaded records, the account and the
        // cabinet.
        items = util.getEditableItemList(items, recordList, account, cabinet);

        request.setAttribute("userView", view);
        // The same BulkEditUtil instance that filtered the items is exposed to the page as util.
        request.setAttribute("util", util);
        request.setAttribute("items", items);

        // Set flag if each input area must be filled or not
        String buttonId = request.getParameter("buttonId");
        // mustInputItems is set only when a non-blank buttonId is given and a matching button is
        // found; otherwise the attribute stays unset. Only a BulkOperationButton carries
        // isMustEditItems, so every other API button type yields false.
        if (StringUtils.isNotBlank(buttonId)) {

            // collect operation buttons
            APIBulkOperationButton button = BulkOperationUtil.findBulkOperationButton(binder.getId(), buttonId, account);

            // set flag
            if (button != null) {
                if (button instanceof BulkOperationButton) {
                    request.setAttribute("mustInputItems", ((BulkOperationButton) button).isMustEditItems());
                } else {
                    request.setAttribute("mustInputItems", false);
                }

            }
        }

        return mapping.findForward("edit");
    }

    /**
     * Returns the FormItem instance list in a specified query, whose ID can be specified
     * as a new value of each record in bulk
     *
     * @param view A TableView instance which controls display of FormItems.
     * @return FormItem list
     */
    private List<FormItem> getBulkEditableItemListInView(TableView view) {
        final BulkEditUtil util = new BulkEditUtil();

        // Column order is kept. A column passes only if its item is an AbstractFormItem with mode
        // 0, is bulk-editable, and sits in a block displayable in the LIST view. The instanceof
        // test runs first, which keeps the cast in the same expression from failing and drops
        // columns whose item is null. Guava's toList returns an immutable list.
        return FluentIterable.from(view.getColumnList())
                // Extract FormItems from TableView list
                .transform(new Function<TableViewColumn, FormItem>() {
                    @Override
                    public FormItem apply(TableViewColumn input) {
                        return input.getFormItem();
                    }
                })
                .filter(new Predicate<FormItem>() {
                    @Override
                    public boolean apply(FormItem input) {
                        return input instanceof AbstractFormItem &&
                                input.getMode() == 0 &&
                                util.isBulkEditable(input) &&
                                ((AbstractFormItem) input).getBlock()
                                .isDisplayableFor(FormBlock.DisplayView.LIST);
                    }
                }).toList();
    }

    /**
     * Returns the FormItem instance list in a Form instance of a specified cabinet,
     * whose ID can be specified as a new value of each record in bulk
     *
     * @param cabinet a SmartCabinet instance which controls the FormItem instances.
     * @return FormItem list
     */
    public List<FormItem> getBulkEditableItemList(SmartCabinet cabinet) {
        final BulkEditUtil beu = new BulkEditUtil();
        // Unlike the view-based variant, this checks only isBulkEditable, over every item of the
        // cabinet's form. There is no mode or display-block test, so items hidden from list views
        // can be included.
        return FluentIterable.from(cabinet.getForm().getItemList())
                .filter(new Predicate<FormItem>() {
                    @Override
                    public boolean apply(FormItem input) {
                        return beu.isBulkEditable(input);
                    }
                }).toList();
    }


    public ActionForward bulkEdit(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
            throws Exception {

        // Launches a bulk edit in a fixed order. It records the target size and runs the button's
        // before hook. It then rejects an empty id list or blank json, checks authority and the
        // binder lock, and either queues a background job or builds the update sequence and starts
        // a BulkEditThread. It finishes by delegating to bulkEditing for progress display.
        BulkEditForm actionForm = (BulkEditForm) form;
        boolean isBackground = BulkOperationService.isBackground();
        Map<String, String> customParamMap = setCustomParams(actionForm);

        // The target size is taken before the before hook runs, so it counts the ids as submitted.
        actionForm.setTargetSize(actionForm.getRecordIdList().size());

        // Get arguments from request data
        final List<Long> okRecordIdList = actionForm.getRecordIdList();
        final List<Long> ngRecordIdList = new ArrayList<Long>();

        Map<Long, String> ngListMessageMap = new HashMap<Long, String>();

        // collect operation buttons
        APIBulkOperationButton button = BulkOperationUtil.findBulkOperationButton(actionForm.getBinderId(),
                actionForm.getBulkOperationButtonId(),
                SessionValidator.getAccount(request)
        );

        // The before hook runs only in foreground mode, and only for buttons that are neither
        // BulkUpdateDocumentButton nor WorkflowBulkOperationButton. Hook results go into
        // ngRecordIdList and ngListMessageMap, which are stored in the session further down.
        if (button != null && !(button instanceof BulkUpdateDocumentButton) && !(button instanceof WorkflowBulkOperationButton)) {
            if (!isBackground) {
                // perform before operation if the operation is one binder bulk edit set by API.
                button.beforeBulkOperationCommit(actionForm.getBinderId(), actionForm.getViewId(), okRecordIdList, ngRecordIdList, ngListMessageMap, customParamMap);
            }
        }

        // This check comes after the hook, so a hook that empties the list produces the noDocument
        // error. A null list is rejected the same way.
        if (okRecordIdList == null || okRecordIdList.isEmpty()) {
            throw new ActionErrorException("bulkOperation.edit.error.noDocument", "BRD_Operations");
        }

        // Data reacords to be edited come from request data
        String json = actionForm.getJson();
        if (StringUtils.isBlank(json)) {
            throw new ActionErrorException("bulkOperation.edit.error.noItem", "BRD_Operations");
        }

        Account account = SessionValidator.getAccount(request);
        Binder binder = loadBinder(actionForm.getBinderId(), account, request);
        BulkOperationUtil.checkBulkOperationAuthority(binder, actionForm.getViewId());

        // The cast throws ClassCastException for any checker type other than
        // BinderAuthorityCheckerImpl. When the binder holds a lock, the lock details go on the
        // request and the user sees confirmError; nothing is edited.
        BinderAuthorityCheckerImpl bac = (BinderAuthorityCheckerImpl) binder.getAuthorityChecker(account);
        PickupBinder binderLock = bac.getBinderLock();
        if (binderLock != null) {
            BinderBulkOperationUtil.setBinderLockErrorInfoToRequest(binderLock, request);
            return mapping.findForward("confirmError");
        }

        // check service is queue or not
        if (isBackground && button instanceof APIBulkOperationButton && !(button instanceof WorkflowBulkOperationButton)) {
            try {
                // insert job
                bulkEditService.insert(actionForm, button, account, request.getRemoteAddr());
                request.setAttribute("operationLabel", button.getLabel());
                return mapping.findForward("acceptance");
            } catch (Exception e) {
                log.error("Failed to insert job into the job queue.", e);
                return mapping.findForward("error");
            }
        }

        ActionMessages messages = new ActionMessages();
        Date startTime = null;
        // transactionStartTime, when present, is parsed as epoch milliseconds; a non-numeric value
        // throws NumberFormatException. Without it, the current time is used. The chosen time and
        // the binder id define the TargetDataRecordSet.
        if (request.getParameter("transactionStartTime") != null) {
            startTime = new Date(Long.valueOf(request.getParameter("transactionStartTime")));
        } else {
            startTime = new Date();
        }

        final TargetDataRecordSet target = new TargetDataRecordSet(binder.getId(), startTime);
        for (final long recordId : okRecordIdList) {
            target.addRecordId(recordId);
        }

        request.setAttribute("recordSize", actionForm.getTargetSize());

        APIBinder apiBinder = new ServerAPIBinder(binder);
        jp.co.fenritia.hibiki.api.common.account.Account apiAccount = SmartdbAPI.getAccount(account.getId());

        // Reached only in foreground mode. A missing button is reported here, after the lock check
        // and before any worker state is created.
        if (button == null) {
            throw new ActionErrorException("error.message.exception", "HBK");
        }
        // permission checker
        APIBulkOperationPermissions apiChecker = button.getPermissionChecker(apiBinder, apiAccount);

        // If building the update sequence throws, this WorkflowPermissions is closed here.
        // Otherwise ownership passes to BulkEditThread, which closes it in its finally block.
        FormItemAccessControl itemAccessControl = new WorkflowPermissions(binder, account);
        DataRecordUpdateOperationFactory fa = new DataRecordUpdateOperationFactory();

        final DataRecordUpdateOperation ops;
        try {
            // The update sequence is built from the json decoded by listFromJSON. The item access
            // control and the button's permission checker are both handed to it.
            ops = fa.createUpdateSequence(
                    binder,
                    account,
                    new BulkEditUtil().listFromJSON(json),
                    itemAccessControl,
                    apiChecker,
                    messages
            );
        } catch (Exception e) {
            ((WorkflowPermissions) itemAccessControl).close();
            throw e;
        }

        final UpdateDynaItems recalcDyna = new UpdateDynaItems(binder);

        // One transaction id ties together the session keys written below, the worker's progress
        // task, the result URL and every polling request.
        String transactionId = SetToSessionHandler.issueTransactionId();
        actionForm.setTransactionId(transactionId);

        Session session = SessionValidator.verifySession(request);
        // The hook's NG ids and messages are stored per transaction so bulkEditResult can copy
        // them onto its request. RemoteAddress has no suffix, so it holds the latest address for
        // this session; the worker reads it for the audit entry.
        session.setAttribute("Hookpoint_NGRecordIds" + transactionId, ngRecordIdList);
        session.setAttribute("Hookpoint_NGMessages" + transactionId, ngListMessageMap);
        session.setAttribute("RemoteAddress", request.getRemoteAddr());

        // Each object the worker needs is passed in explicitly, because the request and its
        // thread-bound values are not available on the new thread.
        BulkEditThread thread = new BulkEditThread(binder, account, actionForm, target, json, ops, recalcDyna, session, itemAccessControl);
        new Thread(thread, "BulkEditThread" + binder.getId()).start();
        // The 100 ms pause gives the worker a head start before bulkEditing first looks for its
        // task. bulkEditing retries if the task is not there yet.
        Thread.sleep(100);

        return bulkEditing(mapping, actionForm, request, response);
    }

    /**
     * Runs the commit off the request thread using the objects prepared in bulkEdit. Its steps
     * are: bind the session and account to thread-local values, build the progress controller and
     * audit entry, and commit. After a successful commit it also writes the audit log and
     * refreshes full-text indexes for the updated records.
     */
    private static class BulkEditThread implements Runnable {
        Binder binder;
        Account account;
        BulkEditForm actionForm;
        TargetDataRecordSet target;
        String json;
        DataRecordUpdateOperation ops;
        UpdateDynaItems recalcDyna;
        Session session;
        FormItemAccessControl itemAccessControl;

        public BulkEditThread(
                Binder binder,
                Account account,
                BulkEditForm actionForm,
                TargetDataRecordSet target,
                String json,
                DataRecordUpdateOperation ops,
                UpdateDynaItems recalcDyna,
                Session session,
                FormItemAccessControl itemAccessControl) {
            this.binder = binder;
            this.account = account;
            this.actionForm = actionForm;
            this.target = target;
            this.json = json;
            this.ops = ops;
            this.recalcDyna = recalcDyna;
            this.session = session;
            this.itemAccessControl = itemAccessControl;
        }

        @Override
        public void run() {
            final AuditBean auditBean = new AuditBean();
            List<Set<Long>> resultant = null;
            try {
                // Binds the requesting user's session and account to this thread so code called
                // during the commit can find them. They are cleared in the finally block.
                SessionValidator.copyThreadLocalValues(this.session, this.account);

                final String transactionId = actionForm.getTransactionId();

                // With binderId 5 and viewId 2, for example, the URL starts
                // "BRDBulkEdit.do?func=bulkEditResult&type=1&binderId=5&viewId=2&transactionId="
                // followed by the id. Only the carrier value is URL-encoded; getCustomParams is
                // appended raw after it, so any separators must come from that value itself.
                StringBuilder url = new StringBuilder();
                url.append("BRDBulkEdit.do?func=bulkEditResult&type=1");
                url.append("&binderId=" + actionForm.getBinderId());
                url.append("&viewId=" + actionForm.getViewId());
                url.append("&transactionId=" + transactionId);
                url.append("&recordSize=" + actionForm.getTargetSize());
                url.append("&bulkOperationButtonId=" + actionForm.getBulkOperationButtonId());
                try {
                    // URLEncoder.encode throws NullPointerException for a null carrier. The UTF8
                    // charset alias is standard, so the catch only converts the checked exception.
                    url.append("&carrier=" + URLEncoder.encode(actionForm.getCarrier(), "UTF8"));
                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeException("UTF8 unsupported?", e);
                }
                url.append(actionForm.getCustomParams());

                // The task name passed here and the transaction id set next must match the values
                // bulkEditing and bulkEditResult give getTask; otherwise polling never finds this
                // run.
                TaskProgressController controller = new TaskProgressController(
                        "bulkOperation.edit.commit",
                        "BRD_Operations",
                        url.toString(),
                        this.session
                );

                // Transaction ID for tells the result to client
                controller.setTransactionId(transactionId);
                // Audit log information
                auditBean.setWhen(new Date());
                auditBean.setWhere((String) this.session.getAttribute("RemoteAddress"));
                auditBean.setWho(this.account);
                auditBean.setModule("BRD");
                auditBean.setOperation("bulkDocUpdate");
                auditBean.setObjective(String.valueOf(actionForm.getBinderId()));
                auditBean.setView(String.valueOf(actionForm.getViewId()));

                // The form's confirm time, as a Date, is handed to the commit together with the
                // prepared operation and the dynamic-item recalculation.
                resultant = BulkEditUtil.bulkEditCommit(
                        binder,
                        account,
                        target,
                        ops,
                        recalcDyna,
                        controller,
                        new Date(actionForm.getConfirmTime()));

                auditBean.setResult(AuditBean.OperationResult.OK);
            } catch (Exception e) {
                // The failure is logged, recorded on the audit bean and written to the audit log.
                log.error(e.getMessage(), e);
                auditBean.setResult(AuditBean.OperationResult.NG);
                auditBean.setException(e);
                // This flag is what lets bulkEditing stop polling with an error when the task was
                // never found.
                this.session.setAttribute("BulkEditFailed" + actionForm.getTransactionId(), Boolean.TRUE);
                AuditUtil.logWithoutReq(auditBean);
            } finally {
                // Releases the WorkflowPermissions handed over from bulkEdit, whether the commit
                // succeeded or failed.
                if (itemAccessControl instanceof WorkflowPermissions) {
                    ((WorkflowPermissions) itemAccessControl).close();
                }
                SessionValidator.clearThreadLocalValues();
                // Here the audit entry and index updates are written when bulkEditCommit returned
                // a result. Index 0 of that result holds the ids that were updated.
                if (resultant != null) {
                    Set<Long> okList = resultant.get(0);
                    // The updated ids are unboxed into a primitive array for the audit targets; a
                    // null element would throw NullPointerException.
                    auditBean.setTargets(ArrayUtils.toPrimitive(okList.toArray(new Long[okList.size()])));
                    AuditUtil.logWithoutReq(auditBean);

                    if (FullTextSearchExecutor.getInstance().isLuxorService()) {
                        // Each updated record is re-indexed on its own with the UPDATE option. A
                        // failure for one record is logged and the loop moves on to the next.
                        for (Long recordId : okList) {
                            String indexType = "DataRecord";
                            try {
                                FullTextSearchExecutor.IndexParameter param = new FullTextSearchExecutor.IndexParameter(
                                        indexType, FullTextSearchExecutor.Option.UPDATE,
                                        binder.getSmartCabinet().getId(),
                                        recordId);
                                FullTextSearchExecutor.getInstance().index(param);
                            } catch (Exception e) {
                                log.error("BulkEditAction. Luxor create index error.", e);
                            }
                        }
                    }
                }
            }
        }
    }

    public ActionForward bulkEditing(
            ActionMapping mapping,
            ActionForm _actionForm,
            HttpServletRequest request,
            HttpServletResponse response)
            throws Exception {

        // Polls for the worker's progress. It looks the task up by name and transaction id. A task
        // with status 2 or 3 is rendered through bulkEditResult; otherwise the progress bar page
        // is shown, pointing at checkStatus.
        Session session = SessionValidator.verifySession(request);

        BulkEditForm actionForm = (BulkEditForm) _actionForm;
        Binder binder = loadBinder(
                actionForm.getBinderId(),
                SessionValidator.getRequestAccount(),
                request);

        // Authority is rechecked on each poll, not only when the edit was launched.
        BulkOperationUtil.checkBulkOperationAuthority(binder, actionForm.getViewId());

        String transactionId = actionForm.getTransactionId();
        TaskProgressController con = TaskProgressController.getTask(
                session, "bulkOperation.edit.commit", transactionId);

        // The worker may not have registered its task yet. This re-enters itself every 100 ms
        // until TaskProgressController.getTask finds it or the worker has recorded a failure.
        if (con == null) {
            // The failure flag is tested before every wait, so a worker that failed before its
            // task was found ends the loop with a generic error instead of waiting forever.
            if (session.getAttribute("BulkEditFailed" + transactionId) != null) {
                throw new ActionErrorException("error.message.exception", "HBK");
            }
            Thread.sleep(100);
            return bulkEditing(mapping, actionForm, request, response);
        }
        if (con.getStatus() == 2 ||
                con.getStatus() == 3) {
            return bulkEditResult(mapping, _actionForm, request, response);
        }

        request.setAttribute("taskProgress", con);
        // The progress page shows this run as a single step, step 1 of 1.
        request.setAttribute("step", 1);
        request.setAttribute("numSteps", 1);
        request.setAttribute("url", "BRDBulkEdit.do?func=checkStatus");
        return mapping.findForward("taskProgressBar");
    }

    public ActionForward bulkEditResult(
            ActionMapping mapping,
            ActionForm _actionForm,
            HttpServletRequest request,
            HttpServletResponse response)
            throws Exception {

        // Renders a foreground run's outcome. For a task with status 2 or 3 it loads the OK,
        // no-update and NG records, copies the hook results from the session, and prepares
        // columns, formatters and item styles. It then forwards to bulkEdit. Any other status
        // redisplays the progress bar.
        final BulkEditForm actionForm = (BulkEditForm) _actionForm;
        Account account = SessionValidator.getAccount(request);
        Binder binder = loadBinder(actionForm.getBinderId(), account, request);
        SmartCabinet cabinet = binder.getSmartCabinet();

        BulkOperationUtil.checkBulkOperationAuthority(binder, actionForm.getViewId());
        LinkageUtils.setLinkageListToRequst(request, binder);

        Session session = SessionValidator.getRequestSession();
        String transactionId = actionForm.getTransactionId();

        TaskProgressController con = TaskProgressController.getTask(
                session, "bulkOperation.edit.commit", transactionId);

        // Data reacords to be edited come from result data
        List<DataRecord> bulkEditOkList = new ArrayList<DataRecord>();
        List<DataRecord> bulkEditNgList = new ArrayList<DataRecord>();
        List<DataRecord> bulkEditNoUpdateList = new ArrayList<DataRecord>();

        if (con != null) {
            if (con.getStatus() == 2 || con.getStatus() == 3) {
                @SuppressWarnings("unchecked")
                Map<Long, Throwable> ngMap = (Map<Long, Throwable>) con.getAttribute("ngList");
                // A finished task without an "ngList" attribute is logged together with its okList
                // and noUpdateList attributes, then reported as a generic error.
                if (ngMap == null) {
                    log.error("TaskProgressController is invalid: " + con.getName() + " " + con.getStatus() + "\n" + con.getAttribute("okList"
                    ) + "\n" + con.getAttribute("noUpdateList"), new IllegalStateException("missing ng-list"));
                    throw new ActionErrorException("error.message.exception", "HBK");
                }
                // OK and no-update records are loaded only when the NG map is empty. With 10
                // targets and 1 failure, for example, OKList and NoUpdateList stay empty and
                // NGList holds the one failed record.
                if (ngMap.isEmpty()) {
                    final List<DataRecord> okList = BinderBulkOperationUtil.loadDataRecordList(
                            (Set<Long>) con.getAttribute("okList"),
                            cabinet,
                            actionForm.getViewId());
                    bulkEditOkList.addAll(okList);
                    final List<DataRecord> noUpdateList = BinderBulkOperationUtil.loadDataRecordList(
                            (Set<Long>) con.getAttribute("noUpdateList"),
                            cabinet,
                            actionForm.getViewId());
                    bulkEditNoUpdateList.addAll(noUpdateList);
                }
                // NG records are loaded through the overload taking true instead of the view id,
                // the same call getDeletedRecordInfo uses.
                final List<DataRecord> ngList = BinderBulkOperationUtil.loadDataRecordList(ngMap.keySet(), cabinet, true);
                bulkEditNgList.addAll(ngList);

                request.setAttribute("OKList", bulkEditOkList);
                request.setAttribute("NGList", bulkEditNgList);
                request.setAttribute("NoUpdateList", bulkEditNoUpdateList);
                // The NG map is wrapped in a one-element list, the same shape bulkBackgroundResult
                // produces for NGMapList.
                final List<Map<Long, Throwable>> ngMapList = new ArrayList<Map<Long, Throwable>>();
                ngMapList.add(ngMap);
                request.setAttribute("NGMapList", ngMapList);
                // Copies the before-hook results that bulkEdit stored under this transaction's
                // session keys onto the request, under the same names.
                request.setAttribute("Hookpoint_NGRecordIds" + transactionId, session.getAttribute("Hookpoint_NGRecordIds" + transactionId));
                request.setAttribute("Hookpoint_NGMessages" + transactionId, session.getAttribute("Hookpoint_NGMessages" + transactionId));

                // The extension check runs after the result lists and hook results are already on
                // the request.
                extensionCheckBulkOperationResult(actionForm, account, request);
                // When no earlier step set recordSize, the request parameter is used; the worker's
                // result URL carries it.
                if (request.getAttribute("recordSize") == null) {
                    request.setAttribute("recordSize", request.getParameter("recordSize"));
                }
                session.removeAttribute("2_" + transactionId);

                TableViewFactory tvf = cabinet.getManager().getTableViewFactory();
                TableViewImpl view = (TableViewImpl) tvf.load(cabinet, actionForm.getViewId());

                Predicate<TableViewColumn> visibility = binderService.getVisibleTableViewColumnsPredicate(
                        binder,
                        account,
                        false,
                        true,
                        null);
                List<TableViewColumn> columnList = view.getColumnList();
                // Columns failing the visibility predicate are removed from the list in place, and
                // filterInvisibleColumns then narrows the result further.
                Iterables.removeIf(columnList, Predicates.not(visibility));
                columnList = filterInvisibleColumns(binder, columnList);
                request.setAttribute("tableView", columnList);
                request.setAttribute("displayTool", new ViewDisplayTool(binder, view));
                TableRowFormatter trf = BinderService.singleton.getInstance(binder, TableRowFormatter.class);
                request.setAttribute("formatTableRow", trf);

                Configuration defaultXML = Application.getHibikiApplication().getSystemDefault();
                request.setAttribute("formatColumn", new ColumnPropertiesTool(
                        view,
                        binder,
                        SessionValidator.getAccount(request),
                        defaultXML,
                        !defaultXML.getBoolean("brd.editview.per-column-settings", true)
                ));

                DocumentSelectorForm selectorForm = new DocumentSelectorForm();
                request.setAttribute("selectorForm", selectorForm);
                request.setAttribute("noBulkFire", true);
                request.setAttribute("carrier", actionForm.getCarrier());

                TableView currentView = getActiveView(request, binder, actionForm.getViewId());
                // A missing active view short-circuits to noViewError, even though the result
                // lists are already on the request.
                if (currentView == null) {
                    return noViewError(mapping, actionForm, request, response);
                }
                request.setAttribute("currentView", currentView);
                // The combined list, in the order OK, NG, no-update, feeds the hierarchy and
                // item-style steps below.
                List<DataRecord> recordList = new ArrayList<DataRecord>();
                recordList.addAll(bulkEditOkList);
                recordList.addAll(bulkEditNgList);
                recordList.addAll(bulkEditNoUpdateList);
                request.setAttribute(
                        "operationLabel",
                        BulkOperationUtil.getBulkOperationButtonLabel(
                                actionForm.getBulkOperationButtonId(), binder, account));

                // A database session is opened only for hierarchy and styling, and is closed in
                // finally even if a style service throws.
                DatabaseSession db = null;
                try {
                    db = Application.getHibikiApplication().getDatabaseSession();
                    BinderService.singleton.setHierarchyDocsToDocumentList(db, recordList, binder, (TableView) view);
                    ExtensionPointTool tool = new ExtensionPointTool();
                    tool.init(null);
                    List<String> displayItemIds = new ArrayList<String>();
                    for (TableViewColumn column : view.getColumnList()) {
                        // Only CUSTOM_DATA columns contribute item ids, as strings, to the style
                        // services.
                        if (column.getType() == TableViewColumn.CUSTOM_DATA) {
                            displayItemIds.add(String.valueOf(column.getFormItem().getId()));
                        }
                    }
                    // Every ItemStyleService found by the extension tool receives the same records
                    // and display item ids.
                    for (ItemStyleService service : tool.getInstances(ItemStyleService.class)) {
                        service.setItemStyleToRequest(request, db, cabinet, session, recordList, account, displayItemIds);
                    }
                } finally {
                    if (db != null) {
                        db.close();
                    }
                }

                return mapping.findForward("bulkEdit");
            }
            request.setAttribute("taskProgress", con);
            request.setAttribute("step", 1);
            request.setAttribute("numSteps", 1);
            request.setAttribute("url", "BRDBulkEdit.do?func=checkStatus");
            return mapping.findForward("taskProgressBar");
        }
        // Reached only when no task exists for the transaction id.
        throw new ActionErrorException("", "BRD");

    }

    public ActionForward bulkBackgroundResult(
            ActionMapping mapping,
            ActionForm _actionForm,
            HttpServletRequest request,
            HttpServletResponse response)
            throws Exception {
        // Renders a queued job's result from stored detail rows rather than a progress task. A
        // missing job, or one with delFlag 1, leads to error-normal with background.job.deleted.
        // Otherwise records are grouped by status code, error messages are attached, and records
        // that no longer load through the view are listed per status as deleted ids.
        BulkEditForm actionForm = (BulkEditForm) _actionForm;

        Account account = SessionValidator.getAccount(request);
        Binder binder = loadBinder(actionForm.getBinderId(), account, request);
        SmartCabinet cabinet = binder.getSmartCabinet();

        // get job information
        BulkOperationBean operation = bulkEditService.loadBulkOperationBean(actionForm.getOperationId());
        if (operation != null) {
            // The button id is fetched separately, and only when the job exists.
            operation.setButtonId(bulkEditService.getBulkJobButtonId(actionForm.getOperationId()));
        }

        // The null test comes first, so getDelFlag is never called on a missing job.
        if (operation == null || operation.getDelFlag() == 1) {
            ActionMessages messages = new ActionMessages();
            messages.add("error", new ActionMessage("background.job.deleted"));
            saveMessages(request, messages);
            request.setAttribute("bundle", "BRD_Operations");
            return mapping.findForward("error-normal");
        }

        BulkOperationUtil.checkBulkOperationAuthority(binder, actionForm.getViewId());
        LinkageUtils.setLinkageListToRequst(request, binder);

        // Data reacords to be edited come from result data
        List<DataRecord> bulkEditOkList = new ArrayList<DataRecord>();
        List<DataRecord> bulkEditNgList = new ArrayList<DataRecord>();
        Map<Long, Throwable> ngMap = new HashMap<Long, Throwable>();
        List<Map<Long, Throwable>> ngMapList = new ArrayList<Map<Long, Throwable>>();
        List<DataRecord> bulkEditNoUpdateList = new ArrayList<DataRecord>();
        Map<Long, Throwable> noUpdMap = new HashMap<Long, Throwable>();
        List<Map<Long, Throwable>> noUpdMapList = new ArrayList<Map<Long, Throwable>>();
        // Data reacords to be edited come from result data
        List<DataRecord> bulkEditPreList = new ArrayList<DataRecord>();

        // The job's error message is exposed only when it is non-empty.
        if (operation.getErrorMsg() != null && !operation.getErrorMsg().isEmpty()) {
            request.setAttribute(
                    "operationErrMsg",
                    operation.getErrorMsg()
            );
        }

        Map<Integer, List<BulkDetailBean>> bulkEditList = bulkEditService.getDetail(actionForm.getOperationId());
        int viewId = actionForm.getViewId();
        // collect data
        if (!bulkEditList.isEmpty()) {
            bulkEditOkList = makeDataRecordList(bulkEditList, cabinet, EDIT_OK, viewId);
            bulkEditNgList = makeDataRecordList(bulkEditList, cabinet, EDIT_NG, viewId);
            bulkEditNoUpdateList = makeDataRecordList(bulkEditList, cabinet, EIDT_NoUpdate, viewId);
            bulkEditPreList = makeDataRecordList(bulkEditList, cabinet, EDIT_PREPARING, viewId);

            // collect error message
            ngMap = makeDataErrorMsg(bulkEditList, EDIT_NG);
            noUpdMap = makeDataErrorMsg(bulkEditList, EIDT_NoUpdate);
        }

        request.setAttribute("OKList", bulkEditOkList);
        request.setAttribute("NGList", bulkEditNgList);
        request.setAttribute("NoUpdateList", bulkEditNoUpdateList);
        // Each map is wrapped in a single-element list, matching the NGMapList shape used by
        // bulkEditResult.
        ngMapList.add(ngMap);
        request.setAttribute("NGMapList", ngMapList);
        noUpdMapList.add(noUpdMap);
        request.setAttribute("NoUpdMapList", noUpdMapList);

        request.setAttribute("PREList", bulkEditPreList);
        if (request.getAttribute("recordSize") == null) {
            request.setAttribute("recordSize", request.getParameter("recordSize"));
        }

        Session session = SessionValidator.getRequestSession();

        TableViewFactory tvf = cabinet.getManager().getTableViewFactory();
        TableViewImpl view = (TableViewImpl) tvf.load(cabinet, viewId);

        Predicate<TableViewColumn> visibility = binderService.getVisibleTableViewColumnsPredicate(
                binder,
                account,
                false,
                true,
                null);
        List<TableViewColumn> columnList = view.getColumnList();
        Iterables.removeIf(columnList, Predicates.not(visibility));
        columnList = filterInvisibleColumns(binder, columnList);
        request.setAttribute("tableView", columnList);
        request.setAttribute("displayTool", new ViewDisplayTool(binder, view));
        TableRowFormatter trf = BinderService.singleton.getInstance(binder, TableRowFormatter.class);
        request.setAttribute("formatTableRow", trf);

        Configuration defaultXML = Application.getHibikiApplication().getSystemDefault();
        request.setAttribute("formatColumn", new ColumnPropertiesTool(
                view,
                binder,
                SessionValidator.getAccount(request),
                defaultXML,
                !defaultXML.getBoolean("brd.editview.per-column-settings", true)
        ));

        DocumentSelectorForm selectorForm = new DocumentSelectorForm();
        request.setAttribute("selectorForm", selectorForm);
        request.setAttribute("noBulkFire", true);

        boolean isBackground = BulkOperationService.isBackground();
        // isBackground is exposed so the shared result page can tell it is showing a queued job.
        request.setAttribute("isBackground", isBackground);

        List<DataRecord> recordList = new ArrayList<DataRecord>();
        if (bulkEditOkList != null) {
            recordList.addAll(bulkEditOkList);
        }
        if (bulkEditNgList != null) {
            recordList.addAll(bulkEditNgList);
        }
        if (bulkEditNoUpdateList != null) {
            recordList.addAll(bulkEditNoUpdateList);
        }
        if (bulkEditPreList != null) {
            recordList.addAll(bulkEditPreList);
        }
        // Keys 0 to 3 are always present in the result, each possibly with an empty list.
        Map<Integer, List<Long>> deleteRecordIds = getDeletedRecordInfo(bulkEditList, recordList, cabinet);
        request.setAttribute("OKDeleteIds", deleteRecordIds.get(EDIT_OK));
        request.setAttribute("NGDeleteIds", deleteRecordIds.get(EDIT_NG));
        request.setAttribute("NoUpdDeleteIds", deleteRecordIds.get(EIDT_NoUpdate));
        request.setAttribute("PREDeleteIds", deleteRecordIds.get(EDIT_PREPARING));

        // The active view is checked only after all result attributes are set, as in
        // bulkEditResult.
        TableView currentView = getActiveView(request, binder, actionForm.getViewId());
        if (currentView == null) {
            return noViewError(mapping, actionForm, request, response);
        }
        request.setAttribute("currentView", currentView);
        request.setAttribute("operationLabel", BulkOperationUtil.getBulkOperationButtonLabel(operation.getButtonId(), binder, account));

        DatabaseSession db = null;
        try {
            db = Application.getHibikiApplication().getDatabaseSession();
            BinderService.singleton.setHierarchyDocsToDocumentList(db, recordList, binder, (TableView) view);
            ExtensionPointTool tool = new ExtensionPointTool();
            tool.init(null);
            List<String> displayItemIds = new ArrayList<String>();
            for (TableViewColumn column : view.getColumnList()) {
                if (column.getType() == TableViewColumn.CUSTOM_DATA) {
                    displayItemIds.add(String.valueOf(column.getFormItem().getId()));
                }
            }
            for (ItemStyleService service : tool.getInstances(ItemStyleService.class)) {
                service.setItemStyleToRequest(request, db, cabinet, session, recordList, account, displayItemIds);
            }
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return mapping.findForward("bulkEdit");
    }

    private List<DataRecord> makeDataRecordList(
            Map<Integer, List<BulkDetailBean>> bulkEditList,
            SmartCabinet cabinet,
            int status, int viewId)
            throws Exception {
        // Loads the records of one status through the view id. When there are no ids the load is
        // skipped and an empty list is returned.
        List<DataRecord> dataRecordList = new ArrayList<DataRecord>();
        Set<Long> recordIds = getRecordIds(bulkEditList, status);
        if (recordIds != null && !recordIds.isEmpty()) {
            dataRecordList.addAll(BinderBulkOperationUtil.loadDataRecordList(recordIds, cabinet, viewId));
        }
        return dataRecordList;
    }

    private Set<Long> getRecordIds(Map<Integer, List<BulkDetailBean>> bulkEditList, int status) {
        // Collects one status's record ids into a HashSet, so duplicates collapse. An absent or
        // empty status gives an empty set, never null.
        Set<Long> recordIds = new HashSet<Long>();

        if (bulkEditList.get(status) != null && !bulkEditList.get(status).isEmpty()) {
            for (BulkDetailBean detail : bulkEditList.get(status)) {
                recordIds.add(detail.getRecordId());
            }
        }
        return recordIds;
    }

    private Map<Long, Throwable> makeDataErrorMsg(Map<Integer, List<BulkDetailBean>> bulkEditList, int status) {
        // Maps each record id to a Throwable wrapping its stored message, and omits details whose
        // message is null or empty. For details (7,"x"), (7,"") and (8,"y"), the result is {7: x,
        // 8: y}. When two non-empty messages share an id, the later one wins.
        Map<Long, Throwable> noUpdMap = new HashMap<Long, Throwable>();

        // collect error messages of records with the given status
        if (bulkEditList.get(status) != null && !bulkEditList.get(status).isEmpty()) {
            for (BulkDetailBean detail : bulkEditList.get(status)) {
                if (StringUtils.isNotEmpty(detail.getErrorMsg())) {
                    noUpdMap.put(detail.getRecordId(), new Throwable(detail.getErrorMsg()));
                }
            }
        }
        return noUpdMap;
    }

    private Map<Integer, List<Long>> getDeletedRecordInfo(Map<Integer, List<BulkDetailBean>> bulkEditList, List<DataRecord> recordList, SmartCabinet cabinet)
            throws Exception {
        // For each status 0 to 3, loads that status's ids through the true overload and keeps
        // those whose record is not in recordList; the contains test relies on DataRecord's
        // equals. For example, if status 1 holds ids 4 and 5, both load, and only record 4 is in
        // recordList, key 1 maps to [5].
        Map<Integer, List<Long>> deleteRecordIds = new HashMap<Integer, List<Long>>();
        for (int i = 0; i < 4; i++) {
            List<Long> Ids = new ArrayList<Long>();
            Set<Long> recordIds = getRecordIds(bulkEditList, i);
            if (recordIds.size() > 0) {
                List<DataRecord> deleteRecords = new ArrayList<DataRecord>();
                deleteRecords = BinderBulkOperationUtil.loadDataRecordList(recordIds, cabinet, true);
                if (deleteRecords.size() > 0) {
                    for (DataRecord record : deleteRecords) {
                        if (!recordList.contains(record)) {
                            Ids.add(record.getRecordId());
                        }
                    }
                }
            }
            deleteRecordIds.put(i, Ids);
        }
        return deleteRecordIds;
    }

}
