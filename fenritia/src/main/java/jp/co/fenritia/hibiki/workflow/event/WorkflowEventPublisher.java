/*
 * Turns workflow state changes into WorkflowEvent objects and delivers each one to the
 * notification listeners at once, on the caller's thread. Every publish method builds an event
 * with the fields its type needs, adds row numbers or properties where required, and ends in
 * getAndFireTargetListeners. That method creates fresh listener instances for each event, with
 * Chiwawa first when it is enabled and mail always, and calls the matching method on each one by
 * reflection. A failing listener is logged and stops neither the other listeners nor the
 * publisher's caller.
 */
package jp.co.fenritia.hibiki.workflow.event;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.List;

import jp.co.fenritia.hibiki.workflow.activity.data.HandleButton;
import jp.co.fenritia.hibiki.workflow.instance.ExecutingStandpoint;
import jp.co.fenritia.hibiki.workflow.instance.PrincipalChangeDiffInfo;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedActivity;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcess;
import jp.co.fenritia.hibiki.workflow.message.WorkflowChiwawaMessageCreator;
import jp.co.fenritia.hibiki.workflow.message.WorkflowMailMessageCreator;
import jp.co.fenritia.hibiki.workflow.smartdb.ActivityStep;
import jp.co.fenritia.hibiki.workflow.velocity.ProcessTool;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.system.message.impl.chiwawa.ChiwawaConfig;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WorkflowEventPublisher {

    private final static Log log = LogFactory.getLog(WorkflowEventPublisher.class);

    public static void publishActivityStartedEvent(WfStartedProcess process,
            WfStartedActivity activity, Account creator) {
        // Started events carry the process, activity and creator, but no button or step.
        WorkflowEvent event = new WorkflowEvent(WorkflowEventType.activityStarted, process, activity, creator);
        getAndFireTargetListeners(event);
    }

    public static void publishActivityGroupFinishedEvent(WfStartedProcess process,
            WfStartedActivity activity, Account creator, int rowNumber, HandleButton button) {
        // The row number is set afterwards because the five-argument constructor that takes a
        // button has no row parameter.
        WorkflowEvent event = new WorkflowEvent(WorkflowEventType.activityGroupFinished, process, activity, creator, button);
        event.setRowNumber(rowNumber);
        getAndFireTargetListeners(event);
    }

    public static void publishActivityFinishedEvent(WfStartedProcess process,
            WfStartedActivity activity, Account creator, HandleButton button) {
        // Finished events pass the pressed button, which listeners read through getButton.
        WorkflowEvent event = new WorkflowEvent(WorkflowEventType.activityFinished, process, activity, creator, button);
        getAndFireTargetListeners(event);
    }

    public static void publishActivityAbortedEvent(WfStartedProcess process,
            WfStartedActivity activity, Account creator) {
        WorkflowEvent event = new WorkflowEvent(WorkflowEventType.activityAborted, process, activity, creator);
        getAndFireTargetListeners(event);
    }

    public static void publishActivityBrokenEvent(WfStartedProcess process,
            WfStartedActivity activity) {
        // Broken and no-executor events carry no creator, so listeners see null from getCreator.
        WorkflowEvent event = new WorkflowEvent(WorkflowEventType.activityBroken, process, activity);
        getAndFireTargetListeners(event);
    }

    public static void publishActivityStepStartedEvent(WfStartedProcess process,
            WfStartedActivity activity, ActivityStep step, Account creator) {
        WorkflowEvent event = new WorkflowEvent(WorkflowEventType.activityStepStarted, process, activity, step, creator);
        getAndFireTargetListeners(event);
    }

    public static void publishActivityStepGroupFinishedEvent(WfStartedProcess process,
            WfStartedActivity activity, ActivityStep step, Account creator, int rowNumber, HandleButton button) {
        // The row number is set after construction, because the six-argument step constructor has
        // no row parameter.
        WorkflowEvent event = new WorkflowEvent(WorkflowEventType.activityStepGroupFinished, process, activity, step, creator, button);
        event.setRowNumber(rowNumber);
        getAndFireTargetListeners(event);
    }

    public static void publishActivityStepFinishedEvent(WfStartedProcess process,
            WfStartedActivity activity, ActivityStep step, Account creator, HandleButton button) {
        WorkflowEvent event = new WorkflowEvent(WorkflowEventType.activityStepFinished, process, activity, step, creator, button);
        getAndFireTargetListeners(event);
    }

    public static void publishActivityStepSanctionerAdditionEvent(WfStartedProcess process,
                                                                  WfStartedActivity activity, ActivityStep step, AccountList additionalSanctioner,
                                                                  Account creator, int rowNumber, HandleButton button) {
        // Only this event carries additionalSanctioner, which is passed together with the row
        // number in the full constructor.
        WorkflowEvent event = new WorkflowEvent(WorkflowEventType.activityStepSanctionerAddition, process, activity, step, additionalSanctioner, creator, rowNumber, button);
        getAndFireTargetListeners(event);
    }

    public static void publishProcessFinishedEvent(WfStartedProcess process,
            WfStartedActivity activity, Account creator) {
        WorkflowEvent event = new WorkflowEvent(WorkflowEventType.processFinished, process, activity, creator);
        getAndFireTargetListeners(event);
    }

    public static void publishActivityNoExecutorEvent(WfStartedProcess process,
            WfStartedActivity activity) {
        WorkflowEvent event = new WorkflowEvent(WorkflowEventType.activityNoExecutor, process, activity);
        getAndFireTargetListeners(event);
    }

    public static void publishProcessAbortedEvent(WfStartedProcess process,
            WfStartedActivity activity, Account creator) {
        WorkflowEvent event = new WorkflowEvent(WorkflowEventType.processAborted, process, activity, creator);
        getAndFireTargetListeners(event);
    }

    public static void publishProcessBrokenEvent(WfStartedProcess process,
            WfStartedActivity activity) {
        WorkflowEvent event = new WorkflowEvent(WorkflowEventType.processBroken, process, activity);
        getAndFireTargetListeners(event);
    }

    private static void getAndFireTargetListeners(WorkflowEvent event) {
        // A new list of new listener instances is built for every event, and delivery order is
        // Chiwawa, when enabled, then mail.
        List<WorkflowEventListener> listeners = Lists.newArrayList();
        // Chiwawa delivery is decided per event from ChiwawaConfig, so enabling it takes effect on
        // the next published event.
        if (ChiwawaConfig.isChiwawaEnabled()) {
            listeners.add(new WorkflowChiwawaMessageCreator());
        }
        listeners.add(new WorkflowMailMessageCreator());
        // the listener method is looked up by the event type name
        for (WorkflowEventListener listener : listeners) {
            try {
                // getDeclaredMethod looks only at methods declared in the listener's own class
                // that take a WorkflowEvent. The event's type name must therefore equal the name
                // of such a method; an inherited implementation is not found and fails like any
                // other error.
                Method method = (listener.getClass()).getDeclaredMethod(event.getType(), event.getClass());
                method.invoke(listener, event);
            } catch (Exception e) {
                log.error(String.format("Failed to fire listener. listener:%s, event:%s",
                        listener.getClass().getSimpleName(), event.getType()), e);
            }
        }
    }

    public static void publishAskedForCommentEvent(WfStartedProcess process,
                                                   WfStartedActivity activity, Account creator, int rowNumber, String comment,
                                                   boolean sendMessage, int sendType, String message, List<Integer> addedCommenters) {
        WorkflowEvent event = new WorkflowEvent(WorkflowEventType.askedForComment, process, activity, creator);
        event.setRowNumber(rowNumber);
        // The comment details travel as named properties. A null message is stored as an empty
        // string by trimToEmpty, and addedCommenters is cast to Serializable, which the list's
        // runtime class must satisfy.
        event.setProperty("comment", comment);
        event.setProperty("sendMessage", sendMessage);
        event.setProperty("sendType", sendType);
        event.setProperty("message", StringUtils.trimToEmpty(message));
        event.setProperty("addedCommenters", (Serializable)addedCommenters);
        getAndFireTargetListeners(event);
    }

    public static void publishAnsweredCommentEvent(WfStartedProcess process,
            WfStartedActivity activity, Account creator, ExecutingStandpoint standpoint, String message) {
        WorkflowEvent event = new WorkflowEvent(WorkflowEventType.answeredComment, process, activity, creator);
        // Only the principal's id is stored, and the row number comes from the standpoint rather
        // than from a parameter.
        event.setProperty("principal", standpoint.getPrincipal().getId());
        event.setRowNumber(standpoint.getRowNumber());
        event.setProperty("message", StringUtils.trimToEmpty(message));
        getAndFireTargetListeners(event);
    }

    public static void publishPrincipalChangedEvent(WfStartedProcess process,
            WfStartedActivity activity) {
        List<PrincipalChangeDiffInfo> diffList = ProcessTool.getPrincipalChangeDiff(activity);
        // The newest change is taken as the last diff entry, so the list must be non-empty; that
        // entry's changer becomes the event's creator.
        PrincipalChangeDiffInfo diffInfo = diffList.get(diffList.size()-1);
        WorkflowEvent event = new WorkflowEvent(WorkflowEventType.principalChanged, process, activity, diffInfo.getChanger());
        event.setProperty("principalChangeDiffInfo", diffInfo);
        getAndFireTargetListeners(event);
    }

}
