package jp.co.fenritia.insuite.common.menu;

/**
 * One link of a side menu cluster.
 */
public class SideMenuItem {

	private String resourceName;
	private String resourceBundle;
	private String iconFilename;
	private String linkUrl;
	private String linkJS;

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
}
