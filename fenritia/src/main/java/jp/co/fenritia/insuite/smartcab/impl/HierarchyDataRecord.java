package jp.co.fenritia.insuite.smartcab.impl;

/**
 * Parent or child document of a document in a binder hierarchy, with its display title.
 */
public class HierarchyDataRecord {

	final long binderId;
	final long recordId;
	final String title;

	public HierarchyDataRecord(long binderId, long recordId, String title) {
		this.binderId = binderId;
		this.recordId = recordId;
		this.title = title;
	}

	public long getBinderId() {
		return binderId;
	}

	public long getRecordId() {
		return recordId;
	}

	public String getTitle() {
		return title;
	}
}
