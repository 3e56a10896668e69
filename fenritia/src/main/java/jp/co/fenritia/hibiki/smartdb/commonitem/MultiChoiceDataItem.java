/*
 * Builds, validates and cleans the option list of a multiple-choice data item. parseProperties
 * reads numbered form rows (id_i, name_i, order_i, disabled_i) from index 0, keeps rows that have
 * a name, sorts them by order and pads the list with blank options that get fresh ids. isValid
 * checks the named options' ids and that one can be selected. getNormalizedProperties drops
 * unnamed options and the decided flag.
 */
package jp.co.fenritia.hibiki.smartdb.commonitem;

import com.google.common.collect.HashMultiset;
import com.google.common.collect.Lists;
import com.google.common.collect.Multiset;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import jp.co.fenritia.insuite.smartcab.HttpFormParameters;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

public class MultiChoiceDataItem extends AbstractCommonDataItem {
	@Override
	public JSONObject parseProperties(HttpFormParameters params) {
		JSONObject json = super.parseProperties(params);

		// デフォルトフラグ
		String[] defaultFlagStrArray = params.getParameterValues("defaultFlag");
		// defaultFlag values are row indexes, not option ids; they are later matched against i.
		Set<Integer> defaultFlags = Sets.newHashSet();
		if (defaultFlagStrArray != null && defaultFlagStrArray.length > 0) {
			for (String s : defaultFlagStrArray) {
				defaultFlags.add(Integer.valueOf(s));
			}
		}

		List<JSONObject> optionList = Lists.newArrayList();

		Multiset<Integer> multiset = HashMultiset.create();
		int maxId = 0;

		// 既存の選択肢IDを集計
		for (int i = 0;; i++) {
			// This first pass only counts ids of named rows, to find duplicates and the highest
			// id. Both passes end at the first index with no id parameter, so rows must be
			// numbered without gaps.
			String strId = StringUtils.strip(params.getParameter("id_" + i));
			if (strId == null) {
				break;
			}
			String name = StringUtils.stripToNull(params.getParameter("name_" + i));
			if (name != null && !StringUtils.isEmpty(strId)) {
				int id = Integer.parseInt(strId);
				multiset.add(id);
				if (maxId < id) {
					maxId = id;
				}
			}
		}
		// 選択肢が1つも存在しない場合は初期値を生成
		if (maxId == 0 && multiset.isEmpty()) {
			// With no existing ids, new ids start at 10, the same as the three ids init creates.
			maxId = 9;
		}

		// JSONの構築
		for (int i = 0;; i++) {
			JSONObject option = new JSONObject();
			String strId = StringUtils.strip(params.getParameter("id_" + i));
			if (strId == null) {
				break;
			}
			String name = StringUtils.stripToNull(params.getParameter("name_" + i));
			if (name != null) {
				String disabled = params.getParameter("disabled_" + i);
				if (!StringUtils.isEmpty(strId)) {
					// A named row with a blank id keeps no id here, and isValid then reports it as
					// an empty id.
					option.put("id", Integer.parseInt(strId));
				}
				option.put("name", name);
				option.put("order", params.getIntParameter("order_" + i).intValue());
				option.put("defaultFlag", defaultFlags.contains(i));
				option.put("disabled", Boolean.parseBoolean(StringUtils.stripToNull(disabled)));
				if (!StringUtils.isEmpty(strId)) {
					// decided is true only for an id that occurs exactly once among named rows, so
					// both copies of a duplicate get false.
					option.put("decided", multiset.count(Integer.parseInt(strId)) == 1);
				} else {
					option.put("decided", false);
				}
				optionList.add(option);
			}
		}

		// 選択肢のソート
		List<JSONObject> orderedList = Ordering.from(new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject o1, JSONObject o2) {
				return o1.getInt("order") - o2.getInt("order");
			}
		}).sortedCopy(optionList);

		// 空の選択肢を追加する(合計が3つに満たない場合は3つになるまで追加)
		int count = optionList.size();
		// Always appends at least one blank option after the sorted ones, and keeps going until
		// the total reaches 3. For example, one named row gets two blanks with ids maxId+1 and
		// maxId+2, and five rows get one.
		do {
			JSONObject option = new JSONObject();
			int id = ++maxId;
			option.put("id", id);
			option.put("defaultFlag", false);
			orderedList.add(option);
			count++;
		} while (count < 3);

		// 選択肢一覧をJSONに設定
		JSONArray options = new JSONArray();
		Iterator<JSONObject> iter = orderedList.iterator();
		while (iter.hasNext()) {
			options.put(iter.next());
		}
		json.put("options", options);
		return json;
	}

	@Override
	public String getDataType() {
		return CommonDataItem.DataType.MultiChoice.name();
	}

	@Override
	public boolean isValid(ActionMessages messages) {
		JSONArray options = getProperties().getJSONArray("options");
		boolean valid = true;
		boolean noRepeat = true;
		Set<Integer> ids = Sets.newHashSet();
		int validIdCount = 0;
		// Only options with a non-empty name are checked, so the blank padding options are
		// ignored.
		for (int i = 0; i < options.length(); i++) {
			JSONObject option = (JSONObject) options.get(i);
			if (option.has("name")) {
				String name = option.getString("name");
				if (!StringUtils.isEmpty(name)) {
					if (option.has("id")) {
						String strid = option.getString("id");
						if (NumberUtils.isDigits(strid)) {
							int id = Integer.parseInt(strid);
							// Ids must be digits from 1 to 9999; an out-of-range id still counts
							// toward duplicates and the selectable total.
							if (id <= 0 || id > 9999) {
								messages.add("MultiChoiceDataItem", new ActionMessage("smartcab.error.item.Choice.invalidId", 1, 9999));
								valid = false;
							}
							noRepeat &= ids.add(id);
							// Only enabled options count as selectable.
							if (!option.getBoolean("disabled")) {
								validIdCount++;
							}
						} else {
							messages.add("MultiChoiceDataItem", new ActionMessage("smartcab.error.item.Choice.invalidId", 1, 9999));
							valid = false;
						}
					} else {
						messages.add("MultiChoiceDataItem", new ActionMessage("smartcab.error.item.Choice.emptyId"));
						valid = false;
					}
				}
			}
		}
		// At least one named option with a numeric id and at least one enabled one are required;
		// every error is collected rather than stopping at the first.
		if (ids.size() == 0) {
			valid = false;
			messages.add("MultiChoiceDataItem", new ActionMessage("smartcab.error.item.all.noOptions"));
		}
		if (validIdCount == 0) {
			valid = false;
			messages.add("MultiChoiceDataItem", new ActionMessage("smartcab.error.item.all.noSelectableOptions"));
		}

		if (!noRepeat) {
			messages.add("MultiChoiceDataItem", new ActionMessage("smartcab.error.item.Choice.duplicateId"));
			valid = false;
		}
		return valid;
	}

	@Override
	public void init() {
		JSONObject props = getProperties();
		if (props == null) {
			props = new JSONObject();
			setProperties(props);
		}
		JSONArray options = new JSONArray();
		// Three blank options with ids 10 to 12 give the editor its starting rows, and options is
		// marked mandatory.
		for (int id = 10; id < 13; id++) {
			JSONObject option = new JSONObject();
			option.put("id", id);
			option.put("defaultFlag", false);
			options.put(option);
		}
		props.put("options", options);
		props.put("mandatory", "options");
	}

	/**
	 * 正規化されたプロパティを取得する。
	 * 具体的には:
	 * <ul>
	 * <li>"decided"プロパティを削除する</li>
	 * <li>"name"が設定されていないオプションを削除する</li>
	 * </ul>
	 * @return 正規化されたプロパティ
	 */
	@Override
	public JSONObject getNormalizedProperties() {
		JSONObject properties = super.getNormalizedProperties();
		JSONArray cleanOptions = new JSONArray();
		JSONArray options = properties.getJSONArray("options");
		for (int i = 0; i < options.length(); i++) {
			JSONObject option = options.getJSONObject(i);
			if (option.has("name")) {
				if (option.has("decided")) {
					option.remove("decided");
				}
				cleanOptions.put(option);
			}
		}
		properties.put("options", cleanOptions);
		return properties;
	}
}
