package jp.co.fenritia.insuite.common.account.cache;

/**
 * A cache of account data that a {@link CacheGroup} expires.
 */
public interface AccountCache {

	void clear();

	/**
	 * @param accountId the account whose entries are dropped, 0 or less for all
	 * @param expireHierarchy also drop the entries that depend on the account hierarchy
	 */
	void expire(int accountId, boolean expireHierarchy);

	int getSize();

	String getName();
}
