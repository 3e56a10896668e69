package jp.co.fenritia.insuite.common.exception;

/**
 * The request has no logged-in session.
 */
public class NoSessionException extends RuntimeException {

	private static final long serialVersionUID = 1L;
}
