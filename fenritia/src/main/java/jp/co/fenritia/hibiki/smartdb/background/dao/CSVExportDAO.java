/*
 * Records CSV export jobs in three tables: the shared job queue, a detail table with one row per
 * exported record, and a file table listing the CSV files a job produced. Registration happens in
 * two phases. The public six-argument insert writes the queue row in its own session, then starts
 * a thread that finds the record ids, writes the detail rows in order, sets the queue COUNT and
 * PREPARING status, commits, and releases the caller's semaphore. Later calls update detail
 * statuses, replace file rows and read back ids, files and progress. Static retry settings loaded
 * by init decide which queue rows getSelectJobCondition picks.
 */
package jp.co.fenritia.hibiki.smartdb.background.dao;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import jp.co.fenritia.hibiki.smartdb.api.service.DocumentSearch;
import jp.co.fenritia.hibiki.smartdb.background.JobCriteria;
import jp.co.fenritia.hibiki.smartdb.background.JobManager;
import jp.co.fenritia.hibiki.smartdb.background.bean.CSVExportBean;
import jp.co.fenritia.hibiki.smartdb.background.bean.CSVFileBean;
import jp.co.fenritia.hibiki.smartdb.background.service.CSVExportService;
import jp.co.fenritia.hibiki.smartdb.background.service.JobService;
import jp.co.fenritia.hibiki.smartdb.docsearch.DocumentQueryFinder;
import jp.co.fenritia.hibiki.smartdb.helper.BackgroundJobOnOffSetting;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarHandler;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarListHandler;
import jp.co.fenritia.insuite.system.rdb.TableDefinition;
import jp.co.fenritia.insuite.system.rdb.TableUtils;
import jp.co.fenritia.insuite.system.rdb.WhereinClipper;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Insert one row into TBL_BRD_JOB_QUEUE, and a lot of rows with the same
 * OPERATION_ID into TBL_BRD_CSV_DETAIL.
 */
public class CSVExportDAO extends JobDAO {

	/**
	 * Detail rows are keyed by OPERATION_ID, which holds the queue JOB_ID, together with
	 * RECORD_ID. ORDERING keeps each record's position in the export.
	 */
	private static final String TBL_DETAIL = "TBL_BRD_CSV_DETAIL";
	/**
	 * File rows link an OPERATION_ID to each produced CSV PATH and FILE_NAME, and one job may have
	 * several.
	 */
	private static final String TBL_FILE = "TBL_BRD_CSV_FILE";
	/**
	 * Static, so every instance shares it, and init overwrites it from configuration. The default
	 * true lets getSelectJobCondition pick RUNNING jobs again.
	 */
	private static boolean isCSVAutoRetry = true;
	/**
	 * Upper bound on EXECUTE_TIMES for auto-retried jobs, shared by all instances and replaced by
	 * init.
	 */
	private static int maxRetry = 1;
	/**
	 * Read once when the class loads; init reads the retry settings from it.
	 */
	private static final Configuration systemDefault = Application.getHibikiApplication().getSystemDefault();
	private static Log log = LogFactory.getLog(CSVExportDAO.class);

	/**
	 * Runs on its own thread to fill in the detail rows of a job whose queue row already exists.
	 * It reads the job id from the bean it shares with the caller.
	 */
	private final static class RegisterCSVJobDetails implements Runnable {
		private final CSVExportBean bean;
		private final Binder binder;
		private final DocumentQueryFinder finder;
		/**
		 * Not final, because run fills it in when the caller passed null.
		 */
		private List<Long> recordIdList;
		private final Account account;
		private final Semaphore semaphore;

