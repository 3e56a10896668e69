/*
 * Holds one form record: its database and record IDs, audit fields, validation state and a
 * per-item cache of loaded item data. Reading an item checks the cache first. On a miss, the
 * item's value is either computed in real time from other items or loaded through the owning
 * database, and then cached. The form is resolved lazily from the database's cabinet and kept in
 * smartForm. Every cache access goes through getDataMap, so a subclass can supply the map from
 * elsewhere. Records are equal, hashed and ordered by dbId then recordId.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.fenritia.hibiki.smartdb.doclike.DocumentLikeBean;
import jp.co.fenritia.hibiki.smartdb.docread.DocumentReadDefinition;
import jp.co.fenritia.hibiki.smartdb.docread.DocumentReadUtils;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.impl.dao.BinderDAO;
import jp.co.fenritia.insuite.brd.service.SmartdbUtil;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.CacheableFormItemData;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.DataRecordSource;
import jp.co.fenritia.insuite.smartcab.DynaChangeableItem;
import jp.co.fenritia.insuite.smartcab.DynaChangeableTriggerItem;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.SmartFormException;
import jp.co.fenritia.insuite.smartcab.impl.dao.FormItemDataDAO;
import jp.co.fenritia.insuite.smartcab.impl.dyna.DynaChangeHandler;
import jp.co.fenritia.insuite.system.Application;

import org.apache.commons.lang.builder.CompareToBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * レコードの実装.
 * 
 */
public class DataRecordImpl implements DataRecord {
    private static Log log = LogFactory.getLog(DataRecordImpl.class);

    // Database ID
    private long dbId = 0;

    // master database instance
    private SmartDatabaseImpl database = null;

    /**
     * SmartForm
     * 
     */
    protected SmartForm smartForm = null;

    // record ID
    private long recordId = 0;

    // is new db Id ?
    private boolean isNewDbId = false;

    // is new record id
    private boolean isNewRecordId = false;

    // key = item Id, value = item data
    private final Map<Integer, AbstractFormItemData> dataMap = new HashMap<Integer, AbstractFormItemData>();

    // last update date
    protected Date lastUpdDate = null;

    // last update account id
    protected int lastUpdAccountId = 0;

    // registered date
    protected Date regDate = null;

    // registered account id
    protected int regAccountId = 0;
    
    // delete account id
    protected int delAccountId = 0;

    // delete date
    protected Date delDate;

    // valid data flag
    // false => validationError
    private boolean valid = true;

    // SmartFormException
    private SmartFormException validationException = null;

    /**
     * Stays null until set. convertValidationException treats null as having no must-input errors.
     */
    private List<FormItem> mustInputErrors = null;

    /** is deleted this record */
    private boolean deleted = false;

    /** キュータイプ. 文書レコードが削除された場合 */
    public static final String INDEXER_QUEUE_TYPE_DELETED_DATA_RECORD = "DeletedDataRecord";
    /** キュータイプ. 大量の文書レコードが削除された場合 */
    public static final String INDEXER_QUEUE_TYPE_DELETED_DATA_RECORDS = "DeletedDataRecords";
    /** キュータイプ. データレコードが新規登録または更新された. */
    public static final String INDEXER_QUEUE_TYPE_DATA_RECORD = "DataRecord";

    /**
     * Any DataRecord with the same dbId and recordId counts as equal, whatever its concrete class.
     * hashCode uses the same two fields, so the two stay consistent.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof DataRecord) {
            DataRecord drec = (DataRecord) obj;
            return ((drec.getDbId() == this.dbId) && (drec.getRecordId() == this.recordId));
        }
        return false;
    }

    @Override
    public long getDbId() {
        return dbId;
    }

    @Override
    public void setDbId(long dbId) {
        this.dbId = dbId;
    }

    @Override
    public long getRecordId() {
        return recordId;
    }

    @Override
    public void setRecordId(long recordId) {
        this.recordId = recordId;
    }

    /**
     * A flag only; the database ID itself is not changed here.
     */
    protected boolean isNewDatabaseId() {
        return isNewDbId;
    }

    protected void setNewDatabaseId(boolean isNewDbId) {
        this.isNewDbId = isNewDbId;
    }

    /**
     * isNew reads this flag alongside recordId == 0.
     */
    protected boolean isNewRecordId() {
        return isNewRecordId;
    }

