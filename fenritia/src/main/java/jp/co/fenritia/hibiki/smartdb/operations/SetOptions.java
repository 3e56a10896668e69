/*
 * Sets a choice item to exactly the options given under OPTION and OPTIONLIST. The target is
 * either a record's own data or one row of a list-type item. setAndValidateProperties resolves the
 * item and the choice array. Each update checks edit permission, then rewrites the stored data
 * only when it differs. Stored data may be text holding one option name, or choice data holding
 * selected ids, and both forms are handled.
 */
package jp.co.fenritia.hibiki.smartdb.operations;

import java.util.Map;
import java.util.Set;

import jp.co.fenritia.hibiki.smartdb.operations.listtype.ListTypeRowUpdateOperation;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.impl.Choice;
import jp.co.fenritia.insuite.smartcab.impl.ChoiceData;
import jp.co.fenritia.insuite.smartcab.impl.ChoiceItem;
import jp.co.fenritia.insuite.smartcab.impl.ListTypeItemDataRow;
import jp.co.fenritia.insuite.smartcab.impl.RadioItem;
import jp.co.fenritia.insuite.smartcab.impl.SelectItem;
import jp.co.fenritia.insuite.smartcab.impl.TextData;

import org.apache.struts.action.ActionMessages;

/**
 * 選択肢アイテムの値を指定値に変更する
 *
 */
public class SetOptions implements DataRecordUpdateOperation, PropertyValidation,
		ListTypeRowUpdateOperation {

	private FormItemValidations validations;

	private Choice[] checked;

	@Override
	public boolean update(DataRecord record) throws ActionErrorException {
		FormItem formItem = validations.getFormItem();

		validations.checkCanEditIt(record, formItem);

		FormItemData d = record.getData(formItem);

		return _updateData(d);
	}

	@Override
	public boolean setAndValidateProperties(Map<String, Object> properties,
			ActionMessages messages) {

		validations = new FormItemValidations();

		if (!validations.init(properties, messages))
			return false;

		// Any ChoiceItem or subtype passes; other item types get an unsupported-type message.
		if (!validations.validateItemType(messages, ChoiceItem.class)) {
			return false;
		}

		ChoiceItem item = (ChoiceItem) validations.getFormItem();


		checked = OperationProperties.getChoices(properties,
				OperationProperties.OPTION,
				OperationProperties.OPTIONLIST, item, messages);

		// A null array means getChoices has already added the message.
		if (checked == null) {
			return false;
		}

		// An empty array clears the item, which only a non-mandatory item allows. More than one
		// choice for a radio or select item throws instead of returning false.
		if (checked.length == 0) {
			if (!validations.validateCanBeEmpty(messages, item)) {
				return false;
			}
		} else if (checked.length > 1
				&& (item instanceof RadioItem || item instanceof SelectItem)) {
			throw new ActionErrorException("BulkLoadError.invalidChoice", "CAB")
					.setAsCauseFor(new IllegalArgumentException(
							"too many selections for radio item "));
		}
		return true;
	}

	@Override
	public boolean update(DataRecord record, ListTypeItemDataRow dataRow)
			throws ActionErrorException {

		FormItem formItem = validations.getFormItem();

		validations.checkCanEditIt(record, formItem);

		FormItemData d = (FormItemData) dataRow.getDataMap().get(formItem.getId());

		return _updateData(d);
	}

	private boolean _updateData(FormItemData d) {
		boolean needsUpdate;

		// Text data holds one option name. Only the first checked choice, or an empty string when
		// none is checked, is compared with toString() and written.
		if (d instanceof TextData) {

			String value = checked.length == 0 ? "" : checked[0].getName();
			if (value.equals(d.toString())) {
				return false;
			}

			((TextData) d).setValue(value);

			return true;
		}

		ChoiceData data = (ChoiceData) d;
		// The selection is compared as a set of ids: equal counts with every checked id present
		// means no change. For example, selected {1,3} with checked options 3 and 1 returns false.
		Set<Long> selected = ((ChoiceData) d).getSelectedMap().keySet();
		needsUpdate = true;
		if (selected.size() == checked.length) {

			needsUpdate = false;

			lp: for (Choice c : checked) {
				// Choice ids are cast to long because the selected keys are Long. An int would box
				// to Integer and never match.
				if (!selected.contains((long)c.getId())) {

					needsUpdate = true;
					break lp;
				}
			}
		}

		if (!needsUpdate) {
			return false;
		}

		// The selection is cleared before the checked choices are set, so no previously selected
		// option remains.
		data.clear();
		for (Choice c : checked) {
			data.setChecked(c);
		}

		return true;
	}
}
