/*
 * Handles the web screens for a binder's notification definitions: listing them, creating,
 * editing, copying and deleting them, and previewing cron schedules as JSON. checkAuthority
 * rejects accounts that may not edit the binder's notify settings, and it tags audit fields for
 * each function. update and reuse prepare a notify, give the form a transaction id on GET, and
 * keep the notify in the session under that id. doUpdate then merges the posted values into that
 * session object, validates them and saves them in a database transaction. editing_return builds
 * the request attributes for every edit screen.
 */
package jp.co.fenritia.insuite.brd.action;

import com.google.common.collect.Sets;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.audit.AuditBean;
import jp.co.fenritia.hibiki.audit.AuditConfig;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.hibiki.smartdb.helper.CronExpressionUtil;
import jp.co.fenritia.hibiki.smartdb.helper.CronProperties;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.BinderNotify;
import jp.co.fenritia.insuite.brd.binder.HttpCallInfo;
import jp.co.fenritia.insuite.brd.form.EditNotifyForm;
import jp.co.fenritia.insuite.brd.form._BRDActionForm;
import jp.co.fenritia.insuite.brd.service.BinderNotifyService;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.brd.service.SmartdbUtil;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.CAB;
import jp.co.fenritia.insuite.smartcab.DataFilter;
import jp.co.fenritia.insuite.smartcab.DataFilterFactory;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.action.SetToSessionHandler;
import jp.co.fenritia.insuite.smartcab.helper.CABHelper;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.message.impl.MessageType;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.utils.DateSelector;
import jp.co.fenritia.insuite.system.utils.StringUtil;
import jp.co.fenritia.insuite.system.velocity.HibikiActionMessage;

import org.apache.commons.collections.MultiMap;
import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

public class EditNotifyAction extends _BRDDispatchAction {

    /**
     * One shared service instance does every lookup, save, delete and cron scheduling here; edit
     * state lives in the session and request, not in fields of this action.
     */
    private BinderNotifyService notifyService = BinderNotifyService.getInstance();

    /**
     * This is the session key prefix; the full key adds "_" and the form's transaction id, so
     * transaction id "T1" gives "BRD_BINDER_NOTIFY_T1" and each edit screen in one session keeps
     * its own notify object.
     */
    private static final String BRD_BINDER_NOTIFY = "BRD_BINDER_NOTIFY";
    /**
     * These are request parameter prefixes for the account pickers of the variable and constant
     * recipient groups; copySessionToForm adds "_" and the notify id to build each parameter name.
     */
    private static final String BRD_BINDER_NOTIFY_TO_VARIABLE = "BRD_BINDER_NOTIFY_TO_VARIABLE";
    private static final String BRD_BINDER_NOTIFY_TO_CONSTANT = "BRD_BINDER_NOTIFY_TO_CONSTANT";

    @Override
    protected String defaultFunctionName() {
        return "detail";
    }

