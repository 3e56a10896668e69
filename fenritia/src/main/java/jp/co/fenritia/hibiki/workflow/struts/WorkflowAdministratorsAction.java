/*
 * Lets a system administrator view and replace the list of workflow administrators. view and
 * update each check isSystemAdministrator on the request's login account, and on failure forward
 * to "access-denied" with an error message and bundle "Wf". update rebuilds the list from the
 * posted "administrators" values, saves it through ProcessAuthorityManager and records audit
 * values on the request. Both methods put the list under ADMINISTRATORS and forward to "edit".
 */
package jp.co.fenritia.hibiki.workflow.struts;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.audit.AuditBean;
import jp.co.fenritia.hibiki.audit.AuditConfig;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.hibiki.workflow.authority.ProcessAuthorityManager;
import jp.co.fenritia.hibiki.workflow.velocity.ProcessTool;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.action.HibikiDispatchAction;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.common.settings.SettingPanelsContainer;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * ワークフロー管理者設定Action
 */
public class WorkflowAdministratorsAction extends HibikiDispatchAction {

	//必ず定数をパラメータで使うようにすること
	private final static String ADMINISTRATORS = "administrators";
	/**
	 * Joins the posted values into one comma-separated string for AccountList's string
	 * constructor.
	 */
	private static char accountListSeparator = ',';
	
	@Override
	public String defaultFunctionName() {
		return "view";
	}
	
	/**
     * パネルのアクセス権設定の表示
	 */
	public ActionForward view(ActionMapping mapping, ActionForm actionForm,
						HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		Account loginAccount = SessionValidator.getRequestAccount();
        // Set before the permission check, so the access-denied page also gets the setting panels.
        SettingPanelsContainer.setToRequest(request);

//		ハイパーリンクを直接たたいてくる場合もあるので、ActionFormは使わない
//		ActionForm名も重複するのをさけるためにフレームワーク名がつく
		if(!loginAccount.isSystemAdministrator()) {
			ActionMessages msgs = getActionMessages(request);
			msgs.add("error", new ActionMessage("system.administrators.accessDenied"));
			request.setAttribute("bundle", "Wf");
			return mapping.findForward("access-denied");
		}
		// The loaded list passes through ProcessTool.adjustInvalidateAccount before it reaches the
		// view.
		AccountList administrators = ProcessAuthorityManager.getProcessAdministrators();
		
		//アカウント（管理者id）の無効ユーザーに\マークを付与
		ProcessTool.adjustInvalidateAccount(administrators);
		
		request.setAttribute(ADMINISTRATORS, administrators);
		return mapping.findForward("edit");
	}
	
	
	/**
     * パネルのアクセス権設定の更新
	 */
	public ActionForward update(ActionMapping mapping, ActionForm actionForm,
						HttpServletRequest request, HttpServletResponse response) throws Exception {

		ActionMessages msgs = getActionMessages(request);
		Account loginAccount = SessionValidator.getRequestAccount();
        SettingPanelsContainer.setToRequest(request);
        // The audit operation is recorded before the permission check, so a denied attempt still
        // carries it; the OK result is added only after the save returns.
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "authProcAdmin", "Wf");

		if(!loginAccount.isSystemAdministrator()) {
			msgs.add("error", new ActionMessage("system.administrators.accessDenied"));
			request.setAttribute("bundle", "Wf");
			return mapping.findForward("access-denied");
		}

		AccountList administrators = new AccountList();
		// StringUtils.join returns null for a null array, so when no administrators are posted an
		// empty list goes to saveProcessAdministrators. For example, posted values "a" and "b"
		// join to "a,b".
		String params = StringUtils.join(request.getParameterValues("administrators"), accountListSeparator);
		
		if(params != null) {
			administrators.addAll(new AccountList(params));
			// The sorted flag is cleared first, then AccountList.sort is called with true.
			administrators.setSorted(false);
			AccountList.sort(administrators, true);
		}
		
		//アカウント（管理者id）の無効ユーザーにFlgの更新
		ProcessTool.adjustInvalidateAccount(administrators);
		
		// If saving throws, neither the OK audit result nor the receipt message is added.
		ProcessAuthorityManager.saveProcessAdministrators(administrators, loginAccount);
		
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "Wf");
		msgs.add("receipt", new ActionMessage("system.administrators.saved"));
		// The view receives the list just built and saved, not one reloaded from storage.
		request.setAttribute(ADMINISTRATORS, administrators);
		return mapping.findForward("edit");
	}
}
