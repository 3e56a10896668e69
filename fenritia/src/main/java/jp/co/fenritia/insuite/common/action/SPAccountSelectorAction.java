/*
 * Handles the smartphone selector's list request: the form's group id, keyword and selected ids go
 * with an account manager to the inherited setAccounts, then control forwards to "list".
 */
package jp.co.fenritia.insuite.common.action;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.common.account.AccountManager;
import jp.co.fenritia.insuite.common.form.SPAccountSelectorForm;
import jp.co.fenritia.insuite.system.Application;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * The account selector for smartphones, with the view attributes of AccountSelectorAction.
 */
public class SPAccountSelectorAction extends AccountSelectorAction {

	/**
	 * Returns the application-wide account manager; list passes it the submitted form.
	 */
	protected AccountManager getAccountManager(SPAccountSelectorForm form) {
		return Application.getHibikiApplication().getAccountManager();
	}

	@Override
	public ActionForward list(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// Throws ClassCastException unless the mapping binds an SPAccountSelectorForm.
		SPAccountSelectorForm f = (SPAccountSelectorForm) form;
		setAccounts(request, getAccountManager(f), f.getGroupId(), f.getKeyword(), f.getSelected());
		return mapping.findForward("list");
	}
}
