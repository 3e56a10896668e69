package jp.co.fenritia.insuite.common.menu;

import java.util.Locale;
import java.util.Map;

import jp.co.fenritia.insuite.system.PermissionChecker;

/**
 * One tab of a menu.
 */
public interface MenuItem {

	String getMenuId();

	void setMenuId(String menuId);

	String getTitle();

	/**
	 * The title given for the locale's language, or the plain title.
	 */
	String getTitle(Locale locale);

	void setTitle(String title);

	String getResourceName();

	String getResourceBundle();

	String getLinkUrl();

	/**
	 * The link with the given query parameters added.
	 */
	String getLinkUrl(Map<String, String> params);

	void setLinkUrl(String linkUrl);

	String getLinkJS();

	void setLinkJS(String linkJS);

	/**
	 * The checker that decides who sees the item; null for everyone.
	 */
	PermissionChecker getRequiredPermission();

	int getSortOrder();

	void setSortOrder(int sortOrder);

	/**
	 * When on, getLinkUrl(params) replaces the values of parameters the link already has instead of
	 * appending them again.
	 */
	void setQueryParameterMergeMode(boolean merge);
}
