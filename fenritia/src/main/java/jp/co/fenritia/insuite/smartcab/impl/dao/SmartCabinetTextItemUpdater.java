/*
 * Bulk-updates cabinet records from CSV rows, finding each row's existing record by the text value
 * in one key column rather than by a record id. csvInfoAdd collects the distinct keys of a batch.
 * csvBatchLoadRecords then runs one query that maps those keys to current, non-deleted record ids,
 * and loads only the records whose key matched a single record. getOldDataRecord later maps each
 * row back to its loaded record and logs an error for a missing, duplicated or unloaded key.
 * csvBatchLoadRecords must run before getOldDataRecord, because docKeyRecordIdMap stays null until
 * then; csvInfoClear empties the keys between batches.
 */
package jp.co.fenritia.insuite.smartcab.impl.dao;

import com.google.common.base.Joiner;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.smartcab.impl.TextItem;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;

import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.lang.StringUtils;

public class SmartCabinetTextItemUpdater extends AbstractSmartCabinetUpdater {



    /**
     * Maps each key to the record ids that hold it; one key can map to several ids. It is rebuilt
     * on every csvBatchLoadRecords call.
     */
    private ListMultimap<String, Long> docKeyRecordIdMap;
    /**
     * Index of the key column, used both in the CSV row and in formItems/updateItemIds;
     * verifyDocKey requires that column to be a Text item.
     */
    private final int                  csvKeyIdx;
    /**
     * Distinct keys of the current batch, so a key repeated over several rows is queried only
     * once.
     */
    private final Set<String>          docKeys = Sets.newHashSet();



    public SmartCabinetTextItemUpdater(SmartCabinet cabinet, DatabaseSession parentTransaction, int csvKeyIdx) {
        super(cabinet, parentTransaction);
        this.csvKeyIdx = csvKeyIdx;
    }



    /**
     * Returns the raw cell text. A row too short to reach the column fails with columnCount, and a
     * null or empty cell fails with docKeyEmpty.
     */
    private String getDocKey(String[] line, int rowNumber, int colIdx) throws BulkLoadError {
        try {
            if (colIdx >= line.length) {
                throw new BulkLoadError("BulkLoadError.columnCount", rowNumber, colIdx, line);
            }
            String key = line[colIdx];
            if (StringUtils.isEmpty(key)) {
                throw new BulkLoadError("BulkLoadError.docKeyEmpty", rowNumber, colIdx, line);
            }
            return key;
        }
        catch (Exception e) {
            throw new BulkLoadError(e instanceof NumberFormatException ? "BulkLoadError.numberFormatError" : null, e, rowNumber,
                colIdx, line);
        }
    }

    /**
     * Builds one parameterised query. For keys {"A","B"} the where clause is "ITEM_ID=? and PARAM1
     * in (?,?) and PARAM3>0 and VER=0 and DEL_FLAG=0", with binds [item id, A, B].
     */
    protected ArrayListMultimap<String, Long> getDocKeyRecordIdMap(Set<String> docKeys) {
        // With no keys, no query is built, so an empty IN list never reaches the database.
        if (docKeys.size() == 0) {
            return ArrayListMultimap.create();
        }
        TextItem docKeyItem = (TextItem) formItems[this.csvKeyIdx];
        List<String> wheres = Lists.newArrayList();
        List<Object> binds = Lists.newArrayList();
        wheres.add("ITEM_ID=?");
        binds.add(docKeyItem.getId());

        if (docKeys.size() == 1) {
            wheres.add("PARAM1=?");
        }
        else {
            wheres.add(String.format("PARAM1 in (%s)", StringUtils.repeat("?", ",", docKeys.size())));
        }
        wheres.add("PARAM3>0");
        // The keys are bound right after the item id because they fill the next placeholders; the
        // later conditions take no binds.
        binds.addAll(docKeys);
        wheres.add("VER=0");
        wheres.add("DEL_FLAG=0");
        String sql = String.format("select RECORD_ID, PARAM1 from %s where %s", this.target.getDatabase().getTableName(),
            Joiner.on(" and ").join(wheres));
        DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(this.db);

        try {
            return q.query(sql, new ResultSetHandler<ArrayListMultimap<String, Long>>() {

                @Override
                public ArrayListMultimap<String, Long> handle(ResultSet rs) {
                    ArrayListMultimap<String, Long> map = ArrayListMultimap.create();
                    try {
                        while (rs.next()) {
                            Long recordId = rs.getLong("RECORD_ID");
                            String key = rs.getString("PARAM1");
                            map.put(key, recordId);
                        }
                    }
                    catch (SQLException e) {
                        // A failure while reading rows keeps the pairs already read, so later rows
                        // can still match.
                        log.error("bulk load records has error.", e);
                    }
                    return map;
                }
            }, binds.toArray());
        }
        catch (SQLException e) {
            // If the query itself fails, the map is empty, and every row then reports noSuchRecord
            // in getOldDataRecord.
            log.error("bulk load records has error.", e);
            return ArrayListMultimap.create();
        }
    }



