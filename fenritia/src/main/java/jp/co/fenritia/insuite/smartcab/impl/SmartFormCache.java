/*
 * Keeps parsed SmartForm objects keyed by XML file name so that repeated requests for the same
 * form skip parsing. Three structures share each key. objectMap holds the form, ludMap holds the
 * file's modification time when it was cached, and fifoCacheTable holds the insertion order used
 * for eviction. A lookup first compares the stored time with the file on disk and drops a stale
 * entry; a miss builds a new SmartFormImpl and stores it, evicting the oldest key once the count
 * passes cacheSize. Every change to the three structures happens while holding the instance's
 * lock.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.helper.CABHelper;
import jp.co.fenritia.insuite.system.utils.FileUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * SmartForm Cache
 * 
 */
public class SmartFormCache {
    /**
     * logger
     */
    private static Log log = LogFactory.getLog(SmartFormCache.class);

    /**
     * default cache size for smartform
     */
    private static final int DEFAULT_CACHE_SIZE = 1000;

    /**
     * Map of cached objects
     */
    private Map<String, SmartForm> objectMap = new HashMap<String, SmartForm>();

    /**
     * list which has cahced files in order of that has been created
     */
    private LinkedList<String> fifoCacheTable = new LinkedList<String>();

    /**
     * last updated date
     */
    private Map<String, Long> ludMap = new HashMap<String, Long>();

    /**
     * cache size
     */
    private int cacheSize = DEFAULT_CACHE_SIZE;

    /**
     * <p>
     * 指定のXMLファイルに対応するSmartFormインスタンスを返します。<br />
     * キャッシュに存在すればキャッシュ上のSmartFormを、存在しない場合はXMLファイルからSmartFormオブジェクトを生成して返します。
     * </p>
     * 
     * @param factory
     * @param xmlFilename
     * @return
     * @throws Exception
     */
    protected SmartForm getSmartFormObject(SmartFormFactoryImpl factory,
            String xmlFilename) throws Exception {
        SmartForm form = null;
        // beginTime stays 0 unless trace logging is on, and the elapsed time in the finally block
        // is only logged under the same check.
        long beginTime = 0;
        // 実行時間計測開始
        if (log.isTraceEnabled()) {
            beginTime = System.currentTimeMillis();
        }
        try {
            // キャッシュに存在するかを検索
            form = this.searchCache(xmlFilename);

            // A null here means either that there was no entry or that an entry was dropped
            // because its file time changed; both cases rebuild the form from the file.
            if (form == null) {
                if (log.isTraceEnabled()) {
                    log.trace("Cannot find object from the cache table, then create it.");
                }
                // キャッシュに存在しない場合
                try {
                    // SmartFormオブジェクトを生成
                    form = new SmartFormImpl(factory, xmlFilename);
                    // オブジェクトをキャッシュへ登録
                    this.setCache(xmlFilename, form);
                } catch (Exception e) {
                    // XMLが無い場合等に発生する
                    // この場合はとりあえずエラーは無視してnull返しておく
                    if (log.isTraceEnabled()) {
                        log.trace("Failed to #getSmartFormObject('" + xmlFilename
                                + "'): " + e.getMessage());
                    }
                    // Any failure while building, such as a missing XML file, is swallowed and the
                    // caller gets null instead of an exception; nothing is cached for that name,
                    // so the next call tries again.
                    form = null;
                }
            }
            return form;
        } finally {
            // 実行時間ロギング
            if (log.isTraceEnabled()) {
                log.trace("#getSmartFormObject() took "
                        + new Long(System.currentTimeMillis() - beginTime).toString()
                        + "[ms]");
            }
        }
    }

    /**
     * <p>
     * SmartFormオブジェクトをキャッシュ上に保持する。
     * </p>
     * 
     * @param xmlFilename
     * @param form
     */
    private synchronized void setCache(String xmlFilename, SmartForm form) {
        if (log.isTraceEnabled()) {
            log.trace("Cache a SmartForm object: '" + xmlFilename + "'");
        }
        // XMLファイル名をキャッシュ管理テーブルに登録
        this.fifoCacheTable.remove(xmlFilename);
        // Removing before adding moves an already listed name to the tail, so the list holds each
        // name once and a re-cached form counts as newest. The stored time is read from the
        // SmartFormImpl, so form must be of that class.
        this.fifoCacheTable.add(xmlFilename);
        // 最終更新日を保持
        this.ludMap.put(xmlFilename, new Long(
                ((SmartFormImpl) form).getFileLastModified()));
        // 生成したオブジェクトをキャッシュへ保持
        this.objectMap.put(xmlFilename, form);
        // ファイル名テーブルのサイズを、キャッシュのサイズが超えた場合はテーブル先頭の要素を削除
        if (this.fifoCacheTable.size() > this.cacheSize) {
            // Only the head is removed per insert: with cacheSize 1000, storing a 1001st distinct
            // name evicts the first one stored. Lowering cacheSize later therefore shrinks the
            // cache by just one entry per following insert.
            String rmFilename = this.fifoCacheTable.remove(0);
            this.objectMap.remove(rmFilename);
            this.ludMap.remove(rmFilename);
            if (log.isTraceEnabled()) {
                log.trace("Cache table reached cacheSize="
                        + String.valueOf(cacheSize)
                        + ", remove oldest object: '" + rmFilename + "'");
            }
        }
    }

