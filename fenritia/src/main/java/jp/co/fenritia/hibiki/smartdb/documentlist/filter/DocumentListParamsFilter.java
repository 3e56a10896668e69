/*
 * Rewrites the parameters of requests whose last URI path segment is one of the document-list
 * actions, adding "filter_"-style search parameters and a "tree_search" parameter before passing
 * the request down the chain. doFilter wraps the request so parameters can be added, then
 * prepareRequestForDocumentListParams checks the session, resolves the binder and the visible
 * view, and builds a SearchBoxController. For each search column it calls the key-based or
 * form-item-based prepareRequest overload, then prepareTreeSearchRequest. The static lookup tables
 * are filled in init, so match-mode mapping depends on init having run. A failed session, binder,
 * view or search-box lookup logs and returns the request unchanged.
 */
package jp.co.fenritia.hibiki.smartdb.documentlist.filter;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.smartdb.api.service.ServerService;
import jp.co.fenritia.hibiki.smartdb.documentlist.action.SearchBoxController;
import jp.co.fenritia.hibiki.smartdb.editview.TableViewImpl;
import jp.co.fenritia.hibiki.smartdb.filter.HttpRequestWithModifiableParameters;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountManager;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.CAB;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.TableView;
import jp.co.fenritia.insuite.smartcab.TableViewColumn;
import jp.co.fenritia.insuite.smartcab.TableViewFactory;
import jp.co.fenritia.insuite.smartcab.impl.ChoiceItem;
import jp.co.fenritia.insuite.smartcab.impl.LinkItem;
import jp.co.fenritia.insuite.smartcab.impl.NumberItem;
import jp.co.fenritia.insuite.smartcab.impl.SelectInputItem;
import jp.co.fenritia.insuite.smartcab.impl.TextItem;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DocumentListParamsFilter implements Filter {
	private static final Log log = LogFactory
			.getLog(DocumentListParamsFilter.class);
	/**
	 * Action names compared against the last URI path segment; static, so every instance of the
	 * filter shares it.
	 */
	protected static Set<String> targetAction = new HashSet<String>();

	/**
	 * Translates a submitted match mode into the "_method" value written back: "ALL" becomes "AND"
	 * and "ONE" becomes "OR"; any other value looks up as null.
	 */
	protected static HashMap<String, String> matchModeToMethod = new HashMap<String, String>();

	/**
	 * These collaborators are looked up once, when the class is loaded, and shared by all static
	 * methods below.
	 */
	protected static TableViewFactory tableViewFactory = CAB.getInstance()
			.getSmartCabinetManager().getTableViewFactory();
	protected static AccountManager accountManager = Application
			.getHibikiApplication().getAccountManager();
	protected static BinderService binderService = BinderService.singleton;
	
	/**
	 * Tree-navigation parameter names read by prepareTreeSearchRequest.
	 */
	public static final String REQ_TREE_TYPE = "dsc_treeType";
	public static final String REQ_TREE_CATEGORY = "dsc_treeCategoryId";
	public static final String REQ_TREE_ORGANIZATION = "dsc_treeOrgId";
	public static final String REQ_TREE_AGGREGATE_PATH = "dsc_treeAggrePath";

	/**
	 * Fills the shared static tables; a repeated call re-adds the same set entries and map keys,
	 * so it leaves them unchanged.
	 */
	public void init(FilterConfig filterConfig) throws ServletException {
		targetAction.add("BRDDocumentList.do");
		targetAction.add("BRDDocumentSelector.do");
		matchModeToMethod.put("ALL", "AND");
		matchModeToMethod.put("ONE", "OR");
	}

	public void doFilter(ServletRequest servletRequest,
			ServletResponse servletResponse, FilterChain chain)
			throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		String uri = request.getRequestURI();
		// Takes the text after the last '/', for example "/ctx/BRDDocumentList.do" gives
		// "BRDDocumentList.do"; with no '/' the index is -1 and the whole URI is used.
		int idx = uri.lastIndexOf('/');
		String action = uri.substring(idx + 1);
		if (!targetAction.contains(action)) {
			chain.doFilter(request, servletResponse);
			return;
		}

		// The wrapper is what lets the helpers below call setParameter, so the rewritten values
		// reach everything later in the chain.
		HttpRequestWithModifiableParameters doclistRequest = new HttpRequestWithModifiableParameters(
				request);
		doclistRequest = prepareRequestForDocumentListParams(doclistRequest);
		chain.doFilter(doclistRequest, servletResponse);

	}

	public void destroy() {
	}

	/**
	 * Returns the same wrapper it is given, either untouched or with extra parameters added; each
	 * early return leaves the existing parameters as they were.
	 */
	public static HttpRequestWithModifiableParameters prepareRequestForDocumentListParams(
			HttpRequestWithModifiableParameters request) {
		try {
			Session session = null;
			if ((session = SessionValidator.verifySession(request)) == null) {
				return request;
			}
		} catch (Exception e) {
			log.warn("Failed to get Session in DocumentListParamsFilter", e);
			return request;
		}
		Account viewer = SessionValidator.getRequestAccount();

		// getIntParam yields 0 for a missing or non-numeric binderId, so such requests stop here.
		Integer binderId = getIntParam(request, "binderId");
		if (binderId == 0) {
			return request;
		}
		Binder binder = null;
		// A BinderException only leaves binder null, which the following check turns into an early
		// return.
		try {
			binder = ServerService.getBinder(binderId.intValue());
		} catch (BinderException e) {
			log.warn(e);
		}
		if (binder == null) {
			log.warn("Invalid binderId:" + binderId);
			return request;
		}

		Integer viewId = getIntParam(request, "viewId");
		TableView view = null;
		try {
			// restrict is true, so a positive viewId that is not among the viewer's visible views
			// gives null here instead of falling back to another view.
			view = getActiveView(request, binder, viewId.intValue(), true);
		} catch (Exception e) {
			log.warn(e);
		}
		if (view == null) {
			log.warn("Invalid viewId:" + viewId);
			return request;
		}
		Predicate<TableViewColumn> visibility = binderService
				.getVisibleTableViewColumnsPredicate(binder, viewer, false,
						true, null);

		List<TableViewColumn> columnList = view.getColumnList();
		// Drops the columns the visibility predicate rejects from the list returned by
		// getColumnList.
		Iterables.removeIf(columnList, Predicates.not(visibility));

		SearchBoxController search = null;

		try {
			search = new SearchBoxController(binder, view, request, visibility);
		} catch (Exception e) {
			log.warn("Faild to get the SearchBoxControll for binderId:"
					+ binderId + " , viewId:" + viewId, e);
			return request;
		}

		List<TableViewColumn> columns = search.getColumnList();
		// Common-info columns are matched by their key and custom-data columns by their form item;
		// columns of any other type add no parameters.
		for (TableViewColumn tv : columns) {
			if (tv.getType() == TableViewColumn.COMMON_INFO) {
				prepareRequest(request, tv.getKey(), "_from");
				prepareRequest(request, tv.getKey(), "_to");
				prepareRequest(request, tv.getKey(), "");
				prepareRequest(request, tv.getKey(), "_matchMode");
			} else if (tv.getType() == TableViewColumn.CUSTOM_DATA) {
				prepareRequest(request, tv.getFormItem(), "_from");
				prepareRequest(request, tv.getFormItem(), "_to");
				prepareRequest(request, tv.getFormItem(), "_matchMode");
				prepareRequest(request, tv.getFormItem(), "");
			}
		}
		prepareTreeSearchRequest(request, view);
		return request;
	}
	
	/**
	 * Sets the "tree_search" parameter from the tree navigation parameters
	 * when the requested tree type matches the view's tree type.
	 * 
	 * @param request
	 * @param view
	 */
	protected static void prepareTreeSearchRequest(HttpRequestWithModifiableParameters request, TableView view) {
		// An absent or non-numeric tree type reads as 0.
		int treeType = getIntParam(request, REQ_TREE_TYPE);
		if (!(view instanceof TableViewImpl)) {
			return;
		}
		TableViewImpl tv = (TableViewImpl)view;
		if (treeType != tv.getTreeType()) {
			return;
		}
			
		// Category ids are always written, even when the category parameter is missing and reads
		// as 0; an aggregate path is written only when it is not blank.
		switch (treeType) {
			case 1:
				int categoryId = getIntParam(request, REQ_TREE_CATEGORY);
				request.setParameter("tree_search", String.valueOf(categoryId));
				break;
			case 2:
				String aggrePath = request.getParameter(REQ_TREE_AGGREGATE_PATH);
				if (StringUtils.isNotBlank(aggrePath)) {
					request.setParameter("tree_search", aggrePath);
				}
				break;
			case 3:
				int orgId = getIntParam(request, REQ_TREE_ORGANIZATION);
	
				String orgPath = "";
				Account orgAccount = null;
	
				try {
					orgAccount = accountManager.getAccountInstance(orgId);
				} catch (Exception e) {
					log.warn("faild to load account: " + orgId, e);
				}
	
				// Build the path by walking up the parent organizations to the root (2000000)
				while (orgAccount != null
						&& orgAccount.getId() != 2000000) {
					orgPath = "/" + orgAccount.getId() + orgPath;
	
					int parentId = 0;
					try {
						parentId = orgAccount.getPrimaryAssignedAccount();
					} catch (Exception e) {
						log.warn("faild to getParent account: " + orgId, e);
					}
					// A parent id of 0 ends the walk without reaching the root, so the check below
					// clears the path.
					if (parentId == 0) {
						break;
					}
					try {
						orgAccount = accountManager.getAccountInstance(parentId);
					} catch (Exception e) {
						log.warn("faild to load account: " + parentId, e);
						break;
					}
				}
				// The path is kept only when the walk ended on the root; a load failure or missing
				// parent leaves "tree_search" unset.
				if (orgAccount != null && orgAccount.getId() == 2000000) {
					orgPath = "" + orgAccount.getId() + orgPath;
				} else {
					orgPath = "";
				}
				if (StringUtils.isNotBlank(orgPath)) {
					request.setParameter("tree_search", orgPath);
				}
				break;
		}
	}
	/**
	 * Integer.valueOf throws NumberFormatException for both null and non-numeric text, so a
	 * missing parameter also returns 0.
	 */
	private static Integer getIntParam(HttpRequestWithModifiableParameters request, String paramName) {
		Integer ret;
		ret = 0;
		try {
			ret = Integer.valueOf(request.getParameter(paramName));
		} catch (NumberFormatException e) {
		}
		return ret;
	}

	/**
	 * Copies "key+option" values to "filter_key+option" after wtrim; "_matchMode" becomes
	 * "_method" with its values mapped, and for recordId "_from"/"_to" become
	 * "_minValue"/"_maxValue", e.g. "recordId_from" becomes "filter_recordId_minValue".
	 */
	protected static void prepareRequest(
			HttpRequestWithModifiableParameters request, String key,
			String optionString) {
		String[] vals = request.getParameterValues(key + optionString);
		String preName = "filter_";
		String postName = optionString;
		if ("recordId".equals(key)) {
			postName = fromtoToMinmax(optionString);
		}
		if (vals != null) {
			// Writes into a copy so the array returned by getParameterValues is not altered.
			String[] valsAfter = (String[]) ArrayUtils.clone(vals);
			for (int idx = 0; idx < vals.length; idx++) {
				valsAfter[idx] = StringUtil.wtrim(vals[idx]);
				if ("_matchMode".equals(optionString)) {
					postName = "_method";
					valsAfter[idx] = matchModeToMethod
							.get(vals[idx]);
				}
			}
			request.setParameter(preName + key + postName, valsAfter);
		}
	}

	/**
	 * Any option other than "_from" or "_to" is returned unchanged.
	 */
	private static String fromtoToMinmax(String optionString) {
		String opString = optionString;
		if ("_from".equals(optionString)) {
			opString = "_minValue";
		} else if ("_to".equals(optionString)) {
			opString = "_maxValue";
		}
		return opString;
	}

	/**
	 * Reads values by the item's handle and falls back to its id, but always writes under the id.
	 * For a TextItem with id 12 and handle "title", "title" becomes "12_keyword" and
	 * "title_matchMode"="ONE" becomes "12_method"="OR". A SelectInputItem gives
	 * "filter_12_keyword", and a ChoiceItem writes "" as "12_option".
	 */
	protected static void prepareRequest(
			HttpRequestWithModifiableParameters request, FormItem item,
			String optionString) {
		String[] vals = null;
		if (StringUtils.isNotEmpty(item.getHandle())) {
			vals = request.getParameterValues(item.getHandle() + optionString);
		}
		if (vals == null) {
			vals = request.getParameterValues(item.getId() + optionString);
		}

		if (vals != null) {
			String preName = "filter_";
			String postName = optionString;
			String paramName = null;

			// These item types are written without the "filter_" prefix.
			if ((item instanceof ChoiceItem)
					|| (item instanceof NumberItem)
					|| (item instanceof TextItem)
					|| (item instanceof LinkItem)) {
				preName = "";
			}

			if ("_matchMode".equals(optionString)) {
				postName = "_method";
			}

			if ((item instanceof SelectInputItem)
					|| (item instanceof TextItem)
					|| (item instanceof LinkItem)) {
				if (!"_matchMode".equals(optionString)) {
					postName = "_keyword";
				}
			} else if ((item instanceof ChoiceItem)) {
				if ("".equals(optionString)) {
					postName = "_option";
				}
			} else if ((item instanceof NumberItem)) {
				postName = fromtoToMinmax(optionString);
			}

			paramName = preName + item.getId() + postName;

			List<String> valsAfter = Lists.newArrayList();
			for (String rawVal : vals) {
				String val = StringUtil.wtrim(rawVal);
				if ("_matchMode".equals(optionString)) {
					val = matchModeToMethod.get(val);
				}
				// Match modes with no mapping come back null and are skipped; when nothing is
				// left, no parameter is written.
				if (val != null) {
					valsAfter.add(val);
				}
			}
			if (!valsAfter.isEmpty()) {
				request.setParameter(
						paramName,
						valsAfter.toArray(new String[valsAfter
								.size()]));
			}

		}
	}

	/**
	 * Chooses the view group from deletedDocumentGroupView="true". A positive viewId returns the
	 * visible view with that id; otherwise the group's default view id from the factory is
	 * searched for. If neither is found, or the search is unrestricted, the first visible view is
	 * returned, and null when none are visible.
	 */
	private static TableView getActiveView(HttpServletRequest request,
			Binder binder, int viewId, boolean restrict) throws Exception {
		TableView.ViewGroup viewGroup = TableView.ViewGroup.NORMAL_DOC_VIEW;
		if (request != null
				&& request.getParameter("deletedDocumentGroupView") != null
				&& "true".equals(request
						.getParameter("deletedDocumentGroupView"))) {
			viewGroup = TableView.ViewGroup.DELETED_DOC_VIEW;
		}
		List<TableView> availableViews = getVisibleViews(request, binder,
				viewGroup);
		if (0 < viewId) {
			for (TableView tv : availableViews) {
				if (tv.getId() == viewId) {
					return tv;
				}
			}
			if (restrict) {
				return null;
			}
		} else {
			int defaultViewId;
	
			if (TableView.ViewGroup.DELETED_DOC_VIEW.equals(viewGroup)) {
				defaultViewId = tableViewFactory
						.getDeletedDocGroupDefaultViewId(binder
								.getSmartCabinet());
			} else {
				defaultViewId = tableViewFactory
						.getNormalDocGroupDefaultViewId(binder.getSmartCabinet());
			}
			for (TableView tv : availableViews) {
				if (tv.getId() == defaultViewId) {
					return tv;
				}
			}
		} 
		if (0 < availableViews.size()) {
			return availableViews.get(0);
		} else {
			return null;
		}
	}

	/**
	 * Returns an empty list when the request has no account, so getActiveView then returns null.
	 */
	private static List<TableView> getVisibleViews(HttpServletRequest request,
			Binder binder, TableView.ViewGroup group) throws BinderException,
			SmartCabinetException {
		List<TableView> visibleViews = new ArrayList<TableView>();
		Account viewer = SessionValidator.getRequestAccount();
		if (viewer == null) {
			return visibleViews;
		} else {
			if (TableView.ViewGroup.NORMAL_DOC_VIEW.equals(group)) {
				visibleViews = binderService.getNormalGroupVisibleTableViews(
						binder, viewer);
			} else {
				visibleViews = binderService.getDeletedGroupVisibleTableViews(
						binder, viewer);
			}
		}
		return visibleViews;
	}
}
