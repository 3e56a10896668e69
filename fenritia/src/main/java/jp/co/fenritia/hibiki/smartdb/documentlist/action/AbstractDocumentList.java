/*
 * Builds the document list page for a binder. list checks the binder, cabinet, form and view, then
 * trims the view's columns by visibility and feature settings. It assembles the search criteria
 * from the view filter, any extra request filter, tree conditions, search-box filters and sort
 * settings, and runs the search unless it is deferred. It then publishes records, aggregates, the
 * view menu, chart data, tree data and formatting tools as request attributes.
 * extractDataRecordFinderCriteria repeats the criteria building without searching, so the chart
 * can aggregate over the same records. State passes between steps through request attributes, such
 * as the cached display view list, so the order of calls inside list matters.
 */
package jp.co.fenritia.hibiki.smartdb.documentlist.action;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.audit.AuditConfig;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.hibiki.smartdb.doclike.DocLikeDataRecordSorter;
import jp.co.fenritia.hibiki.smartdb.docread.DocumentReadDefinition;
import jp.co.fenritia.hibiki.smartdb.docread.DocumentReadUtils;
import jp.co.fenritia.hibiki.smartdb.docsearch.CriteriaConverter;
import jp.co.fenritia.hibiki.smartdb.docsearch.DocSearchUtils;
import jp.co.fenritia.hibiki.smartdb.docsearch.DocumentQueryConstantFilter;
import jp.co.fenritia.hibiki.smartdb.docsearch.DocumentQueryFilter;
import jp.co.fenritia.hibiki.smartdb.docsearch.DocumentQueryFinder;
import jp.co.fenritia.hibiki.smartdb.docsearch.RawSqlFilter;
import jp.co.fenritia.hibiki.smartdb.documentlist.ColumnPropertiesTool;
import jp.co.fenritia.hibiki.smartdb.documentlist.chart.ChartData;
import jp.co.fenritia.hibiki.smartdb.documentlist.chart.ChartDataDAO;
import jp.co.fenritia.hibiki.smartdb.documentlist.chart.ChartUtil;
import jp.co.fenritia.hibiki.smartdb.documentlist.form.DocumentListForm;
import jp.co.fenritia.hibiki.smartdb.documentlist.form.DocumentListForm_TreeSupport;
import jp.co.fenritia.hibiki.smartdb.documentlist.form.DocumentSelectorForm;
import jp.co.fenritia.hibiki.smartdb.documentlist.view.tree.TreeSearchController;
import jp.co.fenritia.hibiki.smartdb.editview.TableViewHelper;
import jp.co.fenritia.hibiki.smartdb.editview.TableViewImpl;
import jp.co.fenritia.hibiki.smartdb.lookfeel.MetaBlockUtil;
import jp.co.fenritia.hibiki.smartdb.lookfeel.ViewDisplayTool;
import jp.co.fenritia.hibiki.smartdb.mysearch.MySearchSettings;
import jp.co.fenritia.hibiki.smartdb.mysearch.impl.MySearchSettingsManager;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.BinderHookPoints;
import jp.co.fenritia.insuite.brd.DataRecordSelectorItem;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.impl.BinderAuthorityCheckerImpl;
import jp.co.fenritia.insuite.brd.binder.impl.RootBinder;
import jp.co.fenritia.insuite.brd.form.AbstractDocumentListForm;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.brd.service.ItemStyleService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.menu.Menu;
import jp.co.fenritia.insuite.common.menu.MenuItem;
import jp.co.fenritia.insuite.common.menu.MenuManager;
import jp.co.fenritia.insuite.common.search.AbstractFilter;
import jp.co.fenritia.insuite.common.search.ContentMapException;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.DataRecordFinderCriteria;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemFilterCondition;
import jp.co.fenritia.insuite.smartcab.FormItemFinderCriteria;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.TableView;
import jp.co.fenritia.insuite.smartcab.TableViewAggregatedColumn;
import jp.co.fenritia.insuite.smartcab.TableViewColumn;
import jp.co.fenritia.insuite.smartcab.TableViewFactory;
import jp.co.fenritia.insuite.smartcab.helper.TableRowFormatter;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordFinderCriteriaImpl;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordSetImpl;
import jp.co.fenritia.insuite.smartcab.impl.MetaBlock;
import jp.co.fenritia.insuite.smartcab.impl.MultiKeyDataRecordSorter;
import jp.co.fenritia.insuite.smartcab.impl.dao.NumberDataDAO;
import jp.co.fenritia.insuite.smartcab.lock.DocLock;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.objectfilter.ObjectFilterCondition;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.utils.DAProf;
import jp.co.fenritia.insuite.system.utils.StringFormatter;
import jp.co.fenritia.insuite.system.velocity.ExtensionPointTool;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Extends the platform's document list action. It overrides list, the sort setup and view
 * resolution, and adds the search-box, info and chart entry points.
 */
public abstract class AbstractDocumentList extends jp.co.fenritia.insuite.brd.action.AbstractDocumentList {

	/**
	 * Request attribute keys. setTreeDataToRequest publishes the loaded view and the sortable tree
	 * columns under the first two, and list publishes a DocumentListTool under the third.
	 */
	public static final String REQ_TABLE_VIEW_TREE = "tableView_tree";
	public static final String REQ_SEARCHABLE_TREE = "searchableColumns_tree";
	public static final String REQ_LIST_TOOL = "listTool";

	/**
	 * Optional request attribute read by list and extractDataRecordFinderCriteria. When a
	 * FormItemFilterCondition is stored here, it is added to the item criteria after the view's
	 * own filter.
	 */
	public static final String REQ_EXTRA_FILTER_LIST = "extraFilterList";

	/**
	 * Form context value for a standalone graph request. In this context
	 * setChartDataResultToRequest reads the short parameter names and skips the graph icon check.
	 */
	protected static final String CTX_VIEW_GRAPH = "viewGraph";
	/**
	 * Request attribute that must be Boolean.TRUE before list will consider deferring the search.
	 * Without it, lazySearch stays false.
	 */
	protected static final String REQ_CHECK_LAZY_SEARCH_VALIDITY = "checkLazySearchValidity";
	/**
	 * Per-request cache for getDisplayViews, so repeated calls within one request reuse the first
	 * computed list.
	 */
	private static final String REQ_DISPLAY_VIEWS = "displayList";

