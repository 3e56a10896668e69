package jp.co.fenritia.hibiki.smartdb.documentlist.action;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.audit.AuditBean;
import jp.co.fenritia.hibiki.audit.AuditConfig;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.hibiki.smartdb.api.ButtonBar;
import jp.co.fenritia.hibiki.smartdb.api.csv.APICSVOutputButton;
import jp.co.fenritia.hibiki.smartdb.api.csv.APICSVOutputData;
import jp.co.fenritia.hibiki.smartdb.api.csv.CSVButtonDisplayType;
import jp.co.fenritia.hibiki.smartdb.button.OperationButton;
import jp.co.fenritia.hibiki.smartdb.button.OperationButtonUtil;
import jp.co.fenritia.hibiki.smartdb.category.Category;
import jp.co.fenritia.hibiki.smartdb.category.CategoryData;
import jp.co.fenritia.hibiki.smartdb.docread.DocumentReadDAO;
import jp.co.fenritia.hibiki.smartdb.docsearch.CriteriaConverter;
import jp.co.fenritia.hibiki.smartdb.docsearch.DocumentQueryFinder;
import jp.co.fenritia.hibiki.smartdb.documentlist.ColumnPropertiesTool;
import jp.co.fenritia.hibiki.smartdb.documentlist.button.CSVButtonUtils;
import jp.co.fenritia.hibiki.smartdb.documentlist.button.api.ServerCSVOutputData;
import jp.co.fenritia.hibiki.smartdb.documentlist.form.DocumentListForm;
import jp.co.fenritia.hibiki.smartdb.editview.TableViewImpl;
import jp.co.fenritia.hibiki.smartdb.filter.HttpRequestWithModifiableParameters;
import jp.co.fenritia.hibiki.smartdb.helper.BackgroundJobOnOffSetting;
import jp.co.fenritia.hibiki.smartdb.hookpoints.ActionButtonCustomExtensionPoints;
import jp.co.fenritia.hibiki.smartdb.hookpoints.ReturnType;
import jp.co.fenritia.hibiki.smartdb.linkage.impl.LinkageDefinition;
import jp.co.fenritia.hibiki.smartdb.linkage.impl.LinkageDefinitionDAO;
import jp.co.fenritia.hibiki.smartdb.linkage.impl.LinkageUtils;
import jp.co.fenritia.hibiki.smartdb.lookfeel.ViewDisplayTool;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.PickupBinder;
import jp.co.fenritia.insuite.brd.binder.impl.DataRecordSetDumper;
import jp.co.fenritia.insuite.brd.binder.impl.DenyFirstDocumentAuthorityChecker;
import jp.co.fenritia.insuite.brd.form.AbstractDocumentListForm;
import jp.co.fenritia.insuite.brd.form.FormDesignForm;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.action.FileDownloadAction;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.csv.CSVWriter;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.DataRecordFinderCriteria;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.TableView;
import jp.co.fenritia.insuite.smartcab.TableViewColumn;
import jp.co.fenritia.insuite.smartcab.TableViewFactory;
import jp.co.fenritia.insuite.smartcab.action.SetToSessionHandler;
import jp.co.fenritia.insuite.smartcab.impl.ChoiceData;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordImpl;
import jp.co.fenritia.insuite.smartcab.impl.DateData;
import jp.co.fenritia.insuite.smartcab.impl.LinkageValuesSetter;
import jp.co.fenritia.insuite.smartcab.impl.NullItem;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.plugin.ExtensionPoints;
import jp.co.fenritia.insuite.system.utils.ArrayUtil;
import jp.co.fenritia.insuite.system.utils.DAProf;
import jp.co.fenritia.insuite.system.utils.ResponseWrapper;
import jp.co.fenritia.insuite.system.utils.StringUtil;
import jp.co.fenritia.insuite.system.velocity.HtmlTool;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * ドキュメントリスト表示Action
 *
 */
public class DocumentListAction extends AbstractDocumentList {

    /**
     * Request attribute key holding a Boolean. list stores false under it, prepareCSVData stores
     * true, and isNeedAllRecords reads it to decide whether every matching record is needed rather
     * than one page.
     */
    protected static final String CTX_CSV_DOWNLOAD = "csvDownload";

    // CSVデフォルト文字セット
    protected static final Charset CSV_CHARSET = Charset.forName("MS932");

    /** リクエスト属性キー：ロックされているかどうか */
    private static final String REQ_ISLOCK = "islock";

    /** バインダーリンクを別ウィンドウで表示するかの設定キー */
    public static final String CONF_BINDER_LINK_POPUP = "hibiki.brd.binder.link.popup";

    /** ファイルフォルダー アイテム 一覧画面の「別ウィンドウ表示」アイコン を表示するか */
    public static final String CONF_FILEFOLDER_INLINE_OPTION = "hibiki.brd.filefolder-item.documentlist.open-in-browser";

    /**
     * The order of steps matters. The view id and the linkage filters are settled first, then the
     * binder is loaded and checked for denial, then the CSV contexts are dispatched. Audit values
     * and display attributes are set only after that, and super.list runs last, before the button
     * bar and CSV buttons that depend on its results.
     */
    @Override
    public ActionForward list(ActionMapping mapping, ActionForm _actionForm,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        // The same account is used for the extension-point denial check and for the lock check
        // further down.
        Account viewer = SessionValidator.getRequestAccount();
        DocumentListForm actionForm = (DocumentListForm) _actionForm;
        actionForm.setContext("DocumentList");
        request.setAttribute("resetWindowTitle", Boolean.valueOf(true));
        request.setAttribute("displayView", FormBlock.DisplayView.LIST.toString());
        // A posted view id of 0 means no view was posted. Any other value replaces viewId before
        // the superclass reads it.
        if (actionForm.getPostViewId() != 0) {
            // POSTされたビューIDを反映する
            actionForm.setViewId(actionForm.getPostViewId());
        }
        // From here on, request may be a wrapper holding the generated filter parameters. Every
        // later step, including super.list, sees those parameters. The linkageId is also copied
        // into an attribute for the view.
        if (request.getParameter("linkageId") != null) {
            request.setAttribute("linkageId", request.getParameter("linkageId"));
            request = setParamToRequestAboutLinkage(request);
        }
        // Declared outside the try so the binder is still available after the catch block, which
        // only handles ActionErrorException.
        Binder work = null;
        try {
            // 実体のあるバインダーの取得
            work = getBinder(actionForm.getBinderId(), request);

            // 文書リスト閲覧権限
            boolean documentListViewableDenied = false;

            // Asks each registered DenyFirstDocumentAuthorityChecker in turn and stops at the
            // first one that denies. With no extensions registered, the flag stays false and
            // listing goes on.
            for (DenyFirstDocumentAuthorityChecker ext : ExtensionPoints.getExtensionPoints().getInstances(DenyFirstDocumentAuthorityChecker.class, null)) {
                documentListViewableDenied = ext.isDocumentListViewableDenied(work.getId(), viewer);
                if (documentListViewableDenied) {
                    break;
                }
            }

            // A denial is thrown as an ActionErrorException, so the catch below treats it exactly
            // like an ActionErrorException raised by getBinder.
            if(documentListViewableDenied) {
                throw new ActionErrorException("Error.message.accessDenied", "BRD");
            }

        } catch (ActionErrorException e) {

            // 権限拒否時も設定により監査ログを出力する
            boolean isAuditLogNoAuthority = Application.getHibikiApplication().getSystemDefault().getBoolean(
                    "hibiki.authority.auditlog.enable", true);
            // The setting defaults to true, so denied attempts still record the operation and the
            // binder id as objective. No result field is set on this path.
            if (isAuditLogNoAuthority) {
                AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation,
                        "docList", "BRD");
                AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective,
                        String.valueOf(actionForm.getBinderId()), "BRD");
            }

