/*
 * Serves the app list screen. top prepares the page shell: it loads categories onto the form, puts
 * an authority checker for the session account into the request, switches the form to SL mode
 * under a license and configuration condition, and filters the worklist columns against ITEMS.
 * getAppList runs one of six searches chosen by the form's search type and stores the results.
 * When configured, it also stores a map of which apps are editable. It then forwards to a list
 * view, or to "error" on an SQLException. top is the name returned by defaultFunctionName.
 */
package jp.co.fenritia.hibiki.imp.struts;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.imp.IMP;
import jp.co.fenritia.hibiki.imp.app.App;
import jp.co.fenritia.hibiki.imp.app.AppAuthorityChecker;
import jp.co.fenritia.hibiki.imp.app.AppAuthorityCheckerImpl;
import jp.co.fenritia.hibiki.imp.app.AppSearcher;
import jp.co.fenritia.hibiki.imp.category.AppCategoryManager;
import jp.co.fenritia.hibiki.smartdb.license.LicenseManager;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.action.HibikiDispatchAction;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.utils.DAProf;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class AppListAction extends HibikiDispatchAction {

	@Override
	public String defaultFunctionName() {
		return "top";
	}

	/**
	 * Whitelist of column keys accepted in displayItems; any other key is dropped and reported in
	 * the log.
	 */
	public static final String[] ITEMS = { "actv_title", "iprc_title", "priority", "date_limit", "iactv_start_date",
			"prc_title", "starter", "starter_group", "start_date", "owner", "princ_owner" };

	public ActionForward top(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// アプリカテゴリを取得
		AppListForm actionForm = (AppListForm) form;
		AppCategoryManager categoryManager = IMP.getInstance().getAppCategoryManager();
		actionForm.setAppCategoryList(categoryManager.getAppCategoryList());
		AppAuthorityChecker checker = IMP.getInstance().getAppManager()
				.createAppAuthorityChecker(SessionValidator.getAccount(request));
		request.setAttribute("checker", checker);

		// SL mode is set only when the INSUITE_CORE license is absent and the flag
		// hibiki.standalone.use-with-insuite is false. The flag defaults to true, so a missing
		// entry keeps SL mode off.
		if (!LicenseManager.getInstance().getLicenseChecker(LicenseManager.CheckFor.INSUITE_CORE).hasLicense()
				&& !Application.getHibikiApplication().getSystemDefault()
						.getBoolean("hibiki.standalone.use-with-insuite", Boolean.TRUE)) {
			actionForm.setSLMode(true);
		}

		// Records whether the columns came from the request parameter; this only chooses which
		// warning text is logged below.
		boolean isPortletUrlSetted = true;
		String displayItems = request.getParameter("displayItems");
		if (StringUtils.isBlank(displayItems)) {
			isPortletUrlSetted = false;
			displayItems = Application.getHibikiApplication().getSystemDefault().getString(
					"hibiki.process.new-ui-setting.list-view.worklist-imp",
					"actv_title,iprc_title,priority,date_limit,iactv_start_date,prc_title");
		}

		List<String> canNotDisplayItems = new ArrayList<>();
		// Spaces are stripped before splitting, so "actv_title, priority" yields the keys
		// actv_title and priority.
		displayItems = displayItems.replace(" ", "");
		String[] items = displayItems.split(",");
		String[] canDisplayItems = items;
		if (!StringUtils.isBlank(displayItems)) {
			// Each unknown key is removed from canDisplayItems and collected. For example,
			// "actv_title,foo,owner" leaves [actv_title, owner] and reports [foo].
			for (int i = 0; i < items.length; i++) {
				if (!Arrays.asList(ITEMS).contains(items[i])) {
					canDisplayItems = (String[]) ArrayUtils.removeElement(canDisplayItems, items[i]);
					canNotDisplayItems.add(items[i]);
				}
			}
		}

		// If every key was rejected, falls back to the built-in six-column list, which is the same
		// default used when the configuration has no value.
		if (canDisplayItems.length == 0) {
			canDisplayItems = "actv_title,iprc_title,priority,date_limit,iactv_start_date,prc_title".split(",");
		}
		if (canDisplayItems.length > 0) {
			request.setAttribute("worklistItems", StringUtils.join(canDisplayItems, ","));
		}

		// The warning names the request parameter when the keys came from the URL, and the
		// configuration otherwise, so the bad value can be traced to its source.
		if (canNotDisplayItems.size() > 0) {
			if (isPortletUrlSetted) {
				log.warn("Illegal param 'displayItems':" + canNotDisplayItems.toString() + " exist in the portlet url");
			} else {
				log.warn("Illegal value of worklist " + canNotDisplayItems.toString() + " exist in the default.xml");
			}
		}

		return mapping.findForward("top");
	}

	/**
	 * Reloads the categories just as top does, because the list view renders them too. It then
	 * fills appList and, optionally, adminAppMap on the form before choosing the view.
	 */
	public ActionForward getAppList(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// アプリカテゴリを取得
		AppListForm actionForm = (AppListForm) form;
		AppCategoryManager categoryManager = IMP.getInstance().getAppCategoryManager();
		actionForm.setAppCategoryList(categoryManager.getAppCategoryList());

		Account account = SessionValidator.getAccount(request);

		// それぞれのアプリリストを取得
		List<? extends App> result = java.util.Collections.emptyList();

		AppListForm.ImpSearchType searchType = actionForm.getImpSearchType();
		ActionForward forward;
		// Profiling is optional. When the request carries a StrutsDAProf, a child timer named
		// after the search type wraps the search, and the finally block finishes it on success and
		// on exception alike.
		DAProf prof = (DAProf) request.getAttribute("StrutsDAProf");
		if (prof != null) {
			prof = prof.child("getAppList (" + searchType + ") ");
			prof.start();
		}
		try {
			AppSearcher appSearcher = new AppSearcher(prof);
			// 検索を行う。
			if (searchType == AppListForm.ImpSearchType.MY_APP) {
				result = appSearcher.getMyAppList(account);
			} else if (searchType == AppListForm.ImpSearchType.RECENT_USED) {
				result = appSearcher.getRecentUsedAppList(account);
			} else if (searchType == AppListForm.ImpSearchType.CATEGORY) {
				result = appSearcher.getAppListByCategory(account, actionForm.getAppCategoryId());
			} else if (searchType == AppListForm.ImpSearchType.POPULARLY) {
				result = appSearcher.getPopularAppList(account);
			} else if (searchType == AppListForm.ImpSearchType.LATEST) {
				result = appSearcher.getLatestAppList(account);
			} else if (searchType == AppListForm.ImpSearchType.MY_EDITABLE) {
				result = appSearcher.getEditableAppList(account);
			}
			actionForm.setAppList(result);

			Configuration config = Application.getHibikiApplication().getSystemDefault();
			// The editable map is built only when hibiki.imp.permission.show-detail-appuser is
			// false. Otherwise the form keeps its initial empty adminAppMap.
			if (!config.getBoolean("hibiki.imp.permission.show-detail-appuser", true)) {
				Map<Integer, Boolean> map = new HashMap<>();
				// For MY_EDITABLE, every result is marked true without building a checker. For
				// every other type, each app's definition is checked against the account.
				if (searchType == AppListForm.ImpSearchType.MY_EDITABLE) {
					for (App ap : result) {
						map.put(ap.getId(), true);
					}
				} else {
					for (App ap : result) {
						AppAuthorityChecker check = new AppAuthorityCheckerImpl(ap.getAppDefinition(), account);
						if (check.isEditable()) {
							map.put(ap.getId(), true);
						} else {
							map.put(ap.getId(), false);
						}
					}
				}
				actionForm.setAdminAppMap(map);
			}
			request.setAttribute("rate_enable", config.defaultBoolean("hibiki.imp.rate.enable", true));
			request.setAttribute("comment_enable", config.defaultBoolean("hibiki.imp.comment.enable", true));
			// MY_APP has its own view; every other type, including an unset one, shares appList.
			if (searchType == AppListForm.ImpSearchType.MY_APP) {
				forward = mapping.findForward("myAppList");
			} else {
				forward = mapping.findForward("appList");
			}
		} catch (SQLException se) {
			request.setAttribute("errorLog", se.getMessage());
			forward = mapping.findForward("error");
			return forward;
		} finally {
			if (prof != null) {
				prof.finish();
			}
		}
		return forward;
	}
}
