/*
 * Exposes one notification event through the API notify context. Binder, record, sender and
 * recipients come from the BinderEventNotify; the definition's id, name, type and text come from
 * the BinderNotify. Attachment ids live in the event as one comma-separated string. Each
 * attachment method parses that string with makeAttachmentList, changes the list and writes it
 * back through saveFileAttachment. Title and body overrides go into the caller's parameter map,
 * and the getters check them before the definition's own text.
 */
package jp.co.fenritia.hibiki.smartdb.api.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.fenritia.hibiki.api.common.account.Account;
import jp.co.fenritia.hibiki.smartdb.api.APINotifyContext;
import jp.co.fenritia.hibiki.smartdb.api.APINotifyDefn;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.insuite.brd.binder.BinderEventNotify;
import jp.co.fenritia.insuite.brd.binder.BinderNotify;

/**
 * NotifyContext のサーバー側実装です。
 */
public class ServerNotifyContext implements APINotifyContext {

    /**
     * Shared with the caller: setNotifyTitle and setNotifyBody write into this same map.
     */
    private Map<String, Object> parameter;
    private BinderEventNotify event;
    private final BinderNotify notify;

    public ServerNotifyContext(Map<String, Object> parameter, BinderEventNotify event, BinderNotify notify) {
        this.parameter = parameter;
        this.event = event;
        this.notify = notify;
    }

    public long getBinderId() {
        return event.getBinderId();
    }

    public long getRecordId() {
        return event.getRecordId();
    }

    public Account getSender() {
        return SmartdbAPI.getAccount(getSenderId());
    }

    public int getSenderId() {
        return event.getAccountId();
    }

    @Override
    public List<Integer> getRecipientIdList() {
        // When there is no recipients object, a new empty list is returned rather than null.
        return event.getRecipients() != null ? event.getRecipients().getIdList() : new ArrayList<Integer>();
    }

    @Override
    public List<Account> getRecipientList() {
        List<Account> recipientList = new ArrayList<>();
        for (Integer id : getRecipientIdList()) {
            // Looks up one account per id, in the order of the id list.
            recipientList.add(SmartdbAPI.getAccount(id));
        }
        return recipientList;
    }

    public List<String> getCustomRecipients() {
        // Arrays.asList gives a fixed-size list; calling add or remove on it throws
        // UnsupportedOperationException.
        return Arrays.asList(event.getCustomRecipients());
    }

    @Override
    public List<Integer> getAttachmentItemIdList() {
        // Returns a freshly parsed copy, so changing it does not touch the event; use the setters
        // to store changes.
        return makeAttachmentList(event.getFileAttachment());
    }

    @Override
    public void setAttachmentItemIds(String attachmentItemIdListAsString) {
        // Parsing and then saving removes duplicate ids: "5,3,5" is stored with 5 and 3 once each.
        // A blank after a comma, as in "1, 2", makes parseInt throw.
        saveFileAttachment(makeAttachmentList(attachmentItemIdListAsString));
    }

    @Override
    public void setAttachmentItemIdList(List<Integer> attachmentItemIdList) {
        saveFileAttachment(attachmentItemIdList);
    }

    @Override
    public boolean addAttachmentItemId(int itemId) {
        List<Integer> result = makeAttachmentList(event.getFileAttachment());
        if (result.contains(itemId) == false) {
            boolean add = result.add(itemId);
            saveFileAttachment(result);
            return add;
        } else {
            return false;
        }
    }

    @Override
    public boolean deleteAttachmentItemId(int itemId) {
        List<Integer> result = makeAttachmentList(event.getFileAttachment());
        if (result.contains(itemId)) {
            // The id is boxed so that List.remove removes the value; remove(int) would remove by
            // position.
            boolean remove = result.remove(Integer.valueOf(itemId));
            saveFileAttachment(result);
            return remove;
        } else {
            return false;
        }
    }

    @Override
    public void clearAttachmentItemIdList() {
        // An empty string reads back as an empty list, because makeAttachmentList skips
        // zero-length input.
        event.setFileAttachment(new String());
    }

    @Override
    public String getNotifyId() {
        return notify.getId();
    }

    @Override
    public String getName() {
        return notify.getName();
    }

    @Override
    public APINotifyDefn.NotifyType getType() {
        // Unknown or null types fall through every branch and report INSERT.
        APINotifyDefn.NotifyType result = APINotifyDefn.NotifyType.INSERT;

        String type = notify.getType();

        if ("insert".equalsIgnoreCase(type)) {
            result = APINotifyDefn.NotifyType.INSERT;

        } else if ("update".equalsIgnoreCase(type)) {
            result = APINotifyDefn.NotifyType.UPDATE;

        } else if ("delete".equalsIgnoreCase(type)) {
            result = APINotifyDefn.NotifyType.DELETE;

        } else if ("cron".equalsIgnoreCase(type)) {
            result = APINotifyDefn.NotifyType.CRON;
        }

        return result;
    }

    @Override
    public String getNotifyTitle() {
        // An override set by setNotifyTitle wins over the definition's title. The cast fails if a
        // non-String was stored under this key.
        String fixed = (String) parameter.get("noVelocity.fixedMailSubject");
        if (fixed != null) return fixed;
        return notify.getTitle();
    }

    @Override
    public void setNotifyTitle(String title) {
        parameter.put("noVelocity.fixedMailSubject", title);
    }

    public String getNotifyBody() {
        String fixed = (String) parameter.get("noVelocity.fixedMailBody");
        if (fixed != null) return fixed;
        return notify.getContent();
    }

    public void setNotifyBody(String body) {
        parameter.put("noVelocity.fixedMailBody", body);
    }

    /**
     * カンマ区切りの添付ファイルID文字列を添付ファイルIDリストに変換します。
     * @param strIds カンマ区切りの添付ファイルIDの文字列
     */
    private List<Integer> makeAttachmentList(String strIds) {
        List<Integer> attachmentItemIdList = new ArrayList<Integer>();

        // null or "" gives an empty list; "12,34" gives [12, 34].
        if (strIds != null && strIds.length() > 0) {
            String[] strFileItemIdArray = strIds.split(",");
            for (String itemId : strFileItemIdArray) {
                attachmentItemIdList.add(Integer.parseInt(itemId));
            }
        }
        return attachmentItemIdList;
    }

    /**
     * 添付ファイルIDリストを重複を除いたカンマ区切り文字列としてイベントに設定します。
     * @param fileAttachmentIdList ファイル添付IDリスト
     */
    private void saveFileAttachment(List<Integer> fileAttachmentIdList) {
        StringBuilder result = new StringBuilder();

        if (fileAttachmentIdList != null && fileAttachmentIdList.size() > 0) {
            // The HashSet drops duplicates, so the written order follows set iteration, not the
            // list. An empty or null list writes "".
            Set<Integer> deleteSameElement = new HashSet<>(fileAttachmentIdList);
            int pos = 0;
            for (Integer fileAttachmentId : deleteSameElement) {
                if (pos > 0) {
                    result.append(",");
                }
                result.append(fileAttachmentId);
                pos++;
            }
        }

        event.setFileAttachment(result.toString());
    }
}
