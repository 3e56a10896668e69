package jp.co.fenritia.insuite.common.account;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jp.co.fenritia.hibiki.account.synchronize.Acct;
import jp.co.fenritia.insuite.common.account.insuite.InsuiteAccountManager;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.HibikiApplicationImpl;
import jp.co.fenritia.insuite.system.rdb.DAOException;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.lang.StringUtils;

/**
 * An ordered list of accounts kept as account ids; the accounts are looked up through the account
 * manager when they are read. Accounts added as objects (for example a mail sender without id) are
 * kept as they are.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class AccountList extends java.util.AbstractList implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private ArrayList<Integer> ids = new ArrayList<Integer>();

	private ArrayList<Account> objects = new ArrayList<Account>();

	/** The list is already in the wanted order; {@link #sort} leaves it alone. */
	private boolean sorted = false;

	public AccountList() {
	}

	/**
	 * @param strIdList ids separated by commas, spaces or semicolons
	 */
	public AccountList(String strIdList) {
		this(strIdList, false);
	}

	/**
	 * @param checkMid only ids of existing accounts are taken
	 */
	public AccountList(String strIdList, boolean checkMid) {
		for (String s : StringUtils.split(StringUtils.defaultString(strIdList), ", ;\t\r\n")) {
			if (StringUtils.isNumeric(s)) {
				add(Integer.parseInt(s), checkMid);
			}
		}
	}

	public AccountList(int[] idList) {
		this(idList, false);
	}

	public AccountList(int[] idList, boolean checkMid) {
		if (idList != null) {
			for (int id : idList) {
				add(id, checkMid);
			}
		}
	}

	/**
	 * @param l account ids, accounts or id strings
	 */
	public AccountList(List l) {
		if (l != null) {
			addAll(l);
		}
	}

	/**
	 * Reads the ACCOUNT_ID column of the rows of the owner in the table.
	 */
	public AccountList(DatabaseSession db, String tableName, long ownerId) throws DAOException {
		try {
			load(new DatabaseSessionQueryRunner(db), tableName, ownerId);
		} catch (SQLException e) {
			throw new DAOException(e);
		}
	}

	private void load(QueryRunner q, String tableName, long ownerId) throws SQLException {
		List<Integer> list = q.query("SELECT ACCOUNT_ID FROM " + tableName + " WHERE OWNER_ID=? AND DEL_FLAG=0 ORDER BY ACCOUNT_ID",
				rs -> {
					List<Integer> r = new ArrayList<Integer>();
					while (rs.next()) {
						r.add(rs.getInt(1));
					}
					return r;
				}, ownerId);
		addAll(list);
	}

	public static AccountList loadFromDatabase(String tableName, long ownerId) throws SQLException {
		DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
		try {
			AccountList list = new AccountList();
			list.load(new DatabaseSessionQueryRunner(db), tableName, ownerId);
			return list;
		} finally {
			db.close();
		}
	}

	/**
	 * Replaces the rows of the owner in the table with the accounts of the list.
	 */
	public static void saveToDatabase(AccountList list, Connection con, String tableName, long ownerId, Account updater)
			throws SQLException {
		QueryRunner q = new QueryRunner();
		q.update(con, "DELETE FROM " + tableName + " WHERE OWNER_ID=?", ownerId);
		if (list == null) {
			return;
		}
		String now = DateUtil.serializeDate(new Date());
		int accountId = updater != null ? updater.getId() : 0;
		Set<Integer> idSet = list.getIdSet();
		Object[][] rows = new Object[idSet.size()][];
		int i = 0;
		for (Integer id : idSet) {
			rows[i++] = new Object[] { ownerId, id, 0, accountId, now, accountId, now, 0 };
		}
		if (rows.length > 0) {
			q.batch(con, "INSERT INTO " + tableName
					+ " (OWNER_ID,ACCOUNT_ID,PRIMARY_FLAG,UPD_ACCOUNT,UPD_DATE,REG_ACCOUNT,REG_DATE,DEL_FLAG) VALUES (?,?,?,?,?,?,?,?)", rows);
		}
	}

	/**
	 * Owners in the table that hold one of the accounts.
	 */
	public static Collection<Long> enumerateOwnerId(DatabaseSession db, String tableName, AccountList accounts) throws SQLException {
		Collection<Long> result = new LinkedHashSet<Long>();
		List<Integer> idList = new ArrayList<Integer>(accounts.getIdSet());
		for (int from = 0; from < idList.size(); from += 500) {
			List<Integer> part = idList.subList(from, Math.min(from + 500, idList.size()));
			String sql = "SELECT DISTINCT OWNER_ID FROM " + tableName + " WHERE DEL_FLAG=0 AND ACCOUNT_ID IN ("
					+ StringUtils.repeat("?", ",", part.size()) + ")";
			result.addAll(new DatabaseSessionQueryRunner(db).query(sql, rs -> {
				List<Long> r = new ArrayList<Long>();
				while (rs.next()) {
					r.add(rs.getLong(1));
				}
				return r;
			}, part.toArray()));
		}
		return result;
	}

	protected InsuiteAccountManager getAccountManager() {
		return ((HibikiApplicationImpl) Application.getHibikiApplication()).findInsuiteAccountManager();
	}

	@Override
	public int size() {
		return ids.size();
	}

	@Override
	public Object get(int index) {
		return getAccount(index);
	}

	/**
	 * @return the account at the index, or null when no such account exists
	 */
	public Account getAccount(int index) {
		Account a = objects.get(index);
		if (a == null) {
			try {
				a = getAccountManager().getAccountInstance(ids.get(index));
			} catch (Exception e) {
				throw new IllegalStateException("failed to look up the account " + ids.get(index), e);
			}
		}
		return a;
	}

	public int getId(int index) {
		return ids.get(index);
	}

	@Override
	public Object set(int index, Object o) {
		Account old = getAccount(index);
		if (o instanceof Account) {
			ids.set(index, ((Account) o).getId());
			objects.set(index, (Account) o);
		} else {
			ids.set(index, toId(o));
			objects.set(index, null);
		}
		return old;
	}

	private static int toId(Object o) {
		return o instanceof Number ? ((Number) o).intValue() : Integer.parseInt(o.toString().trim());
	}

	/**
	 * Adds an account, an account id (Number) or an id string.
	 */
	@Override
	public void add(int index, Object o) {
		if (o == null) {
			return;
		}
		if (o instanceof Account) {
			ids.add(index, ((Account) o).getId());
			objects.add(index, (Account) o);
		} else {
			ids.add(index, toId(o));
			objects.add(index, null);
		}
		sorted = false;
	}

	@Override
	public boolean add(Object o) {
		add(ids.size(), o);
		return true;
	}

	/**
	 * Adds the accounts of the collection; a missing collection (an account list left out of a
	 * search condition, as the worklist searches pass it) adds none.
	 */
	@Override
	public boolean addAll(Collection c) {
		return c != null && super.addAll(c);
	}

	public boolean add(int accountId) {
		return add(Integer.valueOf(accountId));
	}

	/**
	 * @param checkMid when true the id is taken only if the account exists
	 */
	public boolean add(int accountId, boolean checkMid) {
		if (checkMid) {
			try {
				if (getAccountManager().getAccountInstance(accountId) == null) {
					return false;
				}
			} catch (Exception e) {
				throw new IllegalStateException("failed to look up the account " + accountId, e);
			}
		}
		return add(accountId);
	}

	@Override
	public Object remove(int index) {
		Account a = getAccount(index);
		ids.remove(index);
		objects.remove(index);
		return a;
	}

	@Override
	public boolean remove(Object o) {
		int i = indexOf(o);
		if (i < 0) {
			return false;
		}
		remove(i);
		return true;
	}

	public boolean removeId(int accountId) {
		return remove(Integer.valueOf(accountId));
	}

	@Override
	public void clear() {
		ids.clear();
		objects.clear();
	}

	@Override
	public int indexOf(Object o) {
		if (o instanceof Account) {
			return ids.indexOf(((Account) o).getId());
		} else if (o instanceof Number) {
			return ids.indexOf(((Number) o).intValue());
		}
		return -1;
	}

	public int indexOfId(int accountId) {
		return ids.indexOf(accountId);
	}

	@Override
	public boolean contains(Object o) {
		return indexOf(o) >= 0;
	}

	public boolean contains(int accountId) {
		return ids.contains(accountId);
	}

	public List<Integer> getIdList() {
		return new ArrayList<Integer>(ids);
	}

	public void setIdList(List<Integer> idList) {
		clear();
		addAll(idList);
	}

	public Set<Integer> getIdSet() {
		return new LinkedHashSet<Integer>(ids);
	}

	/**
	 * @return the existing accounts of the list, in list order
	 */
	public List<Account> getObjectList() {
		List<Account> result = new ArrayList<Account>(ids.size());
		for (int i = 0; i < ids.size(); i++) {
			Account a = getAccount(i);
			if (a != null) {
				result.add(a);
			}
		}
		return result;
	}

	/**
	 * @return the accounts that are neither missing, disabled, deleted nor invisible
	 */
	public List<Account> getObjectListStrict() {
		List<Account> result = getObjectList();
		result.removeIf(a -> isInvalid(a) || a.isInvisible());
		return result;
	}

	private static boolean isInvalid(Account a) {
		return a == null || a.getStatus() == Acct.STATUS_DISABLED || a.getStatus() == Acct.STATUS_DELETED || a.getType() == Acct.TYPE_INVALIDATE;
	}

	/** Removes the ids whose account does not exist. */
	public void purgeAbnormalAccount() {
		for (int i = ids.size() - 1; i >= 0; i--) {
			if (getAccount(i) == null) {
				remove(i);
			}
		}
	}

	/** Removes missing, disabled and deleted accounts. */
	public void purgeInvalidAccount() {
		for (int i = ids.size() - 1; i >= 0; i--) {
			if (isInvalid(getAccount(i))) {
				remove(i);
			}
		}
	}

	/** Removes missing, disabled, deleted and invisible accounts. */
	public void purgeInvalidAccountStrict() {
		for (int i = ids.size() - 1; i >= 0; i--) {
			Account a = getAccount(i);
			if (isInvalid(a) || a.isInvisible()) {
				remove(i);
			}
		}
	}

	/**
	 * @param type account type to keep (1 user, 2 organization ...)
	 */
	public AccountList filteredList(int type) {
		AccountList result = getAccountManager().createAccountList();
		for (Account a : getObjectList()) {
			if (a.getType() == type) {
				result.add(a);
			}
		}
		return result;
	}

	/** Adds the accounts of the other list that this list does not hold yet. */
	public void merge(AccountList other) {
		if (other == null) {
			return;
		}
		for (int i = 0; i < other.size(); i++) {
			if (!contains(other.getId(i))) {
				add(other.objects.get(i) != null ? other.objects.get(i) : (Object) other.getId(i));
			}
		}
	}

	/**
	 * The users of the list plus the users below its groups.
	 *
	 * @param viewer when given, members of groups that the viewer may not see are left out
	 */
	public AccountList getDirectorySubAccount(Account viewer) {
		return expand(viewer, false);
	}

	/**
	 * Like {@link #getDirectorySubAccount} but keeps the groups too.
	 */
	public AccountList getDirectorySubAccountWithGroups(Account viewer) {
		return expand(viewer, true);
	}

	private AccountList expand(Account viewer, boolean withGroups) {
		AccountList result = getAccountManager().createAccountList();
		try {
			for (Account a : getObjectList()) {
				if (a.getType() == Acct.TYPE_USER) {
					result.merge(toList(a));
					continue;
				}
				if (withGroups) {
					result.merge(toList(a));
				}
				if (viewer == null || a.canSeeSubordinate(viewer)) {
					result.merge(a.getAllSubordinateUserAccountList());
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("failed to expand the groups of " + this, e);
		}
		return result;
	}

	private AccountList toList(Account a) {
		AccountList l = getAccountManager().createAccountList();
		l.add(a);
		return l;
	}

	/**
	 * The accounts of the list and all accounts above them.
	 */
	public AccountList getSuperordinateAccounts(int depth) {
		AccountList result = clone();
		try {
			for (Account a : getObjectList()) {
				result.merge(a.getSuperordinateAccountList(depth));
			}
		} catch (Exception e) {
			throw new IllegalStateException("failed to get the accounts above " + this, e);
		}
		return result;
	}

	/**
	 * True when the account itself or one of the groups it belongs to (at any depth) is in the
	 * list.
	 */
	public boolean indirectlyContainsAccount(Account account) {
		if (account == null) {
			return false;
		}
		if (contains(account.getId())) {
			return true;
		}
		try {
			for (Integer id : account.getSuperordinateAccounts(0)) {
				if (contains(id.intValue())) {
					return true;
				}
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	/** True when both lists hold the same accounts, in any order. */
	public static boolean isSame(AccountList l1, AccountList l2) {
		if (l1 == null || l2 == null) {
			return l1 == l2;
		}
		return l1.getIdSet().equals(l2.getIdSet());
	}

	/** Compares the ids one by one, then the sizes. */
	public int compareTo(AccountList other) {
		int n = Math.min(size(), other.size());
		for (int i = 0; i < n; i++) {
			int r = Integer.compare(getId(i), other.getId(i));
			if (r != 0) {
				return r;
			}
		}
		return Integer.compare(size(), other.size());
	}

	public void setSorted(boolean sorted) {
		this.sorted = sorted;
	}

	/**
	 * Sorts the list in account order unless it is marked as sorted already.
	 *
	 * @return the list
	 */
	public static AccountList sort(AccountList list, boolean ascending) {
		if (list == null || list.sorted) {
			return list;
		}
		List<Account> accounts = list.getObjectList();
		Collections.sort(accounts);
		if (!ascending) {
			Collections.reverse(accounts);
		}
		List<Integer> missing = list.getIdList();
		missing.removeAll(new AccountList(accounts).getIdSet());
		list.clear();
		list.addAll(accounts);
		list.addAll(missing);
		list.sorted = true;
		return list;
	}

	@Override
	public AccountList clone() {
		try {
			AccountList c = (AccountList) super.clone();
			c.ids = new ArrayList<Integer>(ids);
			c.objects = new ArrayList<Account>(objects);
			return c;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return StringUtils.join(ids, ',');
	}
}
