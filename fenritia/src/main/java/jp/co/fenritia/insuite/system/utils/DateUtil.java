package jp.co.fenritia.insuite.system.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Dates as the fixed-width text "yyyy-MM-dd HH:mm:ss" that the tables store and compare, in GMT
 * unless a zone is given. Also put into template contexts as an instance.
 */
public class DateUtil {

	public static final TimeZone GMT = TimeZone.getTimeZone("GMT");

	private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

	/** Digits of year, month, day, hour, minute and second in the compact form. */
	private static final int[] WIDTHS = {4, 2, 2, 2, 2, 2};

	/** The sentinels that stand for an unset open and close date. */
	public static final Date INFINITE_PAST_DATE = parseDateString("0002-01-01 00:00:00", GMT);
	public static final Date INFINITE_FUTURE_DATE = parseDateString("9999-12-31 00:00:00", GMT);

	public static String serializeDate() {
		return serializeDate(new Date());
	}

	public static String serializeDate(Date date) {
		return serializeDate(date, GMT);
	}

	public static String serializeDate(Date date, TimeZone tz) {
		return serializeDate(date, tz, FORMAT);
	}

	public static String serializeDate(Date date, TimeZone tz, String format) {
		if (date == null) {
			return null;
		}
		SimpleDateFormat df = new SimpleDateFormat(format);
		df.setTimeZone(tz != null ? tz : TimeZone.getDefault());
		return df.format(date);
	}

	public static Date parseDateString(String s) {
		return parseDateString(s, GMT);
	}

	/**
	 * Reads any form that normalizeDateString accepts; a day or month out of range rolls over
	 * (2023-02-30 is 2023-03-02), which callers detect by formatting the result again. Returns null
	 * when the text is no date.
	 */
	public static Date parseDateString(String s, TimeZone tz) {
		String n = normalizeDateString(s);
		if (n == null) {
			return null;
		}
		SimpleDateFormat df = new SimpleDateFormat(FORMAT);
		df.setTimeZone(tz != null ? tz : TimeZone.getDefault());
		try {
			return df.parse(n);
		} catch (ParseException e) {
			return null;
		}
	}

	public static Calendar parseDateStringAsCalendar(String s, TimeZone tz) {
		Date d = parseDateString(s, tz);
		if (d == null) {
			return null;
		}
		Calendar cal = Calendar.getInstance(tz != null ? tz : TimeZone.getDefault());
		cal.setTime(d);
		return cal;
	}

	public static LocalDate parseLocalDate(String s) {
		int[] f = fields(s);
		return f == null ? null : LocalDate.of(f[0], f[1], f[2]);
	}

	public static String serializeLocalDate(LocalDate date) {
		return date == null ? null : date.toString();
	}

	/**
	 * Splits the text into year, month, day, hour, minute and second. Digits alone are cut by width
	 * ("20130301" or "201303011200"); otherwise any non-digits separate the parts ("2013/3/1 9:05").
	 * A fraction of the second, as a driver gives a date-time ("2013-03-01 09:05:00.0"), is left
	 * out. Missing parts are 1 for month and day and 0 for the time. The last element tells how
	 * many parts were given. Null when the text has no such form or the year is 0.
	 */
	private static int[] fields(String s) {
		if (s == null) {
			return null;
		}
		s = s.trim().replaceFirst("(:[0-9]+)\\.[0-9]+$", "$1");
		List<String> parts = new ArrayList<>();
		if (s.matches("[0-9]+")) {
			int p = 0;
			for (int i = 0; i < WIDTHS.length && p < s.length(); i++) {
				if (p + WIDTHS[i] > s.length()) {
					return null;
				}
				parts.add(s.substring(p, p + WIDTHS[i]));
				p += WIDTHS[i];
			}
			if (p != s.length()) {
				return null;
			}
		} else {
			for (String t : s.split("[^0-9]+")) {
				if (t.length() > 0) {
					parts.add(t);
				}
			}
			if (!s.matches("[0-9].*")) {
				return null;
			}
		}
		if (parts.isEmpty() || parts.size() > 6) {
			return null;
		}
		int[] r = {0, 1, 1, 0, 0, 0, parts.size()};
		for (int i = 0; i < parts.size(); i++) {
			if (parts.get(i).length() > WIDTHS[i]) {
				return null;
			}
			r[i] = Integer.parseInt(parts.get(i));
		}
		return r[0] == 0 ? null : r;
	}

	private static String format(int[] f) {
		return String.format("%04d-%02d-%02d %02d:%02d:%02d", f[0], f[1], f[2], f[3], f[4], f[5]);
	}

	/**
	 * Brings a date text into the form "yyyy-MM-dd HH:mm:ss", e.g. "2013/03/01 01:00" gives
	 * "2013-03-01 01:00:00" and "201303" gives "2013-03-01 00:00:00". The parts are not checked
	 * against the calendar. Null for null or unreadable text.
	 */
	public static String normalizeDateString(String s) {
		int[] f = fields(s);
		return f == null ? null : format(f);
	}

	/**
	 * The start of the period that the compact text names: "2023" is 2023-01-01 00:00:00 and
	 * "202303" is 2023-03-01 00:00:00; "2023----" (unset parts as placeholders) is read as "2023".
	 */
	public static String normalizeStartDateString(String s) {
		return normalizeDateString(s);
	}

