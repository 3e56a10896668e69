/*
 * Struts form bean carrying the category administration screen's inputs: the target categoryId and
 * changeId, the new name, parent, sort order and owner, the binder and item the screen was opened
 * from, the tree open and close element ids, and the search settings. Apart from setName, which
 * trims, and targetContains, which searches, the accessors only store and return values.
 */
package jp.co.fenritia.hibiki.smartdb.category;

import jp.co.fenritia.insuite.brd.form._BRDActionForm;
import jp.co.fenritia.insuite.system.utils.StringUtil;

/**
 * カテゴリ管理画面のフォーム
 */
public class CategoryAdminForm extends _BRDActionForm {
	private static final long serialVersionUID = 1L;
	public static final String USER_CATEGORY_OWNER = "USER_CATEGORY_OWNER";
	public static final String USER_PARENT_CATEGORY_OWNER = "USER_PARENT_CATEGORY_OWNER";
	public static final String USER_GUEST = "USER_GUEST";
	public static final String USER_GROUP = "USER_GROUP";
	private long categoryId;
	/**
	 * Kept as a string; CategoryAdminAction records it as the audit objective for every audited
	 * operation except update.
	 */
	private String changeId;
	private String name; // 変更する場合の新しい名前
	private Long parentId;
	private String sortOrder;
	private long owner;
	private long topCategoryId;
	private long binderId;
	/**
	 * Zero, the default, means no form item; CategoryAdminAction looks the item up only when this
	 * value is positive.
	 */
	private int itemId;
	/**
	 * Element ids for tree open and close requests; 0 means none, and the clear methods put that
	 * value back.
	 */
	private int openElementId;
	private int closeElementId;
	private int refresh;
	// 検索条件
	private String searchWord;
	private String searchCondition;
	private String[] searchTarget;
	private String[] selectedMID; // Multiple checkbox

	public long getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(long categoryId) {
		this.categoryId = categoryId;
	}

	public String getChangeId() {
		return changeId;
	}

	public void setChangeId(String changeId) {
		this.changeId = changeId;
	}

	public String getName() {
		return name;
	}

	public void setName(String changeName) {
		// A null name becomes an empty string and any other value is trimmed with
		// StringUtil.wtrim, so getName returns null only before this setter has been called.
		this.name = (changeName != null) ? StringUtil.wtrim(changeName) : "";
	}

	public Long getParentId() {
		return parentId;
	}

	public void setParentId(Long parentId) {
		this.parentId = parentId;
	}

	public String getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(String sortOrder) {
		this.sortOrder = sortOrder;
	}

	public long getOwner() {
		return owner;
	}

	public void setOwner(long owner) {
		this.owner = owner;
	}

	public int getRefresh() {
		return refresh;
	}

	public void setRefresh(int refresh) {
		this.refresh = refresh;
	}

	public String getSearchCondition() {
		return searchCondition;
	}

	public int getCloseElementId() {
		return closeElementId;
	}

	public void setCloseElementId(int closeElementId) {
		this.closeElementId = closeElementId;
	}

	public void closeElementIdClear() {
		this.closeElementId = 0;
	}

	public int getOpenElementId() {
		return openElementId;
	}

	public void setOpenElementId(int openElementId) {
		this.openElementId = openElementId;
	}

	public void openElementIdClear() {
		this.openElementId = 0;
	}

	public void setSearchCondition(String condition) {
		this.searchCondition = condition;
	}

	public String getSearchWord() {
		return searchWord;
	}

	public void setSearchWord(String name) {
		this.searchWord = name;
	}

	public String[] getSearchTarget() {
		return searchTarget;
	}

	public void setSearchTarget(String[] target) {
		this.searchTarget = target;
	}

	/**
	 * Linear search using equals; returns false when either the target array or the argument is
	 * null.
	 */
	public boolean targetContains(String s) {
		if (searchTarget == null || s == null) {
			return false;
		}
		for (int i = 0; i < searchTarget.length; i++) {
			if (searchTarget[i].equals(s)) {
				return true;
			}
		}
		return false;
	}

	public String[] getSelectedMID() {
		return selectedMID;
	}

	public void setSelectedMID(String[] selectedMID) {
		this.selectedMID = selectedMID;
	}

	public long getTopCategoryId() {
		return topCategoryId;
	}

	public void setTopCategoryId(long id) {
		this.topCategoryId = id;
	}

	public long getBinderId() {
		return binderId;
	}

	public void setBinderId(long binderId) {
		this.binderId = binderId;
	}

	public int getItemId() {
		return itemId;
	}

	public void setItemId(int itemId) {
		this.itemId = itemId;
	}

}
