package jp.co.fenritia.insuite.common.account;

import java.sql.SQLException;

/**
 * Synchronizes the account tables with the groupware.
 */
public interface SyncAccounts {

	/**
	 * @param forceSync synchronize even when the groupware reports no change
	 * @return true when the tables were rebuilt
	 */
	boolean sync(boolean forceSync) throws SQLException, InterruptedException;
}
