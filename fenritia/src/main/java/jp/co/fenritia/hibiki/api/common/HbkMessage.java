package jp.co.fenritia.hibiki.api.common;

import java.util.Arrays;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Hibikiメッセージクラス：オプショナルな文字列に対応します。<br>
 */
public class HbkMessage {
    /** LOGGER */
    private static Log log = LogFactory.getLog(HbkMessage.class);

    /** locale */
    private Locale locale = null;

    /** bundle */
    private String bundle = null;

    /** key */
    private String key = null;

    /** args */
    private String[] args = null;

    /**
     * コンストラクタ
     * @param locale ロケール
     * @param key キー
     * @param bundle パッケージ名
     * @param args 引数
     */
    HbkMessage(Locale locale, String key, String bundle, String... args) {
        this.locale = locale;
        this.key = key;
        this.bundle = bundle;
        // The array is stored as given, so later changes by the caller show through.
        this.args = args;
    }

    /**
     * コンストラクタ
     * @param key キー
     * @param bundle パッケージ名
     * @param args 引数
     */
    HbkMessage(String key, String bundle, String... args) {
        // The locale is null. HbkMessageResouces.get(HbkMessage) passes it on without the
        // request-locale fallback.
        this(null, key, bundle, args);
    }

    /**
     * キーを取得します。
     * @return キー
     */
    String getKey() {
        return key;
    }

    /**
     * パッケージ名を取得します。
     * @return パッケージ名
     */
    String getBundle() {
        return bundle;
    }

    /**
     * 引数の配列を取得します。
     * @return 引数の配列
     */
    String[] getArgs() {
        return args;
    }

    /**
     * ロケールを取得します。
     * @return ロケール
     */
    Locale getLocale() {
        return locale;
    }

    /**
     * キー、パッケージ名、引数を指定して、HbkMesageを作成します。<br>
     * @param key キー
     * @param bundle パッケージ名
     * @param args 引数
     * @return HbkMessage
     */
    public static HbkMessage create(String key, String bundle, String... args) {
        // The message carries no locale.
        return new HbkMessage(key, bundle, args);
    }

    /**
     * ロケールを指定して、HbkMesageを作成します。<br>
     * @param locale ロケール
     * @param key キー
     * @param bundle パッケージ名
     * @param args 引数
     * @return HbkMessage
     */
    public static HbkMessage create(Locale locale, String key, String bundle, String... args) {
        return new HbkMessage(locale, key, bundle, args);
    }

    /**
     * 文字列を取得します。<br>
     * @param locale ロケール
     * @param key キー名
     * @param bundle パッケージ名
     * @param args 文字列に埋め込む値
     * @return 成功した場合、該当文字列を返します。
     *         失敗した場合、該当キーの文字列が取得できない時は、文字列に"???"+key+"???"を返します。
     */
    public static String get(Locale locale, String key, String bundle, String... args) {
        // getInstance builds a new resource object on every call.
        HbkMessageResouces msgs = HbkMessageResouces.getInstance();
        return msgs.get(locale, key, bundle, args);
    }

    /**
     * 文字列を取得します。<br>
     * @param key キー名
     * @param bundle パッケージ名
     * @param args 文字列に埋め込む値
     * @return 成功した場合、該当文字列を返します。
     *         失敗した場合、該当キーの文字列が取得できない時は、文字列に"???"+key+"???"を返します。
     */
    public static String get(String key, String bundle, String... args) {
        HbkMessageResouces msgs = HbkMessageResouces.getInstance();
        return msgs.get(key, bundle, args);
    }

    /**
     * 文字列表現を返します。<br>
     * @return "HbkMessage{locale:[ロケール], bundle:[パッケージ名], key:[キー], args:[引数]}"を返します。
     */
    @Override
    public String toString() {
        // A null args array prints as "null".
        return "HbkMessage{locale:" + this.locale + ", bundle:" + this.bundle + ", key:" + this.key
                + ", args:" + Arrays.toString(this.args) + "}";
    }
}
