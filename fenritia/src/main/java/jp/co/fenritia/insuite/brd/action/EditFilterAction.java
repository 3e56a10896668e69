/*
 * Struts dispatch action for listing, creating, editing, copying and deleting the search filters
 * of a binder's smart cabinet. An edit spans several requests. A GET to insert, detail or reuse
 * issues a transaction ID and writes the filter being edited into a temporary XML file, plus a
 * separate key file, in the session's temporary directory. Each later POST reloads those files,
 * applies the submitted form values and writes them back. doInsert and doUpdate save to permanent
 * storage only when no validation step set an error, then clear the temporary files; otherwise
 * they redisplay through insert or detail. Delete paths refuse filters that a view or a binder
 * notification still references.
 */
package jp.co.fenritia.insuite.brd.action;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.audit.AuditBean;
import jp.co.fenritia.hibiki.audit.AuditConfig;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.BinderNotify;
import jp.co.fenritia.insuite.brd.form.EditFilterForm;
import jp.co.fenritia.insuite.brd.form._BRDActionForm;
import jp.co.fenritia.insuite.brd.service.BinderNotifyService;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.brd.service.SmartdbUtil;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.common.settings.SettingPanelsContainer;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.DataFilter;
import jp.co.fenritia.insuite.smartcab.DataFilterFactory;
import jp.co.fenritia.insuite.smartcab.DataFilterRecord;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.action.SetToSessionHandler;
import jp.co.fenritia.insuite.smartcab.helper.CABHelper;
import jp.co.fenritia.insuite.smartcab.impl.MetaBlock;
import jp.co.fenritia.insuite.smartcab.impl.filter.DataFilterDAO;
import jp.co.fenritia.insuite.smartcab.impl.filter.DataFilterImpl;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.utils.StringUtil;
import jp.co.fenritia.insuite.system.velocity.HibikiActionMessage;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * The func values tested in checkAuthority ("doInsert", "doUpdate", "doDelete", "detail") match
 * public method names below. Every public handler reads the binder from the form, so it relies on
 * checkAuthority having rejected a missing binder.
 */
public class EditFilterAction extends _BRDDispatchAction {

    /**
     * Request attribute under which list exposes every filter of the cabinet.
     */
    public static final String REQ_ALL_FILTERS = "allFilters";
    public static final String REQ_SMART_FORM = "smartForm";
    /**
     * Request attribute holding the filter shown on the edit, copy or delete screens. insert,
     * detail and reuse set it to the same object they have just written to the temporary files.
     */
    public static final String REQ_EDITING_FILTER = "dataFilter";
    /**
     * Request attribute holding the records the user may add as new conditions, rebuilt on every
     * request by getSelectableRecords.
     */
    public static final String REQ_SELECTORBLE_RECORDS = "selectorbleRecords";
    /**
     * Message key added under "receipt" by delete and doDelete when isUsingInView reports the
     * filter as referenced by a view.
     */
    public static final String ERROR_FILTER_IN_UNSING = "EditFilter.message.inUse";
    /**
     * Request attribute for the year computed by getBinderRegYear; setBinderToRequestContext sets
     * it together with the binder.
     */
    public static final String REQ_BINDER_REG_YEAR = "binderRegYear";

