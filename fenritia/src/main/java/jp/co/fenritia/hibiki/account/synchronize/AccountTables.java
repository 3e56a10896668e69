/*
 * Keeps account data in pairs of tables behind one synonym (Oracle) or view (other databases), so
 * a sync can rebuild one table while readers still use the other. checkSchema must run first,
 * since it creates the DAOs held in fields and decides whether account history is synchronized.
 * synchronizeAccount then truncates and refills the shadow table of SYN_HBK_ACCOUNT and syncs sort
 * order; synchronizeAlice passes the resulting TinyAcct collection to the alice DAO, and expose
 * asks each DAO to switch its synonym. The static helpers work out which of the _1/_2 tables is
 * front and which is shadow, and run queries with fetch sizes taken from range-checked settings.
 */
package jp.co.fenritia.hibiki.account.synchronize;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import jp.co.fenritia.insuite.common.account.cache.AccountCacheTime;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.HibikiApplication;
import jp.co.fenritia.insuite.system.lock.ReadWriteLock;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionJDBC;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedArrayHandler;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarHandler;

import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * アカウント同期(シノニム一覧)操作
 */
public class AccountTables {

	private static final Log log = LogFactory.getLog(AccountTables.class);

	/**
	 * Fetch size for queries on the INSUITE account session; values outside 1..100000 fall back to
	 * 1000.
	 */
	private static final String CONF_INSUITE_ACCOUNT_FETCH_SIZE = "system.account.insuite-account-fetch-size";

	/**
	 * Batch size returned by getBatchSize, with range 1..100000 and default 1000.
	 */
	private static final String CONF_HIBIKI_ACCOUNT_BATCH_SIZE = "system.account.hibiki-account-batch-size";

	/**
	 * Fetch size for executeHibikiAccountQuery, with the same range and default as the two
	 * settings above.
	 */
	private static final String CONF_HIBIKI_ACCOUNT_FETCH_SIZE = "system.account.hibiki-account-fetch-size";

	/**
	 * The four DAOs are created only by checkSchema, and the other instance methods use them, so
	 * those methods assume checkSchema has already run.
	 */
	private AccountDAO accountDao;

	private AccountHistDAO histDao;

	private AccountSortDAO sortDao;

	private AliceDAO aliceDao;

	/**
	 * Set to true by checkSchema only when the AccountCacheTime instance's class is named
	 * AccountHistory; it turns on the history steps in the schema check and in the sync.
	 */
	private boolean synchAccountHistory;

	/**
	 * Database-type answers cached for the whole class after the first check, so later calls do
	 * not look up database metadata again.
	 */
	private static Boolean isOracle, isMySql;

	/**
	 * Logs the milliseconds elapsed since t1 under the given label.
	 */
	public static void infoLog(String name, long t1) {
		log.info(String.format("%s took %d[ms].", name, System.currentTimeMillis() - t1));
	}

	/**
	 * check table schema for account synchronization
	 */
	public void checkSchema(boolean force) throws SQLException, InterruptedException {

		accountDao = new AccountDAO();
		histDao = new AccountHistDAO();
		sortDao = new AccountSortDAO();
		aliceDao = new AliceDAO();

		HibikiApplication app = Application.getHibikiApplication();
		AccountCacheTime accountCache = (AccountCacheTime) app.getInstance(AccountCacheTime.class);
		if (accountCache != null) {
			if(accountCache.getClass().getSimpleName().equals("AccountHistory")) {
				synchAccountHistory = true;
			}
		}

		if (app.isStandAlone()) {

			// Schema checks run only in stand-alone mode, and there only when forced or when the
			// system property is absent or equals true ignoring case; any other value skips them.
			if (force || Boolean.valueOf(System.getProperty("hibiki.system.database.check-schema-on-startup", "true"))) {

				long t1 = System.currentTimeMillis();

				accountDao.checkSchema();

					if (synchAccountHistory) {
						try {
							// Any failure from the history schema check is rethrown as
							// SQLException, so callers see a single exception type.
							histDao.checkSchema();
						} catch (Exception e) {
							throw new SQLException(e);
						}
					}

				sortDao.checkSchema();
				aliceDao.checkSchema();

				log.info(String.format("## verify all tables schema took %d ms", System.currentTimeMillis() - t1));
			}
		}
	}

