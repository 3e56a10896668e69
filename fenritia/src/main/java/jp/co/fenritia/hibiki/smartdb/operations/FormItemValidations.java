/*
 * Resolves the binder, account, form and target form item from an operation's property map, then
 * runs the checks that bulk-update operations need before and during each record update. init must
 * be called first and must return true before any other method is used, because the getters and
 * checks read the fields it sets. Setup problems are reported by adding a message to the supplied
 * ActionMessages and returning false. The per-record edit check instead throws
 * ActionErrorException.
 */
package jp.co.fenritia.hibiki.smartdb.operations;

import java.util.Map;

import jp.co.fenritia.hibiki.smartdb.api.APIBlockDefn;
import jp.co.fenritia.hibiki.smartdb.api.APIDocument;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.api.operation.APIBulkOperationPermissions;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerAPIBlock;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerAPIDocument;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.FormItemAccessControl;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.smartcab.impl.NullItem;
import jp.co.fenritia.insuite.system.velocity.HibikiActionMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionMessages;

public class FormItemValidations {
	
	private final Log log = LogFactory.getLog(FormItemValidations.class);
	
	private SmartForm form;
	private FormItem formItem;
	private Account account;
	private Binder binder;

	/**
	 * Optional, and may stay null after init. checkCanEditIt passes it to the API checker as a
	 * permission source, or uses it as the item-level check when no API checker is set.
	 */
	private FormItemAccessControl itemAccessControl;
	/**
	 * Optional. When present, checkCanEditIt decides permission per block through the server API
	 * instead of calling itemAccessControl directly.
	 */
	private APIBulkOperationPermissions apiChecker;
	
	public boolean init(Map<String, Object> properties, ActionMessages messages)
	{
		// Required values are read in this order: binder, account, form, item id. The method stops
		// at the first missing one with a message and false. Every lookup key except the item id
		// is the class name of the expected type.
		binder = (Binder) properties.get(Binder.class.getName());
		
		if (binder == null) {
			messages.add(Binder.class.getName(), new HibikiActionMessage("Document.message.noBinder", "BRD"));
			return false;
		}
		
		account = (Account) properties.get(Account.class.getName());
		
		if (account == null) {
			messages.add(Binder.class.getName(), new HibikiActionMessage("Document.BulkUpdate.message.noAccount", "BRD"));
			return false;
		}
		
		// If getForm throws BinderException, form is not assigned, so the null check below reports
		// it as a missing form.
		try {
			form = binder.getSmartCabinet().getForm();
		} catch (BinderException e) {
			e.printStackTrace();
		}
		
		if (form == null) {
			messages.add(SmartForm.class.getName(), new HibikiActionMessage("Document.message.noForm", "BRD"));
			return false;
		}
		
		Object o = properties.get(OperationProperties.ITEM_ID);
		if (o == null) {
			messages.add(OperationProperties.ITEM_ID, new HibikiActionMessage("EditForm.message.itemNotFound", "BRD"));
			return false;
		}
		
		// A Number selects the item by its int id, and any other value is looked up by its string
		// form. For example, Integer 12 calls findItem(12), while "12" calls findItem("12").
		if (o instanceof Number) {
			formItem = form.findItem(((Number) o).intValue());
		} else {
			formItem = form.findItem(o.toString());
		}
		
		// A null result and a NullItem result are both treated as an unknown item.
		if (formItem == null || formItem instanceof NullItem) {
			messages.add(OperationProperties.ITEM_ID, new HibikiActionMessage("EditForm.message.itemNotFound", "BRD"));
			return false;
		}
		
		itemAccessControl = (FormItemAccessControl)properties.get(FormItemAccessControl.class.getName());
		
		apiChecker= (APIBulkOperationPermissions)properties.get(APIBulkOperationPermissions.class.getName());
		
		return true;
	}
	
	/**
	 * @return the form
	 */
	public SmartForm getForm() {
		return form;
	}
	
	/**
	 * @return the formItem
	 */
	public FormItem getFormItem() {
		return formItem;
	}
	
	/**
	 * 値の一括変更操作の対象アイテムタイプチェック
	 * @param types 対象アイテムタイプ
	 */
	public boolean validateItemType(ActionMessages messages, Class<?>... types) {
		
		// The item passes if its runtime class is one of the given types or a subtype of one. With
		// no types given, nothing matches and the item is rejected.
		for (Class<?> c : types) {
			if (c.isAssignableFrom(formItem.getClass())) return true;
		}
		
		messages.add(OperationProperties.ITEM_ID, new HibikiActionMessage("unsupported item type", "BRD", new String[]{formItem.getLocalizedTypeDescriptor()}));
		return false;
	}
	
	/**
	 * このアイテムを空にしてもよいか検査
	 */
	public boolean validateCanBeEmpty(ActionMessages messages, FormItem formItem)
	{
		// Only a must-input flag of exactly 1 blocks emptying the item; any other value allows it.
		if (formItem.getMustInputFlag() == 1) {
			messages.add(OperationProperties.ITEM_ID, new HibikiActionMessage("EditForm.MustInput.label", "BRD"));
			return false;
		}
		return true;
	}
	
	
	/**
	 * このアイテムを編集できるか検査し、できなければ例外を投げる
	 */
	public void checkCanEditIt(DataRecord record, FormItem formItem) throws ActionErrorException {
		
		
		// With an API checker, permission is decided for the block that owns the item, using a
		// server-side document built from the record; otherwise the item-level access control
		// decides.
		if (apiChecker != null) {
			
			// The cast requires the item to be an AbstractFormItem, since that is where its owning
			// block comes from.
			FormBlock block = ((AbstractFormItem) formItem).getBlock();
			
			APIBlockDefn apiBlock = new ServerAPIBlock(block);
			
			APIDocument apiDoc = null;
			
			try {
				// Any failure while building the API document is logged and then handed to
				// ActionErrorException.fire.
				apiDoc =  new ServerAPIDocument(SmartdbAPI.getServerSmartdbAPI().getDocumentManager(), binder, record);
			} catch (Exception e) {
				log.error("Failed to new server api document.", e);
				ActionErrorException.fire(e);
			}
			
			// The item access control is passed to the checker only when it also implements the
			// bulk-operation permission type; otherwise the checker receives null.
			if (itemAccessControl instanceof APIBulkOperationPermissions) {
				
				if (!apiChecker.canEditBlock(apiBlock, apiDoc, (APIBulkOperationPermissions)itemAccessControl)) {
					throw new ActionErrorException("bulkEdit.item.check.cannotEdit", "BRD_Operations", String.valueOf(formItem.getId()));
				}
				
			} else {
				
				if (!apiChecker.canEditBlock(apiBlock, apiDoc, null)) {
					throw new ActionErrorException("bulkEdit.item.check.cannotEdit", "BRD_Operations", String.valueOf(formItem.getId()));
				}
				
			}
			
		} else {
		
			if (!itemAccessControl.canEditItem(formItem, record))
				throw new ActionErrorException("bulkEdit.item.check.cannotEdit", "BRD_Operations", String.valueOf(formItem.getId()));
		}		
	}

	/**
	 * @return the account
	 */
	public Account getAccount() {
		return account;
	}
	
}
