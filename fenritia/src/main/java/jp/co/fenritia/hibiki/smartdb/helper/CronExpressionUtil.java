/*
 * Turns a CronProperties schedule into a Quartz cron string, or into a localized text describing
 * it. The schedule is daily, weekly, monthly on a day of the month, or monthly on the nth weekday.
 * Both public entry points first call validateCronProperties, which returns a localized error
 * message or null, and they give back null whenever there is a message; after that they dispatch
 * on schedule type and subtype. The cron builders assemble second, minute, hour, day-of-month,
 * month, day-of-week and an optional year field, and they keep the result only if Quartz's
 * CronExpression parses it. The weekly and monthly text builders first build the cron string and
 * stop with null if that fails; then they format resource messages through the per-instance
 * HibikiMessageTool.
 */
package jp.co.fenritia.hibiki.smartdb.helper;

import java.text.ParseException;
import java.util.Locale;
import java.util.Map;

import jp.co.fenritia.insuite.resources.HibikiMessageTool;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.quartz.CronExpression;

public class CronExpressionUtil {

	/**
	 * Passed as the hour, this means every hour: the builders turn it into the "*" hour field, and
	 * the validators accept it as the lowest hour value.
	 */
	public static final int EVERY_TICK = -1;
	public static final String WILD_CARD = "*";

	/**
	 * The seconds field is always 0, so a schedule fires at the start of its minute.
	 */
	private static final int[] ZERO_ARRAY = { 0 };

	private static final String CRON_EXPRESSION_DAILY_KEY = "BinderNotify.cronExpression.daily";
	private static final String CRON_EXPRESSION_WEEKLY_KEY = "BinderNotify.cronExpression.weekly";
	private static final String CRON_EXPRESSION_MONTHLY_DAY_OF_MONTH_KEY = "BinderNotify.cronExpression.monthly.dayOfMonth";
	private static final String CRON_EXPRESSION_MONTHLY_EVERY_MONTH_KEY = "BinderNotify.cronExpression.monthly.everyMonth";
	private static final String CRON_EXPRESSION_MONTHLY_DAY_OF_NTH_WEEK_KEY = "BinderNotify.cronExpression.monthly.dayOfNthWeek";
	private static final String CRON_EXPRESSION_MONTH_KEY = "BinderNotify.cronExpression.month";
	private static final String CRON_EXPRESSION_DAY_OF_WEEK_KEY = "BinderNotify.cronExpression.dayOfWeek";
	private static final String CRON_EXPRESSION_ARRAY_SEPARATOR_KEY = "BinderNotify.cronExpression.arraySeparator";
	private static final String CRON_EXPRESSION_EVERY_DAY_OF_WEEK_KEY = "BinderNotify.cronExpression.dayOfWeek.daily";

	/**
	 * Maps month number to the longest length that month can have. February is 29, so day 29
	 * passes validation for February. The map is read only when the day is 30 or more.
	 */
	private static final Map<Integer, Integer> maxDaysInMonth = ArrayUtils.toMap(
			new Integer[][] { { 1, 31 }, { 2, 29 }, { 3, 31 }, { 4, 30 }, { 5, 31 }, { 6, 30 }, { 7, 31 }, { 8, 31 },
					{ 9, 30 }, { 10, 31 }, { 11, 30 }, { 12, 31 } });

	/**
	 * The no-argument constructor keeps this default tool; the locale constructor replaces it with
	 * one for that locale.
	 */
	HibikiMessageTool t = new HibikiMessageTool();

	public CronExpressionUtil() {
	}

	public CronExpressionUtil(Locale locale) {
		this();
		t = new HibikiMessageTool(locale);
	}

