package jp.co.fenritia.hibiki.smartdb.helper;

/**
 * フックポイントの例外を定義します。
 */
public class BinderHookPointsException extends RuntimeException{
	/**
	 * This exception is unchecked, so it needs no throws clauses. The fixed serial version keeps
	 * serialized forms compatible.
	 */
	private static final long serialVersionUID = 1970165975770683176L;
	
	/**
	 * コンストラクタ
	 */
	public BinderHookPointsException() {
	}

	/**
	 * コンストラクタ
	 * @param message
	 * @param cause
	 */
	public BinderHookPointsException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * コンストラクタ
	 * @param message
	 */
	public BinderHookPointsException(String message) {
		super(message);
	}

	/**
	 * コンストラクタ
	 * @param cause
	 */
	public BinderHookPointsException(Throwable cause) {
		super(cause);
	}

}
