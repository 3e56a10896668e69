/*
 * Carries the request values of the like screens on top of _BRDActionForm: the binder, record and
 * like id being addressed, an action string, a selected icon, the target group ids, and the
 * current page and sort.
 */
package jp.co.fenritia.hibiki.smartdb.doclike;

import jp.co.fenritia.insuite.brd.form._BRDActionForm;
import jp.co.fenritia.insuite.common.bean.SortBean;

public class DocumentLikeForm extends _BRDActionForm{
	
	private static final long serialVersionUID = 1L;
	
	private int likeId;
	private long binderId;
	private long recordId;
	private String action;
	/**
	 * The sort defaults to key "date" with -1 as its second argument, and curPage starts at 1.
	 */
	private SortBean sort = new SortBean("date",-1);
	private int curPage = 1;
	private int[] targetGroups;
	private String selectedIcon;
	
	public int getLikeId() {
		return likeId;
	}
	public void setLikeId(int likeId) {
		this.likeId = likeId;
	}
	public long getBinderId() {
		return binderId;
	}
	public void setBinderId(long binderId) {
		this.binderId = binderId;
	}
	public long getRecordId() {
		return recordId;
	}
	public void setRecordId(long recordId) {
		this.recordId = recordId;
	}
	public String getAction() {
		return action;
	}
	public void setAction(String action) {
		this.action = action;
	}
	public SortBean getSort() {
		return sort;
	}
	public void setSort(SortBean sort) {
		this.sort = sort;
	}
	public int getCurPage() {
		return curPage;
	}
	public void setCurPage(int curPage) {
		this.curPage = curPage;
	}
	public int[] getTargetGroups() {
		return targetGroups;
	}
	/**
	 * The array is stored as given, and the getter returns that same array, not a copy.
	 */
	public void setTargetGroups(int[] targetGroups) {
		this.targetGroups = targetGroups;
	}
	public String getSelectedIcon() {
		return selectedIcon;
	}
	public void setSelectedIcon(String selectedIcon) {
		this.selectedIcon = selectedIcon;
	}
}
