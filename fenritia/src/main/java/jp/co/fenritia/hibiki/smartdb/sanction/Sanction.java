/*
 * Builds and holds the single set of sanction managers that the rest of the module reaches through
 * the static getInstance: account generations, organisation hierarchy, categories, route
 * hierarchy, route processing and delegation. init must run first. It records the instance and
 * creates every manager. Only when the enable setting is on does it check the database schema,
 * extend the workflow settings panels and side menu, and register the workflow extension
 * properties; when the setting is off it runs InitDatabase.deleteEmptyTables instead. Later calls
 * such as getAccountManager, getGroupSuperiorList and overWrite go through those managers, and
 * overWrite copies one generation's sanction data into another under table locks.
 */
package jp.co.fenritia.hibiki.smartdb.sanction;

import java.io.InputStream;
import java.util.List;

import javax.servlet.ServletContext;

import jp.co.fenritia.hibiki.smartdb.sanction.accountgeneration.AccountGenerationManager;
import jp.co.fenritia.hibiki.smartdb.sanction.accountgeneration.insuite.InsuiteAccountGenerationManager;
import jp.co.fenritia.hibiki.smartdb.sanction.authority.SanctionAuthorityManager;
import jp.co.fenritia.hibiki.smartdb.sanction.exception.SanctionException;
import jp.co.fenritia.hibiki.smartdb.sanction.impl.SanctionCategoryManagerImpl;
import jp.co.fenritia.hibiki.smartdb.sanction.impl.SanctionDelegationManagerImpl;
import jp.co.fenritia.hibiki.smartdb.sanction.impl.SanctionHierarchyManagerImpl;
import jp.co.fenritia.hibiki.smartdb.sanction.impl.SanctionRouteHierarchyManagerImpl;
import jp.co.fenritia.hibiki.smartdb.sanction.impl.SanctionRouteProcessManagerImpl;
import jp.co.fenritia.hibiki.workflow.instance.PrincipalAndProxy;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.insuite.AccountGroupSuperior;
import jp.co.fenritia.insuite.common.account.insuite.AccountGroupSuperiorProxy;
import jp.co.fenritia.insuite.common.account.insuite.InsuiteAccountManager;
import jp.co.fenritia.insuite.common.menu.SideMenuItem;
import jp.co.fenritia.insuite.common.menu.SideMenuItemCluster;
import jp.co.fenritia.insuite.common.menu.SideMenuManager;
import jp.co.fenritia.insuite.common.menu.impl.SideMenuImpl;
import jp.co.fenritia.insuite.common.settings.SettingPanels;
import jp.co.fenritia.insuite.common.settings.SettingPanelsContainer;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.HibikiApplicationImpl;
import jp.co.fenritia.insuite.system.lock.ReadWriteLock;
import jp.co.fenritia.insuite.system.plugin.ExtensionProperty;
import jp.co.fenritia.insuite.system.plugin.ExtensionPropertyRegistry;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

/**
 * 稟議のマネージャ・クラス．（特異クラス）<br>
 * 稟議申請画面などの初期化時に必要．
 * <p>
 * 本クラスは稟議のマネージャインターフェースを初期化処理し、
 * その他の稟議処理画面の初期化も行う。
 */
public class Sanction {
    /** ログ */
    private static Log log = LogFactory.getLog(Sanction.class);

    /** 稟議機能ビジネス識別子 */
    public static final String SAN = "SAN";

    /**
     * Key read by isEnabled from the system default settings, with TRUE passed as the default; a
     * failure while reading it also leaves the module enabled.
     */
    private static final String ENABLE_SANCTION = "hibiki.brd.sanction.enable";

    /** インスタンス保持変数 */
    private static Sanction theInstance = null;

    /** アカウント世代マネージャ */
    private AccountGenerationManager accountGenerationManager = null;

    /** 組織階層マネージャ */
    private SanctionHierarchyManager sanctionHierarchyManager;
    /** カテゴリー階層マネージャ */
    private SanctionCategoryManager sanctionCategoryManager;
    /** ルート階層管理マネージャ */
    private SanctionRouteHierarchyManager sanctionRouteHierarchyManager;
    /** ルート編集／申請マネージャ */
    private SanctionRouteProcessManager sanctionRouteProcessManager;
    /** 承認委任マネージャ */
    private SanctionDelegationManager sanctionDelegManager;
    
