/*
 * Serves a binder's record list as an HTML page, a CSV download, RSS output, a link-picking
 * selector, and a bulk-delete flow. All handlers except deleteAll go through setDataToRequest. It
 * loads the binder, checks visibility, resolves the table view, drops hidden columns, and builds
 * filter and sort criteria. It then fetches the accessible records inside a database session it
 * closes itself and publishes everything as request attributes. CSV and RSS write straight to the
 * response, so their handlers return null instead of a forward. Deletion runs deleteChk or
 * deleteAll for confirmation, then doDelete, which checks ownership and rebuilds the remaining
 * list.
 */
package jp.co.fenritia.insuite.brd.action;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;

import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.BinderHookPoints;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.impl.DataRecordSetDumper;
import jp.co.fenritia.insuite.brd.form.DocumentListFormOld;
import jp.co.fenritia.insuite.brd.form.PageBean;
import jp.co.fenritia.insuite.brd.form.ViewPartsBean;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.csv.CSVWriter;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.menu.Menu;
import jp.co.fenritia.insuite.common.menu.MenuItem;
import jp.co.fenritia.insuite.common.menu.MenuManager;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.CAB;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.DataRecordFinderCriteria;
import jp.co.fenritia.insuite.smartcab.DataRecordSet;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemFinder;
import jp.co.fenritia.insuite.smartcab.FormItemFinderCriteria;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.TableView;
import jp.co.fenritia.insuite.smartcab.TableViewAggregatedColumn;
import jp.co.fenritia.insuite.smartcab.TableViewColumn;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordSetImpl;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.utils.ResponseWrapper;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

/**
 * 掲示板一覧画面
 *
 */
public class DocumentListActionOld extends _BRDDispatchAction {
	private static Log log = LogFactory.getLog(DocumentListActionOld.class);
	/**
	 * Request attribute names under which setDataToRequest and setupTableViews publish the form,
	 * record list, available views, visible columns and search controller for the page.
	 */
	public static final String REQ_SMART_FORM = "smartForm";
	public static final String REQ_RECORD_LIST = "recordList";
	public static final String REQ_ALL_VIEWS = "allViews";
	public static final String REQ_TABLE_VIEW = "tableView";
	public static final String REQ_SEARCHABLE = "searchableColumns";
	
	/**
	 * Encodes the CSV body written by sendCSVResponse.
	 */
	private static final Charset sjis = Charset.forName("MS932");
	
	/**
	 * Resolved once when the class loads and shared by all requests; used to build the filter
	 * criteria and column sorters.
	 */
	private static FormItemFinder formItemFinder = CAB.getInstance().getSmartCabinetManager().getFormItemFinder();
	
	@Override
	protected String defaultFunctionName() {
		// Returns "list", naming the list handler below.
		return "list";
	}
	
