/*
 * Builds preset date ranges that end now, formats them as display text and as yyyy/MM/dd value
 * pairs, renders a date-span picker, and validates user-entered start and end dates. getStartDate
 * maps a span key to a start date by subtracting a fixed amount from the end date.
 * getSpansJSONData applies the six presets against one shared end instant. checkDateSpanString
 * checks the start, then the end, then their order. It returns null when all checks pass, or else
 * a JSON object with an error message and code 10203. In the picker a year of "----" marks an
 * unselected date.
 */
package jp.co.fenritia.hibiki.smartdb.luxor.tool;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.fenritia.hibiki.smartdb.luxor.LuxorTool;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.helper.HtmlDateSpanPicker;
import jp.co.fenritia.insuite.system.utils.DateUtil;
import jp.co.fenritia.insuite.system.velocity.DateTool;

import net.sf.json.JSONObject;

import org.apache.commons.lang.time.DateUtils;
import org.jfree.date.SerialDate;

public class DateSpanTool {
	/**
	 * 選択無し
	 */
	public static final String SPAN_KEY_NONE = "none";
	/**
	 * 24hour
	 */
	public static final String SPAN_KEY_24HOUR = "24hour";
	/**
	 * 1week
	 */
	public static final String SPAN_KEY_1WEEK = "1week";
	/**
	 * 1month
	 */
	public static final String SPAN_KEY_1MONTH = "1month";
	/**
	 * 3month
	 */
	public static final String SPAN_KEY_3MONTH = "3month";
	/**
	 * 6month
	 */
	public static final String SPAN_KEY_6MONTH = "6month";
	/**
	 * 1year
	 */
	public static final String SPAN_KEY_1YEAR = "1year";

	/**
	 * One static DateTool serves every instance for weekday lookups.
	 */
	private static DateTool dateTool=new DateTool();

	/**
	 * SPAN_KEY_NONE is left out, so callers get only the six real spans, shortest first.
	 */
	public List<String> getSpanKeys() {
		List<String> keys = new ArrayList<String>();
		keys.add(SPAN_KEY_24HOUR);
		keys.add(SPAN_KEY_1WEEK);
		keys.add(SPAN_KEY_1MONTH);
		keys.add(SPAN_KEY_3MONTH);
		keys.add(SPAN_KEY_6MONTH);
		keys.add(SPAN_KEY_1YEAR);
		return keys;
	}

	public JSONObject getSpansJSONData() {
		Locale locale = SessionValidator.getRequestLocale();
		TimeZone timeZone = SessionValidator.getRequestTimeZone();
		JSONObject spans = new JSONObject();
		JSONObject text = new JSONObject();
		JSONObject value = new JSONObject();
		spans.put("text", text);
		spans.put("value", value);
		// Capturing now once makes all six spans end at the same instant, so their end labels
		// match.
		Date now = new Date();

		Date start = getStartDate(SPAN_KEY_24HOUR, now);
		text.put(SPAN_KEY_24HOUR, spanFormatToText(start, now, locale, timeZone));
		value.put(SPAN_KEY_24HOUR, spanFormatToValue(start, now, locale, timeZone));

		start = getStartDate(SPAN_KEY_1WEEK, now);
		text.put(SPAN_KEY_1WEEK, spanFormatToText(start, now, locale, timeZone));
		value.put(SPAN_KEY_1WEEK, spanFormatToValue(start, now, locale, timeZone));

		start = getStartDate(SPAN_KEY_1MONTH, now);
		text.put(SPAN_KEY_1MONTH, spanFormatToText(start, now, locale, timeZone));
		value.put(SPAN_KEY_1MONTH, spanFormatToValue(start, now, locale, timeZone));

		start = getStartDate(SPAN_KEY_3MONTH, now);
		text.put(SPAN_KEY_3MONTH, spanFormatToText(start, now, locale, timeZone));
		value.put(SPAN_KEY_3MONTH, spanFormatToValue(start, now, locale, timeZone));

		start = getStartDate(SPAN_KEY_6MONTH, now);
		text.put(SPAN_KEY_6MONTH, spanFormatToText(start, now, locale, timeZone));
		value.put(SPAN_KEY_6MONTH, spanFormatToValue(start, now, locale, timeZone));

		start = getStartDate(SPAN_KEY_1YEAR, now);
		text.put(SPAN_KEY_1YEAR, spanFormatToText(start, now, locale, timeZone));
		value.put(SPAN_KEY_1YEAR, spanFormatToValue(start, now, locale, timeZone));

		return spans;
	}

