/*
 * Account lookup remote service whose getAccountManager returns the account manager of the
 * generation id it is passed.
 */
package jp.co.fenritia.insuite.common.dwr;

import jp.co.fenritia.hibiki.smartdb.sanction.Sanction;
import jp.co.fenritia.insuite.common.account.AccountManager;

/**
 * アカウント参照webサービスクラス
 * 取得する世代を選択する版
 * 
 */
public class GenerationalAccountListRemote extends AccountListRemote {

	public GenerationalAccountListRemote() throws Exception {
	}

	protected AccountManager getAccountManager(int generationId) {
		return Sanction.getAccountManager(generationId);
	}
}