	/**
	 * Shared loading pipeline behind every listing handler. It throws ActionErrorException when
	 * the binder, cabinet or form is missing or the binder is not visible. Besides setting request
	 * attributes, it writes the normalized func, resolved view id and effective sort key and order
	 * back into the form. In CSV or RSS mode it also writes the response body.
	 */
	private void setDataToRequest(DocumentListFormOld actionForm, HttpServletRequest request, HttpServletResponse response) throws Exception {
		final Session session = SessionValidator.getRequestSession();
		final Account account = SessionValidator.getRequestAccount();
		final Binder binder = loadBinder(actionForm.getBinderId(), account, request);
		if(binder == null) throw new ActionErrorException("Document.message.noBinder", "BRD");
		
		// アクセス権チェック
		BinderAuthorityChecker bac = binder.getAuthorityChecker(account);
		if(!bac.isVisible()) throw new ActionErrorException("Error.message.accessDenied", "BRD");
		
		final SmartCabinet cabinet = binder.getSmartCabinet();
		if(cabinet == null) throw new ActionErrorException("Document.message.noBinder", "BRD");
		final SmartForm smartForm = cabinet.getForm();
		if(smartForm == null) throw new ActionErrorException("Document.message.noForm", "BRD");
		request.setAttribute(REQ_SMART_FORM, smartForm);
		
		// リクエストからFuncを設定
		if(StringUtils.isEmpty(actionForm.getFunc())){
			actionForm.setFunc(actionForm.getFunc());
			if(actionForm.getFunc() == null || "".equals(actionForm.getFunc())){
				actionForm.setFunc("list");
			}
		}else{
			if (actionForm.isSelector()) {
				request.setAttribute("appTitle", new HibikiMessageTool().get("Document.selector.title", "BRD"));
				actionForm.setFunc("selector");
			} else if (actionForm.getFunc().equals("selector")) {
				actionForm.setFunc("selector");
			} else {
				actionForm.setFunc(actionForm.getFunc());
			}
		}
		
		// セレクター（リンク貼付け）
		if (actionForm.getFunc().equals("selector")) {
			request.setAttribute("appTitle", new HibikiMessageTool().get("Document.selector.title", "BRD"));
			request.setAttribute("isCsvEnabled", Boolean.FALSE);
		} else {
			request.setAttribute("isCsvEnabled", bac.isBulkOperationEnabled());
		}
		
		// 表示グループ・絞り込み条件の設定
		final TableView view = setupTableViews(request, binder, actionForm.getViewId(), actionForm.getDefaultViewId());
		actionForm.setViewId(view.getId());
		
		//画面表示するカラムのリストを取得
		final HashMap<String, TableViewColumn> columnMap = new HashMap<String, TableViewColumn>();
		final List<TableViewColumn> columnList = view.getColumnList();
		// Columns failing the visibility predicate are removed in place from the view's column
		// list. columnMap then indexes the survivors by key, so a sort key naming a hidden or
		// unknown column gives a null targetColumn and the view's default sort is used.
		final Predicate<TableViewColumn> visibility = BinderService.singleton.getVisibleTableViewColumnsPredicate(binder, account, false, true, null);
		Iterables.removeIf(columnList, Predicates.not(visibility));
		request.setAttribute(REQ_TABLE_VIEW, columnList);
		for(TableViewColumn column : columnList) {
			columnMap.put(column.getKey(), column);
		}
		
		// 検索ボックス
		SearchBoxController search = new SearchBoxController(binder, view, request, visibility);
		if(search.size() > 0) {
			request.setAttribute(REQ_SEARCHABLE, search);
		}
		
		String targetKey = actionForm.getSort().getKey();
		TableViewColumn targetColumn = columnMap.get(targetKey);
		
		// The item criteria AND the view's own filter with the search box's dynamic conditions and
		// any hook filters; messages from both steps are collected in dynaMess and saved together.
		final DataRecordFinderCriteria criteria = cabinet.getDatabase().newCriteria();
		final FormItemFinderCriteria formItemCriteria = formItemFinder.createCriteria("AND");
		formItemCriteria.addCondition(view.getFilterCriteria(cabinet, session));
		
		// 絞り込み条件の設定
		ActionMessages dynaMess = new ActionMessages();
		search.addDynamicFilterConditions(request, binder, criteria, formItemCriteria, dynaMess);
		// Hook points are optional per binder, hence the null check.
		BinderHookPoints hooks = BRD.getInstance().getHookPoints(binder);
		if(hooks != null) {
			hooks.brdDocumentListAction_addFilters(request, response, actionForm, dynaMess, binder, formItemCriteria);
		}
		saveMessages(request, dynaMess);
		
		// ソート
		if(actionForm.isRss()) {
			setSortField(cabinet, view, criteria, formItemCriteria, 0, null, null);
		} else {
			setSortField(cabinet, view, criteria, formItemCriteria, actionForm.getSort().getOrder(), targetColumn, actionForm);
		}
		
		final List<TableViewAggregatedColumn> aggregationColumns = view.getAggregatedColumnList();
		// Aggregation is only computed for on-screen lists. CSV, delete mode and aggregation all
		// need the full record set, so only plain paging gets a count cap.
		final boolean needAggregation = !aggregationColumns.isEmpty() && !actionForm.isCsv() && !actionForm.isRss() && !actionForm.getFunc().equals("selector");
		final boolean needAllRecords = actionForm.isCsv() || actionForm.isAllDeleteFunction() || needAggregation;
		
		// ページモデル
		PageBean<DataRecord> page = actionForm.getPage();
		if(!needAllRecords) {
			// Caps counting at ten pages past the current one; for example, page 2 with 20 per
			// page counts up to (2 + 10) * 20 = 240 records.
			criteria.setCountOnlyUntil((page.getNumber() + 10 /*これより先は盛らないよ、という意味*/) * page.getNumberPerPage());
		}
		
		DatabaseSession db = null;
		try {
			db = Application.getHibikiApplication().getDatabaseSession();
			
			// 削除一覧のときは4、それ以外は2でアクセス可能なレコードを取得
			final DataRecordSetImpl recSet = (DataRecordSetImpl) bac
					.findAccessibleRecords("delList".equals(actionForm.getFunc()) ? 4 : 2, db, criteria, cabinet, session.getLocale());
			// The page bean receives the whole collection, but only its current slice is preloaded
			// for the view's columns; CSV skips paging entirely.
			if(!actionForm.isCsv()) {
				page.setCollection(recSet.getCollection());
				recSet.preloadData(view, page.getSubCollection(), account);
			}
			
			// 列集計
			if(needAggregation) {
				setAggregationResultToRequest(request, binder, view, recSet);
			}
			
			// レコード一覧をリストにしてリクエストに設定
			request.setAttribute(REQ_RECORD_LIST, new ArrayList<DataRecord>(recSet.getCollection()));
			
			// Output is written while the database session is still open, since the dump may read
			// record data through it.
			if(actionForm.isCsv()) {
				sendCSVResponse(request, response, binder, view, recSet, cabinet);
			} else if(actionForm.isRss()) {
				sendRSSResponse(request, response, binder, view, recSet);
			}
		} finally {
			// Closed in finally so a failing query or dump does not leak the session.
			if(db != null) db.close();
		}
		// Runs last because it needs the resolved view, the finalized func, and the view list set
		// by setupTableViews.
		setTopMenuItems(actionForm, request, view);
	}
	
