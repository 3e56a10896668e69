/*
 * Recalculates selected dynamically changing form items over the records of a binder's cabinet in
 * a background thread, saving each record and reporting progress to a listener. Each update method
 * checks its inputs, fills a LumpUpdateThread through its setters, and calls a prepare method on
 * the caller's thread to load the records and fire onStart. It then starts the thread. The
 * thread's run checks edit authority for each record, recalculates it in its own transaction, may
 * reindex it for full-text search, and writes one closing audit entry with OK or NG. Cancelling
 * goes through terminate, which sets a volatile flag that run checks after each record.
 */
package jp.co.fenritia.insuite.brd.service;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.fenritia.hibiki.audit.AuditBean;
import jp.co.fenritia.hibiki.audit.AuditConfig;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.hibiki.smartdb.graph.FormItemGraph;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.DocumentAuthorityChecker;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.search.FullTextSearchExecutor;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.DataRecordFinderCriteria;
import jp.co.fenritia.insuite.smartcab.DataRecordSet;
import jp.co.fenritia.insuite.smartcab.DataRecordSource;
import jp.co.fenritia.insuite.smartcab.DynaChangeableItem;
import jp.co.fenritia.insuite.smartcab.DynaChangeableTriggerItem;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.impl.AbstractBlock;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItemData;
import jp.co.fenritia.insuite.smartcab.impl.ContainerItem;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordImpl;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordSetImpl;
import jp.co.fenritia.insuite.smartcab.impl.dyna.DynaChangeHandler;
import jp.co.fenritia.insuite.smartcab.impl.dyna.LumpUpdateListener;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 動的変更項目を一括更新するため実行する際のサービスクラスです。
 * 
 */
public class LumpUpdate {

    /**
     * Worker that holds all per-job state. The setters must be called, then prepare or
     * prepareByRecordId, before start, because run reads recSet and beginTime and only those
     * methods set them.
     */
    public class LumpUpdateThread extends Thread {

        private final Log log = LogFactory.getLog(LumpUpdateThread.class);

        private SmartCabinet targetCabinet = null;

        private Binder targetBinder = null;

        /**
         * Items selected for recalculation. It is used both to pick items out of list-type blocks
         * and as the end vertices of the dependency subgraph, so it must be set before run.
         */
        private Set<FormItem> itemSet = null;

        private Account updAccount = null;

        private Session userSession = null;

        private LumpUpdateListener listener = null;

        /**
         * Written by the thread that calls terminate and read by run after each record; volatile
         * makes that write visible to the worker without locking.
         */
        private volatile boolean terminate = false;

        /**
         * Records to process. It stays null until a prepare method runs, and becomes an empty set
         * when loading fails, so run can still finish and report.
         */
        private DataRecordSet recSet = null;

        private String ipAddr = null;

        /**
         * Start time in milliseconds, taken in prepare. The onBeforeProcess, onAfterProcess,
         * onFinish and onError callbacks receive the time elapsed since this moment.
         */
        private long beginTime = 0;

        /**
         * Set by a failed record load and by every callOnError, and never reset. It turns the
         * final audit result into NG even when every record was visited.
         */
        private boolean hasError = false;

        public String getIpAddr() {
            return ipAddr;
        }

        public void setIpAddr(final String ipAddr) {
            this.ipAddr = ipAddr;
        }

        public Binder getTargetBinder() {
            return targetBinder;
        }

        public void setTargetBinder(final Binder targetBinder) {
            this.targetBinder = targetBinder;
        }

        public SmartCabinet getTargetCabinet() {
            return targetCabinet;
        }

        public void setTargetCabinet(final SmartCabinet targetCabinet) {
            this.targetCabinet = targetCabinet;
        }

        public Set<FormItem> getItemSet() {
            return itemSet;
        }

        public void setItemSet(final Set<FormItem> itemSet) {
            this.itemSet = itemSet;
        }

        public Account getUpdAccount() {
            return updAccount;
        }

        public void setUpdAccount(final Account updAccount) {
            this.updAccount = updAccount;
        }

        public Session getUserSession() {
            return userSession;
        }

        public void setUserSession(final Session userSession) {
            this.userSession = userSession;
        }

        public LumpUpdateListener getListener() {
            return listener;
        }

        public void setListener(final LumpUpdateListener listener) {
            this.listener = listener;
        }

