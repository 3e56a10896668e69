/*
 * Caches process-definition facades in memory, keyed by definition id, through a Guava
 * LoadingCache that keeps each facade as serialized bytes. On a miss, the loader reads the
 * WfProcessDefinition with Workflow.getSession() and builds its facade through
 * WfProcessDefinitionManager.loadFacade. getFacade deserializes the stored bytes on every hit, so
 * each caller receives a separate object. A definition with no facade yields null and leaves no
 * entry in the cache.
 */
package jp.co.fenritia.hibiki.workflow.process;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;

import java.util.concurrent.ExecutionException;

import jp.co.fenritia.hibiki.workflow.Workflow;

import org.apache.commons.lang.SerializationUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;

/**
 * ProcessDefinitionのキャッシュ
 */
public class ProcessDefinitionCache {
    private static final Log log = LogFactory.getLog(ProcessDefinitionCache.class);

    /**
     * Values are facade bytes rather than facade objects, so changes a caller makes to its
     * deserialized copy never reach the cached state.
     */
    private LoadingCache<Long, byte[]> cache;

    public ProcessDefinitionCache(int cacheSize) {
        // cacheSize caps the number of entries and half of it sets the initial capacity, so 100
        // gives 50; a negative size makes Guava throw IllegalArgumentException here.
        cache = CacheBuilder.newBuilder()
                .maximumSize(cacheSize)
                .initialCapacity(cacheSize/2)
                .removalListener(new RemovalListener<Long, byte[]>() {
                    @Override
                    public void onRemoval(RemovalNotification<Long, byte[]> notification) {
                        // Runs on every removal of an entry, including size-based eviction, and
                        // logs its key and byte length.
                        log.info(String.format("ProcessDefinitionCache evicted %d, %d bytes", notification.getKey(), notification.getValue().length));
                    }
                })
                .build(new CacheLoader<Long, byte[]>() {
                    @Override
                    public byte[] load(Long key) throws Exception {
                        // facadeをリロード(lazy初期化含む)
                        Session session = Workflow.getSession();
                        // The loader takes its session from Workflow.getSession(), not from the
                        // session passed to getFacade.
                        WfProcessDefinition def = (WfProcessDefinition) session.get(WfProcessDefinition.class, key);
                        WfProcessDefinitionFacade facade = WfProcessDefinitionManager.loadFacade(def, session);
                        if (facade != null) {
                            // キャッシュにはserializeした形で保持する。
                            byte[] serializedFacade = SerializationUtils.serialize(facade);
                            // The new entry is not in the cache yet while load runs, so one is
                            // added to report the count after insertion.
                            log.info(String.format("ProcessDefinitionCache loaded %s in %d bytes, total %d entries",
                                    facade.toString(), serializedFacade.length, cache.size() + 1L));
                            return serializedFacade;
                        } else {
                            log.info(String.format("ProcessDefinition %s not found", key));
                            // Guava does not accept null from load, so get throws
                            // InvalidCacheLoadException, which getFacade turns into null; no entry
                            // is stored, and the next lookup for this key loads again.
                            return null;
                        }
                    }
                });
    }

    /**
     * The lookup depends only on def.getId(), so def and its id must be non-null.
     */
    public WfProcessDefinitionFacade getFacade(WfProcessDefinition def, Session session) {
        try {
            byte[] serializedFacade = cache.get(def.getId());
            if (serializedFacade == null) {
                return null;
            }
            return (WfProcessDefinitionFacade) SerializationUtils.deserialize(serializedFacade);
        } catch (CacheLoader.InvalidCacheLoadException e) {
            // ローダーがnullを返した(定義が見つからない)場合
            return null;
        } catch (ExecutionException e) {
            // いないはずだがあったらignore
            log.error(String.format("ProcessDefinition %d not found, ignored", def.getId()), e);
            return null;
        }
    }
}
