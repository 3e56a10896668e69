/*
 * Holds the shared fields of a common data item: key, name, audit IDs and dates, and a JSON
 * property object. Subclasses supply the type name and the initial setup. Form input becomes
 * properties through parseProperties, which subclasses extend by calling it first. The stored JSON
 * is later read back by getMandatory and getNormalizedProperties. Audit accounts are kept only as
 * IDs and are resolved through the application's account manager on each call.
 */
package jp.co.fenritia.hibiki.smartdb.commonitem;

import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.system.Application;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractCommonDataItem implements CommonDataItem {
	private String dataKey;
	private String name;
	private int lastUpdAccountId;
	private Date lastUpdDate;
	private int regAccountId;
	private Date regDate;
	private JSONObject properties;

	public String getDataKey() {
		return dataKey;
	}

	public void setDataKey(String dataKey) {
		this.dataKey = dataKey;
	}

	public abstract String getDataType();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Looks the account up on every call, and any exception from the lookup gives null, so callers
	 * must cope with a missing account.
	 */
	public Account getLastUpdAccount() {
		try {
			return Application.getHibikiApplication().getAccountManager().getAccountInstance(lastUpdAccountId);
		} catch (Exception e) {
			return null;
		}
	}

	public Date getLastUpdDate() {
		return lastUpdDate;
	}

	public Account getRegAccount() {
		try {
			return Application.getHibikiApplication().getAccountManager().getAccountInstance(regAccountId);
		} catch (Exception e) {
			return null;
		}
	}

	public Date getRegDate() {
		return regDate;
	}

	/**
	 * Only halign and mandatory are produced here. halign is left out when the parameter is
	 * absent, and several mandatory values become one comma string, e.g. [title, options] gives
	 * "title,options".
	 */
	public JSONObject parseProperties(HttpFormParameters params) {
		JSONObject json = new JSONObject();
		// まず水平位置プロパティを設定
		Integer halign = params.getIntParameter("halign");
		if (halign != null)
			json.put("halign", halign);
		// mandatory（必須項目）の値をカンマ区切りで連結して設定
		json.put("mandatory", StringUtils.join(params.getParameterValues("mandatory"), ","));
		return json;
	}

	public JSONObject getProperties() {
		return this.properties;
	}

	public void setProperties(JSONObject properties) {
		this.properties = properties;

	}

	public abstract void init();

	protected void setLastUpdAccountId(int lastUpdAccountId) {
		this.lastUpdAccountId = lastUpdAccountId;
	}

	protected void setLastUpdDate(Date lastUpdDate) {
		this.lastUpdDate = lastUpdDate;
	}

	protected void setRegDate(Date regDate) {
		this.regDate = regDate;
	}

	protected void setRegAccountId(int regAccountId) {
		this.regAccountId = regAccountId;
	}

	/**
	 * Reverses the join in parseProperties. "a,,b" splits to [a, b] because empty tokens are
	 * dropped, and missing properties or an empty value give an empty immutable list.
	 */
	public List<String> getMandatory() {
		if (properties != null && properties.has("mandatory")) {
			String mandatoryStr = properties.getString("mandatory");
			if (StringUtils.isNotEmpty(mandatoryStr)) {
				return Arrays.asList(StringUtils.split(mandatoryStr, ','));
			}
		}
		return ImmutableList.of();
	}
	
	/**
	 * Returns the stored object unchanged; subclasses override this to strip working fields.
	 */
	public JSONObject getNormalizedProperties() {
		return this.properties;
	}
}
