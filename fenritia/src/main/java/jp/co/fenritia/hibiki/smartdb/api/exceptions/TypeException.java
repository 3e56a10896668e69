/*
 * Checked exception that can carry an optional message but no cause.
 */
package jp.co.fenritia.hibiki.smartdb.api.exceptions;

public class TypeException extends Exception {

	private static final long serialVersionUID = 1L;

	public TypeException() {
		super();
	}

	public TypeException(String message) {
		super(message);
	}
}
