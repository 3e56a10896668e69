/*
 * Serves a folder's attribute-settings screen as a Struts dispatch action with four entry points.
 * view shows the current settings read-only, update prepares the editable form with a new
 * transaction id, doUpdate validates and saves the posted settings, and hierarchyReset rebuilds
 * default hierarchy settings. Each entry point loads the binder by the form's binder id and
 * rejects a missing binder or a viewer without settings-edit authority. Current values are copied
 * from the smart form's meta block into BinderAttributeForm, and item lists, filters and CSV flags
 * go onto the request for the page. Editing and saving happen only when checkBinderDefLock returns
 * true; doUpdate writes into a freshly loaded copy of the form and then sets up read tracking,
 * recycle-bin views and likes.
 */
package jp.co.fenritia.hibiki.smartdb.lookfeel;

import com.google.common.collect.Lists;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.smartdb.doclike.DocumentLikeUtils;
import jp.co.fenritia.hibiki.smartdb.docread.DocumentReadDefinition;
import jp.co.fenritia.hibiki.smartdb.docread.DocumentReadUtils;
import jp.co.fenritia.insuite.brd.action._BRDDispatchAction;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.CommonColumnOption;
import jp.co.fenritia.insuite.smartcab.DataFilter;
import jp.co.fenritia.insuite.smartcab.DataFilterFactory;
import jp.co.fenritia.insuite.smartcab.DataFilterRecord;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormBlockList;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.TableView;
import jp.co.fenritia.insuite.smartcab.TableViewColumn;
import jp.co.fenritia.insuite.smartcab.TableViewFactory;
import jp.co.fenritia.insuite.smartcab.action.SetToSessionHandler;
import jp.co.fenritia.insuite.smartcab.helper.CABHelper;
import jp.co.fenritia.insuite.smartcab.impl.MetaBlock;
import jp.co.fenritia.insuite.smartcab.impl.filter.CommonFilterRecordDelAccount;
import jp.co.fenritia.insuite.smartcab.impl.filter.DataFilterImpl;
import jp.co.fenritia.insuite.smartcab.impl.tview.TableViewImpl;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.utils.StringUtil;
import jp.co.fenritia.insuite.system.velocity.HibikiActionMessage;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

// @formatter:off
/******************************************************************************
 * 機能： フォルダ属性変更時のアクション
 *
 ******************************************************************************/
// @formatter:on
public class BinderAttributeAction extends _BRDDispatchAction {

    /** 閲覧可能グループのパラメータ名プレフィックス */
    private static final String BRD_TEMP_BINDER_ATTRIBUTE_PERMIT_ACCOUNT =
            "BRD_TEMP_BINDER_ATTRIBUTE_PERMIT_ACCOUNT";

    /** 閲覧可能グループのパラメータ名プレフィックス（プリンター）*/
    private static final String BRD_TEMP_BINDER_ATTRIBUTE_PRINT_PERMIT_ACCOUNT =
            "BRD_TEMP_BINDER_ATTRIBUTE_PRINT_PERMIT_ACCOUNT";

    /** 閲覧可能グループのパラメータ名プレフィックス（CSVエクスポート）*/
    private static final String BRD_TEMP_BINDER_ATTRIBUTE_CSVEXPORT_PERMIT_ACCOUNT =
            "BRD_TEMP_BINDER_ATTRIBUTE_CSVEXPORT_PERMIT_ACCOUNT";

    /** 閲覧可能グループのパラメータ名プレフィックス（閲覧状況確認）*/
    private static final String BRD_TEMP_BINDER_ATTRIBUTE_READDOC_PERMIT_ACCOUNT =
            "BRD_TEMP_BINDER_ATTRIBUTE_READDOC_PERMIT_ACCOUNT";

    /** 選択できるデータフィルターのリクエスト属性名 */
    public static final String REQ_AVAILABLE_FILTERS = "availableFilters";

    /** 選択されているデータフィルターIDのリクエスト属性名 */
    public static final String REQ_SELECTED_FILTERID_LIST = "filterIdList";

    /** 個人用復元ビュー */
    private static final String PERSONAL_RECYCLEBIN = "personalRecycleBin";

    /** 管理者用復元ビュー */
    private static final String MANAGED_RECYCLEBIN = "managedRecycleBin";

    /**
     * フォルダの属性設定画面を表示する
     */
    public ActionForward view(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // パラメータ取得
        Account viewer = SessionValidator.getAccount(request);
        // The Struts form bound to this mapping must be a BinderAttributeForm; any other form type
        // fails here with a ClassCastException before anything is read.
        BinderAttributeForm actionForm = (BinderAttributeForm) _actionForm;
        // -- フォルダ存在チェック
        Binder binder = BinderService.singleton.findById(actionForm.getBinderId());
        // A binder id that resolves to nothing ends the request with an ActionErrorException
        // carrying a message key from the BRD resources.
        if (binder == null) {
            throw new ActionErrorException("Document.message.noBinder", "BRD");
        }
        //-- フォーム存在チェック
        if (binder.getSmartCabinet().getForm() == null) {
            // A binder without a form is reported on the error page with a message in the request
            // locale instead of throwing, so view never reaches the matching throw in
            // setMetaBlockDetailsToForm.
            request.setAttribute("errorMessage", new HibikiMessageTool(SessionValidator.getRequestLocale())
                    .get("Document.message.noForm", "BRD"));
            // Returns before the authority check and before any settings are read.
            return mapping.findForward("error-page");
        }
        // フォルダ権限があるかどうか
        BinderAuthorityChecker bac = binder.getAuthorityChecker(viewer);
        // The authority check runs only after both existence checks, so a viewer without settings
        // rights still sees the missing-binder or missing-form messages first.
        if (!bac.isSettingViewEditable()) {
            throw new ActionErrorException("Error.message.accessDenied", "BRD");
        }
        // フォームに現在値を設定
        setMetaBlockDetailsToForm(actionForm, binder, request);
        // 属性設定画面のフィルター設定情報をリクエストに設定
        // 既存機能と階層関連機能で異なる
        setFilterInfoToRequest(request, binder, actionForm.getParentChildDefns());
        // フォルダ定義ロックがかかっているかどうか
        BinderService.singleton.checkBinderDefLock(request, binder, viewer);

        // The lock check's boolean result is not used here; view always forwards to the read-only
        // page whatever the lock state.
        return mapping.findForward("view");
    }

