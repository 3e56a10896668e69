/*
 * Appends one new row to a list-type block of each record in a bulk update and fills it through a
 * sequence of row operations. setAndValidateProperties reads the binder, account and form from the
 * property map, finds the block named by "blockKey", checks that every entry of the JSON
 * "dataList" names an item inside that block, and builds the row operation sequence. update then
 * checks that the block may be edited, through the API permission checker when one was supplied
 * and otherwise through the form item access control, creates an empty row, lets the sequence fill
 * it and adds it to the row list.
 */
package jp.co.fenritia.hibiki.smartdb.operations;

import java.util.List;
import java.util.Map;

import jp.co.fenritia.hibiki.smartdb.api.APIBlockDefn;
import jp.co.fenritia.hibiki.smartdb.api.APIDocument;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.api.operation.APIBulkOperationPermissions;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerAPIBlock;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerAPIDocument;
import jp.co.fenritia.hibiki.smartdb.item.listtype.ListTypeItem;
import jp.co.fenritia.hibiki.smartdb.item.listtype.ListTypeLayoutBlock;
import jp.co.fenritia.hibiki.smartdb.operations.listtype.ListTypeRowUpdateOperationFactory;
import jp.co.fenritia.hibiki.smartdb.operations.listtype.ListTypeRowUpdateSequence;
import jp.co.fenritia.hibiki.smartdb.operations.struts.BulkEditUtil;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.FormItemAccessControl;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.smartcab.impl.ListTypeData;
import jp.co.fenritia.insuite.smartcab.impl.ListTypeItemDataRow;
import jp.co.fenritia.insuite.smartcab.impl.NullItem;
import jp.co.fenritia.insuite.system.velocity.HibikiActionMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionMessages;

public class AddRow implements PropertyValidation, DataRecordUpdateOperation {
	private static final Log log = LogFactory.getLog(AddRow.class);
	private Binder binder;
	private FormItemAccessControl itemAccessControl;
	/**
	 * When non-null, block edit permission is decided by this checker instead of
	 * itemAccessControl.
	 */
	private APIBulkOperationPermissions apiChecker;
	private ListTypeLayoutBlock block;
	/**
	 * Built only from "dataList"; it stays null when that property is absent, which makes
	 * validation fail.
	 */
	private ListTypeRowUpdateSequence ops;

	@Override
	public boolean setAndValidateProperties(Map<String, Object> properties, ActionMessages errors) {
		// Context objects arrive in the map keyed by class name, as
		// DataRecordUpdateOperationFactory.createOperation puts them there.
		binder = (Binder) properties.get(Binder.class.getName());
		if (binder == null) {
			errors.add(Binder.class.getName(), new HibikiActionMessage("Document.message.noBinder", "BRD"));
			return false;
		}
		Account account = (Account) properties.get(Account.class.getName());
		if (account == null) {
			errors.add(Binder.class.getName(), new HibikiActionMessage("Document.BulkUpdate.message.noAccount", "BRD"));
			return false;
		}
		SmartForm form = null;
		// A BinderException leaves form null, so it is reported below as a missing form.
		try {
			form = binder.getSmartCabinet().getForm();
		} catch (BinderException e) { e.printStackTrace(); }
		if (form == null) {
			errors.add(SmartForm.class.getName(), new HibikiActionMessage("Document.message.noForm", "BRD"));
			return false;
		}
		this.itemAccessControl = (FormItemAccessControl) properties. get(FormItemAccessControl.class.getName());
		this.apiChecker = (APIBulkOperationPermissions) properties. get(APIBulkOperationPermissions.class.getName());
		String blockKey = OperationProperties.getString(properties, "blockKey", errors);
		FormBlock formBlock = form.findBlock(blockKey);
		// A block that exists but is not list-type gets the same message as an unknown block key.
		if (formBlock == null || !(formBlock instanceof ListTypeLayoutBlock)) {
			errors.add("blockId", new HibikiActionMessage("smartcab.block.listtype.noSuchListTypeBlock", "BRD_ListType", new String[]{blockKey}));
			return false;
		}
		block = (ListTypeLayoutBlock) formBlock;
		BulkEditUtil util = new jp.co.fenritia.hibiki.smartdb.operations.struts.BulkEditUtil();
		String dataList = OperationProperties.getString(properties, "dataList", errors);
		if (dataList != null) {
			List<Map<String, Object>> mapList = util.listFromJSON(dataList);
			//ListTypeブロック用操作確認
			ListTypeRowUpdateOperationFactory factory = new ListTypeRowUpdateOperationFactory();
			for (Map<String, Object> props : mapList) {
				FormItem formItem = null;
				// itemId may be a numeric id or a handle string; a number goes through intValue,
				// so 12.0 looks up item 12, and anything else is matched by its toString form.
				Object value = props.get("itemId");
				if (value == null) {
					errors.add("itemId", new HibikiActionMessage("EditForm.message.itemNotFound", "BRD"));
					return false;
				}
				if(value instanceof Number) {
					formItem = form.findItem(((Number) value).intValue());
				} else {
					formItem = form.findItem(value.toString());
				}
				if (formItem == null || formItem instanceof NullItem) {
					errors.add("itemId", new HibikiActionMessage("EditForm.message.itemNotFound", "BRD"));
					return false;
				}
				// Items are matched to the target block by block id, and a single item from
				// another block fails the whole operation.
				if(((AbstractFormItem)formItem).getBlock().getId() != block.getId()) {
					errors.add("itemid", new HibikiActionMessage("bulkEdit.item.check.notExistInblock", "BRD_Operations", new String[] {formItem.getPrettyHandle(), block.getFullHandle()}));
					return false;
				}
			}
			ops = factory.createUpdateSequence(binder, account, mapList, itemAccessControl, apiChecker, errors);
		}
		// ops is assigned only inside the dataList branch, so a missing dataList makes this return
		// false.
		return ops != null;
	}

