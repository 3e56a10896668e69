package jp.co.fenritia.hibiki.smartdb.operations.bulk;

import jp.co.fenritia.hibiki.smartdb.api.operation.APIBulkActionButton;

/**
 * Button for the execute step of a bulk operation. Its edit and recalculate flags are copied from
 * the BulkOperationButton it was built from.
 */
public class BulkOperationExecButton extends APIBulkActionButton {

	private String id;
	private String url;
	private boolean mustBulkEdit;					// 一括編集が必要か
	private boolean canBulkEdit;					// 一括編集可能か
	private boolean canRecalculate;				// 算定式を実行するか

	/**
	 * Only the three flags are set here. id and url stay null until the caller sets them.
	 */
	public BulkOperationExecButton(BulkOperationButton button) {
		// 実行ボタンの属性を設定
		this.setMustBulkEdit(button.isMustEditItems());
		this.setCanBulkEdit(button.isCanEditItems());
		this.setCanRecalculate(button.isCanRecalculateItems());
	}
	/**
	 * @return mustBulkEdit
	 */
	public boolean isMustBulkEdit() {
		return mustBulkEdit;
	}

	/**
	 * @param mustBulkEdit セットする mustBulkEdit
	 */
	public void setMustBulkEdit(boolean mustBulkEdit) {
		this.mustBulkEdit = mustBulkEdit;
	}

	/**
	 * @return canBulkEdit
	 */
	public boolean isCanBulkEdit() {
		return canBulkEdit;
	}

	/**
	 * @param canBulkEdit セットする canBulkEdit
	 */
	public void setCanBulkEdit(boolean canBulkEdit) {
		this.canBulkEdit = canBulkEdit;
	}

	/**
	 * @return canRecalculate
	 */
	public boolean isCanRecalculate() {
		return canRecalculate;
	}

	/**
	 * @param canRecalculate セットする canRecalculate
	 */
	public void setCanRecalculate(boolean canRecalculate) {
		this.canRecalculate = canRecalculate;
	}

	/**
	 * @return id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @param id セットする id
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @return url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * @param url セットする url
	 */
	public void setUrl(String url) {
		this.url = url;
	}

}
