package jp.co.fenritia.insuite.system.velocity;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * The Velocity date tool, with time zone aware helpers.
 */
public class DateTool extends org.apache.velocity.tools.generic.DateTool {

	/** The day of week of the date in the zone: 1 for Sunday to 7 for Saturday. */
	public Integer getDayOfWeek(Date date, TimeZone tz) {
		Calendar c = Calendar.getInstance(tz);
		c.setTime(date);
		return c.get(Calendar.DAY_OF_WEEK);
	}
}
