package jp.co.fenritia.hibiki.smartdb.api;

import java.util.List;

import jp.co.fenritia.hibiki.smartdb.api.items.Category;

/**
 * Setters return APICategory so calls can be chained. getChildlen stays only for existing callers,
 * and new code should call getChildren. The parent is set by numeric ID.
 */
public interface APICategory extends Category {
    /**
     * Set the name of the category
     */
    APICategory setName(String name);

    /**
     * Set the parent category
     */
    APICategory setParent(long parentId);

    /**
     * Set the sort order of this category
     */
    APICategory setSort(int sort);

    /**
     * Set the category owner
     */
    APICategory setOwner(int owner);

    /**
     * Deprecated typo.  Use getChildren instead.
     */
    @Deprecated
    List<APICategory> getChildlen();

    /**
     * Get the children of the category
     */
    List<APICategory> getChildren();

    /**
     * Get the parent of this category
     */
    @Override
    APICategory getParent();

    /**
     * Get the owner of this category
     */
    int getOwner();

    /**
     * Get the sort order of this category
     */
    int getSort();
}