	/**
	 * The start of the period after the one that the text names, as an exclusive upper bound:
	 * "2023" gives 2024-01-01 00:00:00 and "20230331" gives 2023-04-01 00:00:00.
	 */
	public static String normalizeEndDateString(String s) {
		int[] f = fields(s);
		if (f == null) {
			return null;
		}
		Calendar cal = new GregorianCalendar(GMT);
		cal.clear();
		cal.set(f[0], f[1] - 1, f[2], f[3], f[4], f[5]);
		int[] units = {Calendar.YEAR, Calendar.MONTH, Calendar.DATE, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};
		cal.add(units[f[6] - 1], 1);
		return serializeDate(cal.getTime(), GMT);
	}

	/**
	 * The six parts of a date text as strings ("2013", "03", "01", "00", "00", "00"), or null.
	 */
	public static String[] splitDateString(String s) {
		String n = normalizeDateString(s);
		return n == null ? null : n.split("[- :]");
	}

	public static int[] splitDateStringAsInt(String s) {
		int[] f = fields(s);
		if (f == null) {
			return null;
		}
		int[] r = new int[6];
		System.arraycopy(f, 0, r, 0, 6);
		return r;
	}

	/**
	 * Joins year, month, day, ... into the compact form "yyyyMMddHHmmss" (as many parts as given).
	 * Null when the year is not positive.
	 */
	public static String join(int[] parts) {
		if (parts == null || parts.length == 0 || parts[0] <= 0) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length && i < WIDTHS.length; i++) {
			sb.append(String.format("%0" + WIDTHS[i] + "d", parts[i]));
		}
		return sb.toString();
	}

	/**
	 * Fills unset ("--") month and day of a set year with the first month and day, in place.
	 */
	public static void complementStartDate(String[] ymd) {
		if (ymd[0] == null || ymd[0].startsWith("-")) {
			return;
		}
		if (ymd[1] == null || ymd[1].startsWith("-")) {
			ymd[1] = "01";
		}
		if (ymd[2] == null || ymd[2].startsWith("-")) {
			ymd[2] = "01";
		}
	}

	/**
	 * Fills unset ("--") month and day of a set year with December and the month's last day, in
	 * place.
	 */
	public static void complementEndDate(String[] ymd) {
		if (ymd[0] == null || ymd[0].startsWith("-")) {
			return;
		}
		if (ymd[1] == null || ymd[1].startsWith("-")) {
			ymd[1] = "12";
		}
		if (ymd[2] == null || ymd[2].startsWith("-")) {
			Calendar cal = new GregorianCalendar(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, 1);
			ymd[2] = String.format("%02d", cal.getActualMaximum(Calendar.DAY_OF_MONTH));
		}
	}

	/**
	 * The keys of the sub-periods of a period: the months "yyyy-MM" of a year "yyyy", and the days
	 * "yyyy-MM-dd" of a month "yyyyMM". Empty for any other period.
	 */
	public static String[] getSubPeriodStartDateStrings(String period) {
		List<String> r = new ArrayList<>();
		if (period != null && period.length() == 4) {
			for (int m = 1; m <= 12; m++) {
				r.add(period + String.format("-%02d", m));
			}
		} else if (period != null && period.length() == 6) {
			Calendar cal = new GregorianCalendar(Integer.parseInt(period.substring(0, 4)), Integer.parseInt(period.substring(4)) - 1, 1);
			int max = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
			for (int d = 1; d <= max; d++) {
				r.add(period.substring(0, 4) + "-" + period.substring(4) + String.format("-%02d", d));
			}
		}
		return r.toArray(new String[r.size()]);
	}

	/**
	 * Whether two date texts name the same date and time, however they are padded.
	 */
	public static boolean isSameDateString(String a, String b) {
		String na = normalizeDateString(a);
		return na != null && na.equals(normalizeDateString(b));
	}

	public static Date addDate(Date date, int days) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.DATE, days);
		return cal.getTime();
	}

	/** Today as the number yyyyMMdd. */
	public static Integer getTodayInteger() {
		return Integer.valueOf(serializeDate(new Date(), TimeZone.getDefault(), "yyyyMMdd"));
	}

	public static int getThisYear(TimeZone tz) {
		return Calendar.getInstance(tz).get(Calendar.YEAR);
	}

	public static int getThisMonth(TimeZone tz) {
		return Calendar.getInstance(tz).get(Calendar.MONTH) + 1;
	}

	public static int getThisDay(TimeZone tz) {
		return Calendar.getInstance(tz).get(Calendar.DATE);
	}

	public static int getThisHour(TimeZone tz) {
		return Calendar.getInstance(tz).get(Calendar.HOUR_OF_DAY);
	}

	public static int getThisMinute(TimeZone tz) {
		return Calendar.getInstance(tz).get(Calendar.MINUTE);
	}

	/**
	 * The zone's current offset as a custom time zone id, e.g. "GMT+09:00".
	 */
	public static String getCustomTimeZoneId(TimeZone tz) {
		int min = tz.getOffset(System.currentTimeMillis()) / 60000;
		return String.format("GMT%s%02d:%02d", min < 0 ? "-" : "+", Math.abs(min) / 60, Math.abs(min) % 60);
	}
}
