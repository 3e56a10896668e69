/*
 * Checked exception of the role code, carrying a message or wrapping the underlying cause.
 */
package jp.co.fenritia.insuite.common.role;

public class RoleException extends Exception {

	private static final long serialVersionUID = 1L;

	public RoleException(String message) {
		super(message);
	}

	public RoleException(Throwable cause) {
		super(cause);
	}
}