	/**
	 * Picks the view to show among those visible to the account and publishes that list. A viewId
	 * of 0 means use defaultViewId. If no available view has the id, the first one is used, and an
	 * empty list throws. Example: viewId 0, default 5, available ids 3 and 7 gives view 3.
	 */
	private TableView setupTableViews(HttpServletRequest request, Binder binder, int viewId, int defaultViewId) 
	throws BinderException, SmartCabinetException{
		final Account account = SessionValidator.getRequestAccount();
		BinderService service = BinderService.singleton;
		List<TableView> availableViews = service.getNormalGroupVisibleTableViews(binder, account);
		request.setAttribute(REQ_ALL_VIEWS, availableViews);
		
		if (viewId == 0) viewId = defaultViewId;
		
		TableView view = null;
		for(TableView v : availableViews) {
			if(v.getId() == viewId) {
				view = v;
				break;
			}
		}
		if(view == null && 0 < availableViews.size()) view = availableViews.get(0);
		if(view == null) throw new ActionErrorException("DocumentList.message.noView", "BRD");
		
		return view;
	}
	
	/**
	 * With no target column, both order and column come from the view defaults; otherwise order is
	 * true for any _order except 1. A column backed by a form item sorts through a sorter on the
	 * item criteria (field 1). Other columns use their own sort criteria and the record criteria's
	 * order. Field stays 3 when no column exists at all. The effective sort is written back as -1
	 * for true and 1 for false, so a form order of 1 or -1 round-trips unchanged.
	 */
	private void setSortField(SmartCabinet cabinet, TableView view, DataRecordFinderCriteria criteria, 
			FormItemFinderCriteria formItemCriteria, int _order, TableViewColumn targetColumn,
			DocumentListFormOld actionForm) throws SmartCabinetException {
		final boolean order;
		if (targetColumn == null) {
			order = view.getDefaultSortColumnOrder();
			targetColumn = view.getDefaultSortColumn();
		} else {
			order = (_order != 1);
		}
		int field = 3;
		if(targetColumn != null) {
			FormItem formItem = targetColumn.getFormItem();
			if(formItem != null) {
				formItemCriteria.setSorter(formItemFinder.createSorter(formItem, cabinet, order, formItemCriteria.getDelFlag()));
				field = 1;
			} else { 
				criteria.setSortOrder(order);
				field = targetColumn.getSortCriteria();
			}
		}
		// Attached even when no sorter was set, so the filters built earlier still apply to the
		// record query.
		criteria.setFormItemFinderCriteria(formItemCriteria);
		criteria.setSortField(field);
		if(actionForm != null && targetColumn != null) {
			actionForm.getSort().setKey(targetColumn.getKey());
			actionForm.getSort().setOrder(order ? -1 : 1);
		}
	}
	
