package jp.co.fenritia.hibiki.rest.system;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Parses an application/x-www-form-urlencoded body (as sent with PUT/DELETE) into a parameter map.
 */
public class RestQueryParamParser {

    /**
     * Adds each name=value pair of content to map, decoded as UTF-8 like the request body is read.
     * A repeated name appends to its values; a name without '=' gets "".
     */
    public static void parseRestQueryParameters(Map<String, String[]> map, String content) {
        for (String pair : StringUtils.split(content, '&')) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            map.put(name, (String[]) ArrayUtils.add(map.get(name), value));
        }
    }
}
