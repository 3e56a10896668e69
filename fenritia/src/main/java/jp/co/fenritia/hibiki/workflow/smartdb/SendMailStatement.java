/*
 * Defines a workflow statement that sends a templated message, by mail and/or through the CHIWAWA
 * message type, to accounts and plain addresses when a workflow step runs. load() parses the
 * statement element into the recipient values, optional sender, attachment lookups, message type
 * codes and the subject and body texts. check() validates all of these against the process
 * definition at definition time. handle() does the work at run time: it resolves the sender and
 * the recipients, enforces the recipient limit, builds the template parameter map in
 * makeVelocityContext, renders the subject and body, and sends once per message type. The nested
 * URL class gives templates document and workflow links, and _SenderAccount lets a plain address
 * act as the sending account. load() must run first, because check() and handle() iterate fields
 * that only load() sets.
 */
package jp.co.fenritia.hibiki.workflow.smartdb;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;

import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import jp.co.fenritia.hibiki.account.synchronize.Acct;
import jp.co.fenritia.hibiki.api.common.account.HbkAccountCache;
import jp.co.fenritia.hibiki.smartdb.api.APIDocument;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.api.server.ReadOnlyAPIDocument;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerAPIDocument;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerFactory;
import jp.co.fenritia.hibiki.workflow.ReadOnlyWorkflowContext;
import jp.co.fenritia.hibiki.workflow.Workflow;
import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.WorkflowDefinitionContext;
import jp.co.fenritia.hibiki.workflow.action.WfAccountValue;
import jp.co.fenritia.hibiki.workflow.action.WfActionUtil;
import jp.co.fenritia.hibiki.workflow.action.WfActionXmlParsingException;
import jp.co.fenritia.hibiki.workflow.action.WfActionXmlParsingInvalidActionException;
import jp.co.fenritia.hibiki.workflow.action.WfStringValue;
import jp.co.fenritia.hibiki.workflow.action.WfValue;
import jp.co.fenritia.hibiki.workflow.action.function.WfFunction_getPVar;
import jp.co.fenritia.hibiki.workflow.action.function.base.WfBaseConstant;
import jp.co.fenritia.hibiki.workflow.action.function.constant.WfRoleConstant;
import jp.co.fenritia.hibiki.workflow.action.statement.WfAbstractStatement;
import jp.co.fenritia.hibiki.workflow.authority.ProcessAuthorityManager;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedActivity;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionFacade;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionManager;
import jp.co.fenritia.hibiki.workflow.role.CurrentExecutor;
import jp.co.fenritia.hibiki.workflow.util.ProcessUtil;
import jp.co.fenritia.hibiki.workflow.velocity.ProcessTool;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderEventNotify;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.brd.service.SmartdbUtil;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.form.HtmlAnchorElement;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.impl.AccountChoiceItem;
import jp.co.fenritia.insuite.smartcab.impl.AccountListItem;
import jp.co.fenritia.insuite.smartcab.impl.DynaChangeableLabelItem;
import jp.co.fenritia.insuite.smartcab.impl.FileFolderData;
import jp.co.fenritia.insuite.smartcab.impl.LongTextItem;
import jp.co.fenritia.insuite.smartcab.impl.NullItem;
import jp.co.fenritia.insuite.smartcab.impl.TextItem;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.HibikiApplication;
import jp.co.fenritia.insuite.system.mail.Mail;
import jp.co.fenritia.insuite.system.mail.MailException;
import jp.co.fenritia.insuite.system.mail.impl.MailUtil;
import jp.co.fenritia.insuite.system.mail.impl.SmtpConfig;
import jp.co.fenritia.insuite.system.message.impl.MessageType;
import jp.co.fenritia.insuite.system.message.impl.MessageUtil;
import jp.co.fenritia.insuite.system.message.impl.chiwawa.ChiwawaMessageUtil;
import jp.co.fenritia.insuite.system.utils.StringFormatter;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SendMailStatement extends WfAbstractStatement {
    /**
     * Name of the attribute that holds the comma-separated message type codes read by load().
     */
    private static final String ATTRIBUTE_TARGET = "target";

    /**
     * Holds message type codes, and being a set, repeated codes such as "mail,mail" collapse to
     * one. If load() leaves it empty, check() and handle() add the process definition's types to
     * it. The set therefore changes after loading and keeps those additions for later calls on the
     * same instance.
     */
    private final Set<String> messageTypes = Sets.newHashSet();

    /**
     * Name of the pVar from the "document" attribute. makeVelocityContext adds document, binder,
     * title and contents entries to the template map only when this is non-null.
     */
    private String targetDocumentPVar;
    /**
     * load() fills this from the 宛先 child. check() and handle() loop over it with no null guard,
     * so both need load() to have run.
     */
    private List<WfValue> to;            // 宛先
    private WfValue<?> from;                // 差出人（指定されない場合があるのでnullがあり得る）
    /**
     * Stripped text of the 件名 child. load() rejects a blank value, so after a successful load it
     * is non-blank.
     */
    private String subjectTemplate;
    /**
     * Stripped text of the 本文 child, which load() also requires to be non-blank.
     */
    private String bodyTemplate;

    /**
     * One entry per 添付ファイル child, in document order. load() always assigns a list, which may be
     * empty, and sendMailMessage iterates it without a null check.
     */
    private List<LookupDataFunction.FileFolderType> attachedFiles;

    @Override
    public void appendChildNode(Node parent) {
        throw new NotImplementedException();
    }

    /**
     * Validation at definition time, stopping at the first failure with an ActionErrorException.
     * It checks the message type codes, then the sender, then each recipient value, then each
     * attachment lookup. It also leaves default message types in messageTypes when none were
     * given.
     */
    @Override
    public void check(WorkflowDefinitionContext context) throws ActionErrorException {
        // <target>の記述がなかった場合は、プロセス定義のメッセージ種別で補完する
        if (messageTypes.isEmpty()) {
            for (MessageType type : context.getProcessDefinitionFacade().getMessageTypes()) {
                messageTypes.add(type.toString());
            }
        }
        // messageTypeの値が不正である場合は例外を出す
        List<String> invalidTypes = Lists.newArrayList();
        // Every code is tested before anything is thrown, so one error names all bad codes joined
        // by commas (for example "x,y") together with the list of valid codes.
        for (String target : messageTypes) {
            if (!MessageUtil.isValidMessageType(target)) {
                invalidTypes.add(target);
            }
        }
        if (!invalidTypes.isEmpty()) {
            throw new ActionErrorException("jp.co.fenritia.hibiki.workflow.smartdb.SendMailStatement.error.invalidTarget", "Wf", Joiner.on(",").join(invalidTypes), Joiner.on(",").join(ProcessUtil.getProcessValidMessageTypeStrings()));
        }

        // With no 差出人 element, only the recipients and attachments are validated here.
        if (from != null) {
            String fromLabel =
                    Workflow.MESSAGE_TOOL.get("jp.co.fenritia.hibiki.workflow.smartdb.SendMailStatement.from.label", "Wf");
            // The sender goes through the same type rules as the recipients and is labelled with
            // the localized 差出人 label in errors.
            checkEmailDataContext(context, from, fromLabel);

            // 差出人が固定値の場合、メールアドレスのフォーマットをチェックする
            if(from instanceof WfBaseConstant) {
                // Only constant senders can be checked for format here. Values from pVars or
                // lookups are known only at run time, where handle() skips candidates that are not
                // usable.
                Object value = ((WfBaseConstant)from).getValue();
                if(value instanceof String) {
                    if(!checkEmailFormat((String)value)) {
                        throw new ActionErrorException("WfActionXmlParsingInvalidAttributeException.INVALID_EMAIL_ADDRESS", "Wf", "差出人", from.getNodeName(), value);
                    }
                }
                // A constant account list may name at most one account, and that account must be
                // of type 1; an empty list passes.
                if(value instanceof AccountList) {
                    // Accountリストの場合は、複数指定やユーザ以外の指定をエラーとする
                    AccountList accountList = (AccountList) value;
                    if(accountList.getIdList().size() > 1) {
                        throw new ActionErrorException("WfActionXmlParsingInvalidAttributeException.INVALID_MULTIPLE_ACCOUNT_VALUE", "Wf", "差出人", from.getNodeName(), value);
                    }
                    // The size check above leaves at most one entry. That entry fails if it is
                    // null or is not a user account, while an empty list passes both checks.
                    if(!accountList.isEmpty() && ((Account) accountList.get(0) == null || ((Account) accountList.get(0)).getType() != Acct.TYPE_USER)) {
                        throw new ActionErrorException("WfActionXmlParsingInvalidAttributeException.INVALID_USER_ACCOUNT_VALUE", "Wf", "差出人", from.getNodeName(), value);
                    }
                }
            }
        }

        String toLabel =
                Workflow.MESSAGE_TOOL.get("jp.co.fenritia.hibiki.workflow.smartdb.SendMailStatement.to.label", "Wf");
        // Every recipient value must resolve to an account or a string. The 宛先 label appears in
        // the error so the author can tell which field failed.
        for (WfValue<?> wfValue : to) {
            checkEmailDataContext(context, wfValue, toLabel);
        }

        // attachedFiles is null only when check() runs before load(). In that case the attachment
        // checks are skipped.
        if (attachedFiles != null) {
            for (LookupDataFunction.FileFolderType f : attachedFiles) {
                f.check(context);
            }
        }
    }

    /**
     * Accepts plain strings, accounts, string or account pVars, and lookups of account, text or
     * long-text items (or a changeable-label item of data type 2). Every other value, including a
     * lookup of any other item type, reaches the final throw.
     */
    private void checkEmailDataContext(WorkflowDefinitionContext context, WfValue<?> wfValue, String fieldLabel) {
        // The value's own check runs first, so errors inside a nested expression surface before
        // the type rules below.
        wfValue.check(context);

        if (wfValue instanceof WfStringValue || wfValue instanceof WfAccountValue) {
            return;
        }

        if (wfValue instanceof WfFunction_getPVar) {
            // A pVar is accepted only when its declared type is exactly "account" or "string". Any
            // other type string is echoed in the error, e.g. a "number" pVar fails with "number".
            String type = ((WfFunction_getPVar) wfValue).getType(context);
            if ("account".equals(type)) {
                return;
            }
            if ("string".equals(type)) {
                return;
            }
            throw new ActionErrorException("jp.co.fenritia.hibiki.workflow.smartdb.SendMailStatement.error.only.account.or.string", "Wf", type, fieldLabel);
        }

        if (wfValue instanceof LookupDataFunction) {
            LookupDataFunction lookup = (LookupDataFunction) wfValue;

            // Throws before the item lookup when the binder named by the lookup's pVar does not
            // exist.
            Binder binder = lookup.checkBinderExists(context, lookup.getTargetDocumentPVar());

            try {
                // The item is looked up by the lookup's handle on the binder's form. A missing
                // item and a NullItem both produce the same item-not-found error.
                FormItem i = binder.getSmartCabinet().getForm().findItem(lookup.getItemHandle());
                if (i == null || i instanceof NullItem) {
                    throw new ActionErrorException("EditForm.message.itemNotFound", "BRD");
                }

                if (i instanceof AccountListItem || i instanceof AccountChoiceItem || i instanceof TextItem || i instanceof LongTextItem) {
                    return;
                }

                if (i instanceof DynaChangeableLabelItem) {
                    DynaChangeableLabelItem dcli = (DynaChangeableLabelItem) i;
                    if (dcli.getDataType() == 2) {
                        return;
                    }
                }
            } catch (BinderException e) {
                LogFactory.getLog(getClass()).warn("failed to check for item " + lookup.getItemHandle(), e);
                throw new ActionErrorException("EditForm.message.itemNotFound", "BRD");
            }
        }

        // Reached by any value not accepted above, including a lookup whose item has another type.
        // The value's node name appears in the message.
        throw new ActionErrorException("jp.co.fenritia.hibiki.workflow.smartdb.SendMailStatement.error.only.account.or.string", "Wf", wfValue.getNodeName(), fieldLabel);
    }

    @Override
    public String getNodeName() {
        // Besides naming the statement, this name heads the definition HTML built in
        // toLocalizedDefinitionHtml().
        return "メッセージ送信";
    }

    @Override
    public String[] getAliasNodeNames() {
        return new String[]{"メール送信"};
    }

    /**
     * Returns true when MailUtil.validateMailAddress accepts the address and false only on
     * AddressException. Any other exception from the validator propagates to the caller.
     */
    private boolean checkEmailFormat(String email) {
        try {
            MailUtil.validateMailAddress(email);
            return true;
        } catch (AddressException e) {
            return false;
        }
    }

    /**
     * Run-time entry point: picks the sender, gathers recipients, applies the recipient limit,
     * renders the texts and sends per message type. Failures are recorded on the context instead
     * of being thrown wherever this method or its helpers catch them.
     */
    @Override
    public void handle(WorkflowContext context) {
        // The executor's locale is captured once, before any sender replacement, so subject, body,
        // default subject and the error mail stay in the executor's locale even when a different
        // account becomes the sender.
        Account sender = new CurrentExecutor().getAccount(context);
        final Locale locale = sender.getLocale();
        // Passed down so sendMailMessage can get the mail manager from it.
        final HibikiApplication hibiki = Application.getHibikiApplication();

        // メールの差出人
        try {
            // 差出人が指定されていた場合は、そのアドレスを差出人に設定する
            boolean senderChangedByFromTag = false;
            // The sender element is evaluated at run time, so pVar and lookup values are resolved
            // here and may yield a list or a string.
            if (from != null) {
                Object value = from.getValue(context);
                // From an account list, the first account of type 1 becomes the sender; accounts
                // of any other type are skipped. A list without one leaves the sender unchanged.
                if (value instanceof AccountList) {
                    // Accountを指定した場合
                    AccountList accountList = (AccountList) value;
                    if (!accountList.isEmpty()) {
                        for (Account account : accountList.getObjectList()) {
                            if (account.getType() != Acct.TYPE_USER) {
                                continue;
                            }
                            sender = account;
                            senderChangedByFromTag = true;
                            break; // 複数は想定せず、最初のユーザだけを差出人として設定する
                        }
                    }
                }
                // A comma-separated string is trimmed per part and the first part that parses as
                // an address wins, e.g. "bad, a@x" uses "a@x".
                if (value instanceof String) {
                    // 文字列で指定した場合
                    for (String s : StringUtils.stripAll(StringUtils.split((String) value, ","))) {
                        if (checkEmailFormat(s)) {
                            try {
                                // InternetAddress may still reject a string that checkEmailFormat
                                // accepted. The catch below then moves on to the next candidate.
                                InternetAddress e = new InternetAddress(s);
                                // The replacement sender keeps the previous sender's locale.
                                sender = new _SenderAccount(e, sender.getLocale());
                                senderChangedByFromTag = true;
                                break;
                            } catch (AddressException e) {
                                // 不正なアドレスの場合は次の候補を試す
                                continue;
                            }
                        }
                    }
                }
            }

            // Read on every run, so a change to the system setting applies to the next execution
            // without reloading the statement.
            String fixedFromAddress = Application.getHibikiApplication().getSystemDefault().getString("system.mail.header.from.address");
            // The configured system From address replaces the executor only when no usable address
            // came from the 差出人 element; a 差出人 value that yields no valid candidate falls through
            // to this default.
            if (!senderChangedByFromTag && fixedFromAddress != null) {
                String fixedFromName = Application.getHibikiApplication().getSystemDefault().getString("system.mail.header.from.name");
                InternetAddress e;
                // With a configured display name the two-argument constructor is used. Any
                // exception it or the one-argument form throws falls to the catch below, leaving
                // the executor as the sender.
                if (fixedFromName != null) {
                    e = new InternetAddress(fixedFromAddress, fixedFromName);
                } else {
                    e = new InternetAddress(fixedFromAddress);
                }
                sender = new _SenderAccount(e, sender.getLocale());
            }
        } catch (Exception e) {
            // 差出人の設定に失敗した場合はエラーを記録して処理を続ける
            context.error(e.getMessage(), e);
        }

        // Account recipients and raw address strings are kept apart because the mail manager, the
        // recipient counter and the chat path take them separately.
        AccountList accountRecipients = new AccountList();
        List<String> customRecipients = new ArrayList<String>();
        // The started activity supplies both the proxy lists below and the ids used for message
        // and attachment identifiers.
        WfStartedActivity startedActivity = context.getStartedActivity();
        for (WfValue<?> f : to) {
            Object value = null;
            // Proxy role constants are resolved from the started activity, leaving out global
            // proxies, instead of going through getValue().
            if (f instanceof WfRoleConstant.ASSIGNED_PROXY) {
                value = startedActivity.getProxiesWithoutGlobalProxies();
                accountRecipients.addAll((AccountList) value);
                continue;
            }

            // Same handling as the assigned-proxy case, but for the sanction step's proxies.
            if (f instanceof WfRoleConstant.SANCTION_STEP_PROXY) {
                value = startedActivity.getSanctionStepProxiesWithoutGlobalProxies();
                accountRecipients.addAll((AccountList) value);
                continue;
            }

            // Every other value, including other role constants, is evaluated normally through
            // getValue().
            value = f.getValue(context);
            // Values that are neither account lists nor strings add no recipients.
            if (value instanceof AccountList) {
                accountRecipients.addAll((AccountList) value);
            }

            if (value instanceof String) {
                // Strings are split on commas and trimmed but not validated here; empty parts are
                // dropped by the split.
                for (String s : StringUtils.stripAll(StringUtils.split((String) value, ","))) {
                    customRecipients.add(s);
                }
            }
        }

        // The address strings are turned into an array once and reused for the recipient count and
        // for sending.
        String[] customRecipientsArray = customRecipients.toArray(new String[0]);
        // Over the configured limit, only system, binder or process administrators may still send;
        // everyone else gets the error mail and no mail or chat message is sent for any message
        // type.
        if (MailUtil.getRecipientCount(sender, true, accountRecipients, customRecipientsArray) > MailUtil.getMaximimumRecipientCountSetting()) {
            boolean isAdmin = false;
            try {
                // The three administrator tests are joined with ||, so the first one that succeeds
                // decides. An exception in any of them is logged as a warning and treated as not
                // an administrator.
                if (sender.isSystemAdministrator() || BRD.getSystemAdministrators().isAdministrator(sender) || ProcessAuthorityManager.isProcessAdministrator(sender)) {
                    isAdmin = true;
                }
            } catch (Exception e) {
                context.warn("failed to check admin status for " + sender, e);
                isAdmin = false;
            }

            if (!isAdmin) {
                // The executor's locale is passed, not the replacement sender's, so the error text
                // matches the rest of the step's messages.
                sendErrorMail_TooManyRecipients(context, sender, locale);
                return;
            }
        }

        Map<String, Object> parameterMap = makeVelocityContext(HbkAccountCache.getCache(), context, sender);
        // A null map means the target document could not be loaded, and makeVelocityContext has
        // already recorded the error. Nothing is sent on any channel, not even the
        // too-many-recipients mail.
        if (parameterMap == null) {
            return;
        }
        // The body and the subject are rendered with the same parameter map, so both see the same
        // document, URLs and sender.
        String messageBody = MailUtil.getTemplatedMessageFromString(bodyTemplate, parameterMap);
        String subjectTmpl = new HibikiMessageTool(locale).get("jp.co.fenritia.hibiki.workflow.smartdb.SendMailStatement.defaultSubject", "Wf");
        if (StringUtils.isNotBlank(subjectTemplate)) {
            subjectTmpl = subjectTemplate;
        }
        String messageSubject = MailUtil.getTemplatedMessageFromString(subjectTmpl, parameterMap);

        // <target>の記述がなかった場合は、プロセス定義のメッセージ種別で補完する
        if (messageTypes.isEmpty()) {
            // At run time the definition is loaded from the started process rather than from a
            // definition context. Types added here stay in the set for later runs of this
            // instance.
            WfProcessDefinitionManager man = new WfProcessDefinitionManager();
            WfProcessDefinitionFacade fac = man.loadFacade(context.getStartedProcess().getProcessDefinition());
            for (MessageType type : fac.getMessageTypes()) {
                messageTypes.add(type.toString());
            }
        }

        // messageTypeの記載に応じて送信する
        for (String type : messageTypes) {
            // Codes that are neither MAIL nor CHIWAWA are skipped without any message.
            MessageType messageType = MessageType.fromCode(type);
            if (MessageType.MAIL.equals(messageType)) {
                sendMailMessage(context, sender, locale, hibiki, accountRecipients, customRecipientsArray, parameterMap, messageSubject, messageBody);
            } else if (MessageType.CHIWAWA.equals(messageType)) {
                // One id per started activity, e.g. activity 42 gives "SendMailStatement_42".
                String attachmentId = "SendMailStatement_" + startedActivity.getId();
                // The chat path gets only the account recipients and the rendered subject and
                // body. Plain addresses, the sender and attachments are not passed to it.
                sendChiwawaMessage(attachmentId, accountRecipients, messageSubject, messageBody);
            }
        }
    }

    /**
     * Adds the rendered texts, attachments and the invalid-recipient notice to the shared
     * parameter map, then sends through the application's mail manager. The map is changed in
     * place, so it carries the fixed subject and body after this call.
     */
    private void sendMailMessage(WorkflowContext context, Account sender, Locale locale, HibikiApplication hibiki, AccountList accountRecipients,
            String[] customRecipientsArray, Map<String, Object> parameterMap, String messageSubject, String messageBody) {
        Mail mail = hibiki.getMailManager();
        // The "noVelocity." keys carry text that was already templated, so the mail manager uses
        // it as is.
        parameterMap.put("noVelocity.fixedMailSubject", messageSubject);
        // The raw template is tested, not the rendered body, so a template that renders to empty
        // text is still sent as that empty text.
        if (StringUtils.isNotBlank(bodyTemplate)) {
            parameterMap.put("noVelocity.fixedMailBody", messageBody);
        } else {
            // A blank body is sent as a single newline instead of an empty body.
            parameterMap.put("noVelocity.fixedMailBody", "\n");
        }

        List<Mail.FileAttachment> fileAttachment = new ArrayList<Mail.FileAttachment>();
        // Each attachment lookup can yield several files; a lookup with no value adds nothing.
        for (LookupDataFunction.FileFolderType f : attachedFiles) {
            // Each lookup is evaluated at run time against the current context. Every file in the
            // resulting folder data becomes one attachment, keeping its repository id and original
            // file name.
            FileFolderData d = f.getValue(context);
            if (d != null) {
                for (FileFolderData.FileEntry e : d.getFileList()) {
                    fileAttachment.add(new Mail.FileAttachment(e.getRepositoryFileId(), e.getOriginalFilename()));
                }
            }
        }

        // Localized text for the notice about invalid recipients, in the executor's locale.
        parameterMap.put("invalidRecipientNotificationMail", new HibikiMessageTool(locale).get("jp.co.fenritia.hibiki.workflow.smartdb.SendMailStatement.error.failedToSendNotification.body", "Wf"));

        // A send failure is logged and not rethrown, so the workflow step still completes.
        try {
            // The message id is built from the started activity, e.g. activity 42 gives
            // "eventhandler_42".
            mail.sendMessage("eventhandler_" + context.getStartedActivity().getId(), parameterMap, fileAttachment.toArray(new Mail.FileAttachment[0]), accountRecipients, customRecipientsArray, sender, true, null, null);
        } catch (MailException e) {
            context.error("failed to send mail message", e);
        }
    }

    private void sendChiwawaMessage(String attachmentId, AccountList recipients, String title, String message) {
        // Thin wrapper that queues a simple message with the given id, recipients, title and text,
        // passing null for the two remaining arguments.
        ChiwawaMessageUtil.createSimpleMessageAndEnqueue(attachmentId, recipients, title, message, null, null);
    }

    /**
     * The error mail goes only to the sender, who is also its From account, so the person who
     * triggered the step learns why nothing was sent.
     */
    private void sendErrorMail_TooManyRecipients(WorkflowContext context, Account sender, Locale senderLocale) {
        // The sender is the only recipient of this notice.
        AccountList senderList = new AccountList();
        senderList.add(sender);
        // The error is recorded on the context before any sending is attempted, so it is kept even
        // if the notice itself fails.
        context.error("will not send mail message because there are too many recipients");
        try {
            Mail mail = Application.getHibikiApplication().getMailManager();
            Map<String, Object> parameterMap = new HashMap<String, Object>();
            parameterMap.put("noVelocity.fixedMailSubject", new HibikiMessageTool(senderLocale).get("BinderNotify.failedToSendNotification.tooManyRecipients.subject", "BRD"));
            // The template map is rebuilt from scratch because handle() has not built one yet when
            // the limit is exceeded.
            Map<String, Object> ctx = makeVelocityContext(HbkAccountCache.getCache(), context, sender);
            if (ctx == null) {
                // the target document could not be loaded: the body goes with the limit, without links
                ctx = new HashMap<String, Object>();
                ctx.put("max", MailUtil.getMaximimumRecipientCountSetting());
            }
            parameterMap.put("noVelocity.fixedMailBody", MailUtil.getTemplatedMessageFromString(new HibikiMessageTool(senderLocale).get("jp.co.fenritia.hibiki.workflow.smartdb.SendMailStatement.error.tooManyRecipients-BODY", "Wf"), ctx));
            // The id gets its own prefix, e.g. activity 42 gives
            // "eventhandler_error_tooManyRecipients_42", so it is kept apart from the normal send
            // id.
            mail.sendMessage("eventhandler_error_tooManyRecipients_" + context.getStartedActivity().getId(), parameterMap, null, senderList, null, sender, true, null, null);
        } catch (Exception e) {
            context.error("failed to send error mail message", e);
        }
    }

    /**
     * Exposed to templates as "url" with the absolute context URL and as "relUrl" with an empty
     * prefix, giving relative links.
     */
    public static class URL {
        /**
         * Package-private so makeVelocityContext can fill it after construction. It stays null
         * when no target document was resolved.
         */
        jp.co.fenritia.insuite.brd.action.URL smartDbUrl;
        private final jp.co.fenritia.hibiki.api.workflow.WorkflowContext context;
        private final String contextUrl;

        /**
         * contextUrl is put in front of every workflow link below. An empty string gives relative
         * paths.
         */
        public URL(String contextUrl, jp.co.fenritia.hibiki.api.workflow.WorkflowContext context) {
            this.contextUrl = contextUrl;
            this.context = context;
        }

        /**
         * This getter and the document getters below delegate to the resolved binder URL and
         * return null until smartDbUrl is set.
         */
        public String getBinderDetail() {
            if (smartDbUrl == null) {
                return null;
            }
            return smartDbUrl.getBinderDetail();
        }

        public String getDocumentDetail() {
            if (smartDbUrl == null) {
                return null;
            }
            return smartDbUrl.getDocumentDetail();
        }

        public String getDocumentList() {
            if (smartDbUrl == null) {
                return null;
            }
            return smartDbUrl.getDocumentList();
        }

        public String getDocumentSimple() {
            if (smartDbUrl == null) {
                return null;
            }
            return smartDbUrl.getDocumentSimple();
        }

        public HtmlAnchorElement getDocumentSimplePopup(String linkText) {
            if (smartDbUrl == null) {
                return null;
            }
            return smartDbUrl.getDocumentSimplePopup(linkText);
        }

        public String getDocumentUpdate() {
            if (smartDbUrl == null) {
                return null;
            }
            return smartDbUrl.getDocumentUpdate();
        }

        @Override
        public String toString() {
            // Like the getters, this gives null instead of a link when no document was resolved.
            if (smartDbUrl == null) {
                return null;
            }
            return smartDbUrl.toString();
        }

        public String getExecute() {
            boolean isUseNewUI  = ProcessTool.isUseNewUI();
            boolean sequentApproveEnabled = ProcessTool.enableNavigationBar();
            // With both the new UI and the navigation bar on, activity 42 gives
            // "WorkList.do?func=sequent&activityId=42&startPageNum=1&pageSize=1&totalCount=1&activityIds=42,&commentIds="
            // after the context URL.
            if(isUseNewUI && sequentApproveEnabled) {
                return contextUrl + "WorkList.do?func=sequent" + "&activityId=" + context.getActivityInstanceId() + "&startPageNum=1&pageSize=1&totalCount=1" + "&activityIds=" + context.getActivityInstanceId() + ",&commentIds=";
            }
            // Without both settings, e.g. activity 42 gives
            // "WfWorkflowList.do?func=operation&activityId=42" after the context URL.
            return contextUrl + "WfWorkflowList.do?func=operation&activityId=" + context.getActivityInstanceId();
        }

        /**
         * Links to the executor's work list, choosing the page by whether the new UI is on.
         */
        public String getWorklist() {
            String worklistURL = "WfWorkflowList.do?func=my_working_list";
            if(ProcessTool.isUseNewUI()) {
                worklistURL = "WorkList.do";
            }
            return contextUrl + worklistURL;
        }

        public String getHistory() {
            // Links to the process history, e.g. process 7 gives
            // "WfStartedProcess.do?func=view&processId=7" after the context URL.
            return contextUrl + "WfStartedProcess.do?func=view&processId=" + context.getProcessInstanceId();
        }
    }

    /**
     * Returns null when the target document cannot be loaded; a pVar that is still unset only logs
     * an error and returns the map without document, binder, title or contents.
     */
    private Map<String, Object> makeVelocityContext(HbkAccountCache accounts, WorkflowContext context, Account sender) {
        // The map always holds max, context, url, relUrl and sender. The document-related keys are
        // added only when the target pVar resolves.
        Map<String, Object> parameter = new HashMap<String, Object>();
        // "max" is the recipient limit, used by the too-many-recipients body template.
        parameter.put("max", MailUtil.getMaximimumRecipientCountSetting());

        // A single read-only API context backs the "context" entry and both URL objects, so links
        // and template data describe the same activity and process.
        jp.co.fenritia.hibiki.api.workflow.WorkflowContext apiContext = new ReadOnlyWorkflowContext(context.wrapForPublicAPI(accounts));
        parameter.put("context", apiContext);

        URL urlMap;
        // Both URL objects go into the map before the document is resolved. Setting smartDbUrl on
        // them later makes their links appear without touching the map again.
        parameter.put("url", urlMap = new URL(Application.getHibikiApplication().getConfigurations().getSystemConfig().getContextUrl(), apiContext));
        URL relUrlMap;
        parameter.put("relUrl", relUrlMap = new URL("", apiContext));
        // This is the sender chosen in handle(), which may be a _SenderAccount rather than the
        // executor.
        parameter.put("sender", sender);

        if (targetDocumentPVar != null) {
            // The pVar is read as a "brd_doc" value and parsed as a binder record reference.
            String recordValue = (String) context.getPVarValue("brd_doc", targetDocumentPVar);
            if (recordValue == null) {
                context.error("smartdb record not yet selected by pVar " + targetDocumentPVar);
            } else {
                // The pVar string is parsed into binder and record ids. The binder is loaded by
                // that id and the record's document through a SmartdbUtil created with null.
                BinderRecord record = new BinderRecord(recordValue);
                try {
                    SmartdbUtil sdb = new SmartdbUtil(null);
                    Binder binder = BRD.getBinderFactory().loadBinder(record.getBinderId());
                    SmartdbUtil.ExtDocument doc = record.loadDocument(sdb, null);
                    DataRecord dr = doc.getRecord();

                    // The API document is built for the current task executor and wrapped
                    // read-only before templates see it.
                    SmartdbAPI api = new SmartdbAPI(new ServerFactory(), apiContext.getCurrentTaskExecutor());
                    APIDocument apidoc = new ServerAPIDocument(api.getDocumentManager(), binder, dr);
                    parameter.put("document", new ReadOnlyAPIDocument(apidoc));
                    parameter.put("binder", new BinderEventNotify._Binder(binder));

                    // Filling smartDbUrl here is what makes the URL getters return links; without
                    // a resolved document they all return null.
                    urlMap.smartDbUrl = new jp.co.fenritia.insuite.brd.action.URL(binder.getId(), record.getRecordId(), Application.getHibikiApplication().getConfigurations().getSystemConfig().getContextUrl());
                    // The relative variant leaves out the context URL, matching relUrl's empty
                    // prefix.
                    relUrlMap.smartDbUrl = new jp.co.fenritia.insuite.brd.action.URL(binder.getId(), record.getRecordId());

                    String title = BinderService.singleton.getDocumentTitle(binder, dr);
                    // A document without a title gets an empty string, so templates never see the
                    // key missing.
                    if (title != null) {
                        parameter.put("title", title);
                    } else {
                        parameter.put("title", "");
                    }

                    BinderEventNotify._ContentsMap cMap = new BinderEventNotify._ContentsMap(binder, binder.getSmartCabinet(), dr);
                    // Permission checks are turned off, so templates can read every item of the
                    // document regardless of the sender's rights.
                    cMap.setCheckPermissions(false);
                    parameter.put("contents", cMap);
                } catch (Exception e) {
                    // Any failure while loading the binder or document discards the whole map. The
                    // caller then sends nothing.
                    context.error("failed to create document context for " + record, e);
                    return null;
                }
            }
        }
        return parameter;
    }

    /**
     * Parses the statement element into the fields that check() and handle() use. Each call
     * replaces the recipients, attachments and texts, and only adds to messageTypes.
     */
    @Override
    public void load(Node node) throws WfActionXmlParsingException {
        // targetの読み込み
        String targetStr = WfActionUtil.getAttributeValue(node, ATTRIBUTE_TARGET);
        // The target attribute is split on commas, trimmed, and empty parts dropped: "a, ,b" gives
        // {"a","b"}. Codes are not validated until check().
        if(!StringUtils.isEmpty(targetStr)) {
            for(String typeStr: targetStr.split(",")) {
                typeStr = typeStr.trim();
                if(!StringUtils.isEmpty(typeStr)) {
                    messageTypes.add(typeStr);
                }
            }
        }

        // Used as given. makeVelocityContext skips all document data when this is null.
        targetDocumentPVar = WfActionUtil.getAttributeValue(node, "document"); // 処理対象文書（PVar名）

        // 宛先 is required, 差出人 is optional and 添付ファイル may appear any number of times, including
        // none.
        to = WfActionUtil.createChildNodeListStrictly(WfActionUtil.getRequiredChildNodeWithName(node, "宛先"), WfValue.class);
        Node fromNode = WfActionUtil.getChildNodeWithName(node, "差出人");
        if (fromNode != null) {
            from = WfActionUtil.createChildNodeStrictly(fromNode, WfValue.class);
        }

        // A new list is created on each load, so attachments from an earlier load are not kept.
        attachedFiles = new ArrayList<LookupDataFunction.FileFolderType>();
        // 「添付ファイル」子要素が0個以上の場合を許可する
        NodeList elements = node.getChildNodes();
        // Only direct children are scanned, in document order, so attachments keep the order in
        // which they are written.
        for (int i = 0; i < elements.getLength(); i++) {
            Node n = elements.item(i);
            if ("添付ファイル".equals(n.getNodeName())) {
                LookupDataFunction.FileFolderType f = new LookupDataFunction.FileFolderType();
                f.load(n);
                attachedFiles.add(f);
            }
        }

        subjectTemplate = getTextOnlyContent(WfActionUtil.getRequiredChildNodeWithName(node, "件名"));
        bodyTemplate = getTextOnlyContent(WfActionUtil.getRequiredChildNodeWithName(node, "本文"));

        // Both texts must be non-blank after stripping, which is why the default subject in
        // handle() is only a fallback.
        if (StringUtils.isBlank(subjectTemplate)) {
            throw new WfActionXmlParsingInvalidActionException.NO_NEEDED_CHILD(node, "件名");
        }
        if (StringUtils.isBlank(bodyTemplate)) {
            throw new WfActionXmlParsingInvalidActionException.NO_NEEDED_CHILD(node, "本文");
        }

        // Any child other than these five makes loading fail.
        WfActionUtil.checkChildNodesAreOnly(node, "本文", "件名", "添付ファイル", "宛先", "差出人");
    }

    /**
     * 指定されたノードのテキストノードに限定した子要素群の文字列コンテント を返します
     * （テキスト・CDATA以外の子要素があれば例外を出します）
     */
    private static String getTextOnlyContent(Node node) throws WfActionXmlParsingInvalidActionException.NEEDLESS_CHILD {
        // Returns null for a null node. load() always passes nodes it obtained as required
        // children.
        if (node == null) {
            return null;
        }
        StringBuilder contents = new StringBuilder();
        NodeList childNodes = node.getChildNodes();

        for (int i = 0; i < childNodes.getLength(); i++) {
            if (childNodes.item(i).getNodeType() == Node.TEXT_NODE) {
                contents.append(childNodes.item(i).getNodeValue());
            } else if (childNodes.item(i).getNodeType() == Node.CDATA_SECTION_NODE) {
                contents.append(childNodes.item(i).getNodeValue());
            } else {
                throw new WfActionXmlParsingInvalidActionException.NEEDLESS_CHILD(childNodes.item(i), ArrayUtils.EMPTY_STRING_ARRAY);
            }
        }
        // Text and CDATA parts are joined and then stripped as a whole, e.g. " Hi " + "x" + " "
        // gives "Hi x".
        return StringUtils.strip(contents.toString());
    }

    @Override
    public String toLocalizedDefinitionHtml() {
        // Only valid codes are shown, by display name and separated by spaces. Invalid codes are
        // left out here, and check() is what reports them.
        String messageTypeStr = FluentIterable.from(messageTypes)
            .filter(new Predicate<String>() {
                public boolean apply(String input) {
                    return MessageUtil.isValidMessageType(input);
                }
            }).transform(new Function<String, String>() {
                public String apply(String input) {
                    return MessageUtil.getMessageTypeName(MessageType.fromCode(input));
                }
            }).join(Joiner.on(" "));

        String sfrom = "";
        if (from != null) {
            // The sender line is added only when a 差出人 element was loaded. Otherwise it stays an
            // empty string.
            sfrom = Workflow.MESSAGE_TOOL.get("jp.co.fenritia.hibiki.workflow.smartdb.SendMailStatement.from", "Wf", from.toLocalizedDefinitionHtml());
        }

        StringBuilder toList = new StringBuilder();
        // to is null only before load(). A "?" marker with the error class is shown in its place.
        if (to != null) {
            for (WfValue<?> v : to) {
                if (toList.length() > 0) {
                    toList.append(",");
                }
                toList.append(v.toLocalizedDefinitionHtml());
            }
        } else {
            toList.append("<span class='error'>?</span>");
        }

        StringBuilder files = new StringBuilder();
        if (attachedFiles != null) {
            // Each attachment's own definition HTML is appended with no separator.
            for (LookupDataFunction.FileFolderType f : attachedFiles) {
                files.append(f.toLocalizedDefinitionHtml());
            }
        }

        // The subject and the body use different escaping methods.
        return Workflow.MESSAGE_TOOL.get("jp.co.fenritia.hibiki.workflow.smartdb.SendMailStatement-BODY", "Wf", new Object[]{getNodeName(), messageTypeStr, sfrom, toList.toString(), StringFormatter.escapeXml(subjectTemplate),
                StringFormatter.escapeXml2(bodyTemplate), files});
    }

    /**
     * An account that carries only an address, a display name and a locale, so a plain address can
     * be passed wherever a sender account is expected. Id is 0, type is 7, it is never an
     * administrator, and every account list it returns is empty.
     */
    @SuppressWarnings("serial")
    class _SenderAccount implements Account {
        private final String name;
        private final String email;
        private final Locale locale;

        /**
         * The display name comes from the address's personal part, and the locale is supplied by
         * the caller. In handle() that is the previous sender's locale.
         */
        public _SenderAccount(InternetAddress address, Locale locale) {
            this.email = address.getAddress();
            // Without a personal name the address itself is used as the display name.
            this.name = StringUtil.defaultIfBlank(address.getPersonal(), email);
            this.locale = locale;
        }

        public boolean canChangePassword() { return false; }
        /**
         * Every instance compares equal to every other.
         */
        public int compareTo(Object o) { return 0; }
        public boolean canSeeSubordinate(Account user) throws Exception { return false; }
        public void expireCachedbject() { }
        public AccountList getAdministratableAccountList() throws Exception { return new AccountList(); }
        public AccountList getAllSubordinateUserAccountList() throws Exception { return new AccountList(); }
        public AccountList getAssignedAccountList() throws Exception { return new AccountList(); }
        public AccountList getAssignedAccountListWithDisabledAccount() throws Exception { return new AccountList(); }
        public Object getAttribute(String name) throws Exception { return null; }
        public String getBaseDirectory() { return null; }
        public Configuration getConfiguration() throws Exception { return null; }
        public String getDescription() { return null; }
        public String getDescription(Locale locale) { return null; }
        /**
         * Only the email address, the display name and the locale carry real data. The other
         * members return constants, empty lists or null.
         */
        public String getEmail() { return email; }
        public int getId() { return 0; }
        public Locale getLocale() { return locale; }
        public String getLoginId() { return null; }
        public AccountList getMyAdministrators() throws Exception { return new AccountList(); }
        public String getName() { return name; }
        public String getName(Locale locale) { return name; }
        public String getPhoneticName() { return name; }
        public String getPhoneticName(Locale locale) { return name; }
        public int getPrimaryAssignedAccount() throws Exception { return 0; }
        public int getRootAccount() throws Exception { return 0; }
        public int getSortOrder() { return 0; }
        public int getStatus() { return 8; }
        public AccountList getSubordinateAccountList(int depth) throws Exception { return new AccountList(); }
        public Set<Integer> getSubordinateAccounts(int depth) throws Exception { return new AccountList().getIdSet(); }
        public AccountList getSubordinateGroupAccountList(int depth) throws Exception { return new AccountList(); }
        public Set<Integer> getSubordinateGroupAccounts(int depth) throws Exception { return new AccountList().getIdSet(); }
        public AccountList getSubordinateUserAccountList(int depth) throws Exception { return new AccountList(); }
        public Set<Integer> getSubordinateUserAccounts(int depth) throws Exception { return new AccountList().getIdSet(); }
        public AccountList getSuperordinateAccountList(int depth) throws Exception { return new AccountList(); }
        public AccountList getSuperordinateAccountListWithDisabledAccount(int depth) throws Exception { return new AccountList(); }
        public Set<Integer> getSuperordinateAccounts(int depth) throws Exception { return new AccountList().getIdSet(); }
        /**
         * The time zone is the system's, since a bare address has no account settings to take one
         * from.
         */
        public TimeZone getTimeZone() { return Application.getHibikiApplication().getSystemTimeZone(); }
        public int getType() { return 7; }
        public boolean hasSubordinateGroupAccount() throws Exception { return false; }
        public boolean isInvisible() { return false; }
        public boolean isSystemAdministrator() throws Exception { return false; }
        public void lock() throws Exception { }
        public void preloadCachedObject() { }
        public void removeAllAttributes() throws Exception { }
        public void removeAttribute(String name) throws Exception { }
        public void setAttribute(String name, Object o) throws Exception { }
        public void unlock() throws Exception { }
        public boolean verifyPassword(String password) { return false; }
        public AccountList getAssignedProject() throws Exception { return new AccountList(); }
        public AccountList getSuperior(Account.SuperiorType type) { return new AccountList(); }
        public AccountList getSuperior() { return new AccountList(); }
    }

    @Deprecated
    private static Session getSMTPSession(SmtpConfig smtpConfig) {
        Properties props = new Properties();
        props.setProperty("mail.smtp.host", smtpConfig.getHostname());
        props.setProperty("mail.smtp.port", String.valueOf(smtpConfig.getPort()));
        // Connection timeout in milliseconds: 30000 is 30 seconds.
        props.setProperty("mail.smtp.connectiontimeout", "30000");
        props.setProperty("mail.smtp.localhost", smtpConfig.getLocalhost());
        return Session.getInstance(props);
    }
}
