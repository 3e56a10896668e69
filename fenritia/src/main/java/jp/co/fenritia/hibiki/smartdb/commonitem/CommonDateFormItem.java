/*
 * Provides a date form item that can also act as a shared common item, keeping its key,
 * timestamps, accounts and inherit list in a CommonFormItemDelegator. getProperties adds the date
 * settings to the delegator's JSON, and setPropertiesFromJSON reads them back, filtered by a
 * mandatory list and a MergeMode. applyProperties copies settings onto a concrete DateItem when a
 * property is listed in the inherit list or the target still holds its default value. The
 * constructor starts the inherit list with sixteen property names, and it can be replaced from
 * JSON or from request parameters.
 */
package jp.co.fenritia.hibiki.smartdb.commonitem;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.smartcab.impl.DateItem;
import jp.co.fenritia.insuite.system.utils.DateSelector;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;

public class CommonDateFormItem extends DateItem implements CommonFormItem {
	/**
	 * 委譲オブジェクト
	 */
	private final CommonFormItemDelegator delegator;

	@Override
	public String getDataKey(){
		return delegator.getDataKey();
	}

	@Override
	public void setDataKey(String dataKey){
		delegator.setDataKey(dataKey);
	}

	@Override
	public Date getLastUpdDate() {
		return delegator.getLastUpdDate();
	}

	@Override
	public void setLastUpdDate(Date lastUpdDate) {
		delegator.setLastUpdDate(lastUpdDate);
	}

	@Override
	public Account getLastUpdAccount() {
		return delegator.getLastUpdAccount();
	}

	@Override
	public Date getRegDate() {
		return delegator.getRegDate();
	}

	@Override
	public void setRegDate(Date regDate) {
		delegator.setRegDate(regDate);
	}

	@Override
	public Account getRegAccount() {
		return delegator.getRegAccount();
	}

	@Override
	public List<String> getInherit() {
		return delegator.getInherit();
	}

	/**
	 * Private, so the inherit list is replaced only by the constructor and the JSON and request
	 * parsing paths.
	 */
	private void setInherit(List<String> inherit) {
		delegator.setInherit(inherit);
	}

	public CommonDateFormItem(){
		List<String> inherit = Lists.newArrayList(
				"handle", "title", "titleStyle", "titleDecorator",
				"description", "descriptionStyle", "descriptionDecorator"
				, "bgColor", "halign", "mustInputFlag"
				, "displayMode", "minYear", "maxYear"
				, "defaultType", "displayFormat", "minuteUnit"
		);

		// The delegator receives this instance, and the inherit list is set only after the
		// delegator exists.
		delegator = new CommonFormItemDelegator(this);
		delegator.setInherit(inherit);
	}

	@Override
	public AbstractFormItem asAbstractFormItem() {
		return (AbstractFormItem)this;
	}

	// ============================================================
	//
	// item properties
	//
	// ============================================================
	@Override
	public JSONObject getProperties(){
		// The delegator supplies the shared properties, and the date-specific ones are added to
		// that same object.
		JSONObject json = delegator.getProperties();

		int displayMode = getDisplayMode();
		json.put("displayMode", displayMode);

		int minuteUnit = getMinuteUnit();
		json.put("minuteUnit", minuteUnit);

		// minYear and maxYear are written only when set, so a null bound is absent from the JSON.
		if (getMinYear() != null) {
			json.put("minYear", getMinYear());
		}

		if (getMaxYear() != null) {
			json.put("maxYear", getMaxYear());
		}

		int defaultType = getDefaultType();
		json.put("defaultType", defaultType);

		// Only defaultType 2 writes the five default date parts; any other type writes none.
		if ( defaultType == 2) {
			json.put("defaultYear", getDefaultYear());
			json.put("defaultMonth", getDefaultMonth());
			json.put("defaultDay", getDefaultDay());
			json.put("defaultHour", getDefaultHour());
			json.put("defaultMinutes", getDefaultMinutes());
		}

		json.put("displayFormat", getDisplayFormat().getFormat());

		return json;
	}

