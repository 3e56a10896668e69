/*
 * Gives accounts their shared default behaviour. Locale, time zone, configuration and base
 * directory come from the application, and optional data such as email and login id reads as null
 * or false. Attributes live in a per-instance map that every accessor guards by synchronizing on
 * the map. Equality and hash both rest on the id. compareTo takes the first registered
 * AccountComparator, or a new default one, and runs it under that comparator's monitor.
 */
package jp.co.fenritia.insuite.common.account;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.locks.ReentrantLock;

import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.plugin.ExtensionPoints;

/**
 * Base of the accounts: ordering through {@link AccountComparator} and the parts that do not
 * depend on where the account comes from.
 */
public abstract class AbstractAccount implements Account {

	private static final long serialVersionUID = 1L;

	/**
	 * Reentrant, so a thread may call lock more than once and must call unlock as many times.
	 */
	private final ReentrantLock lock = new ReentrantLock();

	/**
	 * Protected, so subclasses reach it directly; the methods here all synchronize on the map
	 * itself.
	 */
	protected final Map<String, Object> attributes = new HashMap<String, Object>();

	/**
	 * Orders as the comparator registered for AccountComparator does, or the default one:
	 * root, status, type, sort order, phonetic name, name, id.
	 */
	@Override
	public int compareTo(Object o) {
		AccountComparator c = null;
		List<AccountComparator> registered = ExtensionPoints.getExtensionPoints().getInstances(AccountComparator.class);
		if (registered != null && !registered.isEmpty()) {
			c = registered.get(0);
		} else {
			c = new AccountComparator();
		}
		// from() takes the two accounts while the compare steps take none, so the comparator holds
		// the pair between calls. A shared registered instance must therefore not be used by two
		// threads at once.
		synchronized (c) {
			// A non-null answer ends the comparison at once. The cast throws ClassCastException if
			// o is not an Account.
			Integer decided = c.from(this, (Account) o);
			if (decided != null) {
				return decided;
			}
			// Each step runs only while all earlier ones tie. For example, equal root and status
			// but different type are ordered by type alone.
			int r = c.compareRoot();
			if (r == 0) r = c.compareStatus();
			if (r == 0) r = c.compareType();
			if (r == 0) r = c.compareSortOrder();
			if (r == 0) r = c.comparePhoneticName();
			if (r == 0) r = c.compareName();
			if (r == 0) r = c.compareId();
			return r;
		}
	}

	@Override
	public String getName(Locale locale) {
		return getName();
	}

	@Override
	public String getPhoneticName(Locale locale) {
		return getPhoneticName();
	}

	@Override
	public String getDescription() {
		return null;
	}

	@Override
	public String getDescription(Locale locale) {
		return getDescription();
	}

	@Override
	public String getEmail() {
		return null;
	}

	@Override
	public String getLoginId() {
		return null;
	}

	@Override
	public Locale getLocale() {
		return Application.getHibikiApplication().getSystemLocale();
	}

	@Override
	public TimeZone getTimeZone() {
		return Application.getHibikiApplication().getSystemTimeZone();
	}

	@Override
	public boolean canChangePassword() {
		return false;
	}

	@Override
	public boolean verifyPassword(String password) {
		return false;
	}

	@Override
	public AccountList getAssignedAccountListWithDisabledAccount() throws Exception {
		// This default does not separate disabled accounts and returns the plain assigned list.
		return getAssignedAccountList();
	}

	@Override
	public AccountList getSuperordinateAccountListWithDisabledAccount(int depth) throws Exception {
		return getSuperordinateAccountList(depth);
	}

	@Override
	public Object getAttribute(String name) throws Exception {
		synchronized (attributes) {
			return attributes.get(name);
		}
	}

	@Override
	public void setAttribute(String name, Object o) throws Exception {
		synchronized (attributes) {
			attributes.put(name, o);
		}
	}

	@Override
	public void removeAttribute(String name) throws Exception {
		synchronized (attributes) {
			attributes.remove(name);
		}
	}

	@Override
	public void removeAllAttributes() throws Exception {
		synchronized (attributes) {
			attributes.clear();
		}
	}

	/**
	 * Accounts keep no settings of their own, so they read the system defaults.
	 */
	@Override
	public Configuration getConfiguration() throws Exception {
		return Application.getHibikiApplication().getSystemDefault();
	}

	@Override
	public String getBaseDirectory() {
		// For example, id 42 gives the data directory followed by /account/42.
		return Application.getHibikiApplication().getDataDirectory() + "/account/" + getId();
	}

	@Override
	public void lock() throws Exception {
		lock.lock();
	}

	@Override
	public void unlock() throws Exception {
		lock.unlock();
	}

	@Override
	public void preloadCachedObject() {
	}

	@Override
	public void expireCachedbject() {
		// Clears all attributes, the same as removeAllAttributes.
		synchronized (attributes) {
			attributes.clear();
		}
	}

	@Override
	public boolean equals(Object obj) {
		// Any two accounts with the same id are equal whatever their class, and hashCode returns
		// that id, so the two stay consistent.
		return obj instanceof Account && ((Account) obj).getId() == getId();
	}

	@Override
	public int hashCode() {
		return getId();
	}

	@Override
	public String toString() {
		return "[" + getId() + "] " + getName();
	}
}
