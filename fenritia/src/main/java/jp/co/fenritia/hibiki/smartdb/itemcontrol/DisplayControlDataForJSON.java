/*
 * JSON form of DisplayControlData. The block and item id lists are held as single strings instead
 * of int arrays, and the clear flag defaults to true. The shared fields come from
 * ItemControlDataForJSON, where dates are strings too.
 */
package jp.co.fenritia.hibiki.smartdb.itemcontrol;

/**
 * 表示制御定義のデータ構造 JSON用オブジェクト.
 */
public class DisplayControlDataForJSON extends ItemControlDataForJSON {

    /** ブロックIDリスト */
    private String blockIds;

    /** アイテムIDリスト */
    private String itemIds;

    /** クリアフラグ。 */
    private boolean clearFlag = true;

    /** clearFlag */
    public boolean isClearFlag() {
        return clearFlag;
    }

    /** clearFlag */
    public void setClearFlag(final boolean clearFlag) {
        this.clearFlag = clearFlag;
    }

    /** ブロックIDリスト */
    public String getBlockIds() {
        return blockIds;
    }

    /** ブロックIDリスト */
    public void setBlockIds(final String blockIds) {
        this.blockIds = blockIds;
    }

    /** アイテムIDリスト */
    public String getItemIds() {
        return itemIds;
    }

    /** アイテムIDリスト */
    public void setItemIds(final String itemIds) {
        this.itemIds = itemIds;
    }

}