	/**
	 * Each test is independent and only one can match. An unknown key, or SPAN_KEY_NONE, returns
	 * null. Month subtraction uses Calendar rules, so one month before the 31st of March lands on
	 * the last day of February.
	 */
	public static Date getStartDate(String key, Date endDate) {
		Date start = null;
		if (SPAN_KEY_24HOUR.equals(key)) {
			start = DateUtils.addHours(endDate, -24);
		}
		if (SPAN_KEY_1WEEK.equals(key)) {
			start = DateUtils.addWeeks(endDate, -1);
		}
		if (SPAN_KEY_1MONTH.equals(key)) {
			start = DateUtils.addMonths(endDate, -1);
		}
		if (SPAN_KEY_3MONTH.equals(key)) {
			start = DateUtils.addMonths(endDate, -3);
		}
		if (SPAN_KEY_6MONTH.equals(key)) {
			start = DateUtils.addMonths(endDate, -6);
		}
		if (SPAN_KEY_1YEAR.equals(key)) {
			start = DateUtils.addYears(endDate, -1);
		}
		return start;
	}

	private String spanFormatToText(Date startDate, Date endDate, Locale locale, TimeZone timeZone) {
		// The weekday of each date is taken in the request time zone and inserted into that
		// date's label format.
		Integer weekIdx=dateTool.getDayOfWeek(startDate, timeZone);
		String format = LuxorTool.getMessageTool().get(
				"Luxor.UnifiedSearch.result.format.updDate", "BRD_Luxor", getWeekString(weekIdx, locale));
		String begin = LuxorTool.getFormatter().formatDate(startDate, format, timeZone);
		Integer endWeekIdx=dateTool.getDayOfWeek(endDate, timeZone);
		String endFormat = LuxorTool.getMessageTool().get(
				"Luxor.UnifiedSearch.result.format.updDate", "BRD_Luxor", getWeekString(endWeekIdx, locale));
		String end = LuxorTool.getFormatter().formatDate(endDate, endFormat, timeZone);
		// The separator between the two labels comes from a localized message rather than a
		// literal.
		String dash = LuxorTool.getMessageTool().get("char.dash", null, locale);
		return begin + dash + end;
	}

	private String spanFormatToValue(Date startDate, Date endDate, Locale locale, TimeZone timeZone) {
		String format = "yyyy/MM/dd";
		String begin = LuxorTool.getFormatter().formatDate(startDate, format, timeZone);
		String end = LuxorTool.getFormatter().formatDate(endDate, format, timeZone);
		// The value is the two yyyy/MM/dd strings in the request time zone joined by a pipe, start
		// first.
		return begin + "|" + end;
	}

	/**
	 * idx follows the Calendar numbering, where 1 is Sunday and 7 is Saturday; any other value
	 * yields an empty string.
	 */
	public static String getWeekString(int idx, Locale locale) {
		HibikiMessageTool msgTool = LuxorTool.getMessageTool();
		if (idx == 1) {
			return msgTool.get("format.weekday.short.Sunday", null, locale);
		}
		else if (idx == 2) {
			return msgTool.get("format.weekday.short.Monday", null, locale);
		}
		else if (idx == 3) {
			return msgTool.get("format.weekday.short.Tuesday", null, locale);
		}
		else if (idx == 4) {
			return msgTool.get("format.weekday.short.Wednesday", null, locale);
		}
		else if (idx == 5) {
			return msgTool.get("format.weekday.short.Thursday", null, locale);
		}
		else if (idx == 6) {
			return msgTool.get("format.weekday.short.Friday", null, locale);
		}
		else if (idx == 7) {
			return msgTool.get("format.weekday.short.Saturday", null, locale);
		}
		return "";
	}

	/**
	 * The default picker covers the last month up to today, with both dates formatted in the
	 * request time zone.
	 */
	public String renderYMD(String priex) {
		String format = "yyyy/MM/dd";
		TimeZone timeZone = SessionValidator.getRequestTimeZone();
		Date endDate = new Date();
		Date startDate = getStartDate(SPAN_KEY_1MONTH, endDate);
		String start = LuxorTool.getFormatter().formatDate(startDate, format, timeZone);
		String end = LuxorTool.getFormatter().formatDate(endDate, format, timeZone);
		return renderYMD(priex, start, end);
	}
	public String renderYMD(String priex, String startDate, String endDate) {
		HtmlDateSpanPicker d = new HtmlDateSpanPicker(priex, 2);
		d.setValues(startDate, endDate);
		return d.toString();
	}