	/**
	 * Adds one AggregatedColumn per configured aggregated column, titled by the column's title or
	 * else the item's localized title. The sum is taken over the record set, honouring the view's
	 * deleted-group flag. The list is attached before the loop. Any exception, including one from
	 * an item id missing in the form's map, is logged and that column is left out, so the page
	 * still shows the other totals.
	 */
	private void setAggregationResultToRequest(HttpServletRequest request, Binder binder, TableView view, DataRecordSetImpl dataRecSet) throws BinderException {
		final Account account = SessionValidator.getRequestAccount();
		final List<TableViewAggregatedColumn> aggregationColumns = view.getAggregatedColumnList();
		final SmartCabinet cabinet = binder.getSmartCabinet();
		final List<AggregatedColumn> aggregates = new ArrayList<DocumentListActionOld.AggregatedColumn>();
		request.setAttribute("aggregates", aggregates);
		for(TableViewAggregatedColumn col : aggregationColumns) {
			final FormItem item = (FormItem) cabinet.getForm().getItemMap().get(col.getItemId());
			try {
				aggregates.add(new AggregatedColumn(
						col.getTitle() != null ? col.getTitle() : item.getLocalizedTitle(), 
						item, 
						dataRecSet.calculateNumberItemSum(item.getId(), cabinet.getDatabase(), account, view.isDeletedGroup())));				
			} catch (Exception e) {
				log.error("failed to calculate column aggregation", e);
			}
		}
	}

	/**
	 * Sends the records as a CSV attachment named after the binder; for example, binder 12 gives
	 * binder_12_view.csv. The dump is driven by the view and account. The writer is flushed so
	 * buffered characters reach the response stream. The return value is always 0 and the caller
	 * ignores it.
	 */
	private int sendCSVResponse(HttpServletRequest request, HttpServletResponse response, Binder binder, TableView view, DataRecordSet dataRecSet, SmartCabinet cabinet) throws Exception {
		final Account account = SessionValidator.getRequestAccount();
		response.setContentType("text/csv");
		response.addHeader("Content-Disposition", "attachment; filename=\"binder_" + binder.getId() + "_view.csv\"");
		
		Writer o = new OutputStreamWriter(response.getOutputStream(), sjis);
		final CSVWriter csv = new CSVWriter(o);
		
		DataRecordSetDumper.csvDump(dataRecSet, view, account, csv, null, cabinet, null, null);
		
		o.flush();
		return 0;
	}
	
	/**
	 * Delegates the whole RSS rendering, including writing the response, to RssDumper.
	 */
	private void sendRSSResponse(HttpServletRequest request, HttpServletResponse response, Binder binder, TableView view, DataRecordSet dataRecSet) throws Exception {
		RssDumper.dumpDocumentList(request, response, binder, view, dataRecSet);
	}
	
	/**
	 * Read-only result holder exposed to the page through getters; the private constructor means
	 * only this action creates instances.
	 */
	public static class AggregatedColumn {
		String title = null;
		Object result = null;
		FormItem item;
		
		private AggregatedColumn(String title, FormItem item, Object result) {
			this.title = title;
			this.result = result;
			this.item = item;
		}
		
		public FormItem getFormItem() {
			return item;
		}
		
		public Object getResult() {
			return result;
		}
		
		public String getTitle() {
			return title;
		}
	}
	
