package jp.co.fenritia.insuite.smartcab.impl.dyna.expression;

/**
 * スマートCABの計算が参照しているアイテムが見つからない場合にスローされる例外です。
 *
 *
 */
public class ItemNotFoundException extends RuntimeException {

	/** シリアルID */
	private static final long serialVersionUID = -3670720690312774089L;

	/** 参照アイテムID */
	private String itemId = null;
	
	/**
	 * 参照アイテムIDを取得します。
	 * 
	 * @return 参照アイテムID
	 */
	public String getItemId() {
		return itemId;
	}

	/**
	 * 参照アイテムIDを設定します。
	 * 
	 * @param itemId
	 * 	参照アイテムID
	 */
	private void setItemId(String itemId) {
		this.itemId = itemId;
	}


	/**
	 * コンストラクタ
	 * 
	 * @param itemId
	 * 	参照アイテムID
	 */
	public ItemNotFoundException(String itemId) {
		// No message is passed to the superclass; getMessage builds it from itemId.
		setItemId(itemId);
	}

	/** {@inheritDoc} */
	public String getMessage() {
		// The message is composed on each call, so a null id reads "item null is not found".
		return "item " + itemId+ " is not found";
	}
}
