/*
 * Keeps a per-cabinet document list cache table in step with the cabinet's data records. Public
 * entry points resolve the cache table through DocumentListCache and load records from the
 * cabinet's SmartDatabase, either by id or by update period. Each record goes to insert or update,
 * which build SQL from the DocTable's column lists and bind the record's values. Other methods
 * mark rows deleted, remove them, or set and clear the lock columns by RECORD_ID. Every statement
 * runs through a query runner that is either built on the caller's DatabaseSession or passed in by
 * the caller.
 */
package jp.co.fenritia.hibiki.smartcab.doclistcache;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.DataRecordFinderCriteria;
import jp.co.fenritia.insuite.smartcab.DataRecordSet;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarHandler;
import jp.co.fenritia.insuite.system.rdb.TableUtils;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.lang.ArrayUtils;

public class DocumentListCacheDAO {
    /**
     * 文書キャッシュに追加します。
     * 
     * @param db
     *            データベース・セッション
     * @param recordIds
     *            データ・レコードID
     * @throws Exception
     */
    public static void insertDocumentListCache(DatabaseSession db, SmartCabinet cabinet,
            Collection<Long> recordIds, Account updAccount) throws Exception {
        // The table and the runner are made once and shared by every id in the loop.
        DocTable table = DocumentListCache.getDocTable(db, cabinet);
        QueryRunner q = new DatabaseSessionQueryRunner(db);

        // Each id is loaded with updAccount and written with insert, with basic info included and
        // itemIds null. Unlike updateDocumentListCache, no existence check is made here.
        for (Long recordId : recordIds) {
            DataRecord record = cabinet.getDatabase().get(db, recordId, updAccount, null);
            insert(q, table, record, updAccount, null);
        }
    }

    /**
     * 指定されたレコードの文書キャッシュを更新します。
     * 
     * @param db
     *            データベース・セッション
     * @param recordIds
     *            データ・レコードID
     * @throws Exception
     */
    public static void syncDocumentListCache(DatabaseSession db, SmartCabinet cabinet,
            Collection<Long> recordIds, Account updAccount) throws Exception {
        DocTable table = DocumentListCache.getDocTable(db, cabinet);
        QueryRunner q = new DatabaseSessionQueryRunner(db);

        // Each id is reloaded and rewritten with basic info included. Because this is a plain
        // UPDATE, an id with no cache row changes nothing and raises no error.
        for (Long recordId : recordIds) {
            DataRecord record = cabinet.getDatabase().get(db, recordId, updAccount, null);
            update(q, table, record, updAccount, true, null);
        }
    }

    /**
     * 
     * 指定期間に更新されたデータレコードの文書キャッシュを更新します。
     * 
     * @param db
     *            データベース・セッション
     * @param fromDate
     *            日時
     * @throws Exception
     */
    public static void syncDocumentListCache(DatabaseSession db, SmartCabinet cabinet,
            Date fromDate, Date toDate, Account updAccount, boolean withBasicInfo)
            throws Exception {
        DocTable table = DocumentListCache.getDocTable(db, cabinet);
        SmartDatabase database = cabinet.getDatabase();

        // Only records whose update time falls between fromDate and toDate are fetched.
        // withBasicInfo is passed straight to update, where it chooses the column set.
        DataRecordFinderCriteria criteria = database.newCriteria();
        criteria.setUpdPeriod(fromDate, toDate);
        DataRecordSet records = database.findRecord(db, criteria, updAccount, null);
        // A null result means there is nothing to sync, so the runner is never created.
        if (records == null) {
            return;
        }
        DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);

