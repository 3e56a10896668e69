/*
 * Struts dispatch action that runs bulk ("lump") updates of a binder's documents in two flows: one
 * over ordinary editable form items and one over a single counter item. Each entry method loads
 * the binder and checks bulk-operation rights, extension-point denials and that the binder has a
 * form. It then puts the candidate items on the request and, on a POST with no binder-lock error,
 * starts the update through one of two shared static LumpUpdateService instances before forwarding
 * to a status page. checkLumpUpdateStatus answers status polls with a small XML document. Later
 * GETs show the status page while a job's count differs from its total, or show the error list
 * when a result exists and ctx is "result".
 */
package jp.co.fenritia.insuite.brd.action;

import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import jp.co.fenritia.hibiki.audit.AuditBean;
import jp.co.fenritia.hibiki.audit.AuditConfig;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.impl.DenyFirstDocumentAuthorityChecker;
import jp.co.fenritia.insuite.brd.form.DocManageForm;
import jp.co.fenritia.insuite.brd.form.LumpUpdateForm;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.brd.service.LumpUpdateCounter;
import jp.co.fenritia.insuite.brd.service.LumpUpdateService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.common.settings.SettingPanelsContainer;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.DynaChangeableItem;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.smartcab.impl.AutoCalculateItem;
import jp.co.fenritia.insuite.smartcab.impl.CounterItem;
import jp.co.fenritia.insuite.smartcab.impl.MetaBlock;
import jp.co.fenritia.insuite.system.plugin.ExtensionPoints;
import jp.co.fenritia.insuite.system.utils.XmlTools;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * ドキュメント管理系Actionクラス
 *
 */
public class DocManageAction extends _BRDDispatchAction {
    /**
     * Request attribute key for the candidate item list; both flows use it, with editable items in
     * one and CounterItem instances in the other.
     */
    private static final String REQ_DYNA_ITEMS = "dynaItems";
    private static final String REQ_HAS_RESULT = "hasResult";
    /**
     * Request attribute keys for the last-modified value and the error list, both read from the
     * service only when the result view is rendered.
     */
    private static final String REQ_LAST_MODIFIED = "lastModified";
    private static final String REQ_ERROR_LIST = "lumpUpdateErrors";

    /* 通常の文書一括更新サービス */
    private static LumpUpdateService lumpUpdateService =
        new LumpUpdateService("lumpUpdate");

    /* カウンター項目の文書一括更新サービス */
    private static LumpUpdateService lumpUpdateCounterService =
        new LumpUpdateService("lumpUpdateCounter");

    /**
     * 文書一括更新
     *
     * @param mapping
     * @param _actionForm
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public ActionForward lumpUpdate(ActionMapping mapping, ActionForm _actionForm,
                                    HttpServletRequest request,
                                    HttpServletResponse response) throws Exception {

        // Entry point for the ordinary bulk update, used for both the form display (GET) and the
        // submission (POST).
        DocManageForm actionForm = (DocManageForm) _actionForm;
        //監査ログ対応
        if("POST".equalsIgnoreCase(request.getMethod())){
            // Audit operation and target binder are recorded only for POST; the OK result is added
            // later, and only if the update actually starts.
            AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "lumpUpdateStart", "BRD");
            AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective, String.valueOf(actionForm.getBinderId()), "BRD");
        }
        ActionMessages actionMessages = new ActionMessages();
        Session session = SessionValidator.getRequestSession();
        Account account = SessionValidator.getRequestAccount();
        // A binder that cannot be loaded ends the request on the "error" forward before any
        // permission check.
        Binder binder = loadBinder(actionForm.getBinderId(), account, request);
        if (binder == null) {
            return mapping.findForward("error");
        }

        /* 一括操作権限のチェック */
        BinderAuthorityChecker checker = binder.getAuthorityChecker(account);
        // Missing bulk-operation rights throw instead of forwarding, so the user sees the
        // access-denied error.
        if (!checker.isBulkOperationEnabled()) {
            throw new ActionErrorException("Error.message.accessDenied", "BRD");
        }

