/*
 * Abstract base for an account manager built from several others; subclasses read the shared list
 * to decide which member manager answers.
 */
package jp.co.fenritia.insuite.common.account.aggregate;

import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.insuite.common.account.AccountManager;

/**
 * An account manager made of several account managers.
 */
public abstract class AggregateAccountManager implements AccountManager {

	protected final List<AccountManager> accountManagers = new ArrayList<AccountManager>();

	/**
	 * Returns the live list rather than a copy, so callers can add or remove member managers.
	 */
	public List<AccountManager> getAccountManagers() {
		return accountManagers;
	}
}
