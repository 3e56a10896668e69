/*
 * Holds one date or time form item in two forms. inputValue is the raw input, kept as separate
 * fields in the display time zone with -1 for each missing part. value is the accepted result.
 * validate copies inputValue into value, converting time-bearing modes to GMT.
 * convertToDigitalDateBean does the reverse for display, JSON and CSV output. fromParam1 and
 * toParam1 read and write value directly as GMT text, and fromParam1 then refills inputValue.
 * displayMode chooses which fields count: 1 year-month, 2 year-month-day, 4 hour-minute, anything
 * else full date and time. The display zone falls back to the session zone.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.CacheableFormItemData;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.helper.DateDisplayFormat;
import jp.co.fenritia.insuite.smartcab.impl.dao.AbstractFormItemDataDAO;
import jp.co.fenritia.insuite.smartcab.impl.dao.DateDataDAO;
import jp.co.fenritia.insuite.smartcab.impl.dao.FormItemDataDAO;
import jp.co.fenritia.insuite.smartcab.impl.dyna.DynaChangeableLabelData;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DateData extends AbstractFormItemData implements
        DynaChangeableLabelData, CacheableFormItemData {

    private static final long serialVersionUID = -5345497067326031347L;

    private static Log log = LogFactory
            .getLog(DateData.class);

    /**
     * Compared only against the runtime class name in setGenericValue; no type reference to that
     * class is made.
     */
    private static final String CATEGORYDATA = "jp.co.fenritia.hibiki.smartdb.category.CategoryData";

    /**
     * Accepted value. Modes 1 and 2 store plain date fields with hour, minutes and seconds at -1
     * and no zone conversion; mode 4 and the default store a GMT instant (mode 4 is anchored near
     * 1970-01-02). isNull, toParam1, toParam3 and isSameValue read only this.
     */
    private final DigitalDate value = new DigitalDate();

    /**
     * Fields as entered or as derived from a Date, in the display zone, with no seconds. It may be
     * partial or invalid; it is only copied to value when validate accepts it.
     */
    private final DigitalDateBean inputValue = new DigitalDateBean();

    /**
     * 1 = year-month, 2 = date, 4 = time. 3 and any other number fall to the full date-time
     * branches, except in format, where only 3 gets a default pattern.
     */
    private int displayMode;

    /**
     * Null means getDisplayTimeZone falls back to the request time zone.
     */
    private TimeZone displayTimeZone = null;

    private DateDisplayFormat displayFormat;

    /**
     * Plain field holder where -1 marks an unset part; month is 1-based, unlike Calendar.
     */
    private static class DigitalDateBean implements Serializable {
        private static final long serialVersionUID = -4929651281097292569L;
        int year = -1;

        int month = -1;

        int day = -1;

        int hour = -1;

        int minutes = -1;

        void clear() {
            year = -1;
            month = -1;
            day = -1;
            hour = -1;
            minutes = -1;
        }

        boolean isEmpty() {
            return year == -1 && month == -1 && day == -1 && hour == -1
                    && minutes == -1;
        }

        boolean isSame(DigitalDate value) {
            return year == value.year && month == value.month
                    && day == value.day && hour == value.hour
                    && minutes == value.minutes;
        }

        /**
         * Builds a calendar in the given zone, converting the 1-based month and treating an unset
         * day as 1 and an unset hour as midnight. Example: 2013, 3, -1, -1 gives 2013-03-01
         * 00:00:00.000 in that zone. Unset year or month is not defaulted.
         */
        Calendar getCalendar(TimeZone timeZone) {
            Calendar c = Calendar.getInstance(timeZone);
            if (hour != -1) {
                c.set(year, month - 1, day != -1 ? day
                        : 1, hour, minutes, 0);
            } else {
                c.set(year, month - 1, day != -1 ? day
                        : 1, 0, 0, 0);
            }
            c.set(Calendar.MILLISECOND, 0);
            return c;
        }

        /**
         * Reads all five fields from the calendar, so the calendar's own zone decides which local
         * date and time are stored.
         */
        void setCalendar(Calendar c) {
            year = c.get(Calendar.YEAR);
            month = c.get(Calendar.MONTH) + 1;
            day = c.get(Calendar.DAY_OF_MONTH);
            hour = c.get(Calendar.HOUR_OF_DAY);
            minutes = c.get(Calendar.MINUTE);
        }

        /**
         * Accepts "date time", a date alone, or a time alone. Only the fields present in the
         * string are overwritten, so parsing "10:30" keeps any earlier year, month and day.
         * Non-numeric parts raise NumberFormatException from Integer.parseInt.
         */
        protected void parse(String value) {
            // indexOf(...) > 0 requires the separator after the first character, so a string
            // starting with a space, dash or colon matches no branch and is rejected.
            if (value.indexOf(' ') > 0) {
                String[] arr = value.split(" ");
                if (arr.length != 2) {
                    throw new IllegalArgumentException(
                            "Bad Date/Time value format: " + value);
                }
                parseDate(arr[0]);
                parseTime(arr[1]);
                // 扱う値は不完全な場合もあるのでチェックはしない
            } else if (value.indexOf('-') > 0 || value.indexOf('/') > 0) {
                parseDate(value);
            } else if (value.indexOf(':') > 0) {
                parseTime(value);
            } else {
                throw new IllegalArgumentException("Bad Date/Time value format: "
                        + value);
            }
        }

        /**
         * Takes HH:mm or HH:mm:ss but keeps only hour and minutes; seconds are read by
         * DigitalDate.parse. Ranges are not checked here.
         */
        private void parseTime(String value) {
            String[] arr = value.split(":");
            if (arr.length != 2
                    && arr.length != 3) {
                throw new IllegalArgumentException("Bad Date/Time value format: "
                        + value);
            }
            this.hour = Integer.parseInt(arr[0]);
            this.minutes = Integer.parseInt(arr[1]);
        }

        /**
         * Takes yyyy-MM, yyyy-MM-dd or slash forms; a missing day becomes 1, so "2013/03" gives
         * 2013, 3, 1.
         */
        private void parseDate(String value) {
            String[] arr = value.split("[-/]");
            if (arr.length != 2 && arr.length != 3) {
                throw new IllegalArgumentException("Bad Date/Time value format: "
                        + value);
            }
            this.year = Integer.parseInt(arr[0]);
            this.month = Integer.parseInt(arr[1]);
            this.day = arr.length == 3 ? Integer.parseInt(arr[2]) : 1;
        }
    }

    /**
     * Adds seconds to the field set. Its fields are read as GMT whenever it holds a time.
     */
    private class DigitalDate extends DigitalDateBean {
        private static final long serialVersionUID = -8647110120499385159L;
        int seconds = -1;

        private DigitalDate() {
            super();
        }

        private void setValue(String value) {
            String s = StringUtils.stripToNull(value);
            if (s == null) {
                clear();
            } else {
                parse(s);
            }
        }

        /**
         * Calls the base parse first, then splits the whole string on ':' to get seconds.
         * "2013-03-01 01:00:00" splits into "2013-03-01 01", "00", "00", so seconds become 0;
         * "2013-03-01 01:00" gives length 2 and seconds 0. A date-only string leaves seconds as
         * they were.
         */
        @Override
        protected void parse(String value) {
            super.parse(value);
            if (value.indexOf(':') > 0) {
                String[] arr = value.split(":");
                if (arr.length != 2
                        && arr.length != 3) {
                    throw new IllegalArgumentException(
                            "Bad Date/Time value format: " + value);
                }
                this.seconds = arr.length == 3 ? Integer.parseInt(arr[2]) : 0;
            }
        }

        private void copy(DigitalDate value) {
            this.year = value.year;
            this.month = value.month;
            this.day = value.day;
            this.hour = value.hour;
            this.minutes = value.minutes;
            this.seconds = value.seconds;
        }

        @Override
        void clear() {
            super.clear();
            seconds = -1;
        }

        @Override
        public boolean isEmpty() {
            return super.isEmpty()
                    && this.seconds == -1;
        }

        @Override
        boolean isSame(DigitalDate value) {
            return super.isSame(value)
                    && seconds == value.seconds;
        }

        /**
         * Unset seconds become 0, so the instant is always a whole minute or second.
         */
        @Override
        Calendar getCalendar(TimeZone timeZone) {
            Calendar c = super.getCalendar(timeZone);
            c.set(Calendar.SECOND, seconds != -1 ? seconds : 0);
            return c;
        }

        @Override
        void setCalendar(Calendar c) {
            super.setCalendar(c);
            seconds = c.get(Calendar.SECOND);
        }

        Calendar getCalendar() {
            // DigitalDate の値は常に GMT であることが前提
            return getCalendar(DateUtil.GMT);
        }
    }

    /**
     * Copies mode, zone and value; the zone is cloned so changing the copy's zone does not affect
     * this object.
     */
    @Override
    public FormItemData cloneData() {
        DateData obj = new DateData();
        super.copy(obj);
        obj.displayTimeZone = displayTimeZone != null ?
                (TimeZone)displayTimeZone.clone() : null;
        obj.displayMode = this.displayMode;
        obj.value.copy(this.value);
        return obj;
    }

    /**
     * Shows value converted to the display zone. Example for stored 2013-03-01 01:00 GMT with a
     * UTC+9 zone: mode 1 "2013/03", mode 2 "2013/03/01", mode 4 "10:00", default "2013/03/01
     * 10:00". Returns an empty string when value is unset, even if partial input exists.
     */
    @Override
    public String toString() {
        if (isNull()) {
            return "";
        }
        DigitalDateBean bean = convertToDigitalDateBean();
        String str;
        switch (displayMode) {
            case 1:
                str = String.format("%04d/%02d", bean.year, bean.month);
                break;

            case 2:
                str = String.format("%04d/%02d/%02d", bean.year, bean.month,
                        bean.day);
                break;

            case 4:
                str = String.format("%02d:%02d", bean.hour, bean.minutes);
                break;

            default:
                str = String.format("%04d/%02d/%02d %02d:%02d", bean.year,
                        bean.month, bean.day, bean.hour, bean.minutes);
                break;
        }
        return str;
    }

    /**
     * Same fields and zone handling as toString, but with dashes, e.g. "2013-03-01 10:00".
     */
    public String toCSVExportString() {
        if (isNull()) {
            return "";
        }
        DigitalDateBean bean = convertToDigitalDateBean();
        String csvString;
        switch (displayMode) {
            case 1:
                csvString = String.format("%04d-%02d", bean.year, bean.month);
                break;

            case 2:
                csvString = String.format("%04d-%02d-%02d", bean.year, bean.month,
                        bean.day);
                break;

            case 4:
                csvString = String.format("%02d:%02d", bean.hour, bean.minutes);
                break;

            default:
                csvString = String.format("%04d-%02d-%02d %02d:%02d", bean.year,
                        bean.month, bean.day, bean.hour, bean.minutes);
                break;
        }
        return csvString;
    }

    /**
     * Formats value with a SimpleDateFormat pattern; zone handling is done here directly from
     * value, not through convertToDigitalDateBean.
     */
    public String format(String format) {
        if (isNull()) return "";
        // With no pattern given, picks a message-resource pattern by mode. Modes other than 1
        // through 4 return an empty string here rather than formatting.
        if (StringUtils.isBlank(format)) {
            HibikiMessageTool m = new HibikiMessageTool();
            switch (displayMode) {
                case 4:
                    format = m.get("format.datetime.time");
                    break;

                case 2:
                    format = m.get("format.date.short.y4md");
                    break;

                case 3:
                    format = m.get("format.datetime.short");
                    break;

                case 1:
                    format = m.get("format.date.ym");
                    break;

                default:
                    return "";
            }
        }
        // The calendar is filled with value's raw fields in GMT, then the formatter's zone decides
        // what is shown.
        Calendar calendar = Calendar.getInstance(DateUtil.GMT);
        TimeZone timeZone;
        switch (displayMode) {
            case 2:
            case 1:
                // Date-only values have no instant, so they are formatted in GMT to keep the
                // stored day from shifting. Example: 2013-03-01 shown with a UTC-5 zone would
                // otherwise print 2013-02-28.
                if (value.hour == -1) {
                    calendar.set(value.year, value.month - 1,
                            value.day, 0, 0, 0);
                    // 時刻指定がなければタイムゾーンは GMT のまま
                    timeZone = DateUtil.GMT;
                } else {
                    calendar.set(value.year, value.month - 1,
                            value.day, value.hour, value.minutes, value.seconds);
                    timeZone = getDisplayTimeZone();
                }
                calendar.set(Calendar.MILLISECOND, 0);
                break;

            default:
                calendar.set(value.year, value.month - 1,
                        value.day, value.hour == -1 ? 0 : value.hour,
                        value.minutes == -1 ? 0 : value.minutes,
                        value.seconds == -1 ? 0 : value.seconds);
                calendar.set(Calendar.MILLISECOND, 0);
                timeZone = getDisplayTimeZone();
                break;
        }
		// Month and day names come from the request locale's symbols.
		DateFormat formatter = new SimpleDateFormat(format,
				new DateFormatSymbols(SessionValidator.getRequestLocale()));
        formatter.setTimeZone(timeZone);
        return formatter.format(calendar.getTime());
    }

    /**
     * yyyy-MM-dd HH:mm:ss の形式で日時を返すメソッド
     * @return 日付形式文字列(2013-03-01 01:00:00)
     */
    public String toCompleteDateTimeStringFromInternalValue() {
        if (isNull()) {
            return "";
        }

        // Fills unset parts so the string always has all six fields. In modes 1 and 2 the bean's
        // hour and minutes are -1, so the time becomes 00:00; seconds are always written as 00.
        DigitalDateBean bean = convertToDigitalDateBean();
        // null値は日付比較として必要なものにデフォルト値を挿入する
        // 値がnullの場合は(1970-01-02 00:00:00)が挿入される
        int year = bean.year == -1 ? 1970 : bean.year;
        int month = bean.month == -1 ? 1 :  bean.month;
        int day = bean.day == -1 ? 2 : bean.day;
        int hour = bean.hour == -1 ? 0 : bean.hour;
        int minutes = bean.minutes == -1 ? 0 : bean.minutes;
        int second = 0;

        String dateStr = String.format("%04d-%02d-%02d %02d:%02d:%02d", year,
                month, day, hour, minutes, second);
        return dateStr;
    }

    /**
     * 表示用のタイムゾーンを取得します。
     * 未設定の場合はセッションのタイムゾーンが返却されます。
     * @return 表示用タイムゾーン
     */
    public TimeZone getDisplayTimeZone() {
        TimeZone tz;
        if (displayTimeZone != null) {
            tz = displayTimeZone;
        } else {
            tz = SessionValidator.getRequestTimeZone();
        }
        return tz;
    }

    /**
     * 表示用のタイムゾーンを設定します。
     * @param timeZone 表示タイムゾーン
     */
    public void setDisplayTimeZone(TimeZone timeZone) {
        this.displayTimeZone = timeZone;
    }

    /**
     * Converts a Date, Long, other Number, String, ChoiceData or DateData into this item. Strings
     * are routed through inputValue and validate, so the valid flag reflects the check. All other
     * accepted types go through setDateValue. Null input changes nothing, while an unsupported
     * type clears the item.
     */
    @Override
    public void setGenericValue(Object value) {
        if (value != null) {
            Date dateValue = null;
            if (value instanceof Date) {
                dateValue = (Date) value;
            } else if (value instanceof Long) {
                dateValue = new Date(((Long) value).longValue());
            } else if (value instanceof String || value instanceof ChoiceData) {
                String dateStr = null;
                if (value instanceof ChoiceData
                        || value.getClass().getName().equals(CATEGORYDATA)) {
                    dateStr = DateUtil.normalizeDateString(value.toString());
                } else {
                    dateStr = DateUtil.normalizeDateString((String) value);
                }
                // The cut positions match slices of a "yyyy-MM-dd HH:mm" style string: 0-7
                // year-month, 0-10 date, 0-16 date and minute, 11-16 hour and minute. Other modes
                // keep the whole string. A shorter normalized string would make substring throw.
                if (dateStr != null) {
                    switch (displayMode) {
                        case 1:
                            dateStr = dateStr.substring(0, 7);
                            break;

                        case 2:
                            dateStr = dateStr.substring(0, 10);
                            break;

                        case 3:
                            dateStr = dateStr.substring(0, 16);
                            break;

                        case 4:
                            dateStr = dateStr.substring(11, 16);
                            break;
                    }
                    setInputValue(dateStr);
                    setValidFlag(validate(getDisplayTimeZone()));
                    return;
                }
            } else if (value instanceof Number) {
                // Any other Number is read as epoch milliseconds through its decimal text.
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(Long.valueOf(value.toString()));
                dateValue = calendar.getTime();
            } else if (value instanceof DateData) {
                // An invalid source leaves dateValue null, so this item is cleared.
                if (((DateData) value).isValid()) {
                    dateValue = ((DateData) value).getDateValue();
                }
            } else {
                log.info("Unsupported class type="
                        + value.getClass().getName());
            }
            // Reached with null when normalization failed or the source was unsupported or
            // invalid; setDateValue then clears both forms.
            setDateValue(dateValue);
        }
    }

    public int getDisplayMode() {
        return displayMode;
    }

    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }

    /**
     * Modes 1 and 2 return midnight of the stored date in the display zone. Time-bearing modes
     * return value's GMT instant directly.
     */
    public Date getDateValue() {
        if (value.isEmpty()) {
            return null;
        }
        Calendar calendar = null;
        // Example: stored 2013-03-01 in mode 2 with UTC+9 gives 2013-03-01 00:00 UTC+9, which is
        // 2013-02-28 15:00 GMT. The -1 defaults mirror toCompleteDateTimeStringFromInternalValue.
        if (displayMode == 1 ||
                displayMode == 2) {
            // 年月および年月日の場合は年月日の時刻0:00の値が返却される
            // そのため表示用のタイムゾーンを設定する
            DigitalDateBean bean = convertToDigitalDateBean();
            int year = bean.year == -1 ? 1970 : bean.year;
            int month = bean.month == -1 ? 1 : bean.month;
            int day = bean.day == -1 ? 2 : bean.day;
            int hour = bean.hour == -1 ? 0 : bean.hour;
            int minutes = bean.minutes == -1 ? 0 : bean.minutes;
            int second = 0;
            calendar = Calendar.getInstance(getDisplayTimeZone());
            calendar.set(year, month - 1, day, hour, minutes, second);
            calendar.set(Calendar.MILLISECOND, 0);
        } else {
            calendar = value.getCalendar();
        }
        return calendar.getTime();
    }

    /**
     * Breaks the Date into display-zone fields in inputValue, then validate writes value. Seconds
     * are dropped because inputValue has none. Example: 2013-03-01T01:00:45Z with UTC+9 gives
     * input 2013-03-01 10:00 and, in the default mode, value 2013-03-01 01:00:00 GMT.
     */
    public void setDateValue(Date dateValue) {
        if (dateValue != null) {
            Calendar c = Calendar.getInstance(getDisplayTimeZone());
            c.setTime(dateValue);
            inputValue.setCalendar(c);
            validate(getDisplayTimeZone());
            setValidFlag(true);
        } else {
            clear();
        }
    }

    /**
     * DateDataには不完全な情報も含まれるため、使用は推奨しません。
     */
    @Deprecated
    public int getYear() {
        return inputValue.year;
    }

    /**
     * DateDataには不完全な情報も含まれるため、使用は推奨しません。
     */
    @Deprecated
    public int getMonth() {
        return inputValue.month;
    }

    /**
     * DateDataには不完全な情報も含まれるため、使用は推奨しません。
     */
    @Deprecated
    public int getDay() {
        return inputValue.day;
    }

    public int getHour() {
        return inputValue.hour;
    }

    public int getMinutes() {
        return inputValue.minutes;
    }

    public void setHour(int hour) {
        inputValue.hour = hour;
    }

    public void setMinutes(int minutes) {
        inputValue.minutes = minutes;
    }

    /**
     * A month outside 1-12 or a day outside 1-31 is stored as -1, so validate later treats it as
     * missing. Year, hour and minutes are stored unchecked.
     */
    public void setInputValue(int year, int month, int day, int hour,
            int minutes) {
        inputValue.year = year;
        inputValue.month = (month >= 1 && month <= 12) ? month : -1;
        inputValue.day = (day >= 1 && day <= 31) ? day : -1;
        inputValue.hour = hour;
        inputValue.minutes = minutes;
    }

    /**
     * Only the parts present in the text are overwritten; validate must still be called to update
     * value.
     */
    public void setInputValue(String value) {
        inputValue.parse(value);
    }

    public int getType() {
        return DATE;
    }

    @Override
    protected void _load(DatabaseSession db, SmartDatabaseImpl database,
            FormItem formItem, Account loadAccount) throws Exception {
        DateDataDAO.singleton
                .load(this, new DatabaseSessionQueryRunner(db),
                        database, loadAccount);
    }

    @Override
    protected boolean _save(DatabaseSession db, SmartDatabaseImpl database,
            FormItem formItem, Account updAccount, Date updDate)
            throws Exception {
        return DateDataDAO.singleton
                .save(this, new DatabaseSessionQueryRunner(db), database,
                        formItem, updAccount, updDate);
    }

    @Override
    public FormItemDataDAO getDAO() {
        return DateDataDAO.singleton;
    }

    @Override
    public void clear() {
        value.clear();
        inputValue.clear();
    }

    protected DateData() {
    }

    public DateData(Date value) {
        setDateValue(value);
    }

    /**
     * A set value is exported in display-zone fields. Otherwise the raw inputValue is exported so
     * partial input survives a round trip. formatValue uses whichever of the two was chosen, read
     * in the display zone.
     */
    @Override
    public JSONObject toJSONObject() {
        JSONObject jsonObj = super.toJSONObject();
        DigitalDateBean dateValue = null;
        if (!isNull()) {
            DigitalDateBean bean = convertToDigitalDateBean();
            jsonObj.put("year", bean.year);
            jsonObj.put("month", bean.month);
            jsonObj.put("day", bean.day);
            jsonObj.put("hour", bean.hour);
            jsonObj.put("minute", bean.minutes);
            dateValue = bean;
        } else {
            jsonObj.put("year", inputValue.year);
            jsonObj.put("month", inputValue.month);
            jsonObj.put("day", inputValue.day);
            jsonObj.put("hour", inputValue.hour);
            jsonObj.put("minute", inputValue.minutes);
            dateValue = inputValue;
        }
        jsonObj.put("value", toString());
        if (displayFormat != null) {
            jsonObj.put("formatValue", displayFormat.format(displayMode,
                    dateValue.getCalendar(getDisplayTimeZone()).getTime()));
        }
        return jsonObj;
    }

    @Override
    public boolean isNull() {
        return value.isEmpty();
    }

    public boolean isEmptyInput() {
        return inputValue.isEmpty();
    }

    /**
     * Checks inputValue for the current mode and, only when it passes, overwrites value; on
     * failure value keeps its previous content. The timeZone argument is the zone the input was
     * entered in.
     */
    public boolean validate(TimeZone timeZone) {
        boolean valid;
        switch (displayMode) {
            case 1:
                if (inputValue.year == -1 || inputValue.month == -1) {
                    valid = false;
                } else {
                    // Calendar is lenient, so an impossible field rolls over and the read-back
                    // differs. Example: 2013 month 13 is set as Calendar month 12, which rolls to
                    // January 2014, so the year and month checks fail.
                    Calendar c = Calendar.getInstance();
                    c.set(inputValue.year, inputValue.month - 1, 1);
                    valid = c.get(Calendar.YEAR) == inputValue.year
                            && c.get(Calendar.MONTH) == inputValue.month - 1;
                }
                if (valid) {
                    value.year = inputValue.year;
                    value.month = inputValue.month;
                    value.day = 1;
                    value.hour = -1;
                    value.minutes = -1;
                    value.seconds = -1;
                }
                break;

            case 2:
                if (inputValue.year == -1 || inputValue.month == -1
                        || inputValue.day == -1) {
                    valid = false;
                } else {
                    Calendar c = Calendar.getInstance();
                    // Example: 2013-02-30 rolls to 2013-03-02; the month and day read back differ,
                    // so the input is rejected.
                    c.set(inputValue.year, inputValue.month - 1, inputValue.day);
                    valid = c.get(Calendar.YEAR) == inputValue.year
                            && c.get(Calendar.MONTH) == inputValue.month - 1
                            && c.get(Calendar.DAY_OF_MONTH) == inputValue.day;
                }
                if (valid) {
                    value.year = inputValue.year;
                    value.month = inputValue.month;
                    value.day = inputValue.day;
                    value.hour = -1;
                    value.minutes = -1;
                    value.seconds = -1;
                }
                break;

            case 4:
                if (inputValue.hour == -1 || inputValue.minutes == -1) {
                    valid = false;
                } else {
                    // The fixed date only serves the range check. Example: 25:00 rolls to 01:00 on
                    // the next day, so the hour check fails.
                    Calendar c = Calendar.getInstance();
                    c.set(1970, 0, 2, inputValue.hour, inputValue.minutes);
                    valid = c.get(Calendar.HOUR_OF_DAY) == inputValue.hour &&
                            c.get(Calendar.MINUTE) == inputValue.minutes;
                }
                if (valid) {
                    // 表示用のタイムゾーンで 時:分の値を取得し
                    // それをGMTの1970年1月2日のデータに変換する。
                    DigitalDateBean disp = new DigitalDateBean();
                    disp.year = 1970;
                    disp.month = 1;
                    disp.day = 2;
                    disp.hour = inputValue.hour;
                    disp.minutes = inputValue.minutes;
                    // Example: 08:00 in UTC+9 on 1970-01-02 is 1970-01-01 23:00 GMT, so value's
                    // day can differ from 2 after conversion.
                    Calendar dispCal = disp.getCalendar(timeZone);
                    Calendar gmt = Calendar.getInstance(DateUtil.GMT);
                    gmt.setTime(dispCal.getTime());
                    value.setCalendar(gmt);
                }
                break;

            default:
                if (inputValue.year == -1 || inputValue.month == -1
                        || inputValue.day == -1 || inputValue.hour == -1
                        || inputValue.minutes == -1) {
                    valid = false;
                } else {
                    Calendar c = Calendar.getInstance();
                    c.set(inputValue.year, inputValue.month - 1, inputValue.day,
                            inputValue.hour, inputValue.minutes);
                    valid = c.get(Calendar.YEAR) == inputValue.year
                            && c.get(Calendar.MONTH) == inputValue.month - 1
                            && c.get(Calendar.DAY_OF_MONTH) == inputValue.day
                            && c.get(Calendar.HOUR_OF_DAY) == inputValue.hour
                            && c.get(Calendar.MINUTE) == inputValue.minutes;
                }
                if (valid) {
                    // 表示用のタイムゾーンで入力値を取得し
                    // それをGMTに変換する。
                    Calendar dispCal = inputValue.getCalendar(timeZone);
                    // Example: 2013-03-01 10:00 in UTC+9 becomes value 2013-03-01 01:00:00 GMT;
                    // getCalendar sets seconds to 0.
                    Calendar gmt = Calendar.getInstance(DateUtil.GMT);
                    gmt.setTime(dispCal.getTime());
                    value.setCalendar(gmt);
                }
                break;
        }
        return valid;
    }

    /**
     * 内部値変換メソッド。
     * @param param1 日付(yyyy-MM-dd または yyyy-MM-dd HH:mm:ss 形式)
     */
    public void fromParam1(String param1) {
        // Writes value directly in GMT, bypassing validation, then fills inputValue from it.
        // Blank input clears only value.
        value.setValue(param1);
        fillInputValue();
    }

    /**
     * Writes display-zone fields of value back into inputValue. Only the five mapped fields are
     * changed, and when value is unset inputValue is left as it was.
     */
    private void fillInputValue() {
        if (isNull()) {
            // 何もしない
            return;
        }
        DigitalDateBean bean = convertToDigitalDateBean();
        inputValue.year = bean.year;
        inputValue.month = bean.month;
        inputValue.day = bean.day;
        inputValue.hour = bean.hour;
        inputValue.minutes = bean.minutes;
    }

    /**
     * Returns an all -1 bean when value is unset. Modes 1 and 2 copy date-only values unchanged;
     * if value carries a time, it is shifted to the display zone first and only the date kept.
     * Other modes always shift the GMT instant to the display zone.
     */
    private DigitalDateBean convertToDigitalDateBean() {
        DigitalDateBean bean = new DigitalDateBean();
        if (isNull()) return bean;

        switch (displayMode) {
            case 2:
            case 1:
                // A date-only value has no instant to convert, so it is copied as stored.
                if (value.hour == -1) {
                    bean.year = value.year;
                    bean.month = value.month;
                    bean.day = value.day;
                } else {
                    Calendar gmt = value.getCalendar(DateUtil.GMT);
                    Calendar dispCal = Calendar.getInstance(getDisplayTimeZone());
                    dispCal.setTime(gmt.getTime());
                    bean.setCalendar(dispCal);
                }
                bean.hour = -1;
                bean.minutes = -1;
                break;

            default:
                Calendar gmt = value.getCalendar(DateUtil.GMT);
                Calendar dispCal = Calendar.getInstance(getDisplayTimeZone());
                dispCal.setTime(gmt.getTime());
                bean.setCalendar(dispCal);
                break;
        }
        return bean;
    }

    /**
     * 内部値格納メソッド。
     * このメソッドで生成された内部値はDateData#fromParam1で使用可能。
     * タイムゾーンはGMTであることが求められるため、
     * fromParam1呼び出し時にはGMTのタイムゾーンで生成された値を使う必要がある。
     * @return 日付のゼロパディングされたStringを返却する
     */
    public String toParam1() {
        // Date-only output when both hour and minutes are unset, e.g. "2013-03-01"; otherwise
        // "2013-03-01 01:00:00" from GMT fields, readable by fromParam1.
        if (value.isEmpty()) {
            return null;
        }
        if (value.hour == -1 && value.minutes == -1) {
            return String.format("%04d-%02d-%02d", value.year, value.month,
                    value.day);
        } else {
            return String.format("%04d-%02d-%02d %02d:%02d:%02d", value.year,
                    value.month, value.day, value.hour, value.minutes,
                    value.seconds);
        }
    }

    /**
     * ミリ秒の UNIX 時刻で内部値を返す。
     * @return 時刻(ミリ秒)
     */
    public long toParam3() {
        // Reads value as a GMT calendar; unset time fields become 0.
        Calendar c = value.getCalendar();
        return c == null ? 0L : c.getTimeInMillis();
    }

    /**
     * Compares the stored GMT fields, seconds included, so the same instant entered in different
     * zones is equal. Two nulls or the same reference count as equal; exactly one null does not.
     */
    public static boolean isSameValue(DateData oldData, DateData newData) {
        if (oldData == newData) {
            return true;
        }
        if (oldData != null && newData != null) {
            return oldData.value.isSame(newData.value);
        }
        return false;
    }

    @Override
    public boolean isEmpty() throws Exception {
        // inputValueのみで判別する
        // 未入力時は isEmptyInput() = true, isNull() = true
        // 入力途中(日付を選択してから時分を空欄にするなど)はisEmptyInput() = false, isNull() = true となる
        if (isEmptyInput()) {
            return true;
        }
        return false;
    }

    @Override
    public void set(DatabaseSession db, SmartDatabaseImpl database, FormItem formItem,
            List<AbstractFormItemDataDAO.FormItemTableRowWithIndex> list) throws Exception {
        // Only the first row of the list is loaded; a null or empty list leaves this item
        // unchanged.
        if (list == null || list.isEmpty()) return;
        DateDataDAO.singleton
            .set(this, new DatabaseSessionQueryRunner(db),
                    list.get(0));
    }

    /**
     * 日付の表示フォーマットを取得します。
     */
    public DateDisplayFormat getDisplayFormat() {
        return displayFormat;
    }

    /**
     * 日付の表示フォーマットを設定します。
     */
    public void setDisplayFormat(DateDisplayFormat displayFormat) {
        this.displayFormat = displayFormat;
    }
}
