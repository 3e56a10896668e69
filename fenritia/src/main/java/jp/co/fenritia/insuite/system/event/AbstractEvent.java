/*
 * Keeps an event's type, fixed at construction, with named serializable properties that callers
 * add and read back by name.
 */
package jp.co.fenritia.insuite.system.event;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * An event of a named type carrying named properties.
 */
public abstract class AbstractEvent implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String type;
	private final Map<String, Serializable> properties = new HashMap<String, Serializable>();

	protected AbstractEvent(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public void setProperty(String name, Serializable value) {
		// Setting a name again replaces its value; getProperty gives null for a name never set.
		properties.put(name, value);
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}
}
