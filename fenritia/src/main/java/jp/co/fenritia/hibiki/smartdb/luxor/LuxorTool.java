/*
 * Static helpers for the Luxor search integration. They cover lenient number parsing that returns
 * a default instead of throwing, JSON array conversion, localized labels and error messages
 * fetched through a lazily created message tool, UTC date parsing and formatting in one fixed
 * pattern, two-stage escaping of result content, and user-agent checks. Methods that take no
 * locale read it from the current request through SessionValidator, so they expect to run while a
 * request is being handled. The only shared state is the static formatter, the lazily built
 * message tool and the fixed locale array.
 */
package jp.co.fenritia.hibiki.smartdb.luxor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.smartdb.luxor.tool.IconTool;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.utils.FileUtil;
import jp.co.fenritia.insuite.system.utils.ImageUtil;
import jp.co.fenritia.insuite.system.utils.KanaConverter;
import jp.co.fenritia.insuite.system.utils.StringFormatter;
import jp.co.fenritia.insuite.system.velocity.FileTool;

import net.sf.json.JSONArray;

import org.apache.commons.lang.StringUtils;
import org.jfree.util.Log;

/**
 * 概要
 * Luxor連携で使用するユーティリティメソッドをまとめたクラス。
 */
public class LuxorTool {

	/**
	 * Starts null and is created on first use by getMessageTool, so read it through that method
	 * rather than directly.
	 */
	private static HibikiMessageTool messageTool;

	/** 文字列フォーマッタ */
	private static StringFormatter formatter = new StringFormatter();

	private static FileTool fileTool;

	/** 提供言語リスト */
	private static final Locale[] availableLocales = { Locale.JAPAN, Locale.US,
			Locale.CHINA };

	// ////////////////////////////////////////////////
	// クラスメソッド
	// ////////////////////////////////////////////////
	public static StringFormatter getFormatter() {
		return formatter;
	}

	/**
	 * 提供言語リストを返す
	 * 
	 * @return
	 */
	public static Locale[] getAvailableLocales() {
		return availableLocales;
	}

	/**
	 * Builds the HibikiMessageTool on the first call and hands back that same instance afterwards;
	 * both getString overloads resolve their text through it.
	 */
	public static HibikiMessageTool getMessageTool() {
		if (messageTool == null) {
			messageTool = new HibikiMessageTool();
		}
		return messageTool;
	}

	/**
	 * 指定言語、指定キーに対応する言語リソースを取得する
	 * 
	 * @param locale
	 * @param key
	 * @param bundle
	 * @return
	 */
	public static String getString(Locale locale, String key, String bundle) {
		// The bundle argument selects the resource bundle, for example "BRD_Luxor" for the Luxor
		// labels in getFuncName.
		return getMessageTool().get(locale, key, bundle);
	}
	
	/**
	 * 指定言語、指定キーに対応する言語リソースを取得する
	 * 
	 * @param locale
	 * @param key
	 * @return
	 */
	public static String getString(Locale locale, String key) {
		return getMessageTool().get(locale, key);
	}

	/**
	 * Returns null on bad input, so callers must null-check before unboxing into an int.
	 */
	public static Integer toInt(String s) {
		return toInt(s, null);
	}

