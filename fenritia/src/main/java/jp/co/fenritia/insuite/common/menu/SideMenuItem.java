/*
 * Holds one side menu link's resource, icon, link and the class name of its permission checker,
 * which getRequiredPermission turns into an instance on first call and keeps.
 */
package jp.co.fenritia.insuite.common.menu;

import jp.co.fenritia.insuite.system.PermissionChecker;

/**
 * One link of a side menu cluster.
 */
public class SideMenuItem {

	private String resourceName;
	private String resourceBundle;
	private String iconFilename;
	private String linkUrl;
	private String linkJS;
	private String permission;
	private PermissionChecker permissionChecker;

	public String getResourceName() {
		return resourceName;
	}

	public void setResourceName(String resourceName) {
		this.resourceName = resourceName;
	}

	public String getResourceBundle() {
		return resourceBundle;
	}

	public void setResourceBundle(String resourceBundle) {
		this.resourceBundle = resourceBundle;
	}

	public String getIconFilename() {
		return iconFilename;
	}

	public void setIconFilename(String iconFilename) {
		this.iconFilename = iconFilename;
	}

	public String getLinkUrl() {
		return linkUrl;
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

	public void setPermission(String className) {
		this.permission = className;
		// Dropping the kept checker makes the next getRequiredPermission build one of the new
		// class.
		this.permissionChecker = null;
	}

	/**
	 * The checker that decides who sees the item (it finds the item as the context parameter
	 * "SideMenuPermissionContext.item"); null for everyone.
	 */
	public synchronized PermissionChecker getRequiredPermission() {
		// Synchronized, so concurrent requests create at most one checker per item; the class
		// needs a no-argument constructor reachable by newInstance.
		if (permissionChecker == null && permission != null) {
			try {
				permissionChecker = (PermissionChecker) Class.forName(permission).newInstance();
			} catch (Exception e) {
				// Any failure, including a class that is not a PermissionChecker, becomes an
				// IllegalStateException naming the class; nothing is kept, so the next call tries
				// again.
				throw new IllegalStateException("invalid permission checker " + permission, e);
			}
		}
		return permissionChecker;
	}
}
