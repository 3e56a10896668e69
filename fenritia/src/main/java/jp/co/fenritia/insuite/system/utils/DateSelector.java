package jp.co.fenritia.insuite.system.utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.insuite.common.session.SessionValidator;

/**
 * The model of a date (and time) chosen with select boxes: year, month, day, hour and minute,
 * each of which may be left unset. An unset year is {@link #NO_YEAR}, an unset other part -1.
 * The request parameters are &lt;name&gt;_Y, _M, _D, _H and _MI ("----" and "--" for unset).
 */
public class DateSelector {

	/** The year of the "not specified" choice. */
	public static final int NO_YEAR = 1700;

	/** How many years before and after this year the default choices reach. */
	private static final int YEARS_BEFORE = 50;
	private static final int YEARS_AFTER = 30;

	private TimeZone timeZone;
	private int year = NO_YEAR;
	private int month = -1;
	private int day = -1;
	private int hour = -1;
	private int minute = -1;
	private int second = -1;
	private boolean end = false;
	private int minYear;
	private int maxYear;

	public DateSelector() {
		TimeZone tz = SessionValidator.getRequestTimeZone();
		this.timeZone = tz != null ? tz : TimeZone.getDefault();
		int thisYear = Calendar.getInstance(timeZone).get(Calendar.YEAR);
		this.minYear = thisYear - YEARS_BEFORE;
		this.maxYear = thisYear + YEARS_AFTER;
	}

	public DateSelector(Date date) {
		this();
		setSelectedDate(date);
	}

	/**
	 * Reads the selection from the request.
	 *
	 * @param type 0 for the start of a period, 1 for its end: unset month and day of a set year
	 *            then stand for the first or the last ones
	 * @param withSecond whether a seconds parameter (_S) is read too
	 */
	public static DateSelector parseHttpParameters(HttpServletRequest request, String name, int type, boolean withSecond) {
		DateSelector s = new DateSelector();
		int y = parse(request.getParameter(name + "_Y"));
		s.setSelectedDate(s.timeZone, y < 0 ? NO_YEAR : y, parse(request.getParameter(name + "_M")),
				parse(request.getParameter(name + "_D")), parse(request.getParameter(name + "_H")),
				parse(request.getParameter(name + "_MI")), withSecond ? parse(request.getParameter(name + "_S")) : -1, type == 1);
		return s;
	}

	private static int parse(String s) {
		try {
			return s == null ? -1 : Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Sets every part; -1 (and {@link #NO_YEAR} for the year) leaves a part unset.
	 *
	 * @param tz the zone the parts are read in; null keeps the current one
	 * @param end whether unset month, day and time stand for the end of the period
	 */
	public void setSelectedDate(TimeZone tz, int year, int month, int day, int hour, int minute, int second, boolean end) {
		if (tz != null) {
			this.timeZone = tz;
		}
		this.year = year < 0 ? NO_YEAR : year;
		this.month = month;
		this.day = day;
		this.hour = hour;
		this.minute = minute;
		this.second = second;
		this.end = end;
	}

	/**
	 * Sets the parts from a date in this selector's zone; null unsets all.
	 */
	public void setSelectedDate(Date date) {
		if (date == null) {
			setSelectedDate(null, NO_YEAR, -1, -1, -1, -1, -1, false);
			return;
		}
		Calendar c = Calendar.getInstance(timeZone);
		c.setTime(date);
		setSelectedDate(null, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE),
				c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), false);
	}

	/**
	 * The chosen moment: unset parts are the first ones of the period, or the last ones for an
	 * end. Null when no year is chosen or the selection is not valid.
	 */
	public Date getSelectedDate() {
		if (year == NO_YEAR || !isValid()) {
			return null;
		}
		Calendar c = new GregorianCalendar(timeZone);
		c.clear();
		c.set(Calendar.YEAR, year);
		c.set(Calendar.MONTH, month > 0 ? month - 1 : end ? Calendar.DECEMBER : Calendar.JANUARY);
		c.set(Calendar.DATE, day > 0 ? day : end ? c.getActualMaximum(Calendar.DATE) : 1);
		c.set(Calendar.HOUR_OF_DAY, hour >= 0 ? hour : 0);
		c.set(Calendar.MINUTE, minute >= 0 ? minute : 0);
		c.set(Calendar.SECOND, second >= 0 ? second : 0);
		return c.getTime();
	}

	/**
	 * Whether the parts make a date: nothing chosen at all, or a year within the range with a
	 * real month, day and time where they are chosen. A day needs a month and a month needs a
	 * year.
	 */
	public boolean isValid() {
		if (year == NO_YEAR && month < 0 && day < 0 && hour < 0 && minute < 0) {
			return true;
		}
		if (year < minYear || year > maxYear || (day >= 0 && month < 0) || month > 12 || month == 0
				|| hour > 23 || minute > 59 || second > 59) {
			return false;
		}
		if (day >= 0) {
			Calendar c = new GregorianCalendar(year, month - 1, 1);
			return day >= 1 && day <= c.getActualMaximum(Calendar.DATE);
		}
		return true;
	}

	/**
	 * The day to show back for a period end: the forms store an end chosen without a time as the
	 * midnight after that day, so a selection at midnight shows the day before, without a time;
	 * any other selection is shown as it is.
	 */
	public DateSelector getEndDay() {
		Date d = getSelectedDate();
		if (d == null || hour != 0 || minute > 0 || second > 0) {
			return this;
		}
		Calendar c = Calendar.getInstance(timeZone);
		c.setTime(d);
		c.add(Calendar.DATE, -1);
		DateSelector s = new DateSelector();
		s.setYearRange(minYear, maxYear);
		s.setSelectedDate(timeZone, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE), -1, -1, -1, true);
		return s;
	}

	public void setYearRange(Integer min, Integer max) {
		this.minYear = min;
		this.maxYear = max;
	}

	/** The years offered, from the first to the last of the range. */
	public List<Integer> getYearChoices() {
		List<Integer> r = new ArrayList<>();
		for (int y = minYear; y <= maxYear; y++) {
			r.add(y);
		}
		return r;
	}

	public int getSelectedYear() {
		return year;
	}

	public int getSelectedMonth() {
		return month;
	}

	public int getSelectedDayOfMonth() {
		return day;
	}

	public int getSelectedHour() {
		return hour;
	}

	public int getSelectedMinute() {
		return minute;
	}
}
