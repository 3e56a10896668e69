package jp.co.fenritia.insuite.brd.action;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.audit.AuditBean;
import jp.co.fenritia.hibiki.audit.AuditConfig;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.hibiki.smartdb.api.service.ServerService;
import jp.co.fenritia.hibiki.smartdb.lookfeel.DocumentDisplayTool;
import jp.co.fenritia.hibiki.smartdb.lookfeel.HierarchyInfo;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.DocumentAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.impl.dao.BinderDAO;
import jp.co.fenritia.insuite.brd.form.DocumentForm;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.brd.service.DocumentService;
import jp.co.fenritia.insuite.brd.service.SmartdbUtil;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.DataRecordVersion;
import jp.co.fenritia.insuite.smartcab.DatabaseEventHandler;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.SmartFormException;
import jp.co.fenritia.insuite.smartcab.action.SetToSessionHandler;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItemData;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordImpl;
import jp.co.fenritia.insuite.smartcab.impl.dao.DataRecordDAO;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.collections.Transformer;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

public class DocumentAction extends _BRDDispatchAction {

    private final BinderService binderService = BinderService.singleton;

    /**
     * HTTPリクエストにEAI（smartcab）バインダー、キャビネット、フォーム、データベース、 データレコードをを設定します。
     * リクエストにバインダーID、データレコードIDが設定されていない場合は例外が発生します。
     * 
     * @param actionForm
     * @param request
     * @param response
     * @param handler
     * @param clockView
     *            true:clockRecordView false:default
     * @throws Exception
     */
    private void setDataToRequest(DocumentForm actionForm, HttpServletRequest request, HttpServletResponse response, DatabaseEventHandler handler,
            boolean clockView, boolean containDeleted) throws Exception {
        // ログインアカウント
        Account account = SessionValidator.getAccount(request);
        Binder binder = getBinder(actionForm, request, account);
        SmartCabinet cabinet = binder.getSmartCabinet();
        SmartForm smartForm = cabinet.getForm();
        SmartDatabase database = cabinet.getDatabase();

        DataRecordVersion recordVersion = null;
        int version = actionForm.getVersion();
        if (version > 0) {
            List<DataRecordVersion> versionList = database.getVersionMap(actionForm.getRecordId());
            if (versionList != null && versionList.size() >= version) {
                // version is 1-based: version 3 reads list index 2. If the list is null or
                // shorter, recordVersion stays null and the current record is read instead.
                recordVersion = versionList.get(version - 1);
            }
        }
        if (recordVersion != null) {
            // When a stored version is chosen, the audit view value is that version's record
            // version.
            AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.view, String.valueOf(recordVersion.getRecordVersion()),
                    "BRD");
        }

        // データレコードの取得
        DataRecord data = null;
        // The database session is opened here and always closed in the finally block, including
        // when no record is found.
        DatabaseSession db = null;
        long recId = actionForm.getRecordId();
        try {
            db = Application.getHibikiApplication().getDatabaseSession();
            data = database.get(db, recId, account, handler, recordVersion, containDeleted);
            // A null result covers both a missing record and one the account cannot read. Either
            // way the noDocument error is raised.
            if (data == null) {
            	// 該当データが存在しません。
                throw new ActionErrorException("Document.message.noDocument", "BRD");
            }
            // View clocking runs only when requested and for a positive record id. It uses the
            // same open session.
            if (clockView && recId > 0) {
                DataRecordDAO.singleton.clockRecordView(new DatabaseSessionQueryRunner(db), new Long(database.getId()),
                        new Long(data.getRecordId()));
            }
            // 該当データがtrashに格納されているかどうかをセット
            actionForm.setDeletedDocument(data.isDeleted());
        } finally {
            if (db != null) {
                db.close();
            }
        }

        // HTTPリクエストにbinder、cabinet、form、database、データレコードを設定
        request.setAttribute("binder", binder);
        request.setAttribute("cabinet", cabinet);
        request.setAttribute("smartForm", smartForm);
        request.setAttribute("smartDatabase", database);
        request.setAttribute("formData", data);

