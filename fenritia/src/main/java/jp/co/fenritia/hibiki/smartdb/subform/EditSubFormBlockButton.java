/*
 * Operation button that opens sub-form block editing for one block: its URL is a javascript call
 * to editSubFormBlock carrying the block id. Its label and image come from the BRD_SubForm bundle
 * under a shared key prefix, its order is 12 and it is visible for every binder, record and
 * account.
 */
package jp.co.fenritia.hibiki.smartdb.subform;

import jp.co.fenritia.hibiki.smartdb.button.OperationButton;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.DataRecord;

public class EditSubFormBlockButton extends OperationButton {

	/**
	 * Used both as the button type and as its id.
	 */
	public static final String typeDescriptor = "EditSubFormBlock";
	
	private static final String bundle = "BRD_SubForm";
	private static final String resourceKey = "EditForm.EditSubFormBlock.EditSubFormBlockButton.";

	private static final int order = 12;
	
	private long binderId;
	private long blockId;
	
	/**
	 * Sets the message tool used by getLabel and getImg and makes the id equal to the type.
	 */
	public EditSubFormBlockButton () {
		tool = new HibikiMessageTool();
		this.setType(typeDescriptor);
		this.setId(getType());
	}
	
	/**
	 * Chains to the no-argument constructor first, so type, id and message tool are set before the
	 * ids are stored.
	 */
	public EditSubFormBlockButton (long binderId, long blockId){
		this();
		this.binderId = binderId; 
		this.blockId = blockId;
	}
	
	@Override
	public String getBundle() {
		return bundle;
	}

	@Override
	public String getLabel() {
		// Looks up the key prefix plus "title" in the BRD_SubForm bundle.
		return tool.get(resourceKey + "title", bundle);
	}

	@Override
	public String getImg() {
		return tool.get(resourceKey + "img", bundle);
	}

	@Override
	public int getOrder() {
		return order;
	}

	@Override
	public String getUrl() {
		// With blockId 7 the URL is "javascript:editSubFormBlock(7)".
		return "javascript:editSubFormBlock("+blockId+")";
	}

	@Override
	public boolean isVisible(Binder binder, DataRecord dataRecord, Account account) throws BinderException {
		return true;
	}
}