	/**
	 * Validation runs first, and it already throws UnsupportedOperationException for an unknown
	 * schedule type.
	 */
	public String makeCronExpression(CronProperties prop) {
		if (validateCronProperties(prop) != null) {
			return null;
		}

		if (CronProperties.SCHEDULE_TYPE_DAILY.equals(prop.getScheduleType())) {
			return makeDailyCronExpression(prop.getHour(), prop.getMinute());
		} else if (CronProperties.SCHEDULE_TYPE_WEEKLY.equals(prop.getScheduleType())) {
			return makeWeeklyCronExpression(prop.getDayOfWeeks(), prop.getHour(), prop.getMinute());
		} else if (CronProperties.SCHEDULE_TYPE_MONTHLY.equals(prop.getScheduleType())) {
			// Any monthly subtype other than dayOfMonth, including null, takes the nth-weekday
			// branch.
			if (CronProperties.SCHEDULE_SUBTYPE_DAY_OF_MONTH.equals(prop.getSubType())) {
				return makeMonthlyDayOfMonthCronExpression(prop.getMonths(), prop.getDayOfMonth(), prop.getHour(),
						prop.getMinute());
			} else {
				return makeMonthlyDayOfNthWeekCronExpression(prop.getMonths(), prop.getNthWeek(), prop.getDayOfWeeks(),
						prop.getHour(), prop.getMinute());
			}
		}
		throw new UnsupportedOperationException("Unknown schedule type: " + prop.getScheduleType());
	}

	public String makeExpression(CronProperties prop) {
		if (validateCronProperties(prop) != null) {
			return null;
		}

		if (CronProperties.SCHEDULE_TYPE_DAILY.equals(prop.getScheduleType())) {
			return makeDailyExpression(prop.getHour(), prop.getMinute());
		} else if (CronProperties.SCHEDULE_TYPE_WEEKLY.equals(prop.getScheduleType())) {
			return makeWeeklyExpression(prop.getDayOfWeeks(), prop.getHour(), prop.getMinute());
		} else if (CronProperties.SCHEDULE_TYPE_MONTHLY.equals(prop.getScheduleType())) {
			if (CronProperties.SCHEDULE_SUBTYPE_DAY_OF_MONTH.equals(prop.getSubType())) {
				return makeMonthlyDayOfMonthExpression(prop.getMonths(), prop.getDayOfMonth(), prop.getHour(),
						prop.getMinute());
			} else {
				return makeMonthlyDayOfNthWeekExpression(prop.getMonths(), prop.getNthWeek(), prop.getDayOfWeeks(),
						prop.getHour(), prop.getMinute());
			}
		}
		throw new UnsupportedOperationException("Unknown schedule type: " + prop.getScheduleType());
	}

	/**
	 * Returns null when the properties are valid, or else the first localized error message found.
	 * A null schedule type throws UnsupportedOperationException.
	 */
	public String validateCronProperties(CronProperties prop) {
		if (CronProperties.SCHEDULE_TYPE_DAILY.equals(prop.getScheduleType())) {
			return validateDailyCronExpression(prop.getHour(), prop.getMinute());
		} else if (CronProperties.SCHEDULE_TYPE_WEEKLY.equals(prop.getScheduleType())) {
			return validateWeeklyCronExpression(prop.getDayOfWeeks(), prop.getHour(), prop.getMinute());
		} else if (CronProperties.SCHEDULE_TYPE_MONTHLY.equals(prop.getScheduleType())) {
			if (CronProperties.SCHEDULE_SUBTYPE_DAY_OF_MONTH.equals(prop.getSubType())) {
				return validateMonthlyDayOfMonthCronExpression(prop.getMonths(), prop.getDayOfMonth(), prop.getHour(),
						prop.getMinute());
			} else {
				return validateMonthlyDayOfNthWeekCronExpression(prop.getMonths(), prop.getNthWeek(),
						prop.getDayOfWeeks(), prop.getHour(), prop.getMinute());
			}
		}
		throw new UnsupportedOperationException("Unknown schedule type: " + prop.getScheduleType());
	}

	/**
	 * Example: hour 9, minute 30 gives "0 30 9 * * ?". With EVERY_TICK as the hour it gives "0 30
	 * * * * ?".
	 */
	public String makeDailyCronExpression(int hour, int minute) {

		int[] hours = (hour != EVERY_TICK) ? new int[] { hour } : null;
		int[] minutes = { minute };

		return makeCronExpression(ZERO_ARRAY, minutes, hours, null, null, null, null);
	}

