package jp.co.fenritia.insuite.brd.action;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.audit.AuditBean;
import jp.co.fenritia.hibiki.audit.AuditConfig;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.hibiki.smartdb.api.APIDocument;
import jp.co.fenritia.hibiki.smartdb.api.ButtonBar;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerAPIDocument;
import jp.co.fenritia.hibiki.smartdb.api.service.DocumentActionHookPointsWrapper;
import jp.co.fenritia.hibiki.smartdb.linkage.impl.LinkageUtils;
import jp.co.fenritia.hibiki.smartdb.lookfeel.DocumentDisplayTool;
import jp.co.fenritia.hibiki.smartdb.lookfeel.MetaBlockUtil;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.BinderHookPoints;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.DocumentAuthorityChecker;
import jp.co.fenritia.insuite.brd.form.DocumentForm;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.brd.service.LockDocument;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.SmartFormException;
import jp.co.fenritia.insuite.smartcab.action.SetToSessionHandler;
import jp.co.fenritia.insuite.smartcab.impl.SimpleLayoutBlock;
import jp.co.fenritia.insuite.smartcab.impl.SmartFormImpl;
import jp.co.fenritia.insuite.system.Application;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

/**
 * 伝票に対する各種操作のクラスです。
 */
public class DocumentAction extends _BRDDispatchAction {

