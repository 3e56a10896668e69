package jp.co.fenritia.hibiki.account.synchronize;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.fenritia.hibiki.insuite.history.AccountHistoryDAO;
import jp.co.fenritia.hibiki.insuite.history.AccountHistoryItem;
import jp.co.fenritia.hibiki.insuite.history.AccountHistoryRecord;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionJDBC;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarHandler;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarListHandler;
import jp.co.fenritia.insuite.system.rdb.WhereinClipper;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Keeps TBL_HBK_ACCOUNT_HISTORY in line with the account tables behind SYN_HBK_ACCOUNT. Rows with
 * OLD_FLAG=0 are the current history of an account, one row per locale in availableLocales, and
 * OLD_FLAG=1 rows are superseded ones.
 */
public class AccountHistDAO {

	private static final String TBL_ACCOUNT_HISTORY = "TBL_HBK_ACCOUNT_HISTORY";

	public static AccountHistDAO singleton = new AccountHistDAO();

	private static final Log log = LogFactory.getLog(AccountHistDAO.class);

	/**
	 * check account history database
	 * @throws Exception
	 */
	public void checkSchema() throws Exception {
		AccountHistoryDAO.checkDatabase();
	}

	/**
	 * check if table is empty
	 * @param db
	 * @return
	 * @throws SQLException
	 */
	public boolean checkEmptyTable(DatabaseSession db) throws SQLException {
		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
		// MySQL takes LIMIT 1; every other database gets an Oracle-style ROWNUM filter, so at most
		// one row is read either way.
		String limit = DatabaseSessionJDBC.isMysql(db.getConnection()) ? "LIMIT 1" : "WHERE ROWNUM=1";
		String sql = String.format("SELECT %s FROM %s %s", "ACCOUNT_ID", TBL_ACCOUNT_HISTORY, limit);
		Integer anyAccountId = q.query(sql, ImprovedScalarHandler.integerHandler);
		// A null result means no row came back. A row whose ACCOUNT_ID is 0 is also treated as an
		// empty table.
		return anyAccountId == null || anyAccountId == 0;
	}

	/**
	 * get exist data which not old information
	 * @param partitionAccountIdList
	 * @param q
	 * @return exist history data list
	 * @throws SQLException
	 */
	@SuppressWarnings("unchecked")
	private Map<Integer, List<AccountHistoryRecord>> loadExistHistoryData(List<Integer> partitionAccountIdList,
			DatabaseSessionQueryRunner q) throws SQLException {
		List<Object> binds = Lists.newArrayList();
		String allFields = "ACCOUNT_ID,ACCOUNT_TYPE,ACCOUNT_STATUS,PRIMARY_ASSIGNED_ACCOUNT,LANG,LANG_FLAG,NAME,PHONETIC_NAME,SORT_ORDER";
		StringBuilder sql = new StringBuilder("SELECT " + allFields + " FROM " + TBL_ACCOUNT_HISTORY);
		// Only current rows are loaded. makeSQL appends the ACCOUNT_ID condition for this
		// partition and adds its bind values to binds in the same order.
		sql.append(" WHERE OLD_FLAG=0 AND ");
		WhereinClipper.singleton.makeSQL(partitionAccountIdList, "ACCOUNT_ID", sql, binds);
		sql.append(" ORDER BY ACCOUNT_ID");

		return (Map<Integer, List<AccountHistoryRecord>>) AccountTables.executeInsuiteAccountQuery(q, sql.toString(),
				new ResultSetHandler<Map<Integer, List<AccountHistoryRecord>>>() {
					@Override
					public Map<Integer, List<AccountHistoryRecord>> handle(ResultSet rs) throws SQLException {
						// Rows are grouped by account; each account normally has one row per
						// locale, for example three rows for JA, US and ZH.
						Map<Integer, List<AccountHistoryRecord>> result = new HashMap<>();
						while (rs.next()) {
							AccountHistoryRecord ahr = convertAccountHistoryRecord(rs);

							// list
							if (!result.containsKey(rs.getInt("account_id"))) {
								List<AccountHistoryRecord> lahr = Lists.newArrayList();
								lahr.add(ahr);
								result.put(rs.getInt("account_id"), lahr);
							} else {
								result.get(rs.getInt("account_id")).add(ahr);
							}
						}

						return result;
					}
				}, binds.toArray());
	}

