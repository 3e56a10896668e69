/*
 * Checks whether each record in the target could be recovered, without recovering anything. Each
 * id is loaded from the smart database through the get overload with a final true argument, then
 * passed to BulkRecoverUtil's recoverability check. Ids that pass go to ok. Ids rejected with
 * ActionErrorException go to ng, mapped to that exception in id order. Any other exception aborts
 * the controller and ends the run. On normal completion the results go to the optional controller
 * as okList and ngList, and the getters also return them.
 */
package jp.co.fenritia.hibiki.smartdb.operations.bulk;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import jp.co.fenritia.hibiki.smartdb.operations.struts.BulkRecoverUtil;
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
 * SmartDBデータ一括復元処理（チェックのみ）
 */
public class DataRecordBulkRecoverCheck implements TaskProgressController.ProgressControllable {

    // ----------------------------------------------------------------------------
    // インスタンス変数
    // ----------------------------------------------------------------------------

    private TaskProgressController controller;
    // 一括復元対象DataRecordセット
    private final TargetDataRecordSet target;
    // 一括復元成功データのrecordIdリスト
    private List<Long> ok;
    // 一括復元失敗データ(recordId,error)のMap
    private Map<Long,Throwable> ng;
    // 一括復元ユーザ
    private final Account delUser;
    // Binder
    private final Binder binder;

    // ----------------------------------------------------------------------------
    // インスタンス定数
    // ----------------------------------------------------------------------------

    private final Log log = LogFactory.getLog(this.getClass());

    // ----------------------------------------------------------------------------
    // コンストラクタ
    // ----------------------------------------------------------------------------

    public DataRecordBulkRecoverCheck(Binder binder, TargetDataRecordSet target, Account delUser) throws Exception {
        this.binder = binder;
        this.target = target;
        this.delUser = delUser;
    }

    // ----------------------------------------------------------------------------
    // パブリックインスタンスメソッド
    // ----------------------------------------------------------------------------

    /**
     * 一括復元チェック処理を実行します。
     */
    public void run() {

        // The size of this id set is the controller's total, and each id counts as one step.
        Set<Long> recordIds = target.getRecordIds();

        if(controller != null) controller.start(recordIds.size());

        DatabaseSession db = null;
        try{
            // One database session serves every record, and the finally closes it on every path.
            db = Application.getHibikiApplication().getDatabaseSession();

            // Both collections are replaced at the start of each run, so the getters reflect only
            // the latest run and return empty results before any run.
            ok = Lists.newArrayList();
            ng = new TreeMap<Long,Throwable>();
            for (Long recordId : recordIds) {
                try{
                    // DBから既存データを取得
                    SmartDatabase smartDatabase = binder.getSmartCabinet().getDatabase();
                    // This is the six-argument get overload; the record is loaded as the acting
                    // account.
                    DataRecord dr = smartDatabase.get(db, recordId, delUser, null, null, true);

                    // チェック
                    BulkRecoverUtil.checkDocumentRecoverable(binder, dr, delUser);
                    // Reached only when the recoverability check threw nothing.
                    ok.add(recordId);
                }catch(Exception e){
                    // ActionErrorException marks a record as not recoverable. Any other exception
                    // means the check itself failed, so the loop stops.
                    if(!(e instanceof ActionErrorException)){
                        // ActionErrorException以外の例外はチェック処理自体に失敗していることを意味する為、処理を中断
                        if(controller != null) controller.abort(e);
                        log.error(e.getMessage(), e);
                        // Returning inside the try still runs the finally that closes the session.
                        // complete is not called, and okList and ngList are not set.
                        return;
                    }
                    // The exception is stored so callers can show a message for each record
                    // through getError or the ngList attribute.
                    ng.put(recordId, e);
                }

                // ok.size() plus ng.size() equals the number of ids handled so far, because every
                // id lands in exactly one of them.
                if(controller != null) controller.setCompletedSteps(ok.size() + ng.size());
            }
        }finally{
            // データベースコネクションを閉じる
            if (db != null) {
                db.close();
            }
        }

        // Reached only when every record was checked without an unexpected failure.
        if(controller != null){
            controller.setAttribute("okList", (Serializable)getOk());
            // ng is the TreeMap itself, so its entries arrive in recordId order.
            controller.setAttribute("ngList", (Serializable)ng);
            controller.complete();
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
     * 一括復元処理が終了後呼び出します。（一括復元失敗データのrecordIdリスト）
     * @return 一括復元失敗データのrecordIdリスト
     */
    public List<Long> getNgIdList(){return Lists.newArrayList(getNg().keySet());}

    /**
     * 一括復元処理が終了後呼び出します。（一括復元失敗データのMap）
     * @return 一括復元失敗データのMap
     */
    public Map<Long,Throwable> getNg(){return ng == null ? new TreeMap<Long,Throwable>() : ng;}

    /**
     * 一括復元処理が終了後呼び出します。（指定recordId一括復元失敗エラー）
     * @param recordId recordId
     * @return recordId指定一括復元失敗エラー
     */
    public Throwable getError(Long recordId){return ng.get(recordId);}

    /**
     * 一括復元処理が終了後呼び出します。（一括復元成功データのrecordIdリスト）
     * @return 一括復元成功データのrecordIdリスト
     */
    public List<Long> getOk(){return ok == null ? new ArrayList<Long>() : ok;}

}
