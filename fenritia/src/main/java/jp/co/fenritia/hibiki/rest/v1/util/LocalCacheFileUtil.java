/*
 * Converts between Date values and HTTP date header text in RFC 1123 form in GMT, and reads the
 * first value of a header from a multi-valued header map; PDFDocumentUtil extends it.
 */
package jp.co.fenritia.hibiki.rest.v1.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LocalCacheFileUtil {
  public static final String HTTP_LAST_MODIFIED = "Last-Modified";

  public static final String HTTP_IF_MODIFIED_SINCE = "If-Modified-Since";

  public static final String HTTP_CONTENT_TYPE = "Content-Type";

  public static final String HTTP_CONTENT_DISPOSITION = "content-disposition";
  private static Log log = LogFactory.getLog(LocalCacheFileUtil.class);

  private static String RFC1123 = "EEE, dd MMM yyyy HH:mm:ss zzz";

  public static String format(long date) {
    return format(new Date(date));
  }

  /**
   * Builds a new formatter on every call because SimpleDateFormat is not thread-safe; Locale.US
   * keeps day and month names English whatever the default locale is.
   */
  private static SimpleDateFormat _df() {
    SimpleDateFormat df = new SimpleDateFormat(RFC1123, Locale.US);
    df.setTimeZone(TimeZone.getTimeZone("GMT"));
    return df;
  }

  public static String format(Date date) {
    return (date != null) ? _df().format(date) : null;
  }

  public static Date parse(String str) {
    try {
      // Null or empty input returns null, and text that does not match the pattern is logged and
      // also returns null.
      return !StringUtils.isEmpty(str) ? _df().parse(str) : null;
    } catch (ParseException e) {
      log.error(str);
    }
    return null;
  }

  public static String first(Map<String, List<String>> headers,
      String key) {
    // A missing key and an empty value list both give null.
    List<String> values = headers.get(key);
    if (values == null) {
      return null;
    }
    if (0 < values.size()) {
      return values.get(0);
    }
    return null;
  }
}