		public RegisterCSVJobDetails(CSVExportBean bean, Binder binder, DocumentQueryFinder finder, List<Long> recordIdList,
				Account account, Semaphore semaphore) {
			this.bean = bean;
			this.binder = binder;
			this.finder = finder;
			this.recordIdList = recordIdList;
			this.account = account;
			this.semaphore = semaphore;
		}
		@Override
		public void run() {
			// The thread opens its own session, since the caller's session is closed before the
			// thread starts. This one is closed in the finally block.
			final DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
			try {
				db.beginTransaction();
				// An explicit id list wins, then the finder's results, and only then every record
				// of the binder that the account can see through DocumentSearch.
				if (recordIdList == null) {
					if (finder != null) {
						// finder exists
						recordIdList = finder.find(db).getResults();
					}
					else {
						// get id list from datastore by binder definition
						recordIdList = DocumentSearch.getAllRecordIdList(db, binder,
								account);
					}
				}
				// The COUNT written to the queue is the size of the resolved list, for example 3
				// for ids [70, 15, 33].
				bean.setTotalCount(recordIdList.size());
				bean.setStatus(JobManager.OperationStatus.PREPARING.intValue());
				// Detail rows and the queue update share one transaction, so the commit below
				// makes both visible at once, and a failure rolls both back.
				insertJobDetails(db, bean.getJobId(), bean.getStatus(), recordIdList);
				updateJobQueue(db, bean.getJobId(), bean.getTotalCount(), bean.getStatus());
				db.commit();
				log.trace("JOB details has been registered for " + getJobName(bean));
			}
			catch (SQLException e) {
				// On failure the detail rows and the COUNT change are rolled back, and the error
				// is only logged because a Runnable cannot throw it to the starter.
				db.rollback();
				log.error("Failed to register job details on " + getJobName(bean) + ", stop", e);
			}
			catch (Exception e) {
				db.rollback();
				log.error("Failed to register job details on " + getJobName(bean) + ", stop", e);
			}
			finally {
				// The permit is returned in finally, so a waiting caller is freed whether
				// registration succeeded or failed, and the session is closed afterwards.
				semaphore.release();
				log.trace("released semaphore on CSVExport successful.");
				db.close();
			}
		}
	}
	
	/**
	 * Used as the thread name and in log lines. Job 42 gives "CSVExport-JOB-Register42", with no
	 * separator before the id.
	 */
	private static String getJobName(CSVExportBean bean) {
		return "CSVExport-JOB-Register" + bean.getJobId();
	}

	/**
	 * Writes the queue row synchronously through the two-argument insert inherited from JobDAO,
	 * which supplies the job id the thread reads from the bean. It returns without waiting for the
	 * detail rows, and the semaphore is released by the thread, not here.
	 */
	public void insert(CSVExportBean bean, Binder binder, DocumentQueryFinder finder, List<Long> exportRecordIds, Account account,
			Semaphore semaphore) throws SQLException {
		final DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
		// insert the job and get the job id
		try {
			insert(db, bean);
		}
		finally {
			// The session is closed before the registration thread starts, and that thread opens
			// its own.
			db.close();
		}
		
		// register the detail in asynchronous
		new Thread(new RegisterCSVJobDetails(bean, binder, finder, exportRecordIds, account, semaphore), getJobName(bean)).start();
	}
	
	/**
	 * Does the same steps as the registration thread in the caller's session, with an id list
	 * already known. It writes the details and updates the queue before calling the inherited
	 * insert.
	 */
	protected void insert_(DatabaseSession db, CSVExportBean bean,
			List<Long> recordIdList) throws Exception {
		bean.setTotalCount(recordIdList.size());
		bean.setStatus(JobManager.OperationStatus.PREPARING.intValue());
		insertJobDetails(db, bean.getJobId(), bean.getStatus(), recordIdList);
		updateJobQueue(db, bean.getJobId(), bean.getTotalCount(), bean.getStatus());
		
		super.insert(db, bean);
	}

	/**
	 * Insert into the database.
	 * @param db database session
	 * @param bean CSV export bean.
	 * @param recordIdList Record id list to be exported.
	 * @throws Exception 
	 */
	public void insert(DatabaseSession db,
			CSVExportBean bean, List<Long> recordIdList) throws Exception {
		// The initial time is stamped on the bean before the queue row is written by super.insert
		// below.
		bean.setInitTime(new Date());
		
		final StringBuilder sqlDetail = new StringBuilder();
		final List<Object[]> bindsDetail = new ArrayList<Object[]>();
		// ORDERING starts at 1 and follows list order. Ids [70, 15, 33] get orderings 1, 2 and 3,
		// and getRecordIdList returns them in that order.
		int ordering = 0;
		
		for(long recordId : recordIdList){
			bindsDetail.add(new Object[]{
				bean.getJobId(),
				CSVExportService.CSVDetailStatus.PREPARING.intValue(), recordId,
				++ordering});
		}
		
		// The batch call takes a two-dimensional array with one bind row per detail row.
		Object[][] bindsDetailArray = new Object[bindsDetail.size()][];
		for(int i = 0; i < bindsDetail.size(); ++i){
			bindsDetailArray[i] = bindsDetail.get(i);
		}
		
		sqlDetail.append("INSERT INTO ");
		sqlDetail.append(TBL_DETAIL);
		sqlDetail.append(" (OPERATION_ID,STATUS,RECORD_ID,ORDERING)\n");
		sqlDetail.append("VALUES (?,?,?,?)");
		
		final DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
		try {
			// Detail rows go in first, then the queue row, both in the caller's session. The
			// caller owns the transaction, and errors are logged and rethrown.
			q.batch(db.getConnection(), sqlDetail.toString(), bindsDetailArray);
			
			super.insert(db, bean);
		}
		catch(SQLException ex) {
			log.error("Error occurred while inserting into the bulk operation queue.", ex);
			throw ex;
		}
	}

