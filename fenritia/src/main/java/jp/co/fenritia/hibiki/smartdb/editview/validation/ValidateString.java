/*
 * Parses a rule of the form integer(min..max) and checks string input against it. getInstance is
 * the only way to build one: it returns null for a blank rule and throws for any other form.
 * validate treats blank input as valid, passes the rest through KanaConverter, then requires
 * digits only and a value within both bounds.
 */
package jp.co.fenritia.hibiki.smartdb.editview.validation;

import jp.co.fenritia.insuite.system.utils.KanaConverter;
import jp.co.fenritia.insuite.system.velocity.HibikiActionMessage;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionMessages;

/**
 * 文字列バリデータを表すクラス。
 */

public class ValidateString {

	/**
	 * Set only by getInstance, which always fills both bounds together with this flag.
	 */
	private boolean isInteger;
	private Integer maxInteger;
	private Integer minInteger;

	/**
	 * インスタンスはファクトリメソッド getInstance から生成する。
	 * バリデーションエラーにならなかった場合 validate はtrueを返す
	 */

	private ValidateString(){
	}

	/**
	 * 引数で受け取ったメッセージを「ActionMessages」に追加し、常にfalseを返すメソッド
	 * @param propertyName
	 * @param messages
	 * @param key
	 * @param bundle
	 * @param params
	 * @return falseを固定で戻す
	 */
	private boolean addMessage(String propertyName, ActionMessages messages,
			String key, String bundle, Object... params) {
		if (messages != null) {
			messages.add(propertyName, new HibikiActionMessage(key, bundle,
					params));
		}
		return false;
	}

	/**
	 * 渡された文字列を検査し、エラーなら ActionMessages にエラーメッセージを追加する
	 * @param propertyName
	 * @param messages
	 * @param value
	 * @return true=成功 false=エラーあり メッセージあり
	 */
	public boolean validate(String propertyName, ActionMessages messages,
			String value) {

		// Blank or whitespace-only input counts as valid here; emptiness is checked elsewhere.
		value = StringUtils.stripToNull(value);
		if (value == null) {
			// 空の場合の判定は別、ここでは無視。
			return true;
		}

		boolean result = true;
		if (isInteger) {
			// 数値なのか？
			value = KanaConverter.hankakuConvert(value);
			// isNumeric accepts only digit characters, so text such as "-1" or "2.5" fails with
			// the not-integer message.
			if (StringUtils.isNumeric(value) == false) {
				addMessage(propertyName, messages, "EditView.EditColumns.columnWidth.error.notInt", "BRD_EditView");
				return false;
			}
			// 範囲内か？
			try {
				int i = Integer.parseInt(value);
				// Each bound is checked on its own and adds its own message; with
				// integer(10..500), "600" adds tooHigh and "5" adds tooLow.
				if (maxInteger != null && i > maxInteger) {
					result = addMessage(propertyName, messages, "error.number.tooHigh", "CAB", maxInteger);
				}
				if (minInteger != null && i < minInteger) {
					result = addMessage(propertyName, messages, "error.number.tooLow", "CAB", minInteger);
				}
			} catch (NumberFormatException e) {
				addMessage(propertyName, messages, "error.number.tooHigh", "CAB", maxInteger != null ? maxInteger : Integer.MAX_VALUE );
				return false;
			}
		}
	
		return result;
	}

	/**
	 * Same check with no message container, so only the boolean result is returned.
	 */
	public boolean validate(String value) {
		return validate(null, null, value);
	}

	/**
	 * 文字列から生成する
	 * （不正な場合は投げる）
	 * 
	 * @param definition
	 * @return 空の場合はnull
	 */
	public static ValidateString getInstance(String definition) {

		if (StringUtils.isBlank(definition))
			return null;

		ValidateString s = new ValidateString();
		if (definition.startsWith("integer(")) {
			s.isInteger = true;
			// 数値範囲内
			String inBrackets = definition.substring(definition.indexOf('(') + 1, definition.indexOf(')'));
			String[] minMax = StringUtils.split(inBrackets, "..");
			s.minInteger = Integer.valueOf(StringUtils.strip(minMax[0]));
			s.maxInteger = Integer.valueOf(StringUtils.strip(minMax[1]));
			return s;

		} else {
			throw new IllegalArgumentException(
					"invalid string validator definition: " + definition);
		}
	}

}
