package jp.co.fenritia.hibiki.smartdb.api.exceptions;

/**
 * 権限例外
 */
public class AuthorityException extends Exception {
    /**
     * Checked exception (extends Exception), so callers must catch it or declare it.
     */
    private static final long serialVersionUID = 1L;

    /**
     * コンストラクタ
     */
    public AuthorityException() {
        super();
    }

    /**
     * コンストラクタ
     * 
     * @param message エラーメッセージ
     */
    public AuthorityException(String message) {
        super(message);
    }

    /**
     * コンストラクタ
     * 
     * @param e throwable
     */
    public AuthorityException(Throwable e) {
        super(e);
    }

    /**
     * コンストラクタ
     * 
     * @param message エラーメッセージ
     * @param e throwable
     */
    public AuthorityException(String message, Throwable e) {
        super(message, e);
    }

}
