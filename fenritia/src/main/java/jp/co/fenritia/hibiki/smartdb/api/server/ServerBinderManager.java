/*
 * Server-side binder manager that serves the binder API by wrapping the platform's binder objects
 * in API adapters and running each operation against its own database session. Reads fetch binders
 * through ServerService.getBinder, and load adds a visibility check for the session user's
 * account. Deletes, saves and purges open a session, begin a transaction and commit, rolling back
 * and rethrowing on any exception and closing the session in finally. Edit locks on definitions
 * and on documents are read from pickup records and are set or released through BinderService
 * after an authority check for the session user. Binder-key overloads, other than purgeBinder,
 * resolve the key with findBinderIdByKey and then work on the id, while cabinets reuse the binder
 * load, save and delete paths.
 */
package jp.co.fenritia.hibiki.smartdb.api.server;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.fenritia.hibiki.api.common.criteria.HbkCriteria;
import jp.co.fenritia.hibiki.api.smartdb.SmartLock;
import jp.co.fenritia.hibiki.smartdb.api.APIBinder;
import jp.co.fenritia.hibiki.smartdb.api.APICabinet;
import jp.co.fenritia.hibiki.smartdb.api.APIFormDefn;
import jp.co.fenritia.hibiki.smartdb.api.APIItemDefn;
import jp.co.fenritia.hibiki.smartdb.api.APIMatryoshka;
import jp.co.fenritia.hibiki.smartdb.api.BinderAuthority;
import jp.co.fenritia.hibiki.smartdb.api.BinderManager;
import jp.co.fenritia.hibiki.smartdb.api.BinderSearchCondition;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.api.exceptions.AuthorityException;
import jp.co.fenritia.hibiki.smartdb.api.exceptions.NotFoundException;
import jp.co.fenritia.hibiki.smartdb.api.service.DataConverter;
import jp.co.fenritia.hibiki.smartdb.api.service.ServerService;
import jp.co.fenritia.hibiki.smartdb.api.service.SmartLockImpl;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.action.ExportDefinitionsAction;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.BinderComparator;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.BinderList;
import jp.co.fenritia.insuite.brd.binder.PickupBinder;
import jp.co.fenritia.insuite.brd.binder.impl.BinderAuthorityCheckerImpl;
import jp.co.fenritia.insuite.brd.binder.impl.dao.PickupDAO;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seasar.framework.util.StringUtil;

public class ServerBinderManager implements BinderManager {
    private static final Log log = LogFactory.getLog(ServerBinderManager.class);
    /**
     * Source of the session user and the context; every account lookup, the copy locale and the
     * checkAuthority flag read by save come from it.
     */
    private SmartdbAPI api;

    public ServerBinderManager(SmartdbAPI api) {
        this.api = api;
    }

    /**
     * Returns null for a null argument or for an id that ServerService.getBinder doesn't find;
     * otherwise the copy is made with the context locale and wrapped. It calls
     * ServerService.getBinder directly rather than load, so no visibility check is made here.
     */
    public APIBinder copyBinder(APIBinder binder) throws Exception {
        if( binder == null )
           return null;

        Binder _binder = ServerService.getBinder(binder.getId());

        if( _binder == null )
            return null;

        Binder.CopiedBinder copied = _binder.copy(api.getContext().getLocale());

        return new ServerAPIBinder(copied);
    }