	/**
	 * Delete the CSV Export job.
	 * @param db Database session
	 * @param operationId
	 */
	@Override
	public void delete(DatabaseSession db, long operationId) throws SQLException {
		// Child rows are removed before the queue row. Detail rows and file rows for the operation
		// go first, then JobDAO deletes the job itself.
		StringBuilder detailSql = new StringBuilder();
		final List<Object> detailBinds = new ArrayList<Object>();
		detailSql.append("DELETE FROM ").append(TBL_DETAIL).append("\n");
		detailSql.append("WHERE OPERATION_ID = ?");
		detailBinds.add(operationId);
		
		StringBuilder fileSql = new StringBuilder();
		final List<Object> fileBinds = new ArrayList<Object>();
		fileSql.append("DELETE FROM ").append(TBL_FILE).append("\n");
		fileSql.append("WHERE OPERATION_ID = ?");
		fileBinds.add(operationId);
		
		final DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
		try {
			// All three deletes run on the caller's session, so whether they commit together
			// depends on the caller's transaction.
			q.update(db.getConnection(), detailSql.toString(), detailBinds.toArray());
			q.update(db.getConnection(), fileSql.toString(), fileBinds.toArray());
			super.delete(db, operationId);
		}
		catch(SQLException ex) {
			log.error("Error occurred while deleting the job.", ex);
			throw ex;
		}
	}

