/*
 * Serves the approval-route delegation setup screens through named dispatch methods.
 * beforeDispatch runs as a gate: sanction administrators and principals go on, and every other
 * account gets an access error. main records the audit operation, then puts the active generation,
 * the caller's role and a default group id into the request. patterns loads one page of route
 * patterns and the level list through the helper. The frame, title, left and right methods only
 * forward, and right forwards to an empty view when no category is selected.
 */
package jp.co.fenritia.hibiki.smartdb.sanction;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.account.synchronize.Acct;
import jp.co.fenritia.hibiki.audit.AuditBean;
import jp.co.fenritia.hibiki.audit.AuditConfig;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.hibiki.smartdb.sanction.accountgeneration.AccountGenerationManager;
import jp.co.fenritia.hibiki.smartdb.sanction.authority.SanctionAuthorityManager;
import jp.co.fenritia.hibiki.smartdb.sanction.common.SanctionAction;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionLevel;
import jp.co.fenritia.hibiki.smartdb.sanction.exception.SanctionException;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.form.HtmlAnchorElement;
import jp.co.fenritia.insuite.common.role.RoleException;
import jp.co.fenritia.insuite.common.session.SessionValidator;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * 承認経路設定コントローラー
 * 
 *
 */
public class SanctionDelegationAction extends SanctionAction {
	
	/**
	 * アクション名
	 */
	private static final String
		ACTION_NAME_MAIN = "main",
		ACTION_NAME_PATTERNS = "patterns",
		ACTION_NAME_PATTERNFRAME = "patternframe",
		ACTION_NAME_PATTERNTITLE = "patterntitle",
		ACTION_NAME_PATTERNLEFT = "patternleft",
		ACTION_NAME_PATTERNEMPTY = "patternempty",
		ACTION_NAME_PATTERNRIGHT = "patternright";

	/**
	 * 世代表示・非表示のデフォルト設定
	 */
	private static final String
		DEFAULT_ISGENERATIONVISIBLE = "hibiki.sanction.delegation.isGenerationVisible";
	
	/* (non-Javadoc)
	 * @see jp.co.fenritia.hibiki.smartdb.sanction.common.SanctionAction
	 * #defaultFunctionName()
	 */
	public String defaultFunctionName() {
		// Names main as the default function name, so the main screen is the entry point.
		return ACTION_NAME_MAIN;
	}

	/* (non-Javadoc)
	 * @see jp.co.fenritia.hibiki.smartdb.sanction.common.SanctionAction
	 * #beforeDispatch(
	 *     org.apache.struts.action.ActionMapping, 
	 *     org.apache.struts.action.ActionForm, 
	 *     javax.servlet.http.HttpServletRequest, 
	 *     javax.servlet.http.HttpServletResponse,  
	 *     java.lang.String
	 * )
	 */
	@Override
	protected void beforeDispatch(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request, HttpServletResponse response, String methodName) {
		
		Account requestAccount = SessionValidator.getRequestAccount();
		boolean isAdministrator = false;
		
		try {
				// A RoleException from the role lookup becomes the same access error as a plain
				// refusal, so the caller cannot tell a lookup failure from a denial.
				isAdministrator = SanctionAuthorityManager.isSanctionAdministrator(requestAccount);				
		} catch (RoleException e) {
			
			throw new ActionErrorException("error.message.noPermissionToAccess", "HBK");
		}
		// The principal check runs only for non-administrators, because administrators return
		// here.
		if (isAdministrator) {
			return;
		}
		//このアカウントに紐付けされた代表者権限情報がある場合、正常処理へ
		boolean isPrincipal = SanctionAuthorityManager.isPrincipal(requestAccount);
		if (isPrincipal){
			return;
		}

		// Reached only when the account is neither a sanction administrator nor a principal.
		throw new ActionErrorException("error.message.noPermissionToAccess", "HBK");
	}

	/**
	 * connect 承認経路設定メイン画面表示
	 * @param mapping ActionMapping
	 * @param actionForm ActionForm
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @return ActionForward
	 * @throws Exception 例外
	 */	
	public ActionForward main(
			ActionMapping mapping, 
			ActionForm actionForm, 
			HttpServletRequest request, 
			HttpServletResponse response) throws Exception {

		// The operation is recorded before any lookup, so an exception audited later belongs to
		// this operation.
		AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "sanDelegInit", "SAN");
		
