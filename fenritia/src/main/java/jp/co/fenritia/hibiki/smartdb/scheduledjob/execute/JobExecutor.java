package jp.co.fenritia.hibiki.smartdb.scheduledjob.execute;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import jp.co.fenritia.hibiki.audit.AuditBean;
import jp.co.fenritia.hibiki.audit.AuditBean.OperationResult;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.hibiki.platform.entity.SessionClearRunnable;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.AbstractJob;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.JobExecuteRecord;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.JobExecuteRecord.ExecuteResult;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.JobExecuteRecord.ExecuteStatus;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.JobUtil;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.dao.JobDAO;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.dao.JobExecuteRecordDAO;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.dao.JobExecuteRecordSearchCondition;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.execute.JobExecutionContextImpl.Progress;
import jp.co.fenritia.hibiki.workflow.Workflow;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.DaemonThread;
import jp.co.fenritia.insuite.system.lock.FailOver;
import jp.co.fenritia.insuite.system.lock.FailOver.FailOverMode;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The Job executor.Run on a single thread.It will read the
 * {@link jp.co.fenritia.hibiki.smartdb.scheduledjob.execute.JobQueue
 * JobQueue}, and then execute the actual
 * job.<br>
 * All the job status and execute result will be updatede into the
 * {@link jp.co.fenritia.hibiki.smartdb.scheduledjob.JobExecuteRecord
 * JobExecuteRecord} table.
 *
 */
public class JobExecutor extends DaemonThread {

	/**
	 * Log for the executor thread itself; per-job messages go to each context's own log.
	 */
	private static final Log log = LogFactory.getLog(JobExecutor.class);

	/**
	 * Single instance; getInstance creates it on first call.
	 */
	private static JobExecutor jobExecutor;

	/**
	 * The job record id -> job reference Map
	 */
	private final Map<Long, JobExecutionContextImpl> executingRecords = Maps.newConcurrentMap();

	/**
	 * The number of jobs to be able to execute at the same time
	 */
	private static final String CONFIG_POOL_SIZE = "hibiki.brd.scheduledJob.job-executor.thread-poolsize";
	/**
	 * Queue check interval in second
	 */
	private static final String CONFIG_QUEUE_CHECK_INTERVAL = "hibiki.brd.scheduledJob.job-executor.queue-check-interval";
	private static final int DEFAULT_POOL_SIZE = 5;
	private static final int DEFAULT_QUEUE_CHECK_INTERVAL = 10;

	/**
	 * Failover checker lock timeout in second
	 */
	private static final String CONFIG_FAILOVER_CHECKER_LOCK_TIMEOUT = "hibiki.brd.scheduledJob.job-executor.lock-timeout";
	private static final int DEFAULT_FAILOVER_LOCK_TIMEOUT = 600;

	/**
	 * The thread pool to run all the jobs
	 */
	private ExecutorService threadPool;

	/**
	 * use a cache to store the job progress.Data will be cleared after persisted
	 * into the execute record table
	 */
	private final Map<Long, JobExecutionContextImpl.Progress> progressCache = Maps.newConcurrentMap();

	public static JobExecutor getInstance() {
		if (jobExecutor == null) {
			jobExecutor = new JobExecutor();
		}
		return jobExecutor;
	}

	private JobExecutor() {
		setName(this.getClass().getSimpleName());
	}

	@Override
	public void start() {
		FailOverMode mode = FailOverConfig.getFailOverMode();

		// When failOverMode is off, do not start this thread
		if (mode == FailOverMode.OFF) {
			log.info(getName() + " failOverMode is OFF, " +
					getName() + " will not be started.");

		} else {
			super.start();
		}
	}

