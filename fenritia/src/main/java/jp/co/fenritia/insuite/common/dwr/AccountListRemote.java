package jp.co.fenritia.insuite.common.dwr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.account.AccountManager;
import jp.co.fenritia.insuite.common.account.utils.InvisibleAccountFilterUtil;
import jp.co.fenritia.insuite.common.action.InvisibleAccountFilter;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.Application;

import org.apache.commons.lang.StringUtils;

/**
 * Account lists for the scripts of the account pickers (DWR). Every account is given as a map of
 * "id", "name", "type" and "status", in the request user's language.
 */
public class AccountListRemote {

	public AccountListRemote() throws Exception {
	}

	protected AccountManager getAccountManager(int generationId) {
		return Application.getHibikiApplication().getAccountManager();
	}

	/**
	 * The sub-groups and members of a group (the top groups for 0) that the user may see.
	 */
	public List<Map<String, Object>> getSubordinateAccounts(int generationId, int groupId) throws Exception {
		AccountManager manager = getAccountManager(generationId);
		Account viewer = SessionValidator.getRequestAccount();
		AccountList accounts = manager.createAccountList();
		if (groupId <= 0) {
			for (int id : manager.getRootAccounts()) {
				accounts.add(id);
			}
		} else {
			Account group = manager.getAccountInstance(groupId);
			if (group != null && group.canSeeSubordinate(viewer)) {
				accounts = group.getSubordinateAccountList(1);
			}
		}
		return toBeans(accounts, InvisibleAccountFilter.AccountPane.ACCOUNT_SELECTOR_TREE);
	}

	/**
	 * The accounts below a group (anywhere for 0) whose names contain the keywords.
	 */
	public List<Map<String, Object>> findAccounts(int generationId, int parentId, String keyword) throws Exception {
		AccountList accounts = getAccountManager(generationId).find(parentId, StringUtils.split(keyword), 0, 2, null,
				null, 0, 0);
		return toBeans(accounts, InvisibleAccountFilter.AccountPane.ACCOUNT_SELECTOR_RESULT);
	}

	private List<Map<String, Object>> toBeans(AccountList accounts, InvisibleAccountFilter.AccountPane pane) {
		Account viewer = SessionValidator.getRequestAccount();
		InvisibleAccountFilterUtil.filterAccounts(accounts, pane, viewer);
		List<Map<String, Object>> beans = new ArrayList<Map<String, Object>>();
		for (Account a : accounts.getObjectList()) {
			Map<String, Object> bean = new HashMap<String, Object>();
			bean.put("id", a.getId());
			bean.put("name", a.getName(SessionValidator.getRequestLocale()));
			bean.put("type", a.getType());
			bean.put("status", a.getStatus());
			beans.add(bean);
		}
		return beans;
	}
}
