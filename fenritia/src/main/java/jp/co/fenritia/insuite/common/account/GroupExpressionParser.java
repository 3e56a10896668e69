package jp.co.fenritia.insuite.common.account;

/**
 * Turns a group expression (as stored in item and view settings) into the accounts it stands for.
 */
public interface GroupExpressionParser {

	AccountList getMembers(String expression);

	/**
	 * True when the account, or a group it belongs to, is a member of the expression.
	 */
	boolean indirectlyContainsAccount(String expression, Account account);

	abstract class AbstractGroupExpressionParser implements GroupExpressionParser {

		@Override
		public boolean indirectlyContainsAccount(String expression, Account account) {
			return getMembers(expression).indirectlyContainsAccount(account);
		}
	}
}
