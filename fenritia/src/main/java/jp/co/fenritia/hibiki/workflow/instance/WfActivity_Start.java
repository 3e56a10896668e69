/*
 * Start task: when started, it finishes its own task at once, with the process starter as executor
 * and the current time as end date. getTargetRecord builds the binder record named by the process
 * definition's target process variable, read from the context's brd_doc variables.
 */
package jp.co.fenritia.hibiki.workflow.instance;

import jp.co.fenritia.hibiki.workflow.Workflow;
import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.process.WfIndividualActivity;
import jp.co.fenritia.hibiki.workflow.smartdb.BinderRecord;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.apache.commons.lang.StringUtils;

/**
 * ワークフローテンプレート [開始] マスタ
 *
 * 用途：業務プロセステンプレートの個別タスク「開始」
 *
 */
public class WfActivity_Start extends WfIndividualActivity {

    /** シリアルバージョンID */
    private static final long serialVersionUID = 1L;

    @Override
    public void start(WorkflowContext context) {
        // 実行者：プロセス開始者

        // 開始タスクの実行者、終了日時をシステム日時でセット。
        Account executor = context.getStartedProcess().getStarter();
        String endDate = DateUtil.serializeDate();
        String endKey = null;
        context.getStartedActivity().makeFinished(executor, endDate, endKey);
    }

    public BinderRecord getTargetRecord(WorkflowContext context) {
        try {
            String pvarName = context.getStartedProcess()
                    .getProcessDefinition().getBinderInfo()
                    .getIndividualSmartDB().getTargetPVarName();

            // With no target variable configured there is no record, and null is returned.
            if (StringUtils.isBlank(pvarName)) {
                return null;
            }

            return new BinderRecord((String) context.getPVarValue("brd_doc",
                    pvarName));
        } catch (Exception e) {
            // Any failure along the lookup chain is logged and turned into null, so callers must
            // handle null.
            this.log.error("failed to get recordId/binderId from "
                    + "WorkflowContext ", e);
            return null;
        }
    }

    public BinderRecord getTargetRecord(WfStartedActivity startedActivity) {
        // Builds a context on the calling thread's thread-local Hibernate session.
        return this.getTargetRecord(new WorkflowContext(Workflow
                .getThreadLocalHibernateSession(), startedActivity));
    }
}
