package jp.co.fenritia.hibiki.smartdb.scheduledjob.admin;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.fenritia.hibiki.smartdb.scheduledjob.JobSchedule;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.JobUtil;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.role.Authority;
import jp.co.fenritia.insuite.common.role.AuthorityList;
import jp.co.fenritia.insuite.common.role.AuthorityManager;
import jp.co.fenritia.insuite.common.role.Role;
import jp.co.fenritia.insuite.common.role.RoleException;
import jp.co.fenritia.insuite.common.role.RoleList;
import jp.co.fenritia.insuite.common.role.RoleManager;
import jp.co.fenritia.insuite.common.role.SystemAdministrators;
import jp.co.fenritia.insuite.common.role.impl.SystemAdministratorsImpl;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.PermissionChecker;

public class JobSchedulePermission extends PermissionChecker.AbstractPermissionChecker {

  /** Job schedule admin authority. */
  private static Authority jobScheduleAdminAuthority;

  /** Role of the Job Scheduling Management System. */
  private static Role jobScheduleAdminRole = null;

  /** Role of the Any-Binder Admin. */
  private static Role anyBrdAdminRole = null;

  /** Administrators of the job schedule admin role and authority. */
  private static SystemAdministrators jobScheduleProxy = null;

  /**
   * Determines whether the user of the context can view the job schedule management.
   * 
   * @param context
   *          the context
   * @return {@code true} if the schedules can be viewed, {@code false} otherwise or on error
   */
  @Override
  public boolean check(PermissionChecker.PermissionContext context) {
    // Any failure while checking, including a missing user account, denies access instead of
    // propagating.
    try {
      return canViewSchedules(context.getUserAccount());
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Determines whether the account can view the job schedule management. Job schedule administrators can view all schedules. A binder
   * administrator can view the schedules if binder administrators are allowed to create schedules.
   * 
   * @param account
   *          the account
   * @return {@code true} if the schedules can be viewed
   */
  public static boolean canViewSchedules(Account account) {
    // A binder administrator of any binder may view the list; editing is then limited to that
    // account's own binders by canEditSchedule.
    return hasAdminRole(account) || (isAllowBinderAdminsToCreateSchedule() && JobUtil.isBinderAdmin(account));
  }

  /**
   * A schedule can be edited by a job schedule administrator, or, when binder administrators are allowed to create schedules, by an
   * administrator of the binder tied to the schedule.
   * 
   * @param schedule
   *          the schedule
   * @param account
   *          the account of editor
   * @return {@code true} if the schedule can be edited
   */
  public static boolean canEditSchedule(JobSchedule schedule, Account account) {
    if (hasAdminRole(account)) {
      return true;
    } else if (isAllowBinderAdminsToCreateSchedule()) {
      // A binder ID of zero or less means the schedule is tied to no binder, so only job schedule
      // administrators can edit it.
      long binderId = schedule.getJobBinderId();
      if (binderId > 0) {
        Binder binder = BRD.getBinderDAO().findById(binderId);
        // A binder that no longer exists grants no one edit rights through its admin list.
        if (binder != null) {
          return binder.getAdminList().indirectlyContainsAccount(account);
        }
      }
    }
    return false;
  }

  /**
   * Collects the schedules the account can edit.
   * 
   * @param schedules
   *          schedules
   * @param account
   *          account
   * @return the editable schedules
   */
  public static Set<JobSchedule> getEditableSchedules(List<JobSchedule> schedules, Account account) {
    Set<JobSchedule> result = Sets.newHashSet();
    if (hasAdminRole(account)) {
      result.addAll(schedules);
    } else if (isAllowBinderAdminsToCreateSchedule()) {
      // Schedules are grouped by binder so that binder admins are fetched in one batch call rather
      // than once per schedule.
      Multimap<Long, JobSchedule> binderScheduleMap = ArrayListMultimap.create();
      for (JobSchedule sch : schedules) {
        binderScheduleMap.put(sch.getJobBinderId(), sch);
      }
      Map<Long, AccountList> bindersAdmins = JobUtil.getBindersAdmins(binderScheduleMap.keySet());
      for (Long binderId : bindersAdmins.keySet()) {
        AccountList admins = bindersAdmins.get(binderId);
        // Binders absent from the returned map or with a null admin list add nothing, so their
        // schedules stay non-editable.
        if (admins != null && admins.indirectlyContainsAccount(account)) {
          result.addAll(binderScheduleMap.get(binderId));
        }
      }
    }
    return result;
  }

  /**
   * Checks whether the any-binder-admin role holds the job schedule admin authority.
   * 
   * @return {@code true} if binder administrators are allowed to create schedules, {@code false} otherwise or on error
   */
  public static boolean isAllowBinderAdminsToCreateSchedule() {
    try {
      RoleManager roleManager = Application.getHibikiApplication().getRoleManager();
      RoleList roleList = roleManager.getAuthorityRoleList(jobScheduleAdminAuthority);
      // Binder admins count as allowed exactly when the any-binder-admin role appears among the
      // roles holding this authority, which is the state written by
      // saveAllowBinderAdminsToCreateSchedule.
      return roleList.contains(anyBrdAdminRole);
    } catch (Exception e) {
      log.error("Failed to check isAllowBinderAdminsToCreateSchedule.", e);
      return false;
    }
  }

  /**
   * Grants or revokes the job schedule admin authority on the any-binder-admin role. Errors are logged.
   * 
   * @param allowCreateSchedule
   *          allow create schedule
   * @param account
   *          account
   * @throws Exception
   *           exception
   */
  public static void saveAllowBinderAdminsToCreateSchedule(boolean allowCreateSchedule, Account account) throws Exception {
    try {
      // Retrieving roles from the database
      RoleManager roleManager = Application.getHibikiApplication().getRoleManager();
      // This local role shadows the static field, so the cached role from initAuthorityAndRole is
      // not updated here.
      Role anyBrdAdminRole = roleManager.loadRole(801, null);
      // Manipulating authorization list
      AuthorityList authorityList = new AuthorityList();
      if (allowCreateSchedule) {
        authorityList.add(jobScheduleAdminAuthority);
      }
      // The role's whole authority list is replaced: allowing leaves only the job schedule admin
      // authority on it, and disallowing leaves it empty, dropping any other authorities the role
      // held.
      anyBrdAdminRole.setAuthorityList(authorityList);
      // Saving roles
      roleManager.saveRole(anyBrdAdminRole, account);
    } catch (Exception e) {
      // The error is logged and rethrown, so callers can tell a failed save from a successful one.
      log.error("Failed to saveAllowBinderAdminsToCreateSchedule.", e);
      throw e;
    }
  }

  /**
   * Determines whether the account is a job schedule administrator.
   * 
   * @param account
   *          the user's account information
   * @return {@code true} if the account is an administrator, {@code false} otherwise or on error
   */
  public static boolean hasAdminRole(Account account) {
    try {
      // Before initAuthorityAndRole has run, the proxy is null; the resulting exception is caught
      // and the account is treated as a non-administrator.
      return jobScheduleProxy.isAdministrator(account);
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Returns the accounts of the job schedule administrators.
   * 
   * @return the administrator accounts
   * @throws Exception
   *           the exception
   */
  public static AccountList getAdminRoleAccounts() throws Exception {
    // Unlike hasAdminRole, this throws if initAuthorityAndRole has not yet set up the proxy.
    return jobScheduleProxy.getAdministrators();
  }

  /**
   * Saves the job schedule administrators.
   * 
   * @param admins
   *          the administrator accounts
   * @param account
   *          the account of updater
   * @throws Exception
   *           the exception
   */
  public static void saveAdminRoleAccounts(AccountList admins, Account account) throws Exception {
    jobScheduleProxy.saveAdministrators(admins, account);
  }

  /**
   * Initializes the authority and roles.
   * 
   * @throws Exception
   *           the exception
   */
  public static void initAuthorityAndRole() throws Exception {

    AuthorityManager authManager = Application.getHibikiApplication().getAuthorityManager();
    RoleManager roleManager = Application.getHibikiApplication().getRoleManager();
    // Initialize the required variables
    if (anyBrdAdminRole == null) {
      anyBrdAdminRole = roleManager.loadRole(801, null);
    }

    // Each field is only filled while null, so repeated calls reuse what is already loaded and
    // never reinstall.
    if (jobScheduleAdminAuthority == null) {
      // Load the job schedule admin authority, installing it if it doesn't exist.
      jobScheduleAdminAuthority = authManager.loadAuthority(701);
      if (jobScheduleAdminAuthority == null) {
        // Binder administrators are allowed to create schedules by default, but only at the time
        // the authority is first installed; an existing authority leaves the role untouched.
        jobScheduleAdminAuthority = installAuthority(701, "JOB SCHEDULE ADMIN");
        // Assign the new authority to the any-binder-admin role.
        AuthorityList authorityList = new AuthorityList();
        authorityList.add(jobScheduleAdminAuthority);
        anyBrdAdminRole.setAuthorityList(authorityList);
        roleManager.saveRole(anyBrdAdminRole, null);

      }
    }

    // This must run after the authority step, since a newly installed role is granted that
    // authority.
    if (jobScheduleAdminRole == null) {
      // Load the job schedule admin role, installing it if it doesn't exist.
      jobScheduleAdminRole = roleManager.loadRole(701, null);
      if (jobScheduleAdminRole == null) {
        jobScheduleAdminRole = installRole(701, "JOB SCHEDULE ADMINISTRATOR", jobScheduleAdminAuthority);
      }
    }

    // The proxy needs both the authority and the role, so it is built last.
    if (jobScheduleProxy == null) {
      jobScheduleProxy = new SystemAdministratorsImpl();
      jobScheduleProxy.setAuthority(jobScheduleAdminAuthority);
      jobScheduleProxy.setRole(jobScheduleAdminRole);
    }
  }

  /**
   * Installs the authority.
   * 
   * @param authorityId
   *          the ID of authorization
   * @param name
   *          the name of authorization
   * @return the authorization
   * @throws RoleException
   *           if saving the authority fails
   */
  private static Authority installAuthority(int authorityId, String name) throws RoleException {
    try {
      AuthorityManager authManager = Application.getHibikiApplication().getAuthorityManager();
      // Create a new authority.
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
      // Rethrown after logging so that initAuthorityAndRole fails instead of continuing with a
      // null authority.
      throw e;
    }
  }

  /**
   * Installs the role.
   * 
   * @param roleId
   *          the ID of role
   * @param name
   *          the name of role
   * @param authority
   *          the authority granted to the role
   * @return the role
   * @throws RoleException
   *           if saving the role fails
   */
  private static Role installRole(int roleId, String name, Authority authority) throws RoleException {
    try {
      RoleManager roleManager = Application.getHibikiApplication().getRoleManager();
      // Install the role
      Role role = roleManager.createNewRole();
      role.setRoleId(roleId);
      role.setRoleName(name);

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
