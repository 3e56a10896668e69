package jp.co.fenritia.hibiki.smartdb.api;

import jp.co.fenritia.hibiki.api.common.account.Account;

/**
 * Per-group read counts. Adding read and unread gives the group's total number of recipients.
 */
public interface APIDocumentReadStats {
    /** The group */
    public Account getGroup();

    /** The number of document recipients in this group who have read the document */
    public int getReadCount();

    /** The number of document recipients in this group who have not read the document */
    public int getUnreadCount();
}