    @Override
    protected ActionForward checkAuthority(ActionMapping mapping, ActionForm _actionForm,
            HttpServletRequest request, HttpServletResponse response, String method) throws Exception {
        // The binder is loaded and the permission is checked first, so every function that passes
        // through here fails with accessDenied when the account may not edit the binder's
        // notification settings.
        Account account = SessionValidator.getRequestAccount();
        EditNotifyForm actionForm = (EditNotifyForm)_actionForm;
        Binder binder = loadBinder(actionForm.getBinderId(), account, request);
        BinderAuthorityChecker bac = binder.getAuthorityChecker(account);
        if (!bac.isSettingNotifyEditable()) {
            throw new ActionErrorException("Error.message.accessDenied", "BRD");
        }
        
        String func = ((_BRDActionForm)_actionForm).getFunc();
        EditNotifyForm _form = (EditNotifyForm)_actionForm;
        BinderNotify notify = _form.getNotify();
        
        //画面遷移の場合とわかるとき
        if (StringUtils.equals("changed", _form.getNotifyType())) {
            // When the form reports notifyType "changed", no audit operation or objective is set
            // for this request.
            return null;
        }
        
        // The binder id becomes the audit objective for the three audited functions below; other
        // function names get no audit values here.
        String binderId = String.valueOf(binder.getId());
        if(StringUtils.equals(func, "update")) {
            AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "ackEdit", "BRD");
            AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective, binderId, "BRD");
        } else if(StringUtils.equals(func, "doUpdate")) {
            // 保存済みの通知があればDBの値を取得する
            BinderNotify _notify = notifyService.find(binder, notify.getId());
            if (_notify != null) {
                notify = _notify;
            }
            // When find returns a stored notify the save is audited as an update; when it returns
            // null, as for a new or copied definition, the save is audited as an insert.
            String opcode = (_notify == null) ? "ackInsert" : "ackUpdate";
            AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, opcode, "BRD");
            AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective, binderId, "BRD");
            
        } else if(StringUtils.equals(func, "doDelete")) {
            AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "ackDelete", "BRD");
            AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective, binderId, "BRD");
            
        }
        
        return null;
    }

    /**
     * 編集画面からの遷移用
     *
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @param key
     * @return
     * @throws Exception
     */
    private ActionForward editing_return(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response, String key) throws Exception {
        // Every editing path (insert, update, doUpdate, reuse) ends here and forwards to the
        // mapping named by key, so these attributes are present whatever the outcome.
        EditNotifyForm _form = (EditNotifyForm) form;

        Account account = SessionValidator.getRequestAccount();
        Binder binder = loadBinder(_form.getBinderId(), account, request);

        //SmartForm
        SmartForm smartForm = binder.getSmartCabinet().getForm();
        //アカウント系の項目リスト
        List<FormItem> accountItemList = (smartForm != null) ? CABHelper.allAccountItems.grep(CABHelper.getOuterItemList(smartForm)) : new ArrayList<FormItem>();
        request.setAttribute("accountListFormItem", accountItemList);
        //テキスト系の項目リスト
        List<FormItem> customItemList = (smartForm != null) ? CABHelper.allTextItems.grep(CABHelper.getOuterItemList(smartForm)) : new ArrayList<FormItem>();
        request.setAttribute("customRecipientsFormItem", customItemList);
        //ファイル系の項目リスト
        List<FormItem> fileFolderItemList = (smartForm != null) ? CABHelper.allFileItems.grep(CABHelper.getOuterItemList(smartForm)) : new ArrayList<FormItem>();
        request.setAttribute("fileFolderFormItem",fileFolderItemList);

        //通知種別
        request.setAttribute("notifyTypes", BinderNotifyService.notifyTypeList);

        //フィルター（削除種別レコード以外）
        SmartCabinet cabinet = binder.getSmartCabinet();
        DataFilterFactory dataFilterFactory = cabinet.getManager().getDataFilterFactory();
        // Filters come from the cabinet's filter factory, with delete-type record filters left
        // out.
        request.setAttribute("availableFilters", dataFilterFactory.getFiltersWithoutDelTypeRecord(cabinet));

        // 有効期限
        setValidityTerm(_form, _form.getNotify());

        request.setAttribute("binder", binder);
        request.setAttribute("isNotifyEditting", true);
        request.setAttribute("validMessageTypes", SmartdbUtil.getBinderValidMessageTypes());

        Configuration defaultConfig = Application.getHibikiApplication().getSystemDefault();
        // Unless the system default enables message methods (false when unset), the notify is
        // forced to mail only, which overwrites whatever types the form carried.
        if (!defaultConfig.defaultBoolean("brd.binder.notify.message-methods.enable", false)) {
            _form.getNotify().setMessageTypes(Sets.newHashSet(MessageType.MAIL));
        }

        return mapping.findForward(key);
    }

    public ActionForward list(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        Account account = SessionValidator.getRequestAccount();
        EditNotifyForm _form = (EditNotifyForm) form;

        Binder binder = loadBinder(_form.getBinderId(), account, request);
        BinderService.singleton.checkBinderDefLock(request, binder, SessionValidator.getRequestAccount());

        // getOrderedNotifyListMap groups the binder's definitions into a MultiMap for the list
        // screen, and the filter map lets that screen look up filters by id.
        List<BinderNotify> list = notifyService.findAll(binder);
        MultiMap notifyListMap = notifyService.getOrderedNotifyListMap(list);
        request.setAttribute("notifyListMap", notifyListMap);
        request.setAttribute("smartForm", binder.getSmartCabinet().getForm());
        request.setAttribute("accountManager", Application.getHibikiApplication().getAccountManager());

        setFilterListToRequest(request, binder, account);

        return mapping.findForward("list");
    }

    private void setFilterListToRequest(HttpServletRequest request, Binder binder, Account account) {
        // This maps filter id to filter for the list and delete screens. If loading fails, the
        // exception is logged and the map keeps whatever was collected, so the screen still
        // renders.
        Map<Integer, DataFilter> filterMap = new HashMap<Integer, DataFilter>();
        try {
            List<? extends DataFilter> filterList = binder.getSmartCabinet().getManager().getDataFilterFactory().getAvailableFilters(binder.getSmartCabinet(), account);
            for (DataFilter filter : filterList) {
                filterMap.put(filter.getId(), filter);
            }
        } catch (Exception e) {
            log.error("Failed to load Filter definition file", e);
        }
        request.setAttribute("filterMap", filterMap);
    }

    public ActionForward insert(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        EditNotifyForm _form = (EditNotifyForm)form;
        BinderNotify notify = _form.getNotify();
        // Clearing the id makes update build a fresh notify of the form's type instead of loading
        // a stored one.
        notify.setId(null);
        // The forward that update returns is discarded. The call still issues the transaction id
        // on GET and stores the new notify in the session; editing_return then runs again to
        // forward to "insert".
        update(mapping, _form, request, response);
        return editing_return(mapping, form, request, response, "insert");
    }

    public ActionForward update(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        // This loads the notify to edit, or creates one when the id is null, makes it the form's
        // notify and keeps it in the session so doUpdate can merge posted values into it.
        Session session = SessionValidator.getRequestSession();
        Account account = SessionValidator.getRequestAccount();
        EditNotifyForm _form = (EditNotifyForm) form;
        Binder binder = loadBinder(_form.getBinderId(), account, request);

        // バインダ定義のロックを確認する
        BinderService.singleton.checkBinderDefLock(request, binder, SessionValidator.getRequestAccount());

        BinderNotify notify = _form.getNotify();

        if (notify.getId() == null) {
            notify = notifyService.create(notify.getType());
        }
        else {
            // 編集対象の通知をDBより取得
            notify = notifyService.find(binder, notify.getId());
            if (notify == null) {
                throw new ActionErrorException("BinderNotify.message.noNotify", "BRD");
            }
        }
        // 編集対象の通知を設定
        _form.setNotify(notify);

        // Only a GET starts a new edit with a fresh transaction id; other methods keep the id
        // posted with the form and so overwrite the same session entry.
        if ("GET".equalsIgnoreCase(request.getMethod())) {
            _form.setTransactionId(SetToSessionHandler.issueTransactionId());
        }
        // 編集中の通知をトランザクションIDごとにセッションへ保持する
        session.setAttribute(BRD_BINDER_NOTIFY + "_" + _form.getTransactionId(), notify);
        if ("GET".equalsIgnoreCase(request.getMethod())) {
            AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "BRD");
            AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.target, notify.toString(), "BRD");
        }


        return editing_return(mapping, form, request, response, "update");
    }

    /**
     * 画面入力を取り込んだので変更を保存する。
     *
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public ActionForward doUpdate(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        // Saving follows a fixed order: merge the post into the session notify, handle
        // redisplay-only posts, then validate and write. copySessionToForm puts the session object
        // on the form, so each later getNotify call sees the merged values.
        Session session = SessionValidator.getRequestSession();
        Account account = SessionValidator.getRequestAccount();
        EditNotifyForm _form = (EditNotifyForm) form;
        Binder binder = loadBinder(_form.getBinderId(), account, request);

        BinderNotify notify = _form.getNotify();

        // フォームのパラメータを取り出す
        _form.parseHttpParameters(request);

        // 入力内容をセッションの通知へコピー
        if (!copySessionToForm(_form, session, request)) {
            // Date problems stop here; copySessionToForm has already saved the messages, and the
            // edit screen is shown again.
            return editing_return(mapping, form, request, response, "update");
        }

        // A non-empty selector event means the post only drives the screen, so nothing is
        // validated or saved; the form is flagged as edited and redisplayed.
        if (!StringUtils.isEmpty(_form.getSelector().getEvent())) {
            _form.setEdited(true);
            return editing_return(mapping, form, request, response, "update");
        }

        if (!StringUtils.isEmpty(_form.getNotifyType())) {
            // A non-empty notifyType marks a type change rather than a save: values for parts the
            // new type does not show are cleared before redisplay.
            adjustNotifyParts(_form.getNotify());
            return editing_return(mapping, form, request, response, "update");
        }

        notify = _form.getNotify();

        ActionErrors messages = new ActionErrors();

        // The lock check and validation both run before the branch, so validation messages are
        // collected even when the binder definition is locked.
        boolean lockErr = !BinderService.singleton.checkBinderDefLock(request, binder, SessionValidator.getRequestAccount());

        boolean isInputValid = validate(notify, _form, messages);

        // For example, valid input on a locked binder skips the save and shows only the messages
        // gathered so far.
        if (isInputValid && !lockErr) {

            // 通知を保存する
            DatabaseSession db = null;
            try {
                db = Application.getHibikiApplication().getDatabaseSession();
                // Saving the definition and, for cron notifies, scheduling its timer sit in one
                // try block, so an exception from scheduling also rolls back the transaction.
                db.beginTransaction();

                notify = _form.getNotify();
                notifyService.save(binder, notify);
                if (notify.getType().equals("cron")) {
                    notifyService.scheduleTimerBinderNotify(binder, notify);
                }

                db.commit();
                AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "BRD");
                AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.target, notify.toString(), "BRD");
                // The success message goes into the same ActionErrors collection as failures and
                // is stored through saveErrors below.
                messages.add("notify", new ActionMessage("BinderNotify.message.update"));
                _form.setEdited(false);
            } catch (Exception e) {
                // db stays null when getDatabaseSession itself throws, hence the check before
                // rolling back.
                if (db != null) {
                    db.rollback();
                }
                log.error("Failed to save binder notify. BinderId: " + binder.getId() + " NotifyId: " + notify.getId(), e);
                AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.NG, "BRD");
                AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.target, notify.toString(), "BRD");
                messages.add("notify", new ActionMessage("BinderNotify.message.updateFailed"));
            } finally {
                db = safe_close(db);
            }

            saveErrors(request, messages);
            _form.setScrollPosition(0);
        }
        else {
            saveErrors(request, messages);
            _form.setScrollPosition(0);
        }

        // Success and failure alike return to the edit screen through the "doUpdate" forward.
        return editing_return(mapping, form, request, response, "doUpdate");
    }

    /**
     * 表示されない項目の値をクリアする。
     *
     * @param notify
     */
    private void adjustNotifyParts(BinderNotify notify) {
        // The display info comes from the notify itself, so after a type change it reflects the
        // new type.
        BinderNotify.NotifyPropertyDisplayInfo showInfo = notify.getPropertyDisplayInfo();

        if (!showInfo.isShowTitle()) {
            notify.setTitle(null);
        }
        if (!showInfo.isShowBody()) {
            notify.setContent(null);
        }
        if (!showInfo.isShowAttaches()) {
            notify.setFileItemId(null);
        }
        if (!showInfo.isShowSender()) {
            notify.setFromType(null);
        }
        if (!showInfo.isShowRecipient()) {
            // Recipients are replaced by an empty set, not nulled, so the custom-recipient
            // clearing just below still finds objects to clear.
            notify.setTo(new BinderNotify.RecipientsSet());
        }
        if (!showInfo.isShowCustomRecipient()) {
            notify.getTo().getVariable().setCustomFormItem(null);
            notify.getTo().getVariable().setCustomString(null);
            notify.getTo().getConstant().setCustomFormItem(null);
            notify.getTo().getConstant().setCustomString(null);
        }
        if (!showInfo.isShowHttpCall()) {
            // The HTTP call settings become a new empty HttpCallInfo, which copySessionToForm and
            // validate read without null checks.
            notify.setHttpCall(new HttpCallInfo());
        }
    }

    public ActionForward delete(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        // This shows the delete confirmation screen; unlike the other functions it takes the
        // account through getAccount(request) and rejects a missing binder with noBinder.
        Account account = SessionValidator.getAccount(request);

        EditNotifyForm _form = (EditNotifyForm) form;
        Binder binder = loadBinder(_form.getBinderId(), account, request);
        if (binder == null) {
            throw new ActionErrorException("Document.message.noBinder", "BRD");
        }

        BinderNotify notify = _form.getNotify();
        // A missing id and an unknown id both report noNotify, so the confirmation only ever shows
        // a stored definition.
        if(notify.getId() == null) {
            throw new ActionErrorException("BinderNotify.message.noNotify", "BRD");
        }

        notify = notifyService.find(binder, notify.getId());
        if (notify == null) {
            throw new ActionErrorException("BinderNotify.message.noNotify", "BRD");
        }
        _form.setNotify(notify);

        BinderService.singleton.checkBinderDefLock(request, loadBinder(_form.getBinderId(), account, request), account);

        // The same filter map, smart form and account manager as the list screen let the
        // confirmation show the definition's details.
        setFilterListToRequest(request, binder, account);
        request.setAttribute("smartForm", binder.getSmartCabinet().getForm());
        request.setAttribute("accountManager", Application.getHibikiApplication().getAccountManager());
        request.setAttribute("validMessageTypes", SmartdbUtil.getBinderValidMessageTypes());

        return mapping.findForward("delete");
    }

    public ActionForward doDelete(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        // Deletion happens only on POST; any other method with valid ids falls through to the list
        // screen without changing anything.
        Account account = SessionValidator.getRequestAccount();
        EditNotifyForm _form = (EditNotifyForm) form;
        Binder binder = loadBinder(_form.getBinderId(), account, request);

        BinderNotify notify = notifyService.find(binder, _form.getNotify().getId());
        if(notify == null) {
            throw new ActionErrorException("BinderNotify.message.noNotify", "BRD");
        }

        // バインダ定義がロックされていれば削除画面へ戻る
        if(!BinderService.singleton.checkBinderDefLock(request, loadBinder(_form.getBinderId(), account, request), account)) {
            // When the lock check fails, the confirmation screen is shown again and nothing is
            // deleted.
            return mapping.findForward("delete");
        }

        ActionErrors messages = new ActionErrors();
        if ("POST".equalsIgnoreCase(request.getMethod())) {
            DatabaseSession db = null;
            try {
                db = Application.getHibikiApplication().getDatabaseSession();
                db.beginTransaction();
                // The open DatabaseSession is passed in so the removal runs inside this
                // transaction.
                notifyService.delete(db, binder, notify.getId());
                db.commit();

                AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "BRD");
                AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.target, notify.toString(), "BRD");

                if (log.isInfoEnabled()) {
                    log.info("Delete a binder notify defition for binderId=" + binder.getId());
                }
            } catch (Exception e) {
                if (db != null) {
                    db.rollback();
                }
                log.error("Failed to delete binder notify. BinderId: " + binder.getId() + " NotifyId: " + notify.getId(), e);

                AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.NG, "BRD");
                AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.target, notify.toString(), "BRD");

                messages.add("notify", new ActionMessage("BinderNotify.message.deleteFailed"));
                saveErrors(request, messages);
                // On failure the error message is saved and delete rebuilds the confirmation
                // screen, reloading the notify from the database.
                return delete(mapping, _form, request, response);
            } finally {
                if (db != null) {
                    db.close();
                }
            }
        }

        // After a successful POST the list is rebuilt from the database, so the removed definition
        // no longer appears.
        return list(mapping, _form, request, response);
    }

    public ActionForward reuse(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // This starts editing a copy of an existing definition; a null id and an unknown id both
        // end in noCopyNotify.
        Session session = SessionValidator.getSession(request);
        Account account = SessionValidator.getRequestAccount();

        EditNotifyForm _form = (EditNotifyForm) form;
        Binder binder = loadBinder(_form.getBinderId(), account, request);
        BinderNotify notify = null;
        String notifyId = _form.getNotify().getId();
        if (notifyId != null) {
            notify = notifyService.find(binder, notifyId);
        }
        if(notify == null) {
            throw new ActionErrorException("BinderNotify.message.noCopyNotify", "BRD");
        }

        BinderService.singleton.checkBinderDefLock(request, binder, SessionValidator.getRequestAccount());


        if ("GET".equalsIgnoreCase(request.getMethod())) {
            // コピー後、別の定義とする
            notify.setId(null);
            HibikiMessageTool tool = new HibikiMessageTool();
            // The copy's name is the localized "prefix.copy" message followed by the original
            // name; defaultString turns a null name into "" before the join.
            notify.setName(tool.get("prefix.copy") + StringUtils.defaultString(notify.getName()));

            _form.setTransactionId(SetToSessionHandler.issueTransactionId());
            _form.setNotify(notify);
            // The source id is kept on the form separately because the notify itself no longer
            // carries it.
            _form.setCopyFromNotifyId(notifyId);
            session.setAttribute(BRD_BINDER_NOTIFY + "_" + _form.getTransactionId(), notify);
        }

        // Non-GET requests neither reset the copy nor write the session, and they record no audit
        // result.
        if ("GET".equalsIgnoreCase(request.getMethod())) {
            AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "BRD");
            AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.target, notify.toString(), "BRD");
        }
        // The copy is edited on the normal update screen, so doUpdate saves it like any other
        // definition.
        return editing_return(mapping, form, request, response, "update");
    }

    /**
     * フォームの入力内容をセッション上の編集対象の通知へコピーし、フォームに設定する
     *
     * @param form
     * @param session
     * @param request
     * @return 日付入力に問題がなければtrue
     * @throws Exception
     */
    private boolean copySessionToForm(EditNotifyForm form, Session session, HttpServletRequest request) throws Exception {

        // 編集中の通知を取得する
        BinderNotify dst = (BinderNotify)session.getAttribute(BRD_BINDER_NOTIFY + "_" + form.getTransactionId());
        // Without a session entry for the posted transaction id, for example when the edit did not
        // start through update or reuse, the request fails with noNotifyObject.
        if (dst == null) {
            throw new ActionErrorException("Document.message.noNotifyObject", "BRD");
        }

        BinderNotify src = form.getNotify();

        // dst is the session object and src holds the freshly bound form values; fields are copied
        // one by one, so dst keeps any state that is not copied here.
        dst.setId(src.getId());
        dst.setName(src.getName());
        dst.setType(src.getType());
        // 先頭・末尾のスペースを除去
        dst.setTitle(StringUtil.wtrim(src.getTitle()));
        dst.setMessageTypes(src.getMessageTypes());
        dst.setEnableNotify(src.isEnableNotify());
        // src is changed before it is copied, so a cron notify always ends up with enableAuto true
        // and therefore with user-editable recipients false.
        if ( src.getType().equals("cron") ) {
            // 定期通知の場合は常に自動交付とする
            src.setEnableAuto(true);
        }
        dst.setEnableAuto(src.isEnableAuto());
        // For example, enableAuto true with user-editable recipients ticked still stores false.
        if ( dst.isEnableAuto() ) {
            dst.setEnableUserEditRecipients(false);    //自動交付の際はRecipientsの手動変更は無効
        } else {
            dst.setEnableUserEditRecipients(src.isEnableUserEditRecipients());
        }
        dst.setContent(src.getContent());
        dst.setAttachment(src.getAttachmentAsString());

        // 事前フィルタ条件
        {
            // By the end of this block and the next line, dst holds src's condition objects for
            // both the before filter and the execution filter.
            dst.setUseBefore(src.isUseBefore());
            dst.getBeforeFilterCondition().setFilterIdList(
                    src.getBeforeFilterCondition().getFilterIdListAsString());
            dst.setBeforeFilterCondition(src.getBeforeFilterCondition());
        }

        // フィルタ情報 (通知実行条件)
        dst.getFilterCondition().setFilterIdList(src.getFilterCondition().getFilterIdListAsString());
        dst.setFilterCondition(src.getFilterCondition());
        
        if(form.getValidityTermBegin() != null) {
            // A date is taken only when its selector exists; a missing selector leaves the stored
            // date unchanged.
            dst.setBeginDate(form.getValidityTermBegin().getSelectedDate());
        }
        if(form.getValidityTermEnd() != null) {
            dst.setEndDate(form.getValidityTermEnd().getSelectedDate());
        }
        
        // 送信元タイプ
        String fromType = request.getParameter("fromType");
        // The sender type and its content are read directly from request parameters, not from the
        // bound form; any other type value keeps the previous content.
        dst.setFromType(fromType);
        if ("user".equals(fromType)) {
            // For "user" the parameter name ends in the notify id, so id "7" gives
            // "BRD_BINDER_NOTIFY_FROM_7" and a null id gives "..._null". An absent parameter
            // stores "", which validate reports as a missing sender when the sender is shown.
            if (request.getParameter("BRD_BINDER_NOTIFY_FROM_" + dst.getId()) != null) {
                dst.setFromContent(request.getParameter("BRD_BINDER_NOTIFY_FROM_" + dst.getId()));
            } else {
                dst.setFromContent("");
            }
        } else if ("text".equals(fromType)) {
            dst.setFromContent(request.getParameter("textFrom"));
        } else if ("custom".equals(fromType)) {
            dst.setFromContent(request.getParameter("customFrom"));
        }

        // 宛先
        BinderNotify.RecipientsSet dstRecipientTo = dst.getTo();
        BinderNotify.RecipientsSet srcRecipientTo = src.getTo();

        //登録アカウントリスト
        AccountList vList = getAccountList(request, BRD_BINDER_NOTIFY_TO_VARIABLE + "_" + dst.getId());
        AccountList cList = getAccountList(request, BRD_BINDER_NOTIFY_TO_CONSTANT + "_" + dst.getId());

        // Invalid accounts are purged only when the system setting is "none"; with any other
        // setting they stay in the lists.
        if(CAB.getInstance().getShowInvalidAccount().equals("none")) {
            // システム設定が「無効アカウントを全くリストアップしない」の場合、無効アカウントを削除する
            if(vList != null) {
                vList.purgeInvalidAccountStrict();
            }
            if(cList != null) {
                cList.purgeInvalidAccountStrict();
            }
        }
        dstRecipientTo.getVariable().setAccount(vList);
        dstRecipientTo.getConstant().setAccount(cList);

        // Roles, form items, custom form items and custom strings are copied for both the variable
        // and the constant group.
        dstRecipientTo.getVariable().setRole(srcRecipientTo.getVariable().getRole());
        dstRecipientTo.getConstant().setRole(srcRecipientTo.getConstant().getRole());

        dstRecipientTo.getVariable().setFormItem(srcRecipientTo.getVariable().getFormItem());
        dstRecipientTo.getConstant().setFormItem(srcRecipientTo.getConstant().getFormItem());

        dstRecipientTo.getVariable().setCustomFormItem(srcRecipientTo.getVariable().getCustomFormItem());
        dstRecipientTo.getConstant().setCustomFormItem(srcRecipientTo.getConstant().getCustomFormItem());

        dstRecipientTo.getVariable().setCustomString(srcRecipientTo.getVariable().getCustomString());
        dstRecipientTo.getConstant().setCustomString(srcRecipientTo.getConstant().getCustomString());

        // cronプロパティ
        CronProperties prop = src.getCronProperties();
        // Only weekly cron schedules take their days from the form's dayOfWeeks; other schedules
        // keep the cron properties exactly as bound.
        if("cron".equals(src.getType()) &&
                "weekly".equals(src.getCronProperties().getScheduleType())) {
            prop.setDayOfWeeks(form.getDayOfWeeks());  //フォームで選択された曜日を設定
        }

        // dst now shares src's CronProperties object.
        dst.setCronProperties(prop);

        // HTTPコール定義情報
        HttpCallInfo httpCallSrc = src.getHttpCall();
        HttpCallInfo httpCallDst = dst.getHttpCall();
        // The HTTP call fields are copied into dst's existing HttpCallInfo rather than replacing
        // that object.
        httpCallDst.setMethod(httpCallSrc.getMethod());
        httpCallDst.setUrl(httpCallSrc.getUrl());
        httpCallDst.setBasicAuth(httpCallSrc.isBasicAuth());
        httpCallDst.setBody(httpCallSrc.getBody());
        httpCallDst.setHeader(httpCallSrc.getHeader());
        httpCallDst.setUsername(httpCallSrc.getUsername());
        httpCallDst.setPassword(httpCallSrc.getPassword());
        httpCallDst.setContentType(httpCallSrc.getContentType());

        // From here on the form's notify is the session object, which is what doUpdate validates
        // and saves.
        form.setNotify(dst);



        ActionErrors errors = new ActionErrors();
        boolean success = true;

        // The non-short-circuit | sends both selectors through validateDateSelector, which can
        // also reset or range them, even when the begin selector already fails.
        if(!validateDateSelector(form.getValidityTermBegin()) | !validateDateSelector(form.getValidityTermEnd())) {
            errors.add("notify", new ActionMessage("Binder.message.invalidDate"));
            success = false;
        } else {
            // 開始日～終了日の整合性確認
            if(dst.getBeginDate() != null && dst.getEndDate() != null) {
                // A begin date later than the end date gives compareTo > 0 and the minMax error;
                // equal dates pass, and a missing date on either side skips the check.
                if(dst.getBeginDate().compareTo(dst.getEndDate()) > 0) {
                    errors.add("notify", new ActionMessage("BinderNotify.message.date.minMax"));
                    success = false;
                }
            }
        }

        // Only date checks decide this result; all other input is checked later by validate.
        if (!success) {
            saveErrors(request, errors);
            form.setScrollPosition(0);
        }

        return success;
    }


    /**
     * 入力チェックを行う。
     *
     * @param notify
     * @param form
     * @param errors
     * @return エラーがなければTrueそうでなければFalse
     */
    private boolean validate(BinderNotify notify, EditNotifyForm form, ActionMessages errors) {

        // Every check runs and adds its own message, so one save attempt reports all problems
        // instead of stopping at the first.
        boolean valid = true;
        BinderNotify.NotifyPropertyDisplayInfo showInfo = notify.getPropertyDisplayInfo();

        //配信方法
        if(notify.getMessageTypes().isEmpty()) {
            // An empty set of delivery methods is an error whatever the display info says.
            errors.add("notify", new HibikiActionMessage("BinderNotify.message.messageTypes.empty", "BRD"));
            valid = false;
        }

        String fromType = notify.getFromType();

        //送信元
        if (showInfo.isShowSender()) {
            // The "user", "text" and "custom" sender types need content; any other sender type
            // passes without it.
            if (("user".equals(fromType) || "text".equals(fromType) || "custom".equals(fromType)) && StringUtils.isEmpty(notify.getFromContent())) {
                errors.add("notify", new HibikiActionMessage("BinderNotify.message.noFrom", "BRD"));
                valid = false;
            }
            if (showInfo.isShowCustomSender()) {
                // Emailチェック（任意のメールアドレス入力）
                boolean isEmailValid = true;
                try {
                    if ("custom".equals(fromType)) {
                        if(!StringUtils.isEmpty(notify.getFromContent())){
                            String[] tmp = new String[]{notify.getFromContent()};
                            // A non-empty array from checkIsValidEmail counts as invalid; the call
                            // receives errors and the field names so it can add its own messages.
                            isEmailValid &= notifyService.checkIsValidEmail(tmp, "notify", "from", false, errors).length == 0;
                        }
                    }
                } catch (Exception e) {
                    // When the check throws, the exception is only logged and isEmailValid keeps
                    // its value from before the failing call.
                    log.error("Validate email error.", e);
                }
                if (!isEmailValid) {
                    valid = false;
                }
            }
        }

        //宛先リストチェック
        if (showInfo.isShowRecipient()) {
            BinderNotify.Recipients constantCheck = notify.getTo().getConstant();
            BinderNotify.Recipients variableCheck = notify.getTo().getVariable();
            // Missing recipients are an error only when delivery is on and users may not edit
            // recipients; for example, delivery on with user-editable recipients and no recipients
            // passes.
            if (
                notify.isEnableNotify() //交付を「する」
                &&  !notify.isEnableUserEditRecipients()    //交付先を「ユーザ編集不可」
                && (notify.getTo().isEmpty() && constantCheck.isEmpty() && variableCheck.isEmpty())     //宛先が空
               ) {
                errors.add("notify", new ActionMessage("BinderNotify.message.noAccount"));
                valid = false;
            }
            if (showInfo.isShowCustomRecipient()) {
                // Emailチェック（任意のメールアドレス入力）
                boolean isEmailValid = true;
                try {
                    // Both groups' custom strings are checked even when the first fails, so
                    // messages for both are collected.
                    isEmailValid &= notifyService.checkIsValidEmail(notify.getTo().getVariable().getCustomString(), "notify", "variable", false, errors).length == 0;
                    isEmailValid &= notifyService.checkIsValidEmail(notify.getTo().getConstant().getCustomString(), "notify", "constant", false, errors).length == 0;
                } catch (Exception e) {
                    log.error("Validate email error.", e);
                }
                if (!isEmailValid) {
                    valid = false;
                }
            }
        }

        //名前
        if(StringUtils.isBlank(notify.getName())) {
            // isBlank rejects names that are null, empty, or made only of whitespace.
            errors.add("notify", new HibikiActionMessage("BinderNotify.message.mustInput.name", "BRD"));
            valid = false;

        }

        // A weekly schedule needs dayOfWeeks and a monthly one needs months; any other schedule
        // type needs neither here.
        if(notify.getType().equals("cron")) {
            CronProperties cp = notify.getCronProperties();
            if(cp.getScheduleType().equals("weekly")
                && cp.getDayOfWeeks() == null) {
                errors.add("notify", new HibikiActionMessage("BinderNotify.message.mustInput.cronProperties.dayOfWeek", "BRD"));
                valid = false;
            } else if(cp.getScheduleType().equals("monthly")
                && cp.getMonths() == null) {
                errors.add("notify", new HibikiActionMessage("BinderNotify.message.mustInput.cronProperties.month", "BRD"));
                valid = false;
            }
        }

        // HTTPコール関連
        if(showInfo.isShowHttpCall()) {
            HttpCallInfo httpCall = notify.getHttpCall();
            if(StringUtils.isEmpty(httpCall.getUrl())) {
                errors.add("notify", new ActionMessage("BinderNotify.message.httpCall.url.empty"));
                valid = false;
            } else {
                String url = httpCall.getUrl().trim();
                if(!StringUtils.startsWithIgnoreCase(url, "http://") &&
                        !StringUtils.startsWithIgnoreCase(url, "https://")) {
                    errors.add("notify", new ActionMessage("BinderNotify.message.httpCall.url.startWithHttp"));
                    valid = false;
                }
            }
            // Username and password are required only with basic auth, and each missing one adds
            // its own message.
            if(httpCall.isBasicAuth()) {
                if(StringUtils.isEmpty(httpCall.getUsername())) {
                    errors.add("notify", new ActionMessage("BinderNotify.message.httpCall.username.empty"));
                    valid = false;
                }
                if(StringUtils.isEmpty(httpCall.getPassword())) {
                    errors.add("notify", new ActionMessage("BinderNotify.message.httpCall.password.empty"));
                    valid = false;
                }
            }
        }

        return valid;
    }

    /**
     * 有効期限の初期設定
     * @param form
     * @param notify
     */
    private void setValidityTerm(EditNotifyForm form, BinderNotify notify) {

        // A selector is created only when the form has none, and it is seeded from the notify's
        // stored date, which may be null.
        DateSelector validityTermBegin = form.getValidityTermBegin();
        DateSelector validityTermEnd = form.getValidityTermEnd();
        if (validityTermBegin == null) {
            form.setValidityTermBegin(new DateSelector());
            form.getValidityTermBegin().setSelectedDate(notify.getBeginDate());
        }

        if (validityTermEnd == null) {
            form.setValidityTermEnd(new DateSelector());
            form.getValidityTermEnd().setSelectedDate(notify.getEndDate());
        }
    }
    
    /**
     * DateSelectorのチェック
     * @param validityTerm
     * @return true：OK、false：入力NG
     */
    private boolean validateDateSelector(DateSelector validityTerm) {
        if(validityTerm != null) {
            // With the year left unselected, the selector is accepted only if no date is set and
            // every other part is -1; it is then cleared to those unset values and accepted.
            if(validityTerm.getSelectedYear() == 1700) {
                // 年項目が「指定なし」
                if(validityTerm.getSelectedDate() == null
                        && validityTerm.getSelectedHour() == -1
                        && validityTerm.getSelectedDayOfMonth() == -1
                        && validityTerm.getSelectedMonth() == -1
                        && validityTerm.getSelectedMinute() == -1) {
                    // 全て「指定なし」なら正常
                    // 全ての値を未指定にしておく
                    validityTerm.setSelectedDate(null, -1, -1, -1, -1, -1, -1, false);
                    return true;
                } else {
                    // Otherwise the year range is set from a fresh DateSelector's choices, first
                    // to last, before isValid is consulted.
                    List<Integer> choices = new DateSelector().getYearChoices();
                    validityTerm.setYearRange(choices.get(0), choices.get(choices.size()-1));
                    if(validityTerm.isValid() && validityTerm.getSelectedDate() != null &&
                        (validityTerm.getSelectedDayOfMonth() > -1 || validityTerm.getSelectedMonth() > -1))
                    {
                        // 年が未指定なのに日・月が設定されている場合はNG
                        return false;
                    }
                }
            }
            // Any other selector, with or without a year, is accepted only when isValid holds; a
            // null selector is always accepted.
            if (!validityTerm.isValid()) {
                // 日時として不正な場合はNG
                return false;
            }
        }
        return true;
    }

    /**
     * cron設定から表現文字列を生成し、JSONとして返す
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public ActionForward expression(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) throws Exception {

        // This turns the posted cron properties into a readable expression in the request locale
        // and writes it as the JSON response.
        EditNotifyForm _form = (EditNotifyForm) form;
        CronProperties prop = _form.getNotify().getCronProperties();
        if("cron".equals(_form.getNotify().getType()) &&
                "weekly".equals(prop.getScheduleType())) {
            prop.setDayOfWeeks(_form.getDayOfWeeks());  //フォームで選択された曜日を設定
        }

        CronExpressionUtil u = new CronExpressionUtil(SessionValidator.getRequestLocale());

        // json生成して出力
        String literal = u.makeExpression(prop);
        // When makeExpression returns null, nothing is written and no content type is set;
        // returning null tells Struts not to forward, because the body is written directly.
        if (literal != null) {
            response.setContentType("application/json");
            // "UTF8" is a Java alias for the UTF-8 charset; the writer is flushed but not closed.
            Writer o = new OutputStreamWriter(response.getOutputStream(), "UTF8");
            o.write(literal);
            o.flush();
        }
        return null;
    }

    /**
     * cron設定を検証し、結果をJSONとして返す
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public ActionForward validateCronProperties(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) throws Exception {

        EditNotifyForm _form = (EditNotifyForm) form;
        CronProperties prop = _form.getNotify().getCronProperties();
        Account account = SessionValidator.getRequestAccount();
        // This uses the account's locale, whereas expression uses the request locale.
        CronExpressionUtil u = new CronExpressionUtil(account.getLocale());

        // json生成して出力
        String literal = u.validateCronProperties(prop);
        // a valid schedule has no error: the answer is then empty
        response.setContentType("application/json");
        Writer o = new OutputStreamWriter(response.getOutputStream(), "UTF8");
        // defaultString writes "" for a null result, so the client always receives a JSON content
        // type and a body.
        o.write(StringUtils.defaultString(literal));
        o.flush();
        return null;
    }

    /**
     * リクエストパラメータのアカウント指定からアカウントリストを生成する
     *
     * @param request
     * @param name
     * @return
     * @throws Exception
     */
    private AccountList getAccountList(HttpServletRequest request, String name) throws Exception {

        // Multiple values of one parameter are joined with commas, so "a" and "b" give "a,b". With
        // no values, join returns null and the method returns an empty AccountList, so callers
        // never receive null.
        String s = StringUtils.join(request.getParameterValues(name), ',');
        AccountList list = StringUtils.isNotBlank(s) ? new AccountList(s) : new AccountList();
        list.setSorted(false);
        AccountList.sort(list,true);
        return list;
    }
}
