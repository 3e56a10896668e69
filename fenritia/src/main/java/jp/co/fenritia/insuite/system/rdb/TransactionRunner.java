package jp.co.fenritia.insuite.system.rdb;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A runner on a session that can send several batched statements as one transaction.
 */
public class TransactionRunner extends DatabaseSessionQueryRunner {

	public TransactionRunner(DatabaseSession db) {
		super(db);
	}

	/**
	 * Sends every statement's batch, all or none.
	 */
	public void updateAtomically(final SqlUpdateStatement[] statements) throws SQLException {
		atomically(new Work() {
			public void run(DatabaseSessionQueryRunner q) throws SQLException {
				for (SqlUpdateStatement s : statements) {
					q.batch(s.sql, s.rows.toArray(new Object[s.rows.size()][]));
				}
			}
		});
	}

	/**
	 * One SQL statement with the bind values of each of its executions.
	 */
	public static class SqlUpdateStatement {
		private final String sql;
		private final List<Object[]> rows = new ArrayList<Object[]>();

		public SqlUpdateStatement(String sql) {
			this.sql = sql;
		}

		public void addToBatch(Object[] params) {
			rows.add(params);
		}
	}
}
