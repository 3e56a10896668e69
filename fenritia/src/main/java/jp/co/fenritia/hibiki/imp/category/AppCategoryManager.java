package jp.co.fenritia.hibiki.imp.category;

import java.util.List;

/**
 * カテゴリ情報を管理するクラス。
 *
 */
public interface AppCategoryManager {
	/**
	 * {@link AppCategory} のリストを取得する。
	 * @return {@link AppCategory} のリスト
	 */
	List<AppCategory> getAppCategoryList();

	/**
	 * 指定されたカテゴリを取得する。
	 * @param categoryId 取得対象のカテゴリ ID
	 * @return {@link AppCategory}
	 */
	AppCategory getAppCategory(int categoryId);
}
