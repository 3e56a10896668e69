/*
 * Decides what an account may do with workflow definitions and running workflow instances. Three
 * system-wide groups (administrator, definer, proxy) are built once by init and kept in static
 * fields. The static fields are null until init has run, so any check that reaches them earlier
 * fails with a NullPointerException. Per-definition rights come from the account lists of a
 * WfProcessDefinitionFacade for a ProcessDefinitionRole, and per-instance rights come from the
 * instance's starter, its definition and its operation history. Most checks are ordered chains
 * that stop at the first grant.
 */
package jp.co.fenritia.hibiki.workflow.authority;

import java.util.List;

import jp.co.fenritia.hibiki.workflow.Workflow;
import jp.co.fenritia.hibiki.workflow.instance.PrincipalAndProxy;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedActivity;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcess;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcessManager;
import jp.co.fenritia.hibiki.workflow.process.ProcessDefinitionRole;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionFacade;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionManager;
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
import org.hibernate.Session;

/**
 * All members are static, so the three groups below are shared by every caller in the application.
 */
public class ProcessAuthorityManager {
    /**
     * The log category is taken from the Workflow class, so install messages appear under that
     * logger rather than under this class.
     */
    private static Log log = LogFactory.getLog(Workflow.class);
    
    /**
     * Workflow administrator group; set by init and read by isProcessAdministrator, which many of
     * the checks below call first.
     */
    private static SystemAdministrators workflowAdmin;
    /**
     * Workflow definer group; set by init and used by canDefineProcess and canReuseDefinition.
     */
    private static SystemAdministrators workflowDefiner;
    /**
     * Workflow proxy group; set by init and used only by the proxy list, save and check methods
     * and by canChangePrincipal.
     */
    private static SystemAdministrators workflowProxy;

    /**
     * For each of the ids 301, 302 and 303 it loads the authority and the role of that id,
     * installs any that are missing, and wraps the pair in a new SystemAdministratorsImpl. Calling
     * it again rebuilds all three groups from whatever is stored by then. A RoleException from a
     * load or an install ends the call, and any group not yet built keeps its previous value.
     */
    public static void init() throws RoleException {
        AuthorityManager authManager = Application.getHibikiApplication().getAuthorityManager();
        RoleManager roleManager = Application.getHibikiApplication().getRoleManager();
        Authority adminAuthority = null;
        Authority definerAuthority = null;
        Authority proxyAuthority = null;
        Role adminRole = null;
        Role definerRole = null;
        Role proxyRole = null;

        // All six loads run before any install. Each id is used for both the authority and the
        // role, and roles are loaded with a null second argument.
        adminAuthority = authManager.loadAuthority(301);
        adminRole = roleManager.loadRole(301, null);
        definerAuthority = authManager.loadAuthority(302);
        definerRole = roleManager.loadRole(302, null);
        proxyAuthority = authManager.loadAuthority(303);
        proxyRole = roleManager.loadRole(303, null);

        // The authority is resolved before the role because installRole needs it. If the authority
        // is missing but the role exists, a new authority is saved, and the loaded role is used as
        // it is without being linked to that new authority.
        if (adminAuthority == null) {
            adminAuthority = installAuthority(301, "WORKFLOW ADMINISTRATOR");
        }
        if (adminRole == null) {
            adminRole = installRole(301, "WORKFLOW ADMINISTRATOR", adminAuthority);
        }
        // The group is built only after both its authority and its role are non-null. The same
        // pattern repeats below for the definer and proxy ids.
        workflowAdmin = new SystemAdministratorsImpl();
        workflowAdmin.setAuthority(adminAuthority);
        workflowAdmin.setRole(adminRole);

        if (definerAuthority == null) {
            definerAuthority = installAuthority(302, "WORKFLOW DEFINER");
        }
        if (definerRole == null) {
            definerRole = installRole(302, "WORKFLOW DEFINER", definerAuthority);
        }
        workflowDefiner = new SystemAdministratorsImpl();
        workflowDefiner.setAuthority(definerAuthority);
        workflowDefiner.setRole(definerRole);

        if (proxyAuthority == null) {
            proxyAuthority = installAuthority(303, "WORKFLOW PROXY");
        }
        if (proxyRole == null) {
            proxyRole = installRole(303, "WORKFLOW PROXY", proxyAuthority);
        }
        workflowProxy = new SystemAdministratorsImpl();
        workflowProxy.setAuthority(proxyAuthority);
        workflowProxy.setRole(proxyRole);
    }
    