	/**
	 * Example: dow {2,4}, 8:00 gives "0 0 8 ? * 2,4". Day-of-month becomes "?" because day-of-week
	 * is set.
	 */
	public String makeWeeklyCronExpression(int[] dow, int hour, int minute) {
		if (dow == null) {
			return null;
		}
		int[] hours = (hour != EVERY_TICK) ? new int[] { hour } : null;
		int[] minutes = { minute };

		return makeCronExpression(ZERO_ARRAY, minutes, hours, null, null, dow, null);
	}

	/**
	 * Example: months {1,7}, day 15, 6:00 gives "0 0 6 15 1,7 ?". An empty months array is not
	 * rejected here; it becomes "*", meaning every month.
	 */
	public String makeMonthlyDayOfMonthCronExpression(int[] months, int day, int hour, int minute) {
		if (months == null) {
			return null;
		}
		int[] daysOfMonth = new int[] { day };
		int[] hours = (hour != EVERY_TICK) ? new int[] { hour } : null;
		int[] minutes = { minute };

		return makeCronExpression(ZERO_ARRAY, minutes, hours, daysOfMonth, months, null, null);
	}

	/**
	 * Builds the field strings directly instead of going through the int-array overload, because
	 * the "#" day-of-week form is not a comma list. Example: months {3}, nth 2, dayOfWeeks {6},
	 * 10:15 gives "0 15 10 ? 3 6#2". The year pattern stays null, so no year field is appended.
	 */
	public String makeMonthlyDayOfNthWeekCronExpression(int[] months, int nth, int[] dayOfWeeks, int hour, int minute) {
		String secondPattern = "0";
		String dayOfMonthPattern = "?";
		String yearPatern = null;

		if (months == null || months.length == 0) {
			return null;
		}
		String monthPatern = StringUtils.join(ArrayUtils.toObject(months), ',');
		if (nth == 0) {
			return null;
		}
		if (dayOfWeeks == null || dayOfWeeks.length != 1) {
			return null;
		}
		String dayOfWeekPattern = dayOfWeeks[0] + "#" + nth;

		String hourPattern, minutePattern;
		hourPattern = (hour == EVERY_TICK) ? WILD_CARD : String.valueOf(hour);
		minutePattern = String.valueOf(minute);

		return makeCronExpression(secondPattern, minutePattern, hourPattern, dayOfMonthPattern, monthPatern,
				dayOfWeekPattern, yearPatern);
	}

	/**
	 * The allowed hour range is EVERY_TICK (-1) to 23, and the minute range is 0 to 59.
	 */
	public String validateDailyCronExpression(int hour, int minute) {
		if (!(EVERY_TICK <= hour && hour < 24) || !(0 <= minute && minute < 60)) {
			return t.get("BinderNotify.cronExpression.message.invalidTime", "BRD");
		}
		return null;
	}

	/**
	 * A null or empty day list is rejected before the range check, and each entry must be from 1
	 * to 7.
	 */
	public String validateWeeklyCronExpression(int[] dow, int hour, int minute) {
		if (dow == null || dow.length == 0) {
			return t.get("BinderNotify.cronExpression.message.emptyDayOfWeek", "BRD");
		}

		for (int wd : dow) {
			if (!(1 <= wd && wd <= 7)) {
				return t.get("BinderNotify.cronExpression.message.invalidDayOfWeek", "BRD");
			}
		}

		if (!(EVERY_TICK <= hour && hour < 24) || !(0 <= minute && minute < 60)) {
			return t.get("BinderNotify.cronExpression.message.invalidTime", "BRD");
		}
		return null;
	}

	/**
	 * Only a null months array is rejected; an empty one passes. A day of 30 or more must fit the
	 * longest selected month. For months {2,4}, day 30 passes because April has 30 days, and day
	 * 31 fails.
	 */
	public String validateMonthlyDayOfMonthCronExpression(int[] months, int day, int hour, int minute) {
		if (months == null) {
			return t.get("BinderNotify.cronExpression.message.emptyMonths", "BRD");
		}

		if (day >= 30) {
			int maxDays = 0;
			for (int month : months) {
				if (maxDaysInMonth.get(month) > maxDays) { // TODO handle NullPointerException
					maxDays = maxDaysInMonth.get(month);
				}
			}

			if (maxDays < day) {
				return t.get("BinderNotify.cronExpression.message.invalidDate", "BRD");
			}
		}

		if (!(EVERY_TICK <= hour && hour < 24) || !(0 <= minute && minute < 60)) {
			return t.get("BinderNotify.cronExpression.message.invalidTime", "BRD");
		}
		return null;
	}

