/*
 * Task type whose start does nothing; unlike the start and end tasks, it does not call
 * makeFinished on the started activity.
 */
package jp.co.fenritia.hibiki.workflow.instance;

import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.process.WfIndividualActivity;

/**
 * ワークフローテンプレート [ヌルタスク] マスタ 【プロセス画面】ワークフロー - ワークフローテンプレート > ヌルタスク<br>
 *
 * 用途：業務プロセステンプレートの個別タスク「ヌルタスク」<br>
 *
 */
public class WfActivity_Null extends WfIndividualActivity {

    private static final long serialVersionUID = -8999662452568141408L;

    @Override
    public void start(WorkflowContext context) {
        // nop
    }
}