	@Override
	public boolean update(DataRecord record) throws ActionErrorException {
		if (apiChecker != null) {
			APIBlockDefn apiBlock = new ServerAPIBlock(block);
			APIDocument apiDoc = null;
			try {
				apiDoc = new ServerAPIDocument(SmartdbAPI.getServerSmartdbAPI().getDocumentManager(), binder, record);
			} catch (Exception e) {
				log.error("Failed to new server api document.", e);
				ActionErrorException.fire(e);
			}
			// When the access control is itself an API permission object it is passed on to
			// canEditBlock; otherwise null is passed in its place.
			if (itemAccessControl instanceof APIBulkOperationPermissions) {
				if (!apiChecker.canEditBlock(apiBlock, apiDoc, (APIBulkOperationPermissions)itemAccessControl)) {
					throw new ActionErrorException("bulkEdit.block.check.cannotEdit", "BRD_Operations",
							block.getFullHandle());
				}
			} else if (!apiChecker.canEditBlock(apiBlock, apiDoc, null)) {
				throw new ActionErrorException("bulkEdit.block.check.cannotEdit", "BRD_Operations",
						block.getFullHandle());
			}
		} else {
			// Without an API checker, itemAccessControl is called here, so it has to be present in
			// the properties.
			if (!itemAccessControl.canEditBlock(block, record)) {
				throw new ActionErrorException("bulkEdit.block.check.cannotEdit", "BRD_Operations", block.getFullHandle());
			}

		}
		int containerItemId = block.getContainerItemId();
		FormItem listItem = block.getContainerItem();
		FormItemData itemData = record.getData(containerItemId);
		// A row is added only when the container item is list-type and the record holds list-type
		// data; otherwise the record is left as is.
		if (listItem instanceof ListTypeItem && itemData instanceof ListTypeData) {
			ListTypeData listData = (ListTypeData) itemData;
    		try {
    			ListTypeItemDataRow dataRow = listData.createEmptyRow((ListTypeItem) listItem, null);
    			// The row is filled before it is added, so a failure inside ops keeps the row out
    			// of the list.
    			ops.update(record, dataRow);
    			listData.getDataRecordRowList().add(dataRow);
    		} catch (Exception e) { ActionErrorException.fire(e); }
		}
		// Returns true whenever the permission check passes, whichever branch was taken above.
		return true;
	}
}
