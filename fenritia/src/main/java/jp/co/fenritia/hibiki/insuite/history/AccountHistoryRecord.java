/*
 * Holds one history row, filled by the bean list handler in AccountHistoryDAO.find, whose generous
 * bean processor matches columns such as ACCOUNT_ID to properties such as accountId.
 * AccountHistoryItem keys these rows by lang and takes its main fields from the row whose langFlag
 * is 1, or else from the first row.
 */
package jp.co.fenritia.hibiki.insuite.history;

/**
 * One row of TBL_HBK_ACCOUNT_HISTORY: an account as it was, in one language.
 */
public class AccountHistoryRecord {
	private int accountId;
	private int accountType;
	private int accountStatus;
	/**
	 * The column is nullable, but the commons-dbutils bean processor sets a primitive property to
	 * 0 when the column is NULL.
	 */
	private int primaryAssignedAccount;
	/**
	 * AccountHistoryItem looks names up with the lowercased locale language, so only a lowercase
	 * lang here is found.
	 */
	private String lang;
	/** 1 on the row of the account's own language. */
	private int langFlag;
	/**
	 * Nullable column; a null here is returned as is by AccountHistoryItem.getName(Locale).
	 */
	private String name;
	private String phoneticName;
	private int sortOrder;

	public int getAccountId() {
		return accountId;
	}

	public void setAccountId(int accountId) {
		this.accountId = accountId;
	}

	public int getAccountType() {
		return accountType;
	}

	public void setAccountType(int accountType) {
		this.accountType = accountType;
	}

	public int getAccountStatus() {
		return accountStatus;
	}

	public void setAccountStatus(int accountStatus) {
		this.accountStatus = accountStatus;
	}

	public int getPrimaryAssignedAccount() {
		return primaryAssignedAccount;
	}

	public void setPrimaryAssignedAccount(int primaryAssignedAccount) {
		this.primaryAssignedAccount = primaryAssignedAccount;
	}

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public int getLangFlag() {
		return langFlag;
	}

	public void setLangFlag(int langFlag) {
		this.langFlag = langFlag;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhoneticName() {
		return phoneticName;
	}

	public void setPhoneticName(String phoneticName) {
		this.phoneticName = phoneticName;
	}

	public int getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}
}
