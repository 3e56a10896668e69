package jp.co.fenritia.insuite.common.account.cache;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.fenritia.insuite.common.account.insuite.InsuiteAccountManager;
import jp.co.fenritia.insuite.system.Application;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Caches that expire together. Expiration is announced through a trigger file, so that every
 * process sharing the data directory (web application, command-line tools) sees it: the first
 * line tells whether relation lists expire too, the second holds the account ids (none means all
 * accounts).
 */
public class CacheGroup {

	private static final Log log = LogFactory.getLog(CacheGroup.class);

	protected final InsuiteAccountManager accountManager;

	private final List<AccountCache> caches = new CopyOnWriteArrayList<AccountCache>();

	/** When the caches were (re)built. */
	protected long bornedTime = System.currentTimeMillis();

	/** Modification time of the trigger file when last seen; -1 before the first check. */
	private long seenModified = -1;

	public CacheGroup(InsuiteAccountManager accountManager) {
		this.accountManager = accountManager;
	}

	public void add(AccountCache cache) {
		caches.add(cache);
	}

	public void expire() {
		for (AccountCache c : caches) {
			c.clear();
		}
		bornedTime = System.currentTimeMillis();
	}

	/**
	 * @param accountId the account to expire, 0 or less for all
	 * @param expireListCache also expire the relation lists
	 */
	public void expireAccountCache(int accountId, boolean expireListCache) throws Exception {
		for (AccountCache c : caches) {
			if (expireListCache || !(c instanceof AccountListCache)) {
				c.expire(accountId, expireListCache);
			}
		}
		if (accountId <= 0) {
			bornedTime = System.currentTimeMillis();
		}
	}

	public String getTriggerFile() {
		return Application.getHibikiApplication().getDataDirectory() + "/tmp/.accountCacheExpirationTrigger.dat";
	}

	/**
	 * Writes the trigger file.
	 *
	 * @param accountIds the accounts to expire, null for all
	 */
	public void notifyExpiration(int[] accountIds, boolean expireListCache) throws IOException {
		writeTrigger(new File(getTriggerFile()), accountIds, expireListCache);
	}

	static void writeTrigger(File file, int[] accountIds, boolean expireListCache) throws IOException {
		StringBuilder ids = new StringBuilder();
		if (accountIds != null) {
			for (int id : accountIds) {
				ids.append(ids.length() > 0 ? "," : "").append(id);
			}
		}
		FileUtils.writeStringToFile(file, expireListCache + "\n" + ids + "\n", StandardCharsets.UTF_8);
	}

	/**
	 * Expires the caches when the trigger file changed since the last check.
	 */
	void checkTrigger() {
		File file = new File(getTriggerFile());
		long modified = file.lastModified();
		if (seenModified == -1 || modified == seenModified || modified == 0) {
			seenModified = modified;
			return;
		}
		seenModified = modified;
		try {
			String[] lines = StringUtils.split(FileUtils.readFileToString(file, StandardCharsets.UTF_8), '\n');
			boolean expireListCache = lines.length == 0 || Boolean.parseBoolean(lines[0].trim());
			String[] ids = lines.length > 1 ? StringUtils.split(lines[1], ", ") : new String[0];
			if (ids.length == 0) {
				if (expireListCache) {
					expire();
				} else {
					expireAccountCache(0, false);
				}
			}
			for (String id : ids) {
				expireAccountCache(Integer.parseInt(id.trim()), expireListCache);
			}
			log.info("Account caches expired by " + file);
		} catch (Exception e) {
			log.error("Failed to expire the account caches by " + file, e);
		}
	}
}
