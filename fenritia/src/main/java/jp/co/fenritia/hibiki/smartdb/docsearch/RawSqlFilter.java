/*
 * Wraps a caller-supplied SQL fragment and its bind values as a query filter. Text that is blank
 * after stripping is stored as null.
 */
package jp.co.fenritia.hibiki.smartdb.docsearch;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Raw SQLフィルタ
 */
public class RawSqlFilter implements DocumentQueryFilter, Serializable {
    private static final long serialVersionUID = -7507304013503805686L;

    private final String sql;
    private final List<? extends Object> binds;

    public RawSqlFilter(final String sql,
                        List<? extends Object> binds) {
        this.sql = StringUtils.stripToNull(sql);
        this.binds = binds;
    }

    @SuppressWarnings("unchecked")
    @Override
    public String buildSql(DocumentQueryContext ctx, List<Object> binds) {
        if (sql == null) {
            throw new UnsupportedOperationException("Not supported for empty SQL filter");
        }
        // The local sql hides the field. The fragment becomes a derived table, and its binds are
        // appended after whatever the caller's list already holds.
        String sql = String.format("select record_id from (%s)", this.sql);
        binds.addAll(this.binds);
        return sql;
    }


    /**
     * Unlike buildSql, this does not reject an empty filter and can return null, so check isEmpty
     * before use.
     */
    public String buildConditionClause(DocumentQueryContext ctx, List<Object> binds) {
        binds.addAll(this.binds);
        return sql;
    }

    /**
     * @return this SQL clause is empty
     */
    public boolean isEmpty() {
        return StringUtils.isEmpty(sql);
    }

    public String getSql() {
        return sql;
    }

    public List<? extends Object> getBinds() {
        return binds;
    }

}
