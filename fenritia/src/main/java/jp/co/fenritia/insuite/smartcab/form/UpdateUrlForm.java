package jp.co.fenritia.insuite.smartcab.form;

import jp.co.fenritia.insuite.common.form.HibikiActionForm;

/**
 * Link item edit dialog: the item target ("x{cabinetId}_{itemId}"), the record and the number of
 * link rows posted as linkTitle_N / linkUrl_N.
 */
public class UpdateUrlForm extends HibikiActionForm {

	private static final long serialVersionUID = 1L;

	private String target;
	private long recordId;
	private int linkCount;

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public long getRecordId() {
		return recordId;
	}

	public void setRecordId(long recordId) {
		this.recordId = recordId;
	}

	public int getLinkCount() {
		return linkCount;
	}

	public void setLinkCount(int linkCount) {
		this.linkCount = linkCount;
	}
}
