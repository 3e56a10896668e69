/*
 * Decides what one account may do in one binder and in that binder's records. Binder-level answers
 * come from the admin lists of the binder and its parent, system administrator membership, robot
 * status and the binder's permission maps of local groups. Record-level answers go through
 * getDocumentAuthorityChecker, which picks a nested checker by role; that checker combines
 * deny-first extensions, the permission maps resolved for the record and the record's lock. For
 * searches, the same maps become FormItemFilterCondition values (TRUE, FALSE or an OR/AND criteria
 * tree) added to a finder criteria. Role and visibility answers are cached on first use, so one
 * instance reflects one binder and account at one moment.
 */
package jp.co.fenritia.insuite.brd.binder.impl;

import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityCheckerExtension;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.BinderLocalGroup;
import jp.co.fenritia.insuite.brd.binder.DataRecordLockExtension;
import jp.co.fenritia.insuite.brd.binder.DocumentAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.FormItemAccessControl;
import jp.co.fenritia.insuite.brd.binder.PickupBinder;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.role.RoleException;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.DataRecordFinderCriteria;
import jp.co.fenritia.insuite.smartcab.DataRecordSet;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemFilterCondition;
import jp.co.fenritia.insuite.smartcab.FormItemFinder;
import jp.co.fenritia.insuite.smartcab.FormItemFinderCriteria;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.impl.AccountListDataFinder;
import jp.co.fenritia.insuite.smartcab.impl.RegAccountDataFinder;
import jp.co.fenritia.insuite.smartcab.lock.DocLock;
import jp.co.fenritia.insuite.smartcab.lock.DocLockFilterRecordAccount;
import jp.co.fenritia.insuite.smartcab.lock.DocLockFilterRecordStatus;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.objectfilter.BeanFilter;
import jp.co.fenritia.insuite.system.objectfilter.ObjectFilterCondition;
import jp.co.fenritia.insuite.system.plugin.ExtensionPoints;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Built for one binder and account pair through the protected constructor. Every check reads the
 * binder and checkTarget fields fixed there, and the record checkers below are inner classes that
 * share those fields and the cached role answers.
 */
public class BinderAuthorityCheckerImpl implements BinderAuthorityChecker {

    /**
     * Ids of the root and unsaved binder singletons. Several checks compare binder.getId() against
     * them to special-case these two binders: isEditable returns false for them, while
     * isBasicInfoEditable, isSystemInfoEditable and isDeletable return true.
     */
    private final long ROOT_ID = RootBinder.singleton.getId();
    private final long UNSAVED_ID = UnsavedBinder.singleton.getId();

    private static Log log = LogFactory.getLog(BinderAuthorityCheckerImpl.class);

    private final BinderService service = BinderService.singleton;

    private Binder binder = null;
    /**
     * The account being judged. Most checks test it against account lists with
     * indirectlyContainsAccount, so membership through a group counts. It is also passed to
     * extensions and to the visibility service.
     */
    private Account checkTarget = null;

    /*
     * 権限判定結果をキャッシュする
     */
    private Boolean isAdmin = null;
    /**
     * Null means not yet computed. Once set, a value is kept for the life of this checker, so a
     * checker built before a membership change keeps reporting the earlier answer.
     */
    private Boolean isRobot;
    private Boolean isSystemAdmin = null;

    /**
     * 編集可能
     */
    @Override
    public boolean isEditable() {
        // ルートとアンセーブドは編集不可
        if (binder.getId() == ROOT_ID ||
                binder.getId() == UNSAVED_ID) {
            return false;
        }

        // For any other binder, editing needs admin rights on this binder, admin rights on its
        // parent (isSupAdmin) or system administrator membership.
        return isAdmin()
                || isSupAdmin()
                || isSystemAdmin();
    }

    /**
     * インポ・エクスポ可能
     */
    @Override
    public boolean isExportAndImport() {
        // Import and export follow the form-setting rule, so they also require the binder to be
        // visible and the account to be an admin or form designer.
        return isSettingFormEditable();
    }

    /**
     * バインダー基本情報編集可能
     */
    @Override
    public boolean isBasicInfoEditable() {
        // The root and unsaved binders return true here with no role check; any other binder needs
        // binder admin rights.
        return binder.getId() == ROOT_ID ||
                binder.getId() == UNSAVED_ID ||
                isAdmin();
    }

    @Override
    public boolean canManageDocument() {
        // Binder admins, robot accounts and members of the document manager list may manage
        // documents. A RoleException from reading that list is logged and the answer is false.
        try {
            return isAdmin() || isRobot() || isDocManager();
        } catch (RoleException e) {
            log.error(e.getMessage(), e);
            return false;
        }
    }

    @Override
    public boolean canLock() {
        // ルートとアンセーブドはロック/アンロック不可
        if (binder == null || binder.getId() == ROOT_ID || binder.getId() == UNSAVED_ID) {
            return false;
        }

        // A binder that already carries a lock cannot be locked again, whoever holds that lock.
        if (service.isBinderLocked(binder.getId())) {
            return false;
        }

        try {
            // Unlike unlocking, locking is also open to form designers and document managers. A
            // RoleException is treated as a refusal without logging.
            return isAdmin() || isRobot() || isFormDesigner() || isDocManager();
        } catch (RoleException e) {
            return false;
        }
    }

    @Override
    public boolean canUnlock() {
        // ルートとアンセーブドはロック/アンロック不可
        if (binder == null || binder.getId() == ROOT_ID || binder.getId() == UNSAVED_ID) {
            return false;
        }

        // Only the first lock entry returned by the service is considered. With an empty list
        // there is nothing to unlock and the answer is false.
        List<PickupBinder> pickup = service.getBinderLock(binder.getId());
        PickupBinder locked = pickup.isEmpty() ? null : pickup.get(0);

        if (locked != null) {
            // Besides the privileged roles, the account holding the lock may release it. The
            // lock's account is compared with checkTarget through equals, so the owner needs no
            // role.
            return isAdmin() || isRobot() || isSupAdmin() || isSystemAdmin()
                    || locked.getAccount().equals(checkTarget);
        } else {
            return false;
        }
    }
    /**
     * 定義をロック可能
     */
    public boolean canDefLock() {
        // ルートとアンセーブドはロック/アンロック不可
        if (binder == null || binder.getId() == ROOT_ID || binder.getId() == UNSAVED_ID) {
            return false;
        }
        // Definition locks are tracked apart from binder locks, through isBinderDefLocked and
        // getBinderDefLock. Unlike canLock, robot accounts are not granted this.
        if (service.isBinderDefLocked(binder.getId())) {
            return false;
        }
        try {
            // Binder admins, form designers and document managers may lock the definition; a
            // RoleException is treated as a refusal.
            return isAdmin() || isFormDesigner() || isDocManager();
        } catch (RoleException e) {
            return false;
        }
    }

