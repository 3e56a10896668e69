package jp.co.fenritia.insuite.brd.action;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import jp.co.fenritia.hibiki.audit.AuditConfig;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.hibiki.smartdb.api.APIDocument;
import jp.co.fenritia.hibiki.smartdb.api.ButtonBar;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerDocumentHierarchyManager;
import jp.co.fenritia.hibiki.smartdb.api.service.DocumentActionHookPointsWrapper;
import jp.co.fenritia.hibiki.smartdb.doclink.LinkDocument;
import jp.co.fenritia.hibiki.smartdb.linkage.impl.LinkageUtils;
import jp.co.fenritia.hibiki.smartdb.lookfeel.HierarchyInfo;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.BinderHookPoints;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.DocumentAuthorityChecker;
import jp.co.fenritia.insuite.brd.form.DocumentForm;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.brd.service.LockDocument;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.action.SetToSessionHandler;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordHttpRequestBackedProxy;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordImpl;
import jp.co.fenritia.insuite.smartcab.impl.SmartDatabaseImpl;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

public class DocumentAction extends _BRDDispatchAction {

    private static Log log = LogFactory.getLog(DocumentAction.class);


    ////////////////////////////////////////////////////////////////
    // checkLostAuthority

    /**
     * 保存された状態と比較して, 画面処理中の実行時計算が必要な権限の喪失を検出する.
     *
     * 結果ビットの定義
     *   1st bit (i = 0): viewableChange, 詳細画面を閲覧できるかどうかの変化
     *     0: 閲覧可能 -> 閲覧可能
     *     1: 閲覧可能 -> 閲覧不能
     *   2nd bit (i = 1): editableChange, 編集できなくなるかどうかの変化
     *     0: 編集可能, または/から 編集不能
     *     1: 編集可能 -> 編集不能
     */
    public ActionForward checkLostAuthority(
            ActionMapping mapping,
            ActionForm _actionForm,
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        Account account = SessionValidator.getAccount(request);

        DocumentForm actionForm = (DocumentForm) _actionForm;
        // The reply body is always "0:" or "1:" followed by a message. Result values 1, 2 and 3
        // each select the message key suffix of the same number.
        long binderId = actionForm.getBinderId();
        long recordId = actionForm.getRecordId();

        Binder binder = BinderService.singleton.findById(binderId);
        SmartCabinet cabinet = binder.getSmartCabinet();
        SmartDatabase database = cabinet.getDatabase();

        StringBuilder sb = new StringBuilder();

        HibikiMessageTool text = new HibikiMessageTool();

        DataRecord savedRecord = null;
        try {
            // If there is no stored record, or any step below throws, the reply is "0:", so the
            // client sees no authority loss rather than an error.
            savedRecord = ((SmartDatabaseImpl) database).getLazyLoadingRecord(recordId, account, false);

            if (savedRecord != null) {

                // This wraps the stored record with the values posted in this request, so the
                // second checker judges authority against the edits on screen before they are
                // saved.
                DataRecord unsavedRecord = new DataRecordHttpRequestBackedProxy(
                        request,
                        cabinet,
                        (DataRecordImpl) savedRecord,
                        account);

                BinderAuthorityChecker bac = binder.getAuthorityChecker(account);
                DocumentAuthorityChecker savedChecker = bac.getDocumentAuthorityChecker(savedRecord);
                DocumentAuthorityChecker unsavedChecker = bac.getDocumentAuthorityChecker(unsavedRecord);

                int result = 0;

                // viewableChange
                if (savedChecker.isViewable() && !unsavedChecker.isViewable()) {
                    result |= 1;
                }

                // editableChange
                if (savedChecker.isEditableIfNotLocked() && !unsavedChecker.isEditableIfNotLocked()) {
                    result |= 2;
                }

                if (result == 0) {
                    sb.append("0:");
                } else {
                    sb.append("1:");
                    sb.append(text.get("Document.confirm.lostAuthority." + result, "BRD"));
                }
            } else {
                sb.append("0:");
            }
        } catch (Exception e) {
            sb.append("0:");
        }

        response.setContentType("text/plain");

        // The writer is flushed but not closed. Returning null tells Struts the response is
        // already written and no forward follows.
        Writer o = new OutputStreamWriter(response.getOutputStream(), "UTF8");

        o.write(sb.toString());
        o.flush();

        return null;
    }

