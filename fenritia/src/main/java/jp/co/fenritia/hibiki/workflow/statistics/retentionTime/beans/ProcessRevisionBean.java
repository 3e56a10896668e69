/*
 * Holds the statistics for one process definition revision: revision number, definition id,
 * instance count, time figures and the list of ActivityBean rows. getRowSpan adds up the
 * activities' row spans, which ProcessBean.getRowSpan then adds up across revisions.
 */
package jp.co.fenritia.hibiki.workflow.statistics.retentionTime.beans;

import java.io.Serializable;
import java.util.List;

/**
 * プロセスの中の段を保持するためのBean.(1つの定義改訂＝1つのBean)　中の段.
 *
 */
public class ProcessRevisionBean implements Serializable {

	private static final long serialVersionUID = 1L;


    /** 定義改訂番号. */
    private int revision;

    /** 定義ID. */
    private long definitionId;

    /** プロセス処理インスタンス数. */
    private int instanceCount;

    /** 処理時間情報. */
    private RetentionTimeBean timeInfo;

    /** アクティビティのリスト */
    private List<ActivityBean> activityList;

    /** 使われる行数(アクティビティの行数の合計、アクティビティが無ければ1). */
    public Integer rowSpan;
	public int getRowSpan() {
		// The result is cached in the public rowSpan field, as in ProcessBean. Once it is set,
		// changes to activityList are not seen unless rowSpan is set back to null.
		if(rowSpan==null){
			if(activityList!=null){
				// Each ActivityBean adds its own getRowSpan. An empty list yields 0, while a null
				// list yields 1.
				rowSpan = 0;
				for(ActivityBean actvBean : activityList){
					rowSpan+=actvBean.getRowSpan();
				}
			}else{
				rowSpan = 1;
			}
		}
		return rowSpan;
	}


	public int getRevision() {
		return revision;
	}
	public void setRevision(int revision) {
		this.revision = revision;
	}
	public long getDefinitionId() {
		return definitionId;
	}
	public void setDefinitionId(long definitionId) {
		this.definitionId = definitionId;
	}
	public int getInstanceCount() {
		return instanceCount;
	}
	public void setInstanceCount(int instanceCount) {
		this.instanceCount = instanceCount;
	}
	public List<ActivityBean> getActivityList() {
		return activityList;
	}
	public void setActivityList(List<ActivityBean> activityList) {
		this.activityList = activityList;
	}


	public RetentionTimeBean getTimeInfo() {
		return timeInfo;
	}


	public void setTimeInfo(RetentionTimeBean timeInfo) {
		this.timeInfo = timeInfo;
	}

}