	public JSONObject checkDateSpanString(String[] dateSpans, Locale locale) {
		JSONObject result = new JSONObject();

		if(dateSpans!=null&&dateSpans.length!=2){

		}

		// A null or empty array makes the first index access throw inside the try, so it is
		// reported as a start-date error. A one-element array fails the same way at the end-date
		// step.
		HtmlDateSpanPicker picker = new HtmlDateSpanPicker("",2);
		boolean isOK = true;
		try{
			// Only the start is set here, so a bad start is reported before the end is examined.
			picker.setValues(dateSpans[0], null);
			isOK = validateDate(picker.getStartYear(), picker.getStartMonth(), picker.getStartDayOfMonth());
			if(isOK) {
				// The month-length check runs only once the start has passed the all-or-nothing
				// field test.
				isOK = checkLastDayOfMonth(picker.getStartYear(), picker.getStartMonth(), picker.getStartDayOfMonth());
			}
		}catch(Exception e){
			isOK = false;
		}

		if (!isOK) {
			String msg = LuxorTool.getString(locale, "Luxor.UnifiedSearch.error.updDate", "BRD_Luxor");
			result.put("error", msg);
			result.put("error_code", 10203);
			return result;
		}

		isOK = true;
		try{
			// The end is checked the same way as the start, but through the end-side picker
			// fields.
			picker.setValues(null, dateSpans[1]);
			isOK = validateDate(picker.getEndYear(), picker.getEndMonth(), picker.getEndDayOfMonth());
			if(isOK) {
				isOK = checkLastDayOfMonth(picker.getEndYear(), picker.getEndMonth(), picker.getEndDayOfMonth());
			}
		}catch(Exception e){
			isOK = false;
		}

		if (!isOK) {
			String msg = LuxorTool.getString(locale, "Luxor.UnifiedSearch.error.updDate", "BRD_Luxor");
			result.put("error", msg);
			result.put("error_code", 10203);
			return result;
		}

		// Both sides are loaded together only after each has passed on its own, so the range check
		// sees two individually valid dates.
		picker.setValues(dateSpans[0], dateSpans[1]);
		if (!checkDateRange(picker)) {
			String msg = LuxorTool.getString(locale, "Luxor.UnifiedSearch.error.invalidRange", "BRD_Luxor");
			result.put("error", msg);
			result.put("error_code", 10203);
			return result;
		}
		return null;
	}

	/**
	 * SerialDate.lastDayOfMonth takes the month as 1 to 12. For example, month 2 in a non-leap
	 * year gives 28, so day 29 returns false.
	 */
	private boolean checkLastDayOfMonth(String sYear, String sMonth, String sDay) {
		int year = LuxorTool.toInt(sYear);
		int month = LuxorTool.toInt(sMonth);
		int day = LuxorTool.toInt(sDay);
		int lastDayOfMonth = SerialDate.lastDayOfMonth(month, year);
		return (day <= lastDayOfMonth);
	}

	// 開始日をLuxor用の日付文字列に変換する。未選択の場合はnull
	public String getPickerStartDateString(HtmlDateSpanPicker picker, TimeZone timeZone) {
		// An unselected start yields null, so no lower bound is sent to Luxor.
		if(picker.getStartYear().equals("----")) return null;
		String result = DateUtil.normalizeStartDateString(picker.getStartYear() + picker.getStartMonth() + picker.getStartDayOfMonth());
		Date date = DateUtil.parseDateString(result, timeZone);
		return LuxorTool.serializeLuxorDate(date);
	}

	// 終了日をLuxor用の日付文字列に変換する。未選択の場合はnull
	public String getPickerEndDateString(HtmlDateSpanPicker picker, TimeZone timeZone) {
		if(picker.getEndYear().equals("----")) return null;
		String result = DateUtil.normalizeEndDateString(picker.getEndYear() + picker.getEndMonth() + picker.getEndDayOfMonth());
		Date date = DateUtil.parseDateString(result, timeZone);
		return LuxorTool.serializeLuxorDate(date);
	}

	/**
	 * An unselected side is treated as open and never fails the check. Otherwise the normalized
	 * strings are compared lexicographically, and a start greater than the end fails.
	 */
	private boolean checkDateRange(HtmlDateSpanPicker picker) {
		String[] rtn = new String[2];
		if(picker.getStartYear().equals("----")) {
			rtn[0] = null;
		} else {
			rtn[0] = DateUtil.normalizeDateString(picker.getStartYear() + picker.getStartMonth() + picker.getStartDayOfMonth());
		}
		if(picker.getEndYear().equals("----")) {
			rtn[1] = null;
		}else{
			rtn[1] = DateUtil.normalizeDateString(picker.getEndYear() + picker.getEndMonth() + picker.getEndDayOfMonth());
		}
		if (rtn[0] != null && rtn[1] != null) {
			if(rtn[0].compareTo(rtn[1]) > 0 ) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Year, month and day must be either all unselected or all selected. A year with month "--",
	 * for example, fails.
	 */
	private boolean validateDate(String year, String month, String day) {
		if ((year.equals("----") && month.equals("--") && day.equals("--"))
				|| (!year.equals("----") && !month.equals("--") && !day.equals("--"))) {
			return true;
		}
		return false;
	}

}
