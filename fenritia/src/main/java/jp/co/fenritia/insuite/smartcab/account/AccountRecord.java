/*
 * Wraps one account as a read-only data record. The constructor copies the account's fields into a
 * map keyed by the fixed item ids declared below, and the getData overloads read from that map.
 * The record id is the account id and the database id is always 0. Both setters throw
 * UnsupportedOperationException, and the registration, update and deletion getters return null, 0
 * or false. Equality, hashing and ordering all go by the account id alone.
 */
package jp.co.fenritia.insuite.smartcab.account;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.impl.NumberData;
import jp.co.fenritia.insuite.smartcab.impl.TextData;
import jp.co.fenritia.insuite.system.Application;

import org.apache.commons.lang.builder.CompareToBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * アカウント情報をフォームアイテムのデータを格納するためのクラス
 * 
 *
 */
public class AccountRecord implements DataRecord {
    /**
     * フォームアイテムIDごとのデータ
     */
    private HashMap<Integer, FormItemData> formItemData;
    
    /**
     * アカウントID
     */
    private long mid;
    
    /**
     * These ids are the keys of formItemData, and AccountRecordItemMap builds its text items under
     * the same ids, so an id changed here must match there.
     */
    public static final Integer id_mid = new Integer(10001);
    public static final Integer id_name = new Integer(10002);
    public static final Integer id_phonetic_name = new Integer(10003);
    public static final Integer id_email = new Integer(10004);
    public static final Integer id_description = new Integer(10005);
    public static final Integer id_type = new Integer(10006);
    public static final Integer id_type_name = new Integer(10007);
    public static final Integer id_status = new Integer(10008);
    public static final Integer id_status_name = new Integer(10009);
    public static final Integer id_login_id = new Integer(10010);
    public static final Integer id_primary_assigned_account_id = new Integer(10011);
    public static final Integer id_primary_assigned_account_name = new Integer(10012);
    public static final Integer id_employeeNumber = new Integer(10013);
    
    /**
     * コンストラクタ
     * 
     * @param  account  アカウント
     * @param  locale   ロケール
     */
    public AccountRecord(Account account, Locale locale) {
        // With a null account the map stays empty and mid stays 0. Every getData call then returns
        // null, and the record equals any other record built from null.
        formItemData = new HashMap<Integer, FormItemData>(20);
        if (account != null) {
            this.mid = account.getId();
        
            // アカウント情報をformItemDataに格納する。
            formItemData.put(id_mid, new TextData(String.valueOf(mid)));
            formItemData.put(id_name, new TextData(account.getName(locale)));
            formItemData.put(id_phonetic_name, new TextData(account.getPhoneticName(locale)));
            formItemData.put(id_email, new TextData(account.getEmail()));
            formItemData.put(id_description, new TextData(account.getDescription(locale)));
            // Any failure reading the employeeNumber attribute stores an empty text instead. That
            // includes a ClassCastException when the value is not a String.
            try {
                formItemData.put(id_employeeNumber, new TextData((String)account.getAttribute("employeeNumber")));                               
            } catch (Exception e1) {
                formItemData.put(id_employeeNumber, new TextData(""));
            }
        
            // Type and status are kept as NumberData, while every other stored field is TextData.
            int type = account.getType();
            formItemData.put(id_type, new NumberData(type));
            int status = account.getStatus();
            formItemData.put(id_status, new NumberData(status));

            formItemData.put(id_login_id, new TextData(account.getLoginId()));
            // Both primary-assigned entries are added only when that account loads and is not
            // invisible. Any exception during the lookup is swallowed, so the two entries are just
            // absent and getData returns null for them.
            try {
                int assigned = account.getPrimaryAssignedAccount();
                Account assignedAccount = Application.getHibikiApplication().getAccountManager()
                        .getAccountInstance(assigned);
                if (assignedAccount != null && !assignedAccount.isInvisible()) {
                    formItemData.put(id_primary_assigned_account_id, new TextData(String.valueOf(assigned)));
                    formItemData.put(id_primary_assigned_account_name, new TextData(assignedAccount.getName(locale)));
                }
            } catch (Exception e) {}
        }
    }
    
    /**
     * コンストラクタ
     * 
     * @param  accountId  アカウントID
     * @throws Exception
     */
    public AccountRecord(int accountId, Locale viewer) throws Exception {
        // A null result from the account manager yields an empty record, as described for the
        // other constructor.
        this(Application.getHibikiApplication().getAccountManager().getAccountInstance(accountId), viewer);
    }

    public long getDbId() {return 0L;}
    public long getRecordId() {
        return mid;
    }
    public void setRecordId(long recordId) {
        throw new UnsupportedOperationException();
    }
    /**
     * A new set is built on each call and holds only the mid and name ids, even though
     * formItemData holds more keys.
     */
    public Set<Integer> getItemIdList() {
        Set<Integer> result = new HashSet<Integer>();
        result.add(id_mid);
        result.add(id_name);
        return result;
    }
    
    public FormItemData getData(int itemId) {
        // Boxes the int so the lookup uses the same Integer keys as the map.
        return this.formItemData.get(new Integer(itemId));
    }
    public FormItemData getData(Integer itemId) {
        return this.formItemData.get(itemId);
    }
    
    public FormItemData getData(FormItem item) {
        // A null item gives null instead of failing on item.getId().
        if (item == null) {
            return null;
        }
        else {
            return getData(item.getId());
        }
    }
    public Date getLastUpdDate() {return null;}
    public int getLastUpdAccountId() {
        return 0;
    }
    public Account getLastUpdAccount() {
        return null;
    }
    public Date getRegDate() {
        return null;
    }
    public int getRegAccountId() {
        return 0;
    }
    public Account getRegAccount() {
        return null;
    }
    public boolean isDeleted() {
        return false;
    }
    public int getDelAccountId() {
        return 0;
    }
    public Account getDelAccount() {
        return null;
    }
    public Date getDelDate() {
        return null;
    }
    public void setDbId(long id) { throw new UnsupportedOperationException(); }
    public boolean isValid() { return true; }
    public Exception getValidationException() { return null; }

    @Override
    public boolean equals(Object obj) {
        // Only mid is compared, which matches hashCode below. A null argument fails the instanceof
        // test and returns false.
        if (!(obj instanceof AccountRecord)) {
            return false;
        }
        AccountRecord dbrec = (AccountRecord)obj;
        return dbrec.mid == this.mid;
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 31).append(this.mid).toHashCode();
    }

    /**
     * Casts to DataRecord, so any other type throws ClassCastException. It compares this record's
     * db id, always 0, with the other's db id first, then mid with the other's record id. Example:
     * against another AccountRecord, 0 vs 0 ties, then mid 5 vs 7 gives a negative result.
     */
    public int compareTo(Object o) {
        DataRecord that = (DataRecord)(o);
        return new CompareToBuilder()
            .append(0L, that.getDbId())
            .append(this.mid, that.getRecordId())
            .toComparison();
    }
    
    public boolean isNew() {
        return false;
    }
}