	/**
	 * result set convert to AccountHistoryRecord
	 * @param rs
	 * @return
	 * @throws SQLException
	 */
	private AccountHistoryRecord convertAccountHistoryRecord(ResultSet rs) throws SQLException {
		AccountHistoryRecord ahr = new AccountHistoryRecord();
		ahr.setAccountId(rs.getInt("account_id"));
		ahr.setAccountStatus(rs.getInt("account_status"));
		ahr.setAccountType(rs.getInt("account_type"));
		ahr.setLang(rs.getString("lang"));
		ahr.setLangFlag(rs.getInt("lang_flag"));
		ahr.setName(rs.getString("name"));
		ahr.setPhoneticName(rs.getString("phonetic_name"));
		ahr.setPrimaryAssignedAccount(rs.getInt("primary_assigned_account"));
		ahr.setSortOrder(rs.getInt("sort_order"));
		return ahr;
	}

	/**
	 * flag data set on 1
	 * @param q
	 * @param updateParams
	 * @throws SQLException
	 */
	private void batchUpdate(DatabaseSessionQueryRunner q, List<Object[]> updateParams) throws SQLException {
		if (updateParams == null || updateParams.isEmpty()) {
			return;
		}
		String sql = String.format("UPDATE %s SET OLD_FLAG=1 WHERE ACCOUNT_ID=? AND OLD_FLAG=0",
				TBL_ACCOUNT_HISTORY);
		// The column width is taken from the first row, so every row must have the same length;
		// update rows always hold just the account id.
		Object[][] historyRowArray = new Object[updateParams.size()][updateParams.get(0).length];
		q.batch(sql, updateParams.toArray(historyRowArray));
	}

	private final ImmutableList<String> tableColumns = ImmutableList.of("ACCOUNT_ID", "ACCOUNT_TYPE", "ACCOUNT_STATUS",
			"PRIMARY_ASSIGNED_ACCOUNT", "LANG", "LANG_FLAG", "NAME", "PHONETIC_NAME", "SORT_ORDER", "OLD_FLAG",
			"REG_DATE");

	/**
	 * insert new data to table
	 * @param q
	 * @param historyParams
	 * @throws SQLException
	 */
	protected void batchInsert(DatabaseSessionQueryRunner q, List<Object[]> historyParams) throws SQLException {
		if (historyParams == null || historyParams.isEmpty()) {
			return;
		}
		// The eleven placeholders follow tableColumns, and generateInsertHistoryData adds its
		// values in exactly that order. Change both together.
		String historyInsertSql = String.format("INSERT INTO %s (%s) values(?,?,?,?,?,?,?,?,?,?,?)",
				TBL_ACCOUNT_HISTORY, Joiner.on(',').join(tableColumns));

		Object[][] historyRowArray = new Object[historyParams.size()][historyParams.get(0).length];
		q.batch(historyInsertSql, historyParams.toArray(historyRowArray));

	}

	/**
	 * create insert data (one row per available locale)
	 * @param acct
	 * @return
	 * @throws SQLException
	 */
	protected List<Object[]> generateInsertHistoryData(InsuiteAcct acct) throws SQLException {
		List<Object[]> historyParams = new ArrayList<>();
		// This produces one row per available locale, so three rows per account. LANG_FLAG is 1
		// only on the row for the account's own locale. A null localized name falls back to the
		// official name. OLD_FLAG 0 marks the row as current.
		for (Locale locale : availableLocales) {
			String name = acct.getName(locale);
			List<Object> hr = new ArrayList<Object>();
			hr.add(acct.getAccountId());
			hr.add(acct.getType());
			hr.add(acct.getStatus());
			hr.add(acct.getPrimaryParentId());
			String lang = acct.getLocaleLang(locale);
			hr.add(lang);
			hr.add(locale.equals(acct.getLocale()) ? 1 : 0);
			hr.add(StringUtils.defaultString(name, acct.getName()));
			hr.add(acct.getPhonetic(locale));
			hr.add(acct.getSortOrder());
			hr.add(0);
			hr.add(DateUtil.serializeDate());
			historyParams.add(hr.toArray());
		}
		return historyParams;
	}

