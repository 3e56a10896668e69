/*
 * Struts form bean for the shared bulk-operation screens that carries the transaction, execution
 * URL, button, confirmation and form-item state. Its constructor fixes the inherited selector
 * context to "BulkOperation" with view selection on. resolveSelected rebuilds the inherited
 * selected string from a set of record IDs, so later steps can re-parse it as "binderId,recordId"
 * pairs.
 */
package jp.co.fenritia.hibiki.smartdb.operations.struts;

import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.fenritia.hibiki.smartdb.documentlist.form.DocumentSelectorForm;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItemData;

/**
 * 一括操作
 */
public class BulkOperationForm extends DocumentSelectorForm {

	private static final long serialVersionUID = 72128255905820476L;

	private String transactionId;
	private int recordListSize;
	private String execUrl;
	private String buttonId;
	private String confirmVmName;
	/**
	 * A boxed Long, so unlike the primitive fields it stays null until set.
	 */
	private Long transactionStartTime;
	private List<FormItem> items;
	private Map<Integer, AbstractFormItemData> dataMap;
	private String json;
	private String carrier;
	private int selectedSize;
	private Map<String, List<FormItem>> listTypeItems;
	private Map<String, List<Integer>> listTypeItemIds;


	public Map<String, List<FormItem>> getListTypeItems() {
		return listTypeItems;
	}

	/**
	 * Every instance is configured for the BulkOperation context with view selection enabled
	 * before any request values are bound.
	 */
	public BulkOperationForm() {
		setContext("BulkOperation");
		setSelectView(true);
	}

	public String getExecUrl() {
		return execUrl;
	}

	public void setExecUrl(String execUrl) {
		this.execUrl = execUrl;
	}

	public String getButtonId() {
		return buttonId;
	}

	public void setButtonId(String buttonId) {
		this.buttonId = buttonId;
	}

	public String getConfirmVmName() {
		return confirmVmName;
	}

	public void setConfirmVmName(String confirmVmName) {
		this.confirmVmName = confirmVmName;
	}
	public Long getTransactionStartTime() {
		return transactionStartTime;
	}
	public void setTransactionStartTime( Long transactionStartTime ) {
		this.transactionStartTime = transactionStartTime;
	}

	public int getRecordListSize() {
		return recordListSize;
	}

	public void setRecordListSize( int recordListSize ) {
		this.recordListSize = recordListSize;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId( String transactionId ) {
		this.transactionId = transactionId;
	}

	public List<FormItem> getItems() {
		return items;
	}

	public void setItems( List<FormItem> items ) {
		this.items = items;
	}

	public Map<Integer, AbstractFormItemData> getDataMap() {
		return dataMap;
	}

	public void setDataMap( Map<Integer, AbstractFormItemData> dataMap ) {
		this.dataMap = dataMap;
	}

	public String getJson() {
		return json;
	}

	public void setJson( String json ) {
		this.json = json;
	}

	public String getCarrier() {
		return carrier;
	}

	public void setCarrier(String carrier) {
		this.carrier = carrier;
	}

	/**
	 * commitIdList から selected 文字列を生成して設定します。
	 * 生成される文字列は binderId,recordId,binderId,recordId,... というフォーマットです。
	 *
	 * @param commitIdList
	 */
	public void resolveSelected( Set<Long> commitIdList ) {
		// The form's own binder ID is written for every pair, so all the IDs are treated as
		// belonging to one binder.
		long binderId = this.getBinderId();
		StringBuilder str = new StringBuilder();

		// The output follows the set's iteration order; for example, binder 5 and {101, 102} give
		// "5,101,5,102".
		for (long okId : commitIdList) {
			// A comma is written only between pairs, so there is no leading comma.
			if(str.length() > 0){
				str.append(",");
			}
			str.append(binderId);
			str.append(",");
			str.append(okId);
		}
		// An empty set produces "", which replaces any previous selection.
		this.setSelected(str.toString());
	}

	public int getSelectedSize() {
		return selectedSize;
	}

	public void setSelectedSize(int selectedSize) {
		this.selectedSize = selectedSize;
	}
	public void setListTypeItems( Map<String, List<FormItem>> listTypeItems ) {
		this.listTypeItems = listTypeItems;
	}

	public void setListTypeItemIds( Map<String, List<Integer>> listTypeItemIds ) {
		this.listTypeItemIds = listTypeItemIds;
	}

	public Map<String, List<Integer>> getListTypeItemIds() {
		return listTypeItemIds;
	}

}
