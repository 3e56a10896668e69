/*
 * Deletes every record in a DataRecordSet that the given account may delete, in two phases. First
 * it scans the whole set and splits the ids into deletable candidates and refused ids, clearing
 * the thread-local Hibernate session every BATCH_COUNT records. Then it cuts the candidates into
 * chunks of BATCH_COUNT and hands each chunk to deleteBatch, which locks, deletes, commits and
 * unlocks that chunk. The ok and ng lists are shared by run, deleteBatch and updateProgress. The
 * optional controller, set through setController before run, receives progress, the refused counts
 * and the final lists.
 */
package jp.co.fenritia.hibiki.smartdb.operations.bulk;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.hibiki.smartdb.operations.struts.BulkDeleteUtil;
import jp.co.fenritia.hibiki.workflow.Workflow;
import jp.co.fenritia.hibiki.workflow.smartdb.ProcessDocumentUtil;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.DataRecordSet;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.TaskProgressController;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;

/**
 * SmartDBデータ一括削除処理（全データ削除）（Commit）
 */
public class DataRecordBulkDeleteAllCommit implements TaskProgressController.ProgressControllable {

    // ----------------------------------------------------------------------------
    // インスタンス変数
    // ----------------------------------------------------------------------------
    private final Binder binder;
    /**
     * May stay null; every use is guarded, so run also works with no progress reporting.
     */
    private TaskProgressController controller;
    private final DataRecordSet target;
    private final Account delUser;
    /**
     * Created only when run reaches the delete phase with at least one candidate, so it stays null
     * otherwise; getOk hides that null.
     */
    private List<Long> ok;
    /**
     * Holds the ids refused by the deletability check during the scan, then the candidate ids of
     * any batch that could not be locked.
     */
    private List<Long> ng;
    /**
     * Serves both as the interval for clearing the session during the scan and as the chunk size
     * for deletion; for example, 2500 candidates become chunks of 1000, 1000 and 500.
     */
    private static final int BATCH_COUNT = 1000;    // バルク処理におけるまとめの数

    // ----------------------------------------------------------------------------
    // インスタンス定数
    // ----------------------------------------------------------------------------
    private final Log log = LogFactory.getLog(this.getClass());

    // ----------------------------------------------------------------------------
    // コンストラクタ
    // ----------------------------------------------------------------------------
    public DataRecordBulkDeleteAllCommit(Binder binder, DataRecordSet target, Account delUser) {
        this.binder = binder;
        this.target = target;
        this.delUser = delUser;
    }

    // ----------------------------------------------------------------------------
    // パブリックインスタンスメソッド
    // ----------------------------------------------------------------------------
    public void run() {

        // The total is the full set size, and progress is reported as ok.size() plus ng.size(), so
        // a finished run reaches this total.
        if(controller != null) controller.start(target.size());

        // SmartDBの削除時刻を取得
        Date startTime = new Date();

        // 削除候補
        List<Long> candidateList = Lists.newArrayList();

        // 削除対象外
        ng = Lists.newArrayList();

        // 削除候補のレコード
        Map<Long,DataRecord> recordMap = Maps.newHashMap();

        // Hibernateのキャッシュクリアのため、セッションを取っておく
        int n = 0;
        // Kept only so the scan loop can clear its cache; the finally below closes the
        // thread-local session once scanning ends.
        Session session = Workflow.getThreadLocalHibernateSession();

        // 削除対象を取得
        try {
            for (DataRecord dr : target) {
                // The DataRecord is kept in recordMap so deleteBatch can later pass it to the
                // unlock step without loading it again.
                if (ProcessDocumentUtil.isDocumentDeletable(delUser, binder, dr.getRecordId())) {
                    // 削除可能
                    candidateList.add(dr.getRecordId());
                    recordMap.put(dr.getRecordId(), dr);
                } else {
                    // 削除NG
                    ng.add(dr.getRecordId());
                    // During the scan, progress advances only for refused records; deletable ones
                    // are counted once their batch finishes.
                    updateProgress();
                }
                // n counts every scanned record, deletable or not, so the cache is cleared after
                // records 1000, 2000 and so on, and loaded entities do not pile up across a large
                // set.
                if (++n % BATCH_COUNT == 0) {
                    // 一定数分のデータを処理したらキャッシュをクリア
                    session.clear();
                }
            }
        } finally {
            // セッションを閉じる
            Workflow.closeThreadLocalHibernateSession();
        }
        // A snapshot is taken before the delete phase, because deleteBatch appends more ids to ng.
        int ngCount_process = ng.size();
        if(controller != null) controller.setAttribute("ngCount_process", ngCount_process);

        // 削除
        if (!candidateList.isEmpty()) {
            // Lists.partition returns consecutive sublists, so the chunks keep the scan order of
            // the candidates.
            List<List<Long>> partitionList = Lists.partition(candidateList, BATCH_COUNT);
            ok = Lists.newArrayList();

            // One DatabaseSession serves all chunks, each in its own transaction; the outer
            // finally closes it even when a chunk fails.
            DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
            try {
                for (List<Long> list : partitionList) {
                    try {
                        // startTime is fixed before the scan, so every chunk locks against the
                        // same cutoff.
                        deleteBatch(db, startTime, list, recordMap);
                        updateProgress();

                    } catch (Exception e) {
                        // On the first failing chunk the run stops: chunks already committed stay
                        // deleted, later chunks are not tried, and complete is never called.
                        log.error(e.getMessage(), e);
                        if(controller != null) controller.abort(e);
                        return;

                    } finally {
                        // セッションを閉じる
                        Workflow.closeThreadLocalHibernateSession();
                    }
                }
            } finally {
                if (db != null) {
                    db.close();
                }
            }
            // ng gained entries after the snapshot only from unlockable ids; for example, 3
            // refused in the scan and 5 at the end gives ngCount_others = 2. This attribute is set
            // only when a delete phase ran.
            if(controller != null) controller.setAttribute("ngCount_others", ng.size() - ngCount_process);
        }

        if(controller != null){
            // Reached only when no chunk failed; getOk and getNg give empty lists instead of null.
            controller.setAttribute("okList", (Serializable)getOk());
            controller.setAttribute("ngList", (Serializable)getNg());
            controller.complete();
        }
    }

