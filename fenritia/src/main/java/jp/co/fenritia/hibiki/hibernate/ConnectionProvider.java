/*
 * Hibernate connection provider that takes each connection from the application's getDBConnection.
 * HibernateUtil installs it as the provider class for every session factory it builds.
 */
package jp.co.fenritia.hibiki.hibernate;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import jp.co.fenritia.insuite.system.Application;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConnectionProvider implements
        org.hibernate.connection.ConnectionProvider {

	private static final Log log = LogFactory.getLog(ConnectionProvider.class);

	@Override
	public void close() {

	}

	@Override
	public void closeConnection(Connection conn) {

		// A failed close is only logged, never rethrown, so Hibernate's release of the connection
		// carries on.
		try {
			conn.close();
		} catch (Throwable e) {
			log.error("Failed to close connection.", e);
		}
	}

	@Override
	public void configure(Properties properties) {
	}


	@Override
	public Connection getConnection() throws SQLException {

		return Application.getHibikiApplication().getDBConnection();
	}

	/**
	 * False tells Hibernate not to release connections aggressively after each statement.
	 */
	@Override
	public boolean supportsAggressiveRelease() {

		return false;
	}
}
