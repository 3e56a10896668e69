package jp.co.fenritia.insuite.smartcab.helper;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;

import org.apache.commons.lang.StringUtils;

/**
 * 日付の表示フォーマットの決定・作成。
 */
public class DateDisplayFormat {
	/**
	 * デフォルト（システムデフォルト指定の）インスタンス
	 */
	private static final DateDisplayFormat defaultInstance = new DateDisplayFormat(null);

	/**
	 * デフォルトインスタンスを返す
	 */
	public static DateDisplayFormat getDefault() {
		return defaultInstance;
	}
	
	/**
	 * 日時の設定
	 * {@link java.text.SimpleDateFormat#SimpleDateFormat(String pattern, DateFormatSymbols formatSymbols)} 
	 * の pattern に指定する設定文字列を指定する。
	 * このフィールドが空白の場合は、デフォルト（システムデフォルト指定の）フォーマットを適用する。
	 */
	private String myFormat;
	
	/**
	 * @param formatString 日付時刻の指定。
	 */
	public DateDisplayFormat(String formatString) {
		myFormat = formatString;
	}

	/**
	 * Locale,TimeZoneについては、リクエストの内容を使用する
	 * 
	 * @see #format(int, String, Date, Locale, TimeZone)
	 * 
	 * @param displayMode 表示モード
	 * @param date 変換対象時刻
	 */
	public String format(int displayMode, Date date) {
		return format(displayMode, myFormat, date, SessionValidator.getRequestLocale(), SessionValidator.getRequestTimeZone());
	}

	/**
	 * 現時刻を指定された形式で取り出す。
	 * Locale,TimeZoneについては、リクエストの内容を使用する
	 * 
	 * @see #format(int, String, Date, Locale, TimeZone)
	 * 
	 * @param displayMode 表示モード
	 * @param format フォーマット
	 */
	public String format(int displayMode, String format) {
		return format(displayMode, format, new Date(), SessionValidator.getRequestLocale(), SessionValidator.getRequestTimeZone());
	}

	/**
	 * 指定された時刻を指定された形式で取り出す。
	 * すべてのパラメータが指定されるフォーマット。
	 * 
	 * @see #format(int, Date)
	 * 
	 * @param displayMode 表示モード
	 */
	public String format(int displayMode, String format, Date date, Locale locale, TimeZone tz) {
		if(date==null) {
			return "";
		}
		// Null, empty or whitespace-only formats fall back by mode: 1 year-month, 2 date, 3 short
		// date-time, 4 time. Any other mode yields "".
		if(StringUtils.isBlank(format)) {
			HibikiMessageTool m = new HibikiMessageTool();
			switch(displayMode) {
			case 3:
				format = m.get("format.datetime.short");
				break;
			case 2:
				format = m.get("format.date.short.y4md");
				break;
			case 4:
				format = m.get("format.datetime.time");
				break;
			case 1:
				format = m.get("format.date.ym");
				break;
			default:
				// 想定外表示モード
				return "";
			}
		}
		try {
			// A new formatter is built on each call, because SimpleDateFormat is not thread-safe.
			// The locale only supplies symbols such as month names, not the pattern.
			DateFormat formatter = new SimpleDateFormat(format,new DateFormatSymbols(locale));
			formatter.setTimeZone(tz);
			return formatter.format(date);
		} catch (Exception e) {
			// 形式が不正などの場合、その旨をエラーとして表示する
			return date + " " + e.getLocalizedMessage();
		}
	}
	
	public String getFormat() {
		return myFormat;
	}
	
	/**
	 * 設定されているフォーマット文字列をチェックする。
	 * 
	 * @throws IllegalArgumentException フォーマット設定が不正の場合
	 */
	public void checkFormat() throws IllegalArgumentException {
		if(StringUtils.isNotBlank(myFormat)) {
			// Construction alone validates the pattern syntax. A blank format passes without any
			// check.
			new SimpleDateFormat(myFormat);
		}
	}
}
