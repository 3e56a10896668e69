/*
 * Carries the account id requested in the account information window and a slot for the matching
 * Account object, adding these two properties to those of HibikiActionForm.
 */
package jp.co.fenritia.insuite.common.form;

import jp.co.fenritia.insuite.common.account.Account;

/**
 * The form of the account information window.
 */
public class AccountInfoForm extends HibikiActionForm {

	private static final long serialVersionUID = 1L;

	private int accountId;
	private Account account;

	public int getAccountId() {
		return accountId;
	}

	public void setAccountId(int accountId) {
		this.accountId = accountId;
	}

	public Account getAccount() {
		return account;
	}

	public void setAccount(Account account) {
		this.account = account;
	}
}
