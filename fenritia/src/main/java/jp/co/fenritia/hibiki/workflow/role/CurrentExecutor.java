/*
 * Determines the one account that performed the current step and offers it as an AccountList of
 * zero or one entries. A button click event in the context decides first. Without one, the
 * individual activity type decides: a simple robot gives its default executor, and a simple task
 * defers to PreviousTaskExecutor on start handlers, or on end only when it was skipped for lack of
 * principals. The remaining cases either throw or log a warning and yield null.
 */
package jp.co.fenritia.hibiki.workflow.role;

import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.WorkflowDefinitionContext;
import jp.co.fenritia.hibiki.workflow.activity.ButtonClickEvent;
import jp.co.fenritia.hibiki.workflow.activity.WfActivity_SimpleRobot;
import jp.co.fenritia.hibiki.workflow.activity.WfActivity_SimpleTask;
import jp.co.fenritia.hibiki.workflow.process.WfActivityDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfIndividualActivity;
import jp.co.fenritia.hibiki.workflow.smartdb.WfActivity_DocumentApprovalMultiStep;
import jp.co.fenritia.hibiki.workflow.util.Validator;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;

/**
 * このロールは、後続のアサインの際に、現在処理を実行したユーザを表します。
 */
public class CurrentExecutor implements Role {

    @Override
    public AccountList toAccountList(WorkflowContext context) {
        AccountList result = new AccountList();
        Account a = getAccount(context);
        // A null account gives an empty list rather than null, so callers can iterate the result
        // directly.
        if (a != null) {
            result.add(a);
        }
        return result;
    }

    public Account getAccount(WorkflowContext context) {
        // ボタン操作による処理の場合は、bcEventからユーザを取得します。
        // それ以外の場合は、アクティビティの種類に応じて他の手段で取得します。

        ButtonClickEvent bcEvent = context.getButtonClickEvent();
        // A button click names its user directly, so it takes precedence over every activity-type
        // rule below.
        if (bcEvent != null)
            return bcEvent.getUser();

        WfActivityDefinition def = context.getStartedActivity()
                .getActivityDefinition();
        if (def != null) {
            WfIndividualActivity ind = def.getIndividualActivity();

            if (ind instanceof WfActivity_SimpleRobot) {
                return ((WfActivity_SimpleRobot) ind)
                        .getDefaultExecutorAccount(context);
            } else if (ind instanceof WfActivity_SimpleTask) {
                // 開始時は直前の作業者を取得します。
                // 終了時は、担当者がいない場合にスキップする設定のときだけ直前の作業者を取得します。

                String handlerName = context.getEventHandlerName();
                if ("onStart".equals(handlerName)
                        || "onStepStart".equals(handlerName)) {
                    return new PreviousTaskExecutor().getAccount(context);
                } else if ("onEnd".equals(handlerName)) {
                    // All three must hold: not a multi-step document approval,
                    // skip-when-no-account set, and principals null or empty; then the previous
                    // executor stands in.
                    if ((!(ind instanceof WfActivity_DocumentApprovalMultiStep)
                            && ((WfActivity_SimpleTask) ind)
                            .isSkipWhenNoAccount()
                            && ((context.getStartedActivity().getAllPrincipals() == null) || (context
                            .getStartedActivity().getAllPrincipals().size() == 0)))) {
                        return new PreviousTaskExecutor().getAccount(context);
                    } else {
                        // Any other end event of a simple task is expected to carry a button
                        // event, so reaching this point throws instead of taking the warning path.
                        throw new IllegalStateException(
                                "WfActivity_SimpleTask.ON_END should use bcEvent.getUser()!");
                    }
                }
            }
        }

        // Reached for handler names other than onStart, onStepStart and onEnd, for other activity
        // types, and when there is no activity definition.
        context.warn("failed to determine the current executor for "
                + context);

        return null;
    }

    @Override
    public void validate(WorkflowDefinitionContext context, Validator validator,
            String propertyName) {
    }
}
