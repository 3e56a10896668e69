/*
 * Answers the display questions a table-view template asks: whether the graph, info, printer,
 * bulk-operation, CSV-export, my-search and start-process controls appear. It does so by combining
 * form-level settings from the binder's MetaBlock with the TableViewImpl's own flags and, for
 * direct CSV download, with per-binder property patterns. Each answer except the start-process
 * button is computed on first call and kept in a Boolean or String field where null means not yet
 * computed, so one instance keeps the answers it gave first. The MetaBlock is loaded in the
 * constructor, and if that lookup throws, no tool is created.
 */
package jp.co.fenritia.hibiki.smartdb.lookfeel;

import jp.co.fenritia.hibiki.smartdb.editview.TableViewImpl;
import jp.co.fenritia.hibiki.smartdb.lookfeel.propertiespattern.PropertiesPatternChecker;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.impl.MetaBlock;

/**
 * VIEWスコープでしか使えないテンプレート用ツールクラス.
 */
public class ViewDisplayTool extends DisplayTool {

    /**
     * The view whose own flags and column list feed the getters; it is fixed when the tool is
     * built.
     */
    private final TableViewImpl view;

    /**
     * Form-level settings for the binder's form, fetched once and read by every MetaBlock-based
     * getter.
     */
    private final MetaBlock metaBlock;

    /**
     * Each Boolean below caches one answer: null means not computed yet, and after the first call
     * the value stays for the life of this instance.
     */
    private Boolean displayPrinterIcon = null;
    
    private Boolean displayInfoIcon = null;
    
    private Boolean displayGraphIcon = null;

    private Boolean displayBulkOperation = null;
    
    private Boolean displayCSVExportButton = null;

    private Boolean displayMySearchButton = null;

    private Boolean enableDirectCsvDownload = null;

    /**
     * Null means not fetched, so if the checker itself returns null the lookup is repeated on each
     * call.
     */
    private String directCsvCharset = null;
    
    /**
     * コンストラクタ.
     * @param binder
     * @param view
     * @throws BinderException
     */
    public ViewDisplayTool(Binder binder, TableViewImpl view) throws BinderException {
        this.binder = binder;
        // binder is the field inherited from DisplayTool; resolving the MetaBlock here spares each
        // getter its own lookup.
        this.metaBlock = BinderService.singleton.requireMetablock(binder.getSmartCabinet().getForm());
        this.view = view;
    }
    
    public boolean isDisplayGraphIcon() {
        // Graphs must be enabled for the form; then either the form forces the icon or the view
        // asks for it. E.g. enabled=true, forced=false, view flag=true gives true, while
        // enabled=false gives false whatever the other two are.
        if (displayGraphIcon == null) {
            displayGraphIcon = MetaBlockUtil.isEnableGraph(metaBlock)
                    && (MetaBlockUtil.isForceDisplayGraph(metaBlock) || view.isDisplayGraphIcon());
        }
        return displayGraphIcon;
    }

    /* (non-Javadoc)
     * @see jp.co.fenritia.hibiki.smartdb.lookfeel.DisplayTool#isDisplayInfoIcon()
     */
    @Override
    public boolean isDisplayInfoIcon() {
        if (displayInfoIcon == null) {
            // The inherited canShowInfo() acts as the gate, and the form's force flag or the
            // view's own flag decides the rest.
            displayInfoIcon = canShowInfo()
                    && (MetaBlockUtil.isForceDisplayInfo(metaBlock) || view.isDisplayInfoIcon());
        }
        return displayInfoIcon;
    }

    /* (non-Javadoc)
     * @see jp.co.fenritia.hibiki.smartdb.lookfeel.DisplayTool#isDisplayPrinterIcon()
     */
    @Override
    public boolean isDisplayPrinterIcon() {
        if (displayPrinterIcon == null) {
            // Same shape as the info icon: the inherited canDoPrint() gate, then the form's force
            // flag or the view's printer flag.
            displayPrinterIcon = canDoPrint()
                    && (MetaBlockUtil.isForceDisplayPrinter(metaBlock) || view.isDisplayPrinterIcon());
        }
        return displayPrinterIcon;
    }

