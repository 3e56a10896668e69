/*
 * Queues full-text index work in a database table and works it off on a low-priority daemon
 * thread. Callers add entries with addToQueue or BatchedQueuer on their own connection. run()
 * waits one polling interval, then stops unless there is a servlet context and fail-over is not
 * OFF. After that it loops: when Lucene is the service and this node wins the fail-over work,
 * processQueue takes each queued type and hands up to one fetch of its oldest keys to that type's
 * worker. An entry is deleted once indexed; a failed entry is copied to the spare table and then
 * removed from the queue.
 */
package jp.co.fenritia.insuite.common.search;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.hibiki.smartdb.subform.SubformDataRecordIndexWorker;
import jp.co.fenritia.insuite.smartcab.CAB;
import jp.co.fenritia.insuite.smartcab.SmartCabinetFactory;
import jp.co.fenritia.insuite.smartcab.impl.search.lucene.BatchedFormItemDataIndexer;
import jp.co.fenritia.insuite.smartcab.impl.search.lucene.DataRecordIndexWorker;
import jp.co.fenritia.insuite.smartcab.impl.search.lucene.DeletedDataRecordIndexWorker;
import jp.co.fenritia.insuite.smartcab.impl.search.lucene.DeletedDataRecordsIndexWorker;
import jp.co.fenritia.insuite.smartcab.impl.search.lucene.FormItemIndexWorker;
import jp.co.fenritia.insuite.smartcab.impl.search.lucene.SmartCabinetIndexWorker;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.DaemonThread;
import jp.co.fenritia.insuite.system.HibikiApplication;
import jp.co.fenritia.insuite.system.lock.FailOver;
import jp.co.fenritia.insuite.system.lock.Lock;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.ColumnListHandler;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The queue of full-text index work (TBL_HBK_INDEXER_QUEUE: key, type, queue time) and the thread
 * that works it off with the index workers of each type, when Lucene is the search service. It
 * runs in the web application only, on the fail-over node that holds the work, under the external
 * lock when one is set. An entry that fails goes to TBL_HBK_INDEXER_SPARE.
 */
public class IndexWatcher extends DaemonThread {

	private static final Log log = LogFactory.getLog(IndexWatcher.class);

	/** The lock time of the fail-over work, in seconds (default 600). */
	public static final String CONF_LOCK_TIMEOUT = "system.fullTextSearch.lock-timeout";

	private static final String SQL_ADD = "INSERT INTO TBL_HBK_INDEXER_QUEUE(INDEX_KEY, INDEX_TYPE, QDATE) VALUES(?, ?, ?)";
	private static final String SQL_TYPES = "SELECT DISTINCT INDEX_TYPE FROM TBL_HBK_INDEXER_QUEUE";
	/**
	 * Grouping by key merges repeated queueings of a key into one entry carrying its latest time,
	 * oldest first: key A queued at 100 and 300 and key B at 200 fetch as B(200), then A(300).
	 */
	private static final String SQL_FETCH = "SELECT INDEX_KEY, MAX(QDATE) FROM TBL_HBK_INDEXER_QUEUE WHERE INDEX_TYPE = ? GROUP BY INDEX_KEY ORDER BY MAX(QDATE)";
	/**
	 * Deleting only rows up to the fetched time keeps a re-queueing made while the key was being
	 * indexed (later QDATE), so that key is indexed again on a later pass.
	 */
	private static final String SQL_DELETE = "DELETE FROM TBL_HBK_INDEXER_QUEUE WHERE INDEX_TYPE = ? AND INDEX_KEY = ? AND QDATE <= ?";
	private static final String SQL_DELETE_TYPE = "DELETE FROM TBL_HBK_INDEXER_QUEUE WHERE INDEX_TYPE = ?";
	private static final String SQL_SPARE = "INSERT INTO TBL_HBK_INDEXER_SPARE(INDEX_KEY, INDEX_TYPE, QDATE, REG_DATE) VALUES(?, ?, ?, ?)";
	/**
	 * The thread sleeps 30 seconds after a pass with no queued types, or when it did not get the
	 * work, and 1 second after a pass that found work.
	 */
	private static final long POLLING_INTERVAL = 30 * 1000L;
	private static final long BREATH_INTERVAL = 1000L;
	/**
	 * Caps the entries taken per type in one pass by non-batched workers; batched workers use
	 * their own batch size.
	 */
	private static final int FETCH_SIZE = 100;

	/**
	 * Queues entries of one type in a batch on the connection (in its transaction).
	 */
	public static class BatchedQueuer {
		/**
		 * The type and key are held between calls, so one setIndexType can serve many setIndexKey
		 * and addToBatch pairs. Nothing reaches the table before executeBatch, and the caller's
		 * transaction decides the commit.
		 */
		private final PreparedStatement statement;
		private String indexType;
		private String indexKey;

