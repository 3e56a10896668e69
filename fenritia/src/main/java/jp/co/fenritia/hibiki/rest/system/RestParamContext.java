/*
 * Per-thread holder for the current request's parameters, kept in two ThreadLocal slots: a map of
 * parsed JSON values and a multivalued map of string parameters. Setters fill the slots, and the
 * static getters read them from anywhere on the same thread. clearContext empties both slots;
 * because servlet threads are pooled, skipping it would let a later request on that thread see
 * stale values.
 */
package jp.co.fenritia.hibiki.rest.system;

import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;

public class RestParamContext {
    private static ThreadLocal<Map<String, Object>> paramMap = new ThreadLocal<Map<String, Object>>();
    private static ThreadLocal<MultivaluedMap<String, String>> paramMultiMap = new ThreadLocal<MultivaluedMap<String, String>>();
    
    public static MultivaluedMap<String, String> getParamMultiMap() {
        return paramMultiMap.get();
    }
    
    public static Map<String, Object> getParamJsonMap() {
        return paramMap.get();
    }
    
    @SuppressWarnings("unchecked")
    public static <T> Map<String, T> getGenericParamJsonMap() {
        // The double cast is unchecked, so a wrong T only fails with a ClassCastException where
        // the caller uses the returned value.
        return (Map<String, T>)(Object)paramMap.get();
    }
     
    @SuppressWarnings("unchecked")
    public static <T> void setGenericParamJsonMap(Map<String, T> paramMap) {
        RestParamContext.paramMap.set((Map<String, Object>) (Object) paramMap);
    }

    public static void setParamJsonMap(Map<String, Object> paramMap) {
        RestParamContext.paramMap.set(paramMap);
    }
    
    public static void setParamMultiMap(MultivaluedMap<String, String> paramMultiMap) {
        RestParamContext.paramMultiMap.set(paramMultiMap);
    }
    
    public static void clearContext() {
        paramMap.remove();
        paramMultiMap.remove();
    }
    
    public static <T> T getParamJsonValue(String key) {
        T value = null;
        Map<String, T> map = getGenericParamJsonMap();
        if(map != null) {
            value = map.get(key);
        }
        return value;
    }
    
    /**
     * Returns only the first value for the key, or null when no map is set for this thread or the
     * key is absent.
     */
    public static String getParamStringValue(String key) {
        String value = null;
        MultivaluedMap<String, String> mMap = getParamMultiMap();
        if(mMap != null) {
            value = mMap.getFirst(key);
        }
        return value;
    }
    
    public static List<String> getParamStringValues(String key) {
        MultivaluedMap<String, String> mMap = getParamMultiMap();
        List<String> list = null;
        if(mMap != null) {
            list = mMap.get(key);
        }
        return list;
    }
    
}
