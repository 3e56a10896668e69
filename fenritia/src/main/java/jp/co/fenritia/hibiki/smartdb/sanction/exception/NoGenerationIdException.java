/*
 * Unchecked exception whose message always reads "request no generationId"; it takes no arguments
 * and wraps no cause.
 */
package jp.co.fenritia.hibiki.smartdb.sanction.exception;

/**
 * 未設定世代エラーを表す。
 *
 */
public class NoGenerationIdException extends RuntimeException {

    private static final long serialVersionUID = -4141304661034875731L;

    /**
     * コンストラクタ
     */
    public NoGenerationIdException() {
        super("request no generationId");
    }
}
