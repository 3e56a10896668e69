/*
 * Maps a binder and a role type to a role id stored in TBL_BRD_BINDER_ROLE, and creates the role
 * on first request. At class load, a static block makes sure authorities 103, 104, 105 and 108
 * exist, checking and creating them under a named lock. Each public getter answers 0 or null for a
 * null binder or one with a non-positive id, and otherwise calls getRoleId. getRoleId first
 * queries without a lock. On a miss it takes a second named lock, queries again, then saves a new
 * role carrying the matching authority, inserts the mapping and commits, all in one transaction.
 * The Role getters load the resolved id through the shared roleManager.
 */
package jp.co.fenritia.insuite.brd.binder.impl.dao;

import java.sql.SQLException;
import java.util.Date;

import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.role.Authority;
import jp.co.fenritia.insuite.common.role.AuthorityManager;
import jp.co.fenritia.insuite.common.role.Role;
import jp.co.fenritia.insuite.common.role.RoleException;
import jp.co.fenritia.insuite.common.role.RoleManager;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.lock.Lock;
import jp.co.fenritia.insuite.system.rdb.DAOException;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarHandler;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Binderバインダー権限 DAO
 */
public class BinderRoleDAO extends _BRDDAO {
    private static Log log = LogFactory.getLog(BinderRoleDAO.class);

    /** バインダー権限タイプ */
    private static final int TYPE_FORM_DESIGNER = 2;
    /**
     * getRoleId gives each type one authority: 2 gets 103, 4 gets 104, 6 gets 105 and 8 gets 108.
     */
    private static final int TYPE_DOCUMENT_MANAGER = 4;
    private static final int TYPE_DOCUMENT_READER = 6;
    private static final int TYPE_DOCUMENT_CREATOR = 8;

    /**
     * This initializer appears above the static block, so roleManager is already set when init
     * runs.
     */
    private static RoleManager roleManager = Application.getHibikiApplication().getRoleManager();

    static {
        // A failed init is only logged, so the class still loads.
        try {
            init();
        } catch(Exception e) {
            log.error(null, e);
        }
    }
    public static void init() throws Exception {
        // The named lock makes the check and the creation one step across callers, so two
        // concurrent inits do not both create the authorities.
        Lock lock = Application.getHibikiApplication().getLockManager().getLock("BRD_BINDER_ROLE_INIT");
        try {
            lock.lock();
            if (hasAuthority() == false) {
                createAuthority();
            }
        } finally {
            lock.unlock();
        }
    }

    // 権限ID: 103=フォームデザイナー, 104=ドキュメントマネージャ, 105=ドキュメント閲覧, 108=ドキュメントの新規作成許可
    private static boolean hasAuthority() {
        AuthorityManager authorityManager = Application.getHibikiApplication().getAuthorityManager();

        try {
            // The method returns false at the first missing id, and init then calls
            // createAuthority.
            Authority formDesigner = authorityManager.loadAuthority(103);
            if (formDesigner == null) {
                if (log.isTraceEnabled()) log.trace("BRD_FORM_DESIGNER authority is not found.");
                return false;
            }
            Authority docManager = authorityManager.loadAuthority(104);
            if (docManager == null) {
                if (log.isTraceEnabled()) log.trace("BRD_DOCUMENT_MANAGER authority is not found.");
                return false;
            }
            Authority docReader = authorityManager.loadAuthority(105);
            if (docReader == null) {
                if (log.isTraceEnabled()) log.trace("BRD_DOCUMENT_READER authority is not found.");
                return false;
            }
            Authority docCreator = authorityManager.loadAuthority(108);
            if (docCreator == null) {
                if (log.isTraceEnabled()) log.trace("BRD_DOCUMENT_CREATOR authority is not found.");
                return false;
            }
            return true;
        } catch(RoleException e) {
            // A RoleException is logged, and the method then returns true, so init skips creation.
            log.fatal(null, e);
        }
        return true;
    }

