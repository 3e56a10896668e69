/*
 * Resolves to the proxies of the started activity, leaving the principals themselves out;
 * validation accepts any setting.
 */
package jp.co.fenritia.hibiki.workflow.role;

import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.WorkflowDefinitionContext;
import jp.co.fenritia.hibiki.workflow.util.ProcessUtil;
import jp.co.fenritia.hibiki.workflow.util.Validator;
import jp.co.fenritia.insuite.common.account.AccountList;

/**
 * このロールは、アクティビティに割り当てられた代行を表します。
 */
public class AssignedProxy implements Role {

    @Override
    public AccountList toAccountList(WorkflowContext context) {
        // Whether global proxies are added is asked of ProcessUtil each time, the same way
        // AssignedPrincipalAndProxy does.
        return context.getStartedActivity().getAllProxies(ProcessUtil.includeGlobalsForProxyTag());
    }

    @Override
    public void validate(WorkflowDefinitionContext context, Validator validator,
            String propertyName) {
    }
}