	/**
	 * Main list entry point. It returns the error-page forward when the form is missing or a
	 * requested view is not visible. It returns noViewError when no view id was given and none is
	 * available, and the list forward otherwise.
	 */
	@Override
	public ActionForward list(ActionMapping mapping, ActionForm _actionForm,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		Account viewer = SessionValidator.getRequestAccount();
		Session session = SessionValidator.getRequestSession();

		AbstractDocumentListForm actionForm = (AbstractDocumentListForm)_actionForm;

		// The binder attribute is set before the null and root-binder checks, so it is present,
		// possibly null, even when the action error is thrown.
		Binder binder = getBinder(actionForm.getBinderId(), request);
		request.setAttribute("binder", binder);
		if (binder == null || binder instanceof RootBinder) {
			throw new ActionErrorException("DocumentList.message.noBinder", "BRD");
		}

		SmartCabinet cabinet = binder.getSmartCabinet();
		if (cabinet == null) {
			throw new ActionErrorException("Document.message.noCabinetnoBinder", "BRD");
		}
		if (cabinet.getForm() == null) {
			request.setAttribute("errorMessage", new HibikiMessageTool(SessionValidator.getRequestLocale()).get("Document.message.noForm", "BRD"));
			return mapping.findForward("error-page");
		}

		// restrict=true makes an explicit view id that is not among the visible views yield null,
		// instead of falling back to a default view.
		TableView view = getActiveView(request, binder, actionForm.getViewId(), true);
		if (view == null) {
			// A positive id means a specific view was requested but is not visible, which is shown
			// as an error page. With no id, noViewError builds the response.
			if (actionForm.getViewId() > 0) {
				request.setAttribute("errorMessage", new HibikiMessageTool(SessionValidator.getRequestLocale()).get("EditView.message.noView", "BRD_EditView"));
				return mapping.findForward("error-page");
			} else {
				return noViewError(mapping, actionForm, request, response);
			}
		}
		// Requests carrying a linkageId may not open a view whose display flag is off, even though
		// getActiveView can return such a view for an explicit id.
		if (request.getParameter("linkageId") != null && ! view.isDisplay()) {
			request.setAttribute("errorMessage", new HibikiMessageTool(SessionValidator.getRequestLocale()).get("EditView.message.noView", "BRD_EditView"));
			return mapping.findForward("error-page");
		}
		// An existence of view is checked in getActiveView().
		int viewId = view.getId();

		// The audit value marks hidden views. For example, hidden view 12 is recorded as
		// 12(display:false), while a displayed one is recorded as 12.
		if (view.isDisplay()) {
			AuditUtil.setAuditValueToRequest(request,
					AuditConfig.AuditField.view,
					String.valueOf(viewId),
					"BRD");
		} else {
			AuditUtil.setAuditValueToRequest(request,
					AuditConfig.AuditField.view,
					String.format("%d(display:false)",viewId),
					"BRD");
		}

		// The view is loaded again through the factory as TableViewImpl. That type carries the
		// settings used below: lazy search, operation button positions, the deleted-group flag and
		// column lists.
		TableViewFactory tvf = cabinet.getManager().getTableViewFactory();
		TableViewImpl view1 = (TableViewImpl) tvf.load(cabinet, viewId);
		actionForm.setViewId(viewId);
		request.setAttribute("currentView", view1);
		// Deleted-document views also pass through checkBinderLock for the viewer before the list
		// is built.
		if (view1 != null && view1.isDeletedGroup()) {
			BinderService.singleton.checkBinderLock(request, binder, viewer);
		}

		//リスト画面での表示ボタン
		String operationButtonAppearedList = view1.getShowOperationPositionList();
		request.setAttribute("operationButtonAppearedList", operationButtonAppearedList);
		//選択画面での表示ボタン
		String operationButtonAppearedSelect = view1.getShowOperationPositionSelect();
		request.setAttribute("operationButtonAppearedSelect", operationButtonAppearedSelect);

		// Portlet requests pass their own page.numberPerPage value, together with the view, into
		// setPageSize for the form's page object.
		String portLetPageSize = request.getParameter("page.numberPerPage");
		boolean bPortlet = Boolean.valueOf(request.getParameter("portlet"));
		setPageSize(actionForm.getPage(), view1, portLetPageSize, bPortlet);

		String portLetActionVisible = request.getParameter("parts.visible(action)");
		if (portLetActionVisible != null && portLetActionVisible.length() > 0) {
			request.setAttribute("portletActionVisible", portLetActionVisible);
		}
		// The visibility predicate is computed once. It is used both to prune the columns and to
		// build the search box, so both follow the same rule.
		Predicate<TableViewColumn> visibility = binderService.getVisibleTableViewColumnsPredicate(
				binder, viewer, false, true, null);

		List<TableViewColumn> columnList = view1.getColumnList();

		// removeIf edits the column list returned by the view in place, dropping every column the
		// predicate rejects.
		Iterables.removeIf(columnList, Predicates.not(visibility));

		// filterInvisibleColumns may return a different list, so the result is reassigned before
		// the hierarchy and key-based removals.
		columnList = filterInvisibleColumns(binder, columnList);
		filterHierarchyColumns(binder, columnList);

		// docReadCount is removed unless the cabinet's read definitions allow this viewer to see
		// reader information.
		DocumentReadDefinition readDefns = DocumentReadUtils.getReadDefns(cabinet);
		if (!readDefns.isReaderInfoShow(binder, viewer)) {
			TableViewHelper.removeColumn(columnList, "docReadCount");
		}

		// The list is published before the mainRecord and startProcess removals. Those removals
		// act on the same list object, so the template still sees them.
		request.setAttribute("tableView", columnList);

		MetaBlock metaBlock = cabinet.getForm().findMetaBlock();
		// mainRecord remains only when the form's meta block enables both sub forms and the main
		// record.
		if (!MetaBlockUtil.isEnableSubForm(metaBlock) || !MetaBlockUtil.isEnableMainRecord(metaBlock)) {
			TableViewHelper.removeColumn(columnList, "mainRecord");
		}

		if (! binderService.isProcessStartBinder(binder)) {
			TableViewHelper.removeColumn(columnList, "startProcess");
		}

		// The search box controller is published when it has at least one searchable column or the
		// request carries a linkageId. Binder hooks may add to it first.
		SearchBoxController search = new SearchBoxController(binder, view1, request, visibility);
		if (search.size() > 0 || request.getParameter("linkageId") != null) {
			BinderHookPoints hooks = BRD.getInstance().getHookPoints(binder);
			if (hooks != null) {
				hooks.brdDocumentListAction_addSearchBox(request, search);
			}
			request.setAttribute("searchableColumns", search);
		}
		TableViewColumn sortColumn = getSortColumn(actionForm, columnList);
		// Filters go into the inner FormItemFinderCriteria. The outer DataRecordFinderCriteria
		// later receives the sort field and order from setSortFiled.
		DataRecordFinderCriteria dataRecordCriteria = BinderService.singleton.createDataRecordFinderCriteriaWithFormItemFinderCriteria(cabinet);
		FormItemFinderCriteria formItemCriteria = dataRecordCriteria.getFormItemFinderCriteria();
		// Any failure while loading the view's saved filter is turned into a cabinet error
		// message, and the original exception is not passed on.
		try {
			formItemCriteria.addCondition(view1.getFilterCriteria(cabinet, SessionValidator.getRequestSession()));
		} catch (Exception e) {
			throw new ActionErrorException("smartcab.error.item.failedToLoadFilter", "CAB");
		}

		if (request.getAttribute(REQ_EXTRA_FILTER_LIST) != null) {
			FormItemFilterCondition extraCondition = (FormItemFilterCondition)request.getAttribute(REQ_EXTRA_FILTER_LIST);
			formItemCriteria.addCondition(extraCondition);
		}

		// Tree selection filters from the request are added to the same item criteria after the
		// view and extra filters.
		TreeSearchController treeSearch = new TreeSearchController();
		treeSearch.addDynamicFilterConditions(request, view1, binder, formItemCriteria, viewer, SessionValidator.getRequestSession());

		// lazySearch shows the page without running the search. All of these must hold: the
		// validity attribute is TRUE, func is not listDiv, the view has lazy search, the criteria
		// part is visible, there is at least one searchable column, and func is non-null and not
		// printPreview. For example, func=list on a lazy view gives true, while a follow-up
		// func=listDiv gives false and searches.
		boolean lazySearch = false;

		Boolean checkLazySearchValidity = (Boolean)request.getAttribute(REQ_CHECK_LAZY_SEARCH_VALIDITY);
		if (BooleanUtils.isTrue(checkLazySearchValidity)) {

			// A criteria part with no visibility setting counts as visible.
			Boolean visible = (Boolean)actionForm.getParts().getVisible("criteria");
			boolean displaySearchBox = (visible == null || visible);

			boolean firstTime = (! "listDiv".equals(actionForm.getFunc()));

			if (firstTime && view1.isLazySearch() && displaySearchBox
					&& search.size() > 0
					&& actionForm.getFunc() != null
					&& ! actionForm.getFunc().equalsIgnoreCase("printPreview")) {
				lazySearch = true;
			}
		}

		request.setAttribute("lazySearch", lazySearch);

		DataRecordSetImpl recordSet;

		// The conditions short-circuit in order. setSortFiled runs only if setDynamicFilters
		// returned true, and the search runs only when both succeed and the search is not
		// deferred. Otherwise an empty record set is shown.
		if (setDynamicFilters(actionForm, request, response, binder, search, dataRecordCriteria, formItemCriteria) &&
				setSortFiled(binder, view1, dataRecordCriteria, formItemCriteria, sortColumn, actionForm) &&
				! lazySearch) {
			try {
				recordSet = findRecords(binder, view1, request, dataRecordCriteria,
						actionForm, getRecordAccessMode(binder, view1, request));
				// Aggregates are computed only when the view defines aggregated columns and the
				// search returned records. The record set size becomes the divisor for averages.
				if (isAggregationEnabled(binder, view1, request, actionForm) && ! recordSet.isEmpty()) {
					DAProf prof = DAProf.startLastProfChild(request, "setAggregationResultToRequest");
					setAggregationResultToRequest(request, binder, view1, recordSet, dataRecordCriteria, recordSet.size());
					prof.finish();
				}

				// Full-text limit flags are request attributes set during the search. If both are
				// set, the over-max-results message replaces the over-limit one, because both use
				// msgOverLimit.
				if (StringUtils.isBlank(request.getParameter("filter_fullTextSearch")) == false) {
					// over_max
					Boolean overLimit = (Boolean)request.getAttribute("fullTextSearch_over_max-filtered");
					if (overLimit != null && overLimit == true) {
						HibikiMessageTool tool = new HibikiMessageTool();
						String msg = tool.get("FullTextSearch.OverLimit.message","BRD",AbstractFilter.getLimit());
						request.setAttribute("msgOverLimit",msg);
					}
					// over_max_results
					Boolean overMaxResults = (Boolean)request.getAttribute("fullTextSearch_over_max-results");
					if (overMaxResults != null && overMaxResults == true) {
						HibikiMessageTool tool = new HibikiMessageTool();
						String msg = tool.get("FullTextSearch.OverMaxResults.message","BRD");
						request.setAttribute("msgOverLimit",msg);
					}
				}
			} catch (ContentMapException ce) {
				// A cancelled or over-access full-text search shows an empty list with a message.
				// Any other ContentMapException is raised as an action error and null is returned.
				if (ce.getType() == ContentMapException.CANCELLED) {
					recordSet = new DataRecordSetImpl();
					HibikiMessageTool tool = new HibikiMessageTool();
					String msg = tool.get("FullTextSearch.OverLimit.message.cancelled","BRD");
					request.setAttribute("msgOverLimit",msg);
				} else if (ce.getType() == ContentMapException.OVER_ACCESS) {
					recordSet = new DataRecordSetImpl();
					HibikiMessageTool tool = new HibikiMessageTool();
					String msg = tool.get("FullTextSearch.OverAccess.message","BRD");
					request.setAttribute("msgOverLimit",msg);
				} else {
					ActionErrorException.fire(ce);
					return null;
				}
			}
		} else {
			recordSet = new DataRecordSetImpl();
		}
		// recordSet and recordList are published on every path that reaches here, empty when the
		// search was skipped or cancelled.
		request.setAttribute("recordSet", recordSet);
		request.setAttribute("recordList", convertToList(recordSet));
		request.setAttribute(REQ_LIST_TOOL, new DocumentListTool());

		// The cast requires the form to support the tree. The menu, tree data and tree path steps
		// below all use this reference.
		DocumentListForm_TreeSupport treeActionForm = (DocumentListForm_TreeSupport)actionForm;

		// The top menu lists views of the current view's group, deleted or normal, through the
		// request-cached display view list.
		List<TableView> visibleViews = getDisplayViews(request, binder,
				view1.isDeletedGroup() ? TableView.ViewGroup.DELETED_DOC_VIEW : TableView.ViewGroup.NORMAL_DOC_VIEW);
		setTopMenuItems(treeActionForm, request, visibleViews, view1);

		// Chart data is prepared only for forms that are DocumentListForm instances.
		if (actionForm instanceof DocumentListForm) {
			setChartDataResultToRequest(request, (DocumentListForm)actionForm, binder, view1, response);
		}

		setTreeDataToRequest(request, treeActionForm);
		setCurrentTreeInfo(request, treeActionForm);

		// The row formatter comes from the binder's instance lookup and receives the request
		// before the template uses it.
		TableRowFormatter trf = binderService.getInstance(binder, TableRowFormatter.class);
		trf.setRequest(request);
		request.setAttribute("formatTableRow", trf);

		ViewDisplayTool displayTool = new ViewDisplayTool(binder, view1);
		request.setAttribute("displayTool", displayTool);

		// My-search settings are loaded for this binder and viewer. When none is stored, a new
		// DOC_LIST settings object is created.
		if (displayTool.isDisplayMySearch()) {
			MySearchSettings mySearchSetting = MySearchSettingsManager.load(binder.getId(), viewer.getId(),MySearchSettings.MySearchSettingsType.DOC_LIST);
			if (mySearchSetting == null) {
				mySearchSetting = MySearchSettingsManager.create(MySearchSettings.MySearchSettingsType.DOC_LIST);
			}
			request.setAttribute("mySearchSetting", mySearchSetting);
			request.setAttribute("mySearchCriteriaId", request.getParameter("mySearchCriteriaId"));
		}

		// The last argument turns per-column settings off when the system default
		// brd.editview.per-column-settings is false. The setting defaults to true.
		Configuration defaultXML = Application.getHibikiApplication().getSystemDefault();
		request.setAttribute("formatColumn", new ColumnPropertiesTool(
				view1,
				binder,
				SessionValidator.getAccount(request),
				defaultXML,
				!defaultXML.getBoolean("brd.editview.per-column-settings", true)));

		// Each item style service found through the extension point receives the ids of the shown
		// custom data columns and the current page's records. A database session is opened only if
		// at least one service exists, and it is closed in finally.
		DatabaseSession db = null;
		try {
			ExtensionPointTool tool = new ExtensionPointTool();
			tool.init(null);

			List<String> displayItemIds = new ArrayList<String>();
			for (TableViewColumn column : columnList) {
				if (column.getType() == TableViewColumn.CUSTOM_DATA) {
					displayItemIds.add(String.valueOf(column.getFormItem().getId()));
				}
			}

			for (ItemStyleService service : tool.getInstances(ItemStyleService.class)) {
				if (db == null) {
					db = Application.getHibikiApplication().getDatabaseSession();
				}
				service.setItemStyleToRequest(request, db, cabinet, session, actionForm.getPage().getSubCollection(), viewer, displayItemIds);
			}
		} finally {
			if (db != null) {
				db.close();
			}
		}

		return mapping.findForward("list");
	}

