/*
 * Runtime exception for lookup failures that carries an int code alongside the usual message and
 * cause. Constructors without a code set ERR_UNKNOWN, and those given one store it through
 * setErrorCode. getActionErrorException turns the code into an ActionErrorException for reporting,
 * or into null when the lookup was cancelled.
 */
package jp.co.fenritia.insuite.smartcab.impl.dyna;

import jp.co.fenritia.insuite.common.exception.ActionErrorException;

public class LookupException extends RuntimeException {

	private static final long serialVersionUID = -8818939380905603546L;

	public static final int ERR_NO_RIGHT_TO_ACCESS = 10;
	public static final int ERR_CANCEL_LOOKUP = 11;
	public static final int ERR_UNKNOWN = 99;

	/**
	 * Any int is accepted here; only 10 and 11 get their own handling in getActionErrorException.
	 */
	private int errorCode;

	public LookupException() {
		super();
		errorCode = ERR_UNKNOWN;
	}

	public LookupException(int errorCode) {
		super();
		setErrorCode(errorCode);
	}

	public LookupException(String message) {
		super(message);
		errorCode = ERR_UNKNOWN;
	}

	public LookupException(String message, int errroCode) {
		super(message);
		setErrorCode(errroCode);
	}

	public LookupException(String message, Throwable cause) {
		super(message, cause);
		errorCode = ERR_UNKNOWN;
	}

	public LookupException(String message, Throwable cause, int errorCode) {
		super(message, cause);
		setErrorCode(errorCode);
	}

	public LookupException(Throwable cause) {
		super(cause);
		errorCode = ERR_UNKNOWN;
	}

	public LookupException(Throwable cause, int errorCode) {
		super(cause);
		setErrorCode(errorCode);
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	/**
	 * Every code other than ERR_NO_RIGHT_TO_ACCESS and ERR_CANCEL_LOOKUP, ERR_UNKNOWN included,
	 * maps to the nullPointer message key. ERR_CANCEL_LOOKUP yields null, so callers must check
	 * before throwing the result.
	 */
	public ActionErrorException getActionErrorException() {
		ActionErrorException actionErrorException = null;

		switch (errorCode) {
			case ERR_NO_RIGHT_TO_ACCESS:
				actionErrorException = new ActionErrorException("smartcab.error.lookup.noRightToAccess", "CAB");
				break;
			case ERR_CANCEL_LOOKUP:
				actionErrorException = null;
				break;
			default:
				actionErrorException = new ActionErrorException("smartcab.error.lookup.nullPointer", "CAB");
		}

		return actionErrorException;
	}
}
