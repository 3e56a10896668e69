/*
 * Checked exception for document lock errors, with an optional message.
 */
package jp.co.fenritia.insuite.smartcab.lock;

public class DocLockException extends Exception {

	private static final long serialVersionUID = 3773104565503651198L;

	public DocLockException(){

	}

	public DocLockException(String errMessage){
		super(errMessage);
	}

}
