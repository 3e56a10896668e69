/*
 * Registers, reschedules or removes one Quartz job that runs SynchronizeAccountJob, once when the
 * web application starts. webApplicationInitialized passes the application to registerJob.
 * registerJob does nothing when there is no scheduler or the application runs stand-alone.
 * Otherwise it compares the configured state with what the scheduler already holds under a fixed
 * job and trigger key. When the job is enabled and none is stored, a new cron trigger is
 * scheduled; when the stored trigger's expression differs from the setting, that trigger is
 * replaced; when the job is disabled, an existing trigger is unscheduled. Scheduling errors reach
 * webApplicationInitialized as SchedulerException and are only logged there.
 */
package jp.co.fenritia.hibiki.account.synchronize;

import java.text.ParseException;

import javax.servlet.ServletContext;

import jp.co.fenritia.hibiki.quartz.embedded.HibikiQuartz;
import jp.co.fenritia.insuite.common.account.insuite.InsuiteAccountManager;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.HibikiApplication;
import jp.co.fenritia.insuite.system.HibikiApplicationImpl;
import jp.co.fenritia.insuite.system.WebApplicationListener;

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

/**
 * Quartz job registrant for {@link SynchronizeAccountJob} using HibikiQuartz
 * container.
 */
public class AccountSynchQuartz implements WebApplicationListener {

    private static final Log log = LogFactory.getLog(AccountSynchQuartz.class);

    /**
     * Read only when alice is enabled on the account manager; when the setting is absent it counts
     * as false, so the job is off by default.
     */
    private static final String CONF_QUARTZ_SYNC_ENABLE = "system.account.alice.quartz-sync.enable";

    /*
     * Parameters for calc next fire time:
     *
     * "0 55 5 * * ?" */
    private static final String CONF_QUARTZ_SYNC_CRON_EXPRESSION = "system.account.alice.quartz-sync.cron-expression";

    /**
     * Quartz cron fields start with seconds, so this expression fires every day at 05:55:00; it is
     * used when the cron setting is absent.
     */
    private static final String DEFAULT_QUARTZ_CRON_EXPRESSION = "0 55 5 * * ?";

    private void registerJob(HibikiApplication hibiki) throws SchedulerException {

        Scheduler quartz = HibikiQuartz.getInstance();
        if (quartz == null || hibiki.isStandAlone())
            return;
        InsuiteAccountManager iam = ((HibikiApplicationImpl) Application.getHibikiApplication()).findInsuiteAccountManager();
        Configuration conf = hibiki.getSystemDefault();
        // Both conditions must hold. With alice disabled the setting is not read and the job
        // counts as disabled, which also removes an existing trigger below.
        boolean quartzEnabled = (iam.isAliceEnabled() ? conf.defaultBoolean(CONF_QUARTZ_SYNC_ENABLE, false) : false);

        // The job and its trigger share this fixed name and group, so each startup finds, through
        // getJobDetail, the entry stored by earlier startups.
        String jobGroup = "smartdb.system";
        String jobName = "account.expiration";

        JobKey jobKey = new JobKey(jobName, jobGroup);
        TriggerKey triggerKey = new TriggerKey(jobName, jobGroup);

        JobDetail job = quartz.getJobDetail(jobKey);

        if (quartzEnabled) {

            String expression = conf.defaultString(CONF_QUARTZ_SYNC_CRON_EXPRESSION, DEFAULT_QUARTZ_CRON_EXPRESSION);
            try {
                if (job == null) {
                    // Bad syntax throws ParseException here, before anything is built, so nothing
                    // is stored and the catch below turns it into a SchedulerException that names
                    // the setting.
                    CronExpression.validateExpression(expression);
                    job = JobBuilder.newJob(SynchronizeAccountJob.class)
                                    .withIdentity(jobKey)
                                    .build();

                    // Do-nothing misfire handling means a firing missed while the scheduler was
                    // not running is skipped, and the job waits for its next cron time.
                    Trigger trigger = TriggerBuilder.newTrigger()
                                                    .withIdentity(triggerKey)
                                                    .withSchedule(
                                                            CronScheduleBuilder.cronSchedule(expression)
                                                                               .withMisfireHandlingInstructionDoNothing())
                                                    .build();

                    quartz.scheduleJob(job, trigger);
                    log.info(String.format("Job %s is scheduled with cron expression %s", jobName, expression));
                } else {

                    CronTrigger trigger = (CronTrigger) quartz.getTrigger(triggerKey);
                    // Parsing here rejects a bad setting the same way as the first branch does,
                    // before the stored trigger is touched.
                    CronExpression cronEx = new CronExpression(expression);

                    // Only a change in the expression text replaces the trigger; an unchanged
                    // setting leaves the stored trigger and its next fire time as they are across
                    // restarts.
                    if (!StringUtils.equals(cronEx.getCronExpression(), trigger.getCronExpression())) {
                        Trigger newTrigger = TriggerBuilder.newTrigger()
                                                           .withIdentity(triggerKey)
                                                           .withSchedule(CronScheduleBuilder.cronSchedule(expression)
                                                                                            .withMisfireHandlingInstructionDoNothing())
                                                           .build();

                        // The old trigger is removed first because the new one reuses the same
                        // TriggerKey, and Quartz keeps one trigger per key.
                        quartz.unscheduleJob(triggerKey);
                        quartz.scheduleJob(job, newTrigger);
                        log.info(String.format("Job %s is scheduled with new cron expression %s", jobName, expression));
                    }
                }
            } catch (ParseException e) {
                String msg = String.format("Failed to parsing CronExpression %s=%s, abort", CONF_QUARTZ_SYNC_CRON_EXPRESSION, expression);
                throw new SchedulerException(msg, e);
            }

        } else if (job != null) {
            // quartzSync disabled, so remove quartz-scheduler job if exists
            quartz.unscheduleJob(triggerKey);
            log.info(String.format("Job %s is removed from Quartz-Scheduler.", jobName));
        }
    }

    /**
     * Failures are logged and swallowed, so a bad cron setting or a scheduler error does not stop
     * application start-up.
     */
    @Override
    public void webApplicationInitialized(ServletContext context) {

        HibikiApplication hibiki = Application.getHibikiApplication();

        try {
            registerJob(hibiki);
        } catch (SchedulerException e) {
            log.error("Failed to init Quartz job for SyncAccount, ignored", e);
        }
    }

    /**
     * Shutdown does not unschedule the job; registerJob reconciles the stored entry with the
     * settings on the next start.
     */
    @Override
    public void webApplicationDestroyed(ServletContext context) {
        // nop
    }

}