    /**
     * 伝票の編集をします。
     * 
     * @param mapping
     *            Strutsマップ
     * @param _actionForm
     *            action form
     * @param request
     *            HttpServletRequest object
     * @param response
     *            HttpServletResponse object
     * @return ActionForward Struts Action Forwad class
     * @throws Exception
     *             すべての例外を外部に返す
     */
    public ActionForward update(ActionMapping mapping, ActionForm _actionForm,
    		HttpServletRequest request, HttpServletResponse response,
            ActionMessages actionMessages)
        throws Exception {

        Account account = SessionValidator.getRequestAccount();
        Session session = SessionValidator.getRequestSession();
        
        // get data from form
        DocumentForm actionForm = (DocumentForm) _actionForm;
        request.setAttribute("resetWindowTitle", true);
        request.setAttribute("displayView", FormBlock.DisplayView.EDIT.toString());

        DataRecord dataRecord = null;
        String method = request.getMethod().toUpperCase();
        // Audit fields are set only when the edit screen is opened by GET with func "update"; POST
        // re-displays and forwards from other actions do not log a docEdit operation here.
        if ("GET".equals(method) && "update".equals(actionForm.getFunc())) {
            // Doc編集ボタンで開いた場合は監査ログ吐き出し
            AuditUtil.setAuditValueToRequest(
                request,
                AuditConfig.AuditField.operation,
                "docEdit",
                "BRD");
            AuditUtil.setAuditValueToRequest(
                request,
                AuditConfig.AuditField.objective,
                String.valueOf(actionForm.getBinderId()),
                "BRD");
            AuditUtil.setAuditValueToRequest(
                request,
                AuditConfig.AuditField.target,
                String.valueOf(actionForm.getRecordId()),
                "BRD");
            request.setAttribute("func", actionForm.getFunc());
        }

        // Binder情報を取得
        Binder binder = this.getBinder(actionForm, request, account);
	    
        SmartCabinet cabinet = null;

        // binderが編集作業中か判定
        BinderService.singleton.checkBinderLock(request, binder, account);

        // add linkage list as request attribute
        LinkageUtils.setLinkageListToRequst(request, binder);

        // イベントハンドラを呼び出す
        BinderHookPoints hookPoints = BRD.getInstance().getHookPoints(binder);
        if (hookPoints != null) {
            Boolean hookResult = hookPoints.brdDocumentAction_beforeUpdate(
                    request, response, actionForm, actionMessages, binder);
            // Only an explicit Boolean.FALSE from the hook stops processing, and then no forward
            // is returned. A null result or TRUE continues normally.
            if (hookResult != null && hookResult.booleanValue() == false) {
                return null;
            }
        }

        // 登録時にエラーが発生した場合の処理
        Boolean useGetMethod = 
                (Boolean)request.getAttribute("fromCheckout");
        // Absent attribute parses as false. If the attribute is set, it must be a String or the
        // cast fails.
        boolean fromSkip = Boolean.parseBoolean(
            (String)request.getAttribute("fromSkip"));
        // This branch re-displays a POST that failed on save: not a set-default request, not GET,
        // not from checkout and not from skip. Every other case goes to the else branch and
        // restores the full document.
        if (!actionForm.getSetDefault() && !"GET".equals(method)
                && (useGetMethod == null || !useGetMethod) && !fromSkip) {
            // エラーページとして呼び出された場合
            if ("POST".equals(method)) {

                // cabinetとdataRecord取得
                cabinet = binder.getSmartCabinet();
                request.setAttribute("smartForm", cabinet.getForm());
                
                // A record already placed on the request under "formData" is reused, so the posted
                // values are parsed only once.
                dataRecord = (DataRecord) request.getAttribute("formData");
                if (dataRecord == null) {
                    this.setDataToRequest(actionForm, request, response, null, false);
                    dataRecord = this.parseHttpParameters(
                        account, binder, request , actionForm.getRecordId(), false);
                    request.setAttribute("formData", dataRecord);
                }
                
                // DataRecordの検証処理(値は合っているか＝例外発生しないか)
                if (!dataRecord.isValid()) {
                    Exception validationException = dataRecord
                        .getValidationException();
                    if (validationException instanceof SmartFormException) {
                        SmartFormException smartFormException = (SmartFormException) validationException;
                        cabinet
                            .getManager()
                            .convertSmartFormException(
                                cabinet,
                                actionMessages,
                                smartFormException);
                        // 入力エラーアイテムの処理
                        checkItemInputError(dataRecord, smartFormException, request);

                        // Only an entry under 9002 that is an ActionErrorException is added to the
                        // generic validation errors. Any other value is ignored.
                        Exception titleError = (Exception) smartFormException
                            .get(9002);
                        if (titleError instanceof ActionErrorException) {
                            addGenericValidationError(request,
                                    (ActionErrorException) titleError);
                        }
                    }
                }
                DocumentActionHookPointsWrapper hp = 
                    new DocumentActionHookPointsWrapper(
                        request, response, account, binder);
                // Hooks refresh the record here rather than load it, so the posted input is kept.
                hp.refreshData(
                    dataRecord, "genericValidationErrors");
            }
        } else {
            // 初回オープン時や、保存じゃない場合の元画面に戻る時は、全部データを復元する
            
            String transactionId = SetToSessionHandler.issueTransactionId();
            SetToSessionHandler eventHandler = new SetToSessionHandler(transactionId);

            cabinet = binder.getSmartCabinet();
            SmartForm smartForm = (cabinet != null) ? cabinet.getForm() : null;
            // The return value is not used. The record is read back from "formData" after
            // setDataToRequest.
            this.parseHttpParameters(
                account, binder, request , actionForm.getRecordId(), true);
            try {
                this.setDataToRequest(
                    actionForm, request, response, eventHandler, false);
            } catch (ActionErrorException e) {
                // A failure while loading goes to the error page before any lock is created.
                return error(mapping, _actionForm, request, response, e);
            }
            dataRecord = (DataRecord) request.getAttribute("formData");
            
            // set lock
            LockDocument lock = new LockDocument(request, eventHandler.getTransactionId());
            lock.setDocTimeStamp(dataRecord);
            
            // 項目の値をログに記録
            LogItemValuesUtil.logItemValues(dataRecord, binder, account, "update");

            DocumentActionHookPointsWrapper hp = 
                new DocumentActionHookPointsWrapper(
                    request, response, account, binder);
            hp.loadData(dataRecord, "genericValidationErrors");
            // The session copy is rewritten only when a hook point may have changed the record in
            // loadData.
            if (hp.existJarHookPoint() ||
                    hp.existSimpleHookPoint("loadData"))
                updateSessionData(actionForm, (SmartForm)request.getAttribute("smartForm"), dataRecord);
        }
    
        // 更新権限を持ってるか？
        DataRecord data = (DataRecord) request.getAttribute("formData");
        
        DocumentAuthorityChecker authorityChecker = getDocumentAuthorityChecker(
                    request, binder, data, account);

        if (!authorityChecker.isEditable()) {
            ActionErrorException e;
            if (authorityChecker.isLocked()) {
                e = new ActionErrorException(
                    "Document.lock.err.locked.edit", "BRD",
                    new Object[] {Long.valueOf(data.getRecordId()),
                                  authorityChecker.getLockAccount().getName()
                    });
                AuditUtil.setAuditValueToRequest(request,
                        AuditConfig.AuditField.exception, e, "BRD");
            } else {
                e = new ActionErrorException(
                    "Error.message.accessDenied", "BRD");
                AuditUtil.setAuditValueToRequest(request,
                        AuditConfig.AuditField.exception, e, "BRD");
            }

            // When forwarded from doUpdate, the denial is still written to the audit exception
            // field, but the page is rendered instead of the error page.
            if (request.getAttribute("fromDoUpdate") == null) {
                // doUpdate()にforwardしてきた場合はエラーにしない
                return error(mapping, _actionForm, request, response, e);
            }
        }

        SmartForm smartForm = (SmartForm) request.getAttribute("smartForm");
        request.setAttribute("document_checker", authorityChecker);

        // ファイルフォルダ項目のファイルダウンロード機能を有効にするか設定
        boolean enableDownloadItemAttachFile = 
            MetaBlockUtil.isEnableDownloadItemAttachFiles(smartForm.findMetaBlock());
        request.setAttribute("enableDownloadItemAttachFile", 
            Boolean.valueOf(enableDownloadItemAttachFile));

        // 階層情報をrequestに設定
        if (setHierachyInfoToRequest(request, null, smartForm)) {
            APIDocument apiDoc = new ServerAPIDocument(
                SmartdbAPI.getServerSmartdbAPI().getDocumentManager(),
                binder, data);
            setDocumentHierarchyInfotoRequest(
                request, null, smartForm, apiDoc);
        }

        // コメントを表示するか否か
        request.setAttribute("enableComment", new Boolean(
            BinderService.singleton.canAcceptComment(smartForm)));

        // コメント欄表示位置の設定
        request.setAttribute("commentPosition", BinderService.singleton
            .getMetaBlock(smartForm).getProperty("commentPosition"));      

        // コメントを接続する項目
        request.setAttribute("commentItem", 
            BinderService.singleton.findCommentItem(smartForm));

        // 「編集」ボタン表示位置の設定
        request.setAttribute("editButtonPosition", BinderService.singleton
            .getEditButtonPosition(smartForm));

        // 編集可能なブロックが無い場合、登録/編集ボタン群を非表示にする
        boolean hasEditableBlock = false;
        List<Integer> displayItemIds = new ArrayList<Integer>();
        List<Integer> displayImageItemIds = new ArrayList<Integer>();
        // The cabinet comes from the "binder" request attribute, not from the local binder.
        SmartCabinet sc = ((Binder) request.getAttribute("binder"))
            .getSmartCabinet();
        // Only SimpleLayoutBlock instances are examined.
        for(FormBlock blck : smartForm.getBlockList().getList()) {
            if (blck instanceof SimpleLayoutBlock) {
                boolean canEdit = blck.canEditIt(account, sc, data);
                // Editability is accumulated before the visibility checks, so an editable block
                // that is invisible or not displayable still counts toward hasEditableBlock.
                hasEditableBlock = hasEditableBlock || canEdit;
                //非表示ブロックか表示権限無いは処理しない
                if (blck.isInvisibleBlock()) {
                    continue;
                }
                if (!blck.canDisplayIt(account, sc, data)) {
                    continue;
                }
                //編集不可な品目IDを記録
                if (!canEdit) {
                    for (FormItem item : blck.getFormItems()) {
                        displayItemIds.add(item.getId());
                    }
                } else {
                    //リアルタイム・フィルター用処理
                    for (FormItem item : blck.getFormItems()) {
                        if ("DesignImage".equals(item.getTypeDescriptor()) 
                            || "Image".equals(item.getTypeDescriptor())) {
                            displayImageItemIds.add(item.getId());
                        }
                    }
            }
        }
        }
        
        //リアルタイム・フィルター用処理（セッションに表示品目を保存）
        if (((SmartFormImpl)smartForm).isUseableExecuteRealtimeFilter()) {
            // The key is the prefix followed by the binder id and then the record id. For example,
            // binder 12 and record 5 give "displayImageItemIds125".
            session.setAttribute("displayImageItemIds" + binder.getId() + actionForm
                .getRecordId(), displayImageItemIds);
        }

        //表示のみ可能な品目ID存在の場合、品目style制御情報をrequestに設定
        if (!displayItemIds.isEmpty()) {
            // Style info is set only when at least one display-only item exists.
            setItemStyleToRequest(request, null, sc, session, data, account, displayItemIds);
        }

        // 編集可能なブロックが無い場合にエラーとするか
        boolean showError = false;
        if (request.getAttribute("show-error-when-no-editable-block") != null) {
            // If this attribute is set, it must be a Boolean.
            showError = ((Boolean) request.getAttribute(
                "show-error-when-no-editable-block")).booleanValue();
        }
        // Thrown rather than routed through error(), so the exception leaves this method.
        if (showError && !hasEditableBlock) {
            // 編集可能なブロックが無い場合、エラーが発生します。
            ActionErrorException e = new ActionErrorException(
                "Error.message.accessDenied", "BRD");
            throw e;
        }

        // 「編集可能なブロックが無い場合に編集ボタンを表示する」の場合、常に登録/編集ボタン群を表示する
        boolean showEditButtons = false;
        // A request attribute overrides the system default. If reading the default fails, the
        // buttons stay hidden.
        if (request.getAttribute("showEditButtons") != null) {
            showEditButtons = ((Boolean) request
                    .getAttribute("showEditButtons")).booleanValue();
        } else {
            try {
                // デフォルトの場合、登録/編集ボタン群を非表示にする
                showEditButtons = Application.getHibikiApplication()
                    .getSystemDefault()
                    .getBoolean("brd.document.update.show-edit-buttons-when-no-editable-block", false);
            } catch (Exception e) {
                // do nothing.
            }
        }
        // Both buttons are hidden only when nothing is editable and showing them was not
        // requested.
        if (!showEditButtons && !hasEditableBlock) {
            actionForm.getParts().setVisible("registButton", false);
            actionForm.getParts().setVisible("recalcButton", false);
        }

        // 再計算が許可されていない場合、再計算ボタンを非表示にする
        DocumentDisplayTool displayTool = new DocumentDisplayTool(binder);
        // This check is independent of the one above. The recalc button is hidden if either rule
        // applies.
        if (!displayTool.isDisplayRecalcButton()) {
            actionForm.getParts().setVisible("recalcButton", false);
        }

        // ファイルフォルダ項目のブラウザ表示設定を取得する
        String fileFolderInlineOption = Application
            .getHibikiApplication()
            .getSystemDefault()
            .getString(
                "hibiki.brd.filefolder-item.documentview.open-in-browser");
        // With no system setting, the attribute is left unset.
        if (fileFolderInlineOption != null)
            request.setAttribute("fileFolderInlineOption",
                fileFolderInlineOption);

        // 表示ツールをrequestに設定
        setDisplayToolToRequest(request, binder);

        // A successful result is audited only for GET requests.
        if ("GET".equals(method)) {
            // 操作結果が正常｢success｣を設定する
            AuditUtil.setAuditValueToRequest(
                request,
                AuditConfig.AuditField.result,
                AuditBean.OperationResult.OK,
                "BRD");
        }

        this.saveMessages(request, actionMessages);
        
        ButtonBar bar = new ButtonBar(ButtonBar.InterfaceKey.DOC_UPDATE);
        customizeButtonsForDocumentAction(
            ButtonBar.InterfaceKey.DOC_UPDATE, request, response, account, binder.getId(), data, bar);
        request.setAttribute("buttonBar", bar);
        // Overwrites any func set earlier, so the view always sees "update".
        request.setAttribute("func", "update");
        // 品目拡張制御情報取得(ItemControl)
        this.setItemControlBlockListMapToRequest(request, null, cabinet, session, dataRecord, account);
        // 品目表示可能ブロックID情報をrequestに設定(品目拡張制御)
        this.getItemValueControlData(request, null, cabinet, session, dataRecord, account, 
            (Map<String, List<Integer>>) request.getAttribute("displayControlMap"));
        // 動的なメッセージ情報一覧をセッションにセットする
        this.setDyanMessageToSession(dataRecord, binder, actionForm, session, request);

        return mapping.findForward("update");
    }

    public ActionForward doUpdate(ActionMapping mapping, ActionForm actionForm,
            HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        
        // Starts with an empty ActionMessages.
        return doUpdate(mapping, actionForm, request, response, new ActionMessages());
    }
    
    protected DocumentAuthorityChecker getDocumentAuthorityChecker(
            HttpServletRequest request,
            Binder binder, DataRecord dataRecord, Account viewer)
            throws BinderException {
        // The checker is resolved for the viewer first and then narrowed to this record.
        return binder.getAuthorityChecker(viewer)
                .getDocumentAuthorityChecker(dataRecord);
    }
}
