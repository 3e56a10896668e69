/*
 * Five named flags are kept in one shared ThreadLocalParams holder. Setting a flag stores a fresh
 * marker object under its key, testing it checks that the key is non-null, and clearing it removes
 * the key. In the shown code a set flag stays until its matching clear call runs. Three static
 * predicates classify form items for automatic calculation.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import jp.co.fenritia.insuite.smartcab.FormItem;

public class ReferenceUtil {

	private ReferenceUtil() {
	}

	/**
	 * Holds every flag below; only presence matters, and the stored object is never read back.
	 */
	private static final ThreadLocalParams localParams = new ThreadLocalParams();

	private static final String param_ajaxDynaRefresh = "ajaxDynaRefresh";
	private static final String param_docInitParam = "docInit";
	private static final String param_docDoInsert = "docDoInsert";
	private static final String param_docDoUpdate = "docDoUpdate";
	private static final String param_needForceRecalItems = "needForceRecalItems";

	public static boolean isAjaxDynaRefresh() {
		return localParams.getParam(param_ajaxDynaRefresh) != null;
	}

	public static void setAjaxDynaRefresh() {
		localParams.setParam(param_ajaxDynaRefresh, new Object());
	}

	public static void clearAjaxDynaRefresh() {
		localParams.removeParam(param_ajaxDynaRefresh);
	}

	public static boolean isDocumentInit() {
		return localParams.getParam(param_docInitParam) != null;
	}

	public static void setDocumentInit() {
		localParams.setParam(param_docInitParam, new Object());
	}

	public static void clearDocumentInit() {
		localParams.removeParam(param_docInitParam);
	}

	public static boolean isDocumentDoInsert() {
		return localParams.getParam(param_docDoInsert) != null;
	}

	public static void setDocumentDoInsert() {
		localParams.setParam(param_docDoInsert, new Object());
	}

	public static void clearDocumentDoInsert() {
		localParams.removeParam(param_docDoInsert);
	}

	public static boolean isDocumentDoUpdate() {
		return localParams.getParam(param_docDoUpdate) != null;
	}

	public static void setDocumentDoUpdate() {
		localParams.setParam(param_docDoUpdate, new Object());
	}

	public static void clearDocumentDoUpdate() {
		localParams.removeParam(param_docDoUpdate);
	}

	public static boolean isNeedForceRecalItems() {
		return localParams.getParam(param_needForceRecalItems) != null;
	}

	public static void setNeedForceRecalItems() {
		localParams.setParam(param_needForceRecalItems, new Object());
	}

	public static void clearNeedForceRecalItems() {
		localParams.removeParam(param_needForceRecalItems);
	}

	/**
	 * 自動計算項目か？
	 */
	public static boolean isAutoCalculateItem(FormItem item) {
		// Any item that is an AutoCalculateItem must also be an AbstractFormItem, or this cast
		// throws ClassCastException. A null item fails the instanceof test and yields false.
		return (item instanceof AutoCalculateItem) && ((AbstractFormItem) item).isUseAutoCalculate();
	}

	/**
	 * 編集可能自動計算項目か？
	 */
	public static boolean isEditabeAutoCalculateItem(FormItem item) {
		// The && short-circuit means the cast runs only after the item has passed the
		// auto-calculate check.
		return isAutoCalculateItem(item) && ((AbstractFormItem) item).isAllowEdit();
	}

	/**
	 * リアルタイム自動計算項目か？
	 */
	public static boolean isRealtimeAutoCalculateItem(FormItem item) {
		// The cast runs before any type check, so a non-AbstractFormItem throws even when it is
		// not auto-calculated. A null item passes the cast and then yields false.
		AbstractFormItem absItem = (AbstractFormItem) item;
		return isAutoCalculateItem(item) && absItem.isRealtimeRefer();
	}
}
