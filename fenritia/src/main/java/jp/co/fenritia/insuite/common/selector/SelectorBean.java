package jp.co.fenritia.insuite.common.selector;

import java.io.Serializable;

/**
 * What a selector window reported back to its form: the selector's name and type, the event (e.g. "commit",
 * "remove") and its parameter.
 */
public class SelectorBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String type;
	private String event;
	private String param;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getEvent() {
		return event;
	}

	public void setEvent(String event) {
		this.event = event;
	}

	public String getParam() {
		return param;
	}

	public void setParam(String param) {
		this.param = param;
	}
}
