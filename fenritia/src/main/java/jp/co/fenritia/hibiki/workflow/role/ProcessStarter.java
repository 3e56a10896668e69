/*
 * Resolves to the account that started the process owning the context's started activity, as a
 * list of zero or one accounts; PreviousTaskExecutor also uses it as its fallback.
 */
package jp.co.fenritia.hibiki.workflow.role;

import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.WorkflowDefinitionContext;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedActivity;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcess;
import jp.co.fenritia.hibiki.workflow.util.Validator;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;

/**
 * このロールは、プロセスの開始者を表します。
 */
public class ProcessStarter implements Role {

    @Override
    public AccountList toAccountList(WorkflowContext context) {
        AccountList list = new AccountList();
        Account a = getAccount(context);
        if (a != null) {
            list.add(a);
        }
        return list;
    }

    public Account getAccount(WorkflowContext context) {
        WfStartedActivity activityIns = context.getStartedActivity();
        // Each missing link, an absent activity or process, yields null instead of an exception,
        // and toAccountList then returns an empty list.
        if (activityIns == null) {
            return null;
        }
        WfStartedProcess p = activityIns.getStartedProcess();
        if (p == null) {
            return null;
        }
        // A null starter is likewise turned into an empty list by toAccountList.
        return p.getStarter();
    }

    @Override
    public void validate(WorkflowDefinitionContext context, Validator validator,
            String propertyName) {
    }
}
