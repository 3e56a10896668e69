package jp.co.fenritia.hibiki.rest.v1.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.hibiki.rest.system.RestErrorException;
import jp.co.fenritia.hibiki.rest.v1.bean.Attach;

import org.apache.commons.io.FileUtils;
import org.apache.http.client.utils.DateUtils;

/**
 * HTTP helpers of the REST API: dates of HTTP headers and a file cache of web contents.
 */
public class WebUtil {

    /**
     * An HTTP date such as "Sun, 06 Nov 1994 08:49:37 GMT"; null for null.
     *
     * @throws RestErrorException 400 for a value that is not an HTTP date
     */
    public static Date parse(String httpDate) throws RestErrorException {
        if (httpDate == null) {
            return null;
        }
        Date date = DateUtils.parseDate(httpDate);
        if (date == null) {
            throw new RestErrorException(400, "invalid date: " + httpDate);
        }
        return date;
    }

    public static String format(Date date) {
        return DateUtils.formatDate(date);
    }

    /**
     * The first value of the header, whose name is matched without regard to case; null if none.
     */
    public static String first(Map<String, List<String>> headers, String name) {
        for (Map.Entry<String, List<String>> e : headers.entrySet()) {
            if (name.equalsIgnoreCase(e.getKey()) && e.getValue() != null && !e.getValue().isEmpty()) {
                return e.getValue().get(0);
            }
        }
        return null;
    }

    /**
     * The content of the URI, kept in the cache directory as "head" (the response headers) and
     * "body". A cached copy younger than span seconds is used without fetching; without span the
     * content is always fetched.
     *
     * @throws RestErrorException 404 if the content cannot be fetched
     */
    public static Attach getFile(URI uri, File cache, Integer span) throws Exception {
        File head = new File(cache, "head");
        File body = new File(cache, "body");
        boolean fresh = span != null && body.exists()
                && System.currentTimeMillis() - body.lastModified() < span * 1000L;
        if (!fresh) {
            try {
                URLConnection conn = uri.toURL().openConnection();
                HashMap<String, List<String>> headers = new HashMap<String, List<String>>();
                for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet()) {
                    // The status line has no name.
                    if (e.getKey() != null) {
                        headers.put(e.getKey(), new ArrayList<String>(e.getValue()));
                    }
                }
                try (InputStream in = conn.getInputStream()) {
                    FileUtils.copyInputStreamToFile(in, body);
                }
                try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(head))) {
                    out.writeObject(headers);
                }
            } catch (IOException e) {
                FileUtils.deleteQuietly(body);
                throw new RestErrorException(404, "Resource " + uri + " not found: " + e.getMessage());
            }
        }
        return new Attach(head, body);
    }
}
