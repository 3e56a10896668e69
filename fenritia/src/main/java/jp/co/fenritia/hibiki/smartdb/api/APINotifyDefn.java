/*
 * Describes a notification setting for documents: the binder and record it belongs to, its sender,
 * its recipients as account IDs or as custom strings, and its type, name, title, body and
 * attachment item IDs. Through this interface only the sender and the recipients can be changed.
 */
package jp.co.fenritia.hibiki.smartdb.api;

import java.util.List;

import jp.co.fenritia.hibiki.api.common.account.Account;

/**
 * Notification setting for documents.
 */

public interface APINotifyDefn {

    public long getBinderId();

    public long getRecordId();

    public int getSenderId();

    public Account getSender();

    public List<Integer> getRecipientIdList();

    public List<Account> getRecipientList();

    public List<String> getCustomRecipients();

    public String getNotifyId();

    public NotifyType getType();

    public String getName();

    public String getNotifyTitle();

    public String getNotifyBody();

    public List<Integer> getAttachmentItemIdList();

    public void setSenderId(int senderId);

    /**
     * Takes account IDs, the same form that getRecipientIdList returns.
     */
    public void setRecipients(List<Integer> recipients);

    public boolean addRecipient(int recipientId);

    public boolean deleteRecipient(int recipientId);

    public void clearRecipients();

    /**
     * Custom recipients are plain strings, kept apart from the account-ID recipient list.
     */
    public void setCustomRecipients(List<String> recipients);

    public void addCustomRecipient(String recipient);

    public void deleteCustomRecipient(String recipient);

    public void clearCustomRecipient();

    public static enum NotifyType {
        INSERT, UPDATE, DELETE, CRON
    }

}