	@Override
	public void run() {
		Configuration defaults = Application.getHibikiApplication().getSystemDefault();
		int poolsize = defaults.defaultInt(CONFIG_POOL_SIZE, DEFAULT_POOL_SIZE);
		if (poolsize <= 0) {
			poolsize = DEFAULT_POOL_SIZE;
			log.info("Poolsize is too small." + "Use " + DEFAULT_POOL_SIZE + " as default.");
		}

		int queueCheckInterval = defaults.defaultInt(CONFIG_QUEUE_CHECK_INTERVAL, DEFAULT_QUEUE_CHECK_INTERVAL);
		// Intervals below 10 s, including 0 or negative values, are raised to 10 s.
		if (queueCheckInterval < DEFAULT_QUEUE_CHECK_INTERVAL) {
			queueCheckInterval = DEFAULT_QUEUE_CHECK_INTERVAL;
			log.info("Queue check interval is too small." + "Use " + DEFAULT_QUEUE_CHECK_INTERVAL + " as default.");
		}

		// Records whose heartbeat is older than this are failed. With the default 10 s interval
		// this is 200 s, while running jobs get a fresh heartbeat about every 10 s.
		int heartbeatThreshold = queueCheckInterval * 20;

		int failoverLockTimeout = defaults.defaultInt(CONFIG_FAILOVER_CHECKER_LOCK_TIMEOUT,
				DEFAULT_FAILOVER_LOCK_TIMEOUT);
		// Timeouts below 600 / 10 = 60 s are raised to 60 s.
		if (failoverLockTimeout < (DEFAULT_FAILOVER_LOCK_TIMEOUT / 10)) {
			failoverLockTimeout = (DEFAULT_FAILOVER_LOCK_TIMEOUT / 10);
			log.info("Failover lock timeout is too small. Use "
					+ failoverLockTimeout + " as default.");
		}

		FailOverMode mode = FailOverConfig.getFailOverMode();
		FailOver failOver = new FailOver(mode, this.getClass().getSimpleName(),
				Application.getHibikiApplication().getLockManager(), failoverLockTimeout);
		setName(this.getClass().getSimpleName() + "(" + failOver.getMode() + ")");

		log.info(String.format("%s thread started.(poolSize: %d, queueCheckInterval: %d s)",
				getName(), poolsize, queueCheckInterval));

		threadPool = Executors.newFixedThreadPool(poolsize);
		boolean stopFlagSetted = false;
		while (true) {
			try {
				// On shutdown the stop flags are sent only once. The loop keeps sleeping and
				// saving progress until every runner has removed itself, and only then breaks.
				if (isTerminated()) {
					if (executingRecords.size() > 0) {
						if (!stopFlagSetted) {
							stopFlagSetted = true;
							stopAllJobs();
						}
					} else {
						break;
					}
				} else {
					// Dequeueing and heartbeat checks run only while this node holds the fail-over
					// work lock. Progress and heartbeat saving below run on every pass.
					if (failOver.startWork()) {
						try {
						checkHeartbeat(heartbeatThreshold);

						// When the executing jobs' count is less than poolSize, it can dequeue
						// from the JobQueue_Table
						if (executingRecords.size() < poolsize) {
							// Takes at most one job per pass, so a new job can start at most once
							// per queue check interval.
							dequeueAndExecute();
						}

						} finally {
						// When failOverMode is inuse or on, release Lock
						failOver.endWork();
						}
					}
				}
				// sleep, in case it will get the job execution progress & log too fast.
				try {
					// An interrupt only shortens the sleep; the progress and heartbeat update
					// below still runs.
					sleep(TimeUnit.SECONDS.toMillis(queueCheckInterval));
				} catch (InterruptedException e) {
					// continue to get all the execution log info
				}
				if (executingRecords.size() > 0) {
					// update heartbeat for processing records
					JobExecuteRecordDAO.updateHeartbeat(executingRecords.keySet());

					// update progress and job log info
					updateProgressAndLog();

					checkExecuteThresholds();
				}

			} catch (Throwable t) {
				log.error("JobExecutor failed, retry after " + queueCheckInterval + " s.", t);
				try {
					sleep(TimeUnit.SECONDS.toMillis(queueCheckInterval));
				} catch (InterruptedException e) {
					// retry immediately
				}
			}
		}
		// Reached only after shutdown, once no job is executing.
		failOver.release();
		threadPool.shutdown();
		log.info(String.format("%s thread terminated.", getName()));
	}

	private void stopAllJobs() {
		log.info(executingRecords.size() + " jobs are still executing.");
		for (JobExecutionContextImpl context : executingRecords.values()) {
			AbstractJob job = context.getJob();
			log.info("Send stop flag to job " + job.toString());
			// Stopping depends on the job checking the stop flag; no thread is interrupted here.
			context.setStopFlag();
			context.setResultCode(ExecuteResult.SERVER_SHUTDOWN);
		}
	}

