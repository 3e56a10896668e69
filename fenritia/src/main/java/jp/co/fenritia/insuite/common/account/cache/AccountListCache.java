package jp.co.fenritia.insuite.common.account.cache;

import javax.servlet.ServletContext;

import jp.co.fenritia.insuite.common.account.insuite.InsuiteAccountManager;

/**
 * Caches the relation lists of the accounts (groups above, members below, superiors ...).
 */
public class AccountListCache extends AccountCacheTime {

	/**
	 * ACTIVE loads every list of the shadow table SYN_HBK_ALICE at once; PASSIVE loads each list
	 * when first asked.
	 */
	public enum LoadMode {
		ACTIVE, PASSIVE
	}

	private LoadMode loadMode = LoadMode.PASSIVE;

	public void setLoadMode(LoadMode loadMode) {
		this.loadMode = loadMode;
	}

	@Override
	public void init(InsuiteAccountManager accountManager, ServletContext servletContext) throws Exception {
		super.init(accountManager, servletContext);
		load();
	}

	private void load() {
		if (loadMode == LoadMode.ACTIVE) {
			try {
				accountManager.loadAllLists().forEach(this::put);
			} catch (Exception e) {
				org.apache.commons.logging.LogFactory.getLog(AccountListCache.class).error("Failed to load the account lists", e);
			}
		}
	}

	/**
	 * Lists depend on each other, so any change drops all of them.
	 */
	@Override
	public void expire(int accountId, boolean expireHierarchy) {
		clear();
	}

	@Override
	public void clear() {
		super.clear();
		load();
	}
}
