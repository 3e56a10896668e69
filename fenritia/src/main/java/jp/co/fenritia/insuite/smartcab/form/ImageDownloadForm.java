/*
 * Struts form bean holding the ids and version number of an image download request. Its accessors
 * only store and return values.
 */
package jp.co.fenritia.insuite.smartcab.form;

import jp.co.fenritia.insuite.common.form.HibikiActionForm;

/**
 * Parameters of an image download: binder (or cabinet), record, item and version number; func
 * "thumb" asks for the thumbnail.
 */
public class ImageDownloadForm extends HibikiActionForm {

	private static final long serialVersionUID = 1L;

	/**
	 * Primitive fields stay 0 when the request does not supply them, so a missing id reads as 0.
	 */
	private long binderId;
	private long cabinetId;
	private long recordId;
	private int itemId;
	private int verNum;

	public long getBinderId() {
		return binderId;
	}

	public void setBinderId(long binderId) {
		this.binderId = binderId;
	}

	public long getCabinetId() {
		return cabinetId;
	}

	public void setCabinetId(long cabinetId) {
		this.cabinetId = cabinetId;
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

	public int getVerNum() {
		return verNum;
	}

	public void setVerNum(int verNum) {
		this.verNum = verNum;
	}
}
