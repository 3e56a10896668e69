package jp.co.fenritia.insuite.common.exception;

/**
 * A failure that the caller may pass over, keeping the previous value.
 */
public class IgnoreableException extends RuntimeException {

	private static final long serialVersionUID = 1L;
}
