/*
 * Collects request parameters into a multi-valued string map and a raw body map, stores both in
 * RestParamContext, and can then wrap the request so its method and Accept header reflect those
 * values. filterParam picks the source by content type and HTTP method. It falls back to servlet
 * parameters when nothing was parsed, and on both paths it appends the Accept and REST-flag
 * entries. getHttpMethodRequestWrapper looks up the _method and DEFAULT_ACCEPT_HEADER_PARAM keys
 * that filterParam writes and builds a wrapper from them. clearParamContext discards the stored
 * context.
 */
package jp.co.fenritia.hibiki.rest.system;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.glassfish.jersey.internal.util.collection.MultivaluedStringMap;

public class RestParamProcessor implements RestProcessor {

    private static final Log logger = LogFactory.getLog(RestParamProcessor.class);

    /**
     * Hibikiリクエストパラメータフィルタ<br>
     * "application/xml"、"application/json" のボディ、および DELETE/PUT の
     * "application/x-www-form-urlencoded" のボディからパラメータを取得する。
     * 取得できなかった場合はリクエストパラメータを使用する。
     * 
     * @param request
     *                     HttpServletRequest
     */
    @SuppressWarnings("unchecked")
    @Override
    public void filterParam(HttpServletRequest request) {
        // An absent content type becomes empty so the later toLowerCase and contains checks need
        // no null guard; it then matches none of the body branches, and parameters come from the
        // servlet request.
        String contentType = request.getContentType();
        if (StringUtils.isEmpty(contentType)) {
            contentType = "";
        }
        final String method = request.getMethod();
        final String rawAccept = request.getHeader(HttpHeaders.ACCEPT);
        final String defaultAccept = RestSessionFilter
                .getDefaultAcceptHeader(request);
        // multiMap holds each parameter as a list of strings; paramMap keeps the parsed XML or
        // JSON body with its original value types and stays empty for every other source.
        MultivaluedMap<String, String> multiMap = new MultivaluedStringMap();
        Map<String, Object> paramMap = new HashMap<String, Object>();
        boolean isFiltered = isFilterParam(request);
        // Custom Hibiki REST requests skip body parsing entirely: only the _method override (for
        // POST) and the three bookkeeping entries are stored, and paramMap stays empty.
        if (isFiltered == false) {
            // Hibiki独自のRestリクエストの場合
            if ("POST".equalsIgnoreCase(method)) {
                String _methodUri = request.getParameter("_method");
                if (StringUtils.isNotEmpty(_methodUri)) {
                    logger.info("_method is getting parsed, will navigate to call corresponding Server Method.");
                    multiMap.add("_method", _methodUri);
                }
            }
            multiMap.add("DEFAULT_ACCEPT_HEADER_PARAM", defaultAccept);
            multiMap.add("_Accept", rawAccept);
            multiMap.add("IS_REST_1_KEY",
                    String.valueOf(RestSessionFilter.isRest1(request)));
            Collections.unmodifiableMap(paramMap);
            RestParamContext.setGenericParamJsonMap(paramMap);
            Collections.unmodifiableMap(multiMap);
            RestParamContext.setParamMultiMap(multiMap);
            return;
        }
        // Lowercasing makes the checks case-insensitive, and contains rather than equals lets
        // types with parameters match, e.g. "application/json; charset=UTF-8" goes to the JSON
        // branch. XML is tested first, so a type containing both strings is parsed as XML.
        contentType = contentType.toLowerCase();
        if (contentType.contains(MediaType.APPLICATION_XML)) {
            try {
                InputStream is = request.getInputStream();
                String content = RestSessionFilter.convertInputStreamToString(is);
                // A blank body is skipped rather than handed to the mapper, leaving multiMap empty
                // so the request parameters are used instead.
                if (StringUtils.isNotBlank(content)) {
                    XmlMapper mapper = new XmlMapper();
                    paramMap = mapper.readValue(content, Map.class);
                    converToMultiValueMap(paramMap, multiMap);
                }
            } catch (IOException e) {
                // Read or parse failures are only logged; the exception comes before
                // converToMultiValueMap runs, so multiMap stays empty and the servlet parameters
                // are used below.
                logger.warn("Failed to parse parameters from Request.", e);
            }
        } else if (contentType.contains(MediaType.APPLICATION_JSON)) {
            try {
                InputStream is = request.getInputStream();
                String content = RestSessionFilter.convertInputStreamToString(is);
                if (StringUtils.isNotBlank(content)) {
                    ObjectMapper mapper = new ObjectMapper();
                    // The top-level JSON value must be an object; an array or scalar makes Jackson
                    // throw a mapping exception, which is an IOException and lands in the catch
                    // below.
                    paramMap = mapper.readValue(content, Map.class);
                    converToMultiValueMap(paramMap, multiMap);
                }
            } catch (IOException e) {
                logger.warn("Failed to parse parameters from Request.", e);
            }
        } else if (contentType.contains(MediaType.APPLICATION_FORM_URLENCODED)
                && (("DELETE".equalsIgnoreCase(method) || "PUT"
                        .equalsIgnoreCase(method)))) {
            // Form bodies are parsed here only for DELETE and PUT; for POST the servlet container
            // already exposes them through getParameterNames, which the fallback below reads.
            try {
                InputStream is = request.getInputStream();
                String content = RestSessionFilter.convertInputStreamToString(is);
                Map<String, String[]> qmap = new HashMap<String, String[]>();
                // qmap is filled from the raw body text; each non-null value array is copied into
                // a mutable list so later add and remove calls on multiMap work.
                RestQueryParamParser.parseRestQueryParameters(qmap, content);
                if (qmap.isEmpty() == false) {
                    Set<String> keyset = qmap.keySet();
                    for (String key : keyset) {
                        String[] sArr = qmap.get(key);
                        if (sArr != null) {
                            multiMap.put(key, new ArrayList<String>(Arrays.asList(sArr)));
                        }
                    }
                }
            } catch (IOException e) {
                logger.warn("Failed to parse parameters from Request.", e);
            }
        }

        // Servlet parameters are a fallback, used only when no body source produced an entry; a
        // parsed body therefore hides query-string parameters, while an empty JSON object such as
        // {} still falls back.
        if (multiMap.isEmpty()) {
            Enumeration<String> e = request.getParameterNames();
            while (e.hasMoreElements()) {
                String name = e.nextElement();
                String[] values = request.getParameterValues(name);
                if (null != values) {
                    List<String> vList = new ArrayList<String>(Arrays.asList(values));
                    multiMap.put(name, vList);
                }
            }
        }
        // For POST, a _method request parameter overrides any _method from the body: e.g. JSON
        // body {"_method":"put"} with query _method=DELETE leaves the single value "DELETE". A
        // body _method with no request parameter is kept as is.
        if ("POST".equalsIgnoreCase(method)) {
            String _method = multiMap.getFirst("_method");
            String _methodUri = request.getParameter("_method");
            if (StringUtils.isNotEmpty(_methodUri)) {
                logger.info("_method is getting parsed, will navigate to call corresponding Server Method.");
                if (StringUtils.isEmpty(_method)) {
                    multiMap.add("_method", _methodUri);
                } else {
                    // Removing first keeps _method single-valued; add alone would append after the
                    // body value, and getFirst would still return the body's.
                    multiMap.remove("_method");
                    multiMap.add("_method", _methodUri);
                }
            }
        }
        // These entries are added after the fallback check, so they never stop the request
        // parameters from being used; getHttpMethodRequestWrapper later reads
        // DEFAULT_ACCEPT_HEADER_PARAM.
        multiMap.add("DEFAULT_ACCEPT_HEADER_PARAM", defaultAccept);
        multiMap.add("_Accept", rawAccept);
        multiMap.add("IS_REST_1_KEY",
                String.valueOf(RestSessionFilter.isRest1(request)));
        Collections.unmodifiableMap(paramMap);
        RestParamContext.setGenericParamJsonMap(paramMap);
        Collections.unmodifiableMap(multiMap);
        RestParamContext.setParamMultiMap(multiMap);
    }

