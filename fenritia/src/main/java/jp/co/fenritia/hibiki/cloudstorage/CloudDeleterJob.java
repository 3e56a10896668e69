/*
 * Runs the queued local-file deletion on a Quartz cron schedule and, when the web application
 * starts, brings that schedule in line with the system configuration. At startup, if the cloud
 * storage DAO exists and is valid, the caller that obtains a named lock registers, reschedules or
 * unschedules the job under a fixed key. If the job exists without its trigger, or the trigger
 * without its job, both are cleared and rebuilt. Each firing reads the delay in hours from
 * configuration and passes it to CloudDeleterDAO.dequeue, and it turns SQL or I/O failures into
 * JobExecutionException.
 */
package jp.co.fenritia.hibiki.cloudstorage;

import com.google.common.base.Stopwatch;

import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.concurrent.TimeUnit;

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

/**
 * CloudStorage関連のJob
 * <p>TBL_BRD_CLOUD_DELETER_QUEUEの内容を定期実行して削除する。
 */
public class CloudDeleterJob implements WebApplicationListener, Job {
	private static final String CONF_CLOUD_DELETER_ENABLED = "hibiki.cloudStorage.file-deleter.enabled";
	private static final String CONF_CLOUD_DELETER_DELAY_HOURS = "hibiki.cloudStorage.file-deleter.delay-hours";
	private static final String CONF_CLOUD_DELETER_CRON_EXPRESSION = "hibiki.cloudStorage.file-deleter.cron-expression";
	
	private static final boolean DEFAULT_CLOUD_DELETER_ENABLED = true;
	/**
	 * Quartz cron with a leading seconds field: it fires daily at 05:30:00.
	 */
	private static final String DEFAULT_CLOUD_DELETER_CRON_EXPRESSION = "0 30 5 * * ?";
	/**
	 * Queue entries younger than this many hours are left for a later run.
	 */
	private static final int DEFAULT_CLOUD_DELETER_DELAY_HOURS = 24;

	private static final Log log = LogFactory.getLog(CloudDeleterJob.class);

	public void webApplicationInitialized(ServletContext context) {
		CloudStorageDAO dao = CloudStorageManager.getCloudStorageDAO();
		// Without a usable cloud storage backend nothing is registered, and any existing job is
		// left untouched.
		if ((dao == null) || !dao.isValid()) {
			return;
		}
		
		HibikiApplication hibiki = Application.getHibikiApplication();
		try {
			ReadWriteLock lock = hibiki.getLockManager().getLock("CloudDeleter.registerJob");
			// tryLock does not wait; if another holder has the lock, this startup skips
			// registration completely.
			if (lock.tryLock()) {
				try {
					registerDeleterJob(hibiki);
				}
				finally {
					lock.unlock();
				}
			}
		}
		catch (SchedulerException | InterruptedException e) {
			log.error("Failed to init CloudDeleterJob, ignored", e);
		}
	}

	/**
	 * Schedules, reschedules or removes the deleter job according to the system configuration.
	 */
	private void registerDeleterJob(HibikiApplication hibiki) throws SchedulerException {
		Scheduler quartz = HibikiQuartz.getInstance();
		Configuration conf = hibiki.getSystemDefault();
		boolean enabled = conf.defaultBoolean(CONF_CLOUD_DELETER_ENABLED, DEFAULT_CLOUD_DELETER_ENABLED);
		String jobGroup = "smartdb.system";
		String jobName = "cloudStorage.fileDeleter";
		JobKey jobKey = new JobKey(jobName, jobGroup);
		TriggerKey triggerKey = new TriggerKey(jobName, jobGroup);
		JobDetail job = quartz.getJobDetail(jobKey);
		Trigger trigger = quartz.getTrigger(triggerKey);
		
		// A job without a trigger, or a trigger without a job, is removed; setting job to null
		// makes the enabled branch build both again.
		if (((job == null) && (trigger != null)) || ((job != null) && (trigger == null))) {
			deleteJob(quartz, job, triggerKey);
			job = null;
		}

		if (enabled) {
			String de = conf.defaultString(CONF_CLOUD_DELETER_CRON_EXPRESSION, DEFAULT_CLOUD_DELETER_CRON_EXPRESSION);
			try {
				if (job == null) {
					// The expression is validated here only for a new job; updateJob parses it
					// itself, and in both cases a bad expression surfaces as ParseException.
					CronExpression.validateExpression(de);
					insertJob(quartz, jobKey, triggerKey, de);
				}
				else {
					updateJob(quartz, job, triggerKey, de);
				}
				log.info(String.format("Job \"%s\" is scheduled with cron expression \"%s\"", jobName, de));
			}
			catch (ParseException e) {
				// The caller logs and ignores this SchedulerException, so a bad expression leaves
				// the previous schedule, if there is one, unchanged.
				throw new SchedulerException(String.format("Failed to parsing CronExpression %s=\"%s\", abort", CONF_CLOUD_DELETER_CRON_EXPRESSION, de), e);
			}
		}
		else if (job != null) {
			// Disabling removes the job's trigger by its key.
			quartz.unscheduleJob(new TriggerKey(jobName, jobGroup));
			log.info(String.format("Job \"%s\" is removed from Quartz-Scheduler.", jobName));
		}
	}
	
