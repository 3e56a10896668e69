package jp.co.fenritia.insuite.common.exception;

import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.system.velocity.HibikiActionMessage;

import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * An error for the user: a message key of a resource bundle, with the values that fill it in.
 */
public class ActionErrorException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final String key;
	private final String bundle;
	private final Object[] values;

	public ActionErrorException(String key, String bundle, Object... values) {
		super(key);
		this.key = key;
		this.bundle = bundle;
		this.values = values;
	}

	public ActionErrorException(Throwable cause, String key, String bundle, Object... values) {
		this(key, bundle, values);
		initCause(cause);
	}

	public String getKey() {
		return key;
	}

	public String getBundle() {
		return bundle;
	}

	public Object[] getValues() {
		return values;
	}

	public ActionMessage getError() {
		return new HibikiActionMessage(key, bundle, values);
	}

	public void addToActionErrorsForProperty(ActionMessages errors, String property) {
		errors.add(property, getError());
	}

	/**
	 * Makes this exception the cause of the given one and returns it, to be thrown by the caller.
	 */
	public <T extends Throwable> T setAsCauseFor(T t) {
		t.initCause(this);
		return t;
	}

	/**
	 * The message in the request's language; null without a key (a holder of several errors).
	 */
	@Override
	public String getMessage() {
		return key != null ? new HibikiMessageTool().get(key, bundle, values) : null;
	}

	/**
	 * The first ActionErrorException in the cause chain of e, or null.
	 */
	public static ActionErrorException extractActionErrorException(Throwable e) {
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (t instanceof ActionErrorException) {
				return (ActionErrorException) t;
			}
		}
		return null;
	}

	/**
	 * Throws e as an ActionErrorException: the one in its cause chain, or a general error.
	 */
	public static void fire(Throwable e) {
		ActionErrorException ae = extractActionErrorException(e);
		throw ae != null ? ae : new ActionErrorException(e, "error.message.exception", "HBK");
	}
}