	/**
	 * When the JobExecutor can accept more jobs, it need to dequeue new jobs to execute.<br>
	 * <b>This method should only be called when executingRecords.size() is less than
	 * specified poolsize.</b>
	 */
	private void dequeueAndExecute() {

		Long recordId = JobQueue.dequeue();
		if (recordId != null) {
			JobExecuteRecord record = JobExecuteRecordDAO.loadById(recordId);
			AbstractJob job = JobDAO.loadJob(record.getJobId());
			// A deleted job can still have a queued record, because enqueue loads it with deleted
			// jobs included. Here the record is finished as FAIL and mail is sent.
			if (job == null) {
				String msg = String.format("Job is not found.(jobId=%d, scheduleId=%d)",
						record.getJobId(), record.getJobScheduleId());
				log.error(msg);
				updateForFinishedAndSendMail(recordId, null, ExecuteResult.FAIL, msg, null,
						new Exception(msg));
				return;
			}
			// Skips a job that starts later than its threshold. Example: threshold 5 min, fired 6
			// min ago, so 6 - 5 > 0 and the record is finished as SKIP. A threshold of 0 or less
			// never skips.
			if (job.getStartDelayThreshold() > 0
					&& System.currentTimeMillis() - record.getScheduledFireDate().getTime()
							- TimeUnit.MINUTES.toMillis(job.getStartDelayThreshold()) > 0) {
				// 开始迟延
				// update status to finished, set to be skip
				updateForFinishedAndSendMail(recordId, null, ExecuteResult.SKIP, null, null, null);
				return;
			}

			JobExecutionContextImpl context = null;
			try {
				context = new JobExecutionContextImpl(recordId, job,
						progressCache);
			} catch (Throwable t) {
				log.error("Failed to create job execute context." + "jobId=" + job.getId(), t);
				// update status to finished
				updateForFinishedAndSendMail(recordId, null, ExecuteResult.FAIL, t.getMessage(), null,
						new Exception(t));
				return;
			}

			// If the record cannot be switched to started, the job is neither registered nor
			// submitted.
			boolean isSuccess = JobExecuteRecordDAO.updateForStart(recordId);
			if (isSuccess) {
				// Registered before submit, so the runner's remove always finds its entry.
				executingRecords.put(recordId, context);
				// to make hibernate session per job runner,wrap the JobRunner
				threadPool.submit(SessionClearRunnable.wrap(new JobRunner(context)));
			}
		}
	}

	/**
	 * Update progress and log to execute record table. <br>
	 * Get the progress and job log info from context
	 */
	private void updateProgressAndLog() {
		if (progressCache.size() > 0) {

			// screening out the context which has already finished
			Map<Long, Progress> progressMap = Maps.newHashMap();
			Map<Long, String> logMap = Maps.newHashMap();
			for (Long recordId : progressCache.keySet()) {
				// Each entry is taken out of the cache whether or not it is kept. Progress of a
				// job already removed from executingRecords is dropped, so it cannot be written
				// over the finished record.
				Progress progress = progressCache.remove(recordId);
				//对应recordId 存在的进度信息，两个Map同时更新
				if (progress != null && executingRecords.containsKey(recordId)) {
					progressMap.put(recordId, progress);
					JobExecutionContextImpl context = executingRecords.get(recordId);
					String logStr = context != null ? StringUtils.trimToEmpty(context.getLogString()) : null;
					logMap.put(recordId, logStr);
				}
			}
			//更新数据到DB
			JobExecuteRecordDAO.updateProgressAndLog(progressMap, logMap);
		}
	}

	/**
	 * Update the execute record as finished, and send the mail when it was updated
	 *
	 * @param recordId
	 * @param progressBean
	 * @param resultCode
	 * @param logStr
	 * @param resultData
	 * @param resultException
	 */
	private void updateForFinishedAndSendMail(
			long recordId,
			Progress progressBean,
			ExecuteResult resultCode,
			String logStr,
			JSONObject resultData,
			Exception resultException) {
		boolean updated = JobExecuteRecordDAO
				.updateForFinished(recordId, progressBean, resultCode, logStr,
						resultData);
		// Mail goes out only when the DAO reports that the row was updated.
		if (updated) {
			JobUtil.sendMail(recordId);
		}
	}

	/**
	 * Check the executing job's execute time and not-responding time.If exceed the
	 * threshold,then send the interrupt signal.
	 */
	private void checkExecuteThresholds() {
		for (long recordId : executingRecords.keySet()) {
			JobExecutionContextImpl context = executingRecords.get(recordId);
			if (context != null) {
				AbstractJob job = context.getJob();
				Log contextLog = context.getLog();
				// Timeout is checked first, so a job over both limits is marked TIMEOUT.
				if (context.isExceededExecuteThreshold()) {
					context.setStopFlag();
					context.setResultCode(ExecuteResult.TIMEOUT);
					contextLog.info(String.format("Job %s has exceeded the execute allowed time." +
							"Send stop flag.", job));
				} else if (context.isExceededNoReactionThreshold()) {
					context.setStopFlag();
					context.setResultCode(ExecuteResult.NO_REACTION);
					contextLog.info(String.format(
							"Job %s has exceeded the no reaction allowed time." +
									"Send stop flag.",
							job));
				}
			}
		}
	}

	private long heartbeatLastCheckTime = 0;

