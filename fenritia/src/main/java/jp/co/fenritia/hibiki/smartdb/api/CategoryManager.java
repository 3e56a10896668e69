package jp.co.fenritia.hibiki.smartdb.api;

import java.sql.SQLException;
import java.util.List;

import jp.co.fenritia.hibiki.smartdb.api.exceptions.NotFoundException;
import jp.co.fenritia.hibiki.smartdb.api.items.Category;

/**
 * カテゴリを操作するインターフェース
 *
 */
public interface CategoryManager {
	/**
	 * Creation declares no checked exception; loading declares NotFoundException, and deleting or
	 * saving may throw any Exception.
	 */
	APICategory newCategory();

	APICategory loadCategory(long categoryId) throws NotFoundException;

	void deleteCategory(long categoryId) throws Exception;

	void saveCategory(APICategory category) throws Exception;
	
	/**
	 * Item data is passed as Object, so a wrong type is not caught by the compiler.
	 */
	void setCategoryToItemData(Object objItemData, Category category);
	
	Category getCategoryFromItemData(Object itemData);
	
	Category getCategoryFromFormItem(Object formItemData) throws NotFoundException;
	
	List<APICategory> getCategoryList(String key, long defId) throws SQLException;
	
	/**
	 * 指定したカテゴリの直下の子カテゴリを取得します。
	 * 例えば、引数の parentId が 0 の場合、カテゴリ階層の最上位（深さ：0）に
	 * あるカテゴリが返ります。引数の parentId が 0 でない場合は、parentId の
	 * カテゴリの子カテゴリ（深さ：parentId で指定したカテゴリの階層の深さに 1 を
	 * 足したもの）が取得されます。
	 * @param parentId
	 */
	List<APICategory> getChildren(long parentId) throws SQLException;
	
	/**
	 * 指定したカテゴリを起点として、parentDepth で指定した深さの子カテゴリを取得します。
	 * 例えば、<code>parentId = 10, parentDepth = 10</code> の場合、
	 * カテゴリ ID = 10 のカテゴリの子カテゴリを深さ 10 の階層まで取得します。
	 * @param parentId
	 * @param parentDepth
	 */
	List<APICategory> getChildren(long parentId, int parentDepth) throws SQLException;
	
	/**
	 * Loads several categories in one call from a list of ids.
	 */
	List<APICategory> loadCategories(List<Long> categoryIds) throws SQLException;
}
