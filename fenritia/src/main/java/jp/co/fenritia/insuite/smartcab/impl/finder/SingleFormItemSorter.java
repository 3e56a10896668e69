/*
 * Sorts records by the order that a single finder worker gives them. The constructor sets up the
 * worker with the cabinet and the sort direction. A comparator is built by running the worker over
 * the id range of the records to be sorted and reading the position map from its result set.
 * Records found in that map are ordered by position and come before records that are not in it,
 * and remaining ties fall back to the records' own ordering. compare builds an unrestricted
 * comparator once and keeps it for later calls.
 */
package jp.co.fenritia.insuite.smartcab.impl.finder;

import java.util.Comparator;
import java.util.Map;

import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.DataRecordSorter;
import jp.co.fenritia.insuite.smartcab.FormItemFinderResult;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordSetImpl;
import jp.co.fenritia.insuite.smartcab.impl.FormItemFinderWorkerImpl;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SingleFormItemSorter implements DataRecordSorter {

    private static final Log log = LogFactory.getLog(SingleFormItemSorter.class);

    private final FormItemFinderWorkerImpl sortKeyWorker;
    private DelFlag delFlag;
    private Comparator<DataRecord> workerComp;

    public SingleFormItemSorter(FormItemFinderWorkerImpl worker, SmartCabinet cabinet, boolean order,
            DelFlag delFlag) {
        this.sortKeyWorker = worker;
        this.delFlag = delFlag;
        this.sortKeyWorker.setSmartCabinet(cabinet);
        this.sortKeyWorker.setSortOrder(order);
    }

    private Map<DataRecord, Comparable> findSortIndex(Account account, DatabaseSession db, DataRecordSetImpl unsorted)
            throws SmartCabinetException {
        if (sortKeyWorker != null) {
            // The record id range is taken only from a DataRecordSetImpl; otherwise both bounds
            // stay null and the worker searches without a range.
            Long from = null, to = null;
            if (unsorted != null) {
                from = unsorted.getFirstRecordIdInRange();
                to = unsorted.getLastRecordIdInRange();
            }
            FormItemFinderResult result = sortKeyWorker.find(account, db, from, to, delFlag);
            // Only a DataRecordSetImpl carries an order map; any other result type is logged and
            // yields null, which makes every record compare by its natural order.
            if (result instanceof DataRecordSetImpl) {
                return ((DataRecordSetImpl) result).getOrderMap();
            } else {
                log.error("cannot get a sort index from " + result.getClass());
            }
        }
        return null;
    }

    private Map<DataRecord, Comparable> findSortIndex(DatabaseSession db, FormItemFinderResult unsorted) {
        try {
            // Uses the account of the current request, and a failure is logged and turned into a
            // null map rather than thrown.
            return findSortIndex(SessionValidator.getRequestAccount(), db,
                    unsorted instanceof DataRecordSetImpl ? (DataRecordSetImpl) unsorted : null);
        } catch (SmartCabinetException e) {
            log.error("failed to sort (deprecated wrapper method)", e);
            return null;
        }
    }

    private Comparator<DataRecord> createComparatorFromOrderMap(final Map<DataRecord, ?> orderMap) {
        Comparator<DataRecord> comparator = new Comparator<DataRecord>() {
            @Override
            public int compare(DataRecord o1, DataRecord o2) {
                int retval = 0;

                // Records missing from the map, or mapped to a non-Integer value, have a null
                // index and are placed after indexed ones, for example index 2 against a missing
                // record gives -1.
                Integer io1 = indexOf(o1);
                Integer io2 = indexOf(o2);
                int i1 = io1 == null ? 0 : io1.intValue();
                int i2 = io2 == null ? 0 : io2.intValue();

                if (io1 != null && io2 != null) {
                    // Both indexes are present, so the difference decides, for example 2 and 5
                    // give -3.
                    retval = i1 - i2;
                } else if (io1 == io2) {
                    retval = 0;
                } else if (io1 == null) {
                    retval = 1;
                } else if (io2 == null) {
                    retval = -1;
                }
                // Equal indexes, or two unindexed records, fall back to DataRecord.compareTo so
                // the order stays deterministic.
                if (retval == 0) {
                    retval = o1.compareTo(o2);
                }
                return retval;
            }

            private Integer indexOf(final Object o) {
                Object got = null;
                if (o == null || orderMap == null) {
                    return null;
                }

                // A TinyElement is looked up through its drec field, and it has no index when that
                // field is null.
                if (o instanceof TinyElement) {
                    final TinyElement te = (TinyElement) o;
                    if (te.drec != null) {
                        got = orderMap.get(te.drec);
                    }
                } else if (o instanceof DataRecord) {
                    DataRecord dr = (DataRecord) o;
                    got = orderMap.get(dr);
                }

                if (got != null && got instanceof Integer) {
                    return (Integer) got;
                } else {
                    return null;
                }
            }
        };
        return comparator;
    }

    @Override
    public Comparator<DataRecord> createRestrictedComparator(DatabaseSession db, FormItemFinderResult needOnly) {
        return createComparatorFromOrderMap(findSortIndex(db, needOnly));
    }

    @Override
    public int compare(DataRecord o1, DataRecord o2) {
        if (workerComp == null) {
            // Built once on first use with no session and no restriction, and reused for all later
            // comparisons.
            workerComp = createRestrictedComparator(null, null);
        }
        return workerComp.compare(o1, o2);
    }

}
