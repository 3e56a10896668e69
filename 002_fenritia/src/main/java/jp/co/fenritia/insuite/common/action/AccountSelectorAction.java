package jp.co.fenritia.insuite.common.action;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.account.AccountManager;
import jp.co.fenritia.insuite.common.account.utils.InvisibleAccountFilterUtil;
import jp.co.fenritia.insuite.common.form.AccountSelectorForm;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.Application;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * The account selector window: browses the groups, searches accounts and shows the selection.
 * Request attributes for the view: "group" (the group shown, null at the top), "groups" (its
 * sub-groups, or the top groups), "accounts" (its members, or the accounts found),
 * "selectedAccounts" and "extraParams" (parameters the links must carry on).
 */
public class AccountSelectorAction extends HibikiDispatchAction {

	/** Whether the selected accounts are shown sorted (default: in the order selected). */
	public static final String CONF_SORT_SELECTED_LIST = "system.account.selector.sort-selected-list";

	@Override
	public String defaultFunctionName() {
		return "list";
	}

	public static boolean isSortSelectedList() {
		return Application.getHibikiApplication().getSystemDefault().defaultBoolean(CONF_SORT_SELECTED_LIST, false);
	}

	protected AccountManager getAccountManager(AccountSelectorForm form) {
		return Application.getHibikiApplication().getAccountManager();
	}

	/**
	 * The request parameters that the selector's links pass on.
	 */
	protected List<String> getExtraParamNames() {
		return new ArrayList<String>();
	}

	/**
	 * With {@code sessionList}, the selector edits the account list that a settings screen keeps in
	 * the session under that name (e.g. the administrators of document control or of the job
	 * schedules): it opens with that list selected and stores each new selection back.
	 */
	public ActionForward list(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		AccountSelectorForm f = (AccountSelectorForm) form;
		String selected = f.getSelected();
		String sessionList = request.getParameter("sessionList");
		Session session = SessionValidator.getRequestSession();
		if (StringUtils.isNotBlank(sessionList) && session != null && session.getAttribute(sessionList) instanceof AccountList) {
			if (request.getParameter("selected") == null) {
				selected = StringUtils.join(((AccountList) session.getAttribute(sessionList)).getIdList(), ",");
			} else {
				session.setAttribute(sessionList, new AccountList(StringUtils.defaultString(selected)));
			}
			request.setAttribute("sessionList", sessionList);
		}
		setAccounts(request, getAccountManager(f), f.getGroupId(), f.getKeyword(), selected);
		return mapping.findForward("list");
	}

	protected void setAccounts(HttpServletRequest request, AccountManager manager, int groupId, String keyword,
			String selected) throws Exception {
		Account viewer = SessionValidator.getRequestAccount();
		Account group = groupId > 0 ? manager.getAccountInstance(groupId) : null;
		AccountList groups;
		AccountList accounts;
		if (StringUtils.isNotBlank(keyword)) {
			groups = manager.createAccountList();
			accounts = manager.find(groupId, StringUtils.split(keyword), 0, 2, null, null, 0, 0);
		} else if (group == null) {
			groups = manager.createAccountList();
			for (int id : manager.getRootAccounts()) {
				groups.add(id);
			}
			accounts = manager.createAccountList();
		} else {
			groups = group.getSubordinateGroupAccountList(1);
			accounts = group.canSeeSubordinate(viewer) ? group.getSubordinateUserAccountList(1) : manager.createAccountList();
		}
		InvisibleAccountFilterUtil.filterAccounts(groups, InvisibleAccountFilter.AccountPane.ACCOUNT_SELECTOR_TREE, viewer);
		InvisibleAccountFilterUtil.filterAccounts(accounts, InvisibleAccountFilter.AccountPane.ACCOUNT_SELECTOR_RESULT, viewer);
		AccountList selectedAccounts = manager.createAccountList();
		for (String id : StringUtils.split(StringUtils.defaultString(selected), ",")) {
			selectedAccounts.add(Integer.parseInt(id.trim()));
		}
		if (isSortSelectedList()) {
			AccountList.sort(selectedAccounts, true);
		}
		Map<String, String> extraParams = new LinkedHashMap<String, String>();
		for (String name : getExtraParamNames()) {
			extraParams.put(name, request.getParameter(name));
		}
		request.setAttribute("group", group);
		request.setAttribute("groups", groups.getObjectList());
		request.setAttribute("accounts", accounts.getObjectList());
		request.setAttribute("selectedAccounts", selectedAccounts.getObjectList());
		request.setAttribute("extraParams", extraParams);
	}
}
