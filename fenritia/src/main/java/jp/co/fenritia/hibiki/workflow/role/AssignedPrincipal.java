/*
 * Resolves to the principals assigned to the context's started activity; validation accepts any
 * setting.
 */
package jp.co.fenritia.hibiki.workflow.role;

import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.WorkflowDefinitionContext;
import jp.co.fenritia.hibiki.workflow.util.Validator;
import jp.co.fenritia.insuite.common.account.AccountList;

/**
 * このロールは、アクティビティに割り当てられたユーザを表します。
 */
public class AssignedPrincipal implements Role {

    @Override
    public AccountList toAccountList(WorkflowContext context) {
        // The activity's list is returned as is, with no new AccountList around it; a context
        // without a started activity fails here with a NullPointerException.
        return context.getStartedActivity().getAllPrincipals();
    }

    @Override
    public void validate(WorkflowDefinitionContext context,
            Validator validator, String propertyName) {
    }
}
