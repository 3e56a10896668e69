/*
 * Turns workflow events into Chiwawa messages and puts them on SimpleMessageQueue, one message per
 * resolved recipient. Task events (activity start, step start, sanctioner addition, principal
 * change, comment request) get a per-recipient attachment with action buttons, files, priority and
 * due date, are flagged for the task list, and are recorded with
 * WorkflowSummaryNotifyDAO.insertTask. Finish, group-finish, abort and break handlers rebuild the
 * same attachment id strings, enqueue refresh messages for them and delete the matching summary
 * tasks, so the id formats must stay the same on both sides. Process-level events (finished,
 * aborted, broken, no executor, answered comment) go through createMessageAndEnqueue as plain
 * notifications with a link instead. Each handler fills a parameters map from
 * WorkflowEventNotify.setParameter, and the enqueue helpers overwrite its "recipient" entry before
 * each template is rendered.
 */
package jp.co.fenritia.hibiki.workflow.message;

import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;

import jp.co.fenritia.hibiki.account.synchronize.Acct;
import jp.co.fenritia.hibiki.api.workflow.ProcessPriority;
import jp.co.fenritia.hibiki.smartdb.api.APIDocument;
import jp.co.fenritia.hibiki.smartdb.api.DocumentManager;
import jp.co.fenritia.hibiki.smartdb.api.LoadDocumentOptions;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.api.items.FileAttachment;
import jp.co.fenritia.hibiki.smartdb.api.items.ItemTypes;
import jp.co.fenritia.hibiki.smartdb.api.service.items.FileAttachmentImpl;
import jp.co.fenritia.hibiki.workflow.Workflow;
import jp.co.fenritia.hibiki.workflow.activity.WfActivity_SimpleTask;
import jp.co.fenritia.hibiki.workflow.activity.data.HandleButton;
import jp.co.fenritia.hibiki.workflow.event.WorkflowEvent;
import jp.co.fenritia.hibiki.workflow.event.WorkflowEventListener;
import jp.co.fenritia.hibiki.workflow.instance.ExecutingStandpoint;
import jp.co.fenritia.hibiki.workflow.instance.PrincipalAndProxy;
import jp.co.fenritia.hibiki.workflow.instance.PrincipalChangeDiffInfo;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedActivity;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcess;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcessManager;
import jp.co.fenritia.hibiki.workflow.notify.WorkflowEventNotify;
import jp.co.fenritia.hibiki.workflow.notify.WorkflowEventNotify.AccountBean;
import jp.co.fenritia.hibiki.workflow.process.WfActivityDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfIndividualActivity;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionFacade;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionManager;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionSmartDB;
import jp.co.fenritia.hibiki.workflow.smartdb.ActivityStep;
import jp.co.fenritia.hibiki.workflow.smartdb.BinderRecord;
import jp.co.fenritia.hibiki.workflow.smartdb.WfActivity_DocumentApprovalMultiStep;
import jp.co.fenritia.hibiki.workflow.smartdb.WfActivity_DocumentTask;
import jp.co.fenritia.hibiki.workflow.util.ProcessUtil;
import jp.co.fenritia.hibiki.workflow.velocity.ProcessTool;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.file.FileDAO;
import jp.co.fenritia.insuite.system.message.impl.MessageType;
import jp.co.fenritia.insuite.system.message.impl.MessageUtil;
import jp.co.fenritia.insuite.system.message.impl.SimpleMessageQueue;
import jp.co.fenritia.insuite.system.message.impl.chiwawa.ChiwawaAction;
import jp.co.fenritia.insuite.system.message.impl.chiwawa.ChiwawaAttachment;
import jp.co.fenritia.insuite.system.message.impl.chiwawa.ChiwawaAttachmentRefreshMessage;
import jp.co.fenritia.insuite.system.message.impl.chiwawa.ChiwawaConfig;
import jp.co.fenritia.insuite.system.message.impl.chiwawa.ChiwawaFileAttachment;
import jp.co.fenritia.insuite.system.message.impl.chiwawa.ChiwawaMessage;
import jp.co.fenritia.insuite.system.message.impl.chiwawa.ChiwawaMessageFrom;
import jp.co.fenritia.insuite.system.message.impl.chiwawa.ChiwawaMessageUtil;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ワークフローのイベントを Chiwawa メッセージとして通知する.
 */
public class WorkflowChiwawaMessageCreator implements WorkflowEventListener {

    /** Logger. */
    private static final Log log = LogFactory.getLog(WorkflowChiwawaMessageCreator.class);

    /** URL名: execute(現在のアクティビティをUIで実行画面URL) */
    private static String URL_EXECUTE = "execute";

    /** URL名: result(申請の結果URL) */
    private static String URL_RESULT = "result";

    /**
     * Fallback due time, used when the configured time is missing or cannot be parsed. It already
     * includes seconds, so the "HH:mm" padding in setPriorityAndLimit leaves it unchanged.
     */
    private static final String DATE_LIMIT_DEFAULT_TIME = "09:00:00";
    /**
     * System-default configuration key for the time of day that is added to a process date limit
     * when the due date is built.
     */
    private static final String DATE_LIMIT_TIME_KEY = "system.message.chiwawa.dateLimit.defaultTime";

