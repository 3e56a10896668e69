/*
 * Struts dispatch action for the table views of one binder's cabinet. Users who may edit a
 * binder's view settings can list, reorder, create, copy, edit piece by piece and delete those
 * views here. Each public handler gets the binder from the form and loads the view through the
 * cabinet's TableViewFactory. On POST it copies form values into the view, saves only for ctx
 * "commit" when its checks pass, then fills request attributes and forwards to a named page.
 * checkAuthority records audit values from func, ctx and the HTTP method, and throws unless the
 * account may edit view settings. State between requests is keyed by a transaction id issued on
 * GET: the viewer AccountList lives in the session (written by toSession, read by fromSession),
 * and the aggregated columns live in a temporary file.
 */
package jp.co.fenritia.hibiki.smartdb.editview;

import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.audit.AuditBean;
import jp.co.fenritia.hibiki.audit.AuditConfig;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.hibiki.smartcab.doclistcache.DocumentListCache;
import jp.co.fenritia.hibiki.smartdb.button.OperationButton;
import jp.co.fenritia.hibiki.smartdb.button.OperationButtonUtil;
import jp.co.fenritia.hibiki.smartdb.category.CategoryItem;
import jp.co.fenritia.hibiki.smartdb.docread.DocumentReadDefinition;
import jp.co.fenritia.hibiki.smartdb.docread.DocumentReadUtils;
import jp.co.fenritia.hibiki.smartdb.editview.validation.EditViewValidator;
import jp.co.fenritia.hibiki.smartdb.editview.validation.ValidateString;
import jp.co.fenritia.hibiki.smartdb.lookfeel.MetaBlockUtil;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.action._BRDDispatchAction;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.BinderLocalGroup;
import jp.co.fenritia.insuite.brd.binder.BinderLocalGroupFactory;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.common.settings.SettingPanels;
import jp.co.fenritia.insuite.common.settings.SettingPanelsContainer;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.CAB;
import jp.co.fenritia.insuite.smartcab.CommonColumnOption;
import jp.co.fenritia.insuite.smartcab.DataFilter;
import jp.co.fenritia.insuite.smartcab.DataFilterFactory;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.TableView;
import jp.co.fenritia.insuite.smartcab.TableViewAggregatedColumn;
import jp.co.fenritia.insuite.smartcab.TableViewColumn;
import jp.co.fenritia.insuite.smartcab.TableViewFactory;
import jp.co.fenritia.insuite.smartcab.action.SetToSessionHandler;
import jp.co.fenritia.insuite.smartcab.helper.CABHelper;
import jp.co.fenritia.insuite.smartcab.impl.MetaBlock;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.plugin.ExtensionProperty;
import jp.co.fenritia.insuite.system.plugin.ExtensionPropertyRegistry;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.utils.KanaConverter;
import jp.co.fenritia.insuite.system.utils.StringUtil;
import jp.co.fenritia.insuite.system.utils.XmlTools;
import jp.co.fenritia.insuite.system.velocity.HibikiActionMessage;
import jp.co.fenritia.insuite.system.velocity.HtmlTool;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EditViewAction extends _BRDDispatchAction {

    /**
     * Shared service used here for title items, definition lock checks, column visibility
     * predicates and converting viewer groups to and from account lists.
     */
    private static final BinderService binderService = BinderService.singleton;

    /**
     * Serializes a map of viewer groups into the view's viewerGroups string and parses it back.
     * fromSession serializes and toSession parses, so both must agree on the format this factory
     * produces.
     */
    private static final BinderLocalGroupFactory binderLocalGroupFactory = BRD.getBinderLocalGroupFactory();

    /**
     * Request attribute names under which handlers hand lists, maps and flags to their pages;
     * list, for example, sets REQ_ALL_VIEWS, REQ_DEFAULT_VIEW_ID and REQ_FILTER_MAP.
     */
    public static final String REQ_ALL_VIEWS = "allViews";

    /**
     * 編集対象のビューを格納するリクエスト属性
     */
    public static final String REQ_TABLE_VIEW = "tableView";

    public static final String REQ_ITEM_MAP = "itemMap";

    public static final String REQ_ITEM_ID_LIST = "itemIdList";

    public static final String REQ_INVISIBLE_ITEMS = "invisibleItems";

    public static final String REQ_AVAILABLE_FILTERS = "availableFilters";

    public static final String REQ_AGGREGATED_COLUMNS = "aggregatedColumns";

    public static final String REQ_AGGREGATABLE_ITEMS = "aggregatableItems";

    public static final String REQ_AGGREGATABLE_COLUMN_TYPES = "aggregatableItemTypes";

    public static final String REQ_SORTABLE_COLUMNS = "sortableColumns";

    public static final String REQ_CATEGORY_COLUMNS = "categoryColumns";

    private static final String REQ_VIEWER_LIST = "viewerList";

    public static final String REQ_FILTER_MAP = "filterMap";

    protected static final String REQ_VIEWER_SELECT_LIST = "viewerSelectList";

    private static final String REQ_DEFAULT_SORT_COLUMNS = "defaultColumns";

    private static final String REQ_TABLE_TITLE = "title";

    private static final String REQ_TABLE_TITLE_KEY = "titleKey";

    /**
     * Column key of the document title column. columns compares column keys with it to drop title
     * columns when the form has no title item, and list passes it to the page under
     * REQ_TABLE_TITLE_KEY.
     */
    private static final String TableTitleKey = "title";

    /**
     * Request attribute holding the comma-joined keys of the view's default sort columns, built at
     * the end of columns.
     */
    private static final String DefaultSortColumnKey = "DefaultSortColumnKey";

    private static final String REQ_DEFAULT_VIEW_ID = "defaultViewId";

    /**
     * Message bundle name passed along with the EditView error messages thrown or queued by the
     * handlers.
     */
    public static final String BRD_EDITVIEW = "BRD_EditView";

    protected static final int VIEW_TREE_TYPE_0 = 0;

    protected static final int VIEW_TREE_TYPE_1 = 1;

    protected static final int VIEW_TREE_TYPE_2 = 2;

    protected static final int VIEW_TREE_TYPE_3 = 3;

    public static final String[] VIEW_COMMON_INFO_KEYS = {"updDate", "updAccount", "regDate", "regAccount"};

    public static final String[] VIEW_CUSTOM_DATA_KEYS = {"CheckBox", "Radio", "Select", "Date", "AccountList",
            "AccountChoice", "DataRecordSelector"};

    /**
     * Prefix of the session attribute that holds the viewer AccountList during an edit. The full
     * name is this prefix, an underscore and the transaction id, so two edits in the same session
     * keep separate lists.
     */
    public static final String SEL_VIEWER = "brdTableViewViewer";

    public static final String SES_VISIBLE_LIST = "brdVisibleItemList";

    /**
     * 対象設定
     */
    @Override
    protected ActionForward checkAuthority(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request, HttpServletResponse response, String method) throws Exception {
        // 監査ログ用の値をリクエストにセット
        EditViewForm actionForm = (EditViewForm) _actionForm;
        // Audit values depend on func, ctx and the HTTP method. On POST, a commit of aggregates,
        // detail or columns, a commit of filter or tree, and a search carrying setFilter are all
        // recorded as viewUpdate; doDelete is recorded as viewDelete and doInsert as viewInsert. A
        // GET of detail is recorded as viewEdit. Any other combination records no audit values
        // here.
        String func = actionForm.getFunc();
        String ctx = actionForm.getCtx();
        if (func != null && "POST".equalsIgnoreCase(request.getMethod())) {
            // ctx must be exactly "commit" in this branch, while the filter and tree branch below
            // compares it ignoring case.
            if (((func.equals("aggregates")) || (func.equals("detail")) || (func.equals("columns"))) && ("commit".equals(ctx))) {
                AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "viewUpdate", "BRD");
                AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective, String.valueOf(actionForm.getBinderId()), "BRD");
                AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.target, String.valueOf(actionForm.getViewId()), "BRD");
            } else if (func.equals("doDelete")) {
                AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "viewDelete", "BRD");
                AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective, String.valueOf(actionForm.getBinderId()), "BRD");
                AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.target, String.valueOf(actionForm.getViewId()), "BRD");
            } else if (func.equals("doInsert")) {
                // No target is set for an insert; doInsert adds the new view id as the audit
                // target only after its save succeeds.
                AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "viewInsert", "BRD");
                AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective, String.valueOf(actionForm.getBinderId()), "BRD");
            } else if (func.equals("search") && request.getParameter("setFilter") != null) {
                AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "viewUpdate", "BRD");
                AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective, String.valueOf(actionForm.getBinderId()), "BRD");
                AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.target, String.valueOf(actionForm.getViewId()), "BRD");
            } else if ((func.equals("filter") || func.equals("tree")) && ctx != null && "commit".equalsIgnoreCase(ctx)) {
                AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "viewUpdate", "BRD");
                AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective, String.valueOf(actionForm.getBinderId()), "BRD");
                AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.target, String.valueOf(actionForm.getViewId()), "BRD");
            }
        } else if (func != null && "GET".equalsIgnoreCase(request.getMethod())) {
            // Only detail is audited on GET; detail itself adds the OK result when its GET
            // completes.
            if (func.equals("detail")) {
                AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "viewEdit", "BRD");
                AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective, String.valueOf(actionForm.getBinderId()), "BRD");
                AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.target, String.valueOf(actionForm.getViewId()), "BRD");
            }
        }
        // 権限チェック
        Account account = SessionValidator.getRequestAccount();

        // The binder comes from the form. A null binder means the binder does not exist, and the
        // request ends with an error before any rights are checked.
        Binder binder = actionForm.getBinder();

        // 書庫がnullの場合は書庫が存在しないため、エラーとする。
        if (binder == null) {
            throw new ActionErrorException("Document.message.noBinder", "BRD");
        }

        // The authority checker is specific to this account and binder. Without view-settings edit
        // rights, an access-denied ActionErrorException is thrown.
        BinderAuthorityChecker authorityChecker = binder.getAuthorityChecker(account);

        if (!authorityChecker.isSettingViewEditable()) {
            throw new ActionErrorException("Error.message.accessDenied", "BRD");
        }
        // Null is returned when both checks pass; failures are raised as exceptions, never as a
        // forward.
        return null;
    }

    /**
     * 対象一覧
     */
    public ActionForward list(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request, HttpServletResponse response) throws Exception {

        // Shows all views of one group, and on POST applies a reorder or a default-view change
        // first. doDelete also ends here, so this page renders after a deletion too.
        EditViewForm actionForm = (EditViewForm) _actionForm;

        Binder binder = actionForm.getBinder();
        request.setAttribute("binder", binder);

        SmartCabinet cabinet = binder.getSmartCabinet();
        SmartForm form = cabinet.getForm();
        // A cabinet without a form cannot list views, so the error page is shown with the
        // localized noForm message and nothing below runs.
        if (form == null) {
            request.setAttribute("errorMessage", new HibikiMessageTool(SessionValidator.getRequestLocale()).get("Document.message.noForm", "BRD"));
            return mapping.findForward("error-page");
        }

        // err is true when checkBinderDefLock returns false. In that case a POST reorder or
        // default change is ignored and the list is only displayed.
        boolean err = ! BinderService.singleton.checkBinderDefLock(request, binder, SessionValidator.getRequestAccount());

        FormItem titleItem = binderService.getDocumentTitleItem(form);

        TableViewFactory tvf = cabinet.getManager().getTableViewFactory();

        List<TableView> _allViews;
        // The group parameter selects the views: exactly the DELETED_DOC_VIEW name lists
        // deleted-document views, and any other value, null included, lists the normal ones.
        if (TableView.ViewGroup.DELETED_DOC_VIEW.toString().equals(actionForm.getGroup())) {
            _allViews = tvf.getAllDeletedGroupViews(cabinet);
        } else {
            _allViews = tvf.getAllNormalGroupViews(cabinet);
        }

        // allViews is a separate list holding the same view objects in factory order, so
        // upPosition can replace it with a reordered list. The column removals below act on the
        // view objects themselves.
        List<TableView> allViews = new ArrayList<TableView>(_allViews.size());
        for (int i = 0; i < _allViews.size(); i++) {
            allViews.add(_allViews.get(i));
        }

        // Changes run only on POST with no lock error. ctx "up" moves the view with viewId one
        // place up and saves new sort levels. "default_" followed by a group name stores viewId as
        // that group's default view. Any other ctx, such as "commit" arriving from doDelete,
        // changes nothing.
        if (!err && "POST".equals(request.getMethod())) {
            String ctx = actionForm.getCtx();

            if ("up".equals(ctx)) {
                allViews = upPosition(tvf, allViews, actionForm.getViewId());
            } else if (("default_" + TableView.ViewGroup.NORMAL_DOC_VIEW.toString()).equals(ctx)) {
                setNormalDocGroupDefaultViewId(binder, actionForm.getViewId());
            } else if (("default_" + TableView.ViewGroup.DELETED_DOC_VIEW.toString()).equals(ctx)) {
                setDeletedDocGroupDefaultViewId(binder, actionForm.getViewId());
            }
        }
        // 文書既読数が無効な場合、一覧の表示項目から文書既読数の列を削除
        DocumentReadDefinition readDefns = DocumentReadUtils.getReadDefns(binder.getSmartCabinet());
        // These removals come after any save in this method, so they only shape what the page
        // shows. docReadCount columns are dropped from every view when document read tracking is
        // disabled.
        for (TableView tv : allViews) {
            if (tv.getColumnList() != null) {
                //文書既読アカウント一覧(docReadCount)
                if (!readDefns.isEnable()) {
                    TableViewHelper.removeColumn(tv.getColumnList(), "docReadCount");
                }
            }
        }
        
        // 主文書
        MetaBlock metaBlock = binder.getSmartCabinet().getForm().findMetaBlock();
        // mainRecord columns stay only when the meta block enables both sub forms and the main
        // record.
        if (!MetaBlockUtil.isEnableSubForm(metaBlock) || !MetaBlockUtil.isEnableMainRecord(metaBlock)) {
            for (TableView tv : allViews) {
                if (tv.getColumnList() != null) {
                    //共通情報項目.主文書(mainRecord)
                    TableViewHelper.removeColumn(tv.getColumnList(), "mainRecord");
                }
            }
        }
        // 処理開始
        if (!binderService.isProcessStartBinder(binder)) {
            // startProcess columns stay only for a binder the service reports as a process-start
            // binder.
            for (TableView tv : allViews) {
                if (tv.getColumnList() != null) {
                    //共通情報項目.処理開始(startProcess)
                    TableViewHelper.removeColumn(tv.getColumnList(), "startProcess");
                }
            }
        }
        // The list set here is the possibly reordered one, so the page shows the new order right
        // after an "up".
        request.setAttribute(REQ_ALL_VIEWS, allViews);
        request.setAttribute(REQ_TABLE_TITLE_KEY, TableTitleKey);
        // 0 stands for "no title item", since form item ids are used otherwise.
        if (titleItem == null) {
            request.setAttribute(REQ_TABLE_TITLE, 0);
        } else {
            request.setAttribute(REQ_TABLE_TITLE, titleItem.getId());
        }
        // The default view is looked up within the listed group. getDefaultViewId falls back to
        // the first listed view when the stored id is not among them. Unlike the selection above,
        // this group comparison ignores case.
        request.setAttribute(REQ_DEFAULT_VIEW_ID,
                getDefaultViewId(
                        binder,
                        allViews,
                        TableView.ViewGroup.DELETED_DOC_VIEW.toString().equalsIgnoreCase(actionForm.getGroup())
                            ? TableView.ViewGroup.DELETED_DOC_VIEW : TableView.ViewGroup.NORMAL_DOC_VIEW));
        
        // フィルター検索画面用キャビネットデータ取得。
        request.setAttribute(REQ_FILTER_MAP, getFilterMap(request, binder, actionForm));
        
        // キャッシュ・テーブル検索機能の利用可否確認
        request.setAttribute("enableCacheTableForSearch", enableCacheTableForSearch(cabinet));

        // Bulk operation, recycle bin and force-display flags come from the form's meta block and
        // let the page decide which columns and links to offer.
        boolean enableBulkOperation = MetaBlockUtil.isEnableBulkOperation(cabinet.getForm().findMetaBlock());
        request.setAttribute("enableBulkOperation", enableBulkOperation);
        request.setAttribute("forceDisplayBulkOperation", MetaBlockUtil.isForceDisplayBulkOperation(cabinet.getForm().findMetaBlock()));
        
        request.setAttribute("enableRecycleBin", MetaBlockUtil.isEnableRecycleBin(cabinet.getForm().findMetaBlock()));
        return mapping.findForward("list");
    }
    /**
     * Builds a map from filter id to filter for the filter-search page. Deleted-document views
     * also get the filters meant for deleted records. Any exception while loading is logged and
     * the map filled so far is returned, so the list page still renders.
     */
    private Map<Integer, DataFilter> getFilterMap(HttpServletRequest request, Binder binder, EditViewForm actionForm) throws SmartCabinetException, BinderException {

        Map<Integer, DataFilter> filterMap = new HashMap<>();
        try {
            DataFilterFactory dataFilterFactory = binder.getSmartCabinet().getManager().getDataFilterFactory();
            List<? extends DataFilter> filterList;
            // The group is passed here as the form's string; isDeletedDocumentView accepts either
            // that string or the enum.
            if (isDeletedDocumentView(actionForm.getGroup())) {
                // 削除済み文書を表示する場合、削除済み文書用のフィルターも表示する。
                filterList = dataFilterFactory.getAllFilters(binder.getSmartCabinet());
            } else {
                // 通常、削除済み文書用のフィルターは表示しない。
                filterList = dataFilterFactory.getFiltersWithoutDelTypeRecord(binder.getSmartCabinet());
            }
            for (DataFilter filter : filterList) {
                // Filters sharing an id keep only the last one in factory order.
                filterMap.put(filter.getId(), filter);
            }
        } catch (Exception e) {
            log.error("Failed to load Filter definition file", e);
        }

        return filterMap;
    }

    /**
     * Moves the view with viewId one place up. Each other view is held in prev and only written
     * out once the next view is known; when the target turns up, it is written first and the held
     * view after it. Example: [A, B, C] with C as target gives [A, C, B]. If the target is first,
     * prev is still null and nothing is written after it.
     */
    private List<TableView> upPosition(TableViewFactory tvf, List<TableView> allViews, int viewId) {
        List<TableView> newList = new ArrayList<TableView>();
        TableView prev = null;
        for (TableView v : allViews) {
            // Ids are compared with ==. A viewId that matches no view leaves the order unchanged,
            // and the loop below then only renumbers the levels.
            if (v.getId() == viewId) {
                newList.add(v);
                if (prev != null) {
                    newList.add(prev);
                }
                // Clearing prev stops the view that was just written after the target from being
                // written a second time on the next step.
                prev = null;
            } else {
                if (prev != null) {
                    newList.add(prev);
                }
                prev = v;
            }
        }
        // The view still held when the loop ends is written last.
        if (prev != null) {
            newList.add(prev);
        }

        Account account = SessionValidator.getRequestAccount();

        // Sort levels are renumbered 1..n in list order, skipping the null entry, and each view is
        // saved on its own. A failed save is only logged, so the remaining views are still saved
        // with their new levels.
        int sortOrder = 0;
        for (TableView v : newList) {
            // nullは飛ばす
            if (v == null) {
                continue;
            }
            sortOrder++;
            v.setSortLevel(sortOrder);
            try {
                // Each view is saved with the factory's three-argument save, one view at a time,
                // inside the same request as the reorder.
                tvf.save(v, account, false);
            } catch (SmartCabinetException e) {
                log.error(e.getMessage(), e);
            }
        }
        // The returned list is what list shows. Its order equals the new sort levels except where
        // a save failed and was only logged.
        return newList;
    }

    /**
     * 対象登録
     */

    public ActionForward insert(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request, HttpServletResponse response) throws Exception {

        // Shows the form for a new view. GET starts a fresh edit; POST re-renders the form after
        // doInsert or a form event, using the values the user submitted.
        Session session = SessionValidator.getRequestSession();

        // エラーメッセージリスト
        ActionMessages messages = new ActionMessages();

        EditViewForm actionForm = (EditViewForm) _actionForm;

        Binder binder = actionForm.getBinder();
        SmartCabinet cabinet = binder.getSmartCabinet();

        BinderService.singleton.checkBinderDefLock(request, binder, SessionValidator.getRequestAccount());

        TableViewFactory tvf = cabinet.getManager().getTableViewFactory();
        // A new, unsaved view object is created on every call. On POST, the submitted values
        // rebuild it through fromSession.
        TableView tv = tvf.create(cabinet);

        // GET issues a new transaction id and stores an empty viewer list under it, so fromSession
        // on the following POST finds a list to read. The group is taken from the request so that
        // a new deleted-document view can be started.
        if ("GET".equalsIgnoreCase(request.getMethod())) {
            // 新しく対象を作った場合は編集セッションIDを更新する。
            actionForm.setTransactionId(SetToSessionHandler.issueTransactionId());
            session.setAttribute(SEL_VIEWER + "_" + actionForm.getTransactionId(), new AccountList());
            
            if (isDeletedDocumentView(actionForm.getGroup())) {
                tv.setGroup(TableView.ViewGroup.DELETED_DOC_VIEW);
            } else {
                tv.setGroup(TableView.ViewGroup.NORMAL_DOC_VIEW);
            }
        } else {
            // fromSession copies form and session values into the new view and queues validation
            // messages. Its error flag is not used here.
            fromSession(tv, session, actionForm, messages);

            // Only func "insert" marks the form as edited; a re-render coming from doInsert keeps
            // the edited flag doInsert left.
            if ("insert".equals(actionForm.getFunc())) {
                actionForm.setEdited(true);
            }
        }
        request.setAttribute(REQ_TABLE_VIEW, tv);
        // The group is written back to the form so the next request keeps creating the same kind
        // of view.
        actionForm.setGroup(tv.getGroup().toString());

        // The viewer list shown is the one stored under the current transaction id, which is empty
        // for a fresh GET.
        request.setAttribute(REQ_VIEWER_LIST, session.getAttribute(SEL_VIEWER + "_" + actionForm.getTransactionId()));

        setBinderAttributeToRequest(request, cabinet);
        // Deleted-document views show the recycle-bin icon instead of the default one.
        if (isDeletedDocumentView(actionForm.getGroup())) {
            request.setAttribute("appIcon", new HtmlTool().imageURL("ctm_navi02_ico_recyclebin"));
        }

        return mapping.findForward("insert");
    }

    /**
     * 既存の対象をコピー
     */
    public ActionForward reuse(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request, HttpServletResponse response) throws Exception {

        Session session = SessionValidator.getSession(request);

        EditViewForm actionForm = (EditViewForm) _actionForm;

        Binder binder = actionForm.getBinder();
        SmartCabinet cabinet = binder.getSmartCabinet();

        TableViewFactory tvf = cabinet.getManager().getTableViewFactory();
        // Copies an existing view: the source is loaded by viewId and shown on the insert page
        // with an altered name and key. Nothing is saved here; doInsert creates the copy from
        // copyFromViewId.
        TableView tv = tvf.load(cabinet, actionForm.getViewId());
        if (tv == null) {
            throw new ActionErrorException("EditView.message.noCopyView", BRD_EDITVIEW);
        }

        BinderService.singleton.checkBinderDefLock(request, binder, SessionValidator.getRequestAccount());

        // On GET the source id is kept in copyFromViewId for doInsert, and a new transaction id is
        // issued so the copy's viewer list lives under its own session key.
        if ("GET".equalsIgnoreCase(request.getMethod())) {
            // コピー元のviewIdを一時保存
            actionForm.setCopyFromViewId(actionForm.getViewId());
            // 新しく対象を作った場合は編集セッションIDを更新する。
            actionForm.setTransactionId(SetToSessionHandler.issueTransactionId());

            // The source's viewers are stored under the new transaction id, so the copy starts
            // with the same viewer restriction.
            toSession(tv, session, actionForm);

            HibikiMessageTool tool = new HibikiMessageTool();
            // The localized copy prefix is put in front of the source name; nothing in reuse saves
            // this object.
            tv.setName(tool.get("prefix.copy") + tv.getName());
            // copyKey finds a key unused by any view and no longer than 150 characters.
            tv.setKey(copyKey(cabinet, tv.getKey()));
        }
        request.setAttribute(REQ_TABLE_VIEW, tv);
        // A POST to reuse skips the GET block, so it shows the loaded view with its stored name
        // and key and the viewer list already in the session.
        request.setAttribute(REQ_VIEWER_LIST, session.getAttribute(SEL_VIEWER + "_" + actionForm.getTransactionId()));

        setBinderAttributeToRequest(request, cabinet);
        if (isDeletedDocumentView(actionForm.getGroup())) {
            request.setAttribute("appIcon", new HtmlTool().imageURL("ctm_navi02_ico_recyclebin"));
        }

        return mapping.findForward("insert");
    }

    /**
     * コピー先のキーを、既存のキーと重複せず150文字以内になるように生成する
     */
    private String copyKey(SmartCabinet cabinet, String key) throws SmartCabinetException {
        // Null or empty keys need no uniqueness and are returned unchanged.
        if (StringUtils.isEmpty(key)) {
            return key;
        }
        Locale locale = SessionValidator.getRequestSession().getLocale();
        // The suffix comes from the BRD message resources in the session locale, so the generated
        // key depends on that locale.
        String suffix = new HibikiMessageTool().getMessageResources("BRD").getMessage(locale, "Binder.item.copy.suffix");
        int idx = 1;
        String tmpKey = key;
        // The loop runs while the candidate key+suffix+idx already belongs to a view or exceeds
        // 150 characters. Each pass tries the next number.
        while (TableViewDAO.findViewIdByKey(cabinet, tmpKey + suffix + idx) != null || (tmpKey + suffix + idx).length() > 150) {
            idx++;
            // When the next number would push the candidate past 150 characters, the base is cut
            // to 150 minus the length of suffix+idx, and counting restarts at 1. Example with a
            // 148-character key and a 5-character suffix: key+suffix+1 is 154, idx becomes 2, the
            // base is cut to 144, and key+suffix+1 is then exactly 150.
            if ((tmpKey + suffix + idx).length() > 150) {
                //文字数が150を超える場合はキーを切り詰めて1から数えなおし。
                tmpKey = StringUtils.left(tmpKey, 150 - (suffix + idx).length());
                idx = 1;
            }
        }
        // The candidate returned is the one for which the loop condition last failed: unused and
        // within 150 characters.
        return tmpKey + suffix + idx;
    }

    /**
     * 新しい対象を作成
     */
    public ActionForward doInsert(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request, HttpServletResponse response) throws Exception {
        ActionMessages messages = new ActionMessages();
        Session session = SessionValidator.getRequestSession();
        Account account = SessionValidator.getRequestAccount();

        EditViewForm actionForm = (EditViewForm) _actionForm;

        boolean err = false;

        // A failed definition lock check blocks the save but still lets the form be rebuilt and
        // shown.
        if (! BinderService.singleton.checkBinderDefLock(request, actionForm.getBinder(), account)) {
            err = true;
        }

        // Only a POST with ctx "commit", in any case, creates a view. Every other call goes
        // straight to insert, which redraws the form.
        if ("POST".equalsIgnoreCase(request.getMethod())
                && "commit".equalsIgnoreCase(actionForm.getCtx())) {

            Binder binder = actionForm.getBinder();
            SmartCabinet cabinet = binder.getSmartCabinet();

            TableViewFactory tvf = cabinet.getManager().getTableViewFactory();
            TableView tableView = null;

            // With a copy source set, the source view is reloaded so the new view keeps its
            // columns and other settings the form does not carry. Its id is reset to 0 before
            // saving.
            if (actionForm.getCopyFromViewId() > 0) {
                // コピー元のviewIdを指定した場合、そのidを持つ対象を参照し以降の処理を行う。
                tableView = tvf.load(cabinet, actionForm.getCopyFromViewId());
                if (tableView == null) {
                    throw new ActionErrorException("EditView.message.noCopyView", BRD_EDITVIEW);
                }
                tableView.setId(0);
            } else {
                tableView = tvf.create(cabinet);
            }

            // fromSession overwrites the form-backed settings and viewers and reports validation
            // errors, which are ORed into the lock error.
            err |= fromSession(tableView, session, actionForm, messages);

            // The sort level is set just before the save so the new view goes after the views that
            // already exist.
            if (!err) {
                // 表示順の最後の項目として保存
                setInsertSortLevel(tableView, cabinet);
                try {
                    tvf.save(tableView, account);
                    // The audit target can only be set after the save, when the view has its id.
                    AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.target, String.valueOf(tableView.getId()), "BRD");
                    AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "BRD");

                    actionForm.setEdited(false);
                    actionForm.setViewId(tableView.getId());
                    // The copy source is cleared so later inserts in this form start from an empty
                    // view again.
                    actionForm.setCopyFromViewId(0);
                    return mapping.findForward("insert-receipt");
                } catch (SmartCabinetException e) {
                    // A save failure caused by IllegalArgumentException is shown as a key message.
                    // Other causes are only logged. Either way the form is redrawn through insert.
                    if (e.getCause() instanceof IllegalArgumentException) {
                        messages.add("key", new HibikiActionMessage(e));
                    } else {
                        log.error("Fail to save the view object.", e);
                    }
                }
            }
        }

        // Messages are saved before insert runs. On POST, insert runs fromSession again on a fresh
        // view and can add its own messages.
        saveMessages(request, messages);
        return insert(mapping, actionForm, request, response);
    }

    /**
     * Gives the new view a sort level one above the last view returned by getAllViews, or 1 when
     * the cabinet has no views. Example: a last view at level 4 gives 5. The last list element is
     * taken as the end of the order.
     */
    private void setInsertSortLevel(TableView tableView, SmartCabinet cabinet) throws Exception {
        TableViewFactory tvf = cabinet.getManager().getTableViewFactory();
        List<TableView> allViews = tvf.getAllViews(cabinet);
        if (allViews.isEmpty()) {
            tableView.setSortLevel(1);
        } else {
            TableView lastView = allViews.get(allViews.size() - 1);
            tableView.setSortLevel(lastView.getSortLevel() + 1);
        }
    }

    /**
     * [詳細]
     */
    public ActionForward detail(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request, HttpServletResponse response) throws Exception {

        ActionMessages messages = new ActionMessages();
        Session session = SessionValidator.getSession(request);
        Account account = SessionValidator.getAccount(request);

        EditViewForm actionForm = (EditViewForm) _actionForm;

        Binder binder = actionForm.getBinder();
        SmartCabinet cabinet = binder.getSmartCabinet();
        TableViewFactory tvf = cabinet.getManager().getTableViewFactory();
        // Loads the view's general settings page. GET starts an edit by storing its viewers in the
        // session; POST applies the form and saves on "commit".
        TableView tv = tvf.load(cabinet, actionForm.getViewId());

        if (tv == null) {
            throw new ActionErrorException("EditView.message.noView", BRD_EDITVIEW);
        }
        // The group comes from the stored view, not the request, so panel icons and later links
        // follow the view's real group.
        actionForm.setGroup(tv.getGroup().toString());

        // 書庫定義のロックを確認
        boolean err = false;
        // A failed lock check keeps POST commits from saving but the form still reflects the
        // submitted values.
        if (! BinderService.singleton.checkBinderDefLock(request, actionForm.getBinder(), account)) {
            err = true;
        }

        // A new transaction id is issued on each GET, and toSession stores the view's viewer list
        // under it for the POSTs that follow.
        if ("GET".equalsIgnoreCase(request.getMethod())) {
            // transactionIDの発行
            actionForm.setTransactionId(SetToSessionHandler.issueTransactionId());
            // 閲覧者をセッションに格納
            toSession(tv, session, actionForm);
            //正常に終了していることを監査ログに記録する。
            AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "BRD");
        } else {
            // fromSession applies the form and session values and ORs its validation errors into
            // err.
            err |= fromSession(tv, session, actionForm, messages);

            // The save needs no error and ctx exactly "commit"; otherwise the changes stay only in
            // this request's view object.
            if (!err && "commit".equals(actionForm.getCtx())) {
                try {
                    tvf.save(tv, account);

                    // Temporary files tied to this transaction id are cleared once the save
                    // succeeds.
                    if (!StringUtils.isEmpty(actionForm.getTransactionId())) {
                        SetToSessionHandler.clearTemporaryFiles(actionForm.getTransactionId());
                    }
                    //正常に終了していることを監査ログに記録する。
                    AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "BRD");

                    actionForm.setEdited(false);
                    // 更新完了メッセージ
                    messages.add("receipt", new ActionMessage("EditView.message.receiptForUpdate.details"));
                } catch (SmartCabinetException e) {
                    if (e.getCause() instanceof IllegalArgumentException) {
                        messages.add("key", new HibikiActionMessage(e));
                    } else {
                        log.error("Fail to save the view object.", e);
                    }
                }
            }
            // Any POST other than a commit marks the form edited. A commit that fails validation
            // or saving leaves the edited flag as it was.
            if (!"commit".equals(actionForm.getCtx())) {
                actionForm.setEdited(true);
            }
        }

        request.setAttribute(REQ_TABLE_VIEW, tv);
        // The page reads the viewer list from the session under the form's transaction id, so a
        // missing id shows no viewers.
        request.setAttribute(REQ_VIEWER_LIST, session.getAttribute(SEL_VIEWER + "_" + actionForm.getTransactionId()));

        setPanelContainer(request, tv);
        setBinderAttributeToRequest(request, cabinet);

        saveMessages(request, messages);

        return mapping.findForward("detail");
    }

    /**
     * Sets up the settings side panel for a view: the title is the view name and the icon depends
     * on the group. The request must already hold a "panelPermissionChecker" attribute, because
     * setParameter is called on it directly.
     */
    private void setPanelContainer(HttpServletRequest request, TableView tv) {
        SettingPanelsContainer.setToRequest(request, tv.getName());
        SettingPanels settingPanels = SettingPanelsContainer.findById("smartdb-editview");
        if (isDeletedDocumentView(tv.getGroup())) {
            settingPanels.setIconFilename("ctm_navi02_ico_recyclebin");
        } else {
            settingPanels.setIconFilename("ctm_navi02_ico_doclistset");
        }
        // enableBulkOperation is passed into the permission context so the panel can decide
        // whether to offer the bulk operation page.
        SettingPanelsContainer.SettingPanelsPermissionContext permissionContext = (SettingPanelsContainer.SettingPanelsPermissionContext) request.getAttribute("panelPermissionChecker");
        boolean enableBulkOperation = MetaBlockUtil.isEnableBulkOperation(tv.getCabinet().getForm().findMetaBlock());
        permissionContext.setParameter("enableBulkOperation", enableBulkOperation);
    }

    /**
     * Copies the meta block's feature flags and force-display flags into request attributes for
     * the view pages, and adds whether cache-table search is available.
     */
    private void setBinderAttributeToRequest(HttpServletRequest request, SmartCabinet cabinet) {
        MetaBlock metaBlock = cabinet.getForm().findMetaBlock();
        request.setAttribute("enablePrinter", MetaBlockUtil.isEnablePrinter(metaBlock));
        request.setAttribute("enableInfo", MetaBlockUtil.isEnableInfo(metaBlock));
        request.setAttribute("enableGraph", MetaBlockUtil.isEnableGraph(metaBlock));
        request.setAttribute("enableCSVExport", MetaBlockUtil.isEnableCSVExport(metaBlock));
        request.setAttribute("forceDisplayPrinter", MetaBlockUtil.isForceDisplayPrinter(metaBlock));
        request.setAttribute("forceDisplayInfo", MetaBlockUtil.isForceDisplayInfo(metaBlock));
        request.setAttribute("forceDisplayGraph", MetaBlockUtil.isForceDisplayGraph(metaBlock));
        request.setAttribute("forceDisplayCSVExport", MetaBlockUtil.isForceDisplayCSVExport(metaBlock));

        // キャッシュ・テーブル検索機能の利用可否確認
        request.setAttribute("enableCacheTableForSearch", enableCacheTableForSearch(cabinet));
    }
    
    /**
     * 書庫のキャッシュ・テーブル検索機能の利用可否を判定する
     * 
     * @param cabinet 書庫のCAB
     * @return true=キャッシュ・テーブル検索機能を利用する、 false=キャッシュ・テーブル検索機能を利用しない
     */
    private boolean enableCacheTableForSearch(SmartCabinet cabinet) {
        // A database session is opened only for this lookup and closed in finally, even when the
        // lookup throws.
        final DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
        String cacheTableName = null;
        try {
            // note: 書庫キャッシュテーブルが生成されていない場合、テーブル名はnullとして返却される
            cacheTableName = DocumentListCache.getDocTableNameForSearch(db, cabinet);
        } finally {
            db.close();
        }
        // Availability means a cache table name exists; when none has been generated the lookup
        // yields null and this returns false.
        return cacheTableName != null;
    }

    /**
     * [列の編集]
     */
    public ActionForward columns(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request, HttpServletResponse response) throws Exception {

        ActionMessages messages = new ActionMessages();
        Session session = SessionValidator.getSession(request);
        Account account = SessionValidator.getAccount(request);

        EditViewForm actionForm = (EditViewForm) _actionForm;

        Binder binder = actionForm.getBinder();
        SmartCabinet cabinet = binder.getSmartCabinet();
        SmartForm form = cabinet.getForm();
        // Edits the view's visible columns and default sorts. The candidate lists of common and
        // custom columns are built and pruned first, so the form's keys are resolved only against
        // columns allowed for this binder, view group and account.
        FormItem titleItem = binderService.getDocumentTitleItem(form);
        // The form's item map and its ids, sorted in ascending order, go to the page.
        if (form != null) {
            Map<Integer, FormItem> itemMap = form.getItemMap();
            request.setAttribute(REQ_ITEM_MAP, itemMap);
            List<Integer> itemIdList = new ArrayList<Integer>(itemMap.keySet());
            Collections.sort(itemIdList);
            request.setAttribute(REQ_ITEM_ID_LIST, itemIdList);
        }

        TableViewFactory tvf = cabinet.getManager().getTableViewFactory();
        // The cast to TableViewImpl is needed for the column list, default sort and property
        // methods used below.
        TableViewImpl tv = (TableViewImpl) tvf.load(cabinet, actionForm.getViewId());

        if (tv == null) {
            throw new ActionErrorException("EditView.message.noView", BRD_EDITVIEW);
        }

        boolean valid = true;

        // valid starts false when the lock check fails. Validators below can also clear it, and it
        // alone gates the commit.
        if (! BinderService.singleton.checkBinderDefLock(request, actionForm.getBinder(), account)) {
            valid = false;
        }

        // Without a title item, columns keyed "title" are removed from the view before anything
        // else uses the list.
        if (titleItem == null) {
            // タイトル項目が設定されていない場合、一覧のタイトル項目を削除する。
            for (int i = 0; i < tv.getColumnList().size(); i ++) {
                if (TableTitleKey.equals(((TableViewColumnImpl) tv.getColumnList().get(i)).getKey())) {
                    tv.getColumnList().remove(i);
                }
            }
        }

        // The delete information columns are offered only for views in the deleted-document group.
        // Document-like columns are then appended to the same candidate list.
        List<TableViewColumn> commonColumns = tvf.getCommonColumns(new CommonColumnOption().
                setNeedDelInfoColumn(tv.isDeletedGroup()));
        commonColumns.addAll(tvf.getDocumentLikeColumns(form));

        if (titleItem == null) {
            TableViewHelper.removeColumn(commonColumns, "title");
        }
        // Parent and child columns are removed from both the candidates and the view when the form
        // has no hierarchy feature or the view lists deleted documents.
        if (!binderService.isHierarchyFeatureEnable(form) || TableView.ViewGroup.DELETED_DOC_VIEW.equals(tv.getGroup())) {
            TableViewHelper.removeColumn(commonColumns, "parent");
            TableViewHelper.removeColumn(commonColumns, "child");
            TableViewHelper.removeColumn(tv.getColumnList(), "parent");
            TableViewHelper.removeColumn(tv.getColumnList(), "child");
        }
        // 文書既読数が無効な場合、一覧の表示項目と共通項目に文書既読数の列を削除
        DocumentReadDefinition readDefns = DocumentReadUtils.getReadDefns(binder.getSmartCabinet());
        // docReadCount is removed from both lists when read tracking is disabled. For
        // deleted-document views it is also removed from the candidates, together with every
        // common button column except "recovery".
        if (!readDefns.isEnable()) {
            //文書既読アカウント一覧(docReadCount)
            TableViewHelper.removeColumn(tv.getColumnList(), "docReadCount");
            TableViewHelper.removeColumn(commonColumns, "docReadCount");
        }

        // 削除済み文書一覧用
        if (TableView.ViewGroup.DELETED_DOC_VIEW.equals(tv.getGroup())) {
            // 削除済み文書一覧では使用出来ないボタンの設定を削除 ただし、レコード復元ボタンを除く
            TableViewColumn.COMMON_INFO_BUTTONS.stream()
                .filter(((Predicate<String>) "recovery"::equals).negate())
                .forEach(column -> TableViewHelper.removeColumn(commonColumns, column));
            
            //文書既読アカウント一覧(docReadCount)も削除済み文書一覧では使用できない
            TableViewHelper.removeColumn(commonColumns, "docReadCount");
        }
        // 主文書
        if (!MetaBlockUtil.isEnableSubForm(form.findMetaBlock()) || !MetaBlockUtil.isEnableMainRecord(form.findMetaBlock())) {
            //共通情報項目.主文書(mainRecord)
            TableViewHelper.removeColumn(tv.getColumnList(), "mainRecord");
            // mainRecord and startProcess follow the same conditions as in list, but here they are
            // removed from the candidates too, so they cannot be added back.
            TableViewHelper.removeColumn(commonColumns, "mainRecord");
        }
        // 処理開始
        if (!binderService.isProcessStartBinder(binder)) {
            //共通情報項目.処理開始(startProcess)
            TableViewHelper.removeColumn(tv.getColumnList(), "startProcess");
            TableViewHelper.removeColumn(commonColumns, "startProcess");
        }

        // Custom columns are the form's outer columns that pass displayColumnsFilter.
        List<TableViewColumn> customColumns =  TableViewHelper.displayColumnsFilter.grep(tvf.getCustomOuterColumns(form, tv));
        //共通列・カスタム列からタイトル列を除く
        TableViewHelper.removeTitleColumn(form, commonColumns, binder);
        // Title columns are removed from both candidate lists by removeTitleColumn, which decides
        // from the form and binder which columns count as title columns.
        TableViewHelper.removeTitleColumn(form, customColumns, binder);

        // The predicate reflects what this account may see. Columns failing it are removed from
        // the view and from the custom candidates, but not from the common candidates.
        com.google.common.base.Predicate<TableViewColumn> visibility = binderService.getVisibleTableViewColumnsPredicate(binder, account, false, false, null);
        Iterables.removeIf(tv.getColumnList(), Predicates.not(visibility));
        Iterables.removeIf(customColumns, Predicates.not(visibility));

        // Operation buttons configured for the binder are offered to the page for column settings.
        List<OperationButton> buttonList = OperationButtonUtil.getOperationButtonsForSetting(binder);
        request.setAttribute("operationButtonList", buttonList);

        // GET only stores the viewer list; the view is displayed as loaded after the pruning
        // above.
        if ("GET".equalsIgnoreCase(request.getMethod())) {
            // 閲覧者をセッションに格納
            toSession(tv, session, actionForm);

        } else {
            // Every POST rebuilds the visible columns and default sorts from the submitted keys
            // before ctx decides whether to save or move columns.
            overwriteCurrentList(request, actionForm, tv, commonColumns, customColumns);

            String ctx = actionForm.getCtx();

            // Validators are registered as extension properties in the Seasar container and looked
            // up by name for each submitted detail.
            ExtensionPropertyRegistry ext = (ExtensionPropertyRegistry) SingletonS2ContainerFactory.getContainer().getComponent(ExtensionPropertyRegistry.class);
            List<String> columnKeys = new ArrayList<String>();
            // Each column detail is written to the view as a property. Its key is split on
            // underscores: the first part is the column key and the last part the property name.
            // For example, "12_width" is validated by the validators registered for "width" and
            // also marks column "12" for the per-column checks below.
            for (Map.Entry<String, String> cdp : actionForm.getColumnDetails().entrySet()) {
                String v = cdp.getValue();
                tv.setProperty(cdp.getKey(), v);
                String[] key_prop = StringUtils.split(cdp.getKey(), '_');
                String prop = key_prop[key_prop.length - 1];
                if (!columnKeys.contains(key_prop[0])) {
                    columnKeys.add(key_prop[0]);
                }
                // Validators are created by name from the property value. A name that getInstance
                // cannot resolve returns null and is skipped.
                for (ExtensionProperty s : ext.getProperties("smartdb.editview.validation.columnDetails." + prop)) {
                    ValidateString val = ValidateString.getInstance(s.getValue());
                    if (val != null && !val.validate(cdp.getKey(), messages, v)) {
                        valid = false;
                    }
                }
            }
            // Per-column validators run once for each distinct column key. Because of valid &&, no
            // further validator is called once one check has failed, so only the first failure
            // adds its messages.
            if (!columnKeys.isEmpty()) {
                for (String key : columnKeys) {
                    for (ExtensionProperty validationProp : ext.getProperties("smartdb.editview.validation.columnDetails." + key)) {
                        if (validationProp != null) {
                            EditViewValidator validation = EditViewValidator.getInstance(validationProp.getValue());
                            if (validation != null) {
                                valid = valid && validation.validate(actionForm, tv, null, messages);
                            }
                        }
                    }
                }
            }

            if (ctx != null) {
                // A commit saves only when every check passed. Exceptions from this save are not
                // caught here. An invalid commit only adds the columns error receipt.
                if ("commit".equals(ctx)) {
                    if (valid) {
                        tvf.save(tv, account);
                        //正常に終了していることを監査ログに記録する。
                        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "BRD");
                        // 大元のモードを更新完了にセット
                        actionForm.setEdited(false);
                        messages.add("receipt", new ActionMessage("EditView.message.receiptForUpdate.columns"));
                    } else {
                        messages.add("receipt", new HibikiActionMessage("EditView.message.receiptForUpdate.columns.error", BRD_EDITVIEW));
                    }
                } else if ("to-visible".equals(ctx)) {
                    // to-visible and to-invisible move the columns named in the form between the
                    // visible list and the invisible candidates without saving.
                    toVisible(actionForm, tv, commonColumns, customColumns);
                } else if ("to-invisible".equals(ctx)) {
                    toInvisible(actionForm, tv, commonColumns, customColumns);
                } else if ("deleteOne".equals(ctx)) {
                    // deleteOne and listChanged change the view in memory and mark the form
                    // edited; listChanged receives the form's default sort column.
                    tv.deleteOne();
                    actionForm.setEdited(true);
                } else if ("listChanged".equals(ctx)) {

                    TableViewHelper.getSortableItems(tvf, form, tv);
                    tv.listChanged(actionForm.getDefaultSortColumn());
                    actionForm.setEdited(true);
                }
            }
        }

        // Default sort keys are joined with commas, and sorts with a null column are skipped.
        // Example: sorts on a, null and b give "a,b"; no usable sorts give "".
        StringBuffer sb = new StringBuffer();

        for (TableViewImpl.DefaultSort ds : tv.getDefaultSortList()) {

            TableViewColumn tableviewcol = ds.getColumn();
            if (tableviewcol == null) {
                //列がnullのものは除外する
                continue;
            }
            sb.append(ds.getColumn().getKey());
            sb.append(",");
        }

        // The trailing comma is cut off; an empty buffer yields the empty string.
        request.setAttribute(DefaultSortColumnKey, sb.length() > 0 ? sb.substring(0, (sb.length()) - 1) : "");

        // 書庫グループをフォームにセット
        actionForm.setGroup(tv.getGroup().toString());

        // 非表示項目
        Iterator<TableViewColumn> itVisible = tv.getColumnList().iterator();
        // Invisible items are the candidate columns not currently in the view's column list, as
        // computed by invisibleItems.
        List<TableViewColumn> invisibleItemsList = TableViewHelper.invisibleItems(form, itVisible, commonColumns, customColumns);
        request.setAttribute(REQ_INVISIBLE_ITEMS, invisibleItemsList);

        // ソート列
        List<TableViewColumn> sortableItemList = TableViewHelper.getSortableItems(tvf, form, tv);
        TableViewHelper.removeTitleColumn(form, sortableItemList, binder);

        // "sortableColumns" is the same name as REQ_SORTABLE_COLUMNS, so the page reads this list
        // under the constant's name too.
        request.setAttribute("sortableColumns", sortableItemList);
        request.setAttribute(REQ_DEFAULT_SORT_COLUMNS, tv.getDefaultSortList());
        request.setAttribute("tableView", tv);

        setPanelContainer(request, tv);

        // 列の詳細画面パラメータセット
        if (tv != null) {
            // The column detail fields of the form are refilled from the view, so the page shows
            // the properties currently set.
            actionForm.setDefaultColumnDetails(tv);
        }

        saveMessages(request, messages);

        return mapping.findForward("columns");
    }

    /**
     * フォームの値で表示列とデフォルトソートを上書きする
     */
    private void overwriteCurrentList(HttpServletRequest request, EditViewForm actionForm, TableViewImpl tv, List<TableViewColumn> commonColumns, List<TableViewColumn> customColumns) {

        // param holds the visible column keys joined with commas. Order is kept, and keys that
        // match no candidate are dropped.
        String param = actionForm.getParam();

        // The visible list and default sorts are reset first, so the result depends only on this
        // request's values.
        tv.getColumnList().clear();
        tv.initDefaultSort();

        if (param != null) {
            // カンマ区切りのキーから表示項目のsetを行う。
            String[] keyList = param.split(",");
            for (int i = 0; i < keyList.length; i ++) {
                TableViewColumnImpl col = TableViewHelper.findColumn(commonColumns, customColumns, keyList[i]);
                if (col != null) {
                    tv.getColumnList().add(col);
                }
            }
        }
        // The single default sort column and order set from the form here are overwritten after
        // the loop by the first entry of the default sort list.
        tv.setDefaultSortColumn(TableViewHelper.findColumn(commonColumns, customColumns, actionForm.getSortColumn()));
        tv.setDefaultSortColumnOrder(actionForm.isSortOrder());

        // dsColumnKey is split on commas with StringUtils.split, which drops empty tokens.
        String[] columnKeys = StringUtils.split(actionForm.getDsColumnKey(), ',');
        boolean defaultSortOrder[] = actionForm.getDefaultSortOrder();

        for (int i = 0; i < columnKeys.length; i++) {
            // A sort key without a matching order entry gets true. Example: keys "a,b" with orders
            // [false] give a=false and b=true.
            boolean order = defaultSortOrder.length > i ? defaultSortOrder[i] : true;
            tv.addDefaultSort(TableViewHelper.findColumn(commonColumns, customColumns, columnKeys[i]), order);
        }

        // defaultColumn, sortOrderに先頭のデフォルトソートと同値を設定
        tv.setDefaultSortColumn(tv.getDefaultSort(0).getColumn());
        tv.setDefaultSortColumnOrder(tv.getDefaultSort(0).getOrder());

        // The row value of the form is stored on the view as well.
        tv.setRow(actionForm.getRow());
    }

    /**
     * 表示項目へ移動
     */
    private void toVisible(EditViewForm actionForm, TableView tv, List<TableViewColumn> commonColumns, List<TableViewColumn> customColumns) {

        // Adds the candidate column for each submitted invisible key to the end of the visible
        // list. The form is marked edited only when at least one key resolves.
        String[] invisibleItems = actionForm.getInvisibleItems();
        if (invisibleItems != null) {
            for (String key : invisibleItems) {
                if (key != null) {
                    TableViewColumnImpl col = TableViewHelper.findColumn(commonColumns, customColumns, key);
                    if (col != null) {
                        tv.getColumnList().add(col);
                        actionForm.setEdited(true);
                    }
                }
            }
        }
    }

    /**
     * 非表示項目へ移動
     */
    private void toInvisible(EditViewForm actionForm, TableView tv, List<TableViewColumn> commonColumns, List<TableViewColumn> customColumns) {

        String[] visibleItems = actionForm.getVisibleItems();
        if (visibleItems != null) {
            for (String key : visibleItems) {
                if (key != null) {
                    TableViewColumnImpl col = TableViewHelper.findColumn(commonColumns, customColumns, key);
                    if (col != null) {
                        // remove(col) takes out the first visible column equal to the candidate
                        // found for the key. A key with no candidate is ignored.
                        tv.getColumnList().remove(col);
                        actionForm.setEdited(true);
                    }
                }
            }
        }
    }

    /**
     * [絞り込み]
     */
    public ActionForward filter(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request, HttpServletResponse response) throws Exception {

        Account account = SessionValidator.getRequestAccount();

        ActionMessages messages = new ActionMessages();

        EditViewForm actionForm = (EditViewForm) _actionForm;

        Binder binder = actionForm.getBinder();
        SmartCabinet cabinet = binder.getSmartCabinet();
        TableViewFactory tvf = cabinet.getManager().getTableViewFactory();

        // Edits which saved filters narrow the view and how they are combined. Deleted-document
        // views may also pick filters for deleted records.
        TableView tv = tvf.load(cabinet, actionForm.getViewId());
        if (tv == null) {
            throw new ActionErrorException("EditView.message.noView", BRD_EDITVIEW);
        }

        request.setAttribute(REQ_TABLE_VIEW, tv);

        boolean err = false;
        // A lock failure still applies the selection to the view object for display but skips the
        // save.
        if (! BinderService.singleton.checkBinderDefLock(request, actionForm.getBinder(), account)) {
            err = true;
        }

        // A failure while loading filters is logged and an empty list is offered, so the page
        // renders without choices.
        List<? extends DataFilter> filterList;
        try {
            if (TableView.ViewGroup.DELETED_DOC_VIEW.equals(tv.getGroup())) {
                // 全フィルターを取得
                filterList = cabinet.getManager().getDataFilterFactory().getAllFilters(cabinet);
            } else {
                // 削除済み文書用フィルターを除くフィルターを取得
                filterList = cabinet.getManager().getDataFilterFactory().getFiltersWithoutDelTypeRecord(cabinet);
            }
        } catch (Exception e) {
            log.error("Failed to load Filter definition file", e);
            filterList = Lists.newArrayList();
        }

        request.setAttribute(REQ_AVAILABLE_FILTERS, filterList);

        if ("POST".equalsIgnoreCase(request.getMethod())) {
            String ctx = actionForm.getCtx();
            if (ctx != null) {
                // ctx "commit" is compared ignoring case here, unlike in detail and columns.
                if ("commit".equalsIgnoreCase(ctx)) {
                    int[] selectedFilters = actionForm.getSelectedFilter();

                    // The view's own filter id list is cleared and refilled in place, so it holds
                    // exactly the selected ids in submitted order. With nothing selected it ends
                    // up empty.
                    List<Integer> filterIdList = tv.getFilterIdList();
                    filterIdList.clear();
                    if (selectedFilters != null) {
                        for (int i = 0; i < selectedFilters.length; i++) {
                            filterIdList.add(new Integer(selectedFilters[i]));
                        }
                    }
                    tv.setFilterOperator(actionForm.getFilterOperator());

                    // Save errors are only logged; the page still shows the new selection but
                    // gives no receipt.
                    if (!err) {
                        try {
                            tvf.save(tv, account);
                            //正常に終了していることを監査ログに記録する。
                            AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "BRD");
                            // 大元のモードを更新完了にセット
                            actionForm.setEdited(false);
                            messages.add("receipt", new ActionMessage("EditView.message.receiptForUpdate.filter"));
                        } catch (SmartCabinetException e) {
                            log.error(e.getMessage(), e);
                        }
                    }
                }
            }
        }

        setPanelContainer(request, tv);

        saveMessages(request, messages);

        return mapping.findForward("filter");
    }

    /**
     * [削除]
     */
    public ActionForward delete(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request, HttpServletResponse response) throws Exception {

        ActionMessages messages = new ActionMessages();

        EditViewForm actionForm = (EditViewForm) _actionForm;

        Binder binder = actionForm.getBinder();
        SmartCabinet cabinet = binder.getSmartCabinet();
        TableViewFactory tvf = cabinet.getManager().getTableViewFactory();

        // Shows the delete confirmation for one view; nothing is changed here.
        TableView tv = tvf.load(cabinet, actionForm.getViewId());
        if (tv == null) {
            throw new ActionErrorException("EditView.message.noView", BRD_EDITVIEW);
        }
        request.setAttribute(REQ_TABLE_VIEW, tv);

        BinderService.singleton.checkBinderDefLock(request, actionForm.getBinder(), SessionValidator.getRequestAccount());

        saveMessages(request, messages);

        // The group comes from the stored view so the confirmation shows the recycle-bin icon for
        // deleted-document views.
        actionForm.setGroup(tv.getGroup().toString());
        if (isDeletedDocumentView(actionForm.getGroup())) {
            request.setAttribute("appIcon", new HtmlTool().imageURL("ctm_navi02_ico_recyclebin"));
        }
        return mapping.findForward("delete");
    }

    /**
     * [削除確認]
     */
    public ActionForward doDelete(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request, HttpServletResponse response) throws Exception {

        Account account = SessionValidator.getRequestAccount();

        EditViewForm actionForm = (EditViewForm) _actionForm;

        Binder binder = actionForm.getBinder();
        SmartCabinet cabinet = binder.getSmartCabinet();
        TableViewFactory tvf = cabinet.getManager().getTableViewFactory();
        TableView tv = tvf.load(cabinet, actionForm.getViewId());
        if (tv == null) {
            throw new ActionErrorException("EditView.message.noView", BRD_EDITVIEW);
        }
        // When the lock check fails, the confirmation page is shown again instead of deleting.
        if (! BinderService.singleton.checkBinderDefLock(request, actionForm.getBinder(), account)) {
            request.setAttribute(REQ_TABLE_VIEW, tv);
            return mapping.findForward("delete");
        }

        // The view is deleted only on a POST with ctx "commit", in any case; any other call just
        // returns to the list.
        if ("POST".equalsIgnoreCase(request.getMethod())
                && "commit".equalsIgnoreCase(actionForm.getCtx())) {
            tvf.delete(tv, account);
            //正常に終了していることを監査ログに記録する。
            AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "BRD");

            if (log.isInfoEnabled()) {
                log.info("Delete a table view defition for binderId=" + String.valueOf(binder.getId()));
            }
        }
        // The list is rendered with the same form. Its POST branch then sees ctx "commit", which
        // matches none of its cases, so no reorder or default change follows a delete.
        return list(mapping, actionForm, request, response);
    }

    /**
     * [検索条件]
     */
    public ActionForward search(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request, HttpServletResponse response) throws Exception {

        ActionMessages messages = new ActionMessages();

        Account account = SessionValidator.getAccount(request);

        EditViewForm actionForm = (EditViewForm) _actionForm;

        Binder binder = actionForm.getBinder();
        SmartCabinet cabinet = binder.getSmartCabinet();
        TableViewFactory tvf = cabinet.getManager().getTableViewFactory();

        TableView tv = tvf.load(binder.getSmartCabinet(), actionForm.getViewId());

        if (tv == null) {
            throw new ActionErrorException("EditView.message.noView", BRD_EDITVIEW);
        }

        // commitOK starts false when the lock check fails and is cleared by failed validators or
        // the title column check.
        boolean commitOK = true;
        if (! BinderService.singleton.checkBinderDefLock(request, actionForm.getBinder(), account)) {
            commitOK = false;
        }

        // A throwaway template view gathers every common and custom outer column, to build the
        // candidate search columns.
        TableView tvTemplate = tvf.create(binder.getSmartCabinet());

        SmartForm form = cabinet.getForm();
        tvTemplate.getColumnList().addAll(tvf.getCommonColumns(new CommonColumnOption().
                setNeedDelInfoColumn(tv.isDeletedGroup())));
        tvTemplate.getColumnList().addAll(tvf.getCustomOuterColumns(form, tvTemplate));

        if (form != null) {
            Map<Integer, FormItem> itemMap = form.getItemMap();
            request.setAttribute(REQ_ITEM_MAP, itemMap);
            LinkedList<Integer> itemIdList = Lists.newLinkedList(itemMap.keySet());
            request.setAttribute(REQ_ITEM_ID_LIST, itemIdList);

            // The candidates are the template columns passing searchableColumnsFilter, plus a
            // pseudo column keyed "fullTextSearch" with type 0 for free-text search.
            List<TableViewColumn> unselected = TableViewHelper.searchableColumnsFilter.grep(tvTemplate.getColumnList());
            TableViewColumn fullTextSearch = tvTemplate.createNewColumn();
            fullTextSearch.setType(0);
            fullTextSearch.setKey("fullTextSearch");
            unselected.add(fullTextSearch);
            // selected is the view's own searchable column list, so changes to it change the view
            // that a commit saves.
            List<TableViewColumn> selected = tv.getSearchableColumnList();

            // With setFilter present, the selection is rebuilt in submitted order from the
            // candidates. Without it, the stored selection is shown as it is.
            if (request.getParameter("setFilter") != null) {
                String[] selectedFilter = request.getParameterValues("selectedFilter");
                selected.clear();
                if (selectedFilter != null) {
                    for (String string : selectedFilter) {
                        // Each submitted key moves the first candidate with that key into
                        // selected. The loop breaks right after the removal, so the for-each never
                        // continues over the changed candidate list.
                        for (TableViewColumn element : unselected) {
                            if (element.getKey().equals(string)) {
                                selected.add(element);
                                unselected.remove(element);
                                break;
                            }
                        }
                    }
                    ExtensionPropertyRegistry ext = (ExtensionPropertyRegistry) SingletonS2ContainerFactory.getContainer().getComponent(ExtensionPropertyRegistry.class);
                    // Detail properties are written to the view on every setFilter POST, but
                    // validated only on a commit, by validators registered under
                    // "smartdb.editview.search.validation." followed by the property name.
                    for (Map.Entry<String, String> cdp : actionForm.getColumnDetails().entrySet()) {
                        String v = cdp.getValue();
                        tv.setProperty(cdp.getKey(), v);
                        String[] key_prop = StringUtils.split(cdp.getKey(), '_');
                        String prop = key_prop[key_prop.length - 1];
                        if ("commit".equals(actionForm.getCtx())) {
                            for (ExtensionProperty s : ext.getProperties("smartdb.editview.search.validation." + prop)) {
                                EditViewValidator val = EditViewValidator.getInstance(s.getValue());
                                if (val != null && !val.validate(actionForm, (TableViewImpl) tv, cdp, messages)) {
                                    commitOK = false;
                                }
                            }
                        }
                    }
                }
                if ("commit".equals(actionForm.getCtx())) {
                    // The title check runs only on commit and adds its own message when the title
                    // column and the title item's column are both selected.
                    commitOK &= isValidDocTitleColumn(binder, selected, messages);

                    if (commitOK) {
                        try {
                            tvf.save(tv, account);
                            //正常に終了していることを監査ログに記録する。
                            AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "BRD");
                            // 大元のモードを更新完了にセット
                            actionForm.setEdited(false);
                            messages.add("receipt", new ActionMessage("EditView.message.receiptForUpdate.searchCriteria"));
                        } catch (SmartCabinetException e) {
                            log.error(e.getMessage(), e);
                        }
                    } else {
                        messages.add("receipt", new HibikiActionMessage("EditView.message.receiptForUpdate.columns.error", BRD_EDITVIEW));
                    }
                }
            }
            // Anything equal to a selected column is dropped from the candidates. This matters
            // when setFilter is absent and selected is the stored list.
            unselected.removeAll(selected);

            // Removals from here on happen after any save, so they only affect what the page
            // shows. Since selected is the view's list, the view object in the request loses those
            // columns too.
            TableViewHelper.removeTitleColumn(form, selected, binder);
            TableViewHelper.removeTitleColumn(form, unselected, binder);
            TableViewHelper.checkToRemoveDocLockColumn(form, unselected);
            TableViewHelper.removeColumn(selected, "parent");
            TableViewHelper.removeColumn(selected, "child");
            //フリーワード検索のときの共通情報項目「文書既読数」を消す
            TableViewHelper.removeColumn(selected, "docReadCount");
            TableViewHelper.removeColumn(unselected, "parent");
            TableViewHelper.removeColumn(unselected, "child");
            //フリーワード検索のときの共通情報項目「文書既読数」を消す
            TableViewHelper.removeColumn(unselected, "docReadCount");
            
            // Deleted-document views cannot search by full text or lock state. Other views cannot
            // search by the delete account or delete date.
            if (TableView.ViewGroup.DELETED_DOC_VIEW.equals(tv.getGroup())) {
                // 全文検索は使用できない。
                TableViewHelper.removeColumn(unselected, "fullTextSearch");
                TableViewHelper.removeColumn(selected, "fullTextSearch");
                // ロックの有無による絞込み検索は使用できない。
                TableViewHelper.removeColumn(unselected, "lock");
                TableViewHelper.removeColumn(selected, "lock");
            } else {
                //対象項目「削除者」「削除日」
                TableViewHelper.removeColumn(selected, "delAccount");
                TableViewHelper.removeColumn(selected, "delDate");
                TableViewHelper.removeColumn(unselected, "delAccount");
                TableViewHelper.removeColumn(unselected, "delDate");
            }
            request.setAttribute("selectedColumns", selected);
            request.setAttribute("unselectedColumns", unselected);
        }

        request.setAttribute(REQ_TABLE_VIEW, tv);

        setPanelContainer(request, tv);

        // The column detail fields of the form are refilled from the view after any changes.
        if (tv != null) {
            actionForm.setDefaultColumnDetails((TableViewImpl) tv);
        }

        actionForm.setGroup(tv.getGroup().toString());

        saveMessages(request, messages);

        return mapping.findForward("search");
    }

    /**
     * 一括処理の設定
     */
    public ActionForward bulk(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request, HttpServletResponse response) throws Exception {
        EditViewForm actionForm = (EditViewForm) _actionForm;
        ActionMessages messages = new ActionMessages();

        Account account = SessionValidator.getAccount(request);
        Binder binder = actionForm.getBinder();
        SmartCabinet cabinet = binder.getSmartCabinet();
        Session session = SessionValidator.getSession(request);
        TableViewFactory tvf = cabinet.getManager().getTableViewFactory();

        // Edits the bulk operation settings of a view. POST copies them into the view; a commit
        // saves them when the record count is valid.
        TableViewImpl tv = (TableViewImpl) tvf.load(binder.getSmartCabinet(), actionForm.getViewId());

        if (tv == null) {
            throw new ActionErrorException("EditView.message.noView", BRD_EDITVIEW);
        }

        boolean commitOK = true;
        if (! BinderService.singleton.checkBinderDefLock(request, actionForm.getBinder(), account)) {
            commitOK = false;
        }

        // GET stores the viewer list in the session under the form's transaction id, as the other
        // editors do.
        if ("GET".equalsIgnoreCase(request.getMethod())) {
            // 閲覧者をセッションに格納
            toSession(tv, session, actionForm);
        }

        if ("POST".equalsIgnoreCase(request.getMethod())) {
            // 一括処理画面からきた場合の一括処理
            // 一括処理ボタン表示の設定
            tv.setBulkOperationButtonVisible(actionForm.isBulkOperationButtonVisible());
            tv.setBulkOperationRecords(actionForm.getBulkOperationRecords());
            tv.setCanDoEditWhenBulkFire(actionForm.isCanDoEditWhenBulkFire());
            // The selected buttons and groups are stored as comma-joined strings; StringUtils.join
            // returns null for a null array.
            tv.setBulkOperationButtons(StringUtils.join(actionForm.getBulkOperationButtons(), ","));
            tv.setBulkOperationGroups(StringUtils.join(actionForm.getBulkOperationGroups(), ","));

            actionForm.setEdited(true);
        }

        // Saving needs ctx exactly "commit" and a passed lock check.
        if ("commit".equals(actionForm.getCtx()) && commitOK) {
            Configuration systemDefault = Application.getHibikiApplication().getSystemDefault();

            //1度に処理できるレコード数の上限値を読み込む
            int max = systemDefault.getInt("hibiki.brd.bulkOperationMaxRecords", 500);
            // The system defaults are 500 and 100 when the settings are absent. When bulk buttons
            // are shown or forced, the record count must lie between 1 and max. With max 500, both
            // 0 and 501 are rejected: a message naming the limit is added, the form count is reset
            // to num, and nothing is saved.
            int num = systemDefault.getInt("hibiki.brd.bulkOperationRecordsDefault", 100);

            //一括処理ボタンを表示するか、レコード機能を強制表示したとき
            if (actionForm.isBulkOperationButtonVisible() || MetaBlockUtil.isForceDisplayBulkOperation(cabinet.getForm().findMetaBlock())) {
                //処理レコード数について、1～設定レコード数までの時
                if (actionForm.getBulkOperationRecords() > 0 && actionForm.getBulkOperationRecords() <= max) {
                    try {
                        tvf.save(tv, account);
                        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "BRD");
                        // 大元のモードを更新完了にセット
                        actionForm.setEdited(false);
                        messages.add("receipt", new ActionMessage("EditView.message.receiptForUpdate.bulk"));
                    } catch (SmartCabinetException e) {
                        log.error(e.getMessage(), e);
                    }
                //処理レコード数について、入力が0以下もしくは設定値を超える時
                } else {
                    messages.add("EditView.bulkOperationRecords.error", new ActionMessage("EditView.message.mustInputBulkOperationRecords", max));
                    actionForm.setBulkOperationRecords(num);
                }
            //一括処理ボタンを非表示、かつレコード機能を強制表示していないとき
            } else {
                // When bulk buttons are neither shown nor forced, the record count is not checked
                // before saving.
                try {
                    tvf.save(tv, account);
                    AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "BRD");
                    // 大元のモードを更新完了にセット
                    actionForm.setEdited(false);
                    messages.add("receipt", new ActionMessage("EditView.message.receiptForUpdate.bulk"));
                } catch (SmartCabinetException e) {
                    log.error(e.getMessage(), e);
                }
            }
        }

        request.setAttribute(REQ_TABLE_VIEW, tv);
        // The force-display flag is sent again so the page can show the bulk settings even when
        // the button is hidden.
        request.setAttribute("forceDisplayBulkOperation", MetaBlockUtil.isForceDisplayBulkOperation(cabinet.getForm().findMetaBlock()));

        setPanelContainer(request, tv);

        actionForm.setGroup(tv.getGroup().toString());

        saveMessages(request, messages);

        return mapping.findForward("bulk");
    }

    /**
     * タイトル項目列と、同じタイトル項目を複数設定していないかどうか
     */
    private boolean isValidDocTitleColumn(Binder binder, List<TableViewColumn> selected, ActionMessages actionMessages) {
        // The check is skipped when the binder has no title item or its title item is the standard
        // document title item id; only a custom title item can appear twice.
        FormItem titleItem = BinderService.singleton.getTitleItem(binder);
        if (titleItem == null || titleItem.getId() == Binder.DOCUMENT_TITLE_ITEM_ID) {
            return true;
        }

        TableViewColumn titleColumn = null;
        TableViewColumn itemColumn = null;

        // The scan stops at the first point where both the "title" column and a column bound to
        // the title item have been seen, and adds the dupTitleColumn receipt.
        for (TableViewColumn c : selected) {
            if ("title".equals(c.getKey())) {
                titleColumn = c;
            } else {
                FormItem item = c.getFormItem();
                if (item != null && item.getId() == titleItem.getId()) {
                    itemColumn = c;
                }
            }
            if (titleColumn != null && itemColumn != null) {
                actionMessages.add("receipt", new ActionMessage("EditView.message.dupTitleColumn"));
                return false;
            }
        }
        return true;
    }

    /**
     * 一時ファイルから列指定リストをロードする
     */
    private List<TableViewAggregatedColumn> loadAggregatedColumnList(String transactionId, SmartForm form, TableView tableView) throws Exception {

        List<TableViewAggregatedColumn> columnList = new ArrayList<TableViewAggregatedColumn>();

        // Reads the aggregated columns that the previous request of this transaction saved, in
        // file order.
        String filename = TableViewHelper.getStoreFilename(transactionId);

        Document dom = XmlTools.parse(filename, true);
        Element root = dom.getDocumentElement();
        NodeList nodeList = root.getChildNodes();
        for (int i=0; i<nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            // Only element nodes whose names pass the name check become columns; text and other
            // nodes are skipped.
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            if (! "column".endsWith(node.getNodeName())) {
                continue;
            }
            Element elmColumn = (Element) node;

            // id and item-id must be present and numeric, since a missing attribute gives an empty
            // string and parseInt then throws.
            int id = Integer.parseInt(elmColumn.getAttribute("id"));
            int itemId = Integer.parseInt(elmColumn.getAttribute("item-id"));
            String title = null;
            String type = null;
            // Optional attributes default to a null title, a null type and -1 digits.
            int digits = -1;

            if (elmColumn.hasAttribute("title")) {
                title = elmColumn.getAttribute("title");
            }
            if (elmColumn.hasAttribute("type")) {
                type = elmColumn.getAttribute("type");
            }
            if (elmColumn.hasAttribute("digits")) {
                digits = Integer.parseInt(elmColumn.getAttribute("digits"));
            }

            // The view creates each column for the form. When it returns null, the entry is
            // skipped.
            TableViewAggregatedColumn column = tableView.createNewAggregatedColumn(form);
            if (column != null) {
                column.setId(id);
                column.setItemId(itemId);
                column.setTitle(title);
                column.setType(type);
                column.setDigits(digits);
                columnList.add(column);
            }
        }
        return columnList;
    }

    /**
     * リクエストの値を列リストに反映し、ctxに応じて保存・並べ替え・削除・追加を行う。
     */
    private List<TableViewAggregatedColumn> assembleColumns(TableViewFactory tableViewFactory, List<TableViewAggregatedColumn> assembledList, EditViewForm actionForm, HttpServletRequest request, ActionMessages messages, SmartForm form, TableView tv) {
        Account account = SessionValidator.getRequestAccount();
        
        // リクエストの値で各列の見出し・種別・桁数を更新する。
        // 種別が未指定の場合、同じ項目の直前の列が合計なら平均、それ以外は合計とする。
        Map<String, String> colTypeMap = new HashMap<String, String>();
        boolean titleErr = false;
        for(int i=0; i<assembledList.size(); i++) {
            TableViewAggregatedColumn col = assembledList.get(i);
            // Request parameters are named by column id, such as "caption_3", so the ids set in
            // aggregates must match the ids the page rendered.
            String name = request.getParameter("caption_" + String.valueOf(col.getId()));
            if (name == null) {
                Locale locale = SessionValidator.getRequestLocale();
                name = col.getLocalizedTitle(locale);
            }
            try {
                // A caption rejected by setTitle adds a caption message and sets titleErr, which
                // blocks the commit below.
                col.setTitle(StringUtil.wtrim(name));
            } catch (SmartCabinetException e) {
                messages.add("caption", new HibikiActionMessage(e));
                titleErr = true;
            }

            // Example for three columns of item 7 with no type given: the first gets "sum"; the
            // second sees "sum" and gets "average"; the third sees "average" and gets "sum".
            String type = request.getParameter("type_" + String.valueOf(col.getId()));
            if (type == null || type.length() == 0) {
                String t = colTypeMap.get(String.valueOf(col.getItemId()));
                if (t != null && t.length() > 0) {
                    if (t.equals("sum")) {
                        type = "average";
                    } else {
                        type = "sum";
                    }
                } else {
                    type = "sum";
                }
            }
            // The map keeps the type of the latest column of each item, so the alternation above
            // follows list order.
            colTypeMap.put(String.valueOf(col.getItemId()), type);
            col.setType(type);
            // Digits change only when the parameter is present, and it must then be numeric, since
            // parseInt throws otherwise.
            String digits = request.getParameter("digits_" + String.valueOf(col.getId()));
            if (digits != null) {
                col.setDigits(Integer.parseInt(digits));
            }
        }

        String ctx = actionForm.getCtx();
        String strParam = actionForm.getParam();

        // param names the column id for up and delete; a missing or non-numeric value becomes 0.
        int param = 0;
        if (strParam != null) {
            try {
                param = Integer.parseInt(strParam);
            } catch (NumberFormatException e) { }
        }

        if (ctx != null) {
            if ("commit".equals(ctx)) {
                // The commit saves only when the request has no defLocked attribute and every
                // caption was accepted. The assembled list replaces the view's aggregated columns
                // as a whole.
                if (request.getAttribute("defLocked") == null && !titleErr) {
                    try {
                        tv.getAggregatedColumnList().clear();
                        tv.getAggregatedColumnList().addAll(assembledList);
                        tableViewFactory.save(tv, account);
                        // 大元のモードを更新完了にセット
                        actionForm.setEdited(false);
                        messages.add("receipt", new ActionMessage("EditView.message.receiptForUpdate.aggregates"));
                    } catch (SmartCabinetException e) {
                        log.error(e.getMessage(), e);
                    }
                }
            } else {
                // Any ctx other than commit marks the form edited before the list is changed.
                actionForm.setEdited(true);

                if ("up".equals(ctx)) {
                    // "up" swaps the column with id param with the one before it. Example: ids
                    // [1,2,3] with param 3 give [1,3,2]; a first column stays in place.
                    for (int i = 0; i < assembledList.size(); i ++) {
                        TableViewAggregatedColumn col = assembledList.get(i);
                        if (col.getId() == param) {
                            if (i > 0) {
                                assembledList.remove(i);
                                assembledList.add(i - 1, col);
                            }
                            return assembledList;
                        }
                    }
                    return assembledList;
                } else if ("delete".equals(ctx)) {
                    // "delete" removes the column whose id equals param; the remaining ids keep
                    // their values.
                    for (int i = 0; i < assembledList.size(); i++) {
                        TableViewAggregatedColumn col = assembledList.get(i);
                        if (col.getId() == param) {
                            assembledList.remove(i);
                        }
                    }
                } else if ("appendItem".equals(ctx)) {
                    // "appendItem" adds a column for the item id in the request parameter of the
                    // same name; ids of 0 or below, or non-numeric ones, add nothing.
                    String append = request.getParameter("appendItem");
                    int itemId = 0;
                    if (append != null) {
                        try {
                            itemId = Integer.parseInt(append);
                        } catch (NumberFormatException e) { }
                    }
                    if (itemId > 0) {
                        // The new column's id is one above the highest id present. Example: ids 1,
                        // 4 and 2 give 5; an empty list gives 1.
                        int nextId = 0;
                        for (int i = 0; i < assembledList.size(); i++) {
                            TableViewAggregatedColumn col = assembledList.get(i);
                            if (col.getId() > nextId) {
                                nextId = col.getId();
                            }
                        }
                        nextId++;
                        TableViewAggregatedColumn col = tv.createNewAggregatedColumn(form);
                        col.setId(nextId);
                        col.setItemId(itemId);
                        assembledList.add(col);
                    }
                }
            }
        }
        return assembledList;
    }

    /**
     * 列の集計
     */
    public ActionForward aggregates(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request, HttpServletResponse response) throws Exception {

        // エラーメッセージリスト
        ActionMessages messages = new ActionMessages();

        EditViewForm actionForm = (EditViewForm) _actionForm;
        Binder binder = actionForm.getBinder();
        SmartCabinet cabinet = binder.getSmartCabinet();
        SmartForm form = cabinet.getForm();
        TableViewFactory tableViewFactory = cabinet.getManager().getTableViewFactory();

        // Edits the aggregated columns of a view. Between requests the working list lives in the
        // temporary file for the transaction id, and it is saved to the view only on commit.
        TableView tv = tableViewFactory.load(cabinet, actionForm.getViewId());
        if (tv == null) {
            throw new ActionErrorException("EditView.message.noView", BRD_EDITVIEW);
        }

        // The lock result is not read here; assembleColumns checks the request's defLocked
        // attribute instead.
        BinderService.singleton.checkBinderDefLock(request, binder, SessionValidator.getRequestAccount());

        // Aggregatable items are the form's outer items that pass aggregatableColumnsFilter.
        List<FormItem> aggregatableItems = TableViewHelper.aggregatableColumnsFilter.grep(new ArrayList<FormItem>(CABHelper.getOuterItemMap(form).values()));

        List<TableViewAggregatedColumn> aggregatedColumns = null;

        if ("GET".equalsIgnoreCase(request.getMethod())) {
            // 編集セッションIDを発行する。
            actionForm.setTransactionId(SetToSessionHandler.issueTransactionId());
            // 設定済みの列リストを取得し、連番のIDを振る
            aggregatedColumns = tv.getAggregatedColumnList();
            // GET renumbers the stored columns 1..n; these ids name the caption_, type_ and
            // digits_ parameters of the next POST.
            for (int i = 0; i < aggregatedColumns.size(); i++) {
                TableViewAggregatedColumn col = aggregatedColumns.get(i);
                col.setId(i + 1);
            }
        } else if ("POST".equalsIgnoreCase(request.getMethod())) {
            // POST continues from the temporary file written by the previous request, then applies
            // the request values and ctx.
            aggregatedColumns = loadAggregatedColumnList(actionForm.getTransactionId(), form, tv);
            aggregatedColumns = assembleColumns(tableViewFactory, aggregatedColumns, actionForm, request, messages, form, tv);
        }
        // The list is written back on every GET and POST so the next POST starts from it. For
        // other HTTP methods the list is null.
        TableViewHelper.saveAggregatedColumnList(actionForm.getTransactionId(), aggregatedColumns);

        // The map returned by removeFromtableItems goes to the page as the aggregatable column
        // types.
        Map<String, List<String>> map
            = TableViewHelper.removeFromtableItems(aggregatedColumns, aggregatableItems);

        String ctx = actionForm.getCtx();

        // ロックされていなければ監査ログに結果を記録する
        if ("POST".equalsIgnoreCase(request.getMethod())
                && "commit".equals(ctx)
                && request.getAttribute("defLocked") == null
                && !messages.get("caption").hasNext()) {

            // The OK result is recorded only for a POST commit without defLocked and without
            // caption errors, which are the same conditions under which assembleColumns saves.
            AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "BRD");
        }

        request.setAttribute(REQ_TABLE_VIEW, tv);
        request.setAttribute(REQ_AGGREGATED_COLUMNS, aggregatedColumns);
        request.setAttribute(REQ_AGGREGATABLE_ITEMS, aggregatableItems);
        request.setAttribute(REQ_AGGREGATABLE_COLUMN_TYPES, map);

        setPanelContainer(request, tv);

        actionForm.setGroup(tv.getGroup().toString());

        saveMessages(request, messages);

        return mapping.findForward("aggregate");
    }

    /**
     * Passes only the enableBulkOperation flag into the panel permission context; the request must
     * already carry "panelPermissionChecker".
     */
    private void setDataToPermission(HttpServletRequest request, SmartCabinet cabinet) {
        SettingPanelsContainer.SettingPanelsPermissionContext permissionContext = (SettingPanelsContainer.SettingPanelsPermissionContext) request.getAttribute("panelPermissionChecker");
        permissionContext.setParameter("enableBulkOperation", MetaBlockUtil.isEnableBulkOperation(cabinet.getForm().findMetaBlock()));
    }

    /**
     * フォームとセッションの値を対象に反映し、入力を検証する
     */
    private boolean fromSession(TableView _tv, Session session, EditViewForm form, ActionMessages messages) throws Exception {

        boolean err = false;

        TableViewImpl tv = (TableViewImpl) _tv;

        // The viewer list must already be in the session under this transaction id, put there by a
        // GET or insert. A "remove" selector event takes the account id in selectorParam out of
        // it.
        AccountList viewer = (AccountList) session.getAttribute(SEL_VIEWER + "_" + form.getTransactionId());
        if ("remove".equals(form.getSelectorEvent())) {
            viewer.removeId(Integer.parseInt(form.getSelectorParam()));
            session.setAttribute(SEL_VIEWER + "_" + form.getTransactionId(), viewer);
        }

        // ロールとグループをマージして閲覧制限リストを作成
        Map<String, BinderLocalGroup> map = new HashMap<>();
        // Account-list groups go in first and role groups second, so a role group replaces an
        // account group under the same key.
        map.putAll(binderService.getLocalGroupMap_AccountList(viewer));
        map.putAll(binderService.getLocalGroupMap_Role(form.getTableViewViewer()));

        // The merged map is serialized into the view's viewerGroups string, which toSession parses
        // back.
        tv.setViewerGroups(binderLocalGroupFactory.serializeToString(map));
        tv.setDescription(form.getDescription());
        // A page size of zero or less becomes 20 on the view; the range check below then reports
        // it.
        if (form.getCountEachPage() <= 0) {
            tv.setPageSize(20);
        } else {
            tv.setPageSize(form.getCountEachPage());
        }
        tv.setRestrictedFlag(form.getRestrictedFlag());
        tv.setDisplayNumberOfRecords(form.isDisplayNumberOfRecords());
        tv.setDisplayGraphIcon(form.isDisplayGraphIcon());
        tv.setDisplayInfoIcon(form.isDisplayInfoIcon());
        tv.setDisplayPrinterIcon(form.isDisplayPrinterIcon());
        tv.setDisplayCSVExportButton(form.isDisplayCSVExportButton());
        tv.setDisplay(form.isDisplay());
        tv.setShowRowNumberMode(form.getShowRowNumberMode());
        tv.setShowOperationPositionList(form.getShowOperationPositionList());
        tv.setShowOperationPositionSelect(form.getShowOperationPositionSelect());
        tv.setFreezeHeader(form.isFreezeHeader());

        // Only the exact DELETED_DOC_VIEW name selects the deleted group; any other value makes
        // the view a normal one.
        if (TableView.ViewGroup.DELETED_DOC_VIEW.toString().equals(form.getGroup())) {
            tv.setGroup(TableView.ViewGroup.DELETED_DOC_VIEW);
        } else {
            tv.setGroup(TableView.ViewGroup.NORMAL_DOC_VIEW);
        }

        // Page number location must be 0, 1 or 2; anything else is stored as 0.
        if (form.getPageNumberLocation() >= 0 && form.getPageNumberLocation() <= 2) {
            tv.setPageNumberLocation(form.getPageNumberLocation());
        } else {
            tv.setPageNumberLocation(0);
        }
        // Names are trimmed with wtrim. A SmartCabinetException with error code 98 adds the "must
        // input name" message; other codes set the error without a message.
        try {
            String name = form.getName();
            if (name != null) {
                tv.setName(StringUtil.wtrim(name));
            } else {
                tv.setName(null);
            }
        } catch (SmartCabinetException e) {
            switch (e.getErrorCode()) {
            case 98:
                // 名前が未入力
                messages.add("name", new ActionMessage("EditView.message.mustInputName"));
                break;
            default:
                break;
            }
            err = true;
        }

        try {
            Binder binder = form.getBinder();
            SmartCabinet cabinet = binder.getSmartCabinet();
            TableViewFactory tvf = cabinet.getManager().getTableViewFactory();
            // The factory checks the key against the other views of the cabinet, using viewId to
            // tell this view's own key apart. A rejected key is stored unchanged so the form shows
            // it next to the key message.
            tv.setKey(tvf.checkKey(form.getViewId(), form.getKey(), cabinet));
        } catch (IllegalArgumentException e) {
            messages.add("key", new HibikiActionMessage(e));
            err = true;
            tv.setKey(form.getKey());
        }

        // The 1..10000 range is checked only when no earlier error occurred. Example: 0 or 10001
        // adds a message and sets both form and view to 20. After an earlier error, only 0 is
        // silently reset to 20.
        if (!err) {
            if (form.getCountEachPage() <= 0 || form.getCountEachPage() > 10000) {
                messages.add("countEachPage", new ActionMessage("EditView.message.mustInputCountEachPage", 10000));
                // 強制的に20件にする。
                form.setCountEachPage(20);
                tv.setPageSize(form.getCountEachPage());
                err = true;
            }
        } else {
            if (form.getCountEachPage() == 0) {
                form.setCountEachPage(20);
                tv.setPageSize(form.getCountEachPage());
            }
        }

        // The cache table and lazy search flags are set after validation, so they are applied even
        // when err is true.
        tv.setUseCacheTable(form.isUseCacheTable());
        tv.setLazySearch(form.isLazySearch());
        return err;
    }

    /**
     * 対象の閲覧者リストをsessionに格納し、閲覧グループのキーをフォームに設定する
     */
    protected boolean toSession(TableView tv, Session session, EditViewForm form) throws Exception {

        boolean err = false;

        //閲覧者を設定
        Map<String, BinderLocalGroup> map = binderLocalGroupFactory.parseSerializedString(tv.getViewerGroups());
        AccountList viewer = binderService.getLocalGroupAccountList(map);
        // With the ShowInvalidAccount setting "none", invalid accounts are purged from the list
        // before it is stored.
        if (CAB.getInstance().getShowInvalidAccount().equals("none") && viewer != null) {
            viewer.purgeInvalidAccountStrict();
        }
        // The list is stored under the current transaction id, so the transaction id must be set
        // on the form before this call.
        session.setAttribute(SEL_VIEWER + "_" + form.getTransactionId(), viewer);

        // 閲覧グループのキーをフォームにも保存する
        Set<String> groups = map.keySet();
        // The group keys go to the form's viewer field, so fromSession on the next POST reads the
        // role groups back from it.
        form.setTableViewViewer(groups.toArray(new String[groups.size()]));
        return err;
    }

    /**
     * [ボタン]
     */
    public ActionForward button(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        Session session = SessionValidator.getRequestSession();
        Account account = SessionValidator.getRequestAccount();

        ActionMessages messages = new ActionMessages();

        EditViewForm actionForm = (EditViewForm) _actionForm;

        Binder binder = actionForm.getBinder();
        SmartCabinet cabinet = binder.getSmartCabinet();
        TableViewFactory tvf = cabinet.getManager().getTableViewFactory();

        // Edits where the view's buttons are displayed. A POST applies the form's value, and a
        // commit saves it.
        TableViewImpl tv = (TableViewImpl) tvf.load(binder.getSmartCabinet(), actionForm.getViewId());
        if (tv == null) {
            throw new ActionErrorException("EditView.message.noView", BRD_EDITVIEW);
        }

        request.setAttribute(REQ_TABLE_VIEW, tv);

        // GET stores the viewer list in the session, as in the other editors.
        if ("GET".equalsIgnoreCase(request.getMethod())) {
            toSession(tv, session, actionForm);
        } else  if ("POST".equalsIgnoreCase(request.getMethod())) {
            // Any non-null ctx copies the button display place into the view; only "commit", in
            // any case, also sets the place flag to 1 and saves.
            String ctx = actionForm.getCtx();
            if (ctx != null) {
                if (ctx != null) {
                    tv.setBtnDispPlace(actionForm.getBtnDispPlace());
                    if ("commit".equalsIgnoreCase(ctx)) {
                        try {
                            tv.setBtnDispPlaceFlag(1);
                            tvf.save(tv, account);
                            AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "BRD");
                            messages.add("receipt", new ActionMessage("EditView.message.receiptForUpdate.columns"));
                            messages.add("receipt", new ActionMessage("EditView.message.receiptForUpdate.button"));
                        } catch (SmartCabinetException e) {
                            log.error(e.getMessage(), e);
                        }
                    }
                }
            }
        }
        // The panel title is set to the view name, but unlike setPanelContainer no icon is chosen
        // here.
        SettingPanelsContainer.setToRequest(request, tv.getName());

        setDataToPermission(request, cabinet);

        saveMessages(request, messages);

        return mapping.findForward("button");
    }

    /**
     * [ツリー]
     */
    public ActionForward tree(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        ActionMessages messages = new ActionMessages();

        Session session = SessionValidator.getRequestSession();
        Account account = SessionValidator.getRequestAccount();

        EditViewForm actionForm = (EditViewForm) _actionForm;

        Binder binder = actionForm.getBinder();
        SmartCabinet cabinet = binder.getSmartCabinet();
        SmartForm smartForm = cabinet.getForm();
        TableViewFactory tvf = cabinet.getManager().getTableViewFactory();
        TableViewImpl tv = (TableViewImpl) tvf.load(cabinet, actionForm.getViewId());
        if (tv == null) {
            throw new ActionErrorException("EditView.message.noView", BRD_EDITVIEW);
        }
        boolean err = false;

        if (! BinderService.singleton.checkBinderDefLock(request, actionForm.getBinder(), account)) {
            err = true;
        }

        // Edits the tree shown next to the view. Column candidates are built first, then GET loads
        // the tree settings into the form, and POST either commits by tree type or applies an
        // intermediate change.
        List<TableViewColumn> commonColumns = tvf.getCommonColumns();
        List<TableViewColumn> customColumns = TableViewHelper.displayColumnsFilter.grep(tvf.getCustomOuterColumns(smartForm, tv));

        List<TableViewColumn> viewSelectListColumns = new ArrayList<TableViewColumn>();
        List<TableViewColumn> sortableColumns = new ArrayList<TableViewColumn>();
        List<TableViewColumn> categoryColumns = new ArrayList<TableViewColumn>();

        // Sortable candidates hold both common and custom columns; category candidates hold custom
        // columns only.
        sortableColumns.addAll(commonColumns);
        sortableColumns.addAll(customColumns);

        categoryColumns.addAll(customColumns);

        //viewSelectList用リストの作成
        viewSelectListColumns = TableViewHelper.setViewSelectList(actionForm, tv, request);
        request.setAttribute(REQ_VIEWER_SELECT_LIST, viewSelectListColumns);

        // ツリーで使用出来ない項目を削除
        TableViewHelper.removeTreeUnusableColumn(sortableColumns);
        TableViewHelper.removeTreeUnusableColumn(categoryColumns);

        request.setAttribute(REQ_SORTABLE_COLUMNS, sortableColumns);
        request.setAttribute(REQ_CATEGORY_COLUMNS, categoryColumns);
        request.setAttribute("tableView", tv);

        // The current item uses the form's tree record key when given, otherwise the stored one.
        String key = actionForm.getTreeRecKey();
        if (key == null) {
            key = tv.getTreeRecKey();
        }
        TableViewColumnImpl tvc = TableViewHelper.findColumn(sortableColumns, key);
        if (tvc != null) {
            request.setAttribute("currentItem", tvc.getFormItem());
        }

        // GET copies the stored width, height and path-inheritance flag into the form for display.
        if ("GET".equalsIgnoreCase(request.getMethod())) {
            // 閲覧者をセッションに格納
            toSession(tv, session, actionForm);

            actionForm.setTreeWidth(tv.getTreeWidth());
            actionForm.setTreeHeight(tv.getTreeHeight());
            actionForm.setTreeInheritPath(tv.isTreeInheritPath());

        } else if ("POST".equalsIgnoreCase(request.getMethod())) {
            String ctx = actionForm.getCtx();

            if (ctx != null) {
                if (ctx != null) {
                    // ctx "commit" first copies type, work setting, inherit flag, record key and
                    // row into the view. Sizes must then validate; otherwise nothing is saved and
                    // only the size messages are shown.
                    if ("commit".equalsIgnoreCase(ctx)) {
                        tv.setTreeType(actionForm.getTreeType());
                        tv.setWorkSetting(actionForm.getWorkSetting());
                        tv.setTreeInheritPath(actionForm.isTreeInheritPath());
                        tv.setTreeRecKey(actionForm.getTreeRecKey());
                        tv.setRow(actionForm.getRow());

                        if (setTreeSizeViaForm(actionForm, tv, messages)) {
                            try {
                                switch (tv.getTreeType()) {
                                    // Category trees hold a single tree column, built from the
                                    // record key. Its order is true only for category type 1.
                                    // Without a column, the "item not set" message is shown
                                    // instead of saving.
                                    case TableViewImpl.TREE_TYPE_CATEGORY:
                                        // 分類
                                        tv.getTreeColumnList().clear();
                                        tv.setCategoryID(actionForm.getCategoryID());
                                        tv.setCategoryKbn(actionForm.getCategoryKbn());
                                        TableViewColumnImpl col = TableViewHelper.findColumn(sortableColumns, actionForm.getTreeRecKey());
                                        boolean order = false;
                                        if (actionForm.getCategoryKbn() == 1) {
                                            order = true;
                                        }
                                        if (col != null) {
                                            tv.addTreeSort(col, order, actionForm.getCategoryID());
                                        }
                                        // In each typed case a lock error only skips the save; no
                                        // error message is added for it here.
                                        if (tv.getTreeColumnList().size() > 0) {
                                            if (!err) {
                                                tvf.save(tv, account);
                                                //正常に終了していることを監査ログに記録する。
                                                AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "BRD");
                                                // 大元のモードを更新完了にセット
                                                actionForm.setEdited(false);
                                                messages.add("receipt", new ActionMessage("EditView.message.receiptForUpdate.tree"));
                                            }
                                        } else {
                                            // 項目未設定
                                            messages.add("name", new ActionMessage("Binder.Tree.View.Message.Set", BRD_EDITVIEW));
                                        }
                                        break;
                                    // Summary trees rebuild their columns from the submitted sort
                                    // name and order arrays.
                                    case TableViewImpl.TREE_TYPE_SUMMARY:
                                        setTreeSortForCategory(tv, commonColumns, customColumns, actionForm);
                                        if (tv.getTreeColumnList().size() > 0) {
                                            if (!err) {
                                                tvf.save(tv, account);
                                                //正常に終了していることを監査ログに記録する。
                                                AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "BRD");
                                                // 大元のモードを更新完了にセット
                                                actionForm.setEdited(false);
                                                messages.add("receipt", new ActionMessage("EditView.message.receiptForUpdate.tree"));
                                            }
                                        } else {
                                            // 項目未設定
                                            messages.add("name", new ActionMessage("Binder.Tree.View.Message.Set", BRD_EDITVIEW));
                                        }
                                        break;

                                    // Organization trees hold one column for the record key, with
                                    // order false, and keep the default organization.
                                    case TableViewImpl.TREE_TYPE_ORGANIZE:
                                        // 組織
                                        tv.getTreeColumnList().clear();
                                        tv.setCategoryKbn(actionForm.getCategoryKbn());
                                        tv.setDefaultOrganization(actionForm.getDefaultOrganization());
                                        col = TableViewHelper.findColumn(sortableColumns, actionForm.getTreeRecKey());
                                        if (col != null) {
                                            tv.addTreeSort(col, false);
                                        }
                                        if (tv.getTreeColumnList().size() > 0) {
                                            if (!err) {
                                                tvf.save(tv, account);
                                                //正常に終了していることを監査ログに記録する。
                                                AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "BRD");
                                                // 大元のモードを更新完了にセット
                                                actionForm.setEdited(false);
                                                messages.add("receipt", new ActionMessage("EditView.message.receiptForUpdate.tree"));
                                            }
                                        } else {
                                            // 項目未設定
                                            messages.add("name", new ActionMessage("Binder.Tree.View.Message.Set", BRD_EDITVIEW));
                                        }
                                        break;
                                    // Other tree types, including type 0 for no tree, save without
                                    // any column check.
                                    default:
                                        if (!err) {
                                            tvf.save(tv, account);
                                            //正常に終了していることを監査ログに記録する。
                                            AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "BRD");
                                            // 大元のモードを更新完了にセット
                                            actionForm.setEdited(false);
                                            messages.add("receipt", new ActionMessage("EditView.message.receiptForUpdate.tree"));
                                        }
                                }
                            } catch (SmartCabinetException e) {
                                log.error(e.getMessage(), e);
                            }
                        }
                    } else {
                        actionForm.setEdited(true);
                        // A type change clears the tree columns and takes the new settings. Sizes
                        // are refilled only when the new type is not 0.
                        if ("treeTypeChanges".equalsIgnoreCase(ctx)) {
                            // ツリー種別の変更
                            int treeType1 = tv.getTreeType();
                            int treeType2 = actionForm.getTreeType();

                            if (treeType1 != treeType2) {
                                tv.getTreeColumnList().clear();
                                tv.setTreeType(actionForm.getTreeType());
                                tv.setWorkSetting(actionForm.getWorkSetting());
                                tv.setTreeRecKey(actionForm.getTreeRecKey());
                                tv.setRow(actionForm.getRow());
                            }
                            // 保存済みの対象がツリーなしなら既定のサイズを、そうでなければ保存済みのサイズを設定する
                            if (treeType2 != 0) {
                                // The stored view is reloaded for its sizes. When it had no tree,
                                // defaults of 250 wide, 720 high and inherited path are offered
                                // instead.
                                TableViewImpl tvOrig = (TableViewImpl) tvf.load(cabinet, actionForm.getViewId());
                                if (tvOrig.getTreeType() == 0) {
                                    actionForm.setTreeWidth("250");
                                    actionForm.setTreeHeight("720");
                                    actionForm.setTreeInheritPath(true);
                                } else {
                                    actionForm.setTreeWidth(tvOrig.getTreeWidth());
                                    actionForm.setTreeHeight(tvOrig.getTreeHeight());
                                    actionForm.setTreeInheritPath(tvOrig.isTreeInheritPath());
                                }
                            }
                        } else if ("workSettingChanges".equalsIgnoreCase(ctx)) {
                            // 種別 の変更
                            tv.setTreeType(actionForm.getTreeType());
                            tv.setWorkSetting(actionForm.getWorkSetting());
                            tv.setTreeRecKey(actionForm.getTreeRecKey());
                            tv.setRow(actionForm.getRow());
                        } else if ("add".equalsIgnoreCase(ctx)) {
                            // 行追加
                            tv.setTreeType(actionForm.getTreeType());
                            tv.setWorkSetting(actionForm.getWorkSetting());
                            tv.setTreeRecKey(actionForm.getTreeRecKey());
                            tv.setRow(actionForm.getRow());

                            TableViewColumnImpl col = null;
                            // "add" rebuilds the tree columns for the current type and stores the
                            // viewer list again before the page is redrawn.
                            switch (tv.getTreeType()) {
                                case TableViewImpl.TREE_TYPE_CATEGORY:
                                    // 分類
                                    tv.getTreeColumnList().clear();
                                    tv.setCategoryID(actionForm.getCategoryID());
                                    // Here the work setting serves as the category kind and
                                    // decides the order, with 1 meaning true.
                                    tv.setCategoryKbn(actionForm.getWorkSetting());
                                    col = TableViewHelper.findColumn(sortableColumns, actionForm.getTreeRecKey());
                                    boolean order = false;
                                    if (actionForm.getWorkSetting() == 1) {
                                        order = true;
                                    }
                                    tv.addTreeSort(col, order, actionForm.getCategoryID());
                                    toSession(tv, session, actionForm);
                                    if (col != null) {
                                        // The found column's form item must be a CategoryItem; its
                                        // classification id replaces the category id from the
                                        // form.
                                        CategoryItem ci = (CategoryItem) col.getFormItem();
                                        request.setAttribute("currentItem", ci);
                                        long catId = ci.getClassificationId();
                                        tv.setCategoryID(Long.valueOf(catId).intValue());
                                    }
                                    break;
                                case TableViewImpl.TREE_TYPE_SUMMARY:
                                    // Summary trees first rebuild from the submitted rows, then
                                    // append the column named by nextKey with order false.
                                    setTreeSortForCategory(tv, commonColumns, customColumns, actionForm);
                                    col = TableViewHelper.findColumn(sortableColumns, actionForm.getNextKey());
                                    tv.addTreeSort(col, false);
                                    toSession(tv, session, actionForm);
                                    break;

                                case TableViewImpl.TREE_TYPE_ORGANIZE:
                                    // 組織
                                    tv.getTreeColumnList().clear();
                                    col = TableViewHelper.findColumn(sortableColumns, actionForm.getTreeRecKey());
                                    tv.addTreeSort(col, false);
                                    toSession(tv, session, actionForm);
                                    break;
                                default:
                                    break;
                            }
                        } else if ("delete".equalsIgnoreCase(ctx)) {
                            tv.setTreeType(actionForm.getTreeType());
                            tv.setWorkSetting(actionForm.getWorkSetting());
                            tv.setTreeRecKey(actionForm.getTreeRecKey());
                            tv.setRow(actionForm.getRow());

                            switch (tv.getTreeType()) {
                                case TableViewImpl.TREE_TYPE_SUMMARY:
                                    setTreeSortForCategory(tv, commonColumns, customColumns, actionForm);
                                    // "delete" removes the summary row at index row after
                                    // rebuilding. Example: row 1 removes the second tree column.
                                    tv.getTreeColumnList().remove(actionForm.getRow());
                                    toSession(tv, session, actionForm);
                                    break;

                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }
        // The view-select list is rebuilt from the view as changed by this request.
        viewSelectListColumns = TableViewHelper.setViewSelectList(actionForm, tv, request);
        request.setAttribute(REQ_VIEWER_SELECT_LIST, viewSelectListColumns);

        setPanelContainer(request, tv);

        saveMessages(request, messages);

        actionForm.setGroup(tv.getGroup().toString());
        return mapping.findForward("tree");
    }

    /**
     * Validates and applies the tree width and height from the form. Each value is trimmed, passed
     * through hankakuConvert and written back to the form, and it reaches the view only when
     * valid. Tree type 0 skips all checks.
     */
    private boolean setTreeSizeViaForm(EditViewForm form, TableViewImpl tv, ActionMessages messages) {
        boolean valid = true;

        if (form.getTreeType() == 0) {
            return true;
        }
        String widStr = KanaConverter.hankakuConvert(StringUtil.wtrim(form.getTreeWidth()));
        form.setTreeWidth(widStr);
        // The width must be empty or a whole number from 100 to 9999; an empty value is stored as
        // the empty string.
        if (validateIntegerRange(widStr, 100, 9999)) {
            tv.setTreeWidth(widStr != null ? widStr : "");
        } else {
            messages.add("width",
                    new ActionMessage("EditView.tree.size.error", 100,  9999));
            valid = false;
        }

        String hytStr = KanaConverter.hankakuConvert(StringUtil.wtrim(form.getTreeHeight()));
        form.setTreeHeight(hytStr);
        if (validateIntegerRange(hytStr, 100, 9999)) {
            tv.setTreeHeight(hytStr != null ? hytStr : "");
        } else {
            messages.add("height",
                    new ActionMessage("EditView.tree.size.error", 100, 9999));
            valid = false;
        }
        // Both sizes are checked on every call, so two errors give both a width and a height
        // message.
        return valid;
    }

    /**
     * Null or empty strings pass. Other values must parse as an int within min..max inclusive.
     * Example with 100..9999: "100" passes, "99" fails, and "abc" fails.
     */
    private boolean validateIntegerRange(String str, int min, int max) {
        boolean valid = false;

        if (StringUtils.isEmpty(str)) {
            valid = true;
        } else {
            try {
                int val = Integer.parseInt(str);
                if (val >= min && val <= max) {
                    valid = true;
                }
            } catch (java.lang.NumberFormatException e) {
            }
        }
        return valid;
    }

    /**
     * Rebuilds the tree columns from the submitted sort arrays. When either array is null, the
     * list is left empty.
     */
    private void setTreeSortForCategory(TableViewImpl tv, List<TableViewColumn> commonColumns, List<TableViewColumn> customColumns, EditViewForm actionForm) {
        tv.getTreeColumnList().clear();
        String sortName[] = actionForm.getTreeSortColumn();
        boolean sortOrder[] = actionForm.getTreeSortOrder();

        if (sortName != null && sortOrder != null) {
            for (int i = 0; i < sortName.length; i ++) {
                // A name is first looked up by key among the common columns, then compared with
                // the form item id of each custom column. When several custom columns match, the
                // last one is used.
                TableViewColumn col = TableViewHelper.findColumn(commonColumns, sortName[i]);
                if (col == null) {
                    for (TableViewColumn cusCol : customColumns) {
                        String itemId = String.valueOf(cusCol.getFormItem().getId());
                        if (itemId != null && itemId.equals(sortName[i])) {
                            col = cusCol;
                        }
                    }
                }
                // A name with no match passes null to addTreeSort. A missing order entry gives
                // false.
                tv.addTreeSort(col, sortOrder.length > i ? sortOrder[i] : false);
            }
        }
    }

    /**
     * Stores the default view of the normal group on the cabinet through the factory; the id is
     * not checked against the existing views here.
     */
    private void setNormalDocGroupDefaultViewId(Binder binder, int defaultViewId) throws BinderException {
        SmartCabinet cabinet = binder.getSmartCabinet();
        TableViewFactory tvf = cabinet.getManager().getTableViewFactory();
        tvf.setNormalDocGroupDefaultViewId(cabinet, defaultViewId);
    }
    
    /**
     * Stores the default view of the deleted-document group the same way.
     */
    private void setDeletedDocGroupDefaultViewId(Binder binder, int defaultViewId) throws BinderException {
        SmartCabinet cabinet = binder.getSmartCabinet();
        TableViewFactory tvf = cabinet.getManager().getTableViewFactory();
        tvf.setDeletedDocGroupDefaultViewId(cabinet, defaultViewId);
        
    }
    
    /**
     * Returns the stored default view id for the group when that view is in allViews. Otherwise it
     * returns the first listed view's id, or 0 when the list is empty. Example: stored id 7 with
     * listed ids [3, 5] gives 3.
     */
    private Integer getDefaultViewId(Binder binder, List<TableView> allViews, TableView.ViewGroup group) throws BinderException {
        SmartCabinet cabinet = binder.getSmartCabinet();
        TableViewFactory tvf = cabinet.getManager().getTableViewFactory();
        
        int defaultViewId;
        if (TableView.ViewGroup.DELETED_DOC_VIEW.equals(group)) {
            defaultViewId = tvf.getDeletedDocGroupDefaultViewId(cabinet);
        } else {
            defaultViewId = tvf.getNormalDocGroupDefaultViewId(cabinet);
        }
        
        boolean exist = false;
        for (TableView view : allViews) {
            if (view != null && view.getId() == defaultViewId) {
                exist = true;
                break;
            }
        }
        if (!exist) {
            defaultViewId = 0;
        }

        if (defaultViewId == 0 && allViews.size() > 0) {
            return allViews.get(0).getId();
        }
        return defaultViewId;
    }

    /**
     * Accepts either the group name string from a form or the enum from a view. null and any other
     * type count as not deleted.
     */
    private boolean isDeletedDocumentView(Object group) {
        if (group instanceof String) {
            return TableView.ViewGroup.DELETED_DOC_VIEW.toString().equals(group);
        } else if (group instanceof TableView.ViewGroup) {
            return TableView.ViewGroup.DELETED_DOC_VIEW.equals(group);
        }
        return false;
    }
}
