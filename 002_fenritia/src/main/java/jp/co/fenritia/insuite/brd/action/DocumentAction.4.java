package jp.co.fenritia.insuite.brd.action;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.audit.AuditBean;
import jp.co.fenritia.hibiki.audit.AuditConfig;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.hibiki.smartcab.helper.FileFolderUtil;
import jp.co.fenritia.hibiki.smartdb.api.APIDocument;
import jp.co.fenritia.hibiki.smartdb.api.ButtonBar;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerAPIDocument;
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
import jp.co.fenritia.insuite.brd.binder.BinderEventNotify;
import jp.co.fenritia.insuite.brd.binder.BinderNotify;
import jp.co.fenritia.insuite.brd.binder.DocumentAuthorityChecker;
import jp.co.fenritia.insuite.brd.form.DocumentForm;
import jp.co.fenritia.insuite.brd.service.BinderNotifyService;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.brd.service.LockDocument;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.action.SetToSessionHandler;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordImpl;
import jp.co.fenritia.insuite.smartcab.impl.HierarchyDataRecord;
import jp.co.fenritia.insuite.smartcab.impl.ReferenceUtil;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.plugin.ExtensionPoints;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.utils.DAProf;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

/**
 * Struts dispatch action that saves an edited binder document and prepares the receipt or edit
 * screen.
 */
public class DocumentAction extends _BRDDispatchAction {
	private static Log log = LogFactory.getLog(DocumentAction.class);

    private final BinderService binderService = BinderService.singleton;
    private final BinderNotifyService notifyService = BinderNotifyService.getInstance();

