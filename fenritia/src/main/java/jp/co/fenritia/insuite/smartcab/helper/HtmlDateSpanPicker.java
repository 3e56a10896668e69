/*
 * Builds the HTML for a from/to date range picker made of select boxes, in year-month,
 * year-month-day or year-month-day-hour-minute form, fixed at construction. The selected array is
 * shared state: the start fields sit at indexes 0 to dateLength-1 and the end fields at dateLength
 * to 2*dateLength-1. Each setValues variant rebuilds that array from request parameters named
 * name_from and name_to, from date strings, or from part arrays. The getters read it back, using
 * dashes for missing parts. toString reads it to mark the chosen options and adds calendar popups
 * plus clear and today buttons. setDefaultValue fills it with today's date, and getClearJS emits
 * script that resets the same selects on the client.
 */
package jp.co.fenritia.insuite.smartcab.helper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.insuite.common.form.HtmlAnchorElement;
import jp.co.fenritia.insuite.common.form.HtmlSelectElement;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.system.utils.DateUtil;
import jp.co.fenritia.insuite.system.utils.ImageUtil;
import jp.co.fenritia.insuite.system.utils.StringFormatter;

import org.apache.commons.lang.StringUtils;
import org.apache.velocity.tools.struts.MessageTool;

/**
 * 日付選択ウィジェット<br>
 * インスタンス生成時に日付期間選択するか否かを検討してください。<br>
 */
public class HtmlDateSpanPicker {

    // フィールド名
    String name;

    // 選択された値
    String[] selected;

    // 値を取得すべき年
    private int minYear = 1970;

    // 値を取得すべき年
    private int maxYear = 2038;

    /**
     * toString tests dateType with ">", so these three values must keep their ascending order YM <
     * YMD < YMDHM.
     */
    private static final int DATETYPE_YM = 0;

    private static final int DATETYPE_YMD = 1;

    private static final int DATETYPE_YMDHM = 2;

    // 日付形式（デフォルト:日付選択）
    private int dateType = DATETYPE_YMD;

    /**
     * 日付範囲選択項目数
     */
    private int dateLength = 3;

    /**
     * コンストラクタ
     * 
     * @param name フィールド名
     */
    public HtmlDateSpanPicker(String name) {
        // Delegates with mode 1, so a picker built through this constructor shows year and month
        // only and has dateLength 2.
        this(name, 1);
    }

    /**
     * コンストラクタ
     * 
     * @param name フィールド名
     * @param mode 表示形式（1:年月、3:年月日時分、その他:年月日）
     */
    public HtmlDateSpanPicker(String name, int mode) {
        this.name = name;
        // dateLength is the number of selects on each side, and every setter sizes selected to
        // twice that; for example mode 3 gives 5 fields per side and a 10-slot array, and mode 2
        // falls to the default of 3 per side.
        switch (mode) {
            case 1:
                dateType = DATETYPE_YM;
                dateLength = 2;
                break;
            case 3:
                dateType = DATETYPE_YMDHM;
                dateLength = 5;
                break;
            default:
                dateType = DATETYPE_YMD;
                dateLength = 3;
                break;
        }
    }

    /**
     * メッセージツールを設定します。<br>
     * 
     * @param m メッセージツール
     */
    public void setMessageTool(MessageTool m) {
        messages = m;
    }

    /**
     * When left null, get() resolves keys through a fresh HibikiMessageTool instead.
     */
    protected MessageTool messages;

    /**
     * メッセージを取得します。
     * 
     * @param key キー
     * @return メッセージ
     */
    protected String get(String key) {
        // A null result from the configured tool becomes "", so toString never appends the text
        // "null" as a suffix.
        if (messages == null) {
            return new HibikiMessageTool().get(key);
        } else {
            String r = messages.get(key);
            return (r == null ? "" : r);
        }
    }

    /**
     * 選択された開始年を取得します。
     * 
     * @return 選択された年
     */
    public String getStartYear() {
        // The length argument only sizes the placeholder, so an unset year reads "----" and an
        // unset month reads "--", the same text as the first option of each select.
        return selected(0, 4);
    }

    /**
     * 選択された開始月を取得します。
     * 
     * @return 選択された月
     */
    public String getStartMonth() {
        return selected(1, 2);
    }

    /**
     * 選択された開始日を取得します。
     * 
     * @return 選択された日
     */
    public String getStartDayOfMonth() {
        return selected(2, 2);
    }

    /**
     * 選択された開始時間を取得します。
     * 
     * @return 選択された時
     */
    public String getStartHour() {
        return selected(3, 2);
    }