	/**
	 * Repeats the binder and visibility checks before setDataToRequest so that a missing form can
	 * redirect users who may edit form settings to the form designer. Other users get an error
	 * instead. CSV requests are diverted before the beforeList hook runs.
	 */
	public ActionForward list(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request, HttpServletResponse response) throws Exception {
		final Account account = SessionValidator.getRequestAccount();
		final DocumentListFormOld actionForm = (DocumentListFormOld) _actionForm;
		
		Binder binder = loadBinder(actionForm.getBinderId(), account, request);
		if(binder == null) throw new ActionErrorException("Document.message.noBinder", "BRD");
		
		// アクセス権チェック
		BinderAuthorityChecker bac = binder.getAuthorityChecker(account);
		if(!bac.isVisible()) throw new ActionErrorException("Error.message.accessDenied", "BRD");
		
		SmartCabinet cabinet = binder.getSmartCabinet();
		if(cabinet == null) throw new ActionErrorException("Document.message.noBinder", "BRD");
		
		SmartForm smartForm = cabinet.getForm();
		if(smartForm == null) {
			if(bac.isSettingFormEditable()) {
				// Returns null after the redirect so no forward is rendered on top of it.
				ResponseWrapper.sendAbsoluteRedirect(response, "BRDFormDesign.do?binderId=" + binder.getId());
				return null;
			}
			throw new ActionErrorException("Document.message.noForm", "BRD");
		}
		
		if(actionForm.isCsv()) {
			return csv(mapping, actionForm, request, response);
		}
		
		BinderHookPoints hooks = BRD.getInstance().getHookPoints(binder);
		if(hooks != null) {
			hooks.brdDocumentListAction_beforeList(request, response, actionForm, binder);
		}
		
		setDataToRequest(actionForm, request, response);
		return mapping.findForward("list");
	}
	
	/**
	 * Returns null because setDataToRequest has written the CSV body when the form's CSV flag is
	 * set.
	 */
	public ActionForward csv(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request, HttpServletResponse response) throws Exception {
		final DocumentListFormOld actionForm = (DocumentListFormOld) _actionForm;
		setDataToRequest(actionForm, request, response);
		return null;
	}
	
	/**
	 * Returns null because setDataToRequest has written the RSS output when the form's RSS flag is
	 * set.
	 */
	public ActionForward rssList(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request, HttpServletResponse response) throws Exception {
		final DocumentListFormOld actionForm = (DocumentListFormOld) _actionForm;
		setDataToRequest(actionForm, request, response);
		return null;
	}
	
	/**
	 * Configures the page parts for link picking: hides actions and navigation and shows the
	 * title. A positive recordSelector becomes the preselected record, and the normal list flow
	 * then runs with its checks.
	 */
	public ActionForward selector(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request, HttpServletResponse response) throws Exception {
		final DocumentListFormOld actionForm = (DocumentListFormOld) _actionForm;
		
		final ViewPartsBean parts = actionForm.getParts();
		parts.setVisible("action", Boolean.FALSE);
		parts.setVisible("navi", Boolean.FALSE);
		parts.setVisible("title", Boolean.TRUE);
		
		request.setAttribute("appTitle", new HibikiMessageTool().get("Document.selector.title", "BRD"));
		
		if(actionForm.getRecordSelector() > 0) {
			actionForm.setSelectedRecordId(actionForm.getRecordSelector());
		}
		
		return list(mapping, _actionForm, request, response);
	}
	
	/**
	 * Entry to the delete list; requires both bulk operations and the possibility of deletable
	 * documents. The all-delete flag makes setDataToRequest fetch every record without a count
	 * cap.
	 */
	public ActionForward delList(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request, HttpServletResponse response) throws Exception {
		final Account account = SessionValidator.getRequestAccount();
		final DocumentListFormOld actionForm = (DocumentListFormOld) _actionForm;
		Binder binder = loadBinder(actionForm.getBinderId(), account, request);
		if(binder == null) throw new ActionErrorException("Document.message.noBinder", "BRD");
		// アクセス権チェック
		BinderAuthorityChecker bac = binder.getAuthorityChecker(account);
		if(!bac.isBulkOperationEnabled() || !bac.canHaveDeletableDocuments()) throw new ActionErrorException("Error.message.accessDenied", "BRD");
		
		actionForm.setAllDeleteFunction(true);
		setDataToRequest(actionForm, request, response);
		
		return mapping.findForward("delList");
	}
	
