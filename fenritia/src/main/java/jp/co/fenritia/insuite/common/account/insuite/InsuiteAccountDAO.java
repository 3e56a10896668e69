/*
 * Loads accounts, relation lists and attributes from the groupware tables, using one database
 * session per query. When isAlice holds, it hands accounts and lists to AliceDAO instead. An
 * account load runs two queries, one for users and one for groups, each outer-joined to whichever
 * per-language tables exist. getList decodes a list key and builds the ids from membership, group
 * path and superior-column data, looking accounts up through the manager. The account itself is
 * removed from every list. Table names come from overridable methods, and isAlice holds only while
 * the base member table keeps its name.
 */
package jp.co.fenritia.insuite.common.account.insuite;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import jp.co.fenritia.hibiki.account.synchronize.Acct;
import jp.co.fenritia.hibiki.account.synchronize.InsuiteAcct;
import jp.co.fenritia.hibiki.account.synchronize.InsuiteAcctDAO;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.TableUtils;

import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.lang.StringUtils;

/**
 * Reads accounts, relations and attributes from the groupware account tables (data source
 * "isdb"). The table names come from the getTable_ methods, which the generation DAO suffixes.
 * For the current tables with alice enabled, accounts and relations come from the shadow tables.
 */
public class InsuiteAccountDAO {

	protected final InsuiteAccountManager accountManager;

	/**
	 * Kept for the life of this DAO, so its ready flag stays true once both tables are found.
	 */
	private final AliceDAO alice = new AliceDAO();

	public InsuiteAccountDAO(InsuiteAccountManager accountManager) {
		this.accountManager = accountManager;
	}

	protected String getTable_IS_MEMBER() {
		return "IS_MEMBER";
	}

	public String getTable_IS_MEMBER(Locale locale) {
		return "IS_MEMBER_" + lang(locale);
	}

	protected String getTable_IS_MEMBER_INFO() {
		return "IS_MEMBER_INFO";
	}

	protected String getTable_IS_MEMBER_INFO(Locale locale) {
		return "IS_MEMBER_INFO_" + lang(locale);
	}

	protected String getTable_IS_GROUP() {
		return "IS_GROUP";
	}

	public String getTable_IS_GROUP(Locale locale) {
		return "IS_GROUP_" + lang(locale);
	}

	protected String getTable_IS_GROUP_EXT() {
		return "IS_GROUP_EXT";
	}

	protected String getTable_IS_GROUP_EXT(Locale locale) {
		return "IS_GROUP_EXT_" + lang(locale);
	}

	public String getTable_IS_GROUP_MEMBER() {
		return "IS_GROUP_MEMBER";
	}

	protected String getTable_IS_GROUP_PATH() {
		return "IS_GROUP_PATH";
	}

	private static String lang(Locale locale) {
		return (locale != null ? locale.getLanguage() : "ja").toUpperCase();
	}

	/**
	 * The shadow tables mirror the current groupware tables only.
	 */
	boolean isAlice() {
		// A subclass that renames the member table never reads the shadow tables.
		return accountManager.isAliceEnabled() && "IS_MEMBER".equals(getTable_IS_MEMBER()) && alice.isReady();
	}

	AliceDAO getAlice() {
		return alice;
	}

	private <T> T query(String sql, ResultSetHandler<T> rsh, Object... params) throws SQLException {
		// Each query opens its own session on the account data source and closes it in finally,
		// also when the handler throws.
		DatabaseSession db = Application.getHibikiApplication().getDatabaseSession(InsuiteAccountManager.getDataSource());
		try {
			return new DatabaseSessionQueryRunner(db).query(sql, rsh, params);
		} finally {
			db.close();
		}
	}

	/**
	 * Takes the first column of each row as an integer, in row order.
	 */
	private static final ResultSetHandler<List<Integer>> INTS = rs -> {
		List<Integer> r = new ArrayList<Integer>();
		while (rs.next()) {
			r.add(rs.getInt(1));
		}
		return r;
	};

	public List<InsuiteAccount> loadAllAccounts() throws SQLException {
		return loadAccounts(0);
	}

