/*
 * Reads and writes rows of the lock table TBL_BRD_LOCK, one row per locked record, keyed by
 * database id and record id. It keeps the document list cache in step when that cache has a lock
 * table for the database. It also builds two consumers of the same table: FormItemFilter, which
 * turns lock status, account and date criteria into a record finder or a query condition, and
 * DocLockDataRecordSorter, which loads a database's locks into a map and orders records by them.
 * All access goes through one instance created at class load, whose constructor may first check
 * the table schema.
 */
package jp.co.fenritia.insuite.smartcab.lock;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.hibiki.smartcab.doclistcache.DocumentListCache;
import jp.co.fenritia.hibiki.smartcab.doclistcache.DocumentListCacheDAO;
import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.hibiki.smartdb.docsearch.DocumentQueryCondition;
import jp.co.fenritia.hibiki.smartdb.docsearch.DocumentQueryConverter;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.DataRecordSorter;
import jp.co.fenritia.insuite.smartcab.FormItemFinderCondition;
import jp.co.fenritia.insuite.smartcab.FormItemFinderResult;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.impl.FormItemFinderWorkerImpl;
import jp.co.fenritia.insuite.smartcab.impl.finder.NotFinder;
import jp.co.fenritia.insuite.smartcab.impl.finder.SqlFormItemFinder;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarListHandler;
import jp.co.fenritia.insuite.system.rdb.TableDefinition;
import jp.co.fenritia.insuite.system.rdb.TableUtils;
import jp.co.fenritia.insuite.system.rdb.WhereinClipper;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.ArrayHandler;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DocLockDAO {
	private static Log log = LogFactory.getLog(DocLockDAO.class);
	/**
	 * Singleton instance
	 */
	protected static final DocLockDAO singleton = new DocLockDAO();

	/**
	 * Lock table name
	 */
	static final String TBL_BRD_LOCK = "TBL_BRD_LOCK";

	/**
	 * Lock(dbId, record-id, account, event-date)
	 */
	private DocLockDAO() {
		// The schema check runs unless the system property is set to something other than true.
		// Any failure becomes an IllegalStateException, and because this runs while the static
		// singleton is initialised, the class then fails to load.
		if(Boolean.valueOf(System.getProperty("hibiki.system.database.check-schema-on-startup","true")).booleanValue()){
			try{
				TableDefinition lockTable = new TableDefinition(TBL_BRD_LOCK);
				// must not be null
				// DBID->LONG, RECORDID->LONG, LOCK_DATE->String
				lockTable.addColumn("DB_ID", "NUMBER(18)", false);
				lockTable.addColumn("RECORD_ID", "NUMBER(18)", false);
				lockTable.addColumn("ACCOUNT", "NUMBER(10)", false, 0);
				lockTable.addColumn("LOCK_DATE", "VARCHAR2(19)", false);

				// The primary key allows at most one lock per record, so a second INSERT for a
				// record that is already locked fails in setLock.
				lockTable.setPrimaryKey(new String [] {"DB_ID", "RECORD_ID"});

				// One index serves lookups by account within a database, the other serves lookups
				// by record within a database.
				lockTable.addIndex(new String [] {"DB_ID", "ACCOUNT", "RECORD_ID"}, "IDX_BRD_DOCLOCK_A");
				lockTable.addIndex(new String [] {"DB_ID", "RECORD_ID", "ACCOUNT"}, "IDX_BRD_DOCLOCK_R");

				TableUtils.requireTable(lockTable);
			}catch(Exception e){
				throw new IllegalStateException(e);
			}
		}
		else {
			if(log.isInfoEnabled()) log.info("skip SmartCabinet.DocLock database schema check on startup");
		}
	}

	DocLock getLock(QueryRunner q, Long dbId, Long recordId) throws SQLException {

		StringBuilder sql = new StringBuilder();
		sql.append("SELECT DB_ID, RECORD_ID, ACCOUNT, LOCK_DATE ");
		sql.append("FROM " + TBL_BRD_LOCK + " ");
		sql.append("WHERE DB_ID = ? ");
		sql.append("AND RECORD_ID = ?");

		try{
			 Object[] result = q.query(sql.toString(), new ArrayHandler(), new Object[]{dbId, recordId});
			 // No row (an empty array from dbutils) means the record holds no lock.
			 if(result == null || result.length == 0){
				 return null;
			 } else {
				 DocLock lock = new DocLock();
				 lock.setDbId(dbId);
				 lock.setRecordId(recordId);
				 // Columns come back in SELECT order, so index 2 is ACCOUNT and index 3 is
				 // LOCK_DATE; going through Number accepts whatever numeric type the driver
				 // returns.
				 lock.setAccountId(((Number)result[2]).intValue());
				 lock.setStrLockDate((String)result[3]);
				 return lock;
			 }
		}catch (SQLException e) {
			if(log.isErrorEnabled()){
				log.error("Error at getDocLock. dbId:" + dbId + ",recordId:" + recordId, e);
			}
			throw e;
		}
	}

	void setLock(QueryRunner q, Long dbId, Long recordId, Integer account) throws SQLException {
		// The same serialized timestamp is written to the lock table and to the cache, so both
		// show the same lock time.
		String date = DateUtil.serializeDate(new Date());
		StringBuilder sql = new StringBuilder();
		sql.append("INSERT INTO " + TBL_BRD_LOCK + " ");
		// The positional VALUES rely on the table's column order DB_ID, RECORD_ID, ACCOUNT,
		// LOCK_DATE.
		sql.append("VALUES(?, ?, ?, ?)");
		try {
			q.update(sql.toString(), new Object[] {dbId, recordId, account, date});
			// The cache is updated with the same QueryRunner after the lock row is inserted; if
			// either step throws, the error is logged and rethrown.
			if(DocumentListCache.existDocTableForLock(q, dbId)){
				DocumentListCacheDAO.lock(q, dbId, recordId, account, date);
			}

		}catch (SQLException e) {
			if(log.isErrorEnabled()){
				log.error("Error at setDocLock. dbId:" + dbId + ",recordId:" + recordId, e);
			}
			throw e;
		}
	}

	void delLock(QueryRunner q, Long dbId, Long recordId) throws SQLException {
		StringBuilder sql = new StringBuilder();
		sql.append("DELETE FROM " + TBL_BRD_LOCK + " ");
		sql.append("WHERE DB_ID = ? ");
		sql.append("AND RECORD_ID = ?");

		try {
			q.update(sql.toString(), new Object[] {dbId, recordId});
			// Mirrors the removal in the cache only when the cache has a lock table for this
			// database.
			if(DocumentListCache.existDocTableForLock(q, dbId)){
				DocumentListCacheDAO.unlock(q, dbId, recordId);
			}
		}catch (SQLException e) {
			if(log.isErrorEnabled()){
				log.error("Error at setDocLock. dbId:" + dbId + ",recordId:" + recordId, e);
			}
			throw e;
		}
	}

	void batchDelLock(DatabaseSessionQueryRunner q, Long dbId, List<Long> recordIds) throws SQLException {
		StringBuilder sql = new StringBuilder();
		sql.append("DELETE FROM " + TBL_BRD_LOCK + " ");
		sql.append("WHERE DB_ID = ? ");
		sql.append("AND RECORD_ID = ?");

		try {
			int batchSize = 1000;
			// The statement, the fixed dbId bind and the whole record-id list go to smallBatches
			// with a batch size of 1000; unlike delLock, this does not touch the document list
			// cache.
			q.smallBatches(batchSize, sql.toString(), new Object[] {dbId}, new Object[] { recordIds });
		}catch (SQLException e) {
			if(log.isErrorEnabled()){
				log.error("Error at delLock. dbId:" + dbId + ",recordId:[" + recordIds.toString() + "]", e);
			}
			throw e;
		}
	}

	/**
	 * Deletes only those of the given records that are currently locked.
	 */
	void bulkDelLock(DatabaseSessionQueryRunner q, Long dbId, List<Long> recordIds) throws SQLException {
		// Example: locked ids [1, 2, 3] and requested ids [2, 3, 9] leave [2, 3] after retainAll,
		// so only those rows are deleted; when the lists share no id, no statement runs.
		List<Long> lockedRecordIds = getLockedRecordIds(q, dbId);

		lockedRecordIds.retainAll(recordIds);
		if (!lockedRecordIds.isEmpty()) {
			batchDelLock(q, dbId, lockedRecordIds);
		}
	}

	private List<Long> getLockedRecordIds(DatabaseSessionQueryRunner q, Long dbId) throws SQLException {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT RECORD_ID FROM " + TBL_BRD_LOCK + " ");
		sql.append("WHERE DB_ID = ?");

		// Returns every locked record id of the database as a list of Long.
		return q.<List<Long>>query(sql.toString(), ImprovedScalarListHandler.longListHandler, new Object[] { dbId });
	}

	DataRecordSorter createSorter(SmartCabinet cabinet, boolean order, boolean canManage, int accountId) {
		// The cabinet id is passed as the sorter's dbId, and accountId becomes its viewId.
		return new DocLockDataRecordSorter(cabinet.getId(), canManage, accountId, order);
	}

	FormItemFinderCondition getFormItemFilter(SmartCabinet cab, String status[], String accountId[], Date from, Date to) {
		return new FormItemFilter(cab, status, accountId, from, to);
	}

	/**
	 * Record finder over the lock table for one cabinet's database; any null criterion is left out
	 * of the query.
	 */
	private class FormItemFilter extends FormItemFinderWorkerImpl {
		private final Long dbId;
		private final String[] status;
		private final String[] accountId;
		private final Date from, to;

		private FormItemFilter(SmartCabinet cab, String status[], String accountId[], Date from, Date to) {
			this.dbId = cab.getDatabase().getId();
			this.status = status;
			this.accountId = accountId;
			this.from = from;
			this.to = to;
		}

		@Override
		public void setSortOrder(boolean sortOrder) {
			// The filter has no order of its own, so any attempt to set one is refused.
			throw new UnsupportedOperationException("");
		}

		@Override
		public FormItemFinderResult find(Account account, DatabaseSession dbs, Long fromRecordId, Long toRecordId, DelFlag delFlag) throws SmartCabinetException {
			// binds is filled in the same order as the placeholders are appended, so each new
			// condition must add its value right after its SQL.
			ArrayList<Object> binds = new ArrayList<Object>();
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT DB_ID, RECORD_ID ");
			sql.append("FROM " + TBL_BRD_LOCK + " ");
			sql.append("WHERE DB_ID = ? ");
			binds.add(dbId);
			if (this.accountId != null) {
				// A single account uses a plain equality; several accounts are handed to
				// WhereinClipper, which appends the ACCOUNT condition and its binds.
				if (this.accountId.length == 1) {
					sql.append(" AND ACCOUNT = ? ");
					binds.add(this.accountId[0]);
				} else {
					sql.append(" AND ");
					WhereinClipper.singleton.makeSQL(Arrays.asList(this.accountId), "ACCOUNT", sql, binds);
				}
			}
			if (fromRecordId != null) {
				sql.append(" AND RECORD_ID >= ? ");
				binds.add(fromRecordId);
			}
			if (toRecordId != null) {
				sql.append(" AND RECORD_ID <= ? ");
				binds.add(toRecordId);
			}
			if (this.from != null) {
				sql.append(" AND LOCK_DATE >= ? ");
				binds.add(this.from != null ? DateUtil.serializeDate(this.from) : "0002-01-01 00:00:00");
			}
			if (this.to != null) {
				sql.append(" AND LOCK_DATE <= ? ");
				binds.add(this.to != null ? DateUtil.serializeDate(this.to) : "9999-12-31 00:00:00");
			}

			// When only unlocked records are wanted, the same lock query is wrapped in NotFinder
			// instead of building a second query.
			boolean searchForUnLock = isSearchForUnLock();
			if (searchForUnLock) {
				return new NotFinder(
						new SqlFormItemFinder(sql.toString(), binds.toArray()))
								.find(account, dbs);
			} else {
				return new SqlFormItemFinder(sql.toString(), binds.toArray())
								.find(account, dbs);
			}
		}

		/**
		 * Is {@link #status status} containing "unlock" and not containing "lock"?
		 * @return true if "unlock" in status, and false not
		 */
		private boolean isSearchForUnLock() {
			// Examples: a status holding only the unlock key gives true; lock plus unlock, only
			// lock, or a null array gives false.
			boolean result = false;
			if (this.status != null) {
				boolean isSeeLock = CollectionUtils.exists(Arrays.asList(status), new Predicate() {
					@Override
					public boolean evaluate(Object element) {
						return "Filter.Status.lock".equals(element);
					}
				});
				boolean isSeeUnLock = CollectionUtils.exists(Arrays.asList(status), new Predicate() {
					@Override
					public boolean evaluate(Object element) {
						return "Filter.Status.unlock".equals(element);
					}
				});
				result = !isSeeLock && isSeeUnLock;
			}
			return result;
		}
		@Override
		public void setQueryCondition(DocumentQueryCondition cond) {

			// Passes the same criteria to a DocumentQueryCondition; withLock gets false only when
			// isSearchForUnLock is true, so a non-null status holding neither key asks for locked
			// records.
			if (this.accountId != null) {
				cond.withLockAccountId(DocumentQueryConverter.strToInt(this.accountId));
			}
			if (this.status != null) {
				cond.withLock(!isSearchForUnLock());
			}
			if (this.from != null || this.to != null) {
				cond.withLockDateRange(this.from, this.to);
			}
		}
	}

	/**
	 * Orders data records by lock state for one database. Locked records go first when order is
	 * true and last otherwise; then, when canManage is false, the viewer's own locks; then the
	 * DocLock comparison.
	 */
	public class DocLockDataRecordSorter implements DataRecordSorter {

		private Comparator<DataRecord> workerComp;
		private final Long dbId;
		private final boolean canManage;
		private final int viewId;
		boolean order; // true: ascending

		public DocLockDataRecordSorter(Long dbId, boolean canManage, int viewId, boolean order) {
			this.dbId = dbId;
			this.canManage = canManage;
			this.viewId = viewId;
			this.order = order;
		}

		public boolean getOrder() {
			return order;
		}

		@Override
		public Comparator<DataRecord> createRestrictedComparator(DatabaseSession db, final FormItemFinderResult needOnly) {

			try {
				// The lock map is loaded once per comparator, so a comparator reflects the locks
				// present when it was created.
				Map<String, DocLock> orderMap = sortFind(new DatabaseSessionQueryRunner(db), needOnly);
				return new Comparator<DataRecord>() {
					@Override
					public int compare(DataRecord o1, DataRecord o2) {
						// 自分のロックは逆順なら一番後ろ、順序なら一番前

						DocLock docLock1 = orderMap.get(o1.getDbId() + "_" + o1.getRecordId());
						DocLock docLock2 = orderMap.get(o2.getDbId() + "_" + o2.getRecordId());
						// Identical references compare equal, which covers two unlocked records.
						if (docLock1 == docLock2) {
							return 0;
						}

						if(docLock1 == null){
							return order ? 1 : -1;
						} else if (docLock2 == null){
							return order ? -1 : 1;
						}

						// Example with order true, canManage false and viewId 5: a record locked
						// by account 5 against one locked by account 7 gives -1, so the viewer's
						// lock comes first; when both accounts are equal this step is skipped.
						if (!canManage && !docLock1.getAccountId().equals(docLock2.getAccountId())) {
							if (docLock1.getAccountId() == viewId) {
								return order ? -1 : 1;
							} else if(docLock2.getAccountId() == viewId){
								return order ? 1 : -1;
							}
						}

						int r = docLock1.compareTo(docLock2);

						// The DocLock result is negated when order is true and returned unchanged
						// when order is false.
						return order ? -r : r;
					}
				};
			} catch (Exception e) {
				log.error("failed to create the order map", e);
				// A null return makes compare fall back to a comparator that treats every pair as
				// equal.
				return null;
			}
		}

		@Override
		public int compare(DataRecord o1, DataRecord o2) {

			// The comparator is built lazily on first use, without a database session or a range,
			// and is then reused for every later comparison.
			if (workerComp == null){
				workerComp = createRestrictedComparator(null, null);
				if (workerComp == null) {
					workerComp = (a, b) -> 0;
				}
			}

			return workerComp.compare(o1, o2);
		}

		/**
		 * Loads the locks of this database, keyed by "dbId_recordId".
		 */
		private final Map<String, DocLock> sortFind(QueryRunner q, FormItemFinderResult needOnly) throws SQLException {

			ArrayList<Object> binds = new ArrayList<Object>();
			StringBuilder sql = new StringBuilder("SELECT DB_ID, RECORD_ID, ACCOUNT, LOCK_DATE FROM " + TBL_BRD_LOCK);
			sql.append(" WHERE DB_ID = ? ");
			binds.add(dbId);

			// When the finder result gives a record range, the base query is wrapped in a subquery
			// limited to positive record ids inside that range; binds stay in placeholder order,
			// with dbId first.
			Long fromRecId = needOnly != null ? needOnly.getFirstRecordIdInRange() : null;
			Long toRecId = needOnly != null ? needOnly.getLastRecordIdInRange() : null;
			if (fromRecId != null || toRecId != null) {
				StringBuilder sqlbuf = new StringBuilder("SELECT DB_ID, RECORD_ID, ACCOUNT, LOCK_DATE FROM (");
				sqlbuf.append(sql);
				sqlbuf.append(") BACK_TO_BOO WHERE RECORD_ID > 0 ");

				if (fromRecId != null) {
					sqlbuf.append(" AND RECORD_ID >= ? ");
					binds.add(fromRecId);
				}

				if (toRecId != null) {
					sqlbuf.append(" AND RECORD_ID <= ? ");
					binds.add(toRecId);
				}

				sql = sqlbuf;
			}

			return q.query(sql.toString(),
					new ResultSetHandler<Map<String, DocLock>>() {
						private final Map<String, DocLock> result = new HashMap<String, DocLock>();

						@Override
						public Map<String, DocLock> handle(ResultSet rs) throws SQLException {
							while (rs.next()) {

									long dbId = rs.getLong("DB_ID");
									long recId = rs.getLong("RECORD_ID");

								DocLock lock = new DocLock();
								lock.setDbId(dbId);
								lock.setRecordId(recId);
								lock.setAccountId(rs.getInt("ACCOUNT"));
								lock.setStrLockDate(rs.getString("LOCK_DATE"));
								// Keys match those built in the comparator; for example, database
								// 3 and record 42 give "3_42", and the primary key means no key
								// repeats.
								result.put(dbId + "_" + recId, lock);
							}
							return result;
						}
					}, binds.toArray());
		}

	}

}
