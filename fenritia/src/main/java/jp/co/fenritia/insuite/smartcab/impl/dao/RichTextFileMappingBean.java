/*
 * Carries one rich text file mapping between the data layer and its callers as a plain accessor
 * bean. fileId is the only reference field, so it stays null until set, while every numeric field
 * starts at 0.
 */
package jp.co.fenritia.insuite.smartcab.impl.dao;

/**
 * One row of TBL_BRD_RICHTEXT_FILE: a file embedded in a rich text item and where it belongs.
 */
public class RichTextFileMappingBean {

	private String fileId;
	private long dbId;
	private long binderId;
	private long recordId;
	private int itemId;
	private long fileSize;

	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public long getDbId() {
		return dbId;
	}

	public void setDbId(long dbId) {
		this.dbId = dbId;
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

	public int getItemId() {
		return itemId;
	}

	public void setItemId(int itemId) {
		this.itemId = itemId;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}
}