    /**
     * 選択された開始分を取得します。
     * 
     * @return 選択された分
     */
    public String getStartMinute() {
        return selected(4, 2);
    }
    
    /**
     * 選択された終了年を取得します。
     *
     * @return 選択された年
     */
    public String getEndYear() {
        // End fields are offset by dateLength; in year-month mode the end year is slot 2 and the
        // end month is slot 3.
        return selected(dateLength + 0, 4);
    }
    
    /**
     * 選択された終了月を取得します。
     *
     * @return 選択された月
     */
    public String getEndMonth() {
        return selected(dateLength + 1, 2);
    }
    
    /**
     * 選択された終了日を取得します。
     *
     * @return 選択された日
     */
    public String getEndDayOfMonth() {
        return selected(dateLength + 2, 2);
    }
    
    /**
     * 選択された終了時間を取得します。
     *
     * @return 選択された時
     */
    public String getEndHour() {
        return selected(dateLength + 3, 2);
    }
    
    /**
     * 選択された終了分を取得します。
     *
     * @return 選択された分
     */
    public String getEndMinute() {
        return selected(dateLength + 4, 2);
    }
    
    /**
     * 選択された時刻を取得します。
     * 
     * @param index 時刻フィールドインデックス
     * @param length 項目長
     * @return 指定項目の時刻。未選択時は項目長分の"-"が返る。
     */
    protected String selected(int index, int length) {
        // Returns the placeholder when no setter has run, when the index is past the array, or
        // when the slot is null; for example, in year-month mode getEndDayOfMonth asks for slot 4
        // of a 4-slot array and gets "--".
        if (selected != null && index < selected.length && selected[index] != null) {
            return selected[index];
        } else {
            return StringUtils.repeat("-", length);
        }
    }

    /**
     * Request経由で選択された日付期間を指定します。
     * 
     * @param request Request
     */
    public void setValues(HttpServletRequest request) {
        setValues(request, false);
    }

    /**
     * Request経由で選択された日付期間を指定します。
     *
     * @param request Request
     * @param complement 不足項目を補完するか否か
     */
    public void setValues(HttpServletRequest request, boolean complement) {
        // A new array replaces any earlier selection, so values from a previous call never
        // survive.
        selected = new String[dateLength * 2];
        // Every select on one side shares a single parameter name, and the values are copied by
        // position, so element i fills slot i.
        String[] from = request.getParameterValues(name + "_from");
        String[] to = request.getParameterValues(name + "_to");
        
        // 不足項目を補完する場合
        if (complement) {
            // When complementing, each side's raw values go through DateFilterSelector with the
            // request time zone: the start side uses its start calendar and the end side uses its
            // end calendar. When a calendar comes back, its serialized form is split and replaces
            // the raw values; when it is null, the raw values stay as they are.
            TimeZone tz = SessionValidator.getRequestTimeZone();
            
            DateFilterSelector startSelector = DateFilterSelector.getInstance(from, tz);
            DateFilterSelector endSelector = DateFilterSelector.getInstance(to, tz);
            
            Calendar startCal = startSelector.getStartCalendarObject();
            Calendar endCal = endSelector.getEndCalendarObject();
            
            if (startCal != null) {
                from = splitDateString(DateUtil.serializeDate(startCal.getTime(), tz));
            }
            
            if (endCal != null) {
                to = splitDateString(DateUtil.serializeDate(endCal.getTime(), tz));
            }
        }
        
        if (from != null) {
            // The bound on dateLength drops parts the mode does not show; in day mode only year,
            // month and day are kept from a split date.
            for (int i = 0; i < from.length && i < dateLength; i++) {
                selected[i] = from[i];
            }
        }

        if (to != null) {
            for (int i = 0; i < to.length && i < dateLength; i++) {
                selected[i + dateLength] = to[i];
            }
        }
    }

    /**
     * パラメータとして選択された日付を指定します。データベースから取得した値をセットする時などに利用します。
     * 
     * @param dateFrom String型開始日付 YYYY-MM-DD hh:mm:ss
     * @param dateTo String型終了日付 YYYY-MM-DD hh:mm:ss
     */
    public void setValues(String dateFrom, String dateTo) {
        // Both strings are normalized first. A null or all-zero date leaves its side's slots null,
        // so the getters report dashes for it.
        selected = new String[dateLength * 2];
        dateFrom = normalizeDateString(dateFrom);
        dateTo = normalizeDateString(dateTo);
        if (dateFrom != null && !"0000-00-00 00:00:00".equals(dateFrom)) {
            String[] split = splitDateString(dateFrom);
            for (int i = 0; i < split.length && i < dateLength; i++) {
                selected[i] = split[i];
            }
        }
        if (dateTo != null && !"0000-00-00 00:00:00".equals(dateTo)) {
            String[] split = splitDateString(dateTo);
            for (int i = 0; i < split.length && i < dateLength; i++) {
                selected[i + dateLength] = split[i];
            }
        }
    }

