/*
 * Builds several relationship lists for every account and writes them as (LIST_KEY, LIST_ID,
 * ACCOUNT_ID) rows into the table that AccountTables names as the shadow of the SYN_HBK_ALICE
 * synonym. The lists are superordinates, subordinates, administrable accounts, administrators,
 * assigned projects, primary members, principals and proxies. sync drives everything: it indexes
 * the given accounts by ID, then loads group paths, group memberships and principal/proxy settings
 * from the INSUITE tables into the map fields. loadAccountMap then runs each list builder over all
 * accounts and stores non-empty results in the shared string-keyed cache. Every cache key ends in
 * "-<id>", which sync splits into LIST_KEY and LIST_ID before batch-inserting. The builders read
 * accountMap and the relation maps and reuse one another's cached results, so they need sync to
 * have filled those fields first.
 */
package jp.co.fenritia.hibiki.account.synchronize;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.primitives.Ints;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.lock.ReadWriteLock;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.TableDefinition;
import jp.co.fenritia.insuite.system.rdb.TableUtils;

import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AliceDAO {
	private static final Log log = LogFactory.getLog(AliceDAO.class);

	private static final String SYNONYM_ALICE_NAME = "SYN_HBK_ALICE";

	/**
	 * Keyed by REAL_GID, holding every GID paired with it in IS_GROUP_PATH rows whose ATTR is 'U';
	 * the builders read these values as a group's parent groups.
	 */
	private final ListMultimap<Integer, Integer> groupParentMap = ArrayListMultimap.create();

	/**
	 * Keyed by group ID (GID); each list holds the membership rows of that group, as the same
	 * GroupMember objects that appear in userGroupMap.
	 */
	private final Map<Integer, List<GroupMember>> groupUserMap = Maps.newHashMap();

	/**
	 * Keyed by member ID (MID); each list holds the rows in which that account is a member of some
	 * group.
	 */
	private final Map<Integer, List<GroupMember>> userGroupMap = Maps.newHashMap();

	/**
	 * Keyed by an account's primary value, holding the IDs of every synced account whose primary
	 * is that value; filled in sync and read by getPrimaryMemberAccountList.
	 */
	private final ListMultimap<Integer, Integer> parentGroupMap = ArrayListMultimap.create();

	/**
	 * Group ID to its principal account IDs, parsed from the superior column of IS_GROUP_EXT;
	 * principalGroupMap holds the same pairs reversed.
	 */
	private final ListMultimap<Integer, Integer> groupPrincipalMap = ArrayListMultimap.create();

	/**
	 * Group ID to its proxy account IDs; proxyGroupMap holds the same pairs reversed.
	 */
	private final ListMultimap<Integer, Integer> groupProxyMap = ArrayListMultimap.create();

	private final ListMultimap<Integer, Integer> principalGroupMap = ArrayListMultimap.create();

	private final ListMultimap<Integer, Integer> proxyGroupMap = ArrayListMultimap.create();

	/**
	 * Accounts of the current sync, indexed by account ID; null until sync runs, and every
	 * predicate and list builder here reads it.
	 */
	private Map<Integer, TinyAcct> accountMap;

	/**
	 * One IS_GROUP_MEMBER row: group, member, member type and relation code. A non-numeric ATTR is
	 * stored as 0, a code that no predicate here accepts.
	 */
	private static class GroupMember {
		// グループID
		int gid;

		// メンバID
		int mid;

		// メンバのタイプ
		int type;

		// グループと参加者の関係
		int attr;
	}
	
	public static class GroupPath {
		// グループID
		int gid;
		int realGid;
		int attr;
	}
	
	/**
	 * グループと参加者の関係(Relation)が「所属(Membership)」
	 */
	private final Predicate<GroupMember> belongRelation = new Predicate<GroupMember>() {

		@Override
		public boolean apply(GroupMember input) {
			// Membership codes 1 and 2 count only when the group itself is in accountMap with type
			// 2, 3 or 4; an unknown group ID gives false.
			if (input.attr == 1 || input.attr == 2) {
				TinyAcct group = accountMap.get(input.gid);
				if (group != null) {
					int type = group.getType();
					if (type == 2 || type == 3 || type == 4) {
						return true;
					}
				}
			}
			return false;
		}
	};
	
	/**
	 * Relation codes 3, 4 and 6 all count as ownership; getMyAdministratorsForGroup uses this to
	 * collect a group's administrators.
	 */
	private final Predicate<GroupMember> ownerRelation = new Predicate<GroupMember>() {

		@Override
		public boolean apply(GroupMember input) {
			return input.attr == 3 || input.attr == 4 || input.attr == 6;
		}
	};

	/**
	 * Same as ownerRelation without code 6, and also false for a null row; used for the groups a
	 * user administers directly.
	 */
	private final Predicate<GroupMember> ownerOfGroupRelation = new Predicate<GroupMember>() {

		@Override
		public boolean apply(GroupMember input) {
			return input != null && (input.attr == 3 || input.attr == 4);
		}
	};
	
	/**
	 * Code 6 alone; getAdministratableAccountListForGroup uses it to find what a group
	 * administers.
	 */
	private final Predicate<GroupMember> ownerOfProjectRelation = new Predicate<GroupMember>() {

		@Override
		public boolean apply(GroupMember input) {
			return input.attr == 6;
		}
	};
	
	/**
	 * Rows whose member type is 2 and relation code is 5; the row's gid is then read as a project
	 * assigned to that member.
	 */
	private final Predicate<GroupMember> projectAsParentRelation = new Predicate<GroupMember>() {

		@Override
		public boolean apply(GroupMember input) {
			return input.type == 2 && input.attr == 5;
		}
	};
	
	/**
	 * True only for IDs present in accountMap whose status is not STATUS_DISABLED, so IDs outside
	 * the synced accounts are dropped.
	 */
	Predicate<Integer> enabledAccountCondition = new Predicate<Integer>() {

		@Override
		public boolean apply(Integer input) {
			TinyAcct a = accountMap.get(input);
			return a != null && a.getStatus() != Acct.STATUS_DISABLED;
		}
	};

	/**
	 * Looks the ID up through getAccountInstance, so an ID absent from accountMap fails both this
	 * and nonUserAccountCondition.
	 */
	Predicate<Integer> userAccountCondition = new Predicate<Integer>() {

		@Override
		public boolean apply(Integer input) {
			TinyAcct a = AliceDAO.this.getAccountInstance(input);
			return a != null && a.getType() == Acct.TYPE_USER;
		}
	};

	Predicate<Integer> nonUserAccountCondition = new Predicate<Integer>() {

		@Override
		public boolean apply(Integer input) {
			TinyAcct a = AliceDAO.this.getAccountInstance(input);
			return a != null && a.getType() != Acct.TYPE_USER;
		}
	};
	
	/**
	 * Maps a row to its group side; over userGroupMap lists this yields the groups an account is
	 * related to.
	 */
	private final Function<GroupMember, Integer> gidToIntConvertor = new Function<GroupMember, Integer>() {

		@Override
		public Integer apply(GroupMember input) {
			return input.gid;
		}
	};

	/**
	 * Maps a row to its member side; over groupUserMap lists this yields a group's members.
	 */
	private final Function<GroupMember, Integer> midToIntConvertor = new Function<GroupMember, Integer>() {

		@Override
		public Integer apply(GroupMember input) {
			return input.mid;
		}
	};

	/**
	 * Both tables behind the synonym are checked against the one definition from
	 * getTableDefinition, so each holds the columns and keys that sync inserts into.
	 */
	public void checkSchema() throws SQLException, InterruptedException {
		String[] tables = AccountTables.getSynonymUnderTableNames(SYNONYM_ALICE_NAME);
		TableDefinition table1 = getTableDefinition(tables[0]);
		TableUtils.requireTable(table1);
		TableDefinition table2 = getTableDefinition(tables[1]);
		TableUtils.requireTable(table2);
	}
	
	public void createOrReplaceSynonym() throws SQLException {
		AccountTables.createOrReplaceSynonym(SYNONYM_ALICE_NAME);
	}
	
	/**
	 * The relation maps must be filled before loadAccountMap, because its builders read them. The
	 * map and cache fields belong to the instance and are added to, not replaced, by each call.
	 */
	public void sync(ReadWriteLock lock, Collection<TinyAcct> accts) throws SQLException, InterruptedException {
		final long t1 = System.currentTimeMillis();
		// Maps.uniqueIndex throws IllegalArgumentException if two accounts share an ID, so accts
		// must hold each ID once; the resulting map is immutable.
		this.accountMap = Maps.uniqueIndex(accts, new Function<TinyAcct, Integer>() {

			@Override
			public Integer apply(TinyAcct input) {
				return input.getAccountId();
			}
		});
		this.loadInsuiteGroupPathTable(groupParentMap);
		// Reverses each account's primary link so getPrimaryMemberAccountList can find the
		// accounts whose primary is a given group.
		for (TinyAcct g: accountMap.values()) {
			parentGroupMap.put(g.getPrimary(), g.getAccountId());
		}
		this.loadInsuiteGroupMemberTable(this.userGroupMap, this.groupUserMap);
		this.loadInsuitePrincipalProxy(accountMap, this.groupPrincipalMap, this.groupProxyMap, this.principalGroupMap, this.proxyGroupMap);
		// Runs every list builder; the returned map is the shared cache itself, holding only
		// non-empty lists.
		Map<String, int[]> map = loadAccountMap(accts);
		DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
		String tableName = null;
		try {
			DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
			// Only the table named here is truncated and refilled; lock.update below runs after
			// every row has been written.
			tableName = AccountTables.getSynonymShadow(q, SYNONYM_ALICE_NAME);
			q.updateAtomically("truncate table " + tableName, new Object[0]);
			StringBuilder insertSql = new StringBuilder("insert");
			// A hint from the other AliceDAO class, when present, goes directly after the insert
			// keyword; null leaves a plain insert.
			String hint = jp.co.fenritia.insuite.common.account.insuite.AliceDAO.getOracleSqlHint(getClass().getSimpleName(), "sync", null);
			if (hint != null) {
				insertSql.append(hint);
			}
			insertSql.append(String.format(" into %s (LIST_KEY, LIST_ID, ACCOUNT_ID) values (?,?,?)", tableName));

			List<Object[]> params = Lists.newArrayList();
			int batchSize = AccountTables.getBatchSize();
			for (Map.Entry<String, int[]> entry: map.entrySet()) {
				int[] accountIds = entry.getValue();
				if (accountIds == null || accountIds.length == 0) {
					continue;
				}
				String cacheKey = entry.getKey();
				// Each key ends with "-<id>", so splitting at the last dash turns
				// "sup-0-2-2000005" into LIST_KEY "sup-0-2" and LIST_ID 2000005.
				String listKey = StringUtils.substringBeforeLast(cacheKey, "-");
				int listId = Integer.valueOf(StringUtils.substringAfterLast(cacheKey, "-"));
				for (int accountId: accountIds) {
					params.add(new Object[] { listKey, listId, accountId });
					// Rows go out in groups of batchSize: with 500 and 1,200 rows, two full
					// batches are sent here and the remaining 200 after the loop.
					if (params.size() == batchSize) {
						q.smallBatch(0, insertSql.toString(), params);
						params.clear();
					}
				}
			}
			if (params.size() > 0) {
				q.smallBatch(0, insertSql.toString(), params);
			}
			// Reached only if the truncate and all inserts succeed; an exception skips it, and the
			// finally block still closes the session.
			lock.update();
		} finally {
			db.close();
		}
		final long t2 = System.currentTimeMillis();
		log.info(String.format("## synchronize %s took %d ms", tableName, t2 - t1));
	}

	/**
	 * global内で有効なINSUITE管理のグループパスを取得する
	 * 
	 * @param parentsMap グループIDから上位グループIDへの取得先マップ
	 */
	private void loadInsuiteGroupPathTable(final ListMultimap<Integer, Integer> parentsMap) throws SQLException {
		// Each row maps REAL_GID to GID; a REAL_GID found in several rows collects several GIDs,
		// in result-set order.
		final long t1 = System.currentTimeMillis();
		String sql = "SELECT REAL_GID, GID FROM " + getTable_IS_GROUP_PATH() + " WHERE ATTR='U'";
		AccountTables.executeInsuiteAccountQuery(sql, new ResultSetHandler<Void>() {
			@Override
			public Void handle(ResultSet rset) throws SQLException {
				while (rset.next()) {
					int lo = rset.getInt("REAL_GID");
					int hi = rset.getInt("GID");
					parentsMap.put(lo, hi);
				}
				return null;
			}
		});
		AccountTables.infoLog("#loadInsuiteGroupPathTable()", t1);
	}

	/**
	 * INSUITE管理のユーザ・グループリレーションを読み込むハンドラ
	 */
	static class InsuiteGroupMemberRelationsHandler implements ResultSetHandler<Void> {
		private final Map<Integer, List<GroupMember>> gmMap;
		private final Map<Integer, List<GroupMember>> mgMap;
		/**
		 * The member-keyed map comes first and the group-keyed map second;
		 * loadInsuiteGroupMemberTable passes userGroupMap and groupUserMap in that order.
		 */
		InsuiteGroupMemberRelationsHandler(Map<Integer, List<GroupMember>> mgMap, Map<Integer, List<GroupMember>> gmMap) {
			this.mgMap = mgMap;
			this.gmMap = gmMap;
		}

		@Override
		public Void handle(ResultSet rset) throws SQLException {
			// Each row becomes one GroupMember added to both maps, so both views share the same
			// objects; a missing list is created and put back.
			while (rset.next()) {
				GroupMember rel = new GroupMember();
				rel.gid = rset.getInt("GID");
				rel.mid = rset.getInt("MID");
				rel.type = rset.getInt("TYPE");
				try {
					rel.attr = Integer.parseInt(rset.getString("ATTR"));
				} catch (Exception e) {
					rel.attr = 0;
				}

				List<GroupMember> mlist = this.gmMap.get(rel.gid);
				if (mlist == null) {
					mlist = new ArrayList<GroupMember>();
				}
				mlist.add(rel);
				this.gmMap.put(rel.gid, mlist);

				List<GroupMember> glist = mgMap.get(rel.mid);
				if (glist == null) {
					glist = new ArrayList<GroupMember>();
				}
				glist.add(rel);
				this.mgMap.put(rel.mid, glist);
			}
			return null;
		}
	}

	/**
	 * Parses each group's superior column into principal and proxy account IDs and records every
	 * accepted pair in both directions.
	 */
	static class SuperiorExtractorHandler implements ResultSetHandler<Void> {
		private final ListMultimap<Integer, Integer> groupPrincipalMap;
		private final ListMultimap<Integer, Integer> groupProxyMap;
		private final ListMultimap<Integer, Integer> principalGroupMap;
		private final ListMultimap<Integer, Integer> proxyGroupMap;
		private final Map<Integer, TinyAcct> accountMap;
		
		public SuperiorExtractorHandler(Map<Integer, TinyAcct> accountMap, ListMultimap<Integer, Integer> groupPrincipalMap, ListMultimap<Integer, Integer> groupProxyMap,
				ListMultimap<Integer, Integer> principalGroupMap, ListMultimap<Integer, Integer> proxyGroupMap) {
			this.accountMap = accountMap;
			this.groupPrincipalMap = groupPrincipalMap;
			this.groupProxyMap = groupProxyMap;
			this.principalGroupMap = principalGroupMap;
			this.proxyGroupMap = proxyGroupMap;
		}
		
		@Override public Void handle(ResultSet rs) throws SQLException {
			while (rs.next()) {
				int gid = rs.getInt(1);
				String ppStr = StringUtils.trimToNull(rs.getString(2));
				// Null, blank or whitespace-only values are skipped, since trimToNull turns them
				// into null.
				if (StringUtils.isEmpty(ppStr)) {
					continue;
				}
				// 「上長;代理」の形式で、上長が空でも位置を保つ
				String[] principalsAndProxys = StringUtils.splitPreserveAllTokens(ppStr, ';');

				// 上長
				if (StringUtils.isNotEmpty(principalsAndProxys[0])) {
					// For "10,11;12" the split gives ["10,11", "12"], so 10 and 11 become
					// principals; for ";12" the first token is empty and only the proxy is read.
					// split drops empty items, so "10,,11" yields two IDs.
					String[] principals = StringUtils.split(principalsAndProxys[0], ',');
					for (String p : principals) {
						// IDs that getAccountId rejects are logged and skipped; the remaining IDs
						// of the same row are still processed.
						Integer principal = getAccountId(p);
						if (principal == null) {
							log.warn("Principal [" + p + "] of organization[" + gid + "] which setted in INSUITE is invaild!");
						} else {
							principalGroupMap.put(principal, gid);
							groupPrincipalMap.put(gid, principal);
						}
					}
				}

				// 代理
				if (principalsAndProxys.length == 2 && StringUtils.isNotEmpty(principalsAndProxys[1])) {
					// Proxies are read only when exactly two parts exist, so "10" and "10;12;13"
					// both yield no proxies.
					String[] proxys = StringUtils.split(principalsAndProxys[1], ',');
					for (String p : proxys) {
						Integer proxy = getAccountId(p);
						if (proxy == null) {
							log.warn("Proxy [" + p + "] of organization[" + gid + "] which setted in INSUITE is invaild!");
						} else {
							proxyGroupMap.put(proxy, gid);
							groupProxyMap.put(gid, proxy);
						}
					}
				}
			}
			return null;
		}
		
		/**
		 * Returns an ID only for a digit-only string that parses as an int and names an account in
		 * accountMap of type 1, 2, 3, 4 or 9. Any other input returns null, including digit
		 * strings too long for an int, which fail in parseInt.
		 */
		private Integer getAccountId(String str) {
			if (StringUtils.isNumeric(str)) {

				int accountId;
				try {
					accountId = Integer.parseInt(str);
				}
				catch (NumberFormatException e) {
					return null;
				}
				TinyAcct acct = accountMap.get(accountId);
				if (acct == null) {
					return null;
				}
				int t = acct.getType();
				if (t == 1 || t == 2 || t == 3 || t == 4 || t == 9) {
					return accountId;
				}
			}

			return null;
		}
	}
	

	/**
	 * global内で有効なINSUITE管理のユーザ・グループリレーションを取得する
	 * 
	 * @param userGroupMap 取得先map
	 * @param groupUserMap 取得先map
	 */
	private void loadInsuiteGroupMemberTable(final Map<Integer, List<GroupMember>> userGroupMap, final Map<Integer, List<GroupMember>> groupUserMap) throws SQLException {
		// DISTINCT removes rows identical in all four columns before the handler sees them.
		final long t1 = System.currentTimeMillis();
		String sql = "SELECT DISTINCT GID, MID, TYPE, ATTR FROM " + getTable_IS_GROUP_MEMBER();
		InsuiteGroupMemberRelationsHandler rsh = new InsuiteGroupMemberRelationsHandler(userGroupMap, groupUserMap);
		AccountTables.executeInsuiteAccountQuery(sql, rsh);
		AccountTables.infoLog("#loadInsuiteGroupMemberTable()", t1);
	}

	private String getTable_IS_GROUP_PATH() {
		return "IS_GROUP_PATH";
	}

	private String getTable_IS_GROUP_MEMBER() {
		return "IS_GROUP_MEMBER";
	}

	private String getTable_IS_GROUP_EXT() {
		return "IS_GROUP_EXT";
	}
	
	/**
	 * Every column is non-null and all three columns form the primary key, so a repeated row is
	 * rejected. LIST_KEY's 10 characters fit the longest prefix, "princp_for". Index names replace
	 * the first "TBL_" with "IDX_" after upper-casing, so "tbl_x" gives IDX_X_1 and IDX_X_2.
	 */
	public TableDefinition getTableDefinition(String tableName) {
		TableDefinition tbl = new TableDefinition(tableName);
		tbl.addColumn("LIST_KEY", "VARCHAR2(10)", false);
		tbl.addColumn("LIST_ID", "NUMBER(10)", false);
		tbl.addColumn("ACCOUNT_ID", "NUMBER(10)", false);
		tbl.setPrimaryKey(new String[] { "LIST_KEY", "LIST_ID", "ACCOUNT_ID" });
		tbl.setOrganizationIndex(true);
		String idxName = tableName.toUpperCase().replaceFirst("TBL_", "IDX_");
		tbl.addIndex(new String[] { "LIST_ID", "ACCOUNT_ID" }, idxName + "_1");
		tbl.addIndex(new String[] { "ACCOUNT_ID", "LIST_ID" }, idxName + "_2");
		return tbl;
	}
	
	/**
	 * Returns null for IDs outside the synced accounts, and needs sync to have set accountMap.
	 */
	public TinyAcct getAccountInstance(int accountId) {
		return accountMap.get(accountId);
	}

	/**
	 * Later phases rely on this fixed order: superordinate lists are built first, so
	 * getAdministratableUserAccountList finds sup-0-2 already cached. The per-account getters fill
	 * cache as a side effect, and their return values are ignored. The last four phases copy the
	 * principal and proxy multimaps into cache.
	 */
	private Map<String, int[]> loadAccountMap(Collection<TinyAcct> accts) {
		long start = System.currentTimeMillis();
		for (TinyAcct acct: accts) {
			getSuperordinateAccountList(acct, 1, 1);
			getSuperordinateAccountList(acct, 1, 2);
		}
		long end = System.currentTimeMillis();
		log.info(String.format("loaded sup-1-[1|2]-* to memory took %d ms.", end - start));

		start = System.currentTimeMillis();
		for (TinyAcct acct: accts) {
			getSuperordinateAccountList(acct, 0, 1);
			getSuperordinateAccountList(acct, 0, 2);
		}
		end = System.currentTimeMillis();
		log.info(String.format("loaded sup-0-[1|2]-* to memory took %d ms.", end - start));

		start = System.currentTimeMillis();
		for (TinyAcct acct: accts) {
			getAdministratableAccountList(acct);
		}
		end = System.currentTimeMillis();
		log.info(String.format("loaded admim-* to memory took %d ms.", end - start));

		start = System.currentTimeMillis();
		for (TinyAcct acct: accts) {
			getAssignedProjectAccountListForGroup(acct.getAccountId());
		}
		end = System.currentTimeMillis();
		log.info(String.format("loaded asnpj-* to memory took %d ms.", end - start));

		start = System.currentTimeMillis();
		for (TinyAcct acct: accts) {
			getMyAdministratorsForGroup(acct.getAccountId());
		}
		end = System.currentTimeMillis();
		log.info(String.format("loaded myadm-* to memory took %d ms.", end - start));

		start = System.currentTimeMillis();
		for (TinyAcct acct: accts) {
			getSubordinateAccountList(acct, 1);
		}
		end = System.currentTimeMillis();
		log.info(String.format("loaded sub-1-* to memory took %d ms.", end - start));

		start = System.currentTimeMillis();
		for (TinyAcct acct: accts) {
			getSubordinateAccountList(acct, 0);
		}
		end = System.currentTimeMillis();
		log.info(String.format("loaded sub-0-* to memory took %d ms.", end - start));

		start = System.currentTimeMillis();
		for (TinyAcct acct: accts) {
			getPrimaryMemberAccountList(acct);
		}
		end = System.currentTimeMillis();
		log.info(String.format("loaded pmymb-* to memory took %d ms.", end - start));

		start = System.currentTimeMillis();
		// The key of groupPrincipalMap is a group ID, so princp-<gid> lists that group's
		// principals, while princp_for-<id> below lists the groups one principal serves.
		for (Integer accountId: this.groupPrincipalMap.keySet()) {
			List<Integer> result = this.groupPrincipalMap.get(accountId);
			if (result != null && !result.isEmpty()) {
				cache.put(makeSuperiorCacheKey(Account.SuperiorType.PRINCIPAL, false, accountId), Ints.toArray(result));
			}
		}
		end = System.currentTimeMillis();
		log.info(String.format("loaded princp-* to memory took %d ms.", end - start));

		start = System.currentTimeMillis();
		for (Integer accountId: this.groupProxyMap.keySet()) {
			List<Integer> result = this.groupProxyMap.get(accountId);
			if (result != null && !result.isEmpty()) {
				cache.put(makeSuperiorCacheKey(Account.SuperiorType.PROXY, false, accountId), Ints.toArray(result));
			}
		}
		end = System.currentTimeMillis();
		log.info(String.format("loaded proxy-* to memory took %d ms.", end - start));

		start = System.currentTimeMillis();
		for (Integer accountId: this.principalGroupMap.keySet()) {
			List<Integer> result = this.principalGroupMap.get(accountId);
			if (result != null && !result.isEmpty()) {
				cache.put(makeSuperiorCacheKey(Account.SuperiorType.PRINCIPAL, true, accountId), Ints.toArray(result));
			}
		}
		end = System.currentTimeMillis();
		log.info(String.format("loaded princp_for-* to memory took %d ms.", end - start));

		start = System.currentTimeMillis();
		for (Integer accountId: this.proxyGroupMap.keySet()) {
			List<Integer> result = this.proxyGroupMap.get(accountId);
			if (result != null && !result.isEmpty()) {
				cache.put(makeSuperiorCacheKey(Account.SuperiorType.PROXY, true, accountId), Ints.toArray(result));
			}
		}
		end = System.currentTimeMillis();
		log.info(String.format("loaded proxy_for-* to memory took %d ms.", end - start));
		
		return this.cache;
	}

	/**
	 * Shared result store keyed by list name plus account ID. Only non-empty lists are put, so an
	 * empty result is recomputed on every call and produces no rows.
	 */
	private final Map<String, int[]> cache = Maps.newHashMap();

	private String makeSupordinateCacheKey(TinyAcct acct, int depth, int condition) {
		return String.format("sup-%d-%d-%d", depth, condition, acct.getAccountId());
	}

	private String makeAdministratableCacheKey(TinyAcct acct) {
		return String.format("admin-%d", acct.getAccountId());
	}

	private String makeSubordinateCacheKey(TinyAcct acct, int depth) {
		return String.format("sub-%d-%d", depth, acct.getAccountId());
	}

	private String makeAssignedProjectCacheKey(Integer accountId) {
		return String.format("asnpj-%d", accountId);
	}

	private String makeMyAdministratorsCacheKey(Integer accountId) {
		return String.format("myadm-%d", accountId);
	}

	private String makePrimaryMemberCacheKey(TinyAcct acct) {
		return String.format("pmymb-%d", acct.getAccountId());
	}

	/**
	 * Chooses one of four prefixes, with _for selecting the reverse direction; PROXY, true and 42
	 * give "proxy_for-42".
	 */
	private String makeSuperiorCacheKey(Account.SuperiorType type, boolean _for, int accountId) {
		String listKey;
		if (type == Account.SuperiorType.PRINCIPAL) {
			listKey = _for ? "princp_for": "princp";
		} else {
			listKey = _for? "proxy_for" : "proxy";
		}
		
		return String.format("%s-%d", listKey, accountId);
	}

	private static final int ROOT_GRADE_ID = 2000002; // INSUITEの最上位組織のアカウントID

	/**
	 * Depth 1 returns direct subordinates; any other depth returns the transitive set, recursing
	 * only through subordinates of type TYPE_GROUP. User accounts, and the root organization at
	 * depths other than 1, return null without caching.
	 */
	public List<Integer> getSubordinateAccountList(TinyAcct acct, int depth) {
		if (depth != 1 && acct.getAccountId() == ROOT_GRADE_ID) {
			// root組織の配下は登録しない
			return null;
		}

		List<Integer> result;
		String key = makeSubordinateCacheKey(acct, depth);
		if (cache.containsKey(key)) {
			int[] arr = cache.get(key);
			result = arr == null ? null : Ints.asList(arr);
		} else if (acct.getType() == Acct.TYPE_USER) {
			// ユーザアカウントである場合
			return null;
		} else {
			// depthが1である場合は直接階下ユーザを対象とし、
			// 0である場合は直接階下ユーザを経由し全階下ユーザを対象とする
			List<Integer> directSubordinates = getDirectSubordinateAccountList(acct);
			if (depth == 1) {
				result = directSubordinates;
			} else {
				// A set merges IDs reached along several paths, so each ID appears once, and the
				// result order follows the set.
				Set<Integer> subordinateIds = Sets.newHashSet(directSubordinates);
				for (Integer acctId : directSubordinates) {
					TinyAcct a = this.getAccountInstance(acctId);
					if (a != null && a.getType() == Acct.TYPE_GROUP) {
						// 階下も全階下を対象とする
						List<Integer> lowerSubordinates = getSubordinateAccountList(a, depth);
						if (lowerSubordinates != null) {
							subordinateIds.addAll(lowerSubordinates);
						}
					}
				}
				result = ImmutableList.copyOf(subordinateIds);
			}
			if (result != null && !result.isEmpty()) {
				this.cache.put(key, Ints.toArray(result));
			}
		}

		return result;
	}

	/**
	 * Returns the accounts whose primary is acct, from parentGroupMap; never null, because an
	 * absent key gives an empty list.
	 */
	private List<Integer> getPrimaryMemberAccountList(TinyAcct acct) {
		String key = this.makePrimaryMemberCacheKey(acct);
		if (cache.containsKey(key)) {
			int[] arr = cache.get(key);
			return arr == null ? new ArrayList<Integer>() : Ints.asList(arr);
		}
		List<Integer> result = this.parentGroupMap.get(acct.getAccountId()); 
		if (result != null && !result.isEmpty()) {
			this.cache.put(key, Ints.toArray(result));
		}
		return result != null ? result : new ArrayList<Integer>();
	}

	/**
	 * 直接指定の配下アカウントIDデータを取得する
	 * 
	 * @param acct 対象アカウント
	 * @return 配下のアカウントId
	 */
	private List<Integer> getDirectSubordinateAccountList(TinyAcct acct) {
		// Union of the primary members and the rows where acct is the group with relation 1, 2 or
		// 5, keeping only IDs present in accountMap.
		Set<Integer> subordinates = Sets.newHashSet(this.getPrimaryMemberAccountList(acct));
		List<GroupMember> secondaryMember = this.groupUserMap.get(acct.getAccountId());
		if (secondaryMember != null && !secondaryMember.isEmpty()) {
			for (GroupMember gm: secondaryMember) {
				if (gm.attr == 1 || gm.attr == 2 || gm.attr == 5) {
					subordinates.add(gm.mid);
				}
			}
		}
		List<Integer> result = Lists.newArrayList();
		for (Integer accountId : subordinates) {
			TinyAcct a = accountMap.get(accountId);
			if (a != null) {
				result.add(accountId);
			}
		}

		return result;
	}

	/**
	 * 対象アカウント上位階のアカウントデータを取得する
	 * 
	 * @param acct 対象アカウント
	 * @param depth 1の場合は直接上位階のアカウントのみ、0の場合は全上位階のアカウントを対象とする
	 * @param condition 2を指定した場合は有効なアカウントのみを対象とする
	 * @return acctの上位階アカウントのリスト
	 */
	public List<Integer> getSuperordinateAccountList(TinyAcct acct, int depth, int condition) {
		// Depth 1 returns the assigned accounts as they are. Otherwise the recorded parents of
		// each assigned ID are added, then the assigned projects of every collected ID.
		List<Integer> result;
		String key = makeSupordinateCacheKey(acct, depth, condition);
		if (cache.containsKey(key)) {
			int[] arr = cache.get(key);
			if (arr == null) {
				result = null;
			} else {
				result = Ints.asList(arr);
			}
		} else {
			// 所属、役職、上申のグループを取得し、それのグループを取得
			List<Integer> superordinateIds = this.getAssignedAccountList(acct, condition);
			if (depth == 1) {
				result = superordinateIds;
			} else {
				// 他組織での上位グループを追加
				Set<Integer> parentIds = Sets.newHashSet(superordinateIds);
				// Parents come only from the groupParentMap entries of the assigned IDs; the
				// parents' own parents are not followed further here.
				for (Integer groupId : superordinateIds) {
					List<Integer> superGroupList = getSuperAccountListForGroup(groupId, condition);
					if (superGroupList != null && !superGroupList.isEmpty()) {
						parentIds.addAll(superGroupList);
					}
				}

				// グーループの補助データを追加
				List<Integer> projectIds = Lists.newArrayList();
				for (Integer groupId : parentIds) {
					List<Integer> superProjectIds = getAssignedProjectAccountListForGroup(groupId);
					if (superProjectIds != null && !superProjectIds.isEmpty()) {
						projectIds.addAll(superProjectIds);
					}
				}
				parentIds.addAll(projectIds);
				result = Lists.newArrayList(parentIds);
			}

			if (result != null && !result.isEmpty()) {
				this.cache.put(key, Ints.toArray(result));
			}
		}

		return result;
	}
	
	private List<Integer> getSuperAccountListForGroup(int groupId, int condition) {
		// An absent key gives an empty list, not null. With condition 2, the filter keeps only IDs
		// present in accountMap whose status is not 8.
		List<Integer> superGroupIds = groupParentMap.get(groupId);
		if (superGroupIds == null) {
			return null;
		}
		// Any other condition returns the multimap's list as it is, without the enabled filter.
		if (condition != Acct.CONDITION_ABLED) {
			return superGroupIds;
		}
		return FluentIterable.from(superGroupIds)
				.filter(enabledAccountCondition)
				.toList();
	}

	/**
	 * 指定アカウントの管理可能アカウントデータを取得する
	 * 
	 * @param acct 対象アカウント
	 * @return acctの管理可能なアカウントのId
	 */
	public List<Integer> getAdministratableAccountList(TinyAcct acct) {
		// Groups (types 0, 2, 3, 4) and users take different paths; any other type gives null and
		// nothing is cached.
		List<Integer> result;
		String key = makeAdministratableCacheKey(acct);
		if (this.cache.containsKey(key)) {
			int[] arr = cache.get(key);
			result = arr == null ? null : Ints.asList(arr);
		} else {
			switch (acct.getType()) {
				case 0: // 部
				case 2: // 課
				case 3: // 主務
				case 4: // 課直
					// 組織が直接管理する補助データを管理者にする
					result = this.getAdministratableAccountListForGroup(acct.getAccountId());
					break;
	
				case 1: // ユーザ
					result = this.getAdministratableUserAccountList(acct);
					break;
	
				default:
					result = null;
					break;
			}
			if (result != null && !result.isEmpty()) {
				this.cache.put(key, Ints.toArray(result));
			}
		}

		return result;
	}

	/**
	 * Uses the rows where the group is the member with relation 6 and returns the owning gids; a
	 * group with no such rows gets an empty list.
	 */
	private List<Integer> getAdministratableAccountListForGroup(int groupId) {
		List<GroupMember> groups = this.userGroupMap.get(groupId);
		if (groups == null) {
			return ImmutableList.of();
		}
		return FluentIterable.from(groups).filter(ownerOfProjectRelation).transform(gidToIntConvertor).toList();
	}

	/**
	 * Combines what the user owns directly through relation 3 or 4 with what any of its sup-0-2
	 * groups owns through relation 6; the set drops duplicates.
	 */
	private List<Integer> getAdministratableUserAccountList(TinyAcct acct) {
		// 中所属の補助データの管理者
		Set<Integer> uniqIds = Sets.newHashSet(this.getDirectAdministratableAccountListForUser(acct.getAccountId()));

		// 所属グループ一覧が管理できる補助データの管理者
		List<Integer> assignedGroupIds = this.getSuperordinateAccountList(acct, 0, 2);
		if (assignedGroupIds != null && !assignedGroupIds.isEmpty()) {
			List<Integer> alist = this.getAdministratableAccountListForGroupList(assignedGroupIds);
			uniqIds.addAll(alist);
		}
		return ImmutableList.copyOf(uniqIds);
	}

	/**
	 * 組織が管理している補助データをリスト形式で取得する
	 * 
	 * @param groupIds 組織アカウントIdリスト
	 * @return 組織が管理できる補助データアカウントId一覧
	 */
	private List<Integer> getAdministratableAccountListForGroupList(List<Integer> groupIds) {
		// Applies the relation-6 test to each group in turn; an ID owned by two of the groups
		// appears twice in the result.
		List<Integer> result = Lists.newArrayList();
		for (Integer groupId : groupIds) {
			List<GroupMember> superGms = this.userGroupMap.get(groupId);
			if (superGms != null && !superGms.isEmpty()) {
				for (GroupMember gm : superGms) {
					if (gm.attr == 6) {
						result.add(gm.gid);
					}
				}
			}
		}

		return result;
	}

	/**
	 * ユーザの管理できる補助データアカウントIdを取得する
	 * 
	 * @param accountId 対象アカウントID
	 */
	private List<Integer> getDirectAdministratableAccountListForUser(int accountId) {
		// Rows where the user is the member with relation 3 or 4, mapped to their group IDs.
		List<GroupMember> groups = this.userGroupMap.get(accountId);
		if (groups == null) {
			return ImmutableList.of();
		}
		return FluentIterable.from(groups).filter(ownerOfGroupRelation).transform(gidToIntConvertor).toList();
	}

	/**
	 * ユーザの所属、役職（補助データを除く）、上申を含む上位所属ユーザアカウントデータを取得
	 * 
	 * @param acct 対象アカウント
	 * @param condition 2を指定した場合は有効なアカウントのみを対象とする
	 * @return acctの上位所属ユーザアカウント
	 */
	private List<Integer> getAssignedAccountList(TinyAcct acct, int condition) {
		// Users go through membership rows; group, project and grade accounts go through
		// groupParentMap; any other type gets an empty list.
		if (acct.getType() == Acct.TYPE_USER) {
			// ユーザの場合：所属グループ
			// また所属グループがあれば、そのグループの補助データも取得する
			return getAssignedUserAccountList(acct, condition);
		}

		else if (acct.getType() == Acct.TYPE_GROUP || acct.getType() == Acct.TYPE_PROJECT || acct.getType() == Acct.TYPE_GRADE) {
			return getAssignedGroupAccountList(acct, condition);
		}

		return ImmutableList.of();
	}

	private List<Integer> getAssignedUserAccountList(TinyAcct acct, int condition) {
		ImmutableList<Integer> directs = getDirectAssignedAccountListForUser(acct);
		if (directs.isEmpty()) {
			return directs;
		}

		// The directly assigned groups are all kept; condition only limits which of them
		// contribute assigned projects.
		Set<Integer> result = Sets.newHashSet(directs);
		List<Integer> groupIds;
		if (condition == Acct.CONDITION_ABLED) {
			groupIds = FluentIterable.from(directs).filter(enabledAccountCondition).toList();
		}
		else {
			groupIds = directs;
		}

		if (!groupIds.isEmpty()) {
			for (Integer gid : groupIds) {
				List<Integer> projectIds = getAssignedProjectAccountListForGroup(gid);
				if (projectIds != null && !projectIds.isEmpty()) {
					result.addAll(projectIds);
				}
			}
		}

		return ImmutableList.copyOf(result);
	}

	private List<Integer> getAssignedGroupAccountList(TinyAcct acct, int condition) {
		// With CONDITION_ABLED, disabled or unknown parents are dropped before the set is built.
		List<Integer> accountIds = groupParentMap.get(acct.getAccountId());
		if (accountIds == null) {
			accountIds = Lists.newArrayList();
		}
		
		if (condition == Acct.CONDITION_ABLED && !accountIds.isEmpty()) {
			accountIds = FluentIterable.from(accountIds).filter(enabledAccountCondition).toList();
		}
		Set<Integer> result = Sets.newHashSet(accountIds);
		// A project account also gets its primary added, and that value is not passed through the
		// condition filter.
		if (acct.getType() == Acct.TYPE_PROJECT) {
			// 主務組織は親組織を追加する
			result.add(acct.getPrimary());
		}

		return ImmutableList.copyOf(result);
	}

	/**
	 * 組織アカウントの補助データをリスト形式で取得
	 * 
	 * @param accountId 対象組織アカウントID
	 * @return 補助データ
	 */
	public List<Integer> getAssignedProjectAccountListForGroup(Integer accountId) {
		// Returns gids from rows where this account is a type-2 member with relation 5; null when
		// the account has no membership rows, an empty list when none match.
		List<Integer> result;
		String key = makeAssignedProjectCacheKey(accountId);
		if (this.cache.containsKey(key)) {
			int[] arr = cache.get(key);
			result = arr == null ? null : Ints.asList(arr);
		} else {
			List<GroupMember> groups = this.userGroupMap.get(accountId);
			if (groups == null) {
				result = null;
			} else {
				result = FluentIterable.from(groups).filter(projectAsParentRelation).transform(gidToIntConvertor).toList();
			}
			
			if (result != null && !result.isEmpty()) {
				this.cache.put(key, Ints.toArray(result));
			}
		}

		return result;
	}

	/**
	 * 自分の上位上申者IDsを取得
	 * 
	 * @param accountId 自分のグループ組織のアカウントID
	 * @return 上位上申者アカウントIdリスト
	 */
	public List<Integer> getMyAdministratorsForGroup(Integer accountId) {
		// Returns the members of this group with relation 3, 4 or 6; null when the group has no
		// rows at all.
		List<Integer> result;
		String key = makeMyAdministratorsCacheKey(accountId);
		if (this.cache.containsKey(key)) {
			int[] arr = cache.get(key);
			result = arr == null ? null : Ints.asList(arr);
		} else {
			List<GroupMember> groups = this.groupUserMap.get(accountId);
			if (groups == null) {
				result = null;
			} else {
				result = FluentIterable.from(groups).filter(ownerRelation).transform(midToIntConvertor).toList();
			}
			if (result != null && !result.isEmpty()) {
				this.cache.put(key, Ints.toArray(result));
			}
		}

		return result;
	}

	/**
	 * 直接指定の上位所属アカウントIDデータを取得する
	 * 
	 * @param acct 対象アカウント
	 * @return 上位所属ユーザアカウントId
	 */
	private ImmutableList<Integer> getDirectAssignedAccountListForUser(TinyAcct acct) {
		// Only rows passing belongRelation count, so the group must be a synced account with type
		// 2, 3 or 4.
		List<GroupMember> groups = this.userGroupMap.get(acct.getAccountId());
		if (groups == null) {
			return ImmutableList.of();
		}
		return FluentIterable.from(groups).filter(belongRelation).transform(gidToIntConvertor).toList();
	}

	/**
	 * The superior column name comes from system.account.superior-column-name, defaulting to
	 * TEXTAREA09, and is placed directly in the select list.
	 */
	private void loadInsuitePrincipalProxy(Map<Integer, TinyAcct> accountMap,
			ListMultimap<Integer, Integer> groupPrincipalMap, ListMultimap<Integer, Integer> groupProxyMap,
			ListMultimap<Integer, Integer> principalGroupMap, ListMultimap<Integer, Integer> proxyGroupMap)
			throws SQLException {
		final long t1 = System.currentTimeMillis();
		String superiorColumn = Application.getHibikiApplication().getSystemDefault()
				.defaultString("system.account.superior-column-name", "TEXTAREA09");
		String sql = String.format("select GID, %s from %s", superiorColumn, getTable_IS_GROUP_EXT());
		SuperiorExtractorHandler rsh = new SuperiorExtractorHandler(accountMap, groupPrincipalMap, groupProxyMap, principalGroupMap, proxyGroupMap);
		AccountTables.executeInsuiteAccountQuery(sql, rsh);
		AccountTables.infoLog("#loadInsuitePrincipalProxy()", t1);
	}
}