	/**
	 * Get the CSV job list.
	 * @return CSV Job list.
	 */
	public List<CSVExportBean> getOperationList(DatabaseSession db, JobCriteria criteria) {
		// Lists the account's CSV export jobs that are not flagged deleted. A job whose END_TIME
		// falls before the keep window is dropped, but one still unfinished is always kept.
		List<CSVExportBean> operationList = null;
		StringBuilder sql = new StringBuilder();
		final List<Object> binds = new ArrayList<Object>();
		
		sql.append("SELECT J.JOB_ID,J.APP_KEY,J.BINDER_ID,J.VIEW_ID,J.ACCOUNT_ID,J.STATUS,");
		sql.append("J.INIT_TIME,J.BEGIN_TIME,J.END_TIME,J.COUNT,J.EXECUTE_TIMES,J.TITLE,J.DESCRIPTION,J.ERR_MSG\n");
		sql.append("FROM ").append("TBL_BRD_JOB_QUEUE").append(" J\n");
		sql.append("WHERE J.ACCOUNT_ID = ?\n");
		binds.add(criteria.getAccountId());
		sql.append("AND J.DEL_FLAG = 0\n");
		sql.append("AND J.JOB_TYPE = ?\n");
		binds.add(JobManager.JobType.CSV_EXPORT.intValue());
		
		// The cutoff comes from JobDAO based on the configured keep days. When it is null, no
		// END_TIME filter is added and all finished jobs are listed.
		String expireDateStr = getMinValidDate(CSVExportService.getFinishedJobKeepDays());

		if(expireDateStr != null) {
			// END_TIME is stored as text and compared with the cutoff string. A null END_TIME is
			// kept explicitly, so jobs still waiting or running always appear.
			sql.append("AND (J.END_TIME >=? OR J.END_TIME IS NULL)\n");
			binds.add(expireDateStr);
		}
		
		sql.append("ORDER BY ");
		// The caller's sort is used only when both key and order are given, and JOB_ID DESC always
		// follows. Key J.TITLE with order ASC gives "ORDER BY J.TITLE ASC, J.JOB_ID DESC", while
		// no key gives newest job first.
		if (StringUtils.isNotEmpty(criteria.getSortKey()) && StringUtils.isNotEmpty(criteria.getSortOrder())) {
			sql.append(criteria.getSortKey()).append(" ").append(criteria.getSortOrder()).append(", ");
		}
		sql.append("J.JOB_ID DESC");
		
		final DatabaseSessionQueryRunner queryRunner = new DatabaseSessionQueryRunner(db);
		try{
			operationList = queryRunner.query(db.getConnection(),
					sql.toString(),
					new ResultSetHandler<List<CSVExportBean>>(){
						@Override
						public List<CSVExportBean> handle(ResultSet rs) throws SQLException {
							// Times are stored as strings and parsed back into dates by DateUtil
							// for each row.
							List<CSVExportBean> result = new ArrayList<CSVExportBean>();
							JobService service = new JobService();
							while(rs.next()){
								CSVExportBean bean = new CSVExportBean();
								bean.setJobId(rs.getLong("JOB_ID"));
								bean.setAppKey(rs.getInt("APP_KEY"));
								bean.setBinderId(rs.getLong("BINDER_ID"));
								bean.setViewId(rs.getInt("VIEW_ID"));
								bean.setAccountId(rs.getInt("ACCOUNT_ID"));
								bean.setStatus(rs.getInt("STATUS"));
								bean.setInitTime(
										DateUtil.parseDateString(rs.getString("INIT_TIME")));
								bean.setBeginTime(
										DateUtil.parseDateString(rs.getString("BEGIN_TIME")));
								bean.setEndTime(
										DateUtil.parseDateString(rs.getString("END_TIME")));
								bean.setTotalCount(rs.getLong("COUNT"));
								bean.setExecuteTimes(rs.getInt("EXECUTE_TIMES"));
								bean.setTitle(rs.getString("TITLE"));
								bean.setDescription(rs.getString("DESCRIPTION"));
								bean.setErrorMsg(rs.getString("ERR_MSG"));
								result.add(bean);
							}
							return result;
						}
					},
					binds.toArray());
		}
		catch(SQLException ex) {
			log.error(ex.getMessage(), ex);
			// A query failure gives an empty list instead of null, so callers can iterate without
			// a null check.
			operationList = new ArrayList<CSVExportBean>();
		}
		
		return operationList;
	}
	
	/**
	 * Returns null both when no row has that JOB_ID and when the query fails. Unlike
	 * getOperationList it also reads HISTORY_DEL_FLAG and DEL_FLAG, and it does not filter on
	 * either.
	 */
	public CSVExportBean loadOperationBean(DatabaseSession db, long operationId) {
		CSVExportBean bean = new CSVExportBean();
		StringBuilder sql = new StringBuilder();
		final List<Object> binds = new ArrayList<Object>();
		sql.append("SELECT JOB_ID,APP_KEY,BINDER_ID,VIEW_ID,ACCOUNT_ID,STATUS,HISTORY_DEL_FLAG,INIT_TIME,BEGIN_TIME,END_TIME,COUNT,TITLE,DESCRIPTION,ERR_MSG, DEL_FLAG\n");
		sql.append("FROM ").append("TBL_BRD_JOB_QUEUE").append("\n");
		sql.append("WHERE JOB_ID = ?");
		binds.add(operationId);
		
		final DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
		try{
			// The bean made above is replaced by the handler's result, so a missing row yields
			// null, not an empty bean.
			bean = q.query(db.getConnection(), sql.toString(), 
					new ResultSetHandler<CSVExportBean>(){
						@Override
						public CSVExportBean handle(ResultSet rs) throws SQLException {
							CSVExportBean bean = null;
							JobService service = new JobService();
							if (rs.next()){
								bean = new CSVExportBean();
								bean.setJobId(rs.getLong("JOB_ID"));
								bean.setAppKey(rs.getInt("APP_KEY"));
								bean.setBinderId(rs.getLong("BINDER_ID"));
								bean.setViewId(rs.getInt("VIEW_ID"));
								bean.setAccountId(rs.getInt("ACCOUNT_ID"));
								bean.setStatus(rs.getInt("STATUS"));
								bean.setHistoryDelFlag(rs.getInt("HISTORY_DEL_FLAG"));
								bean.setInitTime(
										DateUtil.parseDateString(rs.getString("INIT_TIME")));
								bean.setBeginTime(
										DateUtil.parseDateString(rs.getString("BEGIN_TIME")));
								bean.setEndTime(
										DateUtil.parseDateString(rs.getString("END_TIME")));
								bean.setTotalCount(rs.getLong("COUNT"));
								bean.setTitle(rs.getString("TITLE"));
								bean.setDescription(rs.getString("DESCRIPTION"));
								bean.setErrorMsg(rs.getString("ERR_MSG"));
								bean.setDelFlag(rs.getInt("DEL_FLAG"));
							}
							return bean;
					}}, 
					binds.toArray());
		}
		catch(SQLException e){
			log.error("Fail to load CSVExportBean.", e);
			bean = null;
		}
		return bean;
	}
	
