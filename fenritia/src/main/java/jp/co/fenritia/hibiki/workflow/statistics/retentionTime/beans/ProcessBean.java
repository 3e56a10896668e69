/*
 * Holds one process's statistics: its definition revisions, its monthly time figures, the latest
 * definition id, a name, and a number fixed at construction. getRowSpan adds up the row spans of
 * the revisions to give the number of rows the process takes. It works the total out once and
 * keeps it in rowSpan.
 */
package jp.co.fenritia.hibiki.workflow.statistics.retentionTime.beans;

import java.io.Serializable;
import java.util.List;

/**
 * プロセスに対するBeanを保持.(左の段)
 *
 */
public class ProcessBean implements Serializable {

	private static final long serialVersionUID = 1L;
	/** 定義改訂のリスト */
    private List<ProcessRevisionBean> revisionList;
    /** 月ごとの処理時間情報. */
    private List<ProcessMonthBean> monthList;
    /** 最新の定義ID. */
    private long latestDefinitionId;
    private String name;
    /** 番号. */
    private int number = 0;
    /** 必要行数.(定義改訂の行数の合計、定義改訂が無ければ1). */
    public Integer rowSpan;
    /**
     * コンストラクタ
     */
    public ProcessBean(int number){
    	this.number = number;
    }


	public int getRowSpan() {
		// The total is worked out only on the first call and kept in the public rowSpan field.
		// Later changes to revisionList are not reflected unless rowSpan is set back to null.
		if(rowSpan==null){
			if(revisionList!=null){
				// Revisions with spans 2 and 3 give 5. An empty list gives 0, while a null list
				// takes the else branch and gives 1.
				rowSpan = 0;
				for(ProcessRevisionBean revBean : revisionList){
					rowSpan+=revBean.getRowSpan();
				}
			}else{
				rowSpan = 1;
			}
		}
		return rowSpan;
	}
	public int getNumber() {
		return number;
	}
	public List<ProcessRevisionBean> getRevisionList() {
		return revisionList;
	}
	public void setRevisionList(List<ProcessRevisionBean> revisionList) {
		this.revisionList = revisionList;
	}
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}


	public long getLatestDefinitionId() {
		return latestDefinitionId;
	}


	public void setLatestDefinitionId(long latestDefinitionId) {
		this.latestDefinitionId = latestDefinitionId;
	}


	public List<ProcessMonthBean> getMonthList() {
		return monthList;
	}


	public void setMonthList(List<ProcessMonthBean> monthList) {
		this.monthList = monthList;
	}

}
