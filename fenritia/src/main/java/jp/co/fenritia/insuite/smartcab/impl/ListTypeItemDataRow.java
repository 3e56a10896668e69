/*
 * A single row of a list-type item, carrying its member id, a row id, edit, delete and display
 * flags, per-item data keyed by inner item id, and the last validation result. ListTypeData
 * creates, loads and numbers these rows, cloneItemDataRow copies one for ListTypeData.cloneData,
 * and convertValidationException turns a stored SmartFormException into the inner items to flag.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.fenritia.hibiki.smartdb.item.listtype.ListTypeLayoutBlock;
import jp.co.fenritia.insuite.smartcab.CacheableFormItemData;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartFormException;
import jp.co.fenritia.insuite.smartcab.impl.dao.FormItemDataDAO;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ListTypeItemDataRow implements Cloneable {

	private static final Log log = LogFactory.getLog(ListTypeItemDataRow.class);

	private long memberId;
	private long databaseId;
	private boolean isDirty;
	private boolean editable;	// 編集可否(true:編集可、false:編集不可)
	private boolean deletable;	// 削除可否(true:削除可、false:削除不可)
	/**
	 * A row starts in edit mode until a caller sets another mode.
	 */
	private String displayMode = DISPLAY_MODE.edit.name();

	public enum DISPLAY_MODE {edit,view}

	/**
	 * Keyed by inner form item id; ListTypeData fills it with one entry per non-static inner item
	 * that is not a NullItem.
	 */
	private Map<Integer, AbstractFormItemData> dataMap = new HashMap<Integer, AbstractFormItemData>();
	private Exception validationException;

	// 必須入力エラーとなっている項目アイテムリスト
	private List<FormItem> mustInputErrors;

	public ListTypeItemDataRow(long memberId) {
		this.memberId = memberId;
	}

	public long getMemberId() {
		return memberId;
	}

	public void setMemberId(long memberId) {
		this.memberId = memberId;
	}

	public long getDatabaseId() {
		return databaseId;
	}

	public void setDatabaseId(long databaseId) {
		this.databaseId = databaseId;
	}

	public Map<Integer, AbstractFormItemData> getDataMap() {
		return dataMap;
	}

	public void setDataMap(Map<Integer, AbstractFormItemData> dataMap) {
		this.dataMap = dataMap;
	}

	public boolean isDirty() {
		return isDirty;
	}

	public void setDirty(boolean isDirty) {
		this.isDirty = isDirty;
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public boolean isDeletable() {
		return deletable;
	}

	public void setDeletable(boolean deletable) {
		this.deletable = deletable;
	}

	public String getDisplayMode() {
		return displayMode;
	}

	public void setDisplayMode(String displayMode) {
		this.displayMode = displayMode;
	}

	public Exception getValidationException() {
		return validationException;
	}

	public void setValidationException(Exception e) {
		validationException = e;
	}

	public List<FormItem> getMustInputErrors() {
		return mustInputErrors;
	}

	public void setMustInputErrors(List<FormItem> mustInputErrors) {
		this.mustInputErrors = mustInputErrors;
	}

	/**
	 * Inner values implementing CacheableFormItemData are cloned; any other value, the
	 * mustInputErrors list and the validation exception are shared with the source row by
	 * reference.
	 */
	public ListTypeItemDataRow cloneItemDataRow() {
		ListTypeItemDataRow row = new ListTypeItemDataRow(memberId);

		row.databaseId = databaseId;
		if (dataMap != null) {
			for (Map.Entry<Integer, AbstractFormItemData> entry : dataMap.entrySet()) {
				AbstractFormItemData data = entry.getValue();
				if (data instanceof CacheableFormItemData) {
					row.dataMap.put(entry.getKey(), (AbstractFormItemData) ((CacheableFormItemData) data).cloneData());
				} else {
					row.dataMap.put(entry.getKey(), entry.getValue());
				}
			}
		}

		row.deletable = deletable;
		row.displayMode = displayMode;
		row.editable = editable;
		row.isDirty = isDirty;
		row.memberId = memberId;
		row.mustInputErrors = mustInputErrors;
		row.validationException = validationException;

		return row;
	}

	/**
	 * Returns the block's items, in block order, whose id has an entry in the exception map,
	 * leaving out SubForm and ListType items and any item already in mustInputErrors; with no
	 * stored exception the list is empty.
	 */
	public List<FormItem> convertValidationException(ListTypeLayoutBlock block) {

		// The stored exception must be a SmartFormException or null; any other type fails this
		// cast.
		SmartFormException formException = (SmartFormException) this.getValidationException();

		List<FormItem> itemInputErrorsItemList = new ArrayList<FormItem>();
		if (formException != null) {
			Map<Integer, Throwable> exceptionMap = formException.getExceptionMap();

			Set<Integer> keySet = exceptionMap.keySet();

			for (FormItem item : block.getFormItems()) {
				if (keySet.contains(item.getId())) {

					if ("SubForm".equals(item.getTypeDescriptor())) {
						// SubFormの場合は対応しない
					}else if("ListType".equals(item.getTypeDescriptor())){
						// ListTypeの場合も対応しない
					}else{
						if (mustInputErrors == null || !mustInputErrors.contains(item)) {
							itemInputErrorsItemList.add(item);
						}
					}

				}

			}
		}

		return itemInputErrorsItemList;

	}

	/**
	 * Returns the DAO of this row's data for the item, or null when the row holds no data for that
	 * item id.
	 */
	public FormItemDataDAO getDataDAO(FormItem item) {
		Integer id = new Integer(item.getId());
		AbstractFormItemData data = getDataMap().get(id);
		if (data != null) {
			return data.getDAO();
		}
		return null;
	}
}
