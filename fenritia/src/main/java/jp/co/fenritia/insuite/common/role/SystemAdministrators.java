package jp.co.fenritia.insuite.common.role;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;

/**
 * The administrators of a function: the members of its role and of every role holding its
 * authority.
 */
public interface SystemAdministrators {

	void setAuthority(Authority authority);

	void setRole(Role role);

	boolean isAdministrator(Account account) throws RoleException;

	AccountList getAdministrators() throws RoleException;

	void saveAdministrators(AccountList administrators, Account updater) throws RoleException;
}
