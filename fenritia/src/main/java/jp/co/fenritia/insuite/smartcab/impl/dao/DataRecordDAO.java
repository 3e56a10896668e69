/*
 * Deletes smart-database records logically, lists and purges deleted IDs, counts daily views,
 * stamps update info, and bulk-loads documents for a single item. Logical deletion first copies
 * each still-live record ID, with deleter and date, from the R table into the del table. Only
 * after that copy does it set DEL_FLAG=1, so the copy must run first. The del table also feeds the
 * deleted-since queries and is emptied for purged IDs. When the cabinet has a document-list cache
 * table, deletions are mirrored there, and every method works on a runner or session supplied by
 * the caller.
 */
package jp.co.fenritia.insuite.smartcab.impl.dao;

import com.google.common.collect.Lists;

import java.io.StringReader;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import jp.co.fenritia.hibiki.smartcab.doclistcache.DocumentListCache;
import jp.co.fenritia.hibiki.smartcab.doclistcache.DocumentListCacheDAO;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.search.FullTextSearchExecutor;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItemData;
import jp.co.fenritia.insuite.smartcab.impl.SmartDatabaseImpl;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarListHandler;
import jp.co.fenritia.insuite.system.rdb.WhereinClipper;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DataRecordDAO {

    public static final int DEFAULT_UPDATE_DOCUMENT_BATCH_SIZE = 1000;

    public static final String CONF_DEFAULT_UPDATE_DOCUMENT_BATCH_SIZE = "hibiki.smartdb.document.update.batch-size";

    /**
     * The only instance, since the constructor is private; the class keeps no per-call state.
     */
    public static final DataRecordDAO singleton = new DataRecordDAO();

    private static final Log log = LogFactory.getLog(DataRecordDAO.class);

    private DataRecordDAO(){
    }

    /**
     * レコードを削除する。削除する前にdelete flagテーブルへレコードを追加する<p>
     * アクセス権限のチェックを行わないため、使用する場合は注意すること。
     * @param q DB接続
     * @param updAccount 削除者
     * @throws SQLException DBエラー
     */
    public void deleteRecord(DatabaseSessionQueryRunner q, SmartDatabaseImpl db, final long recordId, final Account updAccount) throws SQLException {
        final String tableName = db.getTableName();
        final Date delDate = new Date();
        // binds holds, in order, the serialized deletion time, the deleter ID (0 when updAccount
        // is null), the database ID and the record ID. The updates use entries 2 and 3, and the
        // cache call casts entries 0, 1 and 3, so the order must stay in step with those casts.
        Object[] binds = new Object[]{DateUtil.serializeDate(delDate), new Integer(updAccount != null ? updAccount.getId() : 0), new Long(db.getId()), new Long(recordId)};
        // Runs before the DEL_FLAG updates because insertIntoDelTable copies only R-table rows
        // still at DEL_FLAG=0; flagging first would leave nothing to copy.
        insertIntoDelTable(db.getDelTableName(), Lists.newArrayList(recordId), updAccount, delDate, q);
        q.update("UPDATE " + tableName + " SET DEL_FLAG=1 WHERE DB_ID=? AND RECORD_ID=?", new Object[] { binds[2], binds[3] });
        q.update("UPDATE " + db.getRecordTableName() + " SET DEL_FLAG=1 WHERE DB_ID=? AND RECORD_ID=?", new Object[] { binds[2], binds[3] });

        // The cache entry is removed with the same timestamp and deleter that were written to the
        // del table.
        if (DocumentListCache.existDocTableForSync(db.getCabinet())) {
            DocumentListCacheDAO.delete(q, db.getCabinet(), (String) binds[0], (Integer) binds[1], (Long) binds[3]);
        }
    }

    /**
     * 指定された複数レコードを削除する。
     */
    public void deleteRecords(DatabaseSessionQueryRunner q, SmartDatabaseImpl db, Collection<Long> recordIds, Account delAccount) throws SQLException {
    	// Null or empty input returns before any statement runs.
    	if (recordIds == null || recordIds.size() == 0) return;

        final String tableName = db.getTableName();
        final String recordTableName = db.getRecordTableName();

        // Must precede the flag updates for the same DEL_FLAG=0 reason as in deleteRecord; all IDs
        // share one deletion timestamp.
        insertIntoDelTable(db.getDelTableName(), recordIds, delAccount, new Date(), q);

        // レコードテーブルの削除
        q.batch("UPDATE " + recordTableName + " SET DEL_FLAG=1 WHERE DEL_FLAG=0 AND RECORD_ID = ? "
                , new Object[]{}, new Object[]{recordIds});

        // Like the record-table batch above, this matches on RECORD_ID alone with no DB_ID term.
        // The DEL_FLAG=0 guard means already deleted rows are not touched again.
        q.batch("UPDATE " + tableName + " SET DEL_FLAG=1 WHERE DEL_FLAG=0 AND RECORD_ID=?"
                , new Object[]{}, new Object[]{recordIds});

        if (DocumentListCache.existDocTableForSync(db.getCabinet())) {
            DocumentListCacheDAO.deleteRecords(q, db.getCabinet(), recordIds, delAccount);
        }
    }

    /**
     * 当日の閲覧数を1加算する。該当行が無ければ閲覧数1で追加する。
     */
    public synchronized void clockRecordView(QueryRunner q, Long databaseId, Long recordId) throws SQLException {
        // The bind order is database, day, record, and it serves both the UPDATE placeholders and
        // the INSERT, which has no column list. The insert therefore relies on the table columns
        // being in that order, followed by the count.
        Object[] binds = new Object[]{databaseId, DateUtil.getTodayInteger(), recordId};
        // The method is synchronized on the singleton, so update-then-insert pairs from this JVM
        // do not interleave; other processes are not covered.
        int ok = q.update("update tbl_cab_view_stats set view_count = view_count + 1 where db_id = ? and view_date = ?  and record_id =?", binds);
        // Exactly one updated row means today's counter already existed. Any other count,
        // including 0 on the first view of the day, falls through to the insert that starts the
        // counter at 1.
        if (ok == 1) {
            return;
        }
        // An insert failure is only logged, so a view that could not be counted does not abort the
        // caller.
        try {
            q.update("insert into tbl_cab_view_stats values (?,?,?,1)", binds);
        }catch (SQLException e) {
            log.error("failed to insert into tbl_cab_view_stats", e);
        }
    }

    /**
     * 最終更新日と更新者を変更する
     * @param q QueryRunner
     * @param dbId 対象DBのID
     * @param recordId 対象レコードのID
     * @param updAccount 更新者のアカウント情報
     * @param updDate 更新日時
     * @throws SQLException
     */
    public boolean clockRecordUpdate(QueryRunner q, String tableName, Long dbId, Long recordId, Account updAccount, Date updDate) throws SQLException {
        // R テーブル を調整

        StringBuilder sqlbuf = new StringBuilder();
        // The given table name is mapped to its record table by
        // AbstractFormItemData.getRecordTableName before UPD_DATE and UPD_ACCOUNT are set.
        sqlbuf.append("UPDATE ").append(AbstractFormItemData.getRecordTableName(tableName));
        sqlbuf.append(" SET UPD_DATE=?,UPD_ACCOUNT=? WHERE DB_ID=? AND RECORD_ID=?");

        // updAccount must be non-null because its ID is read directly. The result is true when at
        // least one row matched both the database ID and the record ID.
        int count = q.update(sqlbuf.toString(), new Object[]{DateUtil.serializeDate(updDate), updAccount.getId(), dbId, recordId} );

        return count > 0;
    }

    /**
     * 対象DBの削除テーブルから、指定日付以降に削除されたレコードIDのリストを取得する
     * @param q QueryRunner
     * @param db 対象DB
     * @param timestamp 基準日
     * @return 指定日付以降に削除されたレコードのIDリスト
     */
    public Collection<Long> getRecordIdsDeletedAfter(final QueryRunner q, final SmartDatabaseImpl db, final Date timestamp) throws SQLException {
        // The bound value is the serialized timestamp, so del_date is compared in DateUtil's
        // serialized form and deletions at exactly that moment are included.
        final String ts = DateUtil.serializeDate(timestamp);
        return q.query("select record_id from " + db.getDelTableName()
                + " where del_date >= ?", ImprovedScalarListHandler.longListHandler, new Object[]{ts});
    }

    public Collection<Long> getRecordIdsDeletedBetween(final DatabaseSession db, final Binder binder, final long t1, final long t2) throws Exception {
        final SmartDatabaseImpl sdb = (SmartDatabaseImpl) binder.getSmartCabinet().getDatabase();
        // t1 and t2 are epoch milliseconds, and BETWEEN includes both ends. The binder's cabinet
        // database must be a SmartDatabaseImpl for the cast to succeed.
        final String ts1 = DateUtil.serializeDate(new Date(t1));
        final String ts2 = DateUtil.serializeDate(new Date(t2));
        DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);

        return q.query("select record_id from " + sdb.getDelTableName()
                + " where del_date between ? and ?", ImprovedScalarListHandler.longListHandler, new Object[]{ts1, ts2});
    }

    /**
     * Physically removes the given IDs from the record table, then drops their del-table entries
     * through the singleton, so the deleted-since queries stop reporting them.
     */
    public static void purgeRecordsFromRecordTable(DatabaseSessionQueryRunner q, SmartDatabaseImpl database, Collection<Long> recordIds) throws SQLException {
        q.batch("DELETE FROM " + database.getRecordTableName()
                + " WHERE RECORD_ID=?", new Object[]{}, new Object[] {recordIds});

        singleton.deleteFromDelTable(q, database.getDelTableName(), recordIds);
    }

    public static int bulkInsertDocumentsByOneItem(final DatabaseSession db, final Binder binder, final int itemId, final List<? extends Object> values, final Account account) throws Exception {
        // Each value becomes one CSRF-free CSV line for the single column itemId, e.g. [a, b]
        // gives "a\r\nb"; a value with a comma, quote or line break is quoted as CSVReader reads it.
        List<String> csvValues = Lists.newArrayList();
        for (Object value : values) {
            // escapeCsv(null) yields null, which StringUtils.join renders as an empty string, so a
            // null value becomes an empty line: [a, null, b] joins to "a\r\n\r\nb".
            csvValues.add(StringEscapeUtils.escapeCsv(value == null ? null : value.toString()));
        }
        StringReader reader = new StringReader(StringUtils.join(csvValues, "\r\n"));

        boolean checkPermission = false;
        // checkPermission is false, so the SmartCabinetLoader on the binder's cabinet is the
        // loader used and no binder permission check applies.
        BulkLoader bulkLoader = checkPermission ? BinderService.singleton.createBinderBulkLoader(binder, db) : new SmartCabinetLoader(binder.getSmartCabinet(), db);
        CSVLoader loader = new CSVLoader(bulkLoader);
        // Form-item validation is off, and beginLoad declares the single column itemId with
        // values.size() expected records.
        loader.enableFormItemValidation(false);
        loader.beginLoad(account, new int[]{itemId}, values.size());
        loader.loadRecordsFromReader(reader);
        // On any load error the method throws before flush and before any indexing.
        if(loader.hasErrors()) {
            log.info("Unexpected errors during bulk load");
            log.info(loader.getErrors());
            throw new ActionErrorException("BulkLoadError.exception", "CAB");
        }
        loader.flush();

        // Full-text indexes are created only after flush, for the records the loader reports as
        // imported; that same count is returned.
        FullTextSearchExecutor.getInstance().insertDocumentIndexes(db, binder, loader.getImportedRecords());

        return loader.getImportedRecords().size();
    }

    public static int bulkUpdateDocumentsFullTextIndex(final DatabaseSession db, final Binder binder, final List<Long> updateRecordIds) throws Exception {
        int count = 0;
        // Null or empty input skips indexing and returns 0. Otherwise the count is the list size,
        // duplicates included.
        if(CollectionUtils.isNotEmpty(updateRecordIds)) {
            FullTextSearchExecutor.getInstance().updateDocumentIndexes(db, binder, updateRecordIds);
            count += updateRecordIds.size();
        }
        return count;
    }


    private void insertIntoDelTable(String delTableName, Collection<Long> recordIds, Account delAccount, Date delDate, DatabaseSessionQueryRunner q) throws SQLException {
        if(recordIds == null || recordIds.isEmpty()) return;

        // The R table name is derived by replacing every occurrence of DEL in the del table name
        // with R, so X_DEL becomes X_R.
        String rTableName = StringUtils.replace(delTableName, "DEL", "R");
        List<Object> binds = Lists.newArrayList();
        // The deleter ID (0 when null) and the serialized date are bound first, matching the two ?
        // in the SELECT list. makeSQL then appends the record-ID binds for the WHERE clause after
        // them.
        binds.add(delAccount != null ? delAccount.getId() : 0);
        binds.add(DateUtil.serializeDate(delDate));

        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("INSERT INTO ").append(delTableName)
            .append(" SELECT RECORD_ID,?,? FROM ")
            .append(rTableName)
            .append(" WHERE ")
            .append(WhereinClipper.singleton.makeSQL(recordIds, "RECORD_ID", binds))
            .append(" AND DEL_FLAG=0");

        q.update(sqlBuilder.toString(), binds.toArray());
    }

    public void deleteFromDelTable(DatabaseSessionQueryRunner q, String delTableName, Collection<Long> recordIds) throws SQLException {
        StringBuilder deleteSql = new StringBuilder();
        deleteSql.append("DELETE FROM " + delTableName + " WHERE ");
        List<Object> binds = Lists.newArrayList();
        // This makeSQL overload appends the RECORD_ID condition directly to deleteSql and adds its
        // values to binds.
        WhereinClipper.singleton.makeSQL(recordIds, "RECORD_ID", deleteSql, binds);
        q.update(deleteSql.toString(), binds.toArray());
    }
}
