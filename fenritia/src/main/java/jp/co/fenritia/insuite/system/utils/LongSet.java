package jp.co.fenritia.insuite.system.utils;

import java.util.TreeSet;

/**
 * A sorted set of ids.
 */
public class LongSet extends TreeSet<Long> {

	private static final long serialVersionUID = 1L;

	/**
	 * A number as Long, or the Long that a decimal text names; null for null and anything else.
	 * Fractions of numbers are cut off.
	 */
	public static Long convertToLong(Object o) {
		if (o instanceof Long) {
			return (Long) o;
		} else if (o instanceof Number) {
			return ((Number) o).longValue();
		} else if (o instanceof String) {
			try {
				return Long.valueOf(((String) o).trim());
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}
}