    /**
     * Creates a new authority through the application's AuthorityManager, gives it the requested
     * id and name, and saves it with a null second argument. On success it logs at info level. A
     * RoleException is logged and then rethrown, so init stops at the first failed install.
     */
    private static Authority installAuthority(int authorityId, String name) throws RoleException {
        try {
            AuthorityManager authManager = Application.getHibikiApplication().getAuthorityManager();
            Authority adminAuthority = authManager.createNewAuthority();
            adminAuthority.setId(authorityId);
            adminAuthority.setName(name);
            authManager.saveAuthority(adminAuthority, null);
            if (log.isInfoEnabled()) log.info(name + " authority is successfully installed.");
            
            return adminAuthority;
        } catch (RoleException e) {
            log.error("Failed on install authority " + name, e);
            throw e;
        }
    }
    
    /**
     * Builds a role with the given id and name whose authority list holds exactly one entry, the
     * authority passed in, and saves it. Failures are logged and rethrown in the same way as in
     * installAuthority.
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
            roleManager.saveRole(role, null);
            if (log.isInfoEnabled()) log.info(name + " role is successfully installed.");
            
            return role;
        } catch (RoleException e) {
            log.error("Failed on install role: " + name, e);
            throw e;
        }
    }
    
    /**
     * Returns what the administrator group reports; init must have run first.
     */
    public static AccountList getProcessAdministrators() throws RoleException {
        return workflowAdmin.getAdministrators();
    }
    
    public static AccountList getProcessDefiners() throws RoleException {
        return workflowDefiner.getAdministrators();
    }
    
    /**
     * ワークフロー代行担当者一覧を返します。
     * @return ワークフロー代行担当者一覧
     * @throws RoleException
     */
    public static AccountList getProcessProxy() throws RoleException {
        return workflowProxy.getAdministrators();
    }
    
    /**
     * Checks membership in the administrator group only. Per-definition ADMIN roles are handled
     * separately by canAccountPlayRole.
     */
    public static boolean isProcessAdministrator(Account account) throws RoleException {
        return workflowAdmin.isAdministrator(account);
    }
    
    public static boolean isProcessDefiner(Account account) throws RoleException {
        return workflowDefiner.isAdministrator(account);
    }
    
    /**
     * ワークフロー代行担当者か否かを返します。
     * @param account 確認対象アカウント
     * @return ワークフロー代行担当者であれば、true、そうでなければ、false
     * @throws RoleException
     */
    public static boolean isProcessProxy(Account account) throws RoleException {
        return workflowProxy.isAdministrator(account);
    }
    
    /**
     * Hands the list and the updating account to the administrator group's saveAdministrators. The
     * definer and proxy save methods below do the same for their own groups.
     */
    public static void saveProcessAdministrators(AccountList administrators, Account updAccount) throws RoleException {
        workflowAdmin.saveAdministrators(administrators, updAccount);
    }
    
    public static void saveProcessDefiners(AccountList administrators, Account updAccount) throws RoleException {
        workflowDefiner.saveAdministrators(administrators, updAccount);
    }
    
    /**
     * アカウントリストをワークフロー代行担当者として登録します。
     * @param proxies ワークフロー代行担当者として登録するアカウントリスト
     * @param updAccount 更新者アカウント
     * @throws RoleException
     */
    public static void saveProcessProxies(AccountList proxies, Account updAccount) throws RoleException {
        workflowProxy.saveAdministrators(proxies, updAccount);
    }

