/*
 * Display helper for document screens, built for one binder. The constructor loads the form's
 * metaBlock up front, so a failing cabinet lookup surfaces as a BinderException at construction.
 * Each isDisplay* getter computes its answer once and caches it in its own nullable Boolean. The
 * two icon getters combine the inherited permission checks with metaBlock display flags. The
 * button getters read only metaBlock flags. The detail-order and workflow-dialog flags come from
 * PropertiesPatternChecker, keyed by binder id. getProcessInstance is a separate lookup that does
 * not touch these flags.
 */
package jp.co.fenritia.hibiki.smartdb.lookfeel;

import jp.co.fenritia.hibiki.api.workflow.ProcessInstance;
import jp.co.fenritia.hibiki.api.workflow.ProcessManager;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.lookfeel.propertiespattern.PropertiesPatternChecker;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.service.BinderService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 文書表示系のツールクラス
 *
 */
public class DocumentDisplayTool extends DisplayTool {

    /**
     * This static logger is separate from the parent's private per-instance logger.
     */
    private static Log log = LogFactory.getLog(DocumentDisplayTool.class);

    /** 印刷ボタン表示フラグ */
    private Boolean displayPrinterIcon = null;

    /** インフォボタン表示フラグ */
    private Boolean displayInfoIcon = null;

    /** 文書エクスポートボタン表示フラグ */
    private Boolean displayDocExport = null;

    /** 変更履歴ボタン表示フラグ */
    private Boolean displayHistoryButton = null;

    /** 文書再利用ボタン表示フラグ */
    private Boolean displayReuseButton = null;

    /** 再計算ボタン表示フラグ */
    private Boolean displayRecalcButton = null;

    /** 文書ロックボタン表示フラグ */
    private Boolean displayDocLockButton = null;

    /** 詳細情報欄の詳細を先に表示か配下階層を先に表示か */
    private Boolean displayDetailInfoTop = null;

    /** ワークフロー開始ダイアログを表示するかどうかのフラグ */
    private Boolean displayWorkflowStartDialog = null;


    /**
     * バインダとそのフォームの付帯情報を保持するツールを生成する
     *
     * @param binder Binder
     * @throws BinderException スマートキャビネットの取得に失敗した場合
     */
    public DocumentDisplayTool(Binder binder) throws BinderException {
        // A null binder fails with NullPointerException on the next line, before any object is
        // returned.
        this.binder = binder;
        // Because metaBlock is set here, the lazy metaBlock loading in canShowInfo and canDoPrint
        // is skipped unless requireMetablock returns null.
        this.metaBlock = BinderService.singleton.requireMetablock(binder.getSmartCabinet().getForm());
    }

    /**
     * インフォボタンを表示するかどうかを返します。
     *
     * @return {@code true} の場合、表示します。 {@code false} の場合、表示されません。
     */
    @Override
    public boolean isDisplayInfoIcon() {
        if (displayInfoIcon == null) {
            // Both conditions must hold, and the metaBlock display flag is not consulted when
            // canShowInfo is false. For example, info that is enabled but has its display flag off
            // gives false.
            displayInfoIcon = canShowInfo() && MetaBlockUtil.isDisplayInfo(this.metaBlock);
        }
        return displayInfoIcon;
    }

    /**
     * 印刷ボタンを表示するかを返す。
     *
     * @return 権限がないときは非表示。権限あるときは表示。
     */
    @Override
    public boolean isDisplayPrinterIcon() {
        if (displayPrinterIcon == null) {
            // canDoPrint already covers the property pattern, policy and account restriction. A
            // user without print permission therefore never sees the icon, even when the metaBlock
            // asks for it.
            displayPrinterIcon = canDoPrint() && MetaBlockUtil.isDisplayPrinter(metaBlock);
        }
        return displayPrinterIcon;
    }

    /**
     * 文書エクスポートボタンを表示するかを返す。
     *
     * @return {@code true} の場合、表示する。 {@code false} の場合、表示しない。
     */
    public boolean isDisplayDocExport() {
        // No permission check is involved: only the metaBlock flag decides, and it is cached on
        // first call.
        if (displayDocExport == null) {
            // ポリシーなし
            displayDocExport = MetaBlockUtil.isDisplayDocExport(metaBlock);
        }
        return displayDocExport;
    }

