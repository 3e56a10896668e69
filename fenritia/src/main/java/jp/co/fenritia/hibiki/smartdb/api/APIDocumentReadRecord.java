package jp.co.fenritia.hibiki.smartdb.api;

import java.util.Date;

import jp.co.fenritia.hibiki.api.common.account.Account;

/**
 * One recipient's read event: who read the document and at what time.
 */
public interface APIDocumentReadRecord {
    /** Document recipient */
    public Account getUser();

    /** Time of document read. */
    public Date getReadTime();
}
