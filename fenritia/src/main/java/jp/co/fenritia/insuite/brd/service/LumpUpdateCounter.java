/*
 * Assigns counter values to one counter item across all records of a binder, on a background
 * thread at minimum priority. update checks its inputs, then calls prepare on the caller's thread
 * and only then starts the thread. prepare loads the record ids, clears stored group keys for
 * fillCondition and fillAll, and reports onStart. run gives each record its own database session
 * and transaction, commits only changed records, and may reindex them. Progress, abort and finish
 * go to the optional LumpUpdateListener, and an audit entry closes the run; terminate sets a flag
 * that the loop checks between records.
 */
package jp.co.fenritia.insuite.brd.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.hibiki.audit.AuditBean;
import jp.co.fenritia.hibiki.audit.AuditConfig;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.hibiki.smartdb.api.service.DocumentSearch;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.impl.dao.CounterDAO;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.search.FullTextSearchExecutor;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.impl.CounterData;
import jp.co.fenritia.insuite.smartcab.impl.CounterItem;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordImpl;
import jp.co.fenritia.insuite.smartcab.impl.dyna.LumpUpdateListener;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LumpUpdateCounter {

	/**
	 * fillEmpty skips records whose counter already has a value. With auto-calculate filter
	 * expressions, fillAll clears a record that matches no expression, while the other policies
	 * leave it unchanged.
	 */
	public static enum UpdateCounterPolicy {
		fillEmpty,
		fillCondition,
		fillAll
	}

	public LumpUpdateCounter() {
	}

	/**
	 * Returns without starting anything when binder, its cabinet or counterItem is null. prepare
	 * must run before start because run reads recordIds without a null check; an exception from
	 * prepare propagates and the thread is never started.
	 */
	void update(
			Binder binder,
			CounterItem counterItem,
			Session session,
			String ipAddr,
			Account updAccount,
			LumpUpdateListener listener,
			UpdateCounterPolicy policy)
			throws Exception {
		SmartCabinet cabinet = (binder == null) ? null : binder.getSmartCabinet();
		if (binder == null || cabinet == null || counterItem == null)
			return; // no op
		LumpUpdateCounterThread thread = new LumpUpdateCounterThread(binder, cabinet, counterItem, session, ipAddr, updAccount, listener, policy);
		thread.prepare();
		thread.start();
	}

	public static class LumpUpdateCounterThread extends Thread {
		private static final Log log = LogFactory.getLog(LumpUpdateCounterThread.class);

		private final Binder binder;
		private final SmartCabinet cabinet;
		private final CounterItem counterItem;
		private final Session userSession;
		private final String ipAddr;
		private final Account updAccount;
		private final LumpUpdateListener listener;
		private final UpdateCounterPolicy policy;
		/**
		 * Volatile because terminate() sets it from another thread while run() reads it between
		 * records.
		 */
		private volatile boolean terminate;
		/**
		 * Set at the end of prepare; every elapsed time passed to the listener is measured from
		 * it.
		 */
		private long beginTime;
		/**
		 * Set when any record throws; it decides NG or OK in the final audit entry.
		 */
		private boolean hasError;
		private List<Long> recordIds;

		public LumpUpdateCounterThread(Binder binder, SmartCabinet cabinet, CounterItem counterItem, Session session, String ipAddr, Account updAccount, LumpUpdateListener listener, UpdateCounterPolicy policy) throws BinderException {
			this.binder = binder;
			this.cabinet = cabinet;
			this.counterItem = counterItem;
			this.userSession = session;
			this.ipAddr = ipAddr;
			this.updAccount = updAccount;
			this.listener = listener;
			this.policy = policy;
			setPriority(MIN_PRIORITY);
		}

		@Override
		public void run() {
			SessionValidator.copyThreadLocalValues(userSession, updAccount);
			int numRecords = recordIds.size();
			// One-based, so the first record is reported as count 1 of numRecords.
			int count = 1;
			for(long recordId : recordIds) {
				try {
					// Each record gets its own session and transaction; an exception is caught for
					// that record alone, logged, and the loop moves on to the next id.
					try (DatabaseSession db = Application.getHibikiApplication().getDatabaseSession()) {
						db.beginTransaction();
						DataRecord dataRecord = cabinet.getDatabase().get(db, recordId, updAccount, null);
						callOnBeforeProcess(count, numRecords, recordId);

						boolean updated = updateCounterItem(db, dataRecord);

						// Commits only when updateCounterItem reports a change; records that were
						// skipped are not committed.
						if (updated) {
							db.commit();
						}
						// Reported for every record that did not throw, even an unchanged one, so
						// the listener's count still advances.
						callOnAfterProcess(count, numRecords, recordId);
						if (updated && FullTextSearchExecutor.getInstance().isLuxorService()) {
							// 再インデックス(更新)
							String indexType = DataRecord.class.getSimpleName();
							FullTextSearchExecutor.IndexParameter param = new FullTextSearchExecutor.IndexParameter(
									indexType, FullTextSearchExecutor.Option.UPDATE, dataRecord.getDbId(), recordId);
							FullTextSearchExecutor.getInstance().index(param);
						}
					}
				} catch (Exception e) {
					hasError = true;
					log.error("Failed to update counter, recordId=" + recordId, e);
				}
				// Checked only after the current record is done. The abort path reports onAbort(1)
				// and an NG audit entry, and onFinish is never called.
				if(terminate) {
					callOnAbort(1);
					Map<String,Object> auditMap = new HashMap<String,Object>();
					auditMap.put(AuditConfig.AuditField.operation.name(), "lumpUpdateEnd");
					auditMap.put(AuditConfig.AuditField.objective.name(), String.valueOf(binder.getId()));
					auditMap.put(AuditConfig.AuditField.where.name(), ipAddr);
					auditMap.put(AuditConfig.AuditField.result.name(), AuditBean.OperationResult.NG);
					AuditUtil.logWithoutReq(updAccount, auditMap, "BRD");
					break;
				}
				count++;
			}
			// Normal end: onFinish with the total, then audit NG if any record failed, else OK. An
			// empty id list skips the loop and reports finish with 0.
			if(!terminate) {
				callOnFinish(numRecords);
				Map<String,Object> auditMap = new HashMap<String,Object>();
				auditMap.put(AuditConfig.AuditField.operation.name(), "lumpUpdateEnd");
				auditMap.put(AuditConfig.AuditField.objective.name(), String.valueOf(binder.getId()));
				auditMap.put(AuditConfig.AuditField.where.name(), ipAddr);
				if(hasError) {
					auditMap.put(AuditConfig.AuditField.result.name(), AuditBean.OperationResult.NG);
				} else {
					auditMap.put(AuditConfig.AuditField.result.name(), AuditBean.OperationResult.OK);
				}
				AuditUtil.logWithoutReq(updAccount, auditMap, "BRD");
			}
		}

		/**
		 * Returns true only when the record was saved. With fillEmpty, non-empty data returns
		 * false. With auto-calculate and at least one filter expression, a record matching none is
		 * cleared under fillAll (false if it has no data) and left alone otherwise. Every other
		 * case takes the next counter string, creates the data when missing, and saves it.
		 */
		private boolean updateCounterItem(DatabaseSession db, DataRecord dataRecord) throws Exception {
			CounterData cd = (CounterData) dataRecord.getData(counterItem);
			if (policy == UpdateCounterPolicy.fillEmpty) {
				if (cd != null && !cd.isEmpty()) {
					return false;
				}
			}
			Session ss = SessionValidator.getRequestSession();
			if (counterItem.isUseAutoCalculate() && CollectionUtils.isNotEmpty(counterItem.getAvailableSortedFilterExpressionMapList())) {
				// 自動集計で、条件式が一つでも入力されている場合
				String expression = counterItem.getFilterExpression(cabinet, dataRecord, ss, db, updAccount);
				if (expression == null) {
					// いずれの条件式にも合致しなかった場合
					if (policy == UpdateCounterPolicy.fillAll) {
						if (cd == null) {
							return false;
						}
						// Cleared to an empty string rather than removed, and saved through the
						// same database update.
						cd.setGenericValue("");
						cd.setDirtyFlag(true);
						cabinet.getDatabase().update(db, dataRecord, updAccount);
						return true;
					} else {
						return false;
					}
				}
			}
			String counterString = counterItem.getNextCounterString(cabinet, dataRecord, ss, db, updAccount);
			if (cd == null) {
				cd = (CounterData) counterItem.createNewDataObject(cabinet.getDatabase());
				// The signature combines the record's id with the new data's own database, item
				// and definition ids.
				cd.setSignature(cd.getDatabaseId(), dataRecord.getRecordId(), cd.getItemId(), cd.getDefId());
			}
			cd.setGenericValue(counterString);
			cd.setDirtyFlag(true);
			((DataRecordImpl)dataRecord).putData(cd);
			cabinet.getDatabase().update(db, dataRecord, updAccount);
			return true;
		}

		private void callOnStart(int numRecord) {
			if(listener != null)
				listener.onStart(numRecord);
		}
		private void callOnBeforeProcess(int count, int numRecord, long recordId) {
			if(listener != null)
				listener.onBeforeProcess(System.currentTimeMillis() - beginTime, count, numRecord, recordId);
		}
		private void callOnAfterProcess(int count, int numRecord, long recordId) {
			if(listener != null)
				listener.onAfterProcess(System.currentTimeMillis() - beginTime, count, numRecord, recordId);
		}
		private void callOnFinish(int numRecord) {
			if(listener != null)
				listener.onFinish(System.currentTimeMillis() - beginTime, numRecord);
		}
		private void callOnAbort(int code) {
			if(listener != null)
				listener.onAbort(code);
		}

		/**
		 * Retries join after each interrupt of the caller, so it returns only once run has ended.
		 * Calling it from this thread itself would make join wait forever.
		 */
		public void terminate() {
			if(log.isTraceEnabled())
				log.trace("do Terminate LumpUpdateCounterThread.");
			terminate = true;
			interrupt();
			while(true) {
				try {
					join();
					return;
				} catch (InterruptedException e) { }
			}
		}

		/**
		 * Runs on the caller's thread. Names the thread after the session id, or "x" when there is
		 * no session. For this service's listener, callOnStart writes status "0,0,n" before the
		 * thread starts.
		 */
		public void prepare() throws Exception {
			setName("LumpUpdateCounterThread-" + (userSession != null ? userSession.getSessionId() : "x"));
			try (DatabaseSession db = Application.getHibikiApplication().getDatabaseSession()) {
				recordIds = DocumentSearch.getAllRecordIds(db, binder);
				if (policy == UpdateCounterPolicy.fillCondition || policy == UpdateCounterPolicy.fillAll) {
					SmartCabinet sc = binder.getSmartCabinet();
					SmartDatabase database = sc.getDatabase();
					CounterDAO dao = new CounterDAO(sc.getForm(), database.getTableName(), sc.getId());
					// For fillCondition and fillAll, the counter item's group keys are deleted
					// before any record is numbered.
					dao.deleteGroupKeys(db, counterItem.getId());
				}
			}
			beginTime = System.currentTimeMillis();
			int numRecords = recordIds.size();
			callOnStart(numRecords);
		}
	}

}
