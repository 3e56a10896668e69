/*
 * Boolean workflow conditions that compare two account expressions, A and B. getValue evaluates
 * both arguments against the WorkflowContext, then the subclass's isTrue decides. EQUALS tests
 * that the lists are the same, INDIRECTLY tests that A indirectly contains every account in B, and
 * PRIMARY tests that A is a single group that is the primary assigned account of every user in B.
 * toLocalizedDefinitionHtml shows the localized title from the subclass's message key above a
 * two-row table of A and B.
 */
package jp.co.fenritia.hibiki.workflow.action.function;

import jp.co.fenritia.hibiki.account.synchronize.Acct;
import jp.co.fenritia.hibiki.workflow.Workflow;
import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.WorkflowDefinitionContext;
import jp.co.fenritia.hibiki.workflow.action.WfAccountValue;
import jp.co.fenritia.hibiki.workflow.action.WfBooleanValue;
import jp.co.fenritia.hibiki.workflow.action.function.base.WfAbstractFunctionWithTwoArguments;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;

public abstract class WfBooleanFunction_compareToAccount extends WfAbstractFunctionWithTwoArguments<WfAccountValue> implements WfBooleanValue {
	final public String getType(WorkflowDefinitionContext context) { return "boolean"; }

	/**
	 * Receives A's evaluated list first and B's second; the order matters for INDIRECTLY and
	 * PRIMARY, which are not symmetric.
	 */
	protected abstract boolean isTrue(AccountList  users1,AccountList  users2);

	public static class EQUALS extends WfBooleanFunction_compareToAccount {
		public String getNodeName() { return "アカウントAとBが同じである"; }
		@Override
		protected String getMessageKeyForLocalizedDefinitionHtml() { return "jp.co.fenritia.hibiki.workflow.action.function.WfBooleanFunction_compareToAccount-BODY-EQUALS"; }
		@Override
		protected boolean isTrue(AccountList  users1, AccountList  users2) {
			return AccountList.isSame(users1,users2);
		}
	}

	public static class INDIRECTLY extends WfBooleanFunction_compareToAccount {

		public String getNodeName() { return "アカウントAはBを含む"; }
		@Override
		protected String getMessageKeyForLocalizedDefinitionHtml() { return "jp.co.fenritia.hibiki.workflow.action.function.WfBooleanFunction_compareToAccount-BODY-INDIRECTLY"; }
		@Override
		protected boolean isTrue(AccountList  users1, AccountList  users2) {
			// Returns false at the first account in B that A does not indirectly contain; an empty
			// B therefore gives true.
			for( Account account : users2.getObjectList() ) {
				if( ! users1.indirectlyContainsAccount(account) ) {
					return false;
				}
			}
			return true;
		}
	}

	public static class PRIMARY extends WfBooleanFunction_compareToAccount {

		public String getNodeName() { return "グループAにユーザBがプライマリ所属している"; }
		@Override
		protected String getMessageKeyForLocalizedDefinitionHtml() { return "jp.co.fenritia.hibiki.workflow.action.function.WfBooleanFunction_compareToAccount-BODY-PRIMARY"; }
		@Override
		protected boolean isTrue(AccountList  groups, AccountList  users) {
			// A must hold exactly one account and that account must be a group; e.g. A holding two
			// groups gives false before B is looked at.
			if( groups.size() != 1 )
				return false;

			if( groups.getAccount(0).getType() != Acct.TYPE_GROUP )
				return false;

			// Each user's primary assigned account is compared with the single group's id, so a
			// valid group with an empty B gives true.
			for( Account user : users.getObjectList()) {
				try {
					if ( user.getPrimaryAssignedAccount() != groups.getAccount(0).getId() ) {
						return false;
					}
				} catch (Exception e) {
					// A failed lookup is rethrown unchecked rather than counted as false.
					throw new RuntimeException(e);
				}
			}
			return true;
		}
	}

	/**
	 * Evaluates A before B, then leaves the decision to the subclass's isTrue.
	 */
	public Boolean getValue(WorkflowContext context) {
		AccountList  users1 = this.getValue1().getValue(context);
		AccountList  users2 = this.getValue2().getValue(context);
		return isTrue(users1,users2);
	}


	public String toLocalizedDefinitionHtml() {

		String messageKey = getMessageKeyForLocalizedDefinitionHtml();
		String HTML_TITLE = Workflow.MESSAGE_TOOL.get(messageKey, "Wf"); // HIBIKI モジュール名は"Wf"に固定とする

		StringBuilder buf = new StringBuilder();
		buf.append("<span class=\"WFActionFunction\">");
		buf.append(HTML_TITLE);
		buf.append("</span><br>\n");
		// Row A holds the first argument's HTML and row B the second's, matching the A and B used
		// in the node names.
		buf.append("<table border=1 cellspacing=1 cellpadding=0>");
		buf.append("<tr><td bgcolor='white'>A</td><td bgcolor='white'>"); buf.append(this.getValue1().toLocalizedDefinitionHtml()); buf.append("</td></tr>");
		buf.append("<tr><td bgcolor='white'>B</td><td bgcolor='white'>"); buf.append(this.getValue2().toLocalizedDefinitionHtml()); buf.append("</td></tr>");
		buf.append("</table>");
		return buf.toString();

	}

	@Override
	protected abstract String getMessageKeyForLocalizedDefinitionHtml() ;


	@Override
	public void check(WorkflowDefinitionContext context) throws ActionErrorException {
		super.check(context);
	}

	@Override
	protected Class<WfAccountValue> getArgumentClass() { return WfAccountValue.class; }

}