    /**
     * 属性設定画面をフォームに設定します。
     *
     * @param actionForm フォーム
     * @param binder {@link Binder}
     * @param request リクエスト
     * @throws Exception 共通例外
     */
    private void setMetaBlockDetailsToForm(BinderAttributeForm actionForm, Binder binder, HttpServletRequest request) throws Exception {
        // フォーム存在チェック
        SmartForm form = binder.getSmartCabinet().getForm();

        // Callers reach this only after their own binder checks; a null form here throws rather
        // than returning a page.
        if (form == null) {
            throw new ActionErrorException("Document.message.noForm", "BRD");
        }

        // メタブロック取得
        MetaBlock metaBlock = BinderService.singleton.requireMetablock(form);
        // 現在値を格納
        actionForm.setAllowPrintBinder(PrintPolicy.getInstance().isAllowPrintBinder(binder.getId()));
        // The printer is shown as enabled only when the print policy allows printing for this
        // binder and the meta block flag is on; with the policy off it reads false even if the
        // meta block says enabled.
        actionForm.setEnablePrinter(PrintPolicy.getInstance().isAllowPrintBinder(binder.getId()) && MetaBlockUtil.isEnablePrinter(metaBlock));
        actionForm.setEnableInfo(MetaBlockUtil.isEnableInfo(metaBlock));
        actionForm.setEnableGraph(MetaBlockUtil.isEnableGraph(metaBlock));
        actionForm.setEnableBulkOperation(MetaBlockUtil.isEnableBulkOperation(metaBlock));
        actionForm.setForceDisplayGraph(MetaBlockUtil.isForceDisplayGraph(metaBlock));
        actionForm.setForceDisplayInfo(MetaBlockUtil.isForceDisplayInfo(metaBlock));
        // Forced display of the printer is gated by the same print policy, so a disallowed binder
        // always shows it as not forced.
        actionForm.setForceDisplayPrinter(PrintPolicy.getInstance().isAllowPrintBinder(binder.getId()) && MetaBlockUtil
                .isForceDisplayPrinter(metaBlock));
        actionForm.setForceDisplayBulkOperation(MetaBlockUtil.isForceDisplayBulkOperation(metaBlock));
        // Displaying the printer needs three things at once: policy allows printing, printer
        // enabled, and the display flag set; any one false gives false.
        actionForm.setDisplayPrinter(PrintPolicy.getInstance().isAllowPrintBinder(binder.getId()) && MetaBlockUtil.isEnablePrinter(metaBlock) && MetaBlockUtil.isDisplayPrinter(metaBlock));
        // Info display is shown only when info itself is enabled, mirroring the printer gating
        // without a policy check.
        actionForm.setDisplayInfo(MetaBlockUtil.isEnableInfo(metaBlock) && MetaBlockUtil.isDisplayInfo(metaBlock));
        actionForm.setDisplayLock(MetaBlockUtil.isDisplayLock(metaBlock));
        actionForm.setDisplayHistory(MetaBlockUtil.isDisplayHistory(metaBlock));
        actionForm.setDisplayReuse(MetaBlockUtil.isDisplayReuse(metaBlock));
        actionForm.setDisplayRecalc(MetaBlockUtil.isDisplayRecalc(metaBlock));
        actionForm.setEnablePrinterRestrictAccount(MetaBlockUtil.isEnablePrinterRestrictAccount(metaBlock));
        // The restricted account list is loaded even when the restriction flag is off, so the form
        // holds whatever list the meta block last stored.
        actionForm.setPrinterRestrictAccountList(MetaBlockUtil.getPrinterRestrictAccountList(metaBlock));
        actionForm.setEnableCSVExportRestrictAccount(MetaBlockUtil.isEnableCSVExportRestrictAccount(metaBlock));
        actionForm.setCSVExportRestrictAccountList(MetaBlockUtil.getCSVExportRestrictAccountList(metaBlock));
        actionForm.setDisplayDocExport(MetaBlockUtil.isDisplayDocExport(metaBlock));

        // 編集画面に現在のフォルダの権限を設定する
        // 子フォルダ作成権限 - 階層関連機能
        HierarchyInfoBlockFactory.HierarchyInfoBlock block = (HierarchyInfoBlockFactory.HierarchyInfoBlock) form.findBlock(String.valueOf(8000));
        HierarchyInfo hInfo = null;
        // An existing block supplies its stored HierarchyInfo, including selected filters and the
        // enable flag read later by the request helpers.
        if (block != null) {
            hInfo = block.getHierarchyInfo();
        } else {
            // ブロックが無い場合は既定の権限グループを設定
            hInfo = new HierarchyInfo();
            // Without a block a new HierarchyInfo is used whose permitted power groups are
            // BinderAdmin and FormDesigner, the same defaults hierarchyReset applies.
            hInfo.setPermitPowerGroup(new String[] { "BinderAdmin", "FormDesigner" });
        }
        // The form's parent-child definitions are what setFilterInfoToRequest and
        // setCSVInfoToRequest receive from view and update, so this must run before those calls.
        actionForm.setParentChildDefns(hInfo);
        // 拡張項目を設定
        setSelectableItemsToRequest(request, form);

        // CSVエクスポートを許可する
        actionForm.setEnableCSVExport(MetaBlockUtil.isEnableCSVExport(metaBlock));
        // CSV extra files, forced CSV display and my-search flags are copied straight from the
        // meta block with no policy gating.
        actionForm.setEnableCSVExtraFiles(MetaBlockUtil.isEnableCSVExtraFiles(metaBlock));
        actionForm.setForceDisplayCSVExport(MetaBlockUtil.isForceDisplayCSVExport(metaBlock));
        actionForm.setEnableMySearch(MetaBlockUtil.isEnableMySearch(metaBlock));

        // 共通キー
        request.setAttribute(
                "listCommonKeyItems",
                Arrays.asList(StringUtils.trimToEmpty(MetaBlockUtil.getCommonKeyItem(metaBlock)).split(",")));
        // CSV出力拡張ファイルのダウンロード設定
        actionForm.setEnableIndividualDownload(MetaBlockUtil.isEnableIndividualDownload(metaBlock));
        // Individual download and zip password flags are read together with the common-key list
        // set just above for the CSV export section.
        actionForm.setEnableZipPassword(MetaBlockUtil.isEnableZipPassword(metaBlock));
        // CSV出力ファイルを添付ファイルとして保存する
        actionForm.setEnableCSVAttachment(MetaBlockUtil.isEnableCSVAttachment(metaBlock));
        // The stored total size is kept as its text form; doUpdate validates and may default it
        // before writing it back.
        actionForm.setMaxCSVTotalFileSize(MetaBlockUtil.getMaxCSVTotalFileSize(metaBlock));

        // Tells the page whether the hierarchy depth limit is active, which decides whether the
        // depth field is checked on save.
        request.setAttribute("hierarchyDepthRestrictOn", BinderService.singleton.isHierarchyDepthRestrictOn());
        // 追加属性設定サブフォルダが存在する場合、CSV出力拡張ファイルのダウンロード設定を変更できなくする
        setCSVInfoToRequest(request, binder, hInfo);

        // 閲覧状況確認
        DocumentReadDefinition readDefns = DocumentReadUtils.getReadDefns(binder.getSmartCabinet());
        // Read-tracking settings come from the cabinet through DocumentReadUtils, not from the
        // meta block; doUpdate writes them back into the meta block with setReadDefns.
        actionForm.setReadDefns(readDefns);
        actionForm.setEnableRecycleBin(MetaBlockUtil.isEnableRecycleBin(metaBlock));
        // サブフォーム使用
        actionForm.setEnableSubForm(MetaBlockUtil.isEnableSubForm(metaBlock));
        // 本体文書使用
        actionForm.setEnableMainRecord(MetaBlockUtil.isEnableMainRecord(metaBlock));
        // ダウンロードアイテム添付使用
        actionForm.setEnableDownloadItemAttachFile(MetaBlockUtil.isEnableDownloadItemAttachFiles(metaBlock));
        // ダウンロードアイテム添付ファイル最大サイズ
        actionForm.setMaxAttachFileSize(MetaBlockUtil.getDownloadAttachFilesMaxSize(metaBlock));
        // いいね機能
        actionForm.setEnableLike(MetaBlockUtil.isEnableLike(metaBlock));
        // Like data is copied along with the like flag; doUpdate writes both back unchanged in
        // meaning.
        actionForm.setLikeData(MetaBlockUtil.getLikeData(metaBlock));
    }

