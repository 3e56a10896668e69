/*
 * Drives manual sending of binder notifications for one record in two steps. send builds the list
 * of notifications offered on the send screen, either from the service for a given notify type or
 * from the notifyId request parameters, and forwards to "send". doSend, on POST, rebuilds that
 * list with recipients taken from the request via parseHttpParameters, keeps the ones ticked in
 * selectedNotifyId, checks recipients and address counts, and sends each one through
 * BinderEventNotify. Conditions that leave nothing to send go through error, which forwards to
 * "notifySendError", while checkAuthority stops "update" sends on locked records.
 */
package jp.co.fenritia.insuite.brd.action;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.audit.AuditConfig;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderEventNotify;
import jp.co.fenritia.insuite.brd.binder.BinderNotify;
import jp.co.fenritia.insuite.brd.binder.DocumentAuthorityChecker;
import jp.co.fenritia.insuite.brd.form.SendNotifyForm;
import jp.co.fenritia.insuite.brd.service.BinderNotifyService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.CAB;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.mail.impl.MailUtil;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.velocity.HibikiActionMessage;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.ListUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

public class SendNotifyAction extends _BRDDispatchAction
{

    private final static Log log = LogFactory.getLog(SendNotifyAction.class);

    /**
     * Prefix for request parameter and message keys holding a notification's variable recipient
     * accounts; each key is this prefix, an underscore and the notify id, e.g. notify id 7 gives
     * BRD_BINDER_NOTIFY_TO_VARIABLE_7.
     */
    private static final String BRD_BINDER_NOTIFY_TO_VARIABLE        = "BRD_BINDER_NOTIFY_TO_VARIABLE";

    /**
     * Key prefix under which address-check errors for a notification's fixed custom addresses are
     * recorded, suffixed with "_" and the notify id.
     */
    private static final String BRD_BINDER_NOTIFY_TO_CONSTANT_CUSTOM = "BRD_BINDER_NOTIFY_TO_CONSTANT_CUSTOM";

    /**
     * Key prefix for the user-entered custom addresses of the variable recipients, read as a
     * request parameter in parseHttpParameters and used as the error key in doSend.
     */
    private static final String BRD_BINDER_NOTIFY_TO_VARIABLE_CUSTOM = "BRD_BINDER_NOTIFY_TO_VARIABLE_CUSTOM";

    /**
     * Service used by send; doSend and parseHttpParameters fetch it again through
     * BinderNotifyService.getInstance() instead of this field.
     */
    private final BinderNotifyService notifyService                  = BinderNotifyService.getInstance();

    /**
     * doSend is the handler name this action reports as its default.
     */
    protected String defaultFunctionName()
    {
        return "doSend";
    }

