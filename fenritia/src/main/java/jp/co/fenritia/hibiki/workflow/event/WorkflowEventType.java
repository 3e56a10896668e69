/*
 * Names the kinds of workflow events: activity and step progress, how a process ends, comment
 * requests and answers, and principal changes.
 */
package jp.co.fenritia.hibiki.workflow.event;

public enum WorkflowEventType {
	activityStarted,
	activityGroupFinished,
	activityFinished,
	activityAborted,
	activityBroken,
	activityStepStarted,
	activityStepGroupFinished,
	activityStepFinished,
	activityStepSanctionerAddition,
	processFinished,
	activityNoExecutor,
	processAborted,
	processBroken,
	askedForComment,
	answeredComment,
	principalChanged,
}
