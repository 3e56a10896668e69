/*
 * Carries what a category selection panel renders: the selected category's id, title and parent,
 * and the ancestor path from the top with titles. It also holds the direct children with titles,
 * the ids where the moved category may not be placed, and optional search results as full path
 * strings. The main constructor fills everything except the two search fields, which stay null
 * until their setters are called. The operation mode defaults to "edit".
 */
package jp.co.fenritia.hibiki.workflow.process;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * カテゴリ選択パネルの表示データを保持するクラス
 */
public class ProcessCategorySelectorPanel implements Serializable {
    private static final long serialVersionUID = -2197453848558369947L;
    /** 動作モード */
    private String operationMode = "edit";
    /** カテゴリID */
    private long categoryId = 0;
    /** カテゴリTitle */
    private String categoryTitle = null;
    /** 同じく移動対象カテゴリID */
    private long oldId = 0;
    /** ロック対象カテゴリID */
    private long lockId = 0;
    /** 親カテゴリID */
    private long parentId = 0;
    /** カテゴリを置けない集合 */
    private List<Long> putDownIds = null;
    /** カテゴリパスid */
    private List<Long> parentCategoryPathIdList = null;
    /** カテゴリパスとIDの対応 */
    private Map<Long, String> parentCategoryPathInfoMap = null;
    /** カテゴリ子(子カテゴリ）集合 */
    private List<Long> childrenIdList = null;
    /** カテゴリ子(子カテゴリ）集合とIDの対応 */
    private Map<Long, String> childrenInfoMap = null;
    /** 検索結果のうちカテゴリを置けない集合 */
    private List<Long> putDownSearchResultIds = null;
    /** 検索結果のカテゴリIDとパスの対応 */
    private Map<Long, String> searchResultMap = null;

    /**
     * Keeps the defaults: mode "edit", ids 0, and null lists and maps.
     */
    public ProcessCategorySelectorPanel() {
    }

    /**
     * Instance生成
     * @param operationMode
     * @param categoryId
     * @param parentId
     * @param oldId
     * @param lockId
     * @param categoryTitle
     * @param putDownIds
     * @param parentCategoryPathIdList
     * @param parentCategoryPathInfoMap
     * @param childrenIdList
     * @param childrenInfoMap
     */
    public ProcessCategorySelectorPanel(String operationMode, long categoryId,
            long parentId, long oldId, long lockId, String categoryTitle,
            List<Long> putDownIds, List<Long> parentCategoryPathIdList,
            Map<Long, String> parentCategoryPathInfoMap, List<Long> childrenIdList,
            Map<Long, String> childrenInfoMap) {
        // Lists and maps are stored as given, not copied, so later changes by the caller show
        // through the panel.
        this.operationMode = operationMode;
        this.categoryId = categoryId;
        this.parentId = parentId;
        // oldId and lockId are stored unchanged; the manager reads lockId only in update mode, to
        // build the put-down ids.
        this.oldId = oldId;
        this.lockId = lockId;
        this.categoryTitle = categoryTitle;
        // When built by the manager, putDownIds holds the locked category and all its descendants
        // in update mode, and is empty otherwise.
        this.putDownIds = putDownIds;
        // When built by the manager, the path runs from the top category down to the direct
        // parent, and is empty when the selected category is the top.
        this.parentCategoryPathIdList = parentCategoryPathIdList;
        this.parentCategoryPathInfoMap = parentCategoryPathInfoMap;
        this.childrenIdList = childrenIdList;
        this.childrenInfoMap = childrenInfoMap;
    }

    public String getOperationMode() {
        return operationMode;
    }

    public void setOperationMode(String operationMode) {
        this.operationMode = operationMode;
    }

    public long getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(long categoryId) {
        this.categoryId = categoryId;
    }

    public String getCategoryTitle() {
        return categoryTitle;
    }

    public void setCategoryTitle(String categoryTitle) {
        this.categoryTitle = categoryTitle;
    }

    public long getOldId() {
        return oldId;
    }

    public void setOldId(long oldId) {
        this.oldId = oldId;
    }

    public long getLockId() {
        return lockId;
    }

    public void setLockId(long lockId) {
        this.lockId = lockId;
    }

    /**
     * For the top category, this is rootId itself.
     */
    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public List<Long> getPutDownIds() {
        return putDownIds;
    }

    public void setPutDownIds(List<Long> putDownIds) {
        this.putDownIds = putDownIds;
    }

    public List<Long> getParentCategoryPathIdList() {
        return parentCategoryPathIdList;
    }

    public void setParentCategoryPathIdList(List<Long> parentCategoryPathIdList) {
        this.parentCategoryPathIdList = parentCategoryPathIdList;
    }

    public Map<Long, String> getParentCategoryPathInfoMap() {
        return parentCategoryPathInfoMap;
    }

    public void setParentCategoryPathInfoMap(
            Map<Long, String> parentCategoryPathInfoMap) {
        this.parentCategoryPathInfoMap = parentCategoryPathInfoMap;
    }

    public List<Long> getChildrenIdList() {
        return childrenIdList;
    }

    public void setChildrenIdList(List<Long> childrenIdList) {
        this.childrenIdList = childrenIdList;
    }

    public Map<Long, String> getChildrenInfoMap() {
        return childrenInfoMap;
    }

    public void setChildrenInfoMap(Map<Long, String> childrenInfoMap) {
        this.childrenInfoMap = childrenInfoMap;
    }

    /**
     * Ids of search matches whose path runs through the locked category.
     */
    public List<Long> getPutDownSearchResultIds() {
        return putDownSearchResultIds;
    }

    public void setPutDownSearchResultIds(List<Long> putDownSearchResultIds) {
        this.putDownSearchResultIds = putDownSearchResultIds;
    }

    /**
     * Maps each matching category id to its titles joined by ">>" from the top, e.g.
     * "All>>Sales>>East".
     */
    public Map<Long, String> getSearchResultMap() {
        return searchResultMap;
    }

    public void setSearchResultMap(Map<Long, String> searchResultMap) {
        this.searchResultMap = searchResultMap;
    }
}