    /**
     * 定義をアンロック可能
     */
    public boolean canDefUnlock() {
        // ルートとアンセーブドはロック/アンロック不可
        if (binder == null || binder.getId() == ROOT_ID || binder.getId() == UNSAVED_ID) {
            return false;
        }

        // Same owner-or-privileged rule as canUnlock, applied to the first definition lock. Robot
        // accounts are not in the privileged set here.
        List<PickupBinder> pickup = service.getBinderDefLock(binder.getId());
        PickupBinder locked = pickup.isEmpty() ? null : pickup.get(0);

        if (locked != null) {
            return isAdmin() || isSupAdmin() || isSystemAdmin()
                    || locked.getAccount().equals(checkTarget);
        } else {
            return false;
        }
    }
    /**
     * システム情報編集可能
     */
    @Override
    public boolean isSystemInfoEditable() {
        // For any other binder only parent-binder admins or system administrators qualify, so an
        // admin of just this binder cannot edit its system information.
        return binder.getId() == ROOT_ID ||
                binder.getId() == UNSAVED_ID ||
                isSupAdmin() ||
                isSystemAdmin();
    }

    /**
     * 削除可能
     */
    @Override
    public boolean isDeletable() {
        // Same rule as isSystemInfoEditable: admins of only this binder cannot delete it, while
        // admins of the parent or system administrators can.
        return binder.getId() == ROOT_ID ||
                binder.getId() == UNSAVED_ID ||
                isSupAdmin() ||
                isSystemAdmin();
    }

    /**
     * 子バインダ作成可能
     */
    @Override
    public boolean isChildCreatable() {
        // Child binders can be created by binder admins or system administrators. The root and
        // unsaved ids are not checked here.
        return (isAdmin() || isSystemAdmin());
    }

    /**
     * 文書作成可能
     */
    @Override
    public boolean isDocumentCreatable() {
        // 管理者またはロボットであるならば無条件に作成許可
        if (isAdmin() || isRobot()) {
            return true;
        }

        // 管理者またはロボットでないならば、登録権限の有無に依存
        return isInclude(binder.getPermitCreate(), null);
    }

    /**
     * 表示・ダッシュボード設定更新可否
     */
    @Override
    public boolean isSettingViewEditable() {
        return isSettingFormEditable();
    }

    /**
     * フィルター設定更新可否
     */
    @Override
    public boolean isSettingFilterEditable() {
        return isSettingFormEditable();
    }

    /**
     * フォーム設定更新可否
     */
    @Override
    public boolean isSettingFormEditable() {
        // Visibility is checked first, so even an admin cannot edit the form settings of a binder
        // the service reports as invisible to them.
        if (!isVisible()) {
            return false;
        }
        // 管理者 or フォームの設計を許可されている人だけがフォームを編集可能
        try {
            // Catches Exception rather than a checked type, because isAdmin and isFormDesigner
            // rethrow failures as RuntimeException. A failure is logged and the answer is false.
            return isAdmin() || isFormDesigner();
        } catch (Exception e) {
            log.error("failed to check form editing permissions", e);
            return false;
        }
    }

    /**
     * 通知設定可否
     */
    @Override
    public boolean isSettingNotifyEditable() {
        return isSettingFormEditable();
    }

    /**
     * 監督管理者か（システム管理者かつバインダー管理者）
     */
    public boolean isSupervisorAdmin() {
        // Requires both system administrator membership and admin rights on this binder.
        return isSystemAdmin() && isAdmin();
    }