        for (DataRecord record : records) {
            update(q, table, record, updAccount, withBasicInfo, null);
        }
    }

    /**
     * Inserts one record the caller has already loaded, always including basic info.
     */
    public static void insertDocumentListCache(DatabaseSession db, SmartCabinet cabinet,
            DataRecord record, Account updAccount) throws Exception {
        DocTable table = DocumentListCache.getDocTable(db, cabinet);
        insert(new DatabaseSessionQueryRunner(db), table, record, updAccount, null);
    }

    /**
     * Resolves the cabinet's table and delegates to the DocTable overload, which chooses between
     * insert and update.
     */
    public static void updateDocumentListCache(DatabaseSession db, SmartCabinet cabinet,
            DataRecord record, Account updAccount, boolean withBasicInfo, Set<Integer> itemIds)
            throws Exception {
        DocTable table = DocumentListCache.getDocTable(db, cabinet);
        updateDocumentListCache(db, table, record, updAccount, withBasicInfo, itemIds);
    }

    /**
     * Works as an upsert: a COUNT query decides whether the record already has a row, and the
     * record is updated if it does and inserted if not. insert always uses true for basic info, so
     * withBasicInfo only affects the update branch, while itemIds reaches both.
     */
    public static void updateDocumentListCache(DatabaseSession db, DocTable table,
            DataRecord record, Account updAccount, boolean withBasicInfo, Set<Integer> itemIds)
            throws Exception {
        QueryRunner q = new DatabaseSessionQueryRunner(db);
        if (exists(q, table, record))
            update(q, table, record, updAccount, withBasicInfo, itemIds);
        else
            insert(q, table, record, updAccount, itemIds);
    }

    /**
     * Counts rows with the record's id. Any count above zero, including duplicates, means the row
     * exists.
     */
    private static boolean exists(QueryRunner q, DocTable table, DataRecord record)
            throws SQLException {
        String sql = "SELECT COUNT(RECORD_ID) FROM " + table.getTableName()
                + " WHERE RECORD_ID=?";
        int num = q.query(sql, ImprovedScalarHandler.integerHandler, record.getRecordId());
        return num > 0;
    }

    public static void insert(QueryRunner q, DocTable table, DataRecord record, Account updAccount,
            Set<Integer> itemIds) throws Exception {
        // Column names, placeholders and bound values all come from the table with the same flags
        // (true, itemIds). The three must therefore list the same columns in the same order so
        // that each value lands in its column.
        String sql = String.format("INSERT INTO %s (%s) VALUES (%s)", table.getTableName(),
                table.getFieldNamesAsString(true, itemIds),
                table.getFieldVarsAsString(true, itemIds));
        q.update(sql, table.getFieldValueList(record, true, itemIds).toArray());
    }

    public static void update(QueryRunner q, DocTable table, DataRecord record, Account updAccount,
            boolean withBasicInfo, Set<Integer> itemIds) throws Exception {
        // The SET placeholders come first and RECORD_ID comes last, so the record id is appended
        // after the field values. For example, a SET of A=?, B=? binds [a, b, recordId].
        String sql = String.format("UPDATE %s SET %s WHERE RECORD_ID=?", table.getTableName(),
                table.getFieldNameVarPairsAsString(withBasicInfo, itemIds));
        // This list is appended to, so getFieldValueList must return a modifiable list.
        List<Object> binds = table.getFieldValueList(record, withBasicInfo, itemIds);
        binds.add(record.getRecordId());
        q.update(sql, binds.toArray());
    }

    /**
     * Marks one row deleted through DEL_FLAG and stamps UPD_DATE and UPD_ACCOUNT, binding in
     * placeholder order: date, account, recordId. The row stays in the table, unlike with purge.
     */
    public static void delete(DatabaseSessionQueryRunner q, SmartCabinet cabinet,
            String date, int account, long recordId) throws SQLException {
        String tableName = DocumentListCache.getDocTableName(cabinet);
        String sql = "UPDATE " + tableName
                + " SET DEL_FLAG=1, UPD_DATE=?, UPD_ACCOUNT=? WHERE RECORD_ID=?";
        q.update(sql, date, account, recordId);
    }

    /**
     * レコードを削除済みに設定します。
     * 
     * @param q
     * @param recordIds
     *            削除するレコードIDのコレクション
     * @throws SQLException
     */
    public static void deleteRecords(DatabaseSessionQueryRunner q, SmartCabinet cabinet,
            Collection<Long> recordIds, Account updAccount) throws SQLException {
        // Only DEL_FLAG is set here, and UPD_DATE and UPD_ACCOUNT keep their values, unlike in
        // delete.
        String tableName = DocumentListCache.getDocTableName(cabinet);
        String sql = "UPDATE " + tableName + " SET DEL_FLAG=1 WHERE RECORD_ID=?";
        q.batch(sql, ArrayUtils.EMPTY_OBJECT_ARRAY, new Object[] { recordIds });
    }

    /**
     * 
     * 
     * レコードを物理削除します。
     * 
     * @param recordIds
     * @throws SQLException
     */
    public static void purge(DatabaseSession db, SmartCabinet cabinet, Collection<Long> recordIds)
            throws SQLException {
        // Physically removes the rows, in contrast to the DEL_FLAG update in delete and
        // deleteRecords.
        DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
        String tableName = DocumentListCache.getDocTableName(cabinet);
        String sql = "DELETE FROM " + tableName + " WHERE RECORD_ID=?";
        q.batch(sql, ArrayUtils.EMPTY_OBJECT_ARRAY, new Object[] { recordIds });
    }

    public static void lock(QueryRunner q, long dbId, long recordId, int account, String date)
            throws SQLException {
        // The cache table name is looked up from the database id through the runner. When no name
        // is found, or the table does not exist, locking silently does nothing, so records of
        // databases with no cache can be locked without error.
        String docTableName = DocumentListCache.getDocTableName(q, dbId);
        if (docTableName == null) {
            return;
        }
        if (!TableUtils.tableExists(docTableName)) {
            return;
        }
        {
            // Stores who locked the row and when. A RECORD_ID with no row updates nothing.
            String sql = "UPDATE " + docTableName + " SET LOCK_ACCOUNT=?, LOCK_DATE=? "
                    + "WHERE RECORD_ID=?";
            q.update(sql, account, date, recordId);
        }
    }

    public static void unlock(QueryRunner q, long dbId, long recordId) throws SQLException {
        // As in lock, a missing table makes this return without error.
        String tableName = DocumentListCache.getDocTableName(q, dbId);
        if (!TableUtils.tableExists(tableName)) {
            return;
        }
        {
            // Both lock columns are reset to NULL together.
            String sql = "UPDATE " + tableName + " SET LOCK_ACCOUNT=NULL, LOCK_DATE=NULL "
                    + "WHERE RECORD_ID=?";
            q.update(sql, recordId);
        }
    }
}
