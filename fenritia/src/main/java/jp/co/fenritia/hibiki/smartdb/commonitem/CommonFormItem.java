/*
 * Defines what a form item must provide to act as a common item. It covers an ordinary form item
 * view, a data key, registration and update bookkeeping, JSON serialization with a MergeMode and
 * an inherit list, request parsing, and copying settings from a CommonDataItem or onto another
 * form item.
 */
package jp.co.fenritia.hibiki.smartdb.commonitem;

import java.util.Date;
import java.util.List;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;

import net.sf.json.JSONObject;

public interface CommonFormItem {
	/**
	 * CommonDateFormItem returns itself cast to AbstractFormItem.
	 */
	AbstractFormItem asAbstractFormItem();

	String getDataKey();
	void setDataKey(String dataKey);

	Date getLastUpdDate();
	Account getLastUpdAccount();
	Date getRegDate();
	Account getRegAccount();

	void setLastUpdDate(Date lastUpdDate);
	/**
	 * The setters take account ids, while the getters return Account objects.
	 */
	void setLastUpdAccountId(int lastUpdAccountId);
	void setRegDate(Date regDate);
	void setRegAccountId(int regAccountId);

	JSONObject getProperties();
	void setPropertiesFromJSON(JSONObject json, MergeMode mode);
	List<String> getInherit();
	void setProperties(HttpFormParameters params);
	void initSession(HttpFormParameters params);

	/**
	 * 共通画面部品の JSON プロパティを設定し、共通画面部品プロパティとして更新する
	 * @param dataItem JSON プロパティの設定元
	 * @param mode 設定時の方針
	 */
	public void setProperties(CommonDataItem dataItem, MergeMode mode);

	/**
	 * 登録された共通部品の設定を画面部品に適用する
	 */
	public void applyProperties(AbstractFormItem abstractFormItem);

	/**
	 * JSON から画面部品のプロパティを設定する
	 * @param json
	 */
	public void setProperties(JSONObject json);

}
