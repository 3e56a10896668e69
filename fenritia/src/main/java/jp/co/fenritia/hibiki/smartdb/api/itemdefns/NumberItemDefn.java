package jp.co.fenritia.hibiki.smartdb.api.itemdefns;

import java.math.BigDecimal;

/**
 * 数値アイテム定義の基準クラス。
 */
public abstract class NumberItemDefn extends ItemDefn {

    /**
     * アイテムのサイズ
     * 
     * @return 0
     */
    public int getSize() {
        return 0;
    }

    /**
     * デフォルト値を返します。
     * 
     * @return デフォルト値、設定していない場合はnull
     */
    public BigDecimal getDefaultValue() {
        // Null means no default value is set.
        return null;
    }

    /**
     * 数値のフォーマットを返します。
     * @return 数値のフォーマット
     */
    public String getNumberFormat() {
        // Empty string rather than null, so callers can use it without a null check.
        return "";
    }
    
    /**
     * 最大値を返します。<br/>
     * <br/>
     * @return 最大値（未設定の場合はnull）
     */
    public BigDecimal getMaxValue() {
        // Null means no upper bound; getMinValue uses null the same way for no lower bound.
        return null;
    }

    /**
     * 最小値を返します。<br/>
     * <br/>
     * @return 最小値（未設定の場合はnull）
     */
    public BigDecimal getMinValue() {
        return null;
    }
    

}