	/**
	 * Returns the display view list cached in the request if present. Otherwise it computes the
	 * list, caches it and returns it. For the normal group the list is narrowed by
	 * filterDisplayViews; the deleted-document group keeps every visible view. The cache does not
	 * record the group, so the first result in a request is reused for any group.
	 */
	private List<TableView> getDisplayViews(HttpServletRequest request, Binder binder, TableView.ViewGroup group) throws BinderException, SmartCabinetException {
		List<TableView> visibleViews = (List<TableView>)request.getAttribute(REQ_DISPLAY_VIEWS);
		if (visibleViews != null) return visibleViews;

		if (!TableView.ViewGroup.DELETED_DOC_VIEW.equals(group)) {
			visibleViews = BinderService.singleton.filterDisplayViews(getVisibleViews(request, binder, group));
		}else{
			visibleViews = getVisibleViews(request, binder, group);
		}
		request.setAttribute(REQ_DISPLAY_VIEWS, visibleViews);
		return visibleViews;
	}

	/**
	 * Rebuilds the criteria that list would search with, without running the search. It repeats
	 * the validation, column pruning, filters, tree conditions and sort, then applies
	 * suckupDataRecordFinderCriteria and the viewer's authority criteria. A missing form or view
	 * throws instead of forwarding, and the request attributes it shares with list are
	 * overwritten.
	 */
	DataRecordFinderCriteria extractDataRecordFinderCriteria(
			AbstractDocumentListForm actionForm,
			HttpServletRequest request,
			HttpServletResponse response)
			throws Exception {

		Account viewer = SessionValidator.getRequestAccount();

		Binder binder = getBinder(actionForm.getBinderId(), request);
		request.setAttribute("binder", binder);
		if (binder == null || binder instanceof RootBinder) {
			throw new ActionErrorException("DocumentList.message.noBinder", "BRD");
		}

		SmartCabinet cabinet = binder.getSmartCabinet();
		if (cabinet == null) {
			throw new ActionErrorException("Document.message.noCabinetnoBinder", "BRD");
		}
		if (cabinet.getForm() == null) {
			throw new ActionErrorException("Document.message.noForm", "BRD");
		}

		TableView currentView = getActiveView(request, binder, actionForm.getViewId(), true);
		if (currentView == null) {
			throw new ActionErrorException("EditView.message.noView", "BRD_EditView");
		}
		// An existence of view is checked in getActiveView().
		int viewId = currentView.getId();

		AuditUtil.setAuditValueToRequest(request,
				AuditConfig.AuditField.view,
				String.valueOf(viewId),
				"BRD");

		TableViewFactory tvf = cabinet.getManager().getTableViewFactory();
		TableViewImpl view = (TableViewImpl) tvf.load(cabinet, viewId);
		actionForm.setViewId(viewId);
		request.setAttribute("currentView", view);

		String portLetPageSize = request.getParameter("page.numberPerPage");
		boolean bPortlet = Boolean.valueOf(request.getParameter("portlet"));
		setPageSize(actionForm.getPage(), view, portLetPageSize, bPortlet);

		String portLetActionVisible = request.getParameter("parts.visible(action)");
		if (portLetActionVisible != null && portLetActionVisible.length() > 0) {
			request.setAttribute("portletActionVisible", portLetActionVisible);
		}
		Predicate<TableViewColumn> visibility = binderService.getVisibleTableViewColumnsPredicate(
				binder, viewer, false, true, null);

		List<TableViewColumn> columnList = view.getColumnList();

		Iterables.removeIf(columnList, Predicates.not(visibility));

		columnList = filterInvisibleColumns(binder, columnList);
		filterHierarchyColumns(binder, columnList);

		DocumentReadDefinition readDefns = DocumentReadUtils.getReadDefns(cabinet);
		if (!readDefns.isReaderInfoShow(binder, viewer)) {
			TableViewHelper.removeColumn(columnList, "docReadCount");
		}
		MetaBlock metaBlock = cabinet.getForm().findMetaBlock();
		if (!MetaBlockUtil.isEnableSubForm(metaBlock) || !MetaBlockUtil.isEnableMainRecord(metaBlock)) {
			TableViewHelper.removeColumn(columnList, "mainRecord");
		}
		if (! binderService.isProcessStartBinder(binder)) {
			TableViewHelper.removeColumn(columnList, "startProcess");
		}

		request.setAttribute("tableView", columnList);

		SearchBoxController search = new SearchBoxController(binder, view, request, visibility);
		if (search.size() > 0) {
			BinderHookPoints hooks = BRD.getInstance().getHookPoints(binder);
			if (hooks != null) {
				hooks.brdDocumentListAction_addSearchBox(request, search);
			}
			request.setAttribute("searchableColumns", search);
		}
		TableViewColumn sortColumn = getSortColumn(actionForm, columnList);
		DataRecordFinderCriteria dataRecordCriteria = BinderService.singleton.createDataRecordFinderCriteriaWithFormItemFinderCriteria(cabinet);
		FormItemFinderCriteria formItemCriteria = dataRecordCriteria.getFormItemFinderCriteria();
		try {
			formItemCriteria.addCondition(view.getFilterCriteria(cabinet, SessionValidator.getRequestSession()));
		} catch (Exception e) {
			throw new ActionErrorException("smartcab.error.item.failedToLoadFilter", "CAB");
		}

		if (request.getAttribute(REQ_EXTRA_FILTER_LIST) != null) {
			FormItemFilterCondition extraCondition = (FormItemFilterCondition)request.getAttribute(REQ_EXTRA_FILTER_LIST);
			formItemCriteria.addCondition(extraCondition);
		}

		TreeSearchController treeSearch = new TreeSearchController();
		treeSearch.addDynamicFilterConditions(request, view, binder, formItemCriteria, viewer, SessionValidator.getRequestSession());

		boolean ok = setDynamicFilters(actionForm, request, response, binder, search, dataRecordCriteria, formItemCriteria);
		// A false result from the filters or the sort setup is reported to the caller as null
		// criteria.
		if (! ok) return null;

		ok = setSortFiled(binder, view, dataRecordCriteria, formItemCriteria, sortColumn, actionForm);
		if (! ok) return null;

		suckupDataRecordFinderCriteria(binder, view, request, actionForm, dataRecordCriteria);
		// The checker is cast to its implementation so the access-mode restriction is added
		// directly to the criteria, since no search runs here.
		BinderAuthorityChecker binderAuthorityChecker = binder.getAuthorityChecker(viewer);
		((BinderAuthorityCheckerImpl)binderAuthorityChecker)
				.addAuthorityCriteria(getRecordAccessMode(binder, view, request), dataRecordCriteria);
		return dataRecordCriteria;
	}

