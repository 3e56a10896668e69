/*
 * Resolves to every root account that the application's account manager reports, wrapped in a new
 * AccountList, and accepts any definition-time setting without checks.
 */
package jp.co.fenritia.hibiki.workflow.role;

import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.WorkflowDefinitionContext;
import jp.co.fenritia.hibiki.workflow.util.Validator;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.system.Application;

/**
 * このロールはInSuiteに存在する全ユーザーを表します。
 */
public class AnyUser implements Role {

    public static final AnyUser singleton = new AnyUser();

    @Override
    public AccountList toAccountList(WorkflowContext context) {
        try {
            // The lookup can throw checked exceptions, which toAccountList does not declare, so
            // they are rethrown unchecked with the cause kept.
            return new AccountList(Application.getHibikiApplication().getAccountManager().getRootAccounts());
        } catch (Exception e) {
            throw new RuntimeException("failed to get root accounts", e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Any two AnyUser instances are equal, whether or not one is the shared one, but a
        // subclass instance is not.
        return (obj != null) && obj.getClass().equals(getClass());
    }

    @Override
    public void validate(WorkflowDefinitionContext context,
            Validator validator, String propertyName) {
    }
}