    /**
     * パラメータとして選択された日付を指定します。データベースから取得した値をセットする時などに利用します。
     * 
     * @param dateFrom String型開始日付配列 YYYY, MM, DD, hh, mm
     * @param dateTo String型終了日付配列 YYYY, MM, DD, hh, mm
     */
    public void setValues(String[] dateFrom, String[] dateTo) {
        // Expects parts in the order year, month, day, hour, minute, and copies only as many as
        // dateLength allows.
        selected = new String[dateLength * 2];
        if (dateFrom != null) {
            for (int i = 0; i < dateFrom.length && i < dateLength; i++) {
                selected[i] = dateFrom[i];
            }
        }

        if (dateTo != null) {
            for (int i = 0; i < dateTo.length && i < dateLength; i++) {
                selected[i + dateLength] = dateTo[i];
            }
        }

    }

    /**
     * 年月日で時刻を分割する。
     * 
     * @param s YYYY-MM-DD hh:mm:ss型の時刻文字列
     * @return 配列
     */
    protected String[] splitDateString(String s) {
        // A year of 0000 is swapped for 2000 before DateUtil splits the string and then put back;
        // "0000-05-10 00:00:00" splits as "2000-05-10 00:00:00" and returns with "0000" as its
        // first element.
        if (s != null && s.startsWith("0000")) {
            String[] r = DateUtil.splitDateString("2000" + s.substring(4));
            if (r != null) {
                r[0] = "0000";
            }
            return r;
        } else {
            return DateUtil.splitDateString(s);
        }
    }

    /**
     * 時刻文字列を正規化する。
     * 
     * @param s YYYY-MM-DD hh:mm:ss型の時刻文字列
     * @return 指定形式の日付文字列
     */
    protected String normalizeDateString(String s) {
        // Uses the same 0000-to-2000 swap as splitDateString; a null result from DateUtil is
        // passed on as null.
        if (s != null && s.startsWith("0000")) {
            s = DateUtil.normalizeDateString("2000" + s.substring(4));
            if (s != null) {
                return "0000" + s.substring(4);
            } else {
                return null;
            }
        } else {
            return DateUtil.normalizeDateString(s);
        }
    }

