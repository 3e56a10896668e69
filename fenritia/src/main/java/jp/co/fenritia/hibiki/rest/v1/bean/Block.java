/*
 * Turns an APIBlockDefn into a REST block layout: scalar settings, one width per column, and a
 * grid of rows whose cells point at items from the owning Binder. List-type blocks also carry
 * display, edit and delete settings and a sort order. When fixed rows are shown, they also carry
 * upper and lower fixed blocks built by the same constructor with the same binder. The Binder
 * passed in has to hold its item map already, since each cell looks up its item there. The result
 * is a tree of Block, BlockRow, Cell and Item beans for JAXB or JSON output.
 */
package jp.co.fenritia.hibiki.rest.v1.bean;

import com.google.common.collect.Lists;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import jp.co.fenritia.hibiki.smartdb.api.APIBlockDefn;
import jp.co.fenritia.hibiki.smartdb.api.APICellDefn;

/**
 * ブロック<br/>
 * <p>
 * 帳票のブロックマスタ情報の型定義
 */
@XmlRootElement
public class Block extends BaseBean {

    /** 行 */
    private List<BlockRow> rows;

    /** 行数 */
    private int rowNum;

    /** 列数 */
    private int colNum;

    /** 列幅配列 */
    private List<String> colWidths;

    /** 罫線 */
    private boolean hasBorder;

    /** 編集可能 */
    private Boolean editable;

    /** 種別名 */
    private String blockType;

    /** ブロックテーブル用親ID */
    private Integer containerItemId;

    /** 縦並びフラグ */
    private int mobileLayout;

    /** 表示 */
    private Integer listDisplayType;

    /** 編集 */
    private Integer listEditType;

    /** 削除 */
    private Integer listDeleteType;

    /** 上部固定ブロック */
    private Block upperFixedBlock;

    /** 下部固定ブロック */
    private Block lowerFixedBlock;

    /** ブロック名表示有効 */
    private boolean showName;

    /** blockTagName */
    private String layoutBLockControl;

    /** 並び順 */
    private String listOrder;

    /**
     * コンストラクタ
     */
    public Block() {
    }

    /**
     * コンストラクタ<br/>
     * APIBlockDefnからフルコンストラクタを使用する場ときに使用
     *
     * @param apiBlock
     * @param binder
     */
    public Block(APIBlockDefn apiBlock, Binder binder) {
        setId(apiBlock.getId());
        setName(apiBlock.getTitle());
        setKey(apiBlock.getKey());
        // rowNum and colNum have to be set before the loops below, which use them as bounds.
        setRowNum(apiBlock.getRows());
        setColNum(apiBlock.getCols());
        setHasBorder(apiBlock.hasBorder());
        setContainerItemId(apiBlock.getContainerItemId());
        setMobileLayout(apiBlock.getMobileLayout());
        // blockType holds the enum's string form, which is compared against ListType below.
        setBlockType(apiBlock.getBlockType().toString());
        setShowName(apiBlock.isShowBlockName());

        // Only list blocks fill the list display, edit, delete and order settings; for other
        // blocks they stay null.
        if (APIBlockDefn.BlockType.ListType.toString().equals(this.blockType)) {
            setListDisplayType(apiBlock.getListDisplayType());
            setListEditType(apiBlock.getListEditType());
            setListDeleteType(apiBlock.getListDeleteType());

            // Fixed blocks are built recursively with the same binder. Without fixed rows, both
            // stay null.
            if (apiBlock.isDisplayFixedRow()) {
                setUpperFixedBlock(new Block(apiBlock.getUpperFixedBlock(), binder));
                setLowerFixedBlock(new Block(apiBlock.getLowerFixedBlock(), binder));
            }

            // body
            setListOrder(apiBlock.getListSortType());
        }

        // create remains.
        this.colWidths = Lists.newArrayList();
        // One width per column, in column order; colNum 3 gives widths for columns 0, 1 and 2.
        for (int i = 0; i < this.colNum; i++) {
            this.colWidths.add(apiBlock.getColumnWidth(i));
        }

        this.rows = Lists.newArrayList();
        for (int i = 0; i < this.rowNum; i++) {
            BlockRow row = new BlockRow();
            for (int j = 0; j < this.colNum; j++) {
                // Grid positions with no cell definition are skipped, so a row may hold fewer
                // cells than colNum. In a 2x3 block where getCell(0, 1) is null, row 0 gets two
                // cells.
                APICellDefn apiCell = apiBlock.getCell(i, j);
                if (apiCell != null) {
                    Cell cell= new Cell();
                    cell.setColSpan(apiCell.getColSpan());
                    cell.setRowSpan(apiCell.getRowSpan());
                    // Cells without an item keep a null item. Items are matched by id in the
                    // binder's map, which gives null for an unknown id and throws if the map was
                    // never built.
                    if (apiCell.getItem() != null) {
                        Item item = binder._getItem(apiCell.getItem().getId());
                        cell.setItem(item);
                    }
                    row.getCells().add(cell);
                }
            }
            // Rows that end up with no cells are dropped, so rows.size() can be less than rowNum.
            if (row.getCells().size() > 0) {
                this.rows.add(row);
            }
        }
    }

    /**
     * 行定義情報を取得する
     *
     * @return rows
     */
    @XmlElement(name = "row")
    public List<BlockRow> getRows() {
        return rows;
    }

