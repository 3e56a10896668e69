/*
 * Copies member and group records, read through InsuiteAcctDAO, into a given account table in
 * batches, and can also write history rows through AccountHistDAO. Each sync method streams its
 * result set and turns every row into an insert parameter array in accountColumns order plus a
 * CompactAccount. Account and history rows are flushed each time AccountTables.getBatchSize()
 * accounts have collected, then once more for the remainder. History rows are built only when
 * setSynchAccountHistory was called with both flags true, so that call must come before a sync.
 * checkSchema and checkEmptyTable work on the tables behind the SYN_HBK_ACCOUNT synonym.
 */
package jp.co.fenritia.hibiki.account.synchronize;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionJDBC;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarHandler;
import jp.co.fenritia.insuite.system.rdb.TableDefinition;
import jp.co.fenritia.insuite.system.rdb.TableUtils;

import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.lang.StringUtils;

public class AccountDAO {
	/**
	 * Synonym used to find the account tables for the schema check, the emptiness check and
	 * synonym replacement.
	 */
	public static final String SYNONYM_ACCOUNT_NAME = "SYN_HBK_ACCOUNT";

	/**
	 * When true, and the history table is also flagged empty, each sync also writes history rows.
	 */
	boolean synchAccountHistory;

	/**
	 * アカウント履歴テーブルが空の場合にtrueとする
	 */
	private boolean isEmptyAccountHistoryData;

	/**
	 * アカウントテーブルの定義クラスを取得する
	 * @param tableName アカウントテーブル名
	 * @return アカウントテーブルの定義クラス
	 */
	public TableDefinition getTableDefinition(final String tableName) {
		// ACCOUNT_ID is the primary key. These columns must stay in step with accountColumns and
		// getAccountInsertRow, which insert by name in a different order.
		TableDefinition tbl = new TableDefinition(tableName);
		tbl.addColumn("ACCOUNT_ID", "NUMBER(10)", false);
		tbl.addColumn("TYPE", "NUMBER(1)", false);
		tbl.addColumn("PRIMARY_GID", "NUMBER(10)",  false);
		tbl.addColumn("STATUS","NUMBER(1)", false);
		tbl.addColumn("SORT_ORDER", "NUMBER(10)", false);
		tbl.addColumn("LOGIN_ID", "VARCHAR2(32)", true);
		tbl.addColumn("PASSWORD", "VARCHAR2(32)", true);
		tbl.addColumn("EMAIL", "VARCHAR2(100)", true);
		tbl.addColumn("PERMIT", "NUMBER(1)", true);
		tbl.addColumn("LANG", "VARCHAR2(20)", true);

		tbl.addColumn("TIMEZONE", "VARCHAR2(10)", true);

		tbl.addColumn("ORDINAL", "NUMBER(10)", false);
		tbl.addColumn("NAME", "VARCHAR2(400)", true);
		tbl.addColumn("KANA", "VARCHAR2(400)", true);
		tbl.addColumn("NAME_JA", "VARCHAR2(400)", true);
		tbl.addColumn("NAME_EN", "VARCHAR2(400)", true);
		tbl.addColumn("NAME_ZH","VARCHAR2(400)", true);
		tbl.addColumn("DESCRIPTION", "VARCHAR2(500)", true);
		tbl.addColumn("DESCRIPTION_JA", "VARCHAR2(500)", true);
		tbl.addColumn("DESCRIPTION_EN", "VARCHAR2(500)", true);
		tbl.addColumn("DESCRIPTION_ZH", "VARCHAR2(500)", true);

		tbl.setPrimaryKey("ACCOUNT_ID");
		return tbl;
	}

	/**
	 * アカウントテーブルの定義に基づいて，テーブルをチェックする
	 * @throws SQLException SQLExceptionが発生した場合
	 */
	public void checkSchema() throws SQLException, InterruptedException {
		// Both entries get the same definition, so the code expects at least two table names
		// behind the synonym.
		String[] tables = AccountTables.getSynonymUnderTableNames(AccountDAO.SYNONYM_ACCOUNT_NAME);

		TableDefinition table1 = getTableDefinition(tables[0]);
		TableUtils.requireTable(table1);

		TableDefinition table2 = getTableDefinition(tables[1]);
		TableUtils.requireTable(table2);
	}

