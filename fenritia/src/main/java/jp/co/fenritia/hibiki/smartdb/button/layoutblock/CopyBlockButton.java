/*
 * Layout-block button that calls the page's copyBlock JavaScript function for one block. It takes
 * its label and image from the BRD bundle under EditForm.CopyBlock keys.
 */
package jp.co.fenritia.hibiki.smartdb.button.layoutblock;

import jp.co.fenritia.hibiki.smartdb.button.OperationButton;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.DataRecord;

public class CopyBlockButton extends OperationButton {
	
	/**
	 * Used both as the type and as the id, so every copy button has the id "CopyBlock".
	 */
	public static final String typeDescriptor = "CopyBlock";
	
	private long binderId;
	private long blockId;
	
	private static final String bundle = "BRD";
	private static final String resourceKey = "EditForm.CopyBlock."; 
	/**
	 * 98 places this between the edit button (1) and the delete button (99) after sorting.
	 */
	private static final int order = 98;
	
	public CopyBlockButton() {
		super();
		this.tool = new HibikiMessageTool();
		this.setType(typeDescriptor);
		this.setId(this.getType());
	}
	
	public CopyBlockButton(long binderId, long blockId) {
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
		// The key resolves as "EditForm.CopyBlock.label" in bundle "BRD".
		return this.tool.get(resourceKey + "label", bundle);
	}

	@Override
	public String getImg() {
		return this.tool.get(resourceKey + "img", bundle);
	}

	@Override
	public int getOrder() {
		return order;
	}

	@Override
	public String getUrl() {
		// For blockId 42 the URL is "javascript:copyBlock(42)". binderId plays no part in it.
		return "javascript:copyBlock(" + blockId + ")";
	}

	@Override
	public boolean isVisible(Binder binder, DataRecord record, Account account)
	throws BinderException {
		// Visible for any binder, record or account.
		return true;
	}
	
}
