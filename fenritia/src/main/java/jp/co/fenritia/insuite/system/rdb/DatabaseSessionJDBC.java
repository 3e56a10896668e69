/*
 * Classifies databases by the product name from JDBC metadata, and SQLExceptions by vendor error
 * code and SQL state.
 */
package jp.co.fenritia.insuite.system.rdb;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Tells the database products and error kinds apart.
 */
public class DatabaseSessionJDBC {

	private static final int ORA_UNIQUE = 1;
	private static final int ORA_SERIALIZE = 8177;
	private static final int MYSQL_DUP_ENTRY = 1062;
	private static final int MYSQL_LOCK_WAIT_TIMEOUT = 1205;
	private static final int MYSQL_DEADLOCK = 1213;

	public static boolean isOracle(String productName) {
		// Case-insensitive substring match; a null name gives false.
		return productName != null && productName.toLowerCase().contains("oracle");
	}

	public static boolean isMysql(String productName) {
		// MariaDB names count as MySQL too.
		return productName != null
				&& (productName.toLowerCase().contains("mysql") || productName.toLowerCase().contains("mariadb"));
	}

	public static boolean isH2(String productName) {
		// Unlike the other checks, the whole name must equal H2, ignoring case.
		return "H2".equalsIgnoreCase(productName);
	}

	public static boolean isOracle(Connection conn) {
		return isOracle(productName(conn));
	}

	public static boolean isMysql(Connection conn) {
		return isMysql(productName(conn));
	}

	public static boolean isH2(Connection conn) {
		return isH2(productName(conn));
	}

	private static String productName(Connection conn) {
		try {
			// A metadata failure surfaces as IllegalStateException, so the Connection overloads
			// throw no checked exception.
			return conn.getMetaData().getDatabaseProductName();
		} catch (SQLException e) {
			throw new IllegalStateException("cannot read the database product", e);
		}
	}

	/**
	 * @return whether the application's own database is H2
	 */
	public static boolean isH2() throws SQLException {
		// try-with-resources closes the pooled proxy, which puts the connection back into the
		// pool.
		try (Connection conn = ConnectionPool.get(ConnectionPool.DEFAULT).getConnection()) {
			return isH2(conn);
		}
	}

	public static boolean isUniqueConstraintViolatedError(SQLException e) {
		// The Oracle code counts only together with state 23000, while a MySQL duplicate-entry
		// code counts whatever the state.
		return "23505".equals(e.getSQLState()) || e.getErrorCode() == MYSQL_DUP_ENTRY
				|| (e.getErrorCode() == ORA_UNIQUE && "23000".equals(e.getSQLState()));
	}

	public static boolean isDuplicatePrimaryKeyError(SQLException e, Connection conn) {
		return isUniqueConstraintViolatedError(e);
	}

	/**
	 * @return whether the statement failed only because a concurrent transaction got in the way,
	 *         so that it may succeed when tried again
	 */
	public static boolean isSerializeError(SQLException e, Connection conn) {
		int code = e.getErrorCode();
		// On Oracle only ORA_SERIALIZE counts, even when the state is 40001. Elsewhere a MySQL
		// deadlock (1213), a lock wait timeout (1205) or state 40001 counts.
		if (isOracle(conn)) {
			return code == ORA_SERIALIZE;
		}
		return code == MYSQL_DEADLOCK || code == MYSQL_LOCK_WAIT_TIMEOUT || "40001".equals(e.getSQLState());
	}
}
