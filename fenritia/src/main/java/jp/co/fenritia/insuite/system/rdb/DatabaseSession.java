package jp.co.fenritia.insuite.system.rdb;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * One database connection taken from a pool for the length of a unit of work. The connection runs
 * in auto-commit mode until beginTransaction; as with a JDBC connection, commit and rollback keep
 * it out of auto-commit (a caller may commit a part of its work and go on in the same transaction,
 * as the document hierarchy's link removals require), until endTransaction. close gives the
 * connection back in auto-commit mode, rolling back what was not committed.
 */
public class DatabaseSession implements AutoCloseable {

	private static final Log log = LogFactory.getLog(DatabaseSession.class);

	private final Connection conn;

	private Date beginTransactionDate;

	/**
	 * @param dataSourceName the name a {@link ConnectionPool} was registered under
	 */
	public DatabaseSession(String dataSourceName) throws SQLException {
		this.conn = ConnectionPool.get(dataSourceName).getConnection();
	}

	public Connection getConnection() {
		return conn;
	}

	public void beginTransaction() {
		try {
			conn.setAutoCommit(false);
		} catch (SQLException e) {
			throw new IllegalStateException("failed to begin a transaction", e);
		}
		beginTransactionDate = new Date();
	}

	public void commit() {
		try {
			if (!conn.getAutoCommit()) {
				conn.commit();
			}
		} catch (SQLException e) {
			throw new IllegalStateException("failed to commit", e);
		}
	}

	public void rollback() {
		try {
			if (!conn.getAutoCommit()) {
				conn.rollback();
			}
		} catch (SQLException e) {
			log.error("rollback failed", e);
		}
	}

	/**
	 * Rolls back what was not committed and returns to auto-commit.
	 */
	public void endTransaction() {
		rollback();
		try {
			conn.setAutoCommit(true);
		} catch (SQLException e) {
			log.error("failed to return to auto-commit", e);
		}
		beginTransactionDate = null;
	}

	public boolean getAutoCommit() {
		try {
			return conn.getAutoCommit();
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return the time beginTransaction was called, or null outside a transaction
	 */
	public Date getBeginTransactionDate() {
		return beginTransactionDate;
	}

	/**
	 * @param oracleType a column type as written in Oracle DDL, e.g. VARCHAR2(120)
	 * @return the type to use on this session's database
	 */
	public String getTypeString(String oracleType) throws SQLException {
		return TableUtils.mapType(oracleType, conn.getMetaData().getDatabaseProductName());
	}

	public void close() {
		try {
			if (!conn.isClosed()) {
				endTransaction();
				conn.close();
			}
		} catch (SQLException e) {
			log.error("failed to close the database session", e);
		}
	}
}