    @Override
    public void clearParamContext(HttpServletRequest request) {
        // Delegates to RestParamContext.clearContext; the request argument is not used.
        RestParamContext.clearContext();
    }

    /**
     * Flattens one level of a parsed body map into multiMap: a List value becomes one string per
     * non-null element, any other value one entry via String.valueOf. E.g.
     * {"ids":[1,2],"name":"a"} gives ids=["1","2"], name=["a"]; a null value becomes the text
     * "null" and a nested map its toString form.
     */
    @SuppressWarnings("unchecked")
    private void converToMultiValueMap(Map<String, Object> paramMap, MultivaluedMap<String, String> multiMap) {
        if (paramMap == null || paramMap.isEmpty()) {
            return;
        }
        Set<String> keyset = paramMap.keySet();
        for (String str : keyset) {
            Object value = paramMap.get(str);
            if (value instanceof List) {
                List<Object> childList = (List<Object>) value;
                for (Object obj : childList) {
                    if (null != obj) {
                        multiMap.add(str, String.valueOf(obj));
                    }
                }
            } else {
                String itemStr = String.valueOf(value);
                multiMap.add(str, itemStr);
            }
        }
    }

    /**
     * パラメータフィルタの対象リクエストかを判定する。
     * Hibiki独自のRestリクエストは対象外とする。
     * 
     * @param request
     *                    HttpServletRequest
     * @return true 対処リクエストの場合 / false 対処外のリクエストの場合
     */
    @Override
    public boolean isFilterParam(HttpServletRequest request) {
        // Returns false only for requests RestSessionFilter flags as custom REST, sending them
        // down filterParam's reduced path.
        if (RestSessionFilter.isRestCustom(request)) {
            return false;
        }
        return true;
    }

