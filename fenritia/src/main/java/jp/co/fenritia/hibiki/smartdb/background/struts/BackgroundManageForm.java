/*
 * Holds the state of the background management page: which job type is selected, whether the bulk
 * and CSV sections are shown, and the per-account operation counts that BackgroundManageAction
 * fills in.
 */
package jp.co.fenritia.hibiki.smartdb.background.struts;

import jp.co.fenritia.hibiki.smartdb.background.JobManager;
import jp.co.fenritia.insuite.brd.form._BRDActionForm;

public class BackgroundManageForm extends _BRDActionForm {
	private static final long serialVersionUID = 1L;
	/**
	 * These values are the switch labels in manage and match the "1" and "2" tokens it accepts in
	 * djt.
	 */
	public static final int bulkJobType = 1;
	public static final int csvJobType = 2;

	/**
	 * The default comes from the job manager's bulk-operation type rather than the bulkJobType
	 * constant.
	 */
	private int jobType = JobManager.JobType.BULK_OPERATION.intValue();
	private boolean bulkBackground;
	private boolean csvBackground;
	private int bulkOperationCount;
	private int csvOperationCount;
	/**
	 * Comma-separated job types; when it is not empty, it overrides jobType when manage picks
	 * which sections to show.
	 */
	private String djt;

	public BackgroundManageForm() {
		super();
	}

	public String getDjt() {
		return djt;
	}

	public void setDjt(String djt) {
		this.djt = djt;
	}

	public void setBulkOperationCount(int bulkOperationCount) {
		this.bulkOperationCount = bulkOperationCount;
	}

	public int getBulkOperationCount() {
		return bulkOperationCount;
	}

	public void setCsvOperationCount(int csvOperationCount) {
		this.csvOperationCount = csvOperationCount;
	}

	public int getCsvOperationCount() {
		return csvOperationCount;
	}

	public void setJobType(int jobType) {
		this.jobType = jobType;
	}

	public int getJobType() {
		return jobType;
	}

	public void setBulkBackground(boolean bulkBackground) {
		this.bulkBackground = bulkBackground;
	}

	public boolean isBulkBackground() {
		return bulkBackground;
	}

	public void setCsvBackground(boolean csvBackground) {
		this.csvBackground = csvBackground;
	}

	public boolean isCsvBackground() {
		return csvBackground;
	}

}
