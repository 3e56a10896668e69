/*
 * Turns rows from the paged query into an id list plus a total match count. The total is read from
 * `found_rows` on the first row, and that row's id is skipped when `extraRow` is set. Each call to
 * `handle` refills and returns the same `ProcessQueryResult` instance, overwriting the previous
 * call's data. `getInstanceQueryResult` returns a new empty result and does not touch that
 * instance.
 */
package jp.co.fenritia.hibiki.workflow.search;

import com.google.common.collect.Lists;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.dbutils.ResultSetHandler;

/**
 * result set handler of process query
 */
public class ProcessQueryHandler implements ResultSetHandler<ProcessQueryResult> {
    private final String idColumName;
    protected final boolean extraRow;
    private final ProcessQueryResult queryResult = new ProcessQueryResult();

    public ProcessQueryHandler(String idColumName, boolean extraRow) {
        this.idColumName = idColumName;
        this.extraRow = extraRow;
    }

    @Override
    public ProcessQueryResult handle(ResultSet rs) throws SQLException {
        List<Long> idResults = Lists.newArrayList();
        // Stays 0 when the result set has no rows.
        int foundRows = 0;
        int index = 0;
        while (rs.next()) {
            // The post-increment means only the first row passes this test.
            if (index++ == 0) {
                // found_rows is read from the first row; an extra first row carries no id
                foundRows = rs.getInt("found_rows");
                if (extraRow) {
                    continue;
                }
            }
            idResults.add(rs.getLong(idColumName));
        }
        // Both fields are replaced, so nothing from an earlier call remains.
        queryResult.idListResult = idResults;
        queryResult.foundRows = foundRows;
        return queryResult;
    }

    public ProcessQueryResult getInstanceQueryResult() {
        return new ProcessQueryResult();
    }
}