            // Rethrown unchanged so the caller still sees the original error key.
            throw e;
        }

        Binder binder = work;
        // Both CSV contexts are dispatched only after the access check, so export is subject to
        // the same denial. They return before the audit and display attributes below are set.
        if ("prepareCSV".equals(actionForm.getCtx())) {
            return prepareCSV(mapping, _actionForm, request, response);
        }
        if ("directDownloadCSV".equals(actionForm.getCtx())) {
            return directDownloadCSV(mapping, _actionForm, request, response);
        }

        // False marks an ordinary listing for isNeedAllRecords. prepareCSVData overwrites the
        // value with true on the CSV path.
        boolean isCSV = false;
        request.setAttribute(CTX_CSV_DOWNLOAD, isCSV);
        // テーブルビューに適用する連携定義のリストを取得して設定する
        LinkageUtils.setLinkageListToRequst(request,binder);

        // デフォルトを設定を取得する
        Configuration conf = Application.getHibikiApplication()
                .getSystemDefault();

        // 管理者設定（リクエストスコープ）：バインダーリンクの処理を別ウィンドウで表示するかのフラグ
        Boolean binderLinkPopup = conf.defaultBoolean(
                CONF_BINDER_LINK_POPUP, true);
        // Uses defaultBoolean with true, so a missing setting means binder links open in a
        // separate window.
        request.setAttribute("binderLinkPopup", binderLinkPopup);

        // ファイルフォルダアイテム一覧画面の「別ウィンドウ表示」アイコン
        String fileFolderInlineOption = conf
                .getString(CONF_FILEFOLDER_INLINE_OPTION);
        // オプションが設定されている場合のみ設定
        if (fileFolderInlineOption != null) {
            // The attribute is set only when the option is configured, so the page must treat a
            // missing attribute as "not configured".
            request.setAttribute("fileFolderInlineOption", fileFolderInlineOption);
        }

        // 監査ログ（操作ログ　文書参照）
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation,
                "docList", "BRD");
        // These operation and objective values are for a successful entry. The result is added
        // only after super.list has returned.
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective,
                String.valueOf(actionForm.getBinderId()), "BRD");

        // True when another account holds a lock on the binder; see isLock.
        request.setAttribute(REQ_ISLOCK, isLock(viewer, binder));
        request.setAttribute("checkLazySearchValidity", true);

        // Runs the search. The code below reads actionForm.getPage() and the currentView and
        // displayTool request attributes after this call.
        ActionForward forward = super.list(mapping, _actionForm, request,
                response);

        // Popup mode is reset after the superclass has listed, so it does not affect the search
        // itself.
        actionForm.setPopup(false);

        // 対象文書のデータレコードリストを取得
        List<DataRecord> dataRecordList =
            actionForm.getPage().getSubCollection();

        // 対象文書のデータレコードリストからターゲットを抽出
        String[] ids = AuditUtil.dataRecordListToTargets(dataRecordList);

        // ドキュメントリスト表参照（詳細）監査ログON
        if (AuditUtil.isDocListDetails("BRD")) {

            // ターゲットがNullや空でない場合
            if (null != ids && ids.length > 0) {
                // 監査ログ（操作対象）
                AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.targets,
                                                 ids, "BRD");
            }
        }

        // The OK result is recorded only when super.list returned without throwing.
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result,
                                         AuditBean.OperationResult.OK, "BRD");

        // ボタンバーのカスタマイズ
        final ButtonBar bar = new ButtonBar(ButtonBar.InterfaceKey.DOC_LIST);
        // The ids of the records on the displayed page are passed as strings and parsed to longs
        // in the helper. Each extension point can change the bar before it is stored on the
        // request.
        customizeButtonsForDocumentListAction(request, response,
                actionForm.getBinderId(), actionForm.getViewId(),
                ArrayUtil.asList(ids), viewer, bar);
        // The page template reads the button bar from this attribute, after every extension has
        // had its turn.
        request.setAttribute("buttonBar", bar);

        // When no view was placed on the request, the custom CSV button lookup is skipped
        // entirely.
        final TableViewImpl tableView = (TableViewImpl) request
                .getAttribute("currentView");
        if (tableView != null) {
            // CSV出力のカスタムボタン
            ViewDisplayTool viewDisplayTool = (ViewDisplayTool) request.getAttribute("displayTool");
            // If super.list left no display tool on the request, one is built from the binder and
            // the current view, so the export-button check can still run.
            if (viewDisplayTool == null) {
                viewDisplayTool = new ViewDisplayTool(binder, tableView);
            }
            // Custom CSV buttons are looked up only when the view allows the CSV export button at
            // all.
            if (viewDisplayTool.isDisplayCSVExportButton()) {
                final List<APICSVOutputButton> list = CSVButtonUtils
                        .findCustomButtons(binder, tableView.getId(), bar,
                                CSVButtonDisplayType.DIRECT);

                // The attribute is set only when at least one DIRECT-type button exists, so
                // templates can test for its presence.
                if (list != null && !list.isEmpty()) {
                    request.setAttribute("customCSVButtons", list);
                }
            }
        }

        // 削除済み文書グループの表示ではごみ箱アイコンを使う
        if (actionForm.isDeletedDocumentGroupView()) {
            // Replaces the application icon only for the deleted-documents group view.
            request.setAttribute("appIcon", new HtmlTool().imageURL("ctm_navi02_ico_recyclebin"));
        }

        // The forward chosen by the superclass is returned unchanged.
        return forward;
    }


	/**
	 * Issues a transaction id and saves what the export screen needs in the session under that id.
	 * When background CSV is enabled, only the search finder is saved; otherwise prepareCSVData
	 * saves every matching record id. The method then redirects to BRDCSV.do with the dataExport
	 * function, and returns null because the response is already committed.
	 */
	public ActionForward prepareCSV(ActionMapping mapping, ActionForm _actionForm,
	                                HttpServletRequest request, HttpServletResponse response) throws Exception {

		DocumentListForm actionForm = (DocumentListForm) _actionForm;

        // トランザクションID発行
		String transactionId = SetToSessionHandler.issueTransactionId();

        // バックグラウンド処理が有効な場合は検索条件のみ保存する
        if (BackgroundJobOnOffSetting.isCsvBackgroundEnabled()) {

            // 現在のサーチ条件だけを保存する
            DataRecordFinderCriteria criteria = null;
            // A missing binder or cabinet is rethrown. A missing form or view only stores a
            // message. Any other error key is swallowed silently. In each case that does not
            // rethrow, criteria stays null.
            try {
                criteria = extractDataRecordFinderCriteria(actionForm, request, response);

            } catch (ActionErrorException e) {
                String key = e.getKey();

                if (StringUtils.equals(key, "DocumentList.message.noBinder")) {
                    throw e;
                } else if (StringUtils.equals(key, "Document.message.noCabinetnoBinder")) {
                    throw e;
                } else if (StringUtils.equals(key, "Document.message.noForm")) {
                    request.setAttribute("errorMessage",
                            new HibikiMessageTool(SessionValidator.getRequestLocale())
                            .get("Document.message.noForm", "BRD"));
                    // Fall through below
                } else if (StringUtils.equals(key, "EditView.message.noView")) {
                    // A positive viewId means a specific view was asked for and is missing. With
                    // 0, noViewError runs, which may redirect to form design.
                    if (actionForm.getViewId() > 0) {
                        request.setAttribute("errorMessage",
                                new HibikiMessageTool(SessionValidator.getRequestLocale()).get(
                                        "EditView.message.noView",
                                        "BRD_EditView"));
                    } else {
                        noViewError(mapping, actionForm, request, response);
                    }
                }
            }

            Session session = SessionValidator.getSession(request);

            // With no criteria, an empty list is stored under the csvExport_ key, the same key the
            // non-background path uses, so the export screen sees zero records.
            if (criteria == null) {
                // no data
                session.setAttribute("csvExport_" + transactionId,
                        Lists.newArrayList());

            } else {
                // The finder is stored under its own key. Offset 0 and cleared limit and
                // count-stop mean the later export applies no paging limit or count cutoff. For
                // example, transaction t1 is stored as csvExportDocumentQueryFinder_t1.
                Binder binder = getBinder(actionForm.getBinderId(), request);
                DocumentQueryFinder finder = CriteriaConverter.convert(binder.getSmartCabinet(), criteria);
                finder.setOffset(0);
                finder.setLimit(null);
                finder.setCountStop(null);
                session.setAttribute("csvExportDocumentQueryFinder_" + transactionId,
                        finder);
            }

	    } else {
			prepareCSVData(mapping, _actionForm, request, response, actionForm, transactionId);
	    }

	    // A missing or empty from parameter becomes "" rather than the text "null" in the redirect
	    // URL.
	    String from = StringUtils.isEmpty(request.getParameter("from")) ? "" : request
                .getParameter("from");
        // For example, binder 42, view 3 and transaction t1 give
        // BRDCSV.do?func=dataExport&binderId=42&viewId=3&transactionId=t1&from=.
        ResponseWrapper.sendAbsoluteRedirect(response, "BRDCSV.do?func=dataExport&"
                + "binderId=" + actionForm.getBinderId() + "&"
                + "viewId=" + actionForm.getViewId() + "&"
                + "transactionId=" + transactionId + "&from="
                + from);
        // Returning null tells Struts not to forward, because the redirect has already been sent.
        return null;
    }

    /**
     * Writes the current search result as CSV within this request. prepareCSVData first collects
     * every matching record id into the session and fills the binder and currentView attributes.
     * The CSV then either goes straight into the response, or, when a customButtonId is given, is
     * written to a temporary file, converted by that button, and sent from the converted file.
     */
    public ActionForward directDownloadCSV(ActionMapping mapping, ActionForm _actionForm,
                                           HttpServletRequest request, HttpServletResponse response) throws Exception {

        final DocumentListForm actionForm = (DocumentListForm) _actionForm;

        // トランザクションID発行
        final String transactionId = SetToSessionHandler.issueTransactionId();

            // プロファイリング開始
            final DAProf prof = DAProf.startLastProfChild(request, "簡易CSV出力");
            // Reused for each profiling child section: prepareCSVData, dumping, conversion and
            // sending.
            DAProf child = null;

            // 監査ログ（操作ログ　一括エクスポート）
            final String customCSVButtonId = request.getParameter("customButtonId");
            // A custom button changes the audit operation and puts both ids in the objective. For
            // example, binder 12 with button abc gives objective "12,abc".
            if (StringUtils.isNotBlank(customCSVButtonId)) {
                AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation,
                        "customCSVOutputButton_bulkExport", "BRD");
                AuditUtil.setAuditValueToRequest(request,
                        AuditConfig.AuditField.objective, String.valueOf(actionForm.getBinderId())
                                + ","
                                + customCSVButtonId, "BRD");
            } else {
                AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation,
                        "bulkExport", "BRD");
                AuditUtil.setAuditValueToRequest(request,
                        AuditConfig.AuditField.objective, String.valueOf(actionForm.getBinderId()), "BRD");
            }

            // prepareCSVData runs super.list with csvDownload set to true, and stores the ids
            // under csvExport_ plus this transaction id.
            child = DAProf.startProfChild(prof, "prepareCSVData");
            prepareCSVData(mapping, _actionForm, request, response, actionForm, transactionId);
            DAProf.finishProf(child);

            // セッションから出力対象の文書IDを取得
            List<Long> exportRecordIds = null;
            // Read back with the same transaction id that prepareCSVData wrote under, so both
            // steps must use one id.
            exportRecordIds = (List<Long>) SessionValidator.getSession(request).getAttribute(
                    "csvExport_" + transactionId);

            // These attributes are not loaded here. The code relies on the super.list call inside
            // prepareCSVData having put binder and currentView on the request.
            final Binder binder = (Binder) request.getAttribute("binder");
            final SmartCabinet cabinet = binder.getSmartCabinet();
            final Account account = SessionValidator.getAccount(request);
            final TableViewImpl tableView = (TableViewImpl) request.getAttribute("currentView");
            String charset = actionForm.getCharset();
            // An empty charset parameter falls back to the MS932 default. Any other name is handed
            // to OutputStreamWriter as given.
            if (charset.isEmpty()) {
                charset = CSV_CHARSET.name();
            }
            // Uses the binder key when it is non-empty, otherwise the numeric id. For example, key
            // "sales" gives main_sales.csv, and no key with id 42 gives main_42.csv.
            final String fileName = "main_"
                    + ((binder.getKey() != null && StringUtils.isNotEmpty(binder.getKey())) ? binder.getKey() : binder.getId()) + ".csv";
            APICSVOutputButton customCSVOutputButton = null;
            // カスタムボタンで出力するか？
            if (StringUtils.isNotEmpty(customCSVButtonId)) {
                // Only buttons of DIRECT type defined for this view are matched.
                customCSVOutputButton =
                        CSVButtonUtils
                        .findCustomButton(binder, tableView.getId(),
                                customCSVButtonId,
                                CSVButtonDisplayType.DIRECT);

                // カスタムボタンがなかった場合はエラー
                if (customCSVOutputButton == null) {
                    log.error("カスタムボタンID(" + customCSVButtonId + ")が存在しません。");
                    // With an unknown button id, the NG result is recorded and the error page is
                    // shown with the id as a message argument. Nothing is written to the response.
                    final ActionErrorException e = new ActionErrorException(
                            "csv.output.addon.notFoundButtonId.error",
                            "BRD_DocumentList", customCSVButtonId);

                    // 監査ログ
                    AuditUtil.setAuditValueToRequest(
                            request,
                            AuditConfig.AuditField.result,
                            AuditBean.OperationResult.NG, "BRD");

                    return doError(mapping, request, e);
                }
            }

            // Declared outside the try so the outer catch and finally can flush whatever writer
            // was opened on either path.
            Writer writer = null;
            try {
            if (customCSVOutputButton != null) {
                // The .csv file holds the raw dump and the .dat file is where the button writes
                // its converted output. Both names start with the transaction id, and both are
                // deleted in the finally block below.
                File tmpFile = File.createTempFile(transactionId, ".csv");   // CSVデータ
                File forConvertFile = File.createTempFile(transactionId, ".dat");
                try {
                    final FileOutputStream fos = new FileOutputStream(tmpFile);
                    try {
                        // If the charset is not supported, the file stream is closed before
                        // rethrowing, because no writer exists yet to own it.
                        writer = new OutputStreamWriter(fos, charset);
                    } catch (UnsupportedEncodingException e) {
                        fos.close();
                        throw e;
                    }
                    // Errors while dumping are logged and not rethrown, so a partly written file
                    // is still handed to the custom button.
                    try {
                        // CSVデータ出力
                        child = DAProf.startProfChild(prof, "dumpDataToCsv");
                        dumpDataToCsv(exportRecordIds, binder, cabinet, account, tableView, writer);
                        DAProf.finishProf(child);
                    } catch (Exception e) {
                            log.error("dumpDataToCsv has error.", e);
                            if (writer != null) {
                                writer.flush();
                            }
                       } finally {
                           // The writer is flushed and the underlying file stream is closed, so
                           // the raw CSV is complete on disk before the button reads it.
                           if (writer != null) {
                               writer.flush();
                           }
                           if (fos != null) {
                               fos.flush();
                               fos.close();
                           }
                    }

                        // カスタムボタンに渡す出力データ
                        final APICSVOutputData csvOutputData = new ServerCSVOutputData(
                                APICSVOutputData.ContentType.CSV.toString(), tmpFile, charset);
                        // The response later uses the file name, converted file and content type
                        // read back from csvOutputData, so the button can replace any of them.
                        csvOutputData.setFileName(fileName);
                        csvOutputData.setConvertedDataFile(forConvertFile);

                        ReturnType returnType = null;

                        child = DAProf.startProfChild(prof,
                                "csvExtensionPoints.convertExportDataFile");
                        log.info("CSV出力のカスタムボタン処理を実行します。（button id:"
                                + customCSVOutputButton.getId() + ")");
                        // The button receives the binder id and key, the view id, and the data
                        // object naming both files.
                        returnType =
                                customCSVOutputButton.convertExportDataFile(
                                        binder.getId(), binder.getKey(),
                                        tableView.getId(),
                                        csvOutputData);
                        DAProf.finishProf(child);

                        // ExtensionPointで明示的に"OK"が返った場合のみファイルを送信する
                        if (returnType != null
                                && returnType == ReturnType.OK) {
                            // Only an explicit OK continues to sending. A null or any other return
                            // value takes the error branch.
                            log.info("CSV出力のExtensionPointで出力したCSVファイルを変換しました。変換したファイルをクライアントに渡す。");

                            // Even with OK, the converted file must exist, otherwise an error is
                            // shown instead of an empty download.
                            if (csvOutputData.getConvertedDataFile() != null
                                    && csvOutputData.getConvertedDataFile()
                                            .exists()) {

                                child = DAProf.startProfChild(prof, "sendDataToClient");
                                // sendDataToClient streams the file and then deletes it itself.
                                sendDataToClient(
                                        csvOutputData.getFileName(),
                                        csvOutputData.getConvertedDataFile(),
                                        csvOutputData.getContentType().toString(),
                                        request, response);

                                // 監査ログ
                                AuditUtil.setAuditValueToRequest(
                                        request,
                                        AuditConfig.AuditField.result,
                                        AuditBean.OperationResult.OK, "BRD");
                                DAProf.finishProf(child);
                            } else {
                                // An OK return without an output file is recorded as NG and
                                // reported with its own message key.
                                log.error("CSV出力のExtensionPointで変換したファイルが存在しません。(button id:"
                                        + customCSVOutputButton.getId()
                                        + ")");
                                final ActionErrorException e = new ActionErrorException(
                                        "csv.output.addon.fileNotFound.error",
                                        "BRD_DocumentList");

                                // 監査ログ
                                AuditUtil.setAuditValueToRequest(
                                        request,
                                        AuditConfig.AuditField.result,
                                        AuditBean.OperationResult.NG, "BRD");

                                return doError(mapping, request, e);
                            }

                        } else {
                            // エラー時
                            log.info("CSV出力のカスタム処理でエラーが発生しました。"
                                    + csvOutputData.getErrorMessage());

                            // The converted file is removed before the error page is shown, so no
                            // partial output is left behind.
                            try {
                                // 変換ファイルを削除
                                if (csvOutputData.getConvertedDataFile() != null
                                        && csvOutputData
                                                .getConvertedDataFile()
                                                .exists()) {
                                    csvOutputData.getConvertedDataFile().delete();
                                }
                            } catch (Exception e) {
                                log.error("Can't not delete converted file:"
                                        + csvOutputData.getConvertedDataFile()
                                                .getAbsolutePath(), e);
                            }

                            // CSV出力のカスタムボタンでエラーが発生したので、エラーメッセージを返す。
                            ActionErrorException e = null;
                            // A button that reported no message gets the generic system-error key.
                            // Otherwise its own message is passed as the argument of the addon
                            // error key.
                            if (StringUtils.isEmpty(csvOutputData
                                    .getErrorMessage())) {
                                e = new ActionErrorException(
                                        "csv.output.addon.error.system",
                                        "BRD_DocumentList");
                            } else {
                                e = new ActionErrorException(
                                        "csv.output.addon.error",
                                        "BRD_DocumentList", csvOutputData
                                        .getErrorMessage());
                            }

                            // 監査ログ
                            AuditUtil.setAuditValueToRequest(
                                    request,
                                    AuditConfig.AuditField.result,
                                    AuditBean.OperationResult.NG, "BRD");

                            return doError(mapping, request,
                                    e);
                        }

                } finally {

                    // 一時ファイルを削除
                    try {
                        // Runs on every outcome of the custom path. The exists checks make this
                        // harmless when sendDataToClient has already removed the converted file.
                        if (tmpFile != null && tmpFile.exists()) {
                            tmpFile.delete();
                        }
                    } catch (Exception e) {
                        log.error("Can't not delete temporary file:"
                                + tmpFile.getAbsolutePath(), e);
                    }

                    // 変換結果ファイルを削除
                    try {
                        if (forConvertFile != null && forConvertFile.exists()) {
                            forConvertFile.delete();
                        }
                    } catch (Exception e) {
                        log.error("Can't not delete convert temporary file:"
                                + forConvertFile.getAbsolutePath(), e);
                    }
                }
            } else {
                // Without a custom button, the CSV is written straight into the servlet response,
                // with no temporary file.
                try {
                    // Download headers and content type are set before the output stream is
                    // written to.
                    FileDownloadAction.setupFileDownloadResponseHeader(
                            request, response, fileName);
                    response.setContentType("text/csv");

                    // CSVデータ出力
                    child = DAProf.startProfChild(prof, "dumpDataToCsv");
                    // The writer wraps the response stream in the chosen charset. It is flushed by
                    // the outer finally but never closed here.
                    writer = new OutputStreamWriter(response.getOutputStream(), charset);
                    dumpDataToCsv(exportRecordIds, binder, cabinet, account,
                            tableView, writer);
                    DAProf.finishProf(child);
                } finally {
                    // 監査ログ
                    AuditUtil.setAuditValueToRequest(
                            request,
                            AuditConfig.AuditField.result,
                            AuditBean.OperationResult.OK, "BRD");
                }
            }
            } catch (Exception e) {
                 // The inner finally above records OK even when dumping throws. This catch then
                 // records NG for the same field before rethrowing.
                 if (writer != null) {
                     writer.flush();
                 }
                 // 監査ログ
                 AuditUtil.setAuditValueToRequest(
                         request,
                         AuditConfig.AuditField.result,
                         AuditBean.OperationResult.NG, "BRD");
                 throw e;
             } finally {
                   // Flushes any remaining buffered characters and ends profiling on every path,
                   // including the error returns.
                   if (writer != null) {
                       writer.flush();
                   }
                   // プロファイリング終了
                   DAProf.finishProf(prof);
               }

            // Null means the response body has already been written, so there is no forward.
            return null;
    }

    /**
     * エラー
     *
     * @param mapping
     * @param request
     * @param e
     * @return
     */
    private ActionForward doError(ActionMapping mapping,
            HttpServletRequest request, ActionErrorException e) {
        // The error page reads the exception from this attribute. Callers return the resulting
        // "error" forward as their own result.
        request.setAttribute("ActionErrorException", e);
        return mapping.findForward("error");
    }

    /**
     * CSVデータ出力
     *
     * @param exportRecordIds
     * @param binder
     * @param cabinet
     * @param account
     * @param tableView
     * @param out
     * @throws Exception
     */
    private void dumpDataToCsv(List<Long> exportRecordIds, Binder binder,
            SmartCabinet cabinet, Account account, TableViewImpl tableView,
            Writer out) throws Exception {

        // The CSVWriter wraps the caller's writer. Neither is flushed or closed here; callers do
        // that.
        final CSVWriter csv = new CSVWriter(out);

       // Null ids, meaning nothing was stored in the session, produce empty output.
       if (exportRecordIds != null) {
            // The predicate limits output to table-view columns the account is allowed to see in
            // this binder.
            Predicate<TableViewColumn> visibility = BinderService.singleton
                    .getVisibleTableViewColumnsPredicate(binder, account, true,
                            true, null);

            // CSVデータ出力
           DataRecordSetDumper.csvDump(exportRecordIds, cabinet, tableView,
                   account, csv, visibility, null, null);
        }
    }

    /**
     * CSVをクライアントへ送信
     *
     * @param fileName
     * @param dataFile
     * @param contentType
     * @param request
     * @param response
     * @throws IOException
     */
    private void sendDataToClient(String fileName, File dataFile,
            String contentType, HttpServletRequest request,
            HttpServletResponse response) throws IOException {

        // Sets the download headers, copies the file to the response in 8 KB blocks, then deletes
        // the file.
        FileDownloadAction.setupFileDownloadResponseHeader(request,
                response, fileName);
        response.setContentType(contentType);
        OutputStream out = new BufferedOutputStream(response.getOutputStream());
        FileInputStream in = new FileInputStream(dataFile);

        // ブロック長は8KB
        byte[] buf = new byte[8 * 1024];
        // count starts at 0 so nothing is written before the first read. The loop ends when read
        // returns -1. A write failure, such as a client that disconnects, stops sending quietly
        // and is logged only at trace level.
        int count = 0;
        do {
            if (count > 0) {
                try {
                    // ダウンロード処理
                    out.write(buf, 0, count);
                    if (log.isTraceEnabled()) {
                        log.trace("count=" + String.valueOf(count) + "bytes sent.");
                    }
                } catch (IOException e) {
                    if (log.isTraceEnabled()) {
                        log.trace("FileDownloadAction", e);
                    }
                    break;
                }
            }

            // ダウンロード ファイル 読み込み
            count = in.read(buf, 0, buf.length);
        } while (count != -1);

        // The input is closed after the copy loop, whether it finished or stopped on a write
        // error.
        in.close();

        // A failed flush is ignored. The close that follows can still throw.
        try {
            out.flush();
        } catch (IOException e) {
            // IGNORE
        }

        out.close();

        // The sent file is deleted here, so the caller's own cleanup later finds it already gone.
        try {
            // 変換ファイルを削除
            if (dataFile != null && dataFile.exists()) {
                dataFile.delete();
            }
        } catch (Exception e) {
            log.error("Can't not delete converted file:"
                    + dataFile.getAbsolutePath(), e);
        }
    }

    /**
     * CSVデータ準備
     *
     * @param mapping
     * @param _actionForm
     * @param request
     * @param response
     * @param actionForm
     * @param transactionId
     * @throws Exception
     */
    private void prepareCSVData(ActionMapping mapping, ActionForm _actionForm,
            HttpServletRequest request, HttpServletResponse response,
            DocumentListForm actionForm, String transactionId)
            throws Exception {
        // Must be set before super.list, so isNeedAllRecords returns true and the page holds every
        // matching record rather than one screen's worth.
        request.setAttribute(CTX_CSV_DOWNLOAD, true);
        // 一覧表示を行うための既存処理を実行する
        super.list(mapping, _actionForm, request, response);

        // 検索結果の全文書IDを取得する
        List<Long> recordIds = new ArrayList<Long>();

        // getCollection is used, not the getSubCollection that list uses for the displayed page,
        // so ids for the whole result are collected.
        Collection<DataRecord> records =
            actionForm.getPage().getCollection();

        // An empty or null collection leaves an empty list, so the session always gets a list,
        // never null.
        if (CollectionUtils.isNotEmpty(records)) {
            for (DataRecord record : records) {
                recordIds.add(Long.valueOf(record.getRecordId()));
            }
        }

        Session session = SessionValidator.getSession(request);
        // For example, transaction t1 is stored under csvExport_t1. directDownloadCSV and the
        // export screen read it from there.
        session.setAttribute("csvExport_" + transactionId, recordIds);
    }


    private void customizeButtonsForDocumentListAction(HttpServletRequest request, HttpServletResponse response,
            long binderId, int viewId, List<String> recordIds, Account account, ButtonBar bar) {
        // The extension points are obtained for this request, response and account, then each one
        // is given the same bar in list order.
        List<ActionButtonCustomExtensionPoints> points = BRD.getInstance().getActionButtonCustomExtensionPoints(request, response, account);
        List<Long> recIds = new ArrayList<Long>();
        // Each page id string is parsed with Long.valueOf. A null list leaves recIds empty.
        if (recordIds != null) {
            for (String sId : recordIds) {
                recIds.add(Long.valueOf(sId));
            }
        }
        // Every extension receives the DOC_LIST key, binder, view and record ids, and may add to
        // or change the shared bar.
        for (ActionButtonCustomExtensionPoints extensionPoints : points) {
            extensionPoints.customizeButtonsForDocumentListAction(ButtonBar.InterfaceKey.DOC_LIST, binderId, viewId, recIds, bar);
        }
    }

    /**
     * Answers with a JSON array of the operation buttons shown for one record, or with a JSON
     * error object. Error codes are 0 for a missing binder or cabinet, 1 for a missing record, 2
     * for a missing view, and 99 for any other exception.
     */
    public ActionForward loadContextMenu(ActionMapping mapping, ActionForm _actionForm,
            HttpServletRequest request, HttpServletResponse response) throws Exception {

        Account account = SessionValidator.getRequestAccount();
        try {

            DocumentListForm actionForm = (DocumentListForm) _actionForm;
            String recordId = request.getParameter("recordId");
            int recId = 0;
            try {
                // A non-numeric recordId is logged and left at 0, and id 0 is then looked up like
                // any other id.
                recId = Integer.parseInt(recordId);
            } catch (NumberFormatException ex) {
                // 対象文書IDのパラメータ異常
                log.error("Invalid record id(" + recordId  + ") parameter.");
            }

            // バインダーの取得
            Binder binder = null;
            try {
                binder = getBinder(actionForm.getBinderId(), request);
            } catch (Exception e) {
                log.warn("対象のバインダ（バインダID：" + actionForm.getBinderId() + "）が存在しません。");

                return doErrorCode(response, account, 0);
            }
            SmartCabinet cabinet = binder.getSmartCabinet();
            if (cabinet == null) {
                log.warn("対象のキャビネット（バインダID：" + actionForm.getBinderId() + "）が存在しません。");

                return doErrorCode(response, account, 0);
            }

            // The record is fetched for this account. A null result is answered with error code 1.
            DataRecord dataRecord = cabinet.getDatabase()
                    .get(recId, account, null);
            if (dataRecord == null) {
                log.warn("対象の文書（バインダID:" + actionForm.getBinderId() +  ", 文書ID：" + recordId + "）が存在しません。");

                return doErrorCode(response, account, 1);
            }

            // ビューの取得
            TableView view = tableViewFactory.load(cabinet,
                    actionForm.getViewId());
            // The view comes from the view id in the form. If that view does not exist, error code
            // 2 is sent.
            if (view == null) {
                log.warn("バインダ（バインダID:" + actionForm.getBinderId()
                        + "）にビュー定義（ビュー定義ID：" + actionForm.getViewId() + "）が存在しません。");

                return doErrorCode(response, account, 2);
            }

            // 操作ボタン
            List<TableViewColumn> columnList = view.getColumnList();
            TableViewColumn operationColumn = null;
            // Picks the first column whose key is "operation". If the view has none,
            // operationColumn stays null and is still passed to the property lookup.
            for (TableViewColumn column : columnList) {
                if ("operation".equals(column.getKey())) {
                    operationColumn = column;
                    break;
                }
            }

            // 表示できる操作ボタンをすべて取得する（アカウントに対する権限部分を考慮）
            List<OperationButton> buttonList = OperationButtonUtil.getOperationButtons(binder, dataRecord, actionForm.isPopup(), actionForm.isPortlet(), account);

            List<OperationButton> showButtonList = new ArrayList<OperationButton>();

            // デフォルトを設定を取得する
            final Configuration defaultXML = Application.getHibikiApplication().getSystemDefault();

            // カラム設定を取得するためのヘルパー
            ColumnPropertiesTool tool = null;

            // The last argument is the negation of the per-column-settings flag. With its default
            // of true, false is passed.
            tool = new ColumnPropertiesTool (
                    view,
                    binder,
                    SessionValidator.getAccount(request),
                    defaultXML,
                    ! defaultXML.getBoolean("brd.editview.per-column-settings", true));

            // The candidate list is filtered by the view's column settings. Portlet requests also
            // carry the frame flag on each button.
            for (OperationButton button : buttonList) {
                if (actionForm.isPortlet()) {
                    button.setFrame(actionForm.isFrame()); // ポータルの場合はアクションボタンにframe情報を持たせる.
                }

                String key = button.getId() + "_visible";

                // For example, a button with id edit is read from property edit_visible. A missing
                // property defaults to "off", so the button is hidden unless set to "on".
                String strBtnOn = tool.getPropertyValueForColumn(operationColumn, key, "off");

                if ("on".equals(strBtnOn)) {
                    showButtonList.add(button);
                }
            }
            // ビュー設定で操作ボタンが全て非表示の場合もデフォルトの操作ボタンは表示する
            if (showButtonList.isEmpty()) {
                // When view settings hide every button, the default operation button is added, so
                // the menu is never empty.
                showButtonList.add(OperationButtonUtil
                        .getDefaultOperationButton(binder, dataRecord, account));
            }
            // 操作ボタン表示内容
            response.setContentType("application/json");

            // Written as UTF-8 JSON. The writer is flushed but not closed.
            Writer writer = new OutputStreamWriter(response.getOutputStream(),
                    "UTF8");

            // The JSON is built from the buttons that passed the visibility filter, together with
            // the record id.
            writer.write(OperationButtonUtil.generateJSONArray(
                    showButtonList, dataRecord.getRecordId()).toString());
            writer.flush();

        } catch (Exception e) {
            log.error("Has exception error.", e);

            // Any unexpected failure in the steps above is answered with code 99, not with an
            // error page.
            return doErrorCode(response, account, 99);
        }

        return null;
    }

    /**
     * エラーコードを送信
     *
     * @param response
     * @param account
     * @param errorCode
     * @return
     * @throws UnsupportedEncodingException
     * @throws IOException
     */
    private ActionForward doErrorCode(HttpServletResponse response, Account account, int errorCode)
            throws UnsupportedEncodingException, IOException {
        // The message text follows the account's locale. For example, code 2 looks up
        // contextMenu.error.2 in the BRD_DocumentList bundle.
        HibikiMessageTool tool = new HibikiMessageTool(account.getLocale());

        response.setContentType("application/json");

        Writer writer = new OutputStreamWriter(
                response.getOutputStream(), "UTF8");

        // The body has the form {"result":"failed","error_code":n,"message":text}. The client
        // tells failures apart by error_code.
        JSONObject json = new JSONObject();
        json.put("result", "failed");
        json.put("error_code", errorCode);
        json.put("message", tool.get("contextMenu.error." + errorCode, "BRD_DocumentList"));
        writer.write(json.toString());
        writer.flush();

        // Null because the JSON error body has already been written.
        return null;
    }

    /**
     * 文書リスト表示（パネル部分のみ）
     *
     * @param mapping
     * @param _actionForm
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public ActionForward listDiv(ActionMapping mapping, ActionForm _actionForm,
                              HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        // Set before list runs, so everything list calls, and the templates, can see that only the
        // panel is being drawn.
        request.setAttribute("listDivFlag", true);

        ActionForward forward = list(mapping, _actionForm, request, response);

        // A null from list means the response was already produced, for example by the CSV
        // contexts, so no forward is used.
        if (forward == null) {
            return null;
        }

        // Otherwise the forward chosen by list is replaced by the listDiv forward.
        return mapping.findForward("listDiv");
    }

    /**
     * リスト 印刷プレビュー
     *
     * @param mapping
     * @param _actionForm
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public ActionForward printPreview(ActionMapping mapping, ActionForm _actionForm,
                              HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        // The print flag is set before the permission check and before list, so the listing runs
        // in print mode.
        DocumentListForm actionForm = (DocumentListForm) _actionForm;
        actionForm.setPrintPage(true);
        Binder binder = getBinder(actionForm.getBinderId(), request);
        SmartCabinet cabinet = binder.getSmartCabinet();
        // A binder without a cabinet cannot be previewed and is reported with the
        // noCabinetnoBinder key.
        if (cabinet == null) {
            throw new ActionErrorException("Document.message.noCabinetnoBinder", "BRD");
        }

        // 印刷可能かどうかチェック
        int viewId = actionForm.getViewId();
        // The view is loaded through the cabinet manager's factory so ViewDisplayTool can decide
        // whether printing is allowed. When it is not, the print-preview error page is shown and
        // list never runs.
        TableViewFactory tvf = cabinet.getManager().getTableViewFactory();
        TableViewImpl view = (TableViewImpl) tvf.load(cabinet, viewId);
        ViewDisplayTool vdt = new ViewDisplayTool(binder, view);
        if (!vdt.canDoPrint()) {
            ActionErrorException e = new ActionErrorException("Error.message.accessDenied", "BRD");
            return printPreviewError(mapping, _actionForm, request, response, e);
        }

        // The normal listing does the rest and produces the preview page's forward.
        ActionForward forward = list(mapping, _actionForm, request, response);

        return forward;
    }


    /**
     * ロックされているかどうか
     *
     * @param account
     * @param binder
     * @return
     */
    private boolean isLock(Account account, Binder binder) {
        // A missing binder is reported with the same error key used when the cabinet is missing.
        if (binder == null) {
            throw new ActionErrorException("Document.message.noCabinetnoBinder", "BRD");
        }

        BinderService service = BinderService.singleton;

        // Any lock held by a different account makes the binder count as locked. Locks held only
        // by the viewer, or no locks at all, give false. For example, locks by accounts 5 and 7
        // seen by account 5 give true because of 7.
        List<PickupBinder> pickup = service.getBinderLock(binder.getId());
        for (PickupBinder lock : pickup) {
            if (lock.getAccountId() != account.getId()) {
                return true;
            }
        }

        return false;
    }


    /**
     * Redirects to form design when the viewer may edit form settings and the binder has no form,
     * or no cabinet to hold one. In every other case the superclass handling runs.
     */
    @Override
    protected ActionForward noViewError(ActionMapping mapping,
            ActionForm _actionForm, HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        Account viewer = SessionValidator.getRequestAccount();

        DocumentListForm actionForm = (DocumentListForm) _actionForm;
        Binder binder = getBinder(actionForm.getBinderId(), request);

        if (binder != null) {
            BinderAuthorityChecker bac = binder.getAuthorityChecker(viewer);

            // フォーム設定の権限があり、フォームがまだない場合はフォームデザインの画面へ
            if (bac.isSettingFormEditable()) {
                SmartCabinet cabinet = binder.getSmartCabinet();
                // A missing cabinet is treated the same as a missing form.
                SmartForm form = cabinet != null ? cabinet.getForm() : null;
                if (form == null) {
                    ResponseWrapper.sendAbsoluteRedirect(response, "BRDFormDesign.do?binderId="
                            + binder.getId());

                    // Null because the redirect has already been sent.
                    return null;
                }
            }
        }

        return super.noViewError(mapping, _actionForm, request, response);
    }

    /**
     * Returns true for CSV export and for views that show the record count. A missing csvDownload
     * attribute counts as false.
     */
    @Override
    protected boolean isNeedAllRecords(Binder binder, TableView view, HttpServletRequest request,
            AbstractDocumentListForm actionForm) {

        // CSV出力の場合は全件を対象とする
        Boolean isCSV = (Boolean) request.getAttribute(CTX_CSV_DOWNLOAD);
        if (isCSV != null && isCSV) {
            return true;
        }

        // 件数を表示するビューの場合も全件を取得する
        if (view.isDisplayNumberOfRecords()) {
            return true;
        }

        return false;
    }

    /**
     * リスト 印刷プレビュー　エラー
     *
     * @param mapping
     * @param _actionForm
     * @param request
     * @param response
     * @param exception
     * @return
     * @throws Exception
     */
    protected ActionForward printPreviewError(ActionMapping mapping, ActionForm _actionForm,
            HttpServletRequest request, HttpServletResponse response,
            Exception exception) throws Exception {
        // Only an ActionErrorException becomes a Struts message under property "error". Any other
        // exception just forwards to the error page.
        if (exception != null && exception instanceof ActionErrorException) {
            ActionErrorException ex = (ActionErrorException)exception;
            ActionErrors err =
                new ActionErrors();
            ex.addToActionErrorsForProperty(err, "error");

            request.setAttribute("ActionErrorException", exception);

            saveMessages(request, err);
        }
        // The printPreviewError forward is returned whether or not a message was saved.
        return mapping.findForward("printPreviewError");
    }

    /**
     * 読取状況取得処理
     *
     * @param mapping
     * @param _actionForm
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public ActionForward fetchReadingStatus(ActionMapping mapping,
                                            ActionForm _actionForm,
                                            HttpServletRequest request,
                                            HttpServletResponse response)
        throws Exception {

        // Answers every request with JSON: a "success" result with the status pairs, or a "failed"
        // result with a message. It never throws to the caller.
        Account account = SessionValidator.getRequestAccount();
        
        try {
            String binderIdStr = request.getParameter("binderId");
            String[] recordIdStrs = request.getParameterValues("recordIds");
            
            // バインダの取得
            Binder binder = null;
            try {
                // A missing or non-numeric binderId makes Long.valueOf throw, and the client then
                // gets a failed response naming that id.
                binder = getBinder(Long.valueOf(binderIdStr), request);
            } catch (Exception e) {
                String msg = "対象のバインダ（バインダID：" + binderIdStr + "）が存在しません。";
                log.warn(msg);
                sendReadingStatusJSON(response, "failed", msg, null);
                return null;
            }
            
            // 文書IDリストを取得（数値として変換できないものは0として扱う）
            List<Long> recordIds = 
                Lists.transform(Arrays.asList(recordIdStrs), new Function<String, Long>() {
                    @Override
                    public Long apply(String input) {
                        // Lists.transform returns a view, so this function runs each time an
                        // element is read. Non-numeric ids become 0; for example, ["12","x"] reads
                        // as [12, 0]. When no recordIds parameter is sent, Arrays.asList receives
                        // null and throws, and the outer catch turns that into a failed response.
                        return StringUtil.isLongString(input) ? Long.valueOf(input) : 0L;
                    }
            });
            
            // 現在の対象アカウントによる読取状況を取得
            Map<Long, String> statusMap = DocumentReadDAO.getReadingStatus(
                binder, recordIds, account);
            // The status map is read for the account on this request and returned as a success.
            sendReadingStatusJSON(response, "success", null, statusMap);
        } catch (Exception e) {
            // The exception's own message is sent to the client as the failure message.
            log.error("Failed loadReadingStatus", e);
            sendReadingStatusJSON(response, "failed", e.getMessage(), null);
        }
            
        return null;
    }

    private void sendReadingStatusJSON(HttpServletResponse response,
                                       String result,
                                       String message,
                                       Map<Long, String> statusMap)
        throws UnsupportedEncodingException, IOException {
        // The result is always set. The message and the readingStatus array are added only when
        // non-null.
        JSONObject data = new JSONObject();
        data.put("result", result);
        if (message != null) {
            data.put("message", message);
        }
        if (statusMap != null) {
            // The map becomes an array of [recordId, status] pairs in the map's iteration order.
            // For example, {12 → "A"} becomes [[12,"A"]].
            JSONArray arr = new JSONArray();
            for (Map.Entry<Long, String> entry : statusMap.entrySet()) {
                JSONArray pair = new JSONArray();
                pair.put(entry.getKey());
                pair.put(entry.getValue());
                arr.put(pair);
            }
            
            data.put("readingStatus", arr);
        }
        
        // Written as UTF-8 JSON. The writer is flushed but not closed.
        response.setContentType("application/json");
        Writer writer = new OutputStreamWriter(response.getOutputStream(), "UTF8");
        writer.write(data.toString());
        writer.flush();
    }

    /**
     * Filters are built from the stored record when refRecordId is present and displayView is not
     * "edit". Otherwise they are built from JSON the client sent. An empty refRecordId still
     * counts as present here.
     */
    public HttpServletRequest setParamToRequestAboutLinkage(HttpServletRequest request) throws Exception{
        // 参照元文書IDがあり編集画面でない場合はデータベースからリンク対象のデータレコードの情報を取得
        if(request.getParameter("refRecordId") != null && !"edit".equals(request.getParameter("displayView"))){
            return setParamToRequestByRecordData(request);
        }
        return setParamToRequestByClientData(request);
    }

    /**
     * Loads the referenced binder, linkage definition and record, builds filter parameters from
     * the record's item values, and returns a request wrapper that carries them.
     */
    public HttpServletRequest setParamToRequestByRecordData(HttpServletRequest request) throws Exception {

        Account viewer = SessionValidator.getRequestAccount();

        // バインダーの取得
        Binder refBinder = null;
        long refBinderId = 0;
        try {
            String binderStr = request.getParameter("refBinderId");
            try {
                // A non-numeric binder id is logged and leaves refBinder null. A failure in
                // findById is caught and logged by the outer catch. Either way, the check below
                // then throws noCabinetnoBinder.
                refBinderId = Integer.valueOf(binderStr);
                refBinder = binderService.findById(refBinderId);
            } catch (NumberFormatException ex) {
                // 対象バインダIDのパラメータ異常
                log.error("Invalid binder id(" + binderStr + ") parameter.");
            }
        } catch (Exception e) {
            log.warn("対象のバインダ（バインダID：" + request.getParameter("refBinderId") + "）が存在しません。");
        }
        if (refBinder == null) {
            throw new ActionErrorException("Document.message.noCabinetnoBinder", "BRD");
        }
        SmartCabinet refCabinet = refBinder.getSmartCabinet();
        // A missing cabinet is only logged at this point.
        if (refCabinet == null) {
            log.warn("対象のキャビネット（バインダID：" + request.getParameter("refBinderId") + "）が存在しません。");
        }
        // 連携定義の取得
        int linkageId = 0;
        String linkageStr = request.getParameter("linkageId");
        try {
            // A non-numeric linkage id is logged and stays 0, and 0 is passed to the definition
            // lookup.
            linkageId = Integer.valueOf(linkageStr);
        } catch (NumberFormatException ex) {
            // 連携定義IDのパラメータ異常
            log.error("Invalid linkage id(" + linkageStr + ") parameter.");
        }

        LinkageDefinition linkage = LinkageDefinitionDAO.loadDataLinkage(refCabinet, linkageId);

        // 文書IDの取得
        int refRecordId = 0;
        String refRecordStr = request.getParameter("refRecordId");
        try {
            // A non-numeric refRecordId is logged and stays 0, and 0 is passed to the record
            // lookup.
            refRecordId = Integer.parseInt(refRecordStr);
        } catch (NumberFormatException ex) {
            // 対象文書IDのパラメータ異常
            log.error("Invalid record id(" + refRecordStr  + ") parameter.");
        }

        // The record is loaded for the viewer. A null record yields an empty parameter object, so
        // the request is wrapped with no added filters.
        DataRecord refRecord = refCabinet.getDatabase()
                .get(refRecordId, viewer, null);

        JSONObject params = buildParamsByRecordData(request, linkage, refCabinet, refRecord);

        Iterator keys = params.keys();
        // Each key in the object becomes a request parameter, with the elements of its JSON array
        // as the parameter's values.
        HttpRequestWithModifiableParameters mySearchRequest = new HttpRequestWithModifiableParameters(request);
        while (keys.hasNext()) {
            String key = (String) keys.next();
            JSONArray values = (JSONArray) params.get(key);
            mySearchRequest.setParameter(key, values.toArray());
        }
        return mySearchRequest;
    }

    /**
     * Turns each linkage entry into search parameters according to its item type. Keys are built
     * from targetItemId. An entry whose source item does not exist in the form, or fails the
     * permission check for displayView, is skipped with continue. Types the code does not handle
     * add nothing.
     */
    private JSONObject buildParamsByRecordData(HttpServletRequest request,LinkageDefinition linkage,SmartCabinet cabinet,DataRecord record) {
        if (record == null) {
            return new JSONObject();
        }
        JSONArray linkageJsons = linkage.toJSON();
        JSONObject linkageJson = new JSONObject();
        JSONObject searchParams = new JSONObject();
        String displayView = request.getParameter("displayView") != null ? request.getParameter("displayView") : null;
        for (int i = 0; i < linkageJsons.length(); i++) {
            linkageJson = (JSONObject) linkageJsons.get(i);
            // アイテムの種類を取得
            String type = null;
            // 連携先のアイテムIDを取得
            int targetItemId = 0;
            // A non-numeric targetItemId is logged and left at 0. type may then be null and match
            // no branch.
            try {
                type = (String) linkageJson.get("type");
                targetItemId = linkageJson.getInt("targetItemId");
            } catch (NumberFormatException ex) {
                log.error("Invalid JSONObject(targetItemId or type).");
            }
            // Account items map to filter_<target>. For example, target 8 gives filter_8 with the
            // record value split on commas.
            if ("AccountList".equalsIgnoreCase(type)
                    || "AccountChoice".equalsIgnoreCase(type)) {
                int selectedItemId = 0;
                try {
                    selectedItemId = linkageJson.getInt("selectedItemId");
                } catch (NumberFormatException ex) {
                    log.error("Invalid JSONObject(selectedItemId).");
                }
                // アイテムの存在と権限を確認
                if(!isItemExist(cabinet, selectedItemId))
                    continue;
                // The permission check gets the displayView parameter, which may be null when the
                // request did not send one.
                if (!LinkageValuesSetter.checkPermissions(cabinet, (DataRecordImpl) record, selectedItemId, displayView))
                    continue;
                // アイテムの値を取得
                FormItemData itemData = record.getData(selectedItemId);
                // The whole item value, split on commas, becomes the parameter values.
                String parameterValuesKey = "filter_" + targetItemId;
                setParamByItemData(searchParams, itemData, parameterValuesKey);
            } else if ("Category".equalsIgnoreCase(type)) {            	
            	int selectedItemId = 0; 
                try {
                	selectedItemId = linkageJson.getInt("selectedItemId");
                } catch (NumberFormatException ex) {
                    log.error("Invalid JSONObject(selectedItemId).");
                }

                // アイテムの存在と権限を確認
                if(!isItemExist(cabinet, selectedItemId))
                    continue;
                if (!LinkageValuesSetter.checkPermissions(cabinet, (DataRecordImpl) record, selectedItemId, displayView))
                    continue;

                // アイテムの値を取得
            	FormItemData itemData = record.getData(selectedItemId);
            	String parameterValuesKey = "filter_" + targetItemId;
            	
            	// When no category is selected, "0" is sent as the filter value.
            	Category category = ((CategoryData)itemData).getSelectedCategory();
            	String categoryId = String.valueOf(category == null ? 0l : category.getId());
            	setParamByStringValue(searchParams, categoryId, parameterValuesKey);           	            	
            } else if ("CheckBox".equalsIgnoreCase(type)
                    || "Radio".equalsIgnoreCase(type)
                    || "Select".equalsIgnoreCase(type)) {
                int selectedItemId = 0;
                try {
                    selectedItemId = linkageJson.getInt("selectedItemId");
                } catch (NumberFormatException ex) {
                    log.error("Invalid JSONObject(selectedItemId).");
                }
                // アイテムの存在と権限を確認
                if(!isItemExist(cabinet, selectedItemId))
                    continue;
                if (!LinkageValuesSetter.checkPermissions(cabinet, (DataRecordImpl) record, selectedItemId, displayView))
                    continue;
                // アイテムの値を取得
                FormItemData itemData = record.getData(selectedItemId);

                String idStrings = "";
                // ChoiceData keys are joined with commas and the trailing comma is removed; for
                // example, keys 3 and 5 give "3,5". Other data leaves "", which splits into one
                // empty value.
                if (itemData instanceof ChoiceData) {
                    for (Long set : ((ChoiceData) itemData).keySet()) {
                        idStrings += set + ",";
                    }
                    if (idStrings.endsWith(",")) idStrings = idStrings.substring(0, idStrings.length() - 1);
                }
                // Choice items map to <target>_option. CheckBox also maps <target>_method, which
                // becomes an empty array when the entry has no method.
                String parameterValuesKey_value = targetItemId + "_option";
                setParamByStringValue(searchParams, idStrings, parameterValuesKey_value);
                if ("CheckBox".equalsIgnoreCase(type)) {
                    String parameterValuesKey_method = targetItemId + "_method";
                    String method = linkageJson.has("method") ?
                            (String) linkageJson.get("method") : null;
                    setParamByStringValue(searchParams, method, parameterValuesKey_method);
                }
            } else if ("Text".equalsIgnoreCase(type)
                    || "SelectInput".equalsIgnoreCase(type)
                    || "Counter".equalsIgnoreCase(type)
                    || "Link".equalsIgnoreCase(type)) {
                // Text-like items search by keyword under <target>_keyword, for example 8_keyword.
                int selectedItemId = 0;
                try {
                    selectedItemId = linkageJson.getInt("selectedItemId");
                } catch (NumberFormatException ex) {
                    log.error("Invalid JSONObject(selectedItemId).");
                }
                // アイテムの存在と権限を確認
                if(!isItemExist(cabinet, selectedItemId))
                    continue;
                if (!LinkageValuesSetter.checkPermissions(cabinet, (DataRecordImpl) record, selectedItemId, displayView))
                    continue;
                // アイテムの値を取得
                FormItemData itemData = record.getData(selectedItemId);
                // The record value is split on commas, so a value containing commas becomes
                // several keywords.
                String parameterValuesKey = targetItemId + "_keyword";
                setParamByItemData(searchParams, itemData, parameterValuesKey);
                if ("Text".equalsIgnoreCase(type)
                        || "SelectInput".equalsIgnoreCase(type)) {
                    // Text and SelectInput also pass the entry's match mode, but only when the
                    // entry has one.
                    String parameterValueKey_matchMode = targetItemId + "_matchMode";
                    String matchMode = linkageJson.has("matchMode") ? (String) linkageJson.get("matchMode") : null;
                    if (matchMode != null) {
                        setParamByStringValue(searchParams, matchMode, parameterValueKey_matchMode);
                    }
                }
            } else if ("Number".equalsIgnoreCase(type)) {
                // A Number entry can set either bound alone. A failed existence or permission
                // check on either source skips the whole entry, because both values are written
                // only after both checks.
                String parameterValuesKey_minValue = targetItemId + "_minValue";
                String parameterValuesKey_maxValue = targetItemId + "_maxValue";
                FormItemData minItemData = null;
                // 最小値の連携元が設定されている場合
                if(linkageJson.has("minSelectedItemId")) {
                    int minSelectedItemId = 0;
                    try {
                        minSelectedItemId = linkageJson.getInt("minSelectedItemId");
                    } catch (NumberFormatException ex) {
                        log.error("Invalid JSONObject(minSelectedItemId).");
                    }
                    // アイテムの存在と権限を確認
                    if(!isItemExist(cabinet, minSelectedItemId))
                        continue;
                    if (!LinkageValuesSetter.checkPermissions(cabinet, (DataRecordImpl) record, minSelectedItemId, displayView))
                        continue;
                    // アイテムの値を取得
                    minItemData = record.getData(minSelectedItemId);
                }
                FormItemData maxItemData = null;
                // 最大値の連携元が設定されている場合
                if(linkageJson.has("maxSelectedItemId")) {
                    int maxSelectedItemId = 0;
                    try {
                        maxSelectedItemId = linkageJson.getInt("maxSelectedItemId");
                    } catch (NumberFormatException ex) {
                        log.error("Invalid JSONObject(maxSelectedItemId).");
                    }
                    // アイテムの存在と権限を確認
                    if(!isItemExist(cabinet, maxSelectedItemId))
                        continue;
                    if (!LinkageValuesSetter.checkPermissions(cabinet, (DataRecordImpl) record, maxSelectedItemId, displayView))
                        continue;
                    // アイテムの値を取得
                    maxItemData = record.getData(maxSelectedItemId);
                }
                if (minItemData != null) {
                    setParamByItemData(searchParams, minItemData, parameterValuesKey_minValue);
                }
                if (maxItemData != null) {
                    setParamByItemData(searchParams, maxItemData, parameterValuesKey_maxValue);
                }
            } else if ("Date".equalsIgnoreCase(type)) {
                // Date bounds map to filter_<target>_from and _to. Unlike Number, the from value
                // is written before the to source is checked, so a failed to-check still leaves
                // the from value in place.
                String parameterValuesKey_from = "filter_" + targetItemId + "_from";
                String parameterValuesKey_to = "filter_" + targetItemId + "_to";
                int displayMode = 0;
                try {
                    displayMode = linkageJson.getInt("displayMode");
                } catch (NumberFormatException ex) {
                    log.error("Invalid JSONObject(displayMode).");
                }
                if(linkageJson.has("minSelectedItemId")) {
                    int fromSelectedItemId = 0;
                    try {
                        fromSelectedItemId = linkageJson.getInt("minSelectedItemId");
                    } catch (NumberFormatException ex) {
                        log.error("Invalid JSONObject(minSelectedItemId).");
                    }
                    // アイテムの存在と権限を確認
                    if(!isItemExist(cabinet, fromSelectedItemId))
                        continue;
                    if (!LinkageValuesSetter.checkPermissions(cabinet, (DataRecordImpl) record, fromSelectedItemId, displayView))
                        continue;
                    // アイテムの値を取得
                    FormItemData fromItemData = record.getData(fromSelectedItemId);
                    addToJSONForDate(searchParams, fromItemData, parameterValuesKey_from, displayMode);
                }
                if(linkageJson.has("maxSelectedItemId")) {
                    int toSelectedItemId = 0;
                    try {
                        toSelectedItemId = linkageJson.getInt("maxSelectedItemId");
                    } catch (NumberFormatException ex) {
                        log.error("Invalid JSONObject(maxSelectedItemId).");
                    }
                    // アイテムの存在と権限を確認
                    if(!isItemExist(cabinet, toSelectedItemId))
                        continue;
                    if (!LinkageValuesSetter.checkPermissions(cabinet, (DataRecordImpl) record, toSelectedItemId, displayView))
                        continue;
                    // アイテムの値を取得
                    FormItemData toItemData = record.getData(toSelectedItemId);
                    addToJSONForDate(searchParams, toItemData, parameterValuesKey_to, displayMode);
                }
            }
        }
        // Keys written by later entries replace earlier ones with the same name.
        return searchParams;
    }

    /**
     * True only when the cabinet form finds the item and it is not a NullItem.
     */
    private boolean isItemExist(SmartCabinet cabinet,int itemId) {
        FormItem item = cabinet.getForm().findItem(itemId);
        if(item instanceof NullItem || item == null)
            return false;
        else
            return true;
    }

    /**
     * Builds filters from the jsonMapping parameter and wraps the request with them, in the same
     * way as the record-data path.
     */
    public HttpServletRequest setParamToRequestByClientData(HttpServletRequest request) throws Exception {
        JSONObject params = buildParamsByClientData(request);
        Iterator keys = params.keys();
        HttpRequestWithModifiableParameters mySearchRequest = new HttpRequestWithModifiableParameters(request);
        while (keys.hasNext()) {
            String key = (String) keys.next();
            JSONArray values = (JSONArray) params.get(key);
            mySearchRequest.setParameter(key, values.toArray());
        }
        return mySearchRequest;
    }

    /**
     * The values come from the jsonMapping parameter. The referenced record is loaded only when
     * both refBinderId and refRecordId are non-blank, and it is used only to fill in missing
     * values whose source item is a Counter.
     */
    private JSONObject buildParamsByClientData(HttpServletRequest request) throws BinderException, SmartCabinetException {

        Binder refBinder = null;
        SmartCabinet refCabinet = null;
        int refRecordId = 0;
        DataRecord refRecord = null;

        if (StringUtils.trimToNull(request.getParameter("refBinderId")) != null
                && StringUtils.trimToNull(request.getParameter("refRecordId")) != null) {

            // バインダーの取得
            long refBinderId = 0;
            try {
                String binderStr = request.getParameter("refBinderId");
                try {
                    refBinderId = Integer.valueOf(binderStr);
                    refBinder = binderService.findById(refBinderId);
                } catch (NumberFormatException ex) {
                    // 対象バインダIDのパラメータ異常
                    log.error("Invalid binder id(" + binderStr + ") parameter.");
                }
            } catch (Exception e) {
                log.warn("対象のバインダ（バインダID：" + request.getParameter("refBinderId") + "）が存在しません。");
            }
            // A missing binder leaves the cabinet null, which turns off every Counter fallback
            // below.
            refCabinet = refBinder != null ? refBinder.getSmartCabinet() : null;
            if (refCabinet == null) {
                log.warn("対象のキャビネット（バインダID：" + request.getParameter("refBinderId") + "）が存在しません。");
            }

            // 文書IDの取得

            String refRecordStr = request.getParameter("refRecordId");
            try {
                refRecordId = Integer.parseInt(refRecordStr);
            } catch (NumberFormatException ex) {
                // 対象文書IDのパラメータ異常
                log.error("Invalid record id(" + refRecordStr  + ") parameter.");
            }

            // A failed record load is logged and leaves refRecord null, which also turns off the
            // Counter fallbacks.
            if (refCabinet != null) {
                try {
                    refRecord = refCabinet.getDatabase()
                            .get(refRecordId, SessionValidator.getRequestAccount(), null);
                } catch (Exception e) {
                    log.error("failed to load record :" + request.getParameter("refRecordId"));
                }

            }
        }

        JSONArray array = new JSONArray();
        JSONObject linkageJson = new JSONObject();
        JSONObject searchParams = new JSONObject();

        // Without jsonMapping the array stays empty and no filters are added.
        String json = request.getParameter("jsonMapping");
        if (json != null) {
            array = JSONArray.fromString(json);
        }

        for (int i = 0; i < array.length(); i++) {
            linkageJson = (JSONObject) array.get(i);

            // アイテムの種類を取得
            String type = null;
            // 連携先のアイテムIDを取得
            int targetItemId = 0;
            try {
                type = (String) linkageJson.get("type");
                // Going through String.valueOf accepts the id as a JSON number or as a string;
                // both 8 and "8" give 8.
                targetItemId = Integer.parseInt(String.valueOf(linkageJson.get("targetItemId")));
            } catch (NumberFormatException ex) {
                log.error("Invalid JSONObject(targetItemId or type).");
            }
            String parameterValuesKey = null;

            // HTML entities in the value are decoded before use. The value is shared by every type
            // branch except Number, Category and Date.
            String value = linkageJson.has("value") ? (String) linkageJson.get("value") : null;

            // HTML entities in the value are decoded, for example "&amp;" becomes "&". null stays
            // null.
            value = StringEscapeUtils.unescapeHtml(value);

            // Keyword types use <target>_keyword, plus <target>_matchMode for Text and SelectInput
            // when one is given.
            if ("Text".equalsIgnoreCase(type)
                    || "Link".equalsIgnoreCase(type)
                    || "Counter".equalsIgnoreCase(type)
                    || "SelectInput".equalsIgnoreCase(type)) {
                parameterValuesKey = targetItemId + "_keyword";
                // Only when the JSON has no value: if the source item in the referenced form is a
                // Counter and the record was loaded, the record's value for it is used.
                if (value == null) {
                    String selectedItemId = linkageJson.has("selectedItemId") ? (String) linkageJson.get("selectedItemId")
                            : null;
                    if (refCabinet != null && selectedItemId != null) {
                        if ("Counter".equals(refCabinet.getForm().findItem(selectedItemId).getTypeDescriptor())
                                && refRecord != null) {
                            value = refRecord.getData(Integer.valueOf(selectedItemId)).toString();
                        }
                    }
                }

                if (value != null) {
                    setParamByStringValue(searchParams, value, parameterValuesKey);
                }

                if ("Text".equalsIgnoreCase(type)
                        || "SelectInput".equalsIgnoreCase(type)) {
                    String matchMode = linkageJson.has("matchMode") ? (String) linkageJson.get("matchMode") : null;
                    String parameterValueKey_matchMode = targetItemId + "_matchMode";
                    if (matchMode != null) {
                        setParamByStringValue(searchParams, matchMode, parameterValueKey_matchMode);
                    }
                }
            } else if ("Number".equalsIgnoreCase(type)) {
                String parameterValuesKey_minValue = targetItemId + "_minValue";
                String parameterValuesKey_maxValue = targetItemId + "_maxValue";
                // Number bounds come from minValue and maxValue. Each missing bound can fall back
                // to a Counter value from the referenced record.
                String minValue = linkageJson.has("minValue") ? (String) linkageJson.get("minValue") : null;
                String maxValue = linkageJson.has("maxValue") ? (String) linkageJson.get("maxValue") : null;

                if (minValue == null) {
                    String minSelectedItemId = linkageJson.has("minSelectedItemId") ? (String) linkageJson.get("minSelectedItemId")
                            : null;
                    if (refCabinet != null && minSelectedItemId != null) {
                        if ("Counter".equals(refCabinet.getForm().findItem(minSelectedItemId).getTypeDescriptor())
                                && refRecord != null) {
                            minValue = refRecord.getData(Integer.valueOf(minSelectedItemId)).toString();
                        }
                    }
                }

                if (maxValue == null) {
                    String maxSelectedItemId = linkageJson.has("maxSelectedItemId") ? (String) linkageJson.get("maxSelectedItemId")
                            : null;
                    if (refCabinet != null && maxSelectedItemId != null) {
                        if ("Counter".equals(refCabinet.getForm().findItem(maxSelectedItemId).getTypeDescriptor())
                                && refRecord != null) {
                            maxValue = refRecord.getData(Integer.valueOf(maxSelectedItemId)).toString();
                        }
                    }
                }

                if (minValue != null) {
                    setParamByStringValue(searchParams, minValue, parameterValuesKey_minValue);
                }
                if (maxValue != null) {
                    setParamByStringValue(searchParams, maxValue, parameterValuesKey_maxValue);
                }
            } else if ("Category".equalsIgnoreCase(type)) {
                // Category entries use the entry's id field, not its value.
                parameterValuesKey = "filter_" + targetItemId;
                //IDを取得
                String id = linkageJson.has("id") ? (String) linkageJson.get("id") : null;

                if (id != null) {
                    setParamByStringValue(searchParams, id, parameterValuesKey);
                }
            } else if ("AccountList".equalsIgnoreCase(type)
                    || "AccountChoice".equalsIgnoreCase(type)) {
                // Account items pass the decoded value as filter_<target>.
                parameterValuesKey = "filter_" + targetItemId;
                if (value != null) {
                    setParamByStringValue(searchParams, value, parameterValuesKey);
                }
            } else if ("CheckBox".equalsIgnoreCase(type)
                    || "Radio".equalsIgnoreCase(type)
                    || "Select".equalsIgnoreCase(type)) {
                // Choice items pass the value as <target>_option, and CheckBox also passes
                // <target>_method when one is given.
                parameterValuesKey = targetItemId + "_option";
                if (value != null) {
                    setParamByStringValue(searchParams, value, parameterValuesKey);
                }
                if ("CheckBox".equalsIgnoreCase(type)) {
                    String parameterValuesKey_selectMethod = targetItemId + "_method";
                    String method = linkageJson.has("method") ? (String) linkageJson.get("method") : null;
                    if (method != null) {
                        setParamByStringValue(searchParams, method, parameterValuesKey_selectMethod);
                    }
                }
            } else if ("Date".equalsIgnoreCase(type)) {
                // Non-blank date strings are passed unchanged, apart from splitting on commas, as
                // filter_<target>_from and _to.
                String parameterValuesKey_from = "filter_" + targetItemId + "_from";
                String parameterValuesKey_to = "filter_" + targetItemId + "_to";

                String startDate = linkageJson.has("startDate") ? (String) linkageJson.get("startDate") : null;
                String endDate = linkageJson.has("endDate") ? (String) linkageJson.get("endDate") : null;

                if (StringUtils.trimToNull(startDate) != null) {
                    setParamByStringValue(searchParams, startDate, parameterValuesKey_from);
                }
                if (StringUtils.trimToNull(endDate) != null) {
                    setParamByStringValue(searchParams, endDate, parameterValuesKey_to);
                }
            }

        }

        return searchParams;
    }

    /**
     * A blank item value gives an empty array. Otherwise the value is split on commas; "a,b"
     * becomes ["a","b"]. An existing key is overwritten.
     */
    private void setParamByItemData(JSONObject searchParams, FormItemData itemData, String parameterValuesKey) {
        JSONArray value = null;
        if (StringUtils.trimToNull(itemData.toString()) == null) {
            value = new JSONArray();
        } else {
            value = JSONArray.fromArray(itemData.toString().split(","));
        }
        searchParams.put(parameterValuesKey, value);
    }

    /**
     * Null gives an empty array. An empty string splits into [""], one empty value.
     */
    private void setParamByStringValue(JSONObject searchParams, String itemStringValue, String parameterValuesKey) {
        JSONArray value = null;
        if (itemStringValue == null) {
            value = new JSONArray();
        } else {
            value = JSONArray.fromArray(itemStringValue.split(","));
        }
        searchParams.put(parameterValuesKey, value);
    }

    /**
     * Turns a date item into a JSON array whose length depends on displayMode. Mode 1 gives
     * [year,month], mode 2 [year,month,day], mode 3 adds hour, minute and second, and mode 4 gives
     * [hour,minute]. An empty value gives an empty array.
     */
    private void addToJSONForDate(JSONObject searchParams, FormItemData itemData, String parameterValuesKey,int displayMode) {
        JSONArray value = null;
        if (StringUtils.isEmpty(itemData.toString())) {
            value = new JSONArray();
        } else {
            DateData dateData = (DateData)itemData;
            Calendar calendar = Calendar.getInstance();
            // The time zone is set before the time, so the fields read below are in the item's
            // display zone.
            calendar.setTimeZone(dateData.getDisplayTimeZone());
            calendar.setTime(dateData.getDateValue());
            int year = calendar.get(Calendar.YEAR);
            // Calendar months start at 0, so 1 is added; March is read as 2 and sent as 3.
            int month = calendar.get(Calendar.MONTH) + 1; //月を取得(※0始まり)
            int date = calendar.get(Calendar.DATE);//日を取得
            int hour = calendar.get(Calendar.HOUR_OF_DAY);//時を取得
            int minute = calendar.get(Calendar.MINUTE);//分を取得
            int second = calendar.get(Calendar.SECOND);//秒を取得
            String dateString = null;
            if (displayMode == 1) {
                dateString = "[" + year + "," + month + "]";
            } else if (displayMode == 2) {
                dateString = "[" + year + "," + month + "," + date + "]";
            } else if (displayMode == 3) {
                dateString = "[" + year + "," + month + "," + date + "," + hour + "," + minute + "," + second + "]";
            } else if (displayMode == 4) {
                dateString = "[" + hour + "," + minute + "]";
            }
            value = JSONArray.fromString(dateString);
        }
        searchParams.put(parameterValuesKey, value);
    }

    /**
     * Redirects to the form item editor for the binder. cell is always null, so the query ends
     * with cell=null; for example, binder 42 gives BRDEditFormItem.do?binderId=42&cell=null.
     */
    public ActionForward toList(ActionMapping mapping, ActionForm _actionForm,
                                 HttpServletRequest request, HttpServletResponse response) throws Exception {
        String cell = null;
        FormDesignForm actionForm = (FormDesignForm) _actionForm;
        ResponseWrapper.sendAbsoluteRedirect(response, "BRDEditFormItem.do?binderId=" + actionForm.getBinderId() + "&cell=" + cell );
        return null;
    }
}