        /**
         * run() の前に情報を確定させるメソッドです。
         */
        public void prepare() {
            // スレッド名を設定する。
            setName("LumpUpdateThread-" + (userSession != null ? userSession.getSessionId() : "x"));

            // CABINET 内のレコードを取得する。
            final SmartDatabase database = targetCabinet.getDatabase();
            final DataRecordFinderCriteria criteria = database.newCriteria();
            criteria.setSortField(10);
            criteria.setSortOrder(false);

            // Any failure during the query leaves an empty record set and marks the job as failed.
            // The thread can still be started, and it then only sends onFinish and an NG audit
            // entry.
            DatabaseSession db = null;
            try {
                db = Application.getHibikiApplication().getDatabaseSession();
                recSet = database.findRecord(db, criteria, updAccount, SessionValidator.getRequestLocale());
            } catch (final Exception e) {
                log.fatal(e.getMessage(), e);
                recSet = new DataRecordSetImpl();
                hasError = true;
            } finally {
                if (db != null) {
                    db.close();
                }
            }

            // The clock starts after loading, so query time is not counted in elapsed times.
            // onStart receives the record count, for example 0 when the query failed.
            beginTime = System.currentTimeMillis();
            final int numRecords = recSet.size();
            callOnStart(numRecords);
        }

        /**
         * run() の前に情報を確定させるメソッドです。
         */
        public void prepareByRecordId(List<Long> recordIds) {
            // スレッド名を設定する。
            setName("LumpUpdateThread-" + (userSession != null ? userSession.getSessionId() : "x"));

            // CABINET 内のレコードを取得する。
            final SmartDatabase database = targetCabinet.getDatabase();

            // Records are fetched one by one in the order of recordIds. A single failing fetch, or
            // a null list, is caught below and empties the whole set, not just that one record.
            DatabaseSession db = null;
            try {
                DataRecordSetImpl recordSet = null;
                db = Application.getHibikiApplication().getDatabaseSession();
                recordSet = new DataRecordSetImpl();
                for (Long recordId : recordIds) {
                    recordSet.add(database.get(recordId, updAccount, null));
                }
                recSet = recordSet;
            } catch (final Exception e) {
                log.fatal(e.getMessage(), e);
                recSet = new DataRecordSetImpl();
                hasError = true;
            } finally {
                if (db != null) {
                    db.close();
                }
            }

            beginTime = System.currentTimeMillis();
            final int numRecords = recSet.size();
            callOnStart(numRecords);
        }

        /**
         * Checks edit permission through the binder held by the listener, which is cast to a
         * BinderLumpUpdateListener. A BinderException is logged and counts as not editable, so the
         * record is reported as access denied and the job continues.
         */
        private boolean isUpdatable(DataRecord dataRecord, Account account) {
            try {
                final LumpUpdateService.BinderLumpUpdateListener blistener = (LumpUpdateService.BinderLumpUpdateListener) this.listener;
                DocumentAuthorityChecker dac = blistener.getBinder().getAuthorityChecker(account).getDocumentAuthorityChecker(dataRecord);
                return dac.isEditableIfNotLocked();
            } catch (BinderException e) {
                log.error(null, e);
                return false;
            }
        }