	/**
	 * Deleting the job also removes its triggers; when there is no job, only the orphaned trigger
	 * is unscheduled.
	 */
	private JobDetail deleteJob(Scheduler quartz, JobDetail job, TriggerKey triggerKey) throws SchedulerException {
		if (job != null) {
			quartz.deleteJob(job.getKey());
		}
		else {
			quartz.unscheduleJob(triggerKey);
		}
		return job;
	}
	
	private void insertJob(Scheduler quartz, JobKey jobKey, TriggerKey triggerKey, String expression) throws SchedulerException {
		JobDetail job = JobBuilder.newJob(CloudDeleterJob.class)
				.withIdentity(jobKey).build();
		Trigger trigger = TriggerBuilder.newTrigger().withIdentity(triggerKey)
				.withSchedule(CronScheduleBuilder.cronSchedule(expression).withMisfireHandlingInstructionDoNothing()).build();
		quartz.scheduleJob(job, trigger);
	}
	
	private void updateJob(Scheduler quartz, JobDetail job, TriggerKey triggerKey, String expression) throws SchedulerException, ParseException {
		CronTrigger trigger = (CronTrigger) quartz.getTrigger(triggerKey);
		CronExpression cronEx = new CronExpression(expression);
		// Compares the configured expression text with the stored trigger's, so an unchanged
		// setting keeps the existing trigger and its next fire time.
		if (!StringUtils.equals(cronEx.getCronExpression(), trigger.getCronExpression())) {
			Trigger newTrigger = TriggerBuilder.newTrigger().withIdentity(triggerKey)
					.withSchedule(CronScheduleBuilder.cronSchedule(expression).withMisfireHandlingInstructionDoNothing()).build();
			// The old trigger is removed before the replacement with the same key is scheduled.
			quartz.unscheduleJob(triggerKey);
			quartz.scheduleJob(job, newTrigger);
		}
	}

	public void webApplicationDestroyed(ServletContext context) {
		// NOP
	}

	public void execute(JobExecutionContext context) throws JobExecutionException {
		Stopwatch sw = Stopwatch.createStarted();
		Trigger trigger = context.getTrigger();
		try {
			log.info(String.format("Job %s started", trigger.getJobKey()));
			Configuration conf = Application.getHibikiApplication().getSystemDefault();
			// Read on each firing, so a changed delay applies from the next run without
			// rescheduling.
			int delayInHours = conf.defaultInt(CONF_CLOUD_DELETER_DELAY_HOURS, DEFAULT_CLOUD_DELETER_DELAY_HOURS);
			CloudDeleterDAO.dequeue(delayInHours);
			// Elapsed time is logged only when the dequeue succeeds.
			log.info(String.format("Job %s ended took %d ms", trigger.getJobKey(), sw.elapsed(TimeUnit.MILLISECONDS)));
		}
		catch (SQLException | IOException e) {
			log.error(String.format("Failed to execute job %s", trigger.getJobKey()), e);
			throw new JobExecutionException(e);
		}
	}
}
