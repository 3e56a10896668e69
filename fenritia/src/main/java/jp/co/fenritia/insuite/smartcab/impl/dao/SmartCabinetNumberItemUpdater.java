/*
 * Finds existing records to update through a numeric key column in the input rows. csvInfoAdd
 * parses each row's key and collects it. csvBatchLoadRecords looks up the record ids for all
 * collected keys in one query and loads only the records whose key matches exactly one record.
 * getOldDataRecord then maps each row's key to its loaded record, or records a BulkLoadError when
 * the column is missing or the key is not a number, is duplicated or has no record. csvInfoClear
 * empties the collected keys between batches.
 */
package jp.co.fenritia.insuite.smartcab.impl.dao;

import com.google.common.base.Joiner;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.smartcab.impl.NumberItem;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;

import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.lang.StringUtils;

public class SmartCabinetNumberItemUpdater extends AbstractSmartCabinetUpdater {
    /**
     * Maps each key value to the ids of the records holding it; csvBatchLoadRecords rebuilds it
     * for each batch.
     */
    private ListMultimap<Long, Long> docKeyRecordIdMap;
    /**
     * This position is used both for the key cell in the data rows and for the key item in
     * formItems and updateItemIds.
     */
    private final int csvKeyIdx;
    
    /**
     * Keys of the rows added since the last csvInfoClear; duplicate keys collapse into one entry.
     */
    private final Set<Long> docKeys = Sets.newHashSet();

    public SmartCabinetNumberItemUpdater(SmartCabinet cabinet,
            DatabaseSession parentTransaction, int csvKeyIdx) {
        super(cabinet, parentTransaction);
        this.csvKeyIdx = csvKeyIdx;
    }

    /**
     * The key cell must exist, be non-empty and parse as a Long. A NumberFormatException, as for
     * "12a", is reported with the code numberFormatError, and any other exception is reported with
     * a null code.
     */
    private Long getDocKey(String[] line, int rowNumber, int colIndex)
            throws BulkLoadError {
        try {
            if (colIndex >= line.length) {
                throw new BulkLoadError("BulkLoadError.columnCount",
                        rowNumber, colIndex, line);
            }

            String key = line[colIndex];
            if (StringUtils.isEmpty(key)) {
                throw new BulkLoadError("BulkLoadError.docKeyEmpty", rowNumber,
                        colIndex, line);
            }

            return Long.valueOf(key);
        } catch (Exception e) {
            throw new BulkLoadError(
                    e instanceof NumberFormatException ? "BulkLoadError.numberFormatError"
                            : null, e, rowNumber, colIndex, line);
        }
    }

    protected ListMultimap<Long, Long> getDocKeyRecordIdMap(Set<Long> docKeys) {
        // An empty key set returns an empty map without running a query.
        if (docKeys.size() == 0) {
            return ArrayListMultimap.create();
        }
        NumberItem docKeyItem = (NumberItem) this.formItems[csvKeyIdx];

        List<String> wheres = Lists.newArrayList();
        List<Object> binds = Lists.newArrayList();

        // The query matches the key item's rows whose PARAM3 equals one of the keys, whose PARAM1
        // text is not 'null' or 'NULL', and which have VER=0 and DEL_FLAG=0.
        wheres.add("ITEM_ID=?");
        binds.add(docKeyItem.getId());
        wheres.add("PARAM1!='null'");
        wheres.add("PARAM1!='NULL'");
        if (docKeys.size() == 1) {
            wheres.add("PARAM3=?");
        } else {
            // One placeholder is written per key; three keys give "PARAM3 in (?,?,?)". The keys
            // are bound after the item id in set iteration order.
            wheres.add(String.format("PARAM3 in (%s)",
                    StringUtils.repeat("?", ",", docKeys.size())));
        }
        binds.addAll(docKeys);
        wheres.add("VER=0");
        wheres.add("DEL_FLAG=0");

        String sql = String.format("select RECORD_ID, PARAM3 from %s where %s",
                this.target.getDatabase().getTableName(),
                Joiner.on(" and ").join(wheres));

        DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
        
        try {
            return (ArrayListMultimap<Long, Long>) q.query(sql,
                    new ResultSetHandler<ArrayListMultimap<Long, Long>>() {
                        @Override
                        public ArrayListMultimap<Long, Long> handle(ResultSet rs) {
                            ArrayListMultimap<Long, Long> map = ArrayListMultimap
                                    .create();
                            try {
                                while (rs.next()) {
                                    Long recordId = rs.getLong("RECORD_ID");
                                    // longValueExact throws for a fractional or out-of-range
                                    // value, so a PARAM3 of 12.5 is skipped with a warning, while
                                    // 12.0 maps to key 12.
                                    BigDecimal big = rs.getBigDecimal("PARAM3");
                                    try {
                                        long longVal = big.longValueExact();
                                        map.put(longVal, recordId);
                                    } catch (ArithmeticException e) {
                                        log.warn("Encountered non-integer number: "
                                                + big.toString() + ", ignored.");
                                    }
                                }
                            } catch (SQLException e) {
                                // A failure while reading rows keeps the entries read so far in
                                // the returned map.
                                log.error("bulk load records has error.", e);
                            }
                            return map;
                        }
                    }, binds.toArray());
        } catch (SQLException e) {
            log.error("bulk load records has error.", e);
        }

        // This line is reached only after the query throws an SQLException, so that case yields an
        // empty map.
        return ArrayListMultimap.create();
    }