    /**
     * Prepares the send screen: collects the notifications that may be sent for the record,
     * expands each against binder, record and account, stores them on the form and forwards to
     * "send", or to the error screen when none qualify.
     */
    public ActionForward send(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {

        // アカウントをセッションから取得
        Account account = SessionValidator.getRequestAccount();

        SendNotifyForm _form = (SendNotifyForm) form;
        // The binder is loaded first because the record is looked up through its smart cabinet
        // database.
        Binder binder = loadBinder(_form.getBinderId(), account, request);

        // セッションの取得
        Session session = SessionValidator.getRequestSession();

        // 対象文書の取得
        DataRecord record = binder.getSmartCabinet().getDatabase().getDeletedRecord(_form.getRecordId(), account);

        // Stays null only until one of the two branches below assigns it; both leave a non-null
        // list, so the isEmpty check further down always has a list.
        List<BinderNotify> notifyList = null;
        if (StringUtils.isNotEmpty(_form.getNotifyType()))
        {
            // 現在の状態のもとで送信可能なテンプレートのみを取得する。

            String type = _form.getNotifyType();

            DatabaseSession db = null;
            try
            {
                db = Application.getHibikiApplication().getDatabaseSession();

                // With a notify type the service decides which notifications are available in the
                // current state; the false and null arguments are passed as fixed values here.
                notifyList = notifyService.getAllAvailableNotifyWithoutUseBefore(db, binder, account, session, type, false, null, record);

                for (BinderNotify notify : notifyList)
                {
                    notify.expand(binder, record, account);
                }
            }
            catch (Exception e)
            {
                // Any failure in the lookup or in expanding a notification is logged and replaced
                // by an empty list, which leads to the no-notification error below instead of
                // propagating.
                log.error("Fail to get the available notify", e);
                notifyList = new ArrayList<BinderNotify>();
            }
            finally
            {
                if (db != null)
                {
                    // The database session is closed whether or not the lookup succeeded.
                    db.close();
                }
            }
        }
        else
        {
            // 画面からの操作
            String[] notifyIds = request.getParameterValues("notifyId");

            // Without a notify type the ids come from the notifyId request parameters; unknown ids
            // and notifications not allowed for manual sending are skipped silently, and a missing
            // parameter leaves the list empty.
            notifyList = new ArrayList<BinderNotify>();

            if (notifyIds != null)
            {
                for (String notifyId : notifyIds)
                {
                    BinderNotify notify = notifyService.find(binder, notifyId);

                    if (notify != null)
                    {
                        // 手動で送信可能な通知か
                        if (notifyService.isAvailableManualUpdateNotify(notify, false))
                        {
                            notify.expand(binder, record, account);

                            notifyList.add(notify);
                        }
                    }
                }
            }
        }

        // 実行できるテンプレートが無い場合、エラー画面に遷移させる
        if (notifyList.isEmpty())
        {
            // The same error key is used in doSend whenever no sendable notification remains.
            ActionErrorException e = new ActionErrorException("BinderNotify.sendNotify.noUpdateNotify.error", "BRD");
            return error(mapping, _form, request, response, e);
        }

        _form.setNotifyList(notifyList);

        // The screen starts with nothing selected, so an empty id list is exposed rather than
        // null.
        request.setAttribute("selectedNotifyIdList", new ArrayList<String>());
        request.setAttribute("binder", binder);

        return mapping.findForward("send");
    }

    /**
     * Performs the send. Non-POST requests skip all work and only forward to "doSend". On POST it
     * filters, checks and sends the selected notifications; check failures return to "send" with
     * messages, while a list with nothing sendable goes to the error screen.
     */
    public ActionForward doSend(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // アカウントをセッションから取得
        Account account = SessionValidator.getRequestAccount();

        SendNotifyForm _form = (SendNotifyForm) form;
        Binder binder = loadBinder(_form.getBinderId(), account, request);

        // POSTでアクセスされた場合のみ実行する
        if ("POST".equals(request.getMethod().toUpperCase()))
        {
            // Collects every message for this request; it is passed into checkIsValidEmail below,
            // which can add to it, and is saved with saveErrors on each exit.
            ActionErrors messages = new ActionErrors();

            // 対象文書の取得
            DataRecord record = binder.getSmartCabinet().getDatabase().getDeletedRecord(_form.getRecordId(), account);

            // 送信先選択の処理（送信可能アカウント・メールアドレスリストの通知へのセット）
            List<BinderNotify> notifyList = parseHttpParameters(_form, binder, record, account, request);

            // The form gets the full parsed list before selection filtering, so the send screen
            // can show all notifications again if a check below returns there.
            _form.setNotifyList(notifyList);

            // 実行できるテンプレートが無い場合、エラー画面に遷移させる
            if (notifyList.isEmpty())
            {
                ActionErrorException e = new ActionErrorException("BinderNotify.sendNotify.noUpdateNotify.error", "BRD");
                return error(mapping, _form, request, response, e);
            }

            String[] selectedNotifyIdList = request.getParameterValues("selectedNotifyId");
            // A missing selection becomes an empty list so the screen can always test membership.
            request.setAttribute("selectedNotifyIdList", selectedNotifyIdList != null ? Arrays.asList(selectedNotifyIdList) : new ArrayList<String>());

            // 選択チェックのついている通知のリスト
            final String[] selectedNotifyIdListAction = selectedNotifyIdList;
            // Keeps notifications whose id appears in selectedNotifyId; when that parameter is
            // absent the array is null and ArrayUtils.contains returns false, so nothing is kept.
            // select returns a new list, so the later retainAll leaves notifyList untouched.
            List<BinderNotify> sendList = (List<BinderNotify>) CollectionUtils.select(notifyList, new Predicate() {
                public boolean evaluate(Object object)
                {
                    BinderNotify notify = ((BinderNotify) object);
                    return ArrayUtils.contains(selectedNotifyIdListAction, notify.getId());
                }
            });

            // 選択されていない場合、エラーメッセージを付けて送信画面に戻す
            if (sendList.isEmpty())
            {
                messages.add("send", new ActionMessage("BinderNotify.message.noNotifySelected"));
                saveErrors(request, messages);

                // Nothing ticked is treated as a user error, so the user goes back to the send
                // screen rather than the error screen.
                return mapping.findForward("send");
            }

            // 有効フラグがfalse、自動送信のみの通知を除外したリスト
            List<BinderNotify> checkList = new ArrayList<BinderNotify>();
            // Re-checks each selected notification for isEnableNotify true, isIncapablePeriod
            // false and isEnableAuto false; if none passes, the request ends on the error screen.
            for (BinderNotify notify : sendList)
            {
                // 有効フラグがtrueか 進捗期間指定以外か 自動送信のみでないか   
                if (notify.isEnableNotify() && !notify.isIncapablePeriod() && !notify.isEnableAuto())
                {
                    checkList.add(notify);
                }
            }

            if (checkList.isEmpty())
            {
                ActionErrorException e = new ActionErrorException("BinderNotify.sendNotify.noUpdateNotify.error", "BRD");
                return error(mapping, _form, request, response, e);
            }

            // 有効フラグがfalse、自動送信のみの通知の除外
            sendList.retainAll(checkList);

            // メールアドレスチェック
            boolean isEmailValid = true;
            // isEmailValid tracks invalid custom addresses in any list, isEditableEmailValid only
            // those in user-editable variable lists, and isExistEmptyRecipients whether some
            // notification would have no valid recipient at all.
            boolean isEditableEmailValid = true;
            boolean isExistEmptyRecipients = false;

            // Maps "<notify id>_variable" and "<notify id>_constant" to the invalid addresses
            // found, so the sending loop can strip them when forceSend is on.
            Map<String, List<String>> invalidEmailMap = new HashMap<String, List<String>>();
            int maxRecipientToSendCount = MailUtil.getMaximimumRecipientCountSetting();
            for (BinderNotify notify : sendList)
            {
                BinderNotify.NotifyPropertyDisplayInfo showInfo = notify.getPropertyDisplayInfo();

                // 送信先空チェック
                if (notify.getTo().isEmptyExpanded() && showInfo.isShowRecipient())
                {
                    // システムで送信先チェック ＆ 入力画面で送信先欄を表示するようになっていて送信先に内容がない場合
                    messages.add("send", new ActionMessage("BinderNotify.message.emptyRecipient"));
                    // The empty-recipient check applies only when the screen shows the recipient
                    // field; the first such notification stops the whole send with a general
                    // message and one keyed to that notification's variable recipient field.
                    messages.add(BRD_BINDER_NOTIFY_TO_VARIABLE + "_" + notify.getId(), new ActionMessage("EditNotify.message.noAddress"));
                    saveErrors(request, messages);
                    return mapping.findForward("send");
                }

                AccountList recipients = new AccountList();
                BinderNotify.RecipientsSet to = notify.getTo();

                // Accounts from the fixed and variable recipients are counted together.
                recipients.addAll(to.getConstant().getAccount());
                recipients.addAll(to.getVariable().getAccount());

                // Custom addresses go through a set, so an address in both lists counts once; e.g.
                // fixed {a} and variable {a, b} count as two.
                Set<String> customRecipients = new HashSet<String>();
                if (to.getConstant().getCustomString() != null)
                {
                    customRecipients.addAll(Arrays.asList(to.getConstant().getCustomString()));
                }
                if (to.getVariable().getCustomString() != null)
                {
                    customRecipients.addAll(Arrays.asList(to.getVariable().getCustomString()));
                }

                // 送信先数チェック
                if (MailUtil.getRecipientCount(account, true, recipients, customRecipients.toArray(new String[0])) > maxRecipientToSendCount)
                {
                    // このユーザがsystem administratorか、BRD管理者なら送信させる
                    boolean isAdmin = false;
                    // Too many recipients blocks only non-administrators; system administrators
                    // and BRD administrators pass, and an exception during the check counts as not
                    // administrator.
                    try
                    {
                        if (account.isSystemAdministrator() || BRD.getSystemAdministrators().isAdministrator(account))
                        {
                            isAdmin = true;
                        }
                    }
                    catch (Exception e)
                    {
                        // BRD管理者のチェックでトラブルが発生した場合も一般ユーザとして処理する
                        log.warn("failed to check admin status for " + account, e);
                        isAdmin = false;
                    }
                    // Non-administrators get the message with the limit value as its argument and
                    // return to the send screen.
                    if (!isAdmin)
                    {
                        // 送信先が多すぎ＆一般ユーザーなので送信を止める
                        messages.add("send", new HibikiActionMessage("BinderNotify.message.error.toManyRecipients", "BRD", new String[] {
                            String.valueOf(maxRecipientToSendCount)
                        }));
                        saveErrors(request, messages);
                        return mapping.findForward("send");
                    }
                }

                // "(送信先が)空かどうか" の判定は、チェック不正入力メール除外しないで行う
                boolean _isEmptyRecipients = to.getVariable().getAccount().getIdList().size() == 0 && to.getConstant().getAccount().getIdList().size() == 0;
                String[] invalidEmails = null;

                if (to.getVariable().getCustomString() != null)
                {
                    // Errors for variable addresses are recorded under that list's key, and the
                    // notification's editable flag is passed through to the check.
                    invalidEmails = BinderNotifyService.getInstance().checkIsValidEmail(to.getVariable().getCustomString(), BRD_BINDER_NOTIFY_TO_VARIABLE_CUSTOM + "_" + notify.getId(), null,
                            notify.isEnableUserEditRecipients(), messages);
                    _isEmptyRecipients &= invalidEmails.length == (to.getVariable().getCustomString() == null ? 0 : to.getVariable().getCustomString().length);

                    invalidEmailMap.put(notify.getId() + "_variable", Arrays.asList(invalidEmails));

                    if (notify.isEnableUserEditRecipients())
                    {
                        // Only user-editable lists affect isEditableEmailValid, because the user
                        // can correct those on the screen.
                        isEditableEmailValid &= (invalidEmails.length == 0);
                    }
                    isEmailValid &= (invalidEmails.length == 0);
                }
                if (to.getConstant().getCustomString() != null)
                {
                    // Fixed addresses are checked as not editable, so invalid ones affect
                    // isEmailValid but not isEditableEmailValid.
                    invalidEmails = BinderNotifyService.getInstance().checkIsValidEmail(to.getConstant().getCustomString(), BRD_BINDER_NOTIFY_TO_CONSTANT_CUSTOM + "_" + notify.getId(), null, false,
                            messages);
                    _isEmptyRecipients &= invalidEmails.length == notify.getTo().getConstant().getCustomString().length;

                    invalidEmailMap.put(notify.getId() + "_constant", Arrays.asList(invalidEmails));
                    isEmailValid &= (invalidEmails.length == 0);
                }
                // One notification with no valid recipient is enough to set this for the whole
                // request.
                isExistEmptyRecipients |= _isEmptyRecipients;
            }

            // Invalid addresses block sending unless forceSend is already set, every editable
            // address is valid and no notification is left without a valid recipient. Example: a
            // submit with forceSend false and one bad fixed address sets forceSend and returns; a
            // resubmission carrying forceSend true passes and the bad address is dropped. A bad
            // editable address blocks even with forceSend.
            if (!isEmailValid && (!_form.isForceSend() || !isEditableEmailValid || isExistEmptyRecipients))
            {
                // forceSend is set before returning so the next submission of this form can
                // confirm sending without the invalid addresses.
                _form.setForceSend(true);
                // 強制送信しない場合、メール送信は出来ない
                messages.add("send", new HibikiActionMessage("BinderNotify.message.error.invalidEmail", "BRD", new Object[] {
                    "",
                    0
                }));
                messages.add("send", new HibikiActionMessage("BinderNotify.message.error.invalidEmail.forceToSendMail", "BRD"));
                saveErrors(request, messages);
                return mapping.findForward("send");
            }

            // 通知の送信
            for (BinderNotify notify : sendList)
            {
                // ユーザの明示的な許可が出ていたらメールアドレス不正入力分を除外して送信
                if (_form.isForceSend())
                {
                    // When forceSend is on, the invalid addresses recorded for this notification
                    // are removed from each present custom list; ListUtils.removeAll returns a new
                    // list, which is written back as an array.
                    List<String> list = invalidEmailMap.get(notify.getId() + "_variable");
                    if (notify.getTo().getVariable().getCustomString() != null)
                    {
                        notify.getTo().getVariable()
                                .setCustomString((String[]) ListUtils.removeAll(Arrays.asList(notify.getTo().getVariable().getCustomString()), list).toArray(new String[0]));
                    }

                    list = invalidEmailMap.get(notify.getId() + "_constant");
                    if (notify.getTo().getConstant().getCustomString() != null)
                    {
                        notify.getTo().getConstant()
                                .setCustomString((String[]) ListUtils.removeAll(Arrays.asList(notify.getTo().getConstant().getCustomString()), list).toArray(new String[0]));
                    }
                }

                // Each remaining notification is sent with the binder, record and account; the
                // final true argument is passed as a fixed value.
                BinderEventNotify.sendEvent(notify, binder, record, account, true);
            }

            // 通知に成功した場合
            if (_form.isForceSend())
            {
                // With forceSend on, messages from the address checks are discarded so only the
                // success message is shown.
                messages.clear();
            }
            messages.add("send", new ActionMessage("BinderNotify.message.send"));
            saveErrors(request, messages);

            // The form then holds only the notifications that were sent, and the readonly request
            // attribute is set for the result view.
            _form.setNotifyList(sendList);
            request.setAttribute("readonly", Boolean.TRUE);
        }

        return mapping.findForward("doSend");
    }

    /**
     * Checks for a lock only when notifyType is "update": it loads the record with get and asks
     * the binder's document authority checker whether the account may edit it. Returning null lets
     * processing continue. A record that is not editable and locked yields the error screen with
     * the record id and the lock holder's name, and the exception is also stored for audit; one
     * that is not editable but not locked leaves e null and also returns null.
     */
    protected ActionForward checkAuthority(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request, HttpServletResponse response, String method) throws Exception
    {
        SendNotifyForm actionForm = (SendNotifyForm) _actionForm;
        // アカウントをセッションから取得
        if (actionForm.getNotifyType() != null && actionForm.getNotifyType().equals("update"))
        {
            Account account = SessionValidator.getRequestAccount();
            Binder binder = loadBinder(actionForm.getBinderId(), account, request);

            // 権限チェック
            DataRecord data = binder.getSmartCabinet().getDatabase().get(actionForm.getRecordId(), account, null);
            DocumentAuthorityChecker authorityChecker = binder.getAuthorityChecker(account).getDocumentAuthorityChecker(data);

            if (!authorityChecker.isEditable())
            {
                ActionErrorException e = null;
                if (authorityChecker.isLocked())
                {
                    // ロック済み
                    e = new ActionErrorException("BinderNotify.sendNotify.locked.error", "BRD", new Object[] {
                        data.getRecordId(),
                        authorityChecker.getLockAccount().getName()
                    });
                    AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.exception, e, "BRD");

                }
                if (e != null)
                {
                    return error(mapping, _actionForm, request, response, e);
                }
            }
        }
        return null;
    }

