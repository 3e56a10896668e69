package jp.co.fenritia.insuite.common.account.insuite;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;

import jp.co.fenritia.hibiki.account.synchronize.Acct;
import jp.co.fenritia.hibiki.account.synchronize.SynchronizeAccountJob;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.account.AccountManager;
import jp.co.fenritia.insuite.common.account.cache.AccountCacheTime;
import jp.co.fenritia.insuite.common.account.cache.AccountListCache;
import jp.co.fenritia.insuite.common.account.cache.CacheExpirationCheckerImpl;
import jp.co.fenritia.insuite.common.account.cache.CacheGroup;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.system.Application;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Account manager over the account tables: the groupware tables (data source "isdb") or, when
 * alice is enabled, the shadow tables that the account synchronization fills.
 */
public class InsuiteAccountManager implements AccountManager {

	private static final Log log = LogFactory.getLog(InsuiteAccountManager.class);

	protected InsuiteAccountDAO dao;

	protected String dataDirectory;

	protected boolean fastCacheEnabled;

	protected boolean fastCacheLoaded;

	protected InsuiteFastCache fastCache;

	protected AccountCacheTime accountCache;

	protected AccountListCache accountListCache;

	public InsuiteAccountManager() {
		this.dao = new InsuiteAccountDAO(this);
	}

	/**
	 * Data source name of the groupware account tables.
	 */
	public static String getDataSource() {
		return "isdb";
	}

	public void init(String dataDir, ServletContext servletContext) throws Exception {
		Configuration conf = Application.getHibikiApplication().getSystemDefault();
		dataDirectory = dataDir;
		if (isAliceEnabled() && !dao.getAlice().isReady()) {
			// the account synchronization has never filled this database: fill it once before the caches load
			new SynchronizeAccountJob().sync(true);
		}
		CacheGroup cacheGroup = new CacheGroup(this);
		fastCacheEnabled = conf.defaultBoolean("system.account.fast-cache-enabled", true);
		if (fastCacheEnabled) {
			fastCache = new InsuiteFastCache(this);
			long recycleTime = conf.defaultLong("system.account.fast-cache-recycle-time", 0);
			if (recycleTime != 0) {
				fastCache.setCacheAge(recycleTime * 1000L);
			}
			try {
				fastCache.loadFastCache(dao);
				fastCacheLoaded = true;
				cacheGroup.add(fastCache);
			} catch (SQLException e) {
				fastCacheLoaded = false;
				log.error("Failed loading FastCache, FastCache disabled.", e);
			}
		}
		accountCache = new AccountCacheTime();
		accountCache.init(this, servletContext);
		cacheGroup.add(accountCache);

		accountListCache = new AccountListCache();
		accountListCache.setLoadMode(dao.isAlice() ? AccountListCache.LoadMode.ACTIVE : AccountListCache.LoadMode.PASSIVE);
		accountListCache.init(this, servletContext);
		cacheGroup.add(accountListCache);

		if (servletContext != null) {
			getCacheExpirationChecker().addAccountCacheGroup(cacheGroup);
		}
	}

	/**
	 * Every relation list of the shadow tables, or none when alice is not in use.
	 */
	public Map<String, int[]> loadAllLists() throws SQLException {
		return dao.isAlice() ? dao.getAlice().loadAllLists() : new java.util.HashMap<String, int[]>();
	}

	public InsuiteAccountDAO getDao() {
		return dao;
	}

	public CacheExpirationCheckerImpl getCacheExpirationChecker() {
		return CacheExpirationCheckerImpl.getInstance();
	}

	/**
	 * Alice keeps the account relations precomputed in the shadow tables
	 * (system.account.enable-alice).
	 */
	public boolean isAliceEnabled() {
		return Application.getHibikiApplication().getSystemDefault().defaultBoolean("system.account.enable-alice", true);
	}

	/**
	 * User information items that are not shown (system.account.hidden-user-info, comma separated
	 * lower-case names).
	 */
	public Set<String> getHiddenUserInfo() {
		String value = Application.getHibikiApplication().getSystemDefault().defaultString("system.account.hidden-user-info", "");
		return new HashSet<String>(Arrays.asList(StringUtils.split(value.toLowerCase(), ", ")));
	}

