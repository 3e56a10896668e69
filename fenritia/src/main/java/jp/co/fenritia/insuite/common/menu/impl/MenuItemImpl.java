/*
 * Holds one menu item and builds its link and permission checker on demand. getLinkUrl appends
 * request parameters to the configured URL or, in merge mode, overwrites values already in its
 * query, found by findParameter. The checker is created from its class name on first use and kept
 * until setPermission changes the name.
 */
package jp.co.fenritia.insuite.common.menu.impl;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.co.fenritia.insuite.common.menu.MenuItem;
import jp.co.fenritia.insuite.system.PermissionChecker;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.util.RequestUtils;

/**
 * A menu item as read from a menu file (or made by code).
 */
public class MenuItemImpl implements MenuItem, Cloneable {

	private String menuId;
	private String title;
	/**
	 * Keyed by language code only, as setTitle(language, title) receives it from a "title-xx"
	 * attribute.
	 */
	private Map<String, String> localizedTitles = new HashMap<String, String>();
	private String resourceName;
	private String resourceBundle;
	private String linkUrl;
	private String linkJS;
	private String permission;
	private PermissionChecker permissionChecker;
	private int sortOrder;
	private boolean queryParameterMergeMode;

	public String getMenuId() {
		return menuId;
	}

	public void setMenuId(String menuId) {
		this.menuId = menuId;
	}

	public String getTitle() {
		return title;
	}

	public String getTitle(Locale locale) {
		// Only the locale's language is looked up, so ja_JP uses the "ja" title; an unknown
		// language or a null locale falls back on the plain title.
		String t = locale != null ? localizedTitles.get(locale.getLanguage()) : null;
		return t != null ? t : title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	void setTitle(String language, String title) {
		localizedTitles.put(language, title);
	}

	public String getResourceName() {
		return resourceName;
	}

	void setResourceName(String resourceName) {
		this.resourceName = resourceName;
	}

	public String getResourceBundle() {
		return resourceBundle;
	}

	void setResourceBundle(String resourceBundle) {
		this.resourceBundle = resourceBundle;
	}

	public String getLinkUrl() {
		return linkUrl;
	}

	public String getLinkUrl(Map<String, String> params) {
		StringBuilder url = new StringBuilder(linkUrl != null ? linkUrl : "");
		for (Map.Entry<String, String> p : params.entrySet()) {
			// Values are URL-encoded and null becomes empty; keys are written as given.
			String value = p.getValue() != null ? RequestUtils.encodeURL(p.getValue()) : "";
			int at = queryParameterMergeMode ? findParameter(url, p.getKey()) : -1;
			if (at >= 0) {
				// Trace with merge on, URL "a.do?x=1&y=2" and x=9: at is 5, end is 7, the old
				// value ends one character later at '&', giving "a.do?x=9&y=2"; without merge the
				// result is "a.do?x=1&y=2&x=9".
				int end = at + p.getKey().length() + 1;
				int next = StringUtils.indexOfAny(url.substring(end), "&'\"#");
				url.replace(end, next < 0 ? url.length() : end + next, value);
			} else {
				url.append(url.indexOf("?") < 0 ? '?' : '&').append(p.getKey()).append('=').append(value);
			}
		}
		return url.toString();
	}

	/**
	 * The position of "key=" in the query of url, or -1.
	 */
	private static int findParameter(StringBuilder url, String key) {
		// Checks right after the '?' and after each later '&', so "key=" must begin a parameter; a
		// URL without '?' gives -1 at once.
		for (int i = url.indexOf("?"); i >= 0; i = url.indexOf("&", i + 1)) {
			if (url.indexOf(key + "=", i + 1) == i + 1) {
				return i + 1;
			}
		}
		return -1;
	}

	public void setLinkUrl(String linkUrl) {
		this.linkUrl = linkUrl;
	}

	public String getLinkJS() {
		return linkJS;
	}

	public void setLinkJS(String linkJS) {
		this.linkJS = linkJS;
	}

	void setPermission(String className) {
		this.permission = className;
		// Drops the cached checker so the next getRequiredPermission builds one of the new class.
		this.permissionChecker = null;
	}

	/**
	 * Synchronized so concurrent first calls create a single checker; returns null when no
	 * permission is set.
	 */
	public synchronized PermissionChecker getRequiredPermission() {
		if (permissionChecker == null && permission != null) {
			try {
				// Any failure here, including a class that is not a PermissionChecker, becomes an
				// IllegalStateException naming the class.
				permissionChecker = (PermissionChecker) Class.forName(permission).newInstance();
			} catch (Exception e) {
				throw new IllegalStateException("invalid permission checker " + permission, e);
			}
		}
		return permissionChecker;
	}

	public int getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	public void setQueryParameterMergeMode(boolean merge) {
		this.queryParameterMergeMode = merge;
	}

	@Override
	protected MenuItemImpl clone() {
		try {
			MenuItemImpl copy = (MenuItemImpl) super.clone();
			// The title map is copied so the copy's localized titles change alone; the permission
			// checker instance stays shared.
			copy.localizedTitles = new HashMap<String, String>(localizedTitles);
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
