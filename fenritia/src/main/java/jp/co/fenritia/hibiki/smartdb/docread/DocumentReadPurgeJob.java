/*
 * Sets up and runs a daily Quartz job that deletes read records older than a configured number of
 * days. At web application start, unless there is no scheduler or the application runs
 * stand-alone, the node that gets a named lock runs registerJob. registerJob brings the stored job
 * and trigger in line with configuration by creating, rescheduling or removing them. Quartz then
 * creates this class and calls execute, which purges relative to the current time.
 */
package jp.co.fenritia.hibiki.smartdb.docread;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.Date;

import javax.servlet.ServletContext;

import jp.co.fenritia.hibiki.quartz.embedded.HibikiQuartz;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.HibikiApplication;
import jp.co.fenritia.insuite.system.WebApplicationListener;
import jp.co.fenritia.insuite.system.lock.ReadWriteLock;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.CronExpression;
import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;

public class DocumentReadPurgeJob implements WebApplicationListener, Job {

	/** &quot;hibiki.brd.document-reading.quartz-delete.enable&quot; */
	private static final String CONF_READING_RECORD_QUARTZ_DELETE_ENABLE = "hibiki.brd.document-reading.quartz-delete.enable";
	private static final boolean DEFAULT_READING_RECORD_QUARTZ_DELETE_ENABLE = true;

	/** &quot;hibiki.brd.document-reading.quartz-delete.delay-days&quot; */
	private static final String CONF_READING_RECORD_QUARTZ_DELETE_DELAY_DAYS = "hibiki.brd.document-reading.quartz-delete.delay-days";
	/**
	 * Records are kept a year by default before the job deletes them.
	 */
	private static final int DEFAULT_CONF_READING_RECORD_QUARTZ_DELETE_DELAY_DAYS = 365;

	/** &quot;hibiki.brd.document-reading.quartz-delete.cron-expression&quot; */
	private static final String CONF_READING_RECORD_QUARTZ_DELETE_CRON_EXPRESSION = "hibiki.brd.document-reading.quartz-delete.cron-expression";
	/**
	 * Quartz cron fields are seconds, minutes, hours, so this default fires daily at 05:01:00.
	 */
	private static final String DEFAULT_READING_RECORD_QUARTZ_DELETE_CRON_EXPRESSION = "0 1 5 * * ?";

	private static Log log = LogFactory.getLog(DocumentReadPurgeJob.class);

	public DocumentReadPurgeJob() {
	}

