package jp.co.fenritia.insuite.brd.form;

/**
 * Form of the administrator settings screen; action is "commit" to save the edited list.
 */
public class EditAdministratorsForm extends _BRDActionForm {

	private static final long serialVersionUID = 1L;

	private String action;

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}
}
