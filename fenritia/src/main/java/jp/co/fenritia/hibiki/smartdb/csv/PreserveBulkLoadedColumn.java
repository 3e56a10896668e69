/*
 * Decorates a BulkLoader to keep, for each row the parent accepts, the values at chosen column
 * indexes, optionally rejecting rows where they are missing. loadRecord lets the parent load the
 * row first, counts it, and only on success copies the selected cells into a list appended to
 * collect. When required is set, a null, blank or absent cell adds a BulkLoadError, drops the
 * newest imported record and returns false. getList returns the collected lists in load order.
 */
package jp.co.fenritia.hibiki.smartdb.csv;

import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.impl.dao.BulkLoadError;
import jp.co.fenritia.insuite.smartcab.impl.dao.BulkLoader;

import org.apache.commons.lang.StringUtils;

/**
 * Collects the values of the given columns for each successfully loaded record.
 */
class PreserveBulkLoadedColumn extends BulkLoader.AbstractDecorator {

    /**
     * One list per accepted row, holding the values in colIdxs order.
     */
    private final ArrayList<ArrayList<Object>> collect = new ArrayList<ArrayList<Object>>();

    private final int[] colIdxs;

    private final boolean required;

    /**
     * Counts every row offered, accepted or not, so the first row is reported as row 1.
     */
    private int rowNo = 0;

    PreserveBulkLoadedColumn(BulkLoader parentLoader, int[] columnIndex, boolean required) {
        super(parentLoader);
        this.colIdxs = columnIndex;
        this.required = required;
    }

    @Override
    public boolean loadRecord(Object[] data) {
        boolean okay = super.loadRecord(data);
        rowNo++;

        if (okay) {
            ArrayList<Object> columns = new ArrayList<Object>();
            // A null data array still adds an empty list for an accepted row.
            if(data != null) {
                for (int i = 0; i < this.colIdxs.length; i++) {
                    // With colIdxs {0,2} and data {"a","b"}, index 2 is past the end, so a
                    // non-required loader stores ["a", null].
                    if (data.length > this.colIdxs[i]) {
                        Object d = data[this.colIdxs[i]];
                        // Blank means null or a String of only whitespace; values of other types
                        // always pass.
                        if (required && (d == null || d instanceof String && StringUtils.isBlank((String) d))) {
                            getErrors().add(new BulkLoadError("error.message.required", rowNo, colIdxs[i], data));
                            // Drops the newest imported record and reports failure, so this row
                            // adds nothing to collect.
                            this.getImportedRecords().remove(getImportedRecords().size() - 1);
                            return false;
                        }
                        else columns.add(d);
                    } else {
                        if (required) {
                            getErrors().add(new BulkLoadError("error.message.required", rowNo, colIdxs[i], data));
                            this.getImportedRecords().remove(getImportedRecords().size() - 1);
                            return false;
                        } else {
                            columns.add(null);                            
                        }
                    }
                }
            }
            collect.add(columns);
        }
        return okay;
    }

    @Override
    public void beginLoad(Account updateAccount, int[] itemIds, int expectedNumberOfRows) throws Exception {
        super.beginLoad(updateAccount, itemIds, expectedNumberOfRows);
        // Presizes collect only when more than 10 rows are expected.
        if (expectedNumberOfRows > 10) {
            this.collect.ensureCapacity(expectedNumberOfRows);
        }
    }

    public List<ArrayList<Object>> getList() {
        return this.collect;
    }

}