	/**
	 * Any text Integer.parseInt rejects yields the default, null included, since parseInt throws
	 * NumberFormatException for null: toInt("42", -1) gives 42, toInt("12a", -1) gives -1, and so
	 * does an out-of-range value like "3000000000".
	 */
	public static Integer toInt(String s, Integer defaultValueIfError) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return defaultValueIfError;
		}
	}

	public static Long toLong(String s) {
		return toLong(s, null);
	}

	/**
	 * Same rule as toInt but with long range, so "3000000000" parses here while toInt rejects it.
	 */
	public static Long toLong(String s, Long defaultValueIfError) {
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			return defaultValueIfError;
		}
	}

	/**
	 * Uses the same parse rule as toInt, so it agrees exactly with whether toInt would return a
	 * value or the default.
	 */
	public static boolean isInt(String string) {
		try {
			Integer.parseInt(string);
		} catch (NumberFormatException e) {
			return false;
		}
		return true;
	}
	
	public static boolean isLong(String string) {
		try {
			Long.parseLong(string);
		} catch (NumberFormatException e) {
			return false;
		}
		return true;
	}
	
	/**
	 * A null or empty array gives a new empty list; otherwise the elements are copied in order
	 * without any type conversion.
	 */
	public static List jsonArrayToList(JSONArray array) {
		if (array == null || array.length() == 0) {
			return new ArrayList();
		}
		List result = new ArrayList(array.length());
		for (int i = 0; i < array.length(); i++) {
			result.add(array.get(i));
		}
		return result;
	}
	
	/**
	 * Non-empty arrays are handed to json-lib's JSONArray.toList with String as the element class;
	 * null or empty gives a new empty list.
	 */
	public static List jsonArrayToStringList(JSONArray array) {
		if (array == null || array.length() == 0) {
			return new ArrayList();
		}
		return JSONArray.toList(array, String.class);
	}
	
	/**
	 * Silently drops entries that do not parse as ints, e.g. {"1","x","3"} gives [1, 3]; a null
	 * array throws NullPointerException in the for-each.
	 */
	public static List<Integer> strsToIntegerList(String[] arr) {
		List<Integer> result = new ArrayList<Integer>();
		for (String elem: arr) {
			if (isInt(elem)) {
				result.add(Integer.parseInt(elem));
			}
		}
		return result;
	}
	
	/**
	 * リクエストしたLuxorFuncの名前をreturnする
	 * 
	 * @param func
	 * @return
	 */
	public static String getFuncName(String func) {
		// The locale comes from the current request, so this overload only works while a request
		// is being handled.
		Locale locale = SessionValidator.getRequestLocale();
		return getFuncName(func, locale);
	}

	/**
	 * リクエストしたLuxorFuncの名前をreturnする
	 * 
	 * @param func
	 * @param locale
	 * @return
	 */
	public static String getFuncName(String func, Locale locale) {
		// These two literal values are matched before the enum lookup, so they never reach
		// toComponent.
		if("cabinet".equals(func)) {
			return getString(locale, "Luxor.UnifiedSearch.Component.binder.type.cabinet", "BRD_Luxor");
		} else if("cabinet&binder".equals(func)) {
			return getString(locale, "Luxor.UnifiedSearch.Component.binder.label", "BRD_Luxor");
		}
		LuxorClient.Component component = LuxorClient.Component.toComponent(func);
		
		if(LuxorClient.Component.binder == component) {
			return getString(locale, "Luxor.UnifiedSearch.Component.binder.type.binder", "BRD_Luxor");
		} else if(LuxorClient.Component.document == component) {
			return getString(locale, "Luxor.UnifiedSearch.Component.doc.label", "BRD_Luxor");
		} else if(LuxorClient.Component.imp == component ) { 
			return getString(locale, "Luxor.UnifiedSearch.Component.imp.label", "BRD_Luxor");
		} else if(LuxorClient.Component.process == component) {
			return getString(locale, "Luxor.UnifiedSearch.Component.process.label", "BRD_Luxor");
		} else { /* 未定義のfuncが指定された場合、通常は起こり得ない */
			// Not localized: returns a diagnostic string with the raw value, e.g. "Undefined Func
			// Name. func = foo".
			return "Undefined Func Name. func = " + func;
		}
	}
	
	/**
	 * LuxorServerからのdataが返す日付に対して、ISO8601で定義するformatに対応してフォーマットする
	 * 
	 * @param dateStr
	 * @return
	 */
	public static Date formatLuxorDateStr(String dateStr) {
		// A new SimpleDateFormat is built on each call because instances are not thread-safe. The
		// 'T' and 'Z' are literals, so only whole-second UTC strings parse; an offset like
		// "+09:00" or fractional seconds fail, and then the error is logged and null returned.
		TimeZone GMT = TimeZone.getTimeZone("GMT");
		
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		df.setTimeZone(GMT);
		
		try {
			Date date = df.parse(dateStr);
			return date; 
		} catch (ParseException e) {
			Log.error("Illegal date string format: " + dateStr);
			return null;
		}
	}
	
	/**
	 * Luxorにリクエストする際に、日付を指定のformatで定義する
	 * 
	 * @param date
	 * @return
	 */
	public static String serializeLuxorDate(Date date) {
		// Inverse of formatLuxorDateStr: same pattern in GMT, so the output always ends in a
		// literal Z; a null date gives null.
		TimeZone GMT = TimeZone.getTimeZone("GMT");
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		df.setTimeZone(GMT);
		if(date == null) return null;
		
		return df.format(date);
	}

	/**
	 * Account をロードします。
	 * @param accountId
	 * @return
	 */
	public static Account loadAccount(int accountId) {
		// Any exception from the account manager is logged and swallowed, so callers get null
		// whenever the lookup fails and must check for it.
		Account act = null;
		
		try {
			act = Application.getInstance().getHibikiApplication().getAccountManager().getAccountInstance(accountId);
		} catch (Exception e) {
			Log.error("LuxorTool.loadAccount(). failed to load account, accountId=" + accountId, e);
		}
		return act;
	}

	
	/**
	 * formatter#urlと同じ
	 * 
	 * @param path
	 * @return
	 */
	public static String url(String path) {
		// Strips one leading slash before delegating, so "/img/a.gif" and "img/a.gif" give the
		// same URL; a null path throws NullPointerException.
		if(path.startsWith("/")) {
			path = path.substring(1);
		}
		return formatter.url(path);
	}
	
	/**
	 * 指定したdisplayFilenameに対応するicon画像のリンク先のURLを返す。
	 * 
	 * @param request
	 * @param displayFileName
	 * @return
	 */
	public static String getDownloadFileIconURL(HttpServletRequest request, String displayFileName) {
		// Flow: extension of the display name, then IconTool's icon name, then an image URL that
		// may vary by user agent, then url(). A null request passes a null user agent.
		String extension = FileUtil.getExtension(displayFileName);
		String userAgent = null;
		if(request != null) userAgent = request.getHeader("User-Agent");
		String url = ImageUtil.imageURL(IconTool.getIconName(extension), userAgent);
		return url(url);
	}

	/**
	 * Contentに対して、xml escapeを実行する。
	 * @param content
	 * @return
	 */
	public static String escapeContent(String content) {
		// Null or empty content gives "". The map replacements run on the already XML-escaped
		// text, so map keys must be written in escaped form to match.
		if(StringUtils.isEmpty(content)) return "";
		/* XSS対策などのため、xml escapeを行う */
		String result = StringFormatter.escapeXml(content);
		
		/* 検索結果表示用のエスケープマップに従って置換する */
		result = escape(result, LuxorRequest.ESCAPING_RESULT_CONTENT_MAP);
		return result;
	}
	
	/**
	 * 指定した文字列を文字列マップに基づいてエスケープして置換する
	 * 
	 * @param str 対象文字列
	 * @param escapingMap エスケープ対象の文字列マップ
	 * @return
	 */
	public static String escape(String str, Map<String, String> escapingMap) {
		// Replacements run in the map's key iteration order, each on the output of the earlier
		// ones, so overlapping keys depend on that order. Null or empty input gives "".
		if(StringUtils.isEmpty(str)) return "";
		/* 指定されたMapに従って置換する */
		for (String key: escapingMap.keySet()) {
			if(str.contains(key)) str = StringUtils.replace(str, key, escapingMap.get(key));
		}
		return str;
	}
	

	
	/**
	 * 指定した文字列が英数字以外のASCII文字のみで構成されているか判定する。
	 * 全角英数記号は半角に変換して判定し、一部の全角記号は判定対象外とする。
	 * 
	 * @param keyword
	 * @return
	 */
	public static boolean isAsciiAndExcludeDigitLetter(String keyword) {
		/* 判定対象外の全角記号 */
		final char unicode_zen_dot = 12290; // 。
		final char unicode_zen_comma = 12289; // 、
		final char unicode_zen_apostrophe = 8217; // ’
		final char unicode_zen_middle = 12539; // ・
		final char unicode_end_brace = 12301; // 」
		final char unicode_start_brace = 12300; // 「
		final char unicode_yen = 65509; // ￥
		final char unicode_zen_quot = 8220; // “
		final char unicode_zen_end_quot = 8221; // ”
		final char unicode_zen_space = 12288; // 全角スペース
		
		// Half-width conversion runs first; the loop then skips the listed full-width punctuation
		// and folds any remaining full-width ASCII forms before testing.
		keyword = KanaConverter.hankakuConvert(keyword);
		
		// Returns false at the first character that, after skipping and folding, is outside ASCII
		// or is a digit or letter: "!?" and full-width "！" give true, "a!" or any kanji gives
		// false.
		for (int index = 0; index < keyword.length(); index++) {
			char c = keyword.charAt(index);
			/* 判定対象外の全角記号はチェックしない */
			if( c == unicode_zen_quot || c == unicode_zen_end_quot
					|| c == unicode_zen_apostrophe
					|| c == unicode_zen_comma || c == unicode_zen_dot
					|| c == unicode_zen_middle || c == unicode_zen_space
					|| c == unicode_end_brace || c == unicode_start_brace
					|| c == unicode_yen) {
				continue;
			}
			/* 全角英数記号One-Byteに変換 */
			if (c > 0xFF00 && c < 0xFF5F) {
				// Full-width forms U+FF01 to U+FF5E sit 0xFEE0 above ASCII: full-width 'Ａ' 0xFF21
				// minus 0xFEE0 is 0x41 'A', which is then rejected as a letter.
				c -= 0xFEE0;
			}
			/* ASCII範囲判断 */
			if (!(c <= 0x7F)) return false;
			/* 数字判断 */
			if (c >= 0x30 && c <= 0x39) return false;
			/* 大字母判断 */
			if (c >= 0x41 && c <= 0x5A) return false;
			/* 小字母判断 */
			if (c >= 0x61 && c <= 0x7A) return false;
		}
		// Also reached for an empty keyword, since the loop never runs, so "" counts as true.
		return true;
	}
	/**
	 * Maps an error code to a message key and bundle. The session and system codes use "HBK", 100
	 * uses "BRD", and the rest keep "BRD_Luxor"; 10102 and 10103 share one key. Unknown codes
	 * return "error_code : N" without localization.
	 */
	public static String getErrorMessage(int errCode){
		Locale locale = SessionValidator.getRequestLocale();
		String msg = null;
		String key = null;
		String BRD = "BRD_Luxor";
		
		switch (errCode) {
		case 10005://LUXOR_SESSION_ERROR
			key = "error.logout.invalidSession";
			BRD = "HBK";
			break;
		case 10001://LUXOR_SYSTEM_ERROR
			key = "error.message.exception";
			BRD = "HBK";
			break;
		case 10101://LUXOR_CONNECTION_FAILED
			key = "Luxor.UnifiedSearch.error.luxorServerConnectionFailed";
			break;
		case 10103://LUXOR_SEARCH_ERROR
			key = "Luxor.UnifiedSearch.error.search.inServer";
			break;
		case 10102://LUXOR_SERVER_ERROR
			key = "Luxor.UnifiedSearch.error.search.inServer";
			break;
		case 10201://LUXOR_ERROR_KIND_KEYWORD_EMPTY
			key = "Luxor.UnifiedSearch.error.keyword.empty";
			break;
		case 10202://LUXOR_ERROR_KIND_TARGET_EMPTY
			key = "Luxor.UnifiedSearch.error.targetFunc.empty";
			break;
		case 100:
			key = "FullTextSearch.OverAccess.message";
			BRD = "BRD";
			break;
		default:
			msg = "error_code : " + errCode;
			return msg;
		}
		msg = getString(locale ,key , BRD);
		return msg;
	}
	
	/**
	 * IE判断を行う
	 * 
	 * @param request
	 * @return IEの場合true
	 */
	public static boolean isIE(HttpServletRequest request) {
		// A null header gives false. The index must be above 0, so "msie" or "trident" at the very
		// start of the header does not count.
		String userAgent = request.getHeader("USER-AGENT");
		if (userAgent == null) return false;
		return userAgent.toLowerCase().indexOf("msie") > 0
				|| userAgent.toLowerCase().indexOf("trident") > 0;
	}
	
	/**
	 * IEバージョンを取得する
	 * 
	 * @param request
	 * @return
	 */
	public static int getIEVersion(HttpServletRequest request) {
		
		// A missing header becomes "", giving -1. Only the one character after "msie " is parsed,
		// e.g. "msie 8.0" gives 8, and a non-digit there gives -1 through toInt. A Trident-only
		// agent has no "msie", so it also gives -1.
		String USER_AGENT = StringUtils.defaultString(request.getHeader("USER-AGENT")).toLowerCase();
		int indexOf = USER_AGENT.indexOf("msie");
		
		if (indexOf > 0) {
			String ver = USER_AGENT.substring(indexOf + 5, indexOf + 6);
			return toInt(ver, -1);
		}
		return -1;
	}

}
