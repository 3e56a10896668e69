/*
 * Ensures that an authority and a role, both under the id 601 and the name "MASTER ADMINISTRATOR",
 * exist, and binds them to one shared instance. init first loads the authority and installs it if
 * the load returns null, then does the same for the role. The authority must be resolved first
 * because a newly installed role gets an authority list holding it. A RoleException from either
 * install is logged and then rethrown to init's caller. getInstance returns the same object before
 * and after init, but its authority and role are set only once init succeeds.
 */
package jp.co.fenritia.hibiki.smartdb.master;

import jp.co.fenritia.insuite.common.role.Authority;
import jp.co.fenritia.insuite.common.role.AuthorityList;
import jp.co.fenritia.insuite.common.role.AuthorityManager;
import jp.co.fenritia.insuite.common.role.Role;
import jp.co.fenritia.insuite.common.role.RoleException;
import jp.co.fenritia.insuite.common.role.RoleManager;
import jp.co.fenritia.insuite.common.role.impl.SystemAdministratorsImpl;
import jp.co.fenritia.insuite.system.Application;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MasterAdministrators extends SystemAdministratorsImpl {

    private static final Log log = LogFactory.getLog(MasterAdministrators.class);

    /**
     * Created eagerly when the class loads; init later fills in its authority and role, so callers
     * of getInstance always share this one object.
     */
    private static final MasterAdministrators instance = new MasterAdministrators();

    private MasterAdministrators() {
    }

    public static void init() throws RoleException {
        AuthorityManager authManager = Application.getHibikiApplication().getAuthorityManager();
        RoleManager roleManager = Application.getHibikiApplication().getRoleManager();
        // A null result means no authority with this id is stored yet, so one is created under the
        // same id.
        Authority adminAuthority = authManager.loadAuthority(601);
        if (adminAuthority == null) {
            adminAuthority = installAuthority(601, "MASTER ADMINISTRATOR");
        }
        // Looked up by the same id 601; a role created here gets the authority resolved just
        // above.
        Role adminRole = roleManager.loadRole(601, null);
        if (adminRole == null) {
            adminRole = installRole(601, "MASTER ADMINISTRATOR", adminAuthority);
        }

        // Assigned only after both lookups succeed, so a failed install leaves the instance's
        // previous authority and role in place.
        instance.setAuthority(adminAuthority);
        instance.setRole(adminRole);
    }

    /**
     * Creates an authority through the manager, gives it the caller's id and name, saves it, and
     * returns it; a RoleException is logged here and rethrown unchanged.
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

    /**
     * Follows the same steps as installAuthority, but for a role whose new AuthorityList holds
     * just the given authority.
     */
    private static Role installRole(int roleId, String name, Authority authority) throws RoleException {
        try {
            RoleManager roleManager = Application.getHibikiApplication().getRoleManager();
            Role role = roleManager.createNewRole();
            role.setRoleId(roleId);
            role.setRoleName(name);
            AuthorityList authorityList = new AuthorityList();
            authorityList.add(authority);
            role.setAuthorityList(authorityList);
            roleManager.saveRole(role,  null);
            if (log.isInfoEnabled()) {
                log.info(name + " role is successfully installed.");
            }
            return role;
        } catch (RoleException e) {
            log.error("Failed on install role: " + name, e);
            throw e;
        }
    }

    public static MasterAdministrators getInstance() {
        return instance;
    }
}
