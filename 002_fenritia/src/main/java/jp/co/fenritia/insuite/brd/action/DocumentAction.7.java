package jp.co.fenritia.insuite.brd.action;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import jp.co.fenritia.hibiki.smartdb.api.APIDocument;
import jp.co.fenritia.hibiki.smartdb.api.ButtonBar;
import jp.co.fenritia.hibiki.smartdb.api.server.ReadOnlyAPIDocument;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerAPIDocument;
import jp.co.fenritia.hibiki.smartdb.hookpoints.ActionButtonCustomExtensionPoints;
import jp.co.fenritia.hibiki.smartdb.lookfeel.BinderAttributeUtil;
import jp.co.fenritia.hibiki.smartdb.lookfeel.DocumentDisplayTool;
import jp.co.fenritia.hibiki.smartdb.lookfeel.HierarchyInfo;
import jp.co.fenritia.hibiki.smartdb.lookfeel.HierarchyInfoBlockFactory;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.BinderNotify;
import jp.co.fenritia.insuite.brd.binder.DocumentAuthorityChecker;
import jp.co.fenritia.insuite.brd.form.DocumentForm;
import jp.co.fenritia.insuite.brd.form.ViewPartsBean;
import jp.co.fenritia.insuite.brd.service.BinderNotifyService;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.brd.service.ItemControlService;
import jp.co.fenritia.insuite.brd.service.ItemStyleService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.DataRecordVersion;
import jp.co.fenritia.insuite.smartcab.DatabaseEventHandler;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.impl.SimpleLayoutBlock;
import jp.co.fenritia.insuite.smartcab.impl.SmartDatabaseImpl;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.velocity.ExtensionPointTool;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

public class DocumentAction extends _BRDDispatchAction {

    private static Log log = LogFactory.getLog(DocumentAction.class);
    private final BinderService binderService = BinderService.singleton;
    private final BinderNotifyService notifyService = BinderNotifyService
            .getInstance();

    private boolean setHierachyInfoToRequest(HttpServletRequest request,
            Session session, SmartForm smartForm) throws Exception {
        if (binderService.isHierarchyFeatureOn()) {
            HierarchyInfoBlockFactory.HierarchyInfoBlock block = (HierarchyInfoBlockFactory.HierarchyInfoBlock) smartForm
                    .findBlock(String.valueOf(8000));
            // A missing hierarchy block falls back to a fresh HierarchyInfo, so whether anything
            // is shown then depends on that object's isEnable.
            HierarchyInfo hInfo = block != null ? block.getHierarchyInfo()
                    : new HierarchyInfo();
            if (null != hInfo && hInfo.isEnable()) {
                String nodeNameItem = hInfo.getNodeNameItem();
                // An empty node-name item or "0" skips the existence check, and no warning message
                // is set.
                if (StringUtils.isNotEmpty(nodeNameItem)
                        && !"0".equals(nodeNameItem)) {
                    FormItem item = smartForm.findItem(nodeNameItem);
                    // The warning is set when the item cannot name nodes, or when the item id is
                    // 9002 and the form has no title item.
                    if (!BinderAttributeUtil.isNodeNameableItem(item)
                            || (String.valueOf(9002)
                                    .equals(nodeNameItem) && (null == binderService
                                    .getTitleItem(smartForm)))) {
                        HibikiMessageTool bundle = new HibikiMessageTool(
                                SessionValidator.getRequestLocale());
                        String message = bundle.get(
                                "Document.node.itemNotExist.message",
                                "BRD");
                        request.setAttribute("nodeNameNotExistMessage", message);
                    }
                }
            }
            // hInfo is stored even when it is disabled. The session copy is skipped only when no
            // session is given.
            request.setAttribute("hierarchyInfo", hInfo);
            if (session != null) {
                session.setAttribute("hierarchyInfo", hInfo);
            }
            // The return value is true exactly when the hierarchy feature is on, whatever the
            // block holds.
            return true;
        }
        return false;
    }


