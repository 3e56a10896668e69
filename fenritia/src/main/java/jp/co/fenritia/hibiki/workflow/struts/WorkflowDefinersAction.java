/*
 * Lets a system administrator view and replace the list of workflow definers. view and update both
 * pass through the private isAuthorized. On failure, that helper adds the error message and bundle
 * "Wf" itself, so the handlers only forward to "access-denied". update joins the posted "definers"
 * values, builds and sorts an AccountList, saves it through ProcessAuthorityManager and records
 * audit values. Both handlers expose the list under DEFINERS and forward to "edit".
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
 * ワークフロー定義者設定Action
 */
public class WorkflowDefinersAction extends HibikiDispatchAction {

	//必ず定数をパラメータで使うようにすること
	private final static String DEFINERS = "definers";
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
        SettingPanelsContainer.setToRequest(request);

		// requestへの設定は isAuthorized() より前に行う
		
//		ハイパーリンクを直接たたいてくる場合もあるので、ActionFormは使わない
//		ActionForm名も重複するのをさけるためにフレームワーク名がつく

		if(!isAuthorized(request, loginAccount)) {
			// No message is added here because isAuthorized already queued
			// "system.definers.accessDenied".
			return mapping.findForward("access-denied");
		}
		// Definers are loaded fresh from ProcessAuthorityManager and adjusted by
		// ProcessTool.adjustInvalidateAccount before display.
		AccountList definers = ProcessAuthorityManager.getProcessDefiners();
		
		//アカウント（管理者id）の無効ユーザーに\マークを付与
		ProcessTool.adjustInvalidateAccount(definers);
		
		request.setAttribute(DEFINERS, definers);
		return mapping.findForward("edit");
	}
	
	
	/**
     * パネルのアクセス権設定の更新
	 */
	public ActionForward update(ActionMapping mapping, ActionForm actionForm,
						HttpServletRequest request, HttpServletResponse response) throws Exception {

        SettingPanelsContainer.setToRequest(request);
		Account loginAccount = SessionValidator.getRequestAccount();
        // The operation is put on the request before the permission check, so a rejected update
        // still carries the audit operation but never the OK result.
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "authProcDefiner", "Wf");

		if(!isAuthorized(request, loginAccount)) {
			return mapping.findForward("access-denied");
		}

		AccountList definers = new AccountList();
		// A request with no "definers" values gives a null array, which StringUtils.join turns
		// into null, so an empty list is passed to saveProcessDefiners. For example, posted "x"
		// and "y" become "x,y".
		String params = StringUtils.join(request.getParameterValues("definers"), accountListSeparator);

		if(params != null) {
			definers.addAll(new AccountList(params));
			// The sorted flag is reset before AccountList.sort is called with true.
			definers.setSorted(false);
			AccountList.sort(definers, true);
		}
		
		//アカウント（管理者id）の無効ユーザーにFlgの更新
		ProcessTool.adjustInvalidateAccount(definers);
		
		// An exception here skips both the OK audit result and the receipt message below.
		ProcessAuthorityManager.saveProcessDefiners(definers, loginAccount);
		
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "Wf");
        // The receipt goes into the same request messages the denied path writes its error into.
        ActionMessages msgs = getActionMessages(request);
		msgs.add("receipt", new ActionMessage("system.definers.saved"));
		request.setAttribute(DEFINERS, definers);
		return mapping.findForward("edit");
	}

	/**
	 * 操作ユーザに定義者設定を操作する権限があるか否か
	 * @param request リクエスト
	 * @param loginAccount 操作ユーザ
	 * @return 権限がある場合true
	 * @throws Exception
	 */
	private boolean isAuthorized(HttpServletRequest request, Account loginAccount) throws Exception {

		// システム管理者権限を持っているか否か
		if(loginAccount.isSystemAdministrator()) {
			// Only the system-administrator flag is checked; no other role is accepted.
			return true;
		} else {
			// Side effect on refusal: the error message and bundle are written to the request
			// before false is returned.
			ActionMessages msgs = getActionMessages(request);
			msgs.add("error", new ActionMessage("system.definers.accessDenied"));
			request.setAttribute("bundle", "Wf");
			return false;
		}
	}

}
