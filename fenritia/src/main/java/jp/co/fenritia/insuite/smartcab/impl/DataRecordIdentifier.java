/*
 * Identifies a data record by its binder ID and record ID, and includes a DbUtils result-set
 * handler that builds these identifiers from query rows. The handler groups each row's main binder
 * and record by the row's sub record ID. One sub record can therefore map to several main records.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.dbutils.ResultSetHandler;

/**
 * データレコード特定情報クラス
 *
 */
public class DataRecordIdentifier {
    /** バインダーID */
    private final long binderId;
    /** レコードID */
    private final long recordId;

    /**
     * コンストラクタ
     * @param binderId バインダーID
     * @param recordId レコードID
     */
    public DataRecordIdentifier(long binderId, long recordId) {
        this.binderId = binderId;
        this.recordId = recordId;
    }

    /**
     * @return binderId
     */
    public long getBinderId() {
        return binderId;
    }

    /**
     * @return recordId
     */
    public long getRecordId() {
        return recordId;
    }

    /**
     * データレコード特定情報ハンドラークラス<br>
     * MAIN_BINDER_ID及びMAIN_RECORD_IDカラムを取得し、SUB_RECORD_IDをキーにまとめる
     *
     */
    public static class DataRecordIdentifierHandler implements ResultSetHandler<ListMultimap<Long, DataRecordIdentifier>> {
        /**
         * The handler reads each row's MAIN_BINDER_ID, MAIN_RECORD_ID and SUB_RECORD_ID columns.
         * An empty result set yields an empty multimap, not null.
         */
        @Override
        public ListMultimap<Long, DataRecordIdentifier> handle(ResultSet rs) throws SQLException {
            ListMultimap<Long, DataRecordIdentifier> result = ArrayListMultimap.create();

            while (rs.next()) {
                DataRecordIdentifier main = new DataRecordIdentifier(rs.getLong("MAIN_BINDER_ID"), rs.getLong("MAIN_RECORD_ID"));
                long subRecordId = rs.getLong("SUB_RECORD_ID");
                // The ArrayListMultimap keeps duplicates and row order per key. For example, rows
                // (sub 5 → main 1/10) and (sub 5 → main 2/20) give key 5 a list of two
                // identifiers. JDBC getLong returns 0 for SQL NULL, so a NULL column becomes ID 0.
                result.put(subRecordId, main);
            }

            return result;
        }
    }

}
