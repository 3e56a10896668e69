/*
 * A DataRecord wrapper holding a numeric id, a comparable value and a wrapped record drec;
 * equality, ordering and hashing use only the id, while the record accessors forward to drec.
 * isDeleted returns false without asking drec. Every forwarding method needs drec to be set.
 */
package jp.co.fenritia.insuite.smartcab.impl.finder;

import java.util.Date;
import java.util.Set;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;

public class TinyElement implements DataRecord {

    /**
     * Sole key for equals, compareTo and hashCode; it is set independently of drec's record id.
     */
    public long id;

    /**
     * Read here only by toString.
     */
    public Comparable c;

    public DataRecord drec;

    @Override
    public boolean equals(Object obj) {
        // Two elements with the same id are equal even if their other fields differ.
        if (obj instanceof TinyElement) {
            final TinyElement that = (TinyElement) obj;
            return that.id == this.id;
        } else {
            return false;
        }
    }

    @Override
    public int compareTo(Object o) {
        // Orders by id alone, consistent with equals, e.g. ids 3 and 7 give -1; a non-TinyElement
        // argument throws ClassCastException.
        final TinyElement that = (TinyElement) o;
        return id < that.id ? -1 : id == that.id ? 0 : 1;
    }

    @Override
    public String toString() {
        return "[" + id + "," + c + "]";
    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits onto the low 32, e.g. id (1L << 32) | 1 gives (1L << 32) ^ 1 = 1L
        // << 32, which casts to 0.
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public FormItemData getData(FormItem item) {
        // Item data is read from the wrapped record.
        return drec.getData(item);
    }

    @Override
    public FormItemData getData(int itemId) {
        return drec.getData(itemId);
    }

    @Override
    public FormItemData getData(Integer itemId) {
        return drec.getData(itemId);
    }

    @Override
    public long getDbId() {
        return drec.getDbId();
    }

    @Override
    public Set<Integer> getItemIdList() {
        return drec.getItemIdList();
    }

    @Override
    public Account getLastUpdAccount() {
        return drec.getLastUpdAccount();
    }

    @Override
    public int getLastUpdAccountId() {
        return drec.getLastUpdAccountId();
    }

    @Override
    public Date getLastUpdDate() {
        return drec.getLastUpdDate();
    }

    @Override
    public long getRecordId() {
        return drec.getRecordId();
    }

    @Override
    public Account getRegAccount() {
        return drec.getRegAccount();
    }

    @Override
    public int getRegAccountId() {
        return drec.getRegAccountId();
    }

    @Override
    public Date getRegDate() {
        return drec.getRegDate();
    }

    @Override
    public Exception getValidationException() {
        return drec.getValidationException();
    }

    @Override
    public boolean isValid() {
        return drec.isValid();
    }

    @Override
    public void setDbId(long id) {
        // Writes through to drec, so the wrapped record itself is changed.
        drec.setDbId(id);
    }

    @Override
    public void setRecordId(long recordId) {
        drec.setRecordId(recordId);
    }

    @Override
    public boolean isDeleted() {
        // Constant false regardless of drec, while the deletion account and date getters still
        // forward to drec.
        return false;
    }

    @Override
    public int getDelAccountId() {
        return drec.getDelAccountId();
    }

    @Override
    public Account getDelAccount() {
        return drec.getDelAccount();
    }

    @Override
    public Date getDelDate() {
        return drec.getDelDate();
    }

}
