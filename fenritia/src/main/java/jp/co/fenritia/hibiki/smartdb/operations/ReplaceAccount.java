/*
 * Swaps accounts in an account item. setAndValidateProperties stores the from and to account
 * lists. update then removes the from accounts from each record's list and adds the to accounts. A
 * record whose list does not hold every from account is left unchanged, and update returns false
 * for it.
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

/**
 * アカウントを置き換える
 *
 */
public class ReplaceAccount implements PropertyValidation, DataRecordUpdateOperation {

	private FormItemValidations validations;

	private AccountList fromAccounts;
	private AccountList toAccounts;

	@Override
	public boolean setAndValidateProperties(Map<String, Object> properties,
			ActionMessages messages) {

		validations = new FormItemValidations();

		if (!validations.init(properties, messages))
			return false;

		FormItem formItem = validations.getFormItem();

		if (!(formItem instanceof AccountListItem) && !(formItem instanceof AccountChoiceItem)) {
			return false;
		}

		fromAccounts = OperationProperties.getAccountList(properties, OperationProperties.FROM_MID_LIST, messages);

		if (fromAccounts == null) {
			messages.add(AccountList.class.getName(), new HibikiActionMessage("Document.BulkUpdate.message.nullAccount", "BRD"));
			return false;
		}

		// At most two from accounts are accepted; three or more are rejected with a message.
		if (fromAccounts.size() > 2) {
			messages.add(AccountList.class.getName(), new HibikiActionMessage("Document.BulkUpdate.message.invalidAccountsSize", "BRD"));
			return false;
		}

		toAccounts = OperationProperties.getAccountList(properties, OperationProperties.TO_MID_LIST, messages);

		if (toAccounts == null) {
			messages.add(AccountList.class.getName(), new HibikiActionMessage("Document.BulkUpdate.message.nullAccount", "BRD"));
			return false;
		}

		return true;
	}

	@Override
	public boolean update(DataRecord record) throws ActionErrorException {

		FormItem formItem = validations.getFormItem();

		validations.checkCanEditIt(record, formItem);

		AccountListData data =  (AccountListData) record.getData(validations.getFormItem());

		AccountList l = data.getAccountDataList();

		// Every from account must be present. For example, from {A,B} on a list {A,C} returns
		// false with nothing changed, while on {A,B,C} with to {D} the list ends holding C and D.
		if (!l.containsAll(fromAccounts)) {
			return false;
		}

		// Removal happens before addition, so an account named in both the from and to lists stays
		// in the list.
		l.removeAll(fromAccounts);
		l.addAll(toAccounts);

		data.setDataList(l);

		return true;
	}
}
