/*
 * Serializable settings for a required-input check: a filter condition used as the entry point of
 * the check, the ids of form items that must be filled, and a button name. The id list also has a
 * comma-separated form, set by setItemIdsStr and read back by getItemIdsStr.
 */
package jp.co.fenritia.hibiki.workflow.smartdb;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

import jp.co.fenritia.insuite.brd.binder.FilterCondition;

import org.apache.commons.lang.StringUtils;

/** 必須項目が入力されているか、チェックを行う検査条件。 */
public class MustInputCheckSetting implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * 具体的な検査処理の入口になる条件。
	 */
	private FilterCondition filterCondition = new FilterCondition();

	/**
	 * 必須項目か否かを判定するフォーム部品IDの一覧。
	 * 
	 */
	private List<Integer> itemIds = Lists.newArrayList();

	public String getButtonName() {
		return buttonName;
	}

	public void setButtonName(String buttonName) {
		this.buttonName = buttonName;
	}

	public FilterCondition getFilterCondition() {
		return filterCondition;
	}

	public void setFilterCondition(FilterCondition filterCondition) {
		this.filterCondition = filterCondition;
	}

	public List<Integer> getItemIds() {
		return itemIds;
	}

	public void setItemIds(List<Integer> itemIds) {
		this.itemIds = itemIds;
	}
	
	public void setFilterOperator(int operator) {
		filterCondition.setFilterOperator(operator);
	}
	public void setFilterIdsStr(String filterIdsStr) {
		// trimToEmpty turns null into "" before it reaches the filter condition.
		filterCondition.setFilterIdList(StringUtils.trimToEmpty(filterIdsStr));
	}

	/**
	 * Clears the existing list in place before parsing, so a null or empty string leaves no ids.
	 * The whole string is trimmed and empty entries are skipped: " 3,,5 " gives [3, 5], and
	 * getItemIdsStr turns that back into "3,5".
	 */
	public void setItemIdsStr(String itemIdsStr) {

		itemIds.clear();
		if (StringUtils.isEmpty(itemIdsStr)) {
			return;
		}

		for (String itemId : itemIdsStr.trim().split(",")) {
			if (!StringUtils.isEmpty(itemId)) {
				itemIds.add(Integer.parseInt(itemId));
			}
		}
	}

	public String getItemIdsStr() {
		return Joiner.on(",").join(itemIds);
	}

	private String buttonName;
}