	/**
	 * Account id that the groupware sets as superior to mean "no superior"
	 * (system.account.superior-exception-mid).
	 */
	public int getSuperiorExceptionMid() {
		return Application.getHibikiApplication().getSystemDefault().defaultInt("system.account.superior-exception-mid", 0);
	}

	public boolean isUseInsuiteInfoUrl() {
		return StringUtils.isNotEmpty(getInsuiteInfoUrlBase());
	}

	private String getInsuiteInfoUrlBase() {
		return Application.getHibikiApplication().getSystemDefault().defaultString("system.account.insuite-info-url", "");
	}

	public String getInsuiteInfoUrl(int accountId) {
		return getInsuiteInfoUrlBase() + (getInsuiteInfoUrlBase().contains("?") ? "&" : "?") + "mid=" + accountId;
	}

	@Override
	public String getInfoUrl(int accountId) {
		if (isUseInsuiteInfoUrl()) {
			return getInsuiteInfoUrl(accountId);
		}
		return "AccountInfo.do?func=info&accountId=" + accountId;
	}

	@Override
	public AccountList createAccountList() {
		return new AccountList();
	}

	public AccountList createAccountList(List<?> objList) {
		AccountList list = createAccountList();
		list.addAll(objList);
		return list;
	}

	public AccountList createAccountList(int... accountIds) {
		AccountList list = createAccountList();
		for (int id : accountIds) {
			list.add(id);
		}
		return list;
	}

	@Override
	public Account getAccountInstance(int accountId) throws SQLException {
		if (fastCacheLoaded) {
			return fastCache.get(accountId);
		}
		String key = "acct-" + accountId;
		Account a = (Account) accountCache.get(key);
		if (a == null) {
			a = dao.loadAccount(accountId);
			if (a != null) {
				accountCache.put(key, a);
			}
		}
		return a;
	}

	/**
	 * Every account of the tables.
	 */
	public Collection<InsuiteAccount> getAllAccounts() throws SQLException {
		return fastCacheLoaded ? fastCache.getAll() : dao.loadAllAccounts();
	}

	@Override
	public Account findByLoginId(String loginId) throws SQLException {
		if (StringUtils.isEmpty(loginId)) {
			return null;
		}
		for (InsuiteAccount a : getAllAccounts()) {
			if (a.getType() == Acct.TYPE_USER && loginId.equals(a.getLoginId())) {
				return a;
			}
		}
		return null;
	}

	@Override
	public Account verifyPassword(String loginId, String password) throws SQLException {
		Account a = findByLoginId(loginId);
		return a != null && a.verifyPassword(password) ? a : null;
	}

	/**
	 * The reserved system member accounts act for the system (jobs, robots).
	 */
	@Override
	public boolean isRobot(Account account) {
		return account != null && Acct.reservedMidRange.contains(account.getId());
	}

	/**
	 * The groups without a parent group.
	 */
	@Override
	public int[] getRootAccounts() throws SQLException {
		List<Integer> roots = new ArrayList<Integer>();
		for (InsuiteAccount a : getAllAccounts()) {
			if (a.getType() != Acct.TYPE_USER && a.getPrimaryAssignedAccount() == 0 && !a.isInvisible()) {
				roots.add(a.getId());
			}
		}
		return roots.stream().mapToInt(Integer::intValue).toArray();
	}

	@Override
	public AccountList findByName(String[] names, int parentId, int type, int matchMode) throws Exception {
		return find(parentId, names, 0, matchMode, null, Arrays.asList(type), 0, 0);
	}

