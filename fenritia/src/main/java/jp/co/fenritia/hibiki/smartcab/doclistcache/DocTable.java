/*
 * Describes one document list cache table: a map from form item id to cache column, kept in
 * insertion order, plus nine fixed columns. It builds the table definition used for validation and
 * the SQL fragments used for writes: column lists, ? placeholders and name=? pairs.
 * getFieldValueList turns a DataRecord into the values to bind. Fragments and values walk the
 * fixed columns first when withBasicInfo is set, then item columns in map order, optionally
 * narrowed by a set of item ids. Set-valued items are stored as ids from a list table through
 * DLC_LongSets.
 */
package jp.co.fenritia.hibiki.smartcab.doclistcache;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.fenritia.hibiki.smartdb.api.items.Category;
import jp.co.fenritia.hibiki.smartdb.api.service.ServerService;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.impl.AccountListData;
import jp.co.fenritia.insuite.smartcab.impl.ChoiceData;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordImpl;
import jp.co.fenritia.insuite.smartcab.impl.DateData;
import jp.co.fenritia.insuite.smartcab.impl.NumberData;
import jp.co.fenritia.insuite.smartcab.impl.TextData;
import jp.co.fenritia.insuite.smartcab.lock.DocLock;
import jp.co.fenritia.insuite.system.rdb.TableDefinition;
import jp.co.fenritia.insuite.system.rdb.TableUtils;
import jp.co.fenritia.insuite.system.utils.DateUtil;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DocTable extends LinkedHashMap<Integer, DocTable.DocColumn> {

    private static final long serialVersionUID = 1L;

    private static final Log log = LogFactory.getLog(DocTable.class);

    /**
     * Maximum UTF-8 byte length kept for titles and text values, and also the declared size of
     * TITLE. Longer values are replaced with null and logged as a warning.
     */
    static final int maxParam1Length = 480;

    /**
     * The order matters: getFieldValueList adds the basic-info values in exactly this sequence, so
     * names and bound values line up.
     */
    static final String fixedColumnNames[] = { "RECORD_ID", "TITLE", "UPD_ACCOUNT",
        "UPD_DATE", "REG_ACCOUNT", "REG_DATE", "LOCK_ACCOUNT", "LOCK_DATE", "DEL_FLAG" };

    String getTableName() {
        return tableName;
    }

    void setTableName(String tableName) {
        this.tableName = tableName;
    }
    private String tableName;

    DocTable(String name) {
        this.tableName = name;
    }

    public enum ColumnType {
        ACN, ACNS, CAT, CNT, DATE, DTXT, DNUM, NUM, OPT, OPTS, TXT;
    }

    public static class DocColumn {
        public DocColumn(String name) {
            this.columnName = name;
        }
        /**
         * list names the table that holds value sets for this column; it stays null when the
         * column stores a single value.
         */
        public DocColumn(String name, String list) {
            this(name);
            this.listTableName = list;
        }
        private final String columnName;

        private String listTableName;

        public String getColumnName() {
            return columnName;
        }

        public String getListTableName() {
            return listTableName;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            if (columnName!=null)
                sb.append(columnName);
            if (listTableName!=null)
                sb.append(' ').append(listTableName);
            return sb.toString();
        }
    }

    /**
     * Returns true when TableUtils.requireTable accepts the definition. SQL errors propagate,
     * while any other exception is reported as false.
     */
    boolean validate() throws SQLException {
        TableDefinition td =  createTableDefinition();
        try{
            TableUtils.requireTable(td);
            return true;
        }catch(SQLException e){
            throw e;
        }catch(Exception e){
            return false;
        }
    }


    protected TableDefinition createTableDefinition() {
        TableDefinition definition = new TableDefinition(this.tableName);
        definition.addColumn("RECORD_ID", "NUMBER(18)", false);
        definition.setPrimaryKey("RECORD_ID");
        definition.addColumn("TITLE", "VARCHAR2(" + maxParam1Length + ")", true);
        definition.addColumn("UPD_ACCOUNT", "NUMBER(10)", false);
        definition.addColumn("UPD_DATE", "VARCHAR2(19)", false);
        definition.addColumn("REG_ACCOUNT", "NUMBER(10)", false);
        definition.addColumn("REG_DATE", "VARCHAR2(19)", false);
        definition.addColumn("LOCK_ACCOUNT", "NUMBER(10)", true);
        definition.addColumn("LOCK_DATE", "VARCHAR2(19)", true);
        definition.addColumn("DEL_FLAG", "NUMBER(5)", false);
        // Each item column's SQL type is looked up from its column name. Columns for which
        // getColumnDataType gives null are left out of the definition, and all item columns are
        // nullable.
        for (DocColumn col : DocTable.this.values()) {
            String columnName = col.getColumnName();
            String dataType = DocumentListCache.getColumnDataType(DocumentListCache.getColumnType(columnName), true);
            if (dataType==null)
                continue;
            definition.addColumn(columnName, dataType, true);
        }
        return definition;
    }

    /**
     * Both names are upper-cased, so listTableName must not be null; columns without a list table
     * use the overload below. Re-adding an item id replaces its column but keeps its original
     * position, as LinkedHashMap does.
     */
    void addColumn(int itemId, String columnName, String listTableName) {
        DocColumn column = new DocColumn(columnName.toUpperCase(), listTableName.toUpperCase());
        put(itemId, column);
    }

    void addColumn(int itemId, String columnName) {
        DocColumn column = new DocColumn(columnName.toUpperCase());
        put(itemId, column);
    }

    /**
     *
     * @param itemIds 指定が無ければ全て
     */
    private List<String> getFieldNameList(boolean withBasicInfo, Set<Integer> itemIds) {

        // Lists.newArrayList copies the array, so adding item columns never modifies
        // fixedColumnNames.
        List<String> list = withBasicInfo ? Lists.newArrayList(fixedColumnNames) : Lists.<String>newArrayList();

        // With itemIds given, only mapped items in that set contribute, still in map order. Ids in
        // the set that have no column are ignored.
        if (itemIds!=null) {
            entrySet().stream()
                .filter(entry -> itemIds.contains(entry.getKey()))
                .map(entry -> entry.getValue().getColumnName())
                .forEachOrdered(list::add);
        } else {
            values().stream()
                .map(DocColumn::getColumnName)
                .forEachOrdered(list::add);
        }
        return list;
    }

    public String getFieldVarsAsString(boolean withBasicInfo, Set<Integer> itemIds) {
        // Counts the same columns as getFieldNameList. For example, basic info with three mapped
        // items and no filter gives 9 + 3 = 12, producing twelve marks: "?,?,...,?".
        int numOfBinds = withBasicInfo ? fixedColumnNames.length : 0;

        if (itemIds!=null) {
            for (int itemId : keySet()) {
                if (itemIds.contains(itemId))  {
                	numOfBinds ++;
                }
            }
        } else {
            numOfBinds += this.size();
        }
        return StringUtils.repeat("?", ",", numOfBinds);
    }

    public String getFieldNamesAsString(boolean withBasicInfo, Set<Integer> itemIds) {
        return StringUtils.join(getFieldNameList(withBasicInfo, itemIds), ',');
    }

    public List<Object> getFieldValueList(DataRecord record, boolean withBasicInfo, Set<Integer> itemIds)
            throws Exception {
        List<Object> list = new ArrayList<Object>();

        // The record id is added only when basic info is requested.
        if (withBasicInfo)
            list.add(record.getRecordId());

        String title = BinderService.singleton.getDocumentTitle(record);
        // Length is measured in UTF-8 bytes to match the column limit. For example, 200 three-byte
        // characters make 600 bytes, so such a title becomes null.
        if (StringUtil.getUtf8Length(title) > maxParam1Length) {
            String msg = String.format("Document Title in DLC[%s] has exceeded the maximum length.", tableName);
            log.warn(msg);
            title = null;
        }

        if (withBasicInfo) {
            list.add(title);
            list.add(record.getLastUpdAccountId());
            list.add(DateUtil.serializeDate(record.getLastUpdDate()));
            list.add(record.getRegAccountId());
            list.add(DateUtil.serializeDate(record.getRegDate()));

            // The lock columns come from the current lock, if any; with no lock both are null.
            DocLock lock = DocLock.getLock(record.getDbId(), record.getRecordId());
            if (lock != null) {
                list.add(lock.getAccountId());
                list.add(lock.getStrLockDate());
            } else {
                list.add(null);
                list.add(null);
            }
            // DEL_FLAG is stored as 1 for a deleted record and 0 otherwise.
            list.add(record.isDeleted() ? 1 : 0);
        }

        for (Map.Entry<Integer, DocColumn> entry : entrySet()) {
            Integer itemId = entry.getKey();
            // Only DataRecordImpl exposes form items. For any other record type every item column
            // is skipped; the same happens for an item the record's form lacks, and no value is
            // added for it.
            FormItem item = record instanceof DataRecordImpl ? ((DataRecordImpl) record)
                    .getFormItem(itemId) : null;
            if (item == null) continue;
            // Items outside itemIds add no value.
            if (itemIds!=null && !itemIds.contains(item.getId()))
                continue;
            String tableName = entry.getValue().getListTableName();
            // Each branch below adds exactly one value for the column, null when nothing can be
            // stored.
            FormItemData itemData = (FormItemData) record.getData(itemId);
            if (itemData == null) {
                log.debug("insert cache table encountered a null itemData itemId = " + itemId);
                list.add(null);
            } else if (itemData instanceof DateData) {
                DateData date = (DateData) itemData;
                // Dates are stored in their param1 string form.
                list.add(date.toParam1());
            } else if (itemData instanceof AccountListData) {
                AccountListData data = (AccountListData) itemData;
                AccountList accountList = data.getAccountDataList();
                // With a list table, the whole account list is stored as one set id from
                // DLC_LongSets. Without one, only the first account id fits, and a list of more
                // than one account is logged as a warning.
                if (tableName != null) {
                    DLC_LongSets ids = new DLC_LongSets(tableName);
                    Integer listId = ids.getSetId(data);
                    list.add(listId);
                } else if (accountList==null || accountList.isEmpty()){
                    list.add(null);
                }else {
                    list.add(accountList.getId(0));
                    if (accountList.size()>1) {
                        String msg = String.format("Item AccountListData[%d] in DLC[%s] has no data list table defined.", itemId, this.tableName);
                        log.warn(msg);
                    }
                }
            } else if (itemData instanceof ChoiceData) {
                ChoiceData data = (ChoiceData) itemData;
                if (tableName != null) {
                    DLC_LongSets ids = new DLC_LongSets(tableName);
                    list.add(ids.getSetId(data));
                } else {
                    // Without a list table, only the first key of the selected map is stored, as
                    // an int; which key comes first depends on the map returned by getSelectedMap.
                    Map<Long, String> m = data.getSelectedMap();
                    Integer value;
                    if (m.isEmpty()){
                        value = null;
                    } else {
                       value = m.keySet().iterator().next().intValue();
                       if (m.size()>1) {
                           String msg = String.format("Item ChoiceData[%d] in DLC[%s] has no data list table defined.", itemId, this.tableName);
                           log.warn(msg);
                       }
                    }
                    list.add(value);
                }
            } else if (StringUtils.equals(itemData.getClass().getSimpleName(), "CategoryData")) {
                Category category = ServerService.getCategory(itemData);
                if (category != null) {
                    list.add(category.getId());
                } else {
                    list.add(null);
                }
            } else if (itemData instanceof NumberData) {
                NumberData data = (NumberData) itemData;
                BigDecimal value = data.getValue();
                // A negative scale is normalised to zero: 1E+3 (unscaled 1, scale -3) becomes 1000
                // with scale 0. If setScale throws, the value is kept as it was.
                if (value!=null && value.scale()<0)
                    try {
                        value = value.setScale(0);
                    }catch(ArithmeticException e) {}
                
                list.add(value);
            } else if (itemData instanceof TextData) {
                TextData data = (TextData) itemData;
                String value = data.getValue();
                // Applies the same UTF-8 byte limit as the title; an over-long text is stored as
                // null with a warning instead of failing the write.
                if (StringUtil.getUtf8Length(value) > maxParam1Length) {
                    String msg = String.format("Item[%d] TextData (or typed) in DLC[%s] has exceeded the max size.", itemId, this.tableName);
                    log.warn(msg);
                    value = null;
                }
                list.add(value);
            } else {
                // Unknown data types are logged and stored as null, so each processed column still
                // gets one entry.
                log.error("Unsupported DataType for DocumentListCache: "
                    + itemData.getClass().getSimpleName());
                list.add(null);
            }
        }

        return list;
    }

    /**
     * Builds the SET clause of an update, such as "TITLE=?,UPD_ACCOUNT=?,...", in the same order
     * as getFieldNameList.
     */
    public String getFieldNameVarPairsAsString(boolean withBasicInfo, Set<Integer> itemIds) {
        List<String> fields = new ArrayList<String>();

        for (String fieldName : getFieldNameList(withBasicInfo, itemIds)) {
            fields.add(String.format("%s=?", fieldName));
        }
        return StringUtils.join(fields, ',');
    }

    /**
     * Returns null when the item id has no column in this table.
     */
    public String getColumnName(int itemId) {
        DocColumn c = get(itemId);
        return  c!=null ? c.getColumnName() : null;
    }

    /**
     * Returns null both when the item is unmapped and when its column has no list table.
     */
    public String getColumnListTableName(int itemId) {
        DocColumn c = get(itemId);
        return  c!=null ? c.getListTableName() : null;
    }
}