	/**
	 * タイムゾーン情報を文字列で取得する
	 * @param account アカウント情報
	 */
	private String getTimeZoneStr(final InsuiteAcct account) {
		if (account == null || account.getTimeZone() == null) {
			return null;
		}

		TimeZone tz = account.getTimeZone();
		// With no ID, the zone is written as a signed hour offset instead.
		if (tz.getID() == null) {
			// Integer division drops any fraction of an hour. A raw offset of 32400000 ms gives 9
			// and then "+0900", -18000000 ms gives -5 and "-0500", and zero gives "GMT".
			int offsetInHours = tz.getRawOffset() / (60 * 60 * 1000);

			String tzStr;
			if (offsetInHours > 0) {
				tzStr = String.format("+%04d", offsetInHours * 100);
			} else if (offsetInHours < 0) {
				tzStr = String.format("-%04d", (-offsetInHours) * 100);
			} else {
				tzStr = "GMT";
			}

			return tzStr;
		} else {
			return tz.getID();
		}
	}

	private String getLang(final InsuiteAcct account) {
		if (account == null || account.getLocale() == null) {
			return null;
		}

		// Only the lower-cased language code is stored, so Locale.JAPAN becomes "ja"; country and
		// variant are dropped.
		return account.getLocale().getLanguage().toLowerCase();
	}

	/**
	 * Must be called before a sync method; history rows are generated only when both on and
	 * emptyData are true.
	 */
	public void setSynchAccountHistory(final boolean on, final boolean emptyData) {
		this.synchAccountHistory = on;
		this.isEmptyAccountHistoryData = emptyData;
	}

	/**
	 * Maps an account type to a status code: 1 gives 0, 3 gives 1, and 5 gives 5, while 4 or any
	 * other value, such as 2, gives 8.
	 */
	protected static int getStatus(final int type) {
		int status;
		switch (type) {
		case 1: // user
			status = 0; // user enabled
			break;
		case 3: // authentication-imported
			status = 1; // authentication-imported user
			break;
		case 4:
			status = 8; // group(non imported)
			break;
		case 5:
			status = 5; // suborg
			break;
		default:
			status = 8; // other case
		}
		return status;
	}

	/**
	 * アカウントテーブルのシノニムを作成する
	 * @throws SQLException SQLExceptionが発生した場合
	 */
	public void createOrReplaceSynonym() throws SQLException {
		AccountTables.createOrReplaceSynonym(AccountDAO.SYNONYM_ACCOUNT_NAME);
	}

	/**
	 * Builds an insert with one placeholder per column. For example, table T with columns A,B
	 * gives "insert into T (A,B) values (?,?)", and any hint from getOracleSqlHint goes right
	 * after "insert".
	 */
	private String generateInsertSql(final String tableName, final List<String> columns) {
		StringBuilder sql = new StringBuilder("insert");

		String hint = jp.co.fenritia.insuite.common.account.insuite.AliceDAO.getOracleSqlHint(
				getClass().getSimpleName(), "generateInsertSql", null);
		if (hint != null) {
			sql.append(hint);
		}

		sql.append(String.format(" into %s (%s) values (%s)",
				tableName, Joiner.on(',').join(columns), StringUtils.repeat("?", ",", columns.size())));
		return sql.toString();
	}

	/**
	 * Insert column order. getAccountInsertRow fills its array in exactly this order, which
	 * differs from the table definition (DESCRIPTION follows KANA), so both must change together.
	 */
	private static final ImmutableList<String> accountColumns = ImmutableList.of(
				"ACCOUNT_ID",
				"TYPE",
				"PRIMARY_GID",
				"STATUS",
				"SORT_ORDER",
				"LOGIN_ID",
				"PASSWORD",
				"EMAIL",
				"PERMIT",
				"LANG",
				"TIMEZONE",
				"ORDINAL",
				"NAME",
				"KANA",
				"DESCRIPTION",
				"NAME_JA",
				"DESCRIPTION_JA",
				"NAME_EN",
				"DESCRIPTION_EN",
				"NAME_ZH",
				"DESCRIPTION_ZH"
			);

