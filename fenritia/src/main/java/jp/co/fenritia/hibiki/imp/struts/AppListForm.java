/*
 * Form bean for the app list screen. It carries the search type, the selected category id, the
 * loaded categories with a lookup map by id, the search results, and a map from app id to an
 * editable flag. Requests bind the search type as a string, which is stored as the ImpSearchType
 * enum that AppListAction branches on. setAppCategoryList rebuilds the id map, so getAppCategory
 * only finds categories passed through that setter.
 */
package jp.co.fenritia.hibiki.imp.struts;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.hibiki.imp.app.App;
import jp.co.fenritia.hibiki.imp.category.AppCategory;
import jp.co.fenritia.insuite.common.form.HibikiActionForm;

public class AppListForm extends HibikiActionForm {

	private static final long serialVersionUID = 4973373339508986272L;

	public enum ImpSearchType {
		MY_APP, CATEGORY, RECENT_USED, POPULARLY, LATEST, MY_EDITABLE
	}

	private boolean SLMode = false;
	private ImpSearchType impSearchType = null;
	/**
	 * Category used when the request supplies none; getAppCategory parses the value as an integer.
	 */
	private String appCategoryId = "1001";
	private List<AppCategory> appCategoryList = Collections.emptyList();
	private Map<Integer, AppCategory> appCategoryMap = Collections.emptyMap();
	private List<? extends App> appList = Collections.emptyList();
	private Map<Integer, Boolean> adminAppMap = new HashMap<>();

	public ImpSearchType getImpSearchType() {
		return impSearchType;
	}

	/**
	 * Returns the enum name, for example "MY_APP", or an empty string when the type is unset.
	 */
	public String getSearchType() {
		return impSearchType == null ? "" : impSearchType.toString();
	}

	/**
	 * Matching ignores case, so "my_app" becomes MY_APP. An unknown value or null is swallowed,
	 * and the previous type stays unchanged.
	 */
	public void setSearchType(String type) {
		try {
			this.impSearchType = ImpSearchType.valueOf(type.toUpperCase());
		} catch (Exception e) {
			// ignored
		}
	}

	public String getAppCategoryId() {
		return appCategoryId;
	}

	public void setAppCategoryId(String categoryId) {
		this.appCategoryId = categoryId;
	}

	public List<AppCategory> getAppCategoryList() {
		return appCategoryList;
	}

	/**
	 * categoryId must be an integer string, or Integer.valueOf throws NumberFormatException; an
	 * unknown id returns null.
	 */
	public AppCategory getAppCategory(String categoryId) {
		return appCategoryMap.get(Integer.valueOf(categoryId));
	}

	/**
	 * Keys the map by category.getId(); when two categories share an id, the last one wins.
	 */
	public void setAppCategoryList(List<AppCategory> appCategoryList) {
		this.appCategoryList = appCategoryList;
		appCategoryMap = new HashMap<>();
		for (AppCategory category : appCategoryList) {
			appCategoryMap.put(category.getId(), category);
		}
	}

	public List<? extends App> getAppList() {
		return appList;
	}

	public void setAppList(List<? extends App> appList) {
		this.appList = appList;
	}

	public boolean isSLMode() {
		return SLMode;
	}

	public void setSLMode(boolean mode) {
		this.SLMode = mode;
	}

	public Map<Integer, Boolean> getAdminAppMap() {
		return adminAppMap;
	}

	public void setAdminAppMap(Map<Integer, Boolean> adminAppMap) {
		this.adminAppMap = adminAppMap;
	}

}