    /**
     * Returns a wrapper for every POST, carrying the stored _method (possibly null, in which case
     * the original method is kept) and the default Accept; for other methods a wrapper is returned
     * only when a default Accept is stored, otherwise null.
     */
    @Override
    public HttpServletRequest getHttpMethodRequestWrapper(
            HttpServletRequest request) {
        HttpServletRequest httpMethodReq = null;
        String accept = RestParamContext
                .getParamStringValue("DEFAULT_ACCEPT_HEADER_PARAM");
        String method = request.getMethod();
        if ("POST".equalsIgnoreCase(method)) {
            String paramValue = RestParamContext.getParamStringValue("_method");
            httpMethodReq = new HttpMethodRequestWrapper(request, paramValue,
                    accept);

        } else if (StringUtils.isNotEmpty(accept)) {
            httpMethodReq = new HttpMethodRequestWrapper(request, null, accept);
        }
        return httpMethodReq;
    }

    /**
     * Overrides the method and Accept header seen by later code while delegating all other calls
     * to the wrapped request; each override applies only when its value is non-empty.
     */
    private static class HttpMethodRequestWrapper extends
            HttpServletRequestWrapper {
        private final String method;
        private final String accept;

        public HttpMethodRequestWrapper(HttpServletRequest request,
                String method, String accept) {
            super(request);
            this.method = method;
            this.accept = accept;
        }

        @Override
        public String getMethod() {
            // An override such as "put" is reported as "PUT"; an empty or null override falls back
            // to the real method.
            if (StringUtils.isNotEmpty(this.method)) {
                return this.method.toUpperCase();
            }
            return super.getMethod();
        }

        @Override
        public String getHeader(String name) {
            if (StringUtils.equalsIgnoreCase(name, HttpHeaders.ACCEPT)
                    && StringUtils.isNotEmpty(this.accept)) {
                return this.accept;
            }
            return super.getHeader(name);
        }

        @Override
        public Enumeration<String> getHeaderNames() {
            // Copies the real header names and appends lowercase "accept" when none matches Accept
            // case-insensitively, so callers enumerating names find an Accept header.
            final Enumeration<String> myEnum = super.getHeaderNames();
            boolean hasAcceptHeader = false;
            final LinkedList<String> myList = new LinkedList<String>();
            while (myEnum.hasMoreElements()) {
                String name = myEnum.nextElement();
                myList.add(name);
                if (StringUtils.equalsIgnoreCase(name, HttpHeaders.ACCEPT)) {
                    hasAcceptHeader = true;
                }
            }
            if (hasAcceptHeader == false) {
                myList.add(HttpHeaders.ACCEPT.toLowerCase());
            }

            // The enumeration reads from the copied list rather than the wrapped request's
            // enumeration, which was already consumed above.
            return new Enumeration<String>() {

                Iterator<String> iterator = myList.iterator();

                @Override
                public boolean hasMoreElements() {
                    return iterator.hasNext();
                }

                @Override
                public String nextElement() {
                    return iterator.next();
                }

            };
        }

        @Override
        public Enumeration<String> getHeaders(String name) {
            if (StringUtils.equalsIgnoreCase(name, HttpHeaders.ACCEPT)
                    && StringUtils.isNotEmpty(this.accept)) {
                // Yields the override as the only Accept value: hasMoreElements is true until
                // nextElement runs once, and a second nextElement throws NoSuchElementException as
                // the Enumeration contract requires.
                return new Enumeration<String>() {

                    private boolean hasGetted = false;

                    @Override
                    public String nextElement() {
                        if (this.hasGetted) {
                            throw new NoSuchElementException(
                                    "No Such Element Error.");
                        }
                        this.hasGetted = true;
                        return HttpMethodRequestWrapper.this.accept;
                    }

                    @Override
                    public boolean hasMoreElements() {
                        return !this.hasGetted;
                    }
                };
            }
            return super.getHeaders(name);
        }
    }
}
