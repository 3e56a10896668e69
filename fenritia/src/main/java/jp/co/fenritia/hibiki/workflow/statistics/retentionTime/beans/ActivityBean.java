/*
 * Holds the retention-time totals of one activity definition: its name, type code, position in the
 * process definition, instance count and one entry per approval step. getRowSpan turns the step
 * list into the number of table rows the activity covers.
 */
package jp.co.fenritia.hibiki.workflow.statistics.retentionTime.beans;

import java.io.Serializable;
import java.util.List;

/**
 * 滞留時間集計：アクティビティ定義ごとの集計結果。承認ステップごとに1行になる。
 */
public class ActivityBean implements Serializable {
	private static final long serialVersionUID = 1L;

	/** アクティビティ定義ID */
	private final long activityId;
	private String name;
	/** 個別アクティビティの種別コード */
	private String typeCode;
	/** プロセス定義内のアクティビティの順番 */
	private int position;
	private int instanceCount;
	/** 承認ステップごとの集計（ステップが無ければステップID -1 の1件） */
	private List<ActivityBasicStepBean> stepList;

	/**
	 * Only the id is fixed here; the other fields stay null or 0 until their setters run.
	 */
	public ActivityBean(long activityId) {
		this.activityId = activityId;
	}

	/** 使われる行数(承認ステップの数、ステップが無ければ1). */
	public int getRowSpan() {
		// For example, three steps give 3, while a null or empty list gives 1, so the activity
		// still fills one row.
		return (stepList == null || stepList.isEmpty()) ? 1 : stepList.size();
	}

	public long getActivityId() {
		return activityId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTypeCode() {
		return typeCode;
	}

	public void setTypeCode(String typeCode) {
		this.typeCode = typeCode;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getInstanceCount() {
		return instanceCount;
	}

	public void setInstanceCount(int instanceCount) {
		this.instanceCount = instanceCount;
	}

	public List<ActivityBasicStepBean> getStepList() {
		return stepList;
	}

	public void setStepList(List<ActivityBasicStepBean> stepList) {
		this.stepList = stepList;
	}
}