    /**
     * Besides naming the bundle, this is the value contributed to the WfActivity_SanctionRoute
     * bundle extension point in regSanctionProperty.
     */
    public static final String BRD_Sanction = "BRD_Sanction";

    /**
     * 初期化
     *
     * @param servletContext サーブレット・コンテクスト
     * @throws Exception 例外が発生した場合
     */
    public void init(ServletContext servletContext) throws Exception {

        // インスタンスを保持しておく
        theInstance = this;

        // 稟議権限モジュールを初期化する
        SanctionAuthorityManager.init();

        // インスタンスを生成する
        accountGenerationManager = new InsuiteAccountGenerationManager();

        // 初期化する
        accountGenerationManager.init(Application.getHibikiApplication().getDataDirectory(), servletContext);

        // インスタンスを生成する
        sanctionHierarchyManager = new SanctionHierarchyManagerImpl();

        // インスタンスを生成する
        sanctionCategoryManager = new SanctionCategoryManagerImpl();

        // インスタンスを生成する
        this.sanctionRouteHierarchyManager = new SanctionRouteHierarchyManagerImpl();

        // インスタンスを生成する
        this.sanctionRouteProcessManager = new SanctionRouteProcessManagerImpl();

        // インスタンスを生成する
        this.sanctionDelegManager = new SanctionDelegationManagerImpl();

        // All managers already exist before this check, so the getters return non-null managers
        // even when the module is disabled; only the database, screen and extension setup depends
        // on the setting.
        if (isEnabled()) {
            // Boolean.valueOf is true only for the text true in any letter case, so an absent
            // property means the check runs, while values such as yes or 1 skip it.
            if (Boolean.valueOf(System.getProperty("hibiki.system.database.check-schema-on-startup", "true"))) {
                // データベーステーブルの初期化
                InitDatabase.init();
            } else if (log.isInfoEnabled()) {
                log.info("skip Sanction database schema check on startup");
            }

            // アカウントマネージャーを生成する。
            getAccountManager(getAccountGenerationManager().getActiveAccountGenerationId());

            // A null context skips the settings panel and side menu changes, but the extension
            // properties below are still registered.
            if (servletContext != null) {
                // 設定画面の拡張
                this.initSanctionSettingPanels(servletContext);

                // サイド・メニューを読み込む
                this.initSanctionMenus(servletContext);
            }

            // 拡張プロパティ登録
            regSanctionProperty();

            // Reached only when the module is enabled and every earlier step returned without
            // throwing.
            log.info("Sanction module is initialized successfully.");
        } else {
            // データベーステーブルの不要データ消去
            if (Boolean.valueOf(System.getProperty("hibiki.system.database.check-schema-on-startup", "true"))) {
                // The same system property gates this cleanup, so turning the schema check off
                // also leaves the tables untouched while the module is disabled.
                InitDatabase.deleteEmptyTables();
            }

            log.info("Sanction module is now disabled by setting in default.xml: " + ENABLE_SANCTION);
        }
    }

    /**
     * ワークフロー申請の拡張処理を登録する。
     */
    private void regSanctionProperty() {
        //拡張ポイント登録
        ExtensionPropertyRegistry registry = null;
        // A failed registry lookup is logged and leaves registry null, so init goes on without the
        // extension properties instead of aborting.
        try {
            registry = (ExtensionPropertyRegistry) SingletonS2ContainerFactory.getContainer().getComponent(ExtensionPropertyRegistry.class);
        } catch (Exception e) {
            //Ignore
            log.fatal("failed to get Extension Registry!", e);
        }
        if (registry != null) {
            // Contributes the sanction route activity to the workflow extraIndividualActivity
            // extension point, with this class name as the contributor.
            String extensionPoint = "jp.co.fenritia.hibiki.workflow.smartdb.extraIndividualActivity";
            String contributor = this.getClass().getName();
            String value = "jp.co.fenritia.hibiki.workflow.smartdb.WfActivity_SanctionRoute";
            ExtensionProperty p;
            try {
                // The value is split at the first ';' into the last two constructor arguments;
                // this value holds no ';', so the whole string goes third and the fourth is empty.
                p = new ExtensionProperty(extensionPoint, contributor,
                        StringUtils.substringBefore(value, ";"), StringUtils.substringAfter(value, ";"));
            } catch (IllegalArgumentException e) {
                // Unlike a failed registry lookup, a rejected property aborts init through this
                // unchecked exception.
                throw new IllegalArgumentException("invalid contribution to " + extensionPoint + ", ignoring contribution", e);
            }
            registry.addExtensionProperty(p);

            // The same variables are reused for a second contribution that names BRD_Sanction as
            // the bundle of the route activity.
            extensionPoint = "jp.co.fenritia.hibiki.workflow.smartdb.WfActivity_SanctionRoute.bundle";
            value = BRD_Sanction;
            try {
                p = new ExtensionProperty(extensionPoint, contributor,
                        StringUtils.substringBefore(value, ";"), StringUtils.substringAfter(value, ";"));
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("invalid contribution to " + extensionPoint + ", ignoring contribution", e);
            }
            registry.addExtensionProperty(p);
        }
    }

