package jp.co.fenritia.hibiki.smartdb.docsearch;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * 日付の範囲
 */
public class NullableDateRange implements NullableRange<Date>, Serializable {

    private static final long serialVersionUID = -4236751750827152586L;

    private final Date min;

    private final Date max;

    /**
     * These are sentinels for open ends. getMin, getMax and isUnlimited compare them by identity,
     * so a caller Date of equal value still counts as a real bound, except after deserialization,
     * where an equal value is read back as an open end.
     */
    private static final Date INFINITE_PAST = new Date(Long.MIN_VALUE);

    private static final Date INFINITE_FUTURE = new Date(Long.MAX_VALUE);

    public NullableDateRange(Date from, Date to) {
        // null means no bound on that side.
        this.min = from != null ? from : INFINITE_PAST;
        this.max = to != null ? to : INFINITE_FUTURE;
    }

    private Object readResolve() {
        // Deserialized sentinels are new objects, so map them back to the shared instances by value.
        return new NullableDateRange(min.getTime() != Long.MIN_VALUE ? min : null,
                                     max.getTime() != Long.MAX_VALUE ? max : null);
    }

    @Override
    public boolean isNotOverlap(NullableRange<Date> another) {
        NullableDateRange a = (NullableDateRange)another;
        // Bounds are inclusive, so ranges touching at one instant overlap. An empty range overlaps
        // nothing.
        return a.max.before(this.min) || //
               a.min.after(this.max) || //
               a.isEmpty() || //
               this.isEmpty();
    }

    @Override
    public boolean isOverlap(NullableRange<Date> another) {
        return !isNotOverlap(another);
    }

    @Override
    public Date getMin() {
        return min != INFINITE_PAST ? min : null;
    }

    @Override
    public Date getMax() {
        return max != INFINITE_FUTURE ? max : null;
    }

    @Override
    public boolean isUnlimited() {
        return min == INFINITE_PAST && max == INFINITE_FUTURE;
    }

    @Override
    public boolean isEmpty() {
        return min.after(max);
    }

    /**
     * Returns the intersection, which may be empty (min after max). The list must hold at least
     * one range, since get(0) fails on an empty list. Sentinels pass through by reference and keep
     * their meaning.
     */
    public static NullableDateRange overlap(List<NullableDateRange> dateRanges) {
        NullableDateRange first = dateRanges.get(0);
        Date min = first.min, max = first.max;
        for (NullableDateRange range : dateRanges) {
            if (range.min.after(min)) {
                // minは最大値を選択
                min = range.min;
            }
            if (range.max.before(max)) {
                // maxは最小値を選択
                max = range.max;
            }
        }
        return new NullableDateRange(min,
                                     max);
    }

}
