/*
 * Carries the input of the process category management screen: the category being edited, its
 * parent and sort order before and after the change, the tree and delete state, and five lists of
 * account ids for the process permissions. The plain fields are stored as posted. The five
 * permission setters pass their arrays through accountIds, so the getters return one id per
 * element however the screen packed them.
 */
package jp.co.fenritia.hibiki.workflow.struts;

import jp.co.fenritia.insuite.common.form.HibikiActionForm;

/**
 * プロセスカテゴリ管理画面：フォーム
 */
public class ProcessCategoryForm extends HibikiActionForm {

	private static final long serialVersionUID = 1L;

	/** カテゴリID（0 以下は新規） */
	private long categoryId;

	/** カテゴリ名 */
	private String categoryName;

	/** 親カテゴリID */
	private long categoryParent;

	/** 並び順 */
	private int categorySort;

	/** 変更前の親カテゴリID */
	private long categoryOldParent;

	/** 変更前の並び順 */
	private int categoryOldSort;

	/** 親カテゴリ内の並び順の最大値 */
	private int categoryMaxSort;

	/** ツリーで開いているカテゴリID */
	private String openedIds;

	/** 削除するカテゴリID（カンマ区切り） */
	private String deleteIds;

	/** 一括権限更新の対象種別 */
	private int bulkUpdateAuthType;

	/** プロセス閲覧権限のアカウントID */
	private String[] viewer;

	/** プロセス管理権限のアカウントID */
	private String[] modifier;

	/** プロセスインスタンス管理権限のアカウントID */
	private String[] executer;

	/** プロセス実行権限のアカウントID */
	private String[] starter;

	/** プロセス閲覧追加権限のアカウントID */
	private String[] extra;

	public long getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(long categoryId) {
		this.categoryId = categoryId;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public long getCategoryParent() {
		return categoryParent;
	}

	public void setCategoryParent(long categoryParent) {
		this.categoryParent = categoryParent;
	}

	public int getCategorySort() {
		return categorySort;
	}

	public void setCategorySort(int categorySort) {
		this.categorySort = categorySort;
	}

	public long getCategoryOldParent() {
		return categoryOldParent;
	}

	public void setCategoryOldParent(long categoryOldParent) {
		this.categoryOldParent = categoryOldParent;
	}

	public int getCategoryOldSort() {
		return categoryOldSort;
	}

	public void setCategoryOldSort(int categoryOldSort) {
		this.categoryOldSort = categoryOldSort;
	}

	public int getCategoryMaxSort() {
		return categoryMaxSort;
	}

	public void setCategoryMaxSort(int categoryMaxSort) {
		this.categoryMaxSort = categoryMaxSort;
	}

	public String getOpenedIds() {
		return openedIds;
	}

	public void setOpenedIds(String openedIds) {
		this.openedIds = openedIds;
	}

	public String getDeleteIds() {
		return deleteIds;
	}

	public void setDeleteIds(String deleteIds) {
		this.deleteIds = deleteIds;
	}

	public int getBulkUpdateAuthType() {
		return bulkUpdateAuthType;
	}

	public void setBulkUpdateAuthType(int bulkUpdateAuthType) {
		this.bulkUpdateAuthType = bulkUpdateAuthType;
	}

	public String[] getViewer() {
		return viewer;
	}

	public void setViewer(String[] viewer) {
		// Stores a new normalized array, not the posted one; the same applies to the other four
		// permission setters.
		this.viewer = accountIds(viewer);
	}

	public String[] getModifier() {
		return modifier;
	}

	public void setModifier(String[] modifier) {
		this.modifier = accountIds(modifier);
	}

	public String[] getExecuter() {
		return executer;
	}

	public void setExecuter(String[] executer) {
		this.executer = accountIds(executer);
	}

	public String[] getStarter() {
		return starter;
	}

	public void setStarter(String[] starter) {
		this.starter = accountIds(starter);
	}

	public String[] getExtra() {
		return extra;
	}

	public void setExtra(String[] extra) {
		this.extra = accountIds(extra);
	}

	/**
	 * The account ids of a permission field: the screen posts them comma separated, one field
	 * or several; blanks are dropped.
	 */
	private static String[] accountIds(String[] values) {
		// A missing field stays null instead of becoming an empty array.
		if (values == null) {
			return null;
		}
		java.util.List<String> ids = new java.util.ArrayList<String>();
		for (String v : values) {
			// The separator string means a comma or a space, and a run of separators counts as
			// one, so empty tokens never appear. For example, {"12, 34", "56"} gives {"12", "34",
			// "56"}, and an empty element adds nothing.
			for (String id : org.apache.commons.lang.StringUtils.split(v, ", ")) {
				ids.add(id);
			}
		}
		// Order follows the posted fields and their tokens; duplicates are kept.
		return ids.toArray(new String[ids.size()]);
	}
}
