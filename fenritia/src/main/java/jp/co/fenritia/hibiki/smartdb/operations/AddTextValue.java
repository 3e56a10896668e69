/*
 * Joins a fixed string to a text item of each record in a bulk update, before or after the current
 * text. setAndValidateProperties resolves the item and reads "value" and the optional
 * "subOperation"; update then writes the joined text.
 */
package jp.co.fenritia.hibiki.smartdb.operations;

import java.util.Map;

import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.impl.TextData;
import jp.co.fenritia.insuite.system.velocity.HibikiActionMessage;

import org.apache.struts.action.ActionMessages;

public class AddTextValue implements PropertyValidation, DataRecordUpdateOperation {
	private FormItemValidations validations;
	private String strValue;
	private String subOperation;
	
	@Override
	public boolean setAndValidateProperties(Map<String, Object> properties, ActionMessages errors) {
		validations = new FormItemValidations();
		if(!validations.init(properties, errors)) {
    		return false;
		}
		strValue = OperationProperties.getString(properties, "value", errors);
    	if (strValue == null) {
    		errors.add(SetValue.class.getName(), new HibikiActionMessage("Document.BulkUpdate.message.nullStringValue", "BRD"));
    		return false;
    	}
    	// subOperation may be null; update treats null the same as "front".
    	subOperation = OperationProperties.getString(properties, "subOperation", errors);
    	return true;
	}

	@Override
	public boolean update(DataRecord record) throws ActionErrorException {
		FormItem formItem = validations.getFormItem();
		validations.checkCanEditIt(record, formItem);
		TextData textData = (TextData) record.getData(validations.getFormItem());
		String value = textData.getValue();
		// Null and "front" prepend, so value "X" on text "abc" gives "Xabc", while "rear" gives
		// "abcX"; a null current text becomes just "X", and any other subOperation leaves the text
		// unchanged.
		if(subOperation==null)
			textData.setValue(value != null ? strValue + value : strValue);
		if("front".equals(subOperation))
			textData.setValue(value != null ? strValue + value : strValue);
		if("rear".equals(subOperation))
			textData.setValue(value != null ? value+strValue  : strValue);
		// Returns true even when subOperation matched none of the cases above.
		return true;
	}
}
