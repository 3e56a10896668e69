package jp.co.fenritia.insuite.system.rdb;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.logging.Log;

/**
 * Fits {@link WhereinClipper} to the database: Oracle takes at most 1000 values in one IN list,
 * MySQL and H2 take long lists, so those are clipped only to keep single statements small.
 */
public class WhereinOptimizer {

	private static final int ORACLE_CLIP_SIZE = 1000;
	private static final int OTHER_CLIP_SIZE = 10000;

	public static void init(Log log) throws SQLException {
		try (Connection conn = ConnectionPool.get(ConnectionPool.DEFAULT).getConnection()) {
			int size = DatabaseSessionJDBC.isOracle(conn) ? ORACLE_CLIP_SIZE : OTHER_CLIP_SIZE;
			WhereinClipper.singleton.setClipSize(size);
			log.info("IN lists are clipped at " + size + " values");
		}
	}
}