        /* "一括更新を許可しない"とする対象ドキュメントのチェック */
        boolean bulkOperatableDenied = false;
        // Every registered DenyFirstDocumentAuthorityChecker is asked in turn and the first denial
        // stops the loop; with no extensions registered the flag stays false and the update is
        // allowed.
        for (DenyFirstDocumentAuthorityChecker ext : ExtensionPoints.getExtensionPoints().getInstances(
                DenyFirstDocumentAuthorityChecker.class, null)) {
            bulkOperatableDenied = ext.isBulkOperatableDenied(binder.getId(), account);
            if (bulkOperatableDenied) {
                break;
            }
        }

        if (bulkOperatableDenied) {
            /* アクセス不可のためエラー出力 */
            throw new ActionErrorException("Error.message.accessDenied", "BRD");
        }

        SmartForm form = binder.getSmartCabinet().getForm();
        // A binder without a form cannot list items, so a localized message is put on the request
        // and the generic error page is shown.
        if (form == null) {
            request.setAttribute("errorMessage", new HibikiMessageTool(SessionValidator.getRequestLocale())
                    .get("Document.message.noForm", "BRD"));
            return mapping.findForward("error-page");
        }
        // バインダを占有(binderLock属性に変更があるか否かをチェック）
        boolean binderLockErr = !BinderService.singleton.checkBinderLock(request, binder, account);

        // 対象項目
        FormItem titleItem = BinderService.singleton.getTitleItem(binder);
        // Item id 9002 is dropped from the candidates when the binder's title item has a different
        // id; it is also dropped when the form's meta block names no title item.
        final boolean isCustomTitle = titleItem != null && titleItem.getId() != 9002;
        final boolean hasTitle = isSetedTitle(form, account);

        // Keeps an item only if it is a DynaChangeableItem, not a CounterItem and not a SubForm,
        // and passes the 9002 title rules. An AutoCalculateItem stays only when auto-calculation
        // is on and editing is off. Items with mode 2 are dropped.
        List<FormItem> dynaItems = FluentIterable.from(form.getItemList())
            .filter(new Predicate<FormItem>() {
                @Override
                public boolean apply(FormItem input) {
                    if (!(input instanceof DynaChangeableItem)) {
                        return false;
                    }
                    if (input instanceof CounterItem) {
                        return false;
                    }
                    if ("SubForm".equals(input.getTypeDescriptor())) {
                        // 子フォームは対象外
                        return false;
                    }
                    if (isCustomTitle && 9002 == input.getId()) {
                        return false;
                    }
                    if (!hasTitle && 9002 == input.getId()) {
                        return false;
                    }
                    //自動計算項目の場合、自動計算を使用しない、または編集可能なら除外
                    if (input instanceof AutoCalculateItem) {
                        // For auto-calculated items, an item with auto-calculation turned off, or
                        // one the user may edit, is excluded; only locked, calculated items
                        // remain.
                        if (!((AbstractFormItem) input).isUseAutoCalculate()) {
                            return false;
                        }
                        if (((AbstractFormItem) input).isAllowEdit()) {
                            return false;
                        }
                    }
                    //ブリッジの場合は自動登録のため、除外
                    if (input.getMode() == 2) {
                        return false;
                    }
                    return true;
                }
            }).toList();

        // The list is stored before the empty check, so it is on the request even when the error
        // forward is taken.
        request.setAttribute(REQ_DYNA_ITEMS, dynaItems);

        SettingPanelsContainer.setToRequest(request);
        // Strips "&ctx=result" from the currentPath attribute so links built from this page do not
        // reopen the result view.
        cleaningCurrentPath(request);

        // With no candidate items there is nothing to update, so an error message is saved and the
        // lumpUpdateError page is shown.
        if (dynaItems.size() == 0) {
            actionMessages.add("error", new ActionMessage("DocManage.LumpUpdate.message.noDynaChangeableItem"));
            saveMessages(request, actionMessages);
            return mapping.findForward("lumpUpdateError");
        }

        // The result check and the running-job check use the service chosen by the form's func
        // value, not always the ordinary service.
        boolean hasResult = hasLumpUpdateResult(request, actionForm);
        request.setAttribute(REQ_HAS_RESULT, new Boolean(hasResult));

