/*
 * Holds the request parameters of the started-activity screens: which process and activity to
 * load, the range and row number that choose what view shows, the vmode that selects the popup
 * forward, and three flags for hiding page sections.
 */
package jp.co.fenritia.hibiki.workflow.struts;

import jp.co.fenritia.insuite.common.form.HibikiActionForm;

public class StartedActivityForm extends HibikiActionForm {

	private static final long serialVersionUID = 1L;

	long processId;
	long activityId;

	private String range;

	/**
	 * Stays 0 when not submitted; findExecRow compares it directly with each execution row's
	 * number.
	 */
	private int rowNumber;

	private String vmode;

	private boolean hideBasic;
	/**
	 * view sets this to true whenever the request has no hideEvent parameter, so a submitted value
	 * counts only when present.
	 */
	private boolean hideEvent;
	private boolean hideIndividual;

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

	public String getRange() {
		return range;
	}

	public void setRange(String range) {
		this.range = range;
	}

	public int getRowNumber() {
		return rowNumber;
	}

	public void setRowNumber(int rowNumber) {
		this.rowNumber = rowNumber;
	}

	public String getVmode() {
		return vmode;
	}

	public void setVmode(String vmode) {
		this.vmode = vmode;
	}

	public boolean isHideBasic() {
		return hideBasic;
	}

	public void setHideBasic(boolean hideBasic) {
		this.hideBasic = hideBasic;
	}

	public boolean isHideEvent() {
		return hideEvent;
	}

	public void setHideEvent(boolean hideEvent) {
		this.hideEvent = hideEvent;
	}

	public boolean isHideIndividual() {
		return hideIndividual;
	}

	public void setHideIndividual(boolean hideIndividual) {
		this.hideIndividual = hideIndividual;
	}
}
