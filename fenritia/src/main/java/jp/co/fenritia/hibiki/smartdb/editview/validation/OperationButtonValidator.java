/*
 * When the view is set to show a context menu, checks that at least one of the binder's operation
 * buttons is marked visible in the view. If none is, an error is added under
 * operation_showContextMenu. If one is, a chosen default button that the form marks "off" is
 * switched to "on" in both the view and the form.
 */
package jp.co.fenritia.hibiki.smartdb.editview.validation;

import java.util.List;
import java.util.Map;

import jp.co.fenritia.hibiki.smartdb.button.OperationButton;
import jp.co.fenritia.hibiki.smartdb.button.OperationButtonUtil;
import jp.co.fenritia.hibiki.smartdb.editview.EditViewForm;
import jp.co.fenritia.hibiki.smartdb.editview.TableViewImpl;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.system.velocity.HibikiActionMessage;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionMessages;

public class OperationButtonValidator extends EditViewValidator {

	@Override
	public boolean validate(EditViewForm actionForm, TableViewImpl tv,
			Map.Entry<String, String> property, ActionMessages message) {
		boolean result = true;

		// Only this exact stored value triggers the check; any other value returns true and leaves
		// the messages untouched.
		String showMenu = tv.getProperty("operation_showContextMenu");
		if("EditView.EditColumns.contextMenuShow.display".equals(showMenu)) {
			boolean valid = false;
			try {
				// A BinderException leaves valid false, so a failed button lookup is reported as
				// the no-setting error.
				List<OperationButton> buttonList = OperationButtonUtil.getOperationButtonsForSetting(actionForm.getBinder());
				for(OperationButton button : buttonList) {
					if("on".equals(tv.getProperty("operation_" + button.getId() + "_visible"))) {
						valid = true;
						break;
					}
				}
			} catch (BinderException e) {
				e.printStackTrace();
			}

			if(!valid) {
				result = addMessage("operation_showContextMenu", message, "EditView.EditColumns.contextMenuShow.noSetting.error", "BRD_EditView", "");
			}
			
			if(valid) {
				String defaultBtn = actionForm.getColumnDetail("operation_showContextMenu_default");
				// The default button's visibility is read from the form's column details, while
				// the loop above reads the view's properties; both are then set to "on".
				if(!StringUtils.isEmpty(defaultBtn) && "off".equals(actionForm.getColumnDetail("operation_" + defaultBtn + "_visible"))) {
					tv.setProperty("operation_" + defaultBtn + "_visible", "on");
					actionForm.setColumnDetail("operation_" + defaultBtn + "_visible", "on");
				}
			}
		}
		
		return result;
	}
	/**
	 * Adds the message only when a container is given, and always returns false so callers can
	 * assign the result directly.
	 */
	private boolean addMessage(String propertyName, ActionMessages messages, String key, String bundle, Object... params) {
		if (messages != null) {
			messages.add(propertyName, new HibikiActionMessage(key, bundle, params));
		}
		return false;
	}
}