	/**
	 * create or replace シノニムを作成
	 */
	public void expose() throws SQLException, InterruptedException {

		long t1 = System.currentTimeMillis();

		//このタイミングで、シノニムを_1と_2に切り替える
		accountDao.createOrReplaceSynonym();
		aliceDao.createOrReplaceSynonym();
		sortDao.createOrReplaceSynonym();

		long t2 = System.currentTimeMillis();
		log.info(String.format("## switch all synonyms took %d ms", t2 - t1));
	}

	/**
	 * アカウント同期
	 */
	protected Collection<TinyAcct> synchronizeAccount(ReadWriteLock lock) throws SQLException, InterruptedException {

		long t1 = System.currentTimeMillis();

		DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
		String tableName;

		Collection<TinyAcct> accounts;

		try {

			// アカウント履歴テーブルが空か？
			boolean emptyData = histDao.checkEmptyTable(db);

			// The history table's emptiness is read before any account table is truncated, and it
			// is passed to the account DAO together with the history flag.
			if (synchAccountHistory) {
				accountDao.setSynchAccountHistory(synchAccountHistory, emptyData);
			}

			// TBL_HBK_ACCOUNT_1 / TBL_HBK_ACCOUNT_2
			tableName = getSynonymShadow(q, "SYN_HBK_ACCOUNT");
			// Only the shadow table is truncated. The synonym still points at the front table, so
			// readers keep seeing the previous data until the synonyms are switched.
			q.updateAtomically("truncate table " + tableName);

			// User Accountを同期
			List<CompactAccount> users = accountDao.syncInsuiteMemberTable(q, tableName);
			lock.update();

			// Group Accountを同期
			List<CompactAccount> groups = accountDao.syncInsuiteGroupTable(q, tableName);
			lock.update();

			// アカウント履歴テーブル処理
			if (synchAccountHistory && !emptyData && !accountDao.checkEmptyTable(db)) {

				// History is synced only when it is enabled, the history table already had rows
				// before this run, and the account DAO reports data after the refill; a run that
				// starts with an empty history table skips this step.
				long ht1 = System.currentTimeMillis();

				// HBK_ACCOUNT_HISTORYテーブルを同期
				AccountHistDAO historyDao = new AccountHistDAO();
				historyDao.syncAccount(q);

				infoLog("#syncUser HBK_ACCOUNT_HISTORY table for user", ht1);
			}

			// ソート順を同期し、TinyAcctを取得
			accounts = sortDao.sync(q, users, groups);
			lock.update();

		} finally {
			// The session is closed on success and on failure. An exception from any step
			// propagates after the close and skips the timing log below.
			db.close();
		}

		long t2 = System.currentTimeMillis();
		log.info(String.format("## synchronized %s took %d ms", tableName, t2 - t1));

		// The returned TinyAcct collection comes from the sort-order sync of the users and groups
		// just written, and it is the input synchronizeAlice expects.
		return accounts;
	}

	/**
	 * Takes the collection returned by synchronizeAccount; aliceDao must already have been created
	 * by checkSchema.
	 */
	protected void synchronizeAlice(ReadWriteLock lock, Collection<TinyAcct> accts) throws SQLException, InterruptedException {
		aliceDao.sync(lock, accts);
	}

