/*
 * Turns the first row into an array of the given element type, converting each column with
 * ImprovedScalarHandler.convert. SequentialNumber reads its counter row this way, as strings.
 */
package jp.co.fenritia.insuite.system.rdb;

import java.lang.reflect.Array;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.dbutils.ResultSetHandler;

/**
 * Reads every column of the first row as the given type; null without a row.
 */
public class ImprovedArrayHandler<T> implements ResultSetHandler<T[]> {

	public static final ImprovedArrayHandler<String> stringArrayHandler = new ImprovedArrayHandler<String>(String.class);

	private final Class<T> type;

	public ImprovedArrayHandler(Class<T> type) {
		this.type = type;
	}

	@SuppressWarnings("unchecked")
	public T[] handle(ResultSet rs) throws SQLException {
		if (!rs.next()) {
			return null;
		}
		int n = rs.getMetaData().getColumnCount();
		// Array.newInstance builds a real array of the runtime class, because a generic T[] cannot
		// be created directly; that is why the unchecked cast is needed.
		T[] row = (T[]) Array.newInstance(type, n);
		for (int i = 0; i < n; i++) {
			// JDBC columns count from 1, array slots from 0.
			row[i] = ImprovedScalarHandler.convert(rs.getObject(i + 1), type);
		}
		return row;
	}
}
