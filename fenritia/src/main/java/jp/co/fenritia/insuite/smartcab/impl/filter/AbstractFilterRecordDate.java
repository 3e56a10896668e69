/*
 * Defines an abstract date filter record that turns a date, date-time, month or time-of-day
 * condition into a search range, and moves that condition between HTTP form parameters, XML and
 * the finder layer. parseHttpParameters reads the request into the numeric fields and their string
 * mirrors, picking a parser by the selected method and the subclass's getDisplayMode, and stores
 * the outcome in validCondition. marshalize writes the fields into a DOM element, shifting entered
 * hours and minutes from the request time zone by its current offset, and parseRecordElement reads
 * them back, shifting the other way. getFormItemFinderWorkers then builds start and end Calendars,
 * either from a named relative type such as today, last month or this financial year, or from the
 * stored values, and hands them to a date finder worker. Several helpers overwrite fields while
 * computing calendars, so results depend on the order of calls.
 */
package jp.co.fenritia.insuite.smartcab.impl.filter;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import jp.co.fenritia.hibiki.smartcab.doclistcache.DLC_DateDataFinder;
import jp.co.fenritia.hibiki.smartcab.doclistcache.DLC_DateFinder;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.CAB;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemFinder;
import jp.co.fenritia.insuite.smartcab.FormItemFinderCondition;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.helper.DateFilterSelector;
import jp.co.fenritia.insuite.smartcab.helper.HtmlTimeSpanPicker;
import jp.co.fenritia.insuite.smartcab.impl.AbstractDateFinder;
import jp.co.fenritia.insuite.smartcab.impl.DateDataFinder;
import jp.co.fenritia.insuite.smartcab.impl.DateItem;
import jp.co.fenritia.insuite.system.utils.DateUtil;
import jp.co.fenritia.insuite.system.utils.XmlTools;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 日付をフィルタ条件とするフィルタ抽象クラス
 */
public abstract class AbstractFilterRecordDate extends DataFilterRecordImpl {

    /** ロガー. */
    private static Log log = LogFactory.getLog(AbstractFilterRecordDate.class);
    
    /**
     * Name passed to DLC_DateFinder when no form item is attached; getFormItemFinderWorkers reads
     * it only in that case.
     */
    private String field;

    /**
     * 抽出条件のメソッド指定定数（日付）：等しい
     */
    public static final int METHOD_EQUAL = 0;

    /**
     * 抽出条件のメソッド指定定数（日付）：より前
     */
    public static final int METHOD_BEFORE = 1;

    /**
     * 抽出条件のメソッド指定定数（日付）：より後
     */
    public static final int METHOD_AFTER = 2;

    /**
     * 抽出条件のメソッド指定定数（日付）：現在相対
     */
    public static final int METHOD_OFFSET = 3;

    /**
     * 抽出条件のメソッド指定定数（日付）：範囲指定
     */
    public static final int METHOD_RANGE = 4;

    /**
     * 抽出条件の取得メソッド
     */
    private int selectMethod = METHOD_OFFSET;

    /**
     * 抽出条件のメソッド指定定数（時刻）：指定範囲
     */
    public static final int METHOD_TIME_SPAN = 0;

    /**
     * 抽出条件の取得メソッド(時刻用)
     */
    private int selectMethodTime = METHOD_TIME_SPAN;

    /** 単日：本日 */
    public static final String DATE_TYPE_TODAY = "today";

    /** 相対日：＋n日 */
    public static final String DATE_TYPE_DAY_PLUS = "day-plus";

    /** 相対日：−n日 */
    public static final String DATE_TYPE_DAY_MINUS = "day-minus";

    /** 単日：今週 */
    public static final String DATE_TYPE_THIS_WEEK = "this-week";

    /** 単日：今月 */
    public static final String DATE_TYPE_THIS_MONTH = "this-month";
    
    /** 単日：今年 */
    public static final String DATE_TYPE_THIS_YEAR = "this-year";
    
    /** 単日：今会計年度 */
    public static final String DATE_TYPE_THIS_FYEAR = "this-fyear";

    /** 単日：先月 */
    public static final String DATE_TYPE_LAST_MONTH = "last-month";
    
    /** 単日：前々月 */
    public static final String DATE_TYPE_TWO_MONTHS_AGO = "two-months-ago";
    
    /** 単日：来月 */
    public static final String DATE_TYPE_NEXT_MONTH = "next-month";
    
    /** 単日：再来月 */
    public static final String DATE_TYPE_IN_TWO_MONTHS = "in-two-months";
    
    /** 単日：明日 */
    public static final String DATE_TYPE_TOMORROW = "tomorrow";
    
    /** 単日：明後日 */
    public static final String DATE_TYPE_DAY_AFTER_TOMORROW = "day-after-tomorrow";
    
    /** 単日：昨日 */
    public static final String DATE_TYPE_YESTERDAY = "yesterday";
    
    /** 単日：一昨日 */
    public static final String DATE_TYPE_DAY_BEFORE_YESTERDAY = "day-before-yesterday";
    
    /** 単日：先週 */
    public static final String DATE_TYPE_LAST_WEEK = "last-week";
    
    /** 単日：前々週 */
    public static final String DATE_TYPE_TWO_WEEKS_AGO = "two-weeks-ago";
    
    /** 単日：来週 */
    public static final String DATE_TYPE_NEXT_WEEK = "next-week";
    
    /** 単日：再来週 */
    public static final String DATE_TYPE_IN_TWO_WEEKS = "in-two-weeks";
    
    /** 単日：来年 */
    public static final String DATE_TYPE_NEXT_YEAR = "next-year";
    
    /** 単日：去年 */
    public static final String DATE_TYPE_LAST_YEAR = "last-year";
    
    /** 単日：来会計年度 */
    public static final String DATE_TYPE_NEXT_FYEAR = "next-fyear";
    
    /** 単日：前会計年度 */
    public static final String DATE_TYPE_LAST_FYEAR = "last-fyear";
    
    /** 単日：カスタム */
    public static final String DATE_TYPE_CUSTOM = "custom";

    /**
     * 検索（単日）の日付タイプ
     */
    private String dateType = DATE_TYPE_CUSTOM;

    /**
     * 検索（単日）指定された年
     */
    private int year = -1;

    /**
     * 検索（単日）指定された月
     */
    private int month = -1;

    /**
     * 検索（単日）指定された日
     */
    private int dayOfMonth = -1;

    /**
     * 検索（単日）指定された時間
     */
    private int hour = -1;

    /**
     * 検索（単日）指定された分
     */
    private int minute = -1;

    /**
     * 検索（範囲）指定された開始日の年
     */
    private int startYear = -1;

    /**
     * 検索（範囲）指定された開始日の月
     */
    private int startMonth = -1;

    /**
     * 検索（範囲）指定された開始日の日
     */
    private int startDayOfMonth = -1;

    /**
     * 検索（範囲）指定された開始時間
     */
    private int startHour = -1;

    /**
     * 検索（範囲）指定された開始時間の分
     */
    private int startMinute = -1;

    /**
     * 検索（範囲）指定された終了日の年
     */
    private int endYear = -1;

    /**
     * 検索（範囲）指定された終了日の月
     */
    private int endMonth = -1;

    /**
     * 検索（範囲）指定された終了日の日
     */
    private int endDayOfMonth = -1;

    /**
     * 検索（範囲）指定された終了時間
     */
    private int endHour = -1;

    /**
     * 検索（範囲）指定された終了時間の分
     */
    private int endMinute = -1;

    /**
     * String mirrors of the range fields, kept for redisplaying the form. Each is initialized from
     * the int field declared above it, which Java has already set to -1, so all start as "-1".
     * They can hold raw request text and may differ from the int fields, because some paths set
     * only one side.
     */
    private String strStartYear = String.valueOf(startYear);
    private String strStartMonth = String.valueOf(startMonth);
    private String strStartDayOfMonth = String.valueOf(startDayOfMonth);
    private String strStartHour = String.valueOf(startHour);
    private String strStartMinute = String.valueOf(startMinute);
    private String strEndYear = String.valueOf(endYear);
    private String strEndMonth = String.valueOf(endMonth);
    private String strEndDayOfMonth = String.valueOf(endDayOfMonth);
    private String strEndHour = String.valueOf(endHour);
    private String strEndMinute = String.valueOf(endMinute);
    
    /**
     * 検索（相対日）指定された相対日数
     */
    private int offsetDays = 7;
    /**
     * String mirror of offsetDays, starting as "7". It holds the raw request text until validation
     * passes, and buildSelectDateOffsetDaysElement writes it out unchanged.
     */
    private String strOffsetDays = String.valueOf(offsetDays);
    
    /**
     * 検索（相対日）指定された相対日付の方向フラグ(1 または -1)
     */
    private int offsetDirection = -1;

    /**
     * Outcome of the last parseHttpParameters call; while it is false, getFormItemFinderWorkers
     * returns null and the filter adds no condition.
     */
    private boolean validCondition = true;

    /**
     * Elementの属性名：選択メソッド
     */
    public static final String ATTR_METHOD = "select-method";
    
    /**
     * Elementの属性名：選択メソッド(時刻用)
     */
    public static final String ATTR_METHOD_TIME = "select-method-time";
    
    /**
     * Elementの属性名：日数 (Deprecated)
     */
    @Deprecated
    public static final String ELM_NUM_OF_DAYS = "num-of-days";
    
    /** 要素：相対日数 */
    public static final String ELM_OFFSET_DAYS = "offset-days";
    
    /**
     * Elementの属性名：検索（単日）指定日
     */
    public static final String ELM_SELECTED_DATE = "selected-date";

    /**
     * Elementの属性名：日付種別
     */
    public static final String ELM_DATE_TYPE = "date-type";

    /**
     * Elementの属性名：検索（範囲）指定開始日
     */
    public static final String ELM_SELECTED_START_DATE = "selected-start-date";

    /**
     * Elementの属性名：検索（範囲）指定終了日
     */
    public static final String ELM_SELECTED_END_DATE = "selected-end-date";

    /**
     * Elementの属性名：検索（時刻）指定開始時間
     */
    public static final String ELM_SELECTED_START_TIME = "selected-start-time";

    /**
     * Elementの属性名：検索（時刻）指定終了時間
     */
    public static final String ELM_SELECTED_END_TIME = "selected-end-time";
    
    /** ユーザーのカレンダー設定：週の先頭曜日 */
    private int firstDayOfWeek = CAB.getFirstDayOfWeek();

    /** ユーザーのカレンダー設定：年度の先頭月 */
    private int firstMonthOfFY = CAB.getFirstMonthOfFinancialYear();
    
    /**
     * Compared with Calendar.MONTH in getFirstDayOfThisYear, so 0 means the first calendar month,
     * and the value must stay within 0–11 for that loop to end.
     */
    private int firstMonthOfYear = 0;   // 1月
    private int firstDayOfMonth = 1;    // 月の初日
    private int firstHourOfDay = 0;

    /**
     * コンストラクタ
     * @param cabinet
     */
    protected AbstractFilterRecordDate(SmartCabinet cabinet) {
        super(cabinet);
    }

    /**
     * @see jp.co.fenritia.insuite.smartcab.impl.filter.DataFilterRecordImpl#setDefaultCondition(jp.co.fenritia.insuite.smartcab.SmartForm, jp.co.fenritia.insuite.common.account.Account)
     */
    @Override
    public void setDefaultCondition(SmartForm smartForm, Account viewer) {
        // 単日用デフォルトセット
        Calendar cal = null;
        // Today's date in the request time zone is filled in only when no single-day part is
        // positive, so values already loaded from XML or from the request are kept.
        if (year <= 0 && month <= 0 && dayOfMonth <= 0) {
            cal = new GregorianCalendar(SessionValidator.getRequestTimeZone());
            setYear(cal.get(Calendar.YEAR));
            setMonth((cal.get(Calendar.MONTH) + 1));
            setDayOfMonth(cal.get(Calendar.DAY_OF_MONTH));
        }
        // 範囲用デフォルトセット(開始)
        if (startYear <= 0 && startMonth <= 0 && startDayOfMonth <= 0 && startHour < 0) {
            // Reuses the single-day calendar if one was made, so start and end come from the same
            // instant; the start also takes its hour and minute from it.
            cal = cal != null ? cal : new GregorianCalendar(SessionValidator.getRequestTimeZone());
            setStrStartDateValue(cal);
            setStartDateValue(cal);
        }
        // 範囲用デフォルトセット(終了)
        if (endYear <= 0 && endMonth <= 0 && endDayOfMonth <= 0 && endHour < 0) {
            cal = cal != null ? cal : new GregorianCalendar(SessionValidator.getRequestTimeZone());
            // This mutates the shared calendar, but the single-day and start values were already
            // copied out, so only the end moves. The default end is the same time on the next day,
            // e.g. now at 09:30 gives a start of today 09:30 and an end of tomorrow 09:30.
            cal.add(Calendar.DAY_OF_MONTH, 1);
            setStrEndDateValue(cal);
            setEndDateValue(cal);
        }
    }

