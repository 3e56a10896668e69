/*
 * Presents a binder notification to the API by combining two sources: the fired event, which
 * carries binder, record, sender and the recipient lists and is changed in place by the setters,
 * and the notification definition, which supplies id, name, type, title, body and attachment
 * items. Account ids are turned into Account objects through SmartdbAPI on each call.
 */
package jp.co.fenritia.hibiki.smartdb.api.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.co.fenritia.hibiki.api.common.account.Account;
import jp.co.fenritia.hibiki.smartdb.api.APINotifyDefn;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.insuite.brd.binder.BinderEventNotify;
import jp.co.fenritia.insuite.brd.binder.BinderNotify;
import jp.co.fenritia.insuite.common.account.AccountList;

import org.apache.commons.lang.ArrayUtils;

public class ServerAPINotify implements APINotifyDefn {
    private BinderEventNotify event;
    private final BinderNotify notify;
    
    public ServerAPINotify(BinderEventNotify event, BinderNotify notify) {
        this.event = event;
        this.notify = notify;
    }

    public long getBinderId() {
        return this.event.getBinderId();
    }

    public long getRecordId() {
        return this.event.getRecordId();
    }

    public int getSenderId() {
        return this.event.getAccountId();
    }
    
    public void setSenderId(int accountId) {
        this.event.setAccountId(accountId);
    }

    public Account getSender() {
        return SmartdbAPI.getAccount(this.getSenderId());
    }

    public String getNotifyId() {
        return this.notify.getId();
    }

    public NotifyType getType() {
        // Matching is case-insensitive; a null or unrecognised type string falls back to INSERT.
        NotifyType result = NotifyType.INSERT;
        String type = this.notify.getType();
        if ("insert".equalsIgnoreCase(type)) {
            result = NotifyType.INSERT;
        } else if ("update".equalsIgnoreCase(type)) {
            result = NotifyType.UPDATE;
        } else if ("delete".equalsIgnoreCase(type)) {
            result = NotifyType.DELETE;
        } else if ("cron".equalsIgnoreCase(type)) {
            result = NotifyType.CRON;
        }
        return result;
    }

    public String getName() {
        return this.notify.getName();
    }

    public String getNotifyTitle() {
        return this.notify.getTitle();
    }

    public String getNotifyBody() {
        return this.notify.getContent();
    }

    public List<Integer> getAttachmentItemIdList() {
        return this.notify.getAttachment();
    }

    public List<Integer> getRecipientIdList() {
        AccountList recipients = this.event.getRecipients();
        // A null or empty recipient list gives a new empty ArrayList instead of null.
        if (recipients == null || recipients.isEmpty()) {
            return new ArrayList<Integer>();
        } else {
            return recipients.getIdList();
        }
    }

    public List<Account> getRecipientList() {
        List<Account> recipients = new ArrayList<Account>();
        // Resolves each id through SmartdbAPI.getAccount, keeping the id order; the list is built
        // fresh on each call.
        for (Integer id : this.getRecipientIdList()) {
            recipients.add(SmartdbAPI.getAccount(id.intValue()));
        }
        return recipients;
    }

    public void setRecipients(List<Integer> accountIdList) {
        AccountList accountList = new AccountList(accountIdList);
        this.event.setRecipients(accountList);
    }

    /**
     * Edits the event's current AccountList in place; the boolean is whatever that list's add
     * reports, and deleteRecipient likewise returns what removeId reports.
     */
    public boolean addRecipient(int accountId) {
        return this.event.getRecipients().add(accountId);
    }

    public boolean deleteRecipient(int accountId) {
        return this.event.getRecipients().removeId(accountId);
    }

    public void clearRecipients() {
        this.event.getRecipients().clear();
    }

    public List<String> getCustomRecipients() {
        // Arrays.asList gives a fixed-size view over the event's array, so adding or removing
        // through it throws UnsupportedOperationException.
        return Arrays.asList(this.event.getCustomRecipients());
    }

    public void setCustomRecipients(List<String> customRecipients) {
        // A HashSet drops duplicate addresses before storing, but the stored order is then the
        // set's iteration order, not the caller's.
        Set<String> deleteSameElement = new HashSet<String>(customRecipients);
        this.event.setCustomRecipients(deleteSameElement.toArray(new String[deleteSameElement.size()]));
    }

    public void addCustomRecipient(String address) {
        // Adds only addresses not already present, storing a new array one element longer.
        if (!ArrayUtils.contains(this.event.getCustomRecipients(), address)) {
            this.event.setCustomRecipients((String[])ArrayUtils.add(this.event.getCustomRecipients(), address));
        }
    }

    public void deleteCustomRecipient(String address) {
        // ArrayUtils.removeElement drops only the first occurrence and leaves the contents
        // unchanged when the address is absent.
        this.event.setCustomRecipients((String[])ArrayUtils.removeElement(this.event.getCustomRecipients(), address));
    }

    public void clearCustomRecipient() {
        // Stores an empty array rather than null.
        this.event.setCustomRecipients(new String[0]);
    }
}
