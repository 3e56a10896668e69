/*
 * One question or answer comment, with its author, text, date, principal group number and owner
 * group.
 */
package jp.co.fenritia.hibiki.api.workflow;

import java.util.Date;

import jp.co.fenritia.hibiki.api.common.account.Account;

public interface AskedComment {

    int getPrincipalGroupNumber();

    Account getCommentator();

    String getComment();

    CommentType getType();

    Date getDate();

    Account getOwnerGroup();

    public enum CommentType {
        ASK,
        ANSWER
    }
}