    /**
     * @return 抽出条件の選択メソッドを返す。
     */
    public int getSelectMethod() {
        return selectMethod;
    }

    /**
     * @param selectMethod 抽出条件の取得メソッドを設定する。
     */
    public void setSelectMethod(int selectMethod) {
        this.selectMethod = selectMethod;
    }

    /**
     * @return 日付タイプを取得する。
     */
    public String getDateType() {
        return dateType;
    }

    /**
     * @param dateType 日付タイプを設定する。
     */
    public void setDateType(String dateType) {
        this.dateType = dateType;
    }

    /**
     * @return 抽出条件の選択メソッドを返す。
     */
    public int getSelectMethodTime() {
        return selectMethodTime;
    }

    /**
     * @param selectMethodTime 抽出条件の選択メソッドを設定する。
    */
    public void setSelectMethodTime(int selectMethodTime) {
        this.selectMethodTime = selectMethodTime;
    }

    /**
     * @return 日を返す。
     */
    public int getDayOfMonth() {
        return dayOfMonth;
    }

    /**
     * @param dayOfMonth 日を設定する。
     */
    public void setDayOfMonth(int dayOfMonth) {
        this.dayOfMonth = dayOfMonth;
    }

    /**
     * @return 月を返す。
     */
    public int getMonth() {
        return month;
    }

    /**
     * @param month 月を設定する。
     */
    public void setMonth(int month) {
        this.month = month;
    }

    /**
     * @return 年を返す。
     */
    public int getYear() {
        return year;
    }

    /**
     * @param year 年を設定する。
     */
    public void setYear(int year) {
        this.year = year;
    }

    /**
     * @return 時間を返す。
     */
    public int getHour() {
        return hour;
    }

    /**
     * @param hour 時間を設定する。
     */
    public void setHour(int hour) {
        this.hour = hour;
    }

    /**
     * @return 分を返す。
     */
    public int getMinute() {
        return minute;
    }

    /**
     * @param minute 分を設定する。
     */
    public void setMinute(int minute) {
        this.minute = minute;
    }

    /**
     * @return Returns the offsetDays.
     */
    public int getOffsetDays() {
        return offsetDays;
    }

    /**
     * @param numOfDay The offsetDays to set.
     */
    public void setOffsetDays(int numOfDay) {
        this.offsetDays = numOfDay;
    }
    
    /**
     * @return Returns the offsetDirection.
     */
    public int getOffsetDirection() {
        return offsetDirection;
    }

    /**
     * @param offsetDirection The offsetDirection to set.
     */
    public void setOffsetDirection(int offsetDirection) {
        // Normalized to +1 or -1: 0 and any positive value become 1, and any negative value
        // becomes -1.
        this.offsetDirection = offsetDirection >= 0 ? 1 : -1;
    }
    

    /**
     * @return 検索（範囲）で指定された開始日の日を返す。
     */
    public int getStartDayOfMonth() {
        return startDayOfMonth;
    }

    /**
     * @param startDayOfMonth 検索（範囲）で指定された開始日の日を設定する。
     */
    public void setStartDayOfMonth(int startDayOfMonth) {
        this.startDayOfMonth = startDayOfMonth;
    }

    /**
     * @return 検索（範囲）で指定された開始時間の時を返す。
     */
    public int getStartHour() {
        return startHour;
    }

    /**
     * @param startHour 検索（範囲）で指定された開始時間の時を設定する。
     */
    public void setStartHour(int startHour) {
        this.startHour = startHour;
    }

    /**
     * @return 検索（範囲）で指定された開始時間の分を返す。
     */
    public int getStartMinute() {
        return startMinute;
    }

    /**
     * @param startMinute 検索（範囲）で指定された開始時間の分を設定する。
     */
    public void setStartMinute(int startMinute) {
        this.startMinute = startMinute;
    }

    /**
     * @return 検索（範囲）で指定された開始日の月を返す。
     */
    public int getStartMonth() {
        return startMonth;
    }

    /**
     * @param startMonth 検索（範囲）で指定された開始日の月を設定する。
     */
    public void setStartMonth(int startMonth) {
        this.startMonth = startMonth;
    }

    /**
     * @return 検索（範囲）で指定された開始日の年を返す。
     */
    public int getStartYear() {
        return startYear;
    }

    /**
     * Sets only year, month and day from a date string through DateUtil. If the string cannot be
     * split, all three become 0 rather than -1, and hour, minute and the string mirrors keep their
     * values.
     */
    public void setStart(String start) {
        int[] split = DateUtil.splitDateStringAsInt(DateUtil.normalizeDateString(start));
        if (split != null) {
            setStartYear(split[0]);
            setStartMonth(split[1]);
            setStartDayOfMonth(split[2]);
        } else {
            setStartYear(0);
            setStartMonth(0);
            setStartDayOfMonth(0);
        }
    }

    /**
     * @param startYear 検索（範囲）で指定された開始日の年を設定する。
     */
    public void setStartYear(int startYear) {
        this.startYear = startYear;
    }
    