    @Override
    protected void verifyDocKey() {
        // Matching is done on PARAM1 of a TextItem, and getDocKeyRecordIdMap casts to TextItem, so
        // any other item type is rejected before loading starts.
        if (this.formItems[this.csvKeyIdx] == null || !this.formItems[this.csvKeyIdx].getTypeDescriptor().equals("Text")) {
            throw new ActionErrorException("BulkLoadError.docKeyUnsuppotedType", "CAB",
                this.formItems[this.csvKeyIdx] != null ? this.formItems[this.csvKeyIdx].getTypeDescriptor() : null);
        }
    }

    @Override
    protected DataRecord getOldDataRecord(Object[] data, Integer rowNumber) {
        if (this.csvKeyIdx >= data.length) {
            this.errors.add(new BulkLoadError("BulkLoadError.columnCount", rowNumber != null ? rowNumber : -1L, -1, data));
            return null;
        }
        String docKey = (String) data[this.csvKeyIdx];

        // A multimap returns an empty list, not null, for an absent key, so the size checks below
        // cover unknown keys.
        List<Long> recordIds = this.docKeyRecordIdMap.get(docKey);
        // Records sharing this key were not loaded by csvBatchLoadRecords, so the row cannot be
        // matched to a single record.
        if (recordIds.size() > 1) {
            this.errors.add(new BulkLoadError("BulkLoadError.docKeyDuplicated", rowNumber != null ? rowNumber : -1L,
                this.csvKeyIdx, data));
            return null;
        }
        else if (recordIds.size() == 0) {
            BulkLoadError e = new BulkLoadError("BulkLoadError.noSuchRecord", rowNumber != null ? rowNumber : -1L, this.csvKeyIdx,
                data);
            this.errors.add(e);
            return null;
        }
        Long recordId = recordIds.get(0);
        // The id was found but is absent from oldData, meaning bulkLoadRecords did not load it.
        // The error takes the row number, or else the record id, or else -1.
        if (recordId == null || !this.oldData.containsKey(recordId)) {
            this.errors.add(new BulkLoadError("BulkLoadError.noSuchRecord", rowNumber != null ? rowNumber : recordId != null
                ? recordId : -1L, this.csvKeyIdx, data));
            return null;
        }
        return this.oldData.get(recordId);
    }

    @Override
    protected void csvInfoClear() {
        this.docKeys.clear();
        super.csvInfoClear();
    }

    @Override
    protected void csvBatchLoadRecords() {
        log.info(String.format("Bulk load data records:%d", this.docKeys.size()));
        Set<Long> uniqueDocKeyRecordIds = Sets.newHashSet();
        Set<Long> duplicatedDocKeyRecordIds = Sets.newHashSet();
        this.docKeyRecordIdMap = getDocKeyRecordIdMap(this.docKeys);
        // only records whose key matches exactly one record are loaded
        for (String key : this.docKeyRecordIdMap.keySet()) {
            List<Long> bag = this.docKeyRecordIdMap.get(key);
            if (bag.size() == 1) {
                uniqueDocKeyRecordIds.add(bag.get(0));
            }
            else {
                duplicatedDocKeyRecordIds.add(bag.get(0));
            }
        }
        bulkLoadRecords(uniqueDocKeyRecordIds);
    }

    @Override
    protected void csvInfoAdd(String[] line, int rowNumber, String originalLine) throws BulkLoadError {
        // If the key is missing or empty, getDocKey throws before anything is recorded, so the row
        // adds neither a key nor a line to the parent.
        String docKey = getDocKey(line, rowNumber, this.csvKeyIdx);
        this.docKeys.add(docKey);
        super.csvInfoAdd(line, originalLine);
    }

    @Override
    protected boolean isSelectableItem(Account account, AbstractFormItem item) {
        // The key column's item always counts as selectable so that rows can be matched on it;
        // every other item falls back to the parent's check.
        if (item.getId() == this.updateItemIds[this.csvKeyIdx]) {
            return true;
        }
        return super.isSelectableItem(account, item);
    }

}
