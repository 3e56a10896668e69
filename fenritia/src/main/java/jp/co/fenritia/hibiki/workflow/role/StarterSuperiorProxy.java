/*
 * A role that resolves the proxy superiors of the process starter, rather than of the previous
 * task's executor, through Superior's shared lookup.
 */
package jp.co.fenritia.hibiki.workflow.role;

import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;

public class StarterSuperiorProxy extends Superior {
	@Override
	public AccountList toAccountList(WorkflowContext context) {
		return toAccountList(new ProcessStarter(), context, Account.SuperiorType.PROXY);
	}
}
