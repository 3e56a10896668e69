/*
 * Quartz job that downloads an XML schedule from a configured URL, parses it into a Response and
 * registers the listed triggers with the running scheduler. Each pong trigger gets its own Pong
 * job, while each fetch trigger is bound back to this job's own detail with its URL in the trigger
 * data, so fetched schedules can chain further fetches. When the server refuses the connection or
 * answers 503, the job can plan a one-shot retry trigger carrying a failure count and the source
 * trigger name; other failures are only logged.
 */
package jp.co.fenritia.hibiki.quartz.fetch;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.URL;
import java.util.Date;

import jp.co.fenritia.hibiki.quartz.JobDataMapUtil;
import jp.co.fenritia.hibiki.quartz.Pong;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.simpl.SimpleClassLoadHelper;
import org.xml.sax.SAXException;

public class FetchUrlJob implements Job {

  public static final String DATA_MAP_URL = "url";
  public static final String DATA_MAP_RELATIVE_URL = "relativeUrl";
  public static final String DATA_MAP_CONTEXT_PATH = "contextPath";

  public static final String DATA_MAP_IGNORE_SERVICE_UNAVAILABLE = "ignoreServiceUnavailable";

  /**
   * Maximum retries after a service-unavailable failure; zero or absent disables retries.
   */
  public static final String DATA_MAP_RETRY_SERVICE_UNAVAILABLE = "serviceUnavailableRetryCount";

  /**
   * Older key, still read when the current retry key is absent.
   */
  private static final String OLD__DATA_MAP_RETRY_SERVICE_UNAVAILABLE = "retryServiceUnavailable";

  public static final String DATA_MAP_RETRY_INTERVAL = "retryInterval";

  /**
   * Keys written into a retry trigger's data map: the failed attempts so far and the name of the
   * trigger that first failed.
   */
  private final static String RETRY_FAILED_COUNT = ".retry.failedCount";

  private final static String RETRY_SOURCE_TRIGGER = ".retry.sourceTrigger";

  /**
   * scheduleする
   *
   * @param scheduler
   * @param job
   * @param trigger
   * @param overwriteExistingJob
   * @throws SchedulerException
   */
  private void schedule(final Scheduler scheduler,
                        final JobDetail job,
                        final Trigger trigger,
                        final boolean overwriteExistingJob)
                            throws SchedulerException {
    // Deleting the job also removes its existing triggers in Quartz, so scheduleJob does not fail
    // on a job key that already exists.
    if (overwriteExistingJob) {
      scheduler.deleteJob(job.getKey());
    }

    scheduler.scheduleJob(job, trigger);
  }

  /**
   * A refused connection, or an IOException whose message begins with the JDK HTTP connection's
   * 503 text, becomes ServiceUnavailable so execute can retry it; any other I/O failure is
   * rethrown unchanged.
   */
  Response getResponse(final URL url) throws IOException, SAXException, ServiceUnavailable {
    final InputStream response;

    try {
      response = url.openStream();
    } catch (ConnectException e) {
      throw new ServiceUnavailable(e);
    } catch (IOException e) {
      final String msg = e.getMessage();

      if (msg == null || !msg.startsWith("Server returned HTTP response code: 503")) {
        throw e;
      }
      throw new ServiceUnavailable(e);
    }

    try {
      final DataProcessor processor = new DataProcessor(new SimpleClassLoadHelper(), false);

      return processor.processResponse(response);

    } finally {
      // Closed even when parsing throws.
      response.close();
    }

  }

  /**
   * Marks failures that qualify for the retry path; execute unwraps it to log its cause.
   */
  static class ServiceUnavailable extends Exception {
    private static final long serialVersionUID = 1L;

    ServiceUnavailable(final Throwable cause) {
      super(cause);
    }
  }

