/*
 * Gathers mail recipients into two separate stores: accounts in an AccountList, added as Account
 * objects, account lists or int ids, and free-form address strings in a HashSet, so a repeated
 * string is kept once. Both array overloads ignore a null array; both getters return the live
 * stores rather than copies.
 */
package jp.co.fenritia.hibiki.smartdb.scheduledjob;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Set;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;

/**
 * メール送信の受け取り人に関するクラス
 */
public class Recipients {
	/** 受け取り人のリスト*/
	private AccountList recipients = new AccountList();
	/** 受け取り人のカスタムリスト*/
	private Set<String> customRecipients = Sets.newHashSet();

	public void add(Account recipient) {
		recipients.add(recipient);
	}
	public void addAll(AccountList recipients) {
		this.recipients.addAll(recipients);
	}
	public void add(int recipient) {
		recipients.add(recipient);
	}
	public void addAll(int[] recipients) {
		if(recipients != null) {
			this.recipients.addAll(new AccountList(recipients));
		}
	}
	public void add(String customRecipient) {
		customRecipients.add(customRecipient);
	}
	public void addAll(String[] customRecipients) {
		if(customRecipients != null) {
			this.customRecipients.addAll(Lists.newArrayList(customRecipients));
		}
	}
	public Set<String> getCustomRecipients() {
		return customRecipients;
	}
	public AccountList getRecipients() {
		return recipients;
	}

}
