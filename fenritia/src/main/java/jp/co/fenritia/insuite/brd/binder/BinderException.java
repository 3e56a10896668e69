/*
 * Checked exception for binder operations. It carries an integer error code alongside the usual
 * message and cause. The code stays ERR_UNKNOWN unless a constructor that takes a code, or
 * setErrorCode, sets it.
 */
package jp.co.fenritia.insuite.brd.binder;

public class BinderException extends Exception {

    private static final long serialVersionUID = 1L;
    
    /**
     * Starts as ERR_UNKNOWN (0), and constructors without an int code leave it at that value.
     */
    private int error_code = ERR_UNKNOWN;
    
    public final static int ERR_UNKNOWN = 0;

    public final static int ERR_RUNTIME = 1;

    public final static int ERR_TOO_SHORT_STRING = 2;

    public final static int ERR_MUST_NOT_BE_NULL = 3;
    
    public void setErrorCode(int error_code) {
        this.error_code = error_code;
    }

    public int getErrorCode() {
        return this.error_code;
    }

    /**
     * Creates a new instance of BinderException
     */
    public BinderException() {
    }

    /**
     * Constructors that take an int code store it after the superclass call. The value is not
     * checked against the ERR_ constants.
     */
    public BinderException(int code) {
        super();
        this.setErrorCode(code);
    }

    public BinderException(String message) {
        super(message);
    }
    
    public BinderException(String message, int code) {
        super(message);
        this.setErrorCode(code);
    }

    public BinderException(String message, Throwable cause) {
        super(message, cause);
    }
    
    public BinderException(String message, Throwable cause,int code) {
        super(message, cause);
        this.setErrorCode(code);
    }

    public BinderException(Throwable cause) {
        super(cause);
    }

    public BinderException(Throwable cause,int code) {
        super(cause);
        this.setErrorCode(code);
    }
}
