/*
 * Stores the execution records of scheduled jobs in a single table and moves each row through the
 * QUEUING, DEQUEUED, PROCESSING and FINISHED statuses. enqueue inserts a queued row. dequeue
 * claims the lowest queued id with a conditional update, and updateForStart then stamps the start
 * time and host. Heartbeat and progress writes touch only rows whose RESULT_CODE is still null,
 * until updateForFinished sets it once. Every read skips soft-deleted rows, and the record loaders
 * join the job table for the job name and class name. Each SQLException is logged and rethrown as
 * DAOException.
 */
package jp.co.fenritia.hibiki.smartdb.scheduledjob.dao;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.fenritia.hibiki.smartdb.scheduledjob.JobExecuteRecord;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.JobExecuteRecord.ExecuteResult;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.JobExecuteRecord.ExecuteStatus;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.JobUtil;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.execute.JobExecutionContextImpl.Progress;
import jp.co.fenritia.hibiki.workflow.struts.PageBean;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DAOException;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionJDBC;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarHandler;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarListHandler;
import jp.co.fenritia.insuite.system.rdb.SequentialNumber;
import jp.co.fenritia.insuite.system.rdb.TableDefinition;
import jp.co.fenritia.insuite.system.rdb.TableUtils;
import jp.co.fenritia.insuite.system.rdb.WhereinClipper;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import net.sf.json.JSONObject;

import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seasar.framework.util.StringUtil;

/**
 * Holds only static methods; every query opens its own query runner, and dequeue also owns an
 * explicit database session.
 */
public class JobExecuteRecordDAO {
	private static final Log log = LogFactory.getLog(JobExecuteRecordDAO.class);

	/**
	 * The private constructor blocks instantiation, so callers use the static methods only.
	 */
	private JobExecuteRecordDAO(){}

	/**
	 * Declares the table, its primary key, three indexes and the id sequence, then hands them to
	 * TableUtils and SequentialNumber. Dates are kept as 19-character strings produced by
	 * DateUtil.serializeDate. Ids come from a sequence that starts at 1001 and steps by 1 up to
	 * 9999999999.
	 */
	public static void requireTable() throws Exception{
		TableDefinition def = new TableDefinition("TBL_BRD_JOB_EXECUTE_RECORD");
		def.addColumn("ID", "NUMBER(18)", false);
		// Defaults to 0, the same value search treats as "no schedule filter".
		def.addColumn("JOB_SCHEDULE_ID", "NUMBER(18)", false, 0);
		def.addColumn("JOB_ID", "NUMBER(18)", false);
		def.addColumn("STATUS", "VARCHAR2(20)", false);
		def.addColumn("SCHEDULED_FIRE_DATE", "VARCHAR2(19)", false);
		def.addColumn("START_DATE", "VARCHAR2(19)", true);
		def.addColumn("PROGRESS_UPDATE_DATE", "VARCHAR2(19)", true);
		def.addColumn("PROGRESS_VALUE", "NUMBER(10)", false, 0);
		// With a value default of 0 and a max default of 100, a fresh row reads as 0 of 100.
		def.addColumn("PROGRESS_MAX", "NUMBER(10)", false, 100);
		def.addColumn("HEARTBEAT_UPDATE_DATE", "VARCHAR2(19)", true);
		def.addColumn("LOG", "CLOB", true);
		def.addColumn("HOST_IP", "VARCHAR2(30)", true);
		def.addColumn("END_DATE", "VARCHAR2(19)", true);
		def.addColumn("RESULT_CODE", "VARCHAR2(30)", true);
		def.addColumn("RESULT_DATA", "CLOB", true);
		def.addColumn("REG_ACCOUNT", "NUMBER(10)", false);
		def.addColumn("REG_DATE", "VARCHAR2(19)", false);
		def.addColumn("DEL_ACCOUNT", "NUMBER(10)", true);
		def.addColumn("DEL_DATE", "VARCHAR2(19)", true);
		def.addColumn("DEL_FLAG", "NUMBER(5)", false, 0);

		def.setPrimaryKey("ID");

		// Each index pairs a filter column with DEL_FLAG, matching the "column = ? and DEL_FLAG=0"
		// conditions used below.
		def.addIndex(new String[] { "JOB_SCHEDULE_ID", "DEL_FLAG" }, "IDX_BRD_JOB_EXECUTE_RECORD_1");
		def.addIndex(new String[] { "JOB_ID", "DEL_FLAG" }, "IDX_BRD_JOB_EXECUTE_RECORD_2");
		def.addIndex(new String[] { "STATUS", "DEL_FLAG" }, "IDX_BRD_JOB_EXECUTE_RECORD_3");

		TableUtils.requireTable(def);
		SequentialNumber.requireSequence("TBL_BRD_JOB_EXECUTE_RECORD_ID",
				1001, 9999999999L, 1L, false);
	}

