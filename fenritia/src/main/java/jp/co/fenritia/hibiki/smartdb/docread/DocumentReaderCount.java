package jp.co.fenritia.hibiki.smartdb.docread;

import jp.co.fenritia.insuite.common.account.Account;

/**
 * Read and unread user counts of one group for one document.
 */
public class DocumentReaderCount {
	private Account group;
	private int readCount;
	private int unreadCount;

	public DocumentReaderCount(Account group, int readCount, int unreadCount) {
		this.group = group;
		this.readCount = readCount;
		this.unreadCount = unreadCount;
	}

	public Account getGroup() {
		return group;
	}

	public int getReadCount() {
		return readCount;
	}

	public int getUnreadCount() {
		return unreadCount;
	}
}