    protected void setItemStyleToRequest(HttpServletRequest request,
            DatabaseSession db, SmartCabinet cabinet, Session session,
            DataRecord data, Account account, List<Integer> displayItemIds) {
        ExtensionPointTool tool = new ExtensionPointTool();
        tool.init(null);
        try {
            for (ItemStyleService service : tool.getInstances(ItemStyleService.class)) {
                // The session is fetched only when none is passed in, and the finally block closes
                // it either way, so a caller's session is closed by this call too. Service
                // failures are logged and never propagate.
                if (db == null) {
                    db = Application.getHibikiApplication().getDatabaseSession();
                }
                service.setItemStyleToRequest(request, db, cabinet, session, data,
                        account, displayItemIds);
            }
        } catch (Exception e) {
            log.error("failed to set item style", e);
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    protected Map<String, List<Integer>> getItemControlBlockList(HttpServletRequest request,
            DatabaseSession db, SmartCabinet cabinet, Session session,
            DataRecord data, Account account, List<Integer> blockIds) {
        ExtensionPointTool tool = new ExtensionPointTool();
        tool.init(null);
        Map<String, List<Integer>> itemControlBlockIdsMap = new HashMap<String, List<Integer>>();
        try {
            for (ItemControlService service : tool.getInstances(ItemControlService.class)) {
                // Each registered service replaces the map from the one before, so only the last
                // service's result is returned. With no services, or on an exception, the empty
                // map is returned.
                itemControlBlockIdsMap = service.getItemControlBlockList(request, db, cabinet, session, data,
                        account, blockIds);
            }
            return itemControlBlockIdsMap;
        } catch (Exception e) {
            log.error("failed to set item control", e);
        } finally {
            // The passed-in session is closed here even though the caller supplied it.
            if (db != null) {
                db.close();
            }
        }
        return itemControlBlockIdsMap;
    }

    protected void getItemValueControlData(HttpServletRequest request,
            DatabaseSession db, SmartCabinet cabinet, Session session,
            DataRecord data, Account account, Map<String, List<Integer>> itemControlBlockIdsMap) {
        ExtensionPointTool tool = new ExtensionPointTool();
        tool.init(null);
        try {
            for (ItemControlService service : tool.getInstances(ItemControlService.class)) {
                service.setMustInputItemIdsToRequest(request, db, cabinet, session, data,
                        account, itemControlBlockIdsMap);
                service.setValueCheckControlListToRequest(request, db, cabinet, session, data,
                        account, itemControlBlockIdsMap);
                // Select-control lists are skipped when the request's func attribute is doInsert,
                // doUpdate or checkin. The must-input and value-check lists are always set.
                if(!("doInsert".equals(request.getAttribute("func")) || "doUpdate".equals(request.getAttribute("func")) || "checkin".equals(request.getAttribute("func")))){
                    service.setSelectControlListToRequest(request, db, cabinet, session, data,
                            account, itemControlBlockIdsMap);
                }
            }
        } catch (Exception e) {
            log.error("failed to set item control", e);
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    protected Map<String, List<Integer>> getItemControlBlockList(HttpServletRequest request,
            DatabaseSession db, SmartCabinet cabinet, Session session,
            DataRecord data, Account account, List<Integer> blockIds, List<Integer> triggerItemId) {
        ExtensionPointTool tool = new ExtensionPointTool();
        tool.init(null);
        Map<String, List<Integer>> itemControlBlockIdsMap = new HashMap<String, List<Integer>>();
        try {
            for (ItemControlService service : tool.getInstances(ItemControlService.class)) {
                // As in the other overload, the last registered service's map wins.
                itemControlBlockIdsMap = service.getItemControlBlockList(request, db, cabinet, session, data,
                        account, blockIds, triggerItemId);
            }
            return itemControlBlockIdsMap;
        } catch (Exception e) {
            log.error("failed to set item control", e);
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return itemControlBlockIdsMap;
    }

    protected void getItemValueControlData(HttpServletRequest request,
            DatabaseSession db, SmartCabinet cabinet, Session session,
            DataRecord data, Account account, Map<String, List<Integer>> itemControlBlockIdsMap, List<Integer> triggerItemId) {
        ExtensionPointTool tool = new ExtensionPointTool();
        tool.init(null);
        try {
            for (ItemControlService service : tool.getInstances(ItemControlService.class)) {
                service.setMustInputItemIdsToRequest(request, db, cabinet, session, data,
                        account, itemControlBlockIdsMap, triggerItemId);
                service.setValueCheckControlListToRequest(request, db, cabinet, session, data,
                        account, itemControlBlockIdsMap, triggerItemId);
                // Unlike the overload without trigger items, select-control lists are set whatever
                // the func attribute says.
                service.setSelectControlListToRequest(request, db, cabinet, session, data,
                        account, itemControlBlockIdsMap, triggerItemId);
            }
        } catch (Exception e) {
            log.error("failed to set item control", e);
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    protected List<Integer> getTriggerItemIds(SmartCabinet cabinet) {
        List<Integer> triggerItemList = new ArrayList<Integer>();
        ExtensionPointTool tool = new ExtensionPointTool();
        tool.init(null);
        try {
            // only the first registered service is asked
            for (ItemControlService service : tool.getInstances(ItemControlService.class)) {
                triggerItemList = service.getTriggerItemIds(cabinet);
                return triggerItemList;
            }
        } catch (Exception e) {
            log.error("failed to get trigger item", e);
        }
        // An empty list comes back when no service is registered or the first one throws.
        return triggerItemList;
    }

    protected List<Integer> getMustInputItemIds(SmartCabinet cabinet, List<Integer> hideBlockIds) {
        List<Integer> mustInputItemIds = new ArrayList<Integer>();
        SmartForm smartForm = cabinet.getForm();
        for (Integer blockId : hideBlockIds) {
            List<FormItem> items = smartForm.getBlockList().getBlock(blockId).getFormItems();
            for (FormItem item : items) {
                // Only items whose must-input flag is exactly 1 are collected. An empty
                // hideBlockIds gives an empty list.
                if (item.getMustInputFlag() == 1) {
                    mustInputItemIds.add(Integer.valueOf(item.getId()));
                }
            }
        }
        return mustInputItemIds;
    }

    private void customizeButtonsForDocumentAction(ButtonBar.InterfaceKey key,
            HttpServletRequest request, HttpServletResponse response,
            Account account, long binderId, DataRecord data, ButtonBar bar) {
        List<ActionButtonCustomExtensionPoints> points = BRD.getInstance().getActionButtonCustomExtensionPoints(
                request, response, account);
        APIDocument readonly = null;
        for (ActionButtonCustomExtensionPoints extensionPoints : points) {
            // The read-only document is built once, on the first extension point, and shared by
            // the rest. If building it fails, null is handed to that point and the next iteration
            // tries again.
            if (readonly == null) {
                try {
                    APIDocument doc = new ServerAPIDocument(
                            extensionPoints.getAPI().getDocumentManager(),
                            binderId, data);
                    readonly = new ReadOnlyAPIDocument(doc);
                } catch (BinderException e) {
                    log.error(e.getMessage(), e);
                }
            }
            extensionPoints.customizeButtonsForDocumentAction(key, readonly, bar);
        }
    }

    protected void setButton(ActionMapping mapping, DocumentForm actionForm,
            HttpServletRequest request, HttpServletResponse response,
            ActionMessages actionMessages, SmartForm form) throws Exception {
        // Only the button position is set here; the private overload adds the edit-block check on
        // top of it.
        request.setAttribute("buttonPosition",
                binderService.getButtonPosition(form));
    }

    private void setButton(ActionMapping mapping, DocumentForm actionForm,
            HttpServletRequest request, HttpServletResponse response,
            ActionMessages actionMessages, SmartForm form, Binder binder,
            Account account) throws Exception {
        setButton(mapping, actionForm, request, response, actionMessages, form);
        DataRecord data = (DataRecord) request.getAttribute("formData");
        boolean showError = false;
        // The attribute must hold a Boolean if present; any other type fails the cast.
        if (request.getAttribute("show-error-when-no-editable-block") != null) {
            showError = (Boolean) request.getAttribute("show-error-when-no-editable-block");
        }
        // 編集可能なレイアウトが一つもない場合は編集ボタンを非表示にする
        if (showError) {
            boolean hasEditableBlock = false;
            SmartCabinet sc = ((Binder) request.getAttribute("binder")).getSmartCabinet();
            for (FormBlock blck : form.getBlockList().getList()) {
                if (blck instanceof SimpleLayoutBlock) {
                    // Only SimpleLayoutBlock instances count. Once one is editable, canEditIt is
                    // not called for later blocks.
                    hasEditableBlock = hasEditableBlock
                            || blck.canEditIt(account, sc, data);
                }
            }
            if (!hasEditableBlock) {
                // The edit button is hidden only when the request asked for this check and no
                // layout block can be edited.
                actionForm.getParts().setVisible("editButton", false);
            }
        }
    }

    protected void setButton(ActionMapping mapping, DocumentForm actionForm,
            HttpServletRequest request, HttpServletResponse response, SmartForm form)
            throws Exception {
        request.setAttribute("buttonPosition",
                binderService.getButtonPosition(form));
    }

    private BinderNotify getBinderNotifyObject(Binder binder) {
        // The notify setting is looked up under the "update" key.
        return notifyService.find(binder, "update");
    }

    public ActionForward rssView(ActionMapping mapping,
            ActionForm _actionForm, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // RSS requests get exactly the simple view.
        return simpleView(mapping, _actionForm, request, response);
    }

    public ActionForward simpleView(ActionMapping mapping,
            ActionForm _actionForm, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        DocumentForm actionForm = (DocumentForm) _actionForm;
        ViewPartsBean b = actionForm.getParts();
        b.setVisible("title", Boolean.FALSE.booleanValue());
        b.setVisible("documentCommonHeader", Boolean.FALSE.booleanValue());
        b.setVisible("action", Boolean.FALSE.booleanValue());
        // The parts are hidden before view runs, so the rendered page already reflects them.
        ActionForward forward = view(mapping, actionForm, request, response,
                new ActionMessages());
        // This runs after view and reads smartForm and formData from the request. If either is
        // missing, or the title is null, appTitle is left unset.
        setTitle(request);
        return forward;
    }

    private void setTitle(HttpServletRequest request) {
        SmartForm form = (SmartForm) request.getAttribute("smartForm");
        DataRecord dataRecord = (DataRecord) request.getAttribute("formData");
        if (form != null && dataRecord != null) {
            String docTitle = binderService.getDocumentTitle(form, dataRecord);
            if (docTitle != null)
                request.setAttribute("appTitle", getWindowTitle(docTitle));
        }
    }

    private String getWindowTitle(String docTitle) {
        String firstLine = docTitle;
        int idx = 0;
        // Cuts at the first CR, then at the first LF in what remains. "A\nB\rC" becomes "A\nB" and
        // then "A"; "Report\r\nDraft" becomes "Report".
        idx = firstLine.indexOf("\r");
        if (idx >= 0) {
            firstLine = firstLine.substring(0, idx);
        }
        idx = firstLine.indexOf("\n");
        if (idx >= 0) {
            firstLine = firstLine.substring(0, idx);
        }
        return firstLine;
    }

    public ActionForward printView(ActionMapping mapping,
            ActionForm _actionForm, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        DocumentForm actionForm = (DocumentForm) _actionForm;
        // The print flag is set before the binder is looked up or the view is built.
        actionForm.setPrintPage(true);
        Account account = SessionValidator.getRequestAccount();
        Binder binder = getBinder(actionForm, request, account);
        DocumentDisplayTool ddt = new DocumentDisplayTool(binder);
        // Full print needs canDoPrint, while printSimpleView checks isDisplayPrinterIcon instead.
        if (!ddt.canDoPrint()) {
            ActionErrorException e = new ActionErrorException(
                    "Error.message.accessDenied", "BRD");
            return printViewError(mapping, _actionForm, request, response, e);
        }
        ActionForward forward = view(mapping, _actionForm, request, response);
        setTitle(request);
        return forward;
    }

    public ActionForward printSimpleView(ActionMapping mapping,
            ActionForm _actionForm, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        DocumentForm actionForm = (DocumentForm) _actionForm;
        actionForm.setPrintPage(true);
        Account account = SessionValidator.getRequestAccount();
        Binder binder = getBinder(actionForm, request, account);

        DocumentDisplayTool ddt = new DocumentDisplayTool(binder);
        if (!ddt.isDisplayPrinterIcon()) {
            ActionErrorException e = new ActionErrorException(
                    "Error.message.accessDenied", "BRD");
            return printViewError(mapping, _actionForm, request, response, e);
        }

        return simpleView(mapping, _actionForm, request, response);
    }

    /**
     * 履歴画面の表示
     */
    public ActionForward history(ActionMapping mapping,
            ActionForm _actionForm, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        Account account = SessionValidator.getRequestAccount();
        DocumentForm actionForm = (DocumentForm) _actionForm;
        Binder binder = getBinder(actionForm, request, account);
        SmartCabinet cabinet = binder.getSmartCabinet();
        SmartDatabase database = cabinet.getDatabase();

        DataRecord data = ((SmartDatabaseImpl) database).getLazyLoadingRecord(actionForm.getRecordId(), account, false);

        DocumentAuthorityChecker authorityChecker = binder.getAuthorityChecker(
                account).getDocumentAuthorityChecker(data);
        // With no checker, the page is shown even when data is null. A missing record is reported
        // only when a checker exists and denies viewing.
        if ((authorityChecker != null) && !authorityChecker.isViewable()) {
            if (data == null) {
                // 指定のレコードが存在しない場合
                throw new ActionErrorException("contextMenu.error.1",
                        "BRD_DocumentList");
            }
            // アクセス権なしエラー
            ActionErrorException e = new ActionErrorException(
                    "Error.message.accessDenied", "BRD");
            throw e;
        }

        List<DataRecordVersion> versionList = database.getVersionMap(actionForm
                .getRecordId());
        // Reverses the list returned by getVersionMap in place, so that list must be mutable.
        Collections.reverse(versionList);
        request.setAttribute("versionList", versionList);
        return mapping.findForward("history");
    }

    public ActionForward error(ActionMapping mapping, ActionForm _actionForm,
            HttpServletRequest request, HttpServletResponse response,
            Exception exception) throws Exception {
        // Only ActionErrorException adds messages and button position. Any other exception, or
        // null, goes straight to the forward.
        if (exception != null && exception instanceof ActionErrorException) {
            ActionErrorException ex = (ActionErrorException) exception;
            ActionErrors err = new ActionErrors();
            ex.addToActionErrorsForProperty(err, "error");
            request.setAttribute("ActionErrorException", exception);
            saveMessages(request, err);

            DocumentForm actionForm = (DocumentForm) _actionForm;
            SmartForm form = (SmartForm) request.getAttribute("smartForm");
            // This uses the overload without the editable-block check, so editButton visibility is
            // left as it is.
            setButton(mapping, actionForm, request, response, form);
        }
        return mapping.findForward("docError");
    }

    public ActionForward viewError(ActionMapping mapping,
            ActionForm _actionForm, HttpServletRequest request,
            HttpServletResponse response, Exception exception) throws Exception {
        if (exception != null && exception instanceof ActionErrorException) {
            ActionErrorException ex = (ActionErrorException) exception;
            ActionErrors err = new ActionErrors();
            ex.addToActionErrorsForProperty(err, "error");
            request.setAttribute("ActionErrorException", exception);
            saveMessages(request, err);

            DocumentForm actionForm = (DocumentForm) _actionForm;
            SmartForm form = (SmartForm) request.getAttribute("smartForm");
            // Same as error, but it forwards to docViewError.
            setButton(mapping, actionForm, request, response, form);
        }
        return mapping.findForward("docViewError");
    }

    /**
     * 詳細表示
     */
    public ActionForward showInfo(ActionMapping mapping,
            ActionForm _actionForm, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        Account account = SessionValidator.getRequestAccount();
        DocumentForm actionForm = (DocumentForm) _actionForm;
        Binder binder = getBinder(actionForm, request, account);
        BinderAuthorityChecker binderAuthorityChecker = binder.getAuthorityChecker(account);

        long recordId = actionForm.getRecordId();
        // Zero and negative ids are rejected before any data is loaded.
        if (recordId <= 0) {
            throw new ActionErrorException("Document.message.noDocument",
                    "BRD");
        }

        // A deleted document may always be displayed. Otherwise both the setting-form permission
        // and the showDeleted request are needed; the non-short-circuit & evaluates both. For
        // example, not deleted, editable true and showDeleted false gives false.
        boolean canDisplayDeleted = actionForm.isDeletedDocument() ? true :
            (binderAuthorityChecker.isSettingFormEditable() & actionForm.isShowDeleted());

        try {
            // An ActionErrorException from loading is rendered through viewError instead of
            // propagating.
            setDataToRequest(actionForm, request, response, null, true, canDisplayDeleted);
        } catch (ActionErrorException e) {
            return viewError(mapping, _actionForm, request, response, e);
        }

        DataRecord data = (DataRecord) request.getAttribute("formData");
        DocumentAuthorityChecker authorityChecker = binder.getAuthorityChecker(
                account).getDocumentAuthorityChecker(data);
        if ((authorityChecker != null) && !authorityChecker.isViewable()) {
            // アクセス権なしエラー
            ActionErrorException e = new ActionErrorException(
                    "Error.message.accessDenied", "BRD");
            return viewError(mapping, _actionForm, request, response, e);
        }

        DocumentDisplayTool ddt = new DocumentDisplayTool(binder);
        // This failure is thrown rather than routed through viewError like the checks above.
        if (!ddt.canShowInfo()) {
            // アクセス権なしエラー
            throw new ActionErrorException("Error.message.accessDenied",
                    "BRD");
        }

        request.setAttribute("document_checker", authorityChecker);

        URL url = new URL(binder.getId(), data.getRecordId(),
                data.isDeleted());
        request.setAttribute("url", url);

        return mapping.findForward("info");
    }


    protected void setDataToRequest(DocumentForm actionForm,
            HttpServletRequest request, HttpServletResponse response,
            DatabaseEventHandler handler,
            boolean clockView) throws Exception {
        // Passes false for the deleted-document display flag that showInfo passes as its last
        // argument.
        this.setDataToRequest(
                actionForm, request, response, handler, clockView, false);
    }

}
