/*
 * Decides who administers a function from a role and an optional authority set beforehand. setRole
 * must be called before the other methods, since each reads the held role's id; the checks reload
 * that role through RoleManager, so they use stored membership rather than the held object's list.
 */
package jp.co.fenritia.insuite.common.role.impl;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.role.Authority;
import jp.co.fenritia.insuite.common.role.Role;
import jp.co.fenritia.insuite.common.role.RoleException;
import jp.co.fenritia.insuite.common.role.RoleManager;
import jp.co.fenritia.insuite.common.role.SystemAdministrators;
import jp.co.fenritia.hibiki.account.synchronize.Acct;
import jp.co.fenritia.insuite.system.Application;

public class SystemAdministratorsImpl implements SystemAdministrators {

	private Authority authority;

	private Role role;

	@Override
	public void setAuthority(Authority authority) {
		this.authority = authority;
	}

	@Override
	public void setRole(Role role) {
		this.role = role;
	}

	/**
	 * System administrators, members of the role (directly or through a group) and members of the
	 * roles holding the authority are administrators.
	 */
	@Override
	public boolean isAdministrator(Account account) throws RoleException {
		if (account == null) {
			return false;
		}
		try {
			// A system administrator passes before any database access.
			if (account.isSystemAdministrator()) {
				return true;
			}
		} catch (Exception e) {
			throw new RoleException(e);
		}
		RoleManager roleManager = Application.getHibikiApplication().getRoleManager();
		Role current = roleManager.loadRole(role.getRoleId(), null);
		// A role with no stored row counts as having no members.
		if (current != null && current.getMemberAccountList().indirectlyContainsAccount(account)) {
			return true;
		}
		if (authority != null) {
			// Each role holding the authority is checked in id order until one contains the
			// account.
			for (Role r : roleManager.getAuthorityRoleList(authority)) {
				if (r.getMemberAccountList().indirectlyContainsAccount(account)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The system administrator, the members of the role and the members of the roles holding the
	 * authority, as {@link #isAdministrator} counts them.
	 */
	@Override
	public AccountList getAdministrators() throws RoleException {
		RoleManager roleManager = Application.getHibikiApplication().getRoleManager();
		AccountList administrators = new AccountList();
		// The built-in system administrator account is always first in the list.
		administrators.add(Acct.INSUITE_SYS_ADMIN_MID);
		Role current = roleManager.loadRole(role.getRoleId(), null);
		if (current != null) {
			administrators.merge(current.getMemberAccountList());
		}
		if (authority != null) {
			for (Role r : roleManager.getAuthorityRoleList(authority)) {
				administrators.merge(r.getMemberAccountList());
			}
		}
		return administrators;
	}

	@Override
	public void saveAdministrators(AccountList administrators, Account updater) throws RoleException {
		// The held role object is saved whole, so its name and authorities replace the stored ones
		// along with the new members.
		role.setMemberAccountList(administrators);
		Application.getHibikiApplication().getRoleManager().saveRole(role, updater);
	}
}
