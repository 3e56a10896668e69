/*
 * Adapts a stored document read entry into the API read record, resolving the reader id to an
 * account once at construction and keeping the read date as given.
 */
package jp.co.fenritia.hibiki.smartdb.api.server;

import java.util.Date;

import jp.co.fenritia.hibiki.api.common.account.Account;
import jp.co.fenritia.hibiki.smartdb.api.APIDocumentReadRecord;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.docread.DocumentReaderInfo;

public class ServerAPIDocumentReaderInfo implements APIDocumentReadRecord {
    public ServerAPIDocumentReaderInfo(DocumentReaderInfo info) {
        this.user = SmartdbAPI.getAccount(info.getReaderId());
        // Without a read date, readTime keeps its null default.
        if (info.getReadDate() != null)
            this.readTime = info.getReadDate();
    }
    
    private Account user = null;
    
    private Date readTime = null;
    
    public Account getUser() {
        return this.user;
    }
    
    public Date getReadTime() {
        return this.readTime;
    }
}
