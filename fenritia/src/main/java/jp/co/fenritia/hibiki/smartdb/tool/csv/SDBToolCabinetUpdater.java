/*
 * Narrows the cabinet updater so that beginLoadTest and loadRecord always call the parent's
 * three-argument overloads with false as the last argument.
 */
package jp.co.fenritia.hibiki.smartdb.tool.csv;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.impl.dao.SmartCabinetUpdater;

public class SDBToolCabinetUpdater extends SmartCabinetUpdater {
	public SDBToolCabinetUpdater(SmartCabinet cabinet){
		super(cabinet);
	}
	public void beginLoadTest(Account updateAccount, int[] itemIds)
			throws Exception {
		super.beginLoadTest(updateAccount, itemIds, false);
	}

	public boolean loadRecord(Object[] data){
		return super.loadRecord(data, false);
	}
}
