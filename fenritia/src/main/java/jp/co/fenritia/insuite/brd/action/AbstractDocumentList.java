/*
 * Builds the document list page for one binder. list resolves the binder and its cabinet, picks
 * the active table view and trims its columns. It then builds finder criteria from the view
 * filter, the search box, binder hook points and the sort column, runs the query, and stores
 * everything the page needs in request attributes. Records come through the binder's authority
 * checker by one of two paths, chosen by DocSearchUtils.isEnableTigerSearch. One path limits
 * counting and the fetched window; the other fetches every accessible record and lets the page
 * bean take its slice. The visible view list is cached in the request, so the first
 * getVisibleViews call fixes what later calls return.
 */
package jp.co.fenritia.insuite.brd.action;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.audit.AuditConfig;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.hibiki.smartcab.doclistcache.DocumentListCache;
import jp.co.fenritia.hibiki.smartdb.docsearch.DocSearchUtils;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.BinderHookPoints;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.impl.RootBinder;
import jp.co.fenritia.insuite.brd.form.AbstractDocumentListForm;
import jp.co.fenritia.insuite.brd.form.PageBean;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.brd.service.ItemStyleService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.menu.Menu;
import jp.co.fenritia.insuite.common.menu.MenuItem;
import jp.co.fenritia.insuite.common.menu.MenuManager;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.CAB;
import jp.co.fenritia.insuite.smartcab.DataFilter;
import jp.co.fenritia.insuite.smartcab.DataFilterRecord;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.DataRecordFinderCriteria;
import jp.co.fenritia.insuite.smartcab.DataRecordSet;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemFinder;
import jp.co.fenritia.insuite.smartcab.FormItemFinderCriteria;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.TableView;
import jp.co.fenritia.insuite.smartcab.TableViewColumn;
import jp.co.fenritia.insuite.smartcab.TableViewFactory;
import jp.co.fenritia.insuite.smartcab.helper.TableRowFormatter;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordFinderCriteriaImpl;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordSetImpl;
import jp.co.fenritia.insuite.smartcab.impl.ReferenceUtil;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.utils.DAProf;
import jp.co.fenritia.insuite.system.utils.StringUtil;
import jp.co.fenritia.insuite.system.velocity.ExtensionPointTool;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

/**
 * 文書一覧のActionクラスです(拡張可能なクラスです)。<br>
 * <br>
 *
 */
public abstract class AbstractDocumentList extends _BRDDispatchAction {
	/** Logger */
	protected static Log log = LogFactory.getLog(AbstractDocumentList.class);

	/**
	 * Request attribute key for the loaded binder. list sets it before the null and RootBinder
	 * check, so the attribute may hold null or a root binder when that check throws.
	 */
	public static final String REQ_BINDER = "binder";

	
	/** リクエスト属性キー 利用可能な全ての表示グループ */
	protected static final String REQ_ALL_VIEWS = "allViews";

	/** リクエスト属性キー 現在選択されている閲覧 */
	protected static final String REQ_VIEW = "currentView";

	/** リクエスト属性キー 現在選択されている表示における表示項目の一覧 */
	protected static final String REQ_TABLE_VIEW = "tableView";

	/** リクエスト属性キー 検索可能な表示項目の一覧 */
	protected static final String REQ_SEARCHABLE = "searchableColumns";

	/**
	 * Request attribute key for the DataRecordSet returned by the search, or an empty
	 * DataRecordSetImpl when the dynamic filters fail.
	 */
	protected static final String REQ_RECORD_SET = "recordSet";

	/**
	 * Request attribute key for the same records copied into a List by convertToList.
	 */
	protected static final String REQ_RECORD_LIST = "recordList";

	/** ポートレット設定キー 1頁の表示件数 */
	protected static final String PORTLET_PAGE_NUMBERPERPAGE = "page.numberPerPage";

	/** ポートレット設定キー アクションメニューの開閉設定 */
	protected static final String PORTLET_VISIBLE_ACTION = "parts.visible(action)";

	/** リクエスト属性キー アクションメニューの開閉設定 */
	protected static final String SET_VISIBLE_ACTION = "portletActionVisible";

	/** リクエスト属性キー 条件指定でエラーがあったかどうか */
	protected static final String REQ_SEARCHBOX_ERROR_EXIST = "searchboxhaserror";

	/** メニューマネージャ */
	protected static final MenuManager menuManager = Application.getHibikiApplication().getMenuManager();

	/** 文書が所属するバインダを取得するサービス */
	protected static final BinderService binderService = BinderService.singleton;

	/**
	 * DocBlockから渡されるidのリスト
	 */
	protected static final String REQ_SELECTED_RECORD_IDS = "selectedRecordIds";

	/**
	 * The finder and factory are static and resolved once when the class loads, so every instance
	 * and request shares them. formItemFinder builds form-item sorters in setSortFiled;
	 * tableViewFactory supplies the default view ids in getActiveView.
	 */
	protected static FormItemFinder formItemFinder = CAB.getInstance().getSmartCabinetManager().getFormItemFinder();
	protected static TableViewFactory tableViewFactory = CAB.getInstance().getSmartCabinetManager()
			.getTableViewFactory();

	@Override
	protected String defaultFunctionName() {
		// Returns "list", which matches the name of the list method below.
		return "list";
	}

