/*
 * Describes one aggregated column in a table view: the form item it totals, by sum or average, the
 * digits shown, and a title that can also be set per locale.
 */
package jp.co.fenritia.insuite.smartcab;

import java.io.Serializable;
import java.util.Locale;

/**
 * 集計列オブジェクトのインターフェースクラス。
 */
public interface TableViewAggregatedColumn extends Serializable {
    public int getId();
    public void setId(int value);
    public String getType();
    public void setType(String value);
    public int getDigits();
    public void setDigits(int value);
    public String getTitle();
    public void setTitle(String value) throws SmartCabinetException;
    public String getLocalizedTitle(Locale locale);
    public void setLocalizedTitle(String value, Locale locale) throws SmartCabinetException;
    public int getItemId();
    public FormItem getItem();
    public String getItemTitle();
    public void setItemId(int value);
    /**
     * setType takes a plain String, so nothing in its signature limits the type to these two
     * values.
     */
    public static final String AGG_TYPE_SUM = "sum";
    public static final String AGG_TYPE_AVERAGE = "average";

}
