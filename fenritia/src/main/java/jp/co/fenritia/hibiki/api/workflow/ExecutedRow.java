/*
 * One executed action: executor, source principal, group, date, comment, action text, ExecuteType
 * and its attached asked comments.
 */
package jp.co.fenritia.hibiki.api.workflow;

import java.util.Date;
import java.util.List;

import jp.co.fenritia.hibiki.api.common.account.Account;

public interface ExecutedRow {

    int getPrincipalGroupNumber();

    Account getExecutor();

    String getComment();

    Date getDate();

    Account getSourcePrincipal();

    ExecuteType getType();

    String getAction();

    List<AskedComment> getAskedComments();

    Account getOwnerGroup();

    public enum ExecuteType {
        NONE,
        APPLY,
        APPROVE,
        DENY,
        CONFIRM,
        TURNDOWN,
        REGAIN,
        SANCTION
    }
}
