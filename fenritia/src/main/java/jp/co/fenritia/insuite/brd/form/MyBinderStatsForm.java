/*
 * Collects a statistics query: a start and end date given as separate year, month and day strings,
 * a sort, a page, type and show type, and a CSV flag. A part left at "0" counts as unset.
 * getMyBinder_From and getMyBinder_To build compact date strings, fill in a missing month or day,
 * record the given precision in strFrom or strTo, and set isValid to 0 when a month or day comes
 * without its year or a day without its month. These getters change the form, so they must run
 * before strFrom, strTo or isValid is read.
 */
package jp.co.fenritia.insuite.brd.form;

import java.util.Calendar;
import java.util.GregorianCalendar;

import jp.co.fenritia.insuite.common.bean.SortBean;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.apache.commons.lang.StringUtils;

public class MyBinderStatsForm extends _BRDActionForm {
    /**
     * Used when no part is given: the lower bound for an empty start, and also the result of any
     * invalid combination; the upper one for an empty end.
     */
    private static final String FROMTIME = "20000000";
    private static final String TOTIME = "50000000";
    private static final long serialVersionUID = 1L;
    private String type;
    private String showType;
    private boolean csv;
    private SortBean sort = new SortBean();
    private String fromYear = "0";
    private String fromMonth = "0";
    private String fromDay = "0";
    private String toYear = "0";
    private String toMonth = "0";
    private String toDay = "0";
    private Calendar cal = java.util.Calendar.getInstance();
    private jp.co.fenritia.insuite.common.form.PageBean page = new jp.co.fenritia.insuite.common.form.PageBean();
    /**
     * Starts at 1 and is only set back to 1 by an explicit setIsValid call after a date getter
     * cleared it.
     */
    private int isValid = 1;
    private String strTo;
    private String strFrom;
    private boolean hasDocManaged = true;

    public MyBinderStatsForm() {
        super();
        this.getSort().setOrder(0);
        this.getSort().setKey("");
        cal.set(Calendar.DAY_OF_MONTH, 1);
    }

    /**
     * 初期値 [20000000]
     * @see MyBinderStatsForm#FROMTIME 
     * @return 開始日の文字列
     */
    public String getMyBinder_From() {
        cal.set(Calendar.DAY_OF_MONTH, 1);
        if (fromYear.equals("0")) {
            if (fromMonth.equals("0")) {
                if (fromDay.equals("0")) {
                    return FROMTIME;
                } else {
                    this.setIsValid(0);
                    return FROMTIME;
                }
            } else {
                this.setIsValid(0);
                return FROMTIME;
            }

        } else {
            if (!(fromYear.equals("0"))) {
                // A year alone starts on January 1: fromYear "2023" gives "20230101" and strFrom
                // "2023", and fromMonth and fromDay are rewritten to "01".
                if (fromMonth.equals("0")) {
                    if (fromDay.equals("0")) {
                        this.setFromMonth("01");//fromDate自动转换
                        this.setFromDay("01");
                        this.setStrFrom(fromYear);
                        return fromYear + "0101";
                    } else {
                        //日不可独立存在
                        this.setIsValid(0);
                        return FROMTIME;
                    }

                } else if (fromDay.equals("0")) {
                    // Year and month without a day start on the 1st, e.g. "2024" and "05" give
                    // "20240501" with strFrom "202405".
                    this.setFromDay("01");
                    this.setStrFrom(fromYear + fromMonth);
                    return fromYear + fromMonth + "01";
                }
                this.setStrFrom(fromYear + fromMonth + fromDay);
                // The parts are joined as given, with no padding, so a one-digit month or day
                // gives a shorter string.
                return fromYear + fromMonth + fromDay;
            } else {
                return fromYear + fromMonth + fromDay;
            }
        }
    }

