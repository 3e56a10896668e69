/*
 * Brings the Quartz schedule for BinderStatsJob in line with system defaults when the web
 * application starts. Registration runs under a lock named after the job, taken with tryLock, so a
 * caller that cannot get it skips registration instead of waiting. Standalone applications skip it
 * as well. A job without its trigger, or a trigger without its job, is removed first. Then, if the
 * job is enabled, the cron trigger is inserted or updated; if it is disabled, an existing trigger
 * is unscheduled.
 */
package jp.co.fenritia.hibiki.smartdb.stats;

import java.text.ParseException;

import javax.servlet.ServletContext;

import jp.co.fenritia.hibiki.quartz.embedded.HibikiQuartz;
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
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;

public class BinderStatsSchedullerRegister implements WebApplicationListener {
    private static final Log log = LogFactory.getLog(BinderStatsSchedullerRegister.class);

    /**
     * The job and its trigger both use this name and the group below as their keys.
     */
    private static final String jobName = "binderStats.dataCollecter";
    private static final String jobGroup = "smartdb.system";
    private static final String enableQuartzKey = "hibiki.binder.stats.job.enable";
    private static final String cronKey = "hibiki.binder.stats.job.cron-expression";
    /**
     * Default schedule, daily at 03:00. registerQuartzJob overwrites it with the configured
     * expression when one is set.
     */
    private String expression = "0 0 3 * * ?"; // 毎日AM03:00に実行

    @Override
    public void webApplicationInitialized(ServletContext context) {
        try {
            HibikiApplication hibiki = Application.getHibikiApplication();
            ReadWriteLock lock = hibiki.getLockManager().getLock(jobName);
            // If tryLock returns false, the schedule is left untouched. The finally releases the
            // lock even when registration throws.
            if (lock.tryLock()) {
                try {
                    registerQuartzJob(hibiki);
                } finally {
                    lock.unlock();
                }
            }
        } catch (SchedulerException | InterruptedException e) {
            log.error("Failed to init CloudDeleterJob, ignored", e);
        }
    }

    @Override
    public void webApplicationDestroyed(ServletContext context) {
    }

    /**
     * When the job exists, Quartz deletes it together with its triggers; otherwise only the orphan
     * trigger is unscheduled. The job passed in is returned unchanged.
     */
    private JobDetail deleteJob(Scheduler quartz, JobDetail job, TriggerKey triggerKey) throws SchedulerException {
        if (job != null) {
            quartz.deleteJob(job.getKey());
        } else {
            // remove job without JobDetail
            quartz.unscheduleJob(triggerKey);
        }
        return job;
    }

    /**
     * The do-nothing misfire rule drops missed fire times, so a run skipped while the scheduler
     * was down is not made up at startup.
     */
    private void insertJob(Scheduler quartz, JobKey jobKey, TriggerKey triggerKey, String expression)
            throws SchedulerException {
        JobDetail job = JobBuilder.newJob(BinderStatsJob.class)
                .withIdentity(jobKey)
                .build();
        Trigger trigger = TriggerBuilder.newTrigger()
                .withIdentity(triggerKey)
                .withSchedule(CronScheduleBuilder.cronSchedule(expression).withMisfireHandlingInstructionDoNothing())
                .build();
        quartz.scheduleJob(job, trigger);
    }

    private void updateJob(Scheduler quartz, JobDetail job, TriggerKey triggerKey, String expression)
            throws SchedulerException, ParseException {
        CronTrigger trigger = (CronTrigger) quartz.getTrigger(triggerKey);
        // Parsing first means a bad expression throws ParseException before anything changes. The
        // trigger is replaced only when the parsed text differs from the stored trigger's text.
        CronExpression cronEx = new CronExpression(expression);
        if (StringUtils.equals(cronEx.getCronExpression(), trigger.getCronExpression())) {
            // no change
        } else {
            Trigger newTrigger = TriggerBuilder.newTrigger()
                    .withIdentity(triggerKey)
                    .withSchedule(CronScheduleBuilder.cronSchedule(expression).withMisfireHandlingInstructionDoNothing())
                    .build();
            // The job from insertJob is not durable, so removing its only trigger also removes the
            // job from Quartz. That lets scheduleJob store the job and the new trigger again.
            quartz.unscheduleJob(triggerKey);
            quartz.scheduleJob(job, newTrigger);
        }
    }

    /**
     * Quartz DB への登録を行う。
     * @param hibiki アプリケーション
     * @throws SchedulerException
     */
    private void registerQuartzJob(HibikiApplication hibiki) throws SchedulerException {
        if (hibiki.isStandAlone()) {
            return;
        }

        Scheduler quartz = HibikiQuartz.getInstance();
        JobKey jobKey = new JobKey(jobName, jobGroup);
        TriggerKey triggerKey = new TriggerKey(jobName, jobGroup);
        JobDetail job = quartz.getJobDetail(jobKey);
        Trigger trigger = quartz.getTrigger(triggerKey);
        // A job or trigger present without its partner is removed, and job is set to null so the
        // insert path recreates both.
        if ((job == null && trigger != null)
            || (job != null && trigger == null)) {
            deleteJob(quartz, job, triggerKey);
            job = null;
        }

        try {
            // The flag defaults to false, so if the key is unset any existing schedule is removed.
            boolean enableQuartz = hibiki.getSystemDefault().defaultBoolean(enableQuartzKey, false);
            if (enableQuartz) {
                expression = hibiki.getSystemDefault().defaultString(cronKey, expression);
                try {
                    if (job == null) {
                        insertJob(quartz, jobKey, triggerKey, expression);
                    } else {
                        updateJob(quartz, job, triggerKey, expression);
                    }
                    log.info(String.format("Job \"%s\" is scheduled with cron expression \"%s\"", jobName, expression));
                } catch (ParseException e) {
                    throw new SchedulerException(
                            String.format("Failed to parsing CronExpression %s=\"%s\", abort", cronKey, expression), e);
                }
            } else {
                if (job != null) {
                    quartz.unscheduleJob(triggerKey);
                    log.info(String.format("Job \"%s\" is removed from Quartz-Scheduler.", jobName));
                }
            }
        } catch (Exception e) {
            log.error("Failed to register quartz job for " + jobName, e);
        }
    }
}
