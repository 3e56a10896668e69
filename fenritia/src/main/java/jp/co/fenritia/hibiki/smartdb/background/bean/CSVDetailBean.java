/*
 * Plain value holder for one detail row of an operation, carrying its operation id, record id,
 * status and ordering through getters and setters.
 */
package jp.co.fenritia.hibiki.smartdb.background.bean;

public class CSVDetailBean {
	private long operationId;
	private long recordId;
	private int status;
	private long ordering;

	public CSVDetailBean(){
	}

	/**
	 * ordering arrives as an int and is widened into the long field, so values above
	 * Integer.MAX_VALUE can only be stored through setOrdering.
	 */
	public CSVDetailBean(long operationId, long recordId, int status,
			int ordering) {
		this.operationId = operationId;
		this.recordId = recordId;
		this.status = status;
		this.ordering = ordering;
	}

	public long getOperationId() {
		return operationId;
	}
	public void setOperationId(long operationId) {
		this.operationId = operationId;
	}
	public long getRecordId() {
		return recordId;
	}
	public void setRecordId(long recordId) {
		this.recordId = recordId;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public void setOrdering(long ordering) {
		this.ordering = ordering;
	}
	public long getOrdering() {
		return ordering;
	}
}
