/*
 * Reads flat name/value settings from an XML file or stream into a map, and serves them as
 * strings, ints or booleans. A load method must run before any getter, because the map starts
 * null. Each load replaces both the map and the path, and the path is used only in log and error
 * text.
 */
package jp.co.fenritia.hibiki.api.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

/**
 * テキスト設定ファイル<br>
 * xmlファイルの設定を扱います。<br>
 * @deprecated HbkXmlConfigを実装したクラスを使用して下さい。
 */
@Deprecated
public abstract class HbkConfig {

    /** ロガー */
    private static Log log = LogFactory.getLog(HbkConfig.class);

    /** map */
    private Map<String, String> map = null;

    /** path */
    private String path = null;

    /**
     * コンストラクタ
     */
    protected HbkConfig() {
    }

    /**
     * ファイルから設定を取得します。<br>
     * 設定ファイルがない場合、INFOログに「[エラーメッセージ]」を出力します。<br>
     * @param file xmlファイル、見つからなければINFOログを出力します。
     */
    protected void loadFromXml(File file) {
        // The path and an empty map are set before the existence check, so a missing file leaves
        // an empty config rather than a null map.
        path = file.getAbsolutePath();
        map = new HashMap<String, String>();
        if (file.exists()) { // 見つからなければINFOログを出力します。
            FileInputStream in = null;
            try {
                in = new FileInputStream(file);
                // Delegates to the stream overload, which resets the path and the map again with
                // the same values.
                this.loadFromXml(file.getAbsolutePath(), in);
            } catch (FileNotFoundException e) {
                // This covers a file that exists but cannot be opened, for example one removed
                // between the check and the open.
                throw new RuntimeException(e);
            } finally {
                if (in != null) {
                    try {
                        // Any failure to close is swallowed, so it never hides the result of the
                        // load.
                        in.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
        } else {
            // A missing file is not an error; the message only records the absolute path at INFO
            // level.
            String msg = HbkMessageResouces.getInstance().get("err.HbkConfig.FileDoesNotExist",
                    "HbkApiCom", file.getAbsolutePath());
            log.info(msg);
        }
    }

    /**
     * ストリームから設定を取得します。<br>
     * XMLファイルの読み込みに失敗するとHbkApiIncorrectUseExceptionをスローします。<br>
     * @param path エラー表示に利用される
     * @param in 設定を読み込むストリーム
     */
    protected void loadFromXml(String path, InputStream in) {
        this.path = path;
        // The map is replaced before parsing, so a parse failure leaves an empty map rather than
        // the previous settings.
        map = new HashMap<String, String>();
        String name, value;
        SAXReader saxReader = new SAXReader();
        Document document = null;
        try {
            document = saxReader.read(in);
        } catch (DocumentException e) {
            // A parse failure surfaces as an API misuse error that carries the path and the
            // parser's message.
            throw new HbkApiIncorrectUseException("err.HbkConfig.CannotLoad",
                    "HbkApiCom", path, e.getMessage());
        }
        Element root = document.getRootElement();
        // Only direct children of the root named "config" are read; other elements are skipped.
        Iterator<?> iter = root.elementIterator("config");
        while (iter.hasNext()) {
            Element configNode = (Element) iter.next();
            Node nameNode = configNode.selectSingleNode("name");
            Node valueNode = configNode.selectSingleNode("value");
            // getStringValue returns the node's text content, and a missing value element becomes
            // null.
            name = (nameNode != null) ? nameNode.getStringValue() : null;
            value = (valueNode != null) ? valueNode.getStringValue() : null;
            // Entries without a name are skipped, and a repeated name keeps its last value; for
            // example, two entries named a with values 1 and then 2 leave a=2.
            if (name != null)
                map.put(name, value);
        }
    }

    /**
     * 文字列を取得します。<br>
     * 設定が存在しない場合は空文字列を返します。<br>
     * @param name 設定名
     * @return 文字列
     */
    public String getString(String name) {
        String str = map.get(name);
        if (str == null) {
            // Covers both an absent name and a name stored with a null value.
            str = "";
        }
        return str;
    }

    /**
     * 整数値を取得します。<br>
     * 変換に失敗した場合はWARNログを出力し、0を返します。<br>
     * @param name 設定名
     * @return 整数値
     */
    public int getInt(String name) {
        try {
            // A missing name passes null, which parseInt rejects; for example, "12a" or an absent
            // key both log a WARN and return 0.
            return Integer.parseInt(map.get(name));
        } catch (Exception e) {
            warn(name, null, e);
            return 0;
        }
    }

    /**
     * 利用可能ならtrue<br>
     * @param name 設定名
     * @return 利用可能ならtrue
     */
    public boolean getBoolean(String name) {
        // True only for "true" in any letter case; null or any other text gives false.
        return Boolean.parseBoolean(map.get(name));
    }

    /**
     * 文字列
     * 文字列を取得します<br>
     * @param name 設定名
     * @param def 取得できない場合の初期値
     * @return 文字列
     */
    public String optString(String name, String def) {
        // This checks presence, not value: a name whose value element was missing returns "" here,
        // not def.
        if (map.containsKey(name))
            return getString(name);
        return def;
    }

    /**
     * 整数値を取得します。<br>
     * @param name 設定名
     * @param def 取得できない場合の初期値
     * @return 整数値
     */
    public int optInt(String name, int def) {
        // A present but unparsable value returns 0 from getInt, not def.
        if (map.containsKey(name))
            return getInt(name);
        return def;
    }

    /**
     * 利用可能ならtrue<br>
     * @param name 設定名
     * @param def 取得できない場合の初期値
     * @return 利用可能ならtrue
     */
    public boolean optBoolean(String name, boolean def) {
        if (map.containsKey(name))
            return getBoolean(name);
        return def;
    }

    /**
     * 設定名の全リストを取得します。<br>
     * @return set
     */
    public Set<String> getNames() {
        // Returns the live key view of the current map; a later load swaps in a new map, so an
        // earlier set no longer tracks it.
        return map.keySet();
    }

    /**
     * WARNログを出力します。<br>
     * @param name 名前
     * @param message メッセージ
     * @param e 例外
     */
    private void warn(String name, String message, Throwable e) {
        message = (message == null) ? e.getMessage() : message;
        // The line has the form message (KEY:name, FILE:path), using the exception's own message
        // when none is given.
        log.warn(message + " (KEY:" + name + ", FILE:" + path + ")", e);
    }

}
