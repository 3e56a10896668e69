/*
 * Reads roles with their authority and member rows from three tables and writes them back by
 * deleting and reinserting every row of the role. Roles loaded through the manager's own database
 * session are cached by id, and loadRole hands out clones so callers cannot change the cache. Each
 * save drops the role from the cache so the next load rereads it. checkSchema runs before database
 * access and makes sure the tables and the id sequence exist.
 */
package jp.co.fenritia.insuite.common.role;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.SequentialNumber;
import jp.co.fenritia.insuite.system.rdb.TableDefinition;
import jp.co.fenritia.insuite.system.rdb.TableUtils;

/**
 * Loads and saves roles (TBL_HBK_ROLE) with their authorities (TBL_HBK_ROLE_AUTHORITY) and
 * member accounts (TBL_HBK_ROLE_MEMBER). Loaded roles are kept in memory; callers get copies.
 */
public class RoleManager {

	private static final String SEQ_ROLE_ID = "hbk_role_id";

	/**
	 * Cached roles by id, shared across threads.
	 */
	private final Map<Integer, Role> roles = new ConcurrentHashMap<Integer, Role>();

	/**
	 * Set only after every table and the sequence are in place; a failure leaves it false so the
	 * next call checks again.
	 */
	private volatile boolean schemaChecked;

	void checkSchema() throws RoleException {
		if (schemaChecked) {
			return;
		}
		try {
			TableDefinition tbl = new TableDefinition("TBL_HBK_ROLE");
			tbl.addColumn("ROLE_ID", "NUMBER(10)", false);
			tbl.addColumn("ROLE_NAME", "VARCHAR2(200)", true);
			tbl.setPrimaryKey("ROLE_ID");
			TableUtils.requireTable(tbl);
			tbl = new TableDefinition("TBL_HBK_ROLE_AUTHORITY");
			tbl.addColumn("ROLE_ID", "NUMBER(10)", false);
			tbl.addColumn("AUTHORITY_ID", "NUMBER(10)", false);
			tbl.setPrimaryKey(new String[] { "ROLE_ID", "AUTHORITY_ID" });
			TableUtils.requireTable(tbl);
			tbl = new TableDefinition("TBL_HBK_ROLE_MEMBER");
			tbl.addColumn("ROLE_ID", "NUMBER(10)", false);
			tbl.addColumn("ACCOUNT_ID", "NUMBER(10)", false);
			tbl.setPrimaryKey(new String[] { "ROLE_ID", "ACCOUNT_ID" });
			TableUtils.requireTable(tbl);
			// New role ids run from 10001 up to 999999999 in steps of 1.
			SequentialNumber.requireSequence(SEQ_ROLE_ID, 10001L, 999999999L, 1L, false);
			schemaChecked = true;
		} catch (Exception e) {
			throw new RoleException(e);
		}
	}

	public Role createNewRole() {
		return new Role();
	}

