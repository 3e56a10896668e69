/*
 * Adds a fixed number to a numeric item of each record in a bulk update. setAndValidateProperties
 * must run first: it resolves the item through FormItemValidations, requires a NumberItem, and
 * reads the "amount" property that update later applies.
 */
package jp.co.fenritia.hibiki.smartdb.operations;

import java.math.BigDecimal;
import java.util.Map;

import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.impl.NumberData;
import jp.co.fenritia.insuite.smartcab.impl.NumberItem;

import org.apache.struts.action.ActionMessages;

public class Add implements PropertyValidation, DataRecordUpdateOperation {
	private FormItemValidations validations;
	private BigDecimal amount;
	
	@Override
	public boolean setAndValidateProperties(Map<String, Object> properties, ActionMessages errors) {
		validations = new FormItemValidations();
		if(!validations.init(properties, errors)) {
			return false;
		}
    	if (!validations.validateItemType(errors, NumberItem.class)) {
    		return false;
    	}
    	
    	amount = OperationProperties.getBigDecimal(properties, "amount", errors);
    	if (amount == null) return false;
    	// With a null amount update returns false, so a zero amount is reported as no change to
    	// the record.
    	if (amount.signum() == 0) amount = null; //0なら加算必要なし
    	return true;
	}

	@Override
	public boolean update(DataRecord record) throws ActionErrorException {
		FormItem formItem = validations.getFormItem();
		validations.checkCanEditIt(record, formItem);
		if (amount == null) return false;
		NumberData data = (NumberData) record.getData(validations.getFormItem());
		BigDecimal value = data.getValue();
		// A null value takes the amount itself, so null plus 3 gives 3, while 5 plus 3 gives 8.
		data.setValue(value != null ? value.add(amount) : amount);
		return true;
	}
}
