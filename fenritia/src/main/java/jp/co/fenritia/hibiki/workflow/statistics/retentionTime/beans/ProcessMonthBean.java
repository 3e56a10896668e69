/*
 * Holds the time figures for one aggregation month: the month label fixed at construction, the
 * number of instances counted and a RetentionTimeBean.
 */
package jp.co.fenritia.hibiki.workflow.statistics.retentionTime.beans;

import java.io.Serializable;

/**
 * 処理時間の情報を保持するためのBean.（月単位での）
 */
public class ProcessMonthBean implements Serializable {

	private static final long serialVersionUID = 1L;
    /** 処理時間情報. */
    private RetentionTimeBean timeInfo;
    /** 集計対象月. */
    private String month;
    /** 処理時間情報の対象にしたインスタンス数. */
	private int instanceCount;

	/** コンストラクタ. */
	public ProcessMonthBean(String month){
		// month has no setter, so this constructor argument is its only value.
		this.month = month;
	}

	public String getMonth() {
		return month;
	}



	public int getInstanceCount() {
		return instanceCount;
	}
	public void setInstanceCount(int instanceCount) {
		this.instanceCount = instanceCount;
	}


	public RetentionTimeBean getTimeInfo() {
		return timeInfo;
	}


	public void setTimeInfo(RetentionTimeBean timeInfo) {
		this.timeInfo = timeInfo;
	}

}