    /**
     * 拡張項目用に、フォルダ名項目、フォルダ名スタイル項目、共通キー項目を表示するようリクエストに設定します。
     *
     * @param request リクエスト
     * @param form スマートフォーム
     */
    private void setSelectableItemsToRequest(HttpServletRequest request, SmartForm form) {
        // Each list is a filtered view of the form's items chosen by BinderAttributeUtil; the page
        // uses them as choices for node-name, node-name style and common-key settings.
        List<FormItem> nodeNameItems = BinderAttributeUtil.grepNodeNameableItems(form);
        // Stored under fixed attribute names that the page reads; renaming one breaks the page
        // without any compile error.
        request.setAttribute("nodeNameItems", nodeNameItems);
        // Items usable as the node-name style, taken from the same form as the node-name items.
        List<FormItem> nodeNameStyleItems = BinderAttributeUtil.grepNodeNameStyleableItems(form);
        request.setAttribute("nodeNameStyleItems", nodeNameStyleItems);
        // Common-key candidates; the currently chosen keys are stored separately under
        // listCommonKeyItems.
        request.setAttribute("commonKeyItems", BinderAttributeUtil.grepCommonKeyableItems(form));
    }

    /**
     * フォルダの属性設定画面を表示する
     */
    public ActionForward update(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // パラメータ取得
        Account viewer = SessionValidator.getAccount(request);
        // Same form cast and checks as view, but this path prepares the editable screen.
        BinderAttributeForm actionForm = (BinderAttributeForm) _actionForm;
        // -- フォルダ存在チェック
        Binder binder = BinderService.singleton.findById(actionForm.getBinderId());
        // The form is put on the request under "actionForm" before the binder check, so a later
        // exception page can still see it.
        request.setAttribute("actionForm", _actionForm);

        // Missing binders throw here; there is no error-page branch for a missing form, so
        // setMetaBlockDetailsToForm throws in that case.
        if (binder == null) {
            throw new ActionErrorException("Document.message.noBinder", "BRD");
        }
        // フォルダ権限があるかどうか
        BinderAuthorityChecker bac = binder.getAuthorityChecker(viewer);
        // Only viewers with settings-edit authority reach the form population and lock check
        // below.
        if (!bac.isSettingViewEditable()) {
            throw new ActionErrorException("Error.message.accessDenied", "BRD");
        }

        // 画面フォームに値を再設定
        setMetaBlockDetailsToForm(actionForm, binder, request);
        // 属性設定画面のフィルター設定情報をリクエストに設定
        // 既存機能と階層関連機能で異なる
        setFilterInfoToRequest(request, binder, actionForm.getParentChildDefns());
        // トランザクショントークン
        actionForm.setTransactionId(SetToSessionHandler.issueTransactionId());
        // フォルダ定義ロックがかかっているかどうか
        if (BinderService.singleton.checkBinderDefLock(request, binder, viewer)) {
            // 編集画面
            return mapping.findForward("edit");
        } else {
            // 参照画面
            return mapping.findForward("view");
        }
    }

    /**
     * フォルダーの属性設定を確定する。
     */
    public ActionForward doUpdate(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // パラメータ取得
        Session session = SessionValidator.getRequestSession();
        // The session is needed only by copySessionToForm, which in turn reads only request
        // parameters.
        Account viewer = SessionValidator.getAccount(request);
        // The posted values are already bound into this form by Struts; only account lists and
        // read-tracking viewers are read from raw parameters later.
        BinderAttributeForm actionForm = (BinderAttributeForm) _actionForm;
        // -- フォルダ存在チェック
        Binder binder = BinderService.singleton.findById(actionForm.getBinderId());
        // As in update, the form is exposed on the request before any check can throw.
        request.setAttribute("actionForm", _actionForm);
        if (binder == null) {
            // Missing binder ends the request before any validation or save.
            throw new ActionErrorException("Document.message.noBinder", "BRD");
        }
        // フォルダ権限があるかどうか
        BinderAuthorityChecker bac = binder.getAuthorityChecker(viewer);
        // Saving requires the same settings-edit authority as viewing the edit page.
        if (!bac.isSettingViewEditable()) {
            throw new ActionErrorException("Error.message.accessDenied", "BRD");
        }
        // 階層数制限の有無を設定
        request.setAttribute("hierarchyDepthRestrictOn", BinderService.singleton.isHierarchyDepthRestrictOn());
        // 既存機能と階層関連機能で異なる
        setCSVInfoToRequest(request, binder, actionForm.getParentChildDefns());

        // Only when the lock check passes are parameters copied, validated and saved; otherwise
        // nothing is written and the read-only page is shown.
        if (BinderService.singleton.checkBinderDefLock(request, binder, viewer)) {
            // Collects validation errors and the save result; it is stored with saveMessages on
            // both success and failure.
            ActionMessages messages = new ActionMessages();
            // リクエストパラメータの情報をフォームに設定
            copySessionToForm(actionForm, session, request);
            //フォーム保存
            boolean saveOK = saveForm(viewer, actionForm, request, binder, messages);
            // 拡張項目を再設定
            SmartCabinet cabinet = binder.getSmartCabinet();

            // The page is rendered again after the post, so the item lists must be put back on the
            // request from the cabinet's form.
            setSelectableItemsToRequest(request, cabinet.getForm());
            // 現在設定されている共通キーリスト
            if (actionForm.getCommonKeyItems() == null) {
                // With no common keys posted the attribute is an empty string rather than a list;
                // the page must accept both shapes.
                request.setAttribute("listCommonKeyItems", "");
            } else {
                // Shows the posted choices rather than the stored ones, so a failed save keeps the
                // user's selection on screen.
                request.setAttribute("listCommonKeyItems", Arrays.asList(actionForm.getCommonKeyItems()));
            }

            // 添付ファイル最大サイズを設定
            if (actionForm.isEnableDownloadItemAttachFile()) {
                // The posted maximum size is echoed back only when download-item attachments are
                // enabled; otherwise an empty value is shown.
                request.setAttribute("maxSize", actionForm.getMaxAttachFileSize());
            } else {
                // Empty string here keeps the field blank when attachments are off.
                request.setAttribute("maxSize", "");
            }

            // フィルター設定情報を再設定
            setFilterInfoToRequest(request, binder, actionForm.getParentChildDefns());

            // The follow-up setup below runs only after a successful form save, so a failed save
            // never starts read tracking, views or likes.
            if (saveOK) {
                // 成功
                DocumentReadDefinition readDefns = actionForm.getReadDefns();
                // Read tracking is turned on or off for this binder id according to the posted
                // settings.
                if (readDefns.isEnable()) {
                    // 「閲覧状況確認」機能を利用するための準備
                    DocumentReadUtils.initializeDocumentRead(binder.getId());
                } else {
                    // Disabling is done explicitly so turning the option off takes effect
                    // immediately.
                    DocumentReadUtils.disableDocumentRead(binder.getId());
                }
                // フォルダ・文書復元機能
                if (actionForm.isEnableRecycleBin()) {
                    // Views are created only when the recycle bin is enabled; turning it off
                    // removes no views here.
                    createRecycleBinViews(viewer, actionForm, messages, cabinet);
                }

                if (actionForm.isEnableLike()) {
                    // Likes are initialized only when enabled; nothing is done when the option is
                    // turned off.
                    DocumentLikeUtils.initializeDocumentLike(binder.getId());
                }

                // 属性設定画面
                saveMessages(request, messages);

                // Asks the page to reload the side menu, since the saved settings may change what
                // it shows.
                request.setAttribute("refreshSideMenu", true);
                // After a successful save the user lands on the read-only view with the success
                // message.
                return mapping.findForward("view");
            } else {
                // 失敗
                messages.add("BinderAttributeSaveError", new HibikiActionMessage(
                        "LookFeel.binderAttribute.message.inputError", "BRD"));
                // 属性設定画面
                saveMessages(request, messages);
                // Failure adds a general input-error message on top of the specific ones from
                // saveForm and returns to the edit page.
                return mapping.findForward("edit");
            }
        } else {
            // Without the lock nothing is saved and the read-only view is shown with no message.
            return mapping.findForward("view");
        }
    }

