/*
 * Struts form bean for bulk editing that carries the transaction, button, display and confirmation
 * state between requests. It derives the selected record IDs from the inherited selected string,
 * in "binderId,recordId" pairs, on first use and caches them.
 */
package jp.co.fenritia.hibiki.smartdb.operations.struts;

import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.hibiki.smartdb.documentlist.form.DocumentSelectorForm;

import org.apache.commons.lang.StringUtils;

/**
 * 一括編集
 */
public class BulkEditForm extends DocumentSelectorForm {

	private static final long serialVersionUID = 1L;

	/**
	 * Null means the list has not been derived yet; getRecordIdList builds it once from the
	 * selected string.
	 */
	private List<Long> recordIdList = null;
	private String json;
	private String transactionId;
	private String bulkOperationButtonId;
	private String customParams;
	private String carrier;
	private int targetSize;
	private String title;
	private String description;
	private long confirmTime;
	private long operationId;

	public long getConfirmTime() {
		return confirmTime;
	}
	public void setConfirmTime( long confirmTime ) {
		this.confirmTime = confirmTime;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle( String title ) {
		this.title = title;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription( String description ) {
		this.description = description;
	}
	public String getCarrier() {
		return carrier;
	}
	public void setCarrier( String carrier ) {
		this.carrier = carrier;
	}
	public String getCustomParams() {
		return customParams;
	}
	public void setCustomParams( String customParams ) {
		this.customParams = customParams;
	}
	public String getBulkOperationButtonId() {
		return bulkOperationButtonId;
	}
	public void setBulkOperationButtonId( String bulkOperationButtonId ) {
		this.bulkOperationButtonId = bulkOperationButtonId;
	}
	public String getTransactionId() {
		return transactionId;
	}
	public void setTransactionId( String transactionId ) {
		this.transactionId = transactionId;
	}
	public List<Long> getRecordIdList() {
		// The list is computed only once, so changes to selected made after the first call are not
		// reflected.
		if ( recordIdList == null ) {
			recordIdList = new ArrayList<Long>();
			String selected = this.getSelected();
			if( !StringUtils.isEmpty( selected ) ) {
				String[] selecteds = selected.split( "," );
				// Odd indices hold record IDs; for example, "5,101,5,102" gives [101, 102]. The
				// binder IDs at even indices are skipped.
				for ( int i=1; i < selecteds.length; i=i+2 ) {
					// A non-numeric token throws NumberFormatException out of the getter.
					recordIdList.add( Long.parseLong( selecteds[ i ] ) );
				}
			}
		}
		// The cached list itself is returned, so changes a caller makes to it persist in the form.
		return recordIdList;
	}
	public String getJson() {
		return json;
	}
	public void setJson( String json ) {
		this.json = json;
	}
	public void setTargetSize( int targetSize ) {
		this.targetSize = targetSize;
	}
	public int getTargetSize() {
		return targetSize;
	}
	public void setOperationId( long operationId ) {
		this.operationId = operationId;
	}
	public long getOperationId() {
		return operationId;
	}

}
