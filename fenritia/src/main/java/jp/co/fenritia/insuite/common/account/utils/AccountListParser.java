/*
 * Parses a group expression by taking the expression itself as the member list and handing it
 * straight to AccountList; singleton is the shared instance.
 */
package jp.co.fenritia.insuite.common.account.utils;

import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.account.GroupExpressionParser;

/**
 * Group expressions that are plain lists of account ids ("1000001,2000003").
 */
public class AccountListParser extends GroupExpressionParser.AbstractGroupExpressionParser {

	public static final AccountListParser singleton = new AccountListParser();

	@Override
	public AccountList getMembers(String expression) {
		return new AccountList(expression);
	}
}
