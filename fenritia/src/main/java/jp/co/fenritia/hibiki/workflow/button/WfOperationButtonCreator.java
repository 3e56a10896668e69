/*
 * Supplies the workflow history button to the operation-button framework in three ways: by id
 * lookup, as a per-record list filtered by visibility, and as an unfiltered list for settings
 * screens. Every button is a fresh WorkflowHistoryButton, and only the per-record path asks the
 * button whether it applies to the given binder and record.
 */
package jp.co.fenritia.hibiki.workflow.button;

import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.hibiki.smartdb.button.OperationButton;
import jp.co.fenritia.hibiki.smartdb.button.OperationButtonFactory;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.DataRecord;

import org.apache.commons.lang.StringUtils;

/**
 * Class for creation operation buttons of workflow.
 * (1) WorkflowHistoryButton
 */
public class WfOperationButtonCreator implements OperationButtonFactory {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public OperationButton getOperationButton(String buttonId, Binder binder,
			DataRecord dataRecord, Account account) {
		// StringUtils.equals is null-safe, so a null id or any other id falls through to the null
		// result.
		if (StringUtils.equals(buttonId, WorkflowHistoryButton.typeDescriptor)) {
			return new WorkflowHistoryButton();
		}
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<OperationButton> getOperationButtonList(Binder binder,
			DataRecord dataRecord, Boolean isPopup, Boolean isPortlet,
			Account account) {
		List<OperationButton> btnList = new ArrayList<OperationButton>();
		OperationButton historyBtn = new WorkflowHistoryButton(binder, dataRecord);
		try {
			// Visibility is decided by the button itself; an invisible button leaves the returned
			// list empty.
			if (historyBtn.isVisible(binder, dataRecord, account)) {
				btnList.add(historyBtn);
			}
		} catch (BinderException e) {
			// A BinderException is only printed, and the caller still gets the list as built so
			// far, here empty.
			e.printStackTrace();
		}
		return btnList;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<OperationButton> getOperationButtonsForSetting(Binder binder) {
		List<OperationButton> btnList = new ArrayList<OperationButton>();
		// No visibility check is made here, so the settings list always holds exactly one button,
		// whatever binder is passed.
		OperationButton historyBtn = new WorkflowHistoryButton();
		btnList.add(historyBtn);
		return btnList;
	}
}