    ////////////////////////////////////////////////////////////////
    // delete

    public ActionForward delete(
            ActionMapping mapping,
            ActionForm _actionForm,
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        ActionMessages actionMessages = new ActionMessages();
        Account account = SessionValidator.getAccount(request);

        DocumentForm actionForm = (DocumentForm) _actionForm;
        setDataToRequest(actionForm, request, response, null, false);

        Binder binder = (Binder) request.getAttribute("binder");
        DataRecord data = (DataRecord) request.getAttribute("formData");

        request.setAttribute("resetWindowTitle", true);


        LinkageUtils.setLinkageListToRequst(request, binder);

        // call hook point
        BinderHookPoints hookPoints = BRD.getInstance().getHookPoints(binder);
        if (hookPoints != null) {
            // Only an explicit FALSE from the hook stops processing, and then no forward is
            // returned. Null or TRUE continues.
            Boolean hookResult = hookPoints.brdDocumentAction_beforeDelete(request, response, actionForm, actionMessages, binder, data);
            if (hookResult != null && !hookResult) {
                return null;
            }
        }

        // hook point wrapper
        DocumentActionHookPointsWrapper hp = new DocumentActionHookPointsWrapper(request, response, account, binder);
        hp.beforeConfirmDelete(data, "genericValidationErrors");

        // 削除可能の判定を行う.
        DocumentAuthorityChecker dac = getDocumentAuthorityChecker(request, binder, data, account);
        ActionErrorException e;

        // A lock is reported before plain denial, with the record id and the lock holder's name.
        // In both cases the exception goes into the audit values before it is thrown.
        if (!dac.isDeletable()) {
            if (dac.isLocked()) {
                // ロックされている場合.
                e = new ActionErrorException("Document.lock.err.locked.edit", "BRD", new Object[] { data.getRecordId(),
                        dac.getLockAccount().getName() });
                AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.exception, e,
                        "BRD");
            } else {
                e = new ActionErrorException("Error.message.accessDenied", "BRD");
                AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.exception, e,
                        "BRD");
            }
            throw e;
        }

        // バインダーロック対応.
        BinderService.singleton.checkBinderLock(request, binder, account);


        // One transaction id ties together the form, the document lock and the session key below,
        // so the later confirm step can find all three.
        String transactionId = SetToSessionHandler.issueTransactionId();
        actionForm.setTransactionId(transactionId);


        // ドキュメントロックをします.
        LockDocument lock = new LockDocument(request, transactionId);
        lock.setDocTimeStamp(data);

        ButtonBar bar = new ButtonBar(ButtonBar.InterfaceKey.DOC_DELETE);

        customizeButtonsForDocumentAction(ButtonBar.InterfaceKey.DOC_DELETE, request, response, account, binder.getId(), data, bar);
        request.setAttribute("buttonBar", bar);

        SmartForm smartForm = (SmartForm) request.getAttribute("smartForm");

        request.setAttribute("buttonPosition", BinderService.singleton.getButtonPosition(smartForm));


        Session session = SessionValidator.getRequestSession();
        // 削除画面の表示時刻をセッションに記録する.
        String key = getDeleteDocumentKey(binder, data, transactionId);
        // Example: transaction id "t1", binder 12, record 34 gives the key
        // "deleteDocument-t1-12-34". It holds the time the confirm screen was shown.
        session.setAttribute(key, System.currentTimeMillis());


        setDisplayToolToRequest(request, binder);

        saveMessages(request, actionMessages);

        setItemStyleToRequest(request, null, binder.getSmartCabinet(), session, data, account, new ArrayList<Integer>(smartForm.getItemMap()
                .keySet()));

        setItemControlBlockListMapToRequest(request, null, binder.getSmartCabinet(), session, data, account);

        return mapping.findForward("delete");
    }

    private String getDeleteDocumentKey(Binder binder, DataRecord data, String tid) {
        return String.format("deleteDocument-%s-%d-%d", tid, binder.getId(), data.getRecordId());
    }


    /**
     * 「ドキュメントと階層ともに削除」機能を実行します.
     */
    public ActionForward doDeleteNode(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        DocumentForm actionForm = (DocumentForm) _actionForm;
        // Audit values are set before the authority check, so rejected attempts are recorded with
        // the same operation and binder.
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "docNodeDelete", "BRD");
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective, String.valueOf(actionForm.getBinderId()), "BRD");

        Account account = SessionValidator.getAccount(request);
        Binder binder = getBinder(actionForm, request, account);

        ActionForward returnForward = docNodeAuthorityCheck(mapping, _actionForm, request, response, binder);
        if (returnForward != null) {
            return returnForward;
        }

        String sTreeMoveTo = request.getParameter("treeMoveTo");
        // A missing or non-numeric value stays 0. isNumeric rejects signs, so "-1" also gives 0,
        // while digits beyond int range make parseInt throw.
        int treeMoveTo = 0;
        if (StringUtils.isNotEmpty(sTreeMoveTo) && StringUtils.isNumeric(sTreeMoveTo)) {
            treeMoveTo = Integer.parseInt(sTreeMoveTo);
        }
        String sNodeDocDelete = request.getParameter("nDocDel");
        boolean isNodeDocDelete = false;
        if (StringUtils.isNotEmpty(sNodeDocDelete)) {
            // Only "true", in any letter case, enables deleting the document together with the
            // node.
            isNodeDocDelete = Boolean.valueOf(sNodeDocDelete).booleanValue();
        }
        if (!isNodeDocDelete) {
            HibikiMessageTool tool = new HibikiMessageTool(SessionValidator.getRequestLocale());
            String msg = tool.get(
                    "Document.nodeDeleted.message", "BRD");
            String linkMsg = "";
            if ((Boolean) actionForm.getParts().getVisible("ndocDeleted")) {
                linkMsg = tool.get("Document.nodeDeleted.targetDoc.deleted.message",
                                    "BRD");
                msg = msg + linkMsg;
            } else {
                actionForm.getParts().setValue("nodeTargetRecordId", actionForm.getRecordId());
            }
            request.setAttribute("nodeOperationMessage", msg);

            DatabaseSession db = null;
            long recordId = actionForm.getRecordId();
            try {
                db = Application.getHibikiApplication().getDatabaseSession();
                db.beginTransaction();

                SmartdbAPI api = SmartdbAPI.getServerSmartdbAPI();
                APIDocument apiDoc = new LinkDocument(binder.getId(), recordId);
                ServerDocumentHierarchyManager hm = new ServerDocumentHierarchyManager(
                            api, db);
                // The parent is read before the node is deleted, because afterwards the node is no
                // longer linked to it.
                APIDocument parent = hm.getParent(apiDoc);

                _doDeleteNode(binder, treeMoveTo, db, recordId);

                db.commit();

                // Hierarchy info is reloaded after the commit so the view shows the tree without
                // the removed node.
                request.setAttribute("hierarchyInfo", BinderService.singleton.loadHierarchyInfo(binder.getSmartCabinet().getForm()));
                // With no parent, the tree path points at the record itself. Without the
                // ndocDeleted part, control falls through to view() below.
                if (parent==null) {
                    if ((Boolean) actionForm.getParts().getVisible("ndocDeleted")) {
                        actionForm.setCurrentTreePath("/" + actionForm.getRecordId());
                        ActionMessages actionMessages = new ActionMessages();
                        actionMessages.add("errorMessage", new ActionMessage("Document.message.noDocument"));
                        saveMessages(request, actionMessages);
                        request.setAttribute("documentDeleted", true);
                        return mapping.findForward("view");
                    }

                } else {
                    // For a LinkDocument parent, the view opens on the parent with a no-document
                    // message. Any other parent only switches the record id and falls through to
                    // view().
                    if (parent instanceof LinkDocument) {
                        actionForm.setCurrentTreePath("/" + parent.getRecordId());
                        ActionMessages actionMessages = new ActionMessages();
                        actionMessages.add("errorMessage", new ActionMessage("Document.message.noDocument"));
                        saveMessages(request, actionMessages);
                        actionForm.setRecordId(parent.getRecordId());
                        request.setAttribute("documentDeleted", true);
                        return mapping.findForward("view");
                    } else {
                        actionForm.setRecordId(parent.getRecordId());
                    }
                }
            } catch (Exception ex) {
                // On failure the work is rolled back and logged, and processing continues to
                // view() with the form unchanged.
                log.error("error at delete node " + ex);
                db.rollback();
            } finally {
                if (db != null) {
                    db.close();
                }
            }
        }

        // The hierarchy is not changed here. The node values are copied into the form, and the
        // normal delete confirmation screen takes over with treeMoveTo carried along.
        if (isNodeDocDelete) {
            actionForm.getParts().setValue("fromdetail",
                                            actionForm.getNodeOperation()
                                                .getNodeRecordIdValue());
            actionForm.getParts().setVisible("fromview", true);
            actionForm.getNodeOperation().setNodeBinderIdValue(actionForm.getBinderId());
            actionForm.getNodeOperation().setNodeRecordIdValue(actionForm.getRecordId());
            actionForm.getNodeOperation().setTreeMoveTo(treeMoveTo);
            return delete(mapping, actionForm, request, response);
        } else {
            return view(mapping, _actionForm, request, response);
        }
    }

    // 階層ノードを削除する. treeMoveTo が 1 の場合は子ノードを親ノードへ移す.
    private void _doDeleteNode(Binder binder, int treeMoveTo, DatabaseSession db, long recordId) throws Exception, BinderException {
        SmartdbAPI api = SmartdbAPI.getServerSmartdbAPI();
        APIDocument apiDoc = new LinkDocument(binder.getId(), recordId);
        ServerDocumentHierarchyManager hm = new ServerDocumentHierarchyManager(
                    api, db);

        // Direct children are captured before deleteChildren removes them, so that mode 1 can
        // reattach them to the parent.
        List<APIDocument> children = hm.getDescendantsAt(apiDoc, 1);
        APIDocument parent = hm.getParent(apiDoc);

        // Mode 0 drops the children. Mode 1 moves them up to the parent, or only drops them when
        // there is no parent. Any other value leaves the children alone.
        if (treeMoveTo==0) {
            hm.deleteChildren(apiDoc, true, false);
        } else if (treeMoveTo==1) {
            hm.deleteChildren(apiDoc, true, false);
            if (parent != null) {
                hm.saveChildren(parent, children);
            }
        }

        // Last, the node is detached from its parent. A root node has no parent link to remove.
        if (parent != null) {
            hm.deleteChild(parent, apiDoc, true, false);
        }
    }

    /**
     * Returns null when the account may edit the hierarchy relation. Otherwise it returns an error
     * view forward, which the caller must return.
     */
    private ActionForward docNodeAuthorityCheck(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request,
            HttpServletResponse response, Binder binder) throws BinderException, Exception {
        Account account = SessionValidator.getAccount(request);
        DocumentForm actionForm = (DocumentForm) _actionForm;

        SmartCabinet cabinet = binder.getSmartCabinet();
        SmartForm smartForm = binder.getSmartCabinet().getForm();

        HierarchyInfo hInfo = BinderService.singleton.loadHierarchyInfo(smartForm);
        // Missing or disabled hierarchy settings are reported as an error, so node operations
        // require hierarchy to be enabled on the form.
        if (hInfo!=null && hInfo.isEnable()) {
            DataRecord data = cabinet.getDatabase().get(actionForm.getRecordId(), account, null);
            boolean isEditableHierarchyRelation = BinderService.singleton
                        .hasEditableHierarchyRelation(hInfo.getPermitPowerGroup(),
                                hInfo.getPermitAccountList(), account,
                                                                            binder, data);
            if (!isEditableHierarchyRelation) {
                ActionErrorException e = new ActionErrorException(
                        "Binder.Hierarchy.operationPermission.noPermission.error", "BRD");
                return viewError(mapping, _actionForm, request, response, e);
            }
                return null;
        } else {
            ActionErrorException e = new ActionErrorException("Binder.Hierarchy.notEnable.error", "BRD");
            return viewError(mapping, _actionForm, request, response, e);
        }

    }



}
