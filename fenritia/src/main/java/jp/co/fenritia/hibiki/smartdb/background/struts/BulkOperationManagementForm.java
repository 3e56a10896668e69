/*
 * Carries the bulk-operation management page's data: the operation list loaded by the action, the
 * ids selected for deletion, and a flag that makes the portlet skip listing.
 */
package jp.co.fenritia.hibiki.smartdb.background.struts;

import java.util.List;

import jp.co.fenritia.hibiki.smartdb.background.bean.BulkOperationBean;
import jp.co.fenritia.insuite.brd.form._BRDActionForm;

/**
 * 一括更新・削除管理画面のフォーム
 *
 */
public class BulkOperationManagementForm extends _BRDActionForm {
	private static final long serialVersionUID = 3824290102943316641L;

	/**
	 * Stays null until setBulkOperationList succeeds.
	 */
	private List<BulkOperationBean> BulkOperationList = null;
	/**
	 * Comma-separated operation ids; delete treats a blank value as "nothing selected".
	 */
	private String deleteIds = "";
	/**
	 * When set on a portlet request, list forwards to the notice view without loading operations.
	 */
	private boolean noDisplay = false;

	public void setBulkOperationList(List<BulkOperationBean> bulkOperationList) {
		BulkOperationList = bulkOperationList;
	}

	public List<BulkOperationBean> getBulkOperationList() {
		return BulkOperationList;
	}

	public void setDeleteIds(String deleteIds) {
		this.deleteIds = deleteIds;
	}

	public String getDeleteIds() {
		return deleteIds;
	}

	public void setNoDisplay(boolean noDisplay) {
		this.noDisplay = noDisplay;
	}

	public boolean isNoDisplay() {
		return noDisplay;
	}
}
