/*
 * Holds the statistics for one activity step: a step id fixed at construction, a step name, an
 * instance count and a RetentionTimeBean with the time figures.
 */
package jp.co.fenritia.hibiki.workflow.statistics.retentionTime.beans;

import java.io.Serializable;

/**
 * アクティビティに対する基本統計.(中の段)
 *
 */
public class ActivityBasicStepBean implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * ステップID.
	 */
	private long stepId = -1;
	/**
	 * ステップ名称.
	 */
	private String stepName;
	/**
	 * インスタンス数.
	 */
	private int instanceCount;
	/**
	 * 処理時間情報.
	 */
	private RetentionTimeBean timeInfo;
	/**
	 * コンストラクタ.
	 */
	public ActivityBasicStepBean(long stepId){
		// stepId has no setter, so the -1 initializer is always replaced by this constructor
		// argument and never changes afterwards.
		this.stepId = stepId;
	}

	public long getStepId() {
		return stepId;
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

	public String getStepName() {
		return stepName;
	}

	public void setStepName(String stepName) {
		this.stepName = stepName;
	}

}
