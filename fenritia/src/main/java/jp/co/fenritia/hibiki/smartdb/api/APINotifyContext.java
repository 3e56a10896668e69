/*
 * Exposes a notification's binder and record IDs, sender, recipients, name and type for reading,
 * and lets callers change its title, body and attachment item IDs.
 */
package jp.co.fenritia.hibiki.smartdb.api;

import java.util.List;

import jp.co.fenritia.hibiki.api.common.account.Account;

/**
 * Notify context.
 */

public interface APINotifyContext {

    public long getBinderId();

    public long getRecordId();

    public Account getSender();

    public int getSenderId();

    public List<Integer> getRecipientIdList();

    public List<Account> getRecipientList();

    public List<String> getCustomRecipients();

    public String getNotifyId();

    public String getName();

    /**
     * Uses the same NotifyType enum as APINotifyDefn.
     */
    public APINotifyDefn.NotifyType getType();

    public List<Integer> getAttachmentItemIdList();

    /**
     * Takes the attachment item IDs as one string, while setAttachmentItemIdList takes them as a
     * list.
     */
    public void setAttachmentItemIds(String itemIds);

    public void setAttachmentItemIdList(List<Integer> itemIds);

    public boolean addAttachmentItemId(int id);

    public boolean deleteAttachmentItemId(int itemId);

    public void clearAttachmentItemIdList();

    public String getNotifyTitle();

    public void setNotifyTitle(String title);

    public String getNotifyBody();

    public void setNotifyBody(String body);
}
