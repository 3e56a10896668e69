package jp.co.fenritia.insuite.system.rdb;

import org.apache.commons.lang.ClassUtils;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import org.apache.commons.dbutils.ResultSetHandler;

/**
 * Reads the first column of the first row as the given type, whatever the driver returns for it
 * (Oracle gives BigDecimal for every NUMBER, MySQL Integer, Long or BigDecimal). No row gives
 * null; a NULL value gives null, or 0 for a Long or Integer.
 */
public class ImprovedScalarHandler<T> implements ResultSetHandler<T> {

	public static final ImprovedScalarHandler<Integer> integerHandler = new ImprovedScalarHandler<Integer>(Integer.class);
	public static final ImprovedScalarHandler<Long> longHandler = new ImprovedScalarHandler<Long>(Long.class);
	public static final ImprovedScalarHandler<String> stringHandler = new ImprovedScalarHandler<String>(String.class);
	public static final ImprovedTwoScalarsHandler<Long, Integer> longIntegerHandler = new ImprovedTwoScalarsHandler<Long, Integer>(
			Long.class, Integer.class);

	private final Class<T> type;

	public ImprovedScalarHandler(Class<T> type) {
		this.type = type;
	}

	public T handle(ResultSet rs) throws SQLException {
		if (!rs.next()) {
			return null;
		}
		Object value = rs.getObject(1);
		// a NULL number (MAX or SUM over no rows) reads as 0, as ResultSet.getLong gives it
		if (value == null && (type == Long.class || type == Integer.class)) {
			value = Long.valueOf(0);
		}
		return convert(value, type);
	}

	/**
	 * The first two columns of the first row, or null without a row.
	 */
	public static class ImprovedTwoScalarsHandler<A, B> implements ResultSetHandler<TwoScalars<A, B>> {
		private final Class<A> type1;
		private final Class<B> type2;

		public ImprovedTwoScalarsHandler(Class<A> type1, Class<B> type2) {
			this.type1 = type1;
			this.type2 = type2;
		}

		public TwoScalars<A, B> handle(ResultSet rs) throws SQLException {
			return rs.next() ? new TwoScalars<A, B>(convert(rs.getObject(1), type1), convert(rs.getObject(2), type2))
					: null;
		}
	}

	@SuppressWarnings("unchecked")
	static <X> X convert(Object value, Class<X> type0) throws SQLException {
		// int.class and the like are read as their wrappers
		Class<X> type = (Class<X>) ClassUtils.primitiveToWrapper(type0);
		if (value == null || type.isInstance(value) && !(value instanceof Timestamp && type == Date.class)) {
			return type.cast(value);
		}
		if (value instanceof Clob) {
			Clob clob = (Clob) value;
			value = clob.getSubString(1, (int) clob.length());
		}
		Object result;
		if (type == String.class) {
			result = (value instanceof BigDecimal) ? ((BigDecimal) value).toPlainString() : value.toString();
		} else if (type == Integer.class) {
			result = (value instanceof Number) ? Integer.valueOf(((Number) value).intValue()) : Integer.valueOf(value.toString().trim());
		} else if (type == Long.class) {
			result = (value instanceof Number) ? Long.valueOf(((Number) value).longValue()) : Long.valueOf(value.toString().trim());
		} else if (type == BigDecimal.class) {
			result = new BigDecimal(value.toString().trim());
		} else if (type == Double.class) {
			result = (value instanceof Number) ? Double.valueOf(((Number) value).doubleValue()) : Double.valueOf(value.toString().trim());
		} else if (type == Date.class && value instanceof Date) {
			result = new Date(((Date) value).getTime());
		} else if (type == Date.class && value instanceof String) {
			// a date kept as text (VARCHAR2(19), DateUtil.serializeDate)
			result = jp.co.fenritia.insuite.system.utils.DateUtil.parseDateString((String) value);
		} else if (type == Timestamp.class && value instanceof Date) {
			result = new Timestamp(((Date) value).getTime());
		} else if (type == Boolean.class && value instanceof Number) {
			result = Boolean.valueOf(((Number) value).intValue() != 0);
		} else {
			result = value;
		}
		return type.cast(result);
	}
}
