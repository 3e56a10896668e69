/*
 * Unchecked exception for the search server that carries an integer type code next to its message;
 * code 100 marks an exceeded concurrent-access limit.
 */
package jp.co.fenritia.hibiki.smartdb.luxor;

/**
 * Luxorの例外。
 *
 */
public class LuxorException extends  RuntimeException {


    private static final long serialVersionUID = -8592599237304815311L;

    /**
     * Luxorで同時実行数が制限を超えた場合
     */
    public static final int TooManyAccessException = 100;

    private int type;

    public int getType() {
        return type;
    }

    public LuxorException(String message, int type) {
        super(message);
        this.type = type;
    }

}