    /**
     * 仮のrecycleBinViews作成
     *
     * @param viewer グループ情報
     * @param actionForm フォーム
     * @param messages メッセージ
     * @param cabinet キャビネット
     * @throws SmartCabinetException
     */
    private void createRecycleBinViews(Account viewer, BinderAttributeForm actionForm, ActionMessages messages, SmartCabinet cabinet)
            throws SmartCabinetException {
        // 削除済み文書ビューが無い場合のみ作成
        TableViewFactory tvf = cabinet.getManager().getTableViewFactory();
        // Both recycle-bin views are created only when the cabinet has no deleted-document views
        // at all, so saving again with the option on creates no duplicates.
        List<TableView> allGroupViews = tvf.getAllDeletedGroupViews(cabinet);
        // If even one deleted view exists, neither view is created, even if the other one is
        // absent.
        if (allGroupViews.isEmpty()) {
            // The personal view gets sort level 1 and a filter on the deleting account.
            createRecycleBinView(cabinet, PERSONAL_RECYCLEBIN, viewer, tvf, 1);
            // The managed view gets sort level 2 and is marked restricted instead of filtered.
            createRecycleBinView(cabinet, MANAGED_RECYCLEBIN, viewer, tvf, 2);
        }
    }

    /**
     * フィルタを作成
     *
     * @param cabinet スマートキャビネット
     * @param viewer グループ情報
     * @return フィルタID
     * @throws SmartCabinetException
     */
    private int createRecycleBinFilter(SmartCabinet cabinet, Account viewer) throws SmartCabinetException {

        // The factory both creates and persists the filter, so the same instance must be used for
        // create and save.
        DataFilterFactory dff = cabinet.getManager().getDataFilterFactory();
        // The cast assumes the factory returns a DataFilterImpl, whose setters for name, condition
        // and audit fields are used below.
        DataFilterImpl newFilter = (DataFilterImpl) dff.create(cabinet);

        // DataFilterRecord
        List<DataFilterRecord> dataFilterRecordList = Lists.newArrayList();

        // 名称
        newFilter.setName(new HibikiMessageTool().get("LookFeel.binderAttribute.recyclebin.personal", "BRD"));

        // 削除者
        CommonFilterRecordDelAccount newCommonFilterRecord = new CommonFilterRecordDelAccount(cabinet);
        // The deleter record is given the single option "LoginUser" and id 1; it is the only
        // record added to this filter.
        newCommonFilterRecord.setOption(Lists.newArrayList("LoginUser"));
        // IDを設定
        newCommonFilterRecord.setId(1);
        // Records are gathered in a list first and then appended to the filter's own record list
        // in one step.
        dataFilterRecordList.add(newCommonFilterRecord);

        // One Date is shared by the registration and update timestamps so both are exactly equal.
        Date date = new Date();
        // The condition is set to 0 as given; its meaning is defined by DataFilterImpl.
        newFilter.setCondition(0);
        // FilterRecordを設定
        newFilter.getFilterRecordList().addAll(dataFilterRecordList);
        // 作成者
        newFilter.setRegAccountId(viewer.getId());
        // 作成日時
        newFilter.setRegDate(date);
        // 最新更新者
        newFilter.setUpdAccountId(viewer.getId());
        // 最新更新日時
        newFilter.setUpdDate(date);
        // 保存
        dff.save(newFilter, viewer);

        // The id is read after save; createRecycleBinView treats 0 as no filter and then leaves
        // the view's filter list unset.
        return newFilter.getId();
    }

    /**
     * 新しい復元用ビューを登録します。
     *
     * @param cabinet スマートキャビネット
     * @param type タイプ
     * @param viewer グループ情報
     * @param tvf テーブルビューファクトリ
     * @param sortLevel ソートのレベル
     * @throws SmartCabinetException
     */
    private void createRecycleBinView(SmartCabinet cabinet, String type, Account viewer, TableViewFactory tvf, int sortLevel) throws SmartCabinetException {
        // Every reflection failure in this block is caught and logged, and the view is then not
        // saved; the caller carries on with the next view.
        try {

            // The view class is loaded by name and built through its SmartCabinet constructor; the
            // instance must be a TableViewImpl for the cast to succeed.
            Class<?> clazz = Class.forName("jp.co.fenritia.hibiki.smartdb.editview.TableViewImpl");
            Object instance = clazz.getConstructor(new Class[] { SmartCabinet.class }).newInstance(
                    cabinet);
            // The same object is used through the typed reference and, for addDefaultSort, through
            // reflection on the loaded class.
            TableViewImpl tv = (TableViewImpl) instance;

            // Only the personal type gets a filter; any other type value is treated as the managed
            // view.
            if (PERSONAL_RECYCLEBIN.equals(type)) {
                // Creating the filter saves it immediately, so it stays stored even if building
                // the view fails later.
                int filterId = createRecycleBinFilter(cabinet, viewer);
                if (filterId != 0) {
                    // The filter list is stored as text, here a single id such as "12".
                    tv.setFilterIdList(String.valueOf(filterId));
                }
                // 削除された文書・所有者ビュー
                tv.setName(new HibikiMessageTool().get("LookFeel.binderAttribute.recyclebin.personal", "BRD"));
            } else {
                // 削除された文書ビュー
                tv.setName(new HibikiMessageTool().get("LookFeel.binderAttribute.recyclebin.binderAdmin", "BRD"));
                // 権限のある人には表示
                tv.setRestrictedFlag(1);
            }
            // ソートのレベル
            tv.setSortLevel(sortLevel);
            // 削除文書一覧ビュー
            tv.setGroup(TableView.ViewGroup.DELETED_DOC_VIEW);

            // 作成した復元用文書一覧ビューの「非表示」化
            tv.setDisplay(false);

            // The common-column map includes deletion columns only when the view reports itself as
            // deleted-group, so setGroup above must run before this call.
            Map<String, TableViewColumn> commonMap =
                    tvf.getCommonColumnsMap(new CommonColumnOption().setNeedDelInfoColumn(tv.isDeletedGroup()));

            // The order of this list becomes the column order of the view; keys missing from the
            // common map are skipped below.
            List<String> recycleBinCommonInfo =
                    Lists.newArrayList( //
                    "recordId", //
                    "recovery", //
                    "delDate", //
                    "delAccount", //
                    "updDate", //
                    "updAccount", //
                    "regDate", //
                    "regAccount");

            // 復元テーブルビュー編集画面において、文書タイトルが表示されること
            FormItem docTitleItem = BinderService.singleton.getTitleItem(cabinet.getForm());
            // A title column is added only when the form has a title item.
            if (docTitleItem != null) {
                // Inserting at index 2 puts the title after recordId and recovery and before
                // delDate, giving recordId, recovery, title, delDate and then the rest.
                recycleBinCommonInfo.add(2, "title");
            }

            // Each found column is shown in the view and, except recovery, also made searchable.
            for (String key : recycleBinCommonInfo) {
                // The map lookup returns null for a key the factory did not supply, and that key
                // is then ignored.
                TableViewColumn tableViewColumn = commonMap.get(key);
                if (tableViewColumn != null) {
                    tv.getColumnList().add(tableViewColumn);
                    // 「復元」列は検索対象にしない
                    if (!"recovery".equals(key)) {
                        // The recovery column is shown but never searchable.
                        tv.getSearchableColumnList().add(tableViewColumn);
                    }
                    // Deletion date alone becomes a default sort column.
                    if (key.equals("delDate")) {
                        // 削除日時をデフォルトソートに追加
                        Method method = clazz.getDeclaredMethod("addDefaultSort", TableViewColumn.class,
                                boolean.class);
                        // addDefaultSort is reached through reflection on the loaded class, called
                        // with the deletion date column and true.
                        method.invoke(instance, tableViewColumn, true);
                    }
                }
            }
            // 復元用文書一覧ビューで絞り込み条件が有効になるようにする
            tv.setFilterOperator(1);
            // Saved through the factory only after all columns and sort settings are in place.
            tvf.save((TableViewImpl) instance, viewer);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException
                | NoSuchMethodException | SecurityException | ClassNotFoundException | InstantiationException e) {
            // The log text names the default sort, but this handler covers every reflection
            // failure in the block.
            log.error("failed to add default sort column", e);
        }
    }

