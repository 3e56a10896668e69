package jp.co.fenritia.insuite.system.rdb;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.dbutils.ResultSetHandler;

/**
 * Maps the first column of each row (as Long) to its second column (as the value type).
 */
public class LongMapHandler<V> implements ResultSetHandler<Map<Long, V>> {

	private final Class<V> type;

	public LongMapHandler(Class<V> type) {
		this.type = type;
	}

	public static <V> LongMapHandler<V> longMapHandler(Class<V> type) {
		return new LongMapHandler<V>(type);
	}

	public Map<Long, V> handle(ResultSet rs) throws SQLException {
		Map<Long, V> result = new HashMap<Long, V>();
		while (rs.next()) {
			result.put(ImprovedScalarHandler.convert(rs.getObject(1), Long.class),
					ImprovedScalarHandler.convert(rs.getObject(2), type));
		}
		return result;
	}
}
