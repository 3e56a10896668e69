/*
 * Resolves to the sanction-step principals recorded on the context's started activity; validation
 * accepts any setting.
 */
package jp.co.fenritia.hibiki.workflow.role;

import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.WorkflowDefinitionContext;
import jp.co.fenritia.hibiki.workflow.util.Validator;
import jp.co.fenritia.insuite.common.account.AccountList;

/**
 * このロールは代行処理実行の際に、代行申請したユーザーを表します。
 */
public class SanctionStepPrincipal implements Role {

    @Override
    public AccountList toAccountList(WorkflowContext context) {
        // Nothing here checks whether proxy processing is under way; the result is whatever the
        // started activity records.
        return context.getStartedActivity().getSanctionStepPrincipals();
    }

    @Override
    public void validate(WorkflowDefinitionContext context, Validator validator,
            String propertyName) {
    }
}
