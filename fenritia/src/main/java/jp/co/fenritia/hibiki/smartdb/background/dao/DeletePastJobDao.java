/*
 * Finds job rows old enough to purge and marks CSV export jobs as deleted in the job queue table.
 * The three lookup methods each build a SELECT on TBL_BRD_JOB_QUEUE from a base query plus
 * job-type and END_TIME conditions. They bind parameters in placeholder order and return the
 * matching job ids, or an empty list when the query fails. deleteCsvJobData sets both delete flags
 * on the given ids within the caller's session. Those rows then qualify for
 * getCSVExportPastJobDataWithHistoryFlagJobIDs once their end time lies one day beyond the keep
 * period.
 */
package jp.co.fenritia.hibiki.smartdb.background.dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.hibiki.smartdb.background.JobManager;
import jp.co.fenritia.hibiki.smartdb.background.service.BulkOperationService;
import jp.co.fenritia.hibiki.smartdb.background.service.CSVExportService;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarListHandler;
import jp.co.fenritia.insuite.system.rdb.WhereinClipper;

import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeletePastJobDao extends JobDAO {

	private static Log log = LogFactory.getLog(BulkOperationDAO.class);

	/**
	 * Keep periods are read once when the class is initialized, so changed settings take effect
	 * only after the class is loaded again.
	 */
	private static int bulk_finishedJobKeepDays = BulkOperationService.getFinishedJobKeepDays();
	private static int csv_finishedJobKeepDays = CSVExportService.getFinishedJobKeepDays();

	// 条件：完了・失敗
	private static String SELECT_QUEUE_JOB =
		"SELECT JOB_ID" +
		" FROM TBL_BRD_JOB_QUEUE" +
		" WHERE DEL_FLAG=0" +
		" AND (STATUS = 2" +
		" OR STATUS = 3) ";

	/**
	 * Base query for rows already flagged as deleted; callers append further AND conditions after
	 * its trailing space.
	 */
	private static String SELECT_DELETED_QUEUE_JOB_SQL =
			"SELECT JOB_ID" +
			" FROM TBL_BRD_JOB_QUEUE WHERE DEL_FLAG=1 ";

	/**
	 * Extra day added to the CSV keep period for rows already flagged deleted: with a keep period
	 * of 7, the value passed to getMinValidDate becomes 8.
	 */
	private static int CSV_FILE_DELETE_WAIT_DAYS = 1;



	/**
	 * 削除対象期限は完了日時が保存日数前
	 *
	 * 期限以前の完了または失敗一括処理JOB情報取得
	 * @return
	 */
	public List<Long> getBulkOperationPastJobDataJobIDs() {
		List<Long> jobIds = new ArrayList<Long>();

		StringBuilder sql = new StringBuilder();
		List<Object> binds = new ArrayList<Object>();
		
		sql.append(SELECT_QUEUE_JOB);
		//実行種別：一括操作
		sql.append(" AND JOB_TYPE = ?\n");
		// Binds are added in the same order as their ? placeholders are appended, so the job type
		// must come before the END_TIME cutoff.
		binds.add(JobManager.JobType.BULK_OPERATION.intValue());
		//保存日数
		sql.append(" AND END_TIME < ?");
		binds.add(getMinValidDate(bulk_finishedJobKeepDays));

		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner();
		// On SQLException the error is logged and the empty list created at the start is returned,
		// so callers cannot tell a failure from no matches.
		try {
			jobIds = (List) q.query(sql.toString(),
					(ResultSetHandler) ImprovedScalarListHandler.longListHandler,
					binds.toArray());
		} catch (SQLException e) {
			log.error("Failed to get the job id list for auto delete.", e);
		}
		return jobIds;
	}

	/**
	 * 削除対象期限は完了日時が保存日数前
	 *
	 * 期限以前の完了または失敗CSV出力JOB情報取得
	 * @return
	 */
	public List<Long> getCSVExportPastJobDataJobIDs() {
		// Same query shape as the bulk lookup, differing only in job type and keep period.
		List<Long> jobIds = new ArrayList<Long>();

		StringBuilder sql = new StringBuilder();
		List<Object> binds = new ArrayList<Object>();
		
		sql.append(SELECT_QUEUE_JOB);
		//実行種別：CSV出力
		sql.append(" AND JOB_TYPE = ?\n");
		binds.add(JobManager.JobType.CSV_EXPORT.intValue());
		//保存日数
		sql.append(" AND END_TIME < ?");
		binds.add(getMinValidDate(csv_finishedJobKeepDays));

		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner();
		try {
			jobIds = (List) q.query(sql.toString(),
					(ResultSetHandler) ImprovedScalarListHandler.longListHandler,
					binds.toArray());
		} catch (SQLException e) {
			log.error("Failed to get the job id list for auto delete.", e);
		}
		return jobIds;
	}

	/**
	 * JOBのHISTORY_DEL_FLAGが1の場合、CSVファイルを削除済みですので、
	 * 保存日数＋1を条件として削除対象のJOB IDを取得する。
	 * @return
	 */
	public List<Long> getCSVExportPastJobDataWithHistoryFlagJobIDs() {
		List<Long> jobIds = new ArrayList<Long>();

		StringBuilder sql = new StringBuilder();
		List<Object> binds = new ArrayList<Object>();
		
		sql.append(SELECT_DELETED_QUEUE_JOB_SQL);
		sql.append(" AND HISTORY_DEL_FLAG = 1\n");
		//実行種別：CSV出力
		sql.append(" AND JOB_TYPE = ?\n");
		binds.add(JobManager.JobType.CSV_EXPORT.intValue());
		//保存日数
		sql.append(" AND END_TIME < ?");
		binds.add(getMinValidDate(csv_finishedJobKeepDays + CSV_FILE_DELETE_WAIT_DAYS));

		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner();
		try {
			jobIds = (List) q.query(sql.toString(),
					(ResultSetHandler) ImprovedScalarListHandler.longListHandler,
					binds.toArray());
		} catch (SQLException e) {
			log.error("Failed to get the job id list for auto delete.", e);
		}
		return jobIds;
	}

	/**
	 * Marks rows rather than removing them: builds UPDATE TBL_BRD_JOB_QUEUE SET DEL_FLAG = 1,
	 * HISTORY_DEL_FLAG = 1 WHERE plus the JOB_ID condition that WhereinClipper makes from jobIds.
	 * It runs on the given session's connection and neither commits nor closes it here, leaving
	 * that to the caller. It returns false after logging an SQLException, and true otherwise.
	 */
	public boolean deleteCsvJobData(DatabaseSession db, List<Long> jobIds) {
		//JOBテーブルの削除対象データに削除フラグを設定
		StringBuilder sql_job = new StringBuilder();
		sql_job
			.append("UPDATE ")
			.append("TBL_BRD_JOB_QUEUE")
			.append("\n");
		sql_job
			.append("SET ");
		sql_job
			.append("DEL_FLAG = 1")
			.append(",\n");
		sql_job
			.append("HISTORY_DEL_FLAG = 1")
			.append("\n");
		sql_job
			.append(" WHERE ")
			.append(WhereinClipper.singleton.makeSQL(jobIds, "JOB_ID"));

		try {
			DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
			q.update(db.getConnection(), sql_job.toString());
		} catch (SQLException e) {
			log.error("Failed to auto delete CSV job.", e);
			return false;
		}

		return true;
	}

}