	/**
	 * insuite_member テーブル下にある値を, 指定したアカウントテーブルに転送する.
	 * 転送した値に対応する CompactAccount 型のリストを返す.
	 * @param q データベースセッションラッパー
	 * @param tableName アカウントテーブル名
	 * @return CompoactAccount 型のリスト
	 * @throws SQLException SQLExceptionが発生した場合
	 */
	public List<CompactAccount> syncInsuiteMemberTable(final DatabaseSessionQueryRunner q, final String tableName)
			throws SQLException {
		// Start time for the elapsed-time log written after the query finishes.
		final long t1 = System.currentTimeMillis();

		final InsuiteAcctDAO iseDao = new InsuiteAcctDAO();
		final String selectSql = iseDao.generateSelectMemberSql();
		final String insertAccountSql = generateInsertSql(tableName, accountColumns);
		List<CompactAccount> users = AccountTables.executeInsuiteAccountQuery(selectSql, new ResultSetHandler<List<CompactAccount>>() {
			@Override
			public List<CompactAccount> handle(final ResultSet rs) throws SQLException {
				List<CompactAccount> users = Lists.newArrayList();

				List<Object[]> accountParams = new ArrayList<Object[]>();
				int count = 0;
				// Account and history rows are flushed together every smallBatchSize accounts, so
				// at most one batch of parameters is held at a time.
				final int smallBatchSize = AccountTables.getBatchSize();

				List<Object[]> historyParams = new ArrayList<Object[]>();
				AccountHistDAO histDao = new AccountHistDAO();

				while (rs.next()) {
					final InsuiteAcct insuiteAccount = iseDao.createInsuiteAcctForUser(rs);
					accountParams.add(getAccountInsertRow(insuiteAccount));
					count++;

					final CompactAccount user = generateCompactAccount(insuiteAccount);
					users.add(user);

					// History rows are only generated for the first load into an empty history
					// table.
					if (synchAccountHistory && isEmptyAccountHistoryData) {
						historyParams.addAll(histDao.generateInsertHistoryData(insuiteAccount));
					}

					// count is reset after each flush, so this fires on every full batch. With a
					// batch size of 500 and 1200 rows, two batches of 500 run here and the
					// remaining 200 run after the loop.
					if (count == smallBatchSize) {
						// toArray copies the list's row arrays into this exactly sized outer
						// array, replacing the preallocated inner arrays.
						Object[][] rowArray = new Object[count][accountColumns.size()];
						q.batchAtomically(insertAccountSql, accountParams.toArray(rowArray));

						// History rows for the same accounts go in right after their account
						// batch.
						if (!historyParams.isEmpty()) {
							histDao.batchInsert(q, historyParams);
							historyParams.clear();
						}

						count = 0;
						accountParams.clear();
					}
				}

				// Here count equals the number of leftover rows, so the array fits them exactly.
				if (!accountParams.isEmpty()) {
					Object[][] rowArray = new Object[count][accountColumns.size()];
					q.batchAtomically(insertAccountSql, accountParams.toArray(rowArray));
				}

				if (!historyParams.isEmpty()) {
					histDao.batchInsert(q, historyParams);
					historyParams.clear();
				}
				// Every row read is returned, whether it was flushed in a full batch or in the
				// remainder.
				return users;
			}
		});

		AccountTables.infoLog("#syncInsuiteMemberTable()", t1);
		return users;
	}


	/**
	 * insuite_group テーブル下にある値を, 指定したアカウントテーブルに転送する.
	 * 転送した値に対応する CompactAccount 型のリストを返す.
	 * @param q データベースセッションラッパー
	 * @param tableName アカウントテーブル名
	 * @return CompoactAccount 型のリスト
	 * @throws SQLException SQLExceptionが発生した場合
	 */
	public List<CompactAccount> syncInsuiteGroupTable(final DatabaseSessionQueryRunner q, final String tableName)
			throws SQLException {
		// Uses the same batching and history handling as syncInsuiteMemberTable, with rows from
		// the group query built by createInsuiteAcctForGroup.
		final long t1 = System.currentTimeMillis();

		final InsuiteAcctDAO iseDao = new InsuiteAcctDAO();
		final String selectSql = iseDao.generateSelectGroupSql();
		final String insertAccountSql = generateInsertSql(tableName, accountColumns);
		List<CompactAccount> groups = AccountTables.executeInsuiteAccountQuery(selectSql, new ResultSetHandler<List<CompactAccount>>() {
			@Override
			public List<CompactAccount> handle(final ResultSet rs) throws SQLException {
				List<CompactAccount> groups = Lists.newArrayList();

				List<Object[]> accountParams = new ArrayList<Object[]>();
				int count = 0;
				final int smallBatchSize = AccountTables.getBatchSize();

				List<Object[]> historyParams = new ArrayList<Object[]>();
				AccountHistDAO histDao = new AccountHistDAO();

				while (rs.next()) {
					final InsuiteAcct insuiteAccount = iseDao.createInsuiteAcctForGroup(rs);
					accountParams.add(getAccountInsertRow(insuiteAccount));
					count++;

					final CompactAccount group = generateCompactAccount(insuiteAccount);
					groups.add(group);

					if (synchAccountHistory && isEmptyAccountHistoryData) {
						historyParams.addAll(histDao.generateInsertHistoryData(insuiteAccount));
					}

					// Full-batch flush; count and accountParams are cleared afterwards so the next
					// batch starts empty.
					if (count == smallBatchSize) {
						Object[][] rowArray = new Object[count][accountColumns.size()];
						q.batchAtomically(insertAccountSql, accountParams.toArray(rowArray));

						if (!historyParams.isEmpty()) {
							histDao.batchInsert(q, historyParams);
							historyParams.clear();
						}

						count = 0;
						accountParams.clear();
					}
				}

				if (!accountParams.isEmpty()) {
					Object[][] rowArray = new Object[count][accountColumns.size()];
					q.batchAtomically(insertAccountSql, accountParams.toArray(rowArray));
				}

				if (!historyParams.isEmpty()) {
					histDao.batchInsert(q, historyParams);
					historyParams.clear();
				}
				return groups;
			}
		});

		AccountTables.infoLog("#syncInsuiteGroupTable()", t1);
		return groups;
	}

