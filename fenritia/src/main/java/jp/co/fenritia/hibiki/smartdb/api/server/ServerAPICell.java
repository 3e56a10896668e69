/*
 * Pairs one form item cell with a ServerAPIItem built from its form item, taking row and column
 * spans from the cell and styling from the item.
 */
package jp.co.fenritia.hibiki.smartdb.api.server;

import jp.co.fenritia.hibiki.smartdb.api.APICellDefn;
import jp.co.fenritia.hibiki.smartdb.api.APIItemDefn;
import jp.co.fenritia.insuite.smartcab.impl.SimpleLayoutBlock;

public class ServerAPICell implements APICellDefn {

    /**
     * Package-private so that ServerAPIBlock can set row and col after construction; they stay 0
     * until it does.
     */
    int row;
    int col;
    int index;

    private final SimpleLayoutBlock.FormItemCell cell;

    private final APIItemDefn item;

    public ServerAPICell(SimpleLayoutBlock.FormItemCell cell) {
        this.cell = cell;
        // The item wrapper is built once here, so every getter returns the same ServerAPIItem
        // instance.
        this.item = new ServerAPIItem(cell.getFormItem());
    }

    public String getBgColor() {
        return item.getBgColor();
    }

    @Override
    public int getColSpan() {
        return cell.getColspan();
    }

    @Override
    public int getRowSpan() {
        return cell.getRowspan();
    }

    public APIItemDefn.Style getDescriptionStyle() {
        return item != null ? item.getDescriptionStyle() : null;
    }

    public APIItemDefn.Alignment getHorizAlign() {
        return item != null ? item.getHorizAlign() : null;
    }

    @Override
    public APIItemDefn getItem() {
        return item;
    }

    public APIItemDefn.Style getTitleStyle() {
        return item != null ? item.getTitleStyle() : null;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    public int getIndex() {
        return index;
    }
}
