/*
 * Lets an account-list form item act as a shared item. The shared bookkeeping (data key, inherit
 * list, registration and update metadata, base properties) goes to a CommonFormItemDelegator built
 * in the constructor, while the account-chooser settings stay on the AccountListItem superclass.
 * getProperties and setPropertiesFromJSON carry those settings through JSON under a MergeMode and
 * a list of mandatory names. applyProperties copies them onto a plain AccountListItem: a setting
 * is copied when its name is in the inherit list, or when the target still holds the value this
 * code treats as untouched.
 */
package jp.co.fenritia.hibiki.smartdb.commonitem;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.smartcab.impl.AccountListItem;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;

/**
 * 共通部品用アカウント項目
 */
public class CommonAccountListFormItem extends AccountListItem
		implements CommonFormItem {
	
	/**
	 * {@link CommonFormItemDelegator}
	 */
	private final CommonFormItemDelegator delegator;

	@Override
	public Date getLastUpdDate() {
		return delegator.getLastUpdDate();
	}

	@Override
	public Account getLastUpdAccount() {
		return delegator.getLastUpdAccount();
	}

	@Override
	public Account getRegAccount() {
		return delegator.getRegAccount();
	}

	@Override
	public Date getRegDate() {
		return delegator.getRegDate();
	}

	@Override
	public String getDataKey() {
		return delegator.getDataKey();
	}

	@Override
	public void setDataKey(String dataKey) {
		delegator.setDataKey(dataKey);
	}

	@Override
	public List<String> getInherit() {
		return delegator.getInherit();
	}
	
	private void setInherit(List<String> inherit) {
		delegator.setInherit(inherit);
	}

	/**
	 * コンストラクタ
	 */
	public CommonAccountListFormItem() {
		// Three columns is also the target value applyProperties treats as untouched, so a target
		// still at 3 takes this item's column count.
		this.setColumns(3);
		this.setMultiSelect(1);

		// Default inherit list; applyProperties copies each named setting unconditionally, and
		// getProperties writes the list back as a comma string.
		ArrayList<String> inherit = Lists.newArrayList("handle", "title",
				"titleStyle", "titleDecorator", "description",
				"descriptionStyle", "descriptionDecorator", "bgColor",
				"mustInputFlag", "defaultAccount", "columns", "selectType",
				"multiSelect", "displayType", "chooserType");

		// The final delegator is null until this line, so none of the delegating getters or
		// setters may run before it.
		this.delegator = new CommonFormItemDelegator(this);
		this.delegator.setInherit(inherit);
	}
	
	@Override
	public AbstractFormItem asAbstractFormItem() {
		return this;
	}

	@Override
	public JSONObject getProperties() {
		JSONObject json = this.delegator.getProperties();

		// 項目の設定情報
		int defaultAccount = this.getDefaultAccount();
		json.put("defaultAccount", defaultAccount);
		json.put("columns", this.getColumns());
		json.put("selectType", this.getSelectType());
		// The chooser-type array is stored as one comma string, e.g. ["1","2"] gives "1,2", which
		// mergeChooserType splits back on commas.
		json.put("chooserType", StringUtils.join(this.getChooserType(), ","));
		json.put("matchMode", this.getMatchMode());

		AccountList accounts = this.getDefaultAccounts();
		// The key is left out when there are no default accounts; otherwise it holds the
		// comma-joined account ids.
		if (accounts != null && !accounts.isEmpty()) {
			json.put("defaultAccounts", Joiner.on(',').join(accounts.getIdList()));
		}
		
		json.put("resultListWidth", this.getResultListWidth());
		json.put("resultListWidthType", this.getResultListWidthType());
		
		// 複数選択
		json.put("multiSelect", this.getMultiSelect());
		// 表示方法
		json.put("displayType", this.getDisplayType());
		
		// Written as a comma string so setPropertiesFromJSON can rebuild the inherit list from the
		// "inherit" key.
		if (this.getInherit() != null) {
			json.put("inherit", StringUtils.join(this.getInherit(), ','));
		}
		return json;
	}

	@Override
	public void setPropertiesFromJSON(JSONObject json, MergeMode mode) {
		List<String> mandatory;
		// An explicit "mandatory" wins. Otherwise "inherit" both replaces this item's inherit list
		// and serves as the mandatory list. With neither key, nothing is mandatory.
		// StringUtils.split merges adjacent commas, so "a,,b" gives [a, b].
		if (json.has("mandatory")) {
			mandatory = Arrays.asList(StringUtils.split(json.getString("mandatory"), ','));
		} else if (json.has("inherit")) {
			List<String> inherit = Arrays.asList(StringUtils.split(json.getString("inherit"), ','));
			this.setInherit(inherit);
			mandatory = inherit;
		} else {
			mandatory = ImmutableList.of();
		}

		// Shared properties are merged by the delegator before the account-specific ones below.
		this.delegator.setPropertiesFromJSON(json, mode);

		CommonItemUtils.mergeInt(this, "defaultAccount", json, mandatory, mode);
		CommonItemUtils.mergeInt(this, "columns", json, mandatory, mode);
		CommonItemUtils.mergeInt(this, "selectType", json, mandatory, mode);
		CommonItemUtils.mergeInt(this, "multiSelect", json, mandatory, mode);
		CommonItemUtils.mergeInt(this, "displayType", json, mandatory, mode);
		this.mergeChooserType(this, "chooserType", json, mandatory, mode);
		CommonItemUtils.mergeString(this, "matchMode", json, mandatory, mode);
		CommonItemUtils.mergeInt(this, "resultListWidth", json, mandatory, mode);
		// Keeps the string copy of the width in step with the merged int, e.g. 252 becomes "252".
		this.setStrResultListWidth(String.valueOf(this.getResultListWidth()));
		CommonItemUtils.mergeInt(this, "resultListWidthType", json, mandatory, mode);
		CommonItemUtils.mergeAccountList(this, "defaultAccounts", json, mandatory, mode);
	}
	
	/**
	 * When the key is present, it overwrites the chooser types if the name is mandatory, the mode
	 * is All, or the mode is Recommend and the current array is empty. When the key is absent, the
	 * array is cleared only if the name is mandatory. String.split keeps inner empty tokens, so
	 * "1,,2" gives ["1","","2"].
	 */
	private void mergeChooserType(CommonAccountListFormItem item, String name, JSONObject json, List<String> mandatory, MergeMode mode) {
		if (json.has(name)) {
			if (mandatory.contains(name) || mode == MergeMode.All || (mode == MergeMode.Recommend && item.getChooserType().length <= 0)) {
				item.setChooserType(json.optString(name).split(","));
			}
		} else {
			if (mandatory.contains(name)) {
				item.setChooserType(new String[0]);
			}
		}
	}
	
	/**
	 * フォームから情報を設定
	 */
	@Override
	public void setProperties(HttpFormParameters params) {
		// Form values go through the superclass with false as the flag; initSession makes the same
		// call with true.
		super.setProperties(params, null, false);
		
		HttpServletRequest request = params.getHttpServletRequest();
		// The default account is read from the "defaultValue" request attribute and applied only
		// when set, whereas defaultAccounts is assigned even when the attribute is null.
		Integer defaultAccount = (Integer)request.getAttribute("defaultValue");
		if (defaultAccount != null) {
			this.setDefaultAccount(defaultAccount);
		}

		AccountList defaultAccounts = (AccountList) request.getAttribute("defaultAccounts");
		this.setDefaultAccounts(defaultAccounts);
		
		// With no "inherit" parameter the inherit list becomes empty instead of keeping its
		// earlier contents.
		String[] array = params.getParameterValues("inherit");
		// Each parameter value may hold several comma-separated names. They are joined and split
		// again with empty tokens dropped, e.g. ["a,b", "", "c"] gives [a, b, c].
		this.setInherit(Lists.newArrayList(Splitter.on(',').omitEmptyStrings().split(Joiner.on(',').join(array == null ? new String[0] : array))));
	}

	@Override
	public void setProperties(CommonDataItem dataItem, MergeMode mode) {
		// Under Recommend, handle and title are filled only when blank; under All they are
		// overwritten; in any other mode they are left alone.
		this.setDataKey(dataItem.getDataKey());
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
		// Without properties, only the key, handle and title change, and the single-select
		// defaults below are not applied.
		if (json == null) {
			return;
		}
		if (dataItem instanceof AccountDataItem) {
			//既存データから引き継いだ場合、ユーザー一覧では単一選択・1カラムがデフォルト
			this.setMultiSelect(0);
			this.setColumns(1);
		}
		// The 0 and 1 set above are only starting values; the merge replaces them whenever it
		// accepts the JSON's multiSelect or columns.
		setPropertiesFromJSON(json, mode);
	}

	@Override
	public void applyProperties(AbstractFormItem abstractFormItem) {
		ActionErrorException ae = null;
		AccountListItem item = (AccountListItem) abstractFormItem;

		// 設定元の情報を表示項目に次ぐ
		item.setCommonItemId(this.getId());

		// 引き継ぐ項目名のリスト
		Collection<String> inherits = this.getInherit();
		// Shared properties go first, and then each setting below is copied either when inherited
		// or when the target still has its untouched value (defaultAccount 1, columns 3,
		// selectType 0, multiSelect 0, displayType 1). Example: a target with columns 3 takes this
		// item's columns even if "columns" is not inherited.
		this.delegator.applyProperties(abstractFormItem);
		// 項目の設定情報
		if (inherits.contains("defaultAccount") || item.getDefaultAccount() == 1) {
			item.setDefaultAccount(this.getDefaultAccount());
		}
		if (inherits.contains("columns") || item.getColumns() == 3) {
			item.setColumns(this.getColumns());
		}
		if (inherits.contains("selectType") || item.getSelectType() == 0){
			item.setSelectType(this.getSelectType());
		}

		// chooserType の引継ぎ指定で matchMode も引き継ぐ
		if (inherits.contains("chooserType") || "PREFIX".equals(item.getMatchMode())) {
			item.setMatchMode(this.getMatchMode());
		}
		
		// 結果一覧の幅がデフォルト値の場合も引き継ぐ
		if (inherits.contains("chooserType") || (item.getResultListWidthType() == AccountListItem.PIXEL && item.getResultListWidth() == 252)) {
			item.setResultListWidthType(this.getResultListWidthType());
			item.setResultListWidth(this.getResultListWidth());
			item.setStrResultListWidth(String.valueOf(item.getResultListWidth()));
		}
		
		// Inheriting "chooserType" also brings matchMode and the result-list width; otherwise
		// chooser types are copied only when the target's array is exactly ["1"].
		if (inherits.contains("chooserType") || (item.getChooserType().length == 1 && item.getChooserType()[0].equals("1"))) {
			item.setChooserType(this.getChooserType());
		}
		
		if (inherits.contains("multiSelect") || item.getMultiSelect() == 0) {
			item.setMultiSelect(this.getMultiSelect());
		}
		
		if (inherits.contains("displayType") || item.getDisplayType() == 1) {
			item.setDisplayType(this.getDisplayType());
		}
		
		// Default accounts follow the "defaultAccount" inherit name, and are also copied when the
		// target has none.
		if (inherits.contains("defaultAccount") || item.getDefaultAccounts() == null || item.getDefaultAccounts().isEmpty()) {
			item.setDefaultAccounts(this.getDefaultAccounts());
		}

		if (ae != null) {
			throw ae;
		}
	}

	/**
	 * JSONに含まれる項目のみ情報を設定
	 */
	@Override
	public void setProperties(JSONObject json) {
		// Only keys present in the JSON are applied, with no mode or mandatory list;
		// resultListWidth and inherit are not read here.
		if (json.has("defaultAccount")) {
			this.setDefaultAccount(json.getInt("defaultAccount"));
		}
		if (json.has("columns")) {
			this.setColumns(json.getInt("columns"));
		}
		if (json.has("selectType")) {
			this.setSelectType(json.getInt("selectType"));
		}
		if (json.has("chooserType")) {
			this.setChooserType(json.getString("chooserType").split(","));
		}
		
		if (json.has("matchMode")) {
			this.setMatchMode(json.getString("matchMode"));
		}
		
		// 複数選択
		if (json.has("multiSelect")) {
			this.setMultiSelect(json.getInt("multiSelect"));
		}
		
		// 表示方法
		if (json.has("displayType")) {
			this.setDisplayType(json.getInt("displayType"));
		}
		
		// 特定ユーザーを表示
		if (json.has("defaultAccounts")) {
			// The defaultAccounts value is passed on as the raw comma string written by
			// getProperties.
			this.setDefaultAccounts(json.getString("defaultAccounts"));
		}
	}

	@Override
	public boolean isCommonItem() {
		return true;
	}

	@Override
	public void initSession(HttpFormParameters params) {
		// The same superclass call as setProperties(HttpFormParameters), but with true as the flag
		// and without the request attributes or inherit list.
		super.setProperties(params, null, true);
	}

	/**
	 * 最終更新日
	 * 
	 * @param lastUpdDate
	 *            最終更新日
	 */
	@Override
	public void setLastUpdDate(Date lastUpdDate) {
		// The metadata setters write to the delegator, which is also where the matching getters
		// read from.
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
