/*
 * Extends ItemDefn with text-item getters that return fixed values: default value "dummy", input
 * length limit 1 and size 0, each overridable by a subclass.
 */
package jp.co.fenritia.hibiki.smartdb.api.itemdefns;

/**
 * テキストアイテム定義の基準クラス。
 */
public abstract class TextItemDefn extends ItemDefn {

    /**
     * アイテムのデフォルト値を返します。
     * 
     * @return アイテムのデフォルト値
     */
    public String getDefaultValue() {
        return "dummy";
    }

    /**
     * アイテムの最大入力可能文字数。
     * 
     * @return アイテムの入力制限文字数
     */
    public Integer getEnableLength() {
        return 1;
    }

    /**
     * アイテムのサイズ
     * 
     * @return 0
     */
    public int getSize() {
        return 0;
    }
}
