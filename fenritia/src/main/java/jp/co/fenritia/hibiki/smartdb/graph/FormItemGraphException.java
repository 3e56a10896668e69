package jp.co.fenritia.hibiki.smartdb.graph;

/**
 * スマートDB項目グラフ処理時のException
 */
public class FormItemGraphException extends Exception {

    /** シリアル番号 */
    private static final long serialVersionUID = 1L;

    /** ランタイムException */
    public static final int ERR_RUNTIME = 97;
    /** NULL ポインターException */
    public static final int ERR_NULL_POINTER = 98;
    /** 未知のException */
    public static final int ERR_UNKNOWN = 99;

    /**
     * エラーコード
     */
    private int errCode = 0;

    /**
     * エラーコードを設定する
     * @param errorCode エラーコード
     */
    @SuppressWarnings("unused")
    private void setErrorCode(int errorCode) {

        // The setter is private, so a code can only be given through a constructor.
        errCode = errorCode;
    }

    /**
     * エラーコードを取得する
     * @return エラーコード
     */
    @SuppressWarnings("unused")
    public int getErrorCode() {

        return errCode;
    }

    /**
     * 初期化処理(未知のエラー)
     */
    public FormItemGraphException() {
        super();
        // The no-argument constructor records ERR_UNKNOWN (99).
        setErrorCode(ERR_UNKNOWN);
    }

    /**
     * 初期化処理
     * @param errCode エラーコード
     */
    public FormItemGraphException(int errCode) {

        super();
        setErrorCode(errCode);
    }

    /**
     * 初期化処理
     * @param message エラーメッセージ
     */
    public FormItemGraphException(String message) {
        // Constructors without a code parameter, other than the no-argument one, leave the code at
        // 0. FormItemGraph throws with this one.
        super(message);
    }

    /**
     * 初期化処理
     * @param message エラーメッセージ
     * @param errCode エラーコード
     */
    public FormItemGraphException(String message, int errCode) {

        super(message);
        setErrorCode(errCode);
    }

    /**
     * 初期化処理
     * @param cause 原因
     */
    public FormItemGraphException(Throwable cause) {
        super(cause);
    }

    /**
     * 初期化処理
     * @param cause 原因
     * @param errCode エラーコード
     */
    public FormItemGraphException(Throwable cause, int errCode) {

        super(cause);
        setErrorCode(errCode);
    }

    /**
     * 初期化処理
     * @param message エラーメッセージ
     * @param cause 原因
     */
    public FormItemGraphException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * 初期化処理
     * @param message エラーメッセージ
     * @param cause 原因
     * @param errCode エラーコード
     */
    public FormItemGraphException(String message, Throwable cause, int errCode) {

        super(message, cause);
        setErrorCode(errCode);
    }
}
