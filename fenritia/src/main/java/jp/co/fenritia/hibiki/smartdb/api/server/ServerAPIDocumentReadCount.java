/*
 * Copies the read and unread counts from a DocumentReaderCount at construction and resolves its
 * group to an API account, so the getters return fixed values.
 */
package jp.co.fenritia.hibiki.smartdb.api.server;

import jp.co.fenritia.hibiki.api.common.account.Account;
import jp.co.fenritia.hibiki.smartdb.api.APIDocumentReadStats;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.docread.DocumentReaderCount;

public class ServerAPIDocumentReadCount implements APIDocumentReadStats {

	private int readCount = 0;
	private int unreadCount = 0;
	private Account group = null;
	
	public ServerAPIDocumentReadCount(DocumentReaderCount data){
		this.readCount = data.getReadCount();
		this.unreadCount = data.getUnreadCount();
		// data.getGroup() must be non-null; the account is looked up once here by group id.
		this.group = SmartdbAPI.getAccount(data.getGroup().getId());
	}
	
	@Override
	public int getReadCount() {
		return this.readCount;
	}

	@Override
	public int getUnreadCount() {
		return this.unreadCount;
	}

	@Override
	public Account getGroup() {
		return this.group;
	}
}
