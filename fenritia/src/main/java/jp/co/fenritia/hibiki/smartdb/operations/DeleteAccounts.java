/*
 * Removes given accounts from an account item of each record in a bulk update.
 * setAndValidateProperties resolves the item and reads the "fromMidList" accounts; update then
 * removes them from the record's account list.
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

public class DeleteAccounts implements PropertyValidation, DataRecordUpdateOperation {
	private FormItemValidations validations;
	private AccountList accounts;
	
	@Override
	public boolean setAndValidateProperties(Map<String, Object> properties, ActionMessages errors) {
		validations = new FormItemValidations();
		if(!validations.init(properties, errors)){
			return false;
		}
		FormItem formItem = validations.getFormItem();
		// Unlike AddAccounts, a wrong item type returns false here without adding an error
		// message.
		if(!(formItem instanceof AccountListItem) && !(formItem instanceof AccountChoiceItem))
			return false;
		accounts = OperationProperties.getAccountList(properties, "fromMidList", errors);
    	if (accounts == null) {
    		errors.add(DeleteAccounts.class.getName(), new HibikiActionMessage("Document.BulkUpdate.message.nullAccount", "BRD"));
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
		// Only a true result from removeAll counts as a change; otherwise setDataList is skipped
		// and false is returned.
		if (!list.removeAll(accounts)) return false;
		data.setDataList(list);
		return true;
	}
}