	/**
	 * Removes the parent and child columns when the form's hierarchy feature is off. Any exception
	 * during the check leaves the list unchanged.
	 */
	protected void filterHierarchyColumns(Binder binder, List<TableViewColumn> columnList) {
		try {
			if (! BinderService.singleton.isHierarchyFeatureEnable(binder.getSmartCabinet().getForm())) {
				TableViewHelper.removeColumn(columnList, "parent");
				TableViewHelper.removeColumn(columnList, "child");
			}
		} catch (Exception e) {
			// NOP
		}
	}

	/**
	 * With a tree_search parameter, the form is set to the same tree with that value as its path,
	 * and both it and currentTreePath are exposed to the template. Otherwise cTreeType decides. A
	 * value of 1 takes cTreePath from the parameter, falling back to the request attribute of that
	 * name. Any other value sets the flag as given and takes the path only from a cTreePath
	 * request attribute.
	 */
	protected void setCurrentTreeInfo(HttpServletRequest request, DocumentListForm_TreeSupport actionForm) {
		String treeSearch = request.getParameter("tree_search");
		if (treeSearch != null) {
			String treePath = request.getParameter("currentTreePath");
			actionForm.setCurrentSameTree(1);
			actionForm.setCurrentTreePath(treeSearch);
			request.setAttribute("tree_search", treeSearch);
			request.setAttribute("currentTreePath", treePath);
		} else {
			int sameTree = 0;
			String strSameTree = request.getParameter("cTreeType");
			if (strSameTree != null) {
				// cTreeType must be numeric. For example, "1" gives sameTree 1, and a non-numeric
				// value throws NumberFormatException.
				sameTree = Integer.valueOf(strSameTree);
			}
			actionForm.setCurrentSameTree(sameTree);
			if (sameTree == 1) {
				String treePath = request.getParameter("cTreePath");
				if (StringUtils.isBlank(treePath)) {
					treePath = (String)request.getAttribute("cTreePath");
				}
				actionForm.setCurrentTreePath(treePath);
			} else if (request.getAttribute("cTreePath") != null) {
				String treePath = (String)request.getAttribute("cTreePath");
				actionForm.setCurrentTreePath(treePath);
			}
		}
	}

