/*
 * Collects notification recipients of two kinds: accounts in an AccountList and free-form address
 * strings in a HashSet, which ignores an exact repeat of a string. removeDuplicates drops any
 * custom string equal to an account's email. isEmpty is true only when both collections are empty.
 */
package jp.co.fenritia.hibiki.smartdb.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Set;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;

public class Recipients {

	private AccountList accountList = new AccountList();
	private Set<String> customRecipients = Sets.newHashSet();

	public void add(Account recipient) {
		accountList.add(recipient);
	}
	
	public void addAll(AccountList recipients) {
		accountList.addAll(recipients);
	}

	public void add(int recipient) {
		accountList.add(recipient);
	}

	/**
	 * A null array is ignored instead of failing.
	 */
	public void addAll(int[] recipients) {
		if (recipients != null) {
			accountList.addAll(new AccountList(recipients));
		}
	}

	public void add(String customRecipient) {
		customRecipients.add(customRecipient);
	}
	
	public void addAll(String[] customRecipients) {
		if (customRecipients != null) {
			this.customRecipients.addAll(Lists.newArrayList(customRecipients));
		}
	}

	/**
	 * Returns the live set, so changes to it change this object.
	 */
	public Set<String> getCustomRecipients() {
		return customRecipients;
	}
	
	public AccountList getAccountList() {
		return accountList;
	}
	
	public boolean isEmpty() {
		return accountList.isEmpty() && customRecipients.isEmpty();
	}
	
	/**
	 * The match is by exact string equality, so an address that differs only in letter case is
	 * kept.
	 */
	public void removeDuplicates() {
		for (Account account : accountList.getObjectList()) {
			if (customRecipients.contains(account.getEmail())) {
				customRecipients.remove(account.getEmail());
			}
		}
	}
}
