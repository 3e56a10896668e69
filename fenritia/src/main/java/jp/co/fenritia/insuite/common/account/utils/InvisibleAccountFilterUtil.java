package jp.co.fenritia.insuite.common.account.utils;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.action.InvisibleAccountFilter;

/**
 * Removes from account lists shown to users the accounts that are not to be shown.
 */
public class InvisibleAccountFilterUtil {

	/**
	 * Removes the invisible (reserved system) accounts and the missing ones from the list.
	 *
	 * @param pane where the list is shown
	 * @param viewer the user who sees the list
	 */
	public static void filterAccounts(AccountList accounts, InvisibleAccountFilter.AccountPane pane, Account viewer) {
		if (accounts == null) {
			return;
		}
		for (int i = accounts.size() - 1; i >= 0; i--) {
			Account a = accounts.getAccount(i);
			if (a == null || a.isInvisible()) {
				accounts.remove(i);
			}
		}
	}
}
