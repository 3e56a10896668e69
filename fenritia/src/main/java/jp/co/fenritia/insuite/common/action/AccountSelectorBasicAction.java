/*
 * Basic selector: list skips the keyword search and the session-kept selection of the parent, so
 * setAccounts shows the top groups or the chosen group's sub-groups and members.
 */
package jp.co.fenritia.insuite.common.action;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.common.account.AccountManager;
import jp.co.fenritia.insuite.common.form.AccountSelectorBasicForm;
import jp.co.fenritia.insuite.system.Application;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * The basic account selector: group browsing only, with the view attributes of
 * AccountSelectorAction.
 */
public class AccountSelectorBasicAction extends AccountSelectorAction {

	/**
	 * An overload for the basic form, not an override of the parent's getAccountManager, since the
	 * parameter type differs; list calls this one.
	 */
	protected AccountManager getAccountManager(AccountSelectorBasicForm form) {
		return Application.getHibikiApplication().getAccountManager();
	}

	@Override
	public ActionForward list(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		AccountSelectorBasicForm f = (AccountSelectorBasicForm) form;
		// A null keyword is blank, so setAccounts never takes its search branch.
		setAccounts(request, getAccountManager(f), f.getGroupId(), null, f.getSelected());
		return mapping.findForward("list");
	}
}