    /**
     * Notifies the principals of a started simple-task activity. Each principal group (row) gets
     * its own attachment id, and each recipient in that row gets a separately built attachment and
     * message.
     */
    @Override
    public void activityStarted(WorkflowEvent event) throws Exception {
        // The process definition must have messaging enabled and must list CHIWAWA among its
        // message types. Otherwise nothing is sent.
        if (!isSendChiwawaMessage(event)) return;

        WfStartedProcess process = event.getProcess();
        WfStartedActivity activity = event.getActivity();
        WfIndividualActivity individualActivity = activity.getActivityDefinition().getIndividualActivity();
        // Only simple tasks are notified here, and the cast further down relies on this check.
        if (!(individualActivity instanceof WfActivity_SimpleTask)) {
            return;
        }
        // When a multi-step task notifies the principals of each step, activityStepStarted sends
        // the messages, so this handler stops to avoid a second notification. The cast assumes
        // that a multi-step task is a WfActivity_DocumentApprovalMultiStep.
        if (ProcessTool.isMultiStepTask(activity)) {
            WfIndividualActivity individual = activity.getActivityDefinition().getIndividualActivity();
            WfActivity_DocumentApprovalMultiStep multiStep = (WfActivity_DocumentApprovalMultiStep)individual;

            if (multiStep.isSendMailToPrincipalsOfStep()) return;
        }

        // Union of the principals of every row. It only feeds the template parameters, while the
        // messages themselves are sent row by row below.
        AccountList allRecipients = new AccountList();
        for(PrincipalAndProxy pp: activity.getPrincipalAndProxy().values()) {
            allRecipients.addAll(pp.getPrincipals());
        }

        // One map is shared by all recipients of this event. createMessageAndEnqueue2 overwrites
        // its "recipient" entry for each one.
        Map<String, Object> parameters = new HashMap<>();
        WorkflowEventNotify.setParameter(parameters, process, activity, new AccountBean(event.getCreator()), allRecipients);

        WfActivity_SimpleTask actv = (WfActivity_SimpleTask) individualActivity;
        boolean needComment = actv.isComment();
        List<HandleButton> buttons = actv.getHandleButtons();
        String defaultArrowKey = actv.getDefaultArrowKey();

        // REST endpoint that the action buttons post to. It is keyed by the activity id only, and
        // the row goes in the post body.
        String actionUrl = ChiwawaConfig.getSmartdbContextUrl() + "/rest/1/activities/" + activity.getId();

        for(Map.Entry<Integer, PrincipalAndProxy> principalGroup: activity.getPrincipalAndProxy().entrySet()) {
            int rowNumber = principalGroup.getKey();
            // For example, activity 42 and row 0 give "WfActivityStartedNotify_42_0".
            // activityGroupFinished and principalChanged rebuild exactly this string to refresh or
            // re-send the task.
            final String attachmentId = String.format("WfActivityStartedNotify_%d_%d", activity.getId(), rowNumber);

            AccountList recipients = principalGroup.getValue().getPrincipals();
            // The directory-resolved list replaces the raw principals. Emptiness is checked only
            // after that resolution, so a row can be skipped even though it had principals.
            recipients = recipients.getDirectorySubAccount(null);
            if (recipients.isEmpty()) {
                log.info("No recipients. Skip.");
                continue;
            }

            // External keys are looked up once per row and then read per recipient by account id.
            Map<Integer, String> externalKeyMap = ChiwawaMessageUtil.getExternalKeyMap(recipients);

            for(Account recipient: recipients.getObjectList()) {
                // A new attachment is needed for each recipient, because title, text and the
                // open-URL action are rendered for that recipient and added to the attachment.
                ChiwawaAttachment attachment = new ChiwawaAttachment().setAttachmentId(attachmentId);
                // Multi-step tasks only reach this point when per-step sending is off. They get no
                // buttons, files, priority or due date, only the title, text and link added later.
                if (!ProcessTool.isMultiStepTask(activity))
                    fillChiwawaAttachment(attachment, process, activity, rowNumber, actionUrl, needComment, buttons, defaultArrowKey);

                createMessageAndEnqueue2(parameters, externalKeyMap, recipient, "WfActivityStartedNotify", attachment);
            }
        }
    }

    /**
     * Adds the action buttons, the record's files, the comment-field flag, the priority and the
     * due date to one attachment. Callers create a fresh attachment per recipient and then pass it
     * to createMessageAndEnqueue2, which adds title and text.
     */
    private void fillChiwawaAttachment(ChiwawaAttachment attachment, WfStartedProcess process, WfStartedActivity activity, int rowNumber, String actionUrl, boolean needComment, List<HandleButton> buttons, String defaultArrowKey) throws Exception, IOException {
        // Add buttons
        for(HandleButton btn: buttons) {
            // Regain and skip buttons are left out of the message. Every other handle button
            // becomes a POST action.
            if (ProcessTool.isRegainButton(btn) || ProcessTool.isSkipButton(btn)) {
                continue;
            }

            ChiwawaAction action = new ChiwawaAction();
            // The executing type code is used as the action class and also chooses the icon
            // through getIconByExecutingTypeCode.
            action.setActionClass(btn.getExecutingTypeCode());
            action.setActionType(ChiwawaAction.ChiwawaActionType.post);
            action.setActionUrl(actionUrl);
            action.setAuthType(ChiwawaAction.ChiwawaAuthType.sdb);
            action.setButtonTitle(btn.getButtonName());
            // Both keys are trimmed, and blank values become null. The button whose default
            // destination matches the activity's default arrow key is shown in both places, and
            // all others only in the detail view. When both keys are blank,
            // StringUtils.equals(null, null) is true, so every button goes to both.
            String arrowKey = StringUtils.trimToNull(btn.getDefaultDestination());
            if (StringUtils.equals(arrowKey, StringUtils.trimToNull(defaultArrowKey))) {
                action.setDisplaysIn(ChiwawaAction.ChiwawaDisplaysIn.both);
            } else {
                action.setDisplaysIn(ChiwawaAction.ChiwawaDisplaysIn.detail);
            }
            action.setIcon(getIconByExecutingTypeCode(btn.getExecutingTypeCode()));

            // Linked map, so the body fields keep this insertion order.
            Map<String, Object> postBody = Maps.newLinkedHashMap();
            postBody.put("action", btn.getButtonName());
            // The action type is POST, but the body carries "_method" = "PUT" alongside the button
            // name.
            postBody.put("_method", "PUT");
            // The row key is shifted by one for the body. Row key 0 is sent as "1" and row 2 as
            // "3".
            postBody.put("rowNumber", "" + (rowNumber + 1));
            if (needComment)
                postBody.put("comment", "%comment%");
            action.setPostBody(postBody);

            attachment.addAction(action);
        }

        // Add files
        Map<String, FileAttachment> fileMap = getFileAttachmentMap(process.getProcessDefinition(), activity);
        // Counts the files already added. The loop stops after the tenth entry of the ordered file
        // map.
        int count = 0;
        for(Map.Entry<String, FileAttachment> entry: fileMap.entrySet()) {
            FileAttachment file = entry.getValue();
            ChiwawaFileAttachment f = new ChiwawaFileAttachment(entry.getKey(), file.getName());
            // Files larger than 10485760 bytes are still listed by id and name, but they carry the
            // file_size_exceeded error key and no file content.
            if (file.getSize() > 10485760L) {
                log.info(String.format("File too large to Chiwawa: %s, size=%d, ignored.",
                        file.getName(), file.getSize()));
                f.setErrorKey(ChiwawaFileAttachment.ChiwawaErrorKey.file_size_exceeded);
            } else {
                f.setFile(getFileFromFileId(file));
            }
            attachment.addFile(f);

            // Checked after adding, so exactly ten entries are added when the map holds ten or
            // more.
            if (++count >= 10) {
                break;
            }
        }

        // For example, a record with 12 files gets its first 10 in map order, and the attachment
        // itself gets the too_many_files error key. With exactly 10 files no error is set.
        if (fileMap.size() > 10) {
            attachment.setErrorKey(ChiwawaFileAttachment.ChiwawaErrorKey.too_many_files);
            log.info(String.format("Too many files for Chiwawa, max=%d, real=%d, exceeded files are ignored.",
                    10, fileMap.size()));
        }

        // Set custom attributes
        attachment.setProperty("displaysCommentField", needComment? "yes": "no");

        // Priority and Limit
        setPriorityAndLimit(attachment, process);
    }

