package jp.co.fenritia.insuite.system.view.tree;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A tree of elements of which the opened branches are shown. Elements are added in any order;
 * {@link #buildViewableList()} then lists the visible ones from the root, depth first, children by
 * sort order.
 */
public class TreeView {

	private final Map<Long, Element> elements = new LinkedHashMap<>();
	private final List<Element> viewableList = new ArrayList<>();
	private Long rootId;
	private long selectedId;

	/** Adds the element, replacing one with the same id. */
	public void addElement(Element element) {
		elements.put(element.getId(), element);
	}

	public Element getElement(Long id) {
		return elements.get(id);
	}

	public void setRootId(Long rootId) {
		this.rootId = rootId;
	}

	public Long getRootId() {
		return rootId;
	}

	public void setSelectedId(long selectedId) {
		this.selectedId = selectedId;
	}

	public long getSelectedId() {
		return selectedId;
	}

	public void buildViewableList() {
		viewableList.clear();
		Element root = elements.get(rootId);
		if (root != null) {
			add(root, 0);
		}
	}

	private void add(Element element, int depth) {
		element.depth = depth;
		element.selected = element.getId() != null && element.getId() == selectedId;
		viewableList.add(element);
		if (!element.isOpened()) {
			return;
		}
		List<Element> children = new ArrayList<>();
		for (Element e : elements.values()) {
			if (element.getId().equals(e.getParentId()) && e != element) {
				children.add(e);
			}
		}
		children.sort(Comparator.comparingInt(Element::getSortOrder));
		for (Element c : children) {
			add(c, depth + 1);
		}
	}

	/** The visible elements, in display order. */
	public List<Element> getViewableList() {
		return viewableList;
	}

	/**
	 * One node: its id, caption, parent, position among its siblings and whether it is opened and
	 * has children.
	 */
	public static class Element {
		private Long id;
		private String caption;
		private Long parentId;
		private int sortOrder;
		private boolean opened;
		private boolean hasChild;
		private int depth;
		private boolean selected;

		public Long getId() {
			return id;
		}

		public void setId(Long id) {
			this.id = id;
		}

		public String getCaption() {
			return caption;
		}

		public void setCaption(String caption) {
			this.caption = caption;
		}

		public Long getParentId() {
			return parentId;
		}

		public void setParentId(Long parentId) {
			this.parentId = parentId;
		}

		public int getSortOrder() {
			return sortOrder;
		}

		public void setSortOrder(int sortOrder) {
			this.sortOrder = sortOrder;
		}

		public boolean isOpened() {
			return opened;
		}

		public void setOpened(boolean opened) {
			this.opened = opened;
		}

		public boolean isHasChild() {
			return hasChild;
		}

		public void setHasChild(boolean hasChild) {
			this.hasChild = hasChild;
		}

		/** The level below the root (0), set by buildViewableList. */
		public int getDepth() {
			return depth;
		}

		/** Whether this is the selected element, set by buildViewableList. */
		public boolean isSelected() {
			return selected;
		}
	}
}
