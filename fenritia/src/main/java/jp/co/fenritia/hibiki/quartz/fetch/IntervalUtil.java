package jp.co.fenritia.hibiki.quartz.fetch;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Intervals written as number/unit pairs, e.g. "60 seconds", "3 minutes" or "1 hour 30 minutes".
 * Units (singular or plural, any case): second, minute, hour, day, week, month, year.
 */
public class IntervalUtil {

  private static final Map<String, Integer> UNITS = new HashMap<String, Integer>();

  static {
    UNITS.put("second", Calendar.SECOND);
    UNITS.put("minute", Calendar.MINUTE);
    UNITS.put("hour", Calendar.HOUR_OF_DAY);
    UNITS.put("day", Calendar.DAY_OF_MONTH);
    UNITS.put("week", Calendar.WEEK_OF_YEAR);
    UNITS.put("month", Calendar.MONTH);
    UNITS.put("year", Calendar.YEAR);
  }

  /**
   * @return the amount per Calendar field
   * @throws IllegalArgumentException for a text that is not number/unit pairs
   */
  public static Map<Integer, Integer> parseInterval(final String interval) {
    final String[] tokens = StringUtils.split(interval);
    if (tokens == null || tokens.length == 0 || tokens.length % 2 != 0) {
      throw new IllegalArgumentException("bad interval: " + interval);
    }
    final Map<Integer, Integer> fields = new LinkedHashMap<Integer, Integer>();
    for (int i = 0; i < tokens.length; i += 2) {
      final Integer field = UNITS.get(StringUtils.removeEnd(tokens[i + 1].toLowerCase(), "s"));
      if (field == null) {
        throw new IllegalArgumentException("bad interval unit: " + interval);
      }
      fields.merge(field, Integer.parseInt(tokens[i]), Integer::sum);
    }
    return fields;
  }

  public static Date addInterval(final Date date, final Map<Integer, Integer> interval) {
    final Calendar cal = Calendar.getInstance();
    cal.setTime(date);
    for (final Map.Entry<Integer, Integer> e : interval.entrySet()) {
      cal.add(e.getKey(), e.getValue());
    }
    return cal.getTime();
  }
}