	/**
	 * @param db the session to read with, or null for a session of its own
	 * @return a copy of the role, or null when there is no such role
	 */
	public Role loadRole(int roleId, DatabaseSession db) throws RoleException {
		Role role = roles.get(roleId);
		if (role == null) {
			checkSchema();
			// A session is opened here only when the caller gave none, and only that session is
			// closed here.
			DatabaseSession own = db == null ? Application.getHibikiApplication().getDatabaseSession() : null;
			try {
				DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db != null ? db : own);
				// ROLE_NAME may be null, so "\0" rather than null marks a missing row.
				String name = q.query("SELECT ROLE_NAME FROM TBL_HBK_ROLE WHERE ROLE_ID=?", rs -> rs.next() ? rs.getString(1) : "\0",
						roleId);
				if ("\0".equals(name)) {
					return null;
				}
				role = new Role();
				role.setRoleId(roleId);
				role.setRoleName(name);
				// Authority ids come in no set order; member ids are sorted by ACCOUNT_ID.
				for (int a : ids(q, "SELECT AUTHORITY_ID FROM TBL_HBK_ROLE_AUTHORITY WHERE ROLE_ID=?", roleId)) {
					role.getAuthorityList().add(a);
				}
				role.setMemberAccountList(new AccountList(
						ids(q, "SELECT ACCOUNT_ID FROM TBL_HBK_ROLE_MEMBER WHERE ROLE_ID=? ORDER BY ACCOUNT_ID", roleId)));
				// Roles read through the caller's session are returned but not cached.
				if (own != null) {
					roles.put(roleId, role);
				}
			} catch (SQLException e) {
				throw new RoleException(e);
			} finally {
				if (own != null) {
					own.close();
				}
			}
		}
		// Cached or fresh, the caller gets a clone, so its changes stay off the cache until saved.
		return (Role) role.clone();
	}

	/**
	 * Collects column 1 of every row as an int; no rows gives an empty list.
	 */
	private static List<Integer> ids(DatabaseSessionQueryRunner q, String sql, Object... params) throws SQLException {
		return q.query(sql, rs -> {
			List<Integer> r = new ArrayList<Integer>();
			while (rs.next()) {
				r.add(rs.getInt(1));
			}
			return r;
		}, params);
	}

	/**
	 * Saves the role in a session of its own and commits.
	 */
	public void saveRole(Role role, Account updater) throws RoleException {
		DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
		try {
			db.beginTransaction();
			saveRole(db, role, updater);
			db.commit();
			// Removed again after commit, dropping any copy a concurrent loadRole cached from the
			// data before the commit.
			roles.remove(role.getRoleId());
		} catch (RoleException e) {
			// Rolls back on any failure; RoleException passes through as is, other exceptions are
			// wrapped.
			db.rollback();
			throw e;
		} catch (Exception e) {
			db.rollback();
			throw new RoleException(e);
		} finally {
			db.close();
		}
	}

	/**
	 * Saves the role in the session without committing. A role with id 0 gets a new id.
	 */
	public void saveRole(DatabaseSession db, Role role, Account updater) throws RoleException {
		checkSchema();
		try {
			// The new id is set on the passed role, so the caller sees it after the save.
			if (role.getRoleId() <= 0) {
				role.setRoleId((int) Application.getHibikiApplication().getNextSequentialNumber(SEQ_ROLE_ID));
			}
			int id = role.getRoleId();
			DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
			// Deleting from all three tables first makes the save a full replace: stored
			// authorities and members not in the role are gone.
			for (String t : new String[] { "TBL_HBK_ROLE", "TBL_HBK_ROLE_AUTHORITY", "TBL_HBK_ROLE_MEMBER" }) {
				q.update("DELETE FROM " + t + " WHERE ROLE_ID=?", id);
			}
			q.update("INSERT INTO TBL_HBK_ROLE (ROLE_ID, ROLE_NAME) VALUES (?,?)", id, role.getRoleName());
			// Duplicates are dropped to keep one row per key (ROLE_ID, AUTHORITY_ID): authorities
			// 101, 101, 202 insert 101 and 202.
			for (Integer a : new java.util.LinkedHashSet<Integer>(authorityIds(role))) {
				q.update("INSERT INTO TBL_HBK_ROLE_AUTHORITY (ROLE_ID, AUTHORITY_ID) VALUES (?,?)", id, a);
			}
			// A null member list saves the role with no members.
			if (role.getMemberAccountList() != null) {
				for (Integer a : role.getMemberAccountList().getIdSet()) {
					q.update("INSERT INTO TBL_HBK_ROLE_MEMBER (ROLE_ID, ACCOUNT_ID) VALUES (?,?)", id, a);
				}
			}
			roles.remove(id);
		} catch (SQLException e) {
			throw new RoleException(e);
		}
	}

	private static List<Integer> authorityIds(Role role) {
		List<Integer> r = new ArrayList<Integer>();
		if (role.getAuthorityList() != null) {
			for (Authority a : role.getAuthorityList()) {
				r.add(a.getId());
			}
		}
		return r;
	}

	/**
	 * The roles that hold the authority.
	 */
	public RoleList getAuthorityRoleList(Authority authority) throws RoleException {
		checkSchema();
		RoleList list = new RoleList();
		try {
			// Role ids come sorted and each role goes through loadRole, so the list holds clones
			// in id order; ids with no role row are skipped.
			for (int id : ids(new DatabaseSessionQueryRunner(),
					"SELECT ROLE_ID FROM TBL_HBK_ROLE_AUTHORITY WHERE AUTHORITY_ID=? ORDER BY ROLE_ID", authority.getId())) {
				Role r = loadRole(id, null);
				if (r != null) {
					list.add(r);
				}
			}
		} catch (SQLException e) {
			throw new RoleException(e);
		}
		return list;
	}
}