    /**
     * アプリケーションの終了処理を行う。
     *
     * @throws Exception 例外が発生した場合
     */
    public void terminate() throws Exception {
    }

    /**
     * 稟議のマネージャーのインスタンスを取得．
     *
     * @return Sanctionのインスタンス。
     */
    public static Sanction getInstance() {
        if (theInstance != null) {
            return theInstance;
        }
        // Callers get null until init has run, so any caller that dereferences the result depends
        // on init having completed.
        log.fatal("sanction module not available! ");
        return null;
    }

    /**
     * アカウント世代マネージャを取得する。
     *
     * @return AccountGenerationManagerの実装
     */
    public AccountGenerationManager getAccountGenerationManager() {
        return this.accountGenerationManager;
    }

    /**
     * 組織階層マネージャ取得
     *
     * @return SanctionHierarchyManager 組織階層マネージャ
     */
    public SanctionHierarchyManager getSanctionHierarchyManager() {
        return this.sanctionHierarchyManager;
    }

    /**
     * ルート階層管理マネージャ取得
     *
     * @return SanctionRouteHierarchyManager ルート階層管理マネージャ
     */
    public SanctionRouteHierarchyManager getSanctionRouteHierarchyManager() {
        return this.sanctionRouteHierarchyManager;
    }

    /**
     * カテゴリー階層マネージャ取得
     *
     * @return SanctionCategoryManager カテゴリー階層マネージャ
     */
    public SanctionCategoryManager getSanctionCategoryManager() {
        return sanctionCategoryManager;
    }

    /**
     * ルート編集／申請マネージャの取得
     * @return ルート編集／申請マネージャ
     */
    public SanctionRouteProcessManager getSanctionRouteProcessManager() {
        return sanctionRouteProcessManager;
    }

    /**
     * 承認委任マネージャ取得
     * @return SanctionDelegationManager 承認委任マネージャ
     */
    public SanctionDelegationManager getSanctionDelegManager() {
        return sanctionDelegManager;
    }

    /**
     * 指定世代のアカウントマネージャを取得する。
     * 本モジュールが未初期化の場合はアプリケーションのiSuiteアカウントマネージャを取得する。
     *
     * @param generationId 世代ID
     * @return iSuiteのアカウントマネージャのインスタンス
     */
    public static InsuiteAccountManager getAccountManager(int generationId) {
        if (theInstance != null) {
            // After init this delegates to the per-generation account manager; before init the
            // generation id is ignored and the application's iSuite account manager is returned.
            return theInstance.getAccountGenerationManager().getAccountManager(generationId);
        } else {
            return ((HibikiApplicationImpl) Application.getHibikiApplication()).findInsuiteAccountManager();
        }
    }

    /**
     * 上長リストの取得<br>
     *<br>
     * <pre>
     * 指定グループの上長リストを返します。<br>
     * </pre>
     * @param gid 対象グループ
     * @param generationId 世代ID
     * @return 上長の包含コンテナ
     * @throws SanctionException 取得に失敗した場合
     */
    public PrincipalAndProxy getGroupSuperiorList(int gid, int generationId) throws SanctionException {
        Account group;
        try {
            // Any failure in finding the group, checked or unchecked, is wrapped as
            // SanctionException code -4.
            group = getAccountManager(generationId).getAccountInstance(gid);
        } catch (Exception e) {
            throw new SanctionException(-4, e);
        }
        // The first list holds the group's superiors and the second the accounts from
        // AccountGroupSuperiorProxy, both resolved for the given generation.
        PrincipalAndProxy pp = new PrincipalAndProxy(
                (new AccountGroupSuperior()).toAccountList(group, generationId),
                (new AccountGroupSuperiorProxy()).toAccountList(group, generationId));
        return pp;
    }
    