	public InsuiteAccount loadAccount(int accountId) throws SQLException {
		List<InsuiteAccount> list = loadAccounts(accountId);
		// An id that matches no user or group gives null; user rows are added before group rows,
		// so a user row with the id would come first.
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * @param accountId 0 for all accounts
	 */
	private List<InsuiteAccount> loadAccounts(int accountId) throws SQLException {
		if (isAlice()) {
			return alice.loadAccounts(accountManager, accountId);
		}
		final InsuiteAcctDAO conv = new InsuiteAcctDAO();
		List<InsuiteAccount> result = new ArrayList<InsuiteAccount>();
		// Both queries share this array, since each has at most one placeholder.
		Object[] params = accountId > 0 ? new Object[] { accountId } : new Object[0];
		List<String> joined = new ArrayList<String>();
		// Only the language tables that exist are joined; joined records their aliases, so
		// localeColumns puts null in place of the others and the column count stays the same.
		String joins = localeJoins(joined, "mid", getTable_IS_MEMBER(Locale.JAPAN), getTable_IS_MEMBER(Locale.US),
				getTable_IS_MEMBER(Locale.CHINA));
		result.addAll(query(String.format("select ma.MID,ma.TYPE,ma.SORT_LEVEL,ma.USER_ID,ma.PASS,ma.NAME,ma.KANA,ma.ALPHA,ma.NOTE,"
				+ "ma.EMAIL,ma.PRIMARY_GID,ma.USER_LANG,ma.TIMEZONE,%s from %s ma%s%s", localeColumns(joined, true),
				getTable_IS_MEMBER(), joins, accountId > 0 ? " where ma.MID=?" : ""), rs -> {
			List<InsuiteAccount> r = new ArrayList<InsuiteAccount>();
			while (rs.next()) {
				r.add(toAccount(conv.createInsuiteAcctForUser(rs)));
			}
			return r;
		}, params));
		// Cleared so the group query's columns reflect only the group language tables.
		joined.clear();
		joins = localeJoins(joined, "gid", getTable_IS_GROUP(Locale.JAPAN), getTable_IS_GROUP(Locale.US), getTable_IS_GROUP(Locale.CHINA));
		result.addAll(query(String.format("select ma.GID,ma.PARENT,ma.TYPE,ma.PERMIT,ma.GRADE,ma.NAME,ma.KANA,ma.SORT_LEVEL,ma.ALPHA,"
				+ "ma.ORG_TYPE,%s from %s ma%s%s", localeColumns(joined, false), getTable_IS_GROUP(), joins,
				accountId > 0 ? " where ma.GID=?" : ""), rs -> {
			List<InsuiteAccount> r = new ArrayList<InsuiteAccount>();
			while (rs.next()) {
				r.add(toAccount(conv.createInsuiteAcctForGroup(rs)));
			}
			return r;
		}, params));
		return result;
	}

	/**
	 * Name (and note) columns of the language tables in the joins; null for a missing table.
	 */
	private static String localeColumns(List<String> joined, boolean withNote) {
		StringBuilder sb = new StringBuilder();
		for (String l : new String[] { "ja", "en", "zh" }) {
			boolean j = joined.contains(l);
			// For example, with only the en table joined and withNote true, the result is null as
			// NAME_JA, null as NOTE_JA, en.NAME as NAME_EN, en.NOTE as NOTE_EN, null as NAME_ZH,
			// null as NOTE_ZH.
			sb.append(sb.length() > 0 ? "," : "").append(j ? l + ".NAME" : "null").append(" as NAME_").append(l.toUpperCase());
			if (withNote) {
				sb.append(",").append(j ? l + ".NOTE" : "null").append(" as NOTE_").append(l.toUpperCase());
			}
		}
		return sb.toString();
	}

	/**
	 * Outer joins of the language tables (ja, en, zh) that exist; they are optional.
	 */
	private static String localeJoins(List<String> joined, String key, String... tables) throws SQLException {
		StringBuilder sb = new StringBuilder();
		// Aliases pair with tables by position, so callers pass at most three tables, in ja, en,
		// zh order.
		String[] aliases = { "ja", "en", "zh" };
		for (int i = 0; i < tables.length; i++) {
			if (TableUtils.tableExistsInDataSource(tables[i], InsuiteAccountManager.getDataSource())) {
				sb.append(String.format(" left outer join %s %s on ma.%s = %s.%s", tables[i], aliases[i], key, aliases[i], key));
				joined.add(aliases[i]);
			}
		}
		return sb.toString();
	}

	private InsuiteAccount toAccount(InsuiteAcct ia) {
		InsuiteAccount a = new InsuiteAccount(accountManager);
		a.id = ia.getAccountId();
		a.type = ia.getType();
		a.status = ia.getStatus();
		a.primary = ia.getPrimaryParentId();
		a.sortOrder = ia.getSortOrder();
		a.permitFlag = ia.getPermitFlag();
		a.loginId = ia.getLoginId();
		a.password = ia.getPassword();
		a.email = ia.getEmail();
		a.name = ia.getName();
		a.kana = ia.getKana();
		a.description = ia.getDescription();
		a.locale = ia.getLocale();
		a.timeZone = ia.getTimeZone();
		for (Locale l : new Locale[] { Locale.JAPAN, Locale.US, Locale.CHINA }) {
			// Only languages with a value are stored, keyed by language code such as "en".
			if (ia.getName(l) != null) {
				a.names.put(l.getLanguage(), ia.getName(l));
			}
			if (ia.getDescription(l) != null) {
				a.descriptions.put(l.getLanguage(), ia.getDescription(l));
			}
		}
		return a;
	}

	/**
	 * A relation list of the account; the list keys are those that the account synchronization
	 * writes into the shadow table SYN_HBK_ALICE.
	 */
	int[] getList(String listKey, InsuiteAccount acct) throws SQLException {
		if (isAlice()) {
			return alice.getList(listKey, acct.getId());
		}
		Set<Integer> r = new LinkedHashSet<Integer>();
		int id = acct.getId();
		// For "sup-0-1", k[1] of 0 asks for every level and k[2] other than 2 keeps disabled
		// groups; "sup-1-2" gives direct, enabled groups only.
		String[] k = listKey.split("-");
		switch (k[0]) {
		case "sup":
			r.addAll(superordinates(acct, "0".equals(k[1]), "2".equals(k[2])));
			break;
		case "sub":
			// "sub-0" walks down every level; any other depth gives direct members only.
			subordinates(id, "0".equals(k[1]), r);
			break;
		case "pmymb":
			r.addAll(primaryMembers(id));
			break;
		case "admin":
			if (acct.getType() == Acct.TYPE_USER) {
				// A user administers the groups where it has attribute 3 or 4, plus those where
				// any enabled group above it, at any level, is entered with attribute 6.
				r.addAll(groupsOf(id, "3", "4"));
				for (int g : superordinates(acct, true, true)) {
					r.addAll(groupsOf(g, "6"));
				}
			} else {
				r.addAll(groupsOf(id, "6"));
			}
			break;
		case "asnpj":
			r.addAll(projectsOf(id));
			break;
		case "myadm":
			r.addAll(query("SELECT MID FROM " + getTable_IS_GROUP_MEMBER() + " WHERE GID=? AND ATTR IN ('3','4','6')", INTS, id));
			break;
		default:
			// Any other key is taken as a superior kind such as princp or proxy_for.
			r.addAll(superiors(k[0], id));
		}
		// The account itself is removed even when a row points back to it; the LinkedHashSet keeps
		// first-seen order and drops duplicates.
		r.remove(id);
		return r.stream().mapToInt(Integer::intValue).toArray();
	}

	private List<Integer> groupsOf(int mid, String... attrs) throws SQLException {
		// One placeholder per attribute: with "3" and "4" this reads ATTR IN (?,?), and concat
		// gives [mid, "3", "4"].
		return query("SELECT GID FROM " + getTable_IS_GROUP_MEMBER() + " WHERE MID=? AND ATTR IN ("
				+ StringUtils.repeat("?", ",", attrs.length) + ")", INTS, concat(mid, attrs));
	}

	private static Object[] concat(int id, String[] attrs) {
		Object[] p = new Object[attrs.length + 1];
		p[0] = id;
		System.arraycopy(attrs, 0, p, 1, attrs.length);
		return p;
	}

	/** Projects to which the group is attached as a member. */
	private List<Integer> projectsOf(int gid) throws SQLException {
		return query("SELECT GID FROM " + getTable_IS_GROUP_MEMBER() + " WHERE MID=? AND TYPE=2 AND ATTR='5'", INTS, gid);
	}

	/** All groups above the group (the path table holds every ancestor). */
	private List<Integer> ancestorsOf(int gid) throws SQLException {
		return query("SELECT GID FROM " + getTable_IS_GROUP_PATH() + " WHERE REAL_GID=? AND ATTR='U'", INTS, gid);
	}

	private List<Integer> primaryMembers(int gid) throws SQLException {
		List<Integer> r = new ArrayList<Integer>();
		// Scans every loaded account for this primary group, so the cost grows with the number of
		// accounts.
		for (InsuiteAccount a : accountManager.getAllAccounts()) {
			if (a.getPrimaryAssignedAccount() == gid) {
				r.add(a.getId());
			}
		}
		return r;
	}

	private boolean enabled(int id) throws SQLException {
		InsuiteAccount a = (InsuiteAccount) accountManager.getAccountInstance(id);
		// An id that resolves to no account counts as not enabled.
		return a != null && a.getStatus() != Acct.STATUS_DISABLED;
	}

	/**
	 * Groups a user belongs to (with their projects), or groups above a group; with all, also
	 * every group above those.
	 */
	private Set<Integer> superordinates(InsuiteAccount acct, boolean all, boolean enabledOnly) throws SQLException {
		Set<Integer> r = new LinkedHashSet<Integer>();
		if (acct.getType() == Acct.TYPE_USER) {
			for (int g : groupsOf(acct.getId(), "1", "2")) {
				InsuiteAccount group = (InsuiteAccount) accountManager.getAccountInstance(g);
				// Only types in the group-to-grade range count; the group is always added, but
				// with enabledOnly its projects are added only when the group is enabled.
				if (group != null && group.getType() >= Acct.TYPE_GROUP && group.getType() <= Acct.TYPE_GRADE) {
					r.add(g);
					if (!enabledOnly || enabled(g)) {
						r.addAll(projectsOf(g));
					}
				}
			}
		} else if (acct.getType() >= Acct.TYPE_GROUP && acct.getType() <= Acct.TYPE_GRADE) {
			for (int g : ancestorsOf(acct.getId())) {
				if (!enabledOnly || enabled(g)) {
					r.add(g);
				}
			}
			// A project also lists its primary parent, whether or not that parent is enabled.
			if (acct.getType() == Acct.TYPE_PROJECT) {
				r.add(acct.getPrimaryAssignedAccount());
			}
		}
		if (all) {
			// Loops over a copy because r grows inside the loop; ancestors found here are not
			// expanded again, since the path table already lists every ancestor.
			for (int g : new ArrayList<Integer>(r)) {
				for (int p : ancestorsOf(g)) {
					if (!enabledOnly || enabled(p)) {
						r.add(p);
					}
				}
			}
			// Projects are added for every group collected so far, without the enabled check.
			for (int g : new ArrayList<Integer>(r)) {
				r.addAll(projectsOf(g));
			}
		}
		return r;
	}

	private void subordinates(int gid, boolean all, Set<Integer> r) throws SQLException {
		Set<Integer> direct = new LinkedHashSet<Integer>(primaryMembers(gid));
		direct.addAll(query("SELECT MID FROM " + getTable_IS_GROUP_MEMBER() + " WHERE GID=? AND ATTR IN ('1','2','5')", INTS, gid));
		for (int id : direct) {
			InsuiteAccount a = (InsuiteAccount) accountManager.getAccountInstance(id);
			// r.add returns false for an id already collected, which stops repeat visits and ends
			// cycles; only accounts of exactly the plain group type are descended into.
			if (a != null && r.add(id) && all && a.getType() == Acct.TYPE_GROUP) {
				subordinates(id, true, r);
			}
		}
	}

	/**
	 * Superiors written in the superior column of IS_GROUP_EXT as "principals;proxies" (ids
	 * separated by commas).
	 *
	 * @param kind princp, proxy (superiors of the group) or princp_for, proxy_for (groups of the
	 *            superior)
	 */
	private List<Integer> superiors(String kind, final int id) throws SQLException {
		String column = Application.getHibikiApplication().getSystemDefault().defaultString("system.account.superior-column-name",
				"TEXTAREA09");
		// princp and princp_for read the part before the semicolon; the other kinds read the part
		// after it.
		final int pos = kind.startsWith("princp") ? 0 : 1;
		final boolean forGroups = kind.endsWith("_for");
		// The _for kinds scan every row and keep the GIDs whose list names the id; the others read
		// only the row of the id.
		String sql = String.format("select GID, %s from %s", column, getTable_IS_GROUP_EXT()) + (forGroups ? "" : " where GID=?");
		return query(sql, rs -> {
			List<Integer> r = new ArrayList<Integer>();
			while (rs.next()) {
				// For example "12,15;20" gives principals 12 and 15 and proxy 20; ";20" gives no
				// principals, and a null value gives nothing.
				String[] parts = StringUtils.splitPreserveAllTokens(StringUtils.defaultString(rs.getString(2)), ';');
				String part = parts.length > pos ? parts[pos] : "";
				for (String s : StringUtils.split(part, ',')) {
					s = s.trim();
					// Empty and non-digit tokens are skipped; the empty check is needed because
					// isNumeric accepts an empty string.
					if (!StringUtils.isNumeric(s) || s.isEmpty()) {
						continue;
					}
					if (!forGroups) {
						r.add(Integer.parseInt(s));
					} else if (Integer.parseInt(s) == id) {
						r.add(rs.getInt(1));
					}
				}
			}
			return r;
		}, forGroups ? new Object[0] : new Object[] { id });
	}

	/**
	 * Attributes of a user (IS_MEMBER_INFO: the columns by lower-case name, "info" and "prof" as
	 * arrays of INFO1..10 and PROF1..10) or of a group (IS_GROUP_EXT: "text", "opt", "check",
	 * "textarea" as arrays of the numbered columns).
	 */
	public Map<String, Object> loadAttributes(InsuiteAccount account) throws SQLException {
		boolean user = account.getType() == Acct.TYPE_USER;
		String sql = "select * from " + (user ? getTable_IS_MEMBER_INFO() + " where MID=?" : getTable_IS_GROUP_EXT() + " where GID=?");
		return query(sql, rs -> {
			Map<String, Object> m = new HashMap<String, Object>();
			// Only the first row is read; when there is no row, the map is empty.
			if (rs.next()) {
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					m.put(rs.getMetaData().getColumnLabel(i).toLowerCase(), rs.getString(i));
				}
				// Users get info1..info10 and prof1..prof10; groups get text00..text19,
				// opt00..opt09, check00..check09 and textarea00..textarea09; any column the table
				// lacks leaves a null entry.
				for (String[] arr : user ? new String[][] { { "info", "1", "10" }, { "prof", "1", "10" } }
						: new String[][] { { "text", "0", "20" }, { "opt", "0", "10" }, { "check", "0", "10" }, { "textarea", "0", "10" } }) {
					int first = Integer.parseInt(arr[1]);
					String[] values = new String[Integer.parseInt(arr[2])];
					for (int i = 0; i < values.length; i++) {
						values[i] = (String) m.get(columnName(arr[0], i + first));
					}
					m.put(arr[0], values);
				}
			}
			return m;
		}, account.getId());
	}

