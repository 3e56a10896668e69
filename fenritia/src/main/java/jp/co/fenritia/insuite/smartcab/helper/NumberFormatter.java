/*
 * Turns a Number into display text. format applies a DecimalFormat pattern with the locale's
 * symbols, and falls back to StringFormatter.formatNumber when the pattern is empty or rejected.
 * formatAsNumber uses the locale's plain number format instead. A null value gives an empty string
 * from both format overloads but null from formatAsNumber.
 */
package jp.co.fenritia.insuite.smartcab.helper;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

import jp.co.fenritia.insuite.system.utils.StringFormatter;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;

/**
 * 数値フォーマッター
 */
public class NumberFormatter {
	
	/** 指定フォーマットで数値を出力する。フォーマットが不正な場合はデフォルト形式で出力する */
	public static String format(Number value, String format, Locale locale, Log log){
		String ret = null;
		if (value == null){
			ret = "";
		}else if (StringUtils.isEmpty(format)){
			// An empty or null pattern goes to the two-argument overload; the value is already
			// known to be non-null here.
			ret = format(value, locale);
		}else{
			try{
				// 数値
				DecimalFormat StringNumberformat = new DecimalFormat(format, new DecimalFormatSymbols(locale));
				ret = StringNumberformat.format(value);
			}catch (Exception e) {
				if (log != null && log.isInfoEnabled()) {
					log.info(e);
				}
				ret = StringFormatter.formatNumber(value, locale);
			}
		}
		
		return ret;
	}
	
	/** デフォルトな数値フォーマッター
	 * @param value フォーマットする数値、nullの場合　⇒　空文字を出力する
	 * @param locale ロケール
	 * */
	public static String format(Number value, Locale locale){
		String ret = null;
		if (value == null){
			ret = "";
		}else{
			ret = StringFormatter.formatNumber(value, locale);
		}
		
		return ret;
	}
	
	/**
	 * 数値形式としてフォーマットする。
	 * @param value 数値
	 * @param locale ロケール、nullの場合はデフォルトロケール
	 * @return valueがnullの場合はnull
	 */
	public static String formatAsNumber(Number value, Locale locale){
		if (value == null){
			return null;
		}
		else{
			NumberFormat numberFormat = null;
			if (locale != null){
				numberFormat = NumberFormat.getNumberInstance(locale);
			}
			else{
				numberFormat = NumberFormat.getNumberInstance();
			}
			// Up to ten fraction digits, no trailing zeros and no grouping, so 1234.50 prints as
			// "1234.5" in an English locale rather than "1,234.50".
			numberFormat.setMaximumFractionDigits(10);
			numberFormat.setMinimumFractionDigits(0);
			numberFormat.setGroupingUsed(false);
			return numberFormat.format(value);
		}
	}
}
