/*
 * Carries the account that ended a workflow process, the end date string and the reason as an
 * unchecked exception, so it can unwind out of statement handling, which WfStatementList.handle
 * and WfEventHandler.handle declare. getMessage and getLocalizedMessage both return the reason, so
 * a null reason gives a null message.
 */
package jp.co.fenritia.hibiki.workflow.action;

import jp.co.fenritia.insuite.common.account.Account;

/**
 * ワークフロープロセスの中断要求を表す例外
 *
 */
public class AbortProcessException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private Account finisher = null;
    private String endDate = null;
    private String reason = null;

    /**
     * コンストラクタ
     *
     * @param finisher 終了者
     * @param endDate 終了日時
     * @param reason 理由
     */
    public AbortProcessException(Account finisher, String endDate, String reason) {
        this.finisher = finisher;
        this.endDate = endDate;
        this.reason = reason;
    }

    public Account getFinisher() {
        return finisher;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getReason() {
        return reason;
    }

    @Override
    public String getLocalizedMessage() {
        return getReason();
    }

    @Override
    public String getMessage() {
        return getReason();
    }
}
