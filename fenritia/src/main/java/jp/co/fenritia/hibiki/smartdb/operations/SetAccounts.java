/*
 * Replaces the whole account selection of an account item with the accounts given under MID_LIST.
 * The target is either a record's own data or one row of a list-type item.
 * setAndValidateProperties must succeed before either update method, since both read the item and
 * account list it stores. Each update checks edit permission first, then reports whether the
 * stored value actually changed.
 */
package jp.co.fenritia.hibiki.smartdb.operations;

import java.util.Map;

import jp.co.fenritia.hibiki.smartdb.operations.listtype.ListTypeRowUpdateOperation;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.impl.AccountChoiceItem;
import jp.co.fenritia.insuite.smartcab.impl.AccountListData;
import jp.co.fenritia.insuite.smartcab.impl.AccountListItem;
import jp.co.fenritia.insuite.smartcab.impl.ListTypeItemDataRow;
import jp.co.fenritia.insuite.system.velocity.HibikiActionMessage;

import org.apache.struts.action.ActionMessages;

/**
 * アカウントを設定する
 *
 */
public class SetAccounts implements PropertyValidation, DataRecordUpdateOperation, ListTypeRowUpdateOperation {

	private FormItemValidations validations;

	private AccountList accounts;

	@Override
	public boolean setAndValidateProperties(Map<String, Object> properties, ActionMessages messages) {

		validations = new FormItemValidations();

		if (!validations.init(properties, messages))
			return false;

		FormItem formItem = validations.getFormItem();

		if (!(formItem instanceof AccountListItem) && !(formItem instanceof AccountChoiceItem)) {
			messages.add(FormItem.class.getName(), new HibikiActionMessage("Document.BulkUpdate.message.notSupportItem", "BRD"));
			return false;
		}


		accounts = OperationProperties.getAccountList(properties, OperationProperties.MID_LIST, messages);


		if (accounts == null) {
			messages.add(AccountList.class.getName(), new HibikiActionMessage("Document.BulkUpdate.message.nullAccount", "BRD"));
			return false;
		}

		// An empty account list is allowed only when the item is not mandatory.
		if (accounts.isEmpty() && !validations.validateCanBeEmpty(messages, formItem)) {
			return false;
		}

		// A choice item takes at most one account. A list item's maximum applies only when it is
		// positive: a maximum of 3 rejects 4 accounts, and a maximum of 0 sets no limit.
		if (accounts.size() > 1) {

			if (formItem instanceof AccountChoiceItem) {

				messages.add(AccountList.class.getName(), new HibikiActionMessage("BulkLoadError.accountTooManyEntries", "CAB"));
				return false;

			} else {
				AccountListItem item = (AccountListItem)formItem;

				if (item.getMaxSelected() > 0 && item.getMaxSelected() < accounts.size()) {
					messages.add(AccountList.class.getName(), new HibikiActionMessage("BulkLoadError.accountTooManyEntries", "CAB"));
					return false;
				}

			}
		}

		return true;
	}

	@Override
	public boolean update(DataRecord record) throws ActionErrorException {
		FormItem formItem = validations.getFormItem();

		validations.checkCanEditIt(record, formItem);

		AccountListData data =  (AccountListData) record.getData(validations.getFormItem());

		return _updateData(data);
	}

	@Override
	public boolean update(DataRecord record, ListTypeItemDataRow dataRow) throws ActionErrorException {
		FormItem formItem = validations.getFormItem();

		validations.checkCanEditIt(record, formItem);

		// In a list-type row, the item's data comes from the row's data map keyed by the item id,
		// not from the record.
		AccountListData data = (AccountListData) dataRow.getDataMap().get(formItem.getId());

		return _updateData(data);
	}

	private boolean _updateData(AccountListData data) {
		AccountList l = data.getAccountDataList();
		// A current list equal to the requested one counts as no change, and false is returned
		// without writing.
		if (l.equals(accounts)) {
			return false;
		}
		data.setDataList(accounts);
		return true;
	}
}
