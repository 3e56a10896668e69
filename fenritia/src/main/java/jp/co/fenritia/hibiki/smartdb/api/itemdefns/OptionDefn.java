/*
 * Holds one choice of an option list: its numeric id, its display name, whether it is preselected
 * and whether it is disabled, all set only by the constructor.
 */
package jp.co.fenritia.hibiki.smartdb.api.itemdefns;

/**
 * One option of a check box, radio or select item definition.
 */
public class OptionDefn {

	private int id;
	private String name;
	private boolean defaultFlag;
	private boolean disabled;

	public OptionDefn(int id, String name, boolean defaultFlag, boolean disabled) {
		this.id = id;
		this.name = name;
		this.defaultFlag = defaultFlag;
		this.disabled = disabled;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean isDefaultFlag() {
		return defaultFlag;
	}

	public boolean isDisabled() {
		return disabled;
	}
}