        @Override
        public void run() {
            // Thread-local values from the request thread do not carry over to a new thread, so
            // the session and account are copied here before any record is touched.
            SessionValidator.copyThreadLocalValues(userSession, updAccount);
            // 取得したレコードから、対象のレコード(動的変更項目を持っているレコード)を特定し、値を保存する。
            final int numRecords = recSet.size();
            // count is the one-based position in recSet and includes denied records. With 3
            // records the listener sees 1, 2 and 3, and numRecords stays 3 even if some are
            // denied.
            int count = 1;
            for (final DataRecord dataRecord : recSet) {
                if (isUpdatable(dataRecord, updAccount)) {
                    callOnBeforeProcess(count, numRecords, dataRecord.getRecordId());
                    // 動的変更項目値を更新する。
                    updateDynaItems(dataRecord.getRecordId());
                    callOnAfterProcess(count, numRecords, dataRecord.getRecordId());
                    // Reindexing follows onAfterProcess even when updateDynaItems reported an
                    // error for this record, because that method reports errors itself and does
                    // not throw.
                    if (FullTextSearchExecutor.getInstance().isLuxorService()) {
                        String indexType;
                        // DATARECORD
                        indexType = "DataRecord";
                        FullTextSearchExecutor.IndexParameter param = new FullTextSearchExecutor.IndexParameter(indexType,
                            FullTextSearchExecutor.Option.UPDATE, dataRecord.getDbId(), dataRecord.getRecordId());
                        FullTextSearchExecutor.getInstance().index(param);
                    }

                } else {
                    // 権限チェックでエラーになった場合
                    // 取り合えずエラーと見なす。
                    callOnError(dataRecord.getRecordId(), 0, new ActionErrorException("DocManage.LumpUpdate.message.accessDenied",
                        "BRD"));
                }

                // terminate を監視する。
                if (terminate) {
                    // Stopping inside the loop reports abort code 1, writes an NG audit entry and
                    // returns. Later records are left unprocessed, while records already committed
                    // stay saved.
                    callOnAbort(1);
                    // 通知処理を入れる。
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put(AuditConfig.AuditField.operation.name(), "lumpUpdateEnd");
                    map.put(AuditConfig.AuditField.objective.name(), String.valueOf(targetBinder.getId()));
                    map.put(AuditConfig.AuditField.where.name(), ipAddr);
                    map.put(AuditConfig.AuditField.result.name(), AuditBean.OperationResult.NG);
                    AuditUtil.logWithoutReq(updAccount, map, "BRD");
                    return;
                }
                count++;
            }

            // terminate を監視する。
            if (!terminate) {
                // On normal completion, onFinish gets the full record count. The audit result is
                // NG if any error was recorded, including a failed load or a single denied record.
                callOnFinish(numRecords);

                // 通知処理を入れる。
                Map<String, Object> map = new HashMap<String, Object>();
                map.put(AuditConfig.AuditField.operation.name(), "lumpUpdateEnd");
                map.put(AuditConfig.AuditField.objective.name(), String.valueOf(targetBinder.getId()));
                map.put(AuditConfig.AuditField.where.name(), ipAddr);
                if (hasError) {
                    map.put(AuditConfig.AuditField.result.name(), AuditBean.OperationResult.NG);
                } else {
                    map.put(AuditConfig.AuditField.result.name(), AuditBean.OperationResult.OK);
                }
                AuditUtil.logWithoutReq(updAccount, map, "BRD");
            } else {
                // Reached only when terminate was set after the last check inside the loop, while
                // the loop was ending. It reports the same abort code and NG entry as the in-loop
                // case.
                callOnAbort(1);
                Map<String, Object> map = new HashMap<String, Object>();
                map.put(AuditConfig.AuditField.operation.name(), "lumpUpdateEnd");
                map.put(AuditConfig.AuditField.objective.name(), String.valueOf(targetBinder.getId()));
                map.put(AuditConfig.AuditField.where.name(), ipAddr);
                map.put(AuditConfig.AuditField.result.name(), AuditBean.OperationResult.NG);
                AuditUtil.logWithoutReq(updAccount, map, "BRD");
            }
        }

