/*
 * Caches the maps decoded from activity data strings, keyed by the whole encoded string. getData
 * looks the string up, and on a miss the loader decodes it with WfXmlUtil and stores the map as
 * serialized bytes. Each hit deserializes those bytes into a new map. When the configured size is
 * exceeded, entries are evicted and the removal listener logs them.
 */
package jp.co.fenritia.hibiki.workflow.process;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import jp.co.fenritia.hibiki.workflow.util.WfXmlUtil;

import org.apache.commons.lang.SerializationUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * WfIndividualActivity DataMap cache
 */
public class WfIndividualActivityDataMapCache {
    private static final Log log = LogFactory.getLog(WfIndividualActivityDataMapCache.class);

    /**
     * Entries are stored as serialized bytes, so each getData returns an independent map and
     * callers cannot change cached data.
     */
    private LoadingCache<String, byte[]> cache;

    /**
     * A negative cacheSize makes the builder throw IllegalArgumentException, since Guava rejects a
     * negative maximum size or initial capacity.
     */
    public WfIndividualActivityDataMapCache(int cacheSize) {
        // Bounds the number of entries. The initial capacity is half of it, for example 1000 gives
        // 500.
        cache = CacheBuilder.newBuilder()
                .maximumSize(cacheSize)
                .initialCapacity(cacheSize / 2)
                .removalListener(new RemovalListener<String, byte[]>() {
                    @Override
                    public void onRemoval(RemovalNotification<String, byte[]> notification) {
                        // Only the key length is logged at info, since the key is the full data
                        // string. The whole string appears only at trace.
                        if(log.isInfoEnabled()) {
                            log.info("WfIndividualActivityDataMapCache evicted , size of dataString is " + notification.getKey().length());
                        }
                        if(log.isTraceEnabled()) {
                            log.trace("WfIndividualActivityDataMapCache evicted , detail of dataString is " + notification.getKey());
                        }
                    }
                })
                .build(new CacheLoader<String, byte[]>() {
                    // Runs only on a miss for this exact string, so two data strings that differ
                    // in any character are decoded and cached separately.
                    @Override
                    public byte[] load(String key) {
                        @SuppressWarnings("unchecked")
                        Map<String,Object> dataMap = WfXmlUtil.decodeToAttributeMap(key);
                        if (dataMap != null) {
                            // The decoded map and all of its values must be Serializable, or
                            // serialization fails.
                            byte[] dataMapCache = SerializationUtils.serialize((Serializable) dataMap);
                            if(log.isInfoEnabled()) {
                                log.info("WfIndividualActivityDataMapCache stored , size of dataString is " + key.length()
                                                + ", bytes of dataMapCache is " + dataMapCache.length + ", total " + cache.size() + " entries");
                            }
                            if(log.isTraceEnabled()) {
                                log.info("WfIndividualActivityDataMapCache stored , detail of dataString is " + key
                                        + ", bytes of dataMapCache is " + dataMapCache.length + ", total " + cache.size() + " entries");
                            }
                            return dataMapCache;
                        } else {
                            log.info(String.format("dataMap for %s not found", key));
                            // Guava does not accept null from a loader and throws
                            // InvalidCacheLoadException, which getData turns into null. Nothing is
                            // cached, so the next request for this string decodes it again.
                            return null;
                        }
                    }
                });
    }
    /**
     * Returns null both when the string decodes to no map and when loading fails with
     * ExecutionException, so callers cannot tell these cases apart.
     */
    public Map<String, Object> getData(String dataString) {
        try {
            // On a miss, get runs the loader. Other threads asking for the same key wait for that
            // one load instead of decoding the string again.
            byte[] dataMapCache = cache.get(dataString);
            if(dataMapCache == null) {
                return null;
            }
            return (Map<String, Object>) SerializationUtils.deserialize(dataMapCache);
        } catch (CacheLoader.InvalidCacheLoadException e) {
            // Reached when the loader returned null because the string decoded to no map.
            return null;
        } catch (ExecutionException e) {
            log.error(String.format("Failed to get dataMap for %s", e));
            return null;
        }
    }
}
