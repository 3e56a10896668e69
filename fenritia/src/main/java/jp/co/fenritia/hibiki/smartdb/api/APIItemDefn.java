package jp.co.fenritia.hibiki.smartdb.api;

import jp.co.fenritia.hibiki.smartdb.api.items.ItemTypes;

/**
 * Definition of one form item, with ID, unique key and type. Its Alignment enum is also used by
 * cells and by title and description styles.
 */
public interface APIItemDefn {
    /** Get the item's internal ID. */
    public int getId();

    /** Get the item's unique key. */
    public String getKey();

    /** Return the item's type. */
    public ItemTypes getType();

    /** Get the item's full name. */
    public String getFullName();

    /** Get the item's title. */
    public String getTitle();

    /** Get the item's description. */
    public String getDescription();

    /** Style for rendering this item's title. */
    public Style getTitleStyle();

    /** Style for rendering this item's description. */
    public Style getDescriptionStyle();

    /** Alignment for this item within a cell. */
    public Alignment getHorizAlign();

    /** Whether this item is required on entry. */
    public boolean isRequired();

    /** Get the item cell's background color. */
    public String getBgColor();

    /** Whether to display the item description on edit form only. */
    public boolean isDisplayItemDescriptionForEditingOnly();

    /** Different ways that we can align block items. */
    public enum Alignment {
        /**
         * These constants are lower case, and name() and valueOf() use exactly these spellings.
         */
        top,
        left,
        bottom,
        right,
        center,
        legend
    }

    /** All of the styles that can be set to a block item title. */
    public interface Style {
        /** Determine if the block title is visible. */
        public boolean isVisible();

        /** Block title color. */
        public String getColor();

        /** Font size. */
        public String getFontSize();

        /** Font style. */
        public String getFontStyle();

        /** Font weight. */
        public String getFontWeight();

        /** Font text decoration. */
        public String getTextDecoration();

        /** Block relative css. */
        public String getCss();

        /** Block title alignment. */
        public Alignment getAlignment();
    }
}
