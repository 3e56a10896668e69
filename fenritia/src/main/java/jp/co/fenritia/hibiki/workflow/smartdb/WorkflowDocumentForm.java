/*
 * Document form that carries a process id, an activity id and an executing row id on top of the
 * inherited document fields. WorkflowDocumentHistoryAction reads the activity id and the executing
 * row id to choose the history point it shows.
 */
package jp.co.fenritia.hibiki.workflow.smartdb;

import jp.co.fenritia.insuite.brd.form.DocumentForm;

public class WorkflowDocumentForm extends DocumentForm {

    private static final long serialVersionUID = 1L;

    private long processId;

    /**
     * Zero, the default when the value is unset, makes the history view look up executingRowId
     * instead.
     */
    private long activityId;

    private long executingRowId;

    public long getExecutingRowId() {
        return executingRowId;
    }

    public void setExecutingRowId(long executingRowId) {
        this.executingRowId = executingRowId;
    }

    public long getProcessId() {
        return processId;
    }

    public void setProcessId(long processId) {
        this.processId = processId;
    }

    public long getActivityId() {
        return activityId;
    }

    public void setActivityId(long activityId) {
        this.activityId = activityId;
    }
}
