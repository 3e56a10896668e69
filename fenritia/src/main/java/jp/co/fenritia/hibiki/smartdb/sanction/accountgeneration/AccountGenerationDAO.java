/*
 * Database lookups of account generations: the active one, one by id, and the full list, each
 * declaring SQLException.
 */
package jp.co.fenritia.hibiki.smartdb.sanction.accountgeneration;

import java.sql.SQLException;
import java.util.List;

public interface AccountGenerationDAO {

	public AccountGeneration getActiveAccountGeneration() throws SQLException;

	public AccountGeneration getAccountGeneration(int id) throws SQLException;

	public List<AccountGeneration> getAccountGenerations() throws SQLException;
}
