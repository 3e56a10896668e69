/*
 * Account choice form item that also acts as a common item. It keeps the AccountChoiceItem
 * behaviour but hands the data key, audit fields, inherit list and shared properties to a
 * CommonFormItemDelegator. Properties come in from a common data item, from JSON, or from form
 * parameters with request attributes, and go out through getProperties as JSON. applyProperties
 * copies this item's values onto another account choice item wherever a field is inherited or
 * unset there.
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

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.smartcab.impl.AccountChoiceItem;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;

public class CommonAccountChoiceFormItem extends AccountChoiceItem implements CommonFormItem {

	private final CommonFormItemDelegator delegator;

	/**
	 * Sets halign to 2 and starts with all of these keys inherited.
	 */
	public CommonAccountChoiceFormItem() {
		this.asAbstractFormItem().setHalign(2);
		List<String> inherit = Lists.newArrayList("handle", "title", "titleStyle", "titleDecorator", "description",
				"descriptionStyle", "descriptionDecorator", "bgColor", "halign", "mustInputFlag", "accountTypeFilter",
				"selectableAccounts", "defaultAccount");
		delegator = new CommonFormItemDelegator(this);
		delegator.setInherit(inherit);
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
	public Date getLastUpdDate() {
		return delegator.getLastUpdDate();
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
	public Account getRegAccount() {
		return delegator.getRegAccount();
	}

	@Override
	public List<String> getInherit() {
		return delegator.getInherit();
	}

	private void setInherit(List<String> inherit) {
		delegator.setInherit(inherit);
	}

	@Override
	public AbstractFormItem asAbstractFormItem() {
		return this;
	}

	/**
	 * Adds the account fields to the delegator's JSON. selectableAccounts is written as
	 * comma-joined account IDs, and only when the list is not empty; inherit is written as a comma
	 * string.
	 */
	public JSONObject getProperties() {
		JSONObject json = delegator.getProperties();
		int typeFilter = getAccountTypeFilter();
		json.put("accountTypeFilter", typeFilter);
		AccountList accounts = getSelectableAccounts();
		// IDの配列をカンマ区切りの文字列にします。
		if (accounts != null && !accounts.isEmpty()) {
			json.put("selectableAccounts", Joiner.on(',').join(accounts.getIdList()));
		}
		int defaultAccount = getDefaultAccount();
		json.put("defaultAccount", defaultAccount);
		if (this.getInherit() != null)
			json.put("inherit", StringUtils.join(this.getInherit(), ','));
		return json;
	}

	/**
	 * The mandatory list for the merges comes from "mandatory" when present. Otherwise "inherit"
	 * both replaces this item's inherit list and serves as the mandatory list, and with neither
	 * the list is empty. The delegator merges before the three account fields.
	 */
	public void setPropertiesFromJSON(JSONObject json, MergeMode mode) {
		List<String> mandatory;
		if (json.has("mandatory")) {
			mandatory = Arrays.asList(StringUtils.split(json.getString("mandatory"), ','));
		} else if (json.has("inherit")) {
			this.setInherit(Arrays.asList(StringUtils.split(json.getString("inherit"), ',')));
			mandatory = this.getInherit();
		} else
			mandatory = ImmutableList.of();
		
		delegator.setPropertiesFromJSON(json, mode);
		CommonItemUtils.mergeInt(this, "accountTypeFilter", json, mandatory, mode);
		CommonItemUtils.mergeAccountList(this, "selectableAccounts", json, mandatory, mode);
		CommonItemUtils.mergeInt(this, "defaultAccount", json, mandatory, mode);
	}

	@Override
	public void setProperties(HttpFormParameters params) {
		// Request attributes, not parameters, supply the account fields. selectableAccounts is set
		// even when its attribute is absent, while default account and type filter keep their
		// values.
		super.setProperties(params, null, false);
		HttpServletRequest request = params.getHttpServletRequest();
		AccountList selectableAccounts = (AccountList)request.getAttribute("selectableAccounts");
		setSelectableAccounts(selectableAccounts);
		Integer defaultAccount = (Integer)request.getAttribute("defaultValue");
		if (defaultAccount != null)
			setDefaultAccount(defaultAccount);
		Integer accountTypeFilter = (Integer)request.getAttribute("accountTypeFilter");
		if (accountTypeFilter != null)
			setAccountTypeFilter(accountTypeFilter);
		String[] array = params.getParameterValues("inherit");
		// Inherit values are joined and split again, so "a,b" and "c" give [a, b, c]. Empty
		// entries are dropped, and a missing parameter gives an empty list.
		setInherit(Lists.newArrayList(Splitter.on(',').omitEmptyStrings().split(Joiner.on(',').join(array == null ? new String[0] : array))));
	}

	/**
	 * The data key is copied in every mode. Recommend fills handle and title only when they are
	 * blank, All overwrites them, and other modes leave them. A null property object ends the
	 * merge.
	 */
	public void setProperties(CommonDataItem dataItem, MergeMode mode) {
		this.setDataKey(dataItem.getDataKey());
		if (mode == MergeMode.Recommend) {
			if (StringUtils.isEmpty(this.getHandle()))
				this.setHandle(dataItem.getDataKey());
			if (StringUtils.isEmpty(this.getTitle()))
				this.setTitle(dataItem.getName());
		} else if (mode == MergeMode.All) {
			this.setHandle(dataItem.getDataKey());
			this.setTitle(dataItem.getName());
		}
		JSONObject json = dataItem.getProperties();
		if (json == null)
			return;
		this.setPropertiesFromJSON(json, mode);
	}

	/**
	 * The target must be an AccountChoiceItem. After the delegator applies the shared fields, each
	 * account field is copied when it is inherited or unset on the target, e.g. a target filter of
	 * 0 takes this item's filter.
	 */
	public void applyProperties(AbstractFormItem abstractFormItem) {
		ActionErrorException ae = null;
		AccountChoiceItem item = (AccountChoiceItem)abstractFormItem;
		item.setCommonItemId(getId());
		Collection<String> inherits = this.getInherit();
		delegator.applyProperties(abstractFormItem);
		if (inherits.contains("accountTypeFilter") || item.getAccountTypeFilter() == 0)
			item.setAccountTypeFilter(this.getAccountTypeFilter());
		if (inherits.contains("selectableAccounts") || item.getSelectableAccounts() == null || item.getSelectableAccounts().isEmpty())
			item.setSelectableAccounts(this.getSelectableAccounts());
		if (inherits.contains("defaultAccount") || item.getDefaultAccount() == 0)
			item.setDefaultAccount(this.getDefaultAccount());
		if (ae != null)
			throw ae;
	}

	/**
	 * An absent accountTypeFilter resets the filter to 0, while absent selectableAccounts or
	 * defaultAccount keep their current values.
	 */
	public void setProperties(JSONObject json) {
		if (json.has("expression"))
			setExpression(json.getString("expression"));
		if (json.has("accountTypeFilter")) {
			setAccountTypeFilter(json.getInt("accountTypeFilter"));
		} else {
			setAccountTypeFilter(0);
		}
		if (json.has("selectableAccounts"))
			setSelectableAccounts(json.getString("selectableAccounts"));
		if (json.has("defaultAccount"))
			setDefaultAccount(json.getInt("defaultAccount"));
	}

	@Override
	public boolean isCommonItem() {
		return true;
	}

	/**
	 * Makes the same base call as setProperties(HttpFormParameters) but passes true as the last
	 * argument, with no request attribute or inherit handling.
	 */
	public void initSession(HttpFormParameters params) {
		super.setProperties(params, null, true);
	}

	/**
	 * Audit setters go to the delegator, so the delegating getters read the same values.
	 */
	@Override
	public void setLastUpdDate(Date lastUpdDate) {
		delegator.setLastUpdDate(lastUpdDate);
	}

	@Override
	public void setLastUpdAccountId(int lastUpdAccountId) {
		delegator.setLastUpdAccountId(lastUpdAccountId);
	}

	@Override
	public void setRegDate(Date regDate) {
		delegator.setRegDate(regDate);
	}

	@Override
	public void setRegAccountId(int regAccountId) {
		delegator.setRegAccountId(regAccountId);
	}
}