	/**
	 * Accounts whose name or phonetic name matches every keyword.
	 *
	 * @param parentId group to search below, 0 for all accounts
	 * @param depth 1 for the direct members of the parent, 0 for all below it
	 * @param matchMode 1 prefix match, otherwise substring match
	 * @param status wanted statuses, null for any
	 * @param types wanted types, null for any
	 * @param limit page size, 0 or less for no limit
	 */
	@Override
	public AccountList find(int parentId, String[] keywords, int depth, int matchMode, List<Integer> status, List<Integer> types,
			int offset, int limit) throws Exception {
		Set<Integer> below = null;
		if (parentId > 0) {
			Account parent = getAccountInstance(parentId);
			below = parent != null ? parent.getSubordinateAccounts(depth) : new HashSet<Integer>();
		}
		List<Account> hits = new ArrayList<Account>();
		for (InsuiteAccount a : getAllAccounts()) {
			if ((below == null || below.contains(a.getId())) && (status == null || status.contains(a.getStatus()))
					&& (types == null || types.contains(a.getType())) && !a.isInvisible() && matches(a, keywords, matchMode)) {
				hits.add(a);
			}
		}
		hits.sort(null);
		int to = limit > 0 ? Math.min(hits.size(), offset + limit) : hits.size();
		return createAccountList(offset < to ? hits.subList(Math.max(0, offset), to) : new ArrayList<Account>());
	}

	private static boolean matches(InsuiteAccount a, String[] keywords, int matchMode) {
		if (keywords == null) {
			return true;
		}
		for (String k : keywords) {
			if (StringUtils.isEmpty(k)) {
				continue;
			}
			boolean hit = false;
			for (String s : new String[] { a.getName(), a.getPhoneticName(), a.getLoginId() }) {
				if (s != null && (matchMode == 1 ? s.startsWith(k) : s.contains(k))) {
					hit = true;
				}
			}
			if (!hit) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A relation list of the account, e.g. "sup-0-2" (groups above, enabled only) or "sub-1"
	 * (direct members), as ids.
	 */
	int[] getList(String listKey, InsuiteAccount account) throws SQLException {
		String key = listKey + "-" + account.getId();
		int[] ids = (int[]) accountListCache.get(key);
		if (ids == null) {
			ids = dao.getList(listKey, account);
			accountListCache.put(key, ids);
		}
		return ids;
	}

	/**
	 * The principals or proxies of the group.
	 */
	public AccountList getSuperior(Account.SuperiorType type, int groupId) {
		return listOf(type == Account.SuperiorType.PRINCIPAL ? "princp" : "proxy", groupId);
	}

	/**
	 * The groups of which the account is the principal or proxy.
	 */
	public AccountList getOwnerGroupsBySuperior(Account.SuperiorType type, int accountId) {
		return listOf(type == Account.SuperiorType.PRINCIPAL ? "princp_for" : "proxy_for", accountId);
	}

	private AccountList listOf(String listKey, int id) {
		InsuiteAccount a = new InsuiteAccount(this);
		a.id = id;
		try {
			return createAccountList(getList(listKey, a));
		} catch (SQLException e) {
			throw new IllegalStateException("failed to load " + listKey + " of " + id, e);
		}
	}

	@Override
	public Map<Integer, String[]> getUserInfoInfo(Collection<Integer> ids, Locale locale, int[] indices) throws SQLException {
		return dao.loadExtAttributes("INFO", ids, locale, indices);
	}

	@Override
	public Map<Integer, String[]> getUserInfoProf(Collection<Integer> ids, Locale locale, int[] indices) throws SQLException {
		return dao.loadExtAttributes("PROF", ids, locale, indices);
	}

	@Override
	public Map<Integer, String[]> getGroupExtText(Collection<Integer> ids, Locale locale, int[] indices) throws SQLException {
		return dao.loadExtAttributes("TEXT", ids, locale, indices);
	}

	@Override
	public Map<Integer, String[]> getGroupExtOpt(Collection<Integer> ids, Locale locale, int[] indices) throws SQLException {
		return dao.loadExtAttributes("OPT", ids, locale, indices);
	}

	@Override
	public Map<Integer, String[]> getGroupExtCheck(Collection<Integer> ids, Locale locale, int[] indices) throws SQLException {
		return dao.loadExtAttributes("CHECK", ids, locale, indices);
	}

	@Override
	public Map<Integer, String[]> getGroupExtTextarea(Collection<Integer> ids, Locale locale, int[] indices) throws SQLException {
		return dao.loadExtAttributes("TEXTAREA", ids, locale, indices);
	}
}