	/**
	 * Wraps one id for the batch lookup. It returns null when the lookup failed or when the job
	 * has no file rows, because map.get finds no key.
	 */
	protected List<CSVFileBean> getCSVFiles(DatabaseSession db, long operationId) {
		List<Long> operationIdList = new ArrayList<Long>();
		operationIdList.add(operationId);
		Map<Long, List<CSVFileBean>> map = getCSVFiles(db, operationIdList);
		if (map != null) return map.get(operationId);
		return null;
	}
	
	/**
	 * Same as the session version but with a session the called method opens and closes itself.
	 */
	public List<CSVFileBean> getCSVFiles(long operationId) {
		List<Long> operationIdList = new ArrayList<Long>();
		operationIdList.add(operationId);
		Map<Long, List<CSVFileBean>> map = getCSVFiles(operationIdList);
		if (map != null) return map.get(operationId);
		return null;
	}
	
	/**
	 * Opens a session for the batch lookup and always closes it, even when the lookup throws.
	 */
	public Map<Long, List<CSVFileBean>> getCSVFiles(List<Long> operationIdList) {
		final DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
		try {
			return getCSVFiles(db, operationIdList);
		}
		finally {
			db.close();
		}
	}
	
	/**
	 * Sets the job's record COUNT and STATUS in the caller's session. Errors are logged and
	 * rethrown, so the registration thread rolls back.
	 */
	private static void updateJobQueue(DatabaseSession db, long jobId, long totalCount, int status) throws SQLException {
		final String sql = String.format("UPDATE %s SET COUNT = ?, STATUS = ? WHERE JOB_ID = ?", "TBL_BRD_JOB_QUEUE");
		final DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
		try {
			q.update(sql, totalCount, status, jobId);
			log.trace("JOB " + jobId + " COUNT has been changed to " + totalCount + " in " + "TBL_BRD_JOB_QUEUE");
		}
		catch (SQLException e) {
			log.error("Error occurred while updating the \"count\" field of job, just ignored", e);
			throw e;
		}
	}

	/**
	 * Writes one PREPARING detail row per record id in the given order. The orders array holds 1
	 * to n, so three ids get {1, 2, 3}.
	 */
	private static void insertJobDetails(DatabaseSession db, long jobId, int status, List<Long> recordIds) throws Exception {
		final DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
		
		StringBuilder sql = new StringBuilder();
		Object[] orders = new Object[recordIds.size()];
		for (int indx = 0; indx < recordIds.size(); indx ++) {
			orders[indx] = indx + 1;
		}
		sql.append("INSERT INTO ");
		sql.append(TBL_DETAIL);
		sql.append(" (OPERATION_ID,STATUS,RECORD_ID,ORDERING)\n");
		sql.append("VALUES (?,?,?,?)");
		
		int batchSize = 1000;
		// The fixed values jobId and status fill the first two placeholders for every row. The
		// recordIds list and the orders array are parallel columns for RECORD_ID and ORDERING,
		// sent with a batch size of 1000.
		q.smallBatches(batchSize, sql.toString(), new Object[]{jobId, status}, new Object[]{recordIds, orders});
	}

