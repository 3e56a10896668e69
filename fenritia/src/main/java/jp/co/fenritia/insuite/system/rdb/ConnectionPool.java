package jp.co.fenritia.insuite.system.rdb;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A small pool of JDBC connections for one data source of hibiki.xml ("hibikidb", "isdb", ...).
 * Connections handed out close back into the pool; a connection left in a transaction is rolled
 * back on its way back.
 */
public class ConnectionPool {

	/** The application's own data source. */
	public static final String DEFAULT = "hibikidb";

	private static final int MAX_IDLE = 16;

	private static final Map<String, ConnectionPool> pools = new ConcurrentHashMap<String, ConnectionPool>();

	private final String url;
	private final Properties info = new Properties();
	private final LinkedList<Connection> idle = new LinkedList<Connection>();

	public ConnectionPool(String url, String user, String password) {
		this.url = url;
		if (user != null) {
			info.setProperty("user", user);
		}
		if (password != null) {
			info.setProperty("password", password);
		}
	}

	public ConnectionPool(DBConnectionPoolConfig config) {
		this(config.getUrl(), config.getUser(), config.getPassword());
	}

	public static void register(String name, ConnectionPool pool) {
		pools.put(name, pool);
	}

	public static ConnectionPool get(String name) {
		ConnectionPool pool = pools.get(name);
		if (pool == null) {
			throw new IllegalStateException("no data source registered as " + name);
		}
		return pool;
	}

	public Connection getConnection() throws SQLException {
		Connection physical = null;
		synchronized (idle) {
			while (physical == null && !idle.isEmpty()) {
				Connection c = idle.removeFirst();
				if (c.isValid(2)) {
					physical = c;
				} else {
					closeQuietly(c);
				}
			}
		}
		if (physical == null) {
			physical = connect();
		}
		physical.setAutoCommit(true);
		return wrap(physical);
	}

	private Connection connect() throws SQLException {
		// A driver in the web application's own jars is not seen by DriverManager when the
		// container loaded DriverManager first, so the drivers next to this class are asked too.
		for (Driver d : ServiceLoader.load(Driver.class, ConnectionPool.class.getClassLoader())) {
			if (d.acceptsURL(url)) {
				return d.connect(url, info);
			}
		}
		return DriverManager.getConnection(url, info);
	}

	private Connection wrap(final Connection physical) {
		InvocationHandler h = new InvocationHandler() {
			private boolean closed;

			public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
				String name = m.getName();
				if ("close".equals(name) && (args == null)) {
					if (!closed) {
						closed = true;
						release(physical);
					}
					return null;
				}
				if ("isClosed".equals(name) && (args == null)) {
					return closed || physical.isClosed();
				}
				if (closed) {
					throw new SQLException("connection already closed");
				}
				try {
					return m.invoke(physical, args);
				} catch (InvocationTargetException e) {
					throw e.getTargetException();
				}
			}
		};
		return (Connection) Proxy.newProxyInstance(ConnectionPool.class.getClassLoader(),
				new Class<?>[] { Connection.class }, h);
	}

	private void release(Connection physical) {
		try {
			if (!physical.getAutoCommit()) {
				physical.rollback();
				physical.setAutoCommit(true);
			}
			synchronized (idle) {
				if (idle.size() < MAX_IDLE) {
					idle.addLast(physical);
					return;
				}
			}
		} catch (SQLException e) {
			// a broken connection is dropped
		}
		closeQuietly(physical);
	}

	private static void closeQuietly(Connection c) {
		try {
			c.close();
		} catch (SQLException e) {
			// nothing left to do
		}
	}
}