    /**
     * バインダを削除する
     */
    public void deleteBinder(long binderId) throws Exception {
        // A missing binder is an error here, not a silent return as in loadBinder.
        Binder binder = ServerService.getBinder(binderId);
        if (binder == null) {
            throw new NotFoundException("tried to delete binder["+binderId+"] which is not existed, ignored");
        }
        // Both locks are checked: a lock held by another account aborts the delete, while no lock
        // or a lock held by the session user lets it go ahead. getBinderDefinitionLock and
        // getBinderDocumentsLock also return null when reading the lock fails, so a failed read
        // counts as unlocked.
        SmartLock lock = this.getBinderDefinitionLock(binderId);
        if (lock != null && lock.getLockAccount().getId() != api.getSessionUser().getId()) {
            throw new AuthorityException("cannot delete definition locked binder["+binderId+"], abort");
        }
        lock = this.getBinderDocumentsLock(binderId);
        if (lock != null && lock.getLockAccount().getId() != api.getSessionUser().getId()) {
            throw new AuthorityException("cannot delete documents locked binder["+binderId+"], abort");
        }

        // db stays null if getDatabaseSession throws, hence the null checks; rollback comes before
        // the rethrow so nothing from a failed delete is committed, and close runs on both paths.
        DatabaseSession db = null;

        try {
            db = Application.getHibikiApplication().getDatabaseSession();
            db.beginTransaction();
            BinderService.singleton.delete(db, binder);
            db.commit();
        } catch (Exception e) {
            if (db != null) {
                db.rollback();
            }
            throw e;
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * バインダIDを指定して、バインダを読み込む
     */
    @Override
    public APIBinder loadBinder(long binderId) throws Exception {
        // Null for an unknown id; a binder the session user can't see raises AuthorityException
        // from load instead.
        Binder binder = load(binderId);

        if (binder == null) {
            return null;
        }

        return new ServerAPIBinder(binder);
    }

    /**
     * Shared by loadBinder, loadCabinet and getChildren: fetches the binder and, if found, asks
     * its authority checker for the session user's account whether it is visible.
     */
    private Binder load(long id) throws Exception {
        Binder binder = ServerService.getBinder(id);

        if (binder == null) {
            return null;
        }

        // The flag is a local constant, so the visibility check runs on every call; unlike save,
        // no API context value can switch it off.
        boolean checkAuthority = true;

        if (checkAuthority) {
            BinderAuthorityChecker checker = binder.getAuthorityChecker(ServerService.getInsuiteAccount(api.getSessionUser()));
            if (!checker.isVisible()) {
                throw new AuthorityException("loadBinder denied on binder/cabinet [" + id
                        + "] for " + api.getSessionUser());
            }
        }

        return binder;
    }

    /**
     * バインダキーを指定して、対象のバインダを読み込む
     */
    public APIBinder loadBinder(String binderKey) throws Exception {
        // Any exception from the key lookup passes through to the caller unchanged.
        return loadBinder(findBinderIdByKey(binderKey));
    }

    /**
     * 新規バインダを作成する
     */
    @Override
    public APIBinder newBinder() throws Exception {
        // The binder is created for the session user's account and given type 1; nothing is stored
        // until saveBinder is called with the wrapper.
        Binder binder = BRD.getBinderFactory().createNewBinder(ServerService.getInsuiteAccount(api.getSessionUser()));
        binder.setType(1);

        return new ServerAPIBinder(binder);
    }

    /**
     * バインダを保存する
     */
    @Override
    public void saveBinder(APIBinder binder) throws Exception {
        // The cast requires a ServerAPIBinder such as newBinder or loadBinder return; any other
        // APIBinder implementation fails with ClassCastException.
        Binder _binder = ((ServerAPIBinder)binder).getAdaptee();

        // The key is validated only when it is non-empty; StringUtil.isEmpty is true for both null
        // and "", so either skips checkBinderKey.
        if (!StringUtil.isEmpty(binder.getBinderKey())) {
            BinderService.singleton.checkBinderKey(_binder, binder.getBinderKey());
        }

        save(_binder);
    }

    /**
     * Shared by saveBinder and saveCabinet; an id of -1 means insert, any other id means update.
     */
    private void save(Binder _binder) throws Exception {
        DatabaseSession db = null;

        try {
            db = Application.getHibikiApplication().getDatabaseSession();
            db.beginTransaction();

            if (_binder.getId() == -1) {
                BinderService.singleton.insert(db, _binder);
            } else {
                // The check defaults to on; only a Boolean stored in the API context under
                // "checkAuthority" can turn it off, and a value of any other type is ignored. With
                // it off, Binder.update is called directly instead of BinderService.update.
                // Inserts never read the flag.
                boolean checkAuthority = true;
                if (api.getContext("checkAuthority") instanceof Boolean) {
                    checkAuthority = (Boolean)api.getContext("checkAuthority");
                }

                if (checkAuthority) {
                    BinderService.singleton.update(db, _binder, ServerService.getInsuiteAccount(api.getSessionUser()));
                } else {
                    _binder.update(db, ServerService.getInsuiteAccount(api.getSessionUser()));
                }
            }

            db.commit();
        } catch (Exception e) {
            if (db != null) {
                db.rollback();
            }
            throw e;
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * バインダ検索のためのクエリ用オブジェクトを取得する
     */
    @Override
    public BinderSearchCondition createBinderSearchCondition() throws Exception {
        // getSearchResult casts conditions to ServerBinderSearchCondition, so conditions should
        // come from here or from orCondition.
        return new ServerBinderSearchCondition();
    }

    /**
     * 対象のバインダの文書データ編集ロック情報を返す
     */
    public SmartLock getBinderDocumentsLock(long binderId) {
        // Looks up pickup records of type 3, which getBinderLockByType maps to DocumentsInBinder.
        // Any exception is logged and swallowed, so null means either no lock or a failed read.
        // The session is only read from, so no transaction is opened.
        SmartLock lock = null;
        DatabaseSession db = null;
        try {
            db = Application.getHibikiApplication().getDatabaseSession();
            lock = getBinderLockByType(db, 3, binderId);
        } catch(Exception e) {
            log.error("Failed to getBinderDocumentsLock for binder:"+binderId, e);//ignore exception, return null
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return lock;
    }

    /**
     * 対象のバインダの定義データ編集ロック情報を返す
     */
    public SmartLock getBinderDefinitionLock(long binderId) {
        // Same as getBinderDocumentsLock but for pickup type 4, mapped to BinderDefinition; null
        // again covers both no lock and a failed read.
        SmartLock lock = null;
        DatabaseSession db = null;
        try {
            db = Application.getHibikiApplication().getDatabaseSession();
            lock = getBinderLockByType(db, 4, binderId);
        } catch(Exception e) {
            log.error("Failed to getBinderDefinitionLock for binder:"+binderId, e);//ignore exception, return null
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return lock;
    }

    /**
     * offset, limitで指定した範囲のバインダを検索する
     */
    @Override
    public List<APIBinder> getSearchResult(BinderSearchCondition searchCondition,
                                           int offset, Integer limit)
            throws Exception {
        // The DAO is given the session user's account along with offset and limit, and each Binder
        // it returns is wrapped in a ServerAPIBinder in the same order.
        List<Binder> list = BRD.getBinderDAO().findObjectList(
                (ServerBinderSearchCondition) searchCondition,
                ServerService.getInsuiteAccount(api.getSessionUser()),
                offset,
                limit);
        List<APIBinder> result = new ArrayList<APIBinder>();

        for (Binder binder : list) {
            APIBinder apiBinder = new ServerAPIBinder(binder);
            result.add(apiBinder);
        }

        return result;
    }

    /**
     * 検索条件に一致したバインダの件数を取得する
     */
    public int getSearchResultCount(BinderSearchCondition searchCondition) throws Exception {
        // The count is the size of the list getSearchResult returns for offset 0 and a null limit,
        // so every matching binder is fetched and wrapped just to be counted.
        return getSearchResult(searchCondition, 0, null).size();
    }

    /**
     * 対象のバインダの文書データが編集ロックされている場合はtrue,そうでない場合はfalseを返す
     */
    public boolean isBinderDocumentsLocked(long binderId) {
        // Only a yes or no from BinderService; getBinderDocumentsLock is the call that tells who
        // holds the lock.
        return BinderService.singleton.isBinderLocked(binderId);
    }

    /**
     * 対象のバインダの定義データが編集ロックされている場合はtrue,そうでない場合はfalseを返す
     */
    public boolean isBinderDefinitionLocked(long binderId) {
        return BinderService.singleton.isBinderDefLocked(binderId);
    }

    /**
     * 対象のバインダの文書データの編集ロックをかける
     */
    public SmartLock lockBinderDocuments(long binderId) throws NotFoundException, AuthorityException {
        // Steps in order: fetch the binder (BinderException becomes NotFoundException), return
        // null if the documents are already locked by anyone, resolve the session account (failure
        // becomes RuntimeException), require canLock, then lock. Unlike lockBinderDefinition, an
        // existing lock is not handed back to its holder.
        Binder binder;
        try {
            binder = ServerService.getBinder(binderId);
        } catch (BinderException e) {
            throw new NotFoundException(e);
        }
        if (binder == null) {
            throw new NotFoundException("binder["+binderId+"] not found");
        }
        BinderService service = BinderService.singleton;
        if (service.isBinderLocked(binderId)) {
            return null;
        }
        Account user;
        try {
            user = ServerService.getInsuiteAccount(api.getSessionUser()); 
        } catch (Exception e) {
            log.error("getInsuiteAccount() error", e);
            throw new RuntimeException(e);
        }
        BinderAuthorityCheckerImpl bac = (BinderAuthorityCheckerImpl) binder.getAuthorityChecker(user);
        if (!bac.canLock()) {
            throw new AuthorityException("authority denied on unlock binder["+binderId+"] documents");
        }
        PickupBinder pickup = null;
        DatabaseSession db = null;
        try {
            db = Application.getHibikiApplication().getDatabaseSession();
            // The session is closed in finally without a transaction; any failure in lockBinder is
            // logged and rethrown unchecked.
            pickup = service.lockBinder(db, binderId);
        } catch (Exception e) {
            log.error("Failed to lock binder:"+binderId+" documents", e);
            throw new RuntimeException(e);
        } finally  {
            if (db != null) {
                db.close();
            }
        }
        SmartLock lock = null;
        if (pickup != null) {
            // Built the same way as in getBinderLockByType; a null pickup from lockBinder leaves
            // the result null.
            lock = new SmartLockImpl(pickup.getAccountId(), pickup.getDate(), SmartLock.LockType.DocumentsInBinder, pickup.getCount() == 1);
        }
        return lock;
    }

    /**
     * 対象のバインダの定義データの編集ロックをかける
     */
    public SmartLock lockBinderDefinition(long binderId) throws NotFoundException, AuthorityException {
        Binder binder;
        try {
            binder = ServerService.getBinder(binderId);
        } catch (BinderException e) {
            throw new NotFoundException(e);
        }
        if (binder == null) {
            throw new NotFoundException("binder["+binderId+"] not found");
        }
        Account user;
        try {
            user = ServerService.getInsuiteAccount(api.getSessionUser()); 
        } catch (Exception e) {
            log.error("getInsuiteAccount() error", e);
            throw new RuntimeException(e);
        }

        // An existing definition lock held by the session user is returned as is, so calling again
        // is harmless, while one held by someone else gives null. Since getBinderDefinitionLock
        // returns null on a failed read, such a failure goes on to try the lock.
        SmartLock lock = this.getBinderDefinitionLock(binderId);
        if (lock != null) {
            // binder already locked,
            return (lock.getLockAccount().getId() == user.getId() ? lock : null);
        }

        // canDefLock is checked only when no lock exists, so a holder gets the lock back without
        // this check.
        BinderAuthorityCheckerImpl bac = (BinderAuthorityCheckerImpl) binder.getAuthorityChecker(user);
        if (!bac.canDefLock()) {
            throw new AuthorityException("authority denied on unlock binder["+binderId+"] definition");
        }

        PickupBinder pickup = null;
        DatabaseSession db = null;
        try {
            db = Application.getHibikiApplication().getDatabaseSession();
            pickup = BinderService.singleton.lockBinderDef(db, binderId);
        } catch (Exception e) {
            log.error("Failed to lock binder:"+binderId+" definition", e);
            throw new RuntimeException(e);
        } finally  {
            if (db != null) {
                db.close();
            }
        }
        if (pickup != null) {
            lock = new SmartLockImpl(pickup.getAccountId(), pickup.getDate(), SmartLock.LockType.BinderDefinition, pickup.getCount() == 1);
        }
        return lock;
    }

    /*
     * select locking info from pickup
     * used by getBinderDefinitionLock and getBinderDocumentsLock
     */
    private SmartLock getBinderLockByType(DatabaseSession db, int typeId, long binderId) {
        // Only the first pickup record is used. Type 3 maps to DocumentsInBinder and 4 to
        // BinderDefinition; any other type returns null even when records exist. Example:
        // findByBinder(db, 4, id) returning two records yields a BinderDefinition lock built from
        // the first.
        PickupDAO pickupDao = new PickupDAO();
        List<PickupBinder> pickupBinders = pickupDao.findByBinder(db, typeId, binderId);

        if (pickupBinders.size() == 0) {
            return null;
        }
        PickupBinder pickup = pickupBinders.get(0);
        // This initial value is always replaced by the matching case, or the default returns
        // before it is used.
        SmartLock.LockType lockType = SmartLock.LockType.BinderDefinition;
        switch (typeId) {
        case 3:
            lockType = SmartLock.LockType.DocumentsInBinder;
            break;
        case 4:
            lockType = SmartLock.LockType.BinderDefinition;
            break;
        default:
            return null;
        }

        SmartLock lock = new SmartLockImpl(pickup.getAccountId(), pickup.getDate(), lockType, pickup.getCount() == 1);

        return lock;
    }

    /**
     * 渡されたクエリを or 条件で結合する。
     */
    public BinderSearchCondition orCondition(BinderSearchCondition ... alternatives)
            throws Exception {
        // Only a null array gives null; calling with no arguments passes an empty array, which
        // still goes to ServerBinderSearchCondition.orCondition.
        if (alternatives == null) {
            return null;
        }
        return new ServerBinderSearchCondition().orCondition(alternatives);
    }

    /**
     * Sorts the caller's list in place; the comparator converts both APIBinders back to Binders on
     * every comparison.
     */
    public void sortBinderList(List<APIBinder> list, BinderSortKey sortKey, HbkCriteria.SortType sortType) {
        Collections.sort(list, new APIBinderComparator(sortKey, sortType));
    }

    private static class APIBinderComparator implements Comparator<APIBinder> {
        private BinderSortKey sortKey;
        private int sortOrder;

        public APIBinderComparator(BinderSortKey sortKey, HbkCriteria.SortType sortType) {
            this.sortKey = sortKey;
            // ASC gives 1 and any other value, null included, gives -1, and BinderComparator
            // receives it as the order.
            this.sortOrder = (sortType == HbkCriteria.SortType.ASC ? 1 : -1);
        }

        @Override
        public int compare(APIBinder b1, APIBinder b2) {

            // Maps the sort key to the property name that BinderComparator compares; a key not
            // listed leaves it null.
            String compareKey = null;
            switch (sortKey) {
            case ADMIN :  compareKey = "adminList";      break;
            case NAME :   compareKey = "name";           break;
            case OWNER :  compareKey = "owner";          break;
            case PARENT : compareKey = "parent";         break;
            case PUBLIC : compareKey = "restrictView";   break;
            case LAST_UPD_DATE : compareKey = "updDate"; break;
            default : break;
            }

            BinderComparator comparator = new BinderComparator(compareKey, this.sortOrder);
            try {
                // If either conversion fails the pair compares as equal (0) and the sort goes on,
                // so an unconvertible binder ties with whatever it is compared against.
                Binder binder1 = DataConverter.convertFromAPIBinder(b1);
                Binder binder2 = DataConverter.convertFromAPIBinder(b2);
                return comparator.compare(binder1, binder2);
            } catch (BinderException e) {
                //ignore exception
                log.warn("Failed convert binder for sort, ignore", e);
                return 0;
            }
        }
    }

    /**
     * Same transaction pattern as deleteBinder, but with no existence or lock checks before
     * BinderService.purgeBinder.
     */
    public void purgeBinder(long binderId) throws Exception {
        DatabaseSession db = null;

        try {
            db = Application.getHibikiApplication().getDatabaseSession();
            db.beginTransaction();
            BinderService.singleton.purgeBinder(db, binderId);
            db.commit();
        } catch (Exception e) {
            if (db != null) {
                db.rollback();
            }
            throw e;
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    @Override
    public long findBinderIdByKey(String key) throws Exception {
        // Key overloads in this class treat a thrown exception as an unknown key: lock readers log
        // it and return null or false, while the lock, unlock, export and import methods turn it
        // into NotFoundException.
        return ServerService.findBinderIdByKey(key);
    }

    public void deleteBinder(String binderKey) throws Exception {
        deleteBinder(findBinderIdByKey(binderKey));
    }

    /**
     * A failed key lookup is logged and gives null, the same result as an unlocked binder or a
     * failed lock read.
     */
    public SmartLock getBinderDefinitionLock(String binderKey) {
        long binderId = 0;
        try {
            binderId = findBinderIdByKey(binderKey);
        } catch (Exception e) {
            log.error("Failed to find binderId by binderKey:"+binderKey+". return null for getBinderDefinitionLock", e);
            return null;
        }
        return getBinderDefinitionLock(binderId);
    }

    public SmartLock getBinderDocumentsLock(String binderKey) {
        long binderId = 0;
        try {
            binderId = findBinderIdByKey(binderKey);
        } catch (Exception e) {
            log.error("Failed to find binderId by binderKey:"+binderKey+". return null for getBinderDocumentsLock", e);
            return null;
        }
        return getBinderDocumentsLock(binderId);
    }

    /**
     * A failed key lookup gives false, the same as an unlocked binder.
     */
    public boolean isBinderDefinitionLocked(String binderKey) {
        long binderId = 0;
        try {
            binderId = findBinderIdByKey(binderKey);
        } catch (Exception e) {
            log.error("Failed to find binderId by binderKey:"+binderKey+". return false for isBinderDefinitionLocked", e);
            return false;
        }
        return BinderService.singleton.isBinderDefLocked(binderId);
    }

    public boolean isBinderDocumentsLocked(String binderKey) {
        long binderId = 0;
        try {
            binderId = findBinderIdByKey(binderKey);
        } catch (Exception e) {
            log.error("Failed to find binderId by binderKey:"+binderKey+". return false for isBinderDocumentsLocked", e);
            return false;
        }
        return BinderService.singleton.isBinderLocked(binderId);
    }

    /**
     * A failed key lookup becomes NotFoundException with the original exception as its cause.
     */
    public SmartLock lockBinderDefinition(String binderKey) throws NotFoundException, AuthorityException {
        long binderId;
        try {
            binderId = findBinderIdByKey(binderKey);
        } catch (Exception e) {
            throw new NotFoundException(e);
        }
        return lockBinderDefinition(binderId);
    }

    public SmartLock lockBinderDocuments(String binderKey) throws NotFoundException, AuthorityException {
        long binderId;
        try {
            binderId = findBinderIdByKey(binderKey);
        } catch (Exception e) {
            throw new NotFoundException(e);
        }
        return lockBinderDocuments(binderId);
    }

    /**
     * Always logs and throws UnsupportedOperationException; purgeBinder(long) is the working path.
     */
    public void purgeBinder(String binderKey) throws Exception {
        //NOT SUPPORTED YET.
        log.warn("the method [purgeBinder(String binderKey)] is not supported yet.");
        throw new UnsupportedOperationException("the method [purgeBinder(String binderKey)] is not supported yet.");
    }

    @Override
    public Map<String, APIItemDefn> loadKeyItemMap(long binderId) throws Exception {
        // Goes through loadBinder, so the visibility check applies; a missing binder or a binder
        // without a form raises NotFoundException.
        APIBinder binder = loadBinder(binderId);
        if (binder == null) {
            log.error("binder["+binderId+"] not exists, abort.");
            throw new NotFoundException("Binder not found.");
        }

        APIFormDefn form = binder.getForm();
        if (form == null) {
            log.error("form for binder["+binderId+"] not exists, abort.");
            throw new NotFoundException("Form does not exist.");
        }

        return form.getKeyItemMap();
    }

    public List<String> getAllBinderKeys() throws Exception {
        return ServerService.getAllBinderKeys();
    }

    /**
     * Returns false when no definition lock exists, before any authority check, and true after
     * unlockBinderDef succeeds. The lock holder isn't compared with the session user; canDefUnlock
     * alone decides. Only SQLException is wrapped as RuntimeException; unchecked exceptions pass
     * through.
     */
    public boolean unlockBinderDefinition(long binderId) throws NotFoundException, AuthorityException {
        Binder binder;
        try {
            binder = ServerService.getBinder(binderId);
        } catch (BinderException e) {
            throw new NotFoundException(e);
        }
        if (binder == null) {
            throw new NotFoundException("binder["+binderId+"] not found");
        }
        BinderService service = BinderService.singleton;
        if (!service.isBinderDefLocked(binderId)) {
            return false;
        }
        Account user;
        try {
            user = ServerService.getInsuiteAccount(api.getSessionUser()); 
        } catch (Exception e) {
            log.error("getInsuiteAccount() error", e);
            throw new RuntimeException(e);
        }
        BinderAuthorityCheckerImpl bac = (BinderAuthorityCheckerImpl) binder.getAuthorityChecker(user);
        if (!bac.canDefUnlock()) {
            throw new AuthorityException("authority to unlock binder["+binderId+"] definition denied");
        }
        DatabaseSession db = null;
        try {
            db = Application.getHibikiApplication().getDatabaseSession();
            service.unlockBinderDef(db, binderId);
            // Returning inside try still runs finally, so the session is closed before the caller
            // sees true.
            return true;
        } catch (SQLException e) {
            log.error("unlock binder["+binderId+"] definition failed", e);
            throw new RuntimeException(e);
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    public boolean unlockBinderDefinition(String binderKey) throws NotFoundException,
                                                                   AuthorityException {
        long binderId;
        try {
            binderId = findBinderIdByKey(binderKey);
        } catch (Exception e) {
            throw new NotFoundException(e);
        }
        return unlockBinderDefinition(binderId);
    }

    /**
     * Mirrors unlockBinderDefinition for documents: false when not locked, canUnlock required,
     * unlockBinder releases, and SQLException becomes RuntimeException.
     */
    public boolean unlockBinderDocuments(long binderId) throws NotFoundException,
                                                               AuthorityException {
        Binder binder;
        try {
            binder = ServerService.getBinder(binderId);
        } catch (BinderException e) {
            throw new NotFoundException(e);
        }
        if (binder == null) {
            throw new NotFoundException("binder["+binderId+"] not found");
        }
        BinderService service = BinderService.singleton;
        if (!service.isBinderLocked(binderId)) {
            return false;
        }
        Account user;
        try {
            user = ServerService.getInsuiteAccount(api.getSessionUser()); 
        } catch (Exception e) {
            log.error("getInsuiteAccount() error", e);
            throw new RuntimeException(e);
        }
        BinderAuthorityCheckerImpl bac = (BinderAuthorityCheckerImpl) binder.getAuthorityChecker(user);
        if (!bac.canUnlock()) {
            throw new AuthorityException("authority to unlock binder["+binderId+"] documents denied");
        }
        DatabaseSession db = null;
        try {
            db = Application.getHibikiApplication().getDatabaseSession();
            service.unlockBinder(db, binderId);
            return true;
        } catch (SQLException e) {
            log.error("unlock binder["+binderId+"] documents failed", e);
            throw new RuntimeException(e);
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    public boolean unlockBinderDocuments(String binderKey) throws NotFoundException,
                                                                  AuthorityException {
        long binderId;
        try {
            binderId = findBinderIdByKey(binderKey);
        } catch (Exception e) {
            throw new NotFoundException(e);
        }
        return unlockBinderDocuments(binderId);
    }

    @Override
    public BinderAuthority getBinderAuthority() {
        // A new ServerBinderAuthority bound to this manager is made on every call.
        return new ServerBinderAuthority(this);
    }

    @Override
    public int getBinderHierarchyDepth(long binderId) throws Exception {
        DatabaseSession db = null;
        int depth = 0;
        try {
            db = Application.getHibikiApplication().getDatabaseSession();
            Binder binder = ServerService.getBinder(binderId);
            if (binder == null) {
                throw new NotFoundException("binder["+binderId+"] not found.");
            }
            depth = BinderService.singleton.getBinderHierarchyDepth(db, binder);
        } catch (Exception e) {
            log.error("Fail to get hierarchy depth of binder["+binderId+"]", e);
            throw e;
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return depth;
    }

    @Override
    public File exportDefinitions(long binderId, BinderDefinitions ... target) throws NotFoundException {
        Binder binder;
        try {
            binder = ServerService.getBinder(binderId);
        } catch (BinderException e) {
            throw new NotFoundException(e);
        }
        if (binder == null) {
            throw new NotFoundException("binder["+binderId+"] not existed.");
        }
        SmartCabinet cabinet;
        try {
            cabinet = binder.getSmartCabinet();
        } catch (BinderException e1) {
            throw new NotFoundException("binder["+binderId+"] has no form.");
        }
        if (cabinet == null || cabinet.getForm() == null) {
            throw new NotFoundException("binder["+binderId+"] has no form.");
        }
        File zipFile = null;
        try {
            zipFile = File.createTempFile("binder-"+binderId+"-", ".zip");
            zipFile.deleteOnExit();
            // try-with-resources closes the stream before the file is returned or deleted, so the
            // returned zip has all bytes written.
            try (FileOutputStream ostream = new FileOutputStream(zipFile)) {
                ExportDefinitionsAction.compressDefinitions(binder, convertDefinitionsNames(target), ostream);
            }
            return zipFile;
        } catch (Exception e) {
            if (zipFile != null) {
                zipFile.delete();
            }
            log.error("failed to export definitions for binder["+binderId+"]", e);
            throw new RuntimeException(e);
        }
    }

    public File exportDefinitions(String binderKey, BinderDefinitions ... target) throws NotFoundException {
        long binderId = 0;
        try {
            binderId = findBinderIdByKey(binderKey);
        } catch (Exception e) {
            throw new NotFoundException("binder["+binderKey+"] not existed.");
        }
        return exportDefinitions(binderId, target);
    }

    /**
     * A null or empty target list exports everything via EXPORT_ALL. Otherwise names are collected
     * in a HashSet, so duplicates collapse and order is lost: (VIEW, VIEW, FILTER) gives {"view",
     * "filter"}. Constants not listed add nothing, so a list of only those gives an empty array
     * rather than EXPORT_ALL.
     */
    private String[] convertDefinitionsNames(BinderDefinitions ... targets) {
        if (targets == null || targets.length == 0) {
            return ExportDefinitionsAction.EXPORT_ALL;
        }
        Set<String> set = Sets.newHashSet();
        for (BinderDefinitions target : targets) {
            switch (target) {
            case ITEM_STYLE: set.add("itemStyle"); break;
            case ITEM_CONTROL: set.add("itemControl"); break;
            case FILTER: set.add("filter"); break;
            case LEDGER_SHEET: set.add("docexport"); break;
            case LINKAGE: set.add("linkage"); break;
            case JOB: set.add("job"); break;
            case VIEW: set.add("view"); break;
            case NOTIFY: set.add("notify"); break;
            case HISTORY: set.add("history-view"); break;
            case DOCUMENT_CONTROL: set.add("documentControl"); break;
            default:break; //do nothing
            }
        }
        return set.toArray(new String[set.size()]);
    }

    @Override
    public void importDefinitions(long binderId, File zipFile)
            throws NotFoundException, FileNotFoundException {
        Binder binder;
        try {
            binder = ServerService.getBinder(binderId);
        } catch (BinderException e) {
            throw new NotFoundException(e);
        }
        if (binder == null) {
            throw new NotFoundException("binder["+binderId+"] not existed.");
        }
        // The file must exist and not be a directory; null counts as missing and raises
        // FileNotFoundException before extraction starts.
        if (zipFile == null || !zipFile.exists() || zipFile.isDirectory()) {
            throw new FileNotFoundException("input zip file not existed.");
        }
        try {
            // Any extraction failure is logged and wrapped as RuntimeException; no lock check is
            // made before importing.
            new ExportDefinitionsAction().extractDefinitionsFromAPI(binder, zipFile, true);
        } catch (Exception e) {
            log.error("failed to import definitions for binder["+binderId+"]", e);
            throw new RuntimeException(e);
        }
    }

    public void importDefinitions(String binderKey, File zipFile) throws NotFoundException,
                                                                          FileNotFoundException {
        long binderId = 0;
        try {
            binderId = findBinderIdByKey(binderKey);
        } catch (Exception e) {
            throw new NotFoundException("binder["+binderKey+"] not existed.");
        }
        importDefinitions(binderId, zipFile);
    }

	/**
	 * Like newBinder but with type 2 and wrapped as ServerAPICabinet; nothing is stored until
	 * saveCabinet.
	 */
	public APICabinet newCabinet() throws Exception {
		Binder binder = BRD.getBinderFactory().createNewBinder(ServerService.getInsuiteAccount(api.getSessionUser()));
        binder.setType(2);
        
    	return new ServerAPICabinet(binder);
	}


	/**
	 * Goes through load, so an unknown id gives null and a cabinet the session user can't see
	 * raises AuthorityException.
	 */
	public APICabinet loadCabinet(long cabinetId) throws Exception {
		Binder cabinet = load(cabinetId);
		
		if( cabinet == null ) {
			return null;
		}
		
		return new ServerAPICabinet(cabinet);
	}


	/**
	 * Delegates to deleteBinder, so the same existence and lock checks apply.
	 */
	public void deleteCabinet(long cabinetId) throws Exception {
        deleteBinder(cabinetId);
	}


	/**
	 * The existence and type checks run before beginTransaction, so a missing id gives
	 * NotFoundException and a non-cabinet gives IllegalArgumentException without purging anything.
	 */
	public void purgeCabinet(long cabinetId) throws Exception {
        DatabaseSession db = null;

        try {
            db = Application.getHibikiApplication().getDatabaseSession();
            
            Binder cabinet = BRD.getBinderDAO().findById(db, cabinetId, null);
            if( cabinet == null ) {
                throw new NotFoundException("Cabinet not found.");
            }
            if( cabinet.getType() != Binder.TYPE_CABINET ) {
        		throw new IllegalArgumentException("The target to purge is not a cabinet.");
        	}
            
            db.beginTransaction();
            BinderService.singleton.purgeCabinet(db, cabinetId);
            db.commit();
        } catch (Exception e) {
            if (db != null) {
                db.rollback();
            }
            throw e;
        } finally {
            if (db != null) {
                db.close();
            }
        }
	}


	/**
	 * Shares save with saveBinder but skips the binder-key check; the cast requires a
	 * ServerAPICabinet.
	 */
	public void saveCabinet(APICabinet cabinet) throws Exception {
        Binder _cabinet = ((ServerAPICabinet)cabinet).getAdaptee();

        save(_cabinet);
	}


	/**
	 * Child ids come from the DAO by parent id and each is loaded through load, so children the
	 * session user can't see (AuthorityException) are skipped. Binders and cabinets are wrapped by
	 * type; any other type is dropped, and order follows the DAO's id list.
	 */
	public List<APIMatryoshka> getChildren(long cabinetId) throws Exception {
		List<APIMatryoshka> children = Lists.newArrayList();
		
		// NOTE: no limit, no order...
		BinderList list = BRD.getBinderDAO().findByParent(cabinetId);
		
		for( Object id : list.getIdList() ) {
			Binder item = null;
			
			try {
				// getIdList yields plain Objects, so each id is cast to Long before load.
				item = load(((Long)id).longValue());
			}
			catch( AuthorityException e ) {
				// ignore.
				continue;
			}
			
			switch( item.getType() ) {
			case Binder.TYPE_BINDER:
				APIBinder binder = new ServerAPIBinder(item);
				children.add(binder);
				
				break;
				
			case Binder.TYPE_CABINET:
				APICabinet cabinet = new ServerAPICabinet(item);
				children.add(cabinet);
				
				break;
				
			default:
				break;
			}
		}
		
		return children;
	}
	
	/**
	 * All direct children come first, then the descendants of each cabinet child in turn: cabinet
	 * A holding cabinet B and binder C, with B holding D, gives [B, C, D]. Recursion goes through
	 * getChildren, so invisible cabinets and everything under them are left out.
	 */
	public List<APIMatryoshka> getDescendants(long cabinetId) throws Exception {
		List<APIMatryoshka> descendants = Lists.newArrayList();
		
		List<APIMatryoshka> children = getChildren(cabinetId);
		descendants.addAll(children);
		
		for( APIMatryoshka child : children ) {
			if( child instanceof APICabinet ) {
				descendants.addAll(getDescendants(child.getId()));
			}
		}
		
		return descendants;
	}
}