    protected void setNewRecordId(boolean isNewRecordId) {
        this.isNewRecordId = isNewRecordId;
    }

    /**
     * The single access point for the item cache. Overriding it replaces the cache for every
     * reader in this class.
     */
    Map<Integer, AbstractFormItemData> getDataMap() {
        return dataMap;
    }

    @Override
    public Set<Integer> getItemIdList() {
        // Returns a live key view of the item IDs loaded so far, not of every item on the form.
        return this.getDataMap().keySet();
    }

    @Override
    public FormItemData getData(int itemId) {
        return this.getData(new Integer(itemId));
    }

    /**
     * 項目指定のデータがロード済か.
     * @param itemId
     * @return
     */
    public boolean isDataLoaded(int itemId) {
        // In this class this is a cache check only; it never triggers a load.
        return this.getDataMap().containsKey(itemId);
    }

    /**
     * 指定されたデータを取得します。
     * @param itemId int item ID
     * @return データ
     */
    @Override
    public FormItemData getData(Integer itemId) {

        // A cached value returns at once, even when no database is attached.
        FormItemData data = (FormItemData) this.getDataMap().get(itemId);
        if (data != null) {
            return data;
        }
        if (this.database == null) {
            // invalid state
            return null;
        }
        // On first use the form is taken from the database's cabinet and stored in smartForm for
        // later lookups. If there is no cabinet, the method returns null.
        if (smartForm == null) {
            SmartCabinet cabinet = this.database.getCabinet();
            if (cabinet != null) {
                smartForm = cabinet.getForm();
            }
        }
        if (smartForm == null) {
            // invalid state
            return null;
        }

        // If the ID is not on the form, findItem's result goes to getData(FormItem), which returns
        // null for a null item.
        FormItem item = smartForm.findItem(itemId);
        return getData(item);
    }

    /**
     * 指定されたデータを取得します。
     * @param handle
     * @return データ
     */
    public FormItemData getData(String handle) {
        if (this.database == null) {
            // invalid state
            return null;
        }
        if (smartForm == null) {
            SmartCabinet cabinet = this.database.getCabinet();
            if (cabinet != null) {
                smartForm = cabinet.getForm();
            }
        }
        if (smartForm == null) {
            // invalid state
            return null;
        }
        // Unlike the Integer overload, there is no cache check up front. The lookup by item ID
        // happens inside getData(FormItem).
        FormItem item = smartForm.findItem(handle);
        return getData(item);
    }

    /**
     * 指定したデータを取得します。
     * @param item 項目
     * @return データ
     */
    @Override
    public synchronized FormItemData getData(FormItem item) {
        // This overload is synchronized on the record, and the other getData overloads delegate
        // their loads to it.
        if (item == null) {
            return null;
        }
        Integer id = item.getId();

        FormItemData data = (FormItemData) this.getDataMap().get(id);
        if (data != null) {
            return data;
        }

        if (this.database == null) {
            // invalid state
            return null;
        }

        try {
            // リアルタイム自動計算項目は、「リアルタイム計算処理」が走る
            if (ReferenceUtil.isRealtimeAutoCalculateItem(item)) {
                long t1 = System.currentTimeMillis();
                data = calRealtimeValue(item);
                long t2 = System.currentTimeMillis();
                log.debug("calRealtimeValue: " + (t2 - t1) + " ms");
            } else {
                data = database.loadItemData(null, this.recordId, item,
                        0, null);
            }
            // Only AbstractFormItemData results are cached. A null result is not cached, so a
            // missing value is fetched again on the next call.
            if (data instanceof AbstractFormItemData) {
                this.getDataMap().put(id, (AbstractFormItemData) data);
            }
            return data;

        } catch (Exception e) {
            log.error("failed to load item data dbId=" + this.dbId + " recordId=" + this.recordId + "  iid=" + id, e);
            return null;
        }
    }

