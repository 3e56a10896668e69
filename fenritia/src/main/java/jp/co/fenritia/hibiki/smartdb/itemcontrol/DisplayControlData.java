/*
 * Display control definition. It adds to the shared definition state the block ids and item ids it
 * covers, and a clear flag that starts as true. Both id arrays are stored and returned by
 * reference and stay null until set.
 */
package jp.co.fenritia.hibiki.smartdb.itemcontrol;

/**
 * 表示制御定義のデータ構造   オブジェクト.
 *<br>
 * フィールドデータを保持する。
 */
public class DisplayControlData extends AbstractItemControlData {

    /** Serial Version UID */
    private static final long serialVersionUID = 1L;

    /** ブロックID一覧 */
    private int[] blockIds;

    /** アイテムID一覧 */
    private int[] itemIds;

    /** クリアフラグ。 */
    private boolean clearFlag = true;

    /** クリアフラグ */
    public boolean isClearFlag() {
        return clearFlag;
    }

    /** クリアフラグ */
    public void setClearFlag(final boolean clearFlag) {
        this.clearFlag = clearFlag;
    }

    /** ブロックID一覧 */
    public int[] getBlockIds() {
        return blockIds;
    }

    /** アイテムID一覧 */
    public int[] getItemIds() {
        return itemIds;
    }

    /** ブロックID一覧 */
    public void setBlockIds(final int[] blockIds) {
        this.blockIds = blockIds;
    }

    /** アイテムID一覧 */
    public void setItemIds(final int[] itemIds) {
        this.itemIds = itemIds;
    }

}