    /**
     * 表示閲覧グループ、帳票印刷ユーザー、CSVエクスポートユーザー、閲覧状況確認の閲覧者の入力情報をリクエストパラメータからフォームにコピーします
     *
     * @param actionForm フォーム
     * @param session セッション
     * @param request リクエスト
     * @throws Exception 共通例外
     */
    private void copySessionToForm(BinderAttributeForm actionForm, Session session, HttpServletRequest request)
            throws Exception {
        // 表示閲覧グループ
        AccountList owners = getAccountList(
                request,
                BRD_TEMP_BINDER_ATTRIBUTE_PERMIT_ACCOUNT + "_" + actionForm.getTransactionId());
        // The permitted account list is always replaced, so a request without that parameter
        // leaves an empty list.
        actionForm.getParentChildDefns().setPermitAccountList(owners);
        // プリンター制限グループ
        if (actionForm.isEnablePrinterRestrictAccount()) {
            // The parameter name ends with the transaction id, so values posted under another id
            // are not read.
            AccountList printPermitList = getAccountList(request,
                    BRD_TEMP_BINDER_ATTRIBUTE_PRINT_PERMIT_ACCOUNT + "_" + actionForm.getTransactionId());
            // When restriction is off this list is not read from the request and the form keeps
            // its current value.
            actionForm.setPrinterRestrictAccountList(printPermitList);
        }
        // CSVエクスポート制限グループ
        if (actionForm.isEnableCSVExportRestrictAccount()) {
            AccountList csvExportPermitList = getAccountList(request,
                    BRD_TEMP_BINDER_ATTRIBUTE_CSVEXPORT_PERMIT_ACCOUNT + "_" + actionForm.getTransactionId());
            // Same rule as the printer list: read only when CSV export restriction is on.
            actionForm.setCSVExportRestrictAccountList(csvExportPermitList);
        }
        // 閲覧状況確認
        // 閲覧者情報を表示しない時、対象の個人アカウントIDをリクエストから取得する
        if (!actionForm.getReadDefns().isReaderInfoShow()) {
            // The viewer list is read only when reader info is hidden; otherwise the stored
            // definition keeps its current viewer list.
            AccountList readViewerList = getAccountList(request,
                    BRD_TEMP_BINDER_ATTRIBUTE_READDOC_PERMIT_ACCOUNT + "_" + actionForm.getTransactionId());
            // The list is stored in the read definition that saveForm later writes into the meta
            // block.
            actionForm.getReadDefns().setViewerList(readViewerList);
        }
    }

