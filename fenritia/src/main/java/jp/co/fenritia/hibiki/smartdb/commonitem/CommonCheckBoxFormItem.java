/*
 * Lets a checkbox form item act as a shared item, with the same split as the other shared items:
 * data key, inherit list, metadata and base properties go to a CommonFormItemDelegator. Its own
 * settings are the column count and an id-keyed map of Choice options. getProperties and
 * setPropertiesFromJSON carry these through JSON, turning the options into a JSON array with
 * toJSONArray and back with fromJSONArray. applyProperties copies them onto a plain CheckBoxItem,
 * either when inherited or when the target looks untouched.
 */
package jp.co.fenritia.hibiki.smartdb.commonitem;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.smartcab.impl.CheckBoxItem;
import jp.co.fenritia.insuite.smartcab.impl.Choice;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;

/**
 * 共通部品用チェックボックス項目
 */
public class CommonCheckBoxFormItem extends CheckBoxItem implements CommonFormItem {
	
	/**
	 * {@link CommonFormItemDelegator}
	 */
	private final CommonFormItemDelegator delegator;

	@Override
	public String getDataKey() {
		return this.delegator.getDataKey();
	}

	@Override
	public void setDataKey(String dataKey) {
		this.delegator.setDataKey(dataKey);
	}

	@Override
	public Date getLastUpdDate() {
		return this.delegator.getLastUpdDate();
	}

	@Override
	public Account getLastUpdAccount() {
		return this.delegator.getLastUpdAccount();
	}
	
	@Override
	public Date getRegDate() {
		return this.delegator.getRegDate();
	}
	
	@Override
	public Account getRegAccount() {
		return this.delegator.getRegAccount();
	}
	
	@Override
	public List<String> getInherit() {
		return this.delegator.getInherit();
	}
	
	private void setInherit(List<String> inherit) {
		this.delegator.setInherit(inherit);
	}
	
	/**
	 * コンストラクタ
	 */
	public CommonCheckBoxFormItem() {
		// Default inherit list; unlike the account item it includes "halign" and "options".
		ArrayList<String> inherit = Lists.newArrayList("handle", "title",
				"titleStyle", "titleDecorator", "description",
				"descriptionStyle", "descriptionDecorator", "bgColor",
				"halign", "mustInputFlag", "columns", "options");
		
		this.delegator = new CommonFormItemDelegator(this);
		this.delegator.setInherit(inherit);
	}
	
	/**
	 * プロパティを取得
	 * 
	 * @return プロパティ
	 */
	@Override
	public JSONObject getProperties() {
		JSONObject json = this.delegator.getProperties();

		// 項目の設定情報
		int columns = this.getColumns();
		// A column count of 0 is not written, so the key is missing from the JSON.
		if (columns != 0) {
			json.put("columns", columns);
		}

		// Options are written only when the map has entries.
		if (!this.getOptionMap().isEmpty()) {
			json.put("options", toJSONArray(this.getOptionMap()));
		}
		return json;
	}

	@Override
	public void setPropertiesFromJSON(JSONObject json, MergeMode mode) {

		List<String> mandatory;
		// Same choice of mandatory names as in the other shared items, except that the list is
		// read back from the delegator after setInherit stores it.
		if (json.has("mandatory")) {
			mandatory = Arrays.asList(StringUtils.split(json.getString("mandatory"), ','));
		} else if (json.has("inherit")) {
			this.setInherit(Arrays.asList(StringUtils.split(json.getString("inherit"), ',')));
			mandatory = this.getInherit();
		} else {
			mandatory = ImmutableList.of();
		}

		// The delegator merges shared properties before columns and options.
		this.delegator.setPropertiesFromJSON(json, mode);

		CommonItemUtils.mergeInt(this, "columns", json, mandatory, mode);
		CommonItemUtils.mergeOptionMap(this, "options", json, mandatory, mode);
	}

	@Override
	public void setProperties(CommonDataItem dataItem, MergeMode mode) {
		this.setDataKey(dataItem.getDataKey());
		// Recommend fills handle and title only when blank, All overwrites them, and other modes
		// leave them as they are.
		if (mode == MergeMode.Recommend) {
			if (StringUtils.isEmpty(this.getHandle())) {
				this.setHandle(dataItem.getDataKey());
			}
			if (StringUtils.isEmpty(this.getTitle())) {
				this.setTitle(dataItem.getName());
			}
		} else if (mode == MergeMode.All) {
			this.setHandle(dataItem.getDataKey());
			this.setTitle(dataItem.getName());
		}
		JSONObject json = dataItem.getProperties();
		// Without properties, only the key, handle and title are set.
		if (json == null) {
			return;
		}

		setPropertiesFromJSON(json, mode);
	}

	/**
	 * JSONから情報を設定
	 */
	@Override
	public void setProperties(JSONObject json) {
		// The "expression" key is read here, but getProperties never writes it. When "options" is
		// present it replaces the whole option map.
		if (json.has("expression")) {
			this.setExpression(json.getString("expression"));
		}
		// Choiceの配列
		if (json.has("options")) {
			this.setOptionMap(fromJSONArray(json.getJSONArray("options")));
		}

		// 項目の設定情報
		if (json.has("columns")) {
			this.setColumns(json.getInt("columns"));
		}
	}