    private boolean isSystemAdmin() {
        // Cached after the first lookup. A failure is logged and rethrown wrapped in
        // RuntimeException, which callers such as isEditable do not catch.
        if (isSystemAdmin != null) {
            return isSystemAdmin;
        }

        try {
            isSystemAdmin = false;
            if (BRD.getSystemAdministrators().isAdministrator(checkTarget)) {
                isSystemAdmin = true;
            }
            return isSystemAdmin;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    private boolean isAdmin() {
        if (isAdmin != null) {
            return isAdmin;
        }

        try {
            isAdmin = false;

            // With no binder the cache stays false, so later calls return false without checking
            // again.
            if (binder == null) {
                return false;
            }

            /* ルートのADMINは
             * システム管理者
             * とする */
            if (binder instanceof RootBinder) {
                // システム管理者を移譲
                isAdmin = isSystemAdmin();
            }
            else {
                // For an ordinary binder, the admin list is tested with indirectlyContainsAccount.
                // A null admin list leaves the result false.
                AccountList admins = binder.getAdminList();
                if (admins != null && (admins.indirectlyContainsAccount(checkTarget))) {
                    isAdmin = true;
                }
            }
        }
        catch (RuntimeException e) {
            // Runtime failures are logged with the binder and account and then rethrown unchanged.
            log.error("failed to check admin on " + binder + " for " + checkTarget,
                    e);
            throw e;
        }

        return isAdmin;
    }

    private boolean isRobot() {
        if (isRobot == null) {
            // Robot status comes from the application's account manager and is cached for the life
            // of this checker.
            isRobot = Application.getHibikiApplication().getAccountManager().isRobot(
                    checkTarget);
        }
        return isRobot;
    }

    private boolean isFormDesigner() {
        try {
            if (binder == null) {
                return false;
            }

            AccountList formDesigners = binder.getFormDesignerList();

            // Any exception, including one caused by a null designer list, is logged and rethrown
            // as RuntimeException.
            return formDesigners.indirectlyContainsAccount(checkTarget);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    private boolean isDocManager() throws RoleException {
        if (binder == null) {
            return false;
        }

        // Unlike the other role helpers, failures here propagate as the checked RoleException,
        // which each caller handles itself.
        AccountList docManagers = binder.getDocumentManagerList();

        return docManagers.indirectlyContainsAccount(checkTarget);
    }

    private boolean isSupAdmin() {
        try {
            if (binder == null) {
                return false;
            }

            // Admin rights on the parent binder carry over to this binder, one level up only. When
            // the parent is the root, system administrators stand in for its admins.
            Binder parent = binder.getParent();

            if (parent == null) {
                // ルートは親ナシなので、ここに来るケースではスーパーナシ
                return false;
            }

            /* ルートのADMINは
             * システム管理者
             * とする */
            if (parent instanceof RootBinder) {
                // システム管理者を移譲
                return isSystemAdmin();
            }

            AccountList admins = parent.getAdminList();

            if (admins == null) {
                return false;
            }

            return admins.indirectlyContainsAccount(checkTarget);
        }
        catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    private Boolean cache_isVisible;

    @Override
    public boolean isVisible() {
        if (cache_isVisible == null) {
            // Visibility is decided by BinderService for this binder and account and then cached.
            // The form-setting checks, getDocumentAuthorityChecker and
            // getBinderLocalGroupsCriteria all rely on it.
            cache_isVisible =
                    BinderService.singleton.isVisibleBinder(binder, checkTarget);
        }
        return cache_isVisible;
    }

    /**
     * 設定された権限のローカルグループに対象アカウントが含まれるかどうか判定する。
     *
     * @param map 権限のローカルグループ
     * @param record 対象文書
     * @return 判定結果
     */
    private boolean isInclude(Map<String, BinderLocalGroup> map, DataRecord record) {
        if (map == null)
            return false;

        // A BinderReader key grants access at once, without resolving any accounts and without
        // consulting isVisible.
        if (map.containsKey("BinderReader")) {
            // バインダ参照者が含まれるならば無条件に許可
            return true;
        }

        try {
            // Otherwise the service expands every local group in the map, for the given record
            // (which may be null), into one account list. Any failure is logged at warn level and
            // denies.
            AccountList listA =
                    service.getAllLocalGroupAccountList(map, binder, record, null);
            return listA.indirectlyContainsAccount(checkTarget);
        }
        catch (Exception e) {
            log.warn(null, e);
            return false;
        }
    }

    /**
     * The binder may be null: canLock, canUnlock, isAdmin and the other role helpers return false
     * for it.
     */
    protected BinderAuthorityCheckerImpl(Binder binder, Account account) {
        this.binder = binder;
        this.checkTarget = account;
    }

    protected Binder getBinder() {
        return binder;
    }

    protected Account getCheckTargetAccount() {
        return checkTarget;
    }

    /**
     * 一括処理可能、か。
     */
    @Override
    public boolean isBulkOperationEnabled() {
        // 管理者またはロボットでないならば、一括更新権限の有無に依存
        if (!isAdmin() && !isRobot()) {
            // Accounts that are neither admin nor robot need the bulk-operation permit. No record
            // is involved, so record-dependent groups are resolved with null.
            return isInclude(binder.getPermitBulkOperation(), null);
        }
        else {
            return true;
        }
    }

    /**
     * 統計分析可能ユーザーか、を判定
     */
    @Override
    public boolean isStatEnabled() {
        // Statistics are limited to binder admins; system administrators get them only if they are
        // also in this binder's admin list.
        return isAdmin();
    }

    /**
     * DELETE 権限付与されたデータレコードを「持つ」か、を判定する。
     */
    @Override
    public boolean canHaveDeletableDocuments() {
        try {
            // Mode 4 combines the read and delete permits. Admins and robots get TRUE, and an
            // account with no matching group gets FALSE.
            FormItemFilterCondition c =
                    getBinderLocalGroupsAuthorityCriteria(4);
            if (c == null || c == FormItemFilterCondition.FALSE) {
                return false;
            }
            if (c == FormItemFilterCondition.TRUE) {
                return true;
            }
            // A criteria tree means some records may match. It counts as having deletable
            // documents when it holds at least one condition.
            if (c instanceof FormItemFinderCriteria) {
                FormItemFinderCriteria cf = (FormItemFinderCriteria)c;
                return cf.hasConditions();
            }
            if (log.isWarnEnabled()) {
                log.warn("Unexpected authority criteria type: " + c.getClass().getSimpleName() + " on canHaveDeletableDocuments(), forbidden.");
            }
            return false;
        } catch (SmartCabinetException e) {
            // Failures while building the criteria are logged and treated as no permission. The
            // message prints binder id 0 when the binder is null.
            if (log.isWarnEnabled()) log.warn(String.format("Failed on check DELETE authority at binder %d for user[%d], stop checking and set to forbidden.", binder == null ? 0L : binder.getId(), checkTarget.getId()), e);
            return false;
        } catch (BinderException e) {
            if (log.isWarnEnabled()) log.warn(String.format("Failed on check DELETE authority at binder %d for user[%d], stop checking and set to forbidden.", binder == null ? 0L : binder.getId(), checkTarget.getId()), e);
            return false;
        }
    }

    /**
     * READ 権限付与されたデータレコードを「持つ」か、を判定する。
     * ※注意！　これにより権限付与されたデータレコード の存在有無をFALSEにするような条件を加えても、
     * その後にDENY_FIRSTのACLとしてDENYになったデータレコードが含まれるため、実質、個数や不在・全件OKの判定精度は低くなる。
     * このことから「参照できる文書を持つ」を全面的に判断するにあたっては、この判定結果をTRUEとするが、
     * 実際の表示においては個々のレコードに対するACLチェックを改めてすることでGONOGOをした方がよい
     */
    @Override
    public boolean canHaveVisibleDocuments() {
        try {
            FormItemFilterCondition c =
                    getBinderLocalGroupsAuthorityCriteria(2);
            if (c == null || c == FormItemFilterCondition.FALSE) {
                return false;
            }
            if (c == FormItemFilterCondition.TRUE) {
                return true;
            }
            if (c instanceof FormItemFinderCriteria) {
                FormItemFinderCriteria cf = (FormItemFinderCriteria)c;
                return cf.hasConditions();
            }
            if (log.isWarnEnabled()) {
                log.warn("Unexpected authority criteria type: " + c.getClass().getSimpleName() + " , on canHaveVisibleDocuments(), forbidden.");
            }
            return false;
        } catch (SmartCabinetException e) {
            if (log.isWarnEnabled()) log.warn(String.format("Failed on check READ authority at binder %d for user[%d], stop checking and set to forbidden.", binder == null ? 0L : binder.getId(), checkTarget.getId()), e);
            return false;
        } catch (BinderException e) {
            if (log.isWarnEnabled()) log.warn(String.format("Failed on check READ authority at binder %d for user[%d], stop checking and set to forbidden.", binder == null ? 0L : binder.getId(), checkTarget.getId()), e);
            return false;
        }
    }

    /**
     * ACL の制限を受けずに、無条件で無制限でレコードを閲覧できるか。
     * （バインダー自体の読み取り権限を持っているか）
     */
    @Override
    public boolean areAllDocumentsVisible() {
        try {
            FormItemFilterCondition c =
                    getBinderLocalGroupsAuthorityCriteria(2);
            // Only an unconditional TRUE counts. A criteria tree means some records are filtered
            // out, so the answer is false.
            return c != null && c == FormItemFilterCondition.TRUE;
        } catch (SmartCabinetException e) {
            if (log.isWarnEnabled()) log.warn(String.format("Failed on check READ authority at binder %d for user[%d], stop checking and set to forbidden.", binder == null ? 0L : binder.getId(), checkTarget.getId()), e);
            return false;
        } catch (BinderException e) {
            if (log.isWarnEnabled()) log.warn(String.format("Failed on check READ authority at binder %d for user[%d], stop checking and set to forbidden.", binder == null ? 0L : binder.getId(), checkTarget.getId()), e);
            return false;
        }
    }

    /**
     * ACL の制限を受けずに、無条件で無制限でレコードをdeleteできるか。
     * （バインダー自体の削除権限を持っているか）
     */
    @Override
    public boolean areAllDocumentsDeletable() {
        try {
            FormItemFilterCondition c =
                    getBinderLocalGroupsAuthorityCriteria(4);
            // Mode 4 needs TRUE for both the read and the delete permit, so a restricted read
            // permit also makes this false.
            return c != null && c == FormItemFilterCondition.TRUE;
        } catch (SmartCabinetException e) {
            if (log.isWarnEnabled()) log.warn(String.format("Failed on check DELETE authority at binder %d for user[%d], stop checking and set to forbidden.", binder == null ? 0L : binder.getId(), checkTarget.getId()), e);
            return false;
        } catch (BinderException e) {
            if (log.isWarnEnabled()) log.warn(String.format("Failed on check DELETE authority at binder %d for user[%d], stop checking and set to forbidden.", binder == null ? 0L : binder.getId(), checkTarget.getId()), e);
            return false;
        }
    }

    /**
     * フォーム以外のバインダ基本情報（バインダ名称、公開範囲、管理者グループ、表示設定・ダッシュボード設定など）の表示可否。
     */
    @Override
    public boolean isVisibleBasic() {
        // Restricted basic information stays visible only to binder admins and robots. Visibility
        // of the binder itself is not checked here.
        return !binder.isRestrictViewBasic() || isAdmin() || isRobot();
    }

    /**
     * 最初に見つかった「自分以外によるバインダーロック」を取得する。
     */
    public PickupBinder getBinderLock() {
        List<PickupBinder> pickup =
                BinderService.singleton.getBinderLock(binder.getId());
        for (PickupBinder lock : pickup) {
            // Locks held by checkTarget itself are skipped, so the result is null when there are
            // no locks or only the account's own.
            if (lock.getAccountId() != checkTarget.getId()) {
                return lock;
            }
        }
        return null;
    }

    /**
     * 引数のデータレコードに対するアクセス権情報を保持するchecker classを取得する。
     *
     * @return not nullableな checker instance が得られる保証。ただしこれが有効であるかどうかは別判断。
     */
    @Override
    public DocumentAuthorityChecker getDocumentAuthorityChecker(
            DataRecord record) throws BinderException {
        // An invisible binder gets the shared checker whose answers are all false and whose
        // getters return null.
        if (!isVisible()) {
            return cannotDoAnythingWithAnyDocument;
        }

        SmartCabinet cabinet = binder.getSmartCabinet();

        // A binder without a cabinet yields a null form; within the checkers shown, the form is
        // used only by the default checker's isPrintable.
        SmartForm form = cabinet != null ? cabinet.getForm() : null;
        // 管理者の場合、すべてのフラグにて無条件処理可にして返す。
        if (isAdmin() || isRobot()) {
            // Admins and robots get the checker that ignores permission maps and applies only
            // deny-first extensions and locks. Its lock checker also lets them unlock locks held
            // by other accounts.
            return new CanDoAnythingDocumentAuthorityChecker(form, record);
        }

        try {
            // Document managers keep the normal permit checks but may release other accounts'
            // locks. A RoleException is logged and falls through to the default checker.
            if (isDocManager()) {
                return new DocumentManagerAuthorityChecker(form, record);
            }
        } catch (RoleException e) {
            log.error(e.getMessage(), e);
            // 続行
        }

        return new DocumentAuthorityCheckerImpl(form, record);
    }

    /**
     * 実装クラスの最底辺; いかなる条件のレコードでもいかなる操作も不可能.
     */
    private static final DocumentAuthorityChecker cannotDoAnythingWithAnyDocument =
            new DocumentAuthorityChecker() {

        @Override
        public boolean isViewable() {
            return false;
        }

        @Override
        public boolean isPrintable() {
            return false;
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        @Override
        public boolean isDeletable() {
            return false;
        }

        @Override
        public boolean isBulkOperatable() {
            return false;
        }

        @Override
        public List<Integer> getACL(int forAccessMode) {
            // Returns null, as the other checkers in this class also do for getACL.
            return null;
        }

        @Override
        public Account getLockAccount() {
            return null;
        }

        @Override
        public Date getLockDate() {
            return null;
        }

        @Override
        public boolean isLockable() {
            return false;
        }

        @Override
        public boolean isLocked() {
            return false;
        }

        @Override
        public boolean isUnLockable() {
            return false;
        }

        @Override
        public boolean isUnLocked() {
            return false;
        }

        @Override
        public boolean isEditableIfNotLocked() {
            return false;
        }
    };

    /**
     * An inner, non-static class, so it reads binder and checkTarget of the enclosing checker and
     * reuses its cached role answers. Each answer passes three gates in order: deny-first
     * extensions, the binder's permission maps resolved for this record, and the record lock.
     */
    public class DocumentAuthorityCheckerImpl implements DocumentAuthorityChecker {

        private SmartForm form = null;
        /**
         * Created by initLockChecker on first need, so the lock lookup runs only when a
         * lock-related answer is asked for. Subclasses install a different type.
         */
        protected LockAuthorityChecker lockChecker = null;
        private DataRecord record = null;

        protected DataRecord getRecord() {
            return record;
        }

        /**
         * Holds the answer of the last deny-first extension asked about viewing; null means not
         * yet checked. Protected because CanDoAnythingDocumentAuthorityChecker shares it.
         */
        protected Boolean cacheViewableDenied;

        @Override
        public boolean isViewable() {
            if (cacheViewableDenied == null) {
                // Each registered extension is asked in turn and the first denial wins. If binder
                // or record is null while any extension is registered, viewing is denied. With no
                // extensions the cache stays null, so the loop runs again on the next call.
                for (DenyFirstDocumentAuthorityChecker ext : ExtensionPoints.getExtensionPoints().getInstances(DenyFirstDocumentAuthorityChecker.class, null)) {
                    if (binder != null && getRecord() != null) {
                        cacheViewableDenied =
                                ext.isViewableDenied(binder.getId(), getRecord().getRecordId(), checkTarget);
                        if (cacheViewableDenied) {
                            return false;
                        }
                    } else {
                        return false;
                    }
                }
            }
            // Also applies a denial cached by an earlier call.
            if (cacheViewableDenied != null && cacheViewableDenied) {
                return false;
            }
            // ロボットは無条件に閲覧可、それ以外は閲覧権限の有無に依存
            return isRobot() ||
                    BinderAuthorityCheckerImpl.this.isInclude(binder.getPermitRead(), record);
        }

        // 閲覧可能で、かつ印刷が許可されていれば印刷可能
        @Override
        public boolean isPrintable() {
            // Printing needs viewing plus the form's print setting from BinderService; the form
            // may be null when the binder has no cabinet.
            return isViewable() && BinderService.singleton.allowPrintDocument(form);
        }

        private Boolean cacheEditableDenied;
        @Override
        public boolean isEditable() {
            if (cacheEditableDenied == null) {
                for (DenyFirstDocumentAuthorityChecker ext : ExtensionPoints.getExtensionPoints().getInstances(DenyFirstDocumentAuthorityChecker.class, null)) {
                    cacheEditableDenied =
                            ext.isEditableDenied(binder.getId(), getRecord().getRecordId(), checkTarget);
                    if (cacheEditableDenied) {
                        return false;
                    }
                }
            }
            if (cacheEditableDenied != null && cacheEditableDenied) {
                return false;
            }
            if (lockChecker == null) {
                initLockChecker();
            }
            // Edit needs the view and update permits for this record, then the lock rule: allowed
            // when the record is unlocked or locked by checkTarget. For example, if another
            // account holds the lock, isEditableIfNotLocked can be true while this returns false.
            return isEditableIfNotLocked() && lockChecker.isCanDoOperation();
        }

        @Override
        public boolean isDeletable() {
            // Extensions are asked on every call here; the deletion answer is not cached.
            for (DenyFirstDocumentAuthorityChecker ext : ExtensionPoints.getExtensionPoints().getInstances(DenyFirstDocumentAuthorityChecker.class, null)) {
                if (ext.isDeletableDenied(binder.getId(), getRecord().getRecordId(), checkTarget)) {
                    return false;
                }
            }
            if (lockChecker == null) {
                initLockChecker();
            }
            // Deletion needs viewing, the delete permit for this record and passing the lock rule.
            return isViewable() &&
                    BinderAuthorityCheckerImpl.this.isInclude(binder.getPermitDelete(), record)
                    && lockChecker.isCanDoOperation();
        }

        @Override
        public boolean isBulkOperatable() {
            // Only the bulk permit is checked; viewing, deny-first extensions and locks are not
            // consulted.
            return BinderAuthorityCheckerImpl.this.isInclude(binder.getPermitBulkOperation(),
                    record);
        }

        /**
         * Private, so instances come from getDocumentAuthorityChecker or from the subclasses
         * below.
         */
        private DocumentAuthorityCheckerImpl(SmartForm form, DataRecord record) {
            this.form = form;
            this.record = record;
        }

        @Override
        public List<Integer> getACL(int forAccessMode) {
            return null;
        }

        @Override
        public Account getLockAccount() {
            if (lockChecker == null) {
                initLockChecker();
            }
            return lockChecker.getLockAccount();
        }

        @Override
        public Date getLockDate() {
            if (lockChecker == null) {
                initLockChecker();
            }
            return lockChecker.getLockDate();
        }

        @Override
        public boolean isLockable() {
            if (lockChecker == null) {
                initLockChecker();
            }
            // Locking needs the lock-independent edit rights, no current lock, and every lock
            // extension agreeing.
            return isEditableIfNotLocked() && lockChecker.isLockable();
        }

        @Override
        public boolean isLocked() {
            if (lockChecker == null) {
                initLockChecker();
            }
            return lockChecker.isLocked();
        }

        @Override
        public boolean isUnLockable() {
            if (lockChecker == null) {
                initLockChecker();
            }
            // Unlocking needs the lock-independent edit rights plus the lock checker's rule, which
            // differs between the default and document-manager checkers.
            return isEditableIfNotLocked() && lockChecker.isUnLockable();
        }

        @Override
        public boolean isUnLocked() {
            if (lockChecker == null) {
                initLockChecker();
            }
            return lockChecker.isUnLocked();
        }

        @Override
        public boolean isEditableIfNotLocked() {
            // The lock-independent part of editing, shared by isEditable, isLockable and
            // isUnLockable.
            return isViewable() && BinderAuthorityCheckerImpl.this.isInclude(
                    binder.getPermitUpdate(), record);
        }

        // 一部のチェッカーはLockACが違うため、overrideの余地をつくる。
        protected void initLockChecker() {
            // Overridden by DocumentManagerAuthorityChecker to install a lock checker that may
            // release other accounts' locks.
            lockChecker = new LockAuthorityChecker();
        }

        /**
         * １文書に対するロック関連の権限チェックを担うクラス。
         */
        protected class LockAuthorityChecker {

            /**
             * Null when the record is unlocked or the lookup failed. It is read once at
             * construction, so later lock changes are not seen by this instance.
             */
            private DocLock docLock = null;

            // ロック情報の取得に失敗した場合はログのみ出力し、未ロックとして扱う
            private LockAuthorityChecker() {
                try {
                    // Looked up by the record's database id and record id. A null record throws
                    // inside the try, is logged, and the record is then treated as unlocked.
                    docLock =
                            DocLock.getLock(record.getDbId(), record.getRecordId());
                }
                catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }

            public boolean isLocked() {
                return docLock != null;
            }

            protected boolean isLockedByMe() {
                // Compares the locking account's id with checkTarget's id. Callers check isLocked
                // first because docLock is dereferenced here.
                return docLock.getAccountId().intValue() == checkTarget.getId();
            }

            /**
             * そのアカウントに対して、当該文書がロックされていないか、もしくはロックしたのが本人であり、
             * 本人に対しては他ロックの通過が認められているので、OKです
             */
            protected boolean isCanDoOperation() {
                // An operation passes when the record has no lock or checkTarget holds it.
                return !isLocked() || isLockedByMe();
            }

            public boolean isUnLocked() {
                return (docLock == null);
            }

            /**
             * Cached result of the DataRecordLockExtension vote on locking; null until first
             * asked.
             */
            private Boolean extensionsCache_lock;

            public boolean isLockable() {
                if (!isUnLocked()) {
                    return false;
                }
                if (extensionsCache_lock != null) {
                    return extensionsCache_lock;
                }
                // All registered extensions must allow locking. The first refusal is cached and
                // returned, and with no extensions the answer is true.
                for (DataRecordLockExtension ext : ExtensionPoints.getExtensionPoints().getInstances(DataRecordLockExtension.class, null)) {
                    if (!ext.canLock(checkTarget, binder, record)) {
                        extensionsCache_lock = false;
                        return false;
                    }
                }
                extensionsCache_lock = true;
                return true;
            }

            private Boolean extensionsCache_unlock;

            /**
             * Package-private so the document-manager subclass can reuse the extension vote
             * without the owner rule.
             */
            boolean isUnlockable_ExtensionsOnly() {
                if (extensionsCache_unlock != null) {
                    return extensionsCache_unlock;
                }
                for (DataRecordLockExtension ext : ExtensionPoints.getExtensionPoints().getInstances(DataRecordLockExtension.class, null)) {
                    if (!ext.canUnlock(checkTarget, binder, record)) {
                        extensionsCache_unlock = false;
                        return false;
                    }
                }
                extensionsCache_unlock = true;
                return true;
            }

            public boolean isUnLockable() {
                // The default rule is that only the lock owner may unlock, and only if every lock
                // extension agrees.
                boolean basic = isLocked() && isLockedByMe();
                if (!basic) {
                    return false;
                }
                return isUnlockable_ExtensionsOnly();
            }

            public Account getLockAccount() {
                if (docLock != null) {
                    return docLock.getAccount();
                }
                return null;
            }

            public Date getLockDate() {
                if (docLock != null) {
                    return docLock.getLockDate();
                }
                return null;
            }

        }

    }

    /**
     * 取り扱う binder各項目に応じて、ローカルグループの情報を収集して、 それらがカバーするデータレコードを表す Crietiriaを返す。
     *
     * @throws BinderException
     */
    private FormItemFilterCondition getBinderLocalGroupsDynamicCriteria(
            Binder binder, Map<String, BinderLocalGroup> groupMap)
            throws SmartCabinetException, BinderException {
        // Builds an OR of record-dependent conditions, one per applicable local group. Form-item
        // groups contribute a worker for their form item, and role groups contribute a registrant
        // or updater match on checkTarget.
        SmartCabinet cabinet = binder.getSmartCabinet();
        SmartForm smartForm = cabinet.getForm();
        FormItemFinder itemFinder =
                cabinet.getManager().getFormItemFinder();
        FormItemFinderCriteria c = itemFinder.createCriteria("OR");

        for (BinderLocalGroup group : groupMap.values()) {
            if (group instanceof BinderLocalGroup_FormItemImpl) {
                // Form-item groups store the form item id as a string; a non-numeric id throws
                // NumberFormatException, which is not caught here. Ids missing from the form are
                // logged and skipped.
                Integer itemId =
                        Integer.parseInt(((BinderLocalGroup_FormItemImpl)group).getId());
                FormItem formItem = (FormItem) smartForm.getItemMap().get(itemId);
                if (formItem == null) {
                    log.info("FormItem [id=" + itemId + "] not found, ignore.");
                    continue;
                }
                FormItemFilterCondition w = null;
                // For account-list items, the worker's selected list becomes the ids of
                // checkTarget plus its superordinate accounts. If fetching the superordinates
                // fails, the error is logged and the worker is still added.
                if ((w = itemFinder.createWorker(formItem, cabinet)) instanceof AccountListDataFinder) {
                    // 対象ユーザーとその上位者を選択値とする
                    try {
                        AccountList list =
                                checkTarget.getSuperordinateAccountList(0);
                        list.add(checkTarget);
                        ((AccountListDataFinder)w).setSelectedList((List) list.getIdList());
                    } catch (Exception e) {
                        log.error("failed to get superordinate accounts for user " + checkTarget, e);
                    }
                }
                if (w != null) {
                    c.addCondition(w);
                }
            }
            else if (group instanceof BinderLocalGroup_RoleImpl) {
                String role =
                        ((BinderLocalGroup_RoleImpl)group).getType();
                RegAccountDataFinder finder = null;
                // Only the DocRegAccount and DocUpdAccount roles add conditions, on REG_ACCOUNT
                // and UPD_ACCOUNT selected with checkTarget's id. Other role types add nothing
                // here.
                if (role.equals("DocRegAccount")) {
                    finder = new RegAccountDataFinder(cabinet, "REG_ACCOUNT");
                }
                else if (role.equals("DocUpdAccount")) {
                    finder = new RegAccountDataFinder(cabinet, "UPD_ACCOUNT");
                }
                if (finder != null) {
                    finder.setSelectedAccountList(new AccountList(
                            String.valueOf(checkTarget.getId())));
                    c.addCondition(finder);
                }
            }
        }
        // When no group produced a condition, FALSE is returned instead of an empty OR, so callers
        // treat it as matching no records.
        return c.hasConditions() ? c : FormItemFilterCondition.FALSE;
    }

    /**
     * 非対応メソッド： 常に false を返す。
     */
    @Override
    public boolean canHaveDocumentACL(int forAccessMode) {
        return false;
    }

    /**
     * An OR of two conditions: records locked by checkTarget, or records in unlocked status, which
     * leaves out records locked by other accounts. addAuthorityCriteria uses it for update and
     * delete.
     */
    public FormItemFinderCriteria getDocLockCriteria() throws Exception {
        SmartCabinet cabinet = binder.getSmartCabinet();
        FormItemFinder itemFinder = cabinet.getManager().getFormItemFinder();
        FormItemFinderCriteria c = itemFinder.createCriteria("OR");
        String[] acc = { String.valueOf(checkTarget.getId()) };
        c.addCondition(new DocLockFilterRecordAccount(cabinet).getFormItemFinderWorkers(cabinet, acc));
        // アンロック状態の文書
        String[] status = { "Filter.Status.unlock" };
        c.addCondition(new DocLockFilterRecordStatus(cabinet).getFormItemFinderWorkers(cabinet, status));

        return c;
    }

    /**
     * 指定アクセスモードで参照できるレコードのリストを返す。
     */
    @Override
    public DataRecordSet findAccessibleRecords(int forAccessMode, DatabaseSession db,
            DataRecordFinderCriteria criteria,
            SmartCabinet cabinet, Locale locale) throws Exception {
        // READ(2), UPDATE(3), DELETE(4) のみ対応
        if (forAccessMode != 2 &&
                forAccessMode != 3 &&
                forAccessMode != 4) {
            // Only modes 2, 3 and 4 are accepted; any other mode throws before the criteria is
            // changed.
            throw new NotImplementedException("Access mode " + forAccessMode
                    + " is not supported.");
        }
        // Changes the caller's criteria in place by appending the permission condition and, for
        // modes 3 and 4, the lock condition.
        addAuthorityCriteria(forAccessMode, criteria);
        DataRecordSet result =
                cabinet.getDatabase().findRecord(db, criteria, checkTarget, locale);

        if (result.isEmpty()) {
            return result;
        }

        // Every form item that implements BinderAuthorityCheckerExtension may narrow the result in
        // turn; the loop stops once the set is empty.
        for (FormItem item : cabinet.getForm()
                .getItemList(
                        BeanFilter.isInstanceOf(BinderAuthorityCheckerExtension.class))) {
            result =
                    ((BinderAuthorityCheckerExtension)item).filterAccessibleRecords(db,
                            binder, result, forAccessMode, checkTarget);
            if (result.isEmpty()) {
                break;
            }
        }
        return result;
    }

    /**
     * Unlike findAccessibleRecords, this accepts any mode: through the switch, 1 maps to the
     * create permit and any mode outside 1 to 4 maps to the bulk permit. The lock condition is
     * added only for 3 and 4.
     */
    public void addAuthorityCriteria(int forAccessMode,
            DataRecordFinderCriteria criteria)
            throws SmartCabinetException, BinderException, Exception {
        // BinderPermission,Lockから対象レコードの検索条件生成
        criteria.getFormItemFinderCriteria().addCondition(getBinderLocalGroupsAuthorityCriteria(forAccessMode));
        // UPDATE/DELETE権限の場合は、本人によるロックまたはアンロック状態の条件を加える
        if (forAccessMode == 3
                || forAccessMode == 4) {
            FormItemFinderCriteria lockCondition = getDocLockCriteria();
            if (lockCondition != null)
                criteria.getFormItemFinderCriteria().addCondition(lockCondition);
        }
    }

    /**
     * READ/UPDATE/DELETE の場合に、ユーザーが保持するアクセス権に基づく条件を検索条件に加える。
     */
    @Override
    public void modifyCriteria(int forAccessMode,
            DataRecordFinderCriteria criteria) throws Exception {
        // Unlike addAuthorityCriteria, no lock condition is added, and modes other than 2 to 4
        // leave the criteria unchanged.
        if (forAccessMode == 2
                || forAccessMode == 3
                || forAccessMode == 4) {
            criteria.getFormItemFinderCriteria().addCondition(getBinderLocalGroupsAuthorityCriteria(forAccessMode));
        }
    }

    /**
     * 文書管理者向けのチェッカー
     *
     */
    class DocumentManagerAuthorityChecker extends DocumentAuthorityCheckerImpl {

        DocumentManagerAuthorityChecker(SmartForm form, DataRecord record) {
            super(form, record);
        }

        /**
         * Swaps in the lock checker that may release any lock. The view, edit and delete permit
         * checks stay those of the default checker.
         */
        @Override
        protected void initLockChecker() {
            lockChecker = new DocumentManagerLockAuthorityChecker();
        }

        /**
         * 文書管理者に対して、本人以外によるロックの解除を許可するクラス。
         */
        class DocumentManagerLockAuthorityChecker extends LockAuthorityChecker {

            DocumentManagerLockAuthorityChecker() {
                super();
            }

            @Override
            public boolean isUnLockable() {
                // Any account's lock may be released as long as every lock extension agrees. The
                // outer isUnLockable still requires the lock-independent edit rights.
                if (!super.isLocked()) {
                    return false;
                }


                return isUnlockable_ExtensionsOnly();
            }

        }

    }

    /**
     * 全操作可能レコードアクセスチェッカー（管理者・ロボット向け）。
     * 拡張による拒否とロックのみを判定する。
     *
     */
    public class CanDoAnythingDocumentAuthorityChecker extends
            DocumentManagerAuthorityChecker {

        /**
         * Extends the document-manager checker, so it also inherits the lock checker that can
         * release other accounts' locks.
         */
        private CanDoAnythingDocumentAuthorityChecker(SmartForm form,
                DataRecord record) {
            super(form, record);
        }

        private Boolean cachePrintableDenied;

        @Override
        public boolean isViewable() {
            // Permission maps are not consulted. A denial cached earlier short-circuits, but a
            // non-denial is checked again on every call. With any extension registered, a null
            // binder or record denies.
            if (cacheViewableDenied != null && cacheViewableDenied) {
                return false;
            }
            for (DenyFirstDocumentAuthorityChecker ext : ExtensionPoints.getExtensionPoints().getInstances(DenyFirstDocumentAuthorityChecker.class, null)) {
                if (binder != null && getRecord() != null) {
                    cacheViewableDenied =
                            ext.isViewableDenied(binder.getId(), getRecord().getRecordId(), checkTarget);
                    if (cacheViewableDenied) {
                        return false;
                    }
                } else {
                    return false;
                }
            }
            return true;
        }

        @Override
        public boolean isPrintable() {
            if (cachePrintableDenied != null && cachePrintableDenied) {
                return false;
            }
            // Printing is refused only when an extension denies viewing; the form's print setting
            // used by the default checker is not consulted.
            for (DenyFirstDocumentAuthorityChecker ext : ExtensionPoints.getExtensionPoints().getInstances(DenyFirstDocumentAuthorityChecker.class, null)) {
                cachePrintableDenied =
                        ext.isViewableDenied(binder.getId(), getRecord().getRecordId(), checkTarget);
                if (cachePrintableDenied) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public List<Integer> getACL(int forAccessMode) {
            return null;
        }

        private Boolean cacheEditableDenied;

        @Override
        public boolean isEditable() {
            if (cacheEditableDenied == null) {
                for (DenyFirstDocumentAuthorityChecker ext : ExtensionPoints.getExtensionPoints().getInstances(DenyFirstDocumentAuthorityChecker.class, null)) {
                    cacheEditableDenied =
                            ext.isEditableDenied(binder.getId(), getRecord().getRecordId(), checkTarget);
                    if (cacheEditableDenied) {
                        return false;
                    }
                }
            }
            if (cacheEditableDenied != null && cacheEditableDenied) {
                return false;
            }
            if (lockChecker == null) {
                initLockChecker();
            }
            // Only deny-first extensions and the lock rule apply; no update or read permit is
            // checked.
            return lockChecker.isCanDoOperation();
        }

        private Boolean cacheOrgEditableDenied;

        @Override
        public boolean isEditableIfNotLocked() {
            // Ignores both locks and permits, so for admins and robots isLockable and isUnLockable
            // depend only on this extension check and the lock checker.
            if (cacheOrgEditableDenied != null && cacheOrgEditableDenied) {
                return false;
            }
            for (DenyFirstDocumentAuthorityChecker ext : ExtensionPoints.getExtensionPoints().getInstances(DenyFirstDocumentAuthorityChecker.class, null)) {
                cacheOrgEditableDenied =
                        ext.isEditableDenied(binder.getId(), getRecord().getRecordId(), checkTarget);
                if (cacheOrgEditableDenied) {
                    return false;
                }
            }
            return true;
        }

        private Boolean cacheDeletableDenied;
        @Override
        public boolean isDeletable() {
            if (cacheDeletableDenied == null) {
                for (DenyFirstDocumentAuthorityChecker ext : ExtensionPoints.getExtensionPoints().getInstances(DenyFirstDocumentAuthorityChecker.class, null)) {
                    cacheDeletableDenied =
                            ext.isDeletableDenied(binder.getId(), getRecord().getRecordId(), checkTarget);
                    if (cacheDeletableDenied) {
                        return false;
                    }
                }
            }
            if (cacheDeletableDenied != null && cacheDeletableDenied) {
                return false;
            }
            if (lockChecker == null) {
                initLockChecker();
            }
            // Deletion likewise ignores the read and delete permits; only extensions and the lock
            // rule apply.
            return lockChecker.isCanDoOperation();
        }

        private Boolean cacheBulkOperatableDenied;
        @Override
        public boolean isBulkOperatable() {
            if (cacheBulkOperatableDenied != null && cacheBulkOperatableDenied) {
                return false;
            }
            for (DenyFirstDocumentAuthorityChecker ext : ExtensionPoints.getExtensionPoints().getInstances(DenyFirstDocumentAuthorityChecker.class, null)) {
                // Asks isBulkOperatableDenied with the binder id only, since a bulk operation is
                // not tied to one record.
                cacheBulkOperatableDenied =
                        ext.isBulkOperatableDenied(binder.getId(), checkTarget);
                if (cacheBulkOperatableDenied) {
                    return false;
                }
            }
            return true;
        }

    }

    /**
     * ワークフロー拡張の項目アクセス制御をリフレクションで取得する。取得できなければ null を返す。
     */
    @Override
    public FormItemAccessControl getFormItemAccessControl() throws Exception {
        // Loads the workflow permissions class by name and builds it through reflection with a
        // (Binder, Account) constructor, so the class need not be present at compile time. Any
        // failure, including the class being absent, is logged and yields null.
        try {
            @SuppressWarnings("rawtypes")
            Class clazz =
                    Class.forName("jp.co.fenritia.hibiki.workflow.smartdb.WorkflowPermissions");
            @SuppressWarnings({ "rawtypes", "unchecked" })
            Constructor constructor =
                    clazz.getConstructor(Binder.class, Account.class);
            return (FormItemAccessControl)constructor.newInstance(binder, checkTarget);
        } catch (Exception e) {
            log.error(String.format("faild to getFormItemAccessControl. " +
                    "binderId %d, account %s", binder.getId(), checkTarget.toString()), e);
            return null;
        }
    }

    /**
     * 指定アクセスモードに対応する権限リストを元に、アドホック・クリテリアを生成する。
     *
     * @param accessMode
     * @return
     * @throws SmartCabinetException
     */
    private FormItemFilterCondition getBinderLocalGroupsAuthorityCriteria(
            int accessMode) throws SmartCabinetException, BinderException {
        // 管理者およびロボットであるなら、無条件で通過可能にするため、TRUEを返す
        if (isAdmin() || isRobot()) {
            // Admins and robots bypass every permission map.
            return FormItemFilterCondition.TRUE;
        }

        switch (accessMode) {
        case 1:
            return getBinderLocalGroupsCriteria(binder.getPermitCreate());
        case 2:
            return getBinderLocalGroupsCriteria(binder.getPermitRead());
        // Update needs both the read and update permits. Either one FALSE gives FALSE, and two
        // non-TRUE conditions are joined with AND. Otherwise the non-TRUE side is returned, or
        // TRUE when both are TRUE. Example: read TRUE and update a criteria C returns C.
        case 3:
            //READ＆UPDATE
            FormItemFilterCondition c1 =
                    getBinderLocalGroupsCriteria(binder.getPermitRead());
            FormItemFilterCondition c2 =
                    getBinderLocalGroupsCriteria(binder.getPermitUpdate());
            if (c1 == FormItemFilterCondition.FALSE || c2 == FormItemFilterCondition.FALSE)
                return FormItemFilterCondition.FALSE;
            if (c1 != FormItemFilterCondition.TRUE && c2 != FormItemFilterCondition.TRUE) {
                FormItemFinder itemFinder = binder.getSmartCabinet().getManager().getFormItemFinder();
                FormItemFinderCriteria criteria = itemFinder.createCriteria("AND");
                criteria.addCondition(c1);
                criteria.addCondition(c2);
                return criteria;
            }
            return c1 == FormItemFilterCondition.TRUE ? c2 : c1;
        // The same combination as mode 3, with the delete permit in place of the update permit.
        case 4:
            // READ＆DELETE
            c1 =
                    getBinderLocalGroupsCriteria(binder.getPermitRead());
            c2 =
                    getBinderLocalGroupsCriteria(binder.getPermitDelete());
            if (c1 == FormItemFilterCondition.FALSE || c2 == FormItemFilterCondition.FALSE)
                return FormItemFilterCondition.FALSE;
            if (c1 != FormItemFilterCondition.TRUE && c2 != FormItemFilterCondition.TRUE) {
                FormItemFinder itemFinder = binder.getSmartCabinet().getManager().getFormItemFinder();
                FormItemFinderCriteria criteria = itemFinder.createCriteria("AND");
                criteria.addCondition(c1);
                criteria.addCondition(c2);
                return criteria;
            }
            return c1 == FormItemFilterCondition.TRUE ? c2 : c1;
        default:
            // Any mode outside 1 to 4 uses the bulk-operation permit.
            return getBinderLocalGroupsCriteria(binder.getPermitBulkOperation());
        }
    }

    /**
     * Uses the same mode numbers, but modes 3 and 4 use the update or delete permit alone, without
     * combining it with the read permit.
     */
    public FormItemFilterCondition getDocAuthorityCriteria(int mode) throws SmartCabinetException,
            BinderException {
        // 管理者およびロボットであるなら、無条件で通過可能にするため、TRUEを返す
        if (isAdmin() || isRobot()) {
            return FormItemFilterCondition.TRUE;
        }

        switch (mode) {
        case 1:
            return getBinderLocalGroupsCriteria(binder.getPermitCreate());
        case 2:
            return getBinderLocalGroupsCriteria(binder.getPermitRead());
        case 3:
            return getBinderLocalGroupsCriteria(binder.getPermitUpdate());
        case 4:
            return getBinderLocalGroupsCriteria(binder.getPermitDelete());
        default:
            return getBinderLocalGroupsCriteria(binder.getPermitBulkOperation());
        }
    }

    /**
     * Read Permissionにバインダ参照者が指定されているか調べる。
     * isVisibleによる可視チェックが省略されるので、取り扱いに注意が必要。
     *
     */
    private boolean includesBinderViewer(Collection<BinderLocalGroup> groups)
            throws BinderException {
        // Looks for the BinderReader role by group type, whereas isInclude looks for it by map
        // key.
        for (BinderLocalGroup group : groups) {
            if (group instanceof BinderLocalGroup_RoleImpl) {
                String role =
                        ((BinderLocalGroup_RoleImpl)group).getType();
                if (role.equals("BinderReader")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 指定したMapがカバーするデータレコードの存在するグループを取得する。
     *
     * @see #getBinderLocalGroupsDynamicCriteria(Binder, Map)
     */
    private FormItemFilterCondition getBinderLocalGroupsCriteria(
            Map<String, BinderLocalGroup> map)
            throws SmartCabinetException, BinderException {

        // 権限リストにバインダ参照者が含まれ、バインダが可視である場合、
        // 参照可能なデータレコードは無制限
        boolean inclRobot = includesBinderViewer(map.values());
        // A BinderReader role grants every record only while the binder is visible to checkTarget;
        // otherwise checking continues with the other groups.
        if (inclRobot && isVisible())
            return FormItemFilterCondition.TRUE;
        // とりあえず無条件通しリストを舐める「だけの」処理
        for (BinderLocalGroup group : map.values()) {
            // A role group whose members include checkTarget grants every record. BinderReader
            // groups are skipped because they were handled above.
            if (group instanceof BinderLocalGroup_RoleImpl) {
                String role =
                        ((BinderLocalGroup_RoleImpl)group).getType();
                if (role.equals("BinderReader")) {
                    // バインダ参照者はここでは無視
                    continue;
                }
                // 操作権限が含まれているなら、無条件通しが設定されていることになるのでTRUEを返す
                AccountList accts =
                        ((BinderLocalGroup_RoleImpl)group).getMember(binder);
                if (accts != null
                        && accts.indirectlyContainsAccount(checkTarget)) {
                    return FormItemFilterCondition.TRUE;
                }
            }
        }
        // Otherwise falls back to record-dependent conditions, or to FALSE when none apply.
        return getBinderLocalGroupsDynamicCriteria(binder, map);
    }

}