	/**
	 * Leaves out LOG, DEL_ACCOUNT and DEL_DATE, so record loads never carry the log; loadLog reads
	 * it separately.
	 */
	private static String[] ALL_COLUMNS = {"ID", "JOB_SCHEDULE_ID", "JOB_ID", "STATUS", "SCHEDULED_FIRE_DATE",
		"START_DATE", "PROGRESS_UPDATE_DATE", "PROGRESS_VALUE", "PROGRESS_MAX", "HEARTBEAT_UPDATE_DATE",
		"HOST_IP", "END_DATE", "RESULT_CODE", "RESULT_DATA", "REG_ACCOUNT", "REG_DATE", "DEL_FLAG"};
	/**
	 * Prefixes each column with the record alias and joins them with commas, giving
	 * "r.ID,r.JOB_SCHEDULE_ID,...,r.DEL_FLAG" for the joined selects.
	 */
	private static String allColumnsString() {
		ImmutableList<String> list = FluentIterable.of(ALL_COLUMNS)
				.transform(new Function<String, String>() {
					public String apply(String input) {
						return "r." + input;
					}
				}).toList();
		return Joiner.on(",").join(list);
	}

	/**
	 * Returns null when the id is soft-deleted or unknown, or when its JOB_ID has no row in the
	 * job table, because the inner join drops it.
	 */
	public static JobExecuteRecord loadById(long id) {
		try {
			DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner();
			StringBuilder sql = new StringBuilder();
			sql.append("select ").append(allColumnsString());
			sql.append(", j.NAME, j.CLASS_NAME ");
			sql.append("from TBL_BRD_JOB_EXECUTE_RECORD r, TBL_BRD_JOB j ");
			sql.append("where r.JOB_ID=j.ID and r.DEL_FLAG=0 and r.ID=? ");

			return q.query(sql.toString(), new JobExecuteRecordHandler(), id);
		} catch (SQLException e) {
			log.error("Failed to load job execute record by id. id="+id, e);
			throw new DAOException(e);
		}
	}

	/**
	 * Builds the filter from the condition, where a zero id or a null value means "no filter" for
	 * that field. Returns matching record ids newest first. The full id list is always fetched,
	 * and paging is applied in memory.
	 */
	public static List<Long> search(JobExecuteRecordSearchCondition cond, PageBean pageBean) {
		try {
			List<Object> binds = Lists.newArrayList();
			StringBuilder sql = new StringBuilder();
			sql.append("select r.ID ");
			sql.append("from TBL_BRD_JOB_EXECUTE_RECORD r, TBL_BRD_JOB j ");
			sql.append("where r.JOB_ID=j.ID and r.DEL_FLAG=0 ");
			if (cond.getJobId() != 0) {
				sql.append("and r.JOB_ID = ? ");
				binds.add(cond.getJobId());
			}
			if (cond.getScheduleId() != 0) {
				sql.append("and r.JOB_SCHEDULE_ID = ? ");
				binds.add(cond.getScheduleId());
			}
			if (cond.getJobTypeDescriptor() != null) {
				sql.append("and j.CLASS_NAME = ? ");
				binds.add(cond.getJobTypeDescriptor());
			}
			if (cond.getRegAccountId() != 0) {
				sql.append(" and r.REG_ACCOUNT = ? ");
				binds.add(cond.getRegAccountId());
			}
			// WhereinClipper appends an r.STATUS condition for the listed statuses and adds their
			// values to binds, keeping the SQL and parameters aligned.
			if (cond.getStatusList() != null) {
				sql.append(" and ");
				List<String> statusList = Lists.newArrayList();
				for (ExecuteStatus stat : cond.getStatusList()) {
					statusList.add(stat.toString());
				}
				WhereinClipper.singleton.makeSQL(statusList, "r.STATUS", sql, binds);
			}
			sql.append(" order by r.ID desc ");

			DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner();
			List<Long> recIds = q.query(sql.toString(), 
					ImprovedScalarListHandler.longListHandler, binds.toArray());
			// With no page bean, every matching id is returned.
			if (pageBean == null) {return recIds;}

			// The total count is set before slicing. The page's first index is 1-based and its end
			// index is exclusive for subList. For example, first 11 and end 20 yield list
			// positions 10 to 19, which is ten ids. Both indexes must lie within the list, or
			// subList throws.
			pageBean.setRecordCount(recIds.size());
			if (recIds.size() > 0) {
				recIds = recIds.subList(pageBean.getFirstIndex()-1, pageBean.getEndIndex());
			}
			return recIds;
		} catch (SQLException e) {
			log.error("Failed to load job execute record.", e);
			throw new DAOException(e);
		}
	}