	/**
	 * The months check rejects only null, as in the day-of-month validator, and the time rule is
	 * the same as in the other validators.
	 */
	public String validateMonthlyDayOfNthWeekCronExpression(int[] months, int nth, int[] dayOfWeeks, int hour,
			int minute) {
		if (months == null) {
			return t.get("BinderNotify.cronExpression.message.emptyMonths", "BRD");
		}

		// nth must be 1 to 5. The same message is returned when dayOfWeeks does not hold exactly
		// one entry.
		if (!(1 <= nth && nth <= 5)) {
			return t.get("BinderNotify.cronExpression.message.invalidWeek", "BRD");
		}

		if (dayOfWeeks == null || dayOfWeeks.length != 1) {
			return t.get("BinderNotify.cronExpression.message.invalidWeek", "BRD");
		}
		if (!(1 <= dayOfWeeks[0] && dayOfWeeks[0] <= 7)) {
			return t.get("BinderNotify.cronExpression.message.invalidDayOfWeek", "BRD");
		}

		if (!(EVERY_TICK <= hour && hour < 24) || !(0 <= minute && minute < 60)) {
			return t.get("BinderNotify.cronExpression.message.invalidTime", "BRD");
		}
		return null;
	}

	/**
	 * Hour and minute go to the daily message as raw numbers, so an EVERY_TICK hour reaches the
	 * message as -1.
	 */
	public String makeDailyExpression(int hour, int minute) {
		makeDailyCronExpression(hour, minute);
		return t.get(CRON_EXPRESSION_DAILY_KEY, "BRD", hour, minute);
	}

	/**
	 * Returns null when the cron string cannot be built. Exactly seven entries give the single
	 * every-day text. Otherwise each day number is formatted through the day-of-week key, and the
	 * results are joined with the separator taken from the resources.
	 */
	public String makeWeeklyExpression(int[] dow, int hour, int minute) {
		String cronExpression = makeWeeklyCronExpression(dow, hour, minute);
		if (cronExpression == null) {
			return null;
		}

		String dayOfWeekName = null;
		if (dow.length == 7) {

			dayOfWeekName = t.get(CRON_EXPRESSION_EVERY_DAY_OF_WEEK_KEY, "BRD");
		} else {
			String[] dowNames = new String[dow.length];
			for (int i = 0; i < dow.length; i++) {
				dowNames[i] = t.get(CRON_EXPRESSION_DAY_OF_WEEK_KEY, "BRD", dow[i]);
			}
			String separator = t.get(CRON_EXPRESSION_ARRAY_SEPARATOR_KEY, "BRD");
			dayOfWeekName = StringUtils.join(dowNames, separator);
		}

		return t.get(CRON_EXPRESSION_WEEKLY_KEY, "BRD", dayOfWeekName, hour, minute);
	}

	/**
	 * Twelve months give the every-month text. Otherwise each month number is formatted and joined
	 * with the resource separator.
	 */
	public String makeMonthlyDayOfMonthExpression(int[] months, int day, int hour, int minute) {
		String cronExpression = makeMonthlyDayOfMonthCronExpression(months, day, hour, minute);
		if (cronExpression == null) {
			return null;
		}
		String monthName = null;
		if (months.length == 12) {

			monthName = t.get(CRON_EXPRESSION_MONTHLY_EVERY_MONTH_KEY, "BRD");
		} else {
			String[] monthNames = new String[months.length];
			for (int i = 0; i < months.length; i++) {
				monthNames[i] = t.get(CRON_EXPRESSION_MONTH_KEY, "BRD", months[i]);
			}
			String separator = t.get(CRON_EXPRESSION_ARRAY_SEPARATOR_KEY, "BRD");
			monthName = StringUtils.join(monthNames, separator);
		}

		return t.get(CRON_EXPRESSION_MONTHLY_DAY_OF_MONTH_KEY, "BRD", monthName, day, hour, minute);
	}

