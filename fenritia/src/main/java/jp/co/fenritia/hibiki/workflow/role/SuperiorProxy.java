/*
 * A role that resolves the proxy superiors of the previous task's executors, through Superior's
 * shared lookup with the PROXY superior type.
 */
package jp.co.fenritia.hibiki.workflow.role;

import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;

public class SuperiorProxy extends Superior {
	@Override
	public AccountList toAccountList(WorkflowContext context) {
		return toAccountList(new PreviousTaskExecutor(), context, Account.SuperiorType.PROXY);
	}
}