	/**
	 * The LinkedHashMap keeps options in array order, keyed by id. A repeated id replaces the
	 * earlier Choice but keeps its first position. Every array element is cast to JSONObject.
	 */
	public static Map<Integer, Choice> fromJSONArray(JSONArray jsonArray) {
		Map<Integer, Choice> optionMap = Maps.newLinkedHashMap();
		for (Object obj : jsonArray.toArray()) {
			JSONObject json = (JSONObject) obj;
			Choice option = new Choice();
			if (json.has("id")) {
				option.setId(json.getInt("id"));
			}
			if (json.has("name")) {
				option.setName(json.getString("name"));
			}
			if (json.has("order")) {
				option.setOrder(json.getInt("order"));
			}
			if (json.has("defaultFlag")) {
				option.setDefaultFlag(json.getBoolean("defaultFlag"));
			}
			if (json.has("disabled")) {
				option.setDisabled(json.getBoolean("disabled"));
			}
			if (json.has("description")) {
				option.setDescription(json.getString("description"));
			}
			optionMap.put(option.getId(), option);
		}
		return optionMap;
	}
	/**
	 * Writes options in map order, always with id, name, order, defaultFlag and disabled, and
	 * description only when non-empty; fromJSONArray reads the same keys back.
	 */
	public static JSONArray toJSONArray(Map<Integer, Choice> optionMap) {
		JSONArray jsonArray = new JSONArray();
		for (Choice option : optionMap.values()) {
			JSONObject json = new JSONObject();
			json.put("id", option.getId());
			json.put("name", option.getName());
			json.put("order", option.getOrder());
			json.put("defaultFlag", option.isDefaultFlag());
			json.put("disabled", option.isDisabled());
			String description2 = option.getDescription();
			if (StringUtils.isNotEmpty(description2)) {
				json.put("description", description2);
			}
			jsonArray.put(json);
		}
		return jsonArray;
	}
	@Override
	public CommonCheckBoxFormItem asAbstractFormItem() {
		return this;
	}

	@Override
	public void applyProperties(AbstractFormItem abstractFormItem) {
		ActionErrorException ae = null;
		CheckBoxItem item = (CheckBoxItem) abstractFormItem;

		// 設定元の情報を表示項目に次ぐ
		item.setCommonItemId(this.getId());

		// 引き継ぐ項目名のリスト
		Collection<String> inherits = this.getInherit();
		// 共通項目のプロパティを設定
		this.delegator.applyProperties(abstractFormItem);
		// 項目の設定情報
		if (inherits.contains("columns") || item.getColumns() == 3) {
			item.setColumns(this.getColumns());
		}
		// An empty source map never clears the target's options, even when "options" is inherited.
		if (inherits.contains("options") || item.getOptionMap().isEmpty()) {
			Map<Integer, Choice> optionMap = this.getOptionMap();
			if (!optionMap.isEmpty()) {
				item.setOptionMap(optionMap);
			}
		}

		if (ae != null) {
			throw ae;
		}
	}

	/**
	 * フォームから情報を設定
	 */
	@Override
	public void setProperties(HttpFormParameters params) {
		super.setProperties(params, null, false);

		// Each value may hold several names, e.g. ["halign,columns", ""] gives [halign, columns];
		// with no parameter the inherit list becomes empty.
		String[] array = params.getParameterValues("inherit");
		if (array == null) {
			array = new String[0];
		}
		this.setInherit(Lists.newArrayList(Splitter.on(',').omitEmptyStrings().split(Joiner.on(',').join(array))));
	}

	@Override
	public boolean isCommonItem() {
		return true;
	}

	/**
	 * Unlike the account-list item, no superclass form setup is run here.
	 */
	@Override
	public void initSession(HttpFormParameters params) {
		// 初期化の必要なし
	}

	/**
	 * 最終更新日
	 * 
	 * @param lastUpdDate
	 *            最終更新日
	 */
	@Override
	public void setLastUpdDate(Date lastUpdDate) {
		// Metadata setters write to the delegator, which is also where the matching getters read
		// from.
		this.delegator.setLastUpdDate(lastUpdDate);
	}

	/**
	 * @param lastUpdAccountId
	 *            lastUpdAccountId
	 */
	@Override
	public void setLastUpdAccountId(int lastUpdAccountId) {
		this.delegator.setLastUpdAccountId(lastUpdAccountId);
	}

	/**
	 * 登録日付
	 * 
	 * @param regDate
	 *            登録日付
	 */
	@Override
	public void setRegDate(Date regDate) {
		this.delegator.setRegDate(regDate);
	}

	/**
	 * @param regAccountId
	 *            regAccountId
	 */
	@Override
	public void setRegAccountId(int regAccountId) {
		this.delegator.setRegAccountId(regAccountId);
	}
}