    /*
     Authority check
     */
    @Override
    protected ActionForward checkAuthority(ActionMapping mapping,
                                           ActionForm _actionForm,
                                           HttpServletRequest request,
                                           HttpServletResponse response,
                                           String method) throws Exception {
        // Fills audit fields for the write operations and the first detail view, then enforces
        // binder-level permission. The audit values go onto the request before either permission
        // check, so they are already present when an ActionErrorException is thrown.
        Account account = SessionValidator.getRequestAccount();
        EditFilterForm actionForm = (EditFilterForm)_actionForm;
        String func = ((_BRDActionForm) _actionForm).getFunc();
        String ctx = actionForm.getCtx();

        // Audit data is recorded only for POSTs of the three write functions. doInsert gets no
        // target here because the new filter has no ID yet; doInsert sets the target itself after
        // a successful save.
        if(func != null && "POST".equalsIgnoreCase(request.getMethod())){
                if(func.equals("doDelete")){
                    AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "filterDelete", "BRD");
                    AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective, String.valueOf(actionForm.getBinderId()), "BRD");
                    AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.target, String.valueOf(actionForm.getFilterId()), "BRD");
                }
                else if(func.equals("doInsert")){
                    AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "filterInsert", "BRD");
                    AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective, String.valueOf(actionForm.getBinderId()), "BRD");
                }
                else if(func.equals("doUpdate")){
                    AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "filterUpdate", "BRD");
                    AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective, String.valueOf(actionForm.getBinderId()), "BRD");
                    AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.target, String.valueOf(actionForm.getFilterId()), "BRD");
                }
            }
            else if(func != null && "GET".equalsIgnoreCase(request.getMethod())){
                // A null ctx marks the first GET of detail. Redisplays that carry a ctx, such as
                // "receipt", record no filterEdit operation.
                if(ctx == null){
                    if(func.equals("detail")){
                        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "filterEdit", "BRD");
                        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective, String.valueOf(actionForm.getBinderId()), "BRD");
                        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.target, String.valueOf(actionForm.getFilterId()), "BRD");
                    }
                }
            }

        // Both failures below end the request with a BRD message key. When the binder exists and
        // its authority checker allows filter editing, the method returns null.
        Binder binder = actionForm.getBinder();
        if (binder == null)
        {
            throw new ActionErrorException("Document.message.noBinder", "BRD");
        }

        BinderAuthorityChecker authorityChecker = binder.getAuthorityChecker(account);
        if (authorityChecker.isSettingFilterEditable() == false)
        {
            throw new ActionErrorException("Error.message.accessDenied", "BRD");
        }
        return null;
    }

    public ActionForward list(ActionMapping mapping, ActionForm _actionForm,
                              HttpServletRequest request,
                              HttpServletResponse response) throws Exception
    {
        // No messages are ever added here, so the saved message set is always empty.
        ActionMessages messages = new ActionMessages();
        EditFilterForm actionForm = (EditFilterForm) _actionForm;

        Binder binder = actionForm.getBinder();

        SmartCabinet cab = binder.getSmartCabinet();

        // Starts as an empty list, so the request attribute is an empty list rather than null when
        // loading fails.
        List<? extends DataFilter> allViews = new ArrayList<>();
        try {
            // Any exception from the factory is logged and swallowed, so the list page still
            // renders, showing no filters.
            allViews = getDataFilterFactory(cab).getAllFilters(cab);
        }catch (Exception e){
            log.error("Failed to load Filter definition file", e);
        }
        request.setAttribute(REQ_ALL_FILTERS, allViews);

        // The lock check's boolean result is ignored here. doInsert, doUpdate and doDelete use it
        // to decide whether to proceed.
        BinderService.singleton.checkBinderDefLock(request, binder, SessionValidator.getRequestAccount());
        saveMessages(request, messages);

        return mapping.findForward("list");
    }

    /**
     * 検索一覧設定で選択されたアイテムのImpl.
     * @param smartForm 帳票テンプレートのインスタンス
     * @param filter 保存する検索一覧設定のインスタンス
     * @param request リクエストのインスタンス
     * @param messages メッセージのインスタンス
     */
    private boolean setFilterRecordParameters(SmartForm smartForm,
                                              DataFilter filter,
                                              HttpServletRequest request,
                                              ActionMessages messages)
    {
        // The viewer is passed to setDefaultCondition when a record's parameters cannot be parsed.
        Account viewer = SessionValidator.getRequestAccount();
        // Stays true only if every non-null record parses without failing or throwing. Processing
        // continues after a failure, so messages from all records are gathered.
        boolean result = true;
        HttpFormParameters param = HttpFormParameters.create(request);

        // Only a ctx of "commit", after trimming, makes checkFlg true. parseHttpParameters
        // therefore gets true only for the final submit and false for intermediate redisplays.
        String ctx = param.getParameter("ctx");
        boolean checkFlg;
        if(ctx != null && "commit".equals(ctx.trim())) {
            checkFlg = true;
        }
        else {
            checkFlg = false;
        }

        for (DataFilterRecord record: filter.getFilterRecordList()) {
            if (record != null) {
                try {
                    // A record that fails to parse is reset to the default condition for this form
                    // and viewer, so the object written back to the session holds that default
                    // rather than the rejected input.
                    if (!record.parseHttpParameters(param, messages, checkFlg)) {
                        record.setDefaultCondition(smartForm, viewer);
                        if (log.isTraceEnabled()) {
                            log.trace("failed to set up filter " + record.getId());
                        }
                        result = false;
                    }
                } catch (Exception e) {
                    // An exception from one record becomes a message under that record's own
                    // message key instead of ending the request; null entries in the record list
                    // are skipped.
                    HibikiActionMessage hm = new HibikiActionMessage(e);
                    messages.add(record.getMessageKey(), hm);
                    result = false;
                }
            }
        }
        return result;
    }

    public ActionForward insert(ActionMapping mapping, ActionForm _actionForm,
                                HttpServletRequest request,
                                HttpServletResponse response) throws Exception {
        // Entry point with no prior messages. The five-argument overload lets doInsert pass its
        // validation messages in for redisplay.
        return insert(mapping, _actionForm, request, response, new ActionMessages());
    }

    public ActionForward insert(ActionMapping mapping, ActionForm _actionForm,
                                HttpServletRequest request,
                                HttpServletResponse response,
                                ActionMessages messages) throws Exception {
        // The session gives the temporary directory for the edit files; the account is used for
        // selectable records and for saving.
        Session session = SessionValidator.getRequestSession();
        Account account = SessionValidator.getRequestAccount();
        EditFilterForm actionForm = (EditFilterForm) _actionForm;

        Binder binder = actionForm.getBinder();

        //ヘッダーのバインダーの登録年、ラベル表示に必要
        setBinderToRequestContext(request, binder);

        // The result is ignored; a failed lock check does not stop the editing screen from
        // showing.
        BinderService.singleton.checkBinderDefLock(request, binder, SessionValidator.getRequestAccount());

        DataFilterImpl filter = null;

        SmartCabinet cabinet = binder.getSmartCabinet();
        SmartForm smartForm = cabinet.getForm();

        // The selectable list is rebuilt from the current form on every request.
        // findDataFilterRecord below takes the record to add from this fresh list, so each added
        // condition is a new object.
        List<DataFilterRecord> selectorbleRecords = getSelectableRecords(cabinet, smartForm, account);
        request.setAttribute(REQ_SELECTORBLE_RECORDS, selectorbleRecords);

        // 新規作成は常にカラの状態から始まる.
        if ("GET".equals(request.getMethod())) {
            /* Create an empty derta filter object. */
            actionForm.setTransactionId(SetToSessionHandler.issueTransactionId());
            // A GET always starts from an empty filter created by the factory; nothing is read
            // from earlier temporary files. The transaction ID set just before names the files
            // written at the end of this method.
            filter = (DataFilterImpl)getDataFilterFactory(cabinet).create(cabinet);
        } else if ("POST".equals(request.getMethod())) {
            // A POST continues the edit stored under the form's transaction ID. If the files are
            // gone or the ID contains a path separator, this throws filterNotFound.
            filter = getFilterFromSession(cabinet,
                                          actionForm.getTransactionId(),
                                          binder, session, account);

            // フィルタ名設定
            try{
                String name = actionForm.getName();
                if(name != null) {
                 // The name is passed through StringUtil.wtrim before being set; a null name is
                 // passed on as null.
                 filter.setName(StringUtil.wtrim(name));
                }
                else {
                 filter.setName(null);
                }
            }
            catch(SmartCabinetException e){
                // setName may throw SmartCabinetException. Only error code 98 during a commit
                // produces a message, and "mustInputName" is added at most once because the "name"
                // slot is checked first. Other errors are swallowed.
                if("commit".equals(actionForm.getCtx().trim())) {
                    if(e.getErrorCode() == 98 &&
                       !messages.get("name").hasNext()){
                        messages.add("name",
                                new ActionMessage("EditFilter.message.mustInputName"));
                    }
                }
            }
            // The key is stored as entered. Uniqueness is checked by checkKey only in doInsert and
            // doUpdate.
            filter.setKey(actionForm.getKey());

            filter.setDescription(actionForm.getDescription());

            filter.setCondition(actionForm.getCondition());

            /* Set filter conditions module by module. */
            setFilterRecordParameters(smartForm, filter, request, messages);

            /* 条件を削除する. */
            String ctx = actionForm.getCtx();
            // A "delete-record" post names the record ID in param. A non-numeric param is logged
            // and ignored. The filter is marked edited even when param is missing.
            if (ctx != null && "delete-record".equals(ctx)) {
                String param = actionForm.getParam();
                if (param != null) {
                    try {
                        int recordId = Integer.parseInt(param);
                        filter.removeFilterRecord(recordId);
                    } catch(NumberFormatException e) {
                        log.error(e.getMessage(), e);
                    }
                }
                /* Mark the filter as edited (not saved). */
                actionForm.setEdited(true);
            }

            /* Add conditions. */
            String nextKey = actionForm.getNextKey();
            // Record parameters were parsed above, before this deletion and addition, so a record
            // added here keeps its default condition until the next post. detail parses after
            // deleting.
            if (nextKey != null) {
                /*フィルタの記録を選択した場合, このフィルタを追加する. */
                DataFilterRecord record = findDataFilterRecord(selectorbleRecords, nextKey);
                if (record != null) {
                    // The filter's counter is read, incremented and written back before the record
                    // gets its ID. Example: nextRecordId 3 gives the new record ID 4 and leaves
                    // the counter at 4, so a record deleted earlier never has its ID reused.
                    int nextId = filter.getNextRecordId();
                    nextId ++;
                    record.setId(nextId);
                    filter.setNextRecordId(nextId);
                    filter.getFilterRecordList().add(record);
                }
                /* Mark the filter as edited (not saved). */
                actionForm.setEdited(true);
            }
        }
        /*
         Save the editing filter definition as the session temporary file.
         */
        setFilterToSession(cabinet,
                           actionForm.getTransactionId(), filter, session, account);

        // The attribute refers to the same object that was just persisted, so the page shows
        // exactly what the next POST will reload.
        request.setAttribute(REQ_EDITING_FILTER, filter);

        saveMessages(request, messages);
        // The form's showPrerequisite flag follows filter.containsDeletedInfoColumn() each time
        // the screen is built.
        actionForm.setShowPrerequisite(filter.containsDeletedInfoColumn());
        return mapping.findForward("insert");
    }

    /**
     * Validates the edited filter and saves it as a permanent filter. Every failure falls through
     * to insert, which reloads the temporary files and redisplays the form with the messages
     * gathered here.
     */
    public ActionForward doInsert(ActionMapping mapping, ActionForm _actionForm,
                                  HttpServletRequest request,
                                  HttpServletResponse response) throws Exception {
        Session session = SessionValidator.getRequestSession();
        Account account = SessionValidator.getRequestAccount();
        EditFilterForm actionForm = (EditFilterForm) _actionForm;

        ActionMessages messages = new ActionMessages();
        // Only POST does any work; any other method goes straight to insert with no messages.
        if ("POST".equalsIgnoreCase(request.getMethod())) {

            Binder binder = actionForm.getBinder();

            DataFilter filter = getFilterFromSession(binder.getSmartCabinet(),
                                                     actionForm.getTransactionId(),
                                                     binder, session, account);

            boolean err = false;

            // A failed lock check marks the request as failed before any field is validated; the
            // remaining checks still run so their messages are collected.
            err = !BinderService.singleton.checkBinderDefLock(request, binder, SessionValidator.getRequestAccount());

            // フィルタ名設定
            try{
                // Unlike insert, the name is set without wtrim. Code 98 during a commit is the
                // only exception that blocks the save.
                filter.setName(actionForm.getName());
            }
            catch(SmartCabinetException e){
                if("commit".equals(actionForm.getCtx().trim())) {
                    if(e.getErrorCode() == 98){
                        if(!messages.get("name").hasNext()){
                            messages.add("name",
                                    new ActionMessage("EditFilter.message.mustInputName"));
                        }
                        err = true;
                    }
                }
            }

            try{
                SmartCabinet cabinet = binder.getSmartCabinet();
                DataFilterFactory dff = cabinet.getManager().getDataFilterFactory();
                // checkKey receives the form's filter ID and the entered key; an
                // IllegalArgumentException from it becomes a message under "key" and blocks the
                // save.
                filter.setKey(dff.checkKey(actionForm.getFilterId(), actionForm.getKey(), cabinet));
            } catch(IllegalArgumentException e) {
                messages.add("key", new HibikiActionMessage(e));
                err = true;
            }

            filter.setDescription(actionForm.getDescription());

            filter.setCondition(actionForm.getCondition());

            // Record messages go to a throwaway ActionMessages; only the failure flag counts here.
            // insert then parses the same request again with checkFlg true, which regenerates
            // those messages on the page.
            if (!setFilterRecordParameters(binder.getSmartCabinet().getForm(), filter, request, new ActionMessages()))
            {
                err = true;
            }

            if (!err)
            {
                try {
                    // Only the filter object is saved; the permanent save never reads the
                    // temporary file.
                    getDataFilterFactory(binder.getSmartCabinet()).save(filter, account);

                    // 保存処理が完了以降、TMPファイル削除
                    if(!StringUtils.isEmpty(actionForm.getTransactionId()))
                    {
                        // TMPフォルダ下のフィルタ定義ファイルとワークフォルダをクリアする
                        SetToSessionHandler.clearTemporaryFiles(actionForm.getTransactionId());
                    }

                    // The ID read back from the filter after saving goes to the form and becomes
                    // the audit target that checkAuthority left unset for doInsert.
                    actionForm.setFilterId(filter.getId());
                    // 処理対象フィルタID
                    AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.target, String.valueOf(filter.getId()), "BRD");
                    // 処理結果(OK)
                    AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "BRD");

                    actionForm.setShowPrerequisite(filter.containsDeletedInfoColumn());

                    return mapping.findForward("doInsert");
                } catch (SmartCabinetException e) {
                    // A save failure caused by an IllegalArgumentException is shown against the
                    // key field. Any other cause is only logged, so the form comes back with no
                    // message explaining it.
                    if (e.getCause() instanceof IllegalArgumentException)
                    {
                        messages.add("key", new HibikiActionMessage(e));
                    }
                    else
                    {
                        log.error("Failed to save filter object.", e);
                    }
                }
            }
        }
        // Reached on every non-success path. insert discards the filter modified here and reloads
        // from the temporary files, then reapplies the same request's form values.
        return insert(mapping, actionForm, request, response, messages);
    }

    public ActionForward doUpdate(ActionMapping mapping, ActionForm _actionForm,
                                  HttpServletRequest request,
                                  HttpServletResponse response) throws Exception {
        // Entry point with empty messages; the overload with messages lets callers add messages
        // before redisplay.
        return doUpdate(mapping, _actionForm, request, response, new ActionMessages());
    }

    public ActionForward doUpdate(ActionMapping mapping, ActionForm _actionForm,
                                  HttpServletRequest request,
                                  HttpServletResponse response,
                                  ActionMessages messages) throws Exception {
        Session session = SessionValidator.getRequestSession();
        Account account = SessionValidator.getRequestAccount();

        EditFilterForm actionForm = (EditFilterForm) _actionForm;
        if ("POST".equalsIgnoreCase(request.getMethod())) {

            Binder binder = actionForm.getBinder();

            DataFilter filter = getFilterFromSession(binder.getSmartCabinet(),
                                                     actionForm.getTransactionId(),
                                                     binder, session, account);

            // The form's filter ID is forced onto the loaded filter so the save replaces that
            // filter; the same ID is passed to checkKey so its current key is compared against
            // other filters.
            filter.setId(actionForm.getFilterId());

            boolean err = false;

            err = !BinderService.singleton.checkBinderDefLock(request, binder, SessionValidator.getRequestAccount());

            // Name handling matches doInsert: no trimming, and only error code 98 during a commit
            // sets err.
            try{
                filter.setName(actionForm.getName());
            }
            catch(SmartCabinetException e){
                if("commit".equals(actionForm.getCtx().trim())) {
                    if(e.getErrorCode() == 98){
                        if(!messages.get("name").hasNext()){
                            messages.add("name",
                                    new ActionMessage("EditFilter.message.mustInputName"));
                        }
                        err = true;
                    }
                }
            }

            try{
                SmartCabinet cabinet = binder.getSmartCabinet();
                DataFilterFactory dff = cabinet.getManager().getDataFilterFactory();
                filter.setKey(dff.checkKey(actionForm.getFilterId(), actionForm.getKey(), cabinet));
            } catch(IllegalArgumentException e) {
                messages.add("key", new HibikiActionMessage(e));
                err = true;
            }

            filter.setDescription(actionForm.getDescription());

            filter.setCondition(actionForm.getCondition());

            // As in doInsert, per-record messages are dropped here; detail re-parses the request
            // and shows them again.
            if (!setFilterRecordParameters(binder.getSmartCabinet().getForm(), filter, request, new ActionMessages()))
            {
                err = true;
            }

            if (!err)
            {
                try {
                    getDataFilterFactory(binder.getSmartCabinet()).save(filter, account);

                    // 保存処理が完了以降、TMPファイル削除
                    if(!StringUtils.isEmpty(actionForm.getTransactionId()))
                    {
                        // TMPフォルダ下のフィルタ定義ファイルとワークフォルダをクリアする
                        SetToSessionHandler.clearTemporaryFiles(actionForm.getTransactionId());
                    }

                    actionForm.setFilterId(filter.getId());

                    AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "BRD");
                    // After a successful save the edited flag is cleared and the transaction's
                    // temporary files have already been removed.
                    actionForm.setEdited(false);
                    actionForm.setShowPrerequisite(filter.containsDeletedInfoColumn());
                    return mapping.findForward("doUpdate");
                } catch (SmartCabinetException e) {
                    if (e.getCause() instanceof IllegalArgumentException)
                    {
                        messages.add("key", new HibikiActionMessage(e));
                    }
                    else
                    {
                        log.error("Failed to save filter object.", e);
                    }
                }
            }

            // Only failed updates reach this point. The settings panel gets the binder and filter
            // IDs plus the filter's current name before detail redisplays the form.
            Map<String,String> parameterMap = new HashMap<>();
            parameterMap.put("binderId", String.valueOf(actionForm.getBinderId()));
            parameterMap.put("filterId", String.valueOf(actionForm.getFilterId()));
            SettingPanelsContainer.setToRequest(request, filter.getName(), parameterMap);
        }
        return detail(mapping, actionForm, request, response, messages);
    }

    /**
     * ヘッダーのバインダ登録年情報の取得
     * @param binder Binder
     * @return 登録年
     */
    private Integer getBinderRegYear(Binder binder) {
        // A missing binder or registration date gives the fixed value 2005.
        Date regDate = binder != null ? binder.getRegDate(): null;
        if (regDate == null) return 2005;
        // The year is taken in the application's system time zone rather than the JVM default, so
        // near a year boundary it can differ from the default zone's year.
        Calendar cal = new GregorianCalendar();
        cal.setTimeZone(Application.getHibikiApplication().getSystemTimeZone());
        cal.setTime(binder.getRegDate());
        return cal.get(Calendar.YEAR);
    }

    /**
     * ヘッダーのバインダーを表示に必要な情報のセット
     * @param request HttpServletRequest
     * @param binder Binder
     */
    private void setBinderToRequestContext(HttpServletRequest request, Binder binder) {
        // Puts the binder and its registration year on the request for the page header.
        request.setAttribute("binder", binder);
        request.setAttribute(REQ_BINDER_REG_YEAR, getBinderRegYear(binder));
    }

    public ActionForward detail(ActionMapping mapping, ActionForm _actionForm,
                                HttpServletRequest request,
                                HttpServletResponse response) throws Exception {
        // Entry point with empty messages; delete, doUpdate and doDelete call the five-argument
        // overload with their own messages.
        return detail(mapping, _actionForm, request, response, new ActionMessages());
    }

    public ActionForward detail(ActionMapping mapping, ActionForm _actionForm,
                                HttpServletRequest request,
                                HttpServletResponse response,
                                ActionMessages messages)
        throws Exception
    {
        Session session = SessionValidator.getRequestSession();
        Account account = SessionValidator.getRequestAccount();
        EditFilterForm actionForm = (EditFilterForm) _actionForm;

        // The permission check in checkAuthority guarantees a binder here.
        Binder binder = actionForm.getBinder();

        //ヘッダーのバインダーの登録年、ラベル表示に必要
        setBinderToRequestContext(request, binder);

        SmartCabinet cabinet = binder.getSmartCabinet();
        SmartForm smartForm = cabinet.getForm();

        // Rebuilt on each request, as in insert, so additions use fresh records.
        List<DataFilterRecord> selectorbleRecords = getSelectableRecords(cabinet, smartForm, account);
        request.setAttribute(REQ_SELECTORBLE_RECORDS, selectorbleRecords);

        // The result is ignored, so a held lock does not block the screen.
        BinderService.singleton.checkBinderDefLock(request, binder, SessionValidator.getRequestAccount());

        String ctx = actionForm.getCtx();

        DataFilterImpl filter = null;
        // A GET opens the stored filter supplied by the form. A new transaction ID is issued, and
        // the end of this method writes the filter into new temporary files.
        if ("GET".equalsIgnoreCase(request.getMethod())) {
            /*
            If we go to the editing screen from the link of screen, a temporary file is being created.
            */
            actionForm.setTransactionId(SetToSessionHandler.issueTransactionId());
            filter = actionForm.getFilter();

            if(filter == null){
                throw new ActionErrorException("EditFilter.message.filterNotFound", "BRD");
            }

            if(ctx != null){
                // "receipt" adds the update-confirmation message. With no ctx, the OK result
                // completes the filterEdit audit entry started in checkAuthority.
                if("receipt".equals(ctx)){
                    messages.add("receipt", new ActionMessage("EditFilter.message.receiptForUpdate"));
                }
            } else {
                AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "BRD");
            }

        } else if ("POST".equalsIgnoreCase(request.getMethod())) {
            /* Mark the filter as edited unless committing. */
            if(!"commit".equals(actionForm.getCtx().trim())) {
                actionForm.setEdited(true);
            }
            /* Temporary files in the session on the not saved, read the information from the session. */
            filter = getFilterFromSession(binder.getSmartCabinet(),
                                          actionForm.getTransactionId(),
                                          binder, session, account);

            // フィルタ名設定
            try{
                String name = actionForm.getName();
                if(name != null) {
                 // Same handling as insert: the name is trimmed with wtrim, and the
                 // "mustInputName" message is added once, only for error code 98 during a commit.
                 filter.setName(StringUtil.wtrim(name));
                }
                else {
                 filter.setName(null);
                }
            }
            catch(SmartCabinetException e){
                if("commit".equals(actionForm.getCtx().trim())) {
                    if(e.getErrorCode() == 98 &&
                       !messages.get("name").hasNext()){
                        messages.add("name",
                                new ActionMessage("EditFilter.message.mustInputName"));
                    }
                }
            }
            filter.setKey(actionForm.getKey());

            filter.setDescription(actionForm.getDescription());

            filter.setCondition(actionForm.getCondition());

            /* 条件を削除する. */
            if (ctx != null && "delete-record".equals(ctx)) {
                // Unlike insert, this does not set the edited flag here; a non-commit POST has
                // already set it above.
                String param = actionForm.getParam();
                if (param != null) {
                    try {
                        int recordId = Integer.parseInt(param);
                        filter.removeFilterRecord(recordId);
                    } catch(NumberFormatException e) {
                        log.error(e.getMessage(), e);
                    }
                }
            }

            /* Set up the necessary information of the filter definition. */
            setFilterRecordParameters(smartForm, filter, request, messages);

            /* Add conditions. */
            String nextKey = actionForm.getNextKey();
            // The record counter is advanced as in insert. Here the condition is added after the
            // record parameters were parsed, so it starts with its default condition.
            if (nextKey != null) {
                /* Add this filter if the record for filtering be selected. */
                DataFilterRecord record = findDataFilterRecord(selectorbleRecords, nextKey);
                if (record != null) {
                    int nextId = filter.getNextRecordId();
                    nextId ++;
                    record.setId(nextId);
                    filter.setNextRecordId(nextId);
                    filter.getFilterRecordList().add(record);
                }
            }
        }

        /* Save the filter definition that editing as a temporary file. */
        setFilterToSession(cabinet, actionForm.getTransactionId(), filter, session, account);
        request.setAttribute(REQ_EDITING_FILTER, filter);
        // The settings panel always receives binder and filter IDs from the form, together with
        // the current filter name.
        Map<String,String> parameterMap = new HashMap<>();
        parameterMap.put("binderId", String.valueOf(actionForm.getBinderId()));
        parameterMap.put("filterId", String.valueOf(actionForm.getFilterId()));
        SettingPanelsContainer.setToRequest(request, filter.getName(), parameterMap);

        saveMessages(request, messages);
        actionForm.setShowPrerequisite(filter.containsDeletedInfoColumn());
        return mapping.findForward("detail");
    }

    /**
     * Save the filter to a temporary file in the session.
     * @param filter Filter
     * @param session Session
     * @param account Account
     */
    private void setFilterToSession(SmartCabinet cab,
                                    String transactionId,
                                    DataFilter filter,
                                    Session session, Account account) throws SmartCabinetException {
        // The filter body and its key go to two separate files under the same transaction ID.
        // getFilterFromSession restores the key from its own file after loading the body.
        String absoluteFilename = getTempFilename(transactionId, session);
        getDataFilterFactory(cab).save(filter, absoluteFilename, account);
        getDataFilterFactory(cab).saveTemporaryKey(filter, getTempKeyFilename(transactionId, session));
    }

    /**
     * Load the filter being edited from the temporary file in the session.
     * @param binder Binder
     * @param session Session
     * @param account Account
     */
    private DataFilterImpl getFilterFromSession(SmartCabinet cab,
                                            String transactionId,
                                            Binder binder,
                                            Session session, Account account) {
        // Any exception, including the separator check in checkTransactionId, is logged and
        // rethrown as filterNotFound, so callers never receive a partly loaded filter.
        try {
            String absoluteFilename = getTempFilename(transactionId, session);
            DataFilterImpl filter =
                    (DataFilterImpl)getDataFilterFactory(cab).load(binder.getSmartCabinet(), absoluteFilename);
            String key = getDataFilterFactory(cab).loadTemporaryKey(getTempKeyFilename(transactionId, session));
            filter.setKey(key);
            return filter;
        } catch (Exception e) {
            log.warn("maybe current session has been cleared", e);
            throw new ActionErrorException("EditFilter.message.filterNotFound", "BRD");
        }
    }

    /**
     * Get the downhole temporary file name in the session.
     * @param session Session
     */
    private String getTempFilename(String transactionId, Session session) {
        // Example: transaction ID "t1" gives "<tempdir>/.brdEditFilter-t1.xml". Each open edit
        // therefore has its own file, so parallel edits in one session do not overwrite each
        // other.
        String dirname = session.getTemporaryDirname();
        return dirname + "/.brdEditFilter-"+ checkTransactionId(transactionId) + ".xml";
    }

    /**
     * Gets the name of the temporary key file drops in the session.
     * @param session Session
     */
    private String getTempKeyFilename(String transactionId, Session session) {
        // Differs from the body file only by "Key" in the prefix, so both files for one
        // transaction sit side by side.
        String dirname = session.getTemporaryDirname();
        return dirname + "/.brdEditFilterKey-"+ checkTransactionId(transactionId) + ".xml";
    }

    /**
     * The transaction ID is part of a file name and must not contain a path separator.
     */
    private String checkTransactionId(String transactionId) {
        // A null ID is let through unchanged. An ID containing '/' or '\' is refused with the same
        // filterNotFound error used for a missing file.
        if (transactionId != null
                && (transactionId.indexOf('/') >= 0 || transactionId.indexOf('\\') >= 0)) {
            throw new ActionErrorException("EditFilter.message.filterNotFound", "BRD");
        }
        return transactionId;
    }

    /**
     * Search for filtering records.
     */
    private DataFilterRecord findDataFilterRecord(List<DataFilterRecord> selectorbleRecords,
                                                  String key) {
        // Returns the first non-null record whose key equals the requested key. key must be
        // non-null; both callers check nextKey before calling.
        for (DataFilterRecord _record: selectorbleRecords) {
            if (_record != null
                    && key.equals(_record.getKey())) return _record;
        }
        return null;
    }

    /**
     * The record display in the "column selection" is generated.
     */
    private List<DataFilterRecord> getSelectableRecords(SmartCabinet cab,
                                                        SmartForm smartForm,
                                                        Account viewer) throws Exception {
        // The result is ordered: common records first, then document-lock records if locking is
        // enabled for the form, then searchable form items in ascending item ID order.
        List<DataFilterRecord> selectorbleRecords = getDataFilterFactory(cab).getCommonRecords();

        /* Get the line lock flag and ID. */
        if (smartForm != null
                && BinderService.singleton.enableDocLock(smartForm))
        {
            selectorbleRecords.addAll(getDataFilterFactory(cab).getDocumentLockRecords());
        }

        /* Get the list of items that you want to add. */
        if (smartForm != null) {
            List<FormItem> availableItems = getAvailableItems(cab, smartForm);
            if (availableItems != null && availableItems.size() > 0) {
                for (FormItem formItem: availableItems) {
                    // Items that SmartdbUtil does not consider searchable are skipped before any
                    // record is created.
                    if (!SmartdbUtil.isSearchableItem(formItem)) {
                        continue;
                    }
                    DataFilterRecord _record = getDataFilterFactory(cab).createRecordInstance(formItem, null);
                    // The factory may return null for an item, and such items are skipped.
                    // isSetedTitle is evaluated only for item ID 9002 because the ||
                    // short-circuits for all other IDs.
                    if (_record != null) {
                        // チェックマーク未設定の場合、件名Boxは選択させない
                        if ((formItem.getId() != 9002)
                                || isSetedTitle(smartForm, viewer)) {
                            _record.setFormItem(formItem);
                            selectorbleRecords.add(_record);
                        }
                    }
                }
            }
        }

        return selectorbleRecords;
    }

    private boolean isSetedTitle(SmartForm form, Account viewer) throws Exception {
        /* Check whether you specify the title of the item. */
        String strTitleItemId = null;
        // True only when the form's meta block exists and its "titleItem" property is present and
        // not "0"; otherwise false.
        boolean bRet = false;
        MetaBlock metaBlock = BinderService.singleton.getMetaBlock(form);
        if (metaBlock != null){
            strTitleItemId = metaBlock.getProperty("titleItem");
            if (strTitleItemId != null && !"0".equals(strTitleItemId)) bRet = true;
        }
        return bRet;
    }

    /**
     * Get a list of items available in search page.
     * Returns the list of items in order of ascending item ID.
     * @param smartForm smartForm
     * @return itemList
     */
    private List<FormItem> getAvailableItems(SmartCabinet cab,
                                             SmartForm smartForm) {
        // The capacity comes from getItemMap, but the items themselves come from
        // CABHelper.getOuterItemMap.
        List<FormItem> l = new ArrayList<>(smartForm.getItemMap().size());
        if (smartForm != null){
            Map<Integer, FormItem> itemMap =
                CABHelper.getOuterItemMap(smartForm);
            Iterator<Integer> itemit = itemMap.keySet().iterator();
            while ( itemit.hasNext() )
            {
                Integer itemId = itemit.next();
                FormItem formItem = itemMap.get(itemId);
                // An item is kept only if it is non-null and isAvailableItem accepts it.
                if ( formItem != null && isAvailableItem(cab, smartForm, formItem))
                {
                    l.add(formItem);
                }
            }
        }
        // Sorts by numeric item ID, since the iteration order of the map is not relied on.
        // Example: IDs 12, 3, 7 come out as 3, 7, 12.
        Collections.sort(l, new Comparator<FormItem>() {
           @Override
           public int compare(FormItem l1, FormItem l2) {
             return new Integer(l1.getId()).compareTo(new Integer(l2.getId()));
         }
        });
        return l;
    }

    /**
     * Check whether the item is available.
     * @param form
     * @param item
     * @return true or false
     */
    private boolean isAvailableItem(SmartCabinet cab, SmartForm form, FormItem item)
    {
        // The factory must accept the item, and the item must be visible in the meta block or be
        // the form's title item. A hidden title item is therefore still offered.
        return getDataFilterFactory(cab).isAvailableItem(item)
            && (BinderService.singleton.isVisibleMetaBlockItem(form, item)
                || isTitleItem(form, item));
    }

    /**
     * Whether the Item is set as the Title attribute
     * @param form
     * @param item
     * @return true or false
     */
    private boolean isTitleItem(SmartForm form, FormItem item)
    {
        // A form without a title item always yields false; otherwise only the item IDs are
        // compared.
        FormItem titleItem = BinderService.singleton.getTitleItem(form);
        if (titleItem != null && (titleItem.getId() == item.getId())) return true;
        return false;
    }

    /**
     * Get the factory class of filter.
     * @return Filter factory
     */
    private DataFilterFactory getDataFilterFactory(SmartCabinet cab) {
        // Each call goes through the cabinet's manager. getDataFilterFactory is called again on
        // each use rather than stored in a field.
        return cab.getManager().getDataFilterFactory();
    }

    public ActionForward delete(ActionMapping mapping,
                                ActionForm _actionForm,
                                HttpServletRequest request,
                                HttpServletResponse response) throws Exception {
        Account account = SessionValidator.getRequestAccount();
        ActionMessages messages = new ActionMessages();
        EditFilterForm actionForm = (EditFilterForm)_actionForm;

        Binder binder = actionForm.getBinder();

        SmartCabinet cabinet = binder.getSmartCabinet();
        // Loads the stored filter by the form's ID for the delete confirmation screen.
        DataFilter filter = getDataFilterFactory(cabinet).
                load(binder.getSmartCabinet(), actionForm.getFilterId());
        request.setAttribute(REQ_EDITING_FILTER, filter);

        // Both usage checks run, so a filter used by a view and by a notification shows both
        // messages.
        if (getDataFilterFactory(cabinet).isUsingInView(cabinet, filter, account)) {
            messages.add("receipt", new ActionMessage(ERROR_FILTER_IN_UNSING));
        }

        if(checkFilterIsUsingInNotify(binder, filter)){
            messages.add("receipt", new ActionMessage("EditFilter.message.inUseNotify"));
            saveMessages(request, messages);
        }

        saveMessages(request, messages);
        // If any usage message exists, detail is shown instead of the confirmation screen. It
        // follows detail's rules for the request method, including a fresh transaction on GET.
        if (messages.size() > 0) {
            return detail(mapping, actionForm, request, response, messages);
        }

        // The lock check runs only when no usage message was found, and its result is ignored
        // before forwarding to the confirmation screen.
        BinderService.singleton.checkBinderDefLock(request, binder, SessionValidator.getRequestAccount());

        return mapping.findForward("delete");
    }

    private boolean checkFilterIsUsingInNotify(Binder binder, DataFilter filter) {
        // Reads every notification registered on the binder.
        BinderNotifyService notifyService = BinderNotifyService.getInstance();
        // バインダに登録された通知のリストを取得する
        List<BinderNotify> list = notifyService.findAll(binder);

        boolean isUsingInNotify = false;
        for (BinderNotify notify: list) {
            if(notify == null) continue;
            // For each non-null notification, the IDs from its before-filter condition and its
            // filter condition are combined into one list. The first notification whose combined
            // list contains the filter's ID ends the search with true.
            List<Integer> filterIds = notify.getBeforeFilterCondition().getFilterIdList();
            filterIds.addAll(notify.getFilterCondition().getFilterIdList());

            if(filterIds.contains(filter.getId())){
                isUsingInNotify = true;
                break;
            }
        }
        return isUsingInNotify;
    }

    public ActionForward doDelete(ActionMapping mapping, ActionForm _actionForm,
                                  HttpServletRequest request,
                                  HttpServletResponse response) throws Exception {
        Account account = SessionValidator.getRequestAccount();
        EditFilterForm actionForm = (EditFilterForm) _actionForm;

        Binder binder = actionForm.getBinder();

        SmartCabinet cabinet = binder.getSmartCabinet();
        DataFilterFactory dataFilterFactory = getDataFilterFactory(cabinet);
        // The filter is fetched through DataFilterDAO, not the factory used by delete.
        DataFilter filter = DataFilterDAO.getFilter(cabinet,
                                                    actionForm.getFilterId());
        if ("POST".equalsIgnoreCase(request.getMethod())) {
            // Each guard re-creates the messages, exposes the filter and returns early. A view or
            // notification reference shows detail; a failed lock check returns to the confirmation
            // screen. Neither path deletes or records an OK result.
            if (dataFilterFactory.isUsingInView(cabinet, filter, account)) {
                ActionMessages messages = new ActionMessages();
                request.setAttribute(REQ_EDITING_FILTER, filter);
                messages.add("receipt", new ActionMessage(ERROR_FILTER_IN_UNSING));
                saveMessages(request, messages);
                return detail(mapping, actionForm, request, response, messages);
            }
            if(checkFilterIsUsingInNotify(binder, filter)){
                ActionMessages messages = new ActionMessages();
                request.setAttribute(REQ_EDITING_FILTER, filter);
                messages.add("receipt", new ActionMessage("EditFilter.message.inUseNotify"));
                saveMessages(request, messages);
                return detail(mapping, actionForm, request, response, messages);
            }
            if (!BinderService.singleton.checkBinderDefLock(request, binder, SessionValidator.getRequestAccount()))
            {
                ActionMessages messages = new ActionMessages();
                request.setAttribute(REQ_EDITING_FILTER, filter);
                saveMessages(request, messages);
                return mapping.findForward("delete");
            }

            // The delete is performed and the OK audit result is recorded only after all three
            // guards pass.
            dataFilterFactory.delete(cabinet, filter, account);
            AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "BRD");

            if (log.isInfoEnabled()){
                log.info("Delete a table view defition for binderId="
                        + String.valueOf(binder.getId()));
            }
        }
        // Runs for every request method and every outcome that reaches here, just before list
        // reloads all filters for display.
        DataFilterDAO.clearInRequestCache(cabinet);

        return list(mapping, actionForm, request, response);
    }

    /**
     * Reuse events, copy button pressed.
     * @param mapping Mapping
     * @param _actionForm ActionForm
     * @param request Request
     * @param response Response
     */
    public ActionForward reuse(ActionMapping mapping, ActionForm _actionForm,
             HttpServletRequest request,
             HttpServletResponse response) throws Exception {
        // Unlike the other handlers, the session is taken from the request passed in.
        Session session = SessionValidator.getSession(request);
        Account account = SessionValidator.getRequestAccount();
        EditFilterForm actionForm = (EditFilterForm) _actionForm;

        Binder binder = actionForm.getBinder();

        //ヘッダーのバインダーの登録年、ラベル表示に必要
        setBinderToRequestContext(request, binder);

        int filterId = actionForm.getFilterId();
        // A filter ID of 0 means no source was chosen, and the request is rejected before any lock
        // check or loading.
        if (filterId == 0)
        {
            throw new ActionErrorException("EditFilter.message.noCopyFilter", "BRD");
        }

        BinderService.singleton.checkBinderDefLock(request, binder, SessionValidator.getRequestAccount());

        DataFilterImpl filter = null;

        SmartCabinet cabinet = binder.getSmartCabinet();
        SmartForm smartForm = cabinet.getForm();

        List<DataFilterRecord> selectableRecords = getSelectableRecords(cabinet, smartForm, account);
        request.setAttribute(REQ_SELECTORBLE_RECORDS, selectableRecords);

        if ("GET".equals(request.getMethod())) {
            // The source ID is kept on the form. The copy is then loaded from the stored filter
            // and prepared under a new transaction ID.
            actionForm.setCopyFromFilterId(filterId);

            actionForm.setTransactionId(SetToSessionHandler.issueTransactionId());
            filter = (DataFilterImpl)getDataFilterFactory(cabinet).load(cabinet, filterId);
            if(filter == null){
                throw new ActionErrorException("EditFilter.message.filterNotFound", "BRD");
            }

            HibikiMessageTool tool = new HibikiMessageTool();
            // Setting the ID to 0 makes the copy a new filter. The name gets the localized
            // "prefix.copy" message in front, and the key is made unique by copyKey.
            filter.setId(0);
            filter.setName(tool.get("prefix.copy") + filter.getName());
            // コピー場合、すでに存在するキーに対して重複のないキーを設定する
            filter.setKey(copyKey(cabinet, filter.getKey()));

            // The copy exists only in the temporary files, and on the "insert" screen, until the
            // user saves it.
            setFilterToSession(cabinet,
                               actionForm.getTransactionId(), filter, session, account);
            request.setAttribute(REQ_EDITING_FILTER, filter);
        }
        actionForm.setShowPrerequisite(filter.containsDeletedInfoColumn());
        return mapping.findForward("insert");
    }

    /**
     * コピーの場合、キーが重複以内に「キーのコピー」と数字を加えてみる
     * ユーザ定義のキーが150の長さで作成された場合、コピーキーの長さが制限値を超える場合があります。
     * そのため、「キーのコピー」の数字を加えて制限値を超えないように計算する場合、
     * 制限値と最大数字桁から超える部分を削除して、重複以内に「キーのコピー」と数字を加えて
     * 重複以内になったキーを作成する
     * @param cabinet SmartCabinet
     * @param key String
     * @return String
     */
    private String copyKey(SmartCabinet cabinet, String key) throws SmartCabinetException {
        // A null or empty key is returned unchanged, so a source without a key yields a copy
        // without a key.
        if (StringUtils.isEmpty(key)) return key;

        // セッションのロケールに応じたサフィックスを取得する
        Locale locale = SessionValidator.getRequestSession().getLocale();
        // The suffix comes from the BRD message resources in the session's locale, so the
        // generated key depends on the user's language.
        String suffix = new HibikiMessageTool().getMessageResources("BRD").getMessage(locale, "Binder.item.copy.suffix");
        int idx = 1;

        String tmpKey = key;
        // Tries key + suffix + number, starting from 1, until the candidate is unused and at most
        // 150 characters long. Example with a two-character suffix: if "k" + suffix + "1" exists,
        // the next try is "k" + suffix + "2", and that is returned if free.
        while (getDataFilterFactory(cabinet).findFilterIdByKey(cabinet, tmpKey + suffix + idx) != null
                || (tmpKey + suffix + idx).length() > 150) {
            idx ++;
            if ((tmpKey + suffix + idx).length() > 150) {
                // When the next number would exceed 150 characters, the base is cut to fit and
                // numbering restarts at 1. Example with a two-character suffix and a 148-character
                // key: 148+2+1=151, so idx becomes 2, the key is cut to 150−3=147 characters, idx
                // resets to 1, and the candidate is 150 characters.
                tmpKey = StringUtils.left(tmpKey, 150 - (suffix + idx).length());
                idx = 1;
            }
        }

        return tmpKey + suffix + idx;
    }
}