	/**
	 * Confirmation for deleting the checked records; with nothing checked it returns null and
	 * renders no page. func and the delete flag are set only after setDataToRequest, so loading
	 * uses the incoming func. Each checked record is fetched by id in its own session. allDelFlag
	 * 0 marks this as a partial delete on the confirmation page.
	 */
	public ActionForward deleteChk(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request, HttpServletResponse response) throws Exception {
		final DocumentListFormOld actionForm = (DocumentListFormOld) _actionForm;
		
		if(getCheckedIdList(actionForm).size() == 0) return null;
		
		setDataToRequest(actionForm, request, response);
		
		actionForm.setFunc("delList");
		actionForm.setAllDeleteFunction(true);
		
		final Account account = SessionValidator.getRequestAccount();
		final Binder binder = loadBinder(actionForm.getBinderId(), account, request);
		final SmartCabinet cabinet = binder.getSmartCabinet();
		final SmartDatabase database = cabinet.getDatabase();
		final ArrayList<Long> checkedIdList = getCheckedIdList(actionForm);
		final ArrayList<DataRecord> checkedRecordList = new ArrayList<DataRecord>();
		// チェックしたIDからレコードを取得
		DatabaseSession db = null;
		try {
			db = Application.getHibikiApplication().getDatabaseSession();
			for(long checkId : checkedIdList) {
				checkedRecordList.add(database.get(db, checkId, account, null));
			}
		} finally {
			if(db != null) db.close();
		}
		
		// The full id list comes from the posted form and is passed on for the confirmation page.
		ArrayList<Long> allRecordIdList = actionForm.getAllRecordIdList();
		request.setAttribute("allRecordIdList", allRecordIdList); // 全削除時のIDリスト
		request.setAttribute("allDelFlag", 0); // 「すべて削除」フラグ
		request.setAttribute("checkedRecordList", checkedRecordList);
		request.setAttribute("checkedIdList", getCheckedIdList(actionForm));
		
		return mapping.findForward("deleteAll");
	}
	
	/**
	 * Confirmation for deleting every listed record; loads no data and only marks allDelFlag 1
	 * with the posted id list.
	 */
	public ActionForward deleteAll(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request, HttpServletResponse response) throws Exception {
		final DocumentListFormOld actionForm = (DocumentListFormOld) _actionForm;
		ArrayList<Long> allRecordIdList = actionForm.getAllRecordIdList();
		actionForm.setFunc("delList");
		actionForm.setAllDeleteFunction(true);
		request.setAttribute("allDelFlag", 1);
		request.setAttribute("allRecordIdList", allRecordIdList);
		
		return mapping.findForward("deleteAll");
	}
	
