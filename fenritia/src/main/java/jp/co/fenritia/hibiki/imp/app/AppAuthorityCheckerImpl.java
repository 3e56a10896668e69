/*
 * Answers app permissions from two sources: membership in the system administrators role and
 * membership in an app's admin or user list. Editing needs either source, and deleting follows
 * editing. Viewing also admits app users, while list viewing admits app users alone. Saving needs
 * creation rights for a null definition and edit rights otherwise. The no-argument methods apply
 * the definition and account given to the constructor.
 */
package jp.co.fenritia.hibiki.imp.app;

import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.role.RoleException;
import jp.co.fenritia.insuite.common.search.FullTextSearchExecutor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AppAuthorityCheckerImpl implements AppAuthorityChecker {

	private static final Log log = LogFactory.getLog(AppAuthorityCheckerImpl.class);

	private AppDefinition def;
	private final Account user;

	public AppAuthorityCheckerImpl(AppDefinition def, Account user) {
		this.def = def;
		this.user = user;
	}

	/**
	 * The definition stays null, so edit and view checks reduce to administrator status, list
	 * viewing is false, and isSavable becomes a creation check.
	 */
	public AppAuthorityCheckerImpl(Account user) {
		this.user = user;
	}

	public boolean isCreatable(Account user) {
		return isSmartDBAdministrator(user);
	}

	@Override
	public boolean isDeletable(AppDefinition def, Account user) {
		return isEditable(def, user);
	}

	@Override
	public boolean isEditable(AppDefinition def, Account user) {
		return isSmartDBAdministrator(user) || isAppManager(def, user);
	}

	@Override
	public boolean isViewable(AppDefinition def, Account user) {
		return isEditable(def, user) || isUser(def, user);
	}

	@Override
	public boolean isListViewable(AppDefinition def, Account user) {
		// An administrator or app manager who is not in the user list gets false here even though
		// isViewable returns true.
		return isUser(def, user);
	}

	public boolean isLuceneService() {
		return FullTextSearchExecutor.getInstance().isLuceneService();
	}

	public boolean isCreatable() {
		return isCreatable(user);
	}

	public boolean isDeletable() {
		return isEditable();
	}

	public boolean isEditable() {
		return isEditable(def, user);
	}

	public boolean isViewable() {
		return isViewable(def, user);
	}

	public boolean isListViewable() {
		return isListViewable(def, user);
	}

	public boolean isSavable() {
		return isSavable(def, user);
	}

	@Override
	public boolean isSavable(AppDefinition def, Account user) {
		return def == null ? isCreatable(user) : isEditable(def, user);
	}

	@Override
	public boolean isSmartDBAdministrator(Account user) {
		// A role lookup failure is logged and counts as not an administrator, so an error denies
		// rather than grants.
		try {
			return BRD.getSystemAdministrators().isAdministrator(user);
		} catch (RoleException e) {
			log.error("Error on get BRD system administrators", e);
			return false;
		}
	}

	private boolean isUser(AppDefinition def, Account user) {
		return def != null && def.getUserList().indirectlyContainsAccount(user);
	}

	private boolean isAppManager(AppDefinition def, Account user) {
		if (def != null) {
			try {
				return def.getAdminList().indirectlyContainsAccount(user);
			} catch (Exception e) {
				log.error("Error on load AppDefinition: " + def.getId(), e);
				return false;
			}
		} else {
			return false;
		}
	}

}