	/**
	 * sync main
	 * @param q
	 * @throws SQLException 
	 */
	public void syncAccount(DatabaseSessionQueryRunner q) throws SQLException {
		// get table name
		String[] tableNames = AccountTables.getSynonymTables(q, "SYN_HBK_ACCOUNT");
		// sync table information
		synchNewAccountData(q, tableNames[0], tableNames[1]);
		// New, changed and deleted accounts are handled in this order. Index 0 is passed as the
		// current table and index 1 as the new table.
		synchExistAccountData(q, tableNames[0], tableNames[1]);
		synchDeletedAccountData(q, tableNames[0], tableNames[1]);
	}

	/**
	 * get the exist data on new table but not exist in current table
	 * (get new account_id information)
	 * @param currentDataTable
	 * @param newDataTable
	 * @throws SQLException 
	 */
	private void synchNewAccountData(DatabaseSessionQueryRunner q, String currentDataTable, String newDataTable)
			throws SQLException {
		String sql = String.format(
				"select account_id from %s l where not exists (select 'x' from %s r where l.account_id = r.account_id)",
				newDataTable, currentDataTable);

		// execute SQL
		synchAccountHistoryData(sql, newDataTable, false, q);
	}

	/**
	 * get the exist data both in current table and new table
	 * @param currentDataTable
	 * @param newDataTable
	 * @throws SQLException 
	 */
	private void synchExistAccountData(DatabaseSessionQueryRunner q, String currentDataTable, String newDataTable)
			throws SQLException {
		StringBuilder sql = new StringBuilder(String.format(
				"select l.account_id from %s l join %s r on l.account_id=r.account_id where ", newDataTable,
				currentDataTable));

		// A difference in any of these columns selects the account. isSame then decides whether
		// the history fields really changed, so differences in columns such as description alone
		// add no history.
		sql.append(" l.type != r.type ");
		sql.append(" or l.status != r.status ");
		sql.append(" or l.sort_order != r.sort_order ");
		sql.append(" or l.primary_gid != r.primary_gid ");
		sql.append(" or l.lang != r.lang ");
		sql.append(" or l.name != r.name ");
		sql.append(" or l.kana != r.kana or (l.kana is null and r.kana is not null) or (l.kana is not null and r.kana is null) ");
		sql.append(" or l.description != r.description ");
		sql.append(" or l.name_ja != r.name_ja or (l.name_ja is null and r.name_ja is not null) or (l.name_ja is not null and r.name_ja is null) ");
		sql.append(" or l.name_en != r.name_en or (l.name_en is null and r.name_en is not null) or (l.name_en is not null and r.name_en is null) ");
		sql.append(" or l.name_zh != r.name_zh or (l.name_zh is null and r.name_zh is not null) or (l.name_zh is not null and r.name_zh is null) ");

		// exec sql
		synchAccountHistoryData(sql.toString(), newDataTable, false, q);
	}

	/**
	 * get the exist data on current table but not exist in new table
	 * (get deleted account_id information)
	 * @param currentDataTable
	 * @param newDataTable
	 * @throws SQLException 
	 */
	private void synchDeletedAccountData(DatabaseSessionQueryRunner q, String currentDataTable, String newDataTable)
			throws SQLException {
		String sql = String.format(
				"select account_id from %s l where not exists (select 'x' from %s r where l.account_id = r.account_id)",
				currentDataTable, newDataTable);

		// execute SQL
		synchAccountHistoryData(sql, currentDataTable, true, q);
	}

