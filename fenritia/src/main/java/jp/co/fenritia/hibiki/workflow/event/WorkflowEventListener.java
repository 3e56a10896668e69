/*
 * Declares one callback for each workflow event type, and each callback receives the WorkflowEvent
 * built by WorkflowEventPublisher. The publisher finds the callback by reflection, matching the
 * event's type name against a method declared directly on the listener's own class. A callback's
 * name must therefore match its event type, and the method must be implemented in the concrete
 * class.
 */
package jp.co.fenritia.hibiki.workflow.event;

import jp.co.fenritia.insuite.system.event.EventListener;

public interface WorkflowEventListener extends EventListener {

    void activityStarted(WorkflowEvent event) throws Exception;

    void activityGroupFinished(WorkflowEvent event);

    void activityFinished(WorkflowEvent event) throws Exception;

    void activityAborted(WorkflowEvent event) throws Exception;

    void activityBroken(WorkflowEvent event) throws Exception;

    void activityNoExecutor(WorkflowEvent event) throws Exception;

    void activityStepStarted(WorkflowEvent event) throws Exception;

    void activityStepGroupFinished(WorkflowEvent event) throws Exception;

    void activityStepFinished(WorkflowEvent event) throws Exception;

    void activityStepSanctionerAddition(WorkflowEvent event) throws Exception;

    void processFinished(WorkflowEvent event) throws Exception;

    void processAborted(WorkflowEvent event) throws Exception;

    void processBroken(WorkflowEvent event) throws Exception;

    /**
     * Besides the row number, this event carries the comment, sendMessage, sendType, message and
     * addedCommenters properties.
     */
    void askedForComment(WorkflowEvent event) throws Exception;

    void answeredComment(WorkflowEvent event) throws Exception;

    void principalChanged(WorkflowEvent event) throws Exception;
}
