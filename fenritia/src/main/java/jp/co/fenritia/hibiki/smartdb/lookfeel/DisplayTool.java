/*
 * Abstract base for display helpers that decide, for one form binder, whether information can be
 * shown, printing is allowed and the form can be read. Subclasses must fill the public binder and
 * metaBlock fields before calling the checks. canShowInfo and canDoPrint each follow the same
 * path: they check the binder with isValidBinderAndSmartForm, load the metaBlock from the
 * cabinet's form if none was set, combine it with further checks and cache the answer in a
 * nullable Boolean. After the first call, later changes to binder or metaBlock are not reflected
 * in those answers.
 */
package jp.co.fenritia.hibiki.smartdb.lookfeel;

import jp.co.fenritia.hibiki.smartdb.docread.DocumentReadUtils;
import jp.co.fenritia.hibiki.smartdb.lookfeel.propertiespattern.PropertiesPatternChecker;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.impl.MetaBlock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * 表示系共通のツールクラス
 *
 */
public abstract class DisplayTool {

    private final Log log = LogFactory.getLog(DisplayTool.class);

    /**
     * フォーム
     */
    public Binder binder = null;

    /**
     * フォームの付帯情報
     */
    public MetaBlock metaBlock = null;

    /** 印刷可否の判定結果（未判定の場合はnull） */
    private Boolean isCanDoPrint = null;

    /** インフォメーション表示可否の判定結果（未判定の場合はnull） */
    private Boolean isCanShowInfo = null;

    /**
     * バインダとそのスマートフォームが取得できるかどうかを返す。
     *
     * @return {@code true} の場合、取得できる。 {@code false} の場合、取得できない。
     */
    public boolean isValidBinderAndSmartForm() {
        try {
            // The && order keeps getSmartCabinet from being called on a null binder.
            // getSmartCabinet is called twice, and a BinderException from either call gives false.
            return binder != null && binder.getSmartCabinet() != null && binder.getSmartCabinet().getForm() != null;

        } catch (BinderException e) {
            log.warn("Failed to check Binder is valid or not." + binder, e);
            return false;
        }
    }


    /**
     * インフォメーションを表示できるかを返す。
     *
     * @return {@code true} の場合、表示できる。 {@code false} の場合、表示できない。
     */
    public boolean canShowInfo() {

        // A null value means not yet judged. Once set, the answer is reused for the life of this
        // instance.
        if (isCanShowInfo == null) {

            // フォームのチェック
            if (!isValidBinderAndSmartForm()) {
                // An unusable binder or form is cached as false, so the check is not retried on
                // later calls.
                isCanShowInfo = false;
                return isCanShowInfo;
            }

            // フォーム付帯情報の取得
            if (metaBlock == null && binder != null) {
                try {
                    // If this throws, metaBlock stays null and the result depends on how
                    // MetaBlockUtil.isEnableInfo treats a null metaBlock.
                    metaBlock = binder.getSmartCabinet().getForm().findMetaBlock();
                } catch (BinderException e) {
                    // 付帯情報が取得できなくても気にしない
                }
            }

            // 付帯情報の設定
            isCanShowInfo = MetaBlockUtil.isEnableInfo(metaBlock);
        }

        return isCanShowInfo;
    }

    /**
     * 印刷が可能かを返す。
     *
     * @return {@code true} の場合、利用可能。 {@code false} の場合、利用不可能。
     */
    public boolean canDoPrint() {

        // プロパティパターン、ポリシー、付帯情報、ユーザをチェック
        if (isCanDoPrint == null) {

            // フォームのチェック
            if (!isValidBinderAndSmartForm()) {
                // As in canShowInfo, an invalid binder is cached as false.
                isCanDoPrint = false;
                return isCanDoPrint;
            }

            // プロパティパターンの設定があれば、それを返す
            if (PropertiesPatternChecker.getInstance().isSetEnablePrinter(binder.getId())) {
                // A properties-pattern setting for this binder id overrides the policy, metaBlock
                // and account checks below, and its value is cached as is.
                isCanDoPrint = PropertiesPatternChecker.getInstance().getPropertiesPatternValue(binder.getId());
                return isCanDoPrint;
            }

            // フォーム付帯情報の取得
            if (metaBlock == null && binder != null) {
                try {
                    // A failure here leaves metaBlock null. The policy line then treats a null
                    // metaBlock as permitting print.
                    metaBlock = binder.getSmartCabinet().getForm().findMetaBlock();
                } catch (BinderException e) {
                    // 付帯情報が取得できなくても気にしない
                }
            }

            // ポリシー
            isCanDoPrint = PrintPolicy.getInstance().isAllowPrintBinder(binder.getId())
                    && (metaBlock == null || MetaBlockUtil.isEnablePrinter(metaBlock));

            // ユーザ
            AccountList acl = MetaBlockUtil.getPrinterRestrictAccountList(metaBlock);
            // The account restriction can only turn true into false. It applies only when the
            // restriction is enabled and the list is non-empty. For example, if the policy allows
            // printing and the list has two accounts that do not cover the requester, the result
            // becomes false. The non-short-circuit & still runs the account lookup when the result
            // is already false.
            if (MetaBlockUtil.isEnablePrinterRestrictAccount(metaBlock) && acl.size() != 0) {
                isCanDoPrint = isCanDoPrint
                        & acl.indirectlyContainsAccount(SessionValidator.getRequestAccount());
            }
        }

        return isCanDoPrint;
    }

    /**
     * 閲覧が可能なフォームかを返す。
     *
     * @return {@code true} の場合、閲覧が可能。 {@code false} の場合、閲覧が不可能。
     */
    public boolean isReadingEnabled() {
        // Unlike the checks above, this is not cached: the cabinet and form are fetched again on
        // each call.
        if (binder == null) {
            return false;
        }
        // スマートキャビネットからスマートフォームを取得し、そのフォームの閲覧可否フラグを評価する。
        SmartCabinet cabinet = null;
        try {
            cabinet = binder.getSmartCabinet();
        } catch (BinderException e) {
            // キャビネットを取得できない場合、ログを出す。
            log.error("Failed to load cabinet for binder:" + binder.getId() + ", ignored.", e);
        }
        // A BinderException was logged above and leaves cabinet null, so it is reported as not
        // readable.
        if (cabinet == null) {
            return false;
        }
        // フォームの閲覧可否を返す。
        return DocumentReadUtils.isReadingEnabled(cabinet.getForm());
    }

    /**
     * インフォボタンを表示するかを返す。
     *
     * @return　{@code true} の場合、表示する。 {@code false} の場合、表示しない。
     */
    public abstract boolean isDisplayInfoIcon();

    /**
     * 印刷ボタンを表示するかを返す。
     *
     * @return 権限がないときは非表示。権限あるときは表示。
     */
    public abstract boolean isDisplayPrinterIcon();
}
