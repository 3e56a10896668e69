/*
 * Wraps an ordered base query in a counting layer and then cuts it down to one page, using Oracle
 * syntax or the `sql_calc_found_rows`/`limit` syntax used otherwise. `build` must run before any
 * getter. It stores the caller's bind list and appends the page bounds to it. On Oracle, every
 * paged case except a plain first page also keeps row 1, so that `found_rows` comes back even when
 * the page starts later. `extraRowFlag` tells the reader to skip that row.
 */
package jp.co.fenritia.hibiki.workflow.search;

import java.util.List;

public class ProcessQueryBuilder {
    String sql;
    List<Object> binds;
    boolean extraRowFlag;
    private final String columnName;
    private final int offset;
    private final Integer limit;

    public ProcessQueryBuilder(String columnName, int offset, Integer limit) {
        this.columnName = columnName;
        this.offset = offset;
        this.limit = limit;
    }

    /** Get sql statement. */
    public String getSql() {
        return sql;
    }

    /** Get binds for sql statement preparation. */
    public Object[] getBinds() {
        // `binds` stays null until `build` runs, so calling this first fails.
        return binds.toArray();
    }

    /** Whether the first row of the returned data is an extra row. */
    public boolean getExtraRowFlag() {
        return extraRowFlag;
    }

    private String buildCountSql(String baseSql) {
        if (ProcessQueryUtils.isOracle()) {
            // `count(*) over()` repeats the total match count on every row. `rownum` is exposed as
            // `rnum` so the outer query can pick rows by position.
            return String.format("select %s, count(*) over() found_rows, rownum rnum from (%s)", columnName, baseSql);
        }
        // MySQL requires an alias on a derived table. `sql_calc_found_rows` has the server record
        // the total before any `limit` is applied.
        return String.format("select sql_calc_found_rows %s from (%s) dummy", columnName, baseSql);
    }

    /**
     * build sql restricted by offset and limit
     */
    private void buildOffsetLimitSql(String baseSql) {
        if (ProcessQueryUtils.isOracle()) {
            // With no paging at all, the count query is used as is and no bind is added.
            if (offset == 0 && limit == null) {
                sql = baseSql;
                extraRowFlag = false;
            } else {
                String rnumPhrase = null;
                if (limit == null) {
                    // Example: offset 30 with no limit keeps row 1 for the count plus rows 31
                    // onward.
                    rnumPhrase = "rnum=1 or rnum > ?";
                    binds.add(offset);
                    extraRowFlag = true;
                } else {
                    if (offset == 0) {
                        // Example: offset 0, limit 20 gives `rnum <= ?` bound to 20 and `rownum <=
                        // 20` inlined. The first row is a real data row here.
                        rnumPhrase = "rnum <= ? and rownum <= " + limit;
                        binds.add(limit);
                        extraRowFlag = false;
                    } else {
                        // Example: offset 40, limit 20 binds 41 and 60. `rownum <= 21` leaves room
                        // for row 1 plus 20 page rows.
                        rnumPhrase = "(rnum=1 or rnum between ? and ?) and rownum <= " + (limit + 1);
                        binds.add(offset + 1);
                        binds.add(offset + limit);
                        extraRowFlag = true;
                    }
                }
                sql = String.format("select %s, found_rows from (%s) where %s", columnName, baseSql, rnumPhrase);
            }
        } else {
            if (offset == 0 && limit == null) {
                sql = baseSql;
            } else {
                String limitPhrase = null;
                if (limit == null) {
                    // `Integer.MAX_VALUE` serves as the row count so that a skip can be written
                    // without an upper bound.
                    limitPhrase = String.format("limit %d,%d", offset, Integer.MAX_VALUE);
                } else if (offset == 0) {
                    limitPhrase = String.format("limit %d", limit);
                } else {
                    limitPhrase = String.format("limit %d,%d", offset, limit);
                }
                sql = String.format("%s %s", baseSql, limitPhrase);
            }
            // This branch never adds a marker row, so every returned row is data.
            extraRowFlag = false;
        }
    }

    /**
     * Build sql statement etc.
     *
     * @param orderBySql
     *            order by sql statement for incoming statement
     * @param binds
     *            current binds value
     */
    public void build(String orderBySql, List<Object> binds) {
        // The caller's list is kept and mutated, so the bind values it already holds come before
        // any page bounds added here.
        this.binds = binds;
        // Counting wraps the ordered query before paging, so the total covers all matches rather
        // than just one page.
        String countSql = buildCountSql(orderBySql);
        buildOffsetLimitSql(countSql);
    }
}
