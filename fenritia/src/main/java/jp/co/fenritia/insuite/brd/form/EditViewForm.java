/*
 * Carries the edit state for a binder's table view: its id, name, description, page size and
 * record-count flag, access flag, visible and hidden items, filter selection and operator,
 * viewers, sort settings and tree settings. The binder is handled as in the form editor: setBinder
 * keeps binderId in step with the binder object, and getBinder reloads the binder from the factory
 * by id on every call. Array fields are stored and returned as given, without copying.
 * getTableViewViewerSet and the single-boolean setDefaultSortOrder convert between arrays and
 * simpler shapes for callers.
 */
package jp.co.fenritia.insuite.brd.form;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;

public class EditViewForm extends _BRDActionForm {
	private static final long serialVersionUID = -3992642183766786916L;
	private long binderId = 0L;
	private Binder binder = null;
	private int viewId = 0;
	private String name = null;
	private String description = null;
	private int pageSize = 0;
	/**
	 * Starts as true, so it reads as true unless a request sets it to false.
	 */
	private boolean displayNumberOfRecords = true;
	private int restrictedFlag = 0;
	private String action = null;
	private String param = null;
	private String[] invisibleItems = null;
	private String[] visibleItems = null;
	private String selectorName = null;
	private String selectorEvent = null;
	private String selectorParam = null;
	private String ctx = null;
	private int[] selectedFilter = null;
	private int filterOperator = 0;
	private String[] tableViewViewer = null;
	private String sortColumn = null;
	private boolean sortOrder = false;
	private String[] defaultSortColumn = null;
	private boolean[] defaultSortOrder = null;
	private int row = 0;
	private int treeType = 0;
	private String treeRecKey = null;
	private String nextKey = null;
	private String[] treeSortColumn = null;
	private boolean[] treeSortOrder = null;

	public EditViewForm() {
		super();
	}

	public long getBinderId() {
		return this.binderId;
	}

	public void setBinderId(long binderId) {
		this.binderId = binderId;
	}

	/**
	 * Ignores any cached binder: each call loads by binderId and overwrites the field. After
	 * setBinderId, the next call loads the new binder, and a failed load throws BinderException.
	 */
	public Binder getBinder() throws BinderException {
		synchronized (this) {
			binder = BRD.getBinderFactory().loadBinder(binderId);
		}
		return binder;
	}

	/**
	 * The object and the id change together under the lock shared with getBinder. Null resets the
	 * id to 0, so a later getBinder loads with id 0.
	 */
	public void setBinder(Binder binder) {
		synchronized (this) {
			this.binder = binder;
			binderId = ((binder != null) ? binder.getId() : 0L);
		}
	}

	public int getViewId() {
		return this.viewId;
	}

	public void setViewId(int filterId) {
		this.viewId = filterId;
	}

	public String getAction() {
		return this.action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getParam() {
		return this.param;
	}

	public void setParam(String param) {
		this.param = param;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public boolean isDisplayNumberOfRecords() {
		return displayNumberOfRecords;
	}

	public void setDisplayNumberOfRecords(boolean displayNumberOfRecords) {
		this.displayNumberOfRecords = displayNumberOfRecords;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getRestrictedFlag() {
		return this.restrictedFlag;
	}

	public void setRestrictedFlag(int accessFlg) {
		this.restrictedFlag = accessFlg;
	}

	public String[] getInvisibleItems() {
		return invisibleItems;
	}

	public void setInvisibleItems(String[] invisibleItems) {
		this.invisibleItems = invisibleItems;
	}

	public String[] getVisibleItems() {
		return this.visibleItems;
	}

	public void setVisibleItems(String[] visibleItems) {
		this.visibleItems = visibleItems;
	}

	public String getSelectorEvent() {
		return this.selectorEvent;
	}

	public void setSelectorEvent(String selectorEvent) {
		this.selectorEvent = selectorEvent;
	}

	public String getSelectorName() {
		return this.selectorName;
	}

	public void setSelectorName(String selectorName) {
		this.selectorName = selectorName;
	}

	public String getSelectorParam() {
		return this.selectorParam;
	}

	public void setSelectorParam(String selectorParam) {
		this.selectorParam = selectorParam;
	}

	public String getCtx() {
		return this.ctx;
	}

	public void setCtx(String ctx) {
		this.ctx = ctx;
	}

	public int[] getSelectedFilter() {
		return this.selectedFilter;
	}

	public void setSelectedFilter(int[] selectedFilter) {
		this.selectedFilter = selectedFilter;
	}

	public String[] getTableViewViewer() {
		return tableViewViewer;
	}

	public void setTableViewViewer(String[] views) {
		this.tableViewViewer = views;
	}

	/**
	 * Returns null, not an empty set, when no viewers were set. Otherwise it returns a new
	 * HashSet, so duplicates collapse and the array's order is lost; changing the set does not
	 * touch the array. Example: {"a","b","a"} gives the two-element set {"a","b"}.
	 */
	public Set<String> getTableViewViewerSet() {
		if (tableViewViewer == null)
			return null;
		else
			return new HashSet<String>(Arrays.asList(tableViewViewer));
	}

	public int getFilterOperator() {
		return this.filterOperator;
	}

	public void setFilterOperator(int filterOperator) {
		this.filterOperator = filterOperator;
	}

	public String getSortColumn() {
		return this.sortColumn;
	}

	public void setSortColumn(String sortColumn) {
		this.sortColumn = sortColumn;
	}

	public boolean isSortOrder() {
		return this.sortOrder;
	}

	public void setSortOrder(boolean sortOrder) {
		this.sortOrder = sortOrder;
	}

	public String[] getDefaultSortColumn() {
		return this.defaultSortColumn;
	}

	public void setDefaultSortColumn(String[] defaultSortColumn) {
		this.defaultSortColumn = defaultSortColumn;
	}

	public boolean[] getDefaultSortOrder() {
		return this.defaultSortOrder;
	}

	public void setDefaultSortOrder(boolean[] defaultSortOrder) {
		this.defaultSortOrder = defaultSortOrder;

	}

	/**
	 * Overload for a single value that wraps it in a one-element array, replacing any earlier
	 * array. Example: true becomes {true}.
	 */
	public void setDefaultSortOrder(boolean defaultSortOrder) {
		this.defaultSortOrder = new boolean[] { defaultSortOrder };
	}

	public int getRow() {
		return row;
	}

	public void setRow(int row) {
		this.row = row;
	}

	public int getTreeType() {
		return treeType;
	}

	public void setTreeType(int treeType) {
		this.treeType = treeType;
	}

	public String getTreeRecKey() {
		return treeRecKey;
	}

	public void setTreeRecKey(String treeRecKey) {
		this.treeRecKey = treeRecKey;
	}

	public String getNextKey() {
		return nextKey;
	}

	public void setNextKey(String nextKey) {
		this.nextKey = nextKey;
	}

	public String[] getTreeSortColumn() {
		return treeSortColumn;
	}

	public void setTreeSortColumn(String[] treeSortColumn) {
		this.treeSortColumn = treeSortColumn;
	}

	public boolean[] getTreeSortOrder() {
		return treeSortOrder;
	}

	public void setTreeSortOrder(boolean[] treeSortOrder) {
		this.treeSortOrder = treeSortOrder;
	}
}