  /* (非 Javadoc)
   * @see org.quartz.Job#execute(org.quartz.JobExecutionContext)
   */
  @Override
  public void execute(final JobExecutionContext context) throws JobExecutionException {

    // Declared outside the try so the catch block can name it in log messages.
    Object urlSource = null;

    try {
      URL url;
      // An absolute url entry wins; otherwise relativeUrl is resolved against contextPath, and a
      // missing value for either raises an exception that the catch logs. A base ending in /app/
      // plus data.xml gives /app/data.xml, while a base ending in /app gives /data.xml.
      urlSource = context.getMergedJobDataMap().get(DATA_MAP_URL);
      if (urlSource == null) {
        urlSource = context.getMergedJobDataMap().get(DATA_MAP_RELATIVE_URL);

        if (urlSource == null) {
          throw new JobExecutionException("need a url!");
        }

        final String contextPath = (String)context.getMergedJobDataMap().get(DATA_MAP_CONTEXT_PATH);
        if (contextPath == null) {
          throw new JobExecutionException("need a context path for " + urlSource);
        }

        urlSource = new URL(new URL(contextPath), (String)urlSource);
      }
      // The url entry may already be a URL object, as fetch triggers store one, or any value whose
      // string form is a URL.
      if (urlSource instanceof URL) {
        url = (URL)urlSource;
      } else {
        url = new URL(urlSource.toString());
      }

      final Response response = getResponse(url);
      // Process the response and get scheduled jobs/triggers
      final Scheduler sched = context.getScheduler();
      // With this set, each pong job is deleted with its triggers before being scheduled again.
      final boolean overwriteExistingJob = true; // TODO: configurable ?

      // schedule pongs
      for (final Trigger trigger : response.getScheduledPongs()) {
        // Pong trigger names are 'pong: ' plus the message, so splitting at the first space
        // recovers it: pong: hello world gives the message hello world.
        final JobDetail pongJob = JobBuilder.newJob(Pong.class)
            .withIdentity(trigger.getKey().getName())
            .usingJobData("message", trigger.getKey().getName().split(" ", 2)[1])
            .build();
        schedule(sched, pongJob, trigger, overwriteExistingJob);
      }
      // schedule fetches
      for (final Trigger trigger : response.getScheduledFetches()) {
        // the key should be 'url' as that's what is use inside the job
        trigger.getJobDataMap().put(DATA_MAP_URL, new URL(trigger.getKey().getName()));
        // Rebinds the fetched trigger to this job's detail; trigger data overrides job data in the
        // merged map, so the next run reads the url put above.
        final Trigger fetchTrigger = trigger.getTriggerBuilder().forJob(context.getJobDetail()).build();
        // Removes any earlier trigger with the same key, the URL and group, so a repeated fetch
        // replaces it instead of colliding.
        sched.unscheduleJob(trigger.getKey());
        if (sched.checkExists(context.getJobDetail().getKey())) {
          sched.scheduleJob(fetchTrigger);
        } else {
          sched.scheduleJob(context.getJobDetail(), fetchTrigger);
        }
      }
    } catch (Throwable e) { // now handle exceptional cases with potential retry of FetchUrl as scheduled job
      // Any Throwable from the try block ends here and is logged rather than propagated; only
      // ServiceUnavailable gets retry handling.
      Throwable cause = e;

      final Log log = LogFactory.getLog(getClass());
      String triggerName = context.getTrigger().getKey().getName();
      final String triggerGroup = context.getTrigger().getKey().getGroup();
      if (cause instanceof ServiceUnavailable) {
        log.info(String.format("[%s][%s] url '%s' is unavailable: %s", triggerGroup, triggerName, urlSource,
            cause.getMessage()));

        // Retry when the Service Unavailable by configuration only
        final int retry = JobDataMapUtil.getInt(context.getMergedJobDataMap(),
          DATA_MAP_RETRY_SERVICE_UNAVAILABLE,
          JobDataMapUtil.getInt(context.getMergedJobDataMap(),
            OLD__DATA_MAP_RETRY_SERVICE_UNAVAILABLE, 0));

        // The limit comes from serviceUnavailableRetryCount, then the older key, then 0; zero or
        // less goes straight to the ignore check.
        if (retry > 0) {
          // Get the failed count of retry
          int failed = JobDataMapUtil.getInt(context.getMergedJobDataMap(), RETRY_FAILED_COUNT, 0);

          // Retry triggers carry the first trigger's name so names don't nest: source t1 with a
          // limit of 3 yields t1.retry.1-of-3.<time>, then t1.retry.2-of-3.<time>.
          triggerName = context.getMergedJobDataMap().getString(RETRY_SOURCE_TRIGGER);
          if (triggerName == null) {
            triggerName = context.getTrigger().getKey().getName();
          }
          // retry it!
          if (++failed <= retry) {
            // The count is raised before the check, so with a limit of 3 a stored 2 schedules the
            // third retry and a stored 3 gives up. Interval text is trimmed, blank becomes 60
            // seconds, and a bare number such as 30 becomes 30 seconds.
            String interval = JobDataMapUtil.getString(context.getMergedJobDataMap(),
              DATA_MAP_RETRY_INTERVAL,
              "60 seconds");

            interval = StringUtils.stripToNull(interval);
            if (StringUtils.isNotBlank(interval)) {
              if (StringUtils.isNumeric(interval)) {
                interval += " seconds";
              }
            } else {
              interval = "60 seconds";
            }


            Date next;
            try {
              // If the interval cannot be parsed or added, the retry falls back to 60 seconds from
              // now.
              next = IntervalUtil.addInterval(new Date(), IntervalUtil.parseInterval(interval));
            } catch (final Exception ex) {
              log.warn(
                String.format(
                  "[%s][%s] failed to parse retry interval '%s' for url '%s', will use 60 seconds",
                  triggerGroup,
                  triggerName,
                  interval,
                 urlSource));

              next = new Date(System.currentTimeMillis() + (60 * 1000L)); // retry interval for 60 seconds after
            }

            final long now = System.currentTimeMillis();

            // The counters go into the current trigger's data map, which the retry trigger then
            // uses, so entries already on that trigger travel with the retry.
            final JobDataMap map = context.getTrigger().getJobDataMap();
            map.put(RETRY_FAILED_COUNT, failed);
            map.put(RETRY_SOURCE_TRIGGER, triggerName);

            // The current time in milliseconds keeps each retry key unique even when the same
            // count recurs.
            final String retryTgName = triggerName + ".retry." + failed + "-of-" + retry
                + "." + now;
            final String retryTgGroup = triggerGroup; // Essentially for the job group
            // A default simple schedule fires once at next, running the same job key as the failed
            // trigger.
            final Trigger retryTrigger = TriggerBuilder.newTrigger()
                                     .withIdentity(retryTgName, retryTgGroup)
                                     .forJob(context.getTrigger().getJobKey())
                                     .usingJobData(map)
                                     .withSchedule(SimpleScheduleBuilder.simpleSchedule())
                                     .startAt(next)
                                     .build();
            try {
              context.getScheduler().scheduleJob(retryTrigger);
              log.info(
                String.format("[%s][%s] scheduled retry %d/%d for url '%s'",
                  triggerGroup,
                  triggerName,
                  failed,
                  retry,
                  urlSource));

              // A scheduled retry ends the run without the ignore check or error log; if
              // scheduling fails, control falls through to both.
              return;
            } catch (final SchedulerException e1) {
              log.error(
                String.format(
                  "[%s][%s] failed to schedule retry url fetch to '%s'",
                  triggerGroup,
                  triggerName,
                  urlSource),
                e1);
            }
          } else {
            log.info(
              String.format(
                "[%s][%s] will not retry url '%s' after %d failed attempts",
                triggerGroup,
                triggerName,
                urlSource,
                failed));

          }
        }

        // Reached when retries are disabled, used up or not scheduled; with
        // ignoreServiceUnavailable true the run ends without an error log.
        if (JobDataMapUtil.getBoolean(context.getMergedJobDataMap(), DATA_MAP_IGNORE_SERVICE_UNAVAILABLE, false)) {
          // just finish it ..
          return;
        }

        // Unwraps ServiceUnavailable so the log shows the underlying connection or HTTP error.
        cause = cause.getCause();
      }
      // Log the failure
      log.error(
          String.format("[%s][%s] failed to execute url fetch to '%s'", triggerGroup, triggerName, urlSource),
          cause);
    }
  }

}