	@Override
	public void setPropertiesFromJSON(JSONObject json, MergeMode mode){
		List<String> mandatory;
		// An explicit "mandatory" list wins; otherwise an "inherit" list both replaces this item's
		// inherit list and acts as the mandatory list. For example, "displayMode,minYear" yields
		// two names. With neither key present, the list is empty.
		if(json.has("mandatory")){
			// 必須項目取得
			mandatory = Arrays.asList(StringUtils.split(json.getString("mandatory"), ','));
		}
		else if(json.has("inherit")){
			setInherit(Arrays.asList(StringUtils.split(json.getString("inherit"), ',')));
			mandatory = getInherit();
		}
		else{
			mandatory = ImmutableList.of();
		}

		// Shared properties are merged by the delegator before the date-specific ones below.
		delegator.setPropertiesFromJSON(json, mode);

		CommonItemUtils.mergeInt(this, "displayMode", json, mandatory, mode);
		CommonItemUtils.mergeInt(this, "minuteUnit", json, mandatory, mode);
		CommonItemUtils.mergeString(this, "minYear", json, mandatory, mode);
		CommonItemUtils.mergeString(this, "maxYear", json, mandatory, mode);

		// 日付デフォルト項目を設定
		if(json.has("defaultType")	// defaultType がある場合のみ
			&& (mandatory.contains("defaultType") || mode == MergeMode.All)){
			// The default type is taken only when the key is present and it is either mandatory or
			// the mode is All.
			setDefaultType(json.getInt("defaultType"));

			// A custom default reads all five parts with getInt, so the JSON is expected to carry
			// each of them.
			if (getDefaultType() == DateItem.DEFAULT_CUSTOM) {
				setDefaultYear(json.getInt("defaultYear"));
				setDefaultMonth(json.getInt("defaultMonth"));
				setDefaultDay(json.getInt("defaultDay"));
				setDefaultHour(json.getInt("defaultHour"));
				setDefaultMinutes(json.getInt("defaultMinutes"));

				// The string fields mirror the numeric ones; for example, defaultMonth 7 sets
				// strMonth to "7".
				setStrYear("" + getDefaultYear());
				setStrMonth("" + getDefaultMonth());
				setStrDay("" + getDefaultDay());
				setStrHour("" + getDefaultHour());
				setStrMinutes("" + getDefaultMinutes());
			}
		}

		CommonItemUtils.mergeString(this, "displayFormat", json, mandatory, mode);
	}

	@Override
	public void setProperties(HttpFormParameters params) {
		super.setProperties(params, null, false);
		String[] array = params.getParameterValues("inherit");
		// Each "inherit" value may itself be a comma list, so they are joined and split again with
		// empty entries dropped. For example, ["title,handle", "", "minYear"] becomes [title,
		// handle, minYear]; no parameter gives an empty list.
		setInherit(Lists.newArrayList(Splitter.on(',').omitEmptyStrings().split(Joiner.on(',').join(array == null ? new String[0] : array))));
	}

	@Override
	public void setProperties(CommonDataItem dataItem, MergeMode mode) {
		// The key is always copied, whatever the mode.
		setDataKey(dataItem.getDataKey());

		// Recommend fills handle and title only when they are empty, All always overwrites them,
		// and any other mode leaves them as they are.
		if(mode == MergeMode.Recommend){
			if(StringUtils.isEmpty(getHandle())){
				setHandle(dataItem.getDataKey());	// dataKey を設定
			}
			if(StringUtils.isEmpty(getTitle())){
				setTitle(dataItem.getName());
			}
		}
		else if(mode == MergeMode.All){
			setHandle(dataItem.getDataKey());
			setTitle(dataItem.getName());
		}

		JSONObject json = dataItem.getProperties();
		// An item with no properties stops after key, handle and title.
		if(json == null){
			return;
		}
		setPropertiesFromJSON(json, mode);
	}

