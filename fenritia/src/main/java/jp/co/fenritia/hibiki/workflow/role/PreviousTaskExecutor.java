/*
 * Walks back from the started activity through its source activities to the last finished start or
 * task-type activity and resolves to that activity's finisher, falling back to the process starter
 * when none is found. searchForPreviousTaskExecutor recurses through other activities carrying the
 * best candidate so far, and TaskExecuter ranks candidates by end date text, then by id.
 */
package jp.co.fenritia.hibiki.workflow.role;

import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.WorkflowDefinitionContext;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedActivity;
import jp.co.fenritia.hibiki.workflow.process.WfActivityDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfIndividualActivityUtil;
import jp.co.fenritia.hibiki.workflow.util.Validator;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;

/**
 * このロールは、後続のアサインの際に、遷移元をさかのぼって最後にタスクを
 * 終了したユーザを表します。
 * <p>
 * 該当するユーザがいない場合は、プロセスの開始者を表します。
 */
public class PreviousTaskExecutor implements Role {

    @Override
    public AccountList toAccountList(WorkflowContext context) {
        AccountList result = new AccountList();

        WfStartedActivity activityIns = context.getStartedActivity();

        // 遷移元のアクティビティからタスクタイプを処理したユーザを取得します。
        // ここでは作業に該当するアクティビティのタイプを次のように定義します。
        // WfActivityDefinition.isStartActivity(),
        // WfIndividualActivityUtil.isTaskType()のいずれかがtrueを返すアクティビティ
        TaskExecuter executor = searchForPreviousTaskExecutor(activityIns, null);
        // No start or task activity was reached on any path, so ProcessStarter supplies the
        // result, which may itself be empty.
        if (executor == null) {
            // 作業に該当するアクティビティの実行者が見つからない場合は開始者を設定します。
            return new ProcessStarter().toAccountList(context);
        }
        result.add(executor.getExecutor());
        return result;
    }

    public Account getAccount(WorkflowContext context) {
        AccountList a = toAccountList(context);
        // An empty list, from a missing starter, gives null; otherwise the first entry, which here
        // is the only one.
        if (a.isEmpty()) {
            return null;
        }
        return a.getAccount(0);
    }

    /**
     * nomination is the best candidate from earlier paths; it seeds result, so a recursive call
     * returns either it unchanged or a later one.
     */
    private TaskExecuter searchForPreviousTaskExecutor(WfStartedActivity activityIns, TaskExecuter nomination) {
        TaskExecuter result = nomination;
        for (WfStartedActivity elementIns : activityIns.getSourceStartedActivities()) {
            WfActivityDefinition elementDef = elementIns.getActivityDefinition();

            TaskExecuter candidate;
            // Each path stops at its first start or task activity; activities behind that one are
            // not examined.
            if (elementDef.isStartActivity() || WfIndividualActivityUtil.isTaskType(elementDef)) {
                candidate = new TaskExecuter(elementIns);
            } else {
                candidate = searchForPreviousTaskExecutor(elementIns, result);
            }

            // The candidate is compared with the best found so far, and the later one by end
            // date, then by id, is kept.
            result = (candidate == null) ? result : candidate.getLaterExecutor(result);
        }
        return result;
    }

    @Override
    public void validate(WorkflowDefinitionContext context, Validator validator,
            String propertyName) {
    }

    private static class TaskExecuter implements Comparable<TaskExecuter> {
        private final String execDate;
        private final Long activityId;
        private final Account executor;

        public TaskExecuter(WfStartedActivity activityIns) {
            execDate = activityIns.getEndDate();
            activityId = activityIns.getId();
            executor = activityIns.getFinisher();
        }

        @Override
        public int compareTo(TaskExecuter o) {
            // End dates compare as text, so the order is chronological only when all date strings
            // share one fixed-width layout.
            int result = execDate.compareTo(o.execDate);
            if (result == 0) {
                // Example: equal end dates with ids 7 and 9 make the activity with id 9 the later
                // one.
                result = activityId.compareTo(o.activityId);
            }
            return result;
        }

        public TaskExecuter getLaterExecutor(TaskExecuter o) {
            // A null rival or a tie keeps this candidate; only a strictly later one replaces it.
            if ((o != null) && (compareTo(o) < 0)) {
                return o;
            }
            return this;
        }

        public Account getExecutor() {
            return executor;
        }
    }
}