		AccountGenerationManager manager = 
			Sanction.getInstance().getAccountGenerationManager();
		
		Account requestAccount = SessionValidator.getRequestAccount();
		// The active generation id is used both for the selectedGeneration attribute and for the
		// principal group lookup below.
		int generationId = manager.getActiveAccountGenerationId();
		boolean isSanctionAdmin = false;
		
		try {
				isSanctionAdmin = 
					SanctionAuthorityManager.isSanctionAdministrator(requestAccount);				
		} catch (RoleException e) {
			// The RoleException is audited and then rethrown as is, unlike beforeDispatch, which
			// turns it into an access error.
			AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.exception, e, "SAN");
			throw e;
		}
		
		request.setAttribute("htmlAnchor", new HtmlAnchorElement());
		request.setAttribute("selectedGeneration", manager.getAccountGeneration(generationId));
		request.setAttribute("requestAccount", requestAccount);
		request.setAttribute("isSanctionAdmin", isSanctionAdmin);
		request.setAttribute("isGenerationVisible", false);
		// This default can be overridden twice, in order: by the first active principal group for
		// non-administrators, then by a valid defaultGroupId parameter, so the parameter wins.
		request.setAttribute("defaultGroutId", requestAccount.getPrimaryAssignedAccount());
		
		if (!isSanctionAdmin) {
			List<Account> principaGroupList = getPrincipaGroup(generationId, requestAccount);
			request.setAttribute("principaGroupList", principaGroupList);
			// With no active principal groups, the primary assigned account stays the default.
			if (principaGroupList.size()>0){
				request.setAttribute("defaultGroutId", principaGroupList.get(0).getId());		
			}
		}
		
		String paramDefaultGroupId = request.getParameter("defaultGroupId");
		
		// The parameter is used only if it is non-empty, made only of digits and not "0". For
		// example, "12" gives 12, while "", "0" and "-3" keep the earlier default, because
		// isNumeric rejects the minus sign.
		if (StringUtils.isNotEmpty(paramDefaultGroupId) && StringUtils.isNumeric(paramDefaultGroupId) && !"0".equals(paramDefaultGroupId)){
			request.setAttribute("defaultGroutId", Integer.parseInt(paramDefaultGroupId));
		}
		
		AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "SAN");
		return mapping.findForward(ACTION_NAME_MAIN);	
	}
	
	/**
	 * connect 承認経路設定パターン一覧表示
	 * @param mapping ActionMapping
	 * @param actionForm ActionForm
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @return ActionForward
	 * @throws Exception 例外
	 */	
	public ActionForward patterns(
		ActionMapping mapping, 
		ActionForm actionForm, 
		HttpServletRequest request, 
		HttpServletResponse response) throws Exception {
		
		//アクションフォーム
		SanctionDelegationForm form = (SanctionDelegationForm)actionForm;
		
		//ヘルパークラス
		SanctionDelegationHelper helper = new SanctionDelegationHelper.SanctionDelegationHelperImpl();
		
		// A SanctionException thrown here is tagged, audited and swallowed, so the patterns view
		// is still shown, just without levelList and patternList.
		try {
				AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "sanDelegRouteHieList", "SAN");
			
				//パターン情報
				List<SanctionDelegationHelper.Pattern> patternInfo = 
					helper.getRouteHierarchy(
							form.getSelectedCategoryIds(),
							form.getGenerationId(),
							form.getSanctionLevelId(),
							form.getCurrentPage());
				
				// The flag is set to true on the first pattern with principal approval. With no
				// such pattern it is left unset rather than set to false.
				for (SanctionDelegationHelper.Pattern p : patternInfo){
					if (p.isPrincipalApproval()){
						//代表者決裁有りパターンがある場合
						request.setAttribute("isHavePrincipalApproval", true);
						break;
					}
				}
				
				//承認経路レベル情報
				List<SanctionLevel> levelInfo = helper.getSanctionLevel(
						form.getGenerationId());
				
				//全ページ数を設定
				form.setTotalPage(helper.getTotalPage());
				
				//属性に登録
				request.setAttribute("levelList", levelInfo);
				
				// The total page count is taken from the helper after getRouteHierarchy has run,
				// so it matches the page just loaded.
				request.setAttribute("patternList", patternInfo);
				
				AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "SAN");
				
		} catch (SanctionException e){
			//経路の遡り関連でエラーの場合
			e.setObjectType("route");
			e.setOperationType(3);
			AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.exception, e, "SAN");
		}
		
		// Forwards to the patterns view whether or not loading succeeded.
		return mapping.findForward(ACTION_NAME_PATTERNS);
	}
	
	/**
	 * connect 承認経路設定パターン-frame.htmlファイル 表示
	 * @param mapping ActionMapping
	 * @param actionForm ActionForm
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @return ActionForward
	 * @throws Exception 例外
	 */
	public ActionForward patternframe(
		ActionMapping mapping, 
		ActionForm actionForm, 
		HttpServletRequest request, 
		HttpServletResponse response) throws Exception {
		// Pure forward with no data. The title and left views behave the same way.
		return mapping.findForward(ACTION_NAME_PATTERNFRAME);
	}	
	
	/**
	 * connect 承認経路設定パターン-title.htmlファイル 表示
	 * @param mapping ActionMapping
	 * @param actionForm ActionForm
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @return ActionForward
	 * @throws Exception 例外
	 */
	public ActionForward patterntitle(
		ActionMapping mapping, 
		ActionForm actionForm, 
		HttpServletRequest request, 
		HttpServletResponse response) throws Exception {
		return mapping.findForward(ACTION_NAME_PATTERNTITLE);
	}
	
	/**
	 * connect 承認経路設定パターン-left.htmlファイル 表示
	 * @param mapping ActionMapping
	 * @param actionForm ActionForm
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @return ActionForward
	 * @throws Exception 例外
	 */
	public ActionForward patternleft(
		ActionMapping mapping, 
		ActionForm actionForm, 
		HttpServletRequest request, 
		HttpServletResponse response) throws Exception {
		return mapping.findForward(ACTION_NAME_PATTERNLEFT);
	}
	
	/**
	 * connect 承認経路設定パターン-right.htmlファイル 表示
	 * @param mapping ActionMapping
	 * @param actionForm ActionForm
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @return ActionForward
	 * @throws Exception 例外
	 */
	public ActionForward patternright(
		ActionMapping mapping, 
		ActionForm actionForm, 
		HttpServletRequest request, 
		HttpServletResponse response) throws Exception {
		
		//アクションフォーム
		SanctionDelegationForm form = (SanctionDelegationForm)actionForm;
		
		// Only a null category string counts as no selection. An empty string still goes to the
		// right view.
		if(form.getSelectedCategoryIds() == null) {
			
			//分類未選択
			return mapping.findForward(ACTION_NAME_PATTERNEMPTY);
		} else {
			
			return mapping.findForward(ACTION_NAME_PATTERNRIGHT);
		}
	}
	
	/**
	 * アカウントに紐付けされた代表者権限情報のグループを取得する
	 * 
	 * @param generationId　世代ID
	 * @param requestAccount ログインアカウント
	 * @return 有効なグループの一覧
	 */
	private List<Account> getPrincipaGroup (int generationId, Account requestAccount) {
		
		AccountGenerationManager manager = Sanction.getInstance()
				.getAccountGenerationManager();
		
		// Looks up the groups in the active account manager whose PRINCIPAL superior is the
		// request account.
		AccountList ownerGroups = manager.getActiveAccountManager().getOwnerGroupsBySuperior(Account.SuperiorType.PRINCIPAL, requestAccount.getId());

		List<Account> result = new ArrayList<Account>();	
		// Keeps only groups whose status is STATUS_ACTIVE and preserves list order, so main's
		// default group is the first active one returned.
		for (Account account : ownerGroups.getObjectList()) {
			if (account.getStatus() != Acct.STATUS_ACTIVE) {
				continue;
			}
			result.add(account);
		}
		
		return result;
	}
}
