/*
 * Deletes the target's records after checking each one, with all deletions in one transaction. The
 * first pass loads each record as the deleting account and runs the deletability check. Passing
 * records become candidates, kept with their DataRecord, and ActionErrorException rejections go to
 * ng. The candidates are then locked against the target's start time; ids that could not be locked
 * get a skip error in ng, and locked ids are deleted, committed, unlocked and added to ok. Any
 * other exception rolls back the delete phase if it has started, aborts the controller and ends
 * run without complete.
 */
package jp.co.fenritia.hibiki.smartdb.operations.bulk;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import jp.co.fenritia.hibiki.smartdb.operations.struts.BulkDeleteUtil;
import jp.co.fenritia.hibiki.workflow.Workflow;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.TaskProgressController;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * SmartDBデータ一括削除処理（Commit）
 */
public class DataRecordBulkDeleteCommit implements TaskProgressController.ProgressControllable {

    // ----------------------------------------------------------------------------
    // インスタンス変数
    // ----------------------------------------------------------------------------
    private final Binder binder;
    private TaskProgressController controller;
    private final TargetDataRecordSet target;
    private final Account delUser;
    // 一括削除成功データのrecordIdリスト
    private List<Long> ok;
    // 一括削除失敗データ(recordId,error)のMap
    private Map<Long, Throwable> ng;

    // ----------------------------------------------------------------------------
    // インスタンス定数
    // ----------------------------------------------------------------------------
    private final Log log = LogFactory.getLog(this.getClass());

    // ----------------------------------------------------------------------------
    // コンストラクタ
    // ----------------------------------------------------------------------------
    public DataRecordBulkDeleteCommit(Binder binder, TargetDataRecordSet target, Account delUser) {
        this.binder = binder;
        this.target = target;
        this.delUser = delUser;
    }

    // ----------------------------------------------------------------------------
    // パブリックインスタンスメソッド
    // ----------------------------------------------------------------------------
    public void run() {

        Set<Long> recordIds = target.getRecordIds();

        // The total is the number of target ids; updateProgress reports ok.size() plus ng.size()
        // against it.
        if(controller != null) controller.start(recordIds.size());

        // データベースコネクション
        DatabaseSession db = null;

        try{
            // One session serves the checks and the delete transaction; the finally closes it and
            // the thread-local Hibernate session on every path.
            db = Application.getHibikiApplication().getDatabaseSession();

            // 削除候補
            List<Long> candidateList = Lists.newArrayList();

            // 削除候補のレコード
            Map<Long,DataRecord> recordMap = Maps.newHashMap();

            // ng is reset at the start of each run, while ok is created only when there is at
            // least one candidate.
            ng = new TreeMap<Long, Throwable>();
            for (Long recordId : recordIds) {
                try{
                    // DBから既存データを取得
                    SmartDatabase smartDatabase = binder.getSmartCabinet().getDatabase();
                    DataRecord dr = smartDatabase.get(db, recordId, delUser, null);
                    // チェック
                    BulkDeleteUtil.checkDocumentDeletable(db, binder, dr, delUser);
                    // recordMap keeps the loaded DataRecord so the later unlock step can use it
                    // without a second read.
                    candidateList.add(recordId);
                    recordMap.put(recordId, dr);
                } catch(Exception e){
                    // Rethrowing sends the failure to the outer catch, which aborts the
                    // controller. No delete has happened at this point.
                    if(!(e instanceof ActionErrorException)){
                        // ActionErrorException以外の例外はチェック処理自体に失敗していることを意味する為、処理を中断
                        throw e;
                    }
                    ng.put(recordId, e);
                    // Progress advances as each rejection is recorded.
                    updateProgress();
                }
            }

            // チェック処理に問題ないデータのみを削除
            if(!candidateList.isEmpty()){

                try {
                    // ドキュメントロック
                    db.beginTransaction();
                    // Returns the candidate ids this call managed to lock, using the target's
                    // start time; only those are deleted.
                    List<Long> targetList = BulkDeleteUtil.lockCandidateDocIds(db, candidateList, binder.getId(), target.getStartTime());

                    // 実際の削除リスト
                    ok = new ArrayList<Long>();

                    // バルク削除時にドキュメントロックされていないドキュメントは「削除されない」NGとする
                    candidateList.removeAll(targetList);
                    // After removeAll, candidateList holds only the ids that could not be locked.
                    // For example, candidates [4,5,6] with locked [4,6] leave [5], which gets the
                    // skip error.
                    if(!candidateList.isEmpty()){
                        // One exception instance is shared by every skipped id in this run.
                        ActionErrorException e = new ActionErrorException("bulkDelete.document.skip.message", "BRD_Operations");
                        for(long recordId : candidateList) {
                            ng.put(recordId, e);
                        }
                        updateProgress();
                    }

                    // 削除
                    if (!targetList.isEmpty()) {
                        SmartDatabase smartDatabase = binder.getSmartCabinet().getDatabase();
                        // The delete runs inside the same transaction as the locking, so both are
                        // committed or rolled back together.
                        smartDatabase.delete(db, targetList, delUser);
                    }
                    db.commit();

                    // ドキュメントアンロック（コミット後に処理）
                    List<DataRecord> recordList = new ArrayList<DataRecord>();
                    // Only the locked ids are unlocked, and the unlock runs after the commit so
                    // the deletion is already durable.
                    for(long recordId : targetList) {
                        recordList.add(recordMap.get(recordId));
                    }
                    BulkDeleteUtil.unlockDocsIgnoringErrors(binder, recordList, delUser);

                    // 正常終了のデータ
                    ok.addAll(targetList);
                    // Called after ok is filled, so the count reaches every checked id.
                    updateProgress();

                } catch(Exception e) {
                    // Rolls back the lock and any delete, then rethrows so the outer catch can
                    // abort and log.
                    db.rollback();
                    throw e;
                }
            }
        }catch(Exception e){
            // Catches failures from both phases. The return skips complete and the okList and
            // ngList attributes, while the finally still closes the connections.
            if (controller != null) controller.abort(e);
            log.error(e.getMessage(), e);
            return;

        }finally{
            // データベースコネクションを閉じる
            if (db != null) {
                db.close();
            }

            // Hibernateセッションを閉じる
            Workflow.closeThreadLocalHibernateSession();
        }

        if(controller != null){
            controller.setAttribute("okList", (Serializable)getOk());
            // ng is the TreeMap itself, so callers get recordId-ordered errors rather than the
            // plain id list from getNg.
            controller.setAttribute("ngList", (Serializable)ng);
            controller.complete();
        }
    }

    /**
     * 進捗状況を更新します
     */
    private void updateProgress(){
        if(controller != null){
            // Either collection may be null before it is created, so each one counts as zero until
            // then.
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
    public List<Long> getNg(){return ng == null ? new ArrayList<Long>() : Lists.newArrayList(ng.keySet());}
}
