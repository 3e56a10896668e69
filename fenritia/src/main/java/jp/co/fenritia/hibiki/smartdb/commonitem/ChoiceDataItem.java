/*
 * Data item for a list of choices stored as an "options" JSON array. parseProperties turns indexed
 * form rows into option objects sorted by order and pads them with blank rows that get fresh IDs.
 * isValid checks IDs, duplicates and that at least one option is selectable.
 * getNormalizedProperties drops the blank rows and the working "decided" flag. init seeds a new
 * item with three blank options, IDs 10 to 12.
 */
package jp.co.fenritia.hibiki.smartdb.commonitem;

import com.google.common.collect.HashMultiset;
import com.google.common.collect.Lists;
import com.google.common.collect.Multiset;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;

import java.util.Comparator;
import java.util.List;
import java.util.Set;

import jp.co.fenritia.insuite.smartcab.HttpFormParameters;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

public class ChoiceDataItem extends AbstractCommonDataItem {
	
	@Override
	public JSONObject parseProperties(HttpFormParameters params) {
		JSONObject json = super.parseProperties(params);
		String defaultFlag = params.getParameter("defaultFlag");
		List<JSONObject> optionList = Lists.newArrayList();
		Multiset<Integer> multiset = HashMultiset.create();
		int maxId = 0;
		// The first pass only gathers IDs of named rows, to find the highest ID and count repeats.
		// Rows are read from index 0 up to the first missing id_ parameter, and rows with a blank
		// name are skipped in both passes.
		for (int i = 0;; i++) {
			String strId = StringUtils.strip(params.getParameter("id_" + i));
			if (strId == null) {
				break;
			}
			String name = StringUtils.stripToNull(params.getParameter("name_" + i));
			if (name == null) {
				continue;
			}
			if (!StringUtils.isEmpty(strId)) {
				int id = Integer.parseInt(strId);
				multiset.add(id);
				if (maxId < id)
					maxId = id;
			}
		}
		// IDが一つもない場合、新しいIDは10から採番する
		if (maxId == 0 && multiset.isEmpty())
			maxId = 9;
		// The second pass builds one option per named row. An empty ID leaves "id" absent.
		for (int i = 0;; i++) {
			JSONObject option = new JSONObject();
			String strId = StringUtils.strip(params.getParameter("id_" + i));
			if (strId == null) {
				break;
			}
			String name = StringUtils.stripToNull(params.getParameter("name_" + i));
			if (name == null) {
				continue;
			}
			String disabled = params.getParameter("disabled_" + i);
			if (!StringUtils.isEmpty(strId)) {
				option.put("id", Integer.parseInt(strId));
			}
			option.put("name", name);
			option.put("order", params.getIntParameter("order_" + i).intValue());
			// defaultFlag holds a row index, so only the row at that index is marked, and a
			// non-numeric value marks none.
			option.put("defaultFlag", NumberUtils.isDigits(defaultFlag) && Integer.parseInt(defaultFlag) == i);
			option.put("disabled", Boolean.parseBoolean(StringUtils.stripToNull(disabled)));
			if (!StringUtils.isEmpty(strId)) {
				// decided is true only when the ID occurs once, e.g. IDs 10, 11, 11 give true,
				// false, false.
				option.put("decided", multiset.count(Integer.parseInt(strId)) == 1);
			} else {
				option.put("decided", false);
			}
			optionList.add(option);
		}
		List<JSONObject> orderedList = Ordering.from(new Comparator<JSONObject>() {
			public int compare(JSONObject o1, JSONObject o2) {
				return o1.getInt("order") - o2.getInt("order");
			}
		}).sortedCopy(optionList);
		// 空の選択肢を最低1つ、合計3つになるまで追加する
		int count = optionList.size();
		do {
			int nextId = maxId + 1;
			JSONObject option = new JSONObject();
			option.put("id", nextId);
			option.put("defaultFlag", false);
			orderedList.add(option);
			count++;
			maxId++;
		} while (count < 3);
		JSONArray options = new JSONArray();
		for (JSONObject option : orderedList) {
			options.put(option);
		}
		json.put("options", options);
		return json;
	}

	public String getDataType() {
		return DataType.Choice.name();
	}

	/**
	 * Only named options are checked, and each must have a numeric ID from 1 to 9999. Errors go
	 * into messages instead of stopping early. The check also fails when no named option has a
	 * numeric ID, when all of those are disabled, or when an ID repeats.
	 */
	public boolean isValid(ActionMessages messages) {
		JSONArray options = getProperties().getJSONArray("options");
		boolean valid = true;
		boolean noRepeat = true;
		Set<Integer> ids = Sets.newHashSet();
		int validIdCount = 0;
		for (int i = 0; i < options.length(); i++) {
			JSONObject option = (JSONObject) options.get(i);
			if (!option.has("name"))
				continue;
			String name = option.getString("name");
			// 選択肢の名前が入ってなかったら飛ばす
			if (StringUtils.isEmpty(name))
				continue;
			// 以降は選択肢の名前が入ってる前提
			if (option.has("id")) {
				String strid = option.getString("id");
				// isDigits rejects signs, so a negative ID takes the non-numeric branch and gets
				// the same range message.
				if (NumberUtils.isDigits(strid)) {
					int id = Integer.parseInt(strid);
					if (0 >= id || 9999 < id) {
						messages.add("ChoiceDataItem",
							new ActionMessage("smartcab.error.item.Choice.invalidId", 1, 9999));
						valid = false;
					}
					// 重複チェック
					noRepeat &= ids.add(id);
					if (!option.getBoolean("disabled"))
						validIdCount++;
				} else {
					messages.add("ChoiceDataItem", new ActionMessage(
						"smartcab.error.item.Choice.invalidId", 1, 9999));
					valid = false;
				}
			} else {
				messages.add("ChoiceDataItem", new ActionMessage("smartcab.error.item.Choice.emptyId"));
				valid = false;
			}
		}
		if (ids.size() == 0) {
			valid = false;
			messages.add("ChoiceDataItem", new ActionMessage("smartcab.error.item.all.noOptions"));
		}
		if (validIdCount == 0) {
			valid = false;
			messages.add("ChoiceDataItem", new ActionMessage(
				"smartcab.error.item.all.noSelectableOptions"));
		}
		if (!noRepeat) {
			messages.add("ChoiceDataItem", new ActionMessage("smartcab.error.item.Choice.duplicateId"));
			valid = false;
		}
		return valid;
	}

	public void init() {
		JSONObject props = getProperties();
		if (props == null) {
			props = new JSONObject();
			this.setProperties(props);
		}
		// 新規作成時は、初めから選択肢の設定領域を用意する
		// mandatoryは選択肢リストで、これは自動的にセットされるように
		JSONArray options = new JSONArray();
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
	 * The base returns the stored object, so this edits the item's own properties in place.
	 * Options without a name (the blank padding) are dropped, and decided is removed from the
	 * rest.
	 */
	public JSONObject getNormalizedProperties() {
		JSONObject properties = super.getNormalizedProperties();
		JSONArray cleanOptions = new JSONArray();
		JSONArray options = properties.getJSONArray("options");
		for (int index=0; index<options.length(); index++) {
			JSONObject option = options.getJSONObject(index);
			if (!option.has("name"))
				continue;
			if (option.has("decided"))
				option.remove("decided");
			cleanOptions.put(option);
		}
		properties.put("options", cleanOptions);
		return properties;
	}
}
