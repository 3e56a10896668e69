/*
 * Grants access whenever the permission context carries a user account, and refuses a null context
 * or account.
 */
package jp.co.fenritia.hibiki;

import jp.co.fenritia.insuite.system.PermissionChecker;

/**
 * 認証しているユーザなら常にtrueをかえすアクセス権限チェッカー.
 */
public class AnyUser implements PermissionChecker {

	@Override
	public boolean check(final PermissionContext context) {
		if (context == null) {
			return false;
		}    	
		return (context.getUserAccount() != null);
	}

	public boolean isCacheable() {
		return false;
	}

}