    public boolean isDisplayBulkOperation() {
        if (displayBulkOperation == null) {
            // The enable-then-(force or view) rule again, with the view's bulk-operation button
            // visibility as the view flag.
            displayBulkOperation = MetaBlockUtil.isEnableBulkOperation(metaBlock)
                    && (MetaBlockUtil.isForceDisplayBulkOperation(metaBlock) || view.isBulkOperationButtonVisible());
        }
        return displayBulkOperation;
    }
    
    public boolean isDisplayCSVExportButton() {
        if (displayCSVExportButton == null) {
            // The account comes from the current request, so the cached answer belongs to that
            // account for as long as the instance is reused.
            Account account = SessionValidator.getRequestAccount();
            BinderAuthorityChecker checker = binder.getAuthorityChecker(account);
            boolean bulkOperationEnabled = checker.isBulkOperationEnabled();
            // The ternary binds after &&: if export is both enabled and forced the value is true,
            // otherwise it is the view's own CSV button flag.
            boolean enableCSVExport = MetaBlockUtil.isEnableCSVExport(metaBlock) && MetaBlockUtil.isForceDisplayCSVExport(metaBlock) ? 
                    true : view.isDisplayCSVExportButton();
            AccountList acl = MetaBlockUtil.getCSVExportRestrictAccountList(metaBlock);
            // A non-empty restriction list with its switch on is required here: otherwise the flag
            // becomes false, and with them the account must be in the list directly or indirectly.
            // E.g. forced export with the account absent from a two-entry list gives false.
            if (MetaBlockUtil.isEnableCSVExportRestrictAccount(metaBlock) && acl.size() != 0) {
                enableCSVExport = enableCSVExport & acl.indirectlyContainsAccount(account);
            }else {
                enableCSVExport = false;
            }
            // A disabled form-level CSV export hides the button outright; otherwise bulk-operation
            // permission alone is enough, so such an account sees it even when the restriction
            // step gave false.
            if(MetaBlockUtil.isEnableCSVExport(metaBlock)) {
                displayCSVExportButton = bulkOperationEnabled || enableCSVExport;
            }else {
                displayCSVExportButton = false;
            }
        }
        return displayCSVExportButton;
    }

    public boolean isDisplayMySearch() {
        if (displayMySearchButton == null) {
            // Taken straight from the form setting; the view's flags play no part.
            displayMySearchButton = MetaBlockUtil.isEnableMySearch(metaBlock);
        }
        return displayMySearchButton;
    }


    /**
     * CSVの直接ダウンロード可否.
     * @return 可否
     */
    public boolean isEnableDirectCsvDownload() {
        if (enableDirectCsvDownload == null) {
            // Looked up by binder id in the property patterns, not in the MetaBlock.
            enableDirectCsvDownload = PropertiesPatternChecker.getInstance().isEnableDirectCsvDownload(
                    binder.getId());
        }
        return enableDirectCsvDownload;
    }

    /**
     * CSVダウンロード時の文字セットを返す.
     * @return 文字セット
     */
    public String getCsvCharSet() {
        if (directCsvCharset == null) {
            directCsvCharset = PropertiesPatternChecker.getInstance().getCsvCharSet(
                    binder.getId());
        }
        return directCsvCharset;
    }
    
    public boolean isDisplayStartProcessButton() {
        // Not cached: the column list is scanned on every call, and the button shows when any
        // column key equals "startProcess"; calling equals on the literal keeps null keys from
        // throwing.
        return view.getColumnList().stream()
                .map(t -> t.getKey())
                .anyMatch(c -> "startProcess".equals(c));
    }
    
}