	/**
	 * Performs the delete after confirmation. Without the right to delete all documents, every
	 * candidate must have been registered by the current account. A single foreign record rejects
	 * the whole request before anything is deleted.
	 */
	public ActionForward doDelete(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request, HttpServletResponse response) throws Exception {
		final DocumentListFormOld actionForm = (DocumentListFormOld) _actionForm;
		final Account account = SessionValidator.getAccount(request);
		final int accountId = account.getId();
		
		actionForm.setFunc("delList");
		actionForm.setAllDeleteFunction(true);
		final Binder binder = loadBinder(actionForm.getBinderId(), account, request);
		final SmartDatabase database = binder.getSmartCabinet().getDatabase();
		final BinderAuthorityChecker bac = binder.getAuthorityChecker(account);
		if(!bac.isBulkOperationEnabled()) throw new ActionErrorException("Error.message.accessDenied", "BRD");
		
		DatabaseSession db = null;
		try {
			db = Application.getHibikiApplication().getDatabaseSession();
			
			// アクセス権確認
			if(!bac.areAllDocumentsDeletable()) {
				// 全記事の削除権限がないときは、すべて自分の記事でないと削除できない
				List<Long> candidates = null;
				if(!actionForm.isAllDelFlag()) {
					candidates = getCheckedIdList(actionForm);
				} else {
					candidates = actionForm.getAllRecordIdList();
				}
				for(Number recordId : candidates) {
					DataRecord record = database.get(db, recordId.longValue(), account, null);
					if(record.getRegAccountId() != accountId) {
						throw new ActionErrorException("Error.message.accessDenied", "BRD");
					}
				}
			}

            // For a partial delete, the checked ids are removed and the other posted ids are
            // reloaded into recordList. For example, all ids 1, 2, 3 with 2 checked deletes 2 and
            // lists 1 and 3. For delete-all, recordList stays empty.
            ArrayList<DataRecord> recordList= new ArrayList<DataRecord>();
            if(!actionForm.isAllDelFlag()){
                // 一括削除
                database.delete(db, getCheckedIdList(actionForm), account);
                // チェックされたIDと全IDを比較し存在しなければ残っている記事なのでlistにセットする。
                for(Long recordId :actionForm.getAllRecordIdList()){
                    boolean deletedFlag = false;
                    for(Long chkId :getCheckedIdList(actionForm)){
                        if(recordId.equals( chkId)){
                            deletedFlag = true;
                        }
                    }
                    if(!deletedFlag){
                        recordList.add(database.get(db, recordId, account, null));
                    }
                }

            } else {
                // すべて削除
                database.delete(db, actionForm.getAllRecordIdList(), account);
            }

            // Reloads views, columns and the menu after deletion. Its "recordList" attribute, the
            // same key as REQ_RECORD_LIST, is then replaced by the survivors set just below.
            setDataToRequest(actionForm, request, response);
            actionForm.setFunc("delList");
			request.setAttribute("recordList",recordList);
		} finally {
			if(db != null) db.close();
		}
		
		return mapping.findForward("delList");
	}
	
	/**
	 * Reads the view list that setupTableViews stored, so it must run after that method. The
	 * shared "BRDDocumentList" menu is cloned so per-request items do not alter it. One item is
	 * added per view, linking back with the same binderId and func. doDelete maps to delList so
	 * links after deletion return to the delete list. The current view's id marks the selected
	 * item.
	 */
	private void setTopMenuItems(DocumentListFormOld actionForm, HttpServletRequest request, TableView currentView) {
		final List<TableView> allViews = (List<TableView>) request.getAttribute(REQ_ALL_VIEWS);
		final MenuManager menuManager = Application.getHibikiApplication().getMenuManager();
		final Menu menu = (Menu) menuManager.getMenu("BRDDocumentList").clone();
		if(menu != null && currentView != null) {
			// Taken from the raw request parameter and URL-encoded before it goes into the link.
			final String binderId = request.getParameter("binderId");
			String func = actionForm.getFunc();
			if(func.equals("doDelete")) {
				func = "delList";
			}
			for(TableView tv : allViews) {
				final MenuItem item = menuManager.createNewItem();
				item.setMenuId(String.valueOf(tv.getId()));
				item.setTitle(tv.getName());
				item.setSortOrder(tv.getSortLevel());
				item.setLinkUrl("BRDDocumentListOld.do?viewId=" + String.valueOf(tv.getId()) + "&binderId=" + encodeQueryValue(binderId) + "&func=" + encodeQueryValue(func));
				item.setQueryParameterMergeMode(true);
				menu.addItem(item);
			}
			menuManager.setMenuToRequestById(request, menu, String.valueOf(currentView.getId()));
		}
	}
	
	/**
	 * String.valueOf turns a null value into the text "null" before encoding. UTF-8 is a charset
	 * every Java platform must support, so the checked exception is only rethrown unchecked.
	 */
	private static String encodeQueryValue(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Copies the form's sorted checked ids into a fresh list, dropping null entries; an empty
	 * array gives an empty list. Each call builds a new list, so callers may call it repeatedly.
	 */
	private ArrayList<Long> getCheckedIdList(DocumentListFormOld _actionForm) {
		DocumentListFormOld actionForm = _actionForm;
		ArrayList<Long> checkedIdList = new ArrayList<Long>();
		Long[] ids = actionForm.getSortedCheckedId();
		for(Long id : ids){
			if(id != null){
				checkedIdList.add(id);
			}
		}
		return checkedIdList;
	}
}
