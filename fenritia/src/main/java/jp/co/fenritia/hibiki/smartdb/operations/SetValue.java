/*
 * Sets one form item of a record, or of a list-type row, to a fixed string value during a bulk or
 * workflow update. setAndValidateProperties must run first: it builds the FormItemValidations that
 * supplies the target item and the account, and it stores the requested value. Both update
 * overloads then read that shared state. Each update compares the item's current string form with
 * the requested value and writes through the data's DAO only when they differ, so callers can tell
 * records that need saving from records that do not.
 */
package jp.co.fenritia.hibiki.smartdb.operations;

import java.util.Map;

import jp.co.fenritia.hibiki.smartdb.category.CategoryData;
import jp.co.fenritia.hibiki.smartdb.operations.listtype.ListTypeRowUpdateOperation;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItemData;
import jp.co.fenritia.insuite.smartcab.impl.AccountChoiceItem;
import jp.co.fenritia.insuite.smartcab.impl.AccountListItem;
import jp.co.fenritia.insuite.smartcab.impl.FileFolderItem;
import jp.co.fenritia.insuite.smartcab.impl.ListTypeItemDataRow;
import jp.co.fenritia.insuite.system.velocity.HibikiActionMessage;

import org.apache.struts.action.ActionMessages;

public class SetValue implements PropertyValidation, DataRecordUpdateOperation, ListTypeRowUpdateOperation {
	/**
	 * Created in setAndValidateProperties; an update call made before it would find this field
	 * null.
	 */
	private FormItemValidations validations;
	/**
	 * The requested value; it is never null once validation has returned true, because a null
	 * value fails validation.
	 */
	private String strValue;
	
	// 初期化
	@Override
	public boolean setAndValidateProperties(Map<String, Object> properties, ActionMessages msgs) {
		this.validations = new FormItemValidations();
		// A failed init returns at once, before the item-type checks below, since those checks
		// need the form item that init resolves.
		if (!validations.init(properties, msgs)){
			return false;
		}
		
		// BulkUpdateではファイルフォルダアイテムを対象外とする
		if (validations.getFormItem() instanceof FileFolderItem) {
			msgs.add(SetValue.class.getName(), new HibikiActionMessage("Document.BulkUpdate.message.notSupportItem", "BRD"));
			return false;
		}
		
		// アカウントリストアイテム、アカウント選択アイテムもBulkUpdateの対象外とする
		if(validations.getFormItem() instanceof AccountListItem || validations.getFormItem() instanceof AccountChoiceItem){
			msgs.add(SetValue.class.getName(), new HibikiActionMessage("Document.BulkUpdate.message.notSupportItem", "BRD"));
			return false;
		}
		
		
		// Only null is rejected, so an empty string is still accepted as a real value to set.
		strValue = OperationProperties.getString(properties, "value", msgs);
		if (strValue == null){
			msgs.add(SetValue.class.getName(), new HibikiActionMessage("Document.BulkUpdate.message.nullStringValue", "BRD"));
			return false;
		}
		
		return true;
	}

	// 更新
	@Override
	public boolean update(DataRecord record) throws ActionErrorException {
		FormItem formItem = validations.getFormItem();
		
		// 編集権限チェック
		validations.checkCanEditIt(record, formItem);

		// 更新
		if (formItem instanceof AbstractFormItem) {
			AbstractFormItemData data = (AbstractFormItemData) record.getData(formItem);
			return _updateData(formItem, data); 
		}
		
		return true;

	}
	
	// 更新(リストタイプ用オーバーロードメソッド)
	@Override
	public boolean update(DataRecord record, ListTypeItemDataRow dataRow) throws ActionErrorException {
		FormItem formItem = validations.getFormItem();

		// 更新
		AbstractFormItemData data = null;
		// The cell is taken from the row's data map by item id; unlike the record overload, this
		// path calls no edit-permission check.
		if (formItem instanceof AbstractFormItem) {
			data = (AbstractFormItemData) dataRow.getDataMap().get(formItem.getId());
			return _updateData(formItem,data); 
		}
		
		return true;
	}
	
	// 更新(データアイテム種類による変換)
	private boolean _updateData(FormItem formItem, AbstractFormItemData data) {
		try {
			
			// カテゴリのときは変換
			String dataValue = null;
			// Category data is compared by the id of its selected category: a selection with id 12
			// gives "12" and no selection gives "", so a requested "12" or "" counts as unchanged.
			if (data instanceof CategoryData) {
				
				// 選択済カテゴリIDから値を取得
				CategoryData cData = (CategoryData)data;
				if (cData != null && cData.getSelectedCategory() != null){
					dataValue = String.valueOf(cData.getSelectedCategory().getId());
				}else{
					dataValue = "";
				}
			
			// 上記以外はそのまま
			} else {
				dataValue = data.toString();
			}
			
			
			// 同じ値のときはなにもしない
			if (strValue.equals(dataValue)){
				// Returning false marks the record as not updated, and the DAO is not called.
				return false;
			}

			// 更新実行
			data.getDAO().fromString(formItem, data, validations.getAccount(), strValue);
		} catch (Exception e) {
			// 更新処理エラーを通知
			ActionErrorException.fire(e);
		}
		
		return true;		
	}
}
