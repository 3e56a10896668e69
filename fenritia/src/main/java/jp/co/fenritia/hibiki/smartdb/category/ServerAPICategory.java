/*
 * Adapter that exposes a Category through the APICategory interface. Setters write straight into
 * the wrapped Category and return this so calls can be chained. Getters read from it and wrap
 * parents and children in new adapters. Nothing is persisted here;
 * ServerCategoryManager.saveCategory saves the wrapped object.
 */
package jp.co.fenritia.hibiki.smartdb.category;

import com.google.common.collect.Lists;

import java.util.List;

import javax.annotation.Nonnull;

import jp.co.fenritia.hibiki.smartdb.api.APICategory;

public class ServerAPICategory implements jp.co.fenritia.hibiki.smartdb.api.APICategory {
	
	final Category category;
	
	public ServerAPICategory(@Nonnull Category category) {
		this.category = category;
	}

	public APICategory setName(String title) {
		this.category.setName(title);
		return this;
	}

	public APICategory setParent(long parentId) {
		category.setParentId(parentId);
		return this;
	}

	public APICategory setSort(int sort) {
		category.setSortOrder(sort);
		return this;
	}

	public APICategory setOwner(int id) {
		// The int owner id is widened to long for storage.
		category.setOwner((long)id);
		return this;
	}

	@Override
	public Long getId() {
		return this.category.getId();
	}

	@Override
	public String getName() {
		return this.category.getName();
	}

	@Override
	public APICategory getParent() {
		Category parent = this.category.getParent();
		if (parent == null) {
			return null;
		}
		return new ServerAPICategory(parent);
	}

	/**
	 * Each call builds a new list of new adapters, so the same child is never returned as the same
	 * adapter object.
	 */
	public List<APICategory> getChildlen() {
		List<APICategory> apiCategories = Lists.newArrayList();
		for (Category child : this.category.getChildren()) {
			apiCategories.add(new ServerAPICategory(child));
		}
		return apiCategories;
	}

	/**
	 * {@link #getChildlen()}と同じです。
	 */
	public List<APICategory> getChildren() {
		return getChildlen();
	}

	/**
	 * A missing owner reads as 0, and a stored long is narrowed to int by intValue.
	 */
	public int getOwner() {
		Long owner = category.getOwner();
		if (owner == null) {
			return 0;
		} else {
			return owner.intValue();
		}
	}

	public int getSort() {
		Integer sortOrder = category.getSortOrder();
		// A missing sort order reads as 0.
		if (sortOrder == null) {
			return 0;
		} else {
			return sortOrder.intValue();
		}
	}

	public Category getInnerCategory() {
		return category;
	}
}
