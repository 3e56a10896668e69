/*
 * Holds a numeric form value as a BigDecimal, together with the text shown or entered for it and a
 * display format. Each value setter keeps the text in step with the number. Loading, saving, and
 * row-based setting go through the shared NumberDataDAO, each call wrapping the session in a
 * DatabaseSessionQueryRunner. The number is also written out for indexing and to JSON, where it
 * appears both formatted and as raw text.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.search.Indexable;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.CacheableFormItemData;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.helper.BigDecimalUtil;
import jp.co.fenritia.insuite.smartcab.helper.NumberFormatter;
import jp.co.fenritia.insuite.smartcab.impl.dao.AbstractFormItemDataDAO;
import jp.co.fenritia.insuite.smartcab.impl.dao.FormItemDataDAO;
import jp.co.fenritia.insuite.smartcab.impl.dao.NumberDataDAO;
import jp.co.fenritia.insuite.smartcab.impl.dyna.DynaChangeHandler;
import jp.co.fenritia.insuite.smartcab.impl.dyna.DynaChangeableLabelData;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NumberData extends AbstractFormItemData implements CacheableFormItemData, DynaChangeableLabelData, Indexable {
	private static final long serialVersionUID = -191346685911797125L;

	/**
	 * Log
	 */
	private static Log log = LogFactory.getLog(NumberData.class);

	/**
	 * Null means no value has been set.
	 */
	private BigDecimal value = null;
	/**
	 * ユーザーが画面から入力した文字列値
	 */
	private String strValue = null;
	/**
	 * 表示時の書式指定文字列値
	 */
	private String numberFormat = null;

	/**
	 * ユーザーが画面から入力した文字列値を返します
	 *
	 * @return 文字列値
	 */
	public String getStrValue() {
		// Null text is returned as "", so callers never get null from this getter.
		return this.strValue != null ? this.strValue : "";
	}

	/**
	 * ユーザーが画面から入力した文字列値をセットします。
	 *
	 * @param strValue 文字列値
	 */
	public void setStrValue(String strValue) {
		this.strValue = strValue;
	}

	/**
	 * 表示時の書式指定文字列値をセットします。
	 *
	 * @param numberFormat 数値を表示する際の書式指定文字列
	 */
	public void setNumberFormat(String numberFormat) {
		if (numberFormat != null) {
			// A non-null format is trimmed with StringUtil.wtrim before it is stored.
			this.numberFormat = StringUtil.wtrim(numberFormat);
		} else {
			this.numberFormat = null;
		}
	}

	/**
	 * 表示時の書式指定文字列値を返します。
	 */
	public String getNumberFormat() {
		return this.numberFormat;
	}

	public int getType() {
		return NUMBER;
	}

	@Override
	public FormItemData cloneData() {
		NumberData obj = new NumberData(value);
		super.copy(obj);
		// The constructor has already rebuilt strValue for the current locale. It is then
		// overwritten so that the copy keeps the source's exact text.
		obj.strValue = strValue;
		obj.numberFormat = numberFormat;

		return obj;
	}

	public NumberData() {
	}

	public NumberData(long value) {
		this.setValue(value);
	}

	public NumberData(BigDecimal value) {
		this.setValue(value);
	}

	@Override
	public String toString() {
		Object o = getValue();
		if (o == null) return null;
		// toPlainString avoids exponent notation, so a value of 1E+3 prints as 1000.
		if (o instanceof BigDecimal) return ((BigDecimal)o).toPlainString();
		return o.toString();
	}

	@Override
	public void setGenericValue(Object value) {
		if (value instanceof String) {
			// String input is kept as the text first, so the raw entry survives even if parsing
			// fails.
			setStrValue((String)value);
		}
		try {
			setValue(DynaChangeHandler.parseAsBigDecimal(null, value));
		} catch (NumberFormatException e) {
			if (log.isTraceEnabled()) log.trace("NumberFormatException has occurred for '" + String.valueOf(value) + "'");
			// If parsing fails, the data is marked invalid and value keeps its previous content.
			this.setValidFlag(false);
		}
	}

	public void setValue(String strValue) throws NumberFormatException {
		// Blank input clears value but leaves strValue unchanged.
		if (StringUtils.isBlank(strValue)) {
			this.value = null;
		} else {
			try {
				this.value = BigDecimalUtil.convertObjectToBigDecimal(strValue);
				// On success the text becomes the plain form of the parsed number. On failure
				// value is cleared and the exception is passed to the caller.
				if (value != null) this.strValue = value.toPlainString();
			} catch (NumberFormatException e) {
				this.value = null;
				throw e;
			}
		}
	}

	public void setValue(BigDecimal value) {
		this.value = value;
		// The text is rebuilt with locale number formatting from the request locale. Null clears
		// both fields.
		this.strValue = value != null ? NumberFormatter.formatAsNumber(value, SessionValidator.getRequestLocale()) : null;
	}

	public void setValue(long value) {
		this.value = BigDecimal.valueOf(value);
		this.strValue = NumberFormatter.formatAsNumber(new Long(value), SessionValidator.getRequestLocale());
	}

	/**
	 * 制限が整数(1)の場合、小数部を切り捨てて値を設定します。
	 */
	public void setValue(BigDecimal value, int restriction) {
		if (value != null &&
			restriction == 1 && value.scale() != 0) {
			// ROUND_DOWN truncates toward zero: 12.75 becomes 12 and -3.9 becomes -3. Since 1.0
			// has scale 1, it becomes 1.
			value = value.setScale(0, BigDecimal.ROUND_DOWN);
		}
		this.value = value;
		this.strValue = value != null ? NumberFormatter.formatAsNumber(value, SessionValidator.getRequestLocale()) : null;
	}

	public BigDecimal getValue() {
		return this.value;
	}

	@Override
	protected void _load(DatabaseSession db, SmartDatabaseImpl database, FormItem formItem, Account loadAccount)
			throws SQLException {
		((NumberDataDAO)getDAO()).load(this, new DatabaseSessionQueryRunner(db) , database, loadAccount);
	}

	@Override
	protected boolean _save(DatabaseSession db, SmartDatabaseImpl database, FormItem formItem, Account updAccount, Date updDate)
			throws Exception {
		return ((NumberDataDAO)getDAO()).save(this, new DatabaseSessionQueryRunner(db), database, formItem, updAccount, updDate);
	}

	/**
	 * このインスタンスからIndexInfoを生成します。
	 *
	 * @throws Exception 例外が発生した場合
	 */
	@Override
	public IndexInfo getIndexInfo() throws Exception {
		IndexInfo info = createIndexInfo();
		// Uses BigDecimal.toString, so a value such as 1E+3 is indexed in that form.
		info.addString(value == null ? null : value.toString());
		return info;
	}

	@Override
	public FormItemDataDAO getDAO() {
		return NumberDataDAO.singleton;
	}

	/**
	 * データの内容を消去します。
	 */
	@Override
	public void clear() {
		// The cast selects the BigDecimal overload, because a bare null would match both the
		// String and BigDecimal overloads.
		setValue((BigDecimal)null);
	}

	/**
	 * このフォームアイテムデータをJSONObjectにして返します。
	 */
	@Override
	public JSONObject toJSONObject() {
		JSONObject jsonObj = super.toJSONObject();
		// formatValue applies numberFormat for the request locale, while value carries the raw
		// text.
		jsonObj.put("formatValue", NumberFormatter.format(value, numberFormat, SessionValidator.getRequestLocale(), log));
		jsonObj.put("value", getStrValue());
		return jsonObj;
	}

	public boolean isEmpty() throws Exception {
		// Emptiness is judged only by the text, not by the BigDecimal.
		if (getStrValue() == null || getStrValue().length() == 0) {
			return true;
		}

		return false;
	}

	/** {@inheritDoc} */
	public void set(DatabaseSession db, SmartDatabaseImpl database,	FormItem formItem,
			List<AbstractFormItemDataDAO.FormItemTableRowWithIndex> list) throws Exception {
		if (list == null || list.isEmpty()) return;

		NumberDataDAO dao = (NumberDataDAO)getDAO();
		// Only the first row of the list is used.
		dao.set(this, new DatabaseSessionQueryRunner(db), list.get(0));
		return ;
	}

	/**
	 * データを保存します。
	 * ただし、履歴には記録されません。
	 * set メソッドでデータを設定した場合など、現在情報のみを保持したい場合に使用します。
	 *
	 * @param db データベースセッション
	 * @param database データベース
	 * @param updAccount 呼び出しユーザアカウント
	 * @param updDate 呼び出し日付
	 * @return 保存に成功した場合はtrue
	 * @throws SQLException 保存中にエラーが発生した場合
	 */
	public boolean saveWithoutHistory(DatabaseSession db, SmartDatabaseImpl database, Account updAccount, Date updDate)
	throws SQLException {
		// Delegates to the DAO, passing this data after the session and database.
		return ((NumberDataDAO)getDAO()).saveWithoutHistory(new DatabaseSessionQueryRunner(db), database, this, updAccount,  updDate);
	}
}
