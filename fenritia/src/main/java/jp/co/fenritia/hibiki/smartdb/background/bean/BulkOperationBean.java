/*
 * Holds the state of one bulk-operation job: the shared job fields from JobBean plus result
 * counters, a confirmation time, a button id, an application label and a working directory. The
 * no-argument constructor sets the job type to BULK_OPERATION. The copying constructor instead
 * takes the stored fields from an existing JobBean. The directory path is built from the job id on
 * first request and then kept.
 */
package jp.co.fenritia.hibiki.smartdb.background.bean;

import java.util.Date;

import jp.co.fenritia.hibiki.smartdb.background.JobManager;
import jp.co.fenritia.hibiki.smartdb.background.service.BulkOperationService;

public class BulkOperationBean extends JobBean {
	private Date confirmTime;
	private long okCount;
	private long ngCount;
	private long notUpdatedCount;
	private String directory;

	private String buttonId;
	private String appLabel;

	public String getButtonId() {
		return buttonId;
	}

	/**
	 * Copies thirteen stored fields from a generic JobBean one by one. jobType, title,
	 * description, errorMsg and the two delete flags are not copied. The no-argument constructor
	 * is not run either, so jobType stays 0 unless it is set afterwards.
	 */
	public BulkOperationBean(JobBean jobBean){
		//TODO:これ型の変換では解決できないかな？
		setJobId(jobBean.getJobId());
		setAppKey(jobBean.getAppKey());
		setBinderId(jobBean.getBinderId());
		setViewId(jobBean.getViewId());
		setAccountId(jobBean.getAccountId());
		setStatus(jobBean.getStatus());
		setInitTime(jobBean.getInitTime());
		setBeginTime(jobBean.getBeginTime());
		setEndTime(jobBean.getEndTime());
		setOperationFilePath(jobBean.getOperationFilePath());
		setServerHostName(jobBean.getServerHostName());
		setTotalCount(jobBean.getTotalCount());
		setExecuteTimes(jobBean.getExecuteTimes());
	}

	public BulkOperationBean(){
		setJobType(JobManager.JobType.BULK_OPERATION.intValue());
	}

	public long getOkCount() {
		return okCount;
	}
	public void setOkCount(long okCount) {
		this.okCount = okCount;
	}
	public long getNgCount() {
		return ngCount;
	}
	public void setNgCount(long ngCount) {
		this.ngCount = ngCount;
	}
	public long getNotUpdatedCount() {
		return notUpdatedCount;
	}
	public void setNotUpdatedCount(long notUpdatedCount) {
		this.notUpdatedCount = notUpdatedCount;
	}

	public Date getConfirmTime() {
		return confirmTime;
	}

	public void setConfirmTime(Date confirmTime) {
		this.confirmTime = confirmTime;
	}

	/**
	 * Built once and then cached: for job id 42 it yields OPERATION_DIRECTORY followed by "42/".
	 * The job id must therefore be set before the first call, and a later setJobId does not change
	 * the cached path.
	 */
	public String getDirectory() {
		if(directory == null){
			directory = BulkOperationService.OPERATION_DIRECTORY + getJobId() + "/";
		}
		return directory;
	}

	public void setButtonId(String buttonId) {
		this.buttonId = buttonId;
	}

	public void setAppLabel(String appLabel) {
		this.appLabel = appLabel;
	}

	public String getAppLabel() {
		return appLabel;
	}

}
