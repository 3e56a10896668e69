package jp.co.fenritia.insuite.common.menu;

import java.util.List;

/**
 * A tab menu: its descriptor (the name it is looked up by) and its items in display order.
 */
public interface Menu extends Cloneable {

	String getDescriptor();

	List<MenuItem> getList();

	/**
	 * Adds the item at its place in the sort order.
	 */
	void addItem(MenuItem item);

	/**
	 * A copy whose items can be added, removed and changed without touching this menu.
	 */
	Object clone();
}
