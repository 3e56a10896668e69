/*
 * Applies a bulk update to the target records and saves them, in the foreground or as a background
 * job when a BulkOperationBean is set. run first rejects the whole batch if the binder is locked;
 * then, for a background job, it reads which records are still pending from a previous run, takes
 * a record lock on every target and walks the records in one database session, reusing
 * DataRecordBulkUpdateCheck's checks before each save. When commits happen depends on the
 * background flag and BulkOperationService.isAbortOnError. In background mode each record's
 * outcome is also written as a detail row and the bulk operation lock is refreshed periodically.
 */
package jp.co.fenritia.hibiki.smartdb.operations.bulk;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import jp.co.fenritia.hibiki.smartdb.background.JobManager;
import jp.co.fenritia.hibiki.smartdb.background.bean.BulkDetailBean;
import jp.co.fenritia.hibiki.smartdb.background.bean.BulkOperationBean;
import jp.co.fenritia.hibiki.smartdb.background.dao.BulkOperationDAO;
import jp.co.fenritia.hibiki.smartdb.background.service.BulkOperationService;
import jp.co.fenritia.hibiki.smartdb.operations.DataRecordUpdateOperation;
import jp.co.fenritia.hibiki.smartdb.operations.UpdateDynaItems;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.brd.service.LockDocument;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.TaskProgressController;
import jp.co.fenritia.insuite.system.lock.ReadWriteLock;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Update operation to Binder.
 */
public class DataRecordBulkUpdateCommit implements TaskProgressController.ProgressControllable {
    private final Binder binder;
    private TaskProgressController controller;
    private final TargetDataRecordSet target;
    private final SmartDatabase db;
    private final Account updUser;
    private final DataRecordUpdateOperation op;
    private final Set<Long> ok;
    private final Set<Long> noUpdate;
    private final Map<Long, Throwable> ng;
    private UpdateDynaItems updateDynaItems;
    /**
     * Non-null only for a background job; this flag drives detail rows, job status and the resume
     * logic in run.
     */
    private BulkOperationBean job;
    /**
     * Used only in background mode and must then be set, since run calls update on it every few
     * records.
     */
    private ReadWriteLock bulkOperationlock;
    /** Confirm time. */
    private Date confirmTime;

    /** DAO. */
    private static BulkOperationDAO bulkOperationDAO = new BulkOperationDAO();

    /** ロガー. */
    private static Log log = LogFactory.getLog(DataRecordBulkUpdateCommit.class);

    /**
     * One data record modify one bulk operation instance.
     * @param binder
     * @param target
     * @param op
     * @param updUser
     * @throws Exception
     */
    public DataRecordBulkUpdateCommit(Binder binder, TargetDataRecordSet target, DataRecordUpdateOperation op, Account updUser) throws Exception {
        // No null check on op here, so run reports a null op as a per-record error instead.
        this.binder = binder;
        this.db = binder.getSmartCabinet().getDatabase();
        this.op = op;
        this.target = target;
        this.updUser = updUser;
        ok = new TreeSet<Long>();
        noUpdate = new TreeSet<Long>();
        ng = new TreeMap<Long, Throwable>();
    }

    /**
     * Set background job to this 'fire-and-forget' bulk operation
     * @param job
     */
    public void setJob(BulkOperationBean job) {
        this.job = job;
    }

