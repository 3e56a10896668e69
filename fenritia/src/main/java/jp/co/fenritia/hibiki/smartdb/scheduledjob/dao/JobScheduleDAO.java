/*
 * Static data access for job schedules kept in TBL_BRD_JOB_SCHEDULE, read together with their job
 * rows from TBL_BRD_JOB. requireTable creates the table and the ID sequence that insert draws
 * from, so it has to run before the first save of a new schedule. save sends unsaved models to
 * insert and saved ones to update, and both write the model's audit fields back to it. Each load
 * query returns rows through a result handler, and every handler maps its row with the shared
 * handleResult. Deletion only sets DEL_FLAG, and every query here skips schedule rows whose
 * DEL_FLAG is not 0.
 */
package jp.co.fenritia.hibiki.smartdb.scheduledjob.dao;

import com.google.common.collect.Lists;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.hibiki.smartdb.scheduledjob.JobSchedule;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DAOException;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarHandler;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarListHandler;
import jp.co.fenritia.insuite.system.rdb.SequentialNumber;
import jp.co.fenritia.insuite.system.rdb.TableDefinition;
import jp.co.fenritia.insuite.system.rdb.TableUtils;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import net.sf.json.JSONObject;

import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JobScheduleDAO {
	
	/** ロガー */
    private static final Log log = LogFactory.getLog(JobScheduleDAO.class);
    
    /**
     * The class only offers static methods, so no instances are made.
     */
    private JobScheduleDAO() {
    }
    
    /**
	 * TBL_BRD_JOB_SCHEDULEテーブルを作成します。
	 * 
	 * @throws Exception
	 */
	public static void requireTable() throws Exception {
		// テーブル定義
		TableDefinition def = new TableDefinition("TBL_BRD_JOB_SCHEDULE");
		// ID
		def.addColumn("ID", "NUMBER(18)", false);
		// スケジュールキー
		def.addColumn("SCHEDULE_KEY", "VARCHAR2(150)", true);
		// スケジュール名
		def.addColumn("NAME", "VARCHAR2(480)", false);
		// 有効フラグ
		def.addColumn("ENABLED", "NUMBER(1)", false);
		// スケジュールカテゴリ
		def.addColumn("CATEGORY", "NUMBER(10)", false, 0);
		// 説明
		def.addColumn("DESCRIPTION", "VARCHAR2(2000)", true);
		// Job ID
		def.addColumn("JOB_ID", "NUMBER(18)", false);
		// スケジュール有効期間(開始日)
		def.addColumn("VALID_START_DATE", "VARCHAR2(19)", true);
		// スケジュール有効期間(終了日)
		def.addColumn("VALID_END_DATE", "VARCHAR2(19)", true);
		// スケジュール設定
		def.addColumn("CRON_EXPRESSION", "VARCHAR2(255)", false);
		// 優先度
		def.addColumn("PRIORITY", "NUMBER(5)", false, 0);
		// Jobパラメータ
		def.addColumn("PROPS", "CLOB", true);
		// 共通項目を追加
		def.addCommonColumns2();
		// 主キーを設定
		def.setPrimaryKey("ID");
		// インデックスを追加
		def.addIndex(new String[] {"NAME", "DEL_FLAG" }, "IDX_BRD_JOB_SCHEDULE_1");
		// Each index pairs a lookup column with DEL_FLAG, because the lookups on these columns
		// also filter on DEL_FLAG=0.
		def.addIndex(new String[] {"SCHEDULE_KEY", "DEL_FLAG" }, "IDX_BRD_JOB_SCHEDULE_2");
		def.addIndex(new String[] {"JOB_ID", "DEL_FLAG" }, "IDX_BRD_JOB_SCHEDULE_3");
		// テーブルの作成・更新
		TableUtils.requireTable(def);
		// シーケンスの作成
		SequentialNumber.requireSequence("TBL_BRD_JOB_SCHEDULE_ID", 1001L, 9999999999L, 1L, false);
	}

	/**
	 *  指定したJobに対応するScheduleのIDを取得します。
	 * 
	 * @param jobId JobID
	 * @return JobIDに対応するScheduleのID
	 */
	public static List<Long> getScheduleIdsByJobId(long jobId) {
		try {
			DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner();

			// Only schedule rows with DEL_FLAG 0 count, so logically deleted schedules never show
			// up as users of a job.
			String sql = "select ID from TBL_BRD_JOB_SCHEDULE where JOB_ID=? and DEL_FLAG=0 order by JOB_ID desc";

			// The result is a list of IDs and is empty when no live schedule points at the job.
			return q.query(sql, ImprovedScalarListHandler.longListHandler, jobId);
		} catch (SQLException e) {
			log.error("Failed to load schedule by jobId. jobId=" + jobId, e);
			throw new DAOException(e);
		}
	}
	
	/**
	 * 指定したジョブはスケジュールで利用されているか確認します。
	 * 
	 * @param jobId ジョブID
	 * @return 利用されているはtrue
	 */
	public static boolean isJobUsedBySchedule(long jobId) {
		List<Long> result = getScheduleIdsByJobId(jobId);
		// True as soon as one or more live schedules reference the job; this relies on the list
		// from getScheduleIdsByJobId and never on null.
		if (result.size() > 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * ジョブスケジュールを保存します。
	 * IDが0の場合は新規作成、IDが0以外の場合は更新処理となります。
	 *
	 * @param schedule 保存対象となるスケジュール
	 * @param acct アカウント
	 */
	public static void save(JobSchedule schedule, Account acct) {
		// ID 0 marks a model that has not been stored yet. Any other ID is treated as an existing
		// row and is updated.
		if (schedule.getId() == 0) {
			// 新規作成
			insert(schedule, acct);
		} else {
			// 修正
			update(schedule, acct);
		}
	}

	/**
	 * スケジュールを新規登録します。
	 * IDを取得してモデルにセットします。
	 * 
	 * @param schedule 登録対象となるスケジュール
	 * @param acct アカウント
	 * @return 成功時はtrue
	 */
	private static boolean insert(JobSchedule schedule, Account acct) {
		String sql = "insert into TBL_BRD_JOB_SCHEDULE(ID, SCHEDULE_KEY, NAME, ENABLED, CATEGORY, DESCRIPTION, JOB_ID, "
				+ "VALID_START_DATE, VALID_END_DATE, CRON_EXPRESSION, PRIORITY, PROPS, "
				+ "UPD_ACCOUNT, UPD_DATE, REG_ACCOUNT, REG_DATE, DEL_FLAG)"
				+ "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		try {
			// The ID is drawn before the bind list is built, so the same value goes into the row
			// and into the model.
			long scheduleId = Application.getHibikiApplication().getNextSequentialNumber(
					"TBL_BRD_JOB_SCHEDULE_ID");
			// The timestamp is captured once, so REG_DATE and UPD_DATE match exactly on a new row.
			String now = DateUtil.serializeDate();
			List<Object> binds = new ArrayList<Object>();
			binds.add(scheduleId);
			// trimToNull stores an empty or whitespace-only key or description as NULL instead of
			// an empty string.
			binds.add(StringUtils.trimToNull(schedule.getKey()));
			binds.add(schedule.getName());
			// The boolean is stored as 1 or 0 to fit NUMBER(1), and handleResult reads it back as
			// true only for 1.
			binds.add(schedule.isEnabled() ? 1 : 0);
			binds.add(schedule.getCategory());
			binds.add(StringUtils.trimToNull(schedule.getDescription()));
			binds.add(schedule.getJobId());
			binds.add(DateUtil.serializeDate(schedule.getValidStartDate()));
			binds.add(DateUtil.serializeDate(schedule.getValidEndDate()));
			binds.add(schedule.getCronExpression());
			binds.add(schedule.getPriority());
			// Props are written as JSON text into the CLOB. getProps must not return null, or
			// toString throws before any SQL runs.
			binds.add(schedule.getProps().toString());
			binds.add(acct.getId());
			binds.add(now);
			binds.add(acct.getId());
			binds.add(now);
			// A new row starts live, with DEL_FLAG 0.
			binds.add(0);

			// 登録用のオブジェクトのIDと日付を設定
			schedule.setId(scheduleId);
			schedule.setRegAccount(acct);
			schedule.setRegDate(now);
			schedule.setUpdAccount(acct);
			schedule.setUpdDate(now);

			DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner();
			q.update(sql, binds.toArray());
			// The method returns true whenever no SQLException occurs. A failure comes back as a
			// DAOException instead of false.
			return true;
		} catch (SQLException e) {
			log.error("Failed to insert schedule.", e);
			throw new DAOException(e);
		}
	}
	
	/**
	 * スケジュール情報を更新します。
	 * 
	 * @param schedule 対象となるスケジュール
	 * @param acct アカウント
	 * @return 成功時はtrue
	 */
	private static boolean update(JobSchedule schedule, Account acct) {
		// The REG_ columns are left alone. The DEL_FLAG=0 condition means a logically deleted
		// schedule cannot be changed through this method.
		String sql = "update TBL_BRD_JOB_SCHEDULE set SCHEDULE_KEY=?, NAME=?, ENABLED=?, CATEGORY=?, "
				+ "DESCRIPTION=?, JOB_ID=?, "
				+ "VALID_START_DATE=?, VALID_END_DATE=?, CRON_EXPRESSION=?, "
				+ "PRIORITY=?, PROPS=?, UPD_ACCOUNT=?, "
				+ "UPD_DATE=? where ID=? and DEL_FLAG=0";
		String now = DateUtil.serializeDate();
		List<Object> binds = new ArrayList<Object>();
		binds.add(StringUtils.trimToNull(schedule.getKey()));
		binds.add(schedule.getName());
		binds.add(schedule.isEnabled() ? 1 : 0);
		binds.add(schedule.getCategory());
		binds.add(StringUtils.trimToNull(schedule.getDescription()));
		binds.add(schedule.getJobId());
		binds.add(DateUtil.serializeDate(schedule.getValidStartDate()));
		binds.add(DateUtil.serializeDate(schedule.getValidEndDate()));
		binds.add(schedule.getCronExpression());
		binds.add(schedule.getPriority());
		binds.add(schedule.getProps().toString());
		binds.add(acct.getId());
		binds.add(now);
		binds.add(schedule.getId());

		// 各種情報を更新する
		schedule.setUpdAccount(acct);
		schedule.setUpdDate(now);

		try {
			DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner();
			// The result is true only when exactly one row changed. It is false, for example, when
			// the ID does not exist or the schedule is already deleted.
			return q.update(sql, binds.toArray()) == 1;
		} catch (SQLException e) {
			log.error("Failed to update schedule. scheduleId=" + schedule.getId(), e);
			throw new DAOException(e);
		}
	}
	
	/**
	 * スケジュールを取得します。
	 * 
	 * @param scheduleId スケジュールID
	 * @return スケジュール
	 */
	public static JobSchedule loadSchedule(long scheduleId) {
		try {
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT sch.*, job.name jobName, job.job_key jobKey, job.class_name jobType, job.ENABLED jobEnabled, job.OWNER_OBJECT_ID jobBinderId ");
			sql.append("FROM TBL_BRD_JOB_SCHEDULE sch LEFT JOIN TBL_BRD_JOB job ");
			// Putting job.DEL_FLAG=0 in the join condition keeps the schedule when its job is
			// deleted, but the job columns then come back NULL.
			sql.append("ON sch.JOB_ID=job.ID AND job.DEL_FLAG=0 ");
			sql.append("WHERE sch.ID=? and sch.DEL_FLAG=0 ORDER BY sch.ID ");
			
			DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner();
			// JobScheduleHandler returns null when no live schedule has this ID.
			return q.query(sql.toString(), new JobScheduleHandler(), scheduleId);
		} catch (SQLException e) {
			log.error("Failed to load schedule. scheduleId=" + scheduleId, e);
			throw new DAOException(e);
		}
	}
	
	/**
	 * 削除済みのJobも含めてスケジュールを取得します。
	 * 
	 * @param scheduleId スケジュールID
	 * @return スケジュール
	 */
	public static JobSchedule loadScheduleWithDeletedJob(long scheduleId) {
		try {
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT sch.*, job.name jobName, job.job_key jobKey, job.class_name jobType, job.ENABLED jobEnabled, job.OWNER_OBJECT_ID jobBinderId ");
			sql.append("FROM TBL_BRD_JOB_SCHEDULE sch LEFT JOIN TBL_BRD_JOB job ");
			// Without a DEL_FLAG condition on the job, the name, key and type of a deleted job are
			// still filled in.
			sql.append("ON sch.JOB_ID=job.ID ");
			sql.append("WHERE sch.ID=? and sch.DEL_FLAG=0 ORDER BY sch.ID ");
			
			DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner();
			return q.query(sql.toString(), new JobScheduleHandler(), scheduleId);
		} catch (SQLException e) {
			log.error("Failed to load schedule. scheduleId=" + scheduleId, e);
			throw new DAOException(e);
		}
	}
	
	
	/**
	 * スケジュールをキーで取得します。
	 * 
	 * @param scheduleKey スケジュールキー
	 * @return スケジュール
	 */
	public static JobSchedule loadSchedule(String scheduleKey) {
		try {
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT sch.*, job.name jobName, job.job_key jobKey, job.class_name jobType, job.ENABLED jobEnabled, job.OWNER_OBJECT_ID jobBinderId ");
			sql.append("FROM TBL_BRD_JOB_SCHEDULE sch LEFT JOIN TBL_BRD_JOB job ");
			sql.append("ON sch.JOB_ID=job.ID AND job.DEL_FLAG=0 ");
			// When several live rows share the key, ordering by ID makes the handler return the
			// one with the smallest ID.
			sql.append("WHERE sch.schedule_key=? and sch.DEL_FLAG=0 ORDER BY sch.ID");
			
			DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner();
			return q.query(sql.toString(), new JobScheduleHandler(), scheduleKey);
		} catch (SQLException e) {
			log.error("Failed to load schedule. scheduleKey=" + scheduleKey, e);
			throw new DAOException(e);
		}
	}

	/**
	 * スケジュールの一覧を取得します。 IDの昇順で取得します。
	 * 
	 * @return スケジュールの一覧（見つからない場合は空のリスト）
	 */
	public static List<JobSchedule> loadSchedules() {
		try {
			StringBuilder sql = new StringBuilder();
			// The jobDelFlag alias is selected here so that JobScheduleListHandler2 can copy the
			// job's delete flag into each schedule.
			sql.append("SELECT sch.*, job.name jobName, job.job_key jobKey, job.class_name jobType, job.ENABLED jobEnabled, job.OWNER_OBJECT_ID jobBinderId, job.DEL_FLAG jobDelFlag ");
			sql.append("FROM TBL_BRD_JOB_SCHEDULE sch LEFT JOIN TBL_BRD_JOB job ");
			sql.append("ON sch.JOB_ID=job.ID ");
			// Because job.CATEGORY is tested in WHERE, a schedule whose job row is missing has a
			// NULL category and drops out. Deleted jobs with category 0 stay in.
			sql.append("WHERE sch.DEL_FLAG=0 and job.CATEGORY=0 ORDER BY sch.ID");
			
			DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner();
			return q.query(sql.toString(), new JobScheduleListHandler2());
		} catch (SQLException e) {
			log.error("Failed to load schedules.", e);
			throw new DAOException(e);
		}
	}
	
	/**
	 * スケジュールを削除します。
	 * 
	 * @param scheduleId スケジュールID
	 * @param acct アカウント
	 * @return 成功時はtrue
	 */
	public static boolean deleteSchedule(long scheduleId, Account acct) {
		try {
			DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner();

			// This is a logical delete that records who deleted the row and when. It returns false
			// if the ID is missing or the schedule is already deleted, so a second call returns
			// false.
			return q.update(
					"update TBL_BRD_JOB_SCHEDULE set DEL_FLAG=1, DEL_ACCOUNT=?,DEL_DATE=? where ID=? and DEL_FLAG=0",
					acct.getId(), DateUtil.serializeDate(), scheduleId) == 1;
		} catch (SQLException e) {
			log.error("Failed to delete schedule. scheduleId=" + scheduleId, e);
			throw new DAOException(e);
		}
	}
	
	/**
	 * 指定したスケジュールキーが存在するかを確認します。
	 * 
	 * @param key スケジュールキー
	 * @return 存在している場合はtrue
	 */
	public static boolean isKeyExist(String key) {

		String sql = "select count(*) from TBL_BRD_JOB_SCHEDULE where SCHEDULE_KEY=? and DEL_FLAG=0";
		try {
			DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner();
			// Only live rows are counted, so the key of a deleted schedule can be reused.
			return q.query(sql, ImprovedScalarHandler.integerHandler, key) > 0;
		} catch (SQLException e) {
			log.error("Failed to check schedule key.", e);
			throw new DAOException(e);
		}
	}
	
	/**
     * Job スケジュールの一件をスケジュールにマッピングするクラスです。
     */
    private static class JobScheduleHandler implements ResultSetHandler<JobSchedule> {

		@Override
		public JobSchedule handle(ResultSet rs) throws SQLException {
			// Only the first row is mapped, and any further rows are ignored.
			if (!rs.next())
				return null;
			
			return handleResult(rs);
		}
    }
    
    /**
     * Job スケジュールのリストを取得するクラスです。
     */
    private static class JobScheduleListHandler implements ResultSetHandler<List<JobSchedule>> {
		@Override
		public List<JobSchedule> handle(ResultSet rs) throws SQLException {
			List<JobSchedule> list = Lists.newArrayList();
			while (rs.next()) {
				JobSchedule schedule = handleResult(rs);
				list.add(schedule);
			}
			return list;
		}
    }
    
    /**
     * Jobの削除フラグも含めて Job スケジュールのリストを取得するクラスです。
     */
    private static class JobScheduleListHandler2 implements ResultSetHandler<List<JobSchedule>> {
		@Override
		public List<JobSchedule> handle(ResultSet rs) throws SQLException {
			List<JobSchedule> list = Lists.newArrayList();
			while (rs.next()) {
				JobSchedule schedule = handleResult(rs);
				// getInt returns 0 for SQL NULL, so a missing job reads as delete flag 0.
				schedule.setJobDelFlag(rs.getInt("jobDelFlag"));
				list.add(schedule);
			}
			return list;
		}
    }

	/**
	 * 検索結果をJob スケジュールにマッピングします。
	 * 
	 * @param rs ResultSet
	 * @return Job スケジュール
	 * @throws SQLException
	 */
	private static JobSchedule handleResult(ResultSet rs) throws SQLException {
		// Every load query selects sch.* plus the job aliases, because each label read below has
		// to exist in the result set.
		JobSchedule schedule = new JobSchedule();
		schedule.setId(rs.getLong("ID"));
		schedule.setKey(rs.getString("SCHEDULE_KEY"));
		schedule.setName(rs.getString("NAME"));
		schedule.setEnabled(rs.getInt("ENABLED") == 1);
		schedule.setCategory(rs.getInt("CATEGORY"));
		schedule.setDescription(rs.getString("DESCRIPTION"));
		schedule.setJobId(rs.getLong("JOB_ID"));
		schedule.setJobName(rs.getString("jobName"));
		schedule.setJobKey(rs.getString("jobKey"));
		schedule.setJobType(rs.getString("jobType"));
		// When no job row joined, getInt and getLong return 0 for the NULL columns, so jobEnabled
		// becomes false and jobBinderId becomes 0.
		schedule.setJobEnabled(rs.getInt("jobEnabled") == 1);
		schedule.setJobBinderId(rs.getLong("jobBinderId"));
		// The validity dates stay as the stored strings and are not parsed.
		schedule.setValidStartDate(rs.getString("VALID_START_DATE"));
		schedule.setValidEndDate(rs.getString("VALID_END_DATE"));
		schedule.setPriority(rs.getInt("PRIORITY"));
		schedule.setProps(JSONObject.fromString(rs.getString("PROPS")));
		schedule.setUpdDate(rs.getString("UPD_DATE"));
		schedule.setUpdAccount(rs.getInt("UPD_ACCOUNT"));
		schedule.setRegDate(rs.getString("REG_DATE"));
		schedule.setRegAccount(rs.getInt("REG_ACCOUNT"));
		return schedule;
	}
}
