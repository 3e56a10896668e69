package jp.co.fenritia.hibiki.smartdb.commonitem;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;

import net.sf.json.JSONObject;

import org.apache.struts.action.ActionMessages;

/**
 * 共通データ項目
 */
public interface CommonDataItem {

	/**
	 * データキーの最大長
	 */
	public static final int MAX_DATA_KEY_LENGTH = 30;

	/**
	 * These are the data types a common data item can hold. Single and multi variants exist for
	 * choices and accounts.
	 */
	public enum DataType {
		// テキスト項目型
		Text, Number, Date,
		// 選択項目型
		Choice, MultiChoice,
		// アカウント
		Account, MultiAccount;
		/**
		 * Converts the types to their constant names in array order, e.g. [Text, Account] gives
		 * ["Text", "Account"].
		 */
		public static List<String> toStringList(DataType[] dataType) {
			// A null array gives null, not an empty list. Callers must check for it.
			if (dataType == null) {
				return null;
			}
			List<String> result = Lists.newArrayList();
			for (DataType type : dataType) {
				result.add(type.toString());
			}
			return result;
		}
	}
	/**
	 * データキー
	 * 
	 * @return データキー
	 */
	public String getDataKey();

	/**
	 * データキー
	 * 
	 * @param dataKey
	 *            データキー
	 */
	public void setDataKey(String dataKey);

	/**
	 * データ型
	 * 
	 * @return データ型
	 */
	public String getDataType();

	/**
	 * データ項目名
	 * 
	 * @return データ項目名
	 */
	public String getName();

	/**
	 * データ項目名
	 * 
	 * @param name
	 *            データ項目名
	 */
	public void setName(String name);

	/**
	 * 最終変更日時
	 * 
	 * @return 最終変更日時
	 */
	public Date getLastUpdDate();

	/**
	 * 最終変更者
	 * 
	 * @return 最終変更者
	 */
	public Account getLastUpdAccount();

	/**
	 * 登録日時
	 * 
	 * @return 登録日時
	 */
	public Date getRegDate();

	/**
	 * 登録者
	 * 
	 * @return 登録者
	 */
	public Account getRegAccount();

	/**
	 * プロパティを取得します。
	 * 
	 * @return プロパティ
	 */
	public JSONObject getProperties();

	/**
	 * プロパティを設定します。
	 * 
	 * @param json
	 *            プロパティ
	 */
	public void setProperties(JSONObject json);

	/**
	 * フォームの入力データをプロパティとして取得します。
	 * 
	 * @return プロパティ
	 */
	public JSONObject parseProperties(HttpFormParameters params);

	/**
	 * フォームの入力データの内容をチェックします。
	 * 
	 * @param errors
	 *            エラーメッセージ
	 * @return チェック結果
	 */
	public boolean isValid(ActionMessages errors);

	/**
	 * 必須項目を取得します。
	 * 
	 * @return 必須項目
	 */
	public Collection<String> getMandatory();

	/**
	 * 正規化したプロパティを取得します。
	 * 
	 * @return プロパティ
	 */
	public JSONObject getNormalizedProperties();
	
	/**
	 * データアイテムの初期化。
	 */
	public void init();

}
