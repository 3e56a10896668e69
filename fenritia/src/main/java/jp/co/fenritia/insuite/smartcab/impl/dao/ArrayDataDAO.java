/*
 * Maps an array-valued form item to and from indexed table rows, where each row carries a
 * position, a data-type code and up to three params. Loading fetches rows and rebuilds the list in
 * index order through loadFromIndexedRows. Saving has two paths. If the database has an update
 * context for the record, the change goes into a pending raw record. Otherwise the current
 * version-0 rows are read, merged with the new values, moved, and replaced by a batch insert. The
 * nested row type's constructor and convertValueToRawData apply the same value-to-type mapping, so
 * a change to one must be mirrored in the other.
 */
package jp.co.fenritia.insuite.smartcab.impl.dao;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.helper.CABHelper;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.smartcab.impl.FileFolderData;
import jp.co.fenritia.insuite.smartcab.impl.RawDataRecord;
import jp.co.fenritia.insuite.smartcab.impl.SmartDatabaseImpl;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.utils.DAProf;
import jp.co.fenritia.insuite.system.utils.DateUtil;
import jp.co.fenritia.insuite.system.utils.LongSet;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.CompareToBuilder;

public class ArrayDataDAO extends AbstractFormItemDataDAO {
    
    /**
     * The constructor is private, so the class itself creates only the shared singleton declared
     * below.
     */
    private ArrayDataDAO() { 
    }
    
    @Override
    public int getType() {
        // This value is also passed to every RawParams built in convertValueToRawData, before each
        // one's data type is set.
        return 0;
    }
    
    /**
     * Rows are fetched by loadChoices and mapped into FormItemTableRowWithDataType, then converted
     * exactly as set does.
     */
    public void load(ArrayData data, FormItem item, DatabaseSessionQueryRunner q, SmartDatabase db, Account loadAccount) throws SQLException {
        List<FormItemTableRowWithDataType> choices = loadChoices(q, db, data, FormItemTableRowWithDataType.class);
        loadFromIndexedRows(data, item, choices);
    }
    
    /**
     * This does the same conversion as load, but from rows the caller already holds, so no query
     * is run.
     */
    public void set(ArrayData data, FormItem item, DatabaseSessionQueryRunner runner, List<? extends FormItemTableRowWithDataType> choices) throws SQLException{
        loadFromIndexedRows(data, item, choices);
    }
    
    /**
     * This rebuilds the list element by element from the rows and then hands it to the target
     * together with the item.
     */
    private void loadFromIndexedRows(ArrayData target, FormItem item, List<? extends FormItemTableRowWithDataType> choices) {
        // With no rows the target is cleared and setArrayData is never called.
        if (choices == null || choices.isEmpty()) {
            target.clear();
            return;
        }
        
        boolean firstTime = true;
        ArrayList<Object> result = new ArrayList<Object>(choices.size());
        for (FormItemTableRowWithDataType choice : choices){
            // Only the first row supplies the common fields copied into the target.
            if (firstTime){
                setCommonFields(target, choice);
                firstTime = false;
            }
            switch (choice.type){
                case 1:
                    // ArrayList.add(index, e) throws IndexOutOfBoundsException when idx exceeds
                    // the current size, so rows must arrive sorted by idx from 0 with no gaps. For
                    // example, idx 0,1,2 works, but a first row with idx 1 fails.
                    result.add(choice.idx, new BigDecimal(choice.param1));
                    break;
                case 2:
                    result.add(choice.idx, choice.param1);
                    break;
                case 4:
                    throw new NotImplementedException("Date data is not yet implemented.");
                case 22:
                case 98:
                    // Codes 22 and 98 both load as ParamsDataBean, but saving writes every
                    // ParamsDataBean as 98, so a row loaded as 22 is saved back as 98.
                    result.add(choice.idx, new ParamsDataBean(choice.param1, choice.param2, choice.param3));
                    break;
                case 20:
                    // For code 20 only param3 matters, and it is turned into a Long by
                    // LongSet.convertToLong.
                    result.add(choice.idx, LongSet.convertToLong(choice.param3));
                    break;
                default:
                    throw new IllegalArgumentException("Data type " + choice.type + " is not supported");
            }
        }
        target.setArrayData(result, item);
    }
    
