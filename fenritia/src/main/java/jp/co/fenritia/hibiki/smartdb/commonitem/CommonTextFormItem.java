/*
 * Makes a text form item also act as a shared common item. The delegator holds the data key,
 * registration and update dates and accounts, and the inherit list; the default value, size and
 * character limit stay on the TextItem itself. Properties round-trip through JSON via
 * getProperties and setPropertiesFromJSON, and can also come from an HTTP form or a
 * CommonDataItem. applyProperties pushes this item's values onto a TextItem placed on a form,
 * copying each one when its key is inherited or the target lacks it.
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
import jp.co.fenritia.insuite.smartcab.impl.TextItem;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;

public class CommonTextFormItem extends TextItem implements CommonFormItem {

	private final CommonFormItemDelegator delegator;

	@Override
	public String getDataKey() {
		return delegator.getDataKey();
	}

	@Override
	public void setDataKey(String dataKey) {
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

	public void setInherit(List<String> inherit) {
		delegator.setInherit(inherit);
	}

	/**
	 * Starts with all thirteen keys inherited, so a fresh item treats every listed property as
	 * inherited until setInherit replaces the list.
	 */
	public CommonTextFormItem() {
		List<String> inherit = Lists.newArrayList(
				"handle",
				"title",
				"titleStyle",
				"titleDecorator",
				"description",
				"descriptionStyle",
				"descriptionDecorator",
				"bgColor",
				"halign",
				"mustInputFlag",
				"defaultValue",
				"size",
				"enableLength");
		this.delegator = new CommonFormItemDelegator(this);
		this.delegator.setInherit(inherit);
	}

	@Override
	public AbstractFormItem asAbstractFormItem() {
		return this;
	}

	@Override
	public JSONObject getProperties() {
		// Only a non-empty default value and a non-null limit are written, so reading the JSON
		// back leaves those unset; size is always written.
		JSONObject json = delegator.getProperties();
		String defaultValue = getDefaultValue();
		if (StringUtils.isNotEmpty(defaultValue)) {
			json.put("defaultValue", defaultValue);
		}
		json.put("size", getSize());
		Integer enableLength = getEnableLength();
		if (enableLength != null) {
			json.put("enableLength", enableLength);
		}
		return json;
	}

	@Override
	public void setPropertiesFromJSON(JSONObject json, MergeMode mode) {
		// The keys to merge come from a comma list under mandatory if present, else from a comma
		// list under inherit, which also replaces this item's inherit list, else from nothing. For
		// example, inherit "size,title" gives both the inherit list and the merge keys [size,
		// title].
		List<String> mandatory = null;
		if (json.has("mandatory")) {
			mandatory = Arrays.asList(StringUtils.split(json.getString("mandatory"), ','));
		} else if (json.has("inherit")) {
			setInherit(Arrays.asList(StringUtils.split(json.getString("inherit"), ',')));
			mandatory = getInherit();
		} else {
			mandatory = ImmutableList.of();
		}

		this.delegator.setPropertiesFromJSON(json, mode);

		CommonItemUtils.mergeString(this, "defaultValue", json, mandatory, mode);
		CommonItemUtils.mergeInt(this, "size", json, mandatory, mode);
		setStrSize("" + getSize());

		// enableLength is merged by hand: it is taken only when present and either listed as
		// mandatory or the mode is All.
		if (json.has("enableLength") &&
				(mandatory.contains("enableLength") || mode == MergeMode.All)) {
			setEnableLength(json.getInt("enableLength"));
		}
		if (getEnableLength() != null) {
			setStrEnableLength(getEnableLength().toString());
		} else {
			setStrEnableLength("");
		}
	}

	@Override
	public void setProperties(HttpFormParameters params) {
		// 親プロパティ設定
		super.setProperties(params, null, false);

		// 継承プロパティ
		String[] array = params.getParameterValues("inherit");
		// A missing parameter means no inherited keys.
		if (array == null) {
			array = new String[0];
		}
		// Each posted value may itself be a comma list. Joining all values and splitting again
		// flattens them and drops blanks, so ["size,title", "", "halign"] becomes [size, title,
		// halign].
		setInherit(Lists.newArrayList(Splitter.on(',').omitEmptyStrings().split(Joiner.on(',').join(array))));
	}

	@Override
	public void setProperties(CommonDataItem dataItem, MergeMode mode) {
		// The data key is always copied. Recommend fills only a blank handle or title, All
		// overwrites both, and Mandatory leaves them.
		setDataKey(dataItem.getDataKey());
		if (mode == MergeMode.Recommend) {
			if (StringUtils.isEmpty(getHandle())) {
				setHandle(dataItem.getDataKey());
			}
			if (StringUtils.isEmpty(getTitle())) {
				setTitle(dataItem.getName());
			}
		} else if (mode == MergeMode.All) {
			setHandle(dataItem.getDataKey());
			setTitle(dataItem.getName());
		}
		JSONObject json = dataItem.getProperties();
		// Without stored properties only the key, handle and title are taken.
		if (json == null) {
			return;
		}
		setPropertiesFromJSON(json, mode);
	}

	@Override
	public void applyProperties(AbstractFormItem abstractFormItem) {
		ActionErrorException ae = null;

		// The target must be a TextItem, otherwise the cast throws ClassCastException.
		TextItem item = (TextItem) abstractFormItem;
		item.setCommonItemId(this.getId());
		Collection<String> inherits = getInherit();

		this.delegator.applyProperties(abstractFormItem);

		// Size and its string form are copied when size is inherited or the target's size is 10.
		if (inherits.contains("size") || item.getSize() == 10) {
			item.setSize(this.getSize());
			item.setStrSize(String.valueOf(this.getSize()));
		}

		// デフォルト値の反映
		if (inherits.contains("defaultValue")
				|| StringUtils.isEmpty(item.getDefaultValue())) {
			String defaultValue = getDefaultValue();
			// A null default never clears the target's value, even when defaultValue is inherited.
			if (defaultValue != null) {
				item.setDefaultValue(defaultValue);
			}
		}

		// 文字数制限
		if (inherits.contains("enableLength") ||
				item.getEnableLength() == null) {
			Integer enableLength = getEnableLength();
			// A null limit is copied too and clears the target's limit. Its string form becomes
			// empty for null or 0, so a limit of 0 shows as "".
			item.setEnableLength(enableLength);
			if (enableLength != null && enableLength != 0) {
				item.setStrEnableLength(enableLength.toString());
			} else {
				item.setStrEnableLength("");
			}
		}
		if (ae != null) {
			throw ae;
		}
	}

	/**
	 * プロパティ設定
	 * @param json
	 */
	@Override
	@SuppressWarnings("deprecation")
	public void setProperties(JSONObject json) {
		// 自動計算式
		if (json.has("expression")) {
			// Keys absent from the JSON leave the current values alone; no merge mode applies
			// here.
			setExpression(json.getString("expression"));
		}

		// デフォルト値
		if (json.has("defaultValue")){
			setDefaultValue(json.getString("defaultValue"));
		}

		// 幅
		if (json.has("size")){
			setSize(json.getInt("size"));
			setStrSize("" + getSize());
		}

		// 文字数制限
		if (json.has("enableLength")) {
			setEnableLength(json.getInt("enableLength"));
		}
	}

	@Override
	public boolean isCommonItem() {
		return true;
	}

	@Override
	public void initSession(HttpFormParameters params) {
	}

	@Override
	public void setLastUpdAccountId(int lastUpdAccountId) {
		this.delegator.setLastUpdAccountId(lastUpdAccountId);
	}

	@Override
	public void setRegAccountId(int regAccountId) {
		this.delegator.setRegAccountId(regAccountId);
	}
}
