package jp.co.fenritia.insuite.common.calendar;

import java.sql.SQLException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A calendar of rest days.
 */
public interface Holidays {

	/**
	 * Whether the day of the date, in the time zone, is a rest day.
	 */
	boolean isRestDay(Date date, TimeZone tz, Locale locale) throws SQLException;
}