    /**
     * The priority value and label are always copied from the process. A due date is only set when
     * the process has a date limit, and then it is that date plus the configured time in the
     * system time zone, as epoch milliseconds.
     */
    private void setPriorityAndLimit(ChiwawaAttachment attachment, WfStartedProcess process) {
        ProcessPriority priority = process.getPriority();
        attachment.setPriority(priority.getValue());
        attachment.setPriorityLabel(priority.getLabel());

        LocalDate dateLimit = process.getDateLimit();
        if (dateLimit != null) {
            String timeStr = Application.getHibikiApplication().getSystemDefault().defaultString(
                    DATE_LIMIT_TIME_KEY, DATE_LIMIT_DEFAULT_TIME);
            try {
                // The parsed value is thrown away. The parse only validates the configured string,
                // and any failure replaces it with the default.
                LocalTime.parse(timeStr);   // validate
            } catch (Exception e) {
                log.warn(String.format("%s %s is invalid. Use %s as default. (error: %s)",
                        DATE_LIMIT_TIME_KEY, timeStr, DATE_LIMIT_DEFAULT_TIME, e.toString()));
                timeStr = DATE_LIMIT_DEFAULT_TIME;
            }
            // A valid "HH:mm" value is padded with seconds. For example, "18:30" becomes
            // "18:30:00", so the string passed to DateUtil reads "yyyy-MM-dd 18:30:00".
            if (timeStr.length() == 5) {
                timeStr += ":00";
            }

            // LocalDate.toString gives the ISO "yyyy-MM-dd" form, which is joined to the time with
            // a single space before parsing in the system time zone.
            Date dueDate = DateUtil.parseDateString(dateLimit.toString() + " " + timeStr,
                    Application.getHibikiApplication().getSystemTimeZone());
            attachment.setDueDate(dueDate.getTime());
        }
    }

    /**
     * Casts to FileAttachmentImpl to reach the repository file id. Any other FileAttachment
     * implementation would throw ClassCastException here.
     */
    private File getFileFromFileId(FileAttachment file) throws IOException {
        return FileDAO.getInstance().getRepositoryFile(((FileAttachmentImpl)file).getFileId());
    }

    /**
     * Derives a short key from the stored file id: the last path segment, cut before its first
     * dot. For example, "a/b/abc123.dat" gives "abc123" and "x.tar.gz" gives "x". When a "/" is
     * present, backslashes are not considered.
     */
    private String getFileAttachmentId(FileAttachment file) {
        String path = ((FileAttachmentImpl)file).getFileId();
        String fname;
        if (path.contains("/")) {
            fname = StringUtils.substringAfterLast(path, "/");
        } else if (path.contains("\\")) {
            fname = StringUtils.substringAfterLast(path, "\\");
        } else {
            fname = path;
        }
        return StringUtils.substringBefore(fname, ".");
    }

    /**
     * Collects the files of the start-binder record behind this activity, keyed by the ids from
     * getFileAttachmentId. It returns an empty map when no start binder is used, when no
     * attachment items are defined, or when the process variable is not a two-part id string. The
     * linked map keeps item order, and fillChiwawaAttachment relies on that order when it applies
     * its ten-file limit.
     */
    @Nonnull
    private Map<String, FileAttachment> getFileAttachmentMap(WfProcessDefinition definition, WfStartedActivity activity) throws Exception {
        Map<String, FileAttachment> fileMap = Maps.newLinkedHashMap();

        if (!definition.getBinderInfo().usesStartBinder()) {
            return fileMap;
        }

        WfProcessDefinitionFacade facade = new WfProcessDefinitionManager().loadFacade(definition);
        String[] wideItemIds = facade.getAttachmentWideItemIds();
        if (wideItemIds == null || wideItemIds.length == 0) {
            return fileMap;
        }

        WfProcessDefinitionSmartDB binderInfo = facade.getBinderInfo();
        String pvarName = binderInfo.getIndividualSmartDB().getTargetPVarName();
        // The process variable named by the binder settings is expected to hold the record
        // reference as a String.
        Object value = activity.getPVarValue(facade.getPVarDefinition(pvarName));
        if (value instanceof String) {
            // The value must be exactly "binderId recordId", split on a single space. Any other
            // shape yields no files, and non-numeric parts make Long.valueOf throw
            // NumberFormatException.
            String[] ids = ((String)value).split(" ");
            if (ids.length == 2) {
                long binderId = Long.valueOf(ids[0]);
                long recordId = Long.valueOf(ids[1]);

                DocumentManager dman = SmartdbAPI.getServerSmartdbAPI().getDocumentManager();

                // Item keys are the text after the last "-" of each wide item id, so "p-q-17"
                // gives "17". An id without "-" gives an empty key, because substringAfterLast
                // returns "" when the separator is absent.
                ImmutableList<String> itemIds = FluentIterable.of(wideItemIds).
                        transform(new Function<String, String>() {
                            @Override
                            public String apply(String input) {
                                return StringUtils.substringAfterLast(input, "-");
                            }
                        }).toList();
                // Only the listed items are requested when loading the document.
                LoadDocumentOptions options = dman.newLoadDocumentOptions().setItemKeys(itemIds);
                APIDocument doc = dman.loadDocument(binderId, recordId, options);
                for(String itemId: itemIds) {
                    // File-folder items can hold several files. Image items hold one.
                    if (ItemTypes.FileFolder.name().equals(doc.getItemType(itemId))) {
                        List<FileAttachment> fileList = doc.getFileList(itemId);
                        if (fileList != null) {
                            int count = 1;
                            for (FileAttachment attach: fileList) {
                                String fileAttachmentId;
                                // A folder with a single file uses the bare derived id. With
                                // several files the counter is pre-incremented from 1, so three
                                // files get the suffixes -2, -3 and -4. Equal keys replace the
                                // earlier map entry.
                                if (fileList.size() == 1) {
                                    fileAttachmentId = getFileAttachmentId(attach);
                                } else {
                                    fileAttachmentId = String.format("%s-%d", getFileAttachmentId(attach), ++count);
                                }
                                fileMap.put(fileAttachmentId, attach);
                            }
                        }
                    } else if (ItemTypes.Image.name().equals(doc.getItemType(itemId))) {
                        // An image item contributes at most one entry, keyed without a suffix.
                        FileAttachment attach = doc.getImage(itemId);
                        if (attach != null) {
                            fileMap.put(getFileAttachmentId(attach), attach);
                        }
                    }
                }
            }
        }

        return fileMap;
    }

    @Override
    public void activityGroupFinished(WorkflowEvent event) {
        if (!isSendChiwawaMessage(event)) return;

        WfStartedActivity activity = event.getActivity();
        if (activity.getPrincipalAndProxy().size() <= 1) return;

        // This rebuilds the "WfActivityStartedNotify_<activity>_<row>" id that activityStarted
        // used for the same row. The refresh carries the pressed button, and the summary task with
        // that exact id is deleted.
        int rowNumber = event.getRowNumber();
        final String attachmentId = String.format("WfActivityStartedNotify_%d_%d",
                activity.getId(), rowNumber);
        ChiwawaAttachmentRefreshMessage message = createAttachmentRefreshMessage(attachmentId, event.getButton());
        ChiwawaMessageUtil.enqueueAttachmentRefreshMessage(message, null);

        WorkflowSummaryNotifyDAO.deleteTask(attachmentId);

        // The cast assumes a simple task, because this handler has no instanceof check.
        WfActivity_SimpleTask simpleTask = (WfActivity_SimpleTask)activity.getActivityDefinition().getIndividualActivity();
        // If the task asks for comments, the matching "WfAskedForComment_<activity>_<row>"
        // attachment from askedForComment is refreshed without button information and its task is
        // deleted.
        if (simpleTask.isAskedForComment()) {
            final String attachmentId1 = String.format("WfAskedForComment_%d_%d",
                    activity.getId(), rowNumber);
            ChiwawaAttachmentRefreshMessage message1 = createAttachmentRefreshMessage(attachmentId1, null);
            ChiwawaMessageUtil.enqueueAttachmentRefreshMessage(message1, null);
            WorkflowSummaryNotifyDAO.deleteTask(attachmentId1);
        }
    }

