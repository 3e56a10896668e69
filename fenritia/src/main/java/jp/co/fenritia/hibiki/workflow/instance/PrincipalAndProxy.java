/*
 * Holds one worklist row's principal and proxy account lists and answers whether a user may act on
 * the row as principal, proxy or global proxy; robot accounts always count as global proxies.
 * getBinds expands the pair into rows for the notification table that getWorklistNotificationTable
 * describes and SQL_INSERT fills. getGlobalProxys loads the configured process proxies once, adds
 * account 1000001, passes them through ProcessTool.adjustInvalidateAccount and caches them. The
 * static isGlobalProxyUser reloads the list on every call and adds no extra account. toBean and
 * fromBean carry both lists as strings, and equals, hashCode and compareTo use principals, then
 * proxies.
 */
package jp.co.fenritia.hibiki.workflow.instance;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.hibiki.account.synchronize.Acct;
import jp.co.fenritia.hibiki.workflow.authority.ProcessAuthorityManager;
import jp.co.fenritia.hibiki.workflow.util.XMLEncodable;
import jp.co.fenritia.hibiki.workflow.velocity.ProcessTool;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.role.RoleException;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.PermissionChecker;
import jp.co.fenritia.insuite.system.rdb.TableDefinition;

/**
 * 担当者と代行者リストクラス
 *
 * モデル: 担当者リスト
 *
 */

