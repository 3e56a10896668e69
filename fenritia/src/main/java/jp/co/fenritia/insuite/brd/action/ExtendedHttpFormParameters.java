/*
 * Wraps the request parameters so that a caller can override selected values without changing the
 * request itself. Values set through the setters go into a local map as strings. Each getter looks
 * in that map first and falls back to the superclass only when the key is absent. A key stored
 * with a null value still counts as present, so it hides the request's value instead of falling
 * back.
 */
package jp.co.fenritia.insuite.brd.action;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * HttpRequestに埋め込むパラメータを、書き換えることができるようにしたクラス
 *
 */
class ExtendedHttpFormParameters extends HttpFormParameters {

    /**
     * ログ
     */
    private static Log log = LogFactory
            .getLog(ExtendedHttpFormParameters.class);

    /**
     * パラメータのキーと値のセット
     */
    Map<String, String> params = new HashMap<String, String>();

    /**
     * Constructor
     *
     * @param req HTTPリクエスト
     * @param user ユーザアカウント
     */
    protected ExtendedHttpFormParameters(HttpServletRequest req, Account user) {
        // createInstance passes a null user here.
        super(req, user);
    }

    @Override
    public Integer getIntParameter(String name) {
        // A value stored as "42" yields 42; a stored "abc" or a stored null makes Integer.valueOf
        // throw, and the method returns null without consulting the request.
        Integer value;
        if (this.params.containsKey(name)) {
            try {
                value = Integer.valueOf(this.params.get(name));
            } catch (NumberFormatException e) {
                if (ExtendedHttpFormParameters.log.isTraceEnabled()) {
                    ExtendedHttpFormParameters.log.trace(e.getMessage());
                }
                // 変換できないパラメータだった場合、nullを返す
                value = null;
            }
        } else {
            // Only keys never set locally are read from the wrapped request.
            value = super.getIntParameter(name);
        }
        return value;
    }

    @Override
    public Long getLongParameter(String name) {
        Long value;
        if (this.params.containsKey(name)) {
            // Same lookup rule as the int getter, parsed as a long.
            try {
                value = Long.valueOf(this.params.get(name));
            } catch (NumberFormatException e) {
                if (ExtendedHttpFormParameters.log.isTraceEnabled()) {
                    ExtendedHttpFormParameters.log.trace(e.getMessage());
                }
                // 変換できないパラメータだった場合、nullを返す
                value = null;
            }
        } else {
            value = super.getLongParameter(name);
        }
        return value;
    }

    @Override
    public String getParameter(String name) {
        // A key set to null returns null here, not the request's value.
        return (this.params.containsKey(name) ? this.params.get(name) : super
                .getParameter(name));
    }

    @Override
    public Map getParameterMap() {
        // Superclass entries go in first and local values after them, so a local value replaces a
        // request entry with the same key; local values are plain strings.
        Map map = new HashMap();
        map.putAll(super.getParameterMap());
        map.putAll(this.params);

        return map;
    }

    @Override
    public String[] getParameterValues(String name) {
        // An override always yields a one-element array, even if the request had several values; a
        // null override gives an array holding null.
        return (this.params.containsKey(name) ? new String[] { this.params
                .get(name) } : super.getParameterValues(name));
    }

    @Override
    public String getTrimmedParameter(String name) {
        String value;
        if (this.params.containsKey(name)) {
            // Null overrides stay null; others are passed through StringUtil.wtrim.
            value = this.params.get(name) != null ? StringUtil.wtrim(this.params
                    .get(name)) : null;
        } else {
            value = super.getTrimmedParameter(name);
        }
        return value;
    }

    /**
     * パラメータを設定する
     *
     * @param key キー
     * @param value 値
     */
    public void setParameter(String key, String value) {
        this.params.put(key, value);
    }

    /**
     * 整数値を設定する
     *
     * @param key キー
     * @param value 値
     */
    public void setIntParameter(String key, Integer value) {
        // Stores the decimal string, so setIntParameter("page", 3) makes getIntParameter("page")
        // return 3 and getParameter("page") return "3".
        this.params.put(key, value != null ? String.valueOf(value) : null);
    }

    /**
     * 長整数値を設定する
     *
     * @param key キー
     * @param value 値
     */
    public void setLongParameter(String key, Long value) {
        // A null argument stores a null entry, which then masks the request's value for this key.
        this.params.put(key, value != null ? String.valueOf(value) : null);
    }

    /**
     * instance generator.
     *
     * @param req HTTPリクエスト
     * @return ExtendedHttpFormParameters
     */
    static ExtendedHttpFormParameters createInstance(HttpServletRequest req) {
        // No user account is attached to instances built here.
        return new ExtendedHttpFormParameters(req, null);
    }
}
