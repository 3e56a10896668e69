/*
 * Details of a button click: executor, comment, principal group, owner group, source principal.
 */
package jp.co.fenritia.hibiki.api.workflow;

import jp.co.fenritia.hibiki.api.common.account.Account;

public interface ButtonClickEvent {

    String getComment();

    Account getExecutor();

    int getPrincipalGroupNumber();

    Account getOwnerGroup();

    Account getSourcePrincipal();
}