	/**
	 * ORDINAL is always written as 0, LANG and TIMEZONE go through getLang and getTimeZoneStr, and
	 * the JA, EN and ZH texts come from Locale.JAPAN, US and CHINA.
	 */
	private Object[] getAccountInsertRow(final InsuiteAcct account) {
		final Object[] row = new Object[accountColumns.size()];

		int index = 0;
		row[index++] = account.getAccountId();
		row[index++] = account.getType();
		row[index++] = account.getPrimaryParentId();
		row[index++] = account.getStatus();
		row[index++] = account.getSortOrder();
		row[index++] = account.getLoginId();
		row[index++] = account.getPassword();
		row[index++] = account.getEmail();
		row[index++] = account.getPermitFlag();
		row[index++] = getLang(account);
		row[index++] = getTimeZoneStr(account);
		row[index++] = 0;
		row[index++] = account.getName();
		row[index++] = account.getKana();
		row[index++] = account.getDescription();
		row[index++] = account.getName(Locale.JAPAN);
		row[index++] = account.getDescription(Locale.JAPAN);
		row[index++] = account.getName(Locale.US);
		row[index++] = account.getDescription(Locale.US);
		row[index++] = account.getName(Locale.CHINA);
		row[index++] = account.getDescription(Locale.CHINA);

		return row;
	}

	/**
	 * Keeps the fields that the sync methods return, using the sort-oriented name and phonetic
	 * values rather than the raw name and kana.
	 */
	public CompactAccount generateCompactAccount(final InsuiteAcct ia) {
		CompactAccount c = new CompactAccount();
		c.setId(ia.getAccountId());
		c.setType(ia.getType());
		c.setStatus(ia.getStatus());
		c.setPrimary(ia.getPrimaryParentId());
		c.setSortOrder(ia.getSortOrder());
		c.setPhonetic(ia.getPhoneticForSort());
		c.setName(ia.getNameForSort());
		return c;
	}

	/**
	 * 指定したデータベースセッションのアカウントテーブルが空かどうかを確認する.
	 * @param db データベースセッション
	 * @return テーブルが空である場合はtrue，空でない場合はfalse
	 * @throws SQLException SQLExceptionが発生した場合
	 */
	protected boolean checkEmptyTable(final DatabaseSession db) throws SQLException {
		final DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
		// Only the table that getSynonymFront returns for the synonym is checked.
		String tableName = AccountTables.getSynonymFront(q, AccountDAO.SYNONYM_ACCOUNT_NAME);

		// MySQL takes LIMIT 1 after the table name; otherwise the ROWNUM=1 filter fetches at most
		// one row.
		String limit = DatabaseSessionJDBC.isMysql(db.getConnection())? "LIMIT 1" : "WHERE ROWNUM=1";
		String sql = String.format("SELECT ACCOUNT_ID FROM %s %s", tableName, limit);
		Integer anyAccountId = q.query(sql, ImprovedScalarHandler.integerHandler);

		// A null result means there was no row; an ACCOUNT_ID of 0 is also counted as empty.
		return anyAccountId == null || anyAccountId == 0;
	}
}