	/**
	 * Fills the chart map. Outside the graph context, it records an access denial when the view's
	 * graph icon is hidden. Otherwise it lists usable, value and number items and reads the item,
	 * value item, method and type from context-specific parameters. It aggregates only when an
	 * item is chosen, and in the list context the chart area must also be initialized, shown and
	 * drawable.
	 */
	protected void setChartDataResultToRequest(
			HttpServletRequest request,
			DocumentListForm actionForm,
			Binder binder,
			TableView view,
			HttpServletResponse response) throws BinderException, SmartCabinetException {

		Map<String, Object> retMap = new HashMap<String, Object>();
		// The map is attached before it is filled, so every early return still leaves a chart
		// attribute for the template.
		request.setAttribute("chart", retMap);

		if (! actionForm.getContext().equals(CTX_VIEW_GRAPH)) {
			ViewDisplayTool displayTool = new ViewDisplayTool(binder, (TableViewImpl)view);
			if (! displayTool.isDisplayGraphIcon()) {
				retMap.put("hasError", true);
				retMap.put("accessDenied", true);
				return;
			}
		}

		// ChartUtil receives a copy of the visible views in the current view's group.
		ChartUtil chartUtil = new ChartUtil(new ArrayList<TableView>(getVisibleViews(request, binder, view.getGroup())),
				view,
				binder,
				SessionValidator.getRequestAccount());
		List<FormItem> usableItems = chartUtil.getChartUsableItemList();
		Set<FormItem> valueItems = chartUtil.getChartValueItems();
		Set<FormItem> numberItems = chartUtil.getChartNumberItems();
		boolean canDrawChart = !usableItems.isEmpty();
		retMap.put("canDrawChart", canDrawChart);
		retMap.put("chartItems", chartUtil.getFormItemNameList(usableItems));
		retMap.put("valueItems", chartUtil.getFormItemNameList(valueItems));
		retMap.put("numberItems", chartUtil.getFormItemNameList(numberItems));

		String selectedItemId;
		String valueItemId;
		String method;
		String chartType;
		boolean execAggregation;

		if (actionForm.getContext().equals(CTX_VIEW_GRAPH)) {
			selectedItemId = request.getParameter("itemId");
			valueItemId = request.getParameter("valueItemId");
			method = request.getParameter("method");
			chartType = request.getParameter("type");
			execAggregation = ! StringUtils.isEmpty(selectedItemId);
		} else {
			selectedItemId = request.getParameter("chartArea_chartItems");
			valueItemId = request.getParameter("chartArea_valueItem");
			method = request.getParameter("chartArea_method");
			chartType = request.getParameter("chartArea_chartType");
			boolean initialized = Boolean.parseBoolean(request.getParameter("chartArea_initialized"));
			boolean hiddenGraph = Boolean.parseBoolean(request.getParameter("chartArea_hidden"));
			execAggregation = canDrawChart && initialized && ! hiddenGraph && ! StringUtils.isEmpty(selectedItemId);
		}

		if (execAggregation) {
			DAProf prof = ((DAProf)request.getAttribute("StrutsDAProf")).child("get chart data");
			prof.start();

			Map<Integer, FormItem> formItemMap = new HashMap<Integer, FormItem>();
			for (FormItem f : usableItems) {
				formItemMap.put(f.getId(), f);
			}
			Map<Integer, FormItem> valueItemMap = new HashMap<Integer, FormItem>();
			for (FormItem f : valueItems) {
				valueItemMap.put(f.getId(), f);
			}
			// Ids are resolved only among the usable and value items. An id outside those sets
			// yields null instead of some other form item.
			FormItem item = formItemMap.get(Integer.valueOf(selectedItemId));
			FormItem valueItem;
			if (StringUtils.isNotEmpty(valueItemId)) {
				valueItem = valueItemMap.get(Integer.valueOf(valueItemId));
			} else {
				valueItem = null;
			}

			ChartDataDAO dao = ChartDataDAO.singleton;
			ChartData chartData = new ChartData(item, valueItem, method, chartUtil);
			chartData.setChartType(chartType);
			try {
				// Building the criteria here re-runs the column pruning and republishes tableView,
				// currentView and searchableColumns on the request, so the chart covers the same
				// records as the list.
				DataRecordFinderCriteria criteria = extractDataRecordFinderCriteria(actionForm, request, response);
				List<ChartDataDAO.AggregateResultBean> results = dao.loadChartData(binder, criteria, item, valueItem, method);
				chartData.addAll(results);
				chartData.filter();
				retMap.put("hasData", true);
				retMap.put("data", chartData.createJSON());
			} catch (Exception e) {
				log.warn("An error occurred at graph data calculation. BinderId:" + binder.getId()+ ", ViewId:" + view.getId() +", ItemId:" +selectedItemId, e);
				retMap.put("hasError", true);
			} finally {
				prof.finish();
			}
		}
	}

	/**
	 * Renders only the search box for the active view, returning the empty forward when there is
	 * none. It prunes columns, builds the controller with binder hooks, and applies the request's
	 * dynamic filters to criteria that are not used further. It then publishes the display tool
	 * and my-search settings, and picks the new or old search box template.
	 */
	public ActionForward searchBox(
			ActionMapping mapping,
			ActionForm _actionForm,
			HttpServletRequest request,
			HttpServletResponse response
	) throws Exception {
		AbstractDocumentListForm actionForm = (AbstractDocumentListForm)_actionForm;

		Account viewer = SessionValidator.getRequestAccount();

		Binder binder = getBinder(actionForm.getBinderId(), request);
		request.setAttribute("binder", binder);

		TableViewImpl view = (TableViewImpl) getActiveView(request, binder, actionForm.getViewId(), true);
		if (view == null) {
			return mapping.findForward("empty");
		}

		Predicate<TableViewColumn> visibility = binderService.getVisibleTableViewColumnsPredicate(
				binder, viewer, false, true, null);

		List<TableViewColumn> columnList = view.getColumnList();
		Iterables.removeIf(columnList, Predicates.not(visibility));

		SearchBoxController search = new SearchBoxController(binder, view, request, visibility);
		if (search.size() > 0) {
			BinderHookPoints hooks = BRD.getInstance().getHookPoints(binder);
			if (hooks != null) {
				hooks.brdDocumentListAction_addSearchBox(request, search);
			}
			request.setAttribute("searchableColumns", search);
		}

		DataRecordFinderCriteria dataRecordCriteria = BinderService.singleton.createDataRecordFinderCriteriaWithFormItemFinderCriteria(binder.getSmartCabinet());
		FormItemFinderCriteria formItemCriteria = dataRecordCriteria.getFormItemFinderCriteria();

		setDynamicFilters(actionForm, request, response, binder, search, dataRecordCriteria, formItemCriteria);

		ViewDisplayTool displayTool = new ViewDisplayTool(binder, view);
		request.setAttribute("displayTool", displayTool);

		if (displayTool.isDisplayMySearch()) {
			MySearchSettings mySearchSetting = MySearchSettingsManager.load(binder.getId(), viewer.getId(),MySearchSettings.MySearchSettingsType.DOC_LIST);
			if (mySearchSetting == null) {
				mySearchSetting = MySearchSettingsManager.create(MySearchSettings.MySearchSettingsType.DOC_LIST);
			}
			request.setAttribute("mySearchSetting", mySearchSetting);
			request.setAttribute("mySearchCriteriaId", request.getParameter("mySearchCriteriaId"));
		}

		if (!isUseOldSearchBox()) return mapping.findForward("searchBox");

		return mapping.findForward("oldSearchBox");
	}