    /**
     * Runs lock, delete and commit as one transaction for a single chunk, then unlocks. For
     * example, chunk [1,2,3] with lock result [1,3] puts 2 in ng and 1 and 3 in ok.
     */
    private void deleteBatch(DatabaseSession db, Date startTime, List<Long> candidateList, Map<Long,DataRecord> recordMap) throws Exception {

        try {
            SmartDatabase database = binder.getSmartCabinet().getDatabase();

            // バルクロック
            db.beginTransaction();
            // Returns the subset of the chunk's ids that this call actually locked; only that
            // subset is deleted.
            List<Long> targetBatch = BulkDeleteUtil.lockCandidateDocIds(db, candidateList, binder.getId(), startTime);

            // 削除対象外のデータを追加
            ng.addAll(candidateList);
            // Adding the whole chunk and then removing the locked ids leaves in ng exactly the
            // chunk ids that could not be locked.
            ng.removeAll(targetBatch);

            // 削除
            if (!targetBatch.isEmpty()) {
                // Delete is skipped when nothing was locked, but the commit below still runs to
                // end the transaction.
                database.delete(db, targetBatch, delUser);
            }
            db.commit();

            // ドキュメントアンロック（コミット後に処理）
            List<DataRecord> recordList = new ArrayList<DataRecord>();
            // The unlock list is built from the whole chunk, including the ids that were not
            // locked.
            for(long recordId : candidateList) {
                recordList.add(recordMap.get(recordId));
            }
            // Runs only after the commit, so the deletion is already durable when the documents
            // are unlocked.
            BulkDeleteUtil.unlockDocsIgnoringErrors(binder, recordList, delUser);

            // 正常終了のデータを追加
            ok.addAll(targetBatch);

        } catch(Exception e) {
            // Any failure in the chunk rolls back the current transaction and is rethrown, so run
            // aborts the controller.
            if (db != null) {
                db.rollback();
            }
            throw e;
        }
    }

    /**
     * 進捗状況を更新します
     */
    private void updateProgress(){
        if(controller != null){
            // Either list may still be null during the scan phase, so each one counts as zero
            // until created.
            int count = (ok == null ? 0 : ok.size()) + (ng == null ? 0 : ng.size());
            controller.setCompletedSteps(count);
        }
    }

    /*
     * (非 Javadoc)
     * @see jp.co.fenritia.insuite.system.TaskProgressController.ProgressControllable#setController(jp.co.fenritia.insuite.system.TaskProgressController)
     */
    @Override
    public void setController(TaskProgressController controller) {
        this.controller = controller;
    }

    /**
     * 一括削除処理が終了後呼び出します。（一括削除成功データのrecordIdリスト）
     * @return 一括削除成功データのrecordIdリスト
     */
    public List<Long> getOk(){return ok == null ? new ArrayList<Long>() : ok;}

    /**
     * 一括削除処理が終了後呼び出します。（一括削除失敗データのrecordIdリスト）
     * @return 一括削除失敗データのrecordIdリスト
     */
    public List<Long> getNg(){return ng == null ? new ArrayList<Long>() : ng;}
}