    /**
     * 変更履歴ボタンを表示するかを返す。
     *
     * @return {@code true} の場合、表示する。 {@code false} の場合、表示しない。
     */
    public boolean isDisplayHistoryButton() {
        // As with export, only the metaBlock flag decides whether the history button shows.
        if (displayHistoryButton == null) {
            // ポリシーなし
            displayHistoryButton = MetaBlockUtil.isDisplayHistory(metaBlock);
        }
        return displayHistoryButton;
    }

    /**
     * 文書再利用ボタンを表示するかを返す。
     *
     * @return {@code true} の場合、表示する。 {@code false} の場合、表示しない。
     */
    public boolean isDisplayReuseButton() {
        // The reuse button follows the same rule: metaBlock flag only, cached once.
        if (displayReuseButton == null) {
            // ポリシーなし
            displayReuseButton = MetaBlockUtil.isDisplayReuse(metaBlock);
        }
        return displayReuseButton;
    }

    /**
     * 再計算ボタンを表示するかを返す。
     *
     * @return {@code true} の場合、表示する。 {@code false} の場合、表示しない。
     */
    public boolean isDisplayRecalcButton() {
        // The recalculation button is decided by its metaBlock flag alone.
        if (displayRecalcButton == null) {
            // ポリシーなし
            displayRecalcButton = MetaBlockUtil.isDisplayRecalc(metaBlock);
        }
        return displayRecalcButton;
    }

    /**
     * 文書ロックボタンを表示するかどうかを返す。
     *
     * @return {@code true} の場合、表示する。 {@code false} の場合、表示しない。
     */
    public boolean isDisplayDocLockButton() {
        // The lock button is decided by its metaBlock flag alone, with no user check.
        if (displayDocLockButton == null) {
            // ポリシーなし
            displayDocLockButton = MetaBlockUtil.isDisplayLock(metaBlock);
        }
        return displayDocLockButton;
    }

    /**
     * 詳細情報欄の詳細を先に表示か配下階層を先に表示か取得。
     *
     * @return {@code true} の場合、詳細行が先となる。 {@code false} の場合、子階層行が先となる。
     */
    public boolean isDisplayDetailInfoTop() {
        if (displayDetailInfoTop == null) {
            // This comes from the properties pattern for this binder id rather than the metaBlock.
            // True puts detail rows before child-hierarchy rows.
            displayDetailInfoTop = PropertiesPatternChecker.getInstance().isDisplayDetailInfoTop(binder.getId());
        }
        return displayDetailInfoTop;
    }

    /**
     * ワークフロー開始ダイアログを表示するかどうかを返します
     *
     * @return {@code true}の場合、表示します。 {@code false}の場合、表示しません。
     */
    public boolean isDisplayWorkflowStartDialog() {
        if (displayWorkflowStartDialog == null) {
            // This is also read from the properties pattern by binder id and cached for this
            // instance.
            displayWorkflowStartDialog = PropertiesPatternChecker.getInstance().isDisplayWorkflowStartDialog(binder.getId());
        }
        return displayWorkflowStartDialog;
    }

    /**
     * プロセスマネージャを参照し、プロセスインスタンスを取得する
     *
     * @param processInstanceId プロセスインスタンスID
     * @return ProcessInstance 取得中にエラーが発生した場合はnullを返す
     */
    public ProcessInstance getProcessInstance(long processInstanceId) {
        // This stays null if any step below fails, so callers must check for null.
        ProcessInstance processInstance = null;
        try {
            // Any Exception from obtaining the API, the manager or the instance is caught. It is
            // both printed and logged at info level rather than rethrown.
            SmartdbAPI api = SmartdbAPI.getServerSmartdbAPI();
            ProcessManager pm = api.getProcessManager();
            processInstance = pm.getProcessInstance(processInstanceId);
        } catch (Exception e) {
            // 処理中にエラーが発生した場合、例外を抑えてログを出す。
            e.printStackTrace();
            log.info("failed to get processes instance", e);
        }
        return processInstance;
    }

}