	/**
	 * loadByIds sorts again by id descending, so the returned objects keep the page order from
	 * search.
	 */
	public static List<JobExecuteRecord> searchObjects(JobExecuteRecordSearchCondition cond, PageBean pageBean) {
		List<Long> ids = search(cond, pageBean);
		return loadByIds(ids);
	}

	/**
	 * An empty list returns a new empty list without touching the database.
	 */
	public static List<JobExecuteRecord> loadByIds(List<Long> ids) {
		if (ids.isEmpty()) {
			return Lists.newArrayList();
		}

		try {
			DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner();

			List<Object> binds = Lists.newArrayList();
			StringBuilder sql = new StringBuilder();
			sql.append("select ").append(allColumnsString());
			sql.append(", j.NAME, j.CLASS_NAME ");
			sql.append("from TBL_BRD_JOB_EXECUTE_RECORD r, TBL_BRD_JOB j ");
			sql.append("where r.JOB_ID=j.ID and r.DEL_FLAG=0 and ");
			WhereinClipper.singleton.makeSQL(ids, "r.ID", sql, binds);
			sql.append(" order by r.ID desc ");

			return q.query(sql.toString(), new JobExecuteRecordListHandler(), binds.toArray());
		} catch (SQLException e) {
			log.error("Failed to load job execute record by jobId.", e);
			throw new DAOException(e);
		}
	}

	/**
	 * Returns the LOG text, or null when the column is empty or the row is missing or deleted.
	 */
	public static String loadLog(long recordId) {
		try {
			DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner();
			return q.query("select LOG from TBL_BRD_JOB_EXECUTE_RECORD where id=? and DEL_FLAG=0", 
					ImprovedScalarHandler.stringHandler, recordId);
		} catch (SQLException e) {
			log.error("Failed to load execute log. recordId="+recordId, e);
			throw new DAOException(e);
		}
	}

	/**
	 * Maps only the first row and returns null when the result set is empty.
	 */
	private static class JobExecuteRecordHandler implements ResultSetHandler<JobExecuteRecord> {
		public JobExecuteRecord handle(ResultSet rs) throws SQLException {
			return rs.next() ? _handle(rs) : null;
		}
	}

	private static class JobExecuteRecordListHandler implements ResultSetHandler<List<JobExecuteRecord>> {
		public List<JobExecuteRecord> handle(ResultSet rs) throws SQLException {
			List<JobExecuteRecord> list = Lists.newArrayList();
			while(rs.next()) {
				list.add(_handle(rs));
			}
			return list;
		}
	}

