package jp.co.fenritia.hibiki.workflow.process;

import jp.co.fenritia.hibiki.workflow.smartdb.WfActivity_DocumentApprovalMultiStep;

/**
 * 多段階承認アクティビティ上で使用可能化をチェックするためのインターフェースです.
 */
public interface MultiStepActivityChecker {

    /**
     * 「マイ多段階承認」アクティビティから「プロセス内の多段階承認のステップを見る」
     * リンクを表示できるかどうか判定します.
     *
     * @param activity アクティビティ.
     * @return リンクを表示できる場合は{@code true}.
     */
    boolean canShowStepsBeforeStart(WfActivity_DocumentApprovalMultiStep activity);
}