    private static void createAuthority() {
        AuthorityManager authorityManager = Application.getHibikiApplication().getAuthorityManager();

        try {
            // フォームデザイナー
            Authority formDesigner = authorityManager.createNewAuthority();
            // These fixed ids are the same ones hasAuthority loads and getRoleId's switch assigns.
            formDesigner.setId(103);
            formDesigner.setName("BRD_FORM_DESIGNER");
            authorityManager.saveAuthority(formDesigner, null);

            // ドキュメントマネージャ
            Authority docManager = authorityManager.createNewAuthority();
            docManager.setName("BRD_DOCUMENT_MANAGER");
            docManager.setId(104);
            authorityManager.saveAuthority(docManager, null);

            // ドキュメント閲覧
            Authority docReader = authorityManager.createNewAuthority();
            docReader.setName("BRD_DOCUMENT_READER");
            docReader.setId(105);
            authorityManager.saveAuthority(docReader, null);

            // ドキュメントの新規作成許可
            Authority docCreator = authorityManager.createNewAuthority();
            docCreator.setName("BRD_DOCUMENT_CREATOR");
            docCreator.setId(108);
            authorityManager.saveAuthority(docCreator, null);

            // This is reached only when all four saves succeed. A RoleException from any save
            // skips the remaining ones and is only logged.
            if (log.isInfoEnabled())
                log.info("Binder authorities are successfully installed.");

        } catch(RoleException e) {
            log.fatal(null, e);
        }
    }

    /////////////////////////////////////////////////////////////
    // BinderFormDesignerというRoleはあるバインダーに紐づいており、あるバインダーに対してフォームデザイナー
    // 権限が付与されていることを意味する
    //
    // ・バインダー・フォームデザイナー
    // ・バインダー・ドキュメントマネージャ
    //
    /////////////////////////////////////////////////////////////

    public int getFormDesignerRoleId(Binder binder) throws DAOException {
        // A null binder or one with a non-positive id, such as UnsavedBinder's -1, yields 0
        // without a database query.
        if (binder == null || binder.getId() <= 0)
            return 0;

        return getRoleId(binder, TYPE_FORM_DESIGNER);
    }

    public Role getFormDesignerRole(Binder binder) throws DAOException, RoleException {
        if (binder == null || binder.getId() <= 0)
            return null;

        // The role is loaded by the id from getFormDesignerRoleId, which may create the role
        // first.
        return roleManager.loadRole(getFormDesignerRoleId(binder), null);
    }

    public int getDocumentManagerRoleId(Binder binder) throws DAOException {
        if (binder == null || binder.getId() <= 0)
            return 0;

        return getRoleId(binder, TYPE_DOCUMENT_MANAGER);
    }

    public Role getDocumentManagerRole(Binder binder) throws DAOException, RoleException {
        if (binder == null || binder.getId() <= 0)
            return null;

        // Same pattern as getFormDesignerRole, but for the document-manager type.
        return roleManager.loadRole(getDocumentManagerRoleId(binder), null);
    }

    /**
     * ドキュメント閲覧のロールID取得
     * @param binder Binder
     * @return ロールID
     */
    public int getDocumentReaderRoleId(Binder binder) throws DAOException {
        if (binder == null || binder.getId() <= 0)
            return 0;

        return getRoleId(binder, TYPE_DOCUMENT_READER);
    }

    /**
     * 対象バインダーのロール取得
     * @param binder Binder
     * @return ロール
     */
    public Role getDocumentReaderRole(Binder binder) throws DAOException, RoleException {
        if (binder == null || binder.getId() <= 0)
            return null;

        return roleManager.loadRole(getDocumentReaderRoleId(binder), null);
    }

    /**
     * ドキュメントの新規作成許可のロールID取得
     * @param binder Binder
     * @return ロールID
     */
    public int getDocumentCreatorRoleId(Binder binder) throws DAOException {
        if (binder == null || binder.getId() <= 0)
            return 0;

        return getRoleId(binder, TYPE_DOCUMENT_CREATOR);
    }

    /**
     * ドキュメントの新規作成許可を持つロール取得
     * @param binder Binder
     * @return ロール
     */
    public Role getDocumentCreatorRole(Binder binder) throws DAOException, RoleException {
        if (binder == null || binder.getId() <= 0)
            return null;

        return roleManager.loadRole(getDocumentCreatorRoleId(binder), null);
    }

