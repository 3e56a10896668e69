package jp.co.fenritia.hibiki.smartdb.hookpoints;

/**
 * Rights of the current user on one category: create sub categories, edit and delete it.
 */
public class CategoryAdminAuthority {
	private boolean creatable;
	private boolean editable;
	private boolean deletable;

	public boolean isCreatable() {
		return creatable;
	}

	public void setCreatable(boolean creatable) {
		this.creatable = creatable;
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public boolean isDeletable() {
		return deletable;
	}

	public void setDeletable(boolean deletable) {
		this.deletable = deletable;
	}
}
