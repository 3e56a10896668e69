/*
 * Keeps one row, ID=1, holding the last-modified value the account tables were synced with.
 * checkSchema must run first so the table exists. The read returns null until a value has been
 * written, and the write updates the row, creating it the first time.
 */
package jp.co.fenritia.insuite.common.account.cache;

import java.sql.SQLException;

import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.TableDefinition;
import jp.co.fenritia.insuite.system.rdb.TableUtils;

/**
 * Keeps the groupware's account last-modified value that the account tables were last
 * synchronized with (one row of TBL_HBK_ACCOUNT_LAST_MODIFIED).
 */
public class AccountLastModifiedDAO {

	private static final String TABLE = "TBL_HBK_ACCOUNT_LAST_MODIFIED";

	/**
	 * ID is the primary key, so the table holds at most one row per ID, and the code only ever
	 * uses ID 1.
	 */
	public static void checkSchema() throws SQLException, InterruptedException {
		TableDefinition tbl = new TableDefinition(TABLE);
		tbl.addColumn("ID", "NUMBER(1)", false);
		tbl.addColumn("LAST_MODIFIED", "VARCHAR2(40)", true);
		tbl.setPrimaryKey("ID");
		TableUtils.requireTable(tbl);
	}

	public static String getHibikiAccountLastModified() throws SQLException {
		return new DatabaseSessionQueryRunner().query("SELECT LAST_MODIFIED FROM " + TABLE + " WHERE ID=1",
				rs -> rs.next() ? rs.getString(1) : null);
	}

	public static void updateHibikiAccountLastModified(String value) throws SQLException {
		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner();
		// An update count of 0 means the row does not exist yet, so the INSERT creates it.
		if (q.update("UPDATE " + TABLE + " SET LAST_MODIFIED=? WHERE ID=1", value) == 0) {
			q.update("INSERT INTO " + TABLE + " (ID, LAST_MODIFIED) VALUES (1, ?)", value);
		}
	}
}