    /**
     * 入力情報の検証、入力エラーがある場合にはエラーメッセージを表示、 エラーがない場合はフォルダの属性設定をフォームに設定して保存します 保存成功と失敗のアクション処理も行います
     *
     * @param viewer 表示閲覧グループ
     * @param actionForm フォーム
     * @param request リクエスト
     * @param binder フォルダ
     * @param messages アクションメッセージ
     * @return true/false
     * @throws Exception 共通例外
     */
    private boolean saveForm(Account viewer, BinderAttributeForm actionForm, HttpServletRequest request,
                             Binder binder, ActionMessages messages) throws BinderException, Exception {
        // フォーム取得
        SmartForm form = binder.getSmartCabinet().getForm();
        // 入力検証結果
        boolean valid = true;
        // Checked before any validation so a missing form throws rather than producing input
        // errors.
        if (form == null) {
            throw new ActionErrorException("Document.message.noForm", "BRD");
        }
        //フォルダの印刷許可をチェックする
        actionForm.setAllowPrintBinder(PrintPolicy.getInstance().isAllowPrintBinder(binder.getId()));
        // プリンター制限ユーザーが未選択エラー
        if (actionForm.isEnablePrinterRestrictAccount() && actionForm.getPrinterRestrictAccountList().size() == 0) {
            // Validation does not stop at the first error: each check adds its message and clears
            // valid, so all problems show at once.
            messages.add("BinderAttributePrinterNoUser", new HibikiActionMessage(
                    "LookFeel.binderAttribute.targetsetting.message.noUserSelected", "BRD"));
            // A restriction switched on with no accounts chosen is rejected.
            valid = false;
        }
        // CSVエクスポート制限ユーザーが未選択エラー
        if (actionForm.isEnableCSVExportRestrictAccount() && actionForm.getCSVExportRestrictAccountList().size() == 0) {
            messages.add("BinderAttributeCSVExportNoUser", new HibikiActionMessage(
                    "LookFeel.binderAttribute.targetsetting.message.noUserSelected", "BRD"));
            valid = false;
        }

        // 階層数の最大値をシステム定数で管理する
        if (BinderService.singleton.isHierarchyDepthRestrictOn()) {
            // The maximum depth comes from the system defaults with 30 as fallback.
            int hierarchyDepthMax = Application.getHibikiApplication().getSystemDefault()
                    .getInt("hibiki.brd.hierarchy.depth-restrict.max",
                            30);
            // 最小値未満の場合は既定値を使用
            if (hierarchyDepthMax < 2) {
                // A configured maximum below 2 is replaced by 30, so the range 2..max is never
                // empty.
                hierarchyDepthMax = 30;
            }
            // 階層数 2-最大値の整数
            if (!validateIntegerRange(actionForm.getParentChildDefns().getHierarchyDepth(),
                    2,
                    hierarchyDepthMax)) {
                // The message carries the actual bounds, for example 2 and 30.
                messages.add("hierarchyDepthError", new HibikiActionMessage(
                        "LookFeel.binderAttribute.parentchild.hierarchyDepth.size.error", "BRD",
                        new Object[] { 2, hierarchyDepthMax }));
                valid = false;
            }
        }
        // ツリーの幅 100-9999整数
        if (!validateIntegerRange(actionForm.getParentChildDefns().getTreeWidth(),
                100,
                9999)) {
            // Opening the hierarchy section on the page makes the width error visible.
            request.setAttribute("hierarchyInfoOpen", true);
            messages.add("hierarchyWidth", new HibikiActionMessage(
                    "LookFeel.binderAttribute.parentchild.treedesign.tree.size.error", "BRD",
                    new Object[] { 100,
                            9999 }));
            valid = false;
        }
        // ツリーの高さ 100-9999整数
        if (!validateIntegerRange(actionForm.getParentChildDefns().getTreeHeight(),
                100,
                9999)) {
            // Height uses the same 100..9999 range and message as width.
            request.setAttribute("hierarchyInfoOpen", true);
            messages.add("hierarchyHeight", new HibikiActionMessage(
                    "LookFeel.binderAttribute.parentchild.treedesign.tree.size.error", "BRD",
                    new Object[] { 100,
                            9999 }));
            valid = false;
        }

        // 閲覧状況確認
        DocumentReadDefinition readDefns = actionForm.getReadDefns();
        // Blank input becomes null, which validateIntegerRange accepts as valid.
        String validDays = StringUtils.trimToNull(readDefns.getValidDays());
        // Accepted values are 1..10000 days; "0" or "abc" fails here.
        if (!validateIntegerRange(validDays, 1, 10000)) {
            // Opens the read-tracking section so the error is visible.
            actionForm.setOpenedRead(true);
            messages.add("readPeriodError", new HibikiActionMessage(
                    "LookFeel.binderAttribute.docread.days.error", "BRD", new Object[] { 1, 10000 }));
            valid = false;
        } else if (validDays != null) {
            // Normalizes the number, for example " 007" is trimmed to "007" and stored as "7".
            readDefns.setValidDays(String.valueOf(Integer.valueOf(validDays)));
        }

        // An empty period is allowed only when read tracking is off; with tracking on it is
        // rejected with the same message.
        if (validDays == null && readDefns.isEnable()) {
            actionForm.setOpenedRead(true);
            messages.add("readPeriodError", new HibikiActionMessage(
                    "LookFeel.binderAttribute.docread.days.error", "BRD", new Object[] { 1, 10000 }));
            valid = false;
        }

        // 自動閲覧遅延
        String autoDelay = StringUtils.trimToNull(readDefns.getAutoReadSeconds());
        // The auto-read delay accepts 1..100 seconds, and empty input passes.
        if (!validateIntegerRange(autoDelay, 1, 100)) {
            messages.add(
                    "autoReadDeleyError",
                    new HibikiActionMessage("LookFeel.binderAttribute.docread.auto.delay.error",
                            "BRD", new Object[] { 1, 100 }));
            valid = false;
        } else if (autoDelay != null) {
            // Stored in normalized form, for example "05" becomes "5".
            readDefns.setAutoReadSeconds(String.valueOf(Integer.valueOf(autoDelay)));
        }

        // CSVエクスポート機能のトータルサイズ設定
        String maxCSVTotalFileSize = actionForm.getMaxCSVTotalFileSize();
        // Remembers that the size was defaulted rather than typed, which decides below whether an
        // out-of-range value is a user error.
        boolean isCsvTotalFileSizeInputEmpty = false;
        if (actionForm.isEnableCSVAttachment() && StringUtils.isEmpty(maxCSVTotalFileSize)) {
            isCsvTotalFileSizeInputEmpty = true;
            // An empty size with CSV attachment on falls back to the system default setting, or
            // "1G" when no configuration is present.
            maxCSVTotalFileSize = "1G";
            Configuration conf = Application.getHibikiApplication().getSystemDefault();
            if (conf != null) {
                maxCSVTotalFileSize = conf.defaultString("hibiki.brd.csv.export.max-attachment-total-file-size",
                        "1G");
            }
        }
        // 1B ～ 100G
        if (actionForm.isEnableCSVAttachment()) {
            // -1 stands for an unparseable value and fails the range check below.
            long size = -1;// 不正値
            try {
                // StringUtil.parseHumanReadableCapacity turns the text into a size; a
                // NumberFormatException leaves -1.
                size = StringUtil.parseHumanReadableCapacity(maxCSVTotalFileSize, 'K');
            } catch (NumberFormatException e) {
                // 解析できない場合は不正値として扱う
            }
            // Valid range is 1 byte to 107374182400, which is 100 × 1024³, the "100G" named in the
            // messages.
            if (size <= 0 || size > 107374182400L) {
                // A bad value that came from configuration is not the user's error: it is reset to
                // "1G" and a warning is logged.
                if (isCsvTotalFileSizeInputEmpty) {
                    maxCSVTotalFileSize = "1G";
                    log.warn(String.format("The settings [%s] error! The total file size limit must between {%s} and {%s}.",
                            "hibiki.brd.csv.export.max-attachment-total-file-size",
                            "1B",
                            "100G"));
                } else {
                    // A bad typed value becomes an input error with the 1B..100G bounds.
                    messages.add("maxCSVTotalFileSize", new HibikiActionMessage(
                            "CSV.dataExport.message.attachment.maxTotalFileSize.rangeError",
                            "BRD_CSV",
                            new Object[] { "1B",
                                    "100G" }));
                    valid = false;
                }
            }
        }

        // 添付ファイル最大サイズ
        if (actionForm.isEnableDownloadItemAttachFile()) {
            // The posted value is read only when download-item attachments are on.
            String maxAttachFileSize = actionForm.getMaxAttachFileSize();
            // Empty input defaults to "1G" before parsing.
            if (maxAttachFileSize.equals("")) {
                actionForm.setMaxAttachFileSize("1G");
            }

            // -1 marks an unparseable value, as in the CSV check above.
            long size = -1;// 不正値
            try {
                size = StringUtil.parseHumanReadableCapacity(actionForm.getMaxAttachFileSize(), 'K');
            } catch (NumberFormatException e) {
                // 解析できない場合は不正値として扱う
            }
            // 1B ～ 1G
            if (size <= 0 || size > 1073741824L) {
                // Valid range is 1 byte to 1073741824, which is 1024³, the "1G" in the message.
                messages.add("maxAttachFileSize", new HibikiActionMessage(
                        "LookFeel.binderAttribute.downloadAttachFiles.maxSize.rangeError",
                        "BRD",
                        new Object[] { "1B",
                                "1G" }));
                valid = false;
            }
        }

        // Returns before the form is reloaded, so nothing is written when any check failed.
        if (valid == false) {
            return false;
        }

        // フォルダの属性設定を設定
        // フォームを再読み込みする
        actionForm.setMaxCSVTotalFileSize(maxCSVTotalFileSize);
        // The form's XML file is found under the application data directory by its relative file
        // name.
        String formFilename = Application.getHibikiApplication().getDataDirectory()
                + "/" + form.getXmlFilename();
        // Settings are written into a fresh instance built from that file, not into the form
        // object the cabinet returned.
        SmartForm newForm = form.getFactory().createInstance(formFilename, true);
        // The meta block must be taken from the new instance; writing to the old form's block
        // would not be saved.
        MetaBlock metaBlock = BinderService.singleton.requireMetablock(newForm);

        // The posted flags are stored as they are; the print-policy gating used when reading is
        // not applied when writing.
        MetaBlockUtil.setEnablePrinter(metaBlock, actionForm.isEnablePrinter());
        MetaBlockUtil.setEnableInfo(metaBlock, actionForm.isEnableInfo());
        MetaBlockUtil.setEnableGraph(metaBlock, actionForm.isEnableGraph());
        MetaBlockUtil.setEnableBulkOperation(metaBlock, actionForm.isEnableBulkOperation());
        MetaBlockUtil.setForceDisplayGraph(metaBlock, actionForm.isForceDisplayGraph());
        MetaBlockUtil.setForceDisplayInfo(metaBlock, actionForm.isForceDisplayInfo());
        MetaBlockUtil.setForceDisplayPrinter(metaBlock, actionForm.isForceDisplayPrinter());
        MetaBlockUtil.setForceDisplayBulkOperation(metaBlock, actionForm.isForceDisplayBulkOperation());
        MetaBlockUtil.setDisplayPrinter(metaBlock, actionForm.isDisplayPrinter());
        MetaBlockUtil.setDisplayInfo(metaBlock, actionForm.isDisplayInfo());
        MetaBlockUtil.setDisplayLock(metaBlock, actionForm.isDisplayLock());
        MetaBlockUtil.setDisplayHistory(metaBlock, actionForm.isDisplayHistory());
        MetaBlockUtil.setDisplayReuse(metaBlock, actionForm.isDisplayReuse());
        MetaBlockUtil.setDisplayRecalc(metaBlock, actionForm.isDisplayRecalc());
        MetaBlockUtil.setEnablePrinterRestrictAccount(metaBlock, actionForm.isEnablePrinterRestrictAccount());
        // The list is stored even when restriction is off, so it survives a later re-enable.
        MetaBlockUtil.setPrinterRestrictAccountList(metaBlock, actionForm.getPrinterRestrictAccountList());
        // CSVエクスポート制限
        MetaBlockUtil.setEnableCSVExportRestrictAccount(metaBlock, actionForm.isEnableCSVExportRestrictAccount());
        // CSV export restriction list, stored the same way as the printer list.
        MetaBlockUtil.setCSVExportRestrictAccountList(metaBlock, actionForm.getCSVExportRestrictAccountList());
        // 編集単位、入力期間、階層関連機能関連キーの格納
        HierarchyInfoBlockFactory.HierarchyInfoBlock block = BinderService.singleton.requireHierarchyInfoBlock(newForm);
        // This replaces selected filters, permit accounts and tree sizes in one step.
        block.setHierarchyInfo(actionForm.getParentChildDefns());
        // Common keys are stored as one comma-joined string, the same form view splits on commas.
        MetaBlockUtil.setCommonKeyItem(metaBlock, StringUtils.join(actionForm.getCommonKeyItems(), ','));
        // CSVエクスポートを許可する
        MetaBlockUtil.setEnableCSVExport(metaBlock, actionForm.isEnableCSVExport());
        // CSV出力拡張ファイルを許可
        MetaBlockUtil.setEnableCSVExtraFiles(metaBlock, actionForm.isEnableCSVExtraFiles());
        MetaBlockUtil.setForceDisplayCSVExport(metaBlock, actionForm.isForceDisplayCSVExport());
        // 展開をダウンロード可能にする
        MetaBlockUtil.setEnableIndividualDownload(metaBlock, actionForm.isEnableIndividualDownload());
        MetaBlockUtil.setEnableZipPassword(metaBlock, actionForm.isEnableZipPassword());
        MetaBlockUtil.setEnableCSVAttachment(metaBlock, actionForm.isEnableCSVAttachment());
        // Stores the possibly defaulted size, which was also copied back to the form above.
        MetaBlockUtil.setMaxCSVTotalFileSize(metaBlock, maxCSVTotalFileSize);

        // マイページ検索
        MetaBlockUtil.setEnableMySearch(metaBlock, actionForm.isEnableMySearch());
        // 文書エクスポート関連の項目を表示する
        MetaBlockUtil.setDisplayDocExport(metaBlock, actionForm.isDisplayDocExport());
        // ダウンロードアイテム添付ファイル
        MetaBlockUtil.setEnableDownloadItemAttachFiles(metaBlock, actionForm.isEnableDownloadItemAttachFile());
        // ダウンロードアイテム添付ファイルの最大サイズ
        MetaBlockUtil.setDownloadAttachFilesMaxSize(metaBlock, actionForm.getMaxAttachFileSize());
        // いいね機能
        MetaBlockUtil.setEnableLike(metaBlock, actionForm.isEnableLike());
        // Like data is written together with the like flag.
        MetaBlockUtil.setLikeData(metaBlock, actionForm.getlikeData());

        // Only when reuse display is on are the items' reuse flags adjusted; with it off, item
        // properties are left as they are.
        if (actionForm.isDisplayReuse()) {
            // Every item of the new form is checked, not only the visible ones.
            for (Map.Entry<Integer, FormItem> entry : newForm.getItemMap().entrySet()) {
                FormItem item = entry.getValue();
                // Reusable items gain the flag "true" if they lack it, and an existing value is
                // kept.
                if (CABHelper.isResueableFormItem(item)) {
                    if (StringUtils.isEmpty(item.getProperty("smartdb-button-reuse-reuseFlag"))) {
                        item.setProperty("smartdb-button-reuse-reuseFlag", "true");
                    }
                } else {
                    // Items that are not reusable lose any reuse flag they carry.
                    if (!StringUtils.isEmpty(item.getProperty("smartdb-button-reuse-reuseFlag"))) {
                        item.removeProperty("smartdb-button-reuse-reuseFlag");
                    }
                }
            }
        }

        // Read-tracking settings, including normalized days and delay, go into the meta block
        // here.
        DocumentReadUtils.setReadDefns(metaBlock, readDefns);

        // Recycle-bin, sub-form and main-record flags follow; main record is stored as on only
        // when sub-form use is also on.
        MetaBlockUtil.setEnableRecycleBin(metaBlock, actionForm.isEnableRecycleBin());
        // サブフォーム使用
        MetaBlockUtil.setEnableSubForm(metaBlock, actionForm.isEnableSubForm());
        // 本体文書使用
        MetaBlockUtil.setEnableMainRecord(metaBlock, actionForm.isEnableSubForm() && actionForm.isEnableMainRecord());

        // Save errors are caught, logged and reported as a failed save rather than propagated.
        try {
            // フォーム保存
            newForm.save(viewer);
            // 保存成功
            messages.add("BinderAttributeTopMsg", new HibikiActionMessage(
                    "LookFeel.binderAttribute.update.ok", "BRD"));

            // 属性設定画面
            return true;
        } catch (Exception e) {
            // The log names the form's XML file to help find which file could not be written.
            log.error("unable to save SmartForm to " + newForm.getXmlFilename(), e);
            // 保存失敗
            messages.add("BinderAttributeTopMsg", new HibikiActionMessage(
                    "LookFeel.binderAttribute.update.error", "BRD"));
            // doUpdate then adds its own input-error message and returns to the edit page.
            return false;
        }
    }

