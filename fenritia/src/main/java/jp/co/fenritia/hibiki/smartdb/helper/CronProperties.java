/*
 * Serializable holder of one schedule's fields, filled through setters and read by
 * CronExpressionUtil to build a cron string or a localized description. getExpression picks the
 * locale from the account of the current request.
 */
package jp.co.fenritia.hibiki.smartdb.helper;

import java.io.Serializable;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.SessionValidator;

public class CronProperties implements Serializable {

    private static final long serialVersionUID = -7155800958300903268L;

    /**
     * CronExpressionUtil compares these with equals, and any other type makes it throw
     * UnsupportedOperationException.
     */
    public static final String SCHEDULE_TYPE_DAILY = "daily";
    public static final String SCHEDULE_TYPE_WEEKLY = "weekly";
    public static final String SCHEDULE_TYPE_MONTHLY = "monthly"; 
    
    /**
     * Any subtype other than dayOfMonth, including null, is treated as the nth-weekday form.
     */
    public static final String SCHEDULE_SUBTYPE_DAY_OF_MONTH = "dayOfMonth";
    public static final String SCHEDULE_SUBTYPE_NDAY_OF_NTH_WEEK = "dayOfNthWeek";
    
    private int hour;
    private int minute;
    private int[] dayOfWeeks;
    private String subType;
    private int dayOfMonth;
    private int nthWeek;
    private int[] months;
    private String scheduleType;

    
    /**
     * With no request account, a null locale is passed on. The result is null when validation
     * fails, and an unset schedule type throws.
     */
    public String getExpression() {
    	Account account = SessionValidator.getRequestAccount();
    	CronExpressionUtil u = new CronExpressionUtil(account != null ? account.getLocale() : null);
    	return u.makeExpression(this);
    }
    /**
     * scheduleType stays null until it is set, so the other fields alone do not make a usable
     * schedule.
     */
    public CronProperties(String subType) {
        this.subType = subType;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    /**
     * Returns the stored array itself, so changes to it change this object.
     */
    public int[] getDayOfWeeks() {
        return dayOfWeeks;
    }

    /**
     * Returns day when the list contains it, or 0 otherwise. With {2,4}, getDayOfWeek(4) returns 4
     * and getDayOfWeek(3) returns 0.
     */
    public int getDayOfWeek(int day) {
    	if (dayOfWeeks != null) {
    		for (int dayOfWeek : dayOfWeeks) {
    			if (dayOfWeek == day) {
    				return day;
    			}
    		}
    	}
    	return 0;
    }
    
    public void setDayOfWeeks(int[] dayOfWeeks) {
        this.dayOfWeeks = dayOfWeeks;
    }

    public String getSubType() {
        return subType;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    public int getDayOfMonth() {
        return dayOfMonth;
    }

    public void setDayOfMonth(int dayOfMonth) {
        this.dayOfMonth = dayOfMonth;
    }

    public int getNthWeek() {
        return nthWeek;
    }

    public void setNthWeek(int nthWeek) {
        this.nthWeek = nthWeek;
    }

    public int[] getMonths() {
        return months;
    }

    /**
     * Same lookup for months. 0 stands for "not selected", since the month values checked
     * elsewhere run from 1 to 12.
     */
    public int getMonth(int month) {
    	if (months != null) {
    		for (int configuredMonth : months) {
    			if (configuredMonth == month) {
    				return month;
    			}
    		}
    	}
    	return 0;
    }

    public void setMonths(int[] months) {
        this.months = months;
    }

    public String getScheduleType() {
        return scheduleType;
    }

    public void setScheduleType(String scheduleType) {
        this.scheduleType = scheduleType;
    }

}
