package jp.co.fenritia.insuite.common.exception;

/**
 * The database stayed locked through every retry.
 */
public class DatabaseBusyException extends RuntimeException {

	private static final long serialVersionUID = 1L;
}