    /**
     * Returns the existing ROLE_ID for this binder and type among rows with DEL_FLAG=0, or creates
     * and records a new one.
     */
    private int getRoleId(Binder binder, int type) throws DAOException {
        DatabaseSession db = null;
        Lock lock = null;
        try {
            db = Application.getHibikiApplication().getDatabaseSession();
            DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);

            // ロールがすでにあるかを確認する
            String sql = "SELECT ROLE_ID FROM TBL_BRD_BINDER_ROLE WHERE BINDER_ID=? AND ROLE_TYPE=? AND DEL_FLAG=0";
            Integer id = (Integer) q.query(sql, (ResultSetHandler) ImprovedScalarHandler.integerHandler,
                    new Object[]{Long.valueOf(binder.getId()), Integer.valueOf(type)});
            // A null scalar result means there is no mapping row yet.
            if (id != null)
                return id;

            // ロールをまだ作成していない場合、ここに来る
            // The named lock is held across the second check, the creation and the commit.
            Lock createLock = Application.getHibikiApplication().getLockManager().getLock("BRD_BINDER_ROLE_CREATE");
            createLock.lock();
            // lock is set only after lock() returns, so finally unlocks only a lock that was
            // actually taken.
            lock = createLock;
            // The query is repeated so that a thread which waited for the lock returns the role
            // created by the previous holder instead of adding a second one.
            id = (Integer) q.query(sql, (ResultSetHandler) ImprovedScalarHandler.integerHandler,
                    new Object[]{Long.valueOf(binder.getId()), Integer.valueOf(type)});
            if (id != null)
                return id;

            // The transaction starts after both checks, so the role save and the mapping insert
            // commit or roll back together.
            db.beginTransaction();

            // 新規ロールを作成する
            Role newRole = roleManager.createNewRole();
            // Every type for a binder gets the same name. For example, binder 42 gives
            // "BRD_BINDER_42".
            newRole.setRoleName("BRD_BINDER_" + String.valueOf(binder.getId()));

            // The callers pass only the four type constants, so exactly one authority is added.
            switch (type) {
            case TYPE_FORM_DESIGNER:
                newRole.getAuthorityList().add(103);
                break;
            case TYPE_DOCUMENT_MANAGER:
                newRole.getAuthorityList().add(104);
                break;
            case TYPE_DOCUMENT_READER:
                newRole.getAuthorityList().add(105);
                break;
            case TYPE_DOCUMENT_CREATOR:
                newRole.getAuthorityList().add(108);

            }

            // 新規ロールをSaveして、IDを取得する
            roleManager.saveRole(db, newRole, null);
            int roleId = newRole.getRoleId();
            if (roleId <= 0)
                throw new DAOException();

            if (log.isInfoEnabled())
                log.info("Create new role roleId=" + String.valueOf(roleId) + " for binderId=" + String.valueOf(binder.getId()));

            // 新規ロールとBINDER_IDの対応をDBに挿入する
            sql = "INSERT INTO TBL_BRD_BINDER_ROLE(BINDER_ID,ROLE_TYPE,ROLE_ID,UPD_ACCOUNT,UPD_DATE,REG_ACCOUNT,REG_DATE) "
                + "VALUES(?,?,?,?,?,?,?)";
            Object[] data = new Object[7];
            int idx = 0;

            Account account = SessionValidator.getRequestAccount();
            // The account id falls back to 0 when the request carries no account.
            int accountId = (account != null) ? account.getId() : 0;
            // One serialized date is used for both UPD_DATE and REG_DATE.
            String now = DateUtil.serializeDate(new Date());

            // The values follow the column list: binder, type, role, update account and date, then
            // register account and date.
            data[idx++] = binder.getId();
            data[idx++] = Integer.valueOf(type);
            data[idx++] = Integer.valueOf(roleId);
            data[idx++] = Integer.valueOf(accountId);
            data[idx++] = now;
            data[idx++] = Integer.valueOf(accountId);
            data[idx++] = now;
            q.update(sql, data);

            db.commit();

            return roleId;
        } catch (SQLException e) {
            // Rolling back undoes the saved role together with the mapping row before the error is
            // wrapped in DAOException.
            db.rollback();
            throw new DAOException(e);
        } catch (RoleException e) {
            db.rollback();
            throw new DAOException(e);
        } catch (InterruptedException e) {
            // Only waiting for the lock can be interrupted here, and that happens before the
            // transaction begins, so nothing needs rolling back. The interrupt flag is restored.
            Thread.currentThread().interrupt();
            throw new DAOException(e);
        } finally {
            // The session is closed before the lock is released. An interrupt during unlock
            // restores the flag rather than throwing.
            db = safe_close(db);
            try {
                if (lock != null)
                    lock.unlock();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
