/*
 * Registers, updates or pauses the two Quartz jobs that delete past CSV-export and bulk-operation
 * data. On a standalone installation it does nothing. Otherwise it reads two enable flags and a
 * cron expression from the system defaults, falling back to false and to the midnight default.
 * Then, while holding a lock from the lock manager, it builds a job and a cron trigger for each
 * kind and passes them to the private helper. Each job is active only when both its feature's
 * background setting and its delete flag are on.
 */
package jp.co.fenritia.hibiki.smartdb.background.quartz;

import java.text.ParseException;

import jp.co.fenritia.hibiki.quartz.embedded.HibikiQuartz;
import jp.co.fenritia.hibiki.smartdb.helper.BackgroundJobOnOffSetting;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.HibikiApplication;
import jp.co.fenritia.insuite.system.lock.ReadWriteLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.CronExpression;
import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;

public class InitDeletePastJobDataSchedule {
    private static final Log log = LogFactory.getLog(InitDeletePastJobDataSchedule.class);
    private static final String TRIGGER_GROUP_NAME = "smartdb.background";

    /**
     * Each trigger name matches its job name. Quartz keeps trigger keys and job keys apart, so the
     * same string does not clash.
     */
    private static final String CSVEXPORT_TRIGGER_NAME = "background.deletePastCSVExportJobData";
    private static final String BULK_TRIGGER_NAME = "background.deletePastBulkJobData";

    private static final String CSVEXPORT_JOB_NAME = "background.deletePastCSVExportJobData";
    private static final String BULK_JOB_NAME = "background.deletePastBulkJobData";

    private static final String JOB_GROUP = "smartdb.background";

    private static final String CONF_ENABLE_DELETE_PAST_CSVEXPORT_JOB_DATA = "hibiki.brd.background.csvExport.enable-delete-past-job-data";
    private static final String CONF_ENABLE_DELETE_PAST_BULK_JOB_DATA = "hibiki.brd.background.bulkOperation.enable-delete-past-job-data";
    private static final String CONF_DELETE_PAST_JOB_DATA_CRON_EXPRESSION = "hibiki.brd.background.delete-past-job-data.cron-expression";

    /**
     * Quartz cron fields are seconds, minutes, hours, day of month, month and day of week, so this
     * fires at 00:00:00 every day.
     */
    private static final String CRON_EXPRESSION = "0 0 0 * * ?";

