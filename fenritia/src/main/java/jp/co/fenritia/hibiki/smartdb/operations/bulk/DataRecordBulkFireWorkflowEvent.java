/*
 * Applies one workflow button action to many records at once. For each record in the target, it
 * finds the waiting started activity for the given activity definition and, unless only checking,
 * fires a button click on it as updUser. run() and check() both go through run(boolean); check
 * performs every validation but fires nothing. Each record ends up either in ok or in ng with its
 * exception. Both collections are created once in the constructor and never cleared, so results
 * from repeated calls on one instance accumulate.
 */
package jp.co.fenritia.hibiki.smartdb.operations.bulk;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import jp.co.fenritia.hibiki.workflow.Workflow;
import jp.co.fenritia.hibiki.workflow.activity.ButtonClickEvent;
import jp.co.fenritia.hibiki.workflow.activity.WfActivity_SimpleTask;
import jp.co.fenritia.hibiki.workflow.instance.ExecutingStandpoint;
import jp.co.fenritia.hibiki.workflow.instance.PrincipalAndProxy;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedActivity;
import jp.co.fenritia.hibiki.workflow.process.WfActivityDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfIndividualActivity;
import jp.co.fenritia.hibiki.workflow.smartdb.LinkTables;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.system.TaskProgressController;

import org.hibernate.Session;

/**
 * SmartDBデータ一括ワークフロー処理
 */
public class DataRecordBulkFireWorkflowEvent implements TaskProgressController.ProgressControllable {

    // ----------------------------------------------------------------------------
    // インスタンス変数
    // ----------------------------------------------------------------------------
    private TaskProgressController controller;
    // 一括ワークフロー処理対象DataRecordセット
    private final TargetDataRecordSet target;
    // 処理を行うActivity-IndividualActivity
    private final WfActivityDefinition<?> activity;
    // コメント
    private final String comment;
    // 処理インデックス
    private final int buttonIdx;
    // 更新ユーザ
    private final Account updUser;
    // 処理権限
    private final boolean isPrincipal;
    // 一括ワークフロー処理対象外データ(recordId,error)のMap
    private final Map<Long, Throwable> ng;
    // 一括ワークフロー処理成功データのrecordIdセット
    private final Set<Long> ok;

    // ----------------------------------------------------------------------------
    // コンストラクタ
    // ----------------------------------------------------------------------------
    public DataRecordBulkFireWorkflowEvent(TargetDataRecordSet target, WfActivityDefinition<?> activity,
            String comment, int buttonIdx, boolean isPrincipal, Account updUser) {
        this.target = target;
        this.activity = activity;
        this.comment = comment;
        this.buttonIdx = buttonIdx;
        this.updUser = updUser;
        this.isPrincipal = isPrincipal;
        // The TreeMap and TreeSet keep results in ascending recordId order, and neither is ever
        // null, so the getters need no null checks.
        this.ng = new TreeMap<Long, Throwable>();
        this.ok = new TreeSet<Long>();
    }

    // ----------------------------------------------------------------------------
    // パブリックインスタンスメソッド
    // ----------------------------------------------------------------------------
    /*
     * (非 Javadoc)
     * @see jp.co.fenritia.insuite.system.TaskProgressController.ProgressControllable#setController(jp.co.fenritia.insuite.system.TaskProgressController)
     */
    @Override
    public void setController(TaskProgressController controller) {
        this.controller = controller;
    }