	/**
	 * Check heartbeat of records whose status are PROCESSING and DEQUEUDE<br>
	 * If exceed the threshold, then update these data to be failed
	 *
	 * @param heartbeatThreshold
	 */
	private void checkHeartbeat(int heartbeatThreshold) {
		// Runs at most once per threshold. Because the last check time starts at 0, the first call
		// always runs.
		if (System.currentTimeMillis() - heartbeatLastCheckTime < TimeUnit.SECONDS
				.toMillis(heartbeatThreshold)) {
			return;
		}
		heartbeatLastCheckTime = System.currentTimeMillis();
		// 1. search data whose status are PROCESSING and DEQUEUID
		// 2. check whether heartbeat date is exceed the threshold
		// 3. Set into job result table,and send the mail
		JobExecuteRecordSearchCondition cond = JobExecuteRecordSearchCondition.newInstance()
				.withStatusList(Lists.newArrayList(ExecuteStatus.DEQUEUED,
						ExecuteStatus.PROCESSING));

		List<JobExecuteRecord> list = JobExecuteRecordDAO.searchObjects(cond, null);
		// Covers records from every node, not only those in executingRecords.
		for (JobExecuteRecord record : list) {
			if (System.currentTimeMillis() - record.getHeartbeatUpdateDate().getTime() > TimeUnit.SECONDS
					.toMillis(heartbeatThreshold)) {
				// Server is shutdowned
				updateForFinishedAndSendMail(record.getId(), null, ExecuteResult.NO_REACTION, null, null, null);
			}
		}

	}

	/**
	 * The real job runner.When the job executes finished, it will update the
	 * execute result into db.<br>
	 * If the job execute function throws an Exception,then the process will not
	 * stop.If the job has already define the result and Exception, then it will
	 * be used.Or the Throwable will be converted and used.
	 *
	 */
	private class JobRunner implements Runnable {

		JobExecutionContextImpl context;

		public JobRunner(JobExecutionContextImpl context) {
			this.context = context;
		}

		@Override
		public void run() {
			boolean success = false;
			Exception resultException = null;
			Log jobLog = context.getLog();

			// define audit bean
			AuditBean auditBean = new AuditBean();

			AbstractJob job = context.getJob();
			try {
				// Audit fields are set before execute, so the audit entry has them even if the job
				// throws.
				appendCommonLog(job, jobLog, auditBean);
				// Every Throwable is caught, so a failing job never ends the pool thread.
				success = job.execute(context);
				resultException = context.getResultException();
			} catch (Throwable e) {
				success = false;
				resultException = new Exception(e);
				jobLog.error("Runtime exception occurred.", e);
			} finally {
				// 关闭Workflow内部使用的Hibernate Session。
				Workflow.closeThreadLocalHibernateSession();

				auditBean.setException(resultException);
				auditBean.setResult((success ? OperationResult.OK : OperationResult.NG));
				auditBean.setTarget(context.getAuditLogTarget());
				AuditUtil.logWithoutReq(auditBean);
				jobLog.info(String.format("Job %s finished.Result: %s", job.toString(),
						(success ? "OK" : "NG")));
			}

			long executeRecordId = context.getExecuteRecordId();
			Progress progress = context.getProgress();

			// Remove the context from the executingRecords Map
			executingRecords.remove(executeRecordId);
			// record the job result
			ExecuteResult resultCode = ExecuteResult.SUCCESS;
			// A successful job is SUCCESS even if a stop flag set a result code. A failed job uses
			// the code from the context (TIMEOUT, NO_REACTION, SERVER_SHUTDOWN), or FAIL when none
			// was set.
			if (!success) {
				resultCode = context.getResultCode() != null
						? context.getResultCode()
						: ExecuteResult.FAIL;
			}
			updateForFinishedAndSendMail(executeRecordId, progress, resultCode,
					context.getLogString(), context.getResultData(), resultException);

		}

		/**
		 * Append the basic job info to log string, in order to aggregate easily<br>
		 * The log will be formated behind job name too
		 *
		 * @param job
		 * @param jobLog
		 */
		private void appendCommonLog(AbstractJob job, Log jobLog, AuditBean auditBean) {
			jobLog.info(String.format("Job %s started.", job.toString()));
			// account info
			Account executor = job.getExecutor();
			Account updAccount = job.getUpdAccount();
			jobLog.info("exector: " + String.format("%s[%d]", executor.getName(), executor.getId()));
			jobLog.info("job updAccount: " + String.format("%s[%d]", updAccount.getName(), updAccount.getId()));
			// timzone info, in case the job customer timezone be diffrent to hibiki server timezone
			jobLog.info("timezone: " + DateUtil.getCustomTimeZoneId(TimeZone.getDefault()));
			// the host ip address
			jobLog.info("host ip: " + JobUtil.getHostIP());
			// add a divid line for more readable
			jobLog.info("-------------------------------------------------------------");

			// define audit bean
			auditBean.setWhen(new Date());
			auditBean.setWho(executor);
			auditBean.setModule("BRD");
			auditBean.setOperation((job.getClass().getSimpleName() + ": " + job
					.toString()));
			auditBean.setObjective(String.valueOf(job.getOwnerObjectId()));

		}
	}

}
