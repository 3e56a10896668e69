/*
 * Layout-block button that calls the page's editBlock JavaScript function to open a block's
 * properties. It reads its label from the BRD bundle and has no image key from the bundle.
 */
package jp.co.fenritia.hibiki.smartdb.button.layoutblock;

import jp.co.fenritia.hibiki.smartdb.button.OperationButton;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.DataRecord;

public class EditBlockPropertiesButton extends OperationButton {
	
	/**
	 * Serves as both type and id, so every such button has the id "EditBlockProperties".
	 */
	public static final String typeDescriptor = "EditBlockProperties";
	
	private long binderId;
	private long blockId;
	
	private static final String bundle = "BRD";
	private static final String resourceKey = "EditForm.EditBlockProperties."; 
	/**
	 * Order 1 puts this first, ahead of copy (98) and delete (99).
	 */
	private static final int order = 1;
	
	public EditBlockPropertiesButton() {
		super();
		this.tool = new HibikiMessageTool();
		this.setType(typeDescriptor);
		this.setId(this.getType());
	}
	
	public EditBlockPropertiesButton(long binderId, long blockId) {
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
		// Uses the "title" suffix, giving "EditForm.EditBlockProperties.title", where the other
		// block buttons use "label".
		return this.tool.get(resourceKey + "title", bundle);
	}

	@Override
	public String getImg() {
		// Returns the four-letter text "null", not a null reference. That text is what reaches
		// ImageUtil in generateJSONArray.
		return "null";
	}

	@Override
	public int getOrder() {
		return order;
	}

	@Override
	public String getUrl() {
		// For blockId 42 the URL is "javascript:editBlock(42)".
		return "javascript:editBlock(" + blockId + ")";
	}

	@Override
	public boolean isVisible(Binder binder, DataRecord record, Account account)
	throws BinderException {
		// Visible for any binder, record or account.
		return true;
	}
	
}
