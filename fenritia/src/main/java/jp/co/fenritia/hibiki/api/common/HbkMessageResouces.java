package jp.co.fenritia.hibiki.api.common;

import java.util.Arrays;
import java.util.Locale;
import java.util.Properties;

import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.CustomResources;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * メッセージリソースからテキストを取得します。<br>
 */
public class HbkMessageResouces {
    /** LOGGER */
    private static Log log = LogFactory.getLog(HbkMessageResouces.class);

    /** resouces */
    private HibikiMessageTool resouces = null;

    /**
     * コンストラクタ
     */
    private HbkMessageResouces() {
        // Every instance builds its own HibikiMessageTool.
        this.resouces = new HibikiMessageTool();
    }

    /**
     * インスタンスを取得します。<br>
     * @return インスタンス
     */
    public static HbkMessageResouces getInstance() {
        // This is not cached: each call builds a new instance and a new tool.
        return new HbkMessageResouces();
    }

    /**
     * 文字列を取得します。<br>
     * @param key キー名
     * @param bundle パッケージ名
     * @return 成功した場合、該当文字列を返します。
     *         失敗した場合、該当キーの文字列が取得できない時は、文字列に"???"+key+"???"を返します。
     */
    public String get(String key, String bundle) {
        // Null args select the tool's overload without arguments.
        return this.get((Locale) null, key, bundle, (String[]) null);
    }

    /**
     * 文字列を取得します。<br>
     * @param key キー名
     * @param bundle パッケージ名
     * @param args 文字列に埋め込む値
     * @return 成功した場合、該当文字列を返します。
     *         失敗した場合、該当キーの文字列が取得できない時は、文字列に"???"+key+"???"を返します。
     */
    public String get(String key, String bundle, String... args) {
        return this.get((Locale) null, key, bundle, args);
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
    public String get(Locale locale, String key, String bundle, String... args) {
        // A null locale falls back to the locale of the current request.
        if (locale == null) {
            locale = SessionValidator.getRequestLocale();
        }
        String msg = null;
        // Only null picks the overload without arguments; an empty array goes to the overload with
        // arguments.
        if (args == null) {
            msg = this.resouces.get(locale, key, bundle);
        } else {
            msg = this.resouces.get(locale, key, bundle, args);
        }

        // デバッグ時は未定義キーをログに出力する
        if (log.isDebugEnabled()) {
            // Diagnostics are built only when DEBUG is on.
            checkMessage(msg, locale, key, bundle, args);
        }
        return msg;
    }

    /**
     * 文字列を取得します。<br>
     * @param message メッセージ
     * @return 成功した場合、該当文字列を返します。
     *         失敗した場合、該当キーの文字列が取得できない時は、文字列に"???"+key+"???"を返します。
     */
    public String get(HbkMessage message) {
        // Unlike get(Locale, String, String, String...), this has no locale fallback, no null-args
        // routing and no debug check.
        return this.resouces.get(message.getLocale(), message.getKey(), message.getBundle(),
                message.getArgs());
    }

    /**
     * 文字列を取得します。<br>
     * @param locale ロケール
     * @param message メッセージ
     * @return 成功した場合、該当文字列を返します。
     *         失敗した場合、該当キーの文字列が取得できない時は、文字列に"???"+key+"???"を返します。
     */
    public String get(Locale locale, HbkMessage message) {
        return this.resouces.get(locale, message.getKey(), message.getBundle(), message.getArgs());
    }

    /**
     * デバッグモード時、メッセージリソースまたはカスタムリソースにメッセージが見つからない場合、<br>
     * 原因をログに書き出します。<br>
     * @param msg 検索結果
     * @param locale ロケール
     * @param key キー
     * @param bundle パッケージ名
     * @param args 引数
     */
    private void checkMessage(String msg, Locale locale, String key, String bundle, String... args) {
        if (log.isDebugEnabled()
                && (msg == null || msg.startsWith("???") && msg.endsWith("???"))) {
            Properties customResources = CustomResources.findResources(bundle, locale);
            if (customResources == null) {
                // For example, bundle "HbkApiCom" gives
                // "jp.co.fenritia.insuite.resources.HbkApiCom_Resources".
                String BUNDLE_PATH = "jp.co.fenritia.insuite.resources." + bundle + "_Resources";
                StringBuilder b = new StringBuilder();
                b.append("[Error]メッセージリソース上のメッセージが見つかりませんでした。\n");
                b.append("  バンドルファイルのPATHの候補:\n");
                b.append("  ・" + BUNDLE_PATH + ".properties\n");
                b.append("  ・" + BUNDLE_PATH + "_" + locale.toString() + ".properties\n");
                b.append("  キー: " + key + "\n");
                b.append("  引数: " + Arrays.toString(args) + "\n");
                // The new Throwable puts the caller's stack trace into the debug log.
                log.debug(b.toString(), new Throwable());
            } else {
                StringBuilder b = new StringBuilder();
                b.append("[Error]カスタムリソース上のメッセージが見つかりませんでした。\n");
                b.append("  カスタムリソースのバンドル:" + bundle + "\n");
                b.append("  キー: " + key + "\n");
                b.append("  引数: " + Arrays.toString(args) + "\n");
                log.debug(b.toString(), new Throwable());
            }
        }
    }

}
