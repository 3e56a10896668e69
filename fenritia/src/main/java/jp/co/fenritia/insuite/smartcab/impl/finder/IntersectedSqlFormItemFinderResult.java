/*
 * Represents the intersection of several SQL-backed finder results and keeps the parts unevaluated
 * for as long as it can. Membership, emptiness and the SQL WHERE text are all derived from the
 * parts array. An operation that needs actual records (negate, union, or an intersect with a
 * non-intersected result) first calls _materialize. That method loads the parts one by one, and
 * each part is narrowed by the running intersection of the parts before it. Intersecting two
 * instances only joins their part arrays, and no query is run.
 */
package jp.co.fenritia.insuite.smartcab.impl.finder;

import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormItemFinderResult;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordSetImpl;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class IntersectedSqlFormItemFinderResult extends SqlFormItemFinderResult {

    /**
     * Parts of the intersection in order; the first one is always materialized first by
     * _materialize.
     */
    private SqlFormItemFinderResult[] results;

    public IntersectedSqlFormItemFinderResult(SqlFormItemFinderResult... parts) {
        super("intersect", parts);
        results = parts;
    }

    @Override
    public boolean contains(DataRecord record) {
        // A cheap first pass: it rejects a record missing from any part that is already loaded,
        // before any part's own contains is asked.
        for (SqlFormItemFinderResult r : results) {
            if (r.materialized != null) {
                if (!r.materialized.contains(record)) {
                    return false;
                }
            }
        }
        for (SqlFormItemFinderResult r : results) {
            if (!r.contains(record)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Long getFirstRecordIdInRange() {
        Long min = null;
        // Returns the smallest first id among the parts that report one, for example 5 for parts
        // starting at 5 and 9, or null if none reports one.
        for (SqlFormItemFinderResult r : results) {
            Long m = r.getFirstRecordIdInRange();
            if (m != null) {
                if (min == null || min > m) min = m;
            }
        }
        return min;
    }

    @Override
    public Long getLastRecordIdInRange() {
        Long max = null;
        for (SqlFormItemFinderResult r : results) {
            Long m = r.getLastRecordIdInRange();
            if (m != null) {
                if (max == null || max < m) max = m;
            }
        }
        return max;
    }

    @Override
    void materialize(FormItemFinderResult needOnly) {
        // With neither a loaded set nor SQL of its own, the records are built in memory by
        // intersecting the parts; otherwise the superclass handles it.
        if (materialized == null && sql == null) {
            materialized = new DataRecordSetImpl();
            materialized = (DataRecordSetImpl)_materialize(needOnly);
        } else {
            super.materialize(needOnly);
        }
    }

    @Override
    public FormItemFinderResult intersect(FormItemFinderResult anotherResult) {
        // Joining two intersections only concatenates their part arrays, so later SQL or
        // materialization treats all the parts as one AND.
        if (anotherResult instanceof IntersectedSqlFormItemFinderResult) {
            return new IntersectedSqlFormItemFinderResult((SqlFormItemFinderResult[]) ArrayUtils.addAll(this.results, ((IntersectedSqlFormItemFinderResult)anotherResult).results));
        } else {
            // The other result is passed as needOnly, so each part is loaded only for the range
            // the other result covers.
            return _materialize(anotherResult).intersect(anotherResult);
        }
    }

    @Override
    public boolean isEmpty() {
        // A single empty part is enough to make the whole intersection empty.
        for (SqlFormItemFinderResult r : results) {
            if (r.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public FormItemFinderResult negate() {
        return _materialize(null).negate();
    }

    private FormItemFinderResult _materialize(FormItemFinderResult needOnly) {
        // The first part is loaded without narrowing; each later part is then loaded with the
        // running result as its needOnly restriction.
        results[0].materialize(needOnly);
        FormItemFinderResult result = results[0].materialized;
        for (int i = 1; i < results.length; i++) {
            results[i].materialize(result);
            result = result.intersect(results[i].materialized);
            // Stops as soon as the intersection is empty, so the remaining parts are never loaded.
            if (result.isEmpty()) {
                return result;
            }
        }
        return result;
    }

    @Override
    public FormItemFinderResult union(FormItemFinderResult anotherResult) {
        return _materialize(null).union(anotherResult);
    }

    @Override
    public String getSqlWhere(String dbIdColName, String recIdColName) {
        StringBuilder result = new StringBuilder();

        List<String> intersectSQL = new ArrayList<String>();
        for (SqlFormItemFinderResult r : results) {
            intersectSQL.add(r.getSqlWhere(dbIdColName, recIdColName));
        }
        // Each part's condition is joined with AND inside one pair of parentheses, for example " (
        // c1 AND c2 ) "; with no conditions the text is empty.
        if (0 < intersectSQL.size()) {
            result.append(" ( " + StringUtils.join(intersectSQL.toArray(), " AND ")
                    + " ) ");
        }

        return result.toString();
    }

    /**
     * Builds a tuple membership test against the part's SQL, for example " (db_id,record_id) in
     * (\n<sql>)\n".
     */
    static String getSqlWhere(String dbIdColName, String recIdColName, SqlFormItemFinderResult finder) {
        StringBuilder s = new StringBuilder();
        s.append(" (");
        s.append(dbIdColName);
        s.append(",");
        s.append(recIdColName);
        s.append(") in (\n");
        s.append(finder.sql.getSql());
        s.append(")\n");
        return s.toString();
    }

    @Override
    public List<Object> getSqlWhereBinds() {
        ArrayList<Object> result = new ArrayList<Object>();
        for (SqlFormItemFinderResult r : results) {
            // Binds are concatenated in part order, matching the order in which getSqlWhere places
            // each part's placeholders.
            result.addAll(r.getSqlWhereBinds());
        }
        return result;
    }

}
