package jp.co.fenritia.insuite.common.menu;

import java.util.ArrayList;
import java.util.List;

/**
 * A titled group of side menu items.
 */
public class SideMenuItemCluster {

	private String id;
	private String resourceName;
	private String resourceBundle;
	private final List<SideMenuItem> itemList = new ArrayList<SideMenuItem>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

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

	/**
	 * The items, in display order; callers add and insert into this list directly.
	 */
	public List<SideMenuItem> getItemList() {
		return itemList;
	}

	/**
	 * A new empty item, not yet in the list.
	 */
	public SideMenuItem createNewItem() {
		return new SideMenuItem();
	}
}