    /**
     * 指定ユーザーがワークフロー定義可能か否かを返します。
     * ワークフロー管理者もしくは、ワークフロー定義担当者であれば、定義可能です。
     * @param account ユーザー
     * @return trueであればワークフロー定義可能です。
     * @throws RoleException
     */
    public static boolean canDefineProcess(Account account) throws RoleException {
        // Short-circuits, so the definer group is queried only when the account is not a workflow
        // administrator.
        return isProcessAdministrator(account) || isProcessDefiner(account);
    }
    
    /**
     * ワークフロー定義編集可能か否か（ワークフロー定義の管理者が、編集可能）
     * @param definition ワークフロー定義
     * @param account ユーザーアカウント
     * @return trueなら編集可能
     */
    public static boolean canEditDefinition(WfProcessDefinition definition, Account account) {
        // Loads the definition's facade and delegates to the facade overload. A null definition or
        // account returns false without loading anything.
        boolean can = false;
        if (definition != null && account != null) {
            WfProcessDefinitionManager man = new WfProcessDefinitionManager();
            WfProcessDefinitionFacade facade = man.loadFacade(definition);
            can = canEditDefinition(facade, account);
        }
        return can;
    }
    
    /**
     * アカウントが指定したロールに含まれているか否か
     * ロボットはインスタンス管理者・開始者・閲覧者のロールを常に持ちます。
     */
    private static boolean canAccountPlayRole(WfProcessDefinitionFacade facade, Account account, ProcessDefinitionRole role) {
        // The robot shortcut runs before the null checks, so a robot gets true for these three
        // roles even with a null facade. ADMIN, INSTANCE_EXTRA_VIEWER and any other role still
        // need real list membership.
        if (PrincipalAndProxy.isRobot(account) &&
                (role == ProcessDefinitionRole.INSTANCE_ADMIN || role == ProcessDefinitionRole.STARTER || role == ProcessDefinitionRole.VIEWER)) {
            return true;
        }
        boolean can = false;
        if (facade != null && account != null) {
            AccountList list = facade.getAccountList(role);
            // Membership is tested with indirectlyContainsAccount on the role's account list. A
            // role with no list yields false.
            if (list != null) can = list.indirectlyContainsAccount(account);
        }
        return can;
    }