	/**
	 * Get under table names for specified synonym.<br>
	 * For examples, SYN_HBK_ACCOUNT has underlying tbl names on database
	 * TBL_HBK_ACCOUNT_1 and TBL_HBK_ACCOUNT_2.
	 */
	public static String[] getSynonymTables(DatabaseSessionQueryRunner q, String synonymName) throws SQLException {
		// HBK_ACCOUNT_1, HBK_ACCOUNT_2
		String[] tables = getSynonymUnderTableNames(synonymName);
		// HBK_ACCOUNT_2, HBK_ACCOUNT_1
		String[] reversed = new String[] { tables[1], tables[0] };

		// The result is {front, shadow}: index 0 is the table the synonym points to now, and index
		// 1 is the one to rebuild next. On Oracle, when there is no synonym yet or it points at
		// TBL_..._2, the result is {TBL_..._2, TBL_..._1}, so the first sync fills _1.
		if (isOracle()) {

			String sql = "select table_name from user_synonyms where synonym_name = ?";
			String table = (String) q.query(sql, new ImprovedScalarHandler(String.class), synonymName);

			if (table == null || StringUtils.equalsIgnoreCase(table, tables[1])) {
				// SYN_HBK_ACCOUNT is pointing to HBK_ACCOUNT_2, so we should
				// mutate with HBK_ACCOUNT_1
				return reversed;
			} else {
				// SYN_HBK_ACCOUNT is pointing HBK_ACCOUNT_1 now
				return tables;
			}

		} else if (isMySql()) {

			String sql;

			sql = String.format("show tables like '%s'", synonymName);
			String[] table = (String[]) q.query(sql, new ImprovedArrayHandler(String.class));

			// On MySQL a missing view gives {TBL_..._1, TBL_..._2}, so the first sync there fills
			// _2.
			if (table == null) {
				// first time execution, set table1 as default underlying table
				return tables;
			}

			sql = String.format("show create table %s", synonymName);
			String[] info = (String[]) q.query(sql, new ImprovedArrayHandler(String.class));

			// The second column of SHOW CREATE TABLE is the statement text. It is upper-cased
			// before matching, so the derived table names must be upper case to be found. A
			// statement that names neither table falls back to {_1, _2}.
			String create = info[1].toUpperCase();
			if (create.contains(tables[0])) {
				// SYN_HBK_ACCOUNT is pointing to HBK_ACCOUNT_1
				return tables;
			} else if (create.contains(reversed[0])) {
				// SYN_HBK_ACCOUNT is pointing to HBK_ACCOUNT_2, we should
				// mutate it to HBK_ACCOUNT_1
				return reversed;
			} else {
				// guess
				return tables;
			}

		} else {
			// Other databases always get {_1, _2}, so their shadow is always the _2 table.
			return tables;
		}
	}

	/**
	 * Get under table name for specified synonym, usually use for
	 * mutation/update.
	 */
	public static String getSynonymShadow(String synonymName) throws SQLException {

		// Opens its own default session for the lookup and closes it afterwards.
		DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();

		try {

			DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
			return getSynonymShadow(q, synonymName);

		} finally {
			db.close();
		}
	}

	public static String getSynonymShadow(DatabaseSessionQueryRunner q, String synonymName) throws SQLException {
		String[] tables = getSynonymTables(q, synonymName);
		// Index 1 of getSynonymTables, the table not currently behind the synonym.
		return tables[1];
	}

	public static String getSynonymFront(DatabaseSessionQueryRunner q, String synonymName) throws SQLException {
		String[] tables = getSynonymTables(q, synonymName);
		// Index 0, the table the synonym currently points to.
		return tables[0];
	}

	/**
	 * For example, SYN_HBK_ACCOUNT becomes TBL_HBK_ACCOUNT_1 and TBL_HBK_ACCOUNT_2. replaceFirst
	 * changes only the first SYN, and a name without SYN keeps its prefix and just gains the
	 * suffixes.
	 */
	public static String[] getSynonymUnderTableNames(String synonymName) {
		// SYN_HBK_ACCOUNT => TBL_HBK_ACCOUNT_1, TBL_HBK_ACCOUNT_2
		String t1 = String.format("%s_%d", synonymName.replaceFirst("SYN", "TBL"), 1);
		String t2 = String.format("%s_%d", synonymName.replaceFirst("SYN", "TBL"), 2);
		return new String[] { t1, t2 };
	}

