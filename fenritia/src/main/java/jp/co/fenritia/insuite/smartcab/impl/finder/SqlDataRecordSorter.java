/*
 * Sorts records by a value that an SQL statement returns as db_id, record_id and sort_val. This
 * sort can run in the database, when inline wraps a finder query in a join and an ORDER BY. It can
 * also run in memory, when a comparator built from a map of id keys to sort values is used.
 * combineMultiSort folds several sorters into one statement whose sort_val is the row number of
 * the combined order, and it does this on Oracle only. RecordTableSorter stands for a plain column
 * of the record table: it only adds an ORDER BY term when sorters are combined, and it cannot be
 * inlined.
 */
package jp.co.fenritia.insuite.smartcab.impl.finder;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.hibiki.api.common.criteria.HbkCriteria;
import jp.co.fenritia.hibiki.smartdb.docsearch.DocumentQueryFinder;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.DataRecordSorter;
import jp.co.fenritia.insuite.smartcab.FormItemFinderResult;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * WHERE句と同一スキーマのテーブルの特定の列に対するソートを行う.
 * 
 * 多重ソートのため, 渡されるSQLの列はすべてこのテーブルの物理カラムを示す.
 */
public class SqlDataRecordSorter implements DataRecordSorter {

    private static final Log log = LogFactory.getLog(SqlDataRecordSorter.class);

    /**
     * Cached once for the class after the first combineMultiSort call with more than one sorter;
     * null means it has not been checked yet.
     */
    private static Boolean isOracle;

    private final String sql;

    private Object[] binds;

    private final boolean order;

    /**
     * Set only on combined sorters; their SQL already covers the whole record table, so inline
     * joins it with an inner join.
     */
    private boolean isMultiSort;

    /**
     * 並び替え対象の項目ID
     */
    private int itemId;

