/*
 * Parses a tab menu file with the JDK DOM parser into a descriptor and a list of items kept sorted
 * by sortOrder. The constructor reads each item element through readItem and inserts it with
 * addItem, the same path code uses to add items later, so the list stays ordered whatever the file
 * order. clone gives a menu whose list and MenuItemImpl items change apart from this one.
 */
package jp.co.fenritia.insuite.common.menu.impl;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import jp.co.fenritia.insuite.common.menu.Menu;
import jp.co.fenritia.insuite.common.menu.MenuItem;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * A tab menu read from a menu file:
 * <pre>
 * &lt;menu descriptor="..."&gt;
 *   &lt;item id="..." resourceName="..." resourceBundle="..." title="..." title-ja="..."
 *         linkUrl="..." linkJS="..." permission="checker class" sortOrder="0"/&gt;
 * &lt;/menu&gt;
 * </pre>
 */
public class MenuImpl implements Menu {

	private String descriptor;
	/**
	 * Kept ascending by sortOrder; items with equal sortOrder stay in the order they were added.
	 */
	private List<MenuItem> list = new ArrayList<MenuItem>();

	public MenuImpl(InputStream in) throws Exception {
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
			descriptor = root.getAttribute("descriptor");
			// getElementsByTagName finds item elements at any depth, in document order.
			NodeList items = root.getElementsByTagName("item");
			for (int i = 0; i < items.getLength(); i++) {
				addItem(readItem((Element) items.item(i)));
			}
		} finally {
			// The stream is closed here even when parsing fails, so the caller hands it over for
			// good.
			in.close();
		}
	}

	private static MenuItem readItem(Element e) {
		MenuItemImpl item = new MenuItemImpl();
		NamedNodeMap attrs = e.getAttributes();
		// Attributes whose names match no branch below are ignored; "title-ja" stores a title
		// under language "ja".
		for (int i = 0; i < attrs.getLength(); i++) {
			Attr a = (Attr) attrs.item(i);
			String name = a.getName();
			String value = a.getValue();
			if (name.equals("id")) {
				item.setMenuId(value);
			} else if (name.equals("title")) {
				item.setTitle(value);
			} else if (name.startsWith("title-")) {
				item.setTitle(name.substring(6), value);
			} else if (name.equals("resourceName")) {
				item.setResourceName(value);
			} else if (name.equals("resourceBundle")) {
				item.setResourceBundle(value);
			} else if (name.equals("linkUrl")) {
				item.setLinkUrl(value);
			} else if (name.equals("linkJS")) {
				item.setLinkJS(value);
			} else if (name.equals("permission")) {
				item.setPermission(value);
			} else if (name.equals("sortOrder")) {
				// A sortOrder that is not an integer throws NumberFormatException out of the
				// constructor.
				item.setSortOrder(Integer.parseInt(value));
			}
		}
		return item;
	}

	public String getDescriptor() {
		return descriptor;
	}

	public List<MenuItem> getList() {
		return list;
	}

	public void addItem(MenuItem item) {
		int i = list.size();
		// Walks back past items with a larger sortOrder: with orders 0, 5, 10 and a new 5, i goes
		// from 3 to 2 and stops at the existing 5, giving 0, 5, new 5, 10.
		while (i > 0 && list.get(i - 1).getSortOrder() > item.getSortOrder()) {
			i--;
		}
		list.add(i, item);
	}

	public void clear() {
		list.clear();
	}

	/**
	 * Copies the item list and every item that can be copied.
	 */
	@Override
	public Object clone() {
		try {
			MenuImpl copy = (MenuImpl) super.clone();
			copy.list = new ArrayList<MenuItem>();
			for (MenuItem item : list) {
				// Items of other MenuItem types are shared with the copy.
				copy.list.add(item instanceof MenuItemImpl ? ((MenuItemImpl) item).clone() : item);
			}
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
