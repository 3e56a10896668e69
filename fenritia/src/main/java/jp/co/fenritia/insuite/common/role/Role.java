/*
 * Holds a role's id, name, authorities and member accounts; equality and hash use only the role
 * id.
 */
package jp.co.fenritia.insuite.common.role;

import java.io.Serializable;

import jp.co.fenritia.insuite.common.account.AccountList;

/**
 * A named set of accounts (the members) holding a list of authorities.
 */
public class Role implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private int roleId;

	private String roleName;

	/**
	 * Starts empty, so a new role can take authorities without a setter call.
	 */
	private AuthorityList authorityList = new AuthorityList();

	private AccountList memberAccountList = new AccountList();

	public int getRoleId() {
		return roleId;
	}

	public void setRoleId(int roleId) {
		this.roleId = roleId;
	}

	public String getRoleName() {
		return roleName;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}

	public AuthorityList getAuthorityList() {
		return authorityList;
	}

	public void setAuthorityList(AuthorityList authorityList) {
		this.authorityList = authorityList;
	}

	public AccountList getMemberAccountList() {
		return memberAccountList;
	}

	public void setMemberAccountList(AccountList memberAccountList) {
		this.memberAccountList = memberAccountList;
	}

	@Override
	public Object clone() {
		try {
			// super.clone copies the fields, then both lists are replaced: the authority list by
			// an ArrayList copy, so adding or removing on the clone leaves this role's list alone,
			// though the Authority objects are shared; the member list by its own clone.
			Role r = (Role) super.clone();
			r.authorityList = (AuthorityList) authorityList.clone();
			r.memberAccountList = memberAccountList.clone();
			return r;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean equals(Object obj) {
		// Roles with the same id are equal even when name or lists differ.
		return obj instanceof Role && ((Role) obj).roleId == roleId;
	}

	@Override
	public int hashCode() {
		return roleId;
	}
}