    /**
     * HTMLデータを出力します。
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // One select object is reused for every field: the name is set once per side, and the
        // options and selected value are replaced before each toString call.
        HtmlSelectElement select = new HtmlSelectElement();
        Session session = SessionValidator.getRequestSession();

        // 出力候補を生成しておく。
        List<String> years = new ArrayList<String>();
        // The dash entry comes first and is the option that getClearJS resets to through index 0.
        years.add("----");

        int year1 = getMinYear();
        int year2 = getMaxYear();

        // Both bounds are inclusive, so 1970 to 2038 gives 69 year options after the dashes; if
        // minYear exceeds maxYear, the list falls back to 1971 through 2019.
        if (year1 <= year2) {
            for (int i = year1; i <= year2; i++) {
                years.add(StringFormatter.zeroPadding(i, 4));
            }
        }
        else {
            for (int i = 1971; i < 2020; i++) {
                years.add(String.valueOf(i));
            }
        }

        List<String> months = new ArrayList<String>();
        months.add("--");
        for (int i = 1; i < 13; i++) {
            months.add((i < 10 ? "0" : "") + String.valueOf(i));
        }

        List<String> days = new ArrayList<String>();
        List<String> hours = new ArrayList<String>();
        List<String> mins = new ArrayList<String>();
        // Day, hour and minute lists are built only for modes that show them; days always run from
        // 01 to 31 whatever the month.
        if (dateType > DATETYPE_YM) {
            days.add("--");
            for (int i = 1; i < 32; i++) {
                days.add((i < 10 ? "0" : "") + String.valueOf(i));
            }
            
            if (dateType > DATETYPE_YMD) {
                hours.add("--");
                for (int i = 0; i < 24; i++) {
                    hours.add((i < 10 ? "0" : "") + String.valueOf(i));
                }
                mins.add("--");
                for (int i = 0; i < 60; i++) {
                    mins.add((i < 10 ? "0" : "") + String.valueOf(i));
                }
            }
        }

        sb.append("<div class='DateSpanPicker'>");
        sb.append("<table cellpadding='0' cellspacing='0' width='100%'><tbody><tr valign='middle'><td nowrap='nowrap'>");

        select.setName(name + "_from");
        select.setOptions(years);
        // selected is null until a setter or setDefaultValue runs, and then no option is marked.
        if (selected != null) {
            select.setSelected(selected[0]);
        }

        // The suffixes _Y, _M and _D match the element ids that getCalendar's script reads and
        // writes, built from the select name.
        sb.append(select.toString("_Y"));
        sb.append(get("format.suffix.year"));

        select.setOptions(months);
        if (selected != null) {
            select.setSelected(selected[1]);
        }

        sb.append(select.toString("_M"));
        sb.append(get("format.suffix.month"));

        if (dateType > DATETYPE_YM) {
            select.setOptions(days);
            if (selected != null) {
                select.setSelected(selected[2]);
            }

            sb.append(select.toString("_D"));
            sb.append(get("format.suffix.day"));

            // Passed after the day select, while select's name is still name_from, so the popup is
            // tied to the start side.
            sb.append(getCalendar(select.getName(), session.getLocale().getLanguage()));
            
            if (dateType > DATETYPE_YMD) {
                select.setOptions(hours);
                if (selected != null) {
                    select.setSelected(selected[3]);
                }
                
                sb.append(select.toString("_h"));
                sb.append(get("format.suffix.hour"));
                
                select.setOptions(mins);
                if (selected != null) {
                    select.setSelected(selected[4]);
                }
                
                sb.append(select.toString("_min"));
                sb.append(get("format.suffix.minutes"));
                
                // In minute mode the start cell is closed and a new row begins, so the end fields
                // render on a second row; in day mode only the cell is closed.
                sb.append("</td>");
                sb.append("</tr><tr>");
            }
            else {
                sb.append("</td>");
            }
        }

        sb.append("<td nowrap='nowrap'>");
        sb.append("<label style=\"padding: 0px 5px\">");
        sb.append(get("label.value.range"));
        sb.append("</label>");
        // The end side reuses the same option lists and reads the slots offset by dateLength.
        select.setName(name + "_to");
        select.setOptions(years);
        if (selected != null) {
            select.setSelected(selected[dateLength + 0]);
        }

        sb.append(select.toString("_Y"));
        sb.append(get("format.suffix.year"));

        select.setOptions(months);
        if (selected != null) {
            select.setSelected(selected[dateLength + 1]);
        }

        sb.append(select.toString("_M"));
        sb.append(get("format.suffix.month"));

        if (dateType > DATETYPE_YM) {
            select.setOptions(days);
            if (selected != null) {
                select.setSelected(selected[dateLength + 2]);
            }

            sb.append(select.toString("_D"));
            sb.append(get("format.suffix.day"));

            // The select name is now name_to here, so this popup and its script objects get ids
            // separate from the start side's.
            sb.append(getCalendar(select.getName(), session.getLocale().getLanguage()));
            
            if (dateType > DATETYPE_YMD) {
                select.setOptions(hours);
                if (selected != null) {
                    select.setSelected(selected[dateLength + 3]);
                }
                
                sb.append(select.toString("_h"));
                sb.append(get("format.suffix.hour"));
                
                select.setOptions(mins);
                if (selected != null) {
                    select.setSelected(selected[dateLength + 4]);
                }
                
                sb.append(select.toString("_min"));
                sb.append(get("format.suffix.minutes"));

            }
        }

        sb.append("</td>");

        sb.append("<td align='right'>");
        sb.append("<span>");
        sb.append("&nbsp;");
        // Both buttons only run client-side Widget.DateSelector functions, and the "return false"
        // stops the "#" link from being followed.
        sb.append(HtmlAnchorElement.getHibikiButton("#", "Widget.DateSelector.clear(this);return false;", "button.clear"));
        sb.append("&nbsp;");
        sb.append(HtmlAnchorElement.getHibikiButton("#", "Widget.DateSelector.today(this);return false;", "button.today"));
        sb.append("</span>");
        sb.append("</td>");

        sb.append("<td>");
        sb.append("</td>");

        sb.append("</tr>");
        sb.append("</tbody></table>");
        sb.append("</div>");

        return sb.toString();
    }

    /**
     * カレンダーpopupを取得します。
     * 
     * @param idkey ID
     * @param lang 言語
     * @return カレンダーpopup
     */
    protected String getCalendar(String idkey, String lang) {
        // The message locale comes from the request, while lang, taken by the caller from the
        // session, goes to the Cal script. The icon URL is chosen with the User-Agent header when
        // a request is available.
        Locale locale = SessionValidator.getRequestLocale();
        HttpServletRequest request = SessionValidator.getRequestContext();
        HibikiMessageTool msg = new HibikiMessageTool(locale);
        String str = "";
        str += "<a id='"+ idkey + "_Picker' href='javascript:void(0);' onclick=\"fncPopup2(event, " + idkey + "CObj, '" + idkey + "_Cal', '" + idkey + "_Picker', $('" + idkey + "_Y').value, $('" + idkey
                + "_M').value, $('" + idkey + "_D').value)\">";
        String icon = ImageUtil.imageURL("calendar/ico_hibiki_calendar", (request != null ? request.getHeader("User-Agent") : null));
        str += "<img src=\"" + icon + "\" border=\"0\" align=\"absmiddle\" title=\"" + msg.get("Calendar.title.input") + "\"></a>";
        str += "&nbsp;&nbsp;<div id='"+ idkey + "_Cal' style=\"display:none\"></div>";
        str += "<SCRIPT language=\"JavaScript\">";
        // Defines a Cal object named idkey plus "CObj" and a callback myFncSet plus idkey. The
        // callback closes the popup and writes the picked year, nowMonth plus one, and the day
        // into the _Y, _M and _D selects, zero-padded to 4, 2 and 2 digits.
        str += "var " + idkey + "CObj = new Cal('" + idkey + "_Cal','" + idkey + "CObj','" + idkey + "', '" + lang + "', 'myFncSet" + idkey + "(" + idkey + "CObj)');";
        str += "function myFncSet" + idkey + "(obj){";
        str += "fncClose('" + idkey + "_Cal');";
        str += "document.getElementById('" + idkey + "_Y').value = zeroPadding(obj.nowYear, 4);";
        str += "document.getElementById('" + idkey + "_M').value = zeroPadding(obj.nowMonth+1, 2);";
        str += "document.getElementById('" + idkey + "_D').value = zeroPadding(obj.nowDay, 2);";
        str += "}";
        str += "</SCRIPT>";

        return str;
    }

