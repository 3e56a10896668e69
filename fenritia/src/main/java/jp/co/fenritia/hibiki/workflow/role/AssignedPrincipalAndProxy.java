/*
 * Resolves to the started activity's principals together with their proxies; validation accepts
 * any setting.
 */
package jp.co.fenritia.hibiki.workflow.role;

import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.WorkflowDefinitionContext;
import jp.co.fenritia.hibiki.workflow.util.ProcessUtil;
import jp.co.fenritia.hibiki.workflow.util.Validator;
import jp.co.fenritia.insuite.common.account.AccountList;

/**
 *このロールは、アクティビティに割り当てられたユーザ・代行を表します。
 */
public class AssignedPrincipalAndProxy implements Role {

    @Override
    public AccountList toAccountList(WorkflowContext context) {
        // ProcessUtil is asked on every call whether global proxies join the result; this role
        // keeps no copy of that flag.
        return context.getStartedActivity().getAllPrincipalsAndProxies(
                ProcessUtil.includeGlobalsForProxyTag());
    }

    @Override
    public void validate(WorkflowDefinitionContext context, Validator validator,
            String propertyName) {
    }
}
