/*
 * Holds a category selection for the REST layer: the selected category id and the Category beans
 * along the path to it. The two fields are stored independently with no check linking them. The
 * one-argument constructor leaves selectedCategory at its default of 0.
 */
package jp.co.fenritia.hibiki.rest.v1.bean;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * カテゴリのレスポンス定義のクラス<br/>
 * <p>
 * カテゴリの型定義
 */
@XmlRootElement
public class Categories {

    /** 選択されたカテゴリID */
    private long selectedCategory;

    /** カテゴリID(道順) */
    private List<Category> selectedCategoryPathIds;

    /**
     * コンストラクタ
     */
    public Categories() {
    }

    /**
     * コンストラクタ
     */
    public Categories(List<Category> selectedCategoryPathIds) {
        this.selectedCategoryPathIds = selectedCategoryPathIds;
    }

    /**
     * コンストラクタ
     */
    public Categories(List<Category> selectedCategoryPathIds, long selectedCategory) {
        this.selectedCategory = selectedCategory;
        this.selectedCategoryPathIds = selectedCategoryPathIds;
    }

    /**
     * 選択されたカテゴリID
     *
     * @return selectedCategory
     */
    public long getSelectedCategory() {
        return selectedCategory;
    }

    /**
     * 選択されたカテゴリID
     *
     * @param selectedCategory
     */
    public void setSelectedCategory(long selectedCategory) {
        this.selectedCategory = selectedCategory;
    }

    /**
     * 選択カテゴリへの道順
     *
     * @return selectedCategoryPathIds
     */
    public List<Category> getSelectedCategoryPathIds() {
        // Returns the stored list itself, so changes made through it affect this bean.
        return selectedCategoryPathIds;
    }

    /**
     * 選択カテゴリへの道順
     *
     * @param selectedCategoryPathIds
     */
    public void setSelectedCategoryPathIds(List<Category> selectedCategoryPathIds) {
        this.selectedCategoryPathIds = selectedCategoryPathIds;
    }

}