        // A POST with a binder-lock error skips the start and falls through to the normal page
        // rendering; no message is added here for that case.
        if ("POST".equalsIgnoreCase(request.getMethod()) && !binderLockErr) {
            try {
                // 一括更新準備
                startLumpUpdate(request, actionForm);
                AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK,
                        "BRD");
                // ステータス画面へ
                return mapping.findForward("lumpUpdateStatus");
            } catch (ActionErrorException e) {
                // A failed start, such as an unknown item id, is turned into a page message and
                // execution continues to the status and result checks below.
                actionMessages.add("error", new ActionMessage(e.getKey(), e.getBundle()));
                saveMessages(request, actionMessages);
            }
        }

        // status arrays are read as [first value, count, numRecords]; a non-null array whose count
        // differs from numRecords means a job is still running.
        int[] st = hasAnothreLumpUpdateThread(request, actionForm);

        if (st != null && st[1] != st[2]) {
            // 処理中
            request.setAttribute("remaining", st[0]);
            request.setAttribute("count", st[1]);
            request.setAttribute("numRecords", st[2]);
            // ステータス画面へ
            return mapping.findForward("lumpUpdateStatus");
        }

        /*
         * 一括更新ステータス、エラー出力。
         */
        String ctx = actionForm.getCtx();
        // The result list is shown only when the service holds a result and the request asks for
        // it with ctx=result; otherwise the input page is shown.
        if (hasResult && (ctx != null && "result".equals(ctx))) {
            request.setAttribute(REQ_ERROR_LIST, lumpUpdateService.getErrors(binder, session));
            request.setAttribute(REQ_LAST_MODIFIED, lumpUpdateService.getLastModified(binder, session));
            return mapping.findForward("lumpUpdateResult");
        }

        return mapping.findForward("lumpUpdate");
    }

    /**
     * Returns true only when the form has a meta block whose titleItem property is present and not
     * the string "0"; a missing meta block or property gives false.
     */
    private boolean isSetedTitle(SmartForm form, Account viewer) throws Exception {
        String strTitleItemId = null;
        boolean bRet = false;
        MetaBlock metaBlock = null;
        
        metaBlock = BinderService.singleton.getMetaBlock(form);
        if(metaBlock != null){
            strTitleItemId = metaBlock.getProperty("titleItem");
            if(strTitleItemId != null && !"0".equals(strTitleItemId)){
                bRet = true;
            }
        }
        return bRet;
    }

    /**
     * 一括更新ステータスアイフレームページ
     * @param mapping
     * @param _actionForm
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public ActionForward checkLumpUpdateStatus(ActionMapping mapping, ActionForm _actionForm,
        HttpServletRequest request, HttpServletResponse response
    ) throws Exception {

        // Polled endpoint that writes the job status as XML instead of forwarding.
        DocManageForm actionForm = (DocManageForm) _actionForm;
        Session session = SessionValidator.getRequestSession();
        Account account = SessionValidator.getRequestAccount();
        Binder binder = loadBinder(actionForm.getBinderId(), account, request);

        LumpUpdateService service = null;
        // The service comes from the origFunc request parameter here, while the other helpers use
        // the form's func field.
        if ("lumpUpdateCounter".equals(request.getParameter("origFunc"))) {
            service = lumpUpdateCounterService;
        }
        else {
            service = lumpUpdateService;
        }

        int[] status = service.status(binder, session);

        if (status != null) {
            // あり
            int remaining = 0;
            if (status[1] > 0) {
                // Extrapolates linearly from progress: numRecords * status[0] / count - status[0],
                // divided by 1000. The product is done in long so large values cannot overflow
                // int. Example: status {4000, 10, 50} gives 50*4000/10 = 20000, minus 4000 =
                // 16000, then 16.
                remaining = (int) ((long) status[2] * status[0] / status[1] - status[0]) / 1000;
            } else {
                remaining = 0;
            }
            if (remaining < 0) {
                // A negative estimate is reported as 1 rather than a negative number.
                remaining = 1;
            }
            return sendResponseXml(binder, request, response, remaining, status[1], status[2]);
        } else {
            // なし
            return sendResponseXml(binder, request, response, 0, 1, 1);
        }
    }

    /**
     * 文書更新ステータスページを出す寸前
     * @param request
     * @param actionForm
     * @throws BinderException
     *
     */
    private void startLumpUpdate(HttpServletRequest request, DocManageForm actionForm) throws BinderException, SmartCabinetException {
        // The binder is loaded again from the form's binder id rather than passed in from the
        // caller.
        Session session = SessionValidator.getRequestSession();
        Account account = SessionValidator.getRequestAccount();
        Binder binder = loadBinder(actionForm.getBinderId(), account, request);

        LumpUpdateForm f = actionForm.getLumpUpdate();
        // Item ids arrive as strings; a null array leaves the item set empty, and the update is
        // still started with that empty set.
        String[] strItems = f.getItems();

        // 更新対象項目
        Set<FormItem> items = new HashSet<FormItem>();
        if (strItems != null) {
            SmartForm form = binder.getSmartCabinet().getForm();
            Map<Integer, FormItem> itemMap = form.getItemMap();
            for (String strItem : strItems) {
                // A non-numeric id throws NumberFormatException, which the ActionErrorException
                // catch in lumpUpdate does not handle. Duplicate ids collapse into one entry in
                // the HashSet.
                Integer id = Integer.valueOf(strItem);
                if (itemMap.containsKey(id)) {
                    items.add(itemMap.get(id));
                } else {
                    // Any id not in the form's item map aborts before the update starts;
                    // lumpUpdate catches this and shows the message.
                    throw new ActionErrorException("DocManage.LumpUpdate.message.noSuchItem", "BRD");
                }
            }
        }

        // 文書一括更新
        lumpUpdateService.update(binder, items, session, account);
    }

    /**
     * Returns the selected service's status array for this binder and session, or whatever the
     * service returns when it has none (null is treated as "no job" by callers).
     */
    private int[] hasAnothreLumpUpdateThread(HttpServletRequest request, DocManageForm actionForm) {
        Session session = SessionValidator.getRequestSession();
        Account account = SessionValidator.getRequestAccount();
        Binder binder = loadBinder(actionForm.getBinderId(), account, request);

        LumpUpdateService service = null;
        if ("lumpUpdateCounter".equals(actionForm.getFunc())) {
            service = lumpUpdateCounterService;
        }
        else {
            service = lumpUpdateService;
        }
        return service.status(binder, session);
    }

    /**
     * 文書一括更新結果の参照
     * @param request
     * @param actionForm
     * @return
     */
    private boolean hasLumpUpdateResult(HttpServletRequest request, DocManageForm actionForm) {
        // Reports whether the selected service holds a finished result for this binder and
        // session.
        Session session = SessionValidator.getRequestSession();
        Account account = SessionValidator.getRequestAccount();
        Binder binder = loadBinder(actionForm.getBinderId(), account, request);

        LumpUpdateService service = null;
        if ("lumpUpdateCounter".equals(actionForm.getFunc())) {
            service = lumpUpdateCounterService;
        }
        else {
            service = lumpUpdateService;
        }
        return service.hasResult(binder, session);
    }

    private ActionForward sendResponseXml(Binder binder, HttpServletRequest request, HttpServletResponse response,
            int remaining, long count, long numRecords) throws DOMException, ParserConfigurationException, IOException,
            BinderException {
        // The start time is taken only when trace logging is on, which is the only case where it
        // is read in the finally block.
        long beginTime = 0;
        if (log.isTraceEnabled()) {
            beginTime = System.currentTimeMillis();
        }

        try {
            DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder domBuilder = domFactory.newDocumentBuilder();
            Document dom = domBuilder.newDocument();
            // Builds <response><status remaining count num-records/></response> for the polling
            // client.
            Element root = dom.createElement("response");
            dom.appendChild(root);
            Element status = dom.createElement("status");
            status.setAttribute("remaining", String.valueOf(remaining));
            status.setAttribute("count", String.valueOf(count));
            status.setAttribute("num-records", String.valueOf(numRecords));
            root.appendChild(status);
            BufferedOutputStream xmlstream = new BufferedOutputStream(response.getOutputStream());
            // The content type and no-store header are set before anything is written, so each
            // poll fetches fresh status rather than a cached one.
            response.setContentType("text/xml");
            response.setHeader("Cache-Control", "no-store");
            XmlTools.marshalize(xmlstream, dom);

            // Returning null tells Struts the response is already written and no forward is
            // needed.
            return null;
        } finally {
            if (log.isTraceEnabled()) {
                log.trace("#sendResponseXml() took " + new Long(System.currentTimeMillis() - beginTime).toString()
                        + "[ms]");
            }
        }
    }

    /**
     * カウンター項目一括更新
     * @param mapping 
     * @param _actionForm 
     * @param request 
     * @param response 
     * @return 一括更新処理フォワード先
     * @throws Exception 例外
     */
    public ActionForward lumpUpdateCounter(ActionMapping mapping, ActionForm _actionForm,
        HttpServletRequest request,
        HttpServletResponse response) throws Exception {

        // Counter-item variant of lumpUpdate; it follows the same permission, form, lock and
        // status steps but lists only CounterItem instances and starts updateCounter.
        DocManageForm actionForm = (DocManageForm) _actionForm;
        //監査ログ対応
        if("POST".equalsIgnoreCase(request.getMethod())){
            AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "lumpUpdateStart", "BRD");
            AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective, String.valueOf(actionForm.getBinderId()), "BRD");
        }
        ActionMessages actionMessages = new ActionMessages();
        Session session = SessionValidator.getRequestSession();
        Account account = SessionValidator.getRequestAccount();
        Binder binder = loadBinder(actionForm.getBinderId(), account, request);
        if (binder == null) {
            return mapping.findForward("error");
        }

        /* 一括操作権限のチェック */
        BinderAuthorityChecker checker = binder.getAuthorityChecker(account);
        if (!checker.isBulkOperationEnabled()) {
            throw new ActionErrorException("Error.message.accessDenied", "BRD");
        }

        /* "一括更新を許可しない"とする対象ドキュメントのチェック */
        boolean bulkOperatableDenied = false;
        for (DenyFirstDocumentAuthorityChecker ext : ExtensionPoints.getExtensionPoints().getInstances(
                DenyFirstDocumentAuthorityChecker.class, null)) {
            bulkOperatableDenied = ext.isBulkOperatableDenied(binder.getId(), account);
            if (bulkOperatableDenied) {
                break;
            }
        }

        if (bulkOperatableDenied) {
            /* アクセス不可のためエラー出力 */
            throw new ActionErrorException("Error.message.accessDenied", "BRD");
        }

        // 文書管理
        SmartForm form = binder.getSmartCabinet().getForm();
        if (form == null) {
            request.setAttribute("errorMessage", new HibikiMessageTool(SessionValidator.getRequestLocale())
                    .get("Document.message.noForm", "BRD"));
            return mapping.findForward("error-page");
        }

        SettingPanelsContainer.setToRequest(request);
        cleaningCurrentPath(request);
        // バインダを占有(binderLock属性に変更があるか否かをチェック）
        boolean binderLockErr = !BinderService.singleton.checkBinderLock(request, binder, account);

        // Only CounterItem instances are candidates; the editable-item filter rules of lumpUpdate
        // do not apply here.
        ImmutableList<CounterItem> counterItems = FluentIterable.from(form.getItemList())
            .filter(CounterItem.class)
            .toList();

        if (counterItems.size() == 0) {
            actionMessages.add("error", new ActionMessage("DocManage.LumpUpdate.message.noCounterItem"));
            saveMessages(request, actionMessages);
            return mapping.findForward("lumpUpdateError");
        }

        request.setAttribute(REQ_DYNA_ITEMS, counterItems);

        // 項目未選択時は先頭のカウンター項目を選択
        LumpUpdateForm lumpUpdate = actionForm.getLumpUpdate();
        // When the form has no item selected, the first counter item's id is preselected, so the
        // form always shows a choice.
        if (lumpUpdate.getItems() == null || lumpUpdate.getItems().length == 0) {
            lumpUpdate.setItems(new String[] {
                String.valueOf(((CounterItem) counterItems.get(0)).getId())
            });
        }

        boolean hasResult = hasLumpUpdateResult(request, actionForm);
        request.setAttribute(REQ_HAS_RESULT, new Boolean(hasResult));

        // A POST with a lock error again skips the start silently; start errors become page
        // messages and fall through.
        if ("POST".equalsIgnoreCase(request.getMethod()) && !binderLockErr) {
            try {
                // カウンター項目の一括更新準備
                startLumpUpdateCounter(request, actionForm);
                AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK,
                        "BRD");
                // ステータス画面へ
                return mapping.findForward("lumpUpdateCounterStatus");
            } catch (ActionErrorException e) {
                actionMessages.add("error", new ActionMessage(e.getKey(), e.getBundle()));
                saveMessages(request, actionMessages);
            }
        }

        // A running job, with count different from numRecords, sends the user to the counter
        // status page instead of the input page.
        int[] st = hasAnothreLumpUpdateThread(request, actionForm);

        if (st != null && st[1] != st[2]) {
            // 処理中
            request.setAttribute("remaining", st[0]);
            request.setAttribute("count", st[1]);
            request.setAttribute("numRecords", st[2]);
            // ステータス画面へ
            return mapping.findForward("lumpUpdateCounterStatus");
        }

        // Errors and last-modified data for the result view come from the counter service,
        // whatever func says.
        if (hasResult && "result".equals(actionForm.getCtx())) {
            // 一括更新ステータス、エラー出力
            request.setAttribute(REQ_ERROR_LIST, lumpUpdateCounterService.getErrors(binder, session));
            request.setAttribute(REQ_LAST_MODIFIED, lumpUpdateCounterService.getLastModified(binder, session));
            return mapping.findForward("lumpUpdateResult");
        }

        return mapping.findForward("lumpUpdateCounter");
    }

    /**
     * StringUtils.contains returns false for a null path, so a missing currentPath attribute is
     * left untouched.
     */
    private void cleaningCurrentPath(HttpServletRequest request) {
        String searchStr = "&ctx=result";
        String path = (String) request.getAttribute("currentPath");
        if (StringUtils.contains(path, searchStr)) {
            path = StringUtils.remove(path, searchStr);
            request.setAttribute("currentPath", path);
        }
    }

    /**
     * Validates the submitted counter item and policy, then hands them to the counter service.
     */
    private void startLumpUpdateCounter(HttpServletRequest request, DocManageForm actionForm) throws BinderException {
        Account account = SessionValidator.getRequestAccount();
        Binder binder = loadBinder(actionForm.getBinderId(), account, request);

        LumpUpdateForm f = actionForm.getLumpUpdate();
        String[] strItems = f.getItems();

        // カウンター項目
        if (strItems == null || strItems.length != 1) {
            // Exactly one item id is required; none or several ids are rejected with the same
            // no-such-item message.
            throw new ActionErrorException("DocManage.LumpUpdate.message.noSuchItem", "BRD");
        }
        // A non-numeric id throws NumberFormatException here, outside the try block below.
        int itemId = Integer.valueOf(strItems[0]);

        // 文書管理
        SmartForm form = binder.getSmartCabinet().getForm();
        FormItem item = (FormItem) form.getItemMap().get(itemId);
        // The id must name an existing item that is a CounterItem; a regular item id is rejected.
        if (item == null || !(item instanceof CounterItem)) {
            throw new ActionErrorException("DocManage.LumpUpdate.message.noSuchItem", "BRD");
        }

        String policyStr = f.getPolicy();
        // A missing policy is reported with the no-such-item message as well.
        if (policyStr == null) {
            throw new ActionErrorException("DocManage.LumpUpdate.message.noSuchItem", "BRD");
        }

        // カウンター項目の一括更新
        try {
            // UpdateCounterPolicy.valueOf throws IllegalArgumentException for an unknown policy
            // name; that exception, like any other from the service call, goes to
            // ActionErrorException.fire.
            lumpUpdateCounterService.updateCounter(binder, (CounterItem) item, account,
                    LumpUpdateCounter.UpdateCounterPolicy.valueOf(policyStr));
        } catch (Exception e) {
            ActionErrorException.fire(e);
        }
    }
}
