/*
 * Form for the process template screen, read and written by the template action. view and action
 * pick the screen mode and step by comparison with the constants here; view starts as the view
 * constant and action as empty, which the action handles as a plain reload. itemId lists the row
 * ids sent back by the page, empty by default; emptyItemId is the id given to an appended blank
 * row, and updateResult stays -1 until a save stores its result.
 */
package jp.co.fenritia.hibiki.smartdb.sanction;

import jp.co.fenritia.insuite.common.form.HibikiActionForm;

public class SanctionProcessTemplateForm extends HibikiActionForm {

	private static final long serialVersionUID = -3817477448213691286L;

	public static final String VIEW_VIEW = "view";

	public static final String VIEW_EDIT = "eidt";

	public static final String ACTION_UPDATE = "update";

	public static final String ACTION_APPEND_ROW = "appendRow";

	public static final String ACTION_UPLOAD = "uploadFile";

	private String view = VIEW_VIEW;

	private String action = "";


	private int updateResult = -1;

	private String[] itemId = new String[0];

	private int emptyItemId = 0;

	private boolean portlet;

	public void setView(String view) {
		this.view = view;
	}

	public String getView() {
		return view;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getAction() {
		return action;
	}


	public void setUpdateResult(int updateResult) {
		this.updateResult = updateResult;
	}

	public int getUpdateResult() {
		return updateResult;
	}

	public void setItemId(String[] itemId) {
		this.itemId = itemId;
	}

	public String[] getItemId() {
		return this.itemId;
	}

	public void setEmptyItemId(int emptyItemId) {
		this.emptyItemId = emptyItemId;
	}

	public int getEmptyItemId() {
		return this.emptyItemId;
	}

	public void setPortlet(boolean portlet) {
		this.portlet = portlet;
	}

	public boolean isPortlet() {
		return this.portlet;
	}

}
