/*
 * Builds account-valued workflow functions that take any number of account arguments and combine
 * them into one AccountList. getValue hands the stored arguments to the subclass's calc, which
 * evaluates each argument against the running WorkflowContext. CONCATENATE merges the lists in
 * argument order, while PRIMARY_GROUP swaps each user for its primary assigned account and keeps
 * other account types unchanged. Each subclass also renders its definition HTML by joining the
 * arguments' HTML, with a space before each.
 */
package jp.co.fenritia.hibiki.workflow.action.function;

import java.util.List;

import jp.co.fenritia.hibiki.account.synchronize.Acct;
import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.WorkflowDefinitionContext;
import jp.co.fenritia.hibiki.workflow.action.WfAccountValue;
import jp.co.fenritia.hibiki.workflow.action.WfActionUtil;
import jp.co.fenritia.hibiki.workflow.action.function.base.WfAbstractFunctionWithVariableLengthArguments;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;

public abstract class WfAccountFunction_calcWithAccounts extends WfAbstractFunctionWithVariableLengthArguments<WfAccountValue>
implements WfAccountValue {


	public static class CONCATENATE extends WfAccountFunction_calcWithAccounts {
		@Override
		protected String getMessageKeyForLocalizedDefinitionHtml() {
			return null;
		}

		/**
		 * Puts one space before each argument's HTML, so arguments rendering as "a" and "b" yield
		 * " a b"; no localized title is added around them.
		 */
		public String toLocalizedDefinitionHtml() {
			StringBuilder buf = new StringBuilder();
			for( WfAccountValue value : getValues() ) {
				buf.append(" ");
				buf.append(value.toLocalizedDefinitionHtml());
			}
			return buf.toString();
		}
		@Override
		public String getNodeName() { return "アカウントセット"; }

		/**
		 * Evaluates arguments in list order, so accounts from the first argument come first in the
		 * result; with no arguments the result is an empty list.
		 */
		public AccountList  calc(WorkflowContext context , List<WfAccountValue> values)  {
			AccountList  list = new AccountList ();
			for( WfAccountValue value : values ) {
				list.addAll(value.getValue(context));
			}
			return list;
		}
	}

	public static class PRIMARY_GROUP extends WfAccountFunction_calcWithAccounts {
		@Override
		protected String getMessageKeyForLocalizedDefinitionHtml() {
			return "jp.co.fenritia.hibiki.workflow.action.function.WfAccountFunction_calcWithAccounts.CONCATENATE-DELIM";
		}

		@Override
		public String getNodeName() { return "プライマリ所属組織"; }
		/**
		 * Wraps each argument's HTML in the primary-organization statement message before
		 * appending it, with one space ahead of each.
		 */
		public String toLocalizedDefinitionHtml() {
			StringBuilder buf = new StringBuilder();
			String key = "jp.co.fenritia.hibiki.workflow.action.statement.WfAccountFunction_calcWithAccounts_PrimaryOrganization";
			for( WfAccountValue value : getValues() ) {
				buf.append(" ");
				buf.append(WfActionUtil.toLocalizedDefinitionHtmlOfStatement(key, value.toLocalizedDefinitionHtml()));
			}
			return buf.toString();
		}

		public AccountList calc(WorkflowContext context , List<WfAccountValue> values) {
			AccountList result = new AccountList();
			for( WfAccountValue value : values ) {

				AccountList users = value.getValue(context) ;
				for(Account account : users.getObjectList() ) {
					// Only accounts whose type equals Acct.TYPE_USER are replaced; e.g. arguments
					// yielding user U and group G give [U's primary assigned account, G].
					if( Acct.TYPE_USER == account.getType() ) {
						try {
							// ユーザの場合はプライマリ所属アカウントを取得する
							result.add( account.getPrimaryAssignedAccount() );
						} catch (Exception e) {
							// Any lookup failure stops the whole evaluation with an unchecked
							// exception naming the account, so calc never returns a partial list.
							throw new RuntimeException("Failed to lookup primary assigned account for " + account , e);
						}
					} else {
						// それ以外はそのまま
						result.add( account);
					}
				}
			}
			return result;

		}
	}

	/**
	 * Evaluates the function by passing its stored argument list to the subclass's calc.
	 */
	public AccountList  getValue(WorkflowContext context) {
		return calc( context , getValues() );
	}


	@Override
	final public String getType(WorkflowDefinitionContext context) {
		return "account";
	}
	@Override
	protected Class<WfAccountValue> getArgumentClass() { return WfAccountValue.class; }

	/**
	 * Subclasses compute the combined list from the given arguments; getValue passes getValues()
	 * here.
	 */
	public abstract AccountList  calc(WorkflowContext context , List<WfAccountValue> values) ;


	@Override
	public void check(WorkflowDefinitionContext context) throws ActionErrorException {
		super.check(context);
	}
}