	/**
	 * Shared row mapper for both handlers. NAME and CLASS_NAME come from the joined job row.
	 * Numeric columns read as 0 when SQL NULL, per JDBC getLong and getInt.
	 */
	private static JobExecuteRecord _handle(ResultSet rs) throws SQLException {
		JobExecuteRecord record = new JobExecuteRecord();
		record.setId(rs.getLong("ID"));
		record.setJobScheduleId(rs.getLong("JOB_SCHEDULE_ID"));
		record.setJobId(rs.getLong("JOB_ID"));
		record.setJobName(rs.getString("NAME"));
		record.setStatus(rs.getString("STATUS"));
		record.setScheduledFireDate(rs.getString("SCHEDULED_FIRE_DATE"));
		record.setStartDate(rs.getString("START_DATE"));
		record.setProgressUpdateDate(rs.getString("PROGRESS_UPDATE_DATE"));
		record.setProgressValue(rs.getInt("PROGRESS_VALUE"));
		record.setProgressMax(rs.getInt("PROGRESS_MAX"));
		record.setHeartbeatUpdateDate(rs.getString("HEARTBEAT_UPDATE_DATE"));
		record.setHostIP(rs.getString("HOST_IP"));
		record.setEndDate(rs.getString("END_DATE"));
		record.setResultCode(rs.getString("RESULT_CODE"));
		record.setData(rs.getString("RESULT_DATA"));
		record.setRegAccount(rs.getInt("REG_ACCOUNT"));
		record.setRegDate(rs.getString("REG_DATE"));
		record.setJobType(rs.getString("CLASS_NAME"));
		return record;
	}


	/**
	 * Inserts a QUEUING row with a new sequence id and the current time as REG_DATE. START_DATE,
	 * LOG and the other columns not listed stay null or take their table defaults. regAccount must
	 * not be null.
	 */
	public static void enqueue(long jobScheduleId, long jobId, Date scheduledFireDate, Account regAccount) {
		try {
			String sql = "insert into TBL_BRD_JOB_EXECUTE_RECORD (ID, JOB_SCHEDULE_ID, JOB_ID, STATUS, SCHEDULED_FIRE_DATE, REG_ACCOUNT, REG_DATE) values(?, ?, ?, ?, ?, ?, ?)";
			long queueId = Application.getHibikiApplication().getNextSequentialNumber("TBL_BRD_JOB_EXECUTE_RECORD_ID");
			new DatabaseSessionQueryRunner().update(sql, queueId, jobScheduleId, jobId, 
					ExecuteStatus.QUEUING.toString(), DateUtil.serializeDate(scheduledFireDate), regAccount.getId(), 
					DateUtil.serializeDate());
		} catch (SQLException e) {
			log.error("Failed to enqueue.", e);
			throw new DAOException(e);
		}
	}

	/**
	 * Built on the first dequeue from that connection's database type and reused afterwards. It is
	 * volatile so other threads see the value; if two threads build it at once, both produce the
	 * same string.
	 */
	private static volatile String searchFirstSQL = null;
	public static Long dequeue() {
		try (DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();){
			DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
			if (searchFirstSQL == null) {
				String where;
				// MySQL gets LIMIT 1 and every other database gets a MIN(ID) subquery. Both return at most
				// one QUEUING record id.
				if (DatabaseSessionJDBC.isMysql(db.getConnection())) {
					where = "where STATUS=? and DEL_FLAG=0 order by ID asc LIMIT 1";
				} else {
					where = "WHERE ID=(select min(ID) from TBL_BRD_JOB_EXECUTE_RECORD where STATUS=? and DEL_FLAG=0)";
				}
				searchFirstSQL = String.format("select ID from TBL_BRD_JOB_EXECUTE_RECORD %s", where);
			}

			// Picks the queued record with the smallest id, so records are claimed in insertion
			// order.
			Long recordId = q.query(searchFirstSQL, 
					ImprovedScalarHandler.longHandler, 
					ExecuteStatus.QUEUING.toString());
			if (recordId == null) {return null;}

			// Claim the record only if it is still queued, so concurrent dequeuers cannot take the same one
			String startDate = DateUtil.serializeDate();
			String sql ="update TBL_BRD_JOB_EXECUTE_RECORD set STATUS=?, HEARTBEAT_UPDATE_DATE=? where id=? and STATUS=? and DEL_FLAG=0 ";
			int count = q.update(sql, 
					ExecuteStatus.DEQUEUED.toString(), 
					startDate, 
					recordId, 
					ExecuteStatus.QUEUING.toString());

			// A zero count means another dequeuer changed the status first. The caller then gets
			// null, the same as for an empty queue, and may simply try again.
			if (count > 0) {
				return recordId;
			} else {
				return null;
			}
		} catch (DAOException e) {
			log.error("failed to dequeue", e);
			throw e;
		} catch (SQLException e) {
			log.error("failed to dequeue", e);
			throw new DAOException(e);
		}
	}

