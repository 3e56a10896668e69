/*
 * Keeps every category loaded through it in a per-instance HashMap keyed by id, so repeated
 * getInstance calls for one id reuse the same object. It also links a category to its parent
 * object whenever that parent is already cached; getParent loads the parent through the cache
 * first and then attaches it to the child.
 */
package jp.co.fenritia.hibiki.smartdb.category;

import java.util.HashMap;
import java.util.Map;

/**
 * ロードしたカテゴリーをキャッシュするローダーです。
 * 同じカテゴリーのインスタンスを何回もロードすることを避けます。
 * @see CategoryItem
 */
public class CachingCategoryLoader {
	private Map<Long, Category> cache = new HashMap<Long, Category>();

	/**
	 * 指定したcategory idのインスタンスを返却します。
	 * categoryIdが指しているカテゴリーがすでに一回ロードされた場合はキャッシュからの返却となります。
	 * 親がキャッシュにあれば、親も設定されます。
	 * @param categoryId
	 * @return
	 */
	public Category getInstance(long categoryId) {
		Category cached = cache.get(categoryId);
		if (cached != null) {
			return insertParent(cached);
		}
		cached = CategoryDAO.singleton.loadCategory(categoryId);
		// insertParent runs before the put, so a freshly loaded category is stored already linked
		// when its parent is in the cache.
		cache.put(categoryId, insertParent(cached));
		return cached;
	}

	private Category insertParent(Category cached) {
		if (cached != null) {
			long p = cached.getParentId();
			Category parent = cache.get(p);
			if (parent != null) {
				cached.setParentIfBlank(parent);
			}
		}
		return cached;
	}

	/**
	 * 指定したカテゴリーのひとつ上の親のインスタンスを返却します。
	 * 親もイニシャライズされています。つまり指定したcategoryのparentのparentIdが
	 * キャッシュにあれば、その親も指定したインスタンスと一緒にイニシャライズされます。
	 * @param category
	 * @return
	 */
	public Category getParent(Category category) {
		if (category == null) {
			return null;
		}
		long p = category.getParentId();
		Category parent = getInstance(p);
		insertParent(category);
		return parent;
	}
}
