package jp.co.fenritia.insuite.common.session;

/**
 * A session that exists but can no longer be used; the user has to sign in again.
 */
public class SessionException extends Exception {

	private static final long serialVersionUID = 1L;

	/** The session was idle longer than the session timeout. */
	public static final int TIMEOUT = 1;

	/** The owner of the session no longer exists or is disabled. */
	public static final int INVALID_OWNER = 2;

	private final int errorCode;

	public SessionException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