    /**
     * アカウントが指定したロール群のうち、どれか一つに含まれているか否か
     */
    private static boolean canAccountPlayRoles(WfProcessDefinitionFacade facade, Account account, ProcessDefinitionRole[] roles) {
        // Returns on the first role the account plays, so the array order only affects how many
        // lists are read. A null or empty array, a null facade or a null account gives false.
        if (facade != null && account != null && roles != null) {
            for (ProcessDefinitionRole role : roles) {
                if (canAccountPlayRole(facade, account, role)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * ワークフロー定義編集可能か否か（ワークフロー定義の管理者が、編集可能）。
     * ドラフトの場合、最新リビジョンがあればその権限で判定します。
     * @param facade ワークフローファサード
     * @param account ユーザーアカウント
     * @return 編集可能ならtrueを返す
     */
    public static boolean canEditDefinition(WfProcessDefinitionFacade facade, Account account) {
        boolean can = false;
        if (facade != null && account != null) {
            // For a draft, the rights come from the latest revision of the same definition number,
            // not from the draft's own ADMIN list. For example, if the latest revision lists A as
            // ADMIN and the draft lists B, then A may edit and B may not. The draft's own list is
            // used only when no latest revision exists.
            if (facade.getRevisionStatus() == WfProcessDefinition.RevisionStatus.DRAFT) {
                WfProcessDefinitionManager man = new WfProcessDefinitionManager();
                WfProcessDefinition latestDef = man.loadLatestRevision(facade.getNumber());
                if (latestDef != null) {
                    can = canEditDefinition(latestDef, account);
                } else {
                    can = canAccountPlayRole(facade, account, ProcessDefinitionRole.ADMIN);
                }
            } else {
                can = canAccountPlayRole(facade, account, ProcessDefinitionRole.ADMIN);
            }
        }
        return can;
    }
    
    /**
     * ワークフロー開始可能か否か（ワークフロー定義の開始者に含まれているか否か）
     * @param facade ワークフロー定義ファサード
     * @param account ユーザーアカウント
     * @return trueなら開始可能
     */
    public static boolean canStartProcess(WfProcessDefinitionFacade facade, Account account) {
        // Only the STARTER list counts; robots always pass because of the shortcut in
        // canAccountPlayRole.
        return canAccountPlayRole(facade, account, ProcessDefinitionRole.STARTER);
    }
    
    /**
     * ワークフロー定義閲覧可能か否かを返します。
     * 
     * @param facade ドメインファサード
     * @param account ユーザーアカウント
     * @return 閲覧可能か否か
     * @throws RoleException 
     */
    public static boolean canViewDefinition(WfProcessDefinitionFacade facade, Account account) throws RoleException {
        boolean can = false;
        if (facade != null && account != null) {
            // Workflow administrators may view every definition without any facade roles being
            // read. Note that the null check on facade still applies first.
            if (isProcessAdministrator(account)) {  // ワークフロー管理者
                can = true;
            } else {               // それ以外
                can = canViewDefinitionWithoutProcessAdmin(facade, account);
            }
        }
        return can;
    }

    /**
     * ワークフロー定義閲覧可能か否か（ワークフロー定義の閲覧者、管理者およびインスタンス管理者に含まれているか否か）
     * ドラフトの場合、最新リビジョンがあればその権限で判定します。
     * @param facade ワークフロー
     * @param account ユーザーアカウント
     * @return trueなら参照可能
     * @throws RoleException 
     */
    public static boolean canViewDefinitionWithoutProcessAdmin(WfProcessDefinitionFacade facade, Account account) throws RoleException {
        boolean can = false;
        // For a non-draft or a draft without a latest revision, being VIEWER, ADMIN or
        // INSTANCE_ADMIN on the facade is enough. A robot passes through the VIEWER and
        // INSTANCE_ADMIN entries.
        if (facade != null && account != null) {
            // As in canEditDefinition, a draft with a latest revision is judged by that revision.
            // The check goes through canViewDefinitionWithoutProcessAdmin(WfProcessDefinition), so
            // workflow administrator status is not considered.
            if (facade.getRevisionStatus() == WfProcessDefinition.RevisionStatus.DRAFT) {
                WfProcessDefinitionManager man = new WfProcessDefinitionManager();
                WfProcessDefinition latestDef = man.loadLatestRevision(facade.getNumber());
                if (latestDef != null) {
                    can = canViewDefinitionWithoutProcessAdmin(latestDef, account);
                } else {
                    can = canAccountPlayRoles(facade, account, new ProcessDefinitionRole[] {ProcessDefinitionRole.VIEWER, ProcessDefinitionRole.ADMIN, ProcessDefinitionRole.INSTANCE_ADMIN});
                }
            } else {
                can = canAccountPlayRoles(facade, account, new ProcessDefinitionRole[] {ProcessDefinitionRole.VIEWER, ProcessDefinitionRole.ADMIN, ProcessDefinitionRole.INSTANCE_ADMIN});
            }
        }
        return can;
    }
    
    /**
     * ワークフロー定義閲覧可能か否か（ワークフロー定義の閲覧者、管理者およびインスタンス管理者に含まれているか否か、もしくはワークフロー管理者であるか否か）
     * @param definition ワークフロー定義
     * @param account ユーザーアカウント
     * @return trueなら参照可能
     * @throws RoleException 
     */
    public static boolean canViewDefinition(WfProcessDefinition definition, Account account) throws RoleException {
        boolean can = false;
        if (definition != null && account != null) {
            // Unlike canViewDefinitionWithoutProcessAdmin(WfProcessDefinition), this goes through
            // canViewDefinition(facade), so the workflow administrator bypass applies.
            WfProcessDefinitionManager man = new WfProcessDefinitionManager();
            WfProcessDefinitionFacade facade = man.loadFacade(definition);
            can = canViewDefinition(facade, account);
        }
        return can;
    }
    
    /**
     * ワークフロー定義閲覧可能か否か（ワークフロー定義の閲覧者、管理者およびインスタンス管理者に含まれているか否か）
     * ワークフロー管理者は考慮しません。
     * @param definition ワークフロー定義
     * @param account ユーザーアカウント
     * @return trueなら参照可能
     * @throws RoleException 
     */
    public static boolean canViewDefinitionWithoutProcessAdmin(WfProcessDefinition definition, Account account) throws RoleException {
        boolean can = false;
        if (definition != null && account != null) {
            // Converts to a facade and uses the facade overload, so the draft rule and the
            // three-role check apply, but the administrator group is never consulted.
            WfProcessDefinitionManager man = new WfProcessDefinitionManager();
            WfProcessDefinitionFacade facade = man.loadFacade(definition);
            can = canViewDefinitionWithoutProcessAdmin(facade, account);
        }
        return can;
    }
    
    /**
     * ワークフロー定義再利用可能か否か（ワークフロー管理者、もしくは
     *   ワークフロー定義を閲覧可能なワークフロー定義担当者）
     * @param facade ワークフロー定義ファサード
     * @param account ユーザーアカウント
     * @return trueなら再利用可能
     */
    public static boolean canReuseDefinition(WfProcessDefinitionFacade facade, Account account) throws RoleException {
        boolean can = false;
        if (facade != null && account != null) {
            // Example: a workflow administrator gets true whatever the facade holds. A definer who
            // is not in VIEWER, ADMIN or INSTANCE_ADMIN gets false. A viewer who is not a definer
            // also gets false.
            can = isProcessAdministrator(account) || 
                    (isProcessDefiner(account) && 
                            canViewDefinition(facade, account));
        }
        return can;
    }
    
    /**
     * ワークフロー閲覧可能か否か（自分が開始したワークフローであるか否か）
     * 申請したワークフローインスタンスの閲覧者も、閲覧可能
     * @param instance ワークフローインスタンス
     * @param account ユーザーアカウント
     * @return trueなら参照可能
     * @throws RoleException 
     */
    public static boolean canViewInstance(WfStartedProcess instance, Account account) throws RoleException {
        // Grants are checked in order: robot, workflow administrator, starter (compared by id, so
        // the instance must have a starter), instance administrator or extra viewer, any executor
        // in the history, and finally a pending comment request. Passing false to
        // isAskedForCommenter means only waiting requests count here.
        boolean can = false;
        if (instance != null && account != null) {
            if (PrincipalAndProxy.isRobot(account)) {
                can = true;
            } else if (isProcessAdministrator(account)) {
                can = true;
            } else if (instance.getStarter().getId() == account.getId()) {
                can = true;
            } else if (isInstanceAdministratorOrViewer(instance, account)) {
                can = true;
            } else if (isExecuteRepresentative(instance, account)) {
                can = true;
            } else if (isAskedForCommenter(instance, account, false)) {
                can = true;
            }
        }
        return can;
    }

    /**
     * ワークフロー閲覧可能か否か（自分が開始したワークフローであるか否か）
     * includeFinishedStep が false 場合、作業が済んで進んだ回覧先の場合を除いて回覧確認権限をチェックします
     * @param instance ワークフローインスタンス
     * @param account ユーザーアカウント
     * @param includeFinishedStep 既に済んだ回覧依頼先であるか否か
     * @return trueなら参照可能
     * @throws RoleException 
     */
    public static boolean canViewInstance(WfStartedProcess instance, Account account, boolean includeFinishedStep) throws RoleException {
        // Follows the same chain as the two-argument version but tests robots last. A robot
        // therefore still goes through isProcessAdministrator and the history loads, and a
        // RoleException raised there reaches the caller instead of a true result.
        boolean can = false;
        if (instance != null && account != null) {
            if (isProcessAdministrator(account)) {
                can = true;
            } else if (instance.getStarter().getId() == account.getId()) {
                can = true;
            } else if (isInstanceAdministratorOrViewer(instance, account)) {
                can = true;
            } else if (isExecuteRepresentative(instance, account)) {
                can = true;
            } else if (isAskedForCommenter(instance, account, includeFinishedStep)) {
                can = true;
            } else if (PrincipalAndProxy.isRobot(account)) {
                can = true;
            }
        }
        return can;
    }
    
    /**
     * 指定したワークフローと指定したアカウントについて、回覧アカウントか否かを調べます。
     * includeFinishedStep が false 場合、作業が済んで進んだ回覧先の場合を除いて回覧確認権限をチェックします
     * @param instance 検索対象ワークフロー
     * @param account 確認対象アカウント
     * @param includeFinishedStep 既に済んだ回覧依頼先であるか否か
     * @return 指定したアカウントに回覧先が含まれていれば true、 そうで無ければfalse
     */
    private static boolean isAskedForCommenter(WfStartedProcess instance, Account account, boolean includeFinishedStep) {
        // Reads the full operation history through the shared Workflow session on every call. With
        // includeFinishedStep false, only requests still waiting count; with true, any request
        // ever made to the account counts. The account must be non-null, which both
        // canViewInstance overloads guarantee.
        if (instance != null) {
            WfStartedProcessManager man = new WfStartedProcessManager();
            Session session = Workflow.getSession();
            List<WfStartedActivity> activities = man.getOperationHistory(session, instance.getId());
            for (WfStartedActivity activity : activities) {
                if (! includeFinishedStep) {
                    if (activity.includesInWaitingAskedForComment(account.getId())) return true;
                } else {
                    if (activity.includesAskedForComment(account.getId())) return true;
                }
            }
        }
        return false;
    }
    
    /**
     * 指定したワークフローについて、作業実行者リストを取得します。
     * @param instance 検索対象ワークフロー
     * @return 操作履歴上の全アクティビティの作業実行者リスト
     */
    public static AccountList getExecuteRepresentatives(WfStartedProcess instance) {
        // Gathers the executor lists of every activity in the history into one list; whether
        // repeats are merged depends on AccountList.addAll. A null instance gives an empty list,
        // not null.
        AccountList list = new AccountList();
        if (instance != null) {
            WfStartedProcessManager man = new WfStartedProcessManager();
            Session session = Workflow.getSession();
            List<WfStartedActivity> activities = man.getOperationHistory(session, instance.getId());
            for (WfStartedActivity activity : activities) {
                list.addAll(activity.getExecutorList());
            }
        }
        return list;
    }
    
    /**
     * 指定したワークフローと指定したアカウントについて、作業実行者か否かを調べます。
     * @param instance 検索対象ワークフロー
     * @param account 確認対象アカウント
     * @return 指定したアカウントが含まれていれば true、 そうで無ければfalse
     */
    public static boolean isExecuteRepresentative(WfStartedProcess instance, Account account) {
        boolean isExecutor = false;
        if (instance != null) {
            AccountList list = getExecuteRepresentatives(instance);
            // getExecuteRepresentatives never returns null, so the null branch does not trigger
            // for the lists built above. The account is passed as is, including null.
            isExecutor = list == null ? false : list.indirectlyContainsAccount(account);
        }
        return isExecutor;
    }
    
    /**
     * アカウントがワークフローのインスタンス管理者か否かを返します。
     */
    public static boolean isInstanceAdministrator(WfStartedProcess instance, Account account) {
        boolean can = false;
        if (instance != null && account != null) {
            // Uses the definition the instance is linked to, not that definition's latest
            // revision. Robots pass through the INSTANCE_ADMIN shortcut.
            WfProcessDefinition definition = instance.getProcessDefinition();
            WfProcessDefinitionManager man = new WfProcessDefinitionManager();
            WfProcessDefinitionFacade facade = man.loadFacade(definition);
            can = canAccountPlayRole(facade, account, ProcessDefinitionRole.INSTANCE_ADMIN);
        }
        return can;
    }


    /**
     * アカウントがワークフローのインスタンス管理者もしくは追加閲覧者か否かを返します。
     */
    public static boolean isInstanceAdministratorOrViewer(WfStartedProcess instance, Account account) {
        boolean can = false;
        if (instance != null && account != null) {
            WfProcessDefinition definition = instance.getProcessDefinition();
            WfProcessDefinitionManager man = new WfProcessDefinitionManager();
            WfProcessDefinitionFacade facade = man.loadFacade(definition);
            // INSTANCE_EXTRA_VIEWER is consulted only here, so extra viewers may view instances
            // but cannot stop processes or change principals.
            can = canAccountPlayRoles(facade, account, new ProcessDefinitionRole[] {ProcessDefinitionRole.INSTANCE_ADMIN, ProcessDefinitionRole.INSTANCE_EXTRA_VIEWER});
        }
        return can;
    }
    
    /**
     * ワークフローの強制終了が可能かを返します。
     * 
     *  強制終了が可能なアカウントは、次のいずれかです。
     *      ・ワークフロー管理者
     *      ・インスタンス管理者
     * @param process 対象ワークフロー
     * @param account 対象アカウント
     * @return 強制終了できるならばtrue、それ以外でfalse
     * @throws RoleException 
     */
    public static boolean canStopProcess(WfStartedProcess process,
            Account account) throws RoleException {
        boolean can = false;
        if (process != null && account != null) {
            // Workflow administrators pass without loading the facade; others need INSTANCE_ADMIN
            // on the instance's own definition. That is the same test isInstanceAdministrator
            // makes.
            if (isProcessAdministrator(account)) {
                can = true;
            } else {
                WfProcessDefinition definition = process.getProcessDefinition();
                WfProcessDefinitionManager man = new WfProcessDefinitionManager();
                WfProcessDefinitionFacade facade = man.loadFacade(definition);
                can = canAccountPlayRole(facade, account, ProcessDefinitionRole.INSTANCE_ADMIN);
            }
        }
        return can;
    }
    
    /**
     * 代行解除可能か否かを返します
     * @param process 対象ワークフロー
     * @param account 対象アカウント
     * @return 代行解除できるなら true、それ以外なら false
     * @throws RoleException
     */
    public static boolean canChangePrincipal(WfStartedProcess process, Account account) throws RoleException {
        if (process != null && account != null) {
            // A workflow administrator who is neither in the proxy group nor an instance
            // administrator gets false here. Robots pass through the INSTANCE_ADMIN shortcut.
            return isProcessProxy(account) || isInstanceAdministrator(process, account);
        }
        return false;
    }
    
    /**
     * 定義エクスポート権限があるか
     * @param facade 定義ファサード
     * @param account 操作対象ユーザー
     * @return 権限があれば true、なければ false
     */
    public static boolean canExportDefinition(WfProcessDefinitionFacade facade, Account account) throws RoleException {
        // Export rights equal view rights, including the workflow administrator bypass.
        return canViewDefinition(facade, account);
    }
    
    /**
     * 定義エクスポート権限があるか
     * @param definition 定義
     * @param account 操作対象ユーザー
     * @return 権限があれば true、なければ false
     */
    public static boolean canExportDefinition(WfProcessDefinition definition, Account account) throws RoleException {
        return canViewDefinition(definition, account);
    }

    /**
     * 定義インポート権限があるか
     * @param facade 定義ファサード
     * @param account 操作対象ユーザー
     * @return 権限があれば true、なければ false
     */
    public static boolean canImportDefinition(WfProcessDefinitionFacade facade, Account account) throws RoleException {
        // Importing onto an existing definition needs edit rights, which come from the ADMIN role
        // only, with no workflow administrator bypass.
        return canEditDefinition(facade, account);
    }
    
    /**
     * 定義インポート権限があるか
     * @param definition 定義
     * @param account 操作対象ユーザー
     * @return 権限があれば true、なければ false
     */
    public static boolean canImportDefinition(WfProcessDefinition definition, Account account) throws RoleException {
        return canEditDefinition(definition, account);
    }
    
    /**
     * 定義インポート権限があるか
     * @param account 操作対象ユーザー
     * @return 権限があれば true、なければ false
     */
    public static boolean canImportDefinition(Account account) throws RoleException {
        // Without a target definition, import needs only workflow administrator or definer group
        // membership.
        return canDefineProcess(account);
    }
}