    @Override
    public void activityFinished(WorkflowEvent event) throws Exception {
        // Finished, aborted and broken activities are all handled the same way.
        refreshAttachmentForActivityFinish(event);
    }

    @Override
    public void activityAborted(WorkflowEvent event) throws Exception {
        refreshAttachmentForActivityFinish(event);
    }

    @Override
    public void activityBroken(WorkflowEvent event) throws Exception {
        refreshAttachmentForActivityFinish(event);
    }

    /**
     * Refreshes all attachments of a finished simple-task activity at once. The ids leave out row
     * and step, the messages are flagged by event group id, and deleteTaskGroup is used instead of
     * deleteTask.
     */
    private void refreshAttachmentForActivityFinish(WorkflowEvent event) {
        if (!isSendChiwawaMessage(event)) return;

        WfStartedActivity activity = event.getActivity();
        WfIndividualActivity individualActivity = activity.getActivityDefinition().getIndividualActivity();
        if (!(individualActivity instanceof WfActivity_SimpleTask)) {
            return;
        }

        final String attachmentId = "WfActivityStartedNotify_" + activity.getId();
        ChiwawaAttachmentRefreshMessage message = createAttachmentRefreshMessage(attachmentId, event.getButton());
        message.setByEventGroupId(true);
        ChiwawaMessageUtil.enqueueAttachmentRefreshMessage(message, null);

        WorkflowSummaryNotifyDAO.deleteTaskGroup(attachmentId);

        // The comment-request group is refreshed even when the activity never asked for comments.
        // No button is attached to this refresh.
        final String attachmentId1 = String.format("WfAskedForComment_%d", activity.getId());
        ChiwawaAttachmentRefreshMessage message1 = createAttachmentRefreshMessage(attachmentId1, null);
        message1.setByEventGroupId(true);
        ChiwawaMessageUtil.enqueueAttachmentRefreshMessage(message1, null);
        WorkflowSummaryNotifyDAO.deleteTaskGroup(attachmentId1);
    }

    /**
     * Shared gate for most handlers: the process definition must enable messages, and its facade
     * must list CHIWAWA. askedForComment, activityNoExecutor and processBroken check different
     * conditions instead.
     */
    private boolean isSendChiwawaMessage(WorkflowEvent event) {
        WfProcessDefinition processDef = event.getProcess().getProcessDefinition();
        if (!processDef.isSendMessage()) {
            return false;
        }

        WfProcessDefinitionFacade facade = event.getProcessDefinitionFacade();
        return facade.getMessageTypes().contains(MessageType.CHIWAWA);
    }

    @Override
    public void activityStepStarted(WorkflowEvent event) throws Exception {
        if (!isSendChiwawaMessage(event)) return;

        WfStartedProcess process = event.getProcess();
        WfStartedActivity activity = event.getActivity();
        WfActivity_DocumentApprovalMultiStep multiStep = (WfActivity_DocumentApprovalMultiStep)
                activity.getActivityDefinition().getIndividualActivity();

        // 各ステップのアクティビティ担当者へ通知する
        if (!multiStep.isSendMailToPrincipalsOfStep()) return;

        // 全ステップの担当者の合計
        AccountList allRecipients = new AccountList();

        // ステップの担当者
        for (Map.Entry<Integer, List<PrincipalAndProxy>> entry: event.getActivityStep().getPpMap().entrySet()) {
            List<PrincipalAndProxy> ppList = entry.getValue();
            for(PrincipalAndProxy pp: ppList) {
                allRecipients.addAll(pp.getPrincipals());
            }
        }

        Map<String, Object> parameters = new HashMap<>();
        WorkflowEventNotify.setParameter(parameters, process, activity,
                new AccountBean(event.getCreator()), allRecipients);

        ActivityStep curStep = multiStep.getCurrentStep(activity);

        // Buttons and the comment requirement come from the current step, while the default arrow
        // key comes from the activity.
        List<HandleButton> buttons = curStep.getHandleButtons();
        int stepIndex = multiStep.getStepIndex(activity);
        boolean needComment = curStep.getComment();
        String defaultArrowKey = multiStep.getDefaultArrowKey();

        String actionUrl = ChiwawaConfig.getSmartdbContextUrl() + "/rest/1/activities/" + activity.getId();

        // Only waiting principal groups are notified, so rows that have already finished get no
        // new message.
        for(Map.Entry<Integer, PrincipalAndProxy> principalGroup: activity.getWaitingPrincipalAndProxy().entrySet()) {
            int rowNumber = principalGroup.getKey();

            AccountList recipients = principalGroup.getValue().getPrincipals();
            recipients = recipients.getDirectorySubAccount(null);

            // For example, activity 42, step 1 and row 0 give "WfActivityStartedNotify_42_1_0".
            // activityStepGroupFinished and principalChanged build the same form.
            final String attachmentId = String.format("WfActivityStartedNotify_%d_%d_%d",
                    activity.getId(), stepIndex, rowNumber);

            if (recipients.isEmpty()) {
                log.info("No recipients. Skip.");
                continue;
            }

            Map<Integer, String> externalKeyMap = ChiwawaMessageUtil.getExternalKeyMap(recipients);

            for(Account recipient: recipients.getObjectList()) {
                ChiwawaAttachment attachment = new ChiwawaAttachment().setAttachmentId(attachmentId);
                fillChiwawaAttachment(attachment, process, activity, rowNumber, actionUrl, needComment, buttons, defaultArrowKey);

                createMessageAndEnqueue2(parameters, externalKeyMap, recipient, "WfActivityStartedNotify", attachment);
            }
        }
    }

    @Override
    public void activityStepGroupFinished(WorkflowEvent event) throws Exception {
        if (!isSendChiwawaMessage(event)) return;

        WfStartedActivity activity = event.getActivity();
        WfActivity_DocumentApprovalMultiStep multiStep = (WfActivity_DocumentApprovalMultiStep)
                activity.getActivityDefinition().getIndividualActivity();
        if (!multiStep.isSendMailToPrincipalsOfStep()) return;

        ActivityStep curStep = multiStep.getCurrentStep(activity);
        int stepIndex = multiStep.getStepIndex(activity);

        // Steps with a single row are left to activityStepFinished, which refreshes the whole step
        // group.
        if (curStep.getRowNumberCount() <= 1) return;

        int rowNumber = event.getRowNumber();
        final String attachmentId = String.format("WfActivityStartedNotify_%d_%d_%d",
                activity.getId(), stepIndex, rowNumber);
        ChiwawaAttachmentRefreshMessage message = createAttachmentRefreshMessage(attachmentId, event.getButton());
        ChiwawaMessageUtil.enqueueAttachmentRefreshMessage(message, null);

        WorkflowSummaryNotifyDAO.deleteTask(attachmentId);

        // The comment-request attachment for the same step and row is refreshed without a button
        // and its task is deleted.
        if (curStep.isAskedForComment()) {
            final String attachmentId1 = String.format("WfAskedForComment_%d_%d_%d",
                    activity.getId(), stepIndex, rowNumber);
            ChiwawaAttachmentRefreshMessage message1 = createAttachmentRefreshMessage(attachmentId1, null);
            ChiwawaMessageUtil.enqueueAttachmentRefreshMessage(message1, null);
            WorkflowSummaryNotifyDAO.deleteTask(attachmentId1);
        }
    }

