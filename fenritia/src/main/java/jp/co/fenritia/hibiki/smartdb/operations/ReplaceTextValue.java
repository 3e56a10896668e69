/*
 * Validates a bulk-update request that replaces text in a text or select-input item, then applies
 * that replacement to each record. setAndValidateProperties must run first: it creates the shared
 * FormItemValidations and stores fromText and toText. update then reuses them for every record and
 * returns whether the record's value changed.
 */
package jp.co.fenritia.hibiki.smartdb.operations;

import java.util.Map;

import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.impl.SelectInputItem;
import jp.co.fenritia.insuite.smartcab.impl.TextData;
import jp.co.fenritia.insuite.smartcab.impl.TextItem;
import jp.co.fenritia.insuite.system.velocity.HibikiActionMessage;

import org.apache.struts.action.ActionMessages;
import org.seasar.framework.util.StringUtil;

/**
 * テキスト選択の値を置き換える
 *
 */
public class ReplaceTextValue implements PropertyValidation, DataRecordUpdateOperation {

	/**
	 * Stays null until setAndValidateProperties runs, so calling update earlier throws
	 * NullPointerException.
	 */
	private FormItemValidations validations;

	private String fromText;

	private String toText;

	@Override
	public boolean setAndValidateProperties(Map<String, Object> properties, ActionMessages messages) {
		// A new instance on each call keeps the item and state from an earlier validation from
		// being reused.
		validations = new FormItemValidations();

		if (!validations.init(properties, messages))
			return false;

		FormItem formItem = validations.getFormItem();

		// Only text items and select-input items are accepted.
		if (!(formItem instanceof TextItem) && !(formItem instanceof SelectInputItem)) {
			// Returning here means neither text property is read for an unsupported item.
			messages.add(ReplaceTextValue.class.getName(), new HibikiActionMessage("Document.BulkUpdate.message.notSupportItem", "BRD"));
			return false;
		}

		fromText = OperationProperties.getString(properties, OperationProperties.FROM_TEXT, messages);

		// getString has already added a required message under the key; this adds an item-level
		// message as well.
		if (fromText == null) {
			messages.add(ReplaceTextValue.class.getName(), new HibikiActionMessage("Document.BulkUpdate.message.nullStringValue", "BRD"));
			return false;
		}

		toText = OperationProperties.getString(properties, OperationProperties.TO_TEXT, messages);

		if (toText == null) {
			messages.add(ReplaceTextValue.class.getName(), new HibikiActionMessage("Document.BulkUpdate.message.nullStringValue", "BRD"));
			return false;
		}

		return true;
	}

	@Override
	public boolean update(DataRecord record) throws ActionErrorException {
		FormItem formItem = validations.getFormItem();

		validations.checkCanEditIt(record, formItem);

		TextData textData = (TextData) record.getData(validations.getFormItem());

		String v = textData.getValue();

		// Every occurrence of fromText is replaced with toText.
		String replaced = StringUtil.replace(v, fromText, toText);

		// The comparison is null-safe: a null v counts as unchanged only when replaced is null
		// too. For example, v "a-b" with fromText "-" and toText "-" gives "a-b", so false is
		// returned and setValue is skipped.
		if (v == null ? replaced == null : v.equals(replaced))
			return false;

		textData.setValue(replaced);

		// A change is reported only when the value differs.
		return true;
	}
}