    /**
     * Returns false when nothing is written, either because the value is unchanged in the
     * update-context path or because the merge returns null. It returns true after new version-0
     * rows are inserted. Update info is stamped on the data before either path runs.
     */
    public boolean save(ArrayData<?> data, DatabaseSessionQueryRunner q, SmartDatabase db, FormItem item, Account updAccount, Date updDate) throws SQLException {
        DAProf prof = CABHelper.startLastProfChild(SessionValidator.getRequestContext(), "ArrayDataDAO.save");

        data.setUpdInfo(updAccount, updDate);

        // db must be a SmartDatabaseImpl or the cast fails. A non-null context sends the change to
        // the raw record, and no SQL runs in this method.
        SmartDatabaseImpl.UpdateContext updateContext = ((SmartDatabaseImpl) db).getUpdateContext(data.getRecordId());

        if (updateContext != null) {
            boolean saved = contributeNewDataToRawRecord(updateContext, data);
            // The profiler is finished on every return path so the profile tree stays balanced.
            CABHelper.finishProf(prof);

            return saved;
        }

        String table = getTableName(db, data);

        // 直近の登録内容を取得
        DAProf childProf = CABHelper.startProfChild(prof, "itemId:" + data.getItemId() +
                                                          " lockVer0Choices");
        List<FormItemTableRowWithDataType> ver0Rows = lockVer0Choices(q, table, data, FormItemTableRowWithDataType.class);

        CABHelper.finishProf(childProf);

        // 更新内容を取得
        List<FormItemTableRowWithDataType> newChoices = new ArrayList<FormItemTableRowWithDataType>();
        @SuppressWarnings("unchecked")
        List<Object> newData = (List<Object>) data.getArrayData(item);
        // Each element's list position becomes its row idx. For example, ["a", 5L] gives (0, type
        // 2, param1 "a", param3 3) and (1, type 20, param3 5).
        for (int i = 0; i < newData.size(); ++i) {
            addChoiceToList(newChoices, new FormItemTableRowWithDataType(i, newData.get(i)));
        }
        
        // 登録する値をマージ
        childProf = CABHelper.startProfChild(prof, "itemId:" + data.getItemId() +
                                                   " getUpdatedVer0Choices");
        // The merge gets the update date and account id, so the rows it returns carry the audit
        // values that insertVer0Choices reads from their first entry.
        List<FormItemTableRowWithDataType> updatedVer0Rows = getUpdatedVer0Choices(ver0Rows,
                                                                                   updDate,
                                                                                   updAccount.getId(),
                                                                                   newChoices);
        CABHelper.finishProf(childProf);

        // マージ結果がnullの場合は処理中断する
        if (updatedVer0Rows == null) {
            CABHelper.finishProf(prof);

            return false;
        }

        // move current ver0 rows
        if (ver0Rows != null) {
            childProf = CABHelper.startProfChild(prof, "itemId:" + data.getItemId() +
                                                       " moveVer0Rows");
            moveVer0Rows(q, table, data);
            CABHelper.finishProf(childProf);
        }

        // 今回更新と同じ内容を採用して、新しいver.0を作成する
        childProf = CABHelper.startProfChild(prof, "itemId:" + data.getItemId() +
                                                   " insertVer0Choices");
        // The ids are boxed here because they are placed directly into the batch bind arrays.
        insertVer0Choices(q, table, new Long(data.getDatabaseId()), 
                                    new Long(data.getRecordId()), 
                                    new Integer(data.getItemId()), 
                                    updatedVer0Rows);
        CABHelper.finishProf(childProf);

        CABHelper.finishProf(prof);

        return true;
    }