    /**
     * リアルタイム計算（自動計算）
     * @param formItem
     * @return
     */
    private FormItemData calRealtimeValue(FormItem formItem) {

        // Relies on database being non-null; getData(FormItem) checks this before calling here.
        SmartCabinet cabinet = this.database.getCabinet();
        SmartForm form = cabinet.getForm();

        // prepare arguments
        HashMap<FormItem, Object> currentValueMap = new HashMap<FormItem, Object>();
        HashMap<FormItem, Object> lookupValueMap = new HashMap<FormItem, Object>();
        HashMap<FormItem, Object> resultValueMap = new HashMap<FormItem, Object>();

        // リアルタイム計算に必要な項目
        AbstractFormItem absItem = (AbstractFormItem) formItem;
        Set<Integer> neededItems = absItem.getRealtimeReferNeededItems(cabinet);

        // Only simple outer items that are not themselves real-time calculated are fetched ahead
        // of time. Fetching uses getData, so those values also land in this record's cache.
        for (int neededItemId : neededItems) {
            FormItem item = form.findItem(neededItemId);
            // 項目がシンプル項目でリアルタイム自動計算項目ではない場合は、
            // あらかじめ項目データを取得しておく
            if (SmartdbUtil.isOuterSimpleItem(item)
                    && !ReferenceUtil.isRealtimeAutoCalculateItem(item)) {
                // prepare currentValueMap.
                FormItemData data = this.getData(item.getId());
                // A needed item with no data adds nothing to any of the three maps.
                if (data == null) {
                    continue;
                }
                // One item can go into several maps. Trigger items contribute a converted generic
                // value, while source and auto-calculated items contribute the raw data object.
                if (item instanceof DynaChangeableTriggerItem) {
                    currentValueMap.put(item,
                            ((DynaChangeableTriggerItem) item).genericValueOf(data));
                }
                if (item instanceof DataRecordSource) {
                    lookupValueMap.put(item, data);
                }
                if (ReferenceUtil.isAutoCalculateItem(item)) {
                    resultValueMap.put(item, data);
                }
            }
        }

        // 処理に必要なアカウント、cabinet、record、パラメータをstaticにセットする。
        boolean resetSession = false;

        //Dynamic Change Result.
        FormItemData data = null;
        // When no account is bound to the request thread, a fixed account from the account manager
        // is set for the calculation. resetSession records this so that only then are the
        // thread-local session values cleared afterwards.
        try {
            // セッションがない場合は、システムアカウントを一時的にセットする
            if (SessionValidator.getRequestAccount() == null) {
                resetSession = true;
                Account sysAccount = Application.getHibikiApplication().getAccountManager()
                        .getAccountInstance(1000000);
                SessionValidator.setRequestAccount(sysAccount);
            }
            // The calculation reads the cabinet, this record and the account from these static
            // parameters. The finally block always clears them.
            DynaChangeHandler.setDynaParams(cabinet, this, SessionValidator.getRequestAccount());

            // The cast requires every real-time auto-calculated item to implement
            // DynaChangeableItem.
            data = ((DynaChangeableItem) formItem).getDynamicChangeResult(cabinet, this.recordId,
                    null, currentValueMap, lookupValueMap, resultValueMap, true);

            // The result is stamped with the cabinet ID, this record ID and the item's ID and
            // definition ID.
            if (data != null) {
                ((AbstractFormItemData) data).setSignature(cabinet.getId(), this.recordId,
                        formItem.getId(), formItem.getDefId());
            }
        } catch (Throwable e) {
            // Any Throwable is logged as a warning rather than thrown. The finally block still
            // runs, and data is returned as it stood: null if the calculation itself failed, or
            // the computed value if only the stamping failed.
            log.warn("failed to calculate realtime value for item " + formItem + "."
                    + e.getMessage());

            return data;
        } finally {
            if (resetSession) {
                SessionValidator.clearThreadLocalValues();
            }
            DynaChangeHandler.clearParams();
        }

        return data;
    }

    /**
     * 項目の新規作成用のデータオブジェクトを取得します.
     * @param item FormItem
     * @return new AbstractFormItemData
     * 
     */
    private AbstractFormItemData prepareData(FormItem item) {
        // Builds an empty data object for the item, stamped with this record's identity and the
        // database base directory. It is not put into the cache. It returns null when there is no
        // database or the form cannot be resolved.
        if (this.database != null) {
            if (smartForm == null) {
                SmartCabinet cabinet = this.database.getCabinet();
                if (cabinet != null) {
                    smartForm = cabinet.getForm();
                }
            }
            if (smartForm != null) {
                AbstractFormItemData data = (AbstractFormItemData) item
                        .createNewDataObject(getDatabase());
                if (data != null) {
                    data.setSignature(this.database.getId(), this.recordId, item.getId(),
                            item.getDefId());
                    data.setBaseDirectory(this.database.getBaseDirectory());
                }
                return data;
            }
        }
        return null;
    }

