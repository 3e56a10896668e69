/*
 * Mutable bean for one record's outcome within a bulk operation. It holds the operation id, the
 * record id, an int status and an error message, and is filled either through the setters or all
 * at once by the four-argument constructor.
 */
package jp.co.fenritia.hibiki.smartdb.background.bean;

/**
 * Result of one document in a bulk operation.
 */
public class BulkDetailBean {
	private long operationId;
	private long recordId;
	/**
	 * Status values are not checked here. errorMsg stays null after the no-arg constructor until
	 * it is set.
	 */
	private int status;
	private String errorMsg;

	public BulkDetailBean() {
	}

	public BulkDetailBean(long operationId, long recordId, int status, String errorMsg) {
		this.operationId = operationId;
		this.recordId = recordId;
		this.status = status;
		this.errorMsg = errorMsg;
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
	public String getErrorMsg() {
		return errorMsg;
	}
	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}
}