    public String getMyBinder_To() {
        if (toYear.equals("0")) {
            if (toMonth.equals("0")) {
                if (toDay.equals("0")) {
                    return TOTIME;
                } else {
                    // A day or month without a year marks the form invalid and returns the lower
                    // bound, not TOTIME.
                    this.setIsValid(0);
                    return FROMTIME;
                }

            } else {
                this.setIsValid(0);
                return FROMTIME;
            }
        } else {
            if (!(toYear.equals("0"))) {
                if (toMonth.equals("0")) {
                    if (toDay.equals("0")) {
                        // A year alone ends on December 31: month and day are rewritten to "12"
                        // and "31", and the normalized end date is reduced to digits by filterStr.
                        this.setToMonth("12");//toDate自动转换
                        this.setToDay("31");
                        String dateString = "" + toYear + "1231";
                        this.setStrTo(toYear);
                        return filterStr(DateUtil.normalizeEndDateString(dateString),
                                "-", "");
                    } else {
                        this.setIsValid(0);
                        return FROMTIME;
                    }
                } else if (toDay.equals("0")) {
                    // GregorianCalendar months are zero-based, hence the -1; getActualMaximum then
                    // gives the month's length, e.g. 2024 and "02" give 29 and dateString
                    // "20240229". The day is at least 28, so it is always two digits. A
                    // non-numeric year or month throws NumberFormatException.
                    Calendar cal = new GregorianCalendar(Integer.parseInt(toYear),
                            Integer.parseInt(toMonth) - 1, 1);
                    int maxDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
                    this.setToDay("" + maxDay);
                    String dateString = "" + toYear + toMonth + maxDay;
                    this.setStrTo(toYear + toMonth);

                    return filterStr(DateUtil.normalizeEndDateString(dateString),
                            "-", "");
                }
                this.setStrTo(toYear + toMonth + toDay);
                return toYear + toMonth + toDay;
            } else {
                return toYear + toMonth + toDay;
            }
        }
    }

    public jp.co.fenritia.insuite.common.form.PageBean getPage() {
        return page;
    }

    public boolean isCsv() {
        return csv;
    }

    public void setCsv(boolean csvList) {
        this.csv = csvList;
    }

    public String getFromYear() {
        return fromYear;
    }

    public void setFromYear(String fromYear) {
        this.fromYear = fromYear;
    }

    public String getFromMonth() {
        return fromMonth;
    }

    public void setFromMonth(String fromMonth) {
        this.fromMonth = fromMonth;
    }

    public String getFromDay() {
        return fromDay;
    }

    public void setFromDay(String fromDay) {
        this.fromDay = fromDay;
    }

    public String getToYear() {
        return toYear;
    }

    public void setToYear(String toYear) {
        this.toYear = toYear;
    }

    public String getToMonth() {
        return toMonth;
    }

    public void setToMonth(String toMonth) {
        this.toMonth = toMonth;
    }

    public String getToDay() {
        return toDay;
    }

    public void setToDay(String toDay) {
        this.toDay = toDay;
    }

    // 非javabeans

    public void setMyBinder_To() {
        // 何もしない
    };

    public void setMyBinder_From() {
        // 何もしない
    };

    public SortBean getSort() {
        return sort;
    }

    /**
     * Takes two arguments, so it is not a JavaBeans setter and bean population cannot call it.
     */
    public void setSort(String key, int order) {
        sort.setKey(key);
        sort.setOrder(order);
    }

    public String getShowType() {
        return showType;
    }

    public void setShowType(String showType) {
        this.showType = showType;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getIsValid() {
        return isValid;
    }

    public void setIsValid(int isValid) {
        this.isValid = isValid;
    }

    public String filterStr(String parseStr, String oriStr, String replaceStr) {
        // Keeps the first 10 characters and removes oriStr, so "2024-12-31..." becomes "20241231";
        // input shorter than 10 characters throws StringIndexOutOfBoundsException.
        parseStr = parseStr.substring(0, 10);
        parseStr = StringUtils.replace(parseStr, oriStr, replaceStr);
        return parseStr;
    }

    public String getStrTo() {
        return strTo;
    }

    public void setStrTo(String strTo) {
        this.strTo = strTo;
    }

    public String getStrFrom() {
        return strFrom;
    }

    public void setStrFrom(String strFrom) {
        this.strFrom = strFrom;
    }

    public boolean isHasDocManaged() {
        return hasDocManaged;
    }

    public void setHasDocManaged(boolean hasDocManaged) {
        this.hasDocManaged = hasDocManaged;
    }

}
