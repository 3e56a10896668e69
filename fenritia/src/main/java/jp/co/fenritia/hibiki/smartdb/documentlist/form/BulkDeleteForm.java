/*
 * Form state for a bulk-delete selection screen. It reuses the document-selector form, fixes
 * select-view mode on, and adds the previous sort and page state, a select-all marker and a record
 * count.
 */
package jp.co.fenritia.hibiki.smartdb.documentlist.form;

import jp.co.fenritia.insuite.common.bean.SortBean;
import jp.co.fenritia.insuite.common.form.PageBean;

public class BulkDeleteForm extends DocumentSelectorForm {
	private static final long serialVersionUID = 4564134376808538176L;

	/**
	 * Always true, so code that checks isSelectView treats this form as a selection screen.
	 */
	@Override
	public boolean isSelectView() {
		return true;
	}

	private Boolean noSort = null; // 選択したドキュメントの表示順番(判定用チェック)
	/**
	 * preSort and prePage are final and have only getters, so callers change the returned objects
	 * in place rather than replacing them.
	 */
	private final SortBean preSort = new SortBean(); // 前回表示情報
	private final PageBean prePage = new PageBean();
	private String selectedAll = null;
	private int recordSize = 0;

	public Boolean getNoSort() {
		return noSort;
	}

	public void setNoSort(Boolean noSort) {
		this.noSort = noSort;
	}

	public String getSelectedAll() {
		return selectedAll;
	}

	public void setSelectedAll(String selectedAll) {
		this.selectedAll = selectedAll;
	}

	public PageBean getPrePage() {
		return prePage;
	}

	public SortBean getPreSort() {
		return preSort;
	}

	public void setRecordSize(int recordSize) {
		this.recordSize = recordSize;
	}
	public int getRecordSize(){
		return this.recordSize;
	}
}