    /**
     * Non-numeric text, including null, yields 0, while "-1" parses as -1.
     */
    private int parseAsInt(String str) {
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Built from the string mirrors, not the int fields, so it reflects what the form last showed;
     * join deals with a zero year.
     */
    public String getStartDate() {
        return join(new int[]{
                parseAsInt(strStartYear),
                parseAsInt(strStartMonth),
                parseAsInt(strStartDayOfMonth),
                parseAsInt(strStartHour),
                parseAsInt(strStartMinute)});
    }

    /**
     * Zero-pads each mirror for display, the year to four places and the rest to two, e.g. "5"
     * becomes "05"; text already at or beyond the width comes back unchanged.
     */
    public String[] getStartDateArray() {
        return new String[]{
                StringUtils.leftPad(strStartYear, 4, '0'),
                StringUtils.leftPad(strStartMonth, 2, '0'),
                StringUtils.leftPad(strStartDayOfMonth, 2, '0'),
                StringUtils.leftPad(strStartHour, 2, '0'),
                StringUtils.leftPad(strStartMinute, 2, '0')};
    }

    /**
     * Same as getStartDate, but for the end mirrors.
     */
    public String getEndDate() {
        return join(new int[]{
                parseAsInt(strEndYear),
                parseAsInt(strEndMonth),
                parseAsInt(strEndDayOfMonth),
                parseAsInt(strEndHour),
                parseAsInt(strEndMinute)});
    }

    public String[] getEndDateArray() {
        return new String[]{
                StringUtils.leftPad(strEndYear, 4, '0'),
                StringUtils.leftPad(strEndMonth, 2, '0'),
                StringUtils.leftPad(strEndDayOfMonth, 2, '0'),
                StringUtils.leftPad(strEndHour, 2, '0'),
                StringUtils.leftPad(strEndMinute, 2, '0')};
    }

    /**
     * Modifies the passed array in place. With a zero year, the result keeps the month, day and
     * time that DateUtil.join produced and shows the year as "0000".
     */
    private String join(int[] dateInts) {
        if (dateInts[0] == 0) { // 年がゼロなら弾く(パラメータのNumberには0が入れられるが日付としては無効とする)
            dateInts[0] = 2000; // ダミーの年（DateUtil.joinが日付無効と判断しない為）
            String r = DateUtil.join(dateInts);
            return "0000" + r.substring(4);
        } else {
            return DateUtil.join(dateInts);
        }
    }

    /**
     * @return 検索（範囲）で指定された終了日の日を返す。
     */
    public int getEndDayOfMonth() {
        return endDayOfMonth;
    }

    /**
     * @param endDayOfMonth 検索（範囲）で指定された終了日の日を設定する。
     */
    public void setEndDayOfMonth(int endDayOfMonth) {
        this.endDayOfMonth = endDayOfMonth;
    }

    /**
     * @return 検索（範囲）で指定された終了日の月を返す。
     */
    public int getEndMonth() {
        return endMonth;
    }

    /**
     * @param endMonth 検索（範囲）で指定された終了日の月を設定する。
     */
    public void setEndMonth(int endMonth) {
        this.endMonth = endMonth;
    }

    /**
     * @return 検索（範囲）で指定された終了日の年を返す。
     */
    public int getEndYear() {
        return endYear;
    }

    /**
     * @param endYear 検索（範囲）で指定された終了日の年を設定する。
     */
    public void setEndYear(int endYear) {
        this.endYear = endYear;
    }

    /**
     * @return 検索（範囲）で指定された終了時間の時を返す。
     */
    public int getEndHour() {
        return endHour;
    }

    /**
     * @param endHour 検索（範囲）で指定された終了時間の時を設定する。
     */
    public void setEndHour(int endHour) {
        this.endHour = endHour;
    }

    /**
     * @return 検索（範囲）で指定された終了時間の分を返す。
     */
    public int getEndMinute() {
        return endMinute;
    }

    /**
     * @param endMinute 検索（範囲）で指定された終了時間の分を設定する。
     */
    public void setEndMinute(int endMinute) {
        this.endMinute = endMinute;
    }

    /**
     * End-side counterpart of setStart: a string that cannot be split sets the end year, month and
     * day to 0.
     */
    public void setEnd(String end) {
        int[] split = DateUtil.splitDateStringAsInt(DateUtil.normalizeDateString(end));
        if (split != null) {
            setEndYear(split[0]);
            setEndMonth(split[1]);
            setEndDayOfMonth(split[2]);
        } else {
            setEndYear(0);
            setEndMonth(0);
            setEndDayOfMonth(0);
        }
    }

    /**
     * @see jp.co.fenritia.insuite.smartcab.impl.filter.DataFilterRecordImpl#parseHttpParameters(jp.co.fenritia.insuite.smartcab.HttpFormParameters, org.apache.struts.action.ActionMessages, boolean)
     */
    @Override
    public boolean parseHttpParameters(HttpFormParameters param,
            ActionMessages messages, boolean required) {
        
        int id = getId();
        // Parameters are keyed by this record's id, e.g. id 12 reads "12_method".
        String strMethod = param.getParameter(String.valueOf(id) + "_method");

        int displayMode = getDisplayMode();

        int nMethod;
        // Without an explicit method, time-of-day mode (4) defaults to the time span and every
        // other mode to a range. A non-numeric value makes parseInt throw NumberFormatException
        // out of this method.
        if (strMethod == null) {
            if (displayMode == 4) {
                nMethod = METHOD_TIME_SPAN;
            } else {
                nMethod = METHOD_RANGE;
            }
        } else {
            nMethod = Integer.parseInt(strMethod);
        }

        // If a message already sits under this record's key, the parsers get null in place of
        // messages and validate silently, so each key shows at most one round of messages.
        boolean hasMessage = messages.get(getMessageKey()).hasNext();
        boolean result = false;
        
        if (displayMode == 4) {
            // 時刻のみ
            setSelectMethodTime(nMethod);
            switch (getSelectMethodTime()) {
                case METHOD_TIME_SPAN:
                    // Display mode 4 has only the time-span parser; any other time method leaves
                    // result false.
                    result = parseHttpParameters_MethodTimeSpan(param, hasMessage ? null : messages, required);
                    break;
            }
            
        } else {
            // 時刻以外
            setSelectMethod(nMethod);
        
            try {
                // The method is stored before parsing, so a failed parse still keeps the user's
                // choice for redisplay; an unknown method leaves result false.
                switch (getSelectMethod()) {
                    case AbstractFilterRecordDate.METHOD_EQUAL:
                    case AbstractFilterRecordDate.METHOD_BEFORE:
                    case AbstractFilterRecordDate.METHOD_AFTER:
                        result = parseHttpParametersDate(param, hasMessage ? null : messages);
                        break;
                    case AbstractFilterRecordDate.METHOD_OFFSET:
                        result = parseHttpParameters_MethodOffset(param, hasMessage ? null : messages, required);
                        break;
                    case AbstractFilterRecordDate.METHOD_RANGE:
                        result = parseHttpParameters_MethodRange(param, hasMessage ? null : messages, required);
                        break;
                    default:
                }
            } catch (SmartCabinetException e) {
                log.error("trouble parsing date filter parameters", e);
                result = false;
            }
        }

        // Stored so that getFormItemFinderWorkers builds no condition from inputs that failed
        // validation.
        validCondition = result;
        return result;
    }
    
    /**
     * Treats the "--" placeholder of a select box as no value.
     */
    private String nuller(String datePart) {
        if ("--".equals(datePart)) {
            return null;
        }
        return datePart;
    }

    /**
     * 開始・終了時間が指定されたかチェック
     * 
     * @param param
     * @param messages
     * @param required
     * @return
     */
    private boolean parseHttpParameters_MethodTimeSpan(
            HttpFormParameters param, ActionMessages messages, boolean required) {

        String id = String.valueOf(getId());

        // 1. リクエストパラメータ取得
        String strStartHour = nuller(param.getParameter(id + "_startHour"));
        // These locals shadow the string fields of the same names; the fields change only through
        // the setters below.
        String strStartMinute = nuller(param.getParameter(id + "_startMinute"));
        String strEndHour = nuller(param.getParameter(id + "_endHour"));
        String strEndMinute = nuller(param.getParameter(id + "_endMinute"));

        // 2. 1で取得できない場合、時間範囲ピッカーの形式で再度取得
        if (strStartHour == null && strStartMinute == null
                && strEndHour == null && strEndMinute == null) {
            // Falls back to HtmlTimeSpanPicker, which reads its own parameters from the servlet
            // request under the name "filter_" plus the id.
            HtmlTimeSpanPicker picker = new HtmlTimeSpanPicker("filter_" + id);
            picker.setValues(param.getHttpServletRequest());
            strStartHour = nuller(picker.getStartHour());
            strStartMinute = nuller(picker.getStartMinutes());
            strEndHour = nuller(picker.getEndHour());
            strEndMinute = nuller(picker.getEndMinutes());
            // Input in the picker form is always validated as required, so an empty picker fails
            // in step 6.
            required = true;
        }

        // 3. 規定外の値のときは例外処理 ---> 日付として有効か 
        boolean set = true;
        String property = getMessageKey();
        // A minute without its hour is rejected, whereas an hour without a minute is allowed and
        // gets a default below.
        if ((strStartHour == null && strStartMinute != null)
                || (strEndHour == null && strEndMinute != null)) {
            if (messages != null && messages.size(property) == 0) {
                messages.add(property, new ActionMessage(
                    "Filter.Date.4.message.invalidDate"));
            }
            set = false;
        }

        // 4. OK => 左期間、右期間プロパティーセット
        boolean compare = true;
        if (strStartHour != null) {
            setStartHour(Integer.parseInt(strStartHour));
            // A missing start minute is -1 in the int field but "00" in the mirror, and a missing
            // end minute shows as "59", so hour-only input displays as whole hours, e.g. start 9
            // and end 17 show 09:00 to 17:59.
            setStartMinute(strStartMinute != null ? Integer.parseInt(strStartMinute) : -1);
            setStrStartHour(strStartHour);
            setStrStartMinute(strStartMinute != null ? strStartMinute : "00");
        } else {
            setStartHour(-1);
            setStartMinute(-1);
            // With no hour, only the minute mirror is written; the hour mirror keeps its previous
            // text.
            setStrStartMinute(strStartMinute);
            // strStartHour・strStartMinuteがnull以外のときのみ比較
            compare = false;
        }
        if (strEndHour != null) {
            setEndHour(Integer.parseInt(strEndHour));
            setEndMinute(strEndMinute != null ? Integer.parseInt(strEndMinute) : -1);
            setStrEndHour(strEndHour);
            // End-side default of "59" for the minute mirror; the int field stays -1.
            setStrEndMinute(strEndMinute != null ? strEndMinute : "59");
        } else {
            setEndHour(-1);
            setEndMinute(-1);
            setStrEndMinute(strEndMinute);
            // strEndHour・strEndMinuteがnull以外のときのみ比較
            compare = false;
        }

        // 5. 日付業務ロジック
        //  開始時刻前半・終了時刻後半の比較
        if (compare) {
            // Compares the hours first and the minutes only when the hours are equal, using the
            // int fields just set. For example, 18:00 to 09:00 fails, while 10 with no minute (-1)
            // to 10:30 passes, because -1 is not above 30.
            if (startHour != endHour ? startHour > endHour : startMinute > endMinute) {
                // A reversed span is an error only when required; otherwise it is kept as entered.
                if (required) {
                    if (messages != null && messages.size(property) == 0) {
                        messages.add(property, new ActionMessage(
                            "Filter.Date.4.message.invalidRange"));
                    }
                    set = false; 
                }
            }
        }

        // 6. 全てnullの場合
        if (strStartHour == null && strStartMinute == null && strEndHour == null && strEndMinute == null) {
            // All four parts empty is accepted for an optional filter, but fails a required one
            // without adding a message.
            if (required) {
                set = false;
            }
        }
        
        return set;
    }
    
    /**
     * Stores the date type as a side effect. "relative-date-flag" becomes day-plus when the flag
     * is "plus" and day-minus otherwise. An absent type is stored as custom.
     */
    private boolean isCustomDate(HttpFormParameters param) {
        String dateType = param.getParameter(getId() + "_dateType");
        String relativeDateFlg = null;
        if (dateType != null && dateType.equals("relative-date-flag")) {
            relativeDateFlg = param.getParameter(getId() + "_relativeDateFlag");
            if(relativeDateFlg != null && relativeDateFlg.equals("plus")) {
                dateType = DATE_TYPE_DAY_PLUS;
            } else {
                dateType = DATE_TYPE_DAY_MINUS;
            }
        }
        
        setDateType(dateType != null ? dateType : DATE_TYPE_CUSTOM);
        // Returns false only for a named type, so relative-date-flag input, which becomes day-plus
        // or day-minus, counts as non-custom.
        if (dateType != null && !DATE_TYPE_CUSTOM.equals(dateType)) {
            return false;
        }
        return true;
    }
    
    private boolean parseHttpParametersDate(HttpFormParameters param,
            ActionMessages messages) throws SmartCabinetException {

        // Named types need only the offset days used by day-plus and day-minus; when that
        // parameter is absent, the previous value stays and the parse succeeds.
        if (!isCustomDate(param)) {
            String strOffsetDays = param.getParameter(getId() + "_offsetDays");
            if (strOffsetDays != null) {
                // The raw text is stored first so that the form can redisplay a rejected value.
                setStrOffsetDays(strOffsetDays);
                // 整数値チェック
                if (!StringUtils.isNumeric(strOffsetDays) || StringUtils.isEmpty(strOffsetDays)) {
                    // Commons Lang isNumeric accepts the empty string, which is why isEmpty is
                    // checked as well. Signs and spaces fail here, so "-3" is reported as an
                    // invalid number rather than as too small.
                    if (messages != null) {
                        messages.add(getMessageKey(), new ActionMessage("Filter.Date.3.message.invalidNumber"));
                    }
                    return false;
                }
                // 上限チェック
                if (StringUtils.stripStart(strOffsetDays, "0").length() > 4 || Integer.valueOf(strOffsetDays) > 9999) {
                    if (messages != null) {
                        messages.add(getMessageKey(), new ActionMessage("Filter.Date.3.message.tooLargeNumber"));
                    }
                    return false;
                }
                // Since signs were already rejected, only zero reaches this check, e.g. "000" is
                // too small.
                if (!(Integer.valueOf(strOffsetDays) > 0)) {
                    if (messages != null) {
                        messages.add(getMessageKey(), new ActionMessage("Filter.Date.3.message.tooSmallNumber"));
                    }
                    return false;
                }
                setOffsetDays(Integer.valueOf(strOffsetDays));
                // Rewrites the mirror in canonical form, so "007" is stored, and later written
                // out, as "7".
                setStrOffsetDays(String.valueOf(offsetDays));
            }
            return true;
        }

        // Custom dates read the id_Y, id_M, id_D, id_h and id_m parameters through a
        // DateFilterSelector.
        DateFilterSelector dateSelector = getDateSelector(param, String.valueOf(getId()), false);

        // The fields are copied before validity is checked, so an invalid entry is still kept for
        // redisplay.
        setYear(dateSelector.getYear());
        setMonth(dateSelector.getMonth());
        setDayOfMonth(dateSelector.getDay());
        
        setHour(dateSelector.getHour());
        setMinute(dateSelector.getMinute());
        
        if (!dateSelector.isValid()) {
            if (messages != null) {
                messages.add(getMessageKey(), new ActionMessage("EditFilter.message.nullDateRange"));
            }
            return false;
        }
        
        // A selector for which DateFilterSelector.yearIsNull holds fails without a message.
        if (DateFilterSelector.yearIsNull(dateSelector.getStrYear())) {
            return false;
        }

        return true;
    }

    private boolean parseHttpParameters_MethodOffset(HttpFormParameters param,
            ActionMessages messages, boolean required) throws SmartCabinetException {

        int id = getId();
        
        String strOffsetDirection = param.getParameter(id + "_offsetDirection");
        String strOffsetDays = param.getParameter(id + "_offsetDays");

        // If either parameter is missing, the stored offset is kept and the parse succeeds.
        if (strOffsetDirection == null || strOffsetDays == null) {
            return true;
        }

        try {
            // Any integer sets the direction: zero and positive values mean forward, negative
            // values backward.
            setOffsetDirection(Integer.parseInt(strOffsetDirection));
            setStrOffsetDays(strOffsetDays);

            // The day count is stored before the range checks, so even a rejected count stays in
            // the fields.
            int offsetDays = Integer.parseInt(strOffsetDays);
            setOffsetDays(offsetDays);
            // Only a required filter checks bounds, allowing 1 to 9999; an optional one accepts
            // any integer, including 0 or negative values.
            if (required) {
            
                if (offsetDays > 9999) {
                    if (messages != null) {
                        messages.add(getMessageKey(), new ActionMessage("Filter.Date.3.message.tooLargeNumber"));
                    }
                    return false;
                }
                if (offsetDays > 0) {
                    return true;
                } else {
                    if (messages != null) {
                        messages.add(getMessageKey(), new ActionMessage("Filter.Date.3.message.tooSmallNumber"));
                    }
                    return false;
                }
            } else {
                return true;
            }

        } catch (NumberFormatException e) {
            // Input that cannot be parsed always fails, but the message is added only when
            // required, and the direction may already have changed.
            if (messages != null && required) {
                messages.add(getMessageKey(), new ActionMessage("Filter.Date.3.message.invalidNumber"));
            }
            return false;
        }
    }

    private boolean parseHttpParameters_MethodRange(HttpFormParameters param,
            ActionMessages messages, boolean required) throws SmartCabinetException {

        // A named type needs no explicit dates, because the range is later derived from the type.
        if (!isCustomDate(param)) {
            return true;
        }

        // 1. リクエストから開始・終了日を取得
        DateFilterSelector startDate;
        DateFilterSelector endDate;

        String id = String.valueOf(getId());
        boolean bulk = false;

        String key;

        // When the separate id_from_Y field is absent, the dates arrive as multi-valued parameters
        // named "filter_" plus the form item's id, or plus getKey() when there is no form item.
        // That form is always validated as required.
        if (param.getParameter(id + "_from_Y") == null) {
            // 一括(複数値)パラメータ形式
            key = "filter_" + (getFormItem() != null ? String.valueOf(getFormItem().getId()) : getKey());
            bulk = true;
            required = true; // 必須
        } else {
            key = id;
        }

        // The "_from" and "_to" suffixes select the two selectors; in bulk mode each is read with
        // getParameterValues.
        startDate = getDateSelector(param, key + "_from", bulk);
        endDate = getDateSelector(param, key + "_to", bulk);
        
        // 2.規定外の値のときは例外処理 ---> 引数Messageがnullでなければ、セット
        boolean set = true;
        String property = getMessageKey();
        // Either calendar may be null; the null branches below fall back to copying the selectors'
        // own values.
        Calendar startCal = startDate.getStartCalendarObject();
        Calendar endCal = endDate.getEndCalendarObject();
        if (startDate.isValid() && endDate.isValid()) {
            // Two valid selectors with no year on either side fail silently, since no range was
            // entered.
            if (DateFilterSelector.yearIsNull(startDate.getStrYear())
                    && DateFilterSelector.yearIsNull(endDate.getStrYear())) {
                return false;                   
            }
        } else {
            if(messages != null && messages.size(property) == 0) {
                messages.add(property, new ActionMessage("Filter.Date.4.message.invalidDate"));
            }
            set = false;
        }

        // 3.OK => 左日時、右日時プロパティーセット
        if (startCal != null && endCal != null) {
            // A start later than the end is an error only for a required filter.
            if(startCal.compareTo(endCal) > 0) {
                // 開始・終了日の整合性チェック
                if (required) {
                    if(messages != null && messages.size(property) == 0) {
                        messages.add(property, new ActionMessage("Filter.Date.4.message.invalidRange"));
                    }
                    set = false;
                }
            }
        }
        // Form用の開始日時値セット
        if (startCal!= null) {
            // Both Calendar setters return true for a non-null calendar, so these lines leave set
            // unchanged while copying the values into the mirrors and the int fields.
            set &= setStrStartDateValue(startCal);
            set &= setStartDateValue(startCal);
        } else {
            // With no calendar, the selector's own strings and numbers are kept so the form can
            // show what was typed; the return value is ignored here.
            setStrStartDateValue(startDate);
        }
        // Form用の終了日時値セット
        if (endCal != null) {
            set &= setStrEndDateValue(endCal);
            set &= setEndDateValue(endCal);
        } else {
            setStrEndDateValue(endDate);
        }
        return set;
    }
    
    /**
     * Copies both the string and the int parts from the selector. With a null selector, only the
     * mirrors are reset to "-1", and the int fields are left alone.
     */
    private boolean setStrStartDateValue(DateFilterSelector dateSelector) {
        if (dateSelector != null) {
            setStrStartYear(dateSelector.getStrYear());
            setStartYear(dateSelector.getYear());
            
            setStrStartMonth(dateSelector.getStrMonth());
            setStartMonth(dateSelector.getMonth());
            
            setStrStartDayOfMonth(dateSelector.getStrDay());
            setStartDayOfMonth(dateSelector.getDay());
            
            setStrStartHour(dateSelector.getStrHour());
            setStartHour(dateSelector.getHour());
    
            setStrStartMinute(dateSelector.getStrMinute());
            setStartMinute(dateSelector.getMinute());
        } else {
            setStrStartYear("-1");
            setStrStartMonth("-1");
            setStrStartDayOfMonth("-1");
            setStrStartHour("-1");
            setStrStartMinute("-1");
        }
        
        // Returns false in both branches.
        return false;
    }

    /**
     * Calendar.MONTH is zero-based, so one is added, e.g. a January calendar stores month 1. A
     * null calendar resets every part to -1 and returns false.
     */
    private boolean setStartDateValue(Calendar startCal) {
        boolean set = false;
        if (startCal != null) {
            setStartYear(startCal.get(Calendar.YEAR));
            setStartMonth(startCal.get(Calendar.MONTH) + 1);
            setStartDayOfMonth(startCal.get(Calendar.DAY_OF_MONTH));
            setStartHour(startCal.get(Calendar.HOUR_OF_DAY));
            setStartMinute(startCal.get(Calendar.MINUTE));
            set = true;
        } else {
            setStartYear(-1);
            setStartMonth(-1);
            setStartDayOfMonth(-1);
            setStartHour(-1);
            setStartMinute(-1);
        }
        return set;
    }

    /**
     * Same conversion as setStartDateValue, but into the string mirrors and without zero padding,
     * e.g. minute 5 becomes "5".
     */
    private boolean setStrStartDateValue(Calendar startCal) {
        boolean set = false;
        if (startCal != null) {
            setStrStartYear(String.valueOf(startCal.get(Calendar.YEAR)));
            setStrStartMonth(String.valueOf(startCal.get(Calendar.MONTH) + 1));
            setStrStartDayOfMonth(String.valueOf(startCal.get(Calendar.DAY_OF_MONTH)));
            setStrStartHour(String.valueOf(startCal.get(Calendar.HOUR_OF_DAY)));
            setStrStartMinute(String.valueOf(startCal.get(Calendar.MINUTE)));
            set = true;
        } else {
            setStrStartYear("-1");
            setStrStartMonth("-1");
            setStrStartDayOfMonth("-1");
            setStrStartHour("-1");
            setStrStartMinute("-1");
        }
        return set;
    }
    
    /**
     * End-side counterpart of the selector copy above; a null selector resets only the mirrors to
     * "-1".
     */
    private boolean setStrEndDateValue(DateFilterSelector dateSelector) {
        if (dateSelector != null) {
            setStrEndYear(dateSelector.getStrYear());
            setEndYear(dateSelector.getYear());
            
            setStrEndMonth(dateSelector.getStrMonth());
            setEndMonth(dateSelector.getMonth());
            
            setStrEndDayOfMonth(dateSelector.getStrDay());
            setEndDayOfMonth(dateSelector.getDay());
            
            setStrEndHour(dateSelector.getStrHour());
            setEndHour(dateSelector.getHour());
            
            setStrEndMinute(dateSelector.getStrMinute());
            setEndMinute(dateSelector.getMinute());
        } else {
            setStrEndYear("-1");
            setStrEndMonth("-1");
            setStrEndDayOfMonth("-1");
            setStrEndHour("-1");
            setStrEndMinute("-1");
        }
        // Always false, like the start version.
        return false;
    }

    /**
     * Writes the end calendar into the int fields with the same month shift; null resets them to
     * -1.
     */
    private boolean setEndDateValue(Calendar endCal) {
        boolean set = false;
        if (endCal != null) {
            setEndYear(endCal.get(Calendar.YEAR));
            setEndMonth(endCal.get(Calendar.MONTH) + 1);
            setEndDayOfMonth(endCal.get(Calendar.DAY_OF_MONTH));
            setEndHour(endCal.get(Calendar.HOUR_OF_DAY));
            setEndMinute(endCal.get(Calendar.MINUTE));
            set = true;
        } else {
            setEndYear(-1);
            setEndMonth(-1);
            setEndDayOfMonth(-1);
            setEndHour(-1);
            setEndMinute(-1);
        }
        return set;
    }

    /**
     * Writes the end calendar into the string mirrors without padding; null writes "-1".
     */
    private boolean setStrEndDateValue(Calendar endCal) {
        boolean set = false;
        if (endCal != null) {
            setStrEndYear(String.valueOf(endCal.get(Calendar.YEAR)));
            setStrEndMonth(String.valueOf(endCal.get(Calendar.MONTH) + 1));
            setStrEndDayOfMonth(String.valueOf(endCal.get(Calendar.DAY_OF_MONTH)));
            setStrEndHour(String.valueOf(endCal.get(Calendar.HOUR_OF_DAY)));
            setStrEndMinute(String.valueOf(endCal.get(Calendar.MINUTE)));
            set = true;
        } else {
            setStrEndYear("-1");
            setStrEndMonth("-1");
            setStrEndDayOfMonth("-1");
            setStrEndHour("-1");
            setStrEndMinute("-1");
        }
        return set;
    }

    /**
     * Timezone変換
     * ＸＸ時ＹＹ分 ---> GMT(hh:mm)
     * @param hour
     * @param minute
     * @return
     */
    private String normalizeTimeString(int hour, int minute) {

        TimeZone tz = SessionValidator.getRequestTimeZone();
        // Takes the zone's offset at the current instant, including any daylight saving in force
        // now, rather than at the stored time.
        int offset = tz.getOffset(new Date().getTime()) / 1000; // sec.
        // Splits the offset in seconds into hours and minutes, with the sign kept on each. For
        // example, +5:30 is 19800 s, giving offsetMinute 30 and offsetHour 5, while -3:30 gives
        // -30 and -3.
        int offsetSec = offset % 60;
        int offsetMinute = ((offset - offsetSec) / 60) % 60;
        int offsetHour = (offset - offsetSec - offsetMinute * 60) / 3600;
    
        // 計算
        int utcMinute = minute - offsetMinute;
        // A minute that falls below 0 or reaches 60 is wrapped, and the carry moves into
        // offsetHour before the hour is subtracted. For example, 10:15 at +5:30 gives minute 45
        // and offsetHour 6, so the result is "04:45".
        if (utcMinute < 0) {
            utcMinute += 60;
            offsetHour++;
        }
        if (utcMinute >= 60) {
            utcMinute -= 60;
            offsetHour--;
        }
        // The hour wraps within 0–23 and no day carry is kept, since only a time of day is
        // written, e.g. 03:00 at +9:00 gives "18:00".
        int utcHour = hour - offsetHour;
        if (utcHour < 0) {
            utcHour += 24;
        }
        if (utcHour >= 24) {
            utcHour -= 24;
        }

        // Prefixing "00" and keeping the last two characters pads to two digits, e.g. 7 becomes
        // "07".
        String strHour = "00" + String.valueOf(utcHour);
        strHour = strHour.substring(strHour.length() - 2);
        String strMinute = "00" + String.valueOf(utcMinute);
        strMinute = strMinute.substring(strMinute.length() - 2);

        return strHour + ":" + strMinute;
    }

    /**
     * Timezone変換
     * ＸＸ年ＹＹ月ＺＺ日ＡＡ時ＢＢ分 ---> GMT(yyyy-MM-dd-hh-mm)
     * @param year
     * @param month (1-12)
     * @param dayOfMonth 
     * @param hour
     * @param minute
     * @return
     */
    private String normalizeDateString16(int year, int month, int dayOfMonth,
            int hour, int minute) {
        StringBuilder dateStr = new StringBuilder();
    
        // 年のみ
        if (year == 0) {
            // A zero year means nothing was chosen, so callers omit the element.
            return null;
        }
        // Pads the year to four digits, so 987 becomes "0987". Month and day use the same
        // two-digit method, and a month or day of 0 or less ends the string at that point.
        String sYear = "0000" + year;
        sYear = sYear.substring(sYear.length() - 4);
        dateStr.append(sYear);
        if (month > 0) {
            String sMonth = "00" + month;
            sMonth = sMonth.substring(sMonth.length() - 2);
            dateStr.append('-').append(sMonth);
            // 月まで
            if (dayOfMonth > 0) {
                String sDayOfMonth = "00" + dayOfMonth;
                sDayOfMonth = sDayOfMonth.substring(sDayOfMonth.length() - 2);
                dateStr.append('-').append(sDayOfMonth);
                // 日まで
                int displayMode = getDisplayMode();
                // 日時・時刻のみ
                if ((displayMode == 3 || displayMode == 4) && hour > -1) {
                    
                    {
                        // Time parts are written only for display modes 3 and 4 with an hour set.
                        // A missing minute is computed as 0 but not written, so the string then
                        // ends at the hour.
                        boolean addMinute = true;
                        if (minute < 0) {
                            minute = 0;
                            addMinute = false;
                        }

                        // timezone処理
                        TimeZone tz = SessionValidator.getRequestTimeZone();
                        // Same signed split of the current offset as in normalizeTimeString, e.g.
                        // hour 10 and minute 15 at +9:00 append "-01-15".
                        int offset = tz.getOffset(new Date().getTime()) / 1000; // sec.
                        int offsetSec = offset % 60;
                        int offsetMinute = ((offset - offsetSec) / 60) % 60;
                        int offsetHour = (offset - offsetSec - offsetMinute * 60) / 3600;
                        
                        // 計算
                        int utcMinute = minute - offsetMinute;
                        if (utcMinute < 0) {
                            utcMinute += 60;
                            offsetHour--;
                        }
                        if (utcMinute >= 60) {
                            utcMinute -= 60;
                            offsetHour++;
                        }
                        int utcHour = hour - offsetHour;
                        if (utcHour < 0) {
                            utcHour += 24;
                        }
                        if (utcHour >= 24) {
                            utcHour -= 24;
                        }
                        
                        // String化
                        String sHour = "00" + String.valueOf(utcHour);
                        sHour = sHour.substring(sHour.length() - 2);
                        dateStr.append('-').append(sHour);
                        // 時間まで
                        if (addMinute) {
                            String sMinute = "00" + String.valueOf(utcMinute);
                            sMinute = sMinute.substring(sMinute.length() - 2);
                            dateStr.append('-').append(sMinute);
                            // 分まで
                        }
                    }
                }
            }
        }
        return dateStr.toString();
    }

    /**
     * @see jp.co.fenritia.insuite.smartcab.impl.filter.DataFilterRecordImpl#parseRecordElement(org.w3c.dom.Element, jp.co.fenritia.insuite.smartcab.SmartCabinet)
     */
    @Override
    public void parseRecordElement(Element elmRecord, SmartCabinet cabinet) throws SmartCabinetException {
        // The base class reads its common attributes first; only the date-specific parts are
        // handled here.
        super.parseRecordElement(elmRecord, cabinet);

        try {
            // 付加情報の取得
            // Elementの属性から条件選択種別を取得
            if (elmRecord.hasAttribute(ATTR_METHOD)) {
                // select-method takes precedence over select-method-time when both are present.
                String strMethod = elmRecord.getAttribute(ATTR_METHOD);
                // A value that cannot be parsed lands in the empty NumberFormatException handler
                // below, leaving the method and the fields unchanged.
                selectMethod = Integer.parseInt(strMethod);
                switch (selectMethod) {
                    case AbstractFilterRecordDate.METHOD_EQUAL:
                    case AbstractFilterRecordDate.METHOD_BEFORE:
                    case AbstractFilterRecordDate.METHOD_AFTER:
                    case AbstractFilterRecordDate.METHOD_RANGE:
                        // Range records share the selected-date parser, which also reads the
                        // start, end and date-type elements.
                        parseSelectedDateElement(elmRecord);
                        break;
                    case AbstractFilterRecordDate.METHOD_OFFSET:
                        parseOffsetDaysElement(elmRecord);
                        break;
                }
            } else if (elmRecord.hasAttribute(ATTR_METHOD_TIME)) {
                // Read only when select-method is absent, which is how marshalize writes
                // time-of-day records.
                String strMethod = elmRecord.getAttribute(ATTR_METHOD_TIME);
                selectMethodTime = Integer.parseInt(strMethod);
                switch (selectMethodTime) {
                    case AbstractFilterRecordDate.METHOD_TIME_SPAN:
                        parseSelectedDateElement(elmRecord);
                        break;
                }
            }
        } catch (NumberFormatException e) {
        } catch (Exception e) {
            // Any other failure is rethrown as a SmartCabinetException, wrapping it if it is not
            // one already.
            if (e instanceof SmartCabinetException) {
                throw (SmartCabinetException) e;
            } else {
                throw new SmartCabinetException(e);
            }
        }
    }
    
    /**
     * 日付タイプかを判定する
     * @param strDate
     * @return
     */
    private boolean isDayType(String strDate) {
        // Includes the variable day-plus and day-minus types, so getOffsetNumber and
        // getCalendarFieldByType count them in days.
        if (DATE_TYPE_TODAY.equals(strDate) 
                || DATE_TYPE_TOMORROW.equals(strDate) 
                || DATE_TYPE_DAY_AFTER_TOMORROW.equals(strDate) 
                || DATE_TYPE_YESTERDAY.equals(strDate) 
                || DATE_TYPE_DAY_BEFORE_YESTERDAY.equals(strDate)
                || DATE_TYPE_DAY_MINUS.equals(strDate)
                || DATE_TYPE_DAY_PLUS.equals(strDate)) {
            return true;
        }
        return false;
    }
    
    /**
     * 週タイプかを判定する
     * @param strDate
     * @return
     */
    private boolean isWeekType(String strDate) {
        if (DATE_TYPE_THIS_WEEK.equals(strDate) 
                || DATE_TYPE_NEXT_WEEK.equals(strDate) 
                || DATE_TYPE_IN_TWO_WEEKS.equals(strDate) 
                || DATE_TYPE_LAST_WEEK.equals(strDate) 
                || DATE_TYPE_TWO_WEEKS_AGO.equals(strDate)) {
            return true;
        }
        return false;
    }
    
    /**
     * 月タイプかを判定する
     * @param strDate
     * @return
     */
    private boolean isMonthType(String strDate) {
        if (DATE_TYPE_THIS_MONTH.equals(strDate) 
                || DATE_TYPE_NEXT_MONTH.equals(strDate) 
                || DATE_TYPE_IN_TWO_MONTHS.equals(strDate) 
                || DATE_TYPE_LAST_MONTH.equals(strDate) 
                || DATE_TYPE_TWO_MONTHS_AGO.equals(strDate)) {
            return true;
        }
        return false;
    }
    
    /**
     * Ｙ年(ＸＸ年)タイプかを判定する
     * @param strDate
     * @return
     */
    private boolean isYearType(String strDate) {
        if (DATE_TYPE_THIS_YEAR.equals(strDate) 
                || DATE_TYPE_NEXT_YEAR.equals(strDate) 
                || DATE_TYPE_LAST_YEAR.equals(strDate)) {
            return true;
        }
        return false;
    }
    
    /**
     * Ｙ年度(ＸＸ年度)タイプかを判定する
     * @param strDate
     * @return
     */
    private boolean isFYearType(String strDate) {
        if (DATE_TYPE_THIS_FYEAR.equals(strDate) 
                || DATE_TYPE_NEXT_FYEAR.equals(strDate) 
                || DATE_TYPE_LAST_FYEAR.equals(strDate)) {
            return true;
        }
        return false;
    }

    /**
     * Reverses the conversion done in marshalize by adding the request zone's current offset to
     * the stored hours and minutes.
     */
    private void parseSelectedDateElement(Element elmRecord) {
        // Timezone変換
        TimeZone tz = SessionValidator.getRequestTimeZone();
        int offset = tz.getOffset(new Date().getTime()) / 1000; // sec.
        // e.g. a +9:00 zone gives offsetHour 9 and offsetMinute 0, so a stored hour 1 is read back
        // as 10.
        int offsetSec = offset % 60;
        int offsetMinute = ((offset - offsetSec) / 60) % 60;
        int offsetHour = (offset - offsetSec - offsetMinute * 60) / 3600;

        NodeList nodeList = elmRecord.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            String nodeName = node.getNodeName();
            // Text nodes, such as whitespace between the child elements, are skipped.
            if (node.getNodeType() ==  Element.ELEMENT_NODE) {
                if (ELM_SELECTED_DATE.equals(nodeName)) {
                    String strDate = XmlTools.getTextContent(node);
                    
                    // 単日
                    // strDateの判定により日付タイプ名かユーザー指定かに分岐
                    if (!isDayType(strDate) && !isMonthType(strDate)) {
                        // Anything that is not a day or month type name is read as a
                        // dash-separated custom date.
                        setDateType(DATE_TYPE_CUSTOM);

                        try {
                            String date[] = strDate.split("-");
                            // The cases fall through, so the number of parts decides how many
                            // fields are set, from minute down to year. For example,
                            // "YYYY-MM-DD-01-15" with a +9:00 offset sets minute 15 and hour 10,
                            // then day, month and year. A part that fails parseInt stops the
                            // parsing, and fields already set keep their new values.
                            switch (date.length) {
                            case 5:
                                this.minute = Integer.parseInt(date[4]); //分
                                this.minute += offsetMinute;
                            case 4:
                                this.hour = Integer.parseInt(date[3]); //時
                                this.hour += offsetHour;
                                // The shifted hour is wrapped into 0–23.
                                if ( this.hour >= 24 ) {
                                    this.hour -= 24;
                                }
                                if ( this.hour < 0) {
                                    this.hour += 24;
                                }
                            case 3:
                                this.dayOfMonth = Integer.parseInt(date[2]); //日
                            case 2:
                                this.month = Integer.parseInt(date[1]); // 月
                                this.year = Integer.parseInt(date[0]); // 年
                                break;
                            case 1:
                                this.year = Integer.parseInt(date[0]); // 年
                            }
                        } catch (NumberFormatException e) {
                        }
                    } else {
                        // Day and month type names are stored as the date type, not as numbers.
                        setDateType(strDate);
                    }                  
                    
                } else if (ELM_DATE_TYPE.equals(nodeName)) {
                    // Range records carry their type in a separate date-type element.
                    setDateType(XmlTools.getTextContent(node));
                } else if (ELM_SELECTED_START_DATE.equals(nodeName)) {
                    // 範囲
                    String strDate = XmlTools.getTextContent(node);
                    // Start and end dates use the same fall-through parse and hour shift as the
                    // single date.
                    String tok[] = strDate.split("-");
                    try {
                        switch (tok.length) {
                        case 5:
                            this.startMinute = Integer.parseInt(tok[4]); //分
                            startMinute += offsetMinute;
                        case 4:
                            this.startHour = Integer.parseInt(tok[3]); //時
                            startHour += offsetHour;
                            if ( startHour >= 24 ) {
                                startHour -= 24;
                            }
                            if ( startHour < 0) {
                                startHour += 24;
                            }
                        case 3:
                            this.startDayOfMonth = Integer.parseInt(tok[2]); //日
                        case 2:
                            this.startMonth = Integer.parseInt(tok[1]); // 月
                            this.startYear = Integer.parseInt(tok[0]); // 年
                            break;
                        case 1:
                            this.startYear = Integer.parseInt(tok[0]); // 年
                        }
                    } catch (NumberFormatException e) {
                    }
                } else if (ELM_SELECTED_END_DATE.equals(nodeName)) {
                    String strDate = XmlTools.getTextContent(node);
                    String tok[] = strDate.split("-");
                    try {
                        switch (tok.length) {
                        case 5:
                            this.endMinute = Integer.parseInt(tok[4]); //分
                            endMinute += offsetMinute;
                        case 4:
                            this.endHour = Integer.parseInt(tok[3]); //時
                            endHour += offsetHour;
                            if ( endHour >= 24 ) {
                                endHour -= 24;
                            }
                            if ( endHour < 0) {
                                endHour += 24;
                            }
                        case 3:
                            this.endDayOfMonth = Integer.parseInt(tok[2]); //日
                        case 2:
                            this.endMonth = Integer.parseInt(tok[1]); // 月
                            this.endYear = Integer.parseInt(tok[0]); // 年
                            break;
                        case 1:
                            this.endYear = Integer.parseInt(tok[0]); // 年
                        }
                    } catch (NumberFormatException e) {
                    }
                } else if (ELM_SELECTED_START_TIME.equals(nodeName)) {
                    // 時間
                    String strTime = XmlTools.getTextContent(node);
                    // Times have the form "hh:mm". A value without a colon makes tok[1] throw
                    // ArrayIndexOutOfBoundsException, which parseRecordElement wraps in a
                    // SmartCabinetException.
                    String tok[] = strTime.split(":");
                    try {
                        this.startHour = Integer.parseInt(tok[0]); //時
                        startHour += offsetHour;
                        if ( startHour >= 24 ) {
                            startHour -= 24;
                        }
                        if ( startHour < 0) {
                            startHour += 24;
                        }
                        this.startMinute = Integer.parseInt(tok[1]); //分
                        startMinute += offsetMinute;
                        // The minute carries into the hour, e.g. a stored "01:45" at +5:30 gives
                        // hour 6 and minute 75, which becomes 15 and hour 7.
                        if ( startMinute >= 60 ) {
                            startMinute -= 60;
                            startHour = (startHour + 1) % 24;
                        }
                        // A negative minute borrows an hour; adding 23 modulo 24 steps the hour
                        // back without going negative, e.g. hour 0 becomes 23.
                        if ( startMinute < 0 ) {
                            startMinute += 60;
                            startHour = (startHour + 23) % 24;
                        }
                    } catch (NumberFormatException e) {
                    }
                } else if (ELM_SELECTED_END_TIME.equals(nodeName)) {
                    String strTime = XmlTools.getTextContent(node);
                    String tok[] = strTime.split(":");
                    try {
                        this.endHour = Integer.parseInt(tok[0]); //時
                        endHour += offsetHour;
                        if ( endHour >= 24 ) {
                            endHour -= 24;
                        }
                        if ( endHour < 0) {
                            endHour += 24;
                        }
                        this.endMinute = Integer.parseInt(tok[1]); //分
                        endMinute += offsetMinute;
                        if ( endMinute >= 60 ) {
                            endMinute -= 60;
                            endHour = (endHour + 1) % 24;
                        }
                        if ( endMinute < 0 ) {
                            endMinute += 60;
                            endHour = (endHour + 23) % 24;
                        }
                    } catch (NumberFormatException e) {
                    }
                } else if (ELM_OFFSET_DAYS.equals(nodeName)) {
                    String strOffsetDays = XmlTools.getTextContent(node);
                    // Only unsigned digit strings are accepted here; the signed form is read by
                    // parseOffsetDaysElement.
                    if (!StringUtils.isEmpty(strOffsetDays) && StringUtils.isNumeric(strOffsetDays)) {
                        setStrOffsetDays(strOffsetDays);
                        setOffsetDays(Integer.valueOf(strOffsetDays));
                    }
                }
            }

            // This check is inside the loop and runs after every child node. So whenever the type
            // ends up non-custom, the year, month and day fields of all three dates are 0 after
            // parsing; hour and minute are not cleared.
            if (!DATE_TYPE_CUSTOM.equals(getDateType())) {
                // カスタム日付以外の場合; 年月日はゼロクリアする
                dayOfMonth = 0;
                month = 0;
                year = 0;
                startDayOfMonth = 0;
                startMonth = 0;
                startYear =  0;
                endDayOfMonth = 0;
                endMonth = 0;
                endYear = 0;
            }
        }
    }

