package jp.co.fenritia.hibiki.smartdb.api;

/**
 * One cell of an APIBlockDefn grid. Column and row spans let a cell cover its neighbours, so a
 * grid position may not hold its own cell.
 */
public interface APICellDefn {
    /** Get the item placed in this cell. */
    APIItemDefn getItem();

    /** Get the background color for this cell. */
    String getBgColor();

    /** Get the number of columns to span when rendering this cell. */
    int getColSpan();

    /** Get the number of rows to span when rendering this cell. */
    int getRowSpan();

    /** Alignment for the item in this cell. */
    APIItemDefn.Alignment getHorizAlign();

    /** Get the style for rendering this cell's title. */
    APIItemDefn.Style getTitleStyle();

    /** Get the style for rendering this cell item's description. */
    APIItemDefn.Style getDescriptionStyle();
}
