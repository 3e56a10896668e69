/*
 * Bulk-updates cabinet records from CSV rows that carry the record id itself in one column.
 * verifyDocKey finds that column by its update item id of -1 and rejects a file with none or with
 * more than one. csvInfoAdd collects the id of each row, and csvBatchLoadRecords loads all
 * collected ids in one call. getOldDataRecord then parses each row's id again and returns the
 * loaded record, or records an error. verifyDocKey must run first, because recordIdIdx is set
 * there.
 */
package jp.co.fenritia.insuite.smartcab.impl.dao;

import com.google.common.collect.Sets;

import java.util.Set;

import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

public class SmartCabinetUpdater extends AbstractSmartCabinetUpdater {



    /**
     * Column index of the record id, found by verifyDocKey; it stays -1 until a marker column is
     * found.
     */
    private int                recordIdIdx;
    private final Set<Long>    recordIds    = Sets.newHashSet();



    public SmartCabinetUpdater(SmartCabinet cabinet) {
        this(cabinet, null);
    }

    public SmartCabinetUpdater(SmartCabinet cabinet, DatabaseSession parentTransaction) {
        super(cabinet, parentTransaction);
    }



    /**
     * Accepts a Long, or any value whose text parses as a long: "42" gives 42, while "4a" raises
     * NumberFormatException, reported as numberFormatError.
     */
    protected long getRecordId(String[] line, int rowNumber, int colIdx) throws BulkLoadError {
        long recordId = 0l;
        try {
            if (colIdx >= line.length) {
                throw new BulkLoadError("BulkLoadError.columnCount", rowNumber, colIdx, line);
            }
            Object r = line[colIdx];
            recordId = r instanceof Long ? (Long) r : Long.valueOf(r.toString());
            return recordId;
        }
        catch (Exception e) {
            throw new BulkLoadError(e instanceof NumberFormatException ? "BulkLoadError.numberFormatError" : null, e, rowNumber,
                colIdx, line);
        }
    }



    @Override
    protected void verifyDocKey() {
        // an update item id of -1 marks the record id column
        this.recordIdIdx = -1;
        for (int i = 0; i < this.updateItemIds.length; i++) {
            if (this.updateItemIds[i] == -1) {
                // A second marker column is rejected, and the message names the record id field by
                // its localized label.
                if (this.recordIdIdx != -1) {
                    HibikiMessageTool msg = new HibikiMessageTool(SessionValidator.getRequestLocale());
                    throw new ActionErrorException("BulkLoadError.duplicateItem", "CAB", msg.get(
                        "DocumentList.Common.recordId.label", "BRD")).setAsCauseFor(new IllegalArgumentException(
                        "recordId has been specified more than once"));

                }
                this.recordIdIdx = i;
            }
        }

        if (this.recordIdIdx == -1) {
            throw new ActionErrorException("BulkLoadError.noRecordIdSpecified", "CAB");
        }
    }

    @Override
    protected DataRecord getOldDataRecord(Object[] data, Integer rowNumber) {
        if (this.recordIdIdx >= data.length) {
            this.errors.add(new BulkLoadError("BulkLoadError.columnCount", rowNumber != null ? rowNumber : -1L, -1, data));
            return null;
        }

        Long recordId;
        try {
            Object r = data[this.recordIdIdx];
            // The id is parsed again from the row itself. A null cell throws NullPointerException,
            // which is recorded with a null message key, not numberFormatError.
            recordId = r instanceof Long ? (Long) r : Long.valueOf(r.toString());
        }
        catch (Exception e) {
            this.errors.add(new BulkLoadError(e instanceof NumberFormatException ? "BulkLoadError.numberFormatError" : null, e,
                rowNumber != null ? rowNumber : -1L, this.recordIdIdx, data));
            return null;
        }

        if (!this.oldData.containsKey(recordId)) {
            // The error uses the row number, or else the record id narrowed to int.
            this.errors.add(new BulkLoadError("BulkLoadError.noSuchRecord", null, rowNumber != null ? rowNumber.longValue() : recordId
                .intValue(), this.recordIdIdx, data));
            return null;
        }
        return this.oldData.get(recordId);
    }

    @Override
    protected void csvInfoClear() {
        this.recordIds.clear();
        super.csvInfoClear();
    }

    @Override
    protected void csvBatchLoadRecords() {
        log.info(String.format("Bulk load data records:%d", this.recordIds.size()));
        bulkLoadRecords(this.recordIds);
    }

    @Override
    protected void csvInfoAdd(String[] line, int rowNumber, String originalLine) throws BulkLoadError {
        // The row goes to the parent before its id is parsed, so that hand-off has already
        // happened when getRecordId throws.
        csvInfoAdd(line, originalLine);
        long recordId = getRecordId(line, rowNumber, this.recordIdIdx);
        // Rows repeating the same id add it only once.
        this.recordIds.add(recordId);
    }

}
