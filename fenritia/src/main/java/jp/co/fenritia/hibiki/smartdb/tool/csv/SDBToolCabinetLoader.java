/*
 * Adapts the cabinet loader to run inside a transaction that the caller owns. Loading starts
 * through the parent's no-rollback initialisation. Commit and rollback are refused with an
 * UnsupportedOperationException, and close does nothing here, so committing, rolling back and
 * closing must all go through that outer transaction.
 */
package jp.co.fenritia.hibiki.smartdb.tool.csv;

import java.sql.SQLException;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.impl.dao.AbstractFormItemDataDAO;
import jp.co.fenritia.insuite.smartcab.impl.dao.SmartCabinetLoader;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

public class SDBToolCabinetLoader extends SmartCabinetLoader {
	public SDBToolCabinetLoader(SmartCabinet cabinet,
			DatabaseSession conn) {
		super(cabinet, conn);
	}
	/**
	 * Passing false into initializeLoadWithoutRollBack keeps transaction control out of
	 * SmartCabinetLoader.
	 */
	protected void initializeLoad(Account updateAccount, int[] itemIds, AbstractFormItemDataDAO.InternalBulkLoaderCallbacks basicCallbacks) throws Exception {
		//トランザクション制御をSmartCabinetLoader内で行わない
		super.initializeLoadWithoutRollBack(updateAccount, itemIds, basicCallbacks, false);
	}
	public void commit() throws SQLException{
		throw new UnsupportedOperationException("please commit the parentTransaction");
	}
	public void rollback(){
		throw new UnsupportedOperationException("please rollback the parentTransaction");
	}
	/**
	 * closeはparentTransactionから呼ぶようにする
	 */
	public void close(){		
	}
}