    @Override
    public void activityStepFinished(WorkflowEvent event) throws Exception {
        if (!isSendChiwawaMessage(event)) return;

        WfStartedActivity activity = event.getActivity();
        WfActivity_DocumentApprovalMultiStep multiStep = (WfActivity_DocumentApprovalMultiStep)
                activity.getActivityDefinition().getIndividualActivity();
        if (!multiStep.isSendMailToPrincipalsOfStep()) return;

        ActivityStep curStep = multiStep.getCurrentStep(activity);
        int stepIndex = multiStep.getStepIndex(activity);

        final String attachmentId = String.format("WfActivityStartedNotify_%d_%d",
                    activity.getId(), stepIndex);
        ChiwawaAttachmentRefreshMessage message = createAttachmentRefreshMessage(attachmentId, event.getButton());
        message.setByEventGroupId(true);
        ChiwawaMessageUtil.enqueueAttachmentRefreshMessage(message, null);
        WorkflowSummaryNotifyDAO.deleteTaskGroup(attachmentId);

        // Unlike the other comment refreshes, this one passes the event's button.
        if (curStep.isAskedForComment()) {
            final String attachmentId1 = String.format("WfAskedForComment_%d_%d",
                    activity.getId(), stepIndex);
            ChiwawaAttachmentRefreshMessage message1 = createAttachmentRefreshMessage(attachmentId1, event.getButton());
            message1.setByEventGroupId(true);
            ChiwawaMessageUtil.enqueueAttachmentRefreshMessage(message1, null);
            WorkflowSummaryNotifyDAO.deleteTaskGroup(attachmentId1);
        }
    }

    @Override
    public void activityStepSanctionerAddition(WorkflowEvent event) throws Exception {
        if (!isSendChiwawaMessage(event)) return;

        WfStartedProcess process = event.getProcess();
        WfStartedActivity activity = event.getActivity();
        WfActivity_DocumentApprovalMultiStep multiStep = (WfActivity_DocumentApprovalMultiStep)
                activity.getActivityDefinition().getIndividualActivity();
        if (!multiStep.isSendMailToPrincipalsOfStep()) return;

        // The raw list is passed to the template parameters below, and the messages go to the
        // directory-resolved list produced further down.
        AccountList additionalSanctioner = event.getAdditionalSanctioner();
        Map<String, Object> parameters = new HashMap<>();

        WorkflowEventNotify.setParameter(parameters, process, activity,
                new AccountBean(event.getCreator()), event.getAdditionalSanctioner());

        ActivityStep curStep = multiStep.getCurrentStep(activity);
        int rowNumber = event.getRowNumber();
        int stepIndex = multiStep.getStepIndex(activity);
        // The "WfActivityAddSanctionerNotify" prefix is not rebuilt by any refresh handler in this
        // class.
        final String attachmentId = String.format("WfActivityAddSanctionerNotify_%d_%d_%d",
                activity.getId(), stepIndex, rowNumber);

        additionalSanctioner = additionalSanctioner.getDirectorySubAccount(null);
        if (additionalSanctioner.isEmpty()) {
            log.info("No recipients. Skip.");
            return;
        }

        Map<Integer, String> externalKeyMap = ChiwawaMessageUtil.getExternalKeyMap(additionalSanctioner);

        String actionUrl = ChiwawaConfig.getSmartdbContextUrl() + "/rest/1/activities/" + activity.getId();
        boolean needComment = curStep.getComment();

        for(Account recipient: additionalSanctioner.getObjectList()) {
            ChiwawaAttachment attachment = new ChiwawaAttachment().setAttachmentId(attachmentId);

            // The step's buttons and the activity's default arrow key are read again for each
            // recipient, and the values do not change inside the loop.
            List<HandleButton> buttons = curStep.getHandleButtons();
            String defaultArrowKey = multiStep.getDefaultArrowKey();
            fillChiwawaAttachment(attachment, process, activity, rowNumber, actionUrl, needComment, buttons, defaultArrowKey);

            createMessageAndEnqueue2(parameters, externalKeyMap, recipient, "WfActivityAddSanctionerNotify", attachment);
        }
    }

    /**
     * Builds a refresh message for one attachment id. When a button is given, its name and
     * executing type code are recorded as the execution; with null, the refresh carries neither.
     */
    private ChiwawaAttachmentRefreshMessage createAttachmentRefreshMessage(String attachmentId,
                                                                           HandleButton handleButton) {
        ChiwawaAttachmentRefreshMessage message = new ChiwawaAttachmentRefreshMessage(attachmentId);
        if (handleButton != null) {
            message.setExecution(handleButton.getButtonName(), handleButton.getExecutingTypeCode());
        }
        return message;
    }

    @Override
    public void processFinished(WorkflowEvent event) throws Exception {
        if (!isSendChiwawaMessage(event)) return;

        WfStartedProcess process = event.getProcess();
        WfStartedActivity activity = event.getActivity();
        AccountList recipients = new AccountList();
        recipients.add(process.getStarter());
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("fetchComments", true);
        WorkflowEventNotify.setParameter(parameters, process, activity, new AccountBean(event.getCreator()), recipients);
        setResultUrl(process, parameters);

        final String attachmentId = "WfFinishedNotify_" + process.getId();
        createMessageAndEnqueue(attachmentId, recipients, "WfFinishedNotify", parameters, URL_RESULT);
    }

    /**
     * Replaces the "result" URL with a link to the document record of the most relevant document
     * task. The activity list is read from its end, and the first document task with a target
     * record wins, provided that record's binder matches the start binder, or any binder when none
     * is configured (binderId 0).
     */
    private void setResultUrl(WfStartedProcess process, Map<String, Object> parameters) {
        WfProcessDefinitionSmartDB startInfo = process.getProcessDefinition().getBinderInfo();
        long binderId = 0;
        if (startInfo != null && startInfo.getBinderId() != null) {
            binderId = startInfo.getBinderId();
        }

        List<WfStartedActivity> activities = new WfStartedProcessManager().getStartedActivityList(
                Workflow.getThreadLocalHibernateSession(), process.getId());
        // Reversed so that, given the manager's list order, the last entry is examined first and
        // the loop breaks at the first match.
        for(WfStartedActivity _activity: Lists.reverse(activities)) {
            WfActivityDefinition<?> def = _activity.getActivityDefinition();
            WfIndividualActivity individual = def.getIndividualActivity();
            if (!(individual instanceof WfActivity_DocumentTask)) continue;

            WfActivity_DocumentTask docTask = (WfActivity_DocumentTask)individual;
            BinderRecord br = docTask.getTargetRecord(_activity);
            if (br != null && (binderId == 0 || br.getBinderId() == binderId)) {
                String url =
                        "BRDDocument.do?func=view&binderId=%d&recordId=%d&activityId=%d&showListButton=true&showActDetail=true";
                // For example, binder 5, record 9 and activity 42 give
                // "BRDDocument.do?func=view&binderId=5&recordId=9&activityId=42&showListButton=true&showActDetail=true",
                // which is then prefixed with the context URL.
                url = String.format(url, br.getBinderId(), br.getRecordId(), _activity.getId());
                // Expects setParameter to have already placed a "url" map in the parameters. When
                // nothing matches, the existing result URL stays as it is.
                Map<String, String> urlMap = (Map<String, String>)parameters.get("url");
                String contextUrl = Application.getHibikiApplication().getConfigurations().getSystemConfig().getContextUrl();
                urlMap.put(URL_RESULT, contextUrl + url);
                break;
            }
        }
    }

