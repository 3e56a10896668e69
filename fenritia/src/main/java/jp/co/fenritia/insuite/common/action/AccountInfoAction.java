package jp.co.fenritia.insuite.common.action;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.form.AccountInfoForm;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.Application;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * The account information window: the account, the groups it belongs to that the viewer may see
 * ("assignedGroups") and, when the viewer may see them, its sub-groups and members ("subGroups").
 */
public class AccountInfoAction extends HibikiDispatchAction {

	/** Whether the phonetic name is shown (default yes). */
	public static final String CONF_DISPLAY_PHONETIC_NAME = "system.account.info.display-phonetic-name";

	@Override
	public String defaultFunctionName() {
		return "info";
	}

	protected boolean canDisplayPhoneticName() {
		return Application.getHibikiApplication().getSystemDefault().defaultBoolean(CONF_DISPLAY_PHONETIC_NAME, true);
	}

	public ActionForward info(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		Account viewer = SessionValidator.getRequestAccount();
		AccountInfoForm actionForm = (AccountInfoForm) form;
		Account account = actionForm.getAccountId() > 0
				? Application.getHibikiApplication().getAccountManager().getAccountInstance(actionForm.getAccountId())
				: null;
		if (account == null) {
			throw new ActionErrorException("AccountInfo.message.notFound", "HBK");
		}
		actionForm.setAccount(account);
		List<Account> assignedGroups = account.getSuperordinateAccountList(1).getObjectList();
		if (!assignedGroups.isEmpty()) {
			for (Iterator<Account> i = assignedGroups.iterator(); i.hasNext();) {
				if (!i.next().canSeeSubordinate(viewer)) {
					i.remove();
				}
			}
			// none of the groups visible: the account is treated as not to be seen
			if (assignedGroups.isEmpty()) {
				throw new ActionErrorException("error.message.noPermissionToAccess", "HBK");
			}
			Collections.sort(assignedGroups);
		}
		request.setAttribute("assignedGroups", assignedGroups);
		List<Account> subGroups = Collections.emptyList();
		if (account.canSeeSubordinate(viewer)) {
			subGroups = account.getSubordinateAccountList(1).getObjectList();
			Collections.sort(subGroups);
		}
		request.setAttribute("subGroups", subGroups);
		request.setAttribute("displayPhoneticName", canDisplayPhoneticName());
		return mapping.findForward("info");
	}
}
