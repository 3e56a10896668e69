/*
 * Action button shown only in edit mode that sets a fixed status message and returns null, leaving
 * the follow-up page to the caller. Its title is looked up by a fixed key in the BRD bundle for
 * the request locale.
 */
package jp.co.fenritia.insuite.brd.button;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.brd.button.ButtonForm.DisplayMode;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

public class SaveDocument extends ActionButton {

	@Override
	public boolean runDocumentUpdateBeforeButtonAction() {
		// Returning true asks for the document update before execute runs.
		return true;
	}

	@Override
	protected String execute(DatabaseSession databaseSession, HttpServletRequest request, HttpServletResponse response) throws Exception {
		setMessage("Hello, I just saved the world.");
		// In edit mode, ButtonAction turns this null into the update or insert URL.
		return null;
	}

	private static final HibikiMessageTool messages = new HibikiMessageTool();

	@Override
	public String getLinkTitle() {
		// This replaces the base key lookup, so any key set through setLocalizedLinkTitleKey is
		// ignored.
		return SaveDocument.messages.get(
				SessionValidator.getRequestLocale(),
                "button.regist",
				"BRD"
		);
	}

	@Override
	protected boolean checkVisibility() throws Exception {
		return getMode() == DisplayMode.edit;
	}

}
