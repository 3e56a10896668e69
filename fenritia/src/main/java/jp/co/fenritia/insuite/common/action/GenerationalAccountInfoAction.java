/*
 * Serves the user information screen for an account looked up within a chosen generation, with the
 * generation taken from the "generationId" request parameter. dispatch, which defaultFunctionName
 * names as the default, asks that generation's account manager for an info URL and redirects the
 * browser there. info instead loads the account itself and hides parent groups whose visibility
 * the viewer fails. It puts the visible groups and the child groups into request attributes and
 * forwards to "info". Both paths raise the notFound error when no account is found.
 */
package jp.co.fenritia.insuite.common.action;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.smartdb.sanction.Sanction;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.account.AccountManager;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.form.AccountInfoForm;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.utils.ResponseWrapper;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * ユーザ情報画面アクションクラス
 * 
 */
public class GenerationalAccountInfoAction extends AccountInfoAction {

	public String defaultFunctionName() {
		return "dispatch";
	}

	public ActionForward dispatch(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		AccountInfoForm actionForm = (AccountInfoForm) form;
		int accountId = actionForm.getAccountId();

		String location = null;
		if (accountId > 0) {
			// The parameter is parsed only when the account id is positive; a missing or
			// non-numeric value then throws NumberFormatException.
			int generationId = Integer.valueOf(request.getParameter("generationId"));
			location = Sanction.getAccountManager(generationId).getInfoUrl(accountId);
		}

		// location stays null both for a non-positive account id and when the manager returns no
		// URL, so both cases end in the notFound error.
		if (location != null) {
			ResponseWrapper.sendAbsoluteRedirect(response, location);
			// Returning null tells Struts the response is already handled by the redirect, so no
			// forward is looked up.
			return null;
		}

		throw new ActionErrorException("AccountInfo.message.notFound", "HBK");
	}

	public ActionForward info(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		// 操作ユーザのアカウントを取得
		Account viewer = SessionValidator.getRequestAccount();

		// 世代情報を取得して、世代アカウントマネージャを取得
		int generationId = Integer.valueOf(request.getParameter("generationId"));
		// Unlike dispatch, the generation is parsed before the account id is checked, so the
		// parameter must be present and numeric even when the id is 0.
		AccountManager accountManager = Sanction.getAccountManager(generationId);

		// フォームからユーザIDを取得する
		AccountInfoForm actionForm = (AccountInfoForm) form;
		int accountId = actionForm.getAccountId();

		// アカウントを取得する
		Account account = null;
		if (accountId > 0) {
			account = accountManager.getAccountInstance(accountId);
		}

		if (account == null) {
			// アカウントが見つからない場合
			throw new ActionErrorException("AccountInfo.message.notFound", "HBK");
		}

		// Formに代入
		actionForm.setAccount(account);

		AccountList supOneLevel = account.getSuperordinateAccountList(1);
		List<Account> assignedGroups = supOneLevel.getObjectList();
		// An account with no parent groups skips both the filter and the permission error, so it
		// is shown with an empty group list.
		if (supOneLevel.size() != 0) {
			// 上位アカウントの可視フラグがfalseのものを除外する
			for (Iterator<Account> sup = assignedGroups.iterator(); sup.hasNext(); ) {
				Account a = sup.next();
				if (!a.canSeeSubordinate(viewer)) {
					// Removing through the iterator keeps the loop valid while the list shrinks.
					sup.remove();
				}
			}
			// 参加グループすべてが非表示なら、権限無し。というエラーメッセージを表示する。
			// これにより、存在しないユーザを推測することができなくなる。
			if (assignedGroups.isEmpty()) {
				throw new ActionErrorException("error.message.noPermissionToAccess","HBK");
			}
			// Sorting relies on Account's natural ordering.
			Collections.sort(assignedGroups);
		}
		// リクエストにセット
		request.setAttribute("assignedGroups", assignedGroups);
		
		// 下位アカウントリスト
		if (account.canSeeSubordinate(viewer)) {
			AccountList subOneLevel = account.getSubordinateAccountList(1);
			List<Account> subGroups = subOneLevel.getObjectList();
			Collections.sort(subGroups);
			request.setAttribute("subGroups", subGroups);
		} else {
			// The view still gets a non-null list when the children are hidden.
			request.setAttribute("subGroups", Collections.emptyList());
		}

		// 表示名(フリガナ)を表示するかどうか
		request.setAttribute("displayPhoneticName", this.canDisplayPhoneticName());
		
		// "info"という名前のフォワードを取得
		return mapping.findForward("info");
	}
}
