/*
 * Holds a numeric min and max exactly as given, null included. It has no sentinel mapping,
 * ordering check or overlap logic, unlike the NullableRange implementations.
 */
package jp.co.fenritia.hibiki.smartdb.docsearch;

import java.io.Serializable;

/**
 * 数値の範囲
 */
public class NullableNumberRange implements Serializable {

    private static final long serialVersionUID = -5496625577060340655L;

    private final Number min;

    private final Number max;

    /**
     * コンストラクタ
     */
    public NullableNumberRange(Number from, Number to) {
        this.min = from;
        this.max = to;
    }

    public Number getMin() {
        return min;
    }

    public Number getMax() {
        return max;
    }

}