    /**
     * Always forwards to "notifySendError". Only an ActionErrorException is turned into messages
     * under the "error" property and stored as the ActionErrorException attribute; any other
     * exception, or null, forwards with no messages.
     */
    public ActionForward error(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request, HttpServletResponse response, Exception exception) throws Exception
    {
        if (exception != null && exception instanceof ActionErrorException)
        {
            ActionErrorException ex = (ActionErrorException) exception;
            ActionErrors err = new ActionErrors();
            ex.addToActionErrorsForProperty(err, "error");
            request.setAttribute("ActionErrorException", exception);
            saveMessages(request, err);
        }
        return mapping.findForward("notifySendError");
    }

    /**
     * Rebuilds the notifications named by notifyId parameters with recipients from the request.
     * Each kept notification gets its variable accounts and variable custom addresses from
     * parameters suffixed with its id, and its fixed recipients expanded against binder, record
     * and account. Unknown ids and notifications failing the enabled, auto and period checks are
     * skipped; no notifyId gives an empty list.
     */
    private List<BinderNotify> parseHttpParameters(final SendNotifyForm form, final Binder binder, final DataRecord record, final Account account, HttpServletRequest request)
            throws Exception
    {

        List<BinderNotify> notifyList = new ArrayList<BinderNotify>();
        String[] notifyIds = request.getParameterValues("notifyId");

        if (notifyIds == null)
        {
            return notifyList;
        }

        for (String notifyId : notifyIds)
        {
            // 指定のID を持ったbinderTemplateを取得する
            BinderNotify notify = BinderNotifyService.getInstance().find(binder, notifyId);

            if (notify == null)
            {
                continue;
            }
            if (notify.isEnableNotify() && !notify.isEnableAuto() && !notify.isIncapablePeriod())
            {
                // 送信先アカウント、カスタム文字列の設定
                {
                    BinderNotify.RecipientsSet recipientTo = notify.getTo();
                    AccountList vList = (getAccountList(request, BRD_BINDER_NOTIFY_TO_VARIABLE + "_" + notify.getId()));
                    // When the CAB setting for showing invalid accounts is "none", invalid
                    // accounts are purged strictly from the submitted list before it is stored.
                    if (CAB.getInstance().getShowInvalidAccount().equals("none") && (vList != null))
                    {
                        vList.purgeInvalidAccountStrict();
                    }
                    recipientTo.getVariable().setAccount(vList);
                    recipientTo.getConstant().expand(binder, record, account);

                    // An absent parameter gives null, which leaves the variable custom list null
                    // so the address checks in doSend skip it.
                    String[] s = request.getParameterValues(BRD_BINDER_NOTIFY_TO_VARIABLE_CUSTOM + "_" + notify.getId());
                    recipientTo.getVariable().setCustomString(s);
                    notifyList.add(notify);
                }
            }
        }
        return notifyList;
    }

    /**
     * Joins all values of the parameter with commas and parses them as one account list, e.g.
     * values "12" and "34" become "12,34". A missing or blank parameter yields an empty
     * AccountList rather than null.
     */
    private AccountList getAccountList(HttpServletRequest request, String name) throws Exception
    {
        String s = StringUtils.join(request.getParameterValues(name), ',');
        return StringUtils.isNotBlank(s) ? new AccountList(s) : new AccountList();
    }
}
