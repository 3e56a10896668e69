/*
 * Carries per-save switches and an optional item key list, with setters returning this so options
 * can be chained in one expression.
 */
package jp.co.fenritia.hibiki.smartdb.api;

import com.google.common.primitives.Ints;

/**
 * 帳票の保存時のオプションを与えるクラス
 */
public class ChangeDocumentOptions {
	
	/**
	 * Defaults: index, dyna item and history updates on, notification off, itemKeys null.
	 */
	private boolean updateFullTextSearchIndex = true;
	private boolean updateDynaItems = true;
	private boolean sendNotify = false;
	private String[] itemKeys;
	
	private boolean updateHistory = true;
	
	
	public boolean isUpdateFullTextSearchIndex() {
		return updateFullTextSearchIndex;
	}
	
	public ChangeDocumentOptions setUpdateFullTextSearchIndex(boolean updateFullTextSearchIndex) {
		this.updateFullTextSearchIndex = updateFullTextSearchIndex;
		return this;
	}
	
	public boolean isUpdateDynaItems() {
		return updateDynaItems;
	}
	
	public ChangeDocumentOptions setUpdateDynaItems(boolean updateDynaItems) {
		this.updateDynaItems = updateDynaItems;
		return this;
	}
	
	public boolean isSendNotify() {
		return sendNotify;
	}

	public ChangeDocumentOptions setSendNotify(boolean sendNotify) {
		this.sendNotify = sendNotify;
		return this;
	}

	public String[] getItemKeys() {
		return itemKeys;
	}

	public ChangeDocumentOptions setItemKeys(String... itemKeys) {
		this.itemKeys = itemKeys;
		return this;
	}
	
	/**
	 * For ids {3, 17}, Ints.join gives "3,17" and split yields {"3", "17"}; the empty case is
	 * handled apart because "".split(",") returns the one-element array {""} rather than an empty
	 * one.
	 */
	public ChangeDocumentOptions setItemIds(int... ids) {
		if (ids == null) {
			this.itemKeys = null;
		} else if (ids.length == 0) {
			this.itemKeys = new String[0];
		} else {
			this.itemKeys = Ints.join(",", ids).split(",");
		}
		return this;
	}
	
	public boolean isUpdateHistory() {
		return updateHistory;
	}

	public ChangeDocumentOptions setUpdateHistory(boolean updateHistory) {
		this.updateHistory = updateHistory;
		return this;
	}
}