		public BatchedQueuer(Connection conn) throws SQLException {
			statement = conn.prepareStatement(SQL_ADD);
		}

		public void setIndexType(String indexType) {
			this.indexType = indexType;
		}

		public void setIndexKey(String indexKey) {
			this.indexKey = indexKey;
		}

		public void addToBatch() throws SQLException {
			statement.setString(1, indexKey);
			statement.setString(2, indexType);
			// The queue time is the clock at the moment the entry is added to the batch, not when
			// the batch is executed.
			statement.setLong(3, System.currentTimeMillis());
			statement.addBatch();
		}

		public void executeBatch() throws SQLException {
			statement.executeBatch();
		}

		/**
		 * Drops the entries not executed yet.
		 */
		public void cancel() {
			try {
				statement.clearBatch();
			} catch (SQLException e) {
				log.warn("failed to drop the queued index entries", e);
			}
		}

		/**
		 * The prepared statement is held until this call, so the owner must close each queuer.
		 */
		public void close() {
			DbUtils.closeQuietly(statement);
		}
	}

	public static void addToQueue(QueryRunner q, Indexable d) throws SQLException {
		addToQueue(q, d.getIndexableType(), d.getIndexKey(), System.currentTimeMillis());
	}

	public static void addToQueue(QueryRunner q, String indexType, String indexKey, long qdate) throws SQLException {
		// The argument order is key, then type, then time, matching the columns of SQL_ADD.
		q.update(SQL_ADD, indexKey, indexType, qdate);
	}

	private final Indexer indexer;
	/**
	 * Maps an index type to its worker, either an Indexer.IndexWorker or an
	 * Indexer.BatchedIndexWorker. The map is filled on the first processQueue call.
	 */
	private final Map<String, Object> workers = new HashMap<String, Object>();

	IndexWatcher(Indexer indexer) {
		this.indexer = indexer;
		setName("IndexWatcher");
		setPriority(MIN_PRIORITY);
	}

	@Override
	public void run() {
		try {
			sleep(POLLING_INTERVAL);
			HibikiApplication app = Application.getHibikiApplication();
			FailOver.FailOverMode mode = FullTextSearchFailOverConfig.getFailOverMode();
			// Without a servlet context the code is not running in the web application, so the
			// thread ends before it registers itself.
			if (app.getServletContext() == null || mode == FailOver.FailOverMode.OFF) {
				log.info("IndexWatcher is not started here (fail-over mode " + mode + ")");
				return;
			}
			app.registerDaemonThread(this);
			FailOver failOver = new FailOver(mode, "IndexWatcher", app.getLockManager(),
					app.getSystemDefault().defaultInt(CONF_LOCK_TIMEOUT, 600));
			log.info(mode + " IndexWatcher started.");
			while (!isTerminated()) {
				boolean didSomething = false;
				try {
					// endWork runs in finally, so the fail-over work is released even when
					// processQueue throws.
					if (FullTextSearchExecutor.getInstance().isLuceneService() && failOver.startWork()) {
						try {
							didSomething = processQueue();
						} finally {
							failOver.endWork();
						}
					}
				} catch (InterruptedException e) {
					// An interrupt is rethrown to the outer catch, which ends the thread. Any
					// other failure is only logged, and the loop goes on.
					throw e;
				} catch (Exception e) {
					log.error("failed to work off the index queue", e);
				}
				sleep(didSomething ? BREATH_INTERVAL : POLLING_INTERVAL);
			}
		} catch (InterruptedException e) {
			log.info("IndexWatcher stopped.");
		}
	}

	private void registerWorkers() {
		// The map stays empty if building the workers throws, so registration is tried again on
		// the next pass.
		if (workers.isEmpty()) {
			SmartCabinetFactory factory = CAB.getInstance().getSmartCabinetManager().getCabinetFactory();
			for (Indexer.IndexWorker w : new Indexer.IndexWorker[] { new SmartCabinetIndexWorker(factory),
					new FormItemIndexWorker(factory), new DataRecordIndexWorker(factory),
					new DeletedDataRecordsIndexWorker(factory), new DeletedDataRecordIndexWorker(),
					new SubformDataRecordIndexWorker(factory) }) {
				// A worker with the same type as an earlier one replaces it.
				workers.put(w.getIndexType(), w);
			}
			BatchedFormItemDataIndexer batched = new BatchedFormItemDataIndexer();
			workers.put(batched.getIndexType(), batched);
		}
	}