	/**
	 * The old search box is used only when template.smartdb.documentlist.search-box names one of
	 * the two listed 1.3.x templates. Any other value, or a failure to read the setting, selects
	 * the new one.
	 */
	private boolean isUseOldSearchBox() {
		String searchBoxStyle;
		try {
			searchBoxStyle = Application.getHibikiApplication().getSystemDefault().getString("template.smartdb.documentlist.search-box");
		} catch (Exception e) {
			log.warn("failed to get system default template.smartdb.documentlist.search-box", e);
			return false;
		}

		if (!StringUtils.equals(searchBoxStyle, "/template/smartdb/documentlist/search-box-1.3.1.vm") && !StringUtils.equals(searchBoxStyle, "/template/smartdb/documentlist/search-box-1.3.2.vm")) {
			return false;
		}else{
			return true;
		}
	}

	/**
	 * Builds the tree pane data. Sortable columns come from the factory's common columns plus the
	 * view's custom columns that are not DataRecordSelectorItem. Parent/child and startProcess are
	 * removed according to feature settings. Tree width and height are kept within 100 to 9999,
	 * taken from the form or else from the view.
	 */
	private void setTreeDataToRequest(HttpServletRequest request, DocumentListForm_TreeSupport actionForm) throws Exception {
		Binder binder = getBinder(actionForm.getBinderId(), request);
		SmartCabinet cabinet = binder.getSmartCabinet();

		SmartForm smartForm = cabinet.getForm();
		TableView view = getActiveView(request, binder, actionForm.getViewId(), true);
		TableViewFactory tvf = cabinet.getManager().getTableViewFactory();
		// The view is loaded again from the factory to read its tree settings and custom columns.
		TableViewImpl tvImpl = (TableViewImpl) tvf.load(cabinet, view.getId());
		List<TableViewColumn> sortableColumns = new ArrayList<TableViewColumn>();

		List<TableViewColumn> commonColumns = tvf.getCommonColumns();
		for (TableViewColumn column : commonColumns) {
			if (column != null && column.isSortable()) {
				sortableColumns.add(column);
			}
		}
		for (TableViewColumn column : displayColumnsFilter.grep(tvf.getCustomColumns(smartForm, tvImpl))) {
			if (column != null && column.isSortable()) {
				sortableColumns.add(column);
			}
		}

		if (! binderService.isHierarchyFeatureEnable(smartForm)) {
			TableViewHelper.removeColumn(sortableColumns, "parent");
			TableViewHelper.removeColumn(sortableColumns, "child");
		}
		if (! binderService.isProcessStartBinder(binder)) {
			TableViewHelper.removeColumn(sortableColumns, "startProcess");
		}

		request.setAttribute(REQ_SEARCHABLE_TREE, sortableColumns);
		request.setAttribute(REQ_TABLE_VIEW_TREE, tvImpl);

		//Tree動的サイズ
		String width = parseTreeSizeString(actionForm.getTreeWidth(), tvImpl.getTreeWidth(), 100, 9999);
		if(width!=null){
			request.setAttribute("treeWidth", width);
		}
		String height= parseTreeSizeString(actionForm.getTreeHeight(), tvImpl.getTreeHeight(), 100, 9999);
		if(height!=null){
			request.setAttribute("treeHeight", height);
		}
	}

	/**
	 * A form value of the literal text "null" returns null, which leaves the attribute unset.
	 * Otherwise the form value is used if in range, else the view default if in range. For
	 * example, "50" with default "300" and range 100..9999 gives "300"; an empty value with
	 * default "20" gives null.
	 */
	private String parseTreeSizeString(String val, String defaultVal, int min, int max) {
		String s;
		if (StringUtils.equals(val, "null")) {
			s = null;
		} else if (StringUtils.isNotEmpty(val)) {
			s = parseRangedNumber(val, min, max);
			if (s == null) {
				s = parseRangedNumber(defaultVal, min, max);
			}
		} else {
			s = parseRangedNumber(defaultVal, min, max);
		}
		return s;
	}

	/**
	 * Returns the text unchanged when it parses to a number within min..max inclusive. It returns
	 * null when the text is empty or out of range, and non-numeric text throws
	 * NumberFormatException.
	 */
	private String parseRangedNumber(String str, int min, int max) {
		String ret = null;
		if (StringUtils.isNotEmpty(str)) {
			int num = Integer.parseInt(str);
			if (num>=min && num<=max) {
				ret = str;
			}
		}
		return ret;
	}

	/**
	 * grep filter that excludes columns whose form item is a DataRecordSelectorItem by returning
	 * null. All other columns are kept, including those with no form item.
	 */
	private static final ObjectFilterCondition<TableViewColumn, TableViewColumn> displayColumnsFilter =
			new ObjectFilterCondition.AbstractFilterCondition<TableViewColumn, TableViewColumn>() {
		@Override
		public TableViewColumn filter(TableViewColumn element) {
			FormItem f = element.getFormItem();
			if (f!=null && f instanceof DataRecordSelectorItem) {
				return null;
			}
			return element;
		}
	};

	/**
	 * Non-TableViewImpl views use the parent's sort setup. With no user column, the view's default
	 * sort list becomes a multi-key sorter: each entry sorts by its form item, document like, lock
	 * state (criteria 7) or common info, and the sort field becomes 1. With a user column, the key
	 * and order are written back to the form. This implementation always returns true.
	 */
	@Override
	protected boolean setSortFiled(Binder binder, TableView _view, DataRecordFinderCriteria dataRecordCriteria,
			FormItemFinderCriteria formItemCriteria, TableViewColumn sortColumn, AbstractDocumentListForm actionForm)
			throws BinderException, SmartCabinetException {

		if (! (_view instanceof TableViewImpl)) {
			return super.setSortFiled(binder, _view, dataRecordCriteria, formItemCriteria, sortColumn, actionForm);
		}

		TableViewImpl view = (TableViewImpl)_view;
		// sortOrder 1 gives order false. Any other value, such as 0 or -1, gives order true, which
		// is written back to the form as -1.
		int sortOrder = actionForm.getSort().getOrder();
		SmartCabinet cabinet = binder.getSmartCabinet();
		boolean order = false;
		// field starts at 3 but is overwritten on every branch before use. In both branches, 1
		// goes with a sorter placed on the item criteria.
		int field = 3;
		if (sortColumn == null) {
			// viewの基本ソート順の設定。

			SmartForm form = cabinet.getForm();

			// 基本ソート順を読み込み
			List<TableViewImpl.DefaultSort> sortList = view.getDefaultSortList();
			MultiKeyDataRecordSorter sorter = new MultiKeyDataRecordSorter();
			// Entries are added in the view's default sort order, so the first becomes the primary
			// key. An entry's criteria code matters only when it has neither a form item nor a
			// document like.
			for (TableViewImpl.DefaultSort sort : sortList) {
				order = sort.getOrder();
				FormItem formItem = sort.getFormItem(form);
				field = sort.getCriteria();
				if (formItem != null) {
					sorter.addSorter( formItemFinder.createSorter(formItem, cabinet, order, formItemCriteria.getDelFlag()));
				} else if (sort.getColumn().getDocumentLike() != null) {
					sorter.addSorter( new DocLikeDataRecordSorter(sort.getColumn().getDocumentLike(), order, binder));
				} else if (field == 7) {
					// ロック状態でのソート
					Account viewer = SessionValidator.getRequestAccount();
					sorter.addSorter( DocLock.createSorter(cabinet, order,
							binder.getAuthorityChecker(viewer).canManageDocument(), viewer.getId()));
				} else {
					sorter.addSorter( DataRecordFinderCriteriaImpl.createCommonInfoSorter(field, cabinet, order));
				}
			}
			formItemCriteria.setSorter(sorter);
			field = 1;
		} else {
			// ユーザー指定の列をソートする。
			order = (sortOrder != 1);
			// sortColumnの読み込み。

			FormItem formItem = sortColumn.getFormItem();
			// A title column without its own form item sorts by the binder's title item.
			if (formItem == null && "title".equals(sortColumn.getKey())) {
				formItem = BinderService.singleton.getTitleItem(binder);
			}
			if (formItem != null) {
				formItemCriteria.setSorter(formItemFinder.createSorter(formItem, cabinet, order, formItemCriteria.getDelFlag()));
				field = 1;
			} else {
				// A column without a form item sorts by its own criteria code on the record
				// criteria.
				dataRecordCriteria.setSortOrder(order);
				field = sortColumn.getSortCriteria();
			}
			// These checks follow the form item branch. The lock-state or document-like sorter
			// replaces any item sorter set just above.
			if (field == 7) {
				Account viewer = SessionValidator.getRequestAccount();
				formItemCriteria.setSorter(DocLock.createSorter(cabinet, order,
						binder.getAuthorityChecker(viewer).canManageDocument(), viewer.getId()));
			} else if (sortColumn.getDocumentLike() != null) {
				formItemCriteria.setSorter(new DocLikeDataRecordSorter(sortColumn.getDocumentLike(), order, binder));
			}
			actionForm.getSort().setKey(sortColumn.getKey());
			actionForm.getSort().setOrder(order ? -1 : 1);
		}
		dataRecordCriteria.setSortField(field);
		return true;
	}

