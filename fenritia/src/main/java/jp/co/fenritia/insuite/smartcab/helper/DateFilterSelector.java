/*
 * Turns up to five date-part strings (year, month, day, hour, minute) into a checked selection and
 * a start/end Calendar range in a given time zone. getInstance passes the strings to setters that
 * also parse each one to an int, with -1 meaning unselected, and then runs checkValues once.
 * checkValues clears the valid flag when a part is skipped or the date does not survive parsing.
 * The two calendar getters return null unless the selection is valid and has a year of at least 1.
 */
package jp.co.fenritia.insuite.smartcab.helper;

import java.util.Calendar;
import java.util.TimeZone;

import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.apache.commons.lang.StringUtils;

public class DateFilterSelector implements Cloneable {
	
	/**
	 * Raw inputs as received; null and "-1" count as unselected in the string checks, as does "--"
	 * for the other parts and "----" for the year.
	 */
	private String strYear;
	private String strMonth;
	private String strDay;
    private String strHour;
    private String strMinute;
	
	/**
	 * Parsed values, kept in step by the setters; -1 marks an absent or non-numeric part.
	 */
	private int year      = -1;
	private int month     = -1;
	private int day       = -1;
	private int hour      = -1;
	private int minute    = -1;
	private int second    = -1;
	
	/**
	 * Starts true and is only ever cleared, by checkValues or setValid; while it is false both
	 * calendar getters return null.
	 */
	private boolean isValid = true;
	
	private TimeZone tz;
	
	private DateFilterSelector(TimeZone tz) {
		this.tz = tz;
	}
	
	public int getYear() {
		return this.year;
	}

	public int getMonth() {
		return this.month;
	}

	public int getDay() {
		return this.day;
	}

	public int getHour() {
		return this.hour;
	}

	public int getMinute() {
		return this.minute;
	}

	public int getSecond() {
		return this.second;
	}

	public boolean isValid() {
		return this.isValid;
	}
	
	public void setValid(boolean isValid) {
		this.isValid = isValid;
	}
	
	public String getStrDay() {
		return strDay;
	}

	public void setStrDay(String strDay) {
		this.strDay = strDay;
		this.day = getIntWithDefault(strDay, -1);
	}

	public String getStrHour() {
		return strHour;
	}

	public void setStrHour(String strHour) {
		this.strHour = strHour;
		this.hour = getIntWithDefault(strHour, -1);
	}

	public String getStrMinute() {
		return strMinute;
	}

	public void setStrMinute(String strMinute) {
		this.strMinute = strMinute;
		this.minute = getIntWithDefault(strMinute, -1);
	}

	public String getStrMonth() {
		return strMonth;
	}

	public void setStrMonth(String strMonth) {
		this.strMonth = strMonth;
		this.month = getIntWithDefault(strMonth, -1);
	}

	public String getStrYear() {
		return strYear;
	}

	public void setStrYear(String strYear) {
		this.strYear = strYear;
		this.year = getIntWithDefault(strYear, -1);
	}
	
	public int getIntWithDefault(String str, int defVal) {
		int val;
		if (StringUtils.isEmpty(str)) { 
			val = defVal;
		} else {
			try {
				val = Integer.parseInt(str);
			} catch (NumberFormatException e) {
				val = defVal;
			}
		}
		return val;
	}
	
	public void checkValues() {
		// 値不正チェック
		String dateStr = normalizeDateString12();
		// The length the string would have if every present part were written: 4 for the year and
		// 2 for each other part.
		int checkLength = 0;
		if (!yearIsNull(strYear)) {
			checkLength += 4;
		}
		if (!isNull(strMonth)) {
			checkLength += 2;
		}
		if (!isNull(strDay)) {
			checkLength += 2;
		}
		if (!isNull(strHour)) {
			checkLength += 2;
		}
		if (!isNull(strMinute)) {
			checkLength += 2;
		}
		
		// 途中で値が抜けていると長さが合わないので不正となる。
		if ((checkLength > 0)&&(dateStr.length() < checkLength)) {
			setValid(false);
		}
		
		if (dateStr.length() > 0) {
			int orgLength = dateStr.length();
			
			dateStr = DateUtil.normalizeDateString(dateStr);
			
			// The parsed calendar must give back the entered year, and also the month and day when
			// the string reached them (6 and 8 characters); any difference marks the selection
			// invalid.
			Calendar cal = DateUtil.parseDateStringAsCalendar(dateStr, tz);
			
			// 31日が選択されているとき、日付が不正の場合。
			if (getYear() != cal.get(Calendar.YEAR)) {
				setValid(false);
			} else if (orgLength >= 6 && getMonth() != (cal.get(Calendar.MONTH) + 1)) {
				setValid(false);
			} else if (orgLength >= 8 && getDay() != cal.get(Calendar.DAY_OF_MONTH)) {
				setValid(false);
			}
		}
	}
	