    @Override
    protected void verifyDocKey() {
        // The key item must be a NumberItem whose restriction is 1; any other restriction raises
        // docKeyNotInteger, and any other item type raises docKeyUnsuppotedType.
        if (this.formItems[csvKeyIdx] instanceof NumberItem) {
            NumberItem docKeyItem = (NumberItem) this.formItems[csvKeyIdx];

            if (docKeyItem.getRestriction() != 1) {
                throw new ActionErrorException("BulkLoadError.docKeyNotInteger",
                        "CAB", docKeyItem.getPrettyHandle());
            }
            
        } else {
            throw new ActionErrorException(
                    "BulkLoadError.docKeyUnsuppotedType", "CAB",
                    this.formItems[csvKeyIdx].getTypeDescriptor());
        }
    }

    @Override
    protected DataRecord getOldDataRecord(Object[] data, Integer rowNumber) {
        // Each failure below adds an error and returns null, with a null rowNumber reported as -1.
        if (csvKeyIdx >= data.length) {
            this.errors.add(new BulkLoadError("BulkLoadError.columnCount",
                    rowNumber == null ? -1 : rowNumber, -1, data));
            return null;
        }

        // The cast requires the key cell to be a String.
        String key = (String) data[csvKeyIdx];
        
        Long docKey;
        try {
            docKey = Long.valueOf(key);
        } catch (Exception e) {
            this.errors
                    .add(new BulkLoadError(
                            e instanceof NumberFormatException ? "BulkLoadError.numberFormatError"
                                    : null, e,
                            rowNumber == null ? -1 : rowNumber, csvKeyIdx, data));
            return null;
        }

        // A ListMultimap returns an empty list for an unknown key, so the size checks below handle
        // a key with no record.
        List<Long> recordIds = docKeyRecordIdMap.get(docKey);
        if (recordIds.size() > 1) {
            this.errors.add(new BulkLoadError("BulkLoadError.docKeyDuplicated",
                    rowNumber == null ? -1 : rowNumber, csvKeyIdx, data));
            return null;
        } else if (recordIds.size() == 0) {
            this.errors.add(new BulkLoadError("BulkLoadError.noSuchRecord",
                    rowNumber == null ? -1 : rowNumber, csvKeyIdx, data));
            return null;
        }

        Long recordId = recordIds.get(0);
        // The record must also be present in oldData; if it is not, the row is reported as
        // noSuchRecord.
        if (recordId == null || !oldData.containsKey(recordId)) {
            this.errors.add(new BulkLoadError("BulkLoadError.noSuchRecord",
                    rowNumber != null ? rowNumber : recordId != null ? recordId
                            : -1, csvKeyIdx, data));
            return null;
        }

        return oldData.get(recordId);
    }

    @Override
    protected void csvInfoClear() {
        docKeys.clear();
        super.csvInfoClear();
    }

    @Override
    protected void csvBatchLoadRecords() {
        log.info(String.format("Bulk load data records:%d", docKeys.size()));
        Set<Long> uniqueDocKeyRecordIds = Sets.newHashSet();
        Set<Long> duplicatedDocKeyRecordIds = Sets.newHashSet();

        // The lookup runs once for all the keys collected since csvInfoClear.
        docKeyRecordIdMap = this.getDocKeyRecordIdMap(docKeys);
        
        for (Long key : docKeyRecordIdMap.keySet()) {
            List<Long> bag = docKeyRecordIdMap.get(key);

            // Only keys that match exactly one record have their record loaded; rows with a key
            // held by several records are reported later by getOldDataRecord as docKeyDuplicated.
            if (bag.size() == 1) {
                uniqueDocKeyRecordIds.add(bag.get(0));
            }else{
                duplicatedDocKeyRecordIds.add(bag.get(0));
            }
        }
        
        bulkLoadRecords(uniqueDocKeyRecordIds);
    }

    @Override
    protected void csvInfoAdd(String[] line, int rowNumber, String originalLine)
            throws BulkLoadError {
        // The key is parsed before the row is stored, so a row with an invalid key throws and is
        // not added.
        Long docKey = this.getDocKey(line, rowNumber, csvKeyIdx);
        docKeys.add(docKey);
        super.csvInfoAdd(line, originalLine);
    }

    @Override
    protected boolean isSelectableItem(Account account, AbstractFormItem item) {
        // The key column's item is always selectable, whatever the superclass check would decide
        // for the account.
        if (item.getId() == updateItemIds[csvKeyIdx]) {
            return true;
        }

        return super.isSelectableItem(account, item);
    }
}