    /**
     * 指定世代データの上書き.
     * <pre>
     * 指定世代のデータを−指定されたアカウント世代にコピーする
     * </pre>
     * @param fromGenID コピー元世代ID
     * @param toGenID コピー先世代ID
     * @throws SanctionException データ取得に失敗した場合
     */
    public void overWrite(int fromGenID, int toGenID) throws SanctionException {
        DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
        // Auto-commit off means a caller already runs a transaction; in that case this method
        // neither begins, commits nor rolls back, and leaves those steps to the caller.
        boolean hasParentTransaction = !db.getAutoCommit();
        // There are nine slots, one for each sanction table touched by the copy; the finally block
        // skips any slot that is still null.
        ReadWriteLock[] locks = new ReadWriteLock[9];
        if(!hasParentTransaction) {
            db.beginTransaction();
        }
        
        // All locks are fetched before the copy starts; slot 8 holds the route approval table even
        // though it is fetched third.
        locks[0] = Application.getHibikiApplication().getLockManager()
                            .getLock("TBL_SAC_CATEGORY");
        locks[1] = Application.getHibikiApplication().getLockManager()
                            .getLock("TBL_SAC_ROUTE");
        locks[8] = Application.getHibikiApplication().getLockManager()
                            .getLock("TBL_SAC_ROUTE_APPROVAL");
        locks[2] = Application.getHibikiApplication().getLockManager()
                            .getLock("TBL_SAC_LEVEL_GROUP");
        locks[3] = Application.getHibikiApplication().getLockManager()
                            .getLock("TBL_SAC_ROUTE_LEVEL");
        locks[4] = Application.getHibikiApplication().getLockManager()
                            .getLock("TBL_SAC_LEVEL");
        locks[5] = Application.getHibikiApplication().getLockManager()
                            .getLock("TBL_SAC_ROUTE_BRANCH");
        locks[6] = Application.getHibikiApplication().getLockManager()
                            .getLock("TBL_SAC_ROUTE_BRANCH_DETAIL");
        locks[7] = Application.getHibikiApplication().getLockManager()
                            .getLock("TBL_SAC_ROUTE_LEVEL_DETAIL");
        try {
            DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
            // The copy runs categories first, then levels and organisations, then routes,
            // confirmations, branches and branch details; every call shares one runner over the
            // same session, so they commit or roll back together.
            sanctionCategoryManager.overWriteCategory(q,fromGenID,toGenID);
            sanctionHierarchyManager.overWriteLevel(q,fromGenID,toGenID);
            sanctionHierarchyManager.overWriteOrg(q,fromGenID,toGenID);
            sanctionRouteHierarchyManager.overWriteRoute(q,fromGenID,toGenID);
            sanctionRouteHierarchyManager.overWriteConfirm(q,fromGenID,toGenID);
            sanctionRouteHierarchyManager.overWriteRouteBranch(q,fromGenID,toGenID);
            sanctionRouteHierarchyManager.overWriteRouteBranchDetail(q,fromGenID,toGenID);
            if(!hasParentTransaction) db.commit();
            
        } catch (SanctionException e) {
            // Only a SanctionException causes this rollback; it is rethrown afterwards, so the
            // caller still sees the failure.
            if(!hasParentTransaction) db.rollback();
            throw e;
        } finally {
            SanctionException unlockError = null;
            // Each non-null lock is released in slot order 0 to 8, even when an earlier unlock is
            // interrupted.
            for (ReadWriteLock l : locks) {
                if (l != null) {
                    try {
                        l.unlock();
                    } catch (InterruptedException e) {
                        // An interrupted unlock is reported as SanctionException code -1. It is
                        // thrown after the remaining locks are released and the session is closed.
                        if (unlockError == null) {
                            unlockError = new SanctionException(-1, e);
                        }
                    }
                }
            }
            // The session is closed on every path: success, failure, and also when the caller owns
            // the transaction.
            db.close();
            if (unlockError != null) {
                // Because it is thrown from finally, this replaces any SanctionException that is
                // already propagating from the copy.
                throw unlockError;
            }
        }
    }