	/**
	 * Sets PROCESSING and stamps START_DATE, PROGRESS_UPDATE_DATE and HEARTBEAT_UPDATE_DATE with
	 * the same instant. The where clause checks neither status nor DEL_FLAG, so it returns true
	 * whenever the id exists.
	 */
	public static boolean updateForStart(long recordId) {
		try {
			String sql = "update TBL_BRD_JOB_EXECUTE_RECORD set STATUS=?,START_DATE=?,PROGRESS_UPDATE_DATE=?,HEARTBEAT_UPDATE_DATE=?,HOST_IP=? where ID=?";
			String now = DateUtil.serializeDate();
			int count = new DatabaseSessionQueryRunner().update(sql, 
					ExecuteStatus.PROCESSING.toString(), now, now, now, JobUtil.getHostIP(), recordId);
			return count > 0;
		} catch (SQLException e) {
			log.error("Failed to start job.", e);
			throw new DAOException(e);
		}
	}

	/**
	 * Builds the update incrementally, and the params list follows the order of the placeholders.
	 * A null resultData is stored as "{}". Progress columns change only when a Progress object is
	 * given. LOG is replaced only by a non-empty string, so a null or empty logStr keeps the last
	 * log.
	 */
	public static boolean updateForFinished(long recordId, Progress progressBean,
			ExecuteResult resultCode, String logStr, JSONObject resultData) {
		StringBuilder sql = new StringBuilder();
		List<Object> params = Lists.newArrayList();
		
		String now = DateUtil.serializeDate();
		sql.append("update TBL_BRD_JOB_EXECUTE_RECORD set STATUS=?, END_DATE=?, RESULT_CODE=?, RESULT_DATA=? ");

		params.add(ExecuteStatus.FINISHED.toString());
		params.add(now);
		params.add(resultCode.toString());
		JSONObject _data = resultData;
		if (_data==null) {
			_data = new JSONObject();
		}
		params.add(_data.toString());

		if (progressBean != null) {
			sql.append(", PROGRESS_UPDATE_DATE=?, PROGRESS_VALUE=?, PROGRESS_MAX=? ");
			params.add(now);
			params.add(progressBean.value);
			params.add(progressBean.max);
		}

		if (!StringUtil.isEmpty(logStr)) {
			sql.append(", LOG=? ");
			params.add(logStr);
		}

		// RESULT_CODE is null only until the first finish, so the first call wins and any later
		// call returns false without overwriting the result.
		sql.append("where ID=? and RESULT_CODE is null and DEL_FLAG=0");
		params.add(recordId);

		try {
			int count = new DatabaseSessionQueryRunner().update(sql.toString(), params.toArray());
			return count > 0;
		} catch (SQLException e) {
			log.error("Failed to finish job.", e);
			throw new DAOException(e);
		}
	}

	/**
	 * Only the date is bound, so this makeSQL variant must return the id condition with the ids
	 * already in its text. An empty set returns early with no query.
	 */
	public static void updateHeartbeat(Set<Long> recordIds) {
		if (recordIds.size()==0) {return;}

		StringBuilder sql = new StringBuilder();
		sql.append("update TBL_BRD_JOB_EXECUTE_RECORD set HEARTBEAT_UPDATE_DATE=? where ");
		sql.append(WhereinClipper.singleton.makeSQL(recordIds, "ID"));
		sql.append(" and RESULT_CODE is null and DEL_FLAG=0");

		try {
			new DatabaseSessionQueryRunner().update(sql.toString(), DateUtil.serializeDate());
		} catch (SQLException e) {
			log.error("Failed to update heartbeat.", e);
			throw new DAOException(e);
		}
	}

