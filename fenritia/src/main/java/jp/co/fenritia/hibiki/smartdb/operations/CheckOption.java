/*
 * Checks one option in a choice item of each record during a bulk update. setAndValidateProperties
 * resolves the choice item and the "option" property, keeping the option's name and whether the
 * item is a radio or select item; update then checks that option, or writes the option name when
 * the record holds text data for the item.
 */
package jp.co.fenritia.hibiki.smartdb.operations;

import java.util.Map;

import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.impl.Choice;
import jp.co.fenritia.insuite.smartcab.impl.ChoiceData;
import jp.co.fenritia.insuite.smartcab.impl.ChoiceItem;
import jp.co.fenritia.insuite.smartcab.impl.RadioItem;
import jp.co.fenritia.insuite.smartcab.impl.SelectItem;
import jp.co.fenritia.insuite.smartcab.impl.TextData;

import org.apache.struts.action.ActionMessages;

public class CheckOption implements DataRecordUpdateOperation, PropertyValidation {
	private FormItemValidations validations;
	private Choice check;
	private String checkName;
	private boolean radio;

	@Override
	public boolean update(DataRecord record) throws ActionErrorException {
		FormItem formItem = validations.getFormItem();
		validations.checkCanEditIt(record, formItem);
		FormItemData formItemData =  record.getData(formItem);
		// For text data the current toString is compared with the option name; equal text returns
		// false without writing.
		if(formItemData instanceof TextData){
			if (checkName.equals(formItemData.toString())) return false;
			((TextData)formItemData).setValue(checkName);
			return true;
		}
		ChoiceData data = (ChoiceData) formItemData;
		if (data.contains(check.getId()))
			return false;
		// Radio and select items clear their choices first, so one with B checked ends with only
		// A, while other choice items keep B and add A.
		if (radio) data.clear();
		data.setChecked(check);
		return true;
	}

	@Override
	public boolean setAndValidateProperties(Map<String, Object> properties, ActionMessages errors) {
		validations = new FormItemValidations();
		if (!validations.init(properties, errors))
			return false;
		if (!validations.validateItemType(errors, ChoiceItem.class))
			return false;
		ChoiceItem item = (ChoiceItem) validations.getFormItem();

		check = OperationProperties.getChoice(properties, "option", item, errors);
        if (check == null)
        	return false;
    	checkName = ((Choice)check).getName();
        radio = item instanceof RadioItem || item instanceof SelectItem;
        return true;
	}
}
