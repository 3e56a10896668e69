package jp.co.fenritia.hibiki.smartdb.doclike;

import java.io.Serializable;

import net.sf.json.JSONObject;

/**
 * One like definition of a binder (one entry of the meta block's like data), with the count and
 * the "already added by the user" flag of one document.
 */
public class DocumentLikeBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private boolean enable;
	private String addLabel;
	private String removeLabel;
	private String icon;
	private int count;
	private boolean added;

	/**
	 * Reads one like data entry: {"id":1, "enable":true, "addLabel":"..", "removeLabel":"..", "icon":".."}.
	 */
	public DocumentLikeBean(JSONObject json) {
		this.id = json.optInt("id");
		this.enable = json.optBoolean("enable", false);
		this.addLabel = json.optString("addLabel");
		this.removeLabel = json.optString("removeLabel");
		this.icon = json.optString("icon");
	}

	public int getId() {
		return id;
	}

	public boolean isEnable() {
		return enable;
	}

	public String getAddLabel() {
		return addLabel;
	}

	public String getRemoveLabel() {
		return removeLabel;
	}

	public String getIcon() {
		return icon;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public boolean isAdded() {
		return added;
	}

	public void setAdded(boolean added) {
		this.added = added;
	}
}