    /**
     * minYear and maxYear bound the year options in toString and the range check in
     * setDefaultValue, both inclusive.
     */
    public int getMaxYear() {
        return maxYear;
    }

    public void setMaxYear(int maxYear) {
        this.maxYear = maxYear;
    }

    public int getMinYear() {
        return minYear;
    }

    public void setMinYear(int minYear) {
        this.minYear = minYear;
    }

    /**
     * 選択日付を当日に設定します。
     */
    public void setDefaultValue() {
        // Calendar.MONTH counts from zero, hence the +1; March gives 2 and is stored as "03".
        TimeZone tz = SessionValidator.getRequestTimeZone();
        Calendar cal = Calendar.getInstance(tz);
        int nowYear = cal.get(Calendar.YEAR);
        String strNowYear = StringFormatter.zeroPadding(nowYear, 4);
        String strNowMonth = StringFormatter.zeroPadding(cal.get(Calendar.MONTH) + 1, 2);
        String strNowDayOfMonth = StringFormatter.zeroPadding(cal.get(Calendar.DAY_OF_MONTH), 2);

        // If the current year is outside minYear..maxYear, selected is left untouched. Otherwise
        // both sides get today's year, month and, except in year-month mode, day; hour and minute
        // slots stay null.
        if (minYear <= nowYear && nowYear <= maxYear) {
            this.selected = new String[dateLength * 2];
            selected[0] = strNowYear;
            selected[1] = strNowMonth;
            if (dateLength > 2) {
                selected[2] = strNowDayOfMonth;
            }
            selected[dateLength + 0] = strNowYear;
            selected[dateLength + 1] = strNowMonth;
            if (dateLength > 2) {
                selected[dateLength + 2] = strNowDayOfMonth;
            }
        }
    }

    /**
     * Returns false as soon as any slot holds a value.
     */
    public boolean isEmpty() {
        for (String s : selected) {
            if (s != null) return false;
        }
        return true;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * 検索条件クリア用Javascriptを出力する。
     * 
     * @return クリア用Javascript
     */
    public String getClearJS() {
        // The emitted script expects a variable named form in the page scope. It sets every select
        // named name_from and name_to back to index 0, the dash option.
        StringBuilder sb = new StringBuilder();
        sb.append("form.select('select[name=\"");
        sb.append(getName() + "_from\"");
        sb.append("]')");
        sb.append(".each(function(input){\n");
        sb.append("input.selectedIndex = 0;\n");
        sb.append("});\n");
        sb.append("form.select('select[name=\"");
        sb.append(getName() + "_to\"");
        sb.append("]')");
        sb.append(".each(function(input){\n");
        sb.append("input.selectedIndex = 0;\n");
        sb.append("});\n");
        return sb.toString();
    }
    
}
