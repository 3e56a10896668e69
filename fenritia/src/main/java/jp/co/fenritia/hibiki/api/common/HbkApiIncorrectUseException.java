/*
 * Carries a message key, a bundle name and string arguments for an API misuse, and can hand them
 * back as an HbkMessage.
 */
package jp.co.fenritia.hibiki.api.common;

import jp.co.fenritia.insuite.common.exception.ActionErrorException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * API仕様に反した使い方をしたときに発生します。<br>
 */
public class HbkApiIncorrectUseException extends ActionErrorException {
    /** SERIAL_VERSION_UID */
    private static final long serialVersionUID = 1L;

    /** LOGGER */
    private static Log log = LogFactory.getLog(HbkApiIncorrectUseException.class);

    /**
     * コンストラクタ<br>
     * @param key キー
     * @param bundle パッケージ名
     * @param args argsの引数
     */
    public HbkApiIncorrectUseException(String key, String bundle, String... args) {
        // The cast passes the varargs array as the argument array itself, rather than as a single
        // Object element.
        super(key, bundle, (Object[]) args);
    }

    /**
     * HibikiMessageに変換して返す<br>
     * @return HbkMessage
     */
    public HbkMessage getHbkMessage() {
        // The cast holds while getValues() returns the String array that the constructor passed
        // up.
        return HbkMessage.create(this.getKey(), this.getBundle(), (String[]) this.getValues());
    }
}
