package jp.co.fenritia.insuite.common.calendar;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Calendar helpers that work in a given time zone.
 */
public final class CalendarUtil {

	private CalendarUtil() {
	}

	/**
	 * A calendar set to the date in the time zone; a null locale means the default one.
	 */
	public static Calendar getInstance(Date date, TimeZone tz, Locale locale) {
		Calendar cal = locale != null ? Calendar.getInstance(tz, locale) : Calendar.getInstance(tz);
		cal.setTime(date);
		return cal;
	}

	/**
	 * Sets the year, month and day of dest to those of ref, keeping the time of day of dest.
	 */
	public static void setYmdOnly(Calendar dest, Calendar ref) {
		dest.set(ref.get(Calendar.YEAR), ref.get(Calendar.MONTH), ref.get(Calendar.DAY_OF_MONTH));
	}

	public static boolean isSameDay(Calendar cal1, Calendar cal2) {
		return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
				&& cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
	}
}