	public String makeMonthlyDayOfNthWeekExpression(int[] months, int nth, int[] dayOfWeeks, int hour, int minute) {
		String cronExpression = makeMonthlyDayOfNthWeekCronExpression(months, nth, dayOfWeeks, hour, minute);
		if (cronExpression == null) {
			return null;
		}
		String monthName = null;
		if (months.length == 12) {

			monthName = t.get(CRON_EXPRESSION_MONTHLY_EVERY_MONTH_KEY, "BRD");
		} else {
			String[] monthNames = new String[months.length];
			for (int i = 0; i < months.length; i++) {
				monthNames[i] = t.get(CRON_EXPRESSION_MONTH_KEY, "BRD", months[i]);
			}
			String separator = t.get(CRON_EXPRESSION_ARRAY_SEPARATOR_KEY, "BRD");
			monthName = StringUtils.join(monthNames, separator);
		}

		// Reading index 0 is safe here, because the cron builder returned null unless dayOfWeeks
		// held exactly one entry.
		int dayOfWeek = dayOfWeeks[0];

		return t.get(CRON_EXPRESSION_MONTHLY_DAY_OF_NTH_WEEK_KEY, "BRD", new Object[] { monthName, nth, dayOfWeek,
				hour, minute });
	}

	/**
	 * Returns null when both day-of-month and day-of-week are given, since Quartz needs one of
	 * them to be "?". A null or empty array takes a default: "*" for most fields, "*" for
	 * day-of-month only when there is no day-of-week (otherwise "?"), "?" for day-of-week, and no
	 * year field.
	 */
	public String makeCronExpression(int[] seconds, int[] minutes, int[] hours, int[] daysOfMonth, int[] months,
			int[] daysOfWeek, int[] years) {
		if (daysOfMonth != null && daysOfMonth.length > 0 && daysOfWeek != null && daysOfWeek.length > 0) {
			return null;
		}

		boolean useDayOfMonth = (daysOfWeek == null || daysOfWeek.length == 0);
		String secondPattern = convertIntArrayToPattern(seconds, "*");
		String minutePattern = convertIntArrayToPattern(minutes, "*");
		String hourPattern = convertIntArrayToPattern(hours, "*");
		String dayOfMonthPattern = convertIntArrayToPattern(daysOfMonth, useDayOfMonth ? "*" : "?");
		String monthPattern = convertIntArrayToPattern(months, "*");
		String dayOfWeekPattern = convertIntArrayToPattern(daysOfWeek, "?");
		String yearPattern = convertIntArrayToPattern(years, null);

		return makeCronExpression(secondPattern, minutePattern, hourPattern, dayOfMonthPattern, monthPattern,
				dayOfWeekPattern, yearPattern);
	}

	/**
	 * The six fields are joined with spaces, and the year is added only when it is not blank.
	 * Building a CronExpression serves only as a syntax check: the parsed object is discarded, and
	 * a ParseException yields null.
	 */
	public String makeCronExpression(String secondPattern, String minutePattern, String hourPattern,
			String dayOfMonthPattern, String monthPattern, String dayOfWeekPattern, String yearPattern) {
		String expression = String.format("%s %s %s %s %s %s", secondPattern, minutePattern, hourPattern,
				dayOfMonthPattern, monthPattern, dayOfWeekPattern);

		if (StringUtils.isNotBlank(yearPattern)) {
			expression += " " + yearPattern;
		}
		try {
			new CronExpression(expression);
		} catch (ParseException e) {
			return null;
		}

		return expression;
	}
	
	/**
	 * Example: {1,3,5} gives "1,3,5"; a null or empty array gives defaultStr.
	 */
	private String convertIntArrayToPattern(int[] values, String defaultStr) {
		return (values != null && values.length > 0) ? StringUtils.join(ArrayUtils.toObject(values), ',') : defaultStr;
	}
}