    /**
     * With no form set, this needs a database whose cabinet yields a form. Otherwise the
     * dereference throws NullPointerException, because this overload has no null guard.
     */
    public FormItem getFormItem(int itemId) throws Exception {
        if (smartForm == null) {
            // smartForm の設定が必要な場合.
            SmartCabinet cabinet = this.database.getCabinet();
            if (cabinet != null) {
                smartForm = cabinet.getForm();
            }
        }
        return smartForm.findItem(itemId);
    }

    /**
     * Returns null when the form cannot be resolved from the cabinet.
     */
    public FormItem getFormItem(String itemKey) throws Exception {
        if (smartForm == null) {
            // smartForm の設定が必要な場合.
            SmartCabinet cabinet = this.database.getCabinet();
            if (cabinet != null) {
                smartForm = cabinet.getForm();
            }
        }
        return (smartForm != null)
                ? smartForm.findItem(itemKey)
                : null;
    }

    /**
     * item data を取得.
     * @param item
     * @return
     * @throws Exception
     */
    public FormItemDataDAO getDataDAO(FormItem item) throws Exception {
        // A cached item's DAO is used when present. Otherwise a new, uncached data object is
        // prepared and its DAO returned, or null if preparation fails.
        Integer id = new Integer(item.getId());
        AbstractFormItemData data = this.getDataMap().get(id);
        if (data != null) {
            return data.getDAO();
        }
        // 新規作成用のデータの取得
        data = this.prepareData(item);
        return (data != null)
                ? data.getDAO()
                : null;
    }

    /**
     * Item データを設定します.
     * @param data
     * @throws Exception
     */
    public void putData(FormItemData data) throws Exception {
        // Null is ignored. The data is keyed by its own item ID, replacing any cached entry for
        // that item. A value that is not an AbstractFormItemData throws ClassCastException.
        if (data == null) {
            return;
        }

        Integer objItemId = new Integer(((AbstractFormItemData) data).getItemId());
        this.getDataMap().put(objItemId, (AbstractFormItemData) data);
    }

    // last update account id
    @Override
    public int getLastUpdAccountId() {
        return lastUpdAccountId;
    }

    @Override
    public Account getLastUpdAccount() {
        // Any lookup failure, including an unknown account ID, is returned as null rather than
        // thrown.
        try {
            return Application.getHibikiApplication().getAccountManager()
                    .getAccountInstance(lastUpdAccountId);
        } catch (Exception e) {
            return null;
        }
    }

    public void setLastUpdAccountId(int lastUpdAccountId) {
        this.lastUpdAccountId = lastUpdAccountId;
    }

    // last update date
    @Override
    public Date getLastUpdDate() {
        return lastUpdDate;
    }

    public void setLastUpdDate(Date lastUpdDate) {
        this.lastUpdDate = lastUpdDate;
    }

    // registered account id
    @Override
    public int getRegAccountId() {
        return regAccountId;
    }

    @Override
    public Account getRegAccount() {
        try {
            return Application.getHibikiApplication().getAccountManager()
                    .getAccountInstance(regAccountId);
        } catch (Exception e) {
            return null;
        }
    }

    public void setRegAccountId(int regAccountId) {
        this.regAccountId = regAccountId;
    }

    // registered date
    @Override
    public Date getRegDate() {
        return regDate;
    }

    public void setRegDate(Date regDate) {
        this.regDate = regDate;
    }

    /**
     * Constructor
     */
    public DataRecordImpl(SmartDatabaseImpl smartDatabase, long recordId) {
        // With a null database, dbId stays 0 and database stays null, so cache misses in getData
        // return null.
        if (smartDatabase != null) {
            setDbId(smartDatabase.getId());
            this.database = smartDatabase;
        }
        setRecordId(recordId);
    }

    /**
     * No database is attached here, so getData can return only what putData stored.
     */
    public DataRecordImpl(long dbId, long recordId) {
        setDbId(dbId);
        setRecordId(recordId);
    }

    public SmartDatabaseImpl getDatabase() {
        return database;
    }