    @Override
    public void processAborted(WorkflowEvent event) throws Exception {
        if (!isSendChiwawaMessage(event)) return;

        WfStartedProcess process = event.getProcess();
        WfStartedActivity activity = event.getActivity();
        AccountList recipients = new AccountList();
        recipients.add(process.getStarter());
        Map<String, Object> parameters = new HashMap<>();
        WorkflowEventNotify.setParameter(parameters, process, activity, new AccountBean(event.getCreator()), recipients);
        setResultUrl(process, parameters);

        final String attachmentId = "WfAbortedNotify_" + process.getId();
        createMessageAndEnqueue(attachmentId, recipients, "WfAbortedNotify", parameters, URL_RESULT);
    }

    @Override
    public void askedForComment(WorkflowEvent event) throws Exception {
        boolean sendMessage = (Boolean)event.getProperty("sendMessage");

        if (!sendMessage) return;

        WfProcessDefinitionFacade facade = event.getProcessDefinitionFacade();
        if (!facade.getMessageTypes().contains(MessageType.CHIWAWA)) {
            return;
        }

        WfStartedActivity activity = event.getActivity();

        //宛先
        AccountList recipients = ProcessUtil.getAskedForCommentRecipients(activity, (Integer) event.getProperty("sendType"), (List<Integer>) event.getProperty("addedCommenters"));
        WfIndividualActivity individualActivity = activity.getActivityDefinition().getIndividualActivity();
        if (!(individualActivity instanceof WfActivity_SimpleTask)) {
            return;
        }

        // Answers are posted to the activity's answerComment endpoint instead of the plain
        // activity endpoint.
        String actionUrl = String.format("%s/rest/1/activities/%d/answerComment",
                ChiwawaConfig.getSmartdbContextUrl(), activity.getId());

        recipients = recipients.getDirectorySubAccount(null);
        if (recipients.isEmpty()) {
            log.info("No recipients. Skip.");
            return;
        }

        Map<Integer, String> externalKeyMap = ChiwawaMessageUtil.getExternalKeyMap(recipients);

        // All recipients share the event's row. Only the standpoint in the body tells them apart.
        final int rowNumber = event.getRowNumber();
        for(Account recipient: recipients.getObjectList()) {
            Locale locale = recipient.getLocale();
            // Unlike the other handlers, a fresh parameter map is built for each recipient from
            // the event message.
            Map<String, Object> parameters = ProcessUtil
                    .createAskedForCommentParameters(event.getProperty("message").toString(), activity, event.getCreator());
            final String attachmentId;
            // The id form must match the one that activityGroupFinished, activityStepGroupFinished
            // and answeredComment rebuild. For example, activity 42, step 1 and row 0 give
            // "WfAskedForComment_42_1_0"; without steps it is "WfAskedForComment_42_0".
            if (ProcessTool.isMultiStepTask(activity)) {
              WfActivity_DocumentApprovalMultiStep multiStep = (WfActivity_DocumentApprovalMultiStep)individualActivity;
              attachmentId = String.format("WfAskedForComment_%d_%d_%d",
                      activity.getId(), multiStep.getStepIndex(activity), rowNumber);
            } else {
              attachmentId = String.format("WfAskedForComment_%d_%d", activity.getId(), rowNumber);
            }
            ChiwawaAttachment attachment = new ChiwawaAttachment().setAttachmentId(attachmentId);

            ChiwawaAction action = new ChiwawaAction();
            action.setActionType(ChiwawaAction.ChiwawaActionType.post);
            action.setActionUrl(actionUrl);
            action.setAuthType(ChiwawaAction.ChiwawaAuthType.sdb);
            // The button title is localized to the recipient's own locale.
            HibikiMessageTool hibikiMessageTool = new HibikiMessageTool(locale);
            action.setButtonTitle(hibikiMessageTool.get("button.answerComment", "Wf"));
            action.setDisplaysIn(ChiwawaAction.ChiwawaDisplaysIn.detail);
            action.setIcon(ChiwawaAction.ChiwawaIcon.comment);

            Map<String, Object> postBody = Maps.newLinkedHashMap();
            postBody.put("comment", "%comment%");
            // The standpoint identifies this recipient and row, so an answer can be attributed to
            // the right commenter.
            ExecutingStandpoint standPoint = new ExecutingStandpoint(true, recipient, rowNumber);
            postBody.put("standPoint", standPoint.getId());
            action.setPostBody(postBody);

            attachment.addAction(action);
            attachment.setProperty("displaysCommentField", "yes");

            // Priority and Limit
            setPriorityAndLimit(attachment, event.getProcess());

            createMessageAndEnqueue2(parameters, externalKeyMap, recipient, "WfAskedForComment", attachment);
        }
    }

    @Override
    public void answeredComment(WorkflowEvent event) throws Exception {
        if (!isSendChiwawaMessage(event)) return;

        Account creator = event.getCreator();

        WfStartedProcess process = event.getProcess();
        WfStartedActivity activity = event.getActivity();

        // The "principal" property is an account id, and the message goes only to that account.
        int recipient = (Integer)event.getProperty("principal");
        int rowNumber = event.getRowNumber();
        //コメントの内容
        String message = (String)event.getProperty("message");

        AccountList recipients = new AccountList();
        recipients.add(recipient);

        Map<String, Object> parameters = ProcessUtil.createAnsweredCommentParameters(process, activity,
                creator, recipient, rowNumber, message, recipients);

        final String attachmentId;
        if (ProcessTool.isMultiStepTask(activity)) {
          WfActivity_DocumentApprovalMultiStep multiStep = (WfActivity_DocumentApprovalMultiStep)
                  activity.getActivityDefinition().getIndividualActivity();
          attachmentId = String.format("WfAnsweredComment_%d_%d_%d",
                  activity.getId(), multiStep.getStepIndex(activity), rowNumber);
        } else {
          attachmentId = String.format("WfAnsweredComment_%d_%d", activity.getId(), rowNumber);
        }
        createMessageAndEnqueue(attachmentId, recipients, "WfAnsweredComment", parameters, URL_EXECUTE);

        final String attachmentId1;
        if (ProcessTool.isMultiStepTask(activity)) {
            WfActivity_DocumentApprovalMultiStep multiStep = (WfActivity_DocumentApprovalMultiStep)
                    activity.getActivityDefinition().getIndividualActivity();
            attachmentId1 = String.format("WfAskedForComment_%d_%d_%d",
              activity.getId(), multiStep.getStepIndex(activity), rowNumber);
        } else {
            attachmentId1 = String.format("WfAskedForComment_%d_%d", activity.getId(), rowNumber);
        }
        // The refresh is limited to the commenter (the event creator) instead of going to every
        // holder of the attachment.
        AccountList recipients1 = new AccountList();
        recipients1.add(creator);
        ChiwawaAttachmentRefreshMessage refreshMessage = createAttachmentRefreshMessage(attachmentId1, null);
        ChiwawaMessageUtil.enqueueAttachmentRefreshMessage(refreshMessage, recipients1);
        WorkflowSummaryNotifyDAO.deleteTask(attachmentId1);
    }

