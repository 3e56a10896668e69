/*
 * Static helpers that run bulk reindex operations over a binder's records and return the outcome
 * as two id lists. Each of the three bulk methods builds an operation object from the binder,
 * target and account, attaches the progress controller, and calls run() synchronously on the
 * caller's thread. The returned array holds the operation's getOk() list at index 0 and its NG
 * list at index 1. checkDocumentReindexable is a separate per-document guard that reports a
 * problem only by throwing ActionErrorException.
 */
package jp.co.fenritia.hibiki.smartdb.operations.struts;

import java.util.List;

import jp.co.fenritia.hibiki.smartdb.operations.bulk.BulkReindexAllCommit;
import jp.co.fenritia.hibiki.smartdb.operations.bulk.BulkReindexSelectedCommit;
import jp.co.fenritia.hibiki.smartdb.operations.bulk.DataRecordBulkReindexCheck;
import jp.co.fenritia.hibiki.smartdb.operations.bulk.TargetDataRecordSet;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.DocumentAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.impl.BinderAuthorityCheckerImpl;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.DataRecordSet;
import jp.co.fenritia.insuite.system.TaskProgressController;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

public class BulkReindexUtil {
    public static List<Long>[] bulkReindexCheck(Binder binder, Account account, TargetDataRecordSet target, TaskProgressController controller) throws Exception {
        DataRecordBulkReindexCheck p = new DataRecordBulkReindexCheck(binder, target, account);
        // The controller is optional here; a null controller skips setController and the check
        // runs without progress reporting.
        if (controller != null) {
            p.setController(controller);
        }
        p.run();
        // Java cannot create a generic array, so this is a raw List[]; callers rely on the
        // position of each list, not on a type.
        return new List[]{p.getOk(), p.getNgIdList()};
    }

    @SuppressWarnings("unused")
    // 文書が存在しない、ロックされている、または編集権限がない場合は例外を投げる
    public static void checkDocumentReindexable(DatabaseSession db, Binder binder, DataRecord dr, Account account) throws Exception {
        // A missing or deleted record is rejected first, so the authority checker below is never
        // asked about it.
        if (dr == null || dr.isDeleted()) {
            throw new ActionErrorException("Document.message.noDocument", "BRD");
        }

        {
            // The cast requires the binder's checker to be a BinderAuthorityCheckerImpl; any other
            // implementation throws ClassCastException.
            BinderAuthorityCheckerImpl bac = (BinderAuthorityCheckerImpl) binder.getAuthorityChecker(account);
            DocumentAuthorityChecker dac = bac.getDocumentAuthorityChecker(dr);
            if (!dac.isEditable()) {
                ActionErrorException e;
                // A record that is not editable because of a lock reports the lock holder's name
                // as the message argument; any other cause gives the generic access-denied
                // message.
                if (dac.isLocked()) {
                    e = new ActionErrorException("bulkOperation.error.lock.message", "BRD_Operations", new Object[]{dac.getLockAccount().getName()});
                } else {
                    e = new ActionErrorException("Error.message.accessDenied", "BRD");
                }
                throw e;
            }
        }
        return;
    }

    public static List<Long>[] bulkReindexCheckedCommit(Binder binder, Account account, TargetDataRecordSet target, TaskProgressController controller) {
        BulkReindexSelectedCommit p = new BulkReindexSelectedCommit(binder, target, account);
        // The controller is passed as given, without the null test used in bulkReindexCheck.
        p.setController(controller);
        p.run();
        return new List[]{p.getOk(), p.getNg()};
    }

    public static List<Long>[] bulkReindexAllCommit(Binder binder, Account account, DataRecordSet target, TaskProgressController controller) {
        // Takes a plain DataRecordSet as its target, where the other two methods take a
        // TargetDataRecordSet.
        BulkReindexAllCommit p = new BulkReindexAllCommit(binder, target, account);
        p.setController(controller);
        p.run();
        return new List[]{p.getOk(), p.getNg()};
    }
}