    /**
     * キャッシュ上に、指定帳票のSmartFormキャッシュが存在するかを検索する。<br />
     * ＜補足＞<br />
     * キャッシュに存在する場合は、その参照を返す。<br />
     * また、キャッシュされたXMLファイルの最終更新日と、キャッシュオブジェクトの最終更新日を比較し、
     * 差分が存在する場合はキャッシュを破棄した上でnullを返す。
     * 
     * @param xmlFilename
     * @return
     */
    private SmartForm searchCache(String xmlFilename) {
        if (xmlFilename == null) {
            return null;
        }
        // 絶対パスを取得
        String absoluteXmlFilename = CABHelper.getAbsoluteDataFilename(xmlFilename);
        // The key is the name as given, but the file time is read from the absolute path that
        // CABHelper resolves for it.
        SmartForm form = null;
        synchronized (this) {
            // オブジェクトキャッシュから取得
            form = (SmartForm) objectMap.get(xmlFilename);
            if (form != null) {
                // キャッシュが存在した場合、キャッシュされたファイルのLUDとキャッシュテーブルのLUDが同一であるかをチェック
                File f = FileUtil.getSafeFile(absoluteXmlFilename);
                Long lud = (Long) ludMap.get(xmlFilename);
                // Any difference expires the entry, whether the file became newer or older.
                // java.io.File.lastModified returns 0 for a missing file, so deleting the XML also
                // expires the entry unless 0 was stored.
                if (f.lastModified() != lud.longValue()) {
                    if (log.isTraceEnabled()) {
                        log.trace("Cache object is expired for '" + xmlFilename + "'");
                    }
                    // ファイルのLUDとキャッシュLUDが異なる場合は、キャッシュを破棄して取得に失敗したという扱いにする
                    this.clearCache(xmlFilename);
                    // clearCache is synchronized on this same instance, and Java locks are
                    // re-entrant, so calling it inside this block does not wait on itself.
                    form = null;
                }
            }
        }
        return form;
    }

    /**
     * <p>
     * キャッシュテーブルから指定のオブジェクトをクリアする。
     * </p>
     * 
     * @param filename
     */
    protected synchronized void clearCache(String filename) {
        // Entries are removed from all three tables under both the given and the absolute form of the name.
        String absoluteFilename = CABHelper.getAbsoluteDataFilename(filename);
        // Removing a name that is absent has no effect in any of the three structures, so this can
        // be called for a file that was never cached.
        this.fifoCacheTable.remove(filename);
        this.ludMap.remove(filename);
        this.objectMap.remove(filename);
        this.fifoCacheTable.remove(absoluteFilename);
        this.ludMap.remove(absoluteFilename);
        this.objectMap.remove(absoluteFilename);
    }

    /**
     * <p>
     * キャッシュサイズを取得する。
     * </p>
     * 
     * @return
     */
    protected int getCacheSize() {
        return cacheSize;
    }

    /**
     * <p>
     * キャッシュサイズをセットする。
     * </p>
     * 
     * @param cacheSize
     */
    protected void setCacheSize(int cacheSize) {
        // Existing entries are not trimmed here; the new size only counts at the next setCache
        // check. With 0, a cache that is empty before an insert is empty again after it.
        this.cacheSize = cacheSize;
    }

    /**
     * デフォルトコンストラクタ
     */
    protected SmartFormCache() {
        return;
    }

    /**
     * <p>
     * キャッシュをクリアする。<br />
     * 連想配列に保持しているデータを全て破棄する。
     * </p>
     */
    protected synchronized void clear() {
        // All three structures are emptied together so that no key remains in one without the
        // others.
        this.fifoCacheTable.clear();
        this.ludMap.clear();
        this.objectMap.clear();
        if (log.isTraceEnabled()) {
            log.trace("smartform cache is successfully cleared!!");
        }
    }

}
