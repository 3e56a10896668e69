/*
 * Adds a set of accounts to an account item of each record in a bulk update.
 * setAndValidateProperties must be called first to resolve the item and read the "midList"
 * accounts; update then merges them into the record's account list.
 */
package jp.co.fenritia.hibiki.smartdb.operations;

import java.util.Map;

import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.impl.AccountChoiceItem;
import jp.co.fenritia.insuite.smartcab.impl.AccountListData;
import jp.co.fenritia.insuite.smartcab.impl.AccountListItem;
import jp.co.fenritia.insuite.system.velocity.HibikiActionMessage;

import org.apache.struts.action.ActionMessages;

public class AddAccounts implements PropertyValidation, DataRecordUpdateOperation {
	private FormItemValidations validations;
	private AccountList add;
	
	@Override
	public boolean setAndValidateProperties(Map<String, Object> properties, ActionMessages errors) {
		validations = new FormItemValidations();
		if(!validations.init(properties, errors)) {
			return false;
		}
    	// Both account list items and account choice items are accepted; update casts the data of
    	// either kind to AccountListData.
    	if (!validations.validateItemType(errors, AccountListItem.class, AccountChoiceItem.class)) {
    		return false;
    	}
    	add = OperationProperties.getAccountList(properties, "midList", errors);
    	if (add == null) {
    		errors.add(AddAccounts.class.getName(), new HibikiActionMessage("Document.BulkUpdate.message.nullAccount", "BRD"));
    		return false;
    	}
    	return true;
	}

	@Override
	public boolean update(DataRecord record) throws ActionErrorException {
		FormItem formItem = validations.getFormItem();
		validations.checkCanEditIt(record, formItem);
		AccountListData data = (AccountListData) record.getData(validations.getFormItem());
		AccountList list = data.getAccountDataList();
		// If every given account is already present, the record is left untouched and false is
		// returned, so adding {A} to {A,B} reports no change while adding {A,C} calls addAll.
		if (list.containsAll(add)) return false;
		list.addAll(add);
		// The changed list is set back on the data through setDataList before reporting a change.
		data.setDataList(list);
		return true;
	}
}
