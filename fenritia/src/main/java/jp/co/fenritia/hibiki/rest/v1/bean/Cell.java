package jp.co.fenritia.hibiki.rest.v1.bean;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * セル<br/>
 * <p>
 * 帳票のテーブルセル定義情報の型定義
 */
@XmlRootElement
public class Cell {

    /** アイテム */
    private Item item;

    /** 横マージ */
    private int colSpan;

    /** 縦マージ */
    private int rowSpan;

    /**
     * アイテム
     *
     * @return item
     */
    @XmlElement(name = "item")
    public Item getItem() {
        // Null when the cell has no item or its id is not in the binder's item map.
        return item;
    }

    /**
     * アイテム
     *
     * @param item
     */
    public void setItem(Item item) {
        this.item = item;
    }

    /**
     * 横マージ
     *
     * @return colSpan
     */
    @XmlElement(name = "colSpan")
    public int getColSpan() {
        // 0 unless set; Block copies the span from the cell definition.
        return colSpan;
    }

    /**
     * 横マージ
     *
     * @param colSpan
     */
    public void setColSpan(int colSpan) {
        this.colSpan = colSpan;
    }

    /**
     * 縦マージ
     *
     * @return rowSpan
     */
    @XmlElement(name = "rowSpan")
    public int getRowSpan() {
        return rowSpan;
    }

    /**
     * 縦マージ
     *
     * @param rowSpan
     */
    public void setRowSpan(int rowSpan) {
        this.rowSpan = rowSpan;
    }
}