	/**
	 * Clones the BRDDocumentList menu and adds one item per display view. Each item links through
	 * javascript:viewLocation to the same action context, carrying the binder, func, deleted-group
	 * flag, portlet, page size, selector, tree visibility and tree size parameters. The menu is
	 * set on the request under the current view's id.
	 */
	private void setTopMenuItems(DocumentListForm_TreeSupport actionForm, HttpServletRequest request, List<TableView> visibleViews, TableView currentView) throws SmartCabinetException, BinderException {
		Account account = SessionValidator.getRequestAccount();
		String binderId = request.getParameter("binderId");
		int viewId = actionForm.getViewId();

		Binder binder = loadBinder(actionForm.getBinderId(), account, request);
		SmartCabinet cabinet = binder.getSmartCabinet();
		TableViewFactory tvf = cabinet.getManager().getTableViewFactory();
		TableViewImpl view = (TableViewImpl)tvf.load(cabinet, actionForm.getViewId());

		// The current view's first tree column key and its tree type are what other views are
		// compared against.
		int cTreeType = view.getTreeType();
		List<TableViewImpl.TreeSort> ctsl = view.getTreeColumnList();
		TableViewImpl.TreeSort ctvs = null;
		TableViewColumn ctvc = null;
		String currentPartID = null;
		if (ctsl.size() > 0) {
			ctvs = ctsl.get(0);
			ctvc = ctvs.getColumn();
			currentPartID = ctvc.getKey();
		}

		MenuManager menuManager = Application.getHibikiApplication().getMenuManager();
		Menu menu = (Menu)menuManager.getMenu("BRDDocumentList").clone();
		if(menu != null && currentView != null){
			String func = actionForm.getFunc();
			// A doDelete request makes the view links use func delList.
			if (func.equals("doDelete")) {
				func = "delList";
			}

			//取得できたビューの数だけメニューを作成する
			for(TableView tview : visibleViews){
				TableViewImpl tv = (TableViewImpl) tvf.load(binder.getSmartCabinet(), tview.getId());

				MenuItem item = menuManager.createNewItem();
				item.setMenuId(String.valueOf(tv.getId()));
				item.setTitle(tv.getName());
				item.setSortOrder(tv.getSortLevel());

				String strContext = actionForm.getContext();

				StringBuilder linkURL = new StringBuilder(300);
				linkURL.append("javascript:viewLocation('");
				linkURL.append("BRD");
				// The context forms part of the action path. For example, context DocumentSelector
				// with view 5 gives BRDDocumentSelector.do?viewId=5&binderId=....
				linkURL.append(encodeUrlParam(strContext));
				linkURL.append(".do?viewId=");
				linkURL.append(tv.getId());
				linkURL.append("&binderId=");
				linkURL.append(encodeUrlParam(binderId));
				linkURL.append("&func=");
				linkURL.append(encodeUrlParam(func));
				linkURL.append("&deletedDocumentGroupView=");
				// A missing deletedDocumentGroupView is sent as the text null, because
				// encodeUrlParam uses String.valueOf.
				linkURL.append(encodeUrlParam(request.getParameter("deletedDocumentGroupView")));
				if (StringUtils.isNotEmpty(request.getParameter("portlet"))) linkURL.append("&portlet=" + encodeUrlParam(request.getParameter("portlet"))); //ポートレット
				if (StringUtils.isNotEmpty(request.getParameter("page.numberPerPage"))) linkURL.append("&page.numberPerPage=" + encodeUrlParam(request.getParameter("page.numberPerPage"))); //ページ件数
				// Selector contexts also carry the selector form's target, selection flags,
				// maximum and current selection, so switching views keeps the selection state.
				if (strContext != null && "DocumentSelector".equals(strContext)) {
					linkURL.append("&selectorTarget=" + encodeUrlParam(((DocumentSelectorForm)actionForm).getSelectorTarget()));
					linkURL.append("&selectView=" + ((DocumentSelectorForm)actionForm).isSelectView());
					linkURL.append("&selectBinder=" + ((DocumentSelectorForm)actionForm).isSelectBinder());
					linkURL.append("&maxSelected=" + ((DocumentSelectorForm)actionForm).getMaxSelected());
					linkURL.append("&selected=" + encodeUrlParam(((DocumentSelectorForm)actionForm).getSelected()));

				}

				//ツリータイプが同じか判定
				String cTypeTree = "0";
				// cTreeType=1 is sent only when all of these hold: the current tree type is 1 or
				// 3, the target is another view that inherits the tree path, and its first tree
				// column key and tree type equal the current ones. The current view and every
				// other case get 0, which setCurrentTreeInfo reads on the next request.
				if(cTreeType == 1 || cTreeType == 3){
					if(viewId == tv.getId()){
						cTypeTree = "0";
					}else if(tv.isTreeInheritPath()){
						List<TableViewImpl.TreeSort> tsl = tv.getTreeColumnList();
						if (tsl != null && tsl.size() != 0) {
							TableViewImpl.TreeSort tvs = tsl.get(0);
							TableViewColumn tvc = tvs.getColumn();
							String partID = tvc.getKey();
							int treeType = tv.getTreeType();
							if(cTreeType == treeType && currentPartID!=null && currentPartID.equals(partID)){
								cTypeTree = "1";
							}
						}
					}
				}

				//同じツリータイプかを引き渡す
				linkURL.append("&cTreeType=" + cTypeTree);

				// ツリーを非表示にしていても、表示を維持する
				AbstractDocumentListForm docForm = (AbstractDocumentListForm) actionForm;
				Boolean visible = (Boolean) docForm.getParts().getVisible("tree");
				// Only an explicit false visibility of the tree part is carried over; an unset
				// value stays unset.
				if (visible != null && !visible.booleanValue()) {
					linkURL.append("&parts.visible(tree)=false");
				}

				if(StringUtils.isNotEmpty(actionForm.getTreeWidth()))
					linkURL.append("&treeWidth=" + encodeUrlParam(actionForm.getTreeWidth()));
				if(StringUtils.isNotEmpty(actionForm.getTreeHeight()))
					linkURL.append("&treeHeight=" + encodeUrlParam(actionForm.getTreeHeight()));

				linkURL.append("')");

				item.setLinkUrl(linkURL.toString());
				item.setQueryParameterMergeMode(true);

				menu.addItem(item);
			}

			menuManager.setMenuToRequestById(request, menu, String.valueOf(currentView.getId()));
		}
	}

