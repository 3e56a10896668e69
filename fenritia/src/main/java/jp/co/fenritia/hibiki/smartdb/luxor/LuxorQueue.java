/*
 * Keeps a database work queue of index requests, one row per key, index type and queue time in
 * milliseconds, and drains it. Callers enqueue rows one at a time through add or in bulk for
 * record IDs; execute reads rows of a single index type queued before a checkpoint. For each row
 * it has the creator build LuxorRequests and sends them through LuxorClient, retrying failures. It
 * moves rows that keep failing to a spare table and deletes handled rows in batches. checkQueue
 * reports per-type counts and removeAllFromQueue clears one type.
 */
package jp.co.fenritia.hibiki.smartdb.luxor;

import com.google.common.base.Function;
import com.google.common.base.MoreObjects;
import com.google.common.base.MoreObjects.ToStringHelper;
import com.google.common.collect.Lists;

import java.net.ConnectException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.insuite.common.search.FullTextSearchExecutor;
import jp.co.fenritia.insuite.common.search.FullTextSearchExecutor.IndexParameter;
import jp.co.fenritia.insuite.common.search.FullTextSearchExecutor.Option;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.lock.FailOver;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionJDBC;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.WhereinClipper;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.ArrayListHandler;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LuxorQueue {

    private static Log log = LogFactory.getLog(LuxorQueue.class);

    private static final String SQL_ADD_TO_QUEUE = "INSERT INTO TBL_HBK_INDEXER_QUEUE(INDEX_KEY,INDEX_TYPE,QDATE) VALUES(?, ?, ?)";
    /**
     * Lets add refresh the queue time of a row already queued for the same key and type instead of
     * inserting a second one.
     */
    private static final String SQL_UPDATE_TO_QUEUE = "UPDATE TBL_HBK_INDEXER_QUEUE SET QDATE=? WHERE INDEX_KEY=? AND INDEX_TYPE=?";

    private static final String SQL_REMOVE_ALL_FROM_QUEUE =
            "DELETE FROM TBL_HBK_INDEXER_QUEUE WHERE INDEX_TYPE = ?";

    /**
     * Read by execute as the retry count per row, defaulting to 3.
     */
    public static final String MAX_RETRY =
            "system.fullTextSearch.LuxorQueue.max-retry";
    /**
     * Read by execute as the pause between attempts, defaulting to 30000 ms.
     */
    public static final String INTERVAL_MILLIS =
            "system.fullTextSearch.LuxorQueue.retry-interval-millis";

    /**
     * One queue row as read by execute; qdate is the stored QDATE value.
     */
    public static class RowResult {

        String key;
        String type;
        long qdate;

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public long getQdate() {
            return qdate;
        }

        public void setQdate(long qdate) {
            this.qdate = qdate;
        }
    }

    /**
     * BATCH_DELETE entries are always inserted, so the same key and type can be queued more than
     * once. Any other option first updates QDATE on matching rows and inserts only when nothing
     * matched: a key already queued gets an update count of 1 and no insert. The return value is
     * always 0.
     */
    public static int add(QueryRunner q, IndexParameter param) throws SQLException {
        String indexType = param.getIndexType();
        String indexKey = param.getIndexKey();
        Long qDate = param.getqDate();
        if (Option.BATCH_DELETE.equals(param.getIndexOption())) {
            q.update(SQL_ADD_TO_QUEUE, indexKey, indexType, qDate);
        } else {
            int iUpdCnt = q.update(SQL_UPDATE_TO_QUEUE, qDate, indexKey, indexType);
            if (iUpdCnt < 1) {
                q.update(SQL_ADD_TO_QUEUE, indexKey, indexType, qDate);
            }
        }
        return 0;
    }

    private static void removeFromQueue(QueryRunner q, List<String> removeKeys, String indexType)
            throws SQLException {
        // Long.MAX_VALUE as the checkpoint makes the QDATE bound accept every stored time below
        // it.
        removeFromQueue(q, removeKeys, indexType, Long.MAX_VALUE);
    }

    /**
     * Deletes by key and type, limited to rows queued before the check point. An empty list
     * issues no statement.
     */
    private static void removeFromQueue(QueryRunner q, List<String> removeKeys, String indexType,
            long checkPoint) throws SQLException {
        if (removeKeys.size() <= 0) {
            return;
        }
        StringBuilder sql = new StringBuilder();
        List<Object> binds = new ArrayList<>();

        sql.append("DELETE FROM TBL_HBK_INDEXER_QUEUE WHERE ");
        // WhereinClipper appends the INDEX_KEY condition and its binds first, so the type and
        // checkpoint binds must be added after it, in that order, to line up with the two trailing
        // placeholders.
        WhereinClipper.singleton.makeSQL(removeKeys, "INDEX_KEY", sql, binds);
        // The QDATE bound leaves a row in place if its QDATE was moved to the checkpoint or later
        // while the drain ran, so a later run picks it up again.
        sql.append(" AND INDEX_TYPE=? AND QDATE < ?");
        binds.add(indexType);
        binds.add(checkPoint);
        q.update(sql.toString(), binds.toArray());
    }

    public static void removeAllFromQueue(String indexType) throws SQLException {
        try {
            // Runs on a new DatabaseSessionQueryRunner with no session passed; the error is logged
            // and then rethrown to the caller.
            QueryRunner q = new DatabaseSessionQueryRunner();
            q.update(SQL_REMOVE_ALL_FROM_QUEUE, indexType);
        } catch (SQLException e) {
            log.error("failed to remove all from luxor queue", e);
            throw e;
        }
    }

    /**
     * Any exception is logged rather than thrown, so callers get whatever counts were collected,
     * possibly an empty map.
     */
    public static Map<String, Number> checkQueue() {
        Map<String, Number> result = new HashMap<>();
        try {
            QueryRunner q = new DatabaseSessionQueryRunner();
            List<Object[]> lines = q.query(
                    "select index_type, count(*) from tbl_hbk_indexer_queue group by index_type",
                    new ArrayListHandler());
            for (Object[] el : lines) {
                // The count column is taken as Number so the map does not depend on the exact
                // numeric type the driver returns.
                result.put((String) el[0], (Number) el[1]);
            }
        } catch (Exception e) {
            log.error("failed to check the indexer queue", e);
        }
        return result;
    }

    /**
     * Drains one batch of rows of creator's index type and closes the session from Application on
     * every path. A ConnectException stops the drain with the failing row still queued; other
     * failures are logged with the current row and rethrown.
     */
    public static void execute(LuxorWatcher watcher, FailOver failOver,
            LuxorRequestCreator creator) throws Exception {
        String sql = "SELECT INDEX_KEY, INDEX_TYPE, QDATE FROM TBL_HBK_INDEXER_QUEUE "
                + "WHERE INDEX_TYPE=? AND QDATE < ?";
        DatabaseSession session = Application.getHibikiApplication().getDatabaseSession();
        String key = null;
        String type = null;
        long qdate = 0;
        IndexParameter param = null;
        // One checkpoint bounds the select, the batch delete executor and every removal, so rows
        // queued after this moment are left alone.
        long checkPoint = System.currentTimeMillis();
        try {
            // Rows for which accept returns true are left out of the work list; the executor is
            // run on the session once reading ends, if it is not empty.
            BatchDeleteExecutor batchDeleteExecutor = new BatchDeleteExecutor(checkPoint);

            QueryRunner q = new DatabaseSessionQueryRunner(session);
            List<RowResult> resultList = q.query(sql,
                    new ResultSetHandler<List<RowResult>>() {
                        @Override
                        public List<RowResult> handle(ResultSet rset) throws SQLException {
                            List<RowResult> list = new ArrayList<>();
                            // Only rows kept in the list count toward the batch size. With a size
                            // of 2 and rows A (accepted), B, C, D, the list is B, C and reading
                            // stops. A size of 0 or less never reaches 0 on decrement, so every
                            // row is read.
                            int batchSize = LuxorConfig.getInstance().getQueueExecuteBatchSize();
                            while (rset.next()) {
                                RowResult row = new RowResult();

                                row.setKey(rset.getString("INDEX_KEY"));
                                row.setType(rset.getString("INDEX_TYPE"));
                                row.setQdate(rset.getLong("QDATE"));

                                if (batchDeleteExecutor.accept(row)) {
                                    //スキップ
                                } else {
                                    list.add(row);
                                    if (--batchSize == 0) {
                                        break;
                                    }
                                }
                            }
                            return list;
                        }
                    }, creator.getIndexType(), checkPoint);

            if (!batchDeleteExecutor.isEmpty()) {
                batchDeleteExecutor.execute(session);
            }

            // Processed keys are deleted every 100 entries, and failOver.updateWork is called
            // after each such flush.
            int batchRemoveSize = 100;
            // 処理済みのエントリをワークキューから取り除く
            List<String> removeKeys = new ArrayList<>();
            try {
                for (RowResult rowResult : resultList) {
                    // Stopping ends the loop early; the finally block still deletes the keys
                    // already handled.
                    if (watcher.isStoped()) {
                        break;
                    }
                    key = rowResult.getKey();
                    type = rowResult.getType();
                    qdate = rowResult.getQdate();

                    // A fresh parameter per row keeps the row's original QDATE in the requests and
                    // in error messages.
                    param = new IndexParameter(type, key);
                    param.setqDate(qdate);

                    final int maxRetry = Application.getHibikiApplication().getSystemDefault()
                            .defaultInt(MAX_RETRY, 3);
                    int retry = 0;
                    String messageHead = "";

                    // Success breaks out at once. Other exceptions log, wait and retry: with
                    // maxRetry 3 there are 4 attempts. Waits follow the first three failures;
                    // after the fourth, retry becomes 4, exceeds 3, and the loop ends without
                    // waiting.
                    while (true) {
                        try {
                            List<LuxorRequest> list = creator.getLuxorRequests(session, param);
                            if (list != null) {
                                for (LuxorRequest req : list) {
                                    if (req == null) {
                                        continue;
                                    }
                                    LuxorClient.update(req);
                                }
                            }
                            break;
                        } catch (ConnectException e) {
                            // luxor接続エラーは再スローして、クエリキューからの削除は行わない
                            throw e;
                        } catch (Exception e) {
                            long interval = Application.getHibikiApplication()
                                    .getSystemDefault()
                                    .defaultLong(INTERVAL_MILLIS, 30000L);

                            messageHead = "Failed Indexing";
                            String message = "";
                            // The first failure, middle retries and the final failure each get
                            // their own wording; only the last one mentions the spare table.
                            if (retry <= 0) {
                                message = String.format("%s. %s. Retry after %d ms.",
                                        messageHead,
                                        createExceptionMessage(key, type, qdate, param),
                                        interval);
                            } else if (0 < retry && retry < maxRetry) {
                                message = String.format("%s. %s. retry / maxRetry = %d / %d . Retry after %d ms.",
                                        messageHead,
                                        createExceptionMessage(key, type, qdate, param),
                                        retry, maxRetry, interval);
                            } else {
                                message = String.format("%s. %s. retry / maxRetry = %d / %d . Failed entry will be moved from TBL_HBK_INDEX_QUEUE to TBL_HBK_INDEXER_SPARE.",
                                        messageHead,
                                        createExceptionMessage(key, type, qdate, param),
                                        retry, maxRetry);
                            }

                            log.error(message, e);

                            if (retry < maxRetry) {
                                try {
                                    Thread.sleep(interval);
                                } catch (InterruptedException e2) {
                                    // Do Nothing.
                                }
                            }
                            retry++;
                            if (maxRetry < retry) {
                                break;
                            }
                        }
                    }

                    // Only rows whose retries ran out get here. The row is copied to the spare
                    // table and deleted by exact key, type and QDATE. An SQL error here is logged
                    // only, and the key is still listed for removal below.
                    if (retry > maxRetry) {
                        String INSERT_QUERY = "INSERT INTO TBL_HBK_INDEXER_SPARE(INDEX_KEY, INDEX_TYPE, QDATE, REG_DATE) VALUES(?, ?, ?, ?)";
                        String DELETE_QUERY = "DELETE FROM TBL_HBK_INDEXER_QUEUE WHERE INDEX_KEY=? AND INDEX_TYPE=? AND QDATE=?";
                        // REG_DATE is whatever DateUtil.serializeDate returns at the time of the
                        // move.
                        String now = DateUtil.serializeDate();

                        try {
                            Object[] insertElements = {key, type, qdate, now};
                            Object[] deleteElements = {key, type, qdate};
                            q.update(INSERT_QUERY, insertElements);
                            q.update(DELETE_QUERY, deleteElements);
                            log.info("Success to move from TBL_HBK_INDEX_QUEUE to TBL_HBK_INDEXER_SPARE.");
                        } catch (SQLException ex) {
                            log.error("Failed to move from TBL_HBK_INDEXER_QUEUE to TBL_HBK_INDEXER_SPARE. key : "
                                    + key + " type : " + type + " qdate : " + qdate, ex);
                        }
                    }

                    // Keys that succeeded and keys moved to the spare table are both removed, so
                    // neither is processed again.
                    removeKeys.add(key);
                    if (removeKeys.size() >= batchRemoveSize) {
                        // The last row's type is used, which is safe because the select limits
                        // every row to creator's index type.
                        removeFromQueue(q, removeKeys, type, checkPoint);
                        removeKeys.clear();
                        failOver.updateWork();
                    }
                }
            } finally {
                // With no rows read, type is still null, but the key list is empty, so
                // removeFromQueue issues no statement.
                removeFromQueue(q, removeKeys, type, checkPoint);
            }
        } catch (ConnectException e) {
            // Rethrown before the generic handler so connection errors are not also logged as
            // queue failures.
            throw e;
        } catch (Exception e) {
            log.error("Failed to add luxor queue. "
                    + createExceptionMessage(key, type, qdate, param), e);
            throw e;
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    // ログ出力用の例外用のメッセージ生成メソッド
    public static String createExceptionMessage(String key, String type, long qdate, IndexParameter param) {
        // Builds a name=value summary for log messages; a null parameter is shown as an empty
        // IndexParameter entry.
        ToStringHelper message = MoreObjects.toStringHelper("")
                .add("key", key)
                .add("type", type)
                .add("qdate", qdate);

        if (param == null) {
            message.addValue("IndexParameter : []");
        } else {
            message.add("IndexParameter", param.toString());
        }

        return message.toString();
    }

    /**
     * Enqueues one insert request per record ID, in chunks of 10000. Each key is the INSERT option
     * value, dbId and record ID joined by commas, with type DataRecord and a single shared qdate.
     * Rows are always inserted, never merged, and an empty ID list issues no statement.
     */
    public static void addNewDocumentBatchIndexes(DatabaseSession db, final long dbId, List<Long> recordIds) throws SQLException {
        int batchSize = 10000;
        final long qdate = System.currentTimeMillis();
        List<List<Long>> lists = Lists.partition(recordIds, batchSize);
        DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
        for (List<Long> list : lists) {
            // Lists.transform returns a lazy view, so the rows are built while smallBatch iterates
            // over the chunk.
            List<Object[]> params = Lists.transform(list, new Function<Long, Object[]>() {
                @Override
                public Object[] apply(Long input) {
                    return new Object[]{
                            String.format("%d,%d,%d", FullTextSearchExecutor.Option.INSERT.value(), dbId, input),
                            "DataRecord",
                            qdate
                    };
                }
            });
            q.smallBatch(batchSize, SQL_ADD_TO_QUEUE, params);
        }
    }

    /**
     * Same chunking and key layout as the insert variant, but keys carry the DELETE option value
     * and rows are always inserted.
     */
    public static void deleteDocumentBatchIndexes(DatabaseSession db, final long dbId, List<Long> recordIds) throws SQLException {
        int batchSize = 10000;
        final long qdate = System.currentTimeMillis();
        List<List<Long>> lists = Lists.partition(recordIds, batchSize);
        DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
        for (List<Long> list : lists) {
            List<Object[]> params = Lists.transform(list, new Function<Long, Object[]>() {
                @Override
                public Object[] apply(Long input) {
                    return new Object[] {
                            String.format("%d,%d,%d", FullTextSearchExecutor.Option.DELETE.value(), dbId, input),
                            "DataRecord",
                            qdate
                    };
                }
            });
            q.smallBatch(batchSize, SQL_ADD_TO_QUEUE, params);
        }
    }

    /**
     * Upserts one update request per record ID: Oracle uses a MERGE batch, MySQL goes row by row
     * through add. Any other database gets no rows.
     */
    public static void upsertDocumentBatchIndexes(DatabaseSession db, final long dbId, List<Long> recordIds) throws SQLException {
        final long qdate = System.currentTimeMillis();
        final String SQL_UPSERT_ORACLE =
                "merge into TBL_HBK_INDEXER_QUEUE real using (select ? INDEX_KEY, ? INDEX_TYPE, ? QDATE from DUAL) phantom "
                        + "on (real.INDEX_KEY=phantom.INDEX_KEY and real.INDEX_TYPE=phantom.INDEX_TYPE) "
                        + "when matched then update set QDATE=phantom.QDATE "
                        + "when not matched then insert (INDEX_KEY,INDEX_TYPE,QDATE) values (phantom.INDEX_KEY,phantom.INDEX_TYPE,phantom.QDATE)";
        DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);

        if (DatabaseSessionJDBC.isOracle(db.getConnection())) {
            int batchSize = 10000;
            List<List<Long>> lists = Lists.partition(recordIds, batchSize);
            for (List<Long> list : lists) {
                List<Object[]> params = Lists.transform(list, new Function<Long, Object[]>() {
                    @Override
                    public Object[] apply(Long input) {
                        return new Object[] {
                                String.format("%d,%d,%d", FullTextSearchExecutor.Option.UPDATE.value(), dbId, input),
                                "DataRecord",
                                qdate
                        };
                    }
                });
                q.smallBatch(batchSize, SQL_UPSERT_ORACLE, params);
            }
        } else if (DatabaseSessionJDBC.isMysql(db.getConnection())) {
            // Since the option is UPDATE rather than BATCH_DELETE, add tries an update first and
            // inserts only when no row matched.
            for (long recordId: recordIds) {
                IndexParameter param = new IndexParameter("DataRecord", Option.UPDATE, dbId, recordId);
                LuxorQueue.add(q, param);
            }
        }
    }
}