    /**
     * Every validation failure is thrown as an exception and caught per record, so one bad record
     * never stops the loop; justChecking only decides whether the event is fired.
     */
    private void run(boolean justChecking) {

        Set<Long> recordIds = target.getRecordIds();

        if(controller != null) controller.start(recordIds.size());

        // Counts every handled record whatever its outcome, so progress reaches the total even
        // when all records fail.
        int completed = 0;
        // The session is used only for looking up the activities linked to each record, and the
        // finally closes it.
        Session session = Workflow.getSession();

        try{
            for (Long recordId : recordIds) {
                try{
                    // These are the started activities linked to this record in the target's
                    // binder.
                    List<WfStartedActivity> activities = LinkTables.getActivitiesForRecord(session, target.getBinderId(), recordId);
                    WfStartedActivity activityIns = null;
                    // The first started activity whose definition id equals the requested one is
                    // used; others are ignored.
                    for (WfStartedActivity a : activities) {
                        if (a.getActivityDefinition().getId().equals(activity.getId())) {
                            activityIns = a;
                            break;
                        }
                    }

                    // A record with no matching activity, or one not in WAITING status, is
                    // rejected.
                    if(activityIns == null || activityIns.getStatus() != WfStartedActivity.StartedActivityStatus.WAITING) {
                        // ワークフロー処理対象外
                        // waiting状態のWorkflowの処理のみ対応する
                        throw new ActionErrorException("bulkFire.error.message.notWaiting", "BRD_Operations");
                    }

                    WfIndividualActivity ind = activityIns.getActivityDefinition().getIndividualActivity();
                    // Only simple-task activities can be fired here; any other individual activity
                    // type is rejected.
                    if(!(ind instanceof WfActivity_SimpleTask)){
                        // 対象外のIndividualActivityはエラーとする
                        throw new ActionErrorException("bulkFire.error.message.cannotFire", "BRD_Operations");
                    }

                    // 処理権限をrowNumberとproxyの両方で持たれている場合は注意
                    Integer firstRowNumber = null;
                    // The acting principal defaults to updUser and is replaced only when updUser
                    // acts as proxy for a row.
                    Account sourcePrincipal = updUser;
                    // Entries are waiting rows keyed by row number. The first row that matches the
                    // requested standpoint decides, because both matching branches break.
                    for (Map.Entry<Integer, PrincipalAndProxy> entry : activityIns.getWaitingPrincipalAndProxy().entrySet()) {
                        // Rows that do not involve updUser at all are skipped.
                        if (!entry.getValue().contains(updUser)) {
                            continue;
                        }
                        // In proxy mode a row matches only if updUser is a proxy there and the row
                        // has a first principal, who then becomes the source principal of the
                        // standpoint.
                        if (!isPrincipal && entry.getValue().isProxy(updUser) && entry.getValue().getPrincipals() != null && entry.getValue().getPrincipals().getAccount(0) != null) {
                            sourcePrincipal = entry.getValue().getPrincipals().getAccount(0);
                            firstRowNumber = entry.getKey();
                            break;
                        }
                        // In principal mode a row matches only if updUser is a principal on it;
                        // sourcePrincipal stays updUser.
                        if (isPrincipal && entry.getValue().isPrincipal(updUser)) {
                            firstRowNumber = entry.getKey();
                            break;
                        }
                    }
                    // A null row number means no row matched the requested standpoint, so the
                    // record is rejected.
                    if(firstRowNumber ==null){
                        // 処理権限なし
                        throw new ActionErrorException("bulkFire.error.message.noAuthority", "BRD_Operations");
                    }

                    // 処理の立場（本人／代理）を示すExecutingStandpointを指定
                    ExecutingStandpoint standpoint = new ExecutingStandpoint(firstRowNumber, sourcePrincipal, !isPrincipal);
                    // チェックの場合は実行しない
                    if(!justChecking){
                        // イベント生成
                        ButtonClickEvent bce = new ButtonClickEvent(activityIns, buttonIdx, updUser, comment, standpoint);
                        // ワークフロー処理実行
                        Workflow.fire(bce);
                    }
                    // In check mode, ok means the record passed every validation and could be
                    // fired.
                    ok.add(recordId);
                }catch(Exception e){
                    // Any Exception is recorded against the record, not only ActionErrorException,
                    // and the loop goes on with the next id.
                    ng.put(recordId, e);
                }
                if(controller != null) controller.setCompletedSteps(++completed);
            }
        }finally{
            // Runs even if the loop exits abnormally, so the session is closed and the results are
            // published before complete.
            session.close();
            if(controller != null){
                controller.setAttribute("okList", (Serializable)getOk());
                controller.setAttribute("ngList", (Serializable)ng);
            }
        }

        if(controller != null){
            // Called only when the loop and the finally finish without an escaping throwable.
            controller.complete();
        }
    }

    /**
     * 一括ワークフロー処理を実行します。
     */
    public void run() {
        // Fires the event on every record that passes validation.
        run(false);
    }

    /**
     * 一括ワークフロー処理チェック処理（処理自体の実行はしない）を実行します。
     */
    public void check() {
        // Runs the same validation as run() but never calls Workflow.fire.
        run(true);
    }

    /**
     * 一括ワークフロー処理が終了後呼び出します。（一括ワークフロー処理対象外データのrecordIdセット）
     * @return 一括ワークフロー処理対象外データのrecordIdセット
     */
    public Set<Long> getNg(){return ng.keySet();}

    /**
     * 一括ワークフロー処理が終了後呼び出します。（一括ワークフロー処理成功データのrecordIdセット）
     * @return 一括ワークフロー処理成功データのrecordIdセット
     */
    public Set<Long> getOk(){return ok;}

    /**
     * 一括ワークフロー処理が終了後呼び出します。（指定recordIdの一括ワークフロー処理対象外エラー）
     * @param recordId recordId
     * @return recordId指定一括ワークフロー処理失敗エラー
     */
    public Throwable getError(Long recordId){return ng.get(recordId);}
}
