package jp.co.fenritia.insuite.system;

import java.sql.Connection;
import java.sql.SQLException;

import jp.co.fenritia.hibiki.insuite.history.AccountHistoryDAO;
import jp.co.fenritia.insuite.system.rdb.TableDefinition;
import jp.co.fenritia.insuite.system.rdb.TableUtils;

/**
 * The platform's own tables: TBL_HBK_LOCK (database read/write locks) and the full text index
 * queue TBL_HBK_INDEXER_QUEUE with its spare table TBL_HBK_INDEXER_SPARE for entries that failed
 * too often.
 */
public final class HbkTables {

	private HbkTables() {
	}

	/**
	 * KEY is a reserved word on MySQL/MariaDB and H2, so the key column of TBL_HBK_LOCK is named
	 * LOCK_KEY there; Oracle keeps the column KEY.
	 */
	public static String getTblHbkLockColumnKeyName(Connection conn) throws SQLException {
		return conn.getMetaData().getDatabaseProductName().startsWith("Oracle") ? "KEY" : "LOCK_KEY";
	}

	/**
	 * Creates the platform tables that are missing.
	 */
	static void requireTables(Connection conn) throws Exception {
		TableDefinition lock = new TableDefinition("TBL_HBK_LOCK");
		lock.addColumn(getTblHbkLockColumnKeyName(conn), "VARCHAR2(255)", false);
		lock.addColumn("READING_READERS", "NUMBER(10)", false, 0);
		lock.addColumn("WAITING_WRITERS", "NUMBER(10)", false, 0);
		lock.addColumn("PREFER_WRITER", "NUMBER(10)", false, 0);
		lock.addColumn("FINISHED_WRITERS", "NUMBER(10)", false, 0);
		lock.addColumn("WRITING", "NUMBER(10)", false, 0);
		lock.addColumn("LAST_UPDATE", "NUMBER(18)", false, 0);
		lock.setPrimaryKey(getTblHbkLockColumnKeyName(conn));
		TableUtils.requireTable(lock);

		TableDefinition queue = new TableDefinition("TBL_HBK_INDEXER_QUEUE");
		queue.addColumn("INDEX_KEY", "VARCHAR2(255)", false);
		queue.addColumn("INDEX_TYPE", "VARCHAR2(100)", false);
		queue.addColumn("QDATE", "NUMBER(18)", false, 0);
		queue.addIndex(new String[] { "INDEX_TYPE", "QDATE" }, "IDX_HBK_INDEXER_QUEUE");
		TableUtils.requireTable(queue);

		TableDefinition spare = new TableDefinition("TBL_HBK_INDEXER_SPARE");
		spare.addColumn("INDEX_KEY", "VARCHAR2(255)", false);
		spare.addColumn("INDEX_TYPE", "VARCHAR2(100)", false);
		spare.addColumn("QDATE", "NUMBER(18)", false, 0);
		spare.addColumn("REG_DATE", "VARCHAR2(19)", true);
		TableUtils.requireTable(spare);

		// read by the account synchronization and the account history whatever the account cache
		AccountHistoryDAO.checkDatabase();
		// the account shadow tables (both of each pair) that the scheduled account synchronization fills
		new jp.co.fenritia.hibiki.account.synchronize.AccountDAO().checkSchema();
		new jp.co.fenritia.hibiki.account.synchronize.AccountSortDAO().checkSchema();
		new jp.co.fenritia.hibiki.account.synchronize.AliceDAO().checkSchema();
	}
}