	/**
	 * Encodes any value as UTF-8 form data, with null becoming the text null. UTF-8 is required on
	 * every Java platform, so the checked exception is only rethrown unchecked.
	 */
	private static String encodeUrlParam(Object value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A positive id is looked up among the views visible for that id and returned if found. If it
	 * is not found, restrict=true gives null; otherwise resolution continues to the default. The
	 * default is the group's default view, using the deleted group when
	 * deletedDocumentGroupView=true. Failing that, the first display view is returned, or null.
	 */
	protected TableView getActiveView(HttpServletRequest request, Binder binder, int viewId, boolean restrict)
			throws Exception {
		if (viewId > 0) {
			List<TableView> availableViews = getVisibleViews(request, binder, viewId);
			for (TableView tv : availableViews) {
				if (tv.getId() == viewId) return tv;
			}
			if (restrict) {
				return null;
			}
		}
		TableView.ViewGroup viewGroup = TableView.ViewGroup.NORMAL_DOC_VIEW;
		if (request != null && request.getParameter("deletedDocumentGroupView") != null && "true".equals(request.getParameter("deletedDocumentGroupView"))) {
			viewGroup = TableView.ViewGroup.DELETED_DOC_VIEW;
		}
		List<TableView> availableViews = getVisibleViews(request, binder, viewGroup);
		int defaultViewId;
		if (TableView.ViewGroup.DELETED_DOC_VIEW.equals(viewGroup)) {
			defaultViewId = tableViewFactory.getDeletedDocGroupDefaultViewId(binder.getSmartCabinet());
		} else {
			defaultViewId = tableViewFactory.getNormalDocGroupDefaultViewId(binder.getSmartCabinet());
		}
		for (TableView tv : availableViews) {
			if (tv.getId() != defaultViewId) continue;

			// A deleted-group default view is returned even when not displayed. A hidden normal
			// default falls through to the first display view.
			if (TableView.ViewGroup.DELETED_DOC_VIEW.equals(viewGroup)) return tv;
			if (tv.isDisplay()) return tv;
			// 非表示のデフォルトビューは返さない
			break;
		}
		//デフォルトに該当しない場合、最初の表示ビューを返す
		List<TableView> visibleViews = getDisplayViews(request, binder, viewGroup);
		if (CollectionUtils.isNotEmpty(visibleViews)) {
			return visibleViews.get(0);
		}
		return null;
	}
	/**
	 * Shows a view's information page after checking that the binder is visible to the viewer and
	 * that the view's display tool allows info. viewId defaults to 0 when absent, and a
	 * non-numeric value throws NumberFormatException.
	 */
	public ActionForward showInfo(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		AbstractDocumentListForm actionForm = (AbstractDocumentListForm)form;

		Account viewer = SessionValidator.getRequestAccount();
		Binder binder = loadBinder(actionForm.getBinderId(), viewer, request);
		if (binder == null) {
			throw new ActionErrorException("Document.message.noBinder","BRD");
		}

		BinderAuthorityChecker bac = binder.getAuthorityChecker(viewer);
		if (! bac.isVisible()) {
			throw new ActionErrorException("Error.message.accessDenied", "BRD");
		}

		// 選択されたビューIDを取得
		int viewId = 0;
		if(request.getParameter("viewId") != null){
			viewId = Integer.parseInt(request.getParameter("viewId"));
		}

		SmartCabinet cabinet = binder.getSmartCabinet();
		TableViewFactory tvf = cabinet.getManager().getTableViewFactory();
		// The view is loaded directly by id, not through getActiveView, so canShowInfo is the only
		// view-level check.
		TableViewImpl tv = (TableViewImpl) tvf.load(cabinet, viewId);

		// ビュー情報参照権限の判定
		ViewDisplayTool vdt = new ViewDisplayTool(binder, tv);
		if (! vdt.canShowInfo()) {
			throw new ActionErrorException("Error.message.accessDenied", "BRD");
		}

		request.setAttribute("tableView", tv);
		return mapping.findForward("info");
	}

	/**
	 * One aggregate row for the template: display title, form item and computed value. It is
	 * created only by setAggregationResultToRequest, since the constructor is private.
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
	 * Computes each aggregated column of the view and publishes the list as aggregates. When
	 * isEnableTigerSearch is on, sums run over SQL selecting all matching record ids; otherwise
	 * the record set sums itself. Averages divide by recordCount, and every value is rounded
	 * half-up to its scale.
	 */
	private void setAggregationResultToRequest(HttpServletRequest request, Binder binder,TableView view,DataRecordSetImpl dataRecSet,
			DataRecordFinderCriteria dataRecordCriteria,
			int recordCount) throws Exception {
		List<TableViewAggregatedColumn> aggregationColumns = view.getAggregatedColumnList();
		SmartCabinet cabinet = binder.getSmartCabinet();
		List<AggregatedColumn> aggregates = new ArrayList<AggregatedColumn>();

		boolean isTiger = false;
		String allRecordIdSql = null;
		List< ? extends Object> allRecordIdBinds = null;
		if (DocSearchUtils.isEnableTigerSearch()) {
			isTiger = true;
			// The criteria are converted once to get the unsorted all-record-id SQL and binds
			// shared by every column. A constant filter leaves both null.
			DocumentQueryFinder finder = CriteriaConverter.convert(cabinet, dataRecordCriteria);
			DocumentQueryFilter filter = finder.getAllRecordIdWithoutSortSql();
			if (filter instanceof DocumentQueryConstantFilter) {
				allRecordIdSql = null;
				allRecordIdBinds = null;
			} else {
				RawSqlFilter f = (RawSqlFilter)filter;
				allRecordIdSql = f.getSql();
				allRecordIdBinds = f.getBinds();
			}
		}

		DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
		try{
			DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
			for(TableViewAggregatedColumn col : aggregationColumns){
				FormItem item = cabinet.getForm().getItemMap().get(col.getItemId());
				try{
					// A column's own title takes precedence over the item's localized title.
					String title = col.getTitle()!=null?col.getTitle():item.getLocalizedTitle();
					SmartDatabase database = cabinet.getDatabase();
					Account account = SessionValidator.getRequestAccount();
					BigDecimal number;
					if (isTiger) {
						number = NumberDataDAO.singleton.aggregateAcrossRecordId(
								q, item, database, allRecordIdSql, allRecordIdBinds, account, view.isDeletedGroup());
					} else {
						number = dataRecSet.calculateNumberItemSum(q, item.getId(), database, account, view.isDeletedGroup());
					}

					// Scale is the column's digits when 0 or more, else the sum's own scale. For
					// example, sum 10 over 3 records as average gives 3.33 with digits 2, and 3
					// with digits -1 and sum scale 0.
					int scale = col.getDigits() > -1 ? col.getDigits() : number.scale();
					if(col.getType().equals("average") && recordCount>0){
						number = number.divide(new BigDecimal(recordCount), scale, BigDecimal.ROUND_HALF_UP);
					}else{
						number = number.setScale(scale, BigDecimal.ROUND_HALF_UP);
					}

					aggregates.add(new AggregatedColumn(title, item, number));
				}catch(Exception e){
					log.error("failed to calculate column aggregation " + item, e);
				}
			}
		}finally{
			// The single session used for all columns is closed even when a column or the loop
			// fails.
			db.close();
		}
		request.setAttribute("aggregates", aggregates);
	}

	/**
	 * Aggregation is on whenever the view has at least one aggregated column. The binder, request
	 * and form are not consulted.
	 */
	private boolean isAggregationEnabled(Binder binder, TableView view,HttpServletRequest request,
				AbstractDocumentListForm actionForm ) {

		List<TableViewAggregatedColumn> aggregatedColumnList = view.getAggregatedColumnList();
		return !(aggregatedColumnList == null || aggregatedColumnList.isEmpty());
	}
}
