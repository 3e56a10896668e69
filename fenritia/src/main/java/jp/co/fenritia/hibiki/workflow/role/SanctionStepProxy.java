/*
 * Resolves to the sanction-step proxies recorded on the context's started activity; validation
 * accepts any setting.
 */
package jp.co.fenritia.hibiki.workflow.role;

import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.WorkflowDefinitionContext;
import jp.co.fenritia.hibiki.workflow.util.Validator;
import jp.co.fenritia.insuite.common.account.AccountList;

/**
 * このロールは代行処理実行の際に、代行ユーザーのロールを表します。
 */
public class SanctionStepProxy implements Role {

    @Override
    public AccountList toAccountList(WorkflowContext context) {
        // Like SanctionStepPrincipal, this does no check of its own and returns the started
        // activity's list directly.
        return context.getStartedActivity().getSanctionStepProxies();
    }

    @Override
    public void validate(WorkflowDefinitionContext context, Validator validator,
            String propertyName) {
    }
}
