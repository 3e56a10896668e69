package jp.co.fenritia.hibiki.smartdb.background;

/**
 * Conditions of a job list: the owner account and an optional sort column and order.
 */
public class JobCriteria {

	private int accountId;
	private String sortKey;
	private String sortOrder;

	public int getAccountId() {
		return accountId;
	}

	public void setAccountId(int accountId) {
		this.accountId = accountId;
	}

	public String getSortKey() {
		return sortKey;
	}

	public void setSortKey(String sortKey) {
		this.sortKey = sortKey;
	}

	public String getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(String sortOrder) {
		this.sortOrder = sortOrder;
	}
}