	public static void createOrReplaceSynonym(String synonym) throws SQLException {

		DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();

		try {

			DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
			String shadow = getSynonymShadow(q, synonym); // table not currently behind the synonym
			String switchSql;

			// Pointing the synonym at the current shadow swaps the two roles. On Oracle, a synonym
			// on _1 has shadow _2 and is moved to _2, so the next getSynonymShadow returns _1.
			if (isOracle()) {
				switchSql = String.format("create or replace synonym %s for %s", synonym, shadow);
			} else { // MySQL
				// Every non-Oracle database takes this view form.
				switchSql = String.format("create or replace view %s as select * from %s", synonym, shadow);
			}

			q.update(switchSql);

			log.info("Use " + shadow + " as synonym/view");

		} finally {
			db.close();
		}
	}

	/**
	 * Execute INSUITE account query, using configured fetch size on
	 * system.account.insuite-account-fetch-size.
	 */
	public static <T> T executeInsuiteAccountQuery(String sql, ResultSetHandler<T> rsh, Object... params) throws SQLException {

		DatabaseSession db = null;

		try {
			// Queries run on the session named isdb. db stays null if opening the session fails,
			// hence the null check in finally.
			db = Application.getHibikiApplication().getDatabaseSession("isdb");
			DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
			return executeInsuiteAccountQuery(q, sql, rsh, params);

		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Get Config Integer and Validate range
	 */
	private static int getSystemDefaultConfigInteger(String key, int min, int max, int defaultValue) {

		int value;

		try {
			value = Application.getHibikiApplication().getSystemDefault().getInteger(key, defaultValue);

			// For example, a configured 0 with range 1..100000 logs a warning and yields the
			// default 1000.
			if (value < min || value > max) {
				// 取得値の有効性検査
				log.warn(String.format("Bad value on setting %s, the valid value range is [%d..%d]; "
						+ "using default value=%d", key, min, max, defaultValue));
				value = defaultValue;
			}

		} catch (Exception e) {
			// 正しくない設定でもad-hocに補正(e.g. invalid-long)
			log.warn(String.format("Error on setting %s, bad value ignored and using default value=%d", key, defaultValue), e);
			value = defaultValue;
		}

		return value;
	}

	/**
	 * Execute INSUITE account query using customized DatabaseSessionQueryRunner,
	 * using configured fetch size on
	 * system.account.insuite-account-fetch-size.
	 */
	public static <T> T executeInsuiteAccountQuery(DatabaseSessionQueryRunner q, String sql, ResultSetHandler<T> rsh, Object... params) throws SQLException {

		// The setting is looked up again on every call rather than held in a field.
		int fetchSize = getSystemDefaultConfigInteger(CONF_INSUITE_ACCOUNT_FETCH_SIZE, 1, 100_000, 1_000);

		return q.queryWithFetchSize(fetchSize, sql, rsh, params);
	}

	/**
	 * Execute HIBIKI account query, using configured fetch size on
	 * system.account.hibiki-account-fetch-size.
	 */
	public static <T> T executeHibikiAccountQuery(DatabaseSessionQueryRunner q,
			String sql, ResultSetHandler<T> rsh, Object... params) throws SQLException{

		int fetchSize = getSystemDefaultConfigInteger(CONF_HIBIKI_ACCOUNT_FETCH_SIZE, 1, 100_000, 1_000);

		return q.queryWithFetchSize(fetchSize, sql, rsh, params);
	}

	private static boolean isOracle() throws SQLException {
		// The first call opens a connection only to inspect the database type and then closes it;
		// later calls reuse the cached answer.
		if (isOracle == null) {
			Connection conn = Application.getHibikiApplication().getDBConnection();
			try {
				isOracle = DatabaseSessionJDBC.isOracle(conn);
			} finally {
				if (conn != null) {
					conn.close();
				}
			}
		}
		return isOracle;
	}

	private static boolean isMySql() throws SQLException {
		if (isMySql == null) {
			// Decided from the database product name rather than from a connection.
			isMySql = DatabaseSessionJDBC.isMysql(Application.getHibikiApplication().getDatabaseProductName());
		}
		return isMySql;
	}

	public static int getBatchSize() {
		// Batch size from settings; a value outside 1..100000 is replaced by the default 1000.
		return getSystemDefaultConfigInteger(CONF_HIBIKI_ACCOUNT_BATCH_SIZE, 1, 100_000, 1_000);
	}

}
