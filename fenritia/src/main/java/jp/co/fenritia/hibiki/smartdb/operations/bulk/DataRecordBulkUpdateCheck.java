/*
 * Dry-runs a bulk update: each target record is loaded as the updating account, checked for locks,
 * access and conflicts, then passed to the update operation, and the outcome files its id under
 * ok, noUpdate or ng. It has no save call of its own, and DataRecordBulkUpdateCommit reuses its
 * two static checks before it writes. The binder lock is checked once before the loop, and results
 * go to an optional TaskProgressController.
 */
package jp.co.fenritia.hibiki.smartdb.operations.bulk;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import jp.co.fenritia.hibiki.smartdb.operations.DataRecordUpdateOperation;
import jp.co.fenritia.hibiki.smartdb.operations.UpdateDynaItems;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.DocumentAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.PickupBinder;
import jp.co.fenritia.insuite.brd.binder.impl.BinderAuthorityCheckerImpl;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.system.TaskProgressController;

/**
 * DataRecord更新一括操作をチェックする ロジックです。
 */
public class DataRecordBulkUpdateCheck implements TaskProgressController.ProgressControllable {
    private TaskProgressController controller;
    private final TargetDataRecordSet target;
    private final DataRecordUpdateOperation op;
    /**
     * TreeSet and TreeMap keep ids sorted and are Serializable, which the attribute casts in run
     * rely on.
     */
    private final Set<Long> ok;
    private final Set<Long> noUpdate;
    private final Map<Long, Throwable> ng;
    private final SmartDatabase db;
    private final Account updUser;
    /**
     * Optional; when set it is applied only after op reports a change.
     */
    private UpdateDynaItems updateDynaItems;
    private final Binder binder;

    public DataRecordBulkUpdateCheck(Binder binder,
            TargetDataRecordSet target,
            DataRecordUpdateOperation op,
            Account updUser)
            throws Exception {

        if (op == null) {
            throw new IllegalArgumentException(
                    "DataRecordUpdateOperation cannot be null!");
        }

        this.binder = binder;
        // binder must not be null: its database is fetched once here and reused for every record.
        this.db = binder.getSmartCabinet().getDatabase();
        this.op = op;
        this.target = target;
        this.updUser = updUser;
        ok = new TreeSet<Long>();
        noUpdate = new TreeSet<Long>();
        ng = new TreeMap<Long, Throwable>();
    }

    @Override
    public void setController(TaskProgressController controller) {
        this.controller = controller;
    }

    public void setUpdateDynaItems(UpdateDynaItems updateDynaItems) {
        this.updateDynaItems = updateDynaItems;
    }

    public Set<Long> getOk() {
        return ok;
    }

    public Set<Long> getNoUpdate() {
        return noUpdate;
    }

    public Set<Long> getNgListId() {
        return ng.keySet();
    }

    public Map<Long, Throwable> getNg() {
        return ng;
    }

    public Throwable getError(Long recordId) {
        return ng.get(recordId);
    }

    /**
     * Returns the lock error instead of throwing it, so callers can attach it to records; null
     * means the binder is not locked, and bac must be a BinderAuthorityCheckerImpl or the cast
     * throws.
     */
    public static ActionErrorException checkUpdateLock(BinderAuthorityChecker bac) {
        // 対象バインダーがロックされているか否かを確認する。
        PickupBinder binderLock = ((BinderAuthorityCheckerImpl) bac).getBinderLock();
        if (binderLock != null) {
            return new ActionErrorException("Binder.message.locked",
                    "BRD", new Object[]{binderLock.getAccount().getName(), binderLock.getDate()});
        }
        return null;
    }

    /**
     * Checks run in a fixed order and the first failure wins: missing record, then not editable
     * (reported with the lock holder's name if locked, else as access denied), then a last-update
     * conflict against target's start time.
     */
    public static void checkNoLocksOrConflict(BinderAuthorityChecker bac, DataRecord dr, TargetDataRecordSet target)
            throws BinderException {
        // ドキュメントの有無確認
        if (dr == null)
            throw new ActionErrorException("Document.message.noDocument", "BRD");

        // 編集できない場合、ロック中かアクセス権が無いかで例外を分ける
        DocumentAuthorityChecker dac = bac.getDocumentAuthorityChecker(dr);
        if (!dac.isEditable()) {
            if (dac.isLocked())
                throw new ActionErrorException("bulkOperation.error.lock.message",
                        "BRD_Operations", new Object[]{dac.getLockAccount().getName()});
            else
                throw new ActionErrorException("Error.message.accessDenied",
                        "BRD");
        }

        // 前準備、データ更新が同時起きないように、最終更新日よってチェックする
        if (target.hasConflict(dr))
            throw new ActionErrorException("Document.message.updateConflict",
                    "BRD");
    }

    public void run() {
        Set<Long> recordIds = target.getRecordIds();
        if (controller != null) {
            controller.start(recordIds.size());
        }
        int completed = 0;
        try {
            BinderAuthorityChecker bac = binder.getAuthorityChecker(updUser);
            // Checked once; if the binder is locked, every record id gets this same exception in
            // ng without being loaded.
            ActionErrorException binderLock = checkUpdateLock(bac);
            for (Long recordId : recordIds) {
                if (binderLock != null) {
                    ng.put(recordId, binderLock);
                } else {
                    try {
                        DataRecord dr = db.get(recordId, updUser, null);
                        checkNoLocksOrConflict(bac, dr, target);

                        if (op == null) {
                            throw new ActionErrorException("bulkEdit.item.check.notFound", "BRD_Operations");
                        }

                        // A false result from op.update files the id under noUpdate and skips
                        // updateDynaItems.
                        if (op.update(dr)) {
                            if (updateDynaItems != null) {
                                updateDynaItems.update(dr);
                            }
                            ok.add(recordId);
                        } else {
                            noUpdate.add(recordId);
                        }
                    } catch (Exception e) {
                        // Any exception, including the ActionErrorExceptions from the checks,
                        // marks only this record as failed and the loop goes on.
                        ng.put(recordId, e);
                    }
                }
                if (controller != null) {
                    // Every record counts as a step whatever its outcome.
                    controller.setCompletedSteps(++completed);
                }
            }
        } finally {
            // Results are published even if the authority lookup throws, but complete is only
            // called when the loop ends normally.
            if (controller != null) {
                controller.setAttribute("okList", (Serializable) getOk());
                controller.setAttribute("ngList", (Serializable) ng);
                controller.setAttribute("noUpdateList", (Serializable) getNoUpdate());
            }
        }

        if (controller != null) {
            controller.complete();
        }
    }
}
