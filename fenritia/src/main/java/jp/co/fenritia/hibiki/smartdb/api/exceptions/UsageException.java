/*
 * Checked exception that can carry an optional message but no cause.
 */
package jp.co.fenritia.hibiki.smartdb.api.exceptions;

public class UsageException extends Exception {

	private static final long serialVersionUID = 1L;

	public UsageException() {
		super();
	}

	public UsageException(String message) {
		super(message);
	}
}
