/*
 * Holds what a parsed schedule response carries: a status, optional result text, and lists of
 * Quartz triggers for fetches and pongs. The Digester rules in DataProcessor call the setters and
 * the seven-argument add methods. FetchUrlJob then reads both trigger lists, and ResponseXML
 * writes them back out.
 */
package jp.co.fenritia.hibiki.quartz.fetch;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.quartz.CronScheduleBuilder;
import org.quartz.ScheduleBuilder;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;

public class Response {

  /**
   * Matches the text Date.toString produces, which is how ResponseXML writes start and end times,
   * so those values parse back here; the English locale fixes the day and month names.
   */
  private DateFormat dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.ENGLISH);

  /**
   * resultのgetter/setter
   */
  private String result;
  public String getResult() {
    return this.result;
  }

  public void setResult(final String result) {
    this.result = result;
  }

  /**
   * statusのgetter/setter statusはEnum
   */
  private Status status;
  public Status getStatus() {
    return this.status;
  }

  /**
   * Text must equal ok or ng exactly; anything else makes Enum.valueOf throw
   * IllegalArgumentException.
   */
  public void setStatus(final String status) {
    this.status = Status.valueOf(status);
  }

  /**
   * quartzのtriggerのfetches scheduleのfetchタグの内容がセットされる
   */
  private List<Trigger> fetches = new ArrayList<Trigger>();

  /**
   * Shorthand with the default group, no start or end bound and no repeat.
   */
  public void addFetch(final String url, final String cron) throws ParseException {
    addFetch(url, null, cron, null, null, 0, 0);
  }

  // from XML
  public void addFetch(final String url, final String group, final String cron, final String start,
      final String end, final int repeatCount, final long repeatInterval) throws ParseException {
    // The URL string becomes the trigger name, which FetchUrlJob turns back into a URL.
    fetches.add(makeTrigger(url, group, cron, start, end, repeatCount, repeatInterval));
  }

  public List<Trigger> getScheduledFetches() {
    return fetches;
  }

  /**
   * pongsのgetter/setter
   * scheduleのpongタグの内容がセットされる
   */
  private List<Trigger> pongs = new ArrayList<Trigger>();

  public void addPong(final String message, final String cron) throws ParseException {
    addPong(message, null, cron, null, null, 0, 0);
  }

  // from XML
  public void addPong(final String message, final String group, final String cron, final String start,
      final String end, final int repeatCount, final long repeatInterval) throws ParseException {
    // The prefix keeps pong trigger names apart from fetch URLs and is split off again in
    // FetchUrlJob.
    pongs.add(makeTrigger("pong: " + message, group, cron, start, end, repeatCount, repeatInterval));
  }

  /**
   * A non-null cron wins and the repeat settings are ignored; otherwise a simple schedule repeats
   * repeatCount more times every repeatInterval milliseconds, so 0 and 0 fire once. A null start
   * means now, a null end means no end, and a null group gives Quartz's default group; start and
   * end text must follow dateFormat or ParseException is thrown.
   */
  private Trigger makeTrigger(final String name, final String group, final String cron,
      final String start, final String end, final int repeatCount, final long repeatInterval)
      throws ParseException {
          ScheduleBuilder<? extends Trigger> scheduleBuilder;

          if (cron != null) {
            scheduleBuilder = CronScheduleBuilder.cronSchedule(cron);
          } else {
            scheduleBuilder = SimpleScheduleBuilder.simpleSchedule()
                                                   .withRepeatCount(repeatCount)
                                                   .withIntervalInMilliseconds(repeatInterval);
          }
           return  TriggerBuilder.newTrigger()
                                 .withIdentity(name, group)
                                 .withSchedule(scheduleBuilder)
                                 .startAt((start != null ? dateFormat
                                          .parse(start) : new Date()))
                                 .endAt((end != null ? dateFormat
                                         .parse(end) : null))
                                          .build();
  }

  public List<Trigger> getScheduledPongs() {
    return pongs;
  }
}
