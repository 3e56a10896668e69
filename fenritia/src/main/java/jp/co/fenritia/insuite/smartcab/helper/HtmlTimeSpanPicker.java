/*
 * Reuses the date range picker to pick an hour-and-minute range, storing four slots in the
 * inherited selected array: start hour, start minute, end hour, end minute. The constructor picks
 * the parent's year-month mode, whose dateLength of 2 makes 2 slots per side, so the inherited
 * array setter and getClearJS fit this layout. The setValues overrides and setTimeValues fill the
 * four slots from the request, from date strings or from hour/minute pairs. toString renders hour
 * selects and five-minute selects for each side, and the getters read the slots by their fixed
 * positions.
 */
package jp.co.fenritia.insuite.smartcab.helper;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.insuite.common.form.HtmlAnchorElement;
import jp.co.fenritia.insuite.common.form.HtmlSelectElement;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.apache.commons.lang.ArrayUtils;

/**
 * 時刻選択ウィジェット
 *
 */
public class HtmlTimeSpanPicker extends HtmlDateSpanPicker {

    /**
     * コンストラクタ
     * 
     * @param name フィールド名
     */
    public HtmlTimeSpanPicker(String name) {
        // The single-argument parent constructor selects mode 1, which gives dateLength 2 and
        // matches this class's two fields per side.
        super(name);
    }
    
    /**
     * Request経由で選択された時刻期間を指定します。
     * 
     * @param request Request
     */
    @Override
    public void setValues(HttpServletRequest request) {
        // Each side's values are copied from the cloned parameter arrays, start values into slots
        // 0 and 1 and end values into slots 2 and 3.
        selected = new String[4];
        String[] from = (String[]) ArrayUtils.clone(request.getParameterValues(name + "_from"));
        if (from != null) {
            for (int i = 0; i < from.length; i++) {
                selected[i] = from[i];
            }
        }

        String[] to = (String[]) ArrayUtils.clone(request.getParameterValues(name + "_to"));
        if (to != null) {
            for (int i = 0; i < to.length; i++) {
                selected[i + 2] = to[i];
            }
        }
    }

    /**
     * パラメータとして選択された日付を指定します。データベースから取得した値をセットする時などに利用します。
     * 
     * @param dateFrom String型開始日付
     * @param dateTo String型終了日付
     */
    @Override
    public void setValues(String dateFrom, String dateTo) {
        // Only parts 3 and 4 of each split date, which the parent's layout treats as hour and
        // minute, are kept; a null string leaves that side's slots null.
        selected = new String[4];
        if (dateFrom != null) {
            String[] split = DateUtil.splitDateString(dateFrom);
            selected[0] = split[3];
            selected[1] = split[4];
        }
        if (dateTo != null) {
            String[] split = DateUtil.splitDateString(dateTo);
            selected[2] = split[3];
            selected[3] = split[4];
        }
    }
        
    /**
     * パラメータとして選択された時刻を指定します。データベースから取得した値をセットする時などに利用します。
     * 
     * @param startTime String型開始時刻配列 hh, mm
     * @param endTime String型終了時刻配列 hh, mm
     */
    public void setTimeValues(String[] startTime, String[] endTime) {
        // Both arrays must be non-null and hold at least two elements, hour first and minute
        // second.
        selected = new String[4];
        selected[0] = startTime[0];
        selected[1] = startTime[1];
        selected[2] = endTime[0];
        selected[3] = endTime[1];
    }

    /**
     * HTMLデータを出力します。
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        HtmlSelectElement select = new HtmlSelectElement();
        
        List<String> hours = new ArrayList<String>();
        hours.add("--");
        for (int i = 0; i < 24; i++) {
            hours.add((i < 10 ? "0" : "") + String.valueOf(i));
        }
        List<String> mins = new ArrayList<String>();
        mins.add("--");
        // Produces twelve minute options in five-minute steps; the "0" prefix applies only when i
        // is 0 or 1, giving "00" and "05", then "10" through "55" without padding.
        for (int i = 0; i < 12; i++) {
            mins.add((i < 2 ? "0" : "") + String.valueOf(i * 5));
        }

        sb.append("<div class='TimeSpanPicker'>");
        sb.append("<table cellpadding='0' cellspacing='0' width='100%'>");
        sb.append("<tbody><tr valign='middle'>");
        sb.append("<td nowrap='nowrap'>");
        
        select.setName(name + "_from");
        select.setOptions(hours);
        if (selected != null) {
            select.setSelected(selected[0]);
        }

        // Unlike the parent, this adds no id suffix, no calendar popup and no today button; only a
        // clear button follows.
        sb.append(select.toString());
        sb.append(get("format.suffix.hour"));
        select.setOptions(mins);
        if (selected != null) {
            select.setSelected(selected[1]);
        }
        sb.append(select.toString());
        sb.append(get("format.suffix.minutes"));

        sb.append("</td><td nowrap='nowrap'>");
        sb.append(get("label.value.range"));
        sb.append("</td>");

        sb.append("<td nowrap='nowrap'>");
        select.setName(name + "_to");
        select.setOptions(hours);
        if (selected != null) {
            select.setSelected(selected[2]);
        }
        sb.append(select.toString());
        sb.append(get("format.suffix.hour"));
        select.setOptions(mins);
        if (selected != null) {
            select.setSelected(selected[3]);
        }
        sb.append(select.toString());
        sb.append(get("format.suffix.minutes"));
        sb.append("</td>");
        
        sb.append("<td align='right' width='99%'>");
        sb.append("<span>");
        sb.append(HtmlAnchorElement.getHibikiButton("#", "Widget.DateSelector.clear(this)", "button.clear"));
        sb.append("</span>");
        sb.append("</td>");
        
        sb.append("</tr>");
        
        sb.append("</tbody></table></div>");

        return sb.toString();
    }

    /**
     * 選択された開始時刻を取得します。
     * 
     * @return 選択された時
     */
    @Override
    public String getStartHour() {
        // Overridden because the parent reads start hour at slot 3 and end hour at dateLength+3,
        // positions that hold nothing in this four-slot layout.
        return selected(0, 2);
    }
    
    /**
     * 選択された終了時刻を取得します。
     * 
     * @return 選択された時
     */
    @Override
    public String getEndHour() {
        return selected(2, 2);
    }
    
    /**
     * 選択された開始分を取得します。
     *
     * @return 選択された分
     */
    public String getStartMinutes() {
        return selected(1, 2);
    }

    /**
     * 選択された終了分を取得します。
     *
     * @return 選択された分
     */
    public String getEndMinutes() {
        return selected(3, 2);
    }

}
