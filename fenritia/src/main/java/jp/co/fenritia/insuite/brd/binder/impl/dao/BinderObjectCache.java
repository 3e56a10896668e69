/*
 * Keeps BinderImpl objects in memory by binder id, with a second index from binder key to id, and
 * stores and hands out clones so callers never share the cached instance. Each entry records the
 * timestamp of a per-binder trigger file taken at put time. find compares that timestamp with the
 * file's current one and evicts the entry when the file is newer or missing. Touching the file
 * through updateTimestampFile therefore invalidates the entry for every reader of that directory.
 * The three maps are guarded by this object's monitor, and a background thread halves the cache
 * once it reaches the configured size.
 */
package jp.co.fenritia.insuite.brd.binder.impl.dao;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jp.co.fenritia.insuite.brd.binder.impl.BinderImpl;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.DaemonThread;
import jp.co.fenritia.insuite.system.utils.FileUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Binderオブジェクトをキャッシュする
 */
class BinderObjectCache {
    private static Log log = LogFactory.getLog(BinderObjectCache.class);

    // BinderId→Binderオブジェクト
    private final Map<Long, BinderImpl> objMap = new HashMap<Long, BinderImpl>();
    // BinderId→最終更新日
    private final Map<Long, Long> ludMap = new HashMap<Long, Long>();
    // BinderKey→BinderId
    private final Map<String, Long> keyMap = new HashMap<String, Long>();

    ////////////////////////////////////////////////////////////////////
    // ** トリガファイル
    //
    // ・BinderId単位で管理
    // ・あるBinderに関するキャッシュの無効化が必要になった場合、トリガファイルのタイムスタンプを更新する
    // ・取得時にLUD(キャッシュ追加時点のトリガファイルのタイムスタンプ)とトリガファイルのタイムスタンプを比較して、
    //   トリガファイルの方が新しい場合はキャッシュをクリアする
    // ・トリガファイルが存在しない場合、あるいはファイルのタイムスタンプが0の場合もキャッシュをクリアする
    private String getTimestampFilename(BinderImpl binder) {
        // There is one trigger file per binder id, so the key plays no part. For example, id 42
        // maps to <dataDirectory>/tmp/.binderCache/42-trigger.dat.
        return Application.getHibikiApplication().getDataDirectory() + "/tmp/.binderCache/"
                + String.valueOf(binder.getId()) + "-trigger.dat";
    }

    /**
     * 指定したBinderIdのBinderオブジェクトを取得する。
     *
     * @param binderId
     * @return Binderオブジェクト
     */
    BinderImpl find(long binderId) {
        Long lBinderId = Long.valueOf(binderId);
        BinderImpl binder = null;
        long binderLud = 0;

        // The object and its LUD are read under one lock, so they come from the same put. put
        // always fills both maps together, so unboxing the LUD cannot meet a null.
        synchronized(this) {
            binder = objMap.get(lBinderId);
            if (binder == null) {
            	return null;
            }
            binderLud = ludMap.get(lBinderId);
        }

        // The file is checked outside the lock. lastModified is 0 when the file is missing, and
        // that case also evicts. Example: an entry stored with LUD 1000 and a file touched at 1500
        // gives 1500 > 1000, so the entry is dropped and the caller must reload.
        File timestampFile = FileUtil.getSafeFile(getTimestampFilename(binder));
        long lm = timestampFile.lastModified();
        if (lm == 0 || lm > binderLud) {
            synchronized(this) {
                objMap.remove(lBinderId);
                ludMap.remove(lBinderId);
                if (binder.getKey() != null)
                    keyMap.remove(binder.getKey());
            }
            return null;
        }

        try {
            // A clone is returned so the caller's changes do not reach the cached copy.
            return (BinderImpl)binder.clone();
        } catch (CloneNotSupportedException e) {
            log.fatal("failed to clone binder " + binder, e);
            return null;
        }
    }

    /**
     * 指定したBinderKeyのBinderオブジェクトを取得する。
     *
     * @param key
     * @return Binderオブジェクト
     */
    BinderImpl find(String key) {
        if (key == null) return null;

        // Digit-only keys are treated as ids. A digit string too long for a long makes parseLong
        // throw, and the method then returns null.
        if (StringUtils.isNumeric(key)) {
            // キーが数字だけだったら、BinderIDのことだと考える
            try {
                return find(Long.parseLong(key));
            } catch (NumberFormatException e) {
                return null;
            }
        }

        Long binderId;
        synchronized(this) {
            binderId = keyMap.get(key);
        }

        // Key hits go through find(long), so they get the same staleness check and may evict as
        // well.
        return (binderId != null) ? find(binderId) : null;
    }

