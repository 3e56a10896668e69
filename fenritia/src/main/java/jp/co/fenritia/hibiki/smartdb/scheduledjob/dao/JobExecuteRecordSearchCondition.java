/*
 * Holds the filter values for a search over job execute records, built by chaining calls that each
 * set one field and return the same object. Unset fields keep the Java defaults: 0 for the numeric
 * IDs and null for the descriptor and the status list.
 */
package jp.co.fenritia.hibiki.smartdb.scheduledjob.dao;

import java.util.List;

import jp.co.fenritia.hibiki.smartdb.scheduledjob.JobExecuteRecord;

public class JobExecuteRecordSearchCondition {
	
	private long jobId;
	
	private long scheduleId;
	
	private String jobTypeDescriptor;
	
	private int regAccountId;
	
	private List<JobExecuteRecord.ExecuteStatus> statusList; 

	/**
	 * Starts an empty condition. Each with call sets one field, so a filter reads as one chained
	 * expression.
	 */
	public static JobExecuteRecordSearchCondition newInstance() {
		return new JobExecuteRecordSearchCondition();
	}

	public JobExecuteRecordSearchCondition withJobId(long jobId) {
		this.jobId = jobId;
		
		return this;
	}
	
	public JobExecuteRecordSearchCondition withScheduleId(long scheduleId) {
		this.scheduleId = scheduleId;
		
		return this;
	}
	
	public JobExecuteRecordSearchCondition withJobTypeDescriptor(String jobTypeDescriptor) {
		this.jobTypeDescriptor = jobTypeDescriptor;
		
		return this;
	}
	
	public JobExecuteRecordSearchCondition withRegAccountId(int regAccountId) {
		this.regAccountId = regAccountId;
		
		return this;
	}
	
	/**
	 * Keeps the given list itself rather than a copy, so later changes to that list show through
	 * getStatusList.
	 */
	public JobExecuteRecordSearchCondition withStatusList(List<JobExecuteRecord.ExecuteStatus> statusList) {
		this.statusList = statusList;
		
		return this;
	}
	
	public long getJobId() {
		return jobId;
	}

	public long getScheduleId() {
		return scheduleId;
	}
	
	public String getJobTypeDescriptor() {
		return jobTypeDescriptor;
	}
	
	public int getRegAccountId() {
		return regAccountId;
	}
	
	public List<JobExecuteRecord.ExecuteStatus> getStatusList() {
		return statusList;
	}
	
}