    /**
     * リクエスト情報をAccountListとして取得
     *
     * @param request リクエスト
     * @param name パラメータ名
     * @return AccountList
     * @throws Exception
     */
    private AccountList getAccountList(HttpServletRequest request, String name) throws Exception {
        // Multiple values for one parameter are joined with commas, for example "a" and "b" give
        // "a,b"; with no parameter the join gives null.
        String s = StringUtils.join(request.getParameterValues(name), ',');
        // Blank or null text yields an empty AccountList rather than null, so callers can always
        // call size().
        return StringUtils.isNotBlank(s) ? new AccountList(s) : new AccountList();
    }

    /**
     * 数字が範囲内ならtrue
     *
     * @param str 文字列
     * @param min 範囲の最小値
     * @param max 範囲の最大値
     * @return true/false
     */
    private boolean validateIntegerRange(String str, int min, int max) {
        // Empty or null input counts as valid; callers add their own emptiness checks where
        // needed.
        boolean valid = false;
        if (StringUtils.isEmpty(str))
            valid = true;
        else
            try {
                // Examples with 100..9999: "150" is valid, "50" fails, "abc" fails through the
                // exception path.
                int val = Integer.parseInt(str);
                if (val >= min && val <= max)
                    valid = true;
            } catch (NumberFormatException e) {
                // Non-numeric text, including values beyond the int range, is invalid.
                return false;
            }
        return valid;
    }