		/**
		 * Returns null for a null or empty id list and when the query fails. Otherwise it maps
		 * each operation id to its files, sorted by FILE_NAME. Ids without files have no key in
		 * the map.
		 */
		public Map<Long, List<CSVFileBean>> getCSVFiles(DatabaseSession db, List<Long> operationIdList) {
		if (CollectionUtils.isEmpty(operationIdList)) return null;
		final StringBuilder sql = new StringBuilder();
		final List<Object> binds = new ArrayList<Object>();
		sql.append("SELECT OPERATION_ID,PATH,FILE_NAME\n");
		sql.append("FROM ").append(TBL_FILE).append("\nWHERE ");
		// WhereinClipper appends the OPERATION_ID membership condition to sql and adds the
		// matching values to binds.
		WhereinClipper.singleton.makeSQL(operationIdList, "OPERATION_ID", sql, binds);
		sql.append("\nORDER BY OPERATION_ID,FILE_NAME");
		Map<Long, List<CSVFileBean>> map = null;
		final DatabaseSessionQueryRunner queryRunner = new DatabaseSessionQueryRunner(db);
		try{
			map = queryRunner.query(db.getConnection(),
					sql.toString(),
					new ResultSetHandler<Map<Long, List<CSVFileBean>>>(){
						@Override
						public Map<Long, List<CSVFileBean>> handle(ResultSet rs) throws SQLException {
							Map<Long, List<CSVFileBean>> result = new HashMap<Long, List<CSVFileBean>>();
							while(rs.next()){
								CSVFileBean bean = new CSVFileBean();
								bean.setOperationId(rs.getLong("OPERATION_ID"));
								bean.setPath(rs.getString("PATH"));
								bean.setFileName(rs.getString("FILE_NAME"));
								// Get or create the operation's list, then put it back, so rows
								// for the same id gather in one list in query order.
								List<CSVFileBean> list = result.get(bean.getOperationId());
								if (list == null) {
									list = new ArrayList<CSVFileBean>();
								}
								list.add(bean);
								result.put(bean.getOperationId(), list);
							}
							return result;
						}
					},
					binds.toArray());
		}
		catch(SQLException ex) {
			log.error(ex.getMessage(), ex);
		}
		return map;
	}

	
	/**
	 * An empty or null list returns before any session is opened, and the session is always closed
	 * afterwards.
	 */
	public void saveFiles(List<CSVFileBean> beans) throws SQLException {
		if (CollectionUtils.isEmpty(beans)) return;
		
		final DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
		try {
			saveFiles(db, beans);
		}
		finally {
			db.close();
		}
	}
	
	/**
	 * Replaces a job's file rows. It deletes every existing row for the first bean's operation id,
	 * then inserts all the beans, so all beans are expected to share that id.
	 */
	protected void saveFiles(DatabaseSession db, List<CSVFileBean> beans) throws SQLException {
		if (CollectionUtils.isEmpty(beans)) return;
		
		// delete records already exist
		final StringBuilder sqlDel = new StringBuilder("DELETE FROM ");
		sqlDel.append(TBL_FILE).append("\n");
		sqlDel.append("WHERE OPERATION_ID = ?");
		
		// insert records
		final StringBuilder sql = new StringBuilder();
		final List<Object[]> binds = new ArrayList<Object[]>();
		
		sql.append("INSERT INTO ").append(TBL_FILE).append("\n");
		// No column list is given, so values bind in table column order: OPERATION_ID, PATH,
		// FILE_NAME, as declared in checkDatabaseSchema.
		sql.append("VALUES(?,?,?)");
		
		for(CSVFileBean bean : beans){
			binds.add(new Object[]{
				bean.getOperationId(),bean.getPath(),bean.getFileName()});
		}
		
		Object[][] bindsArray = new Object[binds.size()][];
		for(int i = 0; i < binds.size(); ++i){
			bindsArray[i] = binds.get(i);
		}
		
		final DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
		try {
			// The delete runs before the batch insert so that saving again does not pile up
			// duplicate file rows. Both statements use the caller's session.
			q.update(db.getConnection(), sqlDel.toString(), beans.get(0).getOperationId());
			q.batch(db.getConnection(), sql.toString(), bindsArray);
		}
		catch(SQLException ex) {
			log.error("Error occurred while inserting into the bulk operation queue.", ex);
			throw ex;
		}
	}