	/**
	 * Works off up to one fetch of entries of every type.
	 *
	 * @return whether there was work
	 */
	private boolean processQueue() throws Exception {
		registerWorkers();
		FileLock external = FullTextSearchFailOverConfig.getExternalLock();
		// When another holder has the external lock, the pass counts as idle, and run() sleeps the
		// long interval.
		if (external != null && !external.lock()) {
			return false;
		}
		DatabaseSession db = null;
		try {
			db = Application.getHibikiApplication().getDatabaseSession();
			DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
			List<String> types = q.query(SQL_TYPES, new ColumnListHandler<String>());
			for (String type : types) {
				// each type starts in auto-commit (a type's entries commit their own transactions)
				db.endTransaction();
				Object worker = workers.get(type);
				if (worker instanceof Indexer.BatchedIndexWorker) {
					processBatch(db, q, type, (Indexer.BatchedIndexWorker) worker);
				} else if (worker != null) {
					process(db, q, type, (Indexer.IndexWorker) worker);
				} else {
					log.error("no index worker for type " + type + ", its queue entries are removed");
					// Entries of a type with no worker could never be processed, so all of them
					// are deleted.
					q.update(SQL_DELETE_TYPE, type);
				}
			}
			// True whenever any type was queued, even if every entry of that pass failed. Failed
			// entries leave the queue through the spare table, so the 1-second passes end.
			return !types.isEmpty();
		} finally {
			if (db != null) {
				db.close();
			}
			if (external != null) {
				external.unlock();
			}
		}
	}

	private void process(DatabaseSession db, QueryRunner q, String type, Indexer.IndexWorker worker) throws SQLException {
		for (Object[] entry : fetch(db, type, FETCH_SIZE)) {
			String key = (String) entry[0];
			// The time is MAX(QDATE) for the key, which SQL_DELETE uses as its upper bound.
			long qdate = (Long) entry[1];
			try {
				db.beginTransaction();
				Indexable d = worker.getNextIndexable(db, key, qdate);
				// With no indexable or no index directory, nothing is written, yet the entry is
				// still deleted below.
				if (d != null && d.getIndexDirname() != null) {
					indexer.index(Indexer.indexDir(d.getIndexDirname()), Collections.singletonList(d));
				}
				q.update(SQL_DELETE, type, key, qdate);
				db.commit();
			} catch (Exception e) {
				db.rollback();
				log.error("failed to index " + type + " " + key, e);
				// An SQLException thrown while moving to the spare table leaves this method, and
				// the rest of the fetched entries wait for a later pass.
				moveToSpare(db, q, type, key, qdate);
			}
		}
	}

	private void processBatch(DatabaseSession db, QueryRunner q, String type, Indexer.BatchedIndexWorker worker)
			throws Exception {
		// The number of entries comes from the worker, not from FETCH_SIZE.
		List<Object[]> entries = fetch(db, type, worker.getBatchSize());
		List<String> keys = new ArrayList<String>();
		for (Object[] entry : entries) {
			keys.add((String) entry[0]);
		}
		// The named cluster lock is held across the whole batch, including the index write, the
		// queue deletes and any move to the spare table.
		Lock lock = Application.getHibikiApplication().getLockManager().getLock(worker.getIndexLockFileName());
		lock.lock();
		try {
			db.beginTransaction();
			// The worker may drop failing keys from the list, but every fetched entry is still
			// deleted below.
			indexer.index(worker.getIndexDir(), worker.getIndexables(db, keys));
			for (Object[] entry : entries) {
				q.update(SQL_DELETE, type, entry[0], entry[1]);
			}
			db.commit();
		} catch (Exception e) {
			db.rollback();
			log.error("failed to index a batch of " + type, e);
			// One failure sends every entry of the batch to the spare table.
			for (Object[] entry : entries) {
				moveToSpare(db, q, type, (String) entry[0], (Long) entry[1]);
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * The oldest entries of a type: key and latest queue time.
	 */
	private static List<Object[]> fetch(DatabaseSession db, String type, int max) throws SQLException {
		List<Object[]> entries = new ArrayList<Object[]>();
		try (PreparedStatement ps = db.getConnection().prepareStatement(SQL_FETCH)) {
			// setMaxRows cuts the ordered result, so only the oldest keys up to max are read.
			ps.setMaxRows(max);
			ps.setString(1, type);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					entries.add(new Object[] { rs.getString(1), rs.getLong(2) });
				}
			}
		}
		return entries;
	}

	private static void moveToSpare(DatabaseSession db, QueryRunner q, String type, String key, long qdate) throws SQLException {
		try {
			db.beginTransaction();
			// REG_DATE is stored as formatted text in the server's local time.
			q.update(SQL_SPARE, key, type, qdate, new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()));
			// Insert and delete share one transaction, so an entry is never left in both tables or
			// in neither.
			q.update(SQL_DELETE, type, key, qdate);
			db.commit();
		} catch (SQLException e) {
			db.rollback();
			throw e;
		}
	}
}
