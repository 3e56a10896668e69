/*
 * Lets a system administrator view and change the list of master administrators through a single
 * edit method. A GET loads the saved administrators. A POST works on the selection kept in the
 * session under masterAdmins and saves it only when the action parameter is commit. Either way the
 * list, after invalid accounts may be purged, is written back to both request and session, so the
 * next POST starts from what the page last showed.
 */
package jp.co.fenritia.hibiki.smartdb.master.struts;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.primitives.Ints;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.audit.AuditBean;
import jp.co.fenritia.hibiki.audit.AuditConfig;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.hibiki.smartdb.master.MasterAdministrators;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.action.HibikiDispatchAction;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.common.settings.SettingPanelsContainer;
import jp.co.fenritia.insuite.smartcab.CAB;
import jp.co.fenritia.insuite.system.velocity.HibikiActionMessage;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * システム設定 － マスター管理者 の設定に関するアクション
 */
public class MasterAdministratorsSettingAction extends HibikiDispatchAction {
	/**
	 * Shared key for the request attribute the view reads and the session attribute that later
	 * POSTs read back.
	 */
	private static final String MASTER_ADMIN_ACCOUNT_SELECTOR = "masterAdmins";

	public ActionForward edit(ActionMapping mapping, ActionForm actionForm,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		Account account = SessionValidator.getRequestAccount();
		Session session = SessionValidator.getRequestSession();
		AuditUtil.setAuditValueToRequest(
				request,
				AuditConfig.AuditField.operation,
				"MasterAdministratorsSetting",
				"BRD");
		// 権限確認
		if (!account.isSystemAdministrator()) {
			throw new ActionErrorException("Error.message.accessDenied", "BRD");
		}

		SettingPanelsContainer.setToRequest(request);

		AccountList admins = null;

		if ("GET".equalsIgnoreCase(request.getMethod())) {
			AuditUtil.setAuditValueToRequest(
					request,
					AuditConfig.AuditField.operation,
					"editMasterAdministrators",
					"BRD");
			// 編集画面呼び出し
			admins = MasterAdministrators.getInstance().getAdministrators();
			// Turns each account id into its string form for the audit targets. The reverse of the
			// string-to-int converter maps Integer to String, and the raw Function cast lets it
			// apply to the id list.
			List<String> ids = Lists.transform(admins.getIdList(), (Function) Ints.stringConverter().reverse());
			AuditUtil.setAuditValueToRequest(
					request,
					AuditConfig.AuditField.targets,
					ids.toArray(new String[ids.size()]),
					"BRD");
			AuditUtil.setAuditValueToRequest(
					request,
					AuditConfig.AuditField.result,
					AuditBean.OperationResult.OK,
					"BRD");
		} else if ("POST".equalsIgnoreCase(request.getMethod())) {
			// 更新時
			String action = request.getParameter("action");

			// セッション上の選択中マスター管理者を取得
			admins = (AccountList) session.getAttribute(MASTER_ADMIN_ACCOUNT_SELECTOR);

			// The sorted flag is cleared before AccountList.sort so the session list is ordered
			// afresh on each POST.
			if (admins != null) {
				admins.setSorted(false);
				AccountList.sort(admins, true);
			}

			// Any other action value only re-sorts and redisplays the session selection, without
			// saving or recording a result.
			if ("commit".equalsIgnoreCase(action)) {
				AuditUtil.setAuditValueToRequest(
						request,
						AuditConfig.AuditField.operation,
						"saveMasterAdministrators",
						"BRD");
				MasterAdministrators.getInstance().saveAdministrators(admins, account);
				List<String> ids = Lists.transform(admins.getIdList(), (Function) Ints.stringConverter().reverse());
				AuditUtil.setAuditValueToRequest(
						request,
						AuditConfig.AuditField.targets,
						ids.toArray(new String[ids.size()]),
						"BRD");
				AuditUtil.setAuditValueToRequest(
						request,
						AuditConfig.AuditField.result,
						AuditBean.OperationResult.OK,
						"BRD");
				getActionMessages(request).add("receipt",
						new HibikiActionMessage("Master.AdministratorsSetting.receipt", "BRD_Master"));
			}
		}

		// Accounts are purged only when the cabinet setting is none. For a request that is neither
		// GET nor POST, admins stays null and nothing is purged.
		if (CAB.getInstance().getShowInvalidAccount().equals("none") &&
				admins != null) {
			admins.purgeInvalidAccountStrict();
		}

		request.setAttribute(MASTER_ADMIN_ACCOUNT_SELECTOR, admins);
		// Storing the list in the session is what lets the next POST read it back as the current
		// selection.
		session.setAttribute(MASTER_ADMIN_ACCOUNT_SELECTOR, admins);

		return mapping.findForward("edit");
	}

	public String defaultFunctionName() {
		return "edit";
	}
}