    public int getItemId() {
        return this.itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    /**
     * コンストラクタ
     *
     * @param order ソート順。trueの場合は降順
     * @param sql 並び替えに使う値を得るためのSQL文。db_id, record_id, sort_valの順に返す。
     */
    public SqlDataRecordSorter(boolean order, String sql, Object... binds) {
        this.binds = binds;
        this.order = order;
        this.sql = sql;
    }

    public String inline(String finder, List<Object> finderBinds) {
        return inline(finder, finderBinds, "db_id", "record_id");
    }

    public boolean getSortOrder() {
        return this.order;
    }

    /**
     * Rows with a sort value get null_sort_val 1 and sort first; ties within one sort value go by
     * record_id descending, then db_id.
     */
    public String inline(String finder, List<Object> finderBinds, String dbIdColName, String recIdColName) {
        StringBuilder sb = new StringBuilder("select a.*, b.sort_val, case when b.sort_val is null then 0 else 1 end as null_sort_val from (");
        sb.append(finder);
        // A single sorter uses a left outer join, so finder rows with no sort value are kept and
        // placed last.
        if (isMultiSort) {
            sb.append(") a join (");
        } else {
            sb.append(") a left outer join (");
        }
        sb.append(sql);
        sb.append(") b on (a.");
        sb.append(dbIdColName);
        sb.append("=b.db_id ");
        // With a null record id column the join matches on the database id alone.
        if (recIdColName != null) {
            sb.append(" and a.");
            sb.append(recIdColName);
            sb.append("=b.record_id");
        }
        sb.append(") order by null_sort_val desc, sort_val ");
        if (order) {
            sb.append(" desc ");
        }
        sb.append(", a.record_id desc, a.db_id "); // 同じソート値ではレコードIDの降順に並べる
        // The sorter's binds go after the finder's, because the sorter SQL comes after the finder
        // query in the statement text.
        Collections.addAll(finderBinds, binds);
        return sb.toString();
    }

    public static SqlDataRecordSorter combineMultiSort(String recordTableName, SqlDataRecordSorter[] sorters) {
        StringBuilder sb = new StringBuilder();
        List<Object> newBinds = new ArrayList<Object>();
        // A null array gives null, and a single sorter is returned as it is, with no database
        // check.
        if (sorters == null) {
            return null;
        } else if (sorters.length == 1) {
            return sorters[0];
        }

        if (isOracle == null) {
            try {
                Connection conn = Application.getHibikiApplication().getDBConnection();
                try {
                    isOracle = conn.getMetaData().getDatabaseProductName().equalsIgnoreCase("oracle");
                } finally {
                    conn.close();
                }
            } catch (Exception e) {
                log.error("failed to check for Oracle DB", e);
                isOracle = false;
            }
        }
        // On any other database, or if the check failed, no combined sorter is built and null is
        // returned.
        if (!isOracle) {
            return null;
        }

        sb.append("select db_id, record_id, rownum as sort_val from (\n select x0.db_id, x0.record_id from ");

        int idx = 1;
        sb.append(" ( select * from ");
        sb.append(recordTableName);
        sb.append(" ) x0 ");
        // Each SQL sorter is left-joined as x1, x2 and so on, in array order; record table sorters
        // add no join and do not move the alias counter.
        for (SqlDataRecordSorter sorter : sorters) {
            if (sorter instanceof RecordTableSorter) {
                continue;
            }
            sb.append("\n left outer join \n");
            sb.append("(");
            sb.append(sorter.sql);
            sb.append(")\nx");
            sb.append(idx);
            sb.append(" on (x0.db_id = x");
            sb.append(idx);
            sb.append(".db_id");
            sb.append(" and x0.record_id = x");
            sb.append(idx);
            sb.append(".record_id)");
            idx++;
        }

        sb.append("\n order by ");
        idx = 1;
        for (SqlDataRecordSorter sorter : sorters) {
            if (sorter instanceof RecordTableSorter) {
                // For a record table sorter, its text is a column expression that goes straight
                // into the ORDER BY, with no binds.
                sb.append(sorter.sql);
                sb.append(",");
            } else {
                sb.append("case when x");
                sb.append(idx);
                sb.append(".sort_val is null then 0 else 1 end desc, x");
                sb.append(idx);
                sb.append(".sort_val ");
                if (sorter.order) {
                    sb.append(" desc ");
                }
                sb.append(",");
                idx++;
                // Binds are collected in the same order as the joined sorter SQL, so they match
                // the placeholders of the combined statement.
                Collections.addAll(newBinds, sorter.binds);
            }
        }
        sb.append("x0.record_id desc, x0.db_id )\n");
        // The direction is already part of the inner ORDER BY, so the combined sorter is ascending
        // on rownum and marked as a multi-sort.
        return new SqlDataRecordSorter(false, sb.toString(), newBinds.toArray()).setMultiSort(true);
    }

    private SqlDataRecordSorter setMultiSort(boolean multi) {
        this.isMultiSort = multi;
        return this;
    }

    private final Map<String, Comparable> sortFind(QueryRunner q, FormItemFinderResult needOnly) throws SQLException {
        String sql = this.sql;
        Object[] binds = this.binds;
        // Limits the query to the id range of needOnly, for example 100 to 200 adds RECORD_ID >= ?
        // and RECORD_ID <= ? with those values as extra binds.
        Long fromRecId = needOnly != null ? needOnly.getFirstRecordIdInRange() : null;
        Long toRecId = needOnly != null ? needOnly.getLastRecordIdInRange() : null;

        if (fromRecId != null || toRecId != null) {
            StringBuilder sqlbuf = new StringBuilder("SELECT DB_ID, RECORD_ID, SORT_VAL FROM (\n");
            sqlbuf.append(sql);
            // When a range is given, rows with a record id of zero or below are also left out.
            sqlbuf.append("\n) BACK_TO_BOO WHERE RECORD_ID > 0 ");
            if (fromRecId != null) {
                sqlbuf.append(" AND RECORD_ID >= ? ");
                binds = ArrayUtils.add(binds, fromRecId);
            }
            if (toRecId != null) {
                sqlbuf.append(" AND RECORD_ID <= ? ");
                binds = ArrayUtils.add(binds, toRecId);
            }
            sql = sqlbuf.toString();
        }
        return q.query(sql + " ORDER BY SORT_VAL ", new ResultSetHandler<Map<String, Comparable>>() {
            private final Map<String, Comparable> result = new HashMap<String, Comparable>();

            @Override
            public Map<String, Comparable> handle(ResultSet rs) throws SQLException {
                while (rs.next()) {
                    Number dbId = (Number) rs.getObject(1);
                    Number recId = (Number) rs.getObject(2);
                    Comparable sort = (Comparable) rs.getObject(3);
                    // Each key is the database id, an underscore and the record id, the same form
                    // the comparator uses for its lookups.
                    result.put(dbId + "_" + recId, sort);
                }
                return result;
            }
        }, binds);
    }

    @Override
    public Comparator<DataRecord> createRestrictedComparator(DatabaseSession db, FormItemFinderResult needOnly) {
        try {
            final Map<String, Comparable> orderMap = sortFind(new DatabaseSessionQueryRunner(db), needOnly);
            return new Comparator<DataRecord>() {
                @Override
                public int compare(DataRecord o1, DataRecord o2) {
                    Comparable c1 = orderMap.get(o1.getDbId() + "_" + o1.getRecordId());
                    Comparable c2 = orderMap.get(o2.getDbId() + "_" + o2.getRecordId());
                    if (c1 == c2) {
                        return 0;
                    }
                    // A record with no sort value goes after one that has a value in either
                    // direction; only comparisons of two non-null values are reversed when order
                    // is true.
                    if (c1 == null) {
                        return 1;
                    }
                    if (c2 == null) {
                        return -1;
                    }
                    int r = c1.compareTo(c2);
                    return order ? -r : r;
                }
            };
        } catch (Exception e) {
            log.error("failed to create the order map", e);
            return null;
        }
    }

    private Comparator<DataRecord> workerComp;

    @Override
    public int compare(DataRecord o1, DataRecord o2) {
        if (workerComp == null) {
            // Built once from an unrestricted query with a null session.
            workerComp = createRestrictedComparator(null, null);
            if (workerComp == null) {
                // The order map could not be loaded; records keep their relative order.
                workerComp = new Comparator<DataRecord>() {
                    @Override
                    public int compare(DataRecord a, DataRecord b) {
                        return 0;
                    }
                };
            }
        }
        return workerComp.compare(o1, o2);
    }

    public void setSorter(DocumentQueryFinder finder) {
        // The item id is passed as a string field name, with DESC when order is true and ASC
        // otherwise.
        finder.orderBy("" + this.getItemId(), this.getSortOrder() ? HbkCriteria.SortType.DESC : HbkCriteria.SortType.ASC);

    }

    public static class RecordTableSorter extends SqlDataRecordSorter {
        private final Comparator<DataRecord> comparator;

        public RecordTableSorter(String field, Comparator<DataRecord> comparator) {
            // The field text is stored as the sorter SQL and has no binds, so combineMultiSort can
            // use it as an ORDER BY term.
            super(false, field);
            this.comparator = comparator;
        }

        @Override
        public int compare(DataRecord o1, DataRecord o2) {
            return this.comparator.compare(o1, o2);
        }

        @Override
        public Comparator<DataRecord> createRestrictedComparator(DatabaseSession db, FormItemFinderResult needOnly) {
            // The comparator given to the constructor is used directly; the session and
            // restriction play no part.
            return this;
        }

        @Override
        public String inline(String finder, List<Object> finderBinds) {
            throw new UnsupportedOperationException("a record table sorter cannot be inlined for a join!");
        }
    }
}
