package jp.co.fenritia.insuite.system.velocity;

import java.util.Iterator;

import jp.co.fenritia.insuite.common.exception.ActionErrorException;

import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * An action message that names the resource bundle its key is in.
 */
public class HibikiActionMessage extends ActionMessage {

	private static final long serialVersionUID = 1L;

	private final String bundle;

	public HibikiActionMessage(String key, String bundle) {
		super(key);
		this.bundle = bundle;
	}

	public HibikiActionMessage(String key, String bundle, Object[] values) {
		super(key, values);
		this.bundle = bundle;
	}

	/**
	 * The message of an exception: the key, bundle and values of the {@link ActionErrorException}
	 * that it is or that its causes hold (e.g. a refused key's IllegalArgumentException), the
	 * exception's own text otherwise.
	 */
	public HibikiActionMessage(Throwable e) {
		this(e, ActionErrorException.extractActionErrorException(e));
	}

	private HibikiActionMessage(Throwable e, ActionErrorException a) {
		super(a != null ? a.getKey() : String.valueOf(e.getLocalizedMessage()), a != null ? a.getValues() : null);
		this.bundle = a != null ? a.getBundle() : null;
		this.resource = a != null;
	}

	public String getBundle() {
		return bundle;
	}

	/**
	 * An exception to throw for the messages: the first one when there is any, otherwise the
	 * given key.
	 */
	public static ActionErrorException getException(ActionMessages messages, String key, String bundle) {
		if (messages != null) {
			Iterator<?> it = messages.get();
			if (it.hasNext()) {
				Object m = it.next();
				if (m instanceof HibikiActionMessage) {
					HibikiActionMessage h = (HibikiActionMessage) m;
					return new ActionErrorException(h.getKey(), h.getBundle(), h.getValues());
				}
			}
		}
		return new ActionErrorException(key, bundle);
	}
}