    /**
     * Reads the signed offset written by buildOffsetDaysElement, and also accepts the older
     * num-of-days element name.
     */
    private void parseOffsetDaysElement(Element elmRecord) {
        NodeList nodeList = elmRecord.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            if (node.getNodeType() == Element.ELEMENT_NODE) {
                String nodeName = node.getNodeName();
                if (ELM_OFFSET_DAYS.equals(nodeName)
                        || ELM_NUM_OF_DAYS.equals(nodeName)) {
                    String strOffsetDays = XmlTools.getTextContent(node);
                    try {
                        int days = Integer.parseInt(strOffsetDays);
                        // The sign gives the direction and the magnitude gives the count, e.g.
                        // "-7" means 7 days back and "3" means 3 days ahead; 0 gives direction -1
                        // with 0 days.
                        setOffsetDirection(days);
                        int abs = Math.abs(days);
                        if (abs == 0) {
                            setOffsetDirection(-1);
                        }
                        setOffsetDays(abs);
                        setStrOffsetDays(String.valueOf(abs));
                    } catch (NumberFormatException e) {
                        // A bad value is logged and skipped, leaving the previous offset in place.
                        log.warn("Failed to parse offset-days element value: " + strOffsetDays, e);
                    }
                }
            }
        }
    }

    /**
     * @see jp.co.fenritia.insuite.smartcab.impl.filter.DataFilterRecordImpl#marshalize(org.w3c.dom.Document)
     */
    @Override
    public Element marshalize(Document dom) throws SmartCabinetException {
        // Extends the base element with the attributes and children that parseRecordElement reads
        // back.
        Element elm = super.marshalize(dom);

        Element add = null;
        int displayMode = getDisplayMode();
        // Time-of-day mode writes only select-method-time and the two time elements, never
        // select-method.
        if (displayMode == 4) {
            // 時間選択のデータを出力
            elm.setAttribute(ATTR_METHOD_TIME, String.valueOf(selectMethodTime));
            switch (selectMethodTime) {
                case AbstractFilterRecordDate.METHOD_TIME_SPAN:
                    addSelectedStartTimeElement(dom, elm);
                    addSelectedEndTimeElement(dom, elm);
                    break;
            }
            
        } else {
            // 日付選択のデータを出力
            elm.setAttribute(ATTR_METHOD, String.valueOf(selectMethod));

            switch (selectMethod) {
                case AbstractFilterRecordDate.METHOD_EQUAL:
                case AbstractFilterRecordDate.METHOD_BEFORE:
                case AbstractFilterRecordDate.METHOD_AFTER:
                    addSelectedDateElement(dom, elm);
                    // Single-date methods also write the offset mirror text, which the day-plus
                    // and day-minus types use.
                    add = buildSelectDateOffsetDaysElement(dom);
                    break;
                case AbstractFilterRecordDate.METHOD_OFFSET:
                    add = buildOffsetDaysElement(dom);
                    break;
                case AbstractFilterRecordDate.METHOD_RANGE:
                    // The type is always written, and explicit start and end dates only for a
                    // custom range; parseSelectedDateElement zeroes the dates of named types in
                    // any case.
                    addDateTypeElement(dom, elm);
                    if (DATE_TYPE_CUSTOM.equals(getDateType())) {
                        addSelectedStartDateElement(dom, elm);
                        addSelectedEndDateElement(dom, elm);
                    }
                    break;
                default:
            }
        }
        
        // 相対日数
        if (add != null) {
            // The offset element is appended last, after any date elements.
            elm.appendChild(add);
        }
        
        return elm;
    }

    /**
     * Named day and month types are saved by name. Anything else is written from the numeric
     * fields, shifted by the zone offset when a time is set.
     */
    private void addSelectedDateElement(Document dom, Element elm) {
        // Timezone変換; 単日
        String strDate = null;
        // カスタム日付の場合
        if (!isDayType(getDateType()) && !isMonthType(getDateType())) {
            strDate = normalizeDateString16(year, month, dayOfMonth, hour, minute);
        } else {
            strDate = getDateType();
        }
        // No element is written when the year is 0.
        if (strDate == null) {
            return;
        }

        Element elmDate = dom.createElement(ELM_SELECTED_DATE);
        XmlTools.setTextContent(elmDate, strDate);
        elm.appendChild(elmDate);
    }
    
    /**
     * 入力された相対日数の文字列から相対日数の要素を生成する
     * @param dom
     * @return
     */
    private Element buildSelectDateOffsetDaysElement(Document dom) {
        // Writes the mirror text rather than offsetDays, so the saved value matches what the form
        // showed.
        Element elmNumOfDays = dom.createElement(ELM_OFFSET_DAYS);
        XmlTools.setTextContent(elmNumOfDays, strOffsetDays);
        return elmNumOfDays;
    }

    private Element buildOffsetDaysElement(Document dom) {
        // Stores the direction as a sign, e.g. 7 days backward becomes "-7".
        Element elmNumOfDays = dom.createElement(ELM_OFFSET_DAYS);
        // 方向を符号として付けた日数
        XmlTools.setTextContent(elmNumOfDays, String.valueOf(offsetDays * offsetDirection));
        return elmNumOfDays;
    }

    private void addDateTypeElement(Document dom, Element elm) {
        // 範囲用
        Element elmDateType = dom.createElement(ELM_DATE_TYPE);
        XmlTools.setTextContent(elmDateType, getDateType());
        elm.appendChild(elmDateType);
    }

    /**
     * Start and end both go through normalizeDateString16, so a zero year omits the element.
     */
    private void addSelectedStartDateElement(Document dom, Element elm) {
        // 範囲; 開始日
        String strDate = normalizeDateString16(startYear, startMonth, startDayOfMonth, startHour, startMinute);
        if (strDate == null) {
            return;
        }
        Element elmDate = dom.createElement(ELM_SELECTED_START_DATE);
        XmlTools.setTextContent(elmDate, strDate);
        elm.appendChild(elmDate);
    }

    private void addSelectedEndDateElement(Document dom, Element elm) {
        // 終了日
        String strDate = normalizeDateString16(endYear, endMonth, endDayOfMonth, endHour, endMinute);
        if (strDate == null) {
            return;
        }
        Element elmDate = dom.createElement(ELM_SELECTED_END_DATE);
        XmlTools.setTextContent(elmDate, strDate);
        elm.appendChild(elmDate);
    }

    private void addSelectedStartTimeElement(Document dom, Element elm) {
        // 時間; 開始時間
        if (startHour < 0) {
            // No element is written without an hour, so a span with only one side set stays open
            // on the other.
            return;
        }
        // A missing start minute is saved as 0, e.g. start hour 9 is converted as 09:00.
        String strTime = normalizeTimeString(startHour, startMinute >= 0 ? startMinute : 0);
        if (strTime == null) {
            return;
        }
        Element elmTime = dom.createElement(ELM_SELECTED_START_TIME);
        XmlTools.setTextContent(elmTime, strTime);
        elm.appendChild(elmTime);
    }

    private void addSelectedEndTimeElement(Document dom, Element elm) {
        // 終了時間
        if (endHour < 0) {
            return;
        }
        // A missing end minute is saved as 59, so an end hour of 17 is converted as 17:59 and
        // covers that whole hour.
        String strTime = normalizeTimeString(endHour, endMinute >= 0 ? endMinute : 59);
        if (strTime == null) {
            return;
        }
        Element elmTime = dom.createElement(ELM_SELECTED_END_TIME);
        XmlTools.setTextContent(elmTime, strTime);
        elm.appendChild(elmTime);
    }

    /**
     * @see jp.co.fenritia.insuite.smartcab.impl.filter.DataFilterRecordImpl#getFormItemFinderWorkers(jp.co.fenritia.insuite.smartcab.FormItemFinder, jp.co.fenritia.insuite.common.session.Session, jp.co.fenritia.insuite.smartcab.SmartCabinet)
     */
    @Override
    public FormItemFinderCondition getFormItemFinderWorkers(
            FormItemFinder formItemFinder, Session session, SmartCabinet cabinet) {

        // A failed last parse yields no condition, rather than one built from leftover fields.
        if (!validCondition) {
            return null;
        }
        
        try {
            FormItem formItem = getFormItem();
            AbstractDateFinder worker;

            // DateItem工場生成
            if (formItem != null) {
                // A form item gets its worker from the finder, and the result is cast to
                // DLC_DateDataFinder.
                worker = (DLC_DateDataFinder) formItemFinder.createWorker(formItem, cabinet);
            } else {
                // Without a form item, the filter targets the field name given to setField.
                worker = new DLC_DateFinder(cabinet, field);
            }
            
            // 時間のみか判定
            if (getDisplayMode() == DateItem.MODE_TIME) {
                // 時間選択時
                switch (selectMethodTime) {
                    case METHOD_TIME_SPAN:
                        return setWorkerProperties_MethodTimeSpan(worker, cabinet);
                    default:
                }
            } else {
                // 日付選択時
                switch (selectMethod) {
                    case AbstractFilterRecordDate.METHOD_EQUAL:
                        return setWorkerProperties_MethodEqual(worker, cabinet);
                    case AbstractFilterRecordDate.METHOD_BEFORE:
                        return setWorkerProperties_MethodBefore(worker, cabinet);
                    case AbstractFilterRecordDate.METHOD_AFTER:
                        return setWorkerProperties_MethodAfter(worker, cabinet);
                    case AbstractFilterRecordDate.METHOD_OFFSET:
                        return setWorkerProperties_MethodOffset(worker, cabinet);
                    case AbstractFilterRecordDate.METHOD_RANGE:
                        return setWorkerProperties_MethodRange(worker, cabinet);
                    default:
                }
            }
        } catch (Exception e) {
            // Any failure, including a failed cast, is logged and turned into null, so the filter
            // adds no condition.
            log.error(e.getMessage(), e);
        }
        
        return null;
    }

    /**
     * Timezone設定する
     * 
     * @param timeZone
     * @param year
     * @param month
     * @param dayOfMonth
     * @param hour
     * @param minute
     * @return
     */
    private Calendar getCalendarObject(
            TimeZone timeZone, int year, int month, int dayOfMonth, int hour, int minute) {
        // Month and day of 0 or less fall back to 1, and a negative hour or minute to 0, while
        // seconds and milliseconds are cleared. So (year, 0, 0, -1, -1) gives 1 January at
        // 00:00:00.000 in the given zone.
        Calendar cal = Calendar.getInstance(timeZone);
    
        month = month > 0 ? month : 1;
        dayOfMonth = dayOfMonth > 0 ? dayOfMonth : 1;
        
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month - 1);
        cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        cal.set(Calendar.HOUR_OF_DAY, hour >= 0 ? hour : 0);
        cal.set(Calendar.MINUTE, minute >= 0 ? minute : 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        
        return cal;
    }
    
    /**
     * Works in the date item's zone. For example, month 3 with day 0 goes from the 1st at 00:00 to
     * the next 1st and back one second, ending on the last day of March at 23:59:59, while a fully
     * set minute ends at that minute's second 59.
     */
    private Calendar getEndCalendarObject(int year, int month,
            int dayOfMonth, int hour, int minute) {
        // 未指定の最上位の単位を1つ進めて1秒戻す
        int field = 0;
        // Each check keeps the first, coarsest unit found missing, so a missing month makes YEAR
        // the step even when day, hour and minute are missing too. The local field shadows the
        // member of the same name.
        if (month < 1) {
            field = Calendar.YEAR;
            month = 1;
        }
        if (dayOfMonth < 1) {
            field = (field == 0 ? Calendar.MONTH : field);
            dayOfMonth = 1;
        }
        if (hour < 0) {
            field = (field == 0 ? Calendar.DATE : field);
            hour = 0;
        }
        if (minute < 0) {
            field = (field == 0 ? Calendar.HOUR_OF_DAY : field);
            minute = 0;
        }
        // With every part set, the step is one minute.
        field = (field == 0 ? Calendar.MINUTE : field);
        
        Calendar cal = getCalendarObject(getDateItemTimeZone(), year, month,
                dayOfMonth, hour, minute);
        cal.add(field, 1);
        cal.add(Calendar.SECOND, -1);
        
        return cal;
    }

    private Calendar getCustomCalendarObject() {
        int displayMode = getDisplayMode();
        // Date-only modes 1 and 2 drop any hour and minute by writing -1 into the fields, which
        // also affects later reads of them.
        if (displayMode == 1 || displayMode == 2) {
            hour = -1;
            minute = -1;
        }
        return getCalendarObject(getDateItemTimeZone(), year, month,
                dayOfMonth, hour, minute);
    }
    /**
     * End of the custom single date, using getEndCalendarObject's rule; in modes 1 and 2 this is
     * the end of the whole day or month.
     */
    private Calendar getCustomEndCalendarObject() {
        int displayMode = getDisplayMode();
        if (displayMode == 1 || displayMode == 2) {
            hour = -1;
            minute = -1;
        }
        return getEndCalendarObject(year, month, dayOfMonth, hour, minute);
    }
    
    private Calendar getStartCalendarObject() {
        // Without a start year, only time-of-day mode builds a calendar; other modes return null,
        // which leaves the range open at the start.
        if (startYear <= 0 && getDisplayMode() != DateItem.MODE_TIME) {
            return null;
        }
        if(startYear <= 0) {
            // Time-of-day mode has no date part, so the calendar is anchored to year 1970, month
            // 1, day 2, and these fields are overwritten with that anchor.
            startYear = 1970;
            startMonth = 1;
            startDayOfMonth = 2;
        }
        int displayMode = getDisplayMode(); 
        if (displayMode == 1 || displayMode == 2) {
            startHour = -1;
            startMinute = -1;
        }
        return getCalendarObject(getDateItemTimeZone(),
                startYear, startMonth, startDayOfMonth, startHour, startMinute);
    }

    private Calendar getEndCalendarObject() {
        // Same rules as for the start: null without a year outside time mode, and the fixed anchor
        // date in time mode.
        if (endYear <= 0 && getDisplayMode() != DateItem.MODE_TIME) {
            return null;
        }
        if(endYear <= 0) {
            endYear = 1970;
            endMonth = 1;
            endDayOfMonth = 2;
        }
        int displayMode = getDisplayMode();
        if (displayMode == 1 || displayMode == 2) {
            endHour = -1;
            endMinute = -1;
        }
        return getEndCalendarObject(
                endYear, endMonth, endDayOfMonth, endHour, endMinute);
    }
    
    /**
     * 年月日のみ、有効範囲として条件を設定する
     * @param worker
     * @param cabinet
     * @throws SmartCabinetException
     */
    private AbstractDateFinder setWorkerProperties_MethodEqual(AbstractDateFinder worker, SmartCabinet cabinet)
            throws SmartCabinetException {
        Calendar startCal = null;
        Calendar endCal = null;
        // A named type sets the start, otherwise the stored date does. For example, "yesterday"
        // starts at yesterday 00:00 in the item's zone, and after one day forward and one second
        // back it ends at 23:59:59.
        startCal = getBeginCalendarByType();
        if (startCal == null) {
            startCal = getCustomCalendarObject();
            endCal = getCustomEndCalendarObject();
        } else {
            // 設定されたカレンダーをもとにEndCalendarを生成する
            endCal = (Calendar) startCal.clone();
            // Adding one unit of the type's period and stepping back one second gives the period's
            // last second, e.g. this-month ends on its last day at 23:59:59.
            endCal.add(getCalendarFieldByType(), 1);
            endCal.add(Calendar.SECOND, -1);
        }
    
        // In date-only modes both ends are passed to DateItem for adjustment; in other modes they
        // are left as they are.
        adjustYMDDateRangeForAllTimeZone(startCal, endCal);
    
        worker.setRange(
                startCal != null ? startCal.getTime() : null,
                endCal != null ? endCal.getTime() : null);
        return worker;
    }
    
    private AbstractDateFinder setWorkerProperties_MethodBefore(AbstractDateFinder worker, SmartCabinet cabinet)
            throws SmartCabinetException {
    
        // Before means up to the end of the chosen period, e.g. "last-month" ends on the last day
        // of last month at 23:59:59; the start stays open.
        Calendar cal = getBeginCalendarByType();
        if (cal == null) {
            // カスタム年月日の場合
            cal = getCustomEndCalendarObject();
        } else {
            // 設定されたカレンダーをもとにEndCalendarを生成する
            cal.add(getCalendarFieldByType(), 1);
            cal.add(Calendar.SECOND, -1);
        }
    
        adjustYMDDateRangeForAllTimeZone(cal, null);
    
        // The end is the only bound, and getCustomEndCalendarObject always returns a calendar, so
        // the range always has an upper limit.
        worker.setRange(null, cal.getTime());
        return worker;
    }
    
    private AbstractDateFinder setWorkerProperties_MethodAfter(AbstractDateFinder worker, SmartCabinet cabinet)
            throws SmartCabinetException {
        // After means from the start of the chosen period onward, with the end left open.
        Calendar cal = getBeginCalendarByType();
        if (cal == null) {
            // カスタム年月日の場合
            cal = getCustomCalendarObject();
        }
    
        adjustYMDDateRangeForAllTimeZone(cal, null);
    
        worker.setRange(cal.getTime(), null);
        return worker;
    }

    private AbstractDateFinder setWorkerProperties_MethodOffset(AbstractDateFinder worker, SmartCabinet cabinet)
            throws SmartCabinetException {
        // 本日00:00を対象とする
        Calendar todayZeroCal = createTodaysBeginCalendar();

        // A forward offset runs from today 00:00 to the end of the day n units ahead, e.g. 7 days
        // covers today through the seventh day after it, ending at 23:59:59. In year-month mode,
        // the n steps are months, applied after the one-day step.
        if (offsetDirection > 0) {
            Calendar todayZero = (Calendar) todayZeroCal.clone();
            todayZeroCal.add(Calendar.DATE, 1);
            todayZeroCal.add(getCalendarFieldByDisplayMode(), offsetDirection * offsetDays);
            todayZeroCal.add(Calendar.SECOND, -1);
            adjustYMDDateRangeForAllTimeZone(todayZero, todayZeroCal);
            worker.setRange(todayZero.getTime(), todayZeroCal.getTime());
        } else {
            // A backward offset runs from n days before today at 00:00 (months in year-month mode)
            // to today at 23:59:59, e.g. 7 covers the previous seven days plus today.
            Calendar tomorrowZeroCal = (Calendar) todayZeroCal.clone();
            tomorrowZeroCal.add(Calendar.DATE, 1);
            todayZeroCal.add(getCalendarFieldByDisplayMode(), offsetDirection * offsetDays);
            tomorrowZeroCal.add(Calendar.SECOND, -1);
            adjustYMDDateRangeForAllTimeZone(todayZeroCal, tomorrowZeroCal);
            worker.setRange(todayZeroCal.getTime(), tomorrowZeroCal.getTime());
        }
        
        return worker;
    }
    
    /**
     * Takes year, month and day as the user sees them in the request zone and makes midnight of
     * that date in the item's zone, which is GMT for modes 1 and 2. A user whose local date is
     * already ahead of GMT therefore gets their own date.
     */
    private Calendar createTodaysBeginCalendar() {
        Calendar userCalendar = Calendar.getInstance(
                SessionValidator.getRequestTimeZone());
        Calendar todayZeroCal = Calendar.getInstance(getDateItemTimeZone());
        todayZeroCal.set(
                userCalendar.get(Calendar.YEAR),
                userCalendar.get(Calendar.MONTH),
                userCalendar.get(Calendar.DAY_OF_MONTH),
                0, 0, 0);
        todayZeroCal.set(Calendar.MILLISECOND, 0);
        return todayZeroCal;
    }
    
    private AbstractDateFinder setWorkerProperties_MethodRange(AbstractDateFinder worker, SmartCabinet cabinet)
            throws SmartCabinetException {
        Calendar startCal = null;
        Calendar endCal = null;
        // A named type gives a whole period, as in the equal method; otherwise the stored start
        // and end are used, and either may be null.
        startCal = getBeginCalendarByType();
        if(startCal != null) {
            endCal = (Calendar) startCal.clone();
            endCal.add(getCalendarFieldByType(), 1);
            endCal.add(Calendar.SECOND, -1);
        } else {
            startCal = getStartCalendarObject();
            endCal = getEndCalendarObject();
        }

        adjustYMDDateRangeForAllTimeZone(startCal, endCal);

        // With neither bound, no range is set, and null tells the caller there is no condition.
        if (startCal == null && endCal == null) {
            return null;
        }

        worker.setRange(
                startCal != null ? startCal.getTime() : null,
                endCal != null ? endCal.getTime() : null);
        return worker;
    }
    
    private Calendar getFirstDayOfThisFinancialYear() {
        Calendar cal = getFirstDayOfThisMonth();

        // Steps back a month at a time from this month's first day until the month equals
        // firstMonthOfFY, compared with the zero-based Calendar.MONTH. For example, with 3 and a
        // current month of 1, it steps back ten months into the previous year. firstMonthOfFY must
        // be in 0–11 for the loop to end.
        while (cal.get(Calendar.MONTH) != firstMonthOfFY) {
            cal.add(Calendar.MONTH, -1);
        }
        
        return cal;
    }
    
    private Calendar getFirstDayOfThisYear() {
        Calendar cal = getFirstDayOfThisMonth();

        // The same walk as for the financial year, using firstMonthOfYear, which is 0 by default,
        // so it lands on this year's first month.
        while (cal.get(Calendar.MONTH) != firstMonthOfYear) {
            cal.add(Calendar.MONTH, -1);
        }
        
        return cal;
    }
    
    private Calendar getFirstDayOfThisMonth() {
        Calendar cal = createTodaysBeginCalendar();
        cal.set(Calendar.DAY_OF_MONTH, 1);
        return cal;
    }

    private Calendar getFirstDayOfThisWeek() {
        Calendar cal = createTodaysBeginCalendar();

        // Steps back a day at a time until DAY_OF_WEEK, which runs from Calendar.SUNDAY (1) to
        // SATURDAY (7), equals firstDayOfWeek. For example, with 2 on a Thursday it goes back
        // three days. The value must be in 1–7 for the loop to end.
        while (cal.get(Calendar.DAY_OF_WEEK) != firstDayOfWeek) {
            cal.add(Calendar.DATE, -1);
        }

        return cal;
    }

    private TimeZone getDateItemTimeZone() {
        TimeZone timeZone;
        // Modes 1 and 2 compute in GMT and all other modes in the request zone; every calendar
        // built from stored values follows this choice.
        int displayMode = getDisplayMode();
        // 年月日・年月のみの項目はGMTで扱う
        if (displayMode == 1 || displayMode == 2) {
            timeZone = DateUtil.GMT;
        } else {
            timeZone = SessionValidator.getRequestTimeZone();
        }
        return timeZone;
    }

    /**
     * DATE、MONTHのみ全タイムゾーンとしての日付範囲にする
     * 
     * @param startCal
     * @param endCal
     */
    private void adjustYMDDateRangeForAllTimeZone(Calendar startCal,
            Calendar endCal) {
        int displayMode = getDisplayMode();

        // Only the date-only modes are adjusted; the adjustment itself is done by DateItem.
        if (displayMode == 1 || displayMode == 2) {
            if (startCal != null) {
                DateItem.adjustDateRangeForAllTimeZone(startCal);
            }
    
            if (endCal != null) {
                DateItem.adjustDateRangeForAllTimeZone(endCal);
            }
        }
    }

    public String getStrOffsetDays() {
        return strOffsetDays;
    }

    public void setStrOffsetDays(String strOffsetDays) {
        this.strOffsetDays = strOffsetDays;
    }

    public String getStrEndDayOfMonth() {
        return strEndDayOfMonth;
    }

    public void setStrEndDayOfMonth(String strEndDayOfMonth) {
        this.strEndDayOfMonth = strEndDayOfMonth;
    }

    public String getStrEndHour() {
        return strEndHour;
    }

    public void setStrEndHour(String strEndHour) {
        this.strEndHour = strEndHour;
    }

    public String getStrEndMinute() {
        return strEndMinute;
    }

    public void setStrEndMinute(String strEndMinute) {
        this.strEndMinute = strEndMinute;
    }

    public String getStrEndMonth() {
        return strEndMonth;
    }

    public void setStrEndMonth(String strEndMonth) {
        this.strEndMonth = strEndMonth;
    }

    public String getStrEndYear() {
        return strEndYear;
    }

    public void setStrEndYear(String strEndYear) {
        this.strEndYear = strEndYear;
    }

    public String getStrStartDayOfMonth() {
        return strStartDayOfMonth;
    }

    public void setStrStartDayOfMonth(String strStartDayOfMonth) {
        this.strStartDayOfMonth = strStartDayOfMonth;
    }

    public String getStrStartHour() {
        return strStartHour;
    }

    public void setStrStartHour(String strStartHour) {
        this.strStartHour = strStartHour;
    }

    public String getStrStartMinute() {
        return strStartMinute;
    }

    public void setStrStartMinute(String strStartMinute) {
        this.strStartMinute = strStartMinute;
    }

    public String getStrStartMonth() {
        return strStartMonth;
    }

    public void setStrStartMonth(String strStartMonth) {
        this.strStartMonth = strStartMonth;
    }

    public String getStrStartYear() {
        return strStartYear;
    }

    public void setStrStartYear(String strStartYear) {
        this.strStartYear = strStartYear;
    }

    /**
     * @return Returns the firstDayOfWeek.
     */
    public int getFirstDayOfWeek() {
        return firstDayOfWeek;
    }

    /**
     * @param firstDayOfWeek The firstDayOfWeek to set.
     */
    public void setFirstDayOfWeek(int firstDayOfWeek) {
        this.firstDayOfWeek = firstDayOfWeek;
    }

    /**
     * @return Returns the firstMonthOfFY.
     */
    public int getFirstMonthOfFY() {
        return firstMonthOfFY;
    }

    /**
     * @param firstMonthOfFY The firstMonthOfFY to set.
     */
    public void setFirstMonthOfFY(int firstMonthOfFY) {
        this.firstMonthOfFY = firstMonthOfFY;
    }

    /**
     * @return Returns the firstDayOfMonth.
     */
    public int getFirstDayOfMonth() {
        return firstDayOfMonth;
    }

    /**
     * @param firstDayOfMonth The firstDayOfMonth to set.
     */
    public void setFirstDayOfMonth(int firstDayOfMonth) {
        this.firstDayOfMonth = firstDayOfMonth;
    }

    /**
     * @return Returns the firstMonthOfYear.
     */
    public int getFirstMonthOfYear() {
        return firstMonthOfYear;
    }

    /**
     * @param firstMonthOfYear The firstMonthOfYear to set.
     */
    public void setFirstMonthOfYear(int firstMonthOfYear) {
        this.firstMonthOfYear = firstMonthOfYear;
    }
    /**
     * @return Returns the firstHourOfDay.
     */
    public int getFirstHourOfDay() {
        return firstHourOfDay;
    }

    /**
     * @param firstHourOfDay The firstHourOfDay to set.
     */
    public void setFirstHourOfDay(int firstHourOfDay) {
        this.firstHourOfDay = firstHourOfDay;
    }

    private FormItemFinderCondition setWorkerProperties_MethodTimeSpan(AbstractDateFinder worker, SmartCabinet cabinet)
            throws SmartCabinetException {
        // A side without an hour stays null. In time mode, the calendars use the fixed anchor date
        // when no year is set, so only their time of day carries meaning.
        Date start = getStartHour() >= 0 ? getStartCalendarObject().getTime() : null;
        Date end = getEndHour() >= 0 ? getEndCalendarObject().getTime() : null;
        // With no time on either side there is no condition.
        if (start == null && end == null) {
            return null;
        }
        DateItem dateItem = (DateItem) getFormItem();
        // DateDataFinder builds the time-only finder from the worker, the form item cast to
        // DateItem, and the two bounds.
        return DateDataFinder.getTimeOnlyDataFinder(worker, dateItem, cabinet, start, end);
    }
    
    public int getSelectableYearMax() {
        // Returns the current year in the request time zone plus two.
        Calendar cal = new GregorianCalendar();
        cal.setTimeZone(SessionValidator.getRequestTimeZone());
        cal.add(Calendar.YEAR, 2);
        return cal.get(Calendar.YEAR);
    }
    
    /**
     * サブクラス側でオーバーライドして自身の表示モード定数を返す。
     * 
     * @see SmartForm#ITEM_DISPLAY_MODE_DATE
     * @see SmartForm#ITEM_DISPLAY_MODE_DATETIME
     * @see SmartForm#ITEM_DISPLAY_MODE_TIME_ONLY
     * @see SmartForm#ITEM_DISPLAY_MODE_MONTH_ONLY
     * 
     * @return
     */
    public abstract int getDisplayMode();
    
    /**
     * Gives the number of days in a month chosen by the date type. From this month's first day it
     * adds 2 months for next-month, 1 for this-month, -1 for two-months-ago and 3 for
     * in-two-months, then steps back one day. Any other type, last-month included, adds nothing
     * and so gives the last day of the previous month.
     */
    public int getEndDayOfSelectedMonth() {
        
        Calendar cal = getFirstDayOfThisMonth();
        if (DATE_TYPE_NEXT_MONTH.equals(getDateType())) {
            cal.add(Calendar.MONTH, 2);
        } else if (DATE_TYPE_THIS_MONTH.equals(getDateType())) {
            cal.add(Calendar.MONTH, 1);
        } else if (DATE_TYPE_TWO_MONTHS_AGO.equals(getDateType())) {
            cal.add(Calendar.MONTH, -1);
        } else if (DATE_TYPE_IN_TWO_MONTHS.equals(getDateType())) {
            cal.add(Calendar.MONTH, 3);
        }
        cal.add(Calendar.DAY_OF_MONTH, -1);
        return cal.get(Calendar.DAY_OF_MONTH);
    }
    
    /**
     * 日付種別から加算するものを取得する
     * @return
     */
    private int getCalendarFieldByType() {
        
        // Maps the type's category to the Calendar field that spans one period. 0 is returned for
        // custom or unknown types, but callers use this only after getBeginCalendarByType has
        // matched a named type.
        if  (isDayType(dateType)) {
            return Calendar.DATE;
        }
        if  (isWeekType(dateType)) {
            return Calendar.WEEK_OF_MONTH;
        }
        if  (isMonthType(dateType)) {
            return Calendar.MONTH;
        }
        if  (isYearType(dateType) || isFYearType(dateType)) {
            return Calendar.YEAR;
        }

        return 0;
    }
    
    /**
     * モジュール種別よりカレンダーフィールドを取得
     * @return
     */
    private int getCalendarFieldByDisplayMode() {
        // Year-month mode counts offsets in months; every other mode counts them in days.
        if (getDisplayMode() == DateItem.MODE_YM) {
            return Calendar.MONTH;
        }
        return Calendar.DATE;
    }
    
    /**
     * The category lists do not overlap, so at most one branch runs, e.g. "next-week" takes the
     * first day of this week and adds one WEEK_OF_MONTH. Null means a custom or unrecognised type.
     */
    private Calendar getBeginCalendarByType() {
        
        Calendar cal = null;
        if  (isDayType(dateType)) {
            cal = createTodaysBeginCalendar();
            cal.add(Calendar.DATE, getOffsetNumber());
        }
        
        if  (isWeekType(dateType)) {
            cal = getFirstDayOfThisWeek();
            cal.add(Calendar.WEEK_OF_MONTH, getOffsetNumber());
        } 
        
        if  (isMonthType(dateType)) {
            cal = getFirstDayOfThisMonth();
            cal.add(Calendar.MONTH, getOffsetNumber());
        }
        
        if  (isYearType(dateType)) {
            cal = getFirstDayOfThisYear();
            cal.add(Calendar.YEAR, getOffsetNumber());
        }
        
        if  (isFYearType(dateType)) {
            cal = getFirstDayOfThisFinancialYear();
            cal.add(Calendar.YEAR, getOffsetNumber());
        }
        return cal;
    }
    
    /**
     * 本日・当月などの0または＋1・-1のような加算用の数を返す
     * 
     * @return
     */
    private int getOffsetNumber() {
        int offset;
        // e.g. today, this-week and this-fyear give 0, tomorrow gives 1, two-weeks-ago gives -2,
        // and day-minus with offsetDays 5 gives -5.
        if  (DATE_TYPE_TODAY.equals(dateType)
                || DATE_TYPE_THIS_WEEK.equals(dateType)
                || DATE_TYPE_THIS_MONTH.equals(dateType)
                || DATE_TYPE_THIS_YEAR.equals(dateType)
                || DATE_TYPE_THIS_FYEAR.equals(dateType)) {
            offset = 0;
        } else if  (DATE_TYPE_TOMORROW.equals(dateType)
                || DATE_TYPE_NEXT_WEEK.equals(dateType)
                || DATE_TYPE_NEXT_MONTH.equals(dateType)
                || DATE_TYPE_NEXT_YEAR.equals(dateType)
                || DATE_TYPE_NEXT_FYEAR.equals(dateType)) {
            offset = 1;
        } else if  (DATE_TYPE_DAY_AFTER_TOMORROW.equals(dateType)
                || DATE_TYPE_IN_TWO_WEEKS.equals(dateType)
                || DATE_TYPE_IN_TWO_MONTHS.equals(dateType)) {
            offset = 2;
        } else if  (DATE_TYPE_YESTERDAY.equals(dateType)
                || DATE_TYPE_LAST_WEEK.equals(dateType)
                || DATE_TYPE_LAST_MONTH.equals(dateType)
                || DATE_TYPE_LAST_YEAR.equals(dateType)
                || DATE_TYPE_LAST_FYEAR.equals(dateType)) {
            offset = -1;
        } else if  (DATE_TYPE_DAY_BEFORE_YESTERDAY.equals(dateType)
                || DATE_TYPE_TWO_WEEKS_AGO.equals(dateType)
                || DATE_TYPE_TWO_MONTHS_AGO.equals(dateType)) {
            offset = -2;
        } else if  (DATE_TYPE_DAY_MINUS.equals(dateType)) {
            offset = -1 * offsetDays;
        } else if  (DATE_TYPE_DAY_PLUS.equals(dateType)) {
            offset = offsetDays;
        } else {
            // 擬似日付指定以外
            offset = 0;
        }
        return offset;
    }
    
    /**
     * 
     * リクエストパラメータから日付セレクタを生成する
     * 
     * @param param
     * @param selectorName
     * @param bulk
     * @return
     */
    private DateFilterSelector getDateSelector(HttpFormParameters param,
            String selectorName, boolean bulk) {
        // Non-bulk input is read from five separate parameters with the suffixes _Y, _M, _D, _h
        // and _m; any that are missing are passed on as null.
        String[] date;

        if (bulk) {
            // Bulk input is every value of one parameter name, in the order the request holds
            // them.
            date = param.getParameterValues(selectorName);
        } else {
            date = new String[] {
                param.getParameter(selectorName + "_Y"),
                param.getParameter(selectorName + "_M"),
                param.getParameter(selectorName + "_D"),
                param.getParameter(selectorName + "_h"),
                param.getParameter(selectorName + "_m") };
        }
        // The selector interprets the values in the request time zone.
        return DateFilterSelector.getInstance(date, SessionValidator.getRequestTimeZone());
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

}
