/*
 * Checked exception that can carry an optional message but no cause.
 */
package jp.co.fenritia.hibiki.smartdb.api.exceptions;

public class LockException extends Exception {

	private static final long serialVersionUID = 1L;

	public LockException() {
		super();
	}

	public LockException(String message) {
		super(message);
	}
}
