/*
 * Holds the full-text search settings as one shared instance, built when the class is first
 * loaded. Construction first parses full_text_search.xml from the application's conf directory to
 * get the standard-search binder IDs, the index-excluded binder IDs and the per-binder excluded
 * item IDs. It then reads the search server's context URL and credentials from the system
 * configuration. The two binder checks walk a binder's parent chain against those lists. The page
 * size and queue batch size are read from the system configuration on first use and then cached,
 * while the display flags are read again on every call.
 */
package jp.co.fenritia.hibiki.smartdb.luxor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.impl.RootBinder;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.HibikiApplication;
import jp.co.fenritia.insuite.system.utils.XmlTools;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LuxorConfig {
    /**
     * Static fields are initialised in textual order, so this logger exists before the singleton
     * below is constructed and can already be used by loadXmlFile during that construction.
     */
    private static Log log = LogFactory.getLog(HibikiApplication.class);

    /**
     * Non-static inner class, so creating one outside this class needs an enclosing LuxorConfig
     * instance; getCommonServer supplies this.
     */
    public class Auth {
        /**
         * Luxor認証ユーザID
         */
        private String username;

        /**
         * Luxor認証ユーザパスワード
         */
        private String password;

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

    }

    /**
     * Built only by getCommonServer when a context URL is configured; the URL it holds always ends
     * with "/".
     */
    public class Server {
        /**
         * Luxor ServerのコンテキストURL
         * {例)http://127.0.0.1:8080/luxor/}
         */

        private String contextUrl;

        private Auth auth;

        public String getContextUrl() {
            return contextUrl;
        }

        public void setContextUrl(String contextUrl) {
            this.contextUrl = contextUrl;
        }

        public Auth getAuth() {
            return auth;
        }

        public void setAuth(Auth auth) {

            this.auth = auth;
        }
    }

    // 再インデックス一回最大件数
    public static final int DEFAULT_REINDEX_COUNT_ONE_TIME = 1000;
    // 削除インデックス更新1回最大件数
    public static final int DEFAULT_DELDIFF_COUNT_ONE_TIME = 1000;

    // キューバッチサイズ
    public static final int DEFAULT_QUEUE_EXECUTE_BATCH_SIZE = 100;

    /**
     * System configuration keys are this prefix plus a server key and a suffix, e.g.
     * "system.fullTextSearch.luxor." + "server" + "." + "contextUrl".
     */
    public static final String PREX_CONFIG_LUXOR = "system.fullTextSearch.luxor.";

    public static final String CONFIG_LUXOR_SERVER_CONTEXT_URL = "contextUrl";

    public static final String CONFIG_LUXOR_SERVER_AUTH_USERNAME
        = "auth.username";

    public static final String CONFIG_LUXOR_SERVER_AUTH_PASSWORD
        = "auth.password";

    public static final String CONFIG_LUXOR_REINDEX_INDEX_COUNT
        = "reindexcountonetime";

    public static final String DEFAULT_LUXOR_SERVER_AUTH_USERNAME = "luxor";

    public static final String DEFAULT_LUXOR_SERVER_AUTH_PASSWORD = "password-placeholder";

    // 索引参数
    public static final String CONFIG_LUXOR_UNINDEX_ITEM_BINDER_ID
        = "index-exclude.form-items.form-item.binderId";
    public static final String CONFIG_LUXOR_UNINDEX_ITEM_ITEM_ID
        = "index-exclude.form-items.form-item.itemIds";

    // 统一检索
    public static final String CONFIG_UNIFIED_SEARCH_LIST_NUMBER_PER_PAGE
        = "system.unifiedSearch.list-number-per-page";
    public static final String CONFIG_UNIFIED_SEARCH_LIST_RESULT_SHORT_MESSAGE
        = "system.unifiedSearch.list-result-short-message";
    public static final String CONFIG_UNIFIED_SEARCH_DISPLAY_PATH_BINDER
        = "system.unifiedSearch.display-path.binder";
    public static final String CONFIG_UNIFIED_SEARCH_DISPLAY_PATH_PROCESS
        = "system.unifiedSearch.display-path.process";
    public static final String CONFIG_UNIFIED_SEARCH_DISPLAY_PATH_DOCUMENT
        = "system.unifiedSearch.display-path.document";
    public static final String CONFIG_UNIFIED_SEARCH_DISPLAY_PATH_IMP
        = "system.unifiedSearch.display-path.imp";

    // 表示最大件数デフォルト値
    public static final int DEFAULT_UNIFIED_SEARCH_LIST_NUMBER_PER_PAGE = 20;

    /**
     * Eager construction means the XML file and server settings are read once, the first time the
     * class is touched, and reading them requires the application to be available at that moment.
     */
    private static LuxorConfig config = new LuxorConfig();

    private Server luxorServer;

    // 标准检索用バインダID
    private List<String> standardSearchBinderIds;

    // 索引除外バインダID
    private List<Long> binderUnindex;

    // 索引除外
    private Map<String, String> itemUnindex = new HashMap<String, String>();

    public static final String FULL_TEXT_SEARCH_CONFIG_NAME
        = "full_text_search.xml";
    private String configFilename = null;

    // 表示最大件数
    private Integer listNumberPerPage = null;

    // キューバッチサイズ
    private Integer queueExecuteBatchSize = null;

    public static LuxorConfig getInstance() {
        return config;
    }

    /**
     * loadXmlFile fills the list and map fields through their setters; the three assignments after
     * the server lookup read those same fields back, so the values loaded from the XML file are
     * kept.
     */
    private LuxorConfig() {
        loadXmlFile();
        // 设定
        luxorServer = getCommonServer("server");
        standardSearchBinderIds = getStandardSearchBinderIds();
        binderUnindex = getUnindexBinder();
        itemUnindex = getItemUnindex();
    }

    /**
     * Builds the server description for the given key, or returns null when no usable context URL
     * is configured. Credentials are only looked up once a URL has been found.
     */
    private Server getCommonServer(String serverKey) {
        Configuration config =
            Application.getHibikiApplication().getSystemDefault();

        // contextUrlの値はnullの場合、空文字ってもなければそもそも全文検索の機能が
        // 使用されていない
        String contextUrl = null;

        try {
            // The "" default and the catch both lead to the null return below, so a missing key
            // and a failing lookup behave the same way.
            contextUrl = config.getString(PREX_CONFIG_LUXOR
                + serverKey + "." + CONFIG_LUXOR_SERVER_CONTEXT_URL, "");
        } catch (Exception e) {
            // 値を取得できなかった場合、nullのままで
        }

        // An empty or null URL skips building a server entirely, and getLuxorServer then returns
        // null.
        if (StringUtils.isNotEmpty(contextUrl)) {
            // URLの最後は「/」で終わっる
            if (!contextUrl.endsWith("/")) {
                contextUrl = contextUrl + "/";
            }

            Server server = new Server();
            Auth auth = new Auth();
            server.setContextUrl(contextUrl);

            String userName = null;
            String password = null;

            try {
                // Both values use configuration defaults. If the lookup throws partway through,
                // whichever value was not yet read stays null and is replaced by the fallbacks
                // below.
                userName = config.getString(PREX_CONFIG_LUXOR
                    + serverKey + "." + CONFIG_LUXOR_SERVER_AUTH_USERNAME,
                    DEFAULT_LUXOR_SERVER_AUTH_USERNAME);

                // パスワード
                password = config.getString(PREX_CONFIG_LUXOR + serverKey + "."
                    + CONFIG_LUXOR_SERVER_AUTH_PASSWORD,
                    DEFAULT_LUXOR_SERVER_AUTH_PASSWORD);
            } catch (Exception e) {
                // 値を取得できなかった場合、nullのままで
            }

            // Covers both a null left by an exception and an explicitly empty configured value.
            if (StringUtils.isEmpty(userName)) {
                userName = DEFAULT_LUXOR_SERVER_AUTH_USERNAME;
            }
            if (StringUtils.isEmpty(password)) {
                password = "luxor";
            }
            auth.setUsername(userName);
            auth.setPassword(password);
            server.setAuth(auth);

            return server;

        }

        // Null here is the signal that full-text search is not in use.
        return null;

    }

    /**
     * システムの設定から Luxor Serverの設定を取得する。
     *
     * @return Luxor Server情報
     */
    public Server getLuxorServer() {
        return luxorServer;
    }

    /**
     * Package-private, so only code in this package can replace the server description after
     * construction.
     */
    void setLuxorServer(Server luxorServer) {
        this.luxorServer = luxorServer;
    }

    public List<String> getStandardSearchBinderIds() {
        return standardSearchBinderIds;
    }

    public void setStandardSearchBinderIds(
        List<String> standardSearchBinderIds) {
        this.standardSearchBinderIds = standardSearchBinderIds;
    }

    public List<Long> getUnindexBinder() {
        return binderUnindex;
    }

    public void setUnindexBinder(List<Long> binderUnindex) {
        this.binderUnindex = binderUnindex;
    }

    public Map<String, String> getItemUnindex() {
        return itemUnindex;
    }

    public void setItemUnindex(Map<String, String> itemUnindex) {
        this.itemUnindex = itemUnindex;
    }

    /**
     * A missing file is logged at info level and any parse error at error level; neither one is
     * rethrown. In both cases the binder lists stay null unless loadProperties set them before
     * failing.
     */
    private void loadXmlFile() {
        HibikiApplication hibiki = Application.getHibikiApplication();
        File file = new File(hibiki.getConfDirectory(),
            FULL_TEXT_SEARCH_CONFIG_NAME);
        if (file.exists()) {
            configFilename = file.getAbsolutePath();

            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // 外部エンティティ・外部DTDを読み込まない
                factory.setFeature(
                    "http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature(
                    "http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature(
                    "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                DocumentBuilder builder = factory.newDocumentBuilder();
                Document document = builder.parse(file);
                // Clearing happens only after a successful parse. This relies on the field
                // initializer having already created the map, which runs before the constructor
                // body.
                itemUnindex.clear();

                // プロパティ情報を取得
                loadProperties(document);
            } catch (Exception e) {
                // Any exception from loadProperties also lands here. Sections processed before the
                // failing one keep their values, and later sections are skipped.
                log.error("An error occured in parsing XML file(" + file + ")",
                    e);
            }
        } else {
            log.info("Failed to load full-text-search configuration settings. "
                + "Missing file " + file);
        }
    }

    /**
     * Reads three independent sections in a fixed order: standard search, then excluded binders,
     * then excluded items.
     */
    private void loadProperties(Document document)
        throws XPathExpressionException {
        XPath xpath = XPathFactory.newInstance().newXPath();

        // 标准检索
        String standardSearchBinderIdsString = (String) xpath.evaluate(
            "fullTextSearch/luxor/standard-search/binderIds", document,
            XPathConstants.STRING);
        // XPath string evaluation yields "" for a missing element, so an absent section takes the
        // else branch instead of failing.
        if (!standardSearchBinderIdsString.isEmpty()) {
            // commons-lang split treats adjacent separators as one and drops empty tokens, e.g.
            // "10,,20" gives ["10","20"].
            String[] standardSearchBinderIdList =
                StringUtils.split(standardSearchBinderIdsString, ",");
            // Entries are stored untrimmed as strings in a fixed-size list; trimming and numeric
            // parsing happen later, in isStandardSearchBinder.
            setStandardSearchBinderIds(
                Arrays.asList(standardSearchBinderIdList));

            if (log.isInfoEnabled()) {
                log.info("Loading property string from '" + configFilename
                    + "': key=standard search, value='"
                    + standardSearchBinderIdsString + "'");
            }
        } else {
            if (log.isInfoEnabled()) {
                log.info("Function(standard search)"
                    + " is not used or configured incorrectly");
            }
        }

        // インデックス除外バインダID
        String indexExcludeBinderIds = (String) xpath.evaluate(
            "fullTextSearch/luxor/document-index-exclude/binders/binderIds",
            document, XPathConstants.STRING);

        if (!indexExcludeBinderIds.isEmpty()) {
            String[] indexExcludeBinderIdList =
                StringUtils.split(indexExcludeBinderIds, ",");
            // Each token is trimmed before parsing, so " 10, 20" gives [10, 20].
            List<Long> indexExcludeBinderIdList2 = new ArrayList<Long>();
            for (String element : indexExcludeBinderIdList) {
                // A non-numeric entry throws NumberFormatException. That aborts
                // the item-exclusion section below as well.
                indexExcludeBinderIdList2.add(Long.valueOf(element.trim()));
            }
            setUnindexBinder(indexExcludeBinderIdList2);

            if (log.isInfoEnabled()) {
                log.info("Loading property string from '" + configFilename
                    + "': key=index-exclude binders, value='"
                    + indexExcludeBinderIds + "'");
            }
        } else {
            if (log.isInfoEnabled()) {
                log.info("Function(index exclude binder)"
                        + " is not used or configured incorrectly");
            }
        }

        // インデックス除外アイテムID
        NodeList nodes = (NodeList) xpath.evaluate(
            "fullTextSearch/luxor/document-index-exclude/form-items/form-itemIds"
            , document, XPathConstants.NODESET);

        if (nodes != null) {
            // Entries go into a fresh map, which replaces the field once the first entry is
            // stored. If no entry is found, the field keeps the empty map cleared in loadXmlFile.
            Map<String, String> itemUnindex = new HashMap<String, String>();
            for (int i = 0; i < nodes.getLength(); i++) {
                if (nodes.item(i) instanceof Element) {
                    Element itemIdsElm = (Element) nodes.item(i);
                    // getAttribute returns "" when the attribute is absent, so such entries share
                    // the "" key. A later element with the same binderId overwrites the earlier
                    // value.
                    String key = itemIdsElm.getAttribute("binderId");
                    String value = XmlTools.getTextContent(itemIdsElm);
                    if (value != null) {
                        itemUnindex.put(key, value);
                        setItemUnindex(itemUnindex);
                        if (log.isInfoEnabled()) {
                            log.info("Loading property string from "
                                + "'" + configFilename + "':"
                                + " key='" + key + "',"
                                + " value='" + value + "'");
                        }
                    }
                }
            }
        } else {
            if (log.isInfoEnabled()) {
                log.info("Function(index exclude item)"
                    + " is not used or configured incorrectly");
            }
        }
    }

    /**
     * フォルダまたは親フォルダが使用可能バインダかどうかの判断。
     *
     * @param binder
     *            フォルダ
     * @return フォルダが使用可能バインダになれば、true;それ以外false
     * @throws BinderException
     */
    public boolean isStandardSearchBinder(Binder binder)
        throws BinderException {

        // Returns true when the binder or any ancestor below the root is listed. A null list,
        // meaning no standard-search section was loaded, always gives false.
        List<String> standardSearchBinderIdList = getStandardSearchBinderIds();
        if (standardSearchBinderIdList != null) {
            // A "*" entry enables standard search for every binder without walking the tree.
            if (standardSearchBinderIdList.contains("*")) {
                return true;
            } else if (standardSearchBinderIdList.contains(
                RootBinder.singleton.getId())) {
                return false;
            }

            // Collects the IDs from the binder up to, but not including, the root. For binder 30
            // under parent 20 under the root, the result is [30, 20].
            List<Long> parentBinderIdList = new ArrayList<Long>();
            Binder p = binder;
            while (p.getId() != RootBinder.singleton.getId()) {
                parentBinderIdList.add(p.getId());
                p = p.getParent();
            }
            for (String standardSearchBinderId : standardSearchBinderIdList) {
                // Each entry is trimmed and parsed here, so a non-numeric entry throws
                // NumberFormatException to the caller. With entries ["20"] and the chain [30, 20],
                // the result is true.
                if (parentBinderIdList.contains(
                    Long.valueOf(standardSearchBinderId.trim()))) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * フォルダまたは親フォルダがインデックス除外可能バインダかどうかの判断。
     *
     * @param binder
     *            フォルダ
     * @return フォルダがインデックス除外可能バインダになれば、true;それ以外false
     * @throws BinderException
     */
    public boolean isIndexExcludedBinder(Binder binder)
        throws BinderException {

        // Same parent-chain walk as isStandardSearchBinder, but the configured IDs are already
        // numeric. A null list means nothing is excluded.
        List<Long> indexExcludedBinderIdList = getUnindexBinder();
        if (indexExcludedBinderIdList != null) {
            // Shortcut: the binder itself is listed, or the root ID is listed, which excludes
            // everything.
            if (indexExcludedBinderIdList.contains(binder.getId()) ||
                indexExcludedBinderIdList.contains(RootBinder.singleton.getId())) {
                return true;
            }

            // The chain again includes the binder itself, so the loop below also finds any
            // ancestor. For binder 30 under 20 with 20 excluded, the result is true.
            List<Long> parentBinderIdList = new ArrayList<Long>();
            Binder p = binder;
            while (p.getId() != RootBinder.singleton.getId()) {
                parentBinderIdList.add(p.getId());
                p = p.getParent();
            }
            for (long indexExcludedBinderId : indexExcludedBinderIdList) {
                if (parentBinderIdList.contains(indexExcludedBinderId)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 次のページの表示最大件数を取得する。
     *
     * @return 次のページの表示最大件数
     */
    public int getListNumberPerPage() {
        // Read once and cached in this shared instance, so later configuration changes are not
        // seen. A failing lookup caches the default of 20.
        if (null == listNumberPerPage) {
            try {
                Configuration config =
                    Application.getHibikiApplication().getSystemDefault();
                listNumberPerPage = config.getInteger(
                    CONFIG_UNIFIED_SEARCH_LIST_NUMBER_PER_PAGE,
                    DEFAULT_UNIFIED_SEARCH_LIST_NUMBER_PER_PAGE);
            } catch (Exception e) {
                // システムの設定から値を取得できなかった場合の値は　デフォルトの値とする
                listNumberPerPage =
                    DEFAULT_UNIFIED_SEARCH_LIST_NUMBER_PER_PAGE;
            }
        }

        return listNumberPerPage;
    }

    /**
     * フォルダまたはファイル情報の表示形式(true:短縮型(n件中から x～yファイルを表示),
     * false:通常型(n件文書があります(x～yを表示))
     *
     * @return true:短縮型,false:通常型
     */
    public boolean displayShortMessage() {
        // Not cached: the configuration is consulted on every call, and any failure gives false.
        boolean result = false;

        try {
            Configuration config =
                Application.getHibikiApplication().getSystemDefault();
            result = config.getBoolean(
                CONFIG_UNIFIED_SEARCH_LIST_RESULT_SHORT_MESSAGE, false);
        } catch (Exception e) {
            // システムの設定から値を取得できなかった場合の値は　デフォルトの値とする
            result = false;
        }

        return result;
    }

    /**
     * 検索結果一覧パス列のバインダ関連情報の表示フラック
     * プロセスバインダ、文書バインダ、帳票退避
     * @return 表示フラック
     */
    public boolean displayBinderRelatedInfo() {
        Configuration config =
            Application.getHibikiApplication().getSystemDefault();
        // Read on every call with true as the supplied default. The three display methods below
        // follow the same pattern with their own keys.
        return config.defaultBoolean(
                CONFIG_UNIFIED_SEARCH_DISPLAY_PATH_BINDER, true);
    }

    /**
     * 検索結果一覧パス列の文書関連情報の表示フラック
     * 文書フォルダ、キャビネット、ライブラリ
     * @return 表示フラック
     */
    public boolean displayDocumentRelatedInfo() {
        Configuration config =
            Application.getHibikiApplication().getSystemDefault();
        return config.defaultBoolean(
                CONFIG_UNIFIED_SEARCH_DISPLAY_PATH_DOCUMENT, true);
    }

    /**
     * 検索結果一覧パス列のプロセス関連情報の表示フラック
     *
     * @return 表示フラック
     */
    public boolean displayProcessRelatedInfo() {
        Configuration config =
            Application.getHibikiApplication().getSystemDefault();
        return config.defaultBoolean(
                CONFIG_UNIFIED_SEARCH_DISPLAY_PATH_PROCESS, true);
    }

    /**
     * 検索結果一覧パス列のimp関連情報の表示フラック
     * システムアドミン、Exchange一時フォルダ
     * @return 表示フラック
     */
    public boolean displayImpRelatedInfo() {
        Configuration config =
            Application.getHibikiApplication().getSystemDefault();
        return config.defaultBoolean(
                CONFIG_UNIFIED_SEARCH_DISPLAY_PATH_IMP, true);
    }

    public Integer getQueueExecuteBatchSize() {
        // Lazily read and cached like the page size. The key is the full-text prefix plus
        // "queueExecuteBatchSize", with a default of 100 when the lookup fails.
        if (queueExecuteBatchSize == null) {
            Configuration config =
                Application.getHibikiApplication().getSystemDefault();

            try {
                queueExecuteBatchSize = config.getInteger(
                    PREX_CONFIG_LUXOR + "queueExecuteBatchSize",
                    DEFAULT_QUEUE_EXECUTE_BATCH_SIZE);
            } catch (Exception e) {
                queueExecuteBatchSize = DEFAULT_QUEUE_EXECUTE_BATCH_SIZE;
            }
        }
        return queueExecuteBatchSize;
    }
}