	public ActionForward list(
			ActionMapping mapping,
			ActionForm _actionForm,
			HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// The viewer is taken from the request context rather than the form; it is used only for
		// the column visibility predicate.
		Account viewer = SessionValidator.getRequestAccount();
		AbstractDocumentListForm actionForm = (AbstractDocumentListForm) _actionForm;

		// The binder is stored in the request before it is validated, so pages reached through the
		// thrown error can still read the attribute.
		Binder binder = getBinder(actionForm.getBinderId(), request);
		request.setAttribute(REQ_BINDER, binder);

		if (binder == null || binder instanceof RootBinder) {
			throw new ActionErrorException("DocumentList.message.noBinder", "BRD");
		}

		// The visible views are loaded before the cabinet checks. The group comes from the form
		// flag, and the list is cached under REQ_ALL_VIEWS. Because of that cache, the later
		// getVisibleViews call inside getActiveView gets this same list, whatever group it asks
		// for.
		SmartCabinet cabinet = binder.getSmartCabinet();

		// 利用可能な表示一覧を取得する
		List<TableView> visibleViews = getVisibleViews(
				request,
				binder,
				actionForm.isDeletedDocumentGroupView() ? TableView.ViewGroup.DELETED_DOC_VIEW
						: TableView.ViewGroup.NORMAL_DOC_VIEW);

		if (cabinet == null) {
			throw new ActionErrorException("Document.message.noCabinetnoBinder", "BRD");
		}
		if (cabinet.getForm() == null) {
			throw new ActionErrorException("Document.message.noForm", "BRD");
		}

		// 現在アクティブな表示
		TableView view = getActiveView(request, binder, actionForm.getViewId());
		/** 表示設定が行われていない場合はエラー画面へ遷移 */
		if (view == null) {
			// An empty view list gives a null active view. That case returns the error-page
			// forward with a message instead of throwing.
			return noViewError(mapping, actionForm, request, response);
		}

		request.setAttribute(REQ_VIEW, view);

		// Records the active view id as the view field of the audit values in this request.
		AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.view, String.valueOf(view.getId()), "BRD");

		// ページ設定の読み込み
		String portLetPageSize = request.getParameter(PORTLET_PAGE_NUMBERPERPAGE);
		// Boolean.valueOf(String) is true only for "true" in any letter case, so any other value,
		// or no parameter, means not a portlet.
		Boolean bPortlet = (request.getParameter("portlet") == null) ? false : Boolean.valueOf(
				request.getParameter("portlet")).booleanValue();
		setPageSize(actionForm.getPage(), view, portLetPageSize, bPortlet);

		// 検索アクションメニューの開閉設定
		String portLetActionVisible = request.getParameter(PORTLET_VISIBLE_ACTION);
		// The action-menu setting is copied to the request only when it is non-empty; otherwise
		// the attribute is left as it was.
		if (portLetActionVisible != null && portLetActionVisible.length() > 0) {
			request.setAttribute(SET_VISIBLE_ACTION, portLetActionVisible);
		}

		// The predicate keeps only the columns this viewer may see. removeIf then deletes the
		// others in place from the list the view returned. After that, filterInvisibleColumns may
		// return a new list without the "title" column.
		Predicate<TableViewColumn> visibility = binderService
				.getVisibleTableViewColumnsPredicate(binder, viewer, false, true, null);
		List<TableViewColumn> columnList = view.getColumnList();

		Iterables.removeIf(columnList, Predicates.not(visibility));

		columnList = filterInvisibleColumns(binder, columnList);

		request.setAttribute(REQ_TABLE_VIEW, columnList);

		// 機能拡張指定で追加された検索条件欄を追加
		SearchBoxController search = new SearchBoxController(binder, view, request, visibility);
		// Hooks may add search boxes only when the controller already has at least one. The
		// literal "searchableColumns" equals REQ_SEARCHABLE.
		if (search.size() > 0) {
			BinderHookPoints hooks = BRD.getInstance().getHookPoints(binder);
			if (hooks != null) {
				hooks.brdDocumentListAction_addSearchBox(request, search);
			}
			request.setAttribute("searchableColumns", search);
		}

		// ソート項目を取得
		TableViewColumn sortColumn = getSortColumn(actionForm, columnList);

		DataRecordFinderCriteria dataRecordCriteria = binderService
				.createDataRecordFinderCriteriaWithFormItemFinderCriteria(cabinet);
		FormItemFinderCriteria formItemCriteria = dataRecordCriteria.getFormItemFinderCriteria();

		// フィルタ条件を設定する。不正な条件があった場合はエラーとして終了する。
		try {
			// Any failure building the view's filter criteria, whatever its cause, is reported as
			// the same CAB filter-load error.
			formItemCriteria.addCondition(view.getFilterCriteria(
					cabinet,
					SessionValidator.getRequestSession()));
		} catch (Exception e) {
			throw new ActionErrorException("smartcab.error.item.failedToLoadFilter", "CAB");
		}

		DataRecordSet recordSet = null;
		// The && short-circuits. When setDynamicFilters reports a search-box error, setSortFiled
		// is not called and no query runs; the page gets an empty DataRecordSetImpl. setSortFiled
		// as written always returns true.
		if (setDynamicFilters(actionForm, request, response,
				binder, search, dataRecordCriteria, formItemCriteria)
				&& setSortFiled(binder, view, dataRecordCriteria,
						formItemCriteria, sortColumn, actionForm)) {
			recordSet = findRecords(binder, view, request, dataRecordCriteria, actionForm,
					getRecordAccessMode(binder, view, request));
		} else {
			recordSet = new DataRecordSetImpl();
		}

