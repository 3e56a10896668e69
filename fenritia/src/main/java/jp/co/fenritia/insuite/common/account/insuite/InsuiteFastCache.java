/*
 * Keeps every account from the DAO in one map keyed by id and reloads the whole map when it has
 * been cleared or is older than the cache age. get and getAll both go through accounts(). A
 * single-id expire uses the DAO stored by loadFastCache, and the map is only non-null after such a
 * load.
 */
package jp.co.fenritia.insuite.common.account.insuite;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.co.fenritia.insuite.common.account.cache.AccountCache;

/**
 * Holds every account of the account tables in memory. After the cache age the next access
 * reloads all of them.
 */
public class InsuiteFastCache implements AccountCache {

	private final InsuiteAccountManager accountManager;

	private InsuiteAccountDAO dao;

	private volatile Map<Integer, InsuiteAccount> accounts;

	private long loadedTime;

	/**
	 * Milliseconds; the default means a loaded map never ages out.
	 */
	private long cacheAge = Long.MAX_VALUE;

	public InsuiteFastCache(InsuiteAccountManager accountManager) {
		this.accountManager = accountManager;
	}

	public void setCacheAge(long cacheAge) {
		this.cacheAge = cacheAge;
	}

	public synchronized void loadFastCache(InsuiteAccountDAO dao) throws SQLException {
		this.dao = dao;
		// Built apart and swapped in whole, so readers see either the old map or the complete new
		// one.
		Map<Integer, InsuiteAccount> m = new ConcurrentHashMap<Integer, InsuiteAccount>();
		for (InsuiteAccount a : dao.loadAllAccounts()) {
			m.put(a.getId(), a);
		}
		accounts = m;
		loadedTime = System.currentTimeMillis();
	}

	private Map<Integer, InsuiteAccount> accounts() throws SQLException {
		Map<Integer, InsuiteAccount> m = accounts;
		if (m == null || System.currentTimeMillis() - loadedTime > cacheAge) {
			synchronized (this) {
				// Only the first thread to find this same stale map reloads it; threads that
				// waited on the lock find a new map and take it.
				if (accounts == m) {
					// The manager's DAO is used when no load has run yet.
					loadFastCache(dao != null ? dao : accountManager.getDao());
				}
				m = accounts;
			}
		}
		return m;
	}

	public InsuiteAccount get(int accountId) throws SQLException {
		return accounts().get(accountId);
	}

	public Collection<InsuiteAccount> getAll() throws SQLException {
		return accounts().values();
	}

	@Override
	public void clear() {
		accounts = null;
	}

	/**
	 * Reloads the one account, or all of them for an id of 0 or less.
	 */
	@Override
	public void expire(int accountId, boolean expireHierarchy) {
		Map<Integer, InsuiteAccount> m = accounts;
		// For an id of 0 or less, or with nothing loaded, the map is dropped and the next access
		// reloads all accounts.
		if (accountId <= 0 || m == null) {
			clear();
			return;
		}
		try {
			InsuiteAccount a = dao.loadAccount(accountId);
			if (a == null) {
				// The account is gone from the tables.
				m.remove(accountId);
			} else {
				m.put(accountId, a);
			}
		} catch (SQLException e) {
			// On failure the stale entry is not kept; the next read reloads everything.
			clear();
		}
	}

	@Override
	public int getSize() {
		Map<Integer, InsuiteAccount> m = accounts;
		return m == null ? 0 : m.size();
	}

	@Override
	public String getName() {
		return "InsuiteFastCache";
	}
}