public class PrincipalAndProxy
        implements XMLEncodable, Comparable<PrincipalAndProxy> {

    private static final long serialVersionUID = 1L;

    /**
     * Grants access to global proxy users and robots through isGlobalProxyUser; it reports itself
     * as not cacheable, and each check reloads the proxy list.
     */
    public static class GlobalProxyPermissionChecker
            implements PermissionChecker {

        @Override
        public boolean check(PermissionChecker.PermissionContext context) {
            return isGlobalProxyUser(context.getUserAccount());
        }

        public boolean check(Account account) {
            return isGlobalProxyUser(account);
        }

        public boolean isCacheable() {
            return false;
        }
    }

    private AccountList owner = new AccountList();

    private AccountList proxy = new AccountList();

    /**
     * Null until getGlobalProxys first succeeds, then kept for the life of this object; fromBean
     * does not clear it.
     */
    private AccountList globalProxy = null; // 全体代行者のキャッシュ

    /** 担当者通知データ登録用テーブル */
    public final static String NOTIFICATION_TABLENAME = "TBL_WF_WORKLIST_ACCOUNTS";

    /**
     * Binds three positional values with no column list, so each getBinds array must follow the
     * table's column order IACTV_ID, OWNER_MID, PROXY_MID.
     */
    static final String SQL_INSERT = "insert into "
            + NOTIFICATION_TABLENAME + " values (?,?,?)";

    static final String SQL_DELETE = "delete from "
            + NOTIFICATION_TABLENAME + " where iactv_id = ?";

    /**
     * デフォルトコンストラクタ
     */
    public PrincipalAndProxy() {

    }

    /**
     * コンストラクタ
     *
     * @param 担当者
     *            担当者リスト
     */
    public PrincipalAndProxy(AccountList 担当者, AccountList 代行者) {
        this.owner.addAll(担当者);

        if (代行者 != null) {
            this.proxy.addAll(代行者);
        }
    }

    public PrincipalAndProxy(Account 担当者, Account 代行者) {
        this.owner.add(担当者);

        if (代行者 != null) {
            this.proxy.add(代行者);
        }
    }

    /**
     * 担当者リストを返す
     *
     * @return 担当者リスト
     */
    public AccountList getPrincipals() {
        return this.owner;
    }

    public AccountList getProxies() {
        return this.proxy;
    }

    /**
     * Returns a new list seeded from the row's proxies with the global proxies appended, so
     * this.proxy itself is not extended; it may trigger the global proxy load.
     */
    public AccountList getProxiesIncludeGlobalCopy() {
        AccountList resultProxies = new AccountList(this.proxy);
        resultProxies.addAll(this.getGlobalProxys());
        return resultProxies;
    }

    /**
     * The cache is set only after both lookups succeed, so a RoleException or SQLException leaves
     * it null and the next call tries again.
     */
    public AccountList getGlobalProxys() {
        if (this.globalProxy == null) {
            AccountList proxies;
            try {
                proxies = ProcessAuthorityManager.getProcessProxy();
                // id：1000001 のアカウントも全体代行者に含める
                proxies.add(Application.getHibikiApplication()
                        .getAccountManager().getAccountInstance(1000001));
            } catch (RoleException | SQLException e) {
                throw new RuntimeException(e);
            }
            ProcessTool.adjustInvalidateAccount(proxies);
            this.globalProxy = proxies;
        }

        return this.globalProxy;
    }

    public static TableDefinition getWorklistNotificationTable() {
        TableDefinition t = new TableDefinition(NOTIFICATION_TABLENAME);
        t.addColumn("IACTV_ID", "NUMBER(20)", false);
        t.addColumn("OWNER_MID", "NUMBER(10)", false);
        // Nullable because getBinds writes a null proxy for each principal when the row has no
        // proxies.
        t.addColumn("PROXY_MID", "NUMBER(10)", true);
        t.addIndex("IACTV_ID", "IDX_WF_WORKLIST_ACCOUNTS_IACTV");
        t.addIndex(new String[] { "OWNER_MID", "IACTV_ID" },
                "IDX_WF_WORKLIST_ACCOUNTS_OWNER");
        t.addIndex(new String[] { "PROXY_MID", "IACTV_ID" },
                "IDX_WF_WORKLIST_ACCOUNTS_PROXY");
        return t;
    }

    /**
     * Gives one array per principal and proxy pair, or per principal with a null proxy when there
     * are no proxies; principals 5 and 6 with no proxy give (id,5,null) and (id,6,null), principal
     * 5 with proxies 8 and 9 gives (id,5,8) and (id,5,9), and no principals gives an empty list.
     */
    List<Number[]> getBinds(long activityInstanceId) {
        List<Number[]> r = new ArrayList<>();

        for (Integer o : owner.getIdList()) {
            if (proxy.isEmpty()) {
                r.add(new Number[] { activityInstanceId, o, null });
            }

            for (Integer p : proxy.getIdList()) {
                r.add(new Number[] { activityInstanceId, o, p });
            }
        }

        return r;
    }

    @Override
    public void fromBean(Map<String, Object> bean) {
        // Replaces both lists from the string forms that toBean writes; the cached global proxies
        // are kept.
        this.owner = new AccountList((String) bean.get("principal"));
        this.proxy = new AccountList((String) bean.get("proxy"));
    }

    @Override
    public Map<String, Object> toBean() {
        Map<String, Object> m = new HashMap<>();
        m.put("principal", this.owner.toString());
        m.put("proxy", this.proxy.toString());
        return m;
    }

    @Override
    public int compareTo(PrincipalAndProxy o) {
        // Null sorts before every instance; otherwise principals decide and proxies break ties.
        if (o == null) {
            return 1; // this > null
        }

        int result = this.getPrincipals().compareTo(o.getPrincipals());

        if (result == 0) {
            result = this.getProxies().compareTo(o.getProxies());
        }

        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof PrincipalAndProxy)) {
            return false;
        }

        PrincipalAndProxy o = (PrincipalAndProxy) obj;
        return (this == obj) || (this.owner.equals(o.owner)
                && this.proxy.equals(o.proxy));
    }

    @Override
    public int hashCode() {
        return 31 * this.owner.hashCode() + this.proxy.hashCode();
    }

    public static boolean contains(PrincipalAndProxy[] users, Account user) {
        // A null array or null user gives false; the array's elements must not be null.
        if (users == null || user == null)
            return false;

        for (PrincipalAndProxy p : users) {
            if (p.contains(user)) {
                return true;
            }
        }

        return false;
    }

    public boolean contains(Account user) {
        // The global proxy check runs only when the user is neither principal nor proxy, and only
        // then can it load the global proxy list.
        if (user != null && (isPrincipal(user) || isProxy(user)
                || isGlobalProxy(user))) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isProxy(Account user) {
        return this.proxy.indirectlyContainsAccount(user);
    }

    private static boolean isGlobalProxy(AccountList globalProxyList,
            Account user) {
        // Robot accounts pass whatever the list holds.
        return isRobot(user) || globalProxyList.indirectlyContainsAccount(user);
    }

    public boolean isGlobalProxy(Account user) {
        return isGlobalProxy(this.getGlobalProxys(), user);
    }

    /**
     * Unlike getGlobalProxys this keeps no cache and adds no extra account, and only RoleException
     * is wrapped in RuntimeException.
     */
    public static boolean isGlobalProxyUser(Account user) {
        // 全体代行者に設定したアカウントを取得
        AccountList proxies;
        try {
            proxies = ProcessAuthorityManager.getProcessProxy();
        } catch (RoleException e) {
            throw new RuntimeException(e);
        }

        ProcessTool.adjustInvalidateAccount(proxies);
        return isGlobalProxy(proxies, user);
    }

    public boolean isPrincipal(Account user) {
        return this.owner.indirectlyContainsAccount(user);
    }

    public boolean isPrincipalDirectly(Account user) {
        // Plain list membership, unlike isPrincipal, which uses indirectlyContainsAccount.
        return this.owner.contains(user);
    }

    /**
     * Finds the owner entry through which user is a principal. A user entry with the same id wins
     * over any group; otherwise the first group, in list order, whose one-entry AccountList
     * indirectly contains user is returned, and null if none does. The shared owner list is
     * switched to sorted before it is read, and user must not be null.
     */
    public Account searchPrincipalAccount(Account user) {
        List<Account> users = new ArrayList<>();
        List<Account> groups = new ArrayList<>();

        this.owner.setSorted(true);
        for (Account account : this.owner.getObjectList()) {
            if (account.getType() == Acct.TYPE_USER) {
                users.add(account);
            } else {
                groups.add(account);
            }
        }

        for (Account account : users) {
            if (account.getId() == user.getId()) {
                return account;
            }
        }

        for (Account account : groups) {
            AccountList al = new AccountList(new int[] { account.getId() });
            if (al.indirectlyContainsAccount(user)) {
                return account;
            }
        }

        return null;
    }

    public static boolean isRobot(Account account) {
        return Application.getHibikiApplication().getAccountManager()
                .isRobot(account);
    }

}
