/*
 * Holds one row of a block layout as a list of cells, filled through getCells as Block's
 * constructor does.
 */
package jp.co.fenritia.hibiki.rest.v1.bean;

import com.google.common.collect.Lists;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;

/**
 * ブロック行<br/>
 * <p>
 * 帳票のテーブル行定義情報の型定義
 */
public class BlockRow {
    /** セル定義 */
    private List<Cell> cells = Lists.newArrayList();

    /**
     * cell
     */
    @XmlElement(name = "cell")
    public List<Cell> getCells() {
        return cells;
    }

}
