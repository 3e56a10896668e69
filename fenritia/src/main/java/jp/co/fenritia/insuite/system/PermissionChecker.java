package jp.co.fenritia.insuite.system;

import java.util.HashMap;
import java.util.Map;

import jp.co.fenritia.insuite.common.account.Account;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Decides whether an account may use something (a menu item, a setting panel, an action).
 */
public interface PermissionChecker {

	boolean check(PermissionContext context);

	/**
	 * @return whether a result may be kept for the same account
	 */
	boolean isCacheable();

	/**
	 * The account to check, with named parameters that the checker may read or keep for the next
	 * check.
	 */
	public static class PermissionContext {

		private final Account userAccount;

		private final Map<String, Object> parameters = new HashMap<String, Object>();

		public PermissionContext(Account userAccount) {
			this.userAccount = userAccount;
		}

		public Account getUserAccount() {
			return userAccount;
		}

		public Object getParameter(String name) {
			return parameters.get(name);
		}

		public void setParameter(String name, Object value) {
			parameters.put(name, value);
		}
	}

	/**
	 * Base of checkers whose result only depends on the account, hence cacheable.
	 */
	public abstract static class AbstractPermissionChecker implements PermissionChecker {

		protected static final Log log = LogFactory.getLog(PermissionChecker.class);

		@Override
		public boolean isCacheable() {
			return true;
		}
	}
}
