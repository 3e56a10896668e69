/*
 * Holds a list of categories built from a comma-separated id string passed to init; both lookups
 * read that list.
 */
package jp.co.fenritia.hibiki.imp.category;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * カテゴリ情報を管理するクラスの実装。
 */
public class AppCategoryManagerImpl implements AppCategoryManager{
	Log log = LogFactory.getLog(AppCategoryManagerImpl.class);
	/**
	 * Null until init runs, so before then getAppCategoryList returns null and getAppCategory
	 * returns null for any id.
	 */
	private List<AppCategory> catList;

	public List<AppCategory> getAppCategoryList() {
			return catList;
	}

	public AppCategory getAppCategory(int categoryId){
		if (catList != null){
			for (AppCategory cat : catList){
				if(categoryId == cat.getId()){
					return cat;
				}
			}
		}
		return null;
	}

	/**
	 * Replaces the list on every call. A null input leaves the list empty. Entries that fail to
	 * parse are logged and skipped, so " 1, x,3" gives categories 1 and 3. Duplicates are kept,
	 * and getAppCategory returns the first match.
	 */
	public void init(String categoryIds) throws Exception{
		catList = new ArrayList<AppCategory>();
		String[] c =StringUtils.split(categoryIds, ',');
		if (c == null)
			return;

		for(String ci : c){
			try{
				int cid = Integer.parseInt(StringUtils.strip(ci));
				catList.add(new AppCategory(cid));
			} catch (Exception e){
				log.warn("failed to add category " + ci, e);
			}
		}
	}
}
