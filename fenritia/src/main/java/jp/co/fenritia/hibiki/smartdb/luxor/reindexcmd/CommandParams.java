/*
 * Holds the parsed arguments of one delete-diff run, or of one chunk of it: object kind,
 * count-only flag, parent binder and an ID range.
 */
package jp.co.fenritia.hibiki.smartdb.luxor.reindexcmd;

class CommandParams {
	
	private String indexObject;
	
	/**
	 * False unless -countOnly was given.
	 */
	private boolean isCountOnly = false;

	// if indexObject is "document"
	private long parentId;
	private long fromId;
	private long toId;
	
	// 索引対象種別
	public String getIndexObject() {
		return indexObject;
	}

	public void setIndexObject(String indexObject) {
		this.indexObject = indexObject;
	}
	
	// 件数確認のみ
	public boolean isCountOnly() {
		return isCountOnly;
	}

	public void setCountOnly(boolean isCountOnly) {
		this.isCountOnly = isCountOnly;
	}

	// BinderID（documentの場合のみ使用）
	public long getParentId() {
		return parentId;
	}
	
	public void setParentId(long parentId) {
		this.parentId = parentId;
	}
	
	/**
	 * fromId and toId bound an inclusive range; the command measures it as toId - fromId + 1.
	 */
	public long getFromId() {
		return fromId;
	}
	
	public void setFromId(long fromId) {
		this.fromId = fromId;
	}
	
	public long getToId() {
		return toId;
	}
	
	public void setToId(long toId) {
		this.toId = toId;
	}
}