        /**
         * Recalculates the selected items for one record and saves it in a transaction of its own.
         * A failed record is rolled back without touching records that were already committed.
         */
        private void updateDynaItems(final long recordId) {
            DatabaseSession db = null;
            try {
                db = Application.getHibikiApplication().getDatabaseSession();
                db.beginTransaction();

                final SmartForm form = targetCabinet.getForm();
                final SmartDatabase database = targetCabinet.getDatabase();
                // The record is read again inside this transaction instead of reusing the one from
                // recSet, so the calculation starts from what is stored at this moment.
                final DataRecordImpl dataRecord = (DataRecordImpl) targetCabinet.getDatabase().get(db, recordId, updAccount, null);

                // 動的変更項目の動的変更処理内で使用されるパラメータをthreadLocalに設定する。
                // 動的変更項目の動的変更値を計算するのに必要なので、保存処理前に実行する。
                DynaChangeHandler.setDynaParams(targetCabinet, dataRecord, updAccount);

                // A record deleted since loading is only traced. The empty transaction is still
                // committed, and the caller still counts the record as processed.
                if (dataRecord != null) {
                    // Only outer simple items feed these maps. Trigger items add their current
                    // generic value, record-source items add their raw data, and one item can
                    // appear in both maps.
                    final HashMap<FormItem, Object> currentValueMap = new HashMap<FormItem, Object>();
                    final HashMap<FormItem, Object> lookupValueMap = new HashMap<FormItem, Object>();
                    // レコードの現在値と参照元データを収集する。
                    for (FormItem item : form.getItemMap().values()) {
                        if (!SmartdbUtil.isOuterSimpleItem(item)) {
                            continue;
                        }
                        final FormItemData data = dataRecord.getData(item.getId());
                        if (item != null && data != null) {
                            if (item instanceof DynaChangeableTriggerItem) {
                                currentValueMap.put(item, ((DynaChangeableTriggerItem) item).genericValueOf(data));
                            }
                            if (item instanceof DataRecordSource) {
                                lookupValueMap.put(item, data);
                            }
                        }
                    }

                    // The same resultMap is passed to every item calculation below, so each call
                    // can see whatever earlier calls placed in it.
                    Map<FormItem, Object> resultMap = new HashMap<FormItem, Object>();
                    // hasUpdate becomes true as soon as a list-type block holds a selected item,
                    // even if that block's calculation then fails. It also becomes true when any
                    // outer item yields data.
                    boolean hasUpdate = false;
                    // 一覧型のコンテナに属する項目を処理する
                    for (FormBlock block : form.getBlockList().getList()) {
                        if (!SmartdbUtil.isListTypeBlock(block)) {
                            continue;
                        }
                        // Items of a list-type block are calculated together by their container,
                        // which is given only those items that are in itemSet. A failure is
                        // reported against the container item, and the rest of the record
                        // continues.
                        ContainerItem cItem = (ContainerItem) block;
                        List<FormItem> targetItems = Lists.newArrayList();
                        for (FormItem item : ((AbstractBlock) block).getFormItems()) {
                            if (itemSet.contains(item)) {
                                targetItems.add(item);
                                hasUpdate = true;
                            }
                        }
                        try {
                            cItem.calculateDynaChangeableItems(false, updAccount, null, targetCabinet, recordId,
                                null, dataRecord, currentValueMap, lookupValueMap, true, true, targetItems);
                        } catch (Exception e) {
                            callOnError(recordId, cItem.getContainerItem().getId(), e);
                        }
                    }
                    // 対象になる動的変更項目を依存関係に基づいてソートし、各動的変更項目の動的変更値を計算する。
                    final FormItemGraph graph = targetCabinet.getGraph();
                    // The dependency graph is cut down to a subgraph that ends at the selected
                    // items, and getCalculateOrderList on that subgraph supplies the order in
                    // which items are computed.
                    final FormItemGraph calTargetGraph = graph.getSubGraphByEndVertices(Lists.newArrayList(itemSet.iterator()));
                    // Items on a cycle are removed from the subgraph, and each one gets its own
                    // loop error. The remaining items are still calculated.
                    if (calTargetGraph.detectCycles()) {
                        List<FormItem> deleteTargetItems = calTargetGraph.deleteCyclicItems();
                        for (FormItem item : deleteTargetItems) {
                            callOnError(
                                recordId,
                                item.getId(),
                                new ActionErrorException("smartcab.item.DynaChangeableLabel.message.itemRefLooped",
                                    "CAB"));
                        }
                    }
                    List<FormItem> calculateTargetItems = calTargetGraph.getCalculateOrderList();
                    for (FormItem item : calculateTargetItems) {
                        // Items inside list-type blocks were already handled by their container
                        // above, so they are skipped here and not computed twice.
                        if (item != null && !SmartdbUtil.isListTypeBlock(((AbstractFormItem) item).getBlock())) {
                            AbstractFormItemData data = null;
                            try {
                                data =
                                    (AbstractFormItemData) ((DynaChangeableItem) item).getDynamicChangeResult(database.getCabinet(),
                                        recordId, null, currentValueMap, lookupValueMap, resultMap, true);
                            } catch (Throwable e) {
                                callOnError(recordId, item.getId(), e);
                            }
                            if (data != null) {
                                hasUpdate = true;
                                // The signature ties the new data to this cabinet, record, item
                                // and definition before the data replaces the item's value in the
                                // record.
                                data.setSignature(targetCabinet.getId(), recordId, item.getId(), item.getDefId());
                                dataRecord.putData(data);
                            }
                        }
                    }

                    // 実際にレコードを更新する。
                    if (hasUpdate) {
                        // If no list-type block holds a selected item and no outer item produced a
                        // value, the record is left as it was and no update is written.
                        database.update(db, dataRecord, updAccount);
                    }
                } else {
                    if (log.isTraceEnabled()) {
                        log.trace("recordId=" + recordId + " is no more exist.");
                    }
                }

                db.commit();

            } catch (final Exception e) {
                // A failure anywhere in the record rolls back the whole record. It is reported
                // through callOnError, so hasError is set.
                callOnError(recordId, 0, e);
                // The null check is needed because the exception may come from obtaining the
                // session itself, in which case db is still null.
                if (db != null) {
                    db.rollback();
                }
            } finally {
                // Clearing the thread-local dynamic parameters in finally keeps one record's
                // cabinet, record and account from carrying into the next record's calculation,
                // even after an exception.
                DynaChangeHandler.clearParams();
                if (db != null) {
                    db.close();
                }
            }
        }