    @Override
    public void activityNoExecutor(WorkflowEvent event) throws Exception {
        Configuration sysDefault = Application.getHibikiApplication().getSystemDefault();
        if (!(MessageUtil.isDefaultMessageType(MessageType.CHIWAWA) &&
                sysDefault.defaultBoolean("hibiki.workflow.activity.noPrincipal.sendMail", true) &&
                sysDefault.defaultString("hibiki.workflow.activity.noPrincipal.sendTo", null) != null)) {
            return;
        }

        WfStartedProcess process = event.getProcess();
        WfStartedActivity activity = event.getActivity();
        AccountList recipients = ProcessUtil.getRecipientsForActivityNoExecutorEvent(event.getProcess()).getAccountList();
        Map<String, Object> parameters = new HashMap<>();
        WorkflowEventNotify.setParameter(parameters, process, activity, new AccountBean(event.getCreator()), recipients);

        final String attachmentId = "WfNoExecutorNotify_" + activity.getId();
        createMessageAndEnqueue(attachmentId, recipients, "WfNoExecutorNotify", parameters, URL_EXECUTE);
    }

    @Override
    public void processBroken(WorkflowEvent event) throws Exception {
        if (!MessageUtil.isDefaultMessageType(MessageType.CHIWAWA)) return;

        WfStartedProcess process = event.getProcess();
        WfStartedActivity activity = event.getActivity();
        AccountList recipients = ProcessUtil.getRecipientsForProcessBrokenEvent(event.getProcess()).getAccountList();
        Map<String, Object> parameters = new HashMap<>();
        WorkflowEventNotify.setParameter(parameters, process, activity,
                new AccountBean(event.getCreator()), recipients);
        setResultUrl(process, parameters);

        final String attachmentId = "WfBrokenNotify_" + process.getId();
        createMessageAndEnqueue(attachmentId, recipients, "WfBrokenNotify", parameters, URL_RESULT);
    }

    /**
     * Sends one task-list message to one recipient. It skips recipients without an external key,
     * renders the "subject" and "msg" templates for the given prefix, adds an open-URL action for
     * the execute URL, and records the task in WorkflowSummaryNotifyDAO so the refresh handlers
     * can delete it later. Unlike createMessageAndEnqueue, it does not call isValidAccount.
     */
    private void createMessageAndEnqueue2(Map<String, Object> parameters, Map<Integer,
            String> externalKeyMap,
                                          Account recipient, String templatePrefix, ChiwawaAttachment attachment)
            throws Exception {

        String externalKey = StringUtils.trimToNull(externalKeyMap.get(recipient.getId()));
        if (externalKey == null) {
            log.warn("External key is not found for " + recipient.toString());
            return;
        }

        // Overwrites the shared map's entry, so each template render sees the current recipient.
        parameters.put("recipient", recipient);

        attachment.setTitle(ChiwawaMessageUtil
                .getMessageText(recipient, templatePrefix, "subject", parameters));
        attachment.setText(ChiwawaMessageUtil
                .getMessageText(recipient, templatePrefix, "msg", parameters));

        //実行画面のURLがあれば、それを開くボタンを追加する。
        Map<String, String> urlMap = (Map<String, String>)parameters.get("url");

        String linkUrl = urlMap.get(URL_EXECUTE);
        if (linkUrl != null) {
            String linkTextKey = "workflow.message.chiwawa.urlTitle." + URL_EXECUTE;
            String linkTextBundle = "Wf";
            attachment.addAction(ChiwawaMessageUtil.createOpenUrlAction(recipient, linkUrl, linkTextKey, linkTextBundle));
        }

        ChiwawaMessage message = new ChiwawaMessage();
        message.setEventId(attachment.getAttachmentId());
        message.addAttachment(attachment);

        // User accounts are addressed as users and all other account types as groups, each by
        // their one external key.
        if (recipient.getType() == Acct.TYPE_USER) {
            message.setUsers(Sets.newHashSet(externalKey));
        } else {
            message.setGroups(Sets.newHashSet(externalKey));
        }
        // Must come after the title is set, because it reads the title and removes the
        // classification from it.
        setClassification(message);

        message.setToTaskList(true);
        // Whether the notification sound plays is decided per recipient by
        // WorkflowSummaryNotifyDAO.
        message.setNotificationSound(WorkflowSummaryNotifyDAO.isRingTheBell(recipient));

        SimpleMessageQueue.instance.enqueue(message);

        // Recorded after enqueuing. A recipient skipped for lack of an external key gets no
        // summary task.
        WorkflowSummaryNotifyDAO.insertTask(recipient, attachment.getAttachmentId());
    }

    /**
     * Sends a plain notification, not a task-list entry. All recipients share one attachment id,
     * the urlType chooses which URL from the "url" map becomes the link, and no summary task is
     * recorded.
     */
    private void createMessageAndEnqueue(
            String attachmentId, AccountList recipients, String templatePrefix, Map<String, Object> parameters, String urlType)
            throws Exception {

        recipients = recipients.getDirectorySubAccount(null);
        if (recipients.isEmpty()) {
            log.info(String.format("No recipients. AttachmentId: %s. Skip.", attachmentId));
            return;
        }

        Map<Integer, String> externalKeyMap = ChiwawaMessageUtil.getExternalKeyMap(recipients);

        for (Account recipient : recipients.getObjectList()) {
            // Accounts that ChiwawaMessageUtil rejects are skipped before any template is
            // rendered.
            if (!ChiwawaMessageUtil.isValidAccount(recipient)) {
                continue;
            }

            parameters.put("recipient", recipient);

            ChiwawaAttachment attachment = new ChiwawaAttachment().setAttachmentId(attachmentId);

            String title = ChiwawaMessageUtil.getMessageText(recipient, templatePrefix, "subject", parameters);
            String text = ChiwawaMessageUtil.getMessageText(recipient, templatePrefix, "msg", parameters);
            attachment.setTitle(title);
            attachment.setText(text);

            //指定された種類のURLがあれば、それを開くボタンを追加する。
            Map<String, String> urlMap = (Map<String, String>)parameters.get("url");
            String linkUrl = urlMap.get(urlType);
            if (linkUrl != null) {
                ChiwawaAction action = ChiwawaMessageUtil.createOpenUrlAction(recipient, linkUrl,
                        "workflow.message.chiwawa.urlTitle." + urlType, "Wf");
                attachment.addAction(action);
            }

            ChiwawaMessage message = new ChiwawaMessage();
            message.setEventId(attachmentId);
            message.addAttachment(attachment);

            // The key is checked only after title and text are rendered, so that work is thrown
            // away for a recipient without a key.
            String externalKey = StringUtils.trimToNull(externalKeyMap.get(recipient.getId()));
            if (externalKey == null) {
                log.warn("External key is not found for " + recipient.toString());
                continue;
            }

            if (recipient.getType() == Acct.TYPE_USER) {
                message.setUsers(Sets.newHashSet(externalKey));
            } else {
                message.setGroups(Sets.newHashSet(externalKey));
            }
            setClassification(message);

            message.setToTaskList(false);

            SimpleMessageQueue.instance.enqueue(message);
		}
	}