    /**
     * 初期化処理。
     *
     * @param servletContext サーブレット・コンテクスト
     * @throws Exception 例外が発生した場合
     */
    // TODO リソース解放
    private void initSanctionSettingPanels(ServletContext servletContext) throws Exception {
        // 拡張前の設定画面のオブジェクトを構築する
        SettingPanelsContainer container = SettingPanelsContainer.getInstance();
        // The sanction panels are appended to this existing workflow authority panel set rather
        // than registered as a set of their own.
        SettingPanels wfPanel = SettingPanelsContainer.findById("process-authority-settings");
        // 拡張する設定画面のＸＭＬをストリームとして取得する
        InputStream in = Sanction.class.getResourceAsStream("/WEB-INF/setting-panels/sanction-authority-settings.xml");
        // The panels are parsed from the classpath resource; servletContext is not used by this
        // method.
        SettingPanels sacPanel = new SettingPanels(in);
        // 設定画面のオブジェクトを拡張する
        wfPanel.getList().addAll(sacPanel.getList());
        // メニューページマップを設定する
        for (SettingPanels.Panel p : sacPanel.getList()) {
            // Each sanction panel's link URL is mapped to the workflow panel set, so looking up a
            // sanction settings page by URL yields the combined set.
            container.linkUrlMap.put(p.getLinkUrl(), wfPanel);
        }
    }

    /**
     * 初期化処理。
     *
     * @param servletContext サーブレット・コンテクスト
     * @throws Exception 例外が発生した場合
     */
    private void initSanctionMenus(ServletContext servletContext) throws Exception {
        SideMenuManager smm = Application.getHibikiApplication().getSideMenuManager();
        // The sanction menu is parsed only to borrow its clusters; its key picks the existing
        // workflow menu that gets extended.
        SideMenuImpl sanction = new SideMenuImpl(Sanction.class.getResourceAsStream("/WEB-INF/side-menu/wf-sanction.xml"));
        SideMenuImpl wf = (SideMenuImpl) smm.getSideMenu(sanction.getKey());
        SideMenuItemCluster sanctionAdmin = null;
        SideMenuItemCluster sanctionPermission = null;
        for (SideMenuItemCluster c : sanction.getClusterList()) {
            // Clusters are matched by resource name; if several clusters share a name, the last
            // one wins.
            if ("SideMenu.Admin.label".equals(c.getResourceName())) {
                sanctionAdmin = c;
            } else if ("SideMenu.Permission.label".equals(c.getResourceName())) {
                sanctionPermission = c;
            }
        }
        // When no workflow menu exists under that key, nothing is merged or reloaded.
        if (wf != null) {
            int adminClusterIndex = 0;
            int size = wf.getClusterList().size();
            // size is read before any change, and clusters are added only after this loop, so the
            // indexes stay valid while scanning.
            for (int i = 0; i < size; i++) {
                SideMenuItemCluster c = (SideMenuItemCluster) wf.getClusterList().get(i);
                if ("SideMenu.Admin.label".equals(c.getResourceName())) {
                    // Records the index of the last admin cluster; it stays 0 when there is none.
                    adminClusterIndex = i;
                    if (sanctionAdmin != null) {
                        List<SideMenuItem> itemList = c.getItemList();
                        // Items go in before the last admin item, keeping their order. With
                        // [A,B,C] plus [X,Y], this gives [A,B,X,Y,C]. An empty admin cluster
                        // receives them from index 0.
                        int index = Math.max(itemList.size() - 1, 0);
                        for (SideMenuItem item : sanctionAdmin.getItemList()) {
                            c.getItemList().add(index++, item);
                        }
                    }
                }
            }
            if (sanctionPermission != null) {
                // Inserting at the admin index puts the permission cluster just ahead of the admin
                // cluster and pushes the admin cluster down, so [Main, Admin] becomes [Main,
                // Permission, Admin]; with no admin cluster, the permission cluster goes first.
                wf.getClusterList().add(adminClusterIndex, sanctionPermission);
            }
            // The modified menu is handed back to the side menu manager only after all insertions
            // are done.
            smm.loadMenu(wf);
        }
    }
    
    /**
     * BRDのシステム設定<br>
     *
     * @return 稟議モジュールを使うかどうかのフラグ。
     */
    public static boolean isEnabled() {
        // Starts as true, so an exception while reading the setting leaves the module enabled.
        Boolean enable = true;
        try {
            enable = Application.getHibikiApplication().getSystemDefault().getBoolean(ENABLE_SANCTION, Boolean.TRUE);
        } catch (Exception e) {
            log.error("Failed to get " + ENABLE_SANCTION, e);
        }
        return enable;
    }

}
