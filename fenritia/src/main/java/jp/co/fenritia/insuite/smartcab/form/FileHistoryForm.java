package jp.co.fenritia.insuite.smartcab.form;

import org.apache.struts.action.ActionForm;

/**
 * Parameters of the file history screen: action ("history", "version", "tmp" or none for
 * the latest), the file data id, its cabinet, the version number and the upload target.
 */
public class FileHistoryForm extends ActionForm {

	private static final long serialVersionUID = 1L;

	private String action;
	private String target;
	private long id;
	private long cabinetId;
	private int version;

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getCabinetId() {
		return cabinetId;
	}

	public void setCabinetId(long cabinetId) {
		this.cabinetId = cabinetId;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}
}
