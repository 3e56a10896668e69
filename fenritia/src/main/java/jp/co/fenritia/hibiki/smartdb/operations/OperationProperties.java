/*
 * Defines the key names used in an operation's property map, plus static helpers that read and
 * convert the value for one key. Every getter adds an "error.message.required" message under that
 * key and returns null when the key is absent. Getters that check the value's type add "invalid
 * format" and return null for a type they cannot read. Callers treat any null return as a
 * validation failure. Values may arrive already typed, such as a Number, or as strings that are
 * parsed here.
 */
package jp.co.fenritia.hibiki.smartdb.operations;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.smartcab.impl.Choice;
import jp.co.fenritia.insuite.smartcab.impl.ChoiceItem;
import jp.co.fenritia.insuite.smartcab.impl.dyna.DynaChangeHandler;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.utils.DateUtil;
import jp.co.fenritia.insuite.system.velocity.HibikiActionMessage;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionMessages;

public class OperationProperties {

	/**
	 * プロパティキー
	 */
	public static final String OPERATION_TYPE = "operationType";

	public static final String ITEM_ID = "itemId";

	public static final String MID_LIST = "midList";

	public static final String FROM_MID_LIST = "fromMidList";

	public static final String TO_MID_LIST = "toMidList";

	public static final String OPTION = "option";

	public static final String OPTIONLIST = "optionList";

	public static final String VALUE = "value";

	public static final String FROM_TEXT = "fromText";

	public static final String TO_TEXT = "toText";

	public static final String AMOUNT = "amount";

	public static final String SUB_OPERATION = "subOperation";

	public static final String OP_SUB_FRONTADD = "front";

	public static final String OP_SUB_REARADD = "rear";

	public static String DATE = "date";

	/**
	 * A date value equal to this string makes getDate return the time of the call instead of
	 * parsing the text.
	 */
	public static String CURRENT_TIME = "current";

	public static final String BLOCK_KEY = "blockKey";

	public static final String DATA_LIST = "dataList";

	/**
	 * マップから文字列を取得する
	 *
	 * @param properties マップ
	 * @param key キー
	 * @param messages メッセージ
	 * @return 文字列
	 */
	public static String getString(Map<String, Object> properties, String key, ActionMessages messages) {

		Object o = properties.get(key);

		if (o == null) {
			messages.add(key, new HibikiActionMessage("error.message.required", "CAB"));
			return null;
		}

		// Any non-null value is accepted and converted with toString, so the number 5 yields "5".
		return o.toString();
	}

	/**
	 * マップからアカウントリストを取得する
	 *
	 * @param properties マップ
	 * @param key キー
	 * @param messages メッセージ
	 * @return アカウントリスト
	 */
	public static AccountList getAccountList(Map<String, Object> properties, String key, ActionMessages messages) {

		Object o = properties.get(key);

		if (o == null) {
			messages.add(key, new HibikiActionMessage("error.message.required", "CAB"));
			return null;
		}

		// Only a String is accepted, and it is passed whole to the AccountList(String)
		// constructor. Any other type, including an already built AccountList, is reported as
		// invalid format.
		if (o instanceof String) {
			String strIdList = (String) o;
			return new AccountList(strIdList);
		}

		messages.add(key, new HibikiActionMessage("invalid format", "CAB"));

		return null;
	}

	/**
	 * マップから選択肢を取得する
	 *
	 * @param properties マップ
	 * @param key キー
	 * @param item 選択肢アイテム
	 * @param messages メッセージ
	 * @return 選択肢
	 */
	public static Choice getChoice(Map<String, Object> properties, String key, ChoiceItem item, ActionMessages messages) {

		Object o = properties.get(key);

		if (o == null) {
			messages.add(key, new HibikiActionMessage("error.message.required", "CAB"));
			return null;
		}

		int id;

		// A Number is truncated with intValue and a String is parsed as a decimal integer, so 3,
		// 3L and "3" all ask the item for option 3. The result of getOption is returned without a
		// further check.
		if (o instanceof Number) {

			id = ((Number) o).intValue();

		} else if (o instanceof String) {

			id = Integer.parseInt((String) o);

		} else {

			messages.add(key, new HibikiActionMessage("invalid format", "CAB"));
			return null;
		}

		return item.getOption(id);
	}