    /**
     * Moves a bracketed classification from the first attachment's title into the message sender.
     * 【…】 is tried first, then [...]. For example, "【X】Report" gives the sender "【X】" and the
     * title "Report". StringUtils.remove drops every occurrence of that text, and a title without
     * brackets is left unchanged.
     */
    private void setClassification(ChiwawaMessage message) {
        ChiwawaAttachment attachment = message.getAttachments().get(0);
        if (StringUtils.isNotEmpty(attachment.getTitle())) {
            String title = attachment.getTitle();
            String classification = StringUtils.substringBetween(title, "【", "】");
            if (StringUtils.isNotEmpty(classification)) {
                classification = String.format("【%s】", classification);
            } else {
                classification = StringUtils.substringBetween(title, "[", "]");
                if (StringUtils.isNotEmpty(classification)) 
                    classification = String.format("[%s]", classification);
            }

            if (StringUtils.isNotEmpty(classification)) {
                title = StringUtils.remove(title, classification);
                message.setFrom(new ChiwawaMessageFrom(null, classification));
            }
            attachment.setTitle(title);
		}
	}

    /**
     * Maps an executing type code to a button icon by exact, case-sensitive match. Null or empty
     * gives null, and unknown codes give "other".
     */
    public static ChiwawaAction.ChiwawaIcon getIconByExecutingTypeCode(String type) {
        ChiwawaAction.ChiwawaIcon icon;
        if (StringUtils.isEmpty(type)) {
            icon = null;
        } else if ("APPROVE".equals(type)) {
            icon = ChiwawaAction.ChiwawaIcon.check;
        } else if ("DENY".equals(type)) {
            icon = ChiwawaAction.ChiwawaIcon.xmark;
        } else if ("CONFIRM".equals(type)) {
            icon = ChiwawaAction.ChiwawaIcon.ribbon;
        } else if ("COMMENT".equals(type)) {
            icon = ChiwawaAction.ChiwawaIcon.comment;
        } else if ("REGAIN".equals(type)) {
            icon = ChiwawaAction.ChiwawaIcon.down;
        } else if ("TURNDOWN".equals(type)) {
            icon = ChiwawaAction.ChiwawaIcon.back;
        } else if ("SANCTION".equals(type)) {
            icon = ChiwawaAction.ChiwawaIcon.star;
        } else {
            icon = ChiwawaAction.ChiwawaIcon.other;
        }

        return icon;
    }

    @Override
    public void principalChanged(WorkflowEvent event) throws Exception {
        if (!isSendChiwawaMessage(event)) return;

        WfStartedProcess process = event.getProcess();
        WfStartedActivity activity = event.getActivity();
        // A multi-step task without per-step notification gets nothing here, which fits
        // activityStarted sending no buttons or files for that case.
        if (ProcessTool.isMultiStepTask(activity)) {
            WfIndividualActivity individual = activity.getActivityDefinition().getIndividualActivity();
            WfActivity_DocumentApprovalMultiStep multiStep = (WfActivity_DocumentApprovalMultiStep)individual;

            if (!multiStep.isSendMailToPrincipalsOfStep()) return;
        }

        // The diff info property must be present, because its methods are called without a check.
        PrincipalChangeDiffInfo diffInfo = (PrincipalChangeDiffInfo) event.getProperty("principalChangeDiffInfo");

        Map<String, Object> parameters = new HashMap<>();
        // The template parameters list every added principal, and each row's messages go only to
        // the principals added to that row.
        WorkflowEventNotify.setParameter(parameters, process, activity, new AccountBean(event.getCreator()), diffInfo.getAddedPrincipals());

        String actionUrl = ChiwawaConfig.getSmartdbContextUrl() + "/rest/1/activities/" + activity.getId();

        if (ProcessTool.isMultiStepTask(activity)) {
            WfIndividualActivity individual = activity.getActivityDefinition().getIndividualActivity();
            WfActivity_DocumentApprovalMultiStep multiStep = (WfActivity_DocumentApprovalMultiStep)individual;

            ActivityStep curStep = multiStep.getCurrentStep(activity);
            List<HandleButton> buttons = curStep.getHandleButtons();
            int stepIndex = multiStep.getStepIndex(activity);

            boolean needComment = curStep.getComment();
            String defaultArrowKey = multiStep.getDefaultArrowKey();
            // For example, activity 42, step 1 and changed row 2 give
            // "WfActivityStartedNotify_42_1_2".
            for(int rowNumber: diffInfo.getChangedRowNumbers()) {
                final String attachmentId = String.format("WfActivityStartedNotify_%d_%d_%d", activity.getId(), stepIndex, rowNumber);

                // for multi step
                createAndEnqueueForPrincipalChanged(process, activity, diffInfo, parameters, actionUrl, buttons, needComment, defaultArrowKey, rowNumber, attachmentId);
            }
        } else {
            // Anything that is not a multi-step task is cast to a simple task, and the cast fails
            // for other activity types.
            WfActivity_SimpleTask simpleTask = (WfActivity_SimpleTask)activity.getActivityDefinition().getIndividualActivity();

            boolean needComment = simpleTask.isComment();
            List<HandleButton> buttons = simpleTask.getHandleButtons();
            String defaultArrowKey =  simpleTask.getDefaultArrowKey();

            for(int rowNumber: diffInfo.getChangedRowNumbers()) {
                final String attachmentId = String.format("WfActivityStartedNotify_%d_%d", activity.getId(), rowNumber);

                // for simple task
                createAndEnqueueForPrincipalChanged(process, activity, diffInfo, parameters, actionUrl, buttons, needComment, defaultArrowKey, rowNumber, attachmentId);
            }
        }
    }

    /**
     * Resolves the principals added to one row, skips the row when none remain, and then sends
     * each remaining principal a fully filled task attachment under the given id.
     */
    private void createAndEnqueueForPrincipalChanged(WfStartedProcess process, WfStartedActivity activity,
                                 PrincipalChangeDiffInfo diffInfo, Map<String, Object> parameters, String actionUrl, List<HandleButton> buttons, boolean needComment, String defaultArrowKey, int rowNumber, final String attachmentId)
            throws Exception {
        AccountList recipients = diffInfo.getAddedPrincipals(rowNumber);
        recipients = recipients.getDirectorySubAccount(null);
        if (recipients.isEmpty()) {
            log.info("No recipients. Skip.");
            return;
        }

        Map<Integer, String> externalKeyMap = ChiwawaMessageUtil.getExternalKeyMap(recipients);

        for(Account recipient: recipients.getObjectList()) {
            ChiwawaAttachment attachment = new ChiwawaAttachment().setAttachmentId(attachmentId);
            fillChiwawaAttachment(attachment, process, activity, rowNumber, actionUrl, needComment, buttons, defaultArrowKey);

            createMessageAndEnqueue2(parameters, externalKeyMap, recipient, "WfActivityStartedNotify", attachment);
        }
    }

}
