package jp.co.fenritia.hibiki.smartdb.scheduledjob.execute;

import java.util.Date;

import jp.co.fenritia.hibiki.smartdb.scheduledjob.AbstractJob;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.JobSchedule;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.dao.JobDAO;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.dao.JobExecuteRecordDAO;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.dao.JobScheduleDAO;
import jp.co.fenritia.insuite.common.account.Account;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The job queue maintained in DB, which stored the jobs to be executed<br>
 * When a job is triggered by trigger or in chain, a new record will be insert
 * into the DB, which means a new job execute record is created as WAITING status<br>
 * When the job is dequeued and execute, it's status will be set to PROCESSING
 *
 */
public class JobQueue {

	private static final Log log = LogFactory.getLog(JobQueue.class);

	private JobQueue() {
	}

	/**
	 *
	 * 触发trigger的 任务schedule
	 * @param jobScheduleId the job schedule id which will be enqueued
	 * @param scheduledFireDate
	 */
	public static void enqueue(long jobScheduleId, Date scheduledFireDate) {

		JobSchedule schedule = JobScheduleDAO.loadSchedule(jobScheduleId);
		if (schedule != null) {

			// 任务不存在、不执行
			AbstractJob job = JobDAO.loadJobWithDeleted(schedule.getJobId());
			if (job == null) {
				log.warn(String.format("Job %d is not found. Ignore schedule %d.",
						schedule.getJobId(), schedule.getId()));
				return;
			}

			JobExecuteRecordDAO.enqueue(schedule.getId(),
					schedule.getJobId(),
					scheduledFireDate, schedule.getUpdAccount());

		} else {
			log.warn("Job Schedule " + jobScheduleId + " is not found.");
		}

	}

	/**
	 * Manually enqueue
	 *
	 * @param jobId
	 * @param user
	 */
	public static void enqueue(long jobId, Account user) {
		// Manual runs use schedule id 0 and the current time as fire date, so a start delay
		// threshold is measured from the moment of the request.
		JobExecuteRecordDAO.enqueue(0, jobId, new Date(), user);
	}

	/**
	 * @return the id of the {@link JobExecuteRecord} to be executed
	 */
	public static Long dequeue() {
		return JobExecuteRecordDAO.dequeue();
	}

}
