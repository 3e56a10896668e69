/*
 * Represents a long interval in which a null end means unbounded. Open ends are stored as
 * Long.MIN_VALUE and Long.MAX_VALUE, so comparisons need no null checks. The getters turn those
 * values back into null, and overlap intersects a list of ranges.
 */
package jp.co.fenritia.hibiki.smartdb.docsearch;

import com.google.common.collect.Lists;
import com.google.common.primitives.Longs;

import java.io.Serializable;
import java.util.List;

/**
 * 数値の範囲
 */
public class NullableLongRange implements NullableRange<Long>, Serializable {

    private static final long serialVersionUID = 1795715090179487920L;

    private final long min;

    private final long max;

    /**
     * コンストラクタ
     */
    public NullableLongRange(Long from, Long to) {
        // A real bound equal to Long.MIN_VALUE or Long.MAX_VALUE cannot be told apart from an open
        // end afterwards.
        this.min = from != null ? from : Long.MIN_VALUE;
        this.max = to != null ? to : Long.MAX_VALUE;
    }

    @Override
    public boolean isOverlap(NullableRange<Long> another) {
        return !isNotOverlap(another);
    }

    @Override
    public boolean isNotOverlap(NullableRange<Long> another) {
        // The other range must be a NullableLongRange, or the cast throws ClassCastException.
        // Example: [1,5] and [6,open) give 6 > 5, so they do not overlap. An empty range never
        // overlaps anything.
        NullableLongRange a = (NullableLongRange)another;
        return a.max < this.min || //
               a.min > this.max || //
               a.isEmpty() || //
               this.isEmpty();
    }

    @Override
    public Long getMin() {
        return min != Long.MIN_VALUE ? min : null;
    }

    @Override
    public Long getMax() {
        return max != Long.MAX_VALUE ? max : null;
    }

    @Override
    public boolean isUnlimited() {
        return min == Long.MIN_VALUE && max == Long.MAX_VALUE;
    }

    @Override
    public boolean isEmpty() {
        return min > max;
    }

    public static NullableLongRange overlap(List<NullableLongRange> recordIdRanges) {
        List<Long> mins = Lists.transform(recordIdRanges,
                                          (NullableLongRange r) -> {
                                              return r.min;
                                          });
        List<Long> maxs = Lists.transform(recordIdRanges,
                                          (NullableLongRange r) -> {
                                              return r.max;
                                          });
        // Takes the largest min and the smallest max. Example: [1,9] and [5,open) give [5,9],
        // while [1,3] and [5,9] give [5,3], which isEmpty reports. An empty list makes Longs.max
        // throw IllegalArgumentException.
        long min = Longs.max(Longs.toArray(mins));
        long max = Longs.min(Longs.toArray(maxs));
        return new NullableLongRange(min,
                                     max);
    }

}
