/*
 * Declares what callers read from one account: identity, status and type, localized names, the
 * accounts above and below it at a given depth (as AccountList or as id sets), superiors,
 * attributes, configuration, locking and cache control. The nested Names turns an iterator of
 * accounts into an iterator of their names. AccountList and AccountComparator in this package use
 * getId, getStatus, getType, getRootAccount, isInvisible and the hierarchy methods to filter,
 * expand and sort lists.
 */
package jp.co.fenritia.insuite.common.account;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import jp.co.fenritia.insuite.common.conf.Configuration;

/**
 * A user or a group (organization, project, grade) of the account tables.
 */
@SuppressWarnings("rawtypes")
public interface Account extends Comparable, Serializable {

	/**
	 * Superior kinds of a group: the principal (上長) and the proxy (代理).
	 */
	enum SuperiorType {
		PRINCIPAL, PROXY
	}

	/** Gives the names of accounts, e.g. for joining them. */
	Names getName = new Names();

	/**
	 * Drains the given iterator into a list before returning, so the result is a snapshot. A null
	 * element yields a null name, and any element that is not an Account throws
	 * ClassCastException.
	 */
	final class Names implements Serializable {

		private static final long serialVersionUID = 1L;

		public Iterator<String> iterate(Iterator<?> accounts) {
			List<String> names = new ArrayList<String>();
			while (accounts.hasNext()) {
				Object a = accounts.next();
				names.add(a != null ? ((Account) a).getName() : null);
			}
			return names.iterator();
		}
	}

	int getId();

	int getType();

	int getStatus();

	String getName();

	String getName(Locale locale);

	String getPhoneticName();

	String getPhoneticName(Locale locale);

	String getDescription();

	String getDescription(Locale locale);

	String getEmail();

	String getLoginId();

	Locale getLocale();

	TimeZone getTimeZone();

	int getSortOrder();

	int getPrimaryAssignedAccount() throws Exception;

	/**
	 * AccountComparator counts an account as a root when this value equals getId() and sorts roots
	 * first; an exception thrown here counts as not a root.
	 */
	int getRootAccount() throws Exception;

	boolean isInvisible();

	boolean isSystemAdministrator() throws Exception;

	boolean canChangePassword();

	boolean verifyPassword(String password);

	/**
	 * AccountList adds a group's member users for a viewer only when the group's
	 * canSeeSubordinate(viewer) returns true.
	 */
	boolean canSeeSubordinate(Account user) throws Exception;

	boolean hasSubordinateGroupAccount() throws Exception;

	AccountList getAssignedAccountList() throws Exception;

	AccountList getAssignedAccountListWithDisabledAccount() throws Exception;

	AccountList getAssignedProject() throws Exception;

	AccountList getSuperordinateAccountList(int depth) throws Exception;

	AccountList getSuperordinateAccountListWithDisabledAccount(int depth) throws Exception;

	/**
	 * AccountList.indirectlyContainsAccount passes depth 0 here and checks each returned id
	 * against its own ids.
	 */
	Set<Integer> getSuperordinateAccounts(int depth) throws Exception;

	AccountList getSubordinateAccountList(int depth) throws Exception;

	AccountList getSubordinateGroupAccountList(int depth) throws Exception;

	AccountList getSubordinateUserAccountList(int depth) throws Exception;

	AccountList getAllSubordinateUserAccountList() throws Exception;

	Set<Integer> getSubordinateAccounts(int depth) throws Exception;

	Set<Integer> getSubordinateGroupAccounts(int depth) throws Exception;

	Set<Integer> getSubordinateUserAccounts(int depth) throws Exception;

	AccountList getMyAdministrators() throws Exception;

	AccountList getAdministratableAccountList() throws Exception;

	AccountList getSuperior(SuperiorType type);

	AccountList getSuperior();

	Object getAttribute(String name) throws Exception;

	void setAttribute(String name, Object o) throws Exception;

	void removeAttribute(String name) throws Exception;

	void removeAllAttributes() throws Exception;

	Configuration getConfiguration() throws Exception;

	String getBaseDirectory();

	void lock() throws Exception;

	void unlock() throws Exception;

	void preloadCachedObject();

	void expireCachedbject();
}
