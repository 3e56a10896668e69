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

	/** The request parameter naming the session attribute whose account list the selector edits. */
	public static final String PARAM_SESSION_KEY = "sessionKey";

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

	public ActionForward list(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		AccountSelectorForm f = (AccountSelectorForm) form;
		AccountManager manager = getAccountManager(f);
		String selected = f.getSelected();
		// Opened for a list that a screen keeps in the session (sessionKey names it: the BRD and job
		// schedule administrators, ...), the selector starts from that list and keeps the selection
		// there, where the screen's next post takes it from.
		String sessionKey = request.getParameter(PARAM_SESSION_KEY);
		if (StringUtils.isNotEmpty(sessionKey)) {
			Session session = SessionValidator.getRequestSession();
			Object current = session.getAttribute(sessionKey);
			if (selected == null) {
				AccountList kept = current instanceof AccountList ? (AccountList) current : null;
				selected = kept != null ? StringUtils.join(kept.getIdList(), ",") : "";
			} else if (current == null || current instanceof AccountList) {
				AccountList chosen = manager.createAccountList();
				for (String id : StringUtils.split(selected, ",")) {
					chosen.add(Integer.parseInt(id.trim()));
				}
				session.setAttribute(sessionKey, chosen);
			}
		}
		setAccounts(request, manager, f.getGroupId(), f.getKeyword(), selected);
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
		if (request.getParameter(PARAM_SESSION_KEY) != null) {
			extraParams.put(PARAM_SESSION_KEY, request.getParameter(PARAM_SESSION_KEY));
		}
		request.setAttribute("group", group);
		request.setAttribute("groups", groups.getObjectList());
		request.setAttribute("accounts", accounts.getObjectList());
		request.setAttribute("selectedAccounts", selectedAccounts.getObjectList());
		request.setAttribute("extraParams", extraParams);
	}
}
