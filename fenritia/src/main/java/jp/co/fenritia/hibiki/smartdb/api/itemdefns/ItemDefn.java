/*
 * Gives fixed results for the APIItemDefn getters it implements, so a subclass overrides only the
 * ones it needs: id -1, key "dummy-key", type ItemTypes.Dummy, title "dummy-title", not required,
 * and null for the description, its style, the full name, horizontal alignment and title style.
 */
package jp.co.fenritia.hibiki.smartdb.api.itemdefns;

import jp.co.fenritia.hibiki.smartdb.api.APIItemDefn;
import jp.co.fenritia.hibiki.smartdb.api.items.ItemTypes;

/**
 * アイテム定義の基準クラス。
 */
public abstract class ItemDefn implements APIItemDefn {

    /**
     * {@inheritDoc}
     */
    public int getId() {
        return -1;
    }

    /**
     * {@inheritDoc}
     */
    public String getKey() {
        return "dummy-key";
    }

    /**
     * {@inheritDoc}
     */
    public ItemTypes getType() {
        return ItemTypes.Dummy;
    }

    /**
     * {@inheritDoc}
     */
    public String getTitle() {
        return "dummy-title";
    }

    /**
     * {@inheritDoc}
     */
    public boolean isRequired() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public String getDescription() {
        // Callers must handle null here, as also for the style, full name and alignment getters
        // below.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public APIItemDefn.Style getDescriptionStyle() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public String getFullName() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public APIItemDefn.Alignment getHorizAlign() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public APIItemDefn.Style getTitleStyle() {
        return null;
    }

}