        /**
         * Each callOn helper does nothing when no listener is set, so the thread can run without
         * an observer.
         */
        private void callOnStart(final int numRecord) {
            if (listener != null) {
                listener.onStart(numRecord);
            }
        }

        private void callOnBeforeProcess(final int count, final int numRecords, final long recordId) {
            if (listener != null) {
                listener.onBeforeProcess(System.currentTimeMillis() - beginTime, count, numRecords, recordId);
            }
        }

        private void callOnAfterProcess(final int count, final int numRecords, final long recordId) {
            if (listener != null) {
                listener.onAfterProcess(System.currentTimeMillis() - beginTime, count, numRecords, recordId);
            }
        }

        private void callOnFinish(final int numRecords) {
            if (listener != null) {
                listener.onFinish(System.currentTimeMillis() - beginTime, numRecords);
            }
        }

        private void callOnAbort(final int code) {
            if (listener != null) {
                listener.onAbort(code);
            }
        }

        private void callOnError(final long recordId, final int itemId, final Throwable exception) {
            // hasError is set before the listener check, so errors still make the final audit NG
            // when no listener is attached.
            hasError = true;
            if (listener != null) {
                listener.onError(System.currentTimeMillis() - beginTime, recordId, itemId, exception);
            }
        }

        /**
         * 動的変更項目の一括更新を終了します。
         */
        public void terminate() {
            // Meant to be called from a thread other than the worker. It blocks until run returns,
            // and the interrupt can cut short a blocking wait inside the current record.
            if (log.isTraceEnabled()) {
                log.trace("do Terminate LumpUpdateThread.");
            }
            terminate = true;
            interrupt();

            // An InterruptedException while joining is ignored and the join is retried, so the
            // caller always waits for the worker to end.
            while (true) {
                try {
                    join();
                    break;
                } catch (final InterruptedException e) {
                }
            }
        }
    }

    /**
     * 動的変更項目の一括更新を開始します。
     */
    void update(final Binder binder, final Set<FormItem> itemSet, final Session session, String ipAddr,
        final Account updAccount, final LumpUpdateListener listener) throws SmartCabinetException, BinderException {
        // A missing binder or cabinet, or a null or empty itemSet, ends the call silently. No
        // thread is created and the listener hears nothing.
        SmartCabinet cabinet = binder == null ? null : binder.getSmartCabinet();
        if (binder == null || cabinet == null || itemSet == null || itemSet.size() == 0) {
            return;
        }

        // 動的変更項目の一括更新の Thread を実行する。
        final LumpUpdateThread thread = new LumpUpdateThread();
        thread.setTargetBinder(binder);
        thread.setTargetCabinet(cabinet);
        thread.setItemSet(itemSet);
        thread.setUserSession(session);
        thread.setUpdAccount(updAccount);
        thread.setListener(listener);
        thread.setIpAddr(ipAddr);
        thread.setPriority(Thread.MIN_PRIORITY);
        // prepare runs on the calling thread, so the record query and onStart finish before this
        // method returns and before run can begin. The worker itself runs at minimum priority.
        thread.prepare();
        thread.start();

    }

    /**
     * 指定されたレコードを対象に動的変更項目の一括更新を開始します。
     */
    void update(final Binder binder, final Set<FormItem> itemSet, final Session session, String ipAddr,
        final Account updAccount, final LumpUpdateListener listener, final List<Long> recordIds) throws SmartCabinetException,
        BinderException {
        // Same flow as the other update method, except that only the records named in recordIds
        // are loaded, in that order, through prepareByRecordId.
        SmartCabinet cabinet = binder == null ? null : binder.getSmartCabinet();
        if (binder == null || cabinet == null || itemSet == null || itemSet.size() == 0) {
            return;
        }

        // 動的変更項目の一括更新の Thread を実行する。
        final LumpUpdateThread thread = new LumpUpdateThread();
        thread.setTargetBinder(binder);
        thread.setTargetCabinet(cabinet);
        thread.setItemSet(itemSet);
        thread.setUserSession(session);
        thread.setUpdAccount(updAccount);
        thread.setListener(listener);
        thread.setIpAddr(ipAddr);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.prepareByRecordId(recordIds);
        thread.start();

    }

}
