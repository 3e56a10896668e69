package jp.co.fenritia.insuite.system.rdb;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * One database connection taken from a pool for the length of a unit of work. The connection runs
 * in auto-commit mode until beginTransaction; commit and rollback end the transaction and return
 * to auto-commit. close gives the connection back, rolling back a transaction still open.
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
				conn.setAutoCommit(true);
			}
		} catch (SQLException e) {
			throw new IllegalStateException("failed to commit", e);
		}
		beginTransactionDate = null;
	}

	public void rollback() {
		try {
			if (!conn.getAutoCommit()) {
				conn.rollback();
				conn.setAutoCommit(true);
			}
		} catch (SQLException e) {
			log.error("rollback failed", e);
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
				rollback();
				conn.close();
			}
		} catch (SQLException e) {
			log.error("failed to close the database session", e);
		}
	}
}
