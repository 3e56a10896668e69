/*
 * Reads and writes authority rows, making sure once per manager that the authority table exists
 * before the first query.
 */
package jp.co.fenritia.insuite.common.role;

import java.sql.SQLException;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.TableDefinition;
import jp.co.fenritia.insuite.system.rdb.TableUtils;

/**
 * Loads and saves authorities (TBL_HBK_AUTHORITY).
 */
public class AuthorityManager {

	/**
	 * Set only after requireTable succeeds, so a failed check is tried again on the next call.
	 */
	private volatile boolean schemaChecked;

	private void checkSchema() throws RoleException {
		if (schemaChecked) {
			return;
		}
		try {
			TableDefinition tbl = new TableDefinition("TBL_HBK_AUTHORITY");
			tbl.addColumn("AUTHORITY_ID", "NUMBER(10)", false);
			tbl.addColumn("NAME", "VARCHAR2(200)", true);
			tbl.setPrimaryKey("AUTHORITY_ID");
			TableUtils.requireTable(tbl);
			schemaChecked = true;
		} catch (Exception e) {
			// Schema and SQL failures both reach callers as RoleException.
			throw new RoleException(e);
		}
	}

	public Authority createNewAuthority() {
		return new Authority();
	}

	/**
	 * @return the authority, or null when there is no such authority
	 */
	public Authority loadAuthority(int authorityId) throws RoleException {
		checkSchema();
		try {
			return new DatabaseSessionQueryRunner().query("SELECT AUTHORITY_ID, NAME FROM TBL_HBK_AUTHORITY WHERE AUTHORITY_ID=?", rs -> {
				if (!rs.next()) {
					return null;
				}
				// Columns are read by position: 1 is AUTHORITY_ID, 2 is NAME.
				Authority a = new Authority(rs.getInt(1));
				a.setName(rs.getString(2));
				return a;
			}, authorityId);
		} catch (SQLException e) {
			throw new RoleException(e);
		}
	}

	public void saveAuthority(Authority authority, Account updater) throws RoleException {
		checkSchema();
		try {
			DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner();
			// Updates the name first and inserts a row only when no row had the id, so saving
			// works for new and existing authorities alike.
			if (q.update("UPDATE TBL_HBK_AUTHORITY SET NAME=? WHERE AUTHORITY_ID=?", authority.getName(), authority.getId()) == 0) {
				q.update("INSERT INTO TBL_HBK_AUTHORITY (AUTHORITY_ID, NAME) VALUES (?,?)", authority.getId(), authority.getName());
			}
		} catch (SQLException e) {
			throw new RoleException(e);
		}
	}
}
