package jp.co.fenritia.insuite.common.account.cache;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches the trigger files of the account cache groups and expires a group when its file
 * changes; also writes the trigger files to announce an expiration.
 */
public class CacheExpirationCheckerImpl {

	private static final long CHECK_INTERVAL = 10000L;

	private static CacheExpirationCheckerImpl instance;

	private final List<CacheGroup> groups = new CopyOnWriteArrayList<CacheGroup>();

	private Timer timer;

	public static synchronized CacheExpirationCheckerImpl getInstance() {
		if (instance == null) {
			instance = new CacheExpirationCheckerImpl();
		}
		return instance;
	}

	public synchronized void addAccountCacheGroup(CacheGroup group) {
		groups.add(group);
		if (timer == null) {
			timer = new Timer("AccountCacheExpirationChecker", true);
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					for (CacheGroup g : groups) {
						g.checkTrigger();
					}
				}
			}, CHECK_INTERVAL, CHECK_INTERVAL);
		}
	}

	/**
	 * Expires every account cache.
	 */
	public void notifyExpiration() throws IOException {
		notifyExpiration(null, true);
	}

	/**
	 * Writes the default trigger file and those of the registered groups.
	 *
	 * @param accountIds the accounts to expire, null for all
	 */
	public void notifyExpiration(int[] accountIds, boolean expireListCache) throws IOException {
		Set<String> files = new LinkedHashSet<String>();
		files.add(new CacheGroup(null).getTriggerFile());
		for (CacheGroup g : groups) {
			files.add(g.getTriggerFile());
		}
		for (String f : files) {
			CacheGroup.writeTrigger(new File(f), accountIds, expireListCache);
		}
	}
}
