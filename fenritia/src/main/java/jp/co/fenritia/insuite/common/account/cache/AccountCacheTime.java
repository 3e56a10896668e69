/*
 * Stores each value with the time it was put in a concurrent map. get drops an entry older than
 * cacheAge and reports it missing. expire removes the entries of one account by key suffix, or all
 * of them when the id is 0 or less.
 */
package jp.co.fenritia.insuite.common.account.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;

import jp.co.fenritia.insuite.common.account.insuite.InsuiteAccountManager;

/**
 * Keeps account data by key for a limited time (the cache age, in milliseconds). Keys end with
 * "-" and the account id, e.g. "acct-1000001".
 */
public class AccountCacheTime implements AccountCache {

	protected InsuiteAccountManager accountManager;

	/**
	 * With this default, the age check in get can never succeed, so entries live until they are
	 * expired or cleared.
	 */
	protected long cacheAge = Long.MAX_VALUE;

	/**
	 * Each value is an array of the put time in milliseconds and the value; get reads index 0 back
	 * as a Long.
	 */
	protected final Map<String, Object[]> entries = new ConcurrentHashMap<String, Object[]>();

	public void init(InsuiteAccountManager accountManager, ServletContext servletContext) throws Exception {
		this.accountManager = accountManager;
	}

	public void setCacheAge(long cacheAge) {
		this.cacheAge = cacheAge;
	}

	public Object get(String key) {
		Object[] e = entries.get(key);
		if (e == null) {
			return null;
		}
		// Example: with cacheAge 60000, an entry put 60001 ms ago is removed and null is returned.
		// A stored null value and an absent key both read as null.
		if (System.currentTimeMillis() - (Long) e[0] > cacheAge) {
			entries.remove(key);
			return null;
		}
		return e[1];
	}

	public void put(String key, Object value) {
		entries.put(key, new Object[] { System.currentTimeMillis(), value });
	}

	@Override
	public void clear() {
		entries.clear();
	}

	@Override
	public void expire(int accountId, boolean expireHierarchy) {
		if (accountId <= 0) {
			clear();
		} else {
			// The dash must precede the id: expiring account 1 removes "acct-1" but keeps
			// "acct-11" and "acct-1000001".
			entries.keySet().removeIf(k -> k.endsWith("-" + accountId));
		}
	}

	@Override
	public int getSize() {
		return entries.size();
	}

	@Override
	public String getName() {
		return getClass().getSimpleName();
	}
}