    /**
     * 行定義情報を保存する
     *
     * @param rows
     */
    public void setRows(List<BlockRow> rows) {
        this.rows = rows;
    }

    /**
     * 行数を取得する
     *
     * @return rowNum
     */
    public int getRowNum() {
        return rowNum;
    }

    /**
     * 行数を保存する
     *
     * @param rows
     */
    public void setRowNum(int rows) {
        this.rowNum = rows;
    }

    /**
     * 列数を取得する
     *
     * @return colNum
     */
    public int getColNum() {
        return this.colNum;
    }

    /**
     * 列数を保存する
     *
     * @param cols
     */
    public void setColNum(int cols) {
        this.colNum = cols;
    }

    /**
     * 列幅情報を取得する
     *
     * @return colWidths
     */
    @XmlElement(name = "colWidth")
    public List<String> getColWidths() {
        return colWidths;
    }

    /**
     * 列幅情報を保存する
     *
     * @param colWidths
     */
    public void setColWidths(List<String> colWidths) {
        this.colWidths = colWidths;
    }

    /**
     * 罫線を取得する
     *
     * @return hasBorder
     */
    public boolean isHasBorder() {
        return hasBorder;
    }

    /**
     * 罫線を保存する
     *
     * @param hasBorder
     */
    public void setHasBorder(boolean hasBorder) {
        this.hasBorder = hasBorder;
    }

    /**
     * 編集可否
     *
     * @return true=編集可
     */
    @XmlElement(name = "editable")
    public Boolean isEditable() {
        // Null until setEditable is called; the constructor never sets it.
        return editable;
    }

    /**
     * 編集可否
     *
     * @param editable true=編集可
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /**
     * 種別名
     *
     * @return
     */
    @XmlElement(name = "type")
    public String getBlockType() {
        return blockType;
    }

    /**
     * 種別名
     *
     * @param blockType
     */
    public void setBlockType(String blockType) {
        this.blockType = blockType;
    }

    /**
     * ブロックテーブル用親ID.
     *
     * @return containerItemId
     */
    @XmlElement(name = "containerItemId")
    public Integer getContainerItemId() {
        return containerItemId;
    }

    /**
     * ブロックテーブル用親ID.
     *
     * @param containerItemId
     */
    public void setContainerItemId(Integer containerItemId) {
        this.containerItemId = containerItemId;
    }

    /**
     * 縦並びフラグ
     *
     * @return mobileLayout
     */
    public int getMobileLayout() {
        return mobileLayout;
    }

    /**
     * 縦並びフラグ
     *
     * @param mobileLayout
     */
    public void setMobileLayout(int mobileLayout) {
        this.mobileLayout = mobileLayout;
    }

    /**
     * 表示
     *
     * @return listDisplayType
     */
    public Integer getListDisplayType() {
        return listDisplayType;
    }

    /**
     * 表示
     *
     * @param listDisplayType
     */
    public void setListDisplayType(Integer listDisplayType) {
        this.listDisplayType = listDisplayType;
    }

    /**
     * 編集
     *
     * @return listEditType
     */
    public Integer getListEditType() {
        return listEditType;
    }

    /**
     * 編集
     *
     * @param listEditType
     */
    public void setListEditType(Integer listEditType) {
        this.listEditType = listEditType;
    }

    /**
     * 削除
     *
     * @return listDeleteType
     */
    public Integer getListDeleteType() {
        return listDeleteType;
    }

    /**
     * 削除
     *
     * @param listDeleteType
     */
    public void setListDeleteType(Integer listDeleteType) {
        this.listDeleteType = listDeleteType;
    }

    /**
     * 上部固定ブロック.
     *
     * @return upperFixedBlock
     */
    public Block getUpperFixedBlock() {
        return upperFixedBlock;
    }

    /**
     * 上部固定ブロック.
     *
     * @param upperFixedBlock
     */
    public void setUpperFixedBlock(Block upperFixedBlock) {
        this.upperFixedBlock = upperFixedBlock;
    }

    /**
     * 下部固定ブロック.
     *
     * @return lowerFixedBlock
     */
    public Block getLowerFixedBlock() {
        return lowerFixedBlock;
    }

    /**
     * 下部固定ブロック.
     *
     * @param lowerFixedBlock
     */
    public void setLowerFixedBlock(Block lowerFixedBlock) {
        this.lowerFixedBlock = lowerFixedBlock;
    }

    /**
     * ブロック名表示有効
     *
     * @return showName
     */
    public boolean isShowName() {
        return showName;
    }

    /**
     * ブロック名表示有効
     *
     * @param showName
     */
    public void setShowName(boolean showName) {
        this.showName = showName;
    }

    /**
     * layoutBlock control
     *
     * @return
     */
    @XmlElement(name = "layoutBlockControl")
    public String getLayoutBLockControl() {
        // The APIBlockDefn constructor does not set this; only setLayoutBLockControl fills it.
        return layoutBLockControl;
    }

    /**
     * layoutBlock control
     *
     * @param layoutBLockControl
     */
    public void setLayoutBLockControl(String layoutBLockControl) {
        this.layoutBLockControl = layoutBLockControl;
    }

    /**
     * list order
     *
     * @return listOrder
     */
    public String getListOrder() {
        // Set only for list blocks, from the API's sort type.
        return listOrder;
    }

    /**
     * list order
     *
     * @param listOrder
     */
    public void setListOrder(String listOrder) {
        this.listOrder = listOrder;
    }
}
