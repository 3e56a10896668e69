/*
 * Collects the leading column, or the two leading columns, of every row into a list, converting
 * each value with ImprovedScalarHandler.convert. An empty result gives an empty list, never null.
 * Unlike ImprovedScalarHandler.handle, a NULL here is not turned into 0, so a Long or Integer list
 * can hold null elements. The shared static handlers keep only their target classes and no
 * per-call state, so one instance serves every query.
 */
package jp.co.fenritia.insuite.system.rdb;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.dbutils.ResultSetHandler;

/**
 * Reads the first column of every row as the given type (see {@link ImprovedScalarHandler}).
 */
public class ImprovedScalarListHandler<T> implements ResultSetHandler<List<T>> {

	public static final ImprovedScalarListHandler<Long> longListHandler = new ImprovedScalarListHandler<Long>(Long.class);
	public static final ImprovedScalarListHandler<Integer> integerListHandler = new ImprovedScalarListHandler<Integer>(Integer.class);
	public static final ImprovedScalarListHandler<String> stringListHandler = new ImprovedScalarListHandler<String>(String.class);
	public static final ImprovedTwoScalarsListHandler<Long, Integer> longIntegerListHandler = new ImprovedTwoScalarsListHandler<Long, Integer>(
			Long.class, Integer.class);
	public static final ImprovedTwoScalarsListHandler<Long, Long> longLongListHandler = new ImprovedTwoScalarsListHandler<Long, Long>(
			Long.class, Long.class);
	public static final ImprovedTwoScalarsListHandler<Integer, Integer> integerIntegerListHandler = new ImprovedTwoScalarsListHandler<Integer, Integer>(
			Integer.class, Integer.class);

	private final Class<T> type;

	public ImprovedScalarListHandler(Class<T> type) {
		this.type = type;
	}

	public List<T> handle(ResultSet rs) throws SQLException {
		List<T> result = new ArrayList<T>();
		while (rs.next()) {
			// Only column 1 is read; any further columns in the row are ignored.
			result.add(ImprovedScalarHandler.convert(rs.getObject(1), type));
		}
		return result;
	}

	/**
	 * The first two columns of every row.
	 */
	public static class ImprovedTwoScalarsListHandler<A, B> implements ResultSetHandler<List<TwoScalars<A, B>>> {
		private final Class<A> type1;
		private final Class<B> type2;

		public ImprovedTwoScalarsListHandler(Class<A> type1, Class<B> type2) {
			this.type1 = type1;
			this.type2 = type2;
		}

		/**
		 * Each row becomes one pair, in row order. A result with fewer than two columns makes
		 * getObject(2) throw SQLException on the first row.
		 */
		public List<TwoScalars<A, B>> handle(ResultSet rs) throws SQLException {
			List<TwoScalars<A, B>> result = new ArrayList<TwoScalars<A, B>>();
			while (rs.next()) {
				result.add(new TwoScalars<A, B>(ImprovedScalarHandler.convert(rs.getObject(1), type1),
						ImprovedScalarHandler.convert(rs.getObject(2), type2)));
			}
			return result;
		}
	}
}