	/**
	 * 共通項目の設定を画面部品に適用する
	 */
	@Override
	public void applyProperties(AbstractFormItem abstractFormItem) {
		ActionErrorException ae = null;

		DateItem item = (DateItem) abstractFormItem;
		// Links the target to this common item through its id.
		item.setCommonItemId(getId());	// 共通項目 ID を設定
		Collection<String> inherits = getInherit();
		// Shared properties are applied first, and the date rules below follow.
		delegator.applyProperties(abstractFormItem);

		// Each property is copied when it is inherited or when the target still holds its default;
		// here MODE_YMD counts as unset.
		if(inherits.contains("displayMode") || item.getDisplayMode() == DateItem.MODE_YMD) {
			item.setDisplayMode( this.getDisplayMode() );
		}

		// A minute unit of 1 is treated as unset.
		if(inherits.contains("minuteUnit") || item.getMinuteUnit() == 1) {
			item.setMinuteUnit( this.getMinuteUnit() );
		}

		// 入力可能年の初期値判定
		String defaultMinYear = "";
		String defaultMaxYear = "";
		// The target's year bounds count as untouched when they equal the first and last
		// DateSelector year choices; with no choices, both comparison strings stay empty.
		List<Integer> yearChoices = new DateSelector().getYearChoices();
		if (yearChoices != null && yearChoices.size() > 0) {
			defaultMinYear =  yearChoices.get(0).toString() ;
			defaultMaxYear =  yearChoices.get(yearChoices.size()-1).toString() ;
		}

		if(inherits.contains("minYear") || defaultMinYear.equals(item.getMinYear())) {
			item.setMinYear( getMinYear() );
		}

		if(inherits.contains("maxYear") || defaultMaxYear.equals(item.getMaxYear())) {
			item.setMaxYear( getMaxYear() );
		}

		if(inherits.contains("defaultType") || item.getDefaultType() == DateItem.DEFAULT_CURRENT) {
			item.setDefaultType( this.getDefaultType() );

			// This checks the target after assignment, so the parts are copied only when the
			// copied type is custom.
			if (item.getDefaultType() == DateItem.DEFAULT_CUSTOM) {
				item.setDefaultYear( this.getDefaultYear() );
				item.setDefaultMonth( this.getDefaultMonth() );
				item.setDefaultDay( this.getDefaultDay() );
				item.setDefaultHour( this.getDefaultHour() );
				item.setDefaultMinutes( this.getDefaultMinutes() );

				item.setStrYear("" + getDefaultYear());
				item.setStrMonth("" + getDefaultMonth());
				item.setStrDay("" + getDefaultDay());
				item.setStrHour("" + getDefaultHour());
				item.setStrMinutes("" + getDefaultMinutes());
			}
		}

		// An empty display format on the target is treated as unset.
		if(inherits.contains("displayFormat") || StringUtils.isEmpty(item.getDisplayFormat().getFormat())) {
			item.setDisplayFormat( getDisplayFormat().getFormat() );
		}

		if(ae != null){
			throw ae;
		}
	}

	@Override
	public void setProperties(JSONObject json) {
		// Each present key is set directly, with no mandatory list or mode, and the default parts
		// are read whatever defaultType is.
		if(json.has("expression")){
			setExpression(json.getString("expression"));
		}
		if(json.has("displayMode")){
			setDisplayMode(json.getInt("displayMode"));
		}
		if(json.has("minuteUnit")){
			setMinuteUnit(json.getInt("minuteUnit"));
		}
		if(json.has("minYear")){
			setMinYear(json.getString("minYear"));
		}
		if(json.has("maxYear")){
			setMaxYear(json.getString("maxYear"));
		}
		if(json.has("defaultType")){
			setDefaultType(json.getInt("defaultType"));
		}
		if(json.has("defaultYear")){
			setDefaultYear(json.getInt("defaultYear"));
		}
		if(json.has("defaultMonth")){
			setDefaultMonth(json.getInt("defaultMonth"));
		}
		if(json.has("defaultDay")){
			setDefaultDay(json.getInt("defaultDay"));
		}
		if(json.has("defaultHour")){
			setDefaultHour(json.getInt("defaultHour"));
		}
		if(json.has("defaultMinutes")){
			setDefaultMinutes(json.getInt("defaultMinutes"));
		}
		if(json.has("displayFormat")){
			setDisplayFormat(json.getString("displayFormat"));
		}
	}

	@Override
	public boolean isCommonItem(){
		return true;
	}

	/**
	 * Does nothing for this item.
	 */
	@Override
	public void initSession(HttpFormParameters params) {
	}

	@Override
	public void setLastUpdAccountId(int lastUpdAccountId) {
		delegator.setLastUpdAccountId(lastUpdAccountId);
	}

	@Override
	public void setRegAccountId(int regAccountId) {
		delegator.setRegAccountId(regAccountId);
	}
}
