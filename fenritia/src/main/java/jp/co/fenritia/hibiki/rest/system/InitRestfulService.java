/*
 * Web application startup hook that installs the REST session filter and schedules the
 * temporary-file cleanup job. On initialization it builds a RestSessionFilter backed by a
 * RestParamProcessor and registers it through AddOnFilter. It then quiets Jersey's WebComponent
 * logger and calls registerQuartzJob. That method reconciles the Quartz scheduler with the current
 * settings: it creates the DeleteTempFileJob schedule, replaces its trigger when the cron
 * expression has changed, or unschedules it when cleanup is disabled.
 */
package jp.co.fenritia.hibiki.rest.system;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import jp.co.fenritia.hibiki.quartz.embedded.HibikiQuartz;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.HibikiApplication;
import jp.co.fenritia.insuite.system.WebApplicationListener;
import jp.co.fenritia.insuite.system.filters.AddOnFilter;
import jp.co.fenritia.insuite.system.filters.ServletFilterConfig;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.glassfish.jersey.servlet.WebComponent;
import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;

public class InitRestfulService implements WebApplicationListener {

    private static final Log log = LogFactory.getLog(InitRestfulService.class);

    @Override
    public void webApplicationInitialized(ServletContext context) {
        try {
            RestSessionFilter filter = new RestSessionFilter();
            RestProcessor processor = new RestParamProcessor();
            ServletFilterConfig fc = new ServletFilterConfig(context);
            filter.init(fc);
            filter.setProcessor(processor);
            AddOnFilter.registFilter(filter);
            Logger jerseyLogger = Logger.getLogger(WebComponent.class.getName());
            Level level = Level.SEVERE;
            // Only SEVERE records from Jersey's servlet component pass this logger; its warnings
            // and info messages are dropped.
            jerseyLogger.setLevel(level);

            // Because this call sits after filter setup in the same try, a ServletException from
            // filter.init skips job registration entirely.
            registerQuartzJob();
        } catch (ServletException e) {
            log.error("init error.", e);
        }
    }
    
    @Override
    public void webApplicationDestroyed(ServletContext context) {
    }

    private void registerQuartzJob() {
        try {
            HibikiApplication hibiki = Application.getHibikiApplication();
            // In stand-alone mode no scheduler work is done at all, so an existing job is neither
            // updated nor removed.
            if (hibiki.isStandAlone()) {
                return;
            }
            Scheduler quartz = HibikiQuartz.getInstance();
            String jobName = "restful.deleteTempFile";
            String jobGroup = "smartdb.restful";
            JobKey jobKey = new JobKey(jobName, jobGroup);
            TriggerKey triggerKey = new TriggerKey(jobName, jobGroup);
            // Looking the job up first decides below between creating it, updating its trigger or
            // removing it; null means it is not yet scheduled.
            JobDetail job = quartz.getJobDetail(jobKey);

            //REST生成される一時ファイルを削除するジョブ
            String restEnableKey = "hibiki.rest.enable";
            // Both flags start false, so a failure reading either setting turns cleanup off rather
            // than on; when read successfully, REST defaults to enabled and cleanup to disabled.
            boolean enableRest = false;
            try {
                enableRest = Application.getHibikiApplication().getSystemDefault().getBoolean(restEnableKey, true);
            } catch (Exception ex) {
                log.error(String.format("Has error while load default value %s", restEnableKey), ex);
            }
            String enableQuartzKey = "hibiki.rest.delete-temp-file.enable";
            boolean enableQuartz = false;
            try {
                enableQuartz = Application.getHibikiApplication().getSystemDefault().getBoolean(enableQuartzKey, false);
            } catch (Exception ex) {
                log.error(String.format("Has error while load default value %s", enableQuartzKey), ex);
            }

            if (enableRest && enableQuartz) {
                String cronKey = "hibiki.rest.delete-temp-file.cron-expression";
                // Quartz cron fields start with seconds then minutes; second 0 with minutes 0/60
                // fires once at the top of every hour.
                String expression = "0 0/60 * * * ?";
                try {
                    expression = hibiki.getSystemDefault().getString(cronKey, expression);
                }catch(Exception e) {
                    log.error("Has error when get default value for " + cronKey, e);
                }

                if(job == null) {
                    job = JobBuilder.newJob(DeleteTempFileJob.class)
                        .withIdentity(jobKey)
                        .build();
                    // Misfire handling is do-nothing, so runs missed while the scheduler was down
                    // are not caught up; the job simply waits for its next fire time.
                    Trigger trigger = TriggerBuilder
                        .newTrigger()
                        .withIdentity(triggerKey)
                        .withSchedule(CronScheduleBuilder.cronSchedule(expression).withMisfireHandlingInstructionDoNothing())
                        .build();
                    quartz.scheduleJob(job, trigger);
                    log.info(jobName + " job is register with cron expression " + expression);
                }else {
                   // The trigger is read back only to compare cron expressions; when the
                   // configured value is unchanged, nothing is touched.
                   CronTrigger cronTrigger = (CronTrigger) quartz.getTrigger(triggerKey);
                   String oldExpression = cronTrigger.getCronExpression();
                   if(!expression.equals(oldExpression)) {
                       Trigger newTrigger = TriggerBuilder
                               .newTrigger()
                               .withIdentity(triggerKey)
                               .withSchedule(CronScheduleBuilder.cronSchedule(expression).withMisfireHandlingInstructionDoNothing())
                               .build();
                       // The old trigger is removed before scheduling again. A job built as above
                       // is not durable, so Quartz deletes it along with its last trigger, which
                       // lets scheduleJob store the job and the new trigger without a key clash.
                       quartz.unscheduleJob(triggerKey);
                       quartz.scheduleJob(job, newTrigger);
                       log.info(jobName + " job is updated with cron expression " + expression);
                   }
                }
            }else if(job != null) {
                // Turning off either flag removes the trigger; for a non-durable job Quartz also
                // drops the job itself, so the next enabled start recreates it.
                quartz.unscheduleJob(triggerKey);
            }
        }catch(Exception e) {
            log.error("Register delete temporary file quartz job for RESTful has error.", e);
        }
    }
}