	/**
	 * 選択肢アイテムのchoice配列を取得する
	 * @param properties マップ
	 * @param keySingleOption キー
	 * @param keyOptionList キー
	 * @param item 選択肢アイテム
	 * @param messages メッセージ
	 * @return 選択肢の配列
	 */
	public static Choice[] getChoices(Map<String, Object> properties, String keySingleOption, String keyOptionList, ChoiceItem item, ActionMessages messages) {

		// Choices are collected from two keys: an optional single option id, and an optional list
		// given as a Number or a comma-separated string of ids. Either key alone is enough. A
		// required message is added under the list key only when both are absent.
		Choice single = null;
		List<Choice> result = null;

		Object o = properties.get(keySingleOption);

		if (o != null) {

			int id;

			if (o instanceof Number) {

				id = ((Number) o).intValue();

			} else if (o instanceof String) {

				id = Integer.parseInt((String) o);

			} else {

				messages.add(keySingleOption, new HibikiActionMessage("invalid format", "CAB"));
				return null;
			}

			single = item.getOption(id);
		}


		o = properties.get(keyOptionList);

		if (o != null) {

			result = new ArrayList<Choice>();

			// A single number under the list key becomes a one-element list.
			if (o instanceof Number) {

				int id = ((Number) o).intValue();

				result.add(item.getOption(Integer.valueOf(id)));

			} else if (o instanceof String) {

				String ids = (String)o;

				// A blank list string leaves result empty but non-null, which still counts as
				// present. With no single option, that returns an empty array, meaning no option
				// is selected.
				if (StringUtils.isNotBlank(ids)) {

					// Ids are split on commas and looked up in order, so "1,2,5" yields options 1,
					// 2 and 5.
					String[] options = ids.split(",");

					for (String option : options) {
						result.add(item.getOption(Integer.valueOf(Integer.parseInt(option))));
					}
				}

			} else {

				messages.add(keyOptionList, new HibikiActionMessage("invalid format", "CAB"));

				return null;
			}


		}

		if (result == null && single == null) {
			messages.add(keyOptionList, new HibikiActionMessage("error.message.required", "CAB"));
			return null;
		}

		if (result == null) {
			result = new ArrayList<Choice>(1);
		}

		// The single option is appended after the list entries. For example, option "4" with
		// optionList "1,2" gives options 1, 2, 4. An id given under both keys appears twice.
		if (single != null) {
			result.add(single);
		}

		return result.toArray(new Choice[result.size()]);
	}

	/**
	 * マップからBigDecimalを取得する
	 *
	 * @param properties マップ
	 * @param key キー
	 * @param messages メッセージ
	 * @return BigDecimal
	 */
	public static BigDecimal getBigDecimal(Map<String, Object> properties, String key, ActionMessages messages) {

		Object o = properties.get(key);

		if (o == null) {
			messages.add(key, new HibikiActionMessage("error.message.required", "CAB"));
			return null;
		}

		// Conversion of the non-null value, whatever its type, is left to DynaChangeHandler.
		return DynaChangeHandler.parseAsBigDecimal(o);
	}

	/**
	 * マップからIntegerを取得する
	 *
	 * @param properties マップ
	 * @param key キー
	 * @param messages メッセージ
	 * @return Integer
	 */
	public static Integer getNumber(Map<String, Object> properties, String key, ActionMessages messages) {

		Object o = properties.get(key);

		if (o == null) {
			messages.add(key, new HibikiActionMessage("error.message.required", "CAB"));
			return null;
		}

		// As with getBigDecimal, DynaChangeHandler alone decides how the non-null value becomes an
		// Integer.
		return DynaChangeHandler.parseAsInteger(o);

	}

	/**
	 * マップから日付値を取得する
	 *
	 * @param properties マップ
	 * @param key キー
	 * @param messages メッセージ
	 * @return 日付値
	 */
	public static Date getDate(Map<String, Object> properties, String key, ActionMessages messages) {

		Object o = properties.get(key);

		if (o == null) {
			messages.add(key, new HibikiActionMessage("error.message.required", "CAB"));
			return null;
		}

		// Only strings are read. The CURRENT_TIME keyword returns the moment of the call, and any
		// other text is parsed in the system time zone configured for the application. A Date
		// object is reported as invalid format.
		if (o instanceof String) {

			String param = (String) o;

			if (CURRENT_TIME.equals(param)) {
				return new Date();
			}

			TimeZone tz = Application.getHibikiApplication().getSystemTimeZone();

			return DateUtil.parseDateString(param, tz);
		}

		messages.add(key, new HibikiActionMessage("invalid format", "CAB"));

		return null;
	}
}