    /**
     * Returns null when an action button handled the response, the "doUpdate" forward after a
     * successful save, and otherwise the redisplay from update() with lock, conflict or save
     * errors attached.
     */
    public ActionForward doUpdate(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request, HttpServletResponse response, ActionMessages actionMessages) throws Exception {
		Account account = SessionValidator.getAccount(request);
		boolean conflictError = false;
		DocumentForm actionForm = (DocumentForm) _actionForm;

		request.setAttribute("resetWindowTitle", true);

        DAProf prof = DAProf.startLastProfChild(
                SessionValidator.getRequestContext(),
                String.format("DocumentAction#doUpdate(%d, %d)",
                        actionForm.getBinderId(), actionForm.getRecordId()));
        DAProf child = null;

        // 監査ログ: 操作, 対象バインダ, 対象ドキュメント
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation,
                "docUpdate", "BRD");
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective,
                String.valueOf(actionForm.getBinderId()), "BRD");
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.target,
                String.valueOf(actionForm.getRecordId()), "BRD");

        // HTTPリクエストのパラメータからフォームデータの設定
        setDataToRequest(actionForm, request, response, null, false);

        // Relies on a "binder" request attribute being present after setDataToRequest; there is no
        // null check.
        Binder binder = (Binder) request.getAttribute("binder");
		LinkageUtils.setLinkageListToRequst(request, binder);
        SmartCabinet cabinet = binder.getSmartCabinet();
        Session session = SessionValidator.getRequestSession();

        // When an action button parameter is handled, the response is already complete, so null is
        // returned and Struts forwards nowhere. Both profiles must be closed on this path too.
        child = DAProf.startProfChild(prof, "forwardToActionButton");
        // リクエストパラメータで処理呼び分け
        if (forwardToActionButton(actionForm, cabinet, binder, request, response)) {
        	DAProf.finishProf(child);
        	DAProf.finishProf(prof);
            return null;
        }
        DAProf.finishProf(child);

        ActionErrorException lockedErr = null;
        Exception failedToSaveException = null;

		// Only POST saves; any other method goes straight to the redisplay.
		if ("POST".equals(request.getMethod().toUpperCase())) {
			request.setAttribute("func", actionForm.getFunc());
            request.setAttribute("transactionId", actionForm.getTransactionId());
            LogItemValuesUtil.logItemValues(request, binder, actionForm.getRecordId(), account,
                    "doUpdate_1");

			DataRecordImpl dataRecord;
            // Both flags are set only while the request parameters are parsed and are cleared in
            // finally, so they never stay set if parsing throws.
            try {
            	ReferenceUtil.setDocumentDoUpdate();
            	ReferenceUtil.setNeedForceRecalItems();
				dataRecord = parseHttpParameters(account, binder, request, actionForm.getRecordId(), false, false);
			} finally {
				ReferenceUtil.clearDocumentDoUpdate();
				ReferenceUtil.clearNeedForceRecalItems();
			}

            // ログオプション/AUDIT_LOGS: 保存時の項目コントロールマップをログ出力用(一時リクエスト属性)に保存
            Map<String, List<?>> itemControlDataMap = getItemControlData(request, dataRecord, binder);
            LogItemValuesUtil.logHiddenBlocks(dataRecord, binder, account,
                    "doUpdate", itemControlDataMap);
            request.setAttribute("itemControlMap", itemControlDataMap);

            // アップロードファイルへの項目コントロール
            itemControlForDocumentUpload(cabinet, itemControlDataMap, dataRecord, binder);

            // フックポイント (before)
            Boolean beforeHookOK = Boolean.TRUE;

            BinderHookPoints hookPoints = BRD.getInstance().getHookPoints(binder);
            if (hookPoints != null) {
                beforeHookOK = hookPoints.brdDocumentAction_beforeDoUpdate(request, response, actionForm, actionMessages, binder, dataRecord);
                // A hook that returns null counts as approval.
                if (beforeHookOK == null) {
                    beforeHookOK = true;
                }
            }

            // Reuses a record cached in the request under a key built from the cabinet id (0 when
            // there is no cabinet) and the form record id. It is reloaded only when no record is
            // cached or when both its record id and DB id differ from the parsed record.
            DataRecord savedRecord = (DataRecordImpl) request.getAttribute(DataRecordImpl.getContextKey("savedRecord", cabinet == null ? 0 : cabinet.getId(), actionForm.getRecordId()));
            if (savedRecord == null ||
                    (savedRecord.getRecordId() != dataRecord.getRecordId() && savedRecord.getDbId() != dataRecord.getDbId())) {

                child = DAProf.startProfChild(prof, "load savedRecord");
                savedRecord = binder.getSmartCabinet().getDatabase().get(dataRecord.getRecordId(), account, null);
                DAProf.finishProf(child);
            }

            child = DAProf.startProfChild(prof, "getDocumentAuthorityChecker");
            // Authority and lock state are checked against the stored record, not the posted
            // values.
            DocumentAuthorityChecker dac = getDocumentAuthorityChecker(request, binder, savedRecord, account);
            DAProf.finishProf(child);

            child = DAProf.startProfChild(prof, "check isEditable");
            // A document that cannot be edited does not stop the method. lockedErr blocks the save
            // and is shown by the redisplay below.
            if (!dac.isEditable()) {
                // 編集不可
                if (dac.isLocked()) {
                    // 編集ロックがかかっている場合
                    lockedErr = new ActionErrorException("Document.lock.err.locked.edit", "BRD", new Object[]{dataRecord.getRecordId(), dac.getLockAccount().getName()});
                    AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.exception,
                    		lockedErr, "BRD");
                }
                else {
                    // 編集権限がない場合
                    lockedErr = new ActionErrorException("Error.message.accessDenied", "BRD");
                    AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.exception,
                    		lockedErr, "BRD");
                }
            }
            DAProf.finishProf(child);

            // ファイル添付アイテム内の各添付ファイルのダウンロードを許可するかどうかをリクエストスコープに格納しておく
            SmartForm smartForm = (SmartForm) request.getAttribute("smartForm");
            // Relies on a "smartForm" request attribute; it is used here before the save.
            boolean enableDownloadItemAttachFile = MetaBlockUtil.isEnableDownloadItemAttachFiles(smartForm.findMetaBlock());
            request.setAttribute("enableDownloadItemAttachFile", enableDownloadItemAttachFile);

            if (dataRecord != null) {

            	//---ドキュメントのロック取得
	            HttpFormParameters param = HttpFormParameters.create(request);
	            String transactionId = SetToSessionHandler.getParamTransactionId(param);
	            child = DAProf.startProfChild(prof, "lock.recordLock");
	            LockDocument lock = new LockDocument(request, transactionId);
	            // Locking runs unless the docLockSkip attribute is exactly Boolean.TRUE. If the
	            // lock cannot be taken, the exception leaves the method without saving or
	            // redisplaying.
	            if (request.getAttribute("docLockSkip") != Boolean.TRUE) {
                    if (!lock.recordLock(binder.getId(), dataRecord.getRecordId(), 60L)) {
                        throw new ActionErrorException("Document.message.recordLock", "BRD");
                    }
                    // The record changed since the form was loaded: release the lock at once and
                    // flag a conflict so the save is skipped and the conflict message is added
                    // after update().
                    if (!lock.checkLock(binder.getId(), dataRecord)) {
                    	// 排他エラー発生
                        lock.recordUnLock();
                    	conflictError = true;
                    }
	            }
                DAProf.finishProf(child);

                // 更新に使用する dataRecord にフォームのレコードIDを設定する。
                dataRecord.setRecordId(actionForm.getRecordId());
            	request.setAttribute("formData", dataRecord);

            	List<DocExportDefinitionGetter> getters = ExtensionPoints.getExtensionPoints().getInstances(DocExportDefinitionGetter.class, null);
            	// Assumes at least one DocExportDefinitionGetter extension is registered; an empty
            	// list makes get(0) throw.
            	List<DocExportDefinitionButton> btnList = getters.get(0).getAllAvailableDocExportDefinitionButtons(binder);
            	if (btnList != null && btnList.size() > 0) {
            		request.setAttribute("docExportDefinitionButtons", btnList);
            		request.setAttribute("currentPage", "edit_receipt");
            	}
            	actionForm.setScrollPosition(0);

                child = DAProf.startProfChild(prof, "checkBinderLock");
                boolean binderLockErr = !BinderService.singleton.checkBinderLock(request, binder, account);
                DAProf.finishProf(child);

                // フックポイント - BRD
                DocumentActionHookPointsWrapper hp = null;

                if (beforeHookOK && dataRecord.isValid() && !conflictError && !binderLockErr && lockedErr == null) {
                	hp = new DocumentActionHookPointsWrapper(request, response, account, binder);
                	child = DAProf.startProfChild(prof, "hp.beforeUpdate");
                	boolean resultOk = hp.beforeUpdate(dataRecord, savedRecord, "genericValidationErrors");
                	DAProf.finishProf(child);
                	if (!resultOk){
                		beforeHookOK = false;
                	}
                }

                // The condition repeats line 220 because hp.beforeUpdate can turn beforeHookOK
                // false; when it holds, hp is always non-null, which hp.afterUpdate relies on.
                if (beforeHookOK && dataRecord.isValid() && !conflictError && !binderLockErr && lockedErr == null) {
                    DatabaseSession db = null;

                	try {
                        child = DAProf.startProfChild(prof, "getDatabaseSession");
                	    db = Application.getHibikiApplication().getDatabaseSession();
                	    DAProf.finishProf(child);

                		// Update, action button and the transaction hook share one transaction, so
                		// a failure in any of them rolls back all three.
                		db.beginTransaction();

                		LogItemValuesUtil.logItemValues(dataRecord, binder, account,
                		        "doUpdate_2");

                		child = DAProf.startProfChild(prof, "getDatabase().update");
                		cabinet.getDatabase().update(db, dataRecord, account);
                		DAProf.finishProf(child);

                		// The action button is given the open session so its work commits or rolls
                		// back with the update.
                		doActionButton(actionForm.getActionButton(), cabinet, binder, dataRecord, request, response, db);

                		// フックポイント (トランザクション内) - BRD
                		if (hookPoints != null) {
                			hookPoints.brdDocumentAction_transactionForUpdate(request, response, actionForm, actionMessages, db, binder, dataRecord);
                		}

                		request.setAttribute("DIRTY_FLAG", true);

                	    // 取得した Connection を使って commit
                	    db.commit();
                	    AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result,
                	    		AuditBean.OperationResult.OK, "BRD");

                	    // フックポイント ( post commit ) - BRD
                	    if (hookPoints != null) {
                	        child = DAProf.startProfChild(prof, "brdDocumentAction_afterDoUpdate");
                	        hookPoints.brdDocumentAction_afterDoUpdate(request, response, actionForm,
                	                actionMessages, binder, dataRecord);
                	        DAProf.finishProf(child);
                	    }

                	    child = DAProf.startProfChild(prof, "hp.afterUpdate");
                	    hp.afterUpdate(dataRecord, savedRecord, "genericValidationErrors");
                	    DAProf.finishProf(child);

                	    // ボタンの制御: 保存完了画面用
                	    ButtonBar bar = new ButtonBar(ButtonBar.InterfaceKey.DOC_RECEIPT);
                	    child = DAProf.startProfChild(prof, "customizeButtonsForDocumentAction");
                	    customizeButtonsForDocumentAction(ButtonBar.InterfaceKey.DOC_RECEIPT,
                	        request, response,
                	        account, binder.getId(), dataRecord, bar);
                	    DAProf.finishProf(child);
                	    request.setAttribute("buttonBar", bar);

                	    // レコード更新時のみ自動実行の通知アクションを取得/実行する
                        child = DAProf.startProfChild(prof, "BinderEventNotify.sendEvent");
                        // Automatic notifications run only after commit. Their failures are logged
                        // and swallowed so a completed save still shows the receipt screen.
                        try {
                            List<BinderNotify> autoNotifyList = notifyService.getAllAvailableNotify(db, binder,
                                    account, session, "update", Boolean.TRUE, savedRecord, dataRecord);
                            for (BinderNotify notify : autoNotifyList) {
                                BinderEventNotify.sendEvent(notify.getId(), binder, dataRecord, account, false);
                            }
                        } catch (Exception e) {
                            log.error(null, e);
                        }
                        DAProf.finishProf(child);

                        // 手動実行の通知IDをリクエストに設定
                        child = DAProf.startProfChild(prof, "get manualNotifyIdList");
                        List<BinderNotify> manualNotifyList = notifyService.getAllAvailableNotify(db, binder, account,
                                session, "update", Boolean.FALSE, savedRecord, dataRecord);
                        // Builds the query suffix for manual notifications, e.g. ids "3" and "7"
                        // give "&notifyId=3&notifyId=7". An empty list gives an empty string and
                        // the attribute is not set.
                        List<String> manualNotifyIdList = (List<String>)CollectionUtils.collect(manualNotifyList, new Transformer(){
                            public Object transform(Object input) {
                                return ((BinderNotify)input).getId();
                            }
                        });
                        String notifyParams = StringUtils.join(manualNotifyIdList.iterator(), "&notifyId=");
                        if (StringUtils.isNotEmpty(notifyParams)) {
                            notifyParams = "&notifyId="+notifyParams;
                            request.setAttribute("notifyIds", notifyParams);
                        }
                        DAProf.finishProf(child);

                        request.setAttribute("buttonPosition", BinderService.singleton.getButtonPosition(smartForm));
                        saveMessages(request, actionMessages);
                        // Temporary upload files for this transaction are cleared only after a
                        // successful save.
                        if (!StringUtils.isEmpty(transactionId)) {
                            SetToSessionHandler.clearTemporaryFiles(transactionId);
                        }
                        setDisplayToolToRequest(request, binder);
                        setButton(mapping, actionForm, request, response, actionMessages, smartForm, binder, account);
                        if (setHierachyInfoToRequest(request, null, smartForm)) {
                            APIDocument apiDoc = new ServerAPIDocument(SmartdbAPI.getServerSmartdbAPI().getDocumentManager(), binder, dataRecord);
                            setDocumentHierarchyInfotoRequest(request, db, smartForm, apiDoc);
                        }

                        child = DAProf.startProfChild(prof, "setItemStyleToRequest");
                        setItemStyleToRequest(request, db, cabinet, session, dataRecord, account,
                                new ArrayList<>(smartForm.getItemMap().keySet()));
                        DAProf.finishProf(child);

                        request.setAttribute("displayView", FormBlock.DisplayView.EDIT_RECEIPT.toString());
                        if (setHierachyInfoToRequest(request, session, cabinet.getForm())) {
                            HierarchyInfo hInfo = (HierarchyInfo) request.getAttribute("hierarchyInfo");
                            if (binderService.docChildCreateable(session, binder, hInfo, dataRecord, account)) {
                                request.setAttribute("docChildCreateable", true);
                            }
                        }
                        request.setAttribute("fileFolderUtil", new FileFolderUtil());
                        String fileFolderInlineOption = Application.getHibikiApplication()
                                .getSystemDefault().getString("hibiki.brd.filefolder-item.documentview.open-in-browser");
                        if (fileFolderInlineOption != null) {
                            request.setAttribute("fileFolderInlineOption", fileFolderInlineOption);
                        }
                        setReadingStatus(request, binder, dataRecord, account);
                        setDocumentLikeList(request, binder, dataRecord, account);
                        DAProf.finishProf(prof);
                        setItemControlBlockListMapToRequest(request, null, cabinet, session, dataRecord, account);
                        return mapping.findForward("doUpdate");
                	} catch (Exception e) {
                	    db.rollback();
                	    log.info("failed to update document " + binder + " " + dataRecord.getRecordId(), e);
                	    failedToSaveException = e;
                	} finally {
                		lock.recordUnLock();
                		if (db != null) {
                			db.close();
                		}
                	}
                }
                // Reached when the save conditions fail or after a caught save failure, so the
                // lock is released on every path that leaves this block.
                lock.recordUnLock();
            }
        }

        if (lockedErr != null) {
            request.setAttribute("lockedError", lockedErr);
            request.setAttribute("fromDoUpdate", true);
        }

        // Hooks may already have filled this list through the "genericValidationErrors" attribute
        // name, so it is reused rather than replaced.
        @SuppressWarnings(value = "unchecked")
        List<ActionErrorException> genericValidationErrors = (List<ActionErrorException>) request.getAttribute("genericValidationErrors");
        if (genericValidationErrors == null) {
            genericValidationErrors = new ArrayList<ActionErrorException>();
        }

        // 画面表示のため update 処理を実行する。
        ActionForward f = update(mapping, actionForm, request, response, actionMessages);

        if (conflictError) {
            request.setAttribute("genericValidationErrors", genericValidationErrors);

            // 排他エラーも add しておく。
            if (!Boolean.TRUE.equals(request.getAttribute("conflictError"))) {
                genericValidationErrors.add(new ActionErrorException("Document.message.updateConflict", "BRD"));
            }

            // Saves an empty message set, replacing any messages queued earlier in this request.
            ActionMessages msgs = new ActionMessages();
            saveMessages(request, msgs);

            request.setAttribute("conflictError", Boolean.TRUE);
        }

        if (failedToSaveException != null) {
            // The generic save error always comes first; the underlying error follows only when it
            // is an ActionErrorException.
            genericValidationErrors.add(new ActionErrorException("Document.message.updateError", "BRD"));
            if (failedToSaveException instanceof ActionErrorException) {
            	genericValidationErrors.add((ActionErrorException)failedToSaveException);
            }

            request.setAttribute("genericValidationErrors", genericValidationErrors);
        }

        // Repeats the success-path setting because that path returns before reaching here.
        String fileFolderInlineOption = Application.getHibikiApplication()
                .getSystemDefault().getString("hibiki.brd.filefolder-item.documentview.open-in-browser");
        if (fileFolderInlineOption != null) {
            request.setAttribute("fileFolderInlineOption", fileFolderInlineOption);
        }
        DAProf.finishProf(prof);

		return f;
	}

	/**
	 * 上位下位情報を取得し、画面表示用にリクエストスコープに格納する。
	 * @param request
	 * @param db
	 * @param smartForm smartForm
	 * @param apiDoc
	 * @throws Exception
	 */
	private void setDocumentHierarchyInfotoRequest(HttpServletRequest request, DatabaseSession db, SmartForm smartForm, APIDocument apiDoc) throws Exception {

		HierarchyInfo hInfo = binderService.loadHierarchyInfo(smartForm);
		// Without an enabled hierarchy, neither "children" nor "parent" is set.
		if (null == hInfo || !hInfo.isEnable()) {
			return;
		}

		HibikiMessageTool text = new HibikiMessageTool(SessionValidator.getRequestLocale());
		String parentChildTitle = null;
		boolean isDefaultNodeNameItem = binderService.isDefaultNodeNameItem(smartForm, hInfo);
		List<APIDocument> children = new ArrayList<APIDocument>();
		APIDocument parent = null;
		// With no session the lookups run without the caller's transaction.
		if(db == null){
			children = binderService.getChildren(apiDoc);
			parent = binderService.getParent(apiDoc);
		} else {
			children = binderService.getChildren(apiDoc, db);
			parent = binderService.getParent(apiDoc, db);
		}

		List<HierarchyDataRecord> childrenRecords = new ArrayList<HierarchyDataRecord>();

		for (APIDocument child : children) {
			// Linked documents are left out of the children list.
			if (! (child instanceof LinkDocument)) {
				// Child titles use the record-id message in default mode, otherwise the title item
				// when the document title is the node name, otherwise the configured node name
				// item.
				if(isDefaultNodeNameItem) {
					parentChildTitle = text.get("Document.Hierarchy.recordId.title", "BRD",
																						child.getRecordId());
				} else {
					String nodeNameItemKey = "";
					if(binderService.isDocTitleNodeNameItem(smartForm, hInfo)) {
						nodeNameItemKey = String.valueOf(binderService.getTitleItem(smartForm).getId());
					} else {
						nodeNameItemKey = hInfo.getNodeNameItem();
					}
					parentChildTitle = child.getItemDataDisplayString(nodeNameItemKey);
				}
				childrenRecords.add(new HierarchyDataRecord(child.getBinderId(), child.getRecordId(), parentChildTitle));
			}
		}
		request.setAttribute("children", childrenRecords);

		HierarchyDataRecord parentRecord = null;

		// The parent title uses the configured node name item directly, with no document-title
		// branch. "parent" is set only for an existing, non-linked parent.
		if (null != parent && ! (parent instanceof LinkDocument)) {
			if(isDefaultNodeNameItem) {
				parentChildTitle = text.get("Document.Hierarchy.recordId.title", "BRD",
																					parent.getRecordId());
			} else {
				parentChildTitle = parent.getItemDataDisplayString(hInfo.getNodeNameItem());
			}
			parentRecord = new HierarchyDataRecord(parent.getBinderId(), parent.getRecordId(),
																						 parentChildTitle);
			request.setAttribute("parent", parentRecord);
		}
	}
}
