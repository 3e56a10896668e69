/*
 * Implements the category API on top of CategoryDAO and Category. It loads, creates, deletes and
 * saves categories and lists children or search results, returning each one wrapped in a
 * ServerAPICategory. It also moves categories into and out of CategoryData values and reads the
 * root category of a CategoryItem, rejecting other object types with
 * UnsupportedOperationException. Every APICategory passed in must be a ServerAPICategory, because
 * the wrapped Category is taken out by a cast.
 */
package jp.co.fenritia.hibiki.smartdb.category;

import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.sql.SQLException;
import java.util.List;

import jp.co.fenritia.hibiki.smartdb.api.APICategory;
import jp.co.fenritia.hibiki.smartdb.api.CategoryManager;
import jp.co.fenritia.hibiki.smartdb.api.exceptions.NotFoundException;

public class ServerCategoryManager implements jp.co.fenritia.hibiki.smartdb.api.CategoryManager {
	
	/**
	 * Used with Guava's Lists.transform, which returns a view that applies this function each time
	 * an element is read, so every read creates a new adapter.
	 */
	private static final Function<Category, jp.co.fenritia.hibiki.smartdb.api.APICategory> apiCategoryConverter = new Function<Category, jp.co.fenritia.hibiki.smartdb.api.APICategory>() {
		@Override
		public jp.co.fenritia.hibiki.smartdb.api.APICategory apply(Category category) {
			return new ServerAPICategory(category);
		}
	};
	
	/**
	 * Nothing is stored until the result is passed to saveCategory.
	 */
	public jp.co.fenritia.hibiki.smartdb.api.APICategory newCategory() {
		return new ServerAPICategory(new Category());
	}

	@Override
	public jp.co.fenritia.hibiki.smartdb.api.APICategory loadCategory(long id) throws NotFoundException {
		// Negative ids are never found. Id 0 returns the top category without a DAO lookup, and
		// other ids go through loadActuralCategory, where a null result becomes NotFoundException.
		if (id < 0) {
			throw new NotFoundException();
		}
		if (id == 0L) {
			return new ServerAPICategory(new Category(0L));
		}
		Category category = CategoryDAO.singleton.loadActuralCategory(id);
		if (category == null) {
			throw new NotFoundException();
		}
		return new ServerAPICategory(category);
	}

	public void deleteCategory(long id) throws Exception {
		// Builds a Category from the id and deletes it through that object.
		Category category = new Category(id);
		category.delete();
	}

	public void saveCategory(jp.co.fenritia.hibiki.smartdb.api.APICategory category) throws Exception {
		// Throws ClassCastException for any other APICategory implementation.
		Category c = ((ServerAPICategory)category).category;
		c.save();
	}

	@Override
	public void setCategoryToItemData(Object itemData, jp.co.fenritia.hibiki.smartdb.api.items.Category category) {
		if (itemData == null) {
			return;
		}
		if (itemData instanceof CategoryData) {
			CategoryData data = (CategoryData) itemData;
			// A null category clears the selection instead of storing null.
			if (category == null) {
				data.clear();
			} else {
				Category innerCategory = ((ServerAPICategory)category).getInnerCategory();
				data.setSelectedCategory(innerCategory);
			}
			return;
		} else {
			throw new UnsupportedOperationException("setCategoryToItemData(): Unknown FormItemData class: " + itemData.getClass().getName());
		}
	}

	@Override
	public jp.co.fenritia.hibiki.smartdb.api.APICategory getCategoryFromItemData(Object itemData) {
		if (itemData == null) {
			return null;
		}
		if (itemData instanceof CategoryData) {
			CategoryData data = (CategoryData) itemData;
			Category selectedCategory = data.getSelectedCategory();
			if (selectedCategory == null) {
				return null;
			} else {
				return new ServerAPICategory(selectedCategory);
			}
		} else {
			throw new UnsupportedOperationException("getCategoryFromItemData(): Unknown FormItemData class: " + itemData.getClass().getName());
		}
	}

	@Override
	public jp.co.fenritia.hibiki.smartdb.api.APICategory getCategoryFromFormItem(Object formItem) throws NotFoundException {
		if (formItem == null) {
			return null;
		}
		if (formItem instanceof CategoryItem) {
			CategoryItem item = (CategoryItem) formItem;
			// The item's classification id names its root category, so 0 returns the top category
			// and a negative id throws NotFoundException.
			long categoryId = item.getClassificationId();
			return loadCategory(categoryId);
		} else {
			throw new UnsupportedOperationException("getCategoryFromFormItem(): Unknown FormItem class: " + formItem.getClass().getName());
		}
	}

	@Override
	public List<APICategory> getCategoryList(String searchKey, long topCategoryId) throws SQLException {
        Category searchRootCategory = null;
        // A top id of 0 or below searches with a null root category.
        if (topCategoryId > 0) {
            searchRootCategory = CategoryDAO.singleton.loadActuralCategory(topCategoryId);
        }
        List<Category> categoryList = CategoryDAO.singleton.getCategoryList(searchKey, searchRootCategory);
        List<APICategory> categories = Lists.transform(categoryList, apiCategoryConverter);
        return categories;
	}

	public List<APICategory> getChildren(long id) throws SQLException {
		// Depth 1 lists only direct children.
		return getChildren(id, 1);
	}

	@Override
	public List<APICategory> getChildren(long categoryId, int depth) throws SQLException {
		// The parent is loaded first, and then its descendants down to depth levels are listed.
		Category parent = CategoryDAO.singleton.loadCategory(categoryId);
		List<Category> categoryList = CategoryDAO.singleton.getChildren(parent, depth);
		return Lists.transform(categoryList, apiCategoryConverter);
	}

	@Override
	public List<APICategory> loadCategories(List<Long> categoryIds) throws SQLException {
		List<Category> categoryList = CategoryDAO.singleton.loadCategories(categoryIds);
		return Lists.transform(categoryList, apiCategoryConverter);
	}
}
