/*
 * Collects record_id values from a result set. It stores the found_rows column of the first row in
 * foundRows, which is read after handle returns.
 */
package jp.co.fenritia.hibiki.smartdb.docsearch;

import com.google.common.collect.Lists;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.dbutils.ResultSetHandler;

public class RecordIdAndFoundRowsHandler implements
                                         ResultSetHandler<List<Long>> {
    int foundRows;

    /**
     * true = skip extraRow
     */
    private final boolean extraRow;

    /**
     * コンストラクタ
     * @param extraRow 余計な行が1があるかどうか
     */
    public RecordIdAndFoundRowsHandler(boolean extraRow) {
        this.extraRow = extraRow;
    }

    @Override
    public List<Long> handle(ResultSet rs) throws SQLException {
        List<Long> results = Lists.newArrayList();
        int index = 0;
        while (rs.next()) {
            // Only the first row's found_rows is read. With extraRow true that row is left out of
            // the ids, e.g. three rows yield two ids.
            if (index++ == 0) {
                foundRows = rs.getInt("found_rows");
                if (extraRow) {
                    // 1ページ以上存在するかのチェック
                    continue;
                }
            }
            results.add(rs.getLong("record_id"));
        }
        return results;
    }
}
