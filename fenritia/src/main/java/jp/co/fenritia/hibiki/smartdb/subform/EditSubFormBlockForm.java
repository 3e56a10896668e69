package jp.co.fenritia.hibiki.smartdb.subform;

import jp.co.fenritia.insuite.brd.form._BRDActionForm;

/**
 * Form bean shared by edit and save. In save, its block is the source the edited properties are
 * copied from.
 */
public class EditSubFormBlockForm extends _BRDActionForm {

	private static final long serialVersionUID = 6516503001615335309L;

	// 更新しているのバインダ情報
	private long binderId = 0;
	
	// 更新しているのブロックID
	private int blockId = 0;
	
	// 処理 : commit（フォーム保存）。それ以外は編集画面に戻ります。
	private String action;
	
	// ブロック内容
	private SubFormBlock block = new SubFormBlock(null);

	// サブフォームかどうか
	private boolean isSubFormBlock = false;

	public EditSubFormBlockForm() {
		super();
	}
	
	/**
	 * @return binderId バインダーID
	 */
	public long getBinderId() {
		return binderId;
	}

	/**
	 * @param binderId
	 *            BinderIDの binderId を設定する
	 */
	public void setBinderId(long binderId) {
		this.binderId = binderId;
	}

	/**
	 * @return blockId ブロックID
	 */
	public int getBlockId() {
		return blockId;
	}

	/**
	 * @param blockId
	 *            ブロックIDの blockId を設定する
	 */
	public void setBlockId(int blockId) {
		this.blockId = blockId;
	}

	/**
	 * ブロックを取得します。
	 * @return SubFormBlock ブロック
	 */
	public SubFormBlock getBlock() {
		return block;
	}

	/**
	 * ブロックを設定します。
	 * @param block ブロック
	 */
	public void setBlock(SubFormBlock block) {
		this.block = block;
	}

	/**
	 * サブフォームかどうかを取得します。
	 * @return サブフォームかどうか
	 */
	public boolean isSubFormBlock() {
		return isSubFormBlock;
	}

	/**
	 * サブフォームかどうかを設定します。
	 * @param isSubFormBlock サブフォームかどうか
	 */
	public void setSubFormBlock(boolean isSubFormBlock) {
		this.isSubFormBlock = isSubFormBlock;
	}

	/**
	 * ボタン識別を設定します。
	 * @param action ボタン識別
	 */
	public void setAction(String action) {
		this.action = action;
	}

	/**
	 * ボタン識別を取得します。
	 * @return ボタン識別
	 */
	public String getAction() {
		return action;
	}
}
