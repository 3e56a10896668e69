package jp.co.fenritia.insuite.system.rdb;

import java.lang.reflect.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;

/**
 * A QueryRunner bound to a {@link DatabaseSession}: every statement runs on the session's
 * connection and inside its transaction, and the connection stays open. Built without a session,
 * each call takes its own connection of the application's data source, in auto-commit mode, and
 * gives it back afterwards.
 */
public class DatabaseSessionQueryRunner extends QueryRunner {

	private final DatabaseSession db;

	public DatabaseSessionQueryRunner() {
		this(null);
	}

	public DatabaseSessionQueryRunner(DatabaseSession db) {
		// Parameter metadata is not asked for: null values are bound as VARCHAR.
		super(true);
		this.db = db;
	}

	@Override
	protected Connection prepareConnection() throws SQLException {
		return (db != null) ? db.getConnection() : ConnectionPool.get(ConnectionPool.DEFAULT).getConnection();
	}

	@Override
	protected void close(Connection conn) throws SQLException {
		if (db == null) {
			super.close(conn);
		}
	}

	/**
	 * A query whose rows are fetched from the server fetchSize at a time (null: driver default).
	 */
	public <T> T queryWithFetchSize(Integer fetchSize, String sql, ResultSetHandler<T> rsh, Object... params)
			throws SQLException {
		Connection conn = prepareConnection();
		try (PreparedStatement st = conn.prepareStatement(sql)) {
			if (fetchSize != null) {
				st.setFetchSize(fetchSize);
			}
			fillStatement(st, params);
			try (ResultSet rs = st.executeQuery()) {
				return rsh.handle(rs);
			}
		} catch (SQLException e) {
			rethrow(e, sql, params);
			return null;
		} finally {
			close(conn);
		}
	}

	/**
	 * One batch whose rows are fixedParams followed by the i-th element of each entry of
	 * columnParams (an array or a List, one per varying placeholder).
	 */
	public int[] batch(String sql, Object[] fixedParams, Object[] columnParams) throws SQLException {
		return batch(sql, rows(fixedParams, columnParams));
	}

	/** Like {@link #batch(String, Object[], Object[])}, sent batchSize rows at a time. */
	public void smallBatches(int batchSize, String sql, Object[] fixedParams, Object[] columnParams)
			throws SQLException {
		smallBatch(batchSize, sql, Arrays.asList(rows(fixedParams, columnParams)));
	}

	/** Like {@link #smallBatches}, with all batches in one transaction. */
	public void smallBatchesAtomically(final int batchSize, final String sql, final Object[] fixedParams,
			final Object[] columnParams) throws SQLException {
		atomically(new Work() {
			public void run(DatabaseSessionQueryRunner q) throws SQLException {
				q.smallBatches(batchSize, sql, fixedParams, columnParams);
			}
		});
	}

	/**
	 * Sends the rows batchSize at a time; 0 sends them all at once.
	 */
	public void smallBatch(int batchSize, String sql, List<Object[]> rows) throws SQLException {
		int size = (batchSize <= 0) ? Math.max(rows.size(), 1) : batchSize;
		for (int from = 0; from < rows.size(); from += size) {
			List<Object[]> part = rows.subList(from, Math.min(rows.size(), from + size));
			batch(sql, part.toArray(new Object[part.size()][]));
		}
	}

	/** {@link #batch(String, Object[][])} in one transaction. */
	public void batchAtomically(final String sql, final Object[][] rows) throws SQLException {
		atomically(new Work() {
			public void run(DatabaseSessionQueryRunner q) throws SQLException {
				q.batch(sql, rows);
			}
		});
	}

	/** {@link #update(String, Object...)} in a transaction of its own unless one is open. */
	public void updateAtomically(final String sql, final Object... params) throws SQLException {
		atomically(new Work() {
			public void run(DatabaseSessionQueryRunner q) throws SQLException {
				q.update(sql, params);
			}
		});
	}

	interface Work {
		void run(DatabaseSessionQueryRunner q) throws SQLException;
	}

	/**
	 * Runs the work in one transaction: the session's own when one is open, otherwise a new one
	 * that is committed at the end or rolled back on failure, the session then back in auto-commit.
	 */
	void atomically(Work work) throws SQLException {
		if (db != null && !db.getAutoCommit()) {
			work.run(this);
			return;
		}
		DatabaseSession session = (db != null) ? db : new DatabaseSession(ConnectionPool.DEFAULT);
		try {
			session.beginTransaction();
			work.run(new DatabaseSessionQueryRunner(session));
			session.commit();
		} finally {
			session.endTransaction();
			if (db == null) {
				session.close();
			}
		}
	}

	private static Object[][] rows(Object[] fixedParams, Object[] columnParams) {
		Object[] fixed = (fixedParams == null) ? new Object[0] : fixedParams;
		List<List<?>> columns = new ArrayList<List<?>>();
		for (Object c : columnParams) {
			columns.add(asList(c));
		}
		int count = columns.isEmpty() ? 0 : columns.get(0).size();
		Object[][] rows = new Object[count][];
		for (int i = 0; i < count; i++) {
			Object[] row = Arrays.copyOf(fixed, fixed.length + columns.size());
			for (int j = 0; j < columns.size(); j++) {
				row[fixed.length + j] = columns.get(j).get(i);
			}
			rows[i] = row;
		}
		return rows;
	}

	private static List<?> asList(Object column) {
		if (column instanceof List) {
			return (List<?>) column;
		}
		if (column instanceof Iterable) {
			List<Object> list = new ArrayList<Object>();
			for (Object o : (Iterable<?>) column) {
				list.add(o);
			}
			return list;
		}
		List<Object> list = new ArrayList<Object>();
		for (int i = 0; i < Array.getLength(column); i++) {
			list.add(Array.get(column, i));
		}
		return list;
	}
}
