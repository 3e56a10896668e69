/*
 * Holds an interface's lists of referable item IDs, searchable item IDs and filter item IDs, plus
 * a filter operator, and converts them to and from JSON. toJSON writes only the fields that are
 * non-null. fromJSON sets only the keys that are present. After a round trip, an absent field is
 * still null rather than an empty array. InterfaceItemWrapper reads referItems and searchItems
 * from here to decide whether an item can be used as a result or as a search condition.
 */
package jp.co.fenritia.hibiki.smartdb.master;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * インタフェースの詳細。
 */
public class InterfaceDetails {

	/**
	 * 参照可能なアイテムIDの配列。
	 */
	private Integer[] referItems;

	/**
	 * 検索可能なアイテムIDの配列。
	 */
	private Integer[] searchItems;

	/**
	 * フィルター。複数のアイテム選択時の範囲指定ダイアログに表示する検索条件
	 */
	private Integer[] filters;

	/**
	 * フィルター演算子。
	 */
	private String filterOperator;

	/**
	 * フィルターを取得する。
	 *
	 * @return フィルター
	 */
	public Integer[] getFilters() {
		return filters;
	}

	/**
	 * フィルターを設定する。
	 *
	 * @param filters
	 *            フィルター
	 */
	public void setFilters(Integer[] filters) {
		this.filters = filters;
	}

	/**
	 * フィルター演算子を取得する。
	 *
	 * @return フィルター演算子
	 */
	public String getFilterOperator() {
		return filterOperator;
	}

	/**
	 * フィルター演算子を設定する。
	 *
	 * @param filterOperator
	 *            フィルター演算子
	 */
	public void setFilterOperator(String filterOperator) {
		this.filterOperator = filterOperator;
	}

	/**
	 * 参照可能なアイテムIDの配列を取得する。
	 *
	 * @return 参照可能なアイテムIDの配列
	 */
	public Integer[] getReferItems() {
		return referItems;
	}

	/**
	 * 参照可能なアイテムIDの配列を設定する。
	 *
	 * @param referItems
	 *            参照可能なアイテムIDの配列
	 */
	public void setReferItems(Integer[] referItems) {
		this.referItems = referItems;
	}

	/**
	 * 検索可能なアイテムIDの配列を取得する。
	 *
	 * @return 検索可能なアイテムIDの配列
	 */
	public Integer[] getSearchItems() {
		return searchItems;
	}

	/**
	 * 検索可能なアイテムIDの配列を設定する。
	 *
	 * @param searchItems
	 *            検索可能なアイテムIDの配列
	 */
	public void setSearchItems(Integer[] searchItems) {
		this.searchItems = searchItems;
	}

	/**
	 * JSONへの変換を行う。
	 *
	 * @return 変換されたJSONオブジェクト
	 */
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		if (referItems != null) {
			// A null field leaves its key out of the object entirely, so a reader must treat a
			// missing key as unset rather than as an empty list.
			json.put("referItems", JSONArray.fromArray(referItems));
		}
		if (searchItems != null) {
			json.put("searchItems", JSONArray.fromArray(searchItems));
		}
		if (filters != null) {
			json.put("filters", JSONArray.fromArray(filters));
		}
		if (filterOperator != null) {
			json.put("filterOperator", filterOperator);
		}
		return json;
	}

	/**
	 * JSONからの変換を行う。
	 *
	 * @param json
	 *            エンティティに変換する対象のJSONオブジェクト
	 *
	 * @return 変換されたエンティティ
	 */
	public static InterfaceDetails fromJSON(JSONObject json) {
		InterfaceDetails detail = new InterfaceDetails();
		if (json.has("referItems")) {
			detail.setReferItems(toIntegerArray(json.getJSONArray("referItems")));
		}
		if (json.has("searchItems")) {
			detail.setSearchItems(toIntegerArray(json.getJSONArray("searchItems")));
		}
		if (json.has("filters")) {
			detail.setFilters(toIntegerArray(json.getJSONArray("filters")));
		}
		if (json.has("filterOperator")) {
			detail.setFilterOperator(json.getString("filterOperator"));
		}
		return detail;
	}

	/**
	 * JSONからInteger配列への変換を行う。
	 *
	 * @param json
	 *            変換元のJSON配列
	 *
	 * @return 変換されたInteger配列
	 */
	private static Integer[] toIntegerArray(JSONArray json) {
		// Each element goes through its string form, so both the number 12 and the string "12"
		// become Integer 12. Any element whose text is not a plain integer makes Integer.valueOf
		// throw NumberFormatException, and the whole fromJSON call fails.
		Integer[] result = new Integer[json.length()];
		for (int i = 0; i < json.length(); i++) {
			result[i] = Integer.valueOf(json.get(i).toString());
		}
		return result;
	}
}
