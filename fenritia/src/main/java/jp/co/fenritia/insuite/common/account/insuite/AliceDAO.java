/*
 * Reads accounts and relation lists from two shadow tables instead of the groupware tables.
 * createInsuiteAccountInstance maps one account row to an InsuiteAccount by column name, and
 * loadAccounts selects exactly the HBK_ACCOUNT_COLUMNS for it. getList answers one list for one
 * account with a query. loadAllLists reads the whole relation table at once and groups it in
 * memory. The queries assume both tables exist, which isReady checks.
 */
package jp.co.fenritia.insuite.common.account.insuite;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionJDBC;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.TableUtils;

import org.apache.commons.lang.StringUtils;

/**
 * Reads the shadow tables that the account synchronization fills: accounts from SYN_HBK_ACCOUNT
 * and the precomputed relation lists from SYN_HBK_ALICE.
 */
public class AliceDAO {

	/**
	 * loadAccounts selects these names, and createInsuiteAccountInstance reads each of them by
	 * name, so a column added here must also be read there.
	 */
	public static final String[] HBK_ACCOUNT_COLUMNS = { "ACCOUNT_ID", "TYPE", "PRIMARY_GID", "STATUS", "SORT_ORDER", "LOGIN_ID",
			"PASSWORD", "EMAIL", "PERMIT", "LANG", "TIMEZONE", "NAME", "KANA", "DESCRIPTION", "NAME_JA", "DESCRIPTION_JA", "NAME_EN",
			"DESCRIPTION_EN", "NAME_ZH", "DESCRIPTION_ZH" };

	/**
	 * Volatile, so a true seen by one thread is seen by the others; only true is kept, so while a
	 * table is missing every call checks the database again.
	 */
	private volatile boolean ready;

	/**
	 * The SQL hint for the statement of the class and method on Oracle (system default
	 * system.oracle-sql-hint.&lt;class&gt;.&lt;method&gt;); other databases take no hint.
	 */
	public static String getOracleSqlHint(String className, String methodName, String defaultHint) {
		try {
			// On MySQL, or when the product name cannot be read, the default is returned
			// unchanged; otherwise a non-blank configured hint replaces it, with a leading space
			// added.
			if (DatabaseSessionJDBC.isMysql(Application.getHibikiApplication().getDatabaseProductName())) {
				return defaultHint;
			}
		} catch (Exception e) {
			return defaultHint;
		}
		String hint = Application.getHibikiApplication().getSystemDefault()
				.defaultString(String.format("system.oracle-sql-hint.%s.%s", className, methodName), defaultHint);
		return StringUtils.isBlank(hint) ? defaultHint : " " + hint;
	}

	/**
	 * An account of a row of SYN_HBK_ACCOUNT read with {@link #HBK_ACCOUNT_COLUMNS}.
	 */
	public static Account createInsuiteAccountInstance(ResultSet rs, InsuiteAccountManager iam) throws SQLException {
		InsuiteAccount a = new InsuiteAccount(iam);
		a.id = rs.getInt("ACCOUNT_ID");
		a.type = rs.getInt("TYPE");
		a.primary = rs.getInt("PRIMARY_GID");
		a.status = rs.getInt("STATUS");
		a.sortOrder = rs.getInt("SORT_ORDER");
		a.loginId = rs.getString("LOGIN_ID");
		a.password = rs.getString("PASSWORD");
		a.email = rs.getString("EMAIL");
		a.permitFlag = rs.getInt("PERMIT");
		String lang = rs.getString("LANG");
		// Three language codes map to fixed country locales; any other non-empty code becomes a
		// language-only locale, and an empty or null code leaves the locale null.
		a.locale = "ja".equals(lang) ? Locale.JAPAN : "en".equals(lang) ? Locale.US : "zh".equals(lang) ? Locale.CHINA
				: StringUtils.isEmpty(lang) ? null : new Locale(lang);
		String tz = rs.getString("TIMEZONE");
		// An offset such as "+9" or "-05:30" gets a GMT prefix, giving "GMT+9"; any other text is
		// passed on as a zone id.
		a.timeZone = StringUtils.isEmpty(tz) ? null : java.util.TimeZone.getTimeZone(tz.matches("^[+-][0-9]{1,2}(:?[0-9]{1,2})?$") ? "GMT" + tz : tz);
		a.name = rs.getString("NAME");
		a.kana = rs.getString("KANA");
		a.description = rs.getString("DESCRIPTION");
		// For "ja" the columns NAME_JA and DESCRIPTION_JA are read; only non-empty values are
		// stored, keyed by the lower-case code.
		for (String l : new String[] { "ja", "en", "zh" }) {
			String n = rs.getString("NAME_" + l.toUpperCase());
			if (StringUtils.isNotEmpty(n)) {
				a.names.put(l, n);
			}
			String d = rs.getString("DESCRIPTION_" + l.toUpperCase());
			if (StringUtils.isNotEmpty(d)) {
				a.descriptions.put(l, d);
			}
		}
		return a;
	}

	/**
	 * True once the synchronization has made the shadow views.
	 */
	boolean isReady() {
		if (!ready) {
			try {
				ready = TableUtils.tableExists("SYN_HBK_ACCOUNT") && TableUtils.tableExists("SYN_HBK_ALICE");
			} catch (SQLException e) {
				ready = false;
			}
		}
		return ready;
	}

	/**
	 * @param accountId 0 for all accounts
	 */
	List<InsuiteAccount> loadAccounts(final InsuiteAccountManager iam, int accountId) throws SQLException {
		String sql = String.format("select %s from SYN_HBK_ACCOUNT", StringUtils.join(HBK_ACCOUNT_COLUMNS, ','))
				+ (accountId > 0 ? " where ACCOUNT_ID=?" : "");
		return new DatabaseSessionQueryRunner().query(sql, rs -> {
			List<InsuiteAccount> r = new ArrayList<InsuiteAccount>();
			while (rs.next()) {
				r.add((InsuiteAccount) createInsuiteAccountInstance(rs, iam));
			}
			return r;
		}, accountId > 0 ? new Object[] { accountId } : new Object[0]);
	}

	int[] getList(String listKey, int listId) throws SQLException {
		return new DatabaseSessionQueryRunner().query("select ACCOUNT_ID from SYN_HBK_ALICE where LIST_KEY=? and LIST_ID=?", rs -> {
			List<Integer> r = new ArrayList<Integer>();
			while (rs.next()) {
				r.add(rs.getInt(1));
			}
			// An account with no rows for the key gets an empty array.
			return r.stream().mapToInt(Integer::intValue).toArray();
		}, listKey, listId);
	}

	/**
	 * Every list of SYN_HBK_ALICE, keyed as list key, "-" and list id.
	 */
	Map<String, int[]> loadAllLists() throws SQLException {
		return new DatabaseSessionQueryRunner().query("select LIST_KEY, LIST_ID, ACCOUNT_ID from SYN_HBK_ALICE", rs -> {
			Map<String, List<Integer>> m = new HashMap<String, List<Integer>>();
			while (rs.next()) {
				// The key joins list key and list id, so list key "sup-1-2" with list id 5 becomes
				// "sup-1-2-5"; ids keep their row order within a list.
				m.computeIfAbsent(rs.getString(1) + "-" + rs.getInt(2), k -> new ArrayList<Integer>()).add(rs.getInt(3));
			}
			Map<String, int[]> r = new HashMap<String, int[]>();
			m.forEach((k, v) -> r.put(k, v.stream().mapToInt(Integer::intValue).toArray()));
			return r;
		});
	}
}
