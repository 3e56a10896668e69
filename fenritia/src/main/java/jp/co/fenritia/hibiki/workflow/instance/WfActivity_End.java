/*
 * End task: when started, it closes its own task with a null executor and a null end key. It then
 * marks the whole started process finished at the current time and publishes a process-finished
 * event.
 */
package jp.co.fenritia.hibiki.workflow.instance;

import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.event.WorkflowEventPublisher;
import jp.co.fenritia.hibiki.workflow.process.WfIndividualActivity;
import jp.co.fenritia.hibiki.workflow.role.PreviousTaskExecutor;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.system.utils.DateUtil;

/**
 * ワークフローテンプレート [終了] マスタ
 *
 * 用途：業務プロセステンプレートの個別タスク「終了」
 *
 */
public class WfActivity_End extends WfIndividualActivity {

    /** シリアルバージョンID */
    private static final long serialVersionUID = 1L;

    @Override
    public void start(WorkflowContext context) {
        // 終了タスク実行者、終了日時をタスクに記録する
        Account executor = null;
        String endDate = DateUtil.serializeDate();
        String endKey = null;
        context.getStartedActivity().makeFinished(executor, endDate, endKey);

        // プロセスを終了する
        WfStartedProcess p = context.getStartedProcess();
        p.makeFinished(DateUtil.serializeDate());
        // The event's account comes from PreviousTaskExecutor, not from this task, which was
        // finished with no executor.
        WorkflowEventPublisher.publishProcessFinishedEvent(
                p,
                context.getStartedActivity(),
                new PreviousTaskExecutor().getAccount(context));
    }

}