    /**
     * トリガファイルを作成・更新する。
     *
     * @param binder
     * @throws IOException
     */
    void updateTimestampFile(BinderImpl binder) throws IOException {
        String filename = getTimestampFilename(binder);
        FileUtil.mkdirs(filename);

        File file = new File(filename);
        // The file is opened with append false, so each write replaces the content and moves the
        // modification time forward. A failure to open throws IOException to the caller. A failure
        // while writing is only logged.
        FileOutputStream o = new FileOutputStream(file, false);
        try {
            String value = String.valueOf(System.currentTimeMillis());
            o.write(value.getBytes());
            o.flush();
        } catch (Exception e) {
            log.warn("error occured when write the bcFile : "
                    + binder.getId() + ", binderkey:" + binder.getKey() + ", time:" + new Date(), e);
            return;
        } finally {
            o.close();
        }
    }

    private long getBinderTimestamp(BinderImpl binder) throws IOException {
        File timestampFile = FileUtil.getSafeFile(getTimestampFilename(binder));
        // Creating a missing file here gives put a real timestamp. Without it, find would read 0
        // and evict the new entry at once.
        if (!timestampFile.exists())
            updateTimestampFile(binder);
        return timestampFile.lastModified();
    }

    /**
     * BinderオブジェクトをBinderIdをキーにしてキャッシュする。
     *
     * @param binder Binderオブジェクト
     */
    synchronized void put(BinderImpl binder) throws IOException {
        Long binderId = binder.getId();
        try {
            // The LUD is the file's time at put, so only a later touch of the file makes the entry
            // stale. If clone fails, nothing is stored in any map.
            long lud = getBinderTimestamp(binder);
            objMap.put(binderId, (BinderImpl)binder.clone());
            ludMap.put(binderId, lud);
            if (binder.getKey() != null)
                keyMap.put(binder.getKey(), binderId);
        } catch (CloneNotSupportedException e) {
            log.fatal("failed to clone binder " + binder, e);
            return;
        }
    }

    void init() {
        // The purge thread starts only when a servlet context exists. Otherwise purgeOldObjects
        // runs only when called directly.
        if (Application.getHibikiApplication().getServletContext() != null) {
            purgeThread = new PurgeThread();
            purgeThread.setCache(this);
            purgeThread.start();
        }
    }

    void terminate() {
        // This is a no-op when init started no thread.
        if (purgeThread != null) purgeThread.terminate();
    }

    private static class PurgeThread extends DaemonThread {
        private BinderObjectCache cache = null;

        PurgeThread() {
            setName("BinderObjectCache");
        }
        void setCache(BinderObjectCache cache) {
            this.cache = cache;
        }
        public void run() {
            // The first purge runs at once, and later purges run at 60-second intervals. An
            // interrupt only cuts the sleep short, and isTerminated is checked after each pass.
            do {
                cache.purgeOldObjects();
                try {
                    Thread.sleep(60*1000);
                } catch (InterruptedException e) {
                }
            } while(!isTerminated());
        }
    }
    private PurgeThread purgeThread = null;

    // キャッシュ数が上限に達したら、LUDの古い方から半分を破棄する
    void purgeOldObjects() {
        // The limit comes from the system defaults, or 1200 when unset. With 1199 entries nothing
        // is purged.
        int size = Application.getHibikiApplication().getSystemDefault()
            .defaultInt("system.hibiki.brd.binder-cache-size", 1200);
        synchronized(this) {
            if (ludMap.size() < size) return;
        }

        if (log.isInfoEnabled())
            log.info("Purge old cached binders.");

        long beginTime = System.currentTimeMillis();
        int numPurged = 0;
        try {
            ArrayList<Long> purgeTarget = new ArrayList<Long>();

            ArrayList<Map.Entry<Long, Long>> entries;
            synchronized(this) {
                // A copy of ludMap is taken under the lock so the sort runs without holding it.
                entries = new ArrayList<Map.Entry<Long, Long>>(new HashMap<Long, Long>(ludMap).entrySet());
            }
            // The sort is ascending by LUD, oldest first.
            Collections.sort(entries, new Comparator<Map.Entry<Long, Long>>() {
                public int compare(Map.Entry<Long, Long> e1, Map.Entry<Long, Long> e2) {
                    Long l1 = e1.getValue();
                    Long l2 = e2.getValue();
                    return l1.compareTo(l2);
                }
            });

            // Half the entries are removed, rounded down. For example, 1201 entries lose the
            // oldest 600.
            int num = entries.size() / 2;
            for (int i = 0; i < num; i++) {
                Map.Entry<Long, Long> entry = entries.get(i);
                purgeTarget.add(entry.getKey());
            }

            numPurged = purgeTarget.size();
            synchronized(this) {
                // Removal happens under the lock. An id put again after the snapshot is also
                // removed, along with its key mapping.
                for (Long binderId : purgeTarget) {
                    ludMap.remove(binderId);
                    BinderImpl b = objMap.remove(binderId);
                    if (b != null && b.getKey() != null)
                        keyMap.remove(b.getKey());
                }
            }
        } finally {
            // This runs in finally, so the count and the elapsed milliseconds are logged even if
            // an exception escapes.
            if (log.isInfoEnabled())
                log.info(String.valueOf(numPurged) + " Binder objects were purged."
                		+ " It took " + String.valueOf(System.currentTimeMillis() - beginTime) + "[ms].");
        }
    }
}