    public boolean equals(DataRecord cmp) {
        return (this.dbId == cmp.getDbId() && this.recordId == cmp.getRecordId());
    }

    @Override
    public SmartFormException getValidationException() {
        return this.validationException;
    }

    public void setValidationException(SmartFormException e) {
        this.validationException = e;
    }

    public List<FormItem> getMustInputErrors() {
        return mustInputErrors;
    }

    protected void setMustInputErrors(List<FormItem> mustInputErrors) {
        this.mustInputErrors = mustInputErrors;
    }

    @Override
    public boolean isValid() {
        return this.valid;
    }

    /**
     * Is valid data.
     * @param valid
     */
    protected void setValidFlag(boolean valid) {
        this.valid = valid;
    }

    @Override
    public String toString() {
        return "{dbId:" + this.dbId + ", recordId:" + this.recordId + ", dataMap:"
                + this.getDataMap().toString() + "}";
    }

    /**
     * Built from the same dbId and recordId that equals compares.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 31).append(this.dbId).append(this.recordId).toHashCode();
    }

    @Override
    public int compareTo(Object o) {
        // Throws ClassCastException for anything that is not a DataRecordImpl. Records sort by
        // dbId, then by recordId.
        DataRecordImpl that = (DataRecordImpl) o;
        return new CompareToBuilder().append(this.dbId, that.dbId).append(this.recordId,
                that.recordId).toComparison();
    }

    /**
     * A record counts as new either when it has no ID yet (0) or when it was flagged as having a
     * newly assigned ID.
     */
    public boolean isNew() {
        return (this.recordId == 0 || this.isNewRecordId());
    }

