package jp.co.fenritia.insuite.brd.action;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.audit.AuditBean;
import jp.co.fenritia.hibiki.audit.AuditConfig;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.hibiki.smartcab.helper.FileFolderUtil;
import jp.co.fenritia.hibiki.smartdb.api.APIDocument;
import jp.co.fenritia.hibiki.smartdb.api.ButtonBar;
import jp.co.fenritia.hibiki.smartdb.api.service.DocumentActionHookPointsWrapper;
import jp.co.fenritia.hibiki.smartdb.docexport.DocExportDefinitionButton;
import jp.co.fenritia.hibiki.smartdb.docexport.DocExportDefinitionGetter;
import jp.co.fenritia.hibiki.smartdb.doclink.LinkDocument;
import jp.co.fenritia.hibiki.smartdb.linkage.impl.LinkageUtils;
import jp.co.fenritia.hibiki.smartdb.lookfeel.HierarchyInfo;
import jp.co.fenritia.hibiki.smartdb.lookfeel.MetaBlockUtil;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.BinderHookPoints;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.BinderEventNotify;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.BinderNotify;
import jp.co.fenritia.insuite.brd.binder.DocumentAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.impl.dao.BinderDAO;
import jp.co.fenritia.insuite.brd.form.DocumentForm;
import jp.co.fenritia.insuite.brd.service.BinderNotifyService;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.brd.service.LockDocument;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.action.SetToSessionHandler;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.plugin.ExtensionPoints;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.utils.DAProf;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * Struts dispatch action for viewing a document and for executing its deletion within a binder.
 */
public class DocumentAction extends _BRDDispatchAction {
    private static Log log = LogFactory.getLog(DocumentAction.class);

    private final BinderService binderService = BinderService.singleton;
    private final BinderNotifyService notifyService = BinderNotifyService.getInstance();

