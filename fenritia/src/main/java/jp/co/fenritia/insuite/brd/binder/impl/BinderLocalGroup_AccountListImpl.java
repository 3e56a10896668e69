/*
 * Represents an explicit set of accounts as a binder local group. The factory fills it from
 * ACCOUNT tokens through setMember, getMember returns the stored AccountList, and toString writes
 * it back as "ACCOUNT:id" entries. getAccountListData looks the group up under the key
 * "AccountList", removes invalid accounts when configured to, and sorts the members.
 */
package jp.co.fenritia.insuite.brd.binder.impl;

import java.util.Map;

import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.BinderLocalGroup;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.smartcab.CAB;
import jp.co.fenritia.insuite.smartcab.DataRecord;

import org.apache.commons.lang.StringUtils;

/**
 * アカウント一覧によるBinderローカルグループ.
 *
 */
public class BinderLocalGroup_AccountListImpl extends BinderLocalGroupImpl {
	// ------------------------------------------------------------------------------------------------
	/** CLAZZ */
	public static final String CLAZZ = "ACCOUNT";

	/** @see java.io.Serializable */
	private static final long serialVersionUID = -5263526428400314075L;

	// ------------------------------------------------------------------------------------------------

	/** accountList */
	private AccountList accountList = null;

	// ------------------------------------------------------------------------------------------------

	public Object clone() throws CloneNotSupportedException {
		BinderLocalGroup_AccountListImpl obj =
			new BinderLocalGroup_AccountListImpl(type);

		// The copy is given accountList.clone() instead of the field reference; an unset list
		// stays null.
		obj.accountList = (accountList != null) ? accountList.clone() : null;

		return obj;
	}


	// ------------------------------------------------------------------------------------------------
	// BinderLocalGroup_AccountListImpl用メソッド
	// ------------------------------------------------------------------------------------------------

	protected BinderLocalGroup_AccountListImpl(String type) {
		super(type);
	}

	/**
	 * member取得.
	 *
	 */
	public AccountList getMember(Binder binder, DataRecord record, Account account)
			throws BinderException {
		// binder must be a BinderImpl even though it is otherwise unused; record and account are
		// ignored.
		if (binder == null || !(binder instanceof BinderImpl)) {
			throw new UnsupportedOperationException();
		}

		// The stored list itself is returned, so changes to it change the group. When no list is
		// set, a fresh empty list is returned and is not stored.
		return (accountList != null) ? accountList : new AccountList();
	}

	/**
	 * member取得.
	 *
	 */
	public AccountList getMember() throws BinderException {
		return (accountList != null) ? accountList : new AccountList();
	}

	/**
	 * member設定.
	 *
	 */
	public void setMember(AccountList accountList) throws BinderException {
		this.accountList = accountList;
	}

	/* (非 Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		if (obj instanceof BinderLocalGroupImpl) {
			BinderLocalGroupImpl cmp = (BinderLocalGroupImpl) obj;
			return type.equals(cmp.type);
		}

		return false;
	}

	public int hashCode() {
		return (type != null) ? type.hashCode() : 0;
	}

	public String toString() {
		// Ids 3 and 7 give "ACCOUNT:3,ACCOUNT:7"; an unset list gives an empty string.
		if (accountList == null) {
			return "";
		}

		String[] buff = new String[accountList.size()];

		for (int i = 0; i < accountList.size(); ++i) {
			Account account = (Account) accountList.get(i);
			if (account != null) {
				buff[i] = CLAZZ + ":" + account.getId();
			}
		}

		return StringUtils.join(buff, ",");
	}

	public static AccountList getAccountListData(Binder binder, Map<String, BinderLocalGroup> groupMap)
			throws Exception {
		BinderLocalGroup group = null;

		AccountList member = null;

		// Returns null when the map has no "AccountList" entry. If the entry is this class, binder
		// must be a BinderImpl, because getMember rejects anything else.
		group = groupMap.get("AccountList");
		if (group != null) {
			member = group.getMember(binder, null, null);
			if (member != null) {
				// 無効アカウント調整
				adjustInvalidateAccount(member);
				// member is the group's own stored list, so both the purge above and this sort
				// change the group in place. The sorted flag is cleared before AccountList.sort
				// runs.
				member.setSorted(false);
				AccountList.sort(member, true);
			}
		}

		return member;
	}

	private static void adjustInvalidateAccount(AccountList acList) {
		if (acList == null) {
			return;
		}

		// Invalid accounts are removed only when the CAB setting for showing them is "none"; under
		// any other setting the list is left unchanged.
		if (CAB.getInstance().getShowInvalidAccount().equals("none")) {
			acList.purgeInvalidAccountStrict();
		}
	}

}