	/**
	 * 週間集計・時系列集計用。年月日がすべて選択されていればその日の終わり(23:59)までの範囲。年月のみ選択されていれば月末(28,30,31日)の23:59までの範囲。年のみ選択されていれば年末の12月31日23:59までの範囲。
	 */
	public Calendar getEndCalendarObject() {
		if (isValid() && year >= 1) {
			// A Calendar field constant for the span. The first missing part decides it: YEAR (1)
			// for a missing month, MONTH (2) for a missing day, DATE (5) for a missing hour and
			// HOUR_OF_DAY (11) for a missing minute; with nothing missing it is MINUTE (12).
			int field = 0;
			// The defaults go into local copies, so the fields keep reporting unselected (-1).
			int month = this.month, day = this.day, hour = this.hour, minute = this.minute;
			if (month < 1) {
				field = 1;
				month = 1;
			}
			if (day < 1) {
				field = (field == 0) ? 2 : field;
				day = 1;
			}
			if (hour < 0) {
				field = (field == 0) ? 5 : field;
				hour = 0;
			}
			if (minute < 0) {
				field = (field == 0) ? 11 : field;
				minute = 0;
			}
			field = (field == 0) ? 12 : field;
			Calendar cal = getCalenderObject(year, month, day, hour, minute);
			// Adding one unit and then stepping back one second gives the last second of the
			// period. For example, 2024 with month 2 starts at 2024-02-01 00:00:00, becomes
			// 2024-03-01 00:00:00 and ends at 2024-02-29 23:59:59.
			cal.add(field, 1);
			cal.add(Calendar.SECOND, -1);
			
			return cal;
		} else {
			return null;
		}
	}
	
	private Calendar getCalenderObject(int year, int month, int day, int hour, int minute) {
		// The instance starts at the current time, so every field down to milliseconds is set
		// below and nothing from the present remains.
		Calendar cal = Calendar.getInstance(tz);
		year = (year <= 0) ? 1970 : year;
		month = (month < 1) ? 1 : month;
		day = (day < 1) ? 1 : day;
		hour = (hour < 0) ? 0 : hour;
		minute = (minute < 0) ? 0 : minute;
		cal.set(Calendar.YEAR, year);
		// Months arrive 1-based and Calendar months are 0-based.
		cal.set(Calendar.MONTH, month - 1);
		cal.set(Calendar.DAY_OF_MONTH, day);
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}
	
	/**
	 * 週間集計・時系列集計用。選択されていれば、その年・月・日・時・分の範囲。すべて選択されていなければ年のみ1月1日0:00から。
	 */
	public Calendar getStartCalendarObject() {
		// Unselected parts fall back to January, day 1 and 00:00, so the result is the first
		// instant of the selected period.
		if (isValid() && year >= 1) {
			return getCalenderObject(year, month, day, hour, minute);
		} else {
			return null;
		}
	}
	
	/**
	 * 文字列であることを確認の上使用すること。
	 */
	public String normalizeDateString12() {
		// Builds yyyyMMddHHmm from the left, zero-padding each part, and stops at the first
		// unselected part. leftPad never shortens, so an over-long part lengthens the result.
		StringBuilder dateStr = new StringBuilder(12);
		if (!yearIsNull(strYear)) {
			String sYear = StringUtils.leftPad(strYear, 4, '0');
			dateStr.append(sYear);
			if (!isNull(strMonth)) {
				String sMonth = StringUtils.leftPad(strMonth, 2, '0');
				dateStr.append(sMonth);
				if (!isNull(strDay)) {
					String sDayOfMonth = StringUtils.leftPad(strDay, 2, '0');
					dateStr.append(sDayOfMonth);
					if (!isNull(strHour)) {
						String sHour = StringUtils.leftPad(strHour, 2, '0');
						dateStr.append(sHour);
						if (!isNull(strMinute)) {
							String sMinute = StringUtils.leftPad(strMinute, 2, '0');
							dateStr.append(sMinute);
						}
					}
				}
			}
			return dateStr.toString();
		} else {
			return "";
		}
	}
	
	public static boolean isNull(String date) {
		if (date == null || "-1".equals(date) || "--".equals(date)) {
			return true;
		}
		return false;
	}
	
	public static boolean yearIsNull(String year) {
		if (year == null || "-1".equals(year) || "----".equals(year)) {
			return true;
		}
		return false;
	}
	
    
    public static DateFilterSelector getInstance(final String[] date, final TimeZone tz) {
    	DateFilterSelector dateSelector = new DateFilterSelector(tz);
        // A null array yields a selector with every part at -1 and checkValues not run; both
        // calendar getters then return null.
        if (date == null) {
            return dateSelector;
        }

        // Arrays longer than 5 are capped. The cases fall through on purpose, so n elements set
        // parts n-1 down to the year.
        switch (date.length > 5 ? 5 : date.length) {
        case 5:
        	dateSelector.setStrMinute(date[4]);
        case 4:
        	dateSelector.setStrHour(date[3]);
        case 3:
        	dateSelector.setStrDay(date[2]);
        case 2:
        	dateSelector.setStrMonth(date[1]);
        case 1:
        	dateSelector.setStrYear(date[0]);
        default:
            break;
        }
        dateSelector.checkValues();
        return dateSelector;
    }
	
}