    public static void configDeletePastJobData() {

        HibikiApplication hibiki = Application.getHibikiApplication();
        // スタンドアロンか判定
        if (hibiki.isStandAlone()) {
            return;
        }

        // 1.default valueを読み込み
        boolean isEnableDeletePastCSVExportJobData = false;
        try {
            isEnableDeletePastCSVExportJobData = hibiki.getSystemDefault().getBoolean(CONF_ENABLE_DELETE_PAST_CSVEXPORT_JOB_DATA, false);
        } catch (Exception e) {
            log.warn("Failed to get system default value "+CONF_ENABLE_DELETE_PAST_CSVEXPORT_JOB_DATA+", use default value "+isEnableDeletePastCSVExportJobData, e);
        }
        boolean isEnableDeletePastBulkJobData = false;
        try {
            isEnableDeletePastBulkJobData = hibiki.getSystemDefault().getBoolean(CONF_ENABLE_DELETE_PAST_BULK_JOB_DATA, false);
        } catch (Exception e) {
            log.warn("Failed to get system default value "+CONF_ENABLE_DELETE_PAST_BULK_JOB_DATA+", use default value "+isEnableDeletePastBulkJobData, e);
        }

        // 2.ロックの取得
        ReadWriteLock lock = hibiki.getLockManager().getLock(InitDeletePastJobDataSchedule.class.getName());

        try {
            // lock() is called outside the inner try, so unlock runs only after the lock is held.
            // A failure to lock goes straight to the outer catch.
            lock.lock();
            try {
                log.info("start configDeletePastJobData");

                // 3.schedulerの取得
                Scheduler quartz = HibikiQuartz.getInstance();
                // 3.1.cron expressionの取得
                String expression = "";
                try {
                    expression = hibiki.getSystemDefault().getString(CONF_DELETE_PAST_JOB_DATA_CRON_EXPRESSION, CRON_EXPRESSION);
                    try {
                        // The expression is parsed only to validate it before cronSchedule uses it
                        // below. The parsed object is discarded.
                        new CronExpression(expression);
                    } catch (ParseException e) {
                        log.warn("Failed to parse cron expression " + expression + ", use default " + CRON_EXPRESSION, e);
                        expression = CRON_EXPRESSION;
                    }
                } catch (Exception e) {
                    log.warn("Failed to get system default value hibiki.brd.background.delete-past-job-data.cron-expression, use default:" + CRON_EXPRESSION, e);
                    expression = CRON_EXPRESSION;
                }

                // 4.CSVExportのJobDetailとTriggerを構成
                JobDetail scheduledCSVExportJob = quartz.getJobDetail(new JobKey(CSVEXPORT_JOB_NAME, JOB_GROUP));
                JobDetail csvExportJob = JobBuilder.newJob(DeletePastCSVExportJobData.class)
                				.withIdentity(CSVEXPORT_JOB_NAME, JOB_GROUP).build();
                Trigger csvExportTrigger = TriggerBuilder.newTrigger().withIdentity(CSVEXPORT_TRIGGER_NAME, TRIGGER_GROUP_NAME)
                        .withSchedule(CronScheduleBuilder.cronSchedule(expression)).build();
                // csvexportの機能のonoffと定期実行のonoffの設定で決まる
                boolean isNeedConfigCSVExportJob = BackgroundJobOnOffSetting.isCsvBackgroundEnabled() && isEnableDeletePastCSVExportJobData;
                // A trigger built with CronScheduleBuilder is a CronTrigger, so the cast holds.
                // Both triggers share the one validated expression.
                configDeletePastJobData(quartz, isNeedConfigCSVExportJob, scheduledCSVExportJob, csvExportJob, (CronTrigger) csvExportTrigger);

                // 5.BulkOperationのJobDetailとTriggerを構成
                JobDetail scheduledBulkJob = quartz.getJobDetail(new JobKey(BULK_JOB_NAME, JOB_GROUP));
                JobDetail bulkJob = JobBuilder.newJob(DeletePastBulkJobData.class).withIdentity(BULK_JOB_NAME, JOB_GROUP)
                        .build();
                Trigger bulkTrigger = TriggerBuilder.newTrigger().withIdentity(BULK_TRIGGER_NAME, TRIGGER_GROUP_NAME)
                        .withSchedule(CronScheduleBuilder.cronSchedule(expression)).build();
                // bulkoperationの機能のonoffと定期実行のonoffの設定で決まる
                boolean isNeedConfigBulkJob = BackgroundJobOnOffSetting.isBulkOperationBackgroundEnabled() && isEnableDeletePastBulkJobData;
                // The helper catches its own errors, so a failure while configuring the CSV job
                // does not stop the bulk job from being configured.
                configDeletePastJobData(quartz, isNeedConfigBulkJob, scheduledBulkJob, bulkJob, (CronTrigger) bulkTrigger);

            } finally {
                lock.unlock();
                log.info("end configDeletePastJobData");
            }

        } catch (Exception e) {
            // This catches a failed lock and any exception escaping the inner block, such as
            // getting the scheduler. The exception is only logged, and no changes are made after
            // the step that failed.
            log.error("Lock has failed, the delete past job data may be not run.", e);
        }
    }

    /**
     * schedulerにジョブとトリガーをセットする
     * @param quartz
     *            ジョブを登録するscheduler
     * @param isNeedRegisterScheduleJob
     *            コンフィグファイルで指定されたjobを動かすか、動かさないか
     * @param scheduledJob
     *            これから登録しようとするjobと同じ名前のjobがschedulerに存在している場合、scheduledJobが渡される
     * @param newJob
     *            新規登録するjob
     * @param trigger
     *            jobに設定するトリガー
     */
    private static void configDeletePastJobData(Scheduler quartz, boolean isNeedRegisterScheduleJob,
            JobDetail scheduledJob, JobDetail newJob, CronTrigger trigger) {
        // There are four cases. Enabled and new: scheduleJob. Enabled and existing: pause, replace
        // the trigger, resume. Disabled and existing: pause only. Disabled and absent: nothing.
        try {
            if (isNeedRegisterScheduleJob) {
                if (scheduledJob == null) {
                    quartz.scheduleJob(newJob, trigger);
                    log.info(trigger.getJobKey().getName() + " job is scheduled with cron expression " + trigger.getCronExpression());
                } else {
                    // 一時的停止と再登録
                    quartz.pauseJob(scheduledJob.getKey());
                    // rescheduleJob replaces the stored trigger that has the same key with the new
                    // one. The new JobDetail is not passed in this branch, so the registered job
                    // definition stays as it is.
                    quartz.rescheduleJob(trigger.getKey(), trigger);
                    // Resuming after the reschedule also reactivates a job paused by an earlier
                    // call made while the setting was off.
                    quartz.resumeJob(scheduledJob.getKey());
                }
            } else {
                // jobがすでに登録されているが、登録しなおす必要がない場合、そのjobを一時的停止
                if (scheduledJob != null) {
                    // The job is paused, not deleted, so it stays registered and a later call with
                    // the setting on goes through the reschedule branch.
                    quartz.pauseJob(scheduledJob.getKey());
                    log.info(scheduledJob.getKey().getName() + " job is paused.");
                }
            }
        } catch (Exception e) {
            // Errors are logged with the trigger name and not rethrown, so the caller goes on to
            // the next job.
            log.error("Has error when config schedule job " + trigger.getKey().getName(), e);
        }
    }

}