        // 明示的に未保存のトランザクションIDを
        // 渡す SetToSessionHandlerの場合のみ処理する
        if (handler != null && handler instanceof SetToSessionHandler) {
            actionForm.setTransactionId(((SetToSessionHandler) handler).getTransactionId());
            request.setAttribute("transactionId", actionForm.getTransactionId());
        }
    }

    /**
     * Values are concatenated without encoding. makeURL("view", 3, 42) gives
     * "BRDDocument.do?func=view&binderId=3&recordId=42".
     */
    public static String makeURL(String func, long binderId, long recordId) {
        return "BRDDocument.do?func=" + func + "&binderId=" + binderId + "&recordId=" + recordId;
    }

    /**
     * データのチェックインモードに移行します。
     */
    public ActionForward checkin(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        ActionForward forward = null;
        Account account = SessionValidator.getAccount(request);
        DocumentForm docForm = (DocumentForm) actionForm;

        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "docCheckIn", "BRD");
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective, String.valueOf(docForm.getBinderId()), "BRD");
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.target, String.valueOf(docForm.getRecordId()), "BRD");

        // データレコードの取得
        setDataToRequest(docForm, request, response, null, false);
        // These attributes were just set by setDataToRequest. A missing record has already thrown
        // there.
        Binder binder = (Binder) request.getAttribute("binder");
        DataRecord record = (DataRecord) request.getAttribute("formData");
        // The lock state is checked on a record fetched by id here, not on the formData object
        // from setDataToRequest.
        DataRecord savedRecord = binder.getSmartCabinet().getDatabase().get(record.getRecordId(), account, null);

        // データの排他制御チェック
        DocumentAuthorityChecker docLock = getDocumentAuthorityChecker(request, binder, savedRecord, account);
        if (docLock.isLocked()) {
            if (docLock.isUnLockable()) {
                forward = doUpdate(mapping, actionForm, request, response, new ActionMessages());
                DocumentAuthorityChecker lock = getDocumentAuthorityChecker(request, binder, savedRecord, account);
                // The operation is set again after doUpdate, so the audit records docCheckIn
                // whatever doUpdate stored.
                AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "docCheckIn", "BRD");
                // String.valueOf turns a missing result into "null", so a missing result never
                // counts as OK. The unlock happens only if the update was recorded as OK and the
                // checker, built again after the update, still allows unlocking.
                if (String.valueOf(AuditUtil.getAuditValueFromRequest(request, AuditConfig.AuditField.result.name(), "BRD")).equals(
                        AuditBean.OperationResult.OK.name())
                        && lock.isUnLockable()) {
                    BinderDAO.docUnLock(binder, Arrays.asList(record), account);
                } else {
                    // On any other outcome the record stays locked and no result is kept on the
                    // audit.
                    AuditUtil.removeAuditFieldFromRequest(request, AuditConfig.AuditField.result, "BRD");
                }
            } else {
                // 権限なし例外
                ActionErrorException e = new ActionErrorException("Error.message.accessDenied", "BRD");
                // The exception is stored on the audit before it is thrown, so the failed
                // operation is still recorded.
                AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.exception, e, "BRD");
                throw e;
            }
        } else {
            // 文書はロックされていません。
            ActionErrorException e = new ActionErrorException("Document.lock.err.nolock", "BRD", record.getRecordId());
            AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.exception, e, "BRD");
            throw e;
        }

        return forward;
    }

    /**
     * データのチェックアウトモードに移行します。
     */
    public ActionForward checkout(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        ActionForward forward = null;
        Account account = SessionValidator.getAccount(request);
        DocumentForm docForm = (DocumentForm) actionForm;

        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "docCheckOut", "BRD");
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective, String.valueOf(docForm.getBinderId()), "BRD");
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.target, String.valueOf(docForm.getRecordId()), "BRD");

        // データレコードの取得
        setDataToRequest(docForm, request, response, null, false);
        Binder binder = (Binder) request.getAttribute("binder");
        DataRecord record = (DataRecord) request.getAttribute("formData");

        // データの排他制御チェック
        DocumentAuthorityChecker docLock = getDocumentAuthorityChecker(request, binder, record, account);
        if (docLock.isUnLocked()) {
            if (docLock.isEditable()) {
                if (docLock.isLockable()) {
                    // The lock is taken and result OK is recorded before the update screen is
                    // built. The fromCheckout flag tells update that it was reached through
                    // checkout.
                    BinderDAO.docLock(binder, record, account);
                    AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "BRD");
                    request.setAttribute("fromCheckout", true);
                    forward = update(mapping, actionForm, request, response, new ActionMessages());
                } else {
                    // 文書をロックできません。
                    ActionErrorException e = new ActionErrorException("Document.lock.err.locked.cannotLock", "BRD", record.getRecordId());
                    AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.exception, e, "BRD");
                    throw e;
                }
            } else {
                // 権限なし例外
                ActionErrorException e = new ActionErrorException("Error.message.accessDenied", "BRD");
                AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.exception, e, "BRD");
                throw e;
            }
        } else {
            // 文書はロックされています。
            ActionErrorException e = new ActionErrorException("Document.lock.err.locked.edit", "BRD", new Object[] { record.getRecordId(),
                    docLock.getLockAccount().getName() });
            AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.exception, e, "BRD");
            throw e;
        }

        return forward;
    }

    protected void setDisplayToolToRequest(HttpServletRequest request, Binder binder) throws BinderException {
        request.setAttribute("displayTool", new DocumentDisplayTool(binder));
    }

    /**
     * 項目入力エラーがあるかどうか判断する。
     * 
     * @param dataRecord
     * @return 項目入力エラーがある場合 true 項目入力エラーが無い場合は false
     */
    public static boolean hasItemInputError(final DataRecord dataRecord, SmartFormException smartFormException) {

        Collection<Integer> itemInputErrors = smartFormException.getExceptionMap().keySet();

        // 必須エラーの項目IDを例外Mapのキーから除外する
        List<FormItem> mustInputErrorItems = ((DataRecordImpl) dataRecord).getMustInputErrors();
        if (mustInputErrorItems != null) {
            List<Long> mustInputErrorItemIds = (List<Long>) CollectionUtils.collect(mustInputErrorItems, new Transformer() {
                public Object transform(Object o) {
                    return ((FormItem) o).getId();
                }
            });
            // Keeps only keys that are not must-input errors. Must-input errors are reported
            // elsewhere and do not count as item input errors here.
            itemInputErrors = (Collection<Integer>) CollectionUtils.select(smartFormException.getExceptionMap().keySet(), new Predicate() {
                public boolean evaluate(Object arg0) {
                    return !mustInputErrorItemIds.contains(arg0);
                }
            });
        }

        // 項目IDが9002のシステムエラーと
        // SubFormData・ListTypeDataのエラーを除去する。
        itemInputErrors = (Collection<Integer>) CollectionUtils.select(itemInputErrors, new Predicate() {
            public boolean evaluate(Object arg0) {
                // 例外Mapの中からシステムエラーを除去する。
                // これでlist空なら項目入力エラー無し
                int iid = ((Integer) arg0).intValue();
                // Item id 9002 is always treated as a system error and dropped.
                if (iid == 9002) {
                    return false;
                }

                FormItemData data = dataRecord.getData(iid);
                // A key with no item data is an item input error. If its stored exception is a
                // RuntimeException, that exception is rethrown and aborts the whole check.
                if (data == null) {
                    Throwable t = (Throwable) smartFormException.getExceptionMap().get(iid);
                    if (t instanceof RuntimeException) {
                        throw (RuntimeException) t;
                    }
                    return true;
                }
                // The check is a substring test on one combined string. A simple name of
                // SubFormData or ListTypeData both match, and their errors are dropped.
                if ("SubFormData ListTypeData".contains(dataRecord.getData(iid).getClass().getSimpleName())) {
                    return false;
                }
                return true;
            }
        });

        // True only if some error is left after must-input errors, 9002, and sub-form or list
        // errors are removed. An empty exception map gives false.
        return !itemInputErrors.isEmpty();
    }

    /**
     * 項目入力エラーがあるなら画面表示用マークを設定
     * 
     * @param dataRecord
     * @param smartFormException
     */
    private void checkItemInputError(final DataRecord dataRecord, SmartFormException smartFormException, HttpServletRequest request) {
        if (hasItemInputError(dataRecord, smartFormException)) {
            // 文書ヘッダ(文書タイトルの下)にエラーメッセージを挿入するフラグを設定
            request.setAttribute("itemInputError", true);
        }
    }

    /**
     * ダイアログ表示時のエラーフォワード
     * 
     * @param mapping
     * @param _actionForm
     * @param request
     * @param response
     * @param exception
     * @return forward
     * @throws Exception
     */
    private ActionForward printViewError(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request,
            HttpServletResponse response, Exception exception) throws Exception {
        // Only an ActionErrorException adds error messages and sets popup mode. Any other
        // exception just goes to docViewError.
        if (exception != null && exception instanceof ActionErrorException) {
            ActionErrorException ex = (ActionErrorException) exception;
            ActionErrors err = new ActionErrors();
            ex.addToActionErrorsForProperty(err, "error");
            request.setAttribute("ActionErrorException", exception);
            this.saveMessages(request, err);
            DocumentForm actionForm = (DocumentForm) _actionForm;
            actionForm.setPopup(true);
        }
        return mapping.findForward("docViewError");
    }

    /**
     * 親文書のデータフィールド引継ぎ - 新規文書登録へ遷移して引継ぐ項目データを読込みます。
     */
    public ActionForward parentDataReuse(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        DocumentForm actionForm = (DocumentForm) _actionForm;
        ActionMessages actionMessages = new ActionMessages();
        Account account = SessionValidator.getRequestAccount();
        Binder binder = getBinder(actionForm, request, account);
        SmartCabinet cabinet = binder.getSmartCabinet();
        Session session = SessionValidator.getRequestSession();
        // 引継ぎ元文書取得
        DataRecord originalData = cabinet.getDatabase().get(actionForm.getParentRecordId(), account, null);

        // 親文書の参照権限チェック
        DocumentAuthorityChecker authorityChecker = getDocumentAuthorityChecker(request, binder, originalData, account);
        // A null checker skips the view check. An unviewable parent stops before any insert
        // happens.
        if (null != authorityChecker && !authorityChecker.isViewable()) {
        	// 権限なし例外
            throw new ActionErrorException("Error.message.accessDenied", "BRD");
        }

        ActionForward forward = insert(mapping, actionForm, request, response, actionMessages);

        // 階層情報の取得
        HierarchyInfo hInfo = binderService.loadHierarchyInfo(binder.getSmartCabinet().getForm());
        // Stays empty when hierarchy or data inheritance is off, so nothing is copied and all
        // items come from the request.
        int[] copyItemIds = new int[0];
        if (hInfo != null && hInfo.isEnable() && hInfo.isEnableDataInheritable()) {

            // 引継ぎ項目IDs (選択IDs + 強制引継ぎ項目IDs)
            copyItemIds = ArrayUtils.addAll(actionForm.getInheritItemId(), hInfo.getForceItems());

            // 各項目-Map
            Map<Integer, FormItem> itemMap = cabinet.getForm().getItemMap();

            //　ブロックの新規追加権読解みする。
            String selectedInheritItems = null;
            for (int index = 0; index < copyItemIds.length; index++) {
                int itemId = copyItemIds[index];
                FormItem formItem = itemMap.get(itemId);
                if (null != formItem) {
                    FormBlock formBlock = ((AbstractFormItem) formItem).getBlock();
                    // ブロックの新規追加権読解み可又は権限無で 新規追加権禁止の場合
                    if (!(!formBlock.isDisplayableFor(FormBlock.DisplayView.ADD) || !formBlock.canCreateIt(account, cabinet))) {
                        continue;
                    }
                    // This builds a comma-separated id list such as "7,12". It stays null when no
                    // item is excluded.
                    if (null == selectedInheritItems) {
                        selectedInheritItems = String.valueOf(copyItemIds[index]);
                    } else {
                        selectedInheritItems = selectedInheritItems + "," + String.valueOf(copyItemIds[index]);
                    }
                    // 強制引継ぎ項目IDから禁止項目を抜く
                    copyItemIds[index] = 0;
                }
            }
            actionForm.setSelectedInheritItems(selectedInheritItems);

            // Copying happens only for the parentDataReuse function and only when insert forwarded
            // to "insert".
            if ("parentDataReuse".equals(actionForm.getFunc()) && null != forward && "insert".equals(forward.getName())) {
            	actionForm.setItemId(0);
            	
                DataRecord createdData = (DataRecordImpl) request.getAttribute("formData");

                // 新しく作成された文書に項目値を作成
                DocumentService.singleton.copyItemDataInSameBinder(binder, originalData, createdData, copyItemIds, account, false);
                // 新しく作成された文書に項目値を上書き
                // トランザクションID取得
                String transcationId = actionForm.getTransactionId();
                HttpFormParameters param = HttpFormParameters.create(request, actionMessages);

                SmartDatabase database = cabinet.getDatabase();
                for (FormItem formItem : ServerService.getOuterItemList(binder)) {
                    // 最新情報のデータ取得
                    FormItemData oriItemData = createdData.getData(formItem.getId());
                    // A handler is created for each item with the form's transaction id and fires
                    // postLoad on the item data of the new record.
                    SetToSessionHandler setToSessionHandler = new SetToSessionHandler(transcationId);
                    if (setToSessionHandler != null) {
                        setToSessionHandler.fireEvent("postLoad", formItem, oriItemData);
                    }
                    // 引継ぎ項目以外はリクエストの値を反映する
                    if (!ArrayUtils.contains(copyItemIds, formItem.getId())) {
                        formItem.parseHttpFormParameters(param, database, false);
                    }
                }
                // 項目ロジック制御情報制御
                setItemControlBlockListMapToRequest(request, null, binder.getSmartCabinet(), SessionValidator.getRequestSession(), createdData,
                        account);
                getItemValueControlData(request, null, binder.getSmartCabinet(), SessionValidator.getRequestSession(), createdData, account,
                        (Map<String, List<Integer>>) request.getAttribute("displayControlMap"));

                // The new record with its copied and parsed values replaces formData for the view.
                request.setAttribute("formData", createdData);

                setDyanMessageToSession(createdData, binder, actionForm, session, request);
            }
        }

        return forward;
    }

    /**
     * 子文書の情報表示
     * 
     * @param mapping
     * @param _actionForm
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public ActionForward getDataInheritePopup(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        Account account = SessionValidator.getRequestAccount();
        Session session = SessionValidator.getRequestSession();
        DocumentForm actionForm = (DocumentForm) _actionForm;
        Binder binder = getBinder(actionForm, request, account);

        long parentId = actionForm.getParentRecordId();
        SmartCabinet cabinet = binder.getSmartCabinet();
        DataRecord parentDataRecord = cabinet.getDatabase().get(parentId, account, null);

        // 親文書が取得できないか参照権限がない場合
        DocumentAuthorityChecker authorityChecker = getDocumentAuthorityChecker(request, binder, parentDataRecord, account);
        // A missing or unviewable parent does not throw. The popup is shown with the
        // noDocumentAuthority flag.
        if (null == parentDataRecord || null != authorityChecker && !authorityChecker.isViewable()) {
            request.setAttribute("noDocumentAuthority", true);
            return mapping.findForward("dataInheritePopup");
        }

        // 階層情報の取得
        HierarchyInfo hInfo = binderService.loadHierarchyInfo(cabinet.getForm());
        if (binderService.docChildCreateable(session, binder, hInfo, parentDataRecord, account)) {

            request.setAttribute("docChildCreateable", true);

            // The inheritable block map is built only when inheritance is on and free items exist.
            // Otherwise the flag just mirrors the setting.
            if (hInfo.isEnableDataInheritable() && hInfo.getFreeItems().length > 0) {

                Map<FormBlock, List<FormItem>> inheritableBlockMap = DocumentService.singleton.grepInheritableBlockMap(cabinet, 
                		parentDataRecord, account, hInfo.getFreeItems());

                request.setAttribute("enableDataInheritable", true);
                // formData and the block map are set only when at least one block is inheritable.
                if (inheritableBlockMap.size() > 0) {
                    request.setAttribute("formData", parentDataRecord);
                    request.setAttribute("inheritableBlockMap", inheritableBlockMap);
                }

            } else {
                request.setAttribute("enableDataInheritable", hInfo.isEnableDataInheritable());
            }
        } else {
            request.setAttribute("docChildCreateable", false);
        }

        return mapping.findForward("dataInheritePopup");
    }

    /**
     * insert前に引き継ぎ項目のデータを文書にコピーする。
     */
    private void copyForceItemDataToRecordBeforeInsert(DocumentForm actionForm, Binder binder, DataRecordImpl childRecord, DataRecord parentRecord, HierarchyInfo hInfo, Account account) throws Exception {

    	DocumentAuthorityChecker authorityChecker = binder.getAuthorityChecker(account).getDocumentAuthorityChecker(parentRecord);
        // A missing parent, or one the account cannot view, is skipped silently rather than
        // raising an error.
        if (null == parentRecord || null != authorityChecker && !authorityChecker.isViewable()) {
            return;
        }

        SmartCabinet cabinet = binder.getSmartCabinet();
        // Nothing is copied unless hierarchy and data inheritance are enabled and
        // selectedInheritItems is not blank.
        if (hInfo != null && hInfo.isEnable() && hInfo.isEnableDataInheritable() && StringUtils.isNotBlank(actionForm.getSelectedInheritItems())) {

            // A parent that is in the trash gives no data.
            if (parentRecord != null && !parentRecord.isDeleted()) {
                String[] selectedInheritItems = actionForm.getSelectedInheritItems().split(",");

                SmartForm smartForm = cabinet.getForm();

                // 各項目-Map
                Map<Integer, FormItem> itemMap = smartForm.getItemMap();
                boolean needToUpdateDynaChangeableLabelItem = false;
                for (String itemIdStr : selectedInheritItems) {
                    int itemId = 0;
                    // isNumeric rejects signs and blanks. A digit string too large for int throws
                    // NumberFormatException. Either way itemId stays 0.
                    if (StringUtils.isNumeric(itemIdStr)) {
                        try {
                            itemId = Integer.valueOf(itemIdStr);
                        } catch (NumberFormatException e) {
                            // 変換できない場合は0のまま
                        }
                    }

                    FormItem formItem = itemMap.get(itemId);
                    if (null == formItem) {
                        continue;
                    }
                    // Only ids in the hierarchy's force or free items are used. Any other id in
                    // the submitted list is ignored.
                    if (!ArrayUtils.contains(hInfo.getForceItems(), itemId) && !ArrayUtils.contains(hInfo.getFreeItems(), itemId)) {
                        continue;
                    }

                    // 新規追加権があり、かつ新規追加画面に表示されるブロックの項目は対象外
                    if (formItem.canCreateIt(account, cabinet)
                            && ((AbstractFormItem) formItem).getBlock().isDisplayableFor(FormBlock.DisplayView.ADD)) {
                        continue;
                    }
                    if (formItem.getMode() != 0) {
                        continue;
                    }

                    // 親文書のデータを取得
                    FormItemData formItemData = parentRecord.getData(itemId);
                    if (formItemData == null || !(formItemData instanceof AbstractFormItemData)) {
                        continue;
                    }
                    AbstractFormItemData d = (AbstractFormItemData) formItemData;
                    // The parent's data object is re-signed with 0 in the second slot and marked
                    // dirty before it is put into the child record.
                    d.setSignature(d.getDatabaseId(), 0L, d.getItemId(), d.getDefId());
                    d.setDirtyFlag(true);

                    // 項目にデータをセット(引継ぎ元、参照先のスキーマが一緒のため、そのまま一致するデータセット出来る)
                    SetToSessionHandler setToSessionHandler = new SetToSessionHandler(actionForm.getTransactionId());
                    if (setToSessionHandler != null) {
                        setToSessionHandler.fireEvent("postLoad", formItem, formItemData);
                    }
                    childRecord.putData(formItemData);
                    needToUpdateDynaChangeableLabelItem = true;
                }
                // Dynamic items are refreshed once after the loop, and only if at least one item
                // was copied.
                if (needToUpdateDynaChangeableLabelItem) {
                    new SmartdbUtil(account).loadDocument(binder, childRecord).updateDynaItems();
                }
            }
        }

    }

    /**
     * 新しいメッセージ一覧で項目ロジック制御を行います。
     */
    public ActionForward itemControl(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        // Delegates with a fresh, empty message list.
        return itemControl(mapping, _actionForm, request, response, new ActionMessages());
    }

}
