package jp.co.fenritia.insuite.system.utils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.Application;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Text formatting for HTML, JavaScript, dates and numbers; also a Velocity tool, so its static
 * methods are called on instances too.
 */
public class StringFormatter {

	private static final Pattern URL = Pattern.compile("(https?|ftp)://(?:(?!&(?:quot|lt|gt|#39);)[A-Za-z0-9\\-._~:/?#\\[\\]@!$&'()*+,;=%])+");

	/**
	 * Escapes &amp;, &lt;, &gt;, " and ' for HTML text and attributes. Null gives "".
	 */
	public static String escapeXml(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * The text cut to at most max characters ("..." marks a cut), then escaped.
	 */
	public static String escapeXml(String s, int max) {
		return escapeXml(abbreviate(s, max));
	}

	/**
	 * Escaped like escapeXml, with line breaks turned into &lt;br/&gt; for display.
	 */
	public static String escapeXml2(String s) {
		return escapeXml(s).replace("\r\n", "<br/>").replace("\r", "<br/>").replace("\n", "<br/>");
	}

	public static String escapeXml2(String s, int max) {
		return escapeXml2(abbreviate(s, max));
	}

	private static String abbreviate(String s, int max) {
		return s != null && s.length() > max ? s.substring(0, Math.max(max - 3, 0)) + "..." : s;
	}

	/**
	 * Escapes the text for a JavaScript string literal in either quote. Null gives "".
	 */
	public static String escapeJSString(String s) {
		return s == null ? "" : StringEscapeUtils.escapeJavaScript(s);
	}

	/**
	 * Wraps every http, https and ftp URL of an HTML text in a link that opens a new window.
	 */
	public static String showLink(String html) {
		if (html == null) {
			return "";
		}
		Matcher m = URL.matcher(html);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(sb, Matcher.quoteReplacement("<a href=\"" + m.group() + "\" target=\"_blank\">" + m.group() + "</a>"));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	public static String escapeXmlShowLink(String s) {
		return showLink(escapeXml(s));
	}

	/**
	 * Turns the Unicode line and paragraph separators (U+2028, U+2029), which end a JavaScript
	 * string literal, into "\n". Null stays null.
	 */
	public static String replaceSeparator(String s) {
		return s == null ? null : s.replace('\u2028', '\n').replace('\u2029', '\n');
	}

	/** The text without carriage returns and line feeds; null stays null. */
	public static String removeCRLF(String s) {
		return s == null ? null : s.replace("\r", "").replace("\n", "");
	}

	/** The time in the request's time zone (the system's outside a request). */
	public static String formatDate(long millis, String pattern) {
		return formatDate(new Date(millis), pattern, null);
	}

	/**
	 * @param tz null for the request's time zone
	 */
	public static String formatDate(Date date, String pattern, TimeZone tz) {
		if (date == null) {
			return "";
		}
		SimpleDateFormat df = new SimpleDateFormat(pattern);
		df.setTimeZone(tz != null ? tz : requestTimeZone());
		return df.format(date);
	}

	/**
	 * The date with timePattern when it falls on today in the time zone, otherwise with
	 * datePattern.
	 */
	public static String formatDate(Date date, String timePattern, String datePattern, TimeZone tz) {
		if (date == null) {
			return "";
		}
		boolean today = formatDate(date, "yyyyMMdd", tz).equals(formatDate(new Date(), "yyyyMMdd", tz));
		return formatDate(date, today ? timePattern : datePattern, tz);
	}

	private static TimeZone requestTimeZone() {
		TimeZone tz = SessionValidator.getRequestTimeZone();
		return tz != null ? tz : TimeZone.getDefault();
	}

	/** The number with leading zeros to the width, e.g. (5, 2) gives "05". */
	public static String zeroPadding(long n, int width) {
		return String.format("%0" + width + "d", n);
	}

	/** The number in a DecimalFormat pattern, e.g. "#,##0.0". */
	public static String formatNumber(double n, String pattern) {
		return new DecimalFormat(pattern).format(n);
	}

	/** The number in the locale's usual form; null gives "". */
	public static String formatNumber(Number n, Locale locale) {
		return n == null ? "" : NumberFormat.getNumberInstance(locale != null ? locale : Locale.getDefault()).format(n);
	}

	/** A byte count in megabytes with two decimals, e.g. 1572864 gives "1.50"; null gives "". */
	public static String formatByteToMb(Number bytes) {
		return bytes == null ? "" : new DecimalFormat("#,##0.00").format(bytes.doubleValue() / (1024 * 1024));
	}

	/**
	 * The absolute URL of a path in the application: the configured context URL (ending with "/")
	 * followed by the path.
	 */
	public static String url(String path) {
		return Application.getHibikiApplication().getConfigurations().getSystemConfig().getContextUrl() + path;
	}
}