	@Override
	public void webApplicationInitialized(ServletContext context) {
		HibikiApplication app = Application.getHibikiApplication();
		try {
			Scheduler scheduler = HibikiQuartz.getInstance();
			if (scheduler == null || app.isStandAlone()) {
				return;
			}

			ReadWriteLock lock = app.getLockManager().getLock("DocumentReadPurgeJob.registerJob");
			// When the lock is not obtained, this caller skips registration instead of waiting for
			// it.
			if (lock.tryLock()) {
				try {
					registerJob(app);
				} finally {
					lock.unlock();
				}
			}
		} catch (SchedulerException | InterruptedException e) {
			// Registration failures, including a bad cron expression, are only logged so
			// application start-up goes on without the job.
			log.error("Failed to init DocumentReadPurgeJob, ignored", e);
		}
	}

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		long t1 = System.currentTimeMillis();
		Trigger trigger = context.getTrigger();
		try {
			log.info(String.format("Job %s started", trigger.getJobKey()));
			
			Configuration conf = Application.getHibikiApplication().getSystemDefault();
			// The delay is read on every run, so changing it takes effect at the next firing
			// without re-registering.
			int delay = conf.defaultInt(CONF_READING_RECORD_QUARTZ_DELETE_DELAY_DAYS,
					DEFAULT_CONF_READING_RECORD_QUARTZ_DELETE_DELAY_DAYS);
			DocumentReadDAO.purgeAllExpiredRecords(new Date(), delay);

			log.info(String.format("Job %s ended took %d ms", trigger.getJobKey(), (System.currentTimeMillis() - t1)));
		} catch (SQLException e) {
			log.error(String.format("Failed to execute job %s", trigger.getJobKey()), e);
			throw new JobExecutionException(e);
		}
	}

	private void registerJob(HibikiApplication app) throws SchedulerException {
		Scheduler scheduler = HibikiQuartz.getInstance();
		Configuration conf = app.getSystemDefault();
		boolean quartzEnabled = conf.defaultBoolean(CONF_READING_RECORD_QUARTZ_DELETE_ENABLE,
				DEFAULT_READING_RECORD_QUARTZ_DELETE_ENABLE);

		final String jobGroup = "smartdb.system";
		final String jobName = "document-reading-delete";
		JobKey jobKey = new JobKey(jobName, jobGroup);
		TriggerKey triggerKey = new TriggerKey(jobName, jobGroup);
		JobDetail job = scheduler.getJobDetail(jobKey);
		Trigger trigger = scheduler.getTrigger(triggerKey);
		// A job without its trigger, or a trigger without its job, is removed first so the code
		// below sees both as absent and builds a fresh pair.
		if ((job == null && trigger != null) || (job != null && trigger == null)) {
			if (job != null) {
				scheduler.deleteJob(jobKey);
				job = null;
			} else {
				scheduler.unscheduleJob(triggerKey);
				trigger = null;
			}
		}

		if (quartzEnabled) {
			String cronExpression = conf.defaultString(CONF_READING_RECORD_QUARTZ_DELETE_CRON_EXPRESSION,
					DEFAULT_READING_RECORD_QUARTZ_DELETE_CRON_EXPRESSION);
			try {
				if (job == null) {
					// Validating before building makes a bad expression raise ParseException,
					// turned into SchedulerException below.
					CronExpression.validateExpression(cronExpression);
					job = JobBuilder.newJob(DocumentReadPurgeJob.class).withIdentity(jobKey).build();
					trigger = TriggerBuilder.newTrigger().withIdentity(triggerKey).withSchedule(
							CronScheduleBuilder.cronSchedule(cronExpression).withMisfireHandlingInstructionDoNothing()).build();
					scheduler.scheduleJob(job, trigger);
				} else {
					// The trigger is cast to CronTrigger because this code always builds it from a
					// cron schedule.
					CronTrigger ct = (CronTrigger) scheduler.getTrigger(triggerKey);
					CronExpression ce = new CronExpression(cronExpression);
					// Compares the parsed text of the configured expression with the stored one;
					// only a difference replaces the trigger, so a restart with unchanged settings
					// keeps the existing schedule.
					if (!StringUtils.equals(ce.getCronExpression(), ct.getCronExpression())) {
						Trigger newTrigger = TriggerBuilder.newTrigger().withIdentity(triggerKey).withSchedule(
								CronScheduleBuilder.cronSchedule(cronExpression).withMisfireHandlingInstructionDoNothing()).build();
						scheduler.unscheduleJob(triggerKey);
						scheduler.scheduleJob(job, newTrigger);
					}
				}
				log.info(String.format("Job %s is scheduled with cron expression %s", jobName, cronExpression));
			} catch (ParseException e) {
				throw new SchedulerException(String.format("Failed to parsing CronExpression %s=%s, abort",
						CONF_READING_RECORD_QUARTZ_DELETE_CRON_EXPRESSION, cronExpression), e);
			}
		} else {
			// The job is built without storeDurably, so Quartz drops it together with its only
			// trigger.
			if (job != null) {
				scheduler.unscheduleJob(new TriggerKey(jobName, jobGroup));
				log.info(String.format("Job %s is removed from Quartz-Scheduler.", jobName));
			}
		}
	}

	/**
	 * Shutdown leaves the job registered in the scheduler.
	 */
	@Override
	public void webApplicationDestroyed(ServletContext context) {
		// NOP
	}

}