    @Override
    public boolean isDeleted() {
        return this.deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * Starts as an empty list, never null, unless setChildrenRecords replaces it.
     */
    List<HierarchyDataRecord> childrenRecords = new ArrayList<HierarchyDataRecord>();
    HierarchyDataRecord parentRecord;
    private DataRecordIdentifier mainRecord;
    private List<DocumentLikeBean> documentLikeList;

    public List<HierarchyDataRecord> getChildrenRecords() {
        return childrenRecords;
    }

    public void setChildrenRecords(List<HierarchyDataRecord> childrenRecords) {
        this.childrenRecords = childrenRecords;
    }

    public HierarchyDataRecord getParentRecord() {
        return parentRecord;
    }

    public void setParentRecord(HierarchyDataRecord parentRecord) {
        this.parentRecord = parentRecord;
    }

    /**
     * 
     * レコードを複製する。CacheableFormItemDataはcloneし、それ以外のFormItemDataはそのまま共有する。
     * 
     * @return 複製されたオブジェクト
     */

    public DataRecordImpl cloneCacheableFormItemData() {
        // Copies the identity, audit, validity and form fields. isNewDbId, mustInputErrors, the
        // delete fields, children, mainRecord and documentLikeList are not carried over. The
        // parent is a new HierarchyDataRecord built from the original's binder ID, record ID and
        // title. The loop reads the dataMap field directly rather than through getDataMap.
        DataRecordImpl record = new DataRecordImpl(this.dbId, this.recordId);
        record.database = this.database;
        record.deleted = this.deleted;
        record.isNewRecordId = this.isNewRecordId;
        record.lastUpdAccountId = this.lastUpdAccountId;
        record.lastUpdDate = this.lastUpdDate;
        if (this.parentRecord != null) {
            record.parentRecord = new HierarchyDataRecord(parentRecord.binderId, parentRecord.recordId, parentRecord.title);
        }
        record.regAccountId = this.regAccountId;
        record.regDate = this.regDate;
        record.smartForm = this.smartForm;
        record.valid = this.valid;
        record.validationException = this.validationException;
        for (Map.Entry<Integer, AbstractFormItemData> entry : this.dataMap.entrySet()) {
            int itemId = entry.getKey();
            AbstractFormItemData oldData = entry.getValue();
            // Cacheable data gets its own copy, re-stamped with this record's IDs and definition
            // ID 0. All other data objects are shared between the two records.
            if (oldData instanceof CacheableFormItemData) {
                AbstractFormItemData data = ((AbstractFormItemData) ((CacheableFormItemData) oldData)
                        .cloneData());
                data.setSignature(this.dbId, this.recordId, itemId, 0);
                record.dataMap.put(itemId, data);
            } else {
                record.dataMap.put(itemId, oldData);
            }
        }
        return record;
    }

    /**
     * コンテキスト用のキーを取得する.
     * 
     * @param context
     * @param dbId
     * @param recordId
     * @return
     */
    public static String getContextKey(String context, long dbId, long recordId) {
        // For example, context "edit", dbId 12 and recordId 345 give
        // "edit:{dbId:12,recordId:345}".
        return String.format("%s:{dbId:%d,recordId:%d}", context, dbId, recordId);
    }

    /**
     * 入力エラーのある項目(表・副表と必須エラーの項目を除く)の一覧を取得する
     * 
     * @param binder
     * @return
     * @throws BinderException
     */
    public List<FormItem> convertValidationException(Binder binder) throws BinderException {
        SmartFormException formException = this.getValidationException();

        List<FormItem> itemInputErrorsItemList = new ArrayList<FormItem>();
        // With no validation exception, the result is an empty list.
        if (formException != null) {
            Map<Integer, Throwable> exceptionMap = formException.getExceptionMap();
            Set<Integer> keySet = exceptionMap.keySet();
            SmartForm form = binder.getSmartCabinet().getForm();
            // Walks the form's item list, so the result follows form order rather than the order
            // of the exception map.
            for (FormItem item : form.getItemList()) {
                if (keySet.contains(item.getId())) {
                    // 表と副表
                    if ("SubForm".equals(item.getTypeDescriptor())
                            || "ListType".equals(item.getTypeDescriptor())) {
                        continue;
                    }
                    // 必須エラーの場合はマーク付けない
                    if (mustInputErrors != null && mustInputErrors.contains(item)) {
                        continue;
                    }
                    itemInputErrorsItemList.add(item);
                }
            }
        }
        return itemInputErrorsItemList;
    }

    /**
     * @return int
     * @throws Exception
     */
    public int getReaderCount() throws Exception {
        // Returns -1 when no form is set, the binder or its cabinet is missing, reading is
        // disabled, the count is hidden from the current account, or the count query fails.
        if (this.smartForm != null) {

            // バインダーの取得.
            BinderDAO dao = new BinderDAO();
            long binderId = dao.getBinderIdFromDbId(dbId);
            Binder binder = BRD.getBinderFactory().loadBinder(binderId);
            if (binder == null || binder.getSmartCabinet() == null) {
                return -1;
            }

            DocumentReadDefinition def = DocumentReadUtils.getReadDefns(binder.getSmartCabinet());
            Account account = SessionValidator.getRequestAccount();
            boolean show = def.isReaderSumDisplayInDoc(account);

            if (DocumentReadUtils.isReadingEnabled(smartForm) && show) {
                try {
                    return DocumentReadUtils.getDocumentReaderCount(binderId, getRecordId());
                } catch (SQLException e) {
                    log.error("failed to get document reader count .binderId=" + binderId
                            + " recordId=" + getRecordId(), e);
                    return -1;
                }
            }
        }
        return -1;
    }

    @Override
    public int getDelAccountId() {
        return delAccountId;
    }

    @Override
    public Account getDelAccount() {
        try {
            return Application.getHibikiApplication().getAccountManager()
                    .getAccountInstance(delAccountId);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public Date getDelDate() {
        return delDate;
    }

    public void setDelAccountId(int delAccountId) {
        this.delAccountId = delAccountId;
    }

    public void setDelDate(Date delDate) {
        this.delDate = delDate;
    }

    public DataRecordIdentifier getMainRecord() {
        return mainRecord;
    }

    public void setMainRecord(DataRecordIdentifier mainRecord) {
        this.mainRecord = mainRecord;
    }

    public List<DocumentLikeBean> getDocumentLikeList() {
        return documentLikeList;
    }

    public void setDocumentLikeList(List<DocumentLikeBean> documentLikeList) {
        this.documentLikeList = documentLikeList;
    }

    /**
     * Linear search that returns the first bean with a matching ID. It returns null when the list
     * is unset or nothing matches.
     */
    public DocumentLikeBean getDocumentLike(int likeId) {
        if (documentLikeList != null) {
            for (DocumentLikeBean b : documentLikeList) {
                if (b.getId() == likeId) {
                    return b;
                }
            }
        }

        return null;
    }

}