    /**
     * 文章削除実行処理
     */
    public ActionForward doDelete(ActionMapping mapping, ActionForm _actionForm,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        ActionMessages actionMessages = new ActionMessages();
        Account account = SessionValidator.getAccount(request);
        DocumentForm actionForm = (DocumentForm) _actionForm;

        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation,
                "docDelete", "BRD");
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective,
                String.valueOf(actionForm.getBinderId()), "BRD");

        setDataToRequest(actionForm, request, response, null, false);
        Binder binder =  (Binder)request.getAttribute("binder");
        DataRecord data = (DataRecord) request.getAttribute("formData");
        LinkageUtils.setLinkageListToRequst(request, binder);

        // When no record was loaded, the audit target becomes the text "null".
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.target,
                String.valueOf(data == null ? null : data.getRecordId()), "BRD");


        try {
            Boolean beforeHookOK = Boolean.TRUE;
            BinderHookPoints hookPoints = BRD.getInstance().getHookPoints(binder);
            if (hookPoints != null) {
                beforeHookOK = hookPoints.brdDocumentAction_beforeDoDelete(
                        request, response, actionForm, actionMessages, binder, data);
                // A hook that returns null counts as approval, the same as having no hook points.
                if (beforeHookOK == null) beforeHookOK = Boolean.TRUE;
            }

            DocumentAuthorityChecker dac = getDocumentAuthorityChecker(request, binder, data, account);
            if (!dac.isDeletable()) {
                ActionErrorException e;
                if (dac.isLocked()) {
                    // A locked document gets a message naming the account that holds the lock; any
                    // other refusal is reported as access denied.
                    e = new ActionErrorException(
                            "Document.lock.err.locked.edit", "BRD", new Object[] {
                            data.getRecordId(), dac.getLockAccount().getName() });
                    AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.exception,
                            e, "BRD");
                }
                else {
                    e = new ActionErrorException("Error.message.accessDenied", "BRD");
                    AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.exception,
                            e, "BRD");
                }
                throw e;
            }

            HttpFormParameters param = HttpFormParameters.create(request);
            String transactionId = SetToSessionHandler.getParamTransactionId(param);

            // The record lock is bound to this request's transaction id. Every exit path below
            // releases it.
            LockDocument lock = new LockDocument(request, transactionId);
            // The skip flag is compared by reference, so only the Boolean.TRUE instance skips
            // locking; an attribute created with new Boolean(true) would not. When data is null,
            // no record lock is taken at all.
            if (data != null && request.getAttribute("docLockSkip") != Boolean.TRUE) {
                if (!lock.recordLock(binder.getId(), data.getRecordId(), 60L)) {
                    throw new ActionErrorException("Document.message.recordLock", "BRD");
                }

                if (!lock.checkLock(binder.getId(), data)) {
                    // The record lock was acquired just above, so it is released before reporting
                    // the conflict. When recordLock itself fails, nothing was acquired and nothing
                    // is released.
                    lock.recordUnLock();
                    throw new ActionErrorException("Document.message.deleteConflict", "BRD");
                }
            }

            Session session = SessionValidator.getRequestSession();

            String key = this.getDeleteDocumentKey(binder, data, transactionId);
            String msgKey = null;
            try {
                Long stamp = (Long) session.getAttribute(key);
                if (stamp == null) {
                    msgKey = "Document.message.deleteWithoutTicket";
                } else {
                    long now = System.currentTimeMillis();
                    // The deletion ticket is a millisecond timestamp stored in the session under a
                    // key built from the binder, the record and the transaction id. It must lie
                    // within 100000 ms (100 seconds) of now in either direction. A missing ticket,
                    // an out-of-window ticket and an unreadable ticket (for example a non-Long
                    // value) each get their own message.
                    if (stamp > now + 100000L || stamp < now - 100000L) {
                        msgKey = "Document.message.deleteWithOverdueTicket";
                    }
                }
            } catch (Exception e) {
                msgKey = "Document.message.deleteWithInvalidTicket";
            }
            if (msgKey != null) {
                throw new ActionErrorException(msgKey, "BRD");
            }

            // A failed binder lock check does not throw. It skips the delete and sends the user
            // back to the delete screen.
            boolean binderLockErr = !BinderService.singleton.checkBinderLock(request, binder, account);
            SmartDatabase database = (SmartDatabase) request.getAttribute("smartDatabase");
            DocumentActionHookPointsWrapper hp = null;
            // The generic hook runs only when the binder hook approved, a smart database is
            // present and the binder lock check passed. Its result replaces beforeHookOK.
            if (beforeHookOK && database != null && !binderLockErr) {
                hp = new DocumentActionHookPointsWrapper(request, response,
                        account, binder);
                beforeHookOK = hp.beforeDelete(data, "genericValidationErrors");
            }

            if (beforeHookOK && database != null && !binderLockErr) {
                Account lastUpdAccount = data.getLastUpdAccount();
                lastUpdAccount = lastUpdAccount != null ? lastUpdAccount : account;

                DatabaseSession db = null;
                try {
                    db = Application.getHibikiApplication().getDatabaseSession();
                    db.beginTransaction();

                    database.delete(db, actionForm.getRecordId(), account);

                    // The node target comes from the form's node operation, independent of the
                    // deleted record.
                    Long delNodeRecordId = actionForm.getNodeOperation().getNodeRecordIdValue();
                    // Only a positive node record id triggers node removal, and that removal runs
                    // in the same transaction as the record delete.
                    if ( delNodeRecordId != null && delNodeRecordId > 0) {
                        ActionForward returnForward = docNodeAuthorityCheck(mapping,
                                _actionForm, request, response, binder);
                        if (returnForward != null) return returnForward;
                        _doDeleteNode(binder, actionForm.getNodeOperation().getTreeMoveTo(),
                                                db, delNodeRecordId);
                    }

                    Boolean commitOK = null;
                    if (hookPoints != null) {
                        commitOK = hookPoints.brdDocumentAction_transactionForDelete(request, response,
                                actionForm, actionMessages, db, binder, new Long(actionForm.getRecordId()));
                    }

                    // Only an explicit FALSE from the transaction hook rolls back. No hook points,
                    // or a hook returning null, means commit.
                    if (commitOK != null && !commitOK) {
                        db.rollback();
                    } else {
                        db.commit();
                        if (dac.isLocked()) {
                            try {
                                // The document lock is released only after the commit succeeds.
                                // Failing to release it is logged and not rethrown, so the
                                // committed delete stands.
                                BinderDAO.docUnLock(binder, Arrays.asList(data), account);
                            } catch (Exception e) {
                                log.error(String.format("Failed to unlock document.(recordId:%d)", data.getRecordId()), e);
                            }
                        }

                        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result,
                                AuditBean.OperationResult.OK, "BRD");
                        if (hookPoints != null) {
                            hookPoints.brdDocumentAction_afterDoDelete(request, response,
                                    actionForm, actionMessages, binder, new Long(actionForm.getRecordId()));
                        }
                        // hp is never null here: the guard above is the same one that created hp
                        // at the last check and fed its beforeDelete result into beforeHookOK.
                        hp.afterDelete(data, "genericValidationErrors");

                        ButtonBar bar = new ButtonBar(ButtonBar.InterfaceKey.DOC_DODELETE);
                        customizeButtonsForDocumentAction(ButtonBar.InterfaceKey.DOC_DODELETE,
                                request, response, account, binder.getId(), data, bar);
                        request.setAttribute("buttonBar", bar);
                    }

                } catch (Exception e) {
                    // Any failure inside the transaction rolls back and is rethrown.
                    // ActionErrorException is caught by the outer handler and redisplays the
                    // delete screen; other exceptions leave the action.
                    if (db != null) db.rollback();
                    throw e;
                } finally {
                    lock.recordUnLock();
                    if (db != null) db.close();
                }

                // This flag is set whether the hook caused a commit or a rollback, as long as the
                // delete block was entered.
                request.setAttribute("DIRTY_FLAG", true);

                // 削除時自動通知
                try{
                    // Automatic notification failures are only logged, so the delete result is
                    // unaffected. The manual notification lookup below is not guarded and
                    // propagates its failures.
                    List<BinderNotify> autoNotifyList = notifyService.getAllAvailableNotify(db, binder, account, session,
                            "delete", true, data, null);
                    for(BinderNotify notify: autoNotifyList){
                        BinderEventNotify.sendEvent(notify.getId(), binder, data, account, false);
                    }
                }catch(Exception e){
                    log.error(null, e);
                }

                // 削除時手動通知
                List<BinderNotify> manualNotifyList = notifyService.getAllAvailableNotify(db, binder, account, session,
                        "delete", false, data, null);
                List<String> manualNotifyIdList = (List<String>)CollectionUtils.collect(manualNotifyList,
                        new Transformer() {


                    @Override
                    public Object transform(Object input) {
                        return ((BinderNotify)input).getId();
                    }
                });

                // The id list only decides whether manual notifications exist. The attribute
                // carries just the notification type fragment, not the ids.
                if (!manualNotifyIdList.isEmpty()) {
                    String notifyParams = "&notifyType=delete";
                    request.setAttribute("notifyIds", notifyParams);
                }

            }

            lock.recordUnLock();
            // A hook veto redisplays the delete screen with a genericValidationErrors list
            // guaranteed to be present, even if empty. A binder lock error also redisplays it.
            // Only a completed attempt forwards to doDelete.
            if (!beforeHookOK) {
                List <ActionErrorException> genericValidationErrors =
                    (List <ActionErrorException>)request.getAttribute("genericValidationErrors");
                if (genericValidationErrors == null) genericValidationErrors = new ArrayList <ActionErrorException>();
                request.setAttribute("genericValidationErrors", genericValidationErrors);
                return delete(mapping, _actionForm, request, response);
            } else if (binderLockErr) {
                return delete(mapping, _actionForm, request, response);
            } else {
                return mapping.findForward("doDelete");
            }

        } catch (ActionErrorException e) {
            request.setAttribute("deleteFailedException", e);
            // On failure the confirmation part is hidden so the redisplayed delete screen shows
            // the error rather than asking again.
            actionForm.getParts().setVisible("confirmDelete", false);
            return delete(mapping, _actionForm, request, response);
        }
    }

    /**
     * 文章表示
     */
    public ActionForward view(ActionMapping mapping, ActionForm _actionForm,
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Plain view forwards to "view"; loadDoc and updateComment render the same data but
        // forward to "load" and "commentArea".
        return view(mapping, _actionForm, request, response, new ActionMessages());
    }

    /**
     * Load メソッド
     */
    public ActionForward loadDoc(ActionMapping mapping, ActionForm _actionForm,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        return _view(mapping, _actionForm, request, response, new ActionMessages(), "load");
    }

    /**
     * Comment Load メソッド
     */
    public ActionForward updateComment(ActionMapping mapping, ActionForm _actionForm,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        return _view(mapping, _actionForm, request, response, new ActionMessages(), "commentArea");
    }

    public ActionForward loadErrorDoc(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request, HttpServletResponse response)
    throws Exception{
        ActionMessages actionMessages = new ActionMessages();
        // This only reports that no document exists and forwards to the tree error page, without
        // loading anything.
        actionMessages.add("errorMessage", new ActionMessage("Document.message.noDocument"));
        saveMessages(request, actionMessages);
        return mapping.findForward("treeError");
    }

    public ActionForward view(ActionMapping mapping, ActionForm _actionForm,
            HttpServletRequest request, HttpServletResponse response,
            ActionMessages actionMessages) throws Exception {
        return _view(mapping, _actionForm, request, response,
                actionMessages, "view");
    }

    /* Load, Comment用のメソッド */
    private ActionForward _view(ActionMapping mapping, ActionForm _actionForm,
            HttpServletRequest request, HttpServletResponse response, ActionMessages actionMessages,
            String forwardKey) throws BinderException, Exception {
        Account account = SessionValidator.getRequestAccount();

        Session session = SessionValidator.getRequestSession();

        DocumentForm actionForm = (DocumentForm) _actionForm;
        request.setAttribute("resetWindowTitle", true);

        request.setAttribute("displayView", FormBlock.DisplayView.DETAIL.toString());

        DAProf prof = DAProf.startLastProfChild(SessionValidator.getRequestContext()
                , String.format("DocumentAction#_view binderID = %d", actionForm.getBinderId()));
        DAProf child = null;

        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation,
                "docView", "BRD");
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective,
                String.valueOf(actionForm.getBinderId()), "BRD");
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.target,
                String.valueOf(actionForm.getRecordId()), "BRD");

        Binder binder = getBinder(actionForm, request, account);

        //linkageList
        BinderAuthorityChecker binderAuthorityChecker = binder.getAuthorityChecker(account);
        LinkageUtils.setLinkageListToRequst(request, binder);
        long recordId = actionForm.getRecordId();

        // Record ids of zero or below are rejected before any hook runs or data is loaded.
        if(recordId <=0){
            throw new ActionErrorException("Document.message.noDocument", "BRD");
        }

        BinderHookPoints hookPoints = BRD.getInstance().getHookPoints(binder);
        if (hookPoints != null) {
            Boolean hookResult = hookPoints.brdDocumentAction_beforeView(request, response,
                    actionForm, actionMessages, binder);
            // Only an explicit FALSE stops the view. Returning a null forward tells Struts to do
            // no forwarding, so the hook is left to produce the response.
            if (hookResult != null && !hookResult) {
                DAProf.finishProf(prof);
                return null;
            }
        }

        // A POST view first applies the viewing update for this record before the data is loaded.
        if ("POST".equalsIgnoreCase(request.getMethod())) {
            viewingUpdate(account, binder, request, actionForm.getRecordId(), actionMessages);
        }

        SmartCabinet cabinet = binder.getSmartCabinet();
        SmartForm smartForm = cabinet.getForm();
        request.setAttribute("smartForm", smartForm);

        // A deleted document can be shown when the form marks it as deleted and the recycle bin is
        // enabled. Otherwise both form-setting edit authority and the showDeleted flag are
        // required.
        boolean canDisplayDeleted =
            (actionForm.isDeletedDocument() && MetaBlockUtil.isEnableRecycleBin(smartForm.findMetaBlock())) ?
            true : binderAuthorityChecker.isSettingFormEditable() & actionForm.isShowDeleted();

        try {
            setDataToRequest(actionForm, request, response, null, true, canDisplayDeleted);
        } catch (ActionErrorException e) {
            DAProf.finishProf(prof);
            return viewError(mapping, _actionForm, request, response, e);
        }
        DataRecord data = (DataRecord) request.getAttribute("formData");
        // The deleted flag is only ever set to true here, never cleared.
        if (data.isDeleted()) actionForm.setDeletedDocument(true);

        DocumentAuthorityChecker authorityChecker = getDocumentAuthorityChecker(request, binder, data, account);
        // A null checker is treated as allowing the view.
        if (authorityChecker != null && !authorityChecker.isViewable()) {
            ActionErrorException e = new ActionErrorException("Error.message.accessDenied", "BRD");
            DAProf.finishProf(prof);
            return viewError(mapping, _actionForm, request, response, e);
        }

        if ("view".equals(actionForm.getFunc())) {
            BinderService.singleton.checkBinderLock(request, binder, account);
        }

        actionForm.setScrollPosition(0);

        SmartForm form = (SmartForm) request.getAttribute("smartForm");

        // メタブロックのオプションより処理を行う。
        boolean enableDownloadItemAttachFile 
        = MetaBlockUtil.isEnableDownloadItemAttachFiles(smartForm.findMetaBlock()); 
        // レイアウトＪＳＰに利用する値を設定
        if(request.getParameter("doPrint") == null){
            request.setAttribute("enableDownloadItemAttachFile", enableDownloadItemAttachFile);
        } else {
            request.setAttribute("enableDownloadItemAttachFile", false);
        }
        
        request.setAttribute("enableComment",
                new Boolean(BinderService.singleton.canAcceptComment(form)));
        // コメント位置情報取得
        String commentPosition = BinderService.singleton.getMetaBlock(smartForm).getProperty("commentPosition");
        // When the meta block has no commentPosition property, "1" is used.
        commentPosition = commentPosition != null? commentPosition: "1";
        request.setAttribute("commentPosition", commentPosition);
        
        request.setAttribute("commentItem",
                BinderService.singleton.findCommentItem(form));

        setButton(mapping, actionForm, request, response, actionMessages,
                form, binder, account);
        // 文章単独エクスポートボタン
        List<DocExportDefinitionGetter> getters =
            ExtensionPoints.getExtensionPoints().getInstances(DocExportDefinitionGetter.class, null);
        List<DocExportDefinitionButton> btnList =
            getters.get(0).getAllAvailableDocExportDefinitionButtons(binder);
        if (btnList != null && btnList.size() > 0) {
            request.setAttribute("docExportDefinitionButtons", btnList);
            request.setAttribute("currentPage", "detail");
        }

        Configuration systemDefault = Application.getHibikiApplication().getSystemDefault();
        // Because the default is true, the notify button is hidden for users without edit
        // authority unless the setting is turned off.
        if (systemDefault.getBoolean(
                "brd.doc-view.notify-button.require-update-authority", Boolean.TRUE)) {
            if (!authorityChecker.isEditable()) {
                actionForm.getParts().setVisible("notifyButton", Boolean.FALSE);
            }
        }

        String fileFolderInlineOption = systemDefault.getString("hibiki.brd.filefolder-item.documentview.open-in-browser");
        if (fileFolderInlineOption != null) {
            request.setAttribute("fileFolderInlineOption", fileFolderInlineOption);
        }

        if (setHierachyInfoToRequest(request, session, cabinet.getForm())) {
            HierarchyInfo hInfo =  (HierarchyInfo)request.getAttribute("hierarchyInfo");
            if (binderService.docChildCreateable(session, binder, hInfo, data, account)) {
                request.setAttribute("docChildCreateable", true);
            }
        }

        // The session keeps the current node as a string id.
        session.setAttribute("currentNodeId",
                String.valueOf(actionForm.getRecordId()));

        String treeSearch = request.getParameter("tree_search");
        if (treeSearch != null) {
            actionForm.setCurrentTreePath(treeSearch);
        } else {
            // Without a tree_search parameter the path is the record alone; for example, record 42
            // gives "/42".
            actionForm.setCurrentTreePath("/" + actionForm.getRecordId());
        }

        DatabaseSession db = null;

        // 手動通知対象の通知先が存在する場合のみボタンを表示する
        List<String> manualNotifyIdList = new ArrayList<String>();
        // A failure here is logged and the view continues with an empty manual list, so the notify
        // parameters are simply omitted.
        try {
            db = Application.getHibikiApplication().getDatabaseSession();
            List<BinderNotify> manualNotifyList = notifyService.getAllAvailableNotifyWithoutUseBefore(
                    db, binder, account, session,
                    "update",
                    false, // 自動実行は除く
                    null,
                    data);
            manualNotifyIdList = (List<String>)CollectionUtils.collect(manualNotifyList,
                    new Transformer() {


                        @Override
                        public Object transform(Object input) {
                            return ((BinderNotify)input).getId();
                        }
                    });
            APIDocument apiDoc = new LinkDocument(binder.getId(), data.getRecordId());
            setDocumentHierarchyInfotoRequest(request, db, smartForm, apiDoc);


        } catch (Exception e) {
            DAProf.finishProf(prof);
            log.error("failed to load available notify", e);
        } finally {
            if (db != null) db.close();
        }

        if (!manualNotifyIdList.isEmpty()) {
            String notifyParams = "&notifyType=update";
            request.setAttribute("notifyIds", notifyParams);
        }
        request.setAttribute("notifyType", "update");

        // Arriving from checkout releases the document lock, but only when the document is locked
        // and the user may both unlock and edit it.
        if (actionForm.getFromCheckout() && authorityChecker.isLocked()
                && authorityChecker.isUnLockable() && authorityChecker.isEditable()) {
            BinderDAO.docUnLock(binder, Arrays.asList(data), account);
        }

        setDisplayToolToRequest(request, binder);

        saveMessages(request, actionMessages);
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result,
                AuditBean.OperationResult.OK, "BRD");
        // A fresh transaction id is issued on every view. doDelete reads a transaction id back
        // from the request parameters to build its lock and its ticket key.
        actionForm.setTransactionId(SetToSessionHandler.issueTransactionId());
        request.setAttribute("transactionId", actionForm.getTransactionId());

        DocumentActionHookPointsWrapper hp = new DocumentActionHookPointsWrapper(request,
                response, account, binder);
        hp.beforeView(data, "genericValidationErrors");

        ButtonBar bar = new ButtonBar(ButtonBar.InterfaceKey.DOC_VIEW);
        customizeButtonsForDocumentAction(ButtonBar.InterfaceKey.DOC_VIEW,
                request, response, account, binder.getId(), data, bar);
        request.setAttribute("buttonBar", bar);

        setItemStyleToRequest(request, null, cabinet, session, data, account,
                new ArrayList<String>(form.getItemMap().keySet()));

        request.setAttribute("fileFolderUtil", new FileFolderUtil());

        // 既読ユーザの一覧・未読ユーザの一覧取得
        setReadingStatus(request, binder, data, account);        
        // いいねユーザの一覧取得
        setDocumentLikeList(request, binder, data, account);
        // 削除文章の場合は既読一覧は表示しない
        if (actionForm.isDeletedDocument()) {
        	// Reading status is computed first and then cleared for deleted documents, so it is
        	// not displayed for them.
        	request.setAttribute("readingStatus", null);
        }
        DAProf.finishProf(prof);

        // This runs after profiling has finished, so its time is not included in the profile.
        setItemControlBlockListMapToRequest(request, null, cabinet, session, data, account);

        return mapping.findForward(forwardKey);
    }

}
