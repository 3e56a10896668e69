/*
 * Collects a date-time form selection from five HTTP request parameters named after a selector
 * prefix. parseHttpParameters reads each value and passes it to a setter. The setter keeps the raw
 * string and an int parsed from it, with -1 for a missing or non-numeric value. Unlike
 * DateFilterSelector, this class makes no range or consistency check.
 */
package jp.co.fenritia.insuite.smartcab.helper;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * When making the screen for inputting the date.
 * providing a form to receive parameters.
 * 日時のパラメータを受け取るフォームのヘルパークラス。
 */
public class DateItemSelector implements Cloneable {
	
	private String strYear;
	private String strMonth;
	private String strDay;
    private String strHour;
    private String strMinute;
	
	/**
	 * These read 0 until a setter runs; parseHttpParameters calls every setter, so afterwards an
	 * absent part reads -1.
	 */
	private int year;
	private int month;
	private int day;
	private int hour;
	private int minute;
	/**
	 * Never assigned, so it always reads 0.
	 */
	private int second;
	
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
	
	private static String getParameterString(HttpServletRequest request, String name)
	{
		// A null request makes every parameter null, so every part parses to -1.
		return request == null ? null : request.getParameter(name);
	}
	
	public static DateItemSelector parseHttpParameters(HttpServletRequest request, String selectorName)
	{
        DateItemSelector dateSelector = new DateItemSelector();
        // Each name is the prefix plus a suffix, and case tells month from minute. For example,
        // prefix "start" reads start_Y, start_M, start_D, start_h and start_m.
        String year_key = selectorName + "_Y";
        String month_key = selectorName + "_M";
        String day_key = selectorName + "_D";
        String hour_key = selectorName + "_h";
        String minute_key = selectorName + "_m";
        
        dateSelector.setStrYear(getParameterString(request, year_key));
        dateSelector.setStrMonth(getParameterString(request, month_key));
        dateSelector.setStrDay(getParameterString(request, day_key));
        dateSelector.setStrHour(getParameterString(request, hour_key));
        dateSelector.setStrMinute(getParameterString(request, minute_key));

        return dateSelector;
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
	
	/**
	 * Null, empty or non-numeric text yields defVal instead of throwing NumberFormatException.
	 */
	private int getIntWithDefault(String str, int defVal) {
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
	
}
