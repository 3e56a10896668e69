/*
 * Carries the values of a binder's script-editing request as a serializable form bean. Each setter
 * stores its value and each getter returns it, with no checks.
 */
package jp.co.fenritia.hibiki.smartdb.documentcontrol;

import jp.co.fenritia.insuite.brd.form._BRDActionForm;

/**
 * Action form of a binder's document control script: the hook type, its source and enabled flag.
 */
public class DocumentControlForm extends _BRDActionForm {
	private static final long serialVersionUID = 1L;
	/**
	 * A primitive long, so a request that never sets it leaves 0.
	 */
	private long binderId;
	private String hookType;
	private String source;
	/**
	 * Both flags are primitive booleans and read false until set.
	 */
	private boolean enabled;
	private boolean edited;

	public long getBinderId() {
		return binderId;
	}

	public void setBinderId(long binderId) {
		this.binderId = binderId;
	}

	public String getHookType() {
		return hookType;
	}

	public void setHookType(String hookType) {
		this.hookType = hookType;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEdited() {
		return edited;
	}

	public void setEdited(boolean edited) {
		this.edited = edited;
	}
}
