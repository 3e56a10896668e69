/*
 * Checks the initial display row count of a choice item's search box. Only when that item's select
 * method is "multi" must the value parse as an integer greater than zero; otherwise an error
 * message is added under the property's key.
 */
package jp.co.fenritia.hibiki.smartdb.editview.validation;

import java.util.Map;

import jp.co.fenritia.hibiki.smartdb.editview.EditViewForm;
import jp.co.fenritia.hibiki.smartdb.editview.TableViewImpl;
import jp.co.fenritia.insuite.system.velocity.HibikiActionMessage;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionMessages;

public class ChoiceItemValidator extends EditViewValidator {
	
	@Override
	public boolean validate(EditViewForm actionForm, TableViewImpl tableView,
			Map.Entry<String, String> property, ActionMessages message) {
		if(StringUtils.isEmpty(property.getValue())) return true;
		
		// The item key is the text before the first underscore; for example, property "12_rows"
		// gives item key "12", whose select method is read from "12_searchBoxSelectMethod".
		String[] key_prop = StringUtils.split(property.getKey(), '_');
		final String itemKey = key_prop[0];
		String selectMethod = actionForm.getColumnDetail(itemKey+"_searchBoxSelectMethod");
		if(StringUtils.isNotEmpty(selectMethod) && "multi".equals(selectMethod)) {
			try {
				// "0", "-3" and text such as "abc" all add the same message and return false,
				// while "5" passes.
				int intValue = Integer.parseInt(property.getValue());
				if (intValue > 0) return true;
				else {
					message.add(property.getKey(), new HibikiActionMessage("EditView.SearchColumns.selectItem.initialDisplayRowNum.validator.error", "BRD_EditView"));
					return false;
				}
			} catch (NumberFormatException nfe) {
				message.add(property.getKey(), new HibikiActionMessage("EditView.SearchColumns.selectItem.initialDisplayRowNum.validator.error", "BRD_EditView"));
				return false;
			}
		}
		return true;
	}

}