    /**
     * This compares the old and new lists and, if they differ, stores a raw copy of the new value
     * in the context's new raw record under this item's id. It returns whether anything was
     * stored.
     */
    private boolean contributeNewDataToRawRecord(SmartDatabaseImpl.UpdateContext updateContext, ArrayData<?> data) {
        DataRecord oldDataRecord = updateContext.oldDataRecord;
        // The old value is taken from the context's old record, and a missing record or item
        // counts as null.
        ArrayData<?> oldData = (oldDataRecord == null) ? null : (ArrayData<?>) oldDataRecord.getData(data.getItemId());
        List<?> oldValue = (oldData == null) ? null : oldData.getArrayData(null);
        List<?> value = (data == null) ? null : data.getArrayData(null);
        // 値に変更がない
        if (isSameValue(oldValue, value)) {
            return false;
        }
        // 渡されたDataRecodの値をRawItemDataに変換
        RawDataRecord.RawItemData rawData = convertValueToRawData(data.getItemId(), value);
        // 作成したRawItemDataを新しいRawDataRecordに追加
        RawDataRecord newRawRecord = updateContext.newRawRecord;
        newRawRecord.put(data.getItemId(), rawData);

        return true;
    }

    /**
     * Null and empty lists are treated alike, so null and [] are equal, while [] and [1] differ.
     * Lists of equal size are then compared element by element at each index.
     */
    private boolean isSameValue(List<?> oldValue, List<?> newValue) {
        if (CollectionUtils.isEmpty(newValue) && CollectionUtils.isEmpty(oldValue)) {
            return true;
        } else if (CollectionUtils.isEmpty(newValue) && !CollectionUtils.isEmpty(oldValue)) {
            return false;
        } else if (!CollectionUtils.isEmpty(newValue) && CollectionUtils.isEmpty(oldValue)) {
            return false;
        } else if (newValue.size() != oldValue.size()) {
            return false;
        }
        for (int index = 0; index < newValue.size(); index++) {
            Object v1 = newValue.get(index);
            Object v2 = oldValue.get(index);
            // Elements are compared by CompareToBuilder.reflectionCompare, which compares their
            // fields reflectively rather than calling equals.
            int res = CompareToBuilder.reflectionCompare(v1, v2);
            if (res != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * This builds the raw form of a list, one RawParams per element, using the same type mapping
     * as the FormItemTableRowWithDataType constructor.
     */
    private RawDataRecord.RawItemData convertValueToRawData(int itemId, List<?> value) {
        List<RawDataRecord.RawParams> rawList = Lists.newArrayList();
        // A null or empty list becomes a single entry at NULL_CHOICE's index with type 99.
        if (CollectionUtils.isEmpty(value)) {
            // NULL_CHOICEを採用
            RawDataRecord.RawParams params = new RawDataRecord.RawParams(NULL_CHOICE.idx, 99);
            rawList.add(params);
        } else {
            for (int index = 0; index < value.size(); index++) {
                Object data = value.get(index);
                RawDataRecord.RawParams params = new RawDataRecord.RawParams(index, getType());
                // A null element gets type 99 and no params are set.
                if (data == null) {
                    params.setDataType(99);
                } else if (data instanceof Long || data instanceof Integer) {
                    params.setDataType(20);
                    params.setParam3(new BigDecimal(((Number) data).longValue()));
                } else if (data instanceof Number) {
                    // For other numbers, param1 is the toString form and param3 is the same value
                    // as a BigDecimal. For example, 1.5 gives "1.5" and 1.5.
                    params.setDataType(1);
                    String param1 = data.toString();
                    BigDecimal param3;
                    if (data instanceof BigDecimal) {
                        param3 = (BigDecimal) data;
                    } else {
                        param3 = new BigDecimal(param1);
                    }
                    params.setParam1(param1);
                    params.setParam3(param3);
                } else if (data instanceof String) {
                    // For strings, param3 stores the string length. For example, "abc" gives 3.
                    params.setDataType(2);
                    String param1 = (String) data;
                    BigDecimal param3 = BigDecimal.valueOf(param1.length());
                    params.setParam1(param1);
                    params.setParam3(param3);
                } else if (data instanceof ParamsDataBean) {
                    // Every ParamsDataBean is written as type 98 with its three params copied as
                    // they are.
                    params.setDataType(98);
                    ParamsDataBean bean = (ParamsDataBean) data;
                    params.setParams(bean.getParam1(), bean.getParam2(), bean.getParam3());
                } else {
                    // Any other element type, including a file entry, stops the conversion with
                    // IllegalArgumentException.
                    throw new IllegalArgumentException("Data type " + data + " is not supported");
                }
                rawList.add(params);
            }
        }
        return new RawDataRecord.RawItemData(itemId, rawList);
    }
    
    /**
     * A table row that also carries the data-type code. Its constructor turns a list element into
     * a row ready for insert.
     */
    public static class FormItemTableRowWithDataType extends FormItemTableRowWithIndex {
        
        public int type;
        
        public FormItemTableRowWithDataType() {}
        
        protected FormItemTableRowWithDataType(int index, Object data) {
            super(index, null, null, null);
            
            // A null element becomes type 99 with param3 zero and both text params "NULL". This
            // differs from convertValueToRawData, which leaves the params unset for null.
            if (data == null) {
                type = 99;
                param3 = bigZero;
                param1 = "NULL";
                param2 = "NULL";
            } else if (data instanceof Long || data instanceof Integer) {
                type = 20;
                param3 = new BigDecimal(((Number) data).longValue());
            } else if (data instanceof Number) {
                type = 1;
                param1 = data.toString();
                param3 = (data instanceof BigDecimal) ? (BigDecimal) data : new BigDecimal(param1);
            } else if (data instanceof String) {
                type = 2;
                param1 = (String) data;
                // param3 stores the string length, the same value that convertValueToRawData
                // computes with BigDecimal.valueOf.
                param3 = new BigDecimal(((String)data).length());
            } else if (data instanceof ParamsDataBean) {
                type = 98;
                ParamsDataBean bean = (ParamsDataBean) data;
                param1 = bean.getParam1();
                param2 = bean.getParam2();
                param3 = bean.getParam3();
            } else {
                throw new IllegalArgumentException("Data type " + data + " is not supported");
            }
        }
        
        /**
         * Accepts the type code as a Number or as numeric text. Non-numeric text makes
         * Integer.parseInt throw NumberFormatException, and any other object is rejected.
         */
        public void setData_Type(Object type) {
            if (type instanceof Number) {
                this.type = ((Number)type).intValue();
            } else if (type instanceof String) { 
                this.type = Integer.parseInt((String)type);
            } else {
                throw new IllegalArgumentException("cannot get data type from " + type);
            }
        }
        
        @Override
        public boolean equals(Object o) {
            // Two rows are equal only when the parent comparison holds and their type codes also
            // match.
            boolean s = super.equals(o);
            if (!s) {
                return false;
            }
            FormItemTableRowWithDataType r = (FormItemTableRowWithDataType) o;
            return (r.type == this.type);
        }
    }
    
    /**
     * A typed row that also holds a member id and an item id, each with a plain getter and setter.
     */
    public static class MemberTableRow extends FormItemTableRowWithDataType {
        private long memberId;
        
        
        private int itemId;
        
        public long getMemberId() {
            return memberId;
        }
        
        public void setMemberId(long memberId) {
            this.memberId = memberId;
        }
        
        public void setItemId(int itemId) {
            this.itemId = itemId;
        }
        
        public int getItemId() {
            return itemId;
        }
    }
    
    /**
     * Batch-inserts the rows as version 0 of the item. An empty list inserts nothing.
     */
    protected static void insertVer0Choices(DatabaseSessionQueryRunner q, String tableName, 
                                            Long databaseId, Long recordId, Integer itemId,  
                                            List<? extends FormItemTableRowWithDataType> choices) throws SQLException {
        if (choices.size() == 0) {
            return;
        }
        // The audit fields of the first row are applied to every inserted row.
        FormItemTableRow fields = choices.get(0);

        String upd_date = fields.upd_date;
        if (upd_date == null) {
            // When no update date is set, the current time is serialized with DateUtil.
            upd_date = DateUtil.serializeDate(new Date());
        }
        String reg_date = fields.reg_date;
        if (reg_date == null) {
            reg_date = upd_date; // first update
        }
        int reg_account = fields.reg_account;
        // A registering account of 0 falls back to the updating account.
        if (reg_account == 0) { 
            reg_account = fields.upd_account;
        }
        
        Integer upd = new Integer(fields.upd_account);
        Integer reg = new Integer(reg_account);

        // Each bind row has 13 values, one per placeholder in the INSERT below.
        Object[][] binds = new Object[choices.size()][13];
        for (int i = 0; i < choices.size(); ++i) {
            FormItemTableRowWithDataType f = choices.get(i);

            binds[i][0] = databaseId;
            binds[i][1] = recordId;
            binds[i][2] = itemId;
            binds[i][3] = new Integer(f.type);
            binds[i][4] = new Integer(f.idx);            
            // The VER column is bound to zero, which makes these rows the new version-0 set.
            binds[i][5] = zero;           
            // Empty or null text params are stored as "NULL", and a null param3 is stored as zero.
            binds[i][6] = StringUtils.defaultIfEmpty(f.param1, "NULL");
            binds[i][7] = StringUtils.defaultIfEmpty(f.param2, "NULL");
            binds[i][8] = f.param3 != null ? f.param3 : bigZero;
            binds[i][9] = upd;
            binds[i][10] = upd_date;
            binds[i][11] = reg;
            binds[i][12] = reg_date;
        }

        StringBuilder sqlbuf = new StringBuilder();
        sqlbuf.append("INSERT INTO ");
        sqlbuf.append(tableName);
        sqlbuf.append("(DB_ID,RECORD_ID,ITEM_ID,DATA_TYPE,INDX,VER,");
        sqlbuf.append("PARAM1,PARAM2,PARAM3,");
        sqlbuf.append("UPD_ACCOUNT,UPD_DATE,REG_ACCOUNT,REG_DATE,DEL_FLAG)");
        // DEL_FLAG is written as the literal 0, so it has no bind slot.
        sqlbuf.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,0)");

        q.batch(sqlbuf.toString(), binds);
    }
    
    @Override
    public String toString(FormItem formItem, FormItemData data, Account account) {
        
        if (data instanceof ArrayData) {
            return ((ArrayData)data).toString(formItem, account);
        }
        
        return super.toString(formItem, data, account);
    }
    
    @Override
    public void fromString(FormItem formItem, FormItemData data, Account account, String value) throws Exception {
        
        if (data instanceof ArrayData) {
            ((ArrayData)data).fromString(formItem, account, value);
        }
        else {
            super.fromString(formItem, data, account, value);
        }
    }

    @Override
    public void bulkInsert(BulkLoaderCallbacks loader, FormItem formItem, Object serializedForm) throws Exception {
        
        if (serializedForm == null) {
            return;
        }
        
        ArrayData<?> data = (ArrayData<?>)((AbstractFormItem)formItem).createNewDataObject();         
        data.fromString(formItem, loader.getLoadAccount(), serializedForm.toString());

        List<?> params = data.getArrayData(formItem);
        
        if (params == null || params.isEmpty()) {
            return;
        }
        
        // The loader must also implement InternalBulkLoaderCallbacks, because the item id and type
        // are set through that interface.
        InternalBulkLoaderCallbacks internal = (InternalBulkLoaderCallbacks) loader;
        List<FormItemTableRowWithIndex> news = new ArrayList<FormItemTableRowWithIndex>();
        
        int idx = 0;
        int itemId = formItem.getId();
        for(int i = 0; i < params.size(); ++i) {
            Object entry = params.get(i);
            // File entries are rejected with UnsupportedOperationException before any row is
            // added.
            if (entry instanceof FileFolderData.FileEntry) {
                throw new UnsupportedOperationException(getClass().getName());
            }
            addChoiceToList(news, new FormItemTableRowWithDataType(idx++, entry));
        }
        
        for(FormItemTableRowWithIndex datum : news) {

            FormItemTableRowWithDataType type = (FormItemTableRowWithDataType) datum;
            // The item id and type code are set before the params for each row, and then doInsert
            // writes that row.
            internal.setItemIdAndType(itemId, type.type);
            loader.setParams(type.idx, type.param1, type.param2, type.param3);

            loader.doInsert();
        }
    }
    
    public static final ArrayDataDAO singleton = new ArrayDataDAO();

    @Override
    public ExtendedBulkLoaderCallbacks getExtendedBulkLoaderCallbacks() {
        // No extended bulk-loader callbacks are supplied for array items.
        return null;
    }
}