    /**
     * 編集単位、入力期間のダイアログをリセットできるようにする（基本情報のリセットはしない）
     *
     * @param mapping マッピング
     * @param _actionForm フォーム
     * @param request リクエスト
     * @param response 無し
     */
    // @formatter:off
    public ActionForward hierarchyReset(ActionMapping mapping, ActionForm _actionForm,
                                        HttpServletRequest request, HttpServletResponse response) throws Exception {
        // @formatter:on
        // パラメータ取得
        Account viewer = SessionValidator.getAccount(request);
        // Same cast and checks as the other entry points.
        BinderAttributeForm actionForm = (BinderAttributeForm) _actionForm;
        // -- フォルダ存在チェック
        Binder binder = BinderService.singleton.findById(actionForm.getBinderId());
        // A missing binder throws before any reset.
        if (binder == null) {
            throw new ActionErrorException("Document.message.noBinder", "BRD");
        }
        // フォルダ権限があるかどうか
        BinderAuthorityChecker bac = binder.getAuthorityChecker(viewer);
        // Reset requires the same settings-edit authority as saving.
        if (!bac.isSettingViewEditable()) {
            throw new ActionErrorException("Error.message.accessDenied", "BRD");
        }
        // フォルダ定義ロックがかかっているかどうか
        if (BinderService.singleton.checkBinderDefLock(request, binder, viewer)) {
            // まっさらの編集単位、入力期間、階層関連機能のHierarchyInfoを作成、エクステントアイテムにも適用
            HierarchyInfo hInfo = new HierarchyInfo();
            // The reset info has the same default power groups as when no hierarchy block exists.
            hInfo.setPermitPowerGroup(new String[] { "BinderAdmin", "FormDesigner" });
            actionForm.setParentChildDefns(hInfo);
            // 元の拡張項目を表示する
            setSelectableItemsToRequest(request, binder.getSmartCabinet().getForm());
            // システム定数値を利用する
            if (BinderService.singleton.isHierarchyDepthRestrictOn()) {
                // The default depth comes from a system setting of 5. Values below 2 or above the
                // maximum fall back to 5, keeping it within the 2..max range checked on save.
                int hierarchyDepthDefault = Application.getHibikiApplication().getSystemDefault()
                        .getInt("hibiki.brd.hierarchy.depth-restrict.default",
                                5);
                if (hierarchyDepthDefault < 2 || hierarchyDepthDefault > Application.getHibikiApplication()
                        .getSystemDefault().getInt("hibiki.brd.hierarchy.depth-restrict.max", 30)) {
                    hierarchyDepthDefault = 5;
                }
                // The depth is stored as text, for example "5".
                hInfo.setHierarchyDepth(String.valueOf(hierarchyDepthDefault));
                // Set only inside the limit branch; when the limit is off the attribute is not set
                // here.
                request.setAttribute("hierarchyDepthRestrictOn", true);
            }

            // 属性設定画面のフィルター設定情報をリクエストに設定
            // 既存機能と階層関連機能で異なる
            setFilterInfoToRequest(request, binder, hInfo);
        }
        // Always forwards to the reset page; without the lock the form is left unchanged and no
        // request attributes are added.
        return mapping.findForward("hierarchyReset");
    }

    /**
     * 属性設定画面のフィルター設定情報をリクエストに設定します。
     * 既存機能と階層関連機能で取得方法が異なるため共通化
     *
     * @param request リクエスト
     * @param binder 現在表示しているバインダー
     * @param hInfo フィルター編集権限の判定に使用するHierarchyInfo
     * @throws Exception
     */
    private void setFilterInfoToRequest(HttpServletRequest request, Binder binder, HierarchyInfo hInfo) throws Exception {
        // データフィルター
        List<? extends DataFilter> filterList = null; // 選択できるデータフィルター
        // The cabinet supplies both the filter factory and the form used for inheritable items.
        SmartCabinet cabinet = binder.getSmartCabinet();
        try {
            // 選択できるデータフィルターリスト
            filterList = cabinet.getManager().getDataFilterFactory().getAvailableFilters(cabinet, SessionValidator.getAccount(request));
        } catch (Exception e) {
            // A load failure is logged and filterList stays null, so the request receives a null
            // filter list.
            log.error("Failed to load Filter definition file", e);
        }
        // The page reads the available filters under this constant name.
        request.setAttribute(REQ_AVAILABLE_FILTERS, filterList);
        // 選択されているデータフィルター
        List<Integer> filterIdList = new ArrayList<>();
        // The selected ids come from the given HierarchyInfo, which may be the posted one or a
        // fresh reset one.
        for (int filterId : hInfo.getSelectedFilters()) {
            filterIdList.add(new Integer(filterId));
        }
        // Stored as a list of Integer objects for the page to compare with available filter ids.
        request.setAttribute(REQ_SELECTED_FILTERID_LIST, filterIdList);
        // フィルターとしてのプロパティ継承用
        request.setAttribute("blockMap", BinderAttributeUtil.grepInheritableItem(cabinet.getForm()));
    }

    /**
     * 追加属性設定サブフォルダが存在する場合、CSV出力拡張ファイルのダウンロード設定を変更できなくする
     *
     * @param request
     * @param binder
     * @param hInfo
     * @throws BinderException
     */
    // @formatter:off
    public void setCSVInfoToRequest(HttpServletRequest request, Binder binder,
                                    HierarchyInfo hInfo) throws BinderException {
        // @formatter:on
        // 階層関連機能が有効、またはサブレイアウト・サブフォームがある場合に設定する
        if (hInfo.isEnable()) {
            // With the hierarchy feature enabled the CSV extension section is shown without
            // inspecting the form.
            request.setAttribute("showCSVExtendFeature", true);
        } else {
            // Otherwise the form's blocks are scanned for a list-type layout block or a sub-form.
            SmartForm smartForm = binder.getSmartCabinet().getForm();
            boolean hasSubLayoutOrForm = false;
            FormBlockList blockList = smartForm.getBlockList();
            for (FormBlock block : blockList.getList()) {
                // Matching is by exact type descriptor strings; the first match ends the scan.
                if (block.getTypeDescriptor().equals("ListTypeLayoutBlock") || block.getTypeDescriptor().equals("SubForm")) {
                    hasSubLayoutOrForm = true;
                    break;
                }
            }
            if (hasSubLayoutOrForm) {
                // When neither condition holds the attribute is not set at all, and the page must
                // treat its absence as false.
                request.setAttribute("showCSVExtendFeature", true);
            }
        }
    }

}
