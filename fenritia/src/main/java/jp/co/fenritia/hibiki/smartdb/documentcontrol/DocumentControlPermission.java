/*
 * Decides who may view and edit a binder's hook settings, and reads or saves the list of hook
 * administrators. Viewing needs two system defaults and a binder checker that allows setting-form
 * edits. Editing adds membership in a dedicated role. That role, its authority and a
 * SystemAdministratorsImpl wrapping both are held in static fields and created lazily by
 * initAuthorityAndRole. The authority and role are installed in storage the first time they can't
 * be loaded.
 */
package jp.co.fenritia.hibiki.smartdb.documentcontrol;

import jp.co.fenritia.insuite.brd.binder.AbstractBinderPermission;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.role.Authority;
import jp.co.fenritia.insuite.common.role.AuthorityList;
import jp.co.fenritia.insuite.common.role.AuthorityManager;
import jp.co.fenritia.insuite.common.role.Role;
import jp.co.fenritia.insuite.common.role.RoleException;
import jp.co.fenritia.insuite.common.role.RoleManager;
import jp.co.fenritia.insuite.common.role.SystemAdministrators;
import jp.co.fenritia.insuite.common.role.impl.SystemAdministratorsImpl;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.PermissionChecker;

/**
 * ドキュメントコントロールの管理権限チェック
 */
public class DocumentControlPermission extends AbstractBinderPermission {

	/**
	 * Shared by all callers, set by initAuthorityAndRole and never reset in this class.
	 */
	private static Authority hookpointsAdminAuthority;
	private static Role hookpointsAdminRole = null;
	private static SystemAdministrators hookpointsProxy = null;

	@Override
	public boolean check(PermissionChecker.PermissionContext context) {
		// Framework entry point applying the same rule as the static isViewable.
		return isViewable(getAuthorityChecker(context), context.getUserAccount());
	}

	/** 表示可否 */
	public static boolean isViewable(BinderAuthorityChecker binderAuthorityChecker, Account loginAccount) {
        Configuration defaults = Application.getHibikiApplication().getSystemDefault();
        // Both switches must be on: enable defaults to false and show defaults to true, so leaving
        // show unset still allows viewing.
        if (!defaults.defaultBoolean("hibiki.brd.documentControl.enable", false)) {
            // 利用可能でない(default false)
            return false;
        }
        if (!defaults.defaultBoolean("hibiki.brd.documentControl.show", true)) {
            // 表示をしない(default true)
            return false;
        }
        // A null checker denies viewing.
        if (binderAuthorityChecker != null && binderAuthorityChecker.isSettingFormEditable()) {
            return true;
        }
        return false;
    }

    /** 編集可否(表示可能かつドキュメントコントロール管理者である場合、編集可能) */
	public static boolean isEditable(BinderAuthorityChecker binderAuthorityChecker, Account loginAccount) {
        if (!isViewable(binderAuthorityChecker, loginAccount)) {
            return false;
        }
        // Any failure while setting up the role or checking membership counts as not editable
        // rather than being raised.
        try {
			initAuthorityAndRole();
			return hookpointsProxy.isAdministrator(loginAccount);
		} catch (Exception e) {
			return false;
		}
    }

	/**
	 * ドキュメントコントロール管理者を取得します。
	 */
	public static AccountList getAdministrators() throws Exception {
        initAuthorityAndRole();
        return hookpointsProxy.getAdministrators();
    }

	/**
	 * ドキュメントコントロール管理者を設定します。
	 */
	public static void saveAdministrators(AccountList admins, Account account) throws Exception {
        initAuthorityAndRole();
        hookpointsProxy.saveAdministrators(admins, account);
    }

    /**
     * Synchronized so that concurrent first calls install the authority and role only once. Each
     * field is filled only while null, so if a step throws, the fields already set stay cached and
     * the next call resumes at the first missing one.
     */
    private static synchronized void initAuthorityAndRole() throws Exception {

        AuthorityManager authManager = Application.getHibikiApplication().getAuthorityManager();
        RoleManager roleManager = Application.getHibikiApplication().getRoleManager();

        //identify authority
        if (hookpointsAdminAuthority == null) {
            // Authority id 501 is loaded first and created under that id only when absent; the
            // role comes after it because the role is bound to this authority.
            hookpointsAdminAuthority = authManager.loadAuthority(501);
            if (hookpointsAdminAuthority == null) {
                hookpointsAdminAuthority = installAuthority(501, "HOOKPOINTS ADMINISTRATOR");
            }
        }

        //identify role
        if (hookpointsAdminRole == null) {
            hookpointsAdminRole  = roleManager.loadRole(501, null);
            // When the role must be installed it receives the authority found or created just
            // above.
            if (hookpointsAdminRole == null) {
                hookpointsAdminRole = installRole(501, "HOOKPOINTS ADMINISTRATOR", hookpointsAdminAuthority);
            }
        }

        //system-administrator proxy
        if (hookpointsProxy == null) {
            // Every membership query and save in this class goes through this proxy, set up with
            // the authority and role above.
            hookpointsProxy = new SystemAdministratorsImpl();
            hookpointsProxy.setAuthority(hookpointsAdminAuthority);
            hookpointsProxy.setRole(hookpointsAdminRole);
        }
    }

    /**
     * Creates, names and saves the authority under the given id; a RoleException is logged and
     * rethrown, so initAuthorityAndRole fails and the field stays null.
     */
    private static Authority installAuthority(int authorityId, String name) throws RoleException {
        try {
            AuthorityManager authManager = Application.getHibikiApplication().getAuthorityManager();
            Authority adminAuthority = authManager.createNewAuthority();
            adminAuthority.setId(authorityId);
            adminAuthority.setName(name);
            authManager.saveAuthority(adminAuthority, null);

            if (log.isInfoEnabled()) {
                log.info(name + " authority is successfully installed.");
            }
            return adminAuthority;

        } catch (RoleException e) {
            log.error("Failed on install authority " + name, e);
            throw e;
        }
    }

    private static Role installRole(int roleId, String name, Authority authority) throws RoleException {

        try {
            RoleManager roleManager = Application.getHibikiApplication().getRoleManager();
            Role role = roleManager.createNewRole();
            role.setRoleId(roleId);
            role.setRoleName(name);

            // The installed role carries exactly one authority, the one passed in.
            AuthorityList authorityList = new AuthorityList();
            authorityList.add(authority);
            role.setAuthorityList(authorityList);

            roleManager.saveRole(role, null);

            if (log.isInfoEnabled()) {
                log.info(name + " role is successfully installed.");
            }
            return role;

        } catch (RoleException e) {
            log.error("Failed on install role: " + name, e);
            throw e;
        }
    }

}
