/*
 * Struts form bean holding the request parameters for the started-process action: process and
 * activity ids, arrow and focus values, a transaction id and the view selector. processId is read
 * by most handlers, and view set to "process" selects the details variant of the header and audit
 * record.
 */
package jp.co.fenritia.hibiki.workflow.struts;

import jp.co.fenritia.insuite.common.form.HibikiActionForm;

public class StartedProcessForm extends HibikiActionForm {
	private static final long serialVersionUID = 1L;

	private String transactionId;
	/**
	 * Besides being bound from the request, activityId is written by the operations handler with
	 * the waiting operation's id and read by doChangePrincipal and principalChangeDetails.
	 */
	private long activityId;
	private long startedActivityId;
	private long arrowId;
	private String focus;
	private long focusId;
    long processId;

    private String view;

	public String getTransactionId() {
        return transactionId;
    }
    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }
    public long getActivityId() {
        return activityId;
    }
    public void setActivityId(long activityId) {
        this.activityId = activityId;
    }
	public long getStartedActivityId() {
		return startedActivityId;
	}
	public void setStartedActivityId(long activityFrom) {
		this.startedActivityId = activityFrom;
	}
    public long getArrowId() {
        return arrowId;
    }
    public void setArrowId(long arrowId) {
        this.arrowId = arrowId;
    }
    public String getFocus() {
        return focus;
    }
    public void setFocus(String focus) {
        this.focus = focus;
    }
    public long getFocusId() {
        return focusId;
    }
    public void setFocusId(long focusId) {
        this.focusId = focusId;
    }
    public long getProcessId() {
        return processId;
    }
    public void setProcessId(long processId) {
        this.processId = processId;
    }
    public String getView() {
        return view;
    }
    public void setView(String view) {
        this.view = view;
    }

}
