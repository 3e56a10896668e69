/*
 * Presents one smart database record, named by a binder id and a record id, as a SmartDocument.
 * The binder and the document are loaded through SmartdbUtil on first use and kept in fields, so
 * later getters reuse them. Accounts from the record are swapped for accounts from the shared
 * HbkAccountCache with the same id. Any failure in a getter is rethrown as an
 * IllegalStateException naming the method and both ids.
 */
package jp.co.fenritia.hibiki.workflow.smartdb;

import java.util.Date;

import jp.co.fenritia.hibiki.api.common.account.Account;
import jp.co.fenritia.hibiki.api.common.account.HbkAccountCache;
import jp.co.fenritia.hibiki.api.smartdb.SmartDocument;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.brd.service.SmartdbUtil;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItemData;
import jp.co.fenritia.insuite.smartcab.impl.NullItem;

public class WrappedDataRecord implements SmartDocument {

    private final long binderId;
    private final long recordId;
    private final HbkAccountCache accounts;
    /**
     * Both stay null until first needed; getBinder and getDoc fill them and then reuse them.
     */
    private Binder binder;
    private SmartdbUtil.ExtDocument doc;

    public WrappedDataRecord(long binderId, long recordId,
            HbkAccountCache accounts) {
        this.binderId = binderId;
        this.recordId = recordId;
        this.accounts = accounts;
    }

    @Override
    public long getBinderId() {
        return binderId;
    }

    @Override
    public String getItemData(String itemHandle) {
        try {
            FormItem item = getBinder().getSmartCabinet().getForm()
                    .findItem(itemHandle);
            // An unknown handle, or a NullItem placeholder, yields null rather than an error, as
            // does a record with no data for the item.
            if (item == null || item instanceof NullItem) {
                return null;
            }
            FormItemData data = this.getDoc().getRecord().getData(item);
            if (data == null) {
                return null;
            }
            // AbstractFormItemData is formatted through its DAO, passing null as the last
            // argument; other data falls back to its own toString.
            if (data instanceof AbstractFormItemData) {
                return ((AbstractFormItemData) data).getDAO().toString(item,
                        data, null);
            }
            return data.toString();
        } catch (Exception e) {
            throw createExceptionBecauseOfErrorOccurred(e, "getItemData("
                    + itemHandle + ")");
        }
    }

    @Override
    public long getRecordId() {
        return recordId;
    }

    private Binder getBinder() {
        if (binder != null) {
            return binder;
        }
        // If the lookup returns null the field stays null, so the next call tries again.
        return (binder = new SmartdbUtil(null).getBinder(binderId));
    }

    private SmartdbUtil.ExtDocument getDoc() throws Exception {
        if (doc != null) {
            return doc;
        }
        // getBinder runs first, so loading the document also loads the binder if needed; a null
        // result is not cached.
        return (doc = new SmartdbUtil(null).loadDocument(this.getBinder(),
                recordId));
    }

    /**
     * Null stays null; otherwise the record's account is replaced by the cache's account with the
     * same id.
     */
    private Account ac(
            jp.co.fenritia.insuite.common.account.Account account) {
        if (account == null) {
            return null;
        }
        return accounts.getAccount(account.getId());
    }

    @Override
    public Account getRegAccount() {
        try {
            return ac(getDoc().getRecord().getRegAccount());
        } catch (Exception e) {
            throw createExceptionBecauseOfErrorOccurred(e, "getRegAccount");
        }
    }

    @Override
    public Date getRegDate() {
        try {
            return getDoc().getRecord().getRegDate();
        } catch (Exception e) {
            throw createExceptionBecauseOfErrorOccurred(e, "getRegDate");
        }
    }

    @Override
    public String getTitle() {
        try {
            // The title is computed by BinderService from the binder's form and the record rather
            // than read from a stored value.
            return BinderService.singleton.getDocumentTitle(getBinder()
                    .getSmartCabinet().getForm(), getDoc().getRecord());
        } catch (Exception e) {
            throw createExceptionBecauseOfErrorOccurred(e, "getTitle");
        }
    }

    @Override
    public Account getLastUpdAccount() {
        try {
            return ac(getDoc().getRecord().getLastUpdAccount());
        } catch (Exception e) {
            throw createExceptionBecauseOfErrorOccurred(e, "getLastUpdAccount");
        }
    }

    @Override
    public Date getLastUpdDate() {
        try {
            return getDoc().getRecord().getLastUpdDate();
        } catch (Exception e) {
            throw createExceptionBecauseOfErrorOccurred(e, "getLastUpdDate");
        }
    }

    @Override
    public Account getDelAccount() {
        try {
            return ac(getDoc().getRecord().getDelAccount());
        } catch (Exception e) {
            throw createExceptionBecauseOfErrorOccurred(e, "getDelAccount");
        }
    }

    @Override
    public Date getDelDate() {
        try {
            return getDoc().getRecord().getDelDate();
        } catch (Exception e) {
            throw createExceptionBecauseOfErrorOccurred(e, "getDelDate");
        }
    }

    /**
     * Returns rather than throws, so each caller writes throw with it; for getRegDate on binder 5,
     * record 12 the message is "getRegDate for binderId: 5 recordId: 12 failed because of an error
     * occurred. error:" followed by the cause's message, and the cause is chained.
     */
    private IllegalStateException createExceptionBecauseOfErrorOccurred(
            Exception e, String method) {

        String msg = method + " for binderId: " + binderId + " recordId: "
                + recordId + " failed because of an error occurred. error:"
                + e.getMessage();

        return new java.lang.IllegalStateException(msg, e);
    }

    @Override
    public boolean isDeleted() {
        try {
            return getDoc().getRecord().isDeleted();
        } catch (Exception e) {
            throw createExceptionBecauseOfErrorOccurred(e, "isDeleted");
        }
    }
}