    /**
     * Set the lock which is updated regularly while the background job runs.
     * @param bulkOperationlock
     */
    public void setBulkOperationlock(ReadWriteLock bulkOperationlock) {
        this.bulkOperationlock = bulkOperationlock;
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

    public Set<Long> getNg() {
        return ng.keySet();
    }

    public void run() {
        Set<Long> recordIds = target.getRecordIds();
        // バルクオペレーション実行中、関わるドキュメントをロックする。
        List<LockDocument> locks = new ArrayList<LockDocument>(recordIds.size());
        if (controller != null) {
            controller.start(recordIds.size());
        }

        final boolean isBackground = job != null;

        // エラーが発生する場合、エラーになる件数をカウントせずに、
        // このバルクオペレーションを中止して未完に終わるかどうか。
        final boolean isAbortOnError = BulkOperationService.isAbortOnError();

        try {
            BinderAuthorityChecker bac = binder.getAuthorityChecker(updUser);
            ActionErrorException binderLock = DataRecordBulkUpdateCheck.checkUpdateLock(bac);
            if (binderLock != null) {
                // Only the first record id carries the lock error, e.g. ids {5, 9} give ng {5:
                // lock}; the return happens before any record lock is taken.
                if (recordIds.size() > 0) {
                    ng.put(recordIds.iterator().next(), binderLock);
                }

                if (controller != null) {
                    controller.setAttribute("ngList", (Serializable) ng);
                    controller.abort(binderLock);
                }

                if (isBackground) {
                    job.setStatus(JobManager.OperationStatus.FAILURE.intValue());
                    job.setErrorMsg(binderLock.getMessage());
                    if (log.isInfoEnabled())
                        log.info(binderLock.getMessage() + "." + "Job-" + job.getJobId());
                }
                return;
            }

            // 前のバルクオペレーションで停止中のドキュメントのidリストを取得する。
            List<Long> notFinishedRecordIdList = null;
            DatabaseSession dbSession = null;
            if (isBackground) {
                try {
                    dbSession = Application.getHibikiApplication().getDatabaseSession();
                    // Ids still marked PREPARING for this job; once this list is non-null, even if
                    // empty, only ids in it are processed below.
                    notFinishedRecordIdList = bulkOperationDAO.getRecordIdList(dbSession,
                            job.getJobId(),
                            BulkOperationService.BulkDetailStatus.PREPARING.intValue());
                } catch (SQLException e) {
                    log.error(e.getMessage(), e);
                    // エラーが発生しても処理を続ける。
                    // 代わりに、処理済みのドキュメントも再度更新される。
                } finally {
                    bulkOperationDAO.safe_close(dbSession);
                }
            }

            // All records are locked up front, before the first one is loaded.
            for (Long recordId : recordIds) {
                LockDocument lock = new LockDocument(null, null);
                locks.add(lock);
                lock.recordLock(target.getBinderId(), recordId, 1L);
            }

            int completed = 0;

            DatabaseSession session = Application.getHibikiApplication().getDatabaseSession();
            try {
                // One transaction spans the loop; when it is committed depends on the mode, see
                // the commits inside the loop and after it.
                session.beginTransaction();
                for (Long recordId : recordIds) {
                    BulkDetailBean bean = null;
                    if (isBackground) {
                        bean = new BulkDetailBean(job.getJobId(), recordId,
                                BulkOperationService.BulkDetailStatus.OK.intValue(), null);
                    }
                    try {
                        // 前のバルクオペレーションで処理済みのドキュメントがスキップする。
                        if (notFinishedRecordIdList != null && !notFinishedRecordIdList.contains(recordId))
                            continue;

                        // Records skipped just above never reach completed++ below, so they add no
                        // progress step and no detail row.
                        DataRecord dr = db.get(session, recordId, updUser, null);

                        DataRecordBulkUpdateCheck.checkNoLocksOrConflict(bac, dr, target);

                        // Only in background mode does a missing confirm time fall back to the
                        // job's; it is then kept for all later records.
                        if (isBackground && confirmTime == null) {
                            confirmTime = job.getConfirmTime();
                        }

                        // The record is skipped when its last update is not before the confirm
                        // time, e.g. confirm 10:00 with last update 10:00 or 10:05 throws, 09:59
                        // passes.
                        if (confirmTime != null
                                && !confirmTime.after(dr.getLastUpdDate())) {
                            throw new ActionErrorException("bulkEdit.document.skip.message", "BRD_Operations");
                        }

                        if (op == null) {
                            throw new ActionErrorException(
                                    "bulkEdit.item.check.notFound", "BRD_Operations");
                        }

                        if (op.update(dr)) {
                            if (updateDynaItems != null) {
                                updateDynaItems.update(dr);
                            }
                            // Only changed records are written; a false from op.update leaves the
                            // record unsaved and files it as noUpdate.
                            db.update(session, dr, updUser);
                            ok.add(recordId);
                            if (isBackground) {
                                bean.setStatus(BulkOperationService.BulkDetailStatus.OK.intValue());
                            }

                            // Commit each data record when not aborting on error and not running in background.
                            if (!isAbortOnError && !isBackground) {
                                session.commit();
                            }
                        } else {
                            noUpdate.add(recordId);
                            if (isBackground) {
                                bean.setStatus(BulkOperationService.BulkDetailStatus.
                                        NOT_UPDATED.intValue());
                            }
                        }
                    } catch (Exception e) {
                        // Rollback discards everything not yet committed in this session; in
                        // abort-on-error mode nothing in the loop has been committed, so that is
                        // every earlier update.
                        session.rollback();

                        ng.put(recordId, e);
                        if (controller != null) {
                            controller.setAttribute("ngList", (Serializable) ng);
                            // The controller gets ngList and is aborted on every failed record,
                            // before the abort-on-error setting decides whether the loop goes on.
                            controller.abort(e);
                        }

                        String errorMsg = null;
                        if (isBackground) {
                            bean.setStatus(BulkOperationService.BulkDetailStatus.NG.intValue());

                            if (e instanceof ActionErrorException) {
                                errorMsg = e.getMessage();
                            } else {
                                if (isBackground) {
                                    try {
                                        // If the application instance can no longer be obtained,
                                        // the failure is taken as a service shutdown and run
                                        // returns without setting the detail message or the job
                                        // status.
                                        Application.getInstance();
                                    } catch (RuntimeException e1) {
                                        log.warn("The service is terminated while running the job.");
                                        return;
                                    }
                                }
                                log.error(e.getMessage(), e);
                                // Unexpected exceptions get a generic message naming the job id,
                                // while ActionErrorException messages are stored as they are.
                                errorMsg =
                                        new HibikiMessageTool().get("bulkEdit.error.unknownException.message",
                                                "BRD_Operations",
                                                new Object[]{String.valueOf(job.getJobId())});
                            }
                            bean.setErrorMsg(errorMsg);
                        }

                        // In abort-on-error mode run stops at the first failure without
                        // committing, so the whole batch is undone; in background mode the job is
                        // also marked FAILURE.
                        if (isAbortOnError) {
                            if (isBackground) {
                                job.setStatus(JobManager.OperationStatus.FAILURE.intValue());
                                job.setErrorMsg(errorMsg);
                            }
                            return;
                        }
                    }
                    completed++;
                    if (controller != null) {
                        controller.setCompletedSteps(completed);
                    }

                    if (isBackground) {
                        //update
                        try {
                            // The detail row joins the same transaction, so outside abort-on-error
                            // mode it commits together with the record's update; a SQL failure
                            // here is only logged.
                            bulkOperationDAO.updateDetail(session, bean);
                            if (!isAbortOnError) {
                                session.commit();
                            }
                        } catch (SQLException e) {
                            log.error("Failed to update bulk operation detail.", e);
                        }

                        // 一定件数ごとにロック用テーブルを更新する。
                        if (completed % BulkOperationService.getUpdLockAfterProccessDocNum() == 0) {
                            try {
                                bulkOperationlock.update();
                            } catch (InterruptedException e) {
                                log.warn(e.getMessage(), e);
                            }
                        }
                    }
                }
                // AbortOnErrorの場合、最後コミットを行う。
                session.commit();
            } finally {
                // Runs after early returns as well, so the session is closed whether it was
                // committed, rolled back or left uncommitted.
                session.close();
            }
        } finally {
            // Releases every record lock after the session is closed, including on early returns
            // and exceptions.
            for (LockDocument lock : locks) {
                lock.recordUnLock();
            }
        }

        // Reached only when the loop finishes; early returns leave the controller aborted without
        // okList or noUpdateList.
        if (controller != null) {
            controller.setAttribute("okList", (Serializable) getOk());
            controller.setAttribute("ngList", (Serializable) ng);
            controller.setAttribute("noUpdateList", (Serializable) getNoUpdate());
            controller.complete();
        }
    }

    /**
     * Null for ids that did not fail.
     */
    public Throwable getError(Long recordId) {
        return ng.get(recordId);
    }

    /**
     * Set confirm time.
     * @param confirmDate
     */
    public void setConfirmTime(Date confirmDate) {
        // Takes precedence over the job's confirm time, since run only reads the job's while this
        // is still null.
        this.confirmTime = confirmDate;
    }
}
