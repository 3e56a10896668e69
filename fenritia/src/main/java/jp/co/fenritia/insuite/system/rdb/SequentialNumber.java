/*
 * Hands out numbers from named counters stored one row each in TBL_HBK_SEQUENCE, which
 * requireSequence creates on demand. A name must pass through requireSequence before next is
 * called for it; otherwise next throws. next locks the row with SELECT ... FOR UPDATE inside its
 * own transaction, so concurrent callers each get a distinct number. It steps by INC_NUM and, once
 * past MAX_NUM, either wraps to MIN_NUM or fails, as CYCLE_FLAG says.
 */
package jp.co.fenritia.insuite.system.rdb;

import java.sql.SQLException;

/**
 * Named number sequences kept as rows of TBL_HBK_SEQUENCE; CUR_NUM is the number handed out
 * last.
 */
public class SequentialNumber {

	private static final String TABLE = "TBL_HBK_SEQUENCE";

	private static TableDefinition getTableDefinition() {
		TableDefinition tbl = new TableDefinition(TABLE);
		tbl.addColumn("SEQ_NAME", "VARCHAR2(120)", false);
		tbl.addColumn("CUR_NUM", "NUMBER(18)", false);
		tbl.addColumn("MIN_NUM", "NUMBER(18)", false);
		tbl.addColumn("MAX_NUM", "NUMBER(18)", false);
		tbl.addColumn("INC_NUM", "NUMBER(18)", false);
		tbl.addColumn("CYCLE_FLAG", "NUMBER(1)", false, 0);
		tbl.setPrimaryKey("SEQ_NAME");
		return tbl;
	}

	/**
	 * Creates the sequence unless it exists; its first number is start.
	 */
	public static void requireSequence(String name, long start, long max, long increment, boolean cycle)
			throws SQLException, InterruptedException {
		TableUtils.requireTable(getTableDefinition());
		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner();
		Long exists = q.query("SELECT CUR_NUM FROM " + TABLE + " WHERE SEQ_NAME=?", ImprovedScalarHandler.longHandler,
				name);
		if (exists == null) {
			try {
				q.update("INSERT INTO " + TABLE + " (SEQ_NAME,CUR_NUM,MIN_NUM,MAX_NUM,INC_NUM,CYCLE_FLAG) VALUES (?,?,?,?,?,?)",
						name, start - increment, start, max, increment, cycle ? 1 : 0);
			} catch (SQLException e) {
				// created meanwhile by another node
				if (!DatabaseSessionJDBC.isUniqueConstraintViolatedError(e)) {
					throw e;
				}
			}
		}
	}

	/**
	 * Hands out the next number of the sequence, in a transaction of its own.
	 */
	public static long next(String name) throws SQLException {
		try (DatabaseSession db = new DatabaseSession(ConnectionPool.DEFAULT)) {
			db.beginTransaction();
			DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
			String[] row = q.query("SELECT CUR_NUM,MIN_NUM,MAX_NUM,INC_NUM,CYCLE_FLAG FROM " + TABLE
					+ " WHERE SEQ_NAME=? FOR UPDATE", ImprovedArrayHandler.stringArrayHandler, name);
			if (row == null) {
				throw new SQLException("no sequence " + name);
			}
			// Example: CUR_NUM 9, INC_NUM 1, MAX_NUM 10 gives 10. The next call computes 11, which
			// is above 10, so it wraps or fails.
			long next = Long.parseLong(row[0]) + Long.parseLong(row[3]);
			if (next > Long.parseLong(row[2])) {
				// CYCLE_FLAG arrives as text, and a numeric 0 converts to "0" through
				// toPlainString or toString.
				if ("0".equals(row[4])) {
					throw new SQLException("sequence " + name + " is exhausted");
				}
				// Wrapping restarts at MIN_NUM itself, not at MIN_NUM plus the overshoot.
				next = Long.parseLong(row[1]);
			}
			q.update("UPDATE " + TABLE + " SET CUR_NUM=? WHERE SEQ_NAME=?", next, name);
			// The commit makes the new CUR_NUM visible and releases the row lock taken by FOR
			// UPDATE.
			db.commit();
			return next;
		}
	}
}