	/**
	 * Update the status of details.
	 * @param recordIdList Target record Id list.
	 * @param db Database session.
	 * @param status Status to be updated to.
	 * @throws SQLException
	 */
	public void updateDetails(DatabaseSession db, long operationId,
			List<Long> recordIdList, int status) throws SQLException {
		// Builds a statement that sets STATUS and UPD_DATE on the operation's detail rows whose
		// RECORD_ID is in the list. Binds are added in placeholder order: status, date, operation
		// id, then the ids from WhereinClipper.
		final StringBuilder sql = new StringBuilder();
		final List<Object> binds = new ArrayList<Object>();
		
		sql.append("UPDATE ").append(TBL_DETAIL).append("\n");
		sql.append("SET STATUS = ?");
		binds.add(status);
		sql.append(", UPD_DATE = ?\n");
		// UPD_DATE is a serialized date string, and the schema allows up to 19 characters for it.
		binds.add(DateUtil.serializeDate());
		sql.append("WHERE OPERATION_ID = ? AND ");
		binds.add(operationId);
		
		WhereinClipper.singleton.makeSQL(recordIdList, "RECORD_ID", sql, binds);
		
		final DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
		try {
			q.update(db.getConnection(), sql.toString(), binds.toArray());
		}
		catch(SQLException ex) {
			log.error("Error occurred while updating the csv detail.", ex);
			throw ex;
		}
	}

	/**
	 * Get the max ordering of the completed file.
	 * @param db
	 * @param operationId
	 * @return Max ordering of the completed file. Always returns 0 if there's no file exported.
	 */
	public long getMaxCompletedDetailOrdering(DatabaseSession db, long operationId) throws SQLException {
		// Finds how far a job has got by taking the highest ORDERING among its COMPLETED details.
		// The status value is written into the SQL as a literal, so only the operation id is
		// bound.
		final StringBuilder sql = new StringBuilder("SELECT MAX(ORDERING) FROM ");
		sql.append(TBL_DETAIL).append("\n");
		sql.append("WHERE OPERATION_ID = ? AND STATUS = ").append(CSVExportService.CSVDetailStatus.COMPLETED.intValue());
		
		final List<Object> binds = new ArrayList<Object>();
		binds.add(operationId);
		
		final DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
		try {
			Long result = q.query(db.getConnection(), sql.toString(), new ImprovedScalarHandler<Long>(Long.class),
					binds.toArray());
			// MAX over no rows gives SQL NULL, which becomes 0. A job with nothing completed
			// therefore reports ordering 0.
			return result == null ? 0 : result;
		}
		catch(SQLException ex) {
			log.error("Error occurred while updating the csv detail.", ex);
			throw ex;
		}
	}

	/**
	 * Get the total operation count of the CSV export job.
	 * @param db
	 * @param accountId Account id of the specified user.
	 * @return Total operation count.
	 */
	public int getOperationCount(DatabaseSession db, int accountId) {
		// Counts with the same job type and keep-days cutoff as getOperationList, so the count
		// matches the length of that list when no paging applies.
		final int result = super.getOperationCount(db, accountId, JobManager.JobType.CSV_EXPORT.intValue(),
				getMinValidDate(CSVExportService.getFinishedJobKeepDays()));
		return result;
	}

	/**
	 * Get the id list exported to the CSV file.
	 * @param operationId Operation Id specified in the job queue.
	 * @return Record Id list.
	 * @throws SQLException Error occurred while SQL statement is solved.
	 */
	public List<Long> getRecordIdList(long operationId) throws SQLException {
		// Opens its own session for the lookup and closes it in finally, even when the query
		// throws.
		final DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
		try {
			return getRecordIdList(db, operationId);
		}
		finally {
			db.close();
		}
	}

	/**
	 * maxRetryの取得
	 * @return maxRetry 最大リトライ回数
	 */
	public int getMaxRetry() {
		// Returns the shared static value last set by init, or 1 if init never changed it.
		return maxRetry;
	}
	
	/**
	 * Get the id list exported to the CSV file.
	 * @param db Database session.
	 * @param operationId Operation Id specified in the job queue.
	 * @return Record Id list.
	 * @throws SQLException Error occurred while SQL statement is solved.
	 */
	protected List<Long> getRecordIdList(DatabaseSession db, long operationId) throws SQLException {
		List<Long> recordIdList = null;
		final DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);

		List<Object> binds = new ArrayList<Object>();
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT RECORD_ID FROM ").append(TBL_DETAIL).append("\n");
		sql.append("WHERE OPERATION_ID = ?\n");
		binds.add(operationId);
		// Sorting by ORDERING returns ids in the order they were registered, not in RECORD_ID
		// order.
		sql.append("ORDER BY ORDERING");