	/**
	 * get target data by partition, compare it with the history and then sync history data;
	 * for changed accounts the current history rows are flagged old and new rows are inserted
	 * @param sql
	 * @param dataTableName
	 * @param updateDeleted
	 * @throws SQLException 
	 */
	private void synchAccountHistoryData(String sql, String dataTableName, boolean updateDeleted,
			DatabaseSessionQueryRunner q) throws SQLException {
		// - Fetch all IDs synchronizing
		List<Integer> accountIds = AccountTables.executeHibikiAccountQuery(q, sql,
				ImprovedScalarListHandler.integerListHandler);

		// 0 count
		if (accountIds == null || accountIds.isEmpty()) {
			return;
		}
		// Accounts are processed in pages of the batch size. Each page loads only its own accounts
		// and history, which bounds memory and the size of the IN list.
		int size = AccountTables.getBatchSize();
		for (List<Integer> partitionAccountIdList : Lists.partition(accountIds, size)) {
			// - Fetch 1 page long accounts from the table
			List<InsuiteAcct> accts = loadInsuiteAcct(partitionAccountIdList, dataTableName, q);
			// get existing history data
			Map<Integer, List<AccountHistoryRecord>> accountHistoryRecordMap = loadExistHistoryData(
					partitionAccountIdList, q);

			List<Object[]> insertParams = Lists.newArrayList();
			List<Object[]> updateParams = Lists.newArrayList();
			for (InsuiteAcct acct : accts) {
				// An account with no current history gets fresh rows and no OLD_FLAG update.
				if (!accountHistoryRecordMap.containsKey(acct.getAccountId())) {
					if (updateDeleted) {
						// deleted accounts are recorded with fixed type, status and sort order
						acct.setType(7);
						acct.setStatus(9);
						acct.setSortOrder(99);
					}
					insertParams.addAll(generateInsertHistoryData(acct));
					continue;
				}

				AccountHistoryItem ahi = AccountHistoryDAO
						.convertAccountHistoryRecordListToItem(accountHistoryRecordMap.get(acct.getAccountId()));

				// compare data and then check 
				boolean same = isSame(acct, ahi, updateDeleted);
				// On a change, the current rows are marked old and a full new set of per-locale
				// rows is inserted.
				if (!same) {
					insertParams.addAll(generateInsertHistoryData(acct));
					updateParams.add(new Object[] { acct.getAccountId() });
					log.debug("update new history data account_id=" + acct.getAccountId());
				}
			}

			// update and then insert
			if (!updateParams.isEmpty())
				batchUpdate(q, updateParams);
			if (!insertParams.isEmpty())
				batchInsert(q, insertParams);
		}
	}

	/**
	 * get InsuiteAcct list information
	 * @param partitionAccountIdList
	 * @param dataTableName
	 * @param q
	 * @return
	 * @throws SQLException
	 */
	private List<InsuiteAcct> loadInsuiteAcct(List<Integer> partitionAccountIdList, String dataTableName,
			DatabaseSessionQueryRunner q) throws SQLException {
		StringBuilder sql = new StringBuilder();
		List<Object> binds = Lists.newArrayList();
		sql.append(String.format("select * from %s where ", dataTableName));

		// build the where-in clause and its binds
		WhereinClipper.singleton.makeSQL(partitionAccountIdList, "account_id", sql, binds);

		return AccountTables.executeInsuiteAccountQuery(q, sql.toString(),
				new ResultSetHandler<List<InsuiteAcct>>() {
					@Override
					public List<InsuiteAcct> handle(ResultSet rs) throws SQLException {
						List<InsuiteAcct> result = Lists.newArrayList();
						while (rs.next()) {
							result.add(loadAcct(rs));
						}
						return result;
					}
				}, binds.toArray());
	}

