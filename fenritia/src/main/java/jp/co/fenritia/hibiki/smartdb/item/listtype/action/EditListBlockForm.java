/*
 * Carries the parameters of a layout-block edit request: the owning binder id, the block id, a
 * flag marking a list block, and the block object itself, each read and written through plain
 * getters and setters.
 */
package jp.co.fenritia.hibiki.smartdb.item.listtype.action;

import jp.co.fenritia.hibiki.smartdb.item.listtype.ListTypeLayoutBlock;
import jp.co.fenritia.insuite.brd.form._BRDActionForm;
import jp.co.fenritia.insuite.smartcab.SmartForm;

public class EditListBlockForm extends _BRDActionForm {

	private static final long serialVersionUID = 6558750057856334355L;

	private long binderId = 0;
	private int blockId = 0;
	/**
	 * Starts as a block built with a null form, so getBlock returns an object even before setBlock
	 * runs.
	 */
	private ListTypeLayoutBlock block = new ListTypeLayoutBlock((SmartForm) null);
	private boolean isListBlock = false;

	public long getBinderId() {
		return binderId;
	}

	public void setBinderId(long binderId) {
		this.binderId = binderId;
	}

	public int getBlockId() {
		return blockId;
	}

	public void setBlockId(int blockId) {
		this.blockId = blockId;
	}

	public boolean isListBlock() {
		return isListBlock;
	}

	public void setListBlock(boolean isListBlock) {
		this.isListBlock = isListBlock;
	}

	public ListTypeLayoutBlock getBlock() {
		return block;
	}

	public void setBlock(ListTypeLayoutBlock block) {
		this.block = block;
	}
}