	/** INFO1, PROF10 for users; TEXT00, TEXTAREA09 for groups. */
	private static String columnName(String kind, int index) {
		// Only group kinds are padded to two digits: ("text", 5) gives text05, while ("info", 5)
		// gives info5.
		return kind.equalsIgnoreCase("info") || kind.equalsIgnoreCase("prof") ? kind.toLowerCase() + index
				: String.format("%s%02d", kind.toLowerCase(), index);
	}

	/**
	 * @param kind INFO, PROF (IS_MEMBER_INFO) or TEXT, OPT, CHECK, TEXTAREA (IS_GROUP_EXT)
	 * @return per account id the values of the columns of the indices, in the order given
	 */
	public Map<Integer, String[]> loadExtAttributes(String kind, Collection<Integer> ids, Locale locale, final int[] indices)
			throws SQLException {
		boolean user = "INFO".equals(kind) || "PROF".equals(kind);
		String table = user ? getTable_IS_MEMBER_INFO(locale) : getTable_IS_GROUP_EXT(locale);
		// Falls back to the base table when the language table does not exist.
		if (!TableUtils.tableExistsInDataSource(table, InsuiteAccountManager.getDataSource())) {
			table = user ? getTable_IS_MEMBER_INFO() : getTable_IS_GROUP_EXT();
		}
		List<String> columns = new ArrayList<String>();
		for (int i : indices) {
			columns.add(columnName(kind, i).toUpperCase());
		}
		final Map<Integer, String[]> result = new HashMap<Integer, String[]>();
		List<Integer> idList = new ArrayList<Integer>(ids);
		// Ids go in chunks of at most 500 placeholders; 1200 ids make three queries of 500, 500
		// and 200.
		for (int from = 0; from < idList.size(); from += 500) {
			List<Integer> part = idList.subList(from, Math.min(from + 500, idList.size()));
			String sql = String.format("select %s, %s from %s where %s in (%s)", user ? "MID" : "GID", StringUtils.join(columns, ','),
					table, user ? "MID" : "GID", StringUtils.repeat("?", ",", part.size()));
			query(sql, (ResultSet rs) -> {
				while (rs.next()) {
					String[] values = new String[indices.length];
					for (int i = 0; i < values.length; i++) {
						// Column 1 holds the id, so value i is read from column i + 2.
						values[i] = rs.getString(i + 2);
					}
					// Ids without a row are absent from the result.
					result.put(rs.getInt(1), values);
				}
				return null;
			}, part.toArray());
		}
		return result;
	}
}
