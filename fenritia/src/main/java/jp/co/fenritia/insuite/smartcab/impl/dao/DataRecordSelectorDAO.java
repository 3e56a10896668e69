/*
 * Persists and restores the data of a record-selector form item, which refers to a record in
 * another binder by numeric record ID and, when that binder has a master, by the master's primary
 * key. On save, the key goes to param1 (or, without a master, the ID as text) and the ID goes to
 * param3. The write happens at once, or is merged into the record's pending raw data when an
 * update context is open. Loading reads param3 back into the value, and bulk loading parses text
 * of the form "id-key", looking the key up in the referenced record when it is absent.
 */
package jp.co.fenritia.insuite.smartcab.impl.dao;

import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import jp.co.fenritia.insuite.brd.DataRecordSelectorData;
import jp.co.fenritia.insuite.brd.DataRecordSelectorItem;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.helper.CABHelper;
import jp.co.fenritia.insuite.smartcab.impl.RawDataRecord;
import jp.co.fenritia.insuite.smartcab.impl.SmartDatabaseImpl;
import jp.co.fenritia.insuite.system.utils.DAProf;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DataRecordSelectorDAO extends AbstractFormItemDataDAO {
    private static final Log log = LogFactory.getLog(DataRecordSelectorDAO.class);

    public static final DataRecordSelectorDAO singleton = new DataRecordSelectorDAO();

    private DataRecordSelectorDAO() {
    }

    /**
     * Chooses the text stored in param1. It is null when refBinder is null. For a binder with a
     * master it is the primary key, with empty or any-case "NULL" mapped to null; otherwise it is
     * the value as text, so 42 gives "42". An SQLException from getMaster is logged and yields
     * null.
     */
    private String convertParam1(Binder refBinder, String primaryKey, Long value) {

        if (refBinder == null) {
            log.error("refBinder is null");
            return null;
        }

        try {
            if( refBinder.getMaster() != null ) {
                if( StringUtils.isEmpty(primaryKey) || StringUtils.equalsIgnoreCase(primaryKey, "NULL")) {
                    return null;
                } else {
                    return primaryKey;
                }
            } else {
                return value.toString();
            }
        } catch (SQLException sqle) {
            log.error( sqle.getMessage());
            return null;
        }
    }

    @Override
    public int getType() {
        return FormItemData.BINDER_REFERENCE_DATARECORDSELECTOR;
    }

    /**
     * バルクロードから不定形のデータ形式でデータを入力する
     */
    @Override
    public void bulkInsert(BulkLoaderCallbacks loader, FormItem formItem, Object serializedForm) throws Exception {
        // Null input and any object that is not a String are ignored without inserting.
        if(serializedForm == null) {
            return;
        } else if(serializedForm instanceof String){
            // The text is split at the first hyphen: "123-ABC" yields ID 123 and key "ABC", and
            // "123" yields ID 123 with an empty key. An empty ID part, as in "-ABC", leaves the ID
            // at 0.
            String refBinderIdStr = StringUtils.substringBefore((String)serializedForm, "-");

            String mainMasterPK = StringUtils.substringAfter((String) serializedForm, "-");

            long refRecordId = 0;

            if (StringUtils.isNotEmpty(refBinderIdStr)){
                // Text that is not a valid long makes parseLong throw NumberFormatException out of
                // bulkInsert.
                refRecordId = Long.parseLong(refBinderIdStr);
            }

            // A missing or "NULL" key is looked up in the referenced record; if that also gives
            // null, the record ID as text is stored instead.
            if( StringUtils.isEmpty(mainMasterPK) || StringUtils.equalsIgnoreCase("NULL", mainMasterPK)) {
                mainMasterPK = getMainMasterPK(formItem, refRecordId);
            }

            // Passes the key (or the ID text) and the numeric ID to the loader, then inserts one
            // row.
            loader.setParams(null, StringUtils.isEmpty(mainMasterPK) ? String.valueOf(refRecordId) : mainMasterPK, (String) null, Long.valueOf(refRecordId));
            loader.doInsert();
        }
    }

    /**
     * Returns the referenced record's value for the form item bound to the master's primary-item
     * key. It returns null when the ID is 0, when the binder, master, cabinet, form, item or
     * record is missing, when the value is empty or "NULL", or when anything throws.
     */
    private String getMainMasterPK(FormItem formItem, long refRecordId) {

        if( refRecordId == 0) {
            return null;
        }

        DataRecordSelectorItem item = (DataRecordSelectorItem) formItem;

        if(item.getBinder() == null) {
            return null;
        }

        try {
            if( item.getBinder().getMaster() == null) {
                return null;
            } else {
                String masterItemKey = item.getBinder().getMasterSuperView().getMasterPrimaryItemKey();

                SmartCabinet cabinet = item.getBinder().getSmartCabinet();

                if(cabinet == null || cabinet.getForm() == null) {
                    return null;
                } else {
                    FormItem masterItem = item.getBinder().getSmartCabinet().getForm().findItemByMasterItemKey(masterItemKey);
                    if(masterItem == null) {
                        return null;
                    } else {
                        // The referenced record is read with the current request's account.
                        DataRecord dataRecord = item.getBinder().getSmartCabinet().getDatabase().get(refRecordId, SessionValidator.getRequestAccount(), null);

                        if(dataRecord == null) {
                            return null;
                        } else {
                            FormItemData data = dataRecord.getData(masterItem);
                            if(!StringUtils.isNotEmpty(data.toString())
                                    || StringUtils.equalsIgnoreCase(data.toString(),"NULL")) {
                                return null;
                            } else {
                                return data.toString();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception in the lookup is logged without its details and turned into null.
            log.error("Faild to set PrimaryKey");
            return null;
        }
    }

    /**
     * DataRecordSelectorDataの状態を文字列に変換する
     */
    @Override
    public String toString(FormItem formItem, FormItemData data, Account account) {
        final DataRecordSelectorData d = (DataRecordSelectorData) data;
        // The value comes first and renders as empty when null. A non-empty key is appended after
        // a hyphen, so value 123 with key "ABC" gives "123-ABC" and without a key gives "123", the
        // same layout bulkInsert parses.
        ArrayList<String> values = Lists.newArrayList(ObjectUtils.toString(d.getValue()));
        String primaryKey = d.getPrimaryKey();
        if( StringUtils.isNotEmpty(primaryKey) || StringUtils.equalsIgnoreCase( "NULL", primaryKey)) {
            values.add( primaryKey);
        }

        return StringUtils.join( values, "-");
    }

    /**
     * テーブルに永続化する
     */
    public boolean save(DataRecordSelectorData target, QueryRunner q, SmartDatabaseImpl database, FormItem formItem, Account updAccount, Date updDate)
            throws SQLException {
        // Invalid data is not written and reports false.
        if (!target.isValid()) {
            return false;
        }

        // Update info is stamped before choosing the write path, so both paths see it.
        target.setUpdInfo(updAccount, updDate);
        final Long value = target.getValue();
        final String primaryKeyValue = target.getPrimaryKey();     //TODO: ここでNULLチェックが必要か？
        SmartDatabaseImpl.UpdateContext updateContext = database.getUpdateContext(target.getRecordId());
        // With an update context open for the record, the change is merged into its pending raw
        // record instead of being written now. The result says whether anything was contributed.
        if (updateContext != null) {
            // レコードがアップデート中の場合は遅延書き込み
            DAProf prof = CABHelper.startLastProfChild(SessionValidator.getRequestContext(), "DataRecordSelectorDAO.save");
            boolean saved = contributeNewDataToRawRecord(updateContext, target);
            CABHelper.finishProf(prof);
            return saved;
        }
        else {
            // Otherwise the row is written at once, with the null flag taken from the value,
            // param1 from convertParam1, no param2, and the ID as param3.
            return simpleVer0Update(q, database, target, value == null, convertParam1(target.getRefBinder(), primaryKeyValue, value), null, BigDecimal.valueOf(value));
        }
    }

    /**
     * Adds the item's raw data to the pending record only when the old record or its item data is
     * absent, or the values differ. An unchanged selector returns false and leaves the pending
     * record untouched.
     */
    private boolean contributeNewDataToRawRecord(SmartDatabaseImpl.UpdateContext updateContext, DataRecordSelectorData targetData) {
        DataRecord oldDataRecord = updateContext.oldDataRecord;
        DataRecordSelectorData oldTargetData = (DataRecordSelectorData) (oldDataRecord == null ? null : oldDataRecord.getData(targetData.getItemId()));

        if (oldTargetData == null || !isSameValue(targetData, oldTargetData)) {
            RawDataRecord.RawItemData rawData = convertToRawData(targetData);
            RawDataRecord newRawRecord = updateContext.newRawRecord;
            newRawRecord.put(targetData.getItemId(), rawData);
            return true;
        }
        else return false;
    }

    /**
     * Null primary keys compare as empty strings, so null and "" count as equal; the record IDs
     * must also compare equal.
     */
    private boolean isSameValue(DataRecordSelectorData data, DataRecordSelectorData oldValue) {
        return ComparisonChain.start()
                .compare(StringUtils.defaultString( data.getPrimaryKey())
                        ,StringUtils.defaultString( oldValue.getPrimaryKey()))
                .compare(data.getValue(), oldValue.getValue()).result() == 0; // Long用もある
    }

    private RawDataRecord.RawItemData convertToRawData(DataRecordSelectorData data) {
        // The raw params mirror the immediate write path: param1 from convertParam1, param2 null
        // and the ID as param3, tagged with this DAO's type.
        RawDataRecord.RawParams params = new RawDataRecord.RawParams(zero, getType());
        params.setParam1(convertParam1(data.getRefBinder(), data.getPrimaryKey(), data.getValue()));
        params.setParam2(null);
        params.setParam3(BigDecimal.valueOf(data.getValue()));
        return new RawDataRecord.RawItemData(data.getItemId(), params);
    }

    public void load(DataRecordSelectorData target, QueryRunner q, SmartDatabaseImpl db, Account loadAccount) throws SQLException {
        // The target is cleared first, so it stays empty when loadRow finds no row.
        target.clear();
        load(q, target, loadRow(q, db, target));
    }

    public void set(DataRecordSelectorData target, QueryRunner q, FormItemTableRow row) throws SQLException {
        // As in load, clearing first means a null row leaves the target empty.
        target.clear();
        load(q, target, row);
    }

    @Override
    protected void load(QueryRunner q, FormItemData data, FormItemTableRow row) {
        DataRecordSelectorData target = (DataRecordSelectorData) data;
        // A null row leaves the target as it is.
        if (row != null) {
            convertToFormItemData(row, target);
        }
    }

    public void convertToFormItemData(FormItemTableRow row, DataRecordSelectorData target) {
        setCommonFields(target, row);
        // Here only param3 is read back into the value, as a long; a null param3 gives a null
        // value.
        target.setValue(row.param3!= null ? row.param3.longValue() : null);
    }

    @Override
    public void load(Collection<? extends DataRecord> records, QueryRunner q, FormItem formItem, Account loadAccount) {
        // Collection loading is delegated to simpleCollectionLoad through a raw Collection cast.
        simpleCollectionLoad((Collection) records, q, formItem, loadAccount);
    }

    @Override
    public ExtendedBulkLoaderCallbacks getExtendedBulkLoaderCallbacks() {
        // This DAO supplies no extended bulk-loader callbacks.
        return null;
    }

    @Override
    public void fromString(FormItem formItem, FormItemData data, Account account, String strValue) {
        DataRecordSelectorData d = (DataRecordSelectorData) data;
        // Empty text, and any text Long.valueOf rejects such as "12a", both set the value to null
        // instead of throwing.
        if (StringUtils.isEmpty(strValue)) {
            d.setValue( null);
        } else {
            try {
                d.setValue(Long.valueOf(strValue));
            } catch (NumberFormatException e) {
                d.setValue( null);
            }
        }
    }
}