		try{
			recordIdList = q.query(db.getConnection(),
					sql.toString(),
					ImprovedScalarListHandler.longListHandler,
					binds.toArray());
		}
		catch (SQLException e){
			log.error("Failed to get the record id list.", e);
			throw e;
		}
		return recordIdList;
	}
	
	/**
	 * Declares both tables and hands each to TableUtils.requireTable. The detail table's primary
	 * key on OPERATION_ID and RECORD_ID lets each record appear only once per job.
	 */
	private void checkDatabaseSchema() throws Exception {
		TableDefinition tblDetail = new TableDefinition(TBL_DETAIL);
		tblDetail.addColumn("OPERATION_ID", "NUMBER(18)", false);
		tblDetail.addColumn("RECORD_ID", "NUMBER(18)", false);
		tblDetail.setPrimaryKey(new String[]{"OPERATION_ID", "RECORD_ID"});
		tblDetail.addColumn("ORDERING", "NUMBER(18)", true);
		tblDetail.addColumn("STATUS", "NUMBER(3)", false);
		tblDetail.addColumn("UPD_DATE", "VARCHAR2(19)", true);
		
		TableUtils.requireTable(tblDetail);

		TableDefinition tblFile = new TableDefinition(TBL_FILE);
		tblFile.addColumn("OPERATION_ID", "NUMBER(18)", false);
		tblFile.addColumn("PATH", "VARCHAR2(480)", true);
		tblFile.addColumn("FILE_NAME", "VARCHAR2(200)", true);
		
		TableUtils.requireTable(tblFile);
	}

	@Override
	protected String getSelectJobCondition(List<Object> binds) {
		// Returns null when CSV background processing is turned off. Otherwise it returns a
		// condition joined with AND whose binds are appended in placeholder order.
		if (BackgroundJobOnOffSetting.isCsvBackgroundEnabled()) {
			List<String> conds = Lists.newArrayList();
			conds.add("JOB_TYPE = ?");
			binds.add(JobManager.JobType.CSV_EXPORT.intValue());
	
			if (isCSVAutoRetry) {
				// With auto-retry on, jobs left RUNNING are picked again as long as EXECUTE_TIMES
				// is at most maxRetry. With the default of 1, jobs executed 0 or 1 times qualify.
				conds.add("STATUS IN (?,?)");
				binds.add(JobManager.OperationStatus.PREPARING.intValue());
				binds.add(JobManager.OperationStatus.RUNNING.intValue());
	
				conds.add("EXECUTE_TIMES <= ?");
				binds.add(maxRetry);
			} else {
				// Without auto-retry only PREPARING jobs qualify, so a job left RUNNING is not
				// picked again.
				conds.add("STATUS = ?");
				binds.add(JobManager.OperationStatus.PREPARING.intValue());
			}
	
			return Joiner.on(" AND ").join(conds);
		}
		else {
			return null;
		}
	}

	@Override
	public void init() throws Exception {
		try {
			// If reading the settings throws, the warning is logged and the previous static values
			// are kept, which are true and 1 unless changed earlier.
			isCSVAutoRetry = systemDefault.getBoolean("hibiki.brd.background.csvExport.autoRetry", true);
			maxRetry = systemDefault.getInt("hibiki.brd.background.csvExport.maxRetry", 1);
		}
		catch (Exception e) {
			log.warn("Error occured while getting the settings for csv.", e);
		}
		
		// The schema check runs unless the system property is set to something other than "true",
		// which Boolean.valueOf reads without regard to case.
		if (Boolean.valueOf(System.getProperty("hibiki.system.database.check-schema-on-startup",
				"true"))) {
			checkDatabaseSchema();
				File file = new File(CSVExportService.CSV_DIRECTORY);
				try {
					if (file.exists() == false) {
						// mkdirs can return false when the directory appeared in the meantime, so
						// isDirectory is checked before treating it as a failure.
						if (!file.mkdirs() && !file.isDirectory()) {
							throw new IOException("Could not create directory: " + file.getAbsolutePath());
						}
					}
				}
				catch (Exception e) {
					log.error("Failed to make folders for csv job.", e);
					// Rethrowing makes init fail when the CSV directory cannot be made, instead of
					// failing later on the first export.
					throw e;
				}
		} else if (log.isInfoEnabled()){
			log.info("skip CSV Job database schema check on startup");
		}

	}
}