		request.setAttribute(REQ_RECORD_SET, recordSet);
		request.setAttribute(REQ_RECORD_LIST, convertToList(recordSet));

		// The formatter is fetched per binder and given this request before it is exposed as
		// "formatTableRow".
		TableRowFormatter trf = binderService.getInstance(binder, TableRowFormatter.class);
		trf.setRequest(request);
		request.setAttribute("formatTableRow", trf);

		setTopMenuItems(actionForm, request, visibleViews, view);

		return mapping.findForward("list");
	}

	/**
	 * タイトルとなるFormItemが無い場合に、表示項目から「タイトル」カラムを除外します
	 * 
	 * @param binder
	 *            ファイルリポジトリ
	 * @param columnList
	 *            カラム一覧
	 * @return 表示項目一覧
	 */
	protected List<TableViewColumn> filterInvisibleColumns(Binder binder, List<TableViewColumn> columnList) {
		// Only the "title" column depends on the binder having a title item. When that item
		// exists, the same list object is returned unchanged.
		FormItem titleItem = BinderService.singleton.getTitleItem(binder);
		if (titleItem != null) {
			// タイトルとなるアイテムがある場合は、変更しない
			return columnList;
		} else {
			// タイトルとなるアイテムがない場合は、タイトルカラムを削除して返す
			List<TableViewColumn> filtered = new ArrayList<TableViewColumn>();
			// Builds a new list rather than removing from the argument, so the caller's list keeps
			// its "title" column.
			for (TableViewColumn col : columnList) {
				if (!"title".equals(col.getKey())) {
					filtered.add(col);
				}
			}
			return filtered;
		}
	}

	protected int getRecordAccessMode(Binder binder, TableView view, HttpServletRequest request) {
		// Access mode passed unchanged to findAccessibleRecords on both search paths. Subclasses
		// override this to ask for another mode.
		return 2;
	}

	protected ActionForward noViewError(
			ActionMapping mapping,
			ActionForm _actionForm,
			HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// The message is resolved in the request locale and placed under "errorMessage" for the
		// error page.
		request.setAttribute("errorMessage", new HibikiMessageTool(SessionValidator.getRequestLocale())
				.get("DocumentList.message.noView", "BRD"));
		return mapping.findForward("error-page");
	}

	/**
	 * 1ページの表示件数を設定します。
	 * 
	 * @param page
	 *            表示ページを設定します。
	 * @param view
	 *            アクティブな表示
	 * @param portLetPageSize
	 *            ポートレット上で指定されている1ページの件数
	 */
	protected void setPageSize(PageBean<DataRecord> page, TableView view, String portLetPageSize, Boolean portlet) {
		// リクエストコンテキストを取得する。存在しない場合はnullとなる。
		HttpServletRequest request = SessionValidator.getRequestContext();
		// リクエストコンテキストが存在する場合ペジネーションの設定値をリクエスト属性に設定する。
		if (request != null) {
			// Pagination placement is exposed only when a request context exists; outside a
			// request this step is skipped and only the page size is set.
			request.setAttribute("pageNumberLocation", view.getPageNumberLocation());
		}

		int numberPerPage;
		// The portlet size is used only when the portlet flag is true and the value is not blank
		// after wtrim. Parsing uses the untrimmed string, so a value that does not parse, such as
		// "abc", falls back to the view's page size.
		if (portlet && portLetPageSize != null && StringUtil.wtrim(portLetPageSize).length() > 0) {
			try {
				numberPerPage = Integer.parseInt(portLetPageSize);
			} catch (NumberFormatException e) {
				numberPerPage = view.getPageSize();
			}
		} else {
			numberPerPage = view.getPageSize();
		}

		page.setNumberPerPage(numberPerPage);
	}

	protected List<DataRecord> convertToList(DataRecordSet recordSet) {
		// A null set gives null rather than an empty list.
		if (recordSet == null) {
			return null;
		}
		// Copies into a new ArrayList, so later changes to the list do not touch the record set's
		// collection.
		return new ArrayList<DataRecord>(recordSet.getCollection());
	}

	protected DataRecordSetImpl findRecords(
			Binder binder,
			TableView view,
			HttpServletRequest request,
			DataRecordFinderCriteria criteria,
			AbstractDocumentListForm actionForm,
			int accessMode)
			throws Exception {

		// The cast requires the criteria built by binderService to be a
		// DataRecordFinderCriteriaImpl; the tiger and cab paths both take that type.
		DataRecordFinderCriteriaImpl c = (DataRecordFinderCriteriaImpl) criteria;

		// This must run before the search, because it writes the record-id restriction, the count
		// limit and the display window into the criteria, and the navigation offset and amount
		// into the page.
		suckupDataRecordFinderCriteria(binder, view, request, actionForm, c);

		PageBean<DataRecord> page = actionForm.getPage();
		DAProf prof = DAProf.startLastProfChild(request, "AbstractDocumentList findRecords");
		// tigerSearchの有効/無効によって検索処理を切り替える
		DataRecordSetImpl recSet;
		try {
			if (DocSearchUtils.isEnableTigerSearch()) {
				recSet = tigerSearchFindRecords(binder, view, c, page, accessMode, prof);
			} else {
				recSet = cabFindRecords(binder, view, c, page, accessMode, prof);
			}
		} finally {
			// The profile is finished in finally, so it is closed even when either search path
			// throws.
			DAProf.finishProf(prof);
		}

		return recSet;
	}

	/**
	 * 検索条件とページナビゲーションの設定を行います。 主な処理は以下の通りです。 - 絞り込み対象の文書IDの設定 -
	 * 文書一括操作アクションからの場合は、ナビゲーションの範囲を1ページ分にする
	 * 
	 * @param binder
	 *            表示中のファイルリポジトリ
	 * @param view
	 *            現在選択されている表示
	 * @param request
	 *            リクエスト
	 * @param actionForm
	 *            アクションフォーム
	 * @param criteria
	 *            検索条件
	 */
	protected void suckupDataRecordFinderCriteria(
			Binder binder,
			TableView view,
			HttpServletRequest request,
			AbstractDocumentListForm actionForm,
			DataRecordFinderCriteria criteria) {

		// Record ids placed in the request by another action restrict the search to those
		// documents; without the attribute the criteria are left unrestricted.
		if (request.getAttribute(REQ_SELECTED_RECORD_IDS) != null) {
			@SuppressWarnings("unchecked")
			Set<Long> selectedRecordIds = (Set<Long>) request.getAttribute(REQ_SELECTED_RECORD_IDS);
			criteria.setRecordIds(selectedRecordIds);
		}

		String context = (String) request.getAttribute("context");
		// Only the exact context string "BulkOperation" narrows navigation to one page; any other
		// value or none counts as a normal list.
		boolean isBulkOperation = "BulkOperation".equals(context);

		PageBean<DataRecord> page = actionForm.getPage();
		if (DocSearchUtils.isEnableTigerSearch()) {
			// すべてのプロパティではなくて、必ず必要なプロパティのみ取得する
			((DataRecordFinderCriteriaImpl) criteria).setResultWithBasicInfo(false);

			// ナビゲーションで表示するレコード数を、[NEXT]によって延々と移動する場合にも実際の件数を取得すべきかを判断
			boolean displayNumOfRecords = isNeedAllRecords(binder, view, request, actionForm);
			// ナビゲーション処理を高速化する為に、必要な分しか件数を取得しないようにする
			((DataRecordFinderCriteriaImpl) criteria).setNeedTotalCount(displayNumOfRecords);

			if (!displayNumOfRecords) {
				// When the view does not show the real total, counting stops at ten pages past the
				// current one. For example, page 3 with 20 per page stops at (3 + 10) × 20 = 260
				// records.
				criteria.setCountOnlyUntil((page.getNumber() + 10) * page.getNumberPerPage());
			}

			// BooleanUtils.toBoolean treats a missing attribute as false, so the full result is
			// requested only when NEED_ALL_RECORDS or csvDownload is explicitly true.
			boolean giveMeEverything = BooleanUtils.toBoolean((Boolean) request
					.getAttribute("NEED_ALL_RECORDS"))
					|| BooleanUtils.toBoolean((Boolean) request
							.getAttribute("csvDownload"));
			int naviAmount = 0;
			if (isBulkOperation) {
				naviAmount = page.getNumberPerPage();
			} else {
				// 表示範囲を10ページ分に
				naviAmount = page.getNumberPerPage() * 10;

			}

			// ナビゲーション設定
			if (!giveMeEverything) {
				// Integer division rounds the zero-based first index down to a multiple of the
				// window. With 20 per page the window is 200: first index 53 gives 52/200×200 = 0,
				// and first index 215 gives 214/200×200 = 200.
				int naviOffset = (page.getFirstIndex() - 1) / naviAmount * naviAmount;
				criteria.setDisplayOnlyFrom(naviOffset);
				// setDisplayOnlyTo receives the window size itself, not an end index.
				criteria.setDisplayOnlyTo(naviAmount);
				// ナビ用のページとか設定
				page.setNaviOffset(naviOffset);
				page.setNaviAmount(naviAmount);
			} else {
				// With everything requested, no display window is set on the criteria, and the
				// page's navigation starts at offset 0.
				page.setNaviOffset(0);
				page.setNaviAmount(naviAmount);
			}
		} else {
			if (isBulkOperation) {
				// In bulk mode on the non-tiger path, navigation starts at the first index itself
				// and spans exactly one page.
				page.setNaviOffset(page.getFirstIndex());
				page.setNaviAmount(page.getNumberPerPage());
			} else {
				// Navigation reaches 100 records before the first index and spans the page plus
				// 200 more. For example, first index 41 with 20 per page gives offset −59 and
				// amount 220.
				int naviOffset = page.getFirstIndex() - (10 * 10);
				int naviAmount = page.getNumberPerPage() + (20 * 10);

				page.setNaviOffset(naviOffset);
				page.setNaviAmount(naviAmount);
			}
		}
	}

	private DataRecordSetImpl tigerSearchFindRecords(
			Binder binder,
			TableView view,
			DataRecordFinderCriteriaImpl criteria,
			PageBean<DataRecord> page,
			int accessMode,
			DAProf prof)
			throws Exception {
		DataRecordSetImpl recSet = null;
		Session session = SessionValidator.getRequestSession();
		Account viewer = SessionValidator.getRequestAccount();
		SmartCabinet cabinet = binder.getSmartCabinet();
		BinderAuthorityChecker binderAuthorityChecker = binder.getAuthorityChecker(viewer);

		DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
		try {
			// 文書一覧キャッシュの使用
			if (view.isUseCacheTable()) {
				// The cache table is used only when the view asks for it and DocumentListCache
				// reports a table name for this cabinet; otherwise the criteria keep their
				// default.
				if (DocumentListCache.getDocTableNameForSearch(db, cabinet) != null) {
					criteria.setUseCacheTable(true);
				}
			}
			// The profile label shows whether a count limit was set by
			// suckupDataRecordFinderCriteria. The limit in the label is recomputed here with the
			// same formula.
			DAProf child = prof
					.child(criteria.getCountOnlyUntil() == null ? "findAccessibleRecords (need all)" :
							"findAccessibleRecords, limit " + (page.getNumber() + 10) * page.getNumberPerPage());
			child.start();
			recSet = (DataRecordSetImpl) binderAuthorityChecker.findAccessibleRecords(accessMode, db, criteria,
					cabinet, session.getLocale());
			child.finish();

			// ナビを使ってジャンプした結果、該当なしになったら一番後ろのページに移動
			if (recSet.getCollection().isEmpty() && recSet.getTotal() != null && recSet.getTotal().intValue() > 0) {
				criteria.setDisplayOnlyFrom(0);
				criteria.setDisplayOnlyTo((page.getNumber() - 1) * page.getNumberPerPage());
				recSet = (DataRecordSetImpl) binderAuthorityChecker.findAccessibleRecords(accessMode, db, criteria,
						cabinet, session.getLocale());

				if (recSet.getTotal().intValue() > 0) {
					// The last page is found from the total. For example, 95 records with 20 per
					// page gives (95 − 1)/20 = 4, so page 5. A total of 0 sets page 0.
					int pidx = (recSet.getTotal().intValue() - 1) / page.getNumberPerPage();
					page.setNumber(pidx + 1);
				} else {
					page.setNumber(0);
				}
			} else if (criteria.getDisplayOnlyFrom() != null || criteria.getDisplayOnlyTo() != null) {
				// With a display window the fetched collection holds only that window, so the
				// total from the result is stored for navigation. This is not done on the
				// last-page branch.
				page.setTotalRows(recSet.getTotal());
			}

			// The page bean gets the whole collection and returns only the current page's records,
			// so preloading and hierarchy setup touch just those rows.
			page.setCollection(recSet.getCollection());
			List<DataRecord> records = page.getSubCollection();
			DAProf child1 = prof.child("preloadData (" + records.size() + " records) ");
			child1.start();
			// This path preloads the binder authority items together with item-style filter items
			// and realtime-reference source items, as gathered by getExtraPreloadItemIds.
			recSet.preloadData(
					view,
					getExtraPreloadItemIds(binder, view),
					records,
					viewer,
					db);
			child1.finish();
			DAProf child2 = prof.child("setHierarchyDocsToDocumentList");
			child2.start();
			BinderService.singleton.setHierarchyDocsToDocumentList(db, records, binder, view);
			child2.finish();
		} finally {
			// The database session is opened here and closed in finally, whether the search
			// succeeds or throws.
			db.close();
		}
		return recSet;
	}

	private DataRecordSetImpl cabFindRecords(
			Binder binder,
			TableView view,
			DataRecordFinderCriteriaImpl criteria,
			PageBean<DataRecord> page,
			int accessMode,
			DAProf prof)
			throws Exception {
		DataRecordSetImpl recSet = null;
		Session session = SessionValidator.getRequestSession();
		Account viewer = SessionValidator.getRequestAccount();
		SmartCabinet cabinet = binder.getSmartCabinet();
		BinderAuthorityChecker binderAuthorityChecker = binder.getAuthorityChecker(viewer);

		DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
		try {
			// ファイルリポジトリ面での参照権限がある／ない判定 ここから
			DAProf child = prof.child("findAccessibleRecords (need all)");
			child.start();
			recSet = (DataRecordSetImpl) binderAuthorityChecker.findAccessibleRecords(accessMode, db, criteria,
					cabinet, session.getLocale());
			child.finish();
			// ファイルリポジトリ面での参照権限がある／ない判定 ここまで

			page.setCollection(recSet.getCollection());
			List<DataRecord> records = page.getSubCollection();
			DAProf child1 = prof.child("preloadData (" + records.size() + " records) ");
			child1.start();
			// Unlike the tiger path, only the binder authority item ids are preloaded here.
			recSet.preloadData(
					view,
					BinderService.singleton.getBinderAuthorityItemIds(binder),
					records,
					viewer,
					db);
			child1.finish();

			DAProf child2 = prof.child("setHierarchyDocsToDocumentList");
			child2.start();
			BinderService.singleton.setHierarchyDocsToDocumentList(db, records, binder, view);
			child2.finish();

		} finally {
			db.close();
		}
		return recSet;
	}

	/**
	 * ナビゲーションで表示するレコード数を、[NEXT]によって延々と移動する場合にも実際の件数を取得すべきかを判断します。
	 * 
	 * @param binder
	 *            表示中のファイルリポジトリ
	 * @param view
	 *            現在選択されている表示
	 * @param request
	 *            リクエスト
	 * @param actionForm
	 *            アクションフォーム
	 * @return 実際の件数を取得する場合true
	 */
	protected boolean isNeedAllRecords(Binder binder, TableView view, HttpServletRequest request,
			AbstractDocumentListForm actionForm) {
		// デフォルトの実装では表示設定上の設定による
		return view.isDisplayNumberOfRecords();
	}

	protected boolean setSortFiled(
			Binder binder,
			TableView view,
			DataRecordFinderCriteria dataRecordCriteria,
			FormItemFinderCriteria formItemCriteria,
			TableViewColumn sortColumn,
			AbstractDocumentListForm actionForm)
			throws BinderException, SmartCabinetException {

		// The requested order is read before any fallback. It matters only when a sort column came
		// from the request.
		int sortOrder = actionForm.getSort().getOrder();

		SmartCabinet cabinet = binder.getSmartCabinet();
		boolean order = false;
		// ソートカラムが指定されていない場合はViewの設定内容から指定する。
		if (sortColumn == null) {
			// Without a requested column, both the order and the column come from the view
			// defaults, and the column may still be null.
			order = view.getDefaultSortColumnOrder();
			sortColumn = view.getDefaultSortColumn();
		} else {
			order = sortOrder != 1;
		}
		// 3 is the sort field left when neither the request nor the view gives a column. A
		// form-item sort sets 1; other columns supply their own getSortCriteria value.
		int field = 3;
		if (sortColumn != null) {
			FormItem formItem = sortColumn.getFormItem();
			// The "title" column may have no form item of its own; it then sorts by the binder's
			// title item when one exists.
			if (formItem == null && "title".equals(sortColumn.getKey())) {
				formItem = BinderService.singleton.getTitleItem(binder);
			}
			if (formItem != null) {
				// FormItemに基づくソート
				formItemCriteria.setSorter(formItemFinder.createSorter(formItem, cabinet, order,
						formItemCriteria.getDelFlag()));
				field = 1;
			} else {
				// The order goes to the record criteria only for columns without a form item;
				// form-item sorts carry the order inside their sorter.
				dataRecordCriteria.setSortOrder(order);
				field = sortColumn.getSortCriteria();
			}
		}
		dataRecordCriteria.setSortField(field);

		if (sortColumn != null) {
			// The form's sort key and order are written back so the page shows the sort that was
			// actually applied, including a view default.
			actionForm.getSort().setKey(sortColumn.getKey());
			actionForm.getSort().setOrder((order ? -1 : 1));
		}

		return true;
	}

	protected boolean setDynamicFilters(
			AbstractDocumentListForm actionForm,
			HttpServletRequest request,
			HttpServletResponse response,
			Binder binder,
			SearchBoxController search,
			DataRecordFinderCriteria dataRecordCriteria,
			FormItemFinderCriteria formItemCriteria) throws Exception {
		ActionMessages actionMessages = new ActionMessages();

		// On a search-box error the messages are saved, the error flag is set for the page, and
		// false is returned. No hook filters are added in that case.
		if (!search.addDynamicFilterConditions(request, binder, dataRecordCriteria, formItemCriteria, actionMessages)) {
			saveMessages(request, actionMessages);
			request.setAttribute(REQ_SEARCHBOX_ERROR_EXIST, true);
			return false;
		}

		// 機能拡張によるフィルタ条件を追加
		BinderHookPoints hooks = BRD.getInstance().getHookPoints(binder);
		if (hooks != null) {
			hooks.brdDocumentListAction_addFilters(request, response, actionForm, actionMessages, binder,
					formItemCriteria);
		}
		// The messages are saved even when empty, after the hooks have had the chance to add to
		// them.
		saveMessages(request, actionMessages);

		return true;
	}

	protected TableViewColumn getSortColumn(
			AbstractDocumentListForm actionForm,
			List<TableViewColumn> columnList) {
		String targetKey = actionForm.getSort().getKey();

		for (TableViewColumn column : columnList) {
			// A null sort key from the form matches no column, so the result is null.
			if (column.getKey().equals(targetKey)) {
				return column;
			}
		}

		return null;
	}

	/**
	 * 画面上メニュー項目を設定します。
	 * 
	 * @param actionForm
	 *            アクションフォーム
	 * @param request
	 *            HttpServletRequest
	 * @param visibleViews
	 *            表示可能ビュー
	 * @param currentView
	 *            現在選択されている表示
	 */
	private void setTopMenuItems(AbstractDocumentListForm actionForm, HttpServletRequest request,
			List<TableView> visibleViews, TableView currentView) {
		// The "BRDDocumentList" menu from the manager is not modified: view entries are added to a
		// clone of it. A missing menu is logged and the page gets no top menu.
		Menu baseMenu = menuManager.getMenu("BRDDocumentList");

		if (baseMenu == null) {
			log.error("Failed to get 'BRDDocumentList' menu.");
			return;
		}
		Menu menu = (Menu) baseMenu.clone();

		for (TableView tv : visibleViews) {
			MenuItem item = menuManager.createNewItem();
			item.setMenuId(String.valueOf(tv.getId()));
			item.setTitle(tv.getName());
			item.setSortOrder(tv.getSortLevel());
			item.setLinkUrl("#");
			// Each entry calls changeView in the page script with the binder id and view id,
			// rather than following a link URL.
			item.setLinkJS("return changeView(" + actionForm.getBinderId() + "," + tv.getId() +
					")");
			item.setQueryParameterMergeMode(false);
			menu.addItem(item);
		}

		// The current view id selects the matching entry, since each item's menu id is its view
		// id.
		menuManager.setMenuToRequestById(request, menu, String.valueOf(currentView.getId()));
	}

	/**
	 * 指定IDのバインダを返します。
	 * 
	 * @param binderId
	 *            バインダID
	 * @return バインダ
	 */
	protected Binder getBinder(long binderId, HttpServletRequest request) {
		// Loads the binder with the request account, so access is judged for the current viewer.
		return loadBinder(binderId, SessionValidator.getRequestAccount(), request);
	}

	/**
	 * 利用可能なビューとその内容を取得します。
	 * 
	 * @param request
	 *            HttpServletRequest
	 * @param binder
	 *            バインダ
	 * @param group
	 *            取得したい表示グループ
	 * @return 表示の一覧
	 * @throws BinderException
	 * @throws SmartCabinetException
	 */
	protected List<TableView> getVisibleViews(HttpServletRequest request, Binder binder, TableView.ViewGroup group)
			throws BinderException, SmartCabinetException {
		// リクエストスコープに読み込み済みであればそのリストを用いる。
		List<TableView> visibleViews = (List<TableView>) request.getAttribute(REQ_ALL_VIEWS);
		// Whichever overload runs first in a request decides the cached list. Later calls return
		// it unchanged, whatever group or view id they pass.
		if (visibleViews != null) {
			return visibleViews;
		}

		Account viewer = SessionValidator.getRequestAccount();
		BinderService service = BinderService.singleton;

		// Any group other than NORMAL_DOC_VIEW, null included, loads the deleted-document views.
		if (TableView.ViewGroup.NORMAL_DOC_VIEW.equals(group)) {
			visibleViews = service.getNormalGroupVisibleTableViews(binder, viewer);
		} else {
			visibleViews = service.getDeletedGroupVisibleTableViews(binder, viewer);
		}

		request.setAttribute(REQ_ALL_VIEWS, visibleViews);

		return visibleViews;
	}

	/**
	 * 利用可能なビューとその内容を取得します。
	 * 
	 * @param request
	 *            HttpServletRequest
	 * @param binder
	 *            バインダ
	 * @param viewId
	 *            取得したい表示ID
	 * @return 表示の一覧
	 * @throws BinderException
	 * @throws SmartCabinetException
	 */
	protected List<TableView> getVisibleViews(HttpServletRequest request, Binder binder, int viewId)
			throws BinderException, SmartCabinetException {
		// リクエストスコープに読み込み済みであればそのリストを用いる。
		List<TableView> visibleViews = (List<TableView>) request.getAttribute(REQ_ALL_VIEWS);
		if (visibleViews != null) {
			return visibleViews;
		}

		Account viewer = SessionValidator.getRequestAccount();
		BinderService service = BinderService.singleton;

		// This overload starts from all visible views and keeps only those in the group of the
		// view with the given id.
		visibleViews = service.getVisibleTableViews(binder, viewer);

		TableView.ViewGroup group = null;
		for (TableView view : visibleViews) {
			if (view.getId() == viewId) {
				group = view.getGroup();
				break;
			}
		}
		// If no visible view has that id, the group stays null and the unfiltered list of all
		// visible views is cached and returned.
		if (group != null) {
			List<TableView> resultViews = Lists.newArrayList();
			for (TableView view : visibleViews) {
				if (view.getGroup() == group) {
					resultViews.add(view);
				}
			}
			visibleViews = resultViews;
		}

		request.setAttribute(REQ_ALL_VIEWS, visibleViews);

		return visibleViews;
	}

	/**
	 * 現在選択されている表示IDから、表示データを取得します。
	 * 
	 * @param request
	 *            HttpServletRequest
	 * @param binder
	 *            バインダ
	 * @param viewId
	 *            選択されている表示ID
	 * @return tableView 選択されている表示ID
	 * @throws Exception
	 */
	protected TableView getActiveView(HttpServletRequest request, Binder binder, int viewId) throws Exception {

		// The group is read from the request parameter here, not from the form. The cached list
		// from list is still what getVisibleViews returns.
		TableView.ViewGroup viewGroup = TableView.ViewGroup.NORMAL_DOC_VIEW;

		if (request != null && request.getParameter("deletedDocumentGroupView") != null
				&& "true".equals(request.getParameter("deletedDocumentGroupView"))) {
			viewGroup = TableView.ViewGroup.DELETED_DOC_VIEW;
		}

		List<TableView> availableViews = getVisibleViews(request, binder, viewGroup);

		// A positive id that is not in the list does not check the default view; it falls through
		// to the first available view.
		if (viewId > 0) {
			for (TableView tv : availableViews) {
				if (tv.getId() == viewId) {
					return tv;
				}
			}
		} else {
			int defaultViewId;
			if (TableView.ViewGroup.DELETED_DOC_VIEW.equals(viewGroup)) {
				// An id of 0 or less uses the cabinet's default view id for the group. If that
				// view is not visible, the first available view is used.
				defaultViewId = tableViewFactory.getDeletedDocGroupDefaultViewId(binder.getSmartCabinet());
			} else {
				defaultViewId = tableViewFactory.getNormalDocGroupDefaultViewId(binder.getSmartCabinet());
			}
			for (TableView tv : availableViews) {
				if (tv.getId() == defaultViewId) {
					return tv;
				}
			}
		}

		// An empty list yields null, which list turns into the noView error page.
		if (0 < availableViews.size()) {
			return availableViews.get(0);
		} else {
			return null;
		}
	}

	/**
	 * ビューに関連するデータを追加でDBから取得する必要があるデータがあるかチェックします。 主に、DataFilterのロジックやリアルタイム参照項目、TableViewColumnで使われているアイテムに対して利用します。
	 * 
	 * @param binder
	 *            フォルダ
	 * @param view
	 *            ビュー
	 * @return 取得が必要なアイテムIDのSet
	 * @throws Exception
	 */
	private Set<Integer> getExtraPreloadItemIds(Binder binder, TableView view) throws Exception {
		SmartCabinet cabinet = binder.getSmartCabinet();
		Set<String> displayColumns = Sets.newHashSet();
		for (TableViewColumn column : view.getColumnList()) {
			// Built-in columns, matched by key ignoring letter case, are passed by key name. Other
			// columns count only when they are CUSTOM_DATA with a form item, and they are passed
			// as the item id in string form.
			if (!column.getKey().equalsIgnoreCase("recordId")
					&& !column.getKey().equalsIgnoreCase("updDate")
					&& !column.getKey().equalsIgnoreCase("updAccount")
					&& !column.getKey().equalsIgnoreCase("regDate")
					&& !column.getKey().equalsIgnoreCase("regAccount")
					&& !column.getKey().equalsIgnoreCase("title")
					&& !column.getKey().equalsIgnoreCase("docReadCount")
					&& !column.getKey().equalsIgnoreCase("delAccount")
					&& !column.getKey().equalsIgnoreCase("delDate")) {
				if (column.getType() == TableViewColumn.CUSTOM_DATA && column.getFormItem() != null) {
					displayColumns.add(String.valueOf(column.getFormItem().getId()));
				}
			} else {
				displayColumns.add(column.getKey());
			}
		}
		Set<Integer> filterItemIds = getFilterItemsForActiveItemStyle(cabinet, displayColumns);
		// The binder authority ids form the base set; the item-style filter items and
		// realtime-reference source items are added into the set that call returns.
		Set<Integer> extraItemIds = BinderService.singleton.getBinderAuthorityItemIds(binder);
		extraItemIds.addAll(filterItemIds);
		extraItemIds.addAll(getReferedItemsInRealtimeReferItem(binder, view));
		return extraItemIds;
	}

	/**
	 * ビューにリアルタイム参照項目が存在した時に、参照元の項目IDを返します。
	 * 
	 * @param binder
	 *            フォルダ
	 * @param view
	 *            ビュー
	 * @return リアルタイム参照項目があるカラムの場合、計算に使われる項目のIDのSet
	 * @throws Exception
	 */
	private Set<Integer> getReferedItemsInRealtimeReferItem(Binder binder, TableView view) throws Exception {
		Set<Integer> referedItems = Sets.newHashSet();
		SmartCabinet cabinet = binder.getSmartCabinet();
		for (TableViewColumn column : view.getColumnList()) {
			if (column.getType() == TableViewColumn.CUSTOM_DATA && column.getFormItem() != null) {
				// The cast assumes every form item of a CUSTOM_DATA column is an AbstractFormItem.
				AbstractFormItem absItem = (AbstractFormItem) column.getFormItem();
				// Only realtime auto-calculated items add ids. These are the items their value is
				// computed from, which must be loaded even when not displayed.
				if (ReferenceUtil.isRealtimeAutoCalculateItem(absItem)) {
					Set<Integer> tmpSet = absItem.getRealtimeReferNeededItems(cabinet);
					referedItems.addAll(tmpSet);
				}
			}
		}
		return referedItems;
	}

	/**
	 * 現在の表示項目から、現在有効になっているItemStyleに依存Visibleロジックがあれば、その条件フィルタの対象アイテムIDを返します。
	 * 
	 * @param cabinet
	 * @param displayColumns
	 * @return 条件フィルタの対象アイテムIDのSet
	 * @throws Exception
	 */
	private Set<Integer> getFilterItemsForActiveItemStyle(SmartCabinet cabinet, Collection<String> displayColumns)
			throws Exception {
		Set<Integer> itemIds = Sets.newHashSet();
		List<DataFilter> filters = Lists.newArrayList();
		ExtensionPointTool tool = new ExtensionPointTool();
		// Filters are gathered from every registered ItemStyleService; a service returning null
		// adds nothing.
		for (ItemStyleService service : tool.getInstances(ItemStyleService.class)) {
			List<DataFilter> itemStyleFilters = service.getItemStyleFilters(cabinet, displayColumns);
			if (itemStyleFilters != null) {
				filters.addAll(itemStyleFilters);
			}
		}
		for (DataFilter filter : filters) {
			// Deleted filters are skipped. Because ids go into a Set, an item used by several
			// filters appears once.
			if (filter.isDeleted()) {
				continue;
			}
			List<FormItem> items = getFilterItems(filter);
			for (FormItem i : items) {
				itemIds.add(i.getId());
			}
		}
		return itemIds;
	}

	/**
	 * 条件フィルタから対象となるアイテムを取得します。
	 * 
	 * @param filter
	 * @return 対象アイテムの一覧
	 */
	private List<FormItem> getFilterItems(DataFilter filter) {
		List<FormItem> results = Lists.newArrayList();
		// A null filter or a null record list gives an empty list rather than null.
		if (filter == null || filter.getFilterRecordList() == null) {
			return results;
		}
		for (DataFilterRecord f : filter.getFilterRecordList()) {
			// Records without a form item contribute nothing.
			if (f.getFormItem() != null) {
				results.add(f.getFormItem());
			}
		}
		return results;
	}
}
