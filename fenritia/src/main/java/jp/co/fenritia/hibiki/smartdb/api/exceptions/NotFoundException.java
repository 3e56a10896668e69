/*
 * Checked exception with an optional message or a wrapped cause; with a cause, its message comes
 * from the cause's toString.
 */
package jp.co.fenritia.hibiki.smartdb.api.exceptions;

public class NotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public NotFoundException() {
		super();
	}

	public NotFoundException(String message) {
		super(message);
	}

	public NotFoundException(Throwable e) {
		super(e);
	}
}