	/**
	 * Progress entries drive the batch; a record with no entry in logMap gets LOG set to null. All
	 * rows share one update timestamp. Rows that already have a result code are skipped. The
	 * parameter arrays go to smallBatch with a size of 100.
	 */
	public static void updateProgressAndLog(Map<Long, Progress> progressMap, Map<Long, String> logMap) {
		if (progressMap.isEmpty()) {return;}

		List<Object[]> params = Lists.newArrayList();
		String updDate = DateUtil.serializeDate();
		for (long recordId : progressMap.keySet()) {
			Progress bean = progressMap.get(recordId);
			String logStr = logMap.get(recordId);
			params.add(new Object[]{bean.value, bean.max, updDate, logStr, recordId});
		}
		String sql = "update TBL_BRD_JOB_EXECUTE_RECORD set PROGRESS_VALUE=? , PROGRESS_MAX=?, PROGRESS_UPDATE_DATE=?, LOG=? where ID=? and RESULT_CODE is null and DEL_FLAG=0";
		try {
			new DatabaseSessionQueryRunner().smallBatch(100, sql, (List)params);
		} catch (SQLException e) {
			log.error("Failed to update progress and log.", e);
			throw new DAOException(e);
		}
	}

	/**
	 * Soft delete: the row stays, flagged with the deleting account and time. Because DEL_FLAG is
	 * not checked, deleting again still returns true and overwrites those values.
	 */
	public static boolean delete(long recordId, Account account) {
		try {
			String sql = "update TBL_BRD_JOB_EXECUTE_RECORD set DEL_FLAG=1, DEL_ACCOUNT=?, DEL_DATE=? where ID=?";
			int count = new DatabaseSessionQueryRunner().update(sql, account.getId(), DateUtil.serializeDate(), recordId);
			return count > 0;
		} catch (SQLException e) {
			log.error("Failed to delete execute record.", e);
			throw new DAOException(e);
		}
	}

	/**
	 * Groups the schedule ids of records not yet FINISHED by their status. A null list covers
	 * every schedule. One schedule id can appear several times under a status when it has several
	 * such records.
	 */
	public static Multimap<String, Long> getWaitingAndExecutingSchedules(List<Long> scheduleIds) { 
		try {
			StringBuilder sql =new StringBuilder();
			sql.append("select JOB_SCHEDULE_ID,STATUS from TBL_BRD_JOB_EXECUTE_RECORD where DEL_FLAG=0 and STATUS != 'FINISHED' ");
			if (scheduleIds != null) {
				sql.append(" and ");
				sql.append(WhereinClipper.singleton.makeSQL(scheduleIds, "JOB_SCHEDULE_ID"));
			}

			return new DatabaseSessionQueryRunner().query(sql.toString(), new ResultSetHandler<Multimap<String, Long>>() {
				public Multimap<String, Long> handle(ResultSet rs) throws SQLException {
					Multimap<String, Long> map = ArrayListMultimap.create();
					while(rs.next()) {
						map.put(rs.getString("STATUS"), rs.getLong("JOB_SCHEDULE_ID"));
					}
					return map;
				}
			});
		} catch (SQLException e) {
			log.error("Failed to load waiting and executing schedules.", e);
			throw new DAOException(e);
		}
	}

	/**
	 * Unlike the schedule variant, the id list is always applied, so jobIds must not be null.
	 */
	public static Multimap<String, Long> getWaitingAndExecutingJobs(List<Long> jobIds) {
		try {
			StringBuilder sql =new StringBuilder();
			sql.append("select JOB_ID,STATUS from TBL_BRD_JOB_EXECUTE_RECORD where DEL_FLAG=0 and STATUS != 'FINISHED' and ");
			sql.append(WhereinClipper.singleton.makeSQL(jobIds, "JOB_ID"));

			return new DatabaseSessionQueryRunner().query(sql.toString(), new ResultSetHandler<Multimap<String, Long>>() {
				public Multimap<String, Long> handle(ResultSet rs) throws SQLException {
					Multimap<String, Long> map = ArrayListMultimap.create();
					while(rs.next()) {
						map.put(rs.getString("STATUS"), rs.getLong("JOB_ID"));
					}
					return map;
				}
			});
		} catch (SQLException e) {
			log.error("Failed to load waiting and executing jobs.", e);
			throw new DAOException(e);
		}
	}

}
