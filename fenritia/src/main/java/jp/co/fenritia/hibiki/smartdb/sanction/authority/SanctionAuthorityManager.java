/*
 * Holds the sanction administrator authority and role and answers queries about them. init loads
 * authority 401 and role 401 and installs either one that is missing; a new role is granted that
 * authority. It then wraps both in a SystemAdministratorsImpl kept in a static field. The
 * administrator list, the membership test and the save all go through that object, so init must
 * run before any of them. isPrincipal separately asks the account generation manager's active
 * account manager whether the account is the principal superior of any group.
 */
package jp.co.fenritia.hibiki.smartdb.sanction.authority;

import jp.co.fenritia.hibiki.smartdb.sanction.Sanction;
import jp.co.fenritia.hibiki.smartdb.sanction.accountgeneration.AccountGenerationManager;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.role.Authority;
import jp.co.fenritia.insuite.common.role.AuthorityList;
import jp.co.fenritia.insuite.common.role.AuthorityManager;
import jp.co.fenritia.insuite.common.role.Role;
import jp.co.fenritia.insuite.common.role.RoleException;
import jp.co.fenritia.insuite.common.role.RoleManager;
import jp.co.fenritia.insuite.common.role.SystemAdministrators;
import jp.co.fenritia.insuite.common.role.impl.SystemAdministratorsImpl;
import jp.co.fenritia.insuite.system.Application;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 稟議承認権限の実装クラスです。
 */
public class SanctionAuthorityManager {

    /** ログ */
    static private Log log = LogFactory.getLog(SanctionAuthorityManager.class);

    /** システム管理者 */
    private static SystemAdministrators sanctionAdmin;
    
    private static final String DEFAULT_ISGENERATIONVISIBLE = "hibiki.sanction.delegation.isGenerationVisible";

    /**
     * 稟議管理者の権限とロールを読み込み、無ければインストールします。
     * 
     * @throws RoleException
     */
    public static void init() throws RoleException {

        AuthorityManager authManager = Application.getHibikiApplication().getAuthorityManager();            
        RoleManager roleManager = Application.getHibikiApplication().getRoleManager();

        Authority adminAuthority = null;
        Role adminRole = null;

        // The authority and the role share id 401, and installation below reuses that id, so a
        // later init finds what an earlier one created.
        adminAuthority = authManager.loadAuthority(401);
        adminRole = roleManager.loadRole(401, null);

        if (adminAuthority == null) {
            adminAuthority = installAuthority(401, "SANCTION ADMINISTRATOR");
        }

        // The role is installed with whichever authority was found or just installed, so on a
        // first start both are created and the role carries the new authority.
        if (adminRole == null) {
            adminRole = installRole(401,"SANCTION ADMINISTRATOR",adminAuthority);
        }

        // This field is set only here, and getSanctionAdministrators, isSanctionAdministrator and
        // saveSanctionAdministrators all call through it.
        sanctionAdmin = new SystemAdministratorsImpl();
        sanctionAdmin.setAuthority(adminAuthority);
        sanctionAdmin.setRole(adminRole);
    }

    /**
     * 権限をインストールします。
     * 
     * @param authorityId
     * @param name
     * @throws RoleException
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
            // The failure is logged with the name and rethrown, so init passes the RoleException
            // to its caller.
            log.error("Failed on install authority " + name, e);
            throw e;
        }
    }

    /**
     * ロールをインストールします。
     * 
     * @param roleId
     * @param name
     * @throws RoleException
     */
    private static Role installRole(int roleId, String name, Authority authority) throws RoleException {

        try {
            RoleManager roleManager = Application.getHibikiApplication().getRoleManager();
            
            Role role = roleManager.createNewRole();
            role.setRoleId(roleId);
            role.setRoleName(name);
            
            AuthorityList authorityList = new AuthorityList();
            authorityList.add(authority);
            // The new role is granted exactly one authority, the one passed in.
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

    /**
     * 稟議管理者をAccountlistにて取得する。
     * 
     * @return
     * @throws RoleException
     */
    public static AccountList getSanctionAdministrators() throws RoleException {
        return sanctionAdmin.getAdministrators();
    }

    
    /**
     * 指定のアカウントが稟議管理者かチェックする。
     * 
     * @param account
     * @return
     */
    public static boolean isSanctionAdministrator(Account account) throws RoleException {
        return sanctionAdmin.isAdministrator(account);
    }


    /**
     * 稟議管理者を登録します。
     * 
     * @param administrators
     */
    public static void saveSanctionAdministrators(AccountList administrators, Account updAccount) throws RoleException {

        // updAccount is passed through as the account recorded for the change.
        sanctionAdmin.saveAdministrators(administrators, updAccount);
    }

    /**
     * 指定のアカウントが組織主管なのかチェックする。
     * 
     * @param account
     * @return
     */
    @SuppressWarnings("unused")
    public static boolean isPrincipal(Account account){

        AccountGenerationManager manager = Sanction.getInstance().getAccountGenerationManager();
        
        try{
            // Returns true when at least one group lists the account as its PRINCIPAL superior; a
            // null or empty result means false.
            AccountList groups = manager.getActiveAccountManager().getOwnerGroupsBySuperior(Account.SuperiorType.PRINCIPAL, account.getId());
            if(groups != null && groups.size() > 0){
                return true;
            }
            else{
                return false;
            }
            
        } 
        catch (Exception e){
            // Any failure, checked or not, is rethrown as a RuntimeException. The permission
            // checkers in this package call this method outside their try blocks, so it passes
            // straight out of their check methods.
            throw new RuntimeException(e);
        }        
    }
}
