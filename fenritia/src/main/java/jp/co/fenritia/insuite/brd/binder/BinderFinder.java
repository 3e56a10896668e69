/*
 * Searches binders for an account, using criteria first obtained from newCriteria.
 */
package jp.co.fenritia.insuite.brd.binder;

import jp.co.fenritia.insuite.common.account.Account;

public interface BinderFinder {

	public BinderList find(BinderFinderCriteria criteria, Account account) throws BinderException;
	
	public BinderFinderCriteria newCriteria();
}
