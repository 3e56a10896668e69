/*
 * Decides whether a date is a rest day in a given time zone: weekends are answered from the
 * calendar alone, and only weekdays run a count query against the holiday table.
 */
package jp.co.fenritia.insuite.common.calendar;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;

import org.apache.commons.dbutils.handlers.ScalarHandler;

/**
 * The groupware's rest days: Saturdays, Sundays and the days of its holiday table (data source
 * "isdb", table IS_HOLIDAY, column HDATE as yyyy/MM/dd).
 */
public class InsuiteHolidays implements Holidays {

	public boolean isRestDay(Date date, TimeZone tz, Locale locale) throws SQLException {
		Calendar cal = CalendarUtil.getInstance(date, tz, locale);
		// The weekday is taken in tz: a Date at Friday 20:00 UTC is Saturday 05:00 at UTC+9, so it
		// returns true.
		int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
		if (dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY) {
			return true;
		}
		// Formatted in the same zone so the looked-up string names the day tested above.
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
		format.setTimeZone(tz);
		DatabaseSession db = Application.getHibikiApplication().getDatabaseSession("isdb");
		try {
			Number count = new DatabaseSessionQueryRunner(db).query("SELECT COUNT(*) FROM IS_HOLIDAY WHERE HDATE = ?",
					new ScalarHandler<Number>(), format.format(date));
			return count != null && count.intValue() > 0;
		} finally {
			db.close();
		}
	}
}
