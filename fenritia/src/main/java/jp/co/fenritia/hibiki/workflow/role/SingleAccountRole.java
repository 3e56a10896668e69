/*
 * A workflow role fixed to one account id, taken either from an Account or from a raw id.
 * Resolving it ignores the runtime context and returns a list holding just that id.
 */
package jp.co.fenritia.hibiki.workflow.role;

import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.WorkflowDefinitionContext;
import jp.co.fenritia.hibiki.workflow.util.Validator;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;

public final class SingleAccountRole implements Role {

//-------------------------------------------------------------------------------
//Constructor
//-------------------------------------------------------------------------------

	public SingleAccountRole(Account account) {
		// Only the int id is stored, so later changes to the Account object do not affect this
		// role.
		accountId = account.getId();
	}

	public SingleAccountRole(int mid) {
		accountId = mid;
	}

//-------------------------------------------------------------------------------
//public method
//-------------------------------------------------------------------------------

	@Override
	public AccountList toAccountList(WorkflowContext context) {
		// A fresh list is built on every call, so callers that modify the result cannot change
		// later resolutions.
		AccountList al = new AccountList();
		al.add(accountId);
		return al;
	}

	@Override
	public String toString() {
		// Renders just the numeric id; for example, an account with id 42 prints as 42.
		return String.valueOf(accountId);
	}

	/**
	 * Validation adds no checks, so any id passes definition validation.
	 */
	@Override
	public void validate(WorkflowDefinitionContext context, Validator validator, String propertyName) { }

//-------------------------------------------------------------------------------
//private field
//-------------------------------------------------------------------------------

	private final int accountId;

}
