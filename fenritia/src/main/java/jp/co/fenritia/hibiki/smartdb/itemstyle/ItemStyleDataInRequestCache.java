/*
 * Caches parsed item style definitions per HTTP request, keyed by the absolute path of the
 * definition file, in a map stored as a request attribute named after this class. initialize must
 * run first in each request to install an empty map. retrieve then returns the cached entry, or it
 * parses the file through XmlTools and ItemStyleDAO and stores the result. Without an installed
 * map, or outside a request context, retrieve loads nothing and returns null.
 */
package jp.co.fenritia.hibiki.smartdb.itemstyle;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.ParserConfigurationException;

import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.system.utils.XmlTools;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * リクエスト毎にアイテムスタイルを保存するキャッシュ
 * 
 * 
 */
public class ItemStyleDataInRequestCache extends HashMap<String, ItemStyleData> {

    /** 
     * シリアルバージョンＩＤです。 
     */
    private static final long serialVersionUID = 5043635688358242424L;

    // ログ
    private static Log log = LogFactory.getLog(ItemStyleDataInRequestCache.class);

    /**
     * キャッシュを初期化します。
     */
    public static void initialize() {
        HttpServletRequest request = SessionValidator.getRequestContext();
        if (request != null) {
            // Replaces any map already installed, so calling it again in the same request drops
            // earlier entries.
            request.setAttribute(ItemStyleDataInRequestCache.class.getName(), new ItemStyleDataInRequestCache());
        }
    }

    /**
     * Example: the first call for a path misses, parses the file and stores the result. A second
     * call in the same request returns the same instance without reading the file.
     */
    public static ItemStyleData retrieve(SmartCabinet cab, String absoluteFilename) throws Exception {

        ItemStyleDataInRequestCache cache = getCache();

        ItemStyleData filter = null;
        if (cache != null) {
            filter = cache.get(absoluteFilename);
            if (filter == null) {
                filter = cache.getFormatData(cab, absoluteFilename);
                // Null results are not stored, so a path that yields null is parsed again on every
                // call.
                if (filter != null) {
                    cache.put(absoluteFilename, filter);
                    if (log.isTraceEnabled()) {
                        log.trace(String.format("ItemStyleDataCache loads, file: %s", absoluteFilename));
                    }
                }
            } else {
                if (log.isTraceEnabled()) {
                    log.trace(String.format("ItemStyleDataCache hits, file: %s", absoluteFilename));
                }
            }
        }
        return filter;
    }

    private static ItemStyleDataInRequestCache getCache() {
        ItemStyleDataInRequestCache cache = null;
        HttpServletRequest request = SessionValidator.getRequestContext();
        if (request != null) {
            cache = (ItemStyleDataInRequestCache) request.getAttribute(ItemStyleDataInRequestCache.class.getName());
        }
        return cache;
    }

    /**
     * アイテムスタイルを定義ファイルから読み込みます。
     * 
     * @param cab キャビネット
     * @param absoluteFilename 定義ファイルの絶対パス
     * @return アイテムスタイル
     * @throws SmartCabinetException
     */
    private ItemStyleData getFormatData(SmartCabinet cab, String absoluteFilename)
        throws SmartCabinetException, SAXException, IOException, ParserConfigurationException, IllegalAccessException,
        InvocationTargetException, NoSuchMethodException {
        ItemStyleData filter = null;
        // A null document is logged as a missing file and gives a null result. Parse and
        // conversion exceptions propagate through retrieve to its caller.
        Document dom = XmlTools.parse(absoluteFilename, true);
        if (dom!=null) {
            filter = ItemStyleDAO.parseFormatDataXml(cab, dom.getDocumentElement());
        } else if (log.isTraceEnabled()) {
            log.trace(String.format("ItemStyleDataCache not existed, file: %s", absoluteFilename));
        }
        return filter;
    }
}