	private InsuiteAcct loadAcct(ResultSet rset) throws SQLException {
		InsuiteAcct account = new InsuiteAcct();
		Locale locale;

		account.setAccountId(rset.getInt("ACCOUNT_ID"));
		account.setType(rset.getInt("TYPE"));
		account.setStatus(rset.getInt("STATUS"));
		account.setSortOrder(rset.getInt("SORT_ORDER"));
		account.setLoginId(rset.getString("LOGIN_ID"));
		account.setPassword(rset.getString("PASSWORD"));
		account.setEmail(rset.getString("EMAIL"));
		account.setPrimaryAssignedAccount(rset.getInt("PRIMARY_GID"));
		account.setPermitFlag(rset.getInt("PERMIT"));

		// LANGUAGE
		String userLang = rset.getString("LANG");
		// An empty or null LANG falls back to the system locale.
		if (StringUtils.isNotEmpty(userLang)) {
			account.setLocale(userLang);
		} else {
			account.setLocale(Application.getHibikiApplication().getSystemLocale());
		}

		// TIMEZONE
		String strTz = rset.getString("TIMEZONE");
		// Only null falls back to the system time zone; an empty string is kept as is.
		if (strTz != null) {
			account.setTimeZone(strTz);
		} else {
			account.setTimeZone(Application.getHibikiApplication().getSystemTimeZone());
		}

		// official name
		account.setName(rset.getString("NAME"));
		account.setKana(rset.getString("KANA"));
		account.setDescription(rset.getString("DESCRIPTION"));
		// The per-locale names come from NAME_JA, NAME_EN and NAME_ZH, matching the three entries
		// of availableLocales.
		locale = Locale.JAPAN;
		account.setName(locale, rset.getString("NAME_JA"));
		account.setDescription(locale, rset.getString("DESCRIPTION_JA"));

		locale = Locale.US;
		account.setName(locale, rset.getString("NAME_EN"));
		account.setDescription(locale, rset.getString("DESCRIPTION_EN"));

		locale = Locale.CHINA;
		account.setName(locale, rset.getString("NAME_ZH"));
		account.setDescription(locale, rset.getString("DESCRIPTION_ZH"));

		return account;
	}

	/**
	 * @param acct insuite account
	 * @param ahi history account item
	 * @param deleted whether the account has been deleted
	 * @return boolean
	 * @throws SQLException
	 */
	private boolean isSame(InsuiteAcct acct, AccountHistoryItem ahi, boolean deleted) throws SQLException {

		// This compares the language of the account's own locale with the language stored in
		// history.
		boolean sameLang = StringUtils.equals(acct.getLocaleLang(acct.getLocale()), ahi.getLang());

		// These overrides change acct itself. The caller builds the inserted rows from the same
		// object afterwards, so a deleted account's new history rows carry type 7, status 9 and
		// sort order 99.
		if (deleted) {
			// deleted accounts are recorded with fixed type, status and sort order
			acct.setType(7);
			acct.setStatus(9);
			acct.setSortOrder(99);
		}

		int type = acct.getType();
		int status = acct.getStatus();
		int sortOrder = acct.getSortOrder();

		boolean same = type == ahi.getType() && sortOrder == ahi.getSortOrder() && status == ahi.getStatus();

		// For deleted accounts only type, status and sort order are compared. The primary group,
		// language and names are ignored.
		if (same && !deleted) {
			int primaryId = acct.getPrimaryParentId();

			same = primaryId == ahi.getPrimaryAssignedAccount() && sameLang && isSameNames(acct, ahi);
		}

		return same;

	}

	/**
	 * The order of this list sets the order of the inserted rows and of the name comparison.
	 */
	ImmutableList<Locale> availableLocales = ImmutableList.of(Locale.JAPAN, Locale.US, Locale.CHINA);

	/**
	 * check name
	 * @param acct
	 * @param ahi
	 * @return boolean
	 * @throws SQLException
	 */
	private boolean isSameNames(InsuiteAcct acct, AccountHistoryItem ahi) throws SQLException {
		// The list is never empty, so same is always assigned. The result is true only if the name
		// and phonetic name match for every locale.
		boolean same = false;
		for (Locale locale : availableLocales) {
			same = StringUtils.equals(StringUtils.defaultString(acct.getName(locale), acct.getName()), ahi.getName(locale))
					&& StringUtils.equals(acct.getPhonetic(locale), ahi.getPhoneticName(locale));
			if (!same)
				// discontinue if found different values
				break;
		}
		return same;
	}

}
