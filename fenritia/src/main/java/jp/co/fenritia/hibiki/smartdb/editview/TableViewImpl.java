/*
 * Holds the editing state of a table view on top of the superclass: default sort order, tree
 * layout and tree sort columns, button placement, icon visibility and bulk operation settings,
 * mostly as plain fields with getters and setters. Default sort entries are built with
 * addDefaultSort, removed by index through row and deleteOne, or moved to the end by key through
 * listChanged, which looks the key up in sortableItems, so sortableItems must be set first. Tree
 * sort entries go into a final list that this class only appends to. Saving hands the whole object
 * to TableViewDAO, and new columns are created as TableViewColumnImpl for the cabinet.
 */
package jp.co.fenritia.hibiki.smartdb.editview;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.utils.AccountListParser;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.TableViewAggregatedColumn;
import jp.co.fenritia.insuite.smartcab.impl.tview.TableViewAggregatedColumnImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TableViewImpl extends jp.co.fenritia.insuite.smartcab.impl.tview.TableViewImpl {

	/**
	 * The cabinet goes straight to the superclass constructor; nothing else is set here, so every
	 * field starts at its declared default.
	 */
	public TableViewImpl(SmartCabinet smartCabinet) {
		super(smartCabinet);
	}

	private static final long serialVersionUID = 5050715358247318632L;

	/**
	 * Named values for treeType; setTreeType stores any int without checking it against these.
	 */
	public static final int TREE_TYPE_CATEGORY = 1;
	public static final int TREE_TYPE_SUMMARY = 2;
	public static final int TREE_TYPE_ORGANIZE = 3;

	/**
	 * Named values for the tree list mode; no method in this class reads or checks them.
	 */
	public static final int TREE_LIST_DRILL_DOWN = 0;
	public static final int TREE_LIST_NO_EXPAND = 1;
	public static final int TREE_LIST_ONE_EXPAND = 2;
	public static final String TREE_ORGANIZATION_PRIMARY_ASSIGNMENT = "primaryAssignment";

	private static Log log = LogFactory.getLog(TableViewImpl.class);

	/**
	 * initDefaultSort, deleteOne and listChanged replace this list rather than change it, so a
	 * list taken earlier from getDefaultSortList keeps the old entries.
	 */
	private List<DefaultSort> defaultSortColumnList = new ArrayList<DefaultSort>();
	private int btnDispPlaceFlag = 0;
	/**
	 * Index that deleteOne removes; it must be set through setRow before deleteOne is called.
	 */
	private int row = 0;
	private int treeType = 0;
	private int workSetting = 0;

	private String treeRecKey = null;

	/**
	 * Final, so it is never replaced; getTreeColumnList hands out this same list, and callers'
	 * changes to it show up here.
	 */
	private final List<TreeSort> treeColumnList = new ArrayList<TreeSort>();

	/**
	 * Starts as one empty string, for which getBtnDispPlaceStr returns "" and
	 * isContainBtnDispPlace matches only "".
	 */
	private String[] btnDispPlace = {""};
	/**
	 * The only source listChanged searches; while it is empty, every key is rejected.
	 */
	private List<jp.co.fenritia.insuite.smartcab.TableViewColumn> sortableItems = new ArrayList<jp.co.fenritia.insuite.smartcab.TableViewColumn>();

	private int categoryID = 0;
	private int categoryKbn = 0;
	private String defaultOrganization;
	private String[] lockDisp = {""};
	private String treeWidth;
	private String treeHeight;
	private boolean treeInheritPath;
	private boolean bulkOperationButtonVisible;
	private int bulkOperationRecords;
	private boolean canDoEditWhenBulkFire = false;
	/**
	 * The three icons and the CSV export button start visible, while canDoEditWhenBulkFire starts
	 * false.
	 */
	private boolean displayInfoIcon = true;
	private boolean displayGraphIcon = true;
	private boolean displayPrinterIcon = true;
	private boolean displayCSVExportButton = true;
	private String bulkOperationGroups;
	private String bulkOperationButtons;
	private int pageNumberLocation = 0;

	@Override
	public int getPageNumberLocation() {
		return pageNumberLocation;
	}

	@Override
	public void setPageNumberLocation(int pageNumberLocation) {
		this.pageNumberLocation = pageNumberLocation;
	}

	public boolean isDisplayInfoIcon() {
		return displayInfoIcon;
	}

	public void setDisplayInfoIcon(boolean canDisplayInfoIcon) {
		this.displayInfoIcon = canDisplayInfoIcon;
	}

	public boolean isDisplayGraphIcon() {
		return displayGraphIcon;
	}

	public void setDisplayGraphIcon(boolean canDisplayGrafIcon) {
		this.displayGraphIcon = canDisplayGrafIcon;
	}

	public boolean isDisplayPrinterIcon() {
		return displayPrinterIcon;
	}

	public void setDisplayPrinterIcon(boolean canDisplayPrinterIcon) {
		this.displayPrinterIcon = canDisplayPrinterIcon;
	}

	public int getCategoryID() {
		return categoryID;
	}
	public void setCategoryID(int categoryID) {
		this.categoryID = categoryID;
	}

	public int getCategoryKbn() {
		return categoryKbn;
	}
	public void setCategoryKbn(int categoryKbn) {
		this.categoryKbn = categoryKbn;
	}

	/**
	 * Each call returns a new aggregated column for the given form; it is not added to this view
	 * here.
	 */
	@Override
	public synchronized TableViewAggregatedColumn createNewAggregatedColumn(
			SmartForm form) {

		return new TableViewAggregatedColumnImpl(form);
	}
	@Override
	public jp.co.fenritia.insuite.smartcab.TableViewColumn createNewColumn() throws SmartCabinetException {
		// The column is bound to this view's cabinet, not to the view itself.
		TableViewColumnImpl column = new TableViewColumnImpl(getCabinet());

		return column;
	}
	@Override
	protected synchronized void save(Account updAccount, boolean withUpd) throws SmartCabinetException {
		// Passes this object, the updating account and the flag unchanged to the DAO, which does
		// the storing.
		TableViewDAO.saveTableView(this, updAccount, withUpd);
	}
	@Override
	public boolean isVisible(Account account) throws SmartCabinetException {
        // Uses the shared AccountListParser.singleton so callers need not supply a parser.
        return isVisible(account, AccountListParser.singleton);
	}


	public void initDefaultSort() {
		// A fresh list, so entries added before this call are dropped from the view but stay in
		// any list already handed out.
		defaultSortColumnList = new ArrayList<DefaultSort>();
	}

	public void addDefaultSort(jp.co.fenritia.insuite.smartcab.TableViewColumn column, boolean order) {
		defaultSortColumnList.add(new DefaultSort(column, order));
	}


	public int getDefaultSortListSize() {
		return defaultSortColumnList.size();
	}
	public DefaultSort getDefaultSort(int i) {
		return defaultSortColumnList.get(i);
	}

	public List<DefaultSort> getDefaultSortList() {
		return defaultSortColumnList;
	}

	// Removes the default sort entry at the index held in row.
	public void deleteOne() {
		ArrayList<DefaultSort> tmp = new ArrayList<DefaultSort>();

		// Copies every entry except the one at row; with three entries and row = 1, entries 0 and
		// 2 are kept, and a row of -1 or past the end copies all of them, so nothing is removed.
		for (int i = 0; i < defaultSortColumnList.size(); i++) {
			if (i != row) {
				tmp.add(defaultSortColumnList.get(i));
			}
		}

		defaultSortColumnList = tmp;
	}

	// Moves the sortable column with the given key to the end of the default sort list, ascending.
	public void listChanged(String newDefaultSortColumnKey) {
		// Rejected up front with a clear message instead of failing the search below with a
		// no-such-column error.
		if (newDefaultSortColumnKey == null) {
			throw new IllegalArgumentException("Given key is null");
		}

		jp.co.fenritia.insuite.smartcab.TableViewColumn newAddColumn = null;
		// The first column whose key equals the given key wins, so duplicate keys in sortableItems
		// resolve to the earlier one.
		for (jp.co.fenritia.insuite.smartcab.TableViewColumn column : sortableItems) {
			if (column.getKey().equals(newDefaultSortColumnKey)) {
				newAddColumn = column;
				break;
			}
		}
		if (newAddColumn == null) {
			throw new IllegalArgumentException("No such column for key = " + newDefaultSortColumnKey);
		}

		// Drops every entry with the same key so the key ends up once, last; for entries a, b, c
		// and key b the result is a, c, b, and b loses its old order and takes true.
		ArrayList<DefaultSort> tmp = new ArrayList<DefaultSort>();
		for (int i = 0; i < defaultSortColumnList.size(); i++) {
			DefaultSort ds = defaultSortColumnList.get(i);
			if (!newDefaultSortColumnKey.equals(ds.getColumn().getKey())) {
				tmp.add(ds);
			}
		}
		tmp.add(new DefaultSort(newAddColumn, true));
		this.defaultSortColumnList = tmp;
	}
	/**
	 * Inner class pairing a column with an order flag; the no-argument constructor leaves column
	 * null, so getFormItem and getCriteria need setColumn first.
	 */
	public class DefaultSort {
		jp.co.fenritia.insuite.smartcab.TableViewColumn column = null;
		boolean order = true;

		DefaultSort() {

		}

		DefaultSort(jp.co.fenritia.insuite.smartcab.TableViewColumn column, boolean order) {
			this.column = column;
			this.order = order;
		}

        public jp.co.fenritia.insuite.smartcab.TableViewColumn getColumn() {
            return column;
        }

        public void setColumn(jp.co.fenritia.insuite.smartcab.TableViewColumn column) {
            this.column = column;
        }

        public boolean getOrder() {
            return order;
        }

        public void setOrder(boolean order) {
            this.order = order;
        }

        public FormItem getFormItem(SmartForm form) {
            // The "title" key has its form item taken from BinderService for the given form, not
            // from the column.
            if ("title".equals(column.getKey())) {
                return BinderService.singleton.getTitleItem(form);
            }

            return column.getFormItem();
        }

        /**
         * The criteria come from the column's own sort criteria; this class stores none.
         */
        public int getCriteria() {
            return column.getSortCriteria();
        }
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

	public List<TreeSort> getTreeColumnList() {
		return treeColumnList;
	}

	/**
	 * Entries added here get category 0.
	 */
	public void addTreeSort(jp.co.fenritia.insuite.smartcab.TableViewColumn column, boolean order) {
		treeColumnList.add(new TreeSort(column, order));
	}

	/**
	 * Same as the two-argument version, but the given category is stored on the entry.
	 */
	public void addTreeSort(jp.co.fenritia.insuite.smartcab.TableViewColumn column, boolean order, int categoriID) {
		treeColumnList.add(new TreeSort(column, order, categoriID));
	}

	/**
	 * Same shape as DefaultSort with an extra category, which is 0 unless given.
	 */
	public class TreeSort {
		jp.co.fenritia.insuite.smartcab.TableViewColumn column = null;
		boolean order = true;
		int categoryID = 0;

		TreeSort() {

		}

		TreeSort(jp.co.fenritia.insuite.smartcab.TableViewColumn column, boolean order) {
			this.column = column;
			this.order = order;
			this.categoryID = 0;
		}

		TreeSort(jp.co.fenritia.insuite.smartcab.TableViewColumn column, boolean order, int categoriID) {
			this.column = column;
			this.order = order;
			this.categoryID = categoriID;
		}

		public jp.co.fenritia.insuite.smartcab.TableViewColumn getColumn() {
			return column;
		}
		public void setColumn(jp.co.fenritia.insuite.smartcab.TableViewColumn column) {
			this.column = column;
		}
		public boolean getOrder() {
			return order;
		}
		public void setOrder(boolean order) {
			this.order = order;
		}

		public int getCategoryID() {
			return categoryID;
		}
		public void setCategoryID(int categoryID) {
			this.categoryID = categoryID;
		}
	}

	public String[] getBtnDispPlace() {
		return btnDispPlace;
	}

	/**
	 * Joins the elements with commas; {"top", "bottom"} gives "top,bottom". A comma goes in only
	 * once the text is non-empty, so leading empty elements vanish: {"", "a"} gives "a".
	 */
	public String getBtnDispPlaceStr() {
		String strPlace = "";
		 for (String element : this.btnDispPlace) {
			 if (strPlace.length() > 0) {
				 strPlace = strPlace + ",";
			 }
			 strPlace = strPlace + element;
		 }
		return strPlace;
	}

	public void setBtnDispPlace(String[] btnDispPlace) {
		this.btnDispPlace = btnDispPlace;
	}

	public void setBtnDispPlaceStr(String btnDispPlace) {
		// String.split drops trailing empty parts, so "a,b," gives {"a", "b"}, while "" gives
		// {""}; a null argument throws.
		String[] arrPlace = btnDispPlace.split(",");
		this.btnDispPlace = arrPlace;
	}

	/**
	 * Compares without case; value must not be null, while a null element only fails to match.
	 */
	public boolean isContainBtnDispPlace(String value) {

		for (String element : this.btnDispPlace) {
			if (value.equalsIgnoreCase(element)) {
				return true;
			}
		}
		return false;
	}

    public List<jp.co.fenritia.insuite.smartcab.TableViewColumn> getSortableItems() {
        return sortableItems;
    }

    public void setSortableItems(List<jp.co.fenritia.insuite.smartcab.TableViewColumn> sortableItems) {
        this.sortableItems = sortableItems;
    }


	public int getWorkSetting() {
		return workSetting;
	}

	public void setWorkSetting(int workSetting) {
		this.workSetting = workSetting;
	}

	/**
	 * Kept as an alias that reads and writes the superclass page size, so both names share one
	 * value.
	 */
	@Deprecated
	public int getCountEachPage() {
		return getPageSize();
	}

	@Deprecated
	public void setCountEachPage(int countEachPage) {
		setPageSize(countEachPage);
	}

	public int getBtnDispPlaceFlag() {
		return btnDispPlaceFlag;
	}

	public void setBtnDispPlaceFlag(int btnDispPlaceFlag) {
		this.btnDispPlaceFlag = btnDispPlaceFlag;
	}

	public String[] getLockDisp() {
		return lockDisp;
	}

	public void setLockDisp(String[] lockDisp) {
		this.lockDisp = lockDisp;
	}

	public String getDefaultOrganization() {
		return defaultOrganization;
	}

	public void setDefaultOrganization(String defaultOrganization) {
		this.defaultOrganization = defaultOrganization;
	}

    public String getTreeWidth() {
        return treeWidth;
    }

    public void setTreeWidth(String treeWidth) {
        this.treeWidth = treeWidth;
    }

    public String getTreeHeight() {
        return treeHeight;
    }

    public void setTreeHeight(String treeHeight) {
        this.treeHeight = treeHeight;
    }

    public boolean isTreeInheritPath() {
        return treeInheritPath;
    }

    public void setTreeInheritPath(boolean treeInheritPath) {
        this.treeInheritPath = treeInheritPath;
    }

    /**
     * Both property overrides only call the superclass and add none of this class's fields.
     */
    @Override
    protected Properties getProperties() {
        return super.getProperties();
    }

    @Override
    protected void setProperties(Properties prop) {
        super.setProperties(prop);
    }

	public boolean isBulkOperationButtonVisible() {
		return bulkOperationButtonVisible;
	}

	public void setBulkOperationButtonVisible(boolean bulkOperationButtonVisible) {
		this.bulkOperationButtonVisible = bulkOperationButtonVisible;
	}

	public int getBulkOperationRecords() {
		return bulkOperationRecords;
	}

	public void setBulkOperationRecords(int bulkOperationRecords) {
		this.bulkOperationRecords = bulkOperationRecords;
	}

	public boolean isCanDoEditWhenBulkFire() {
		return canDoEditWhenBulkFire;
	}

	public void setCanDoEditWhenBulkFire(boolean canDoEditWhenBulkFire) {
		this.canDoEditWhenBulkFire = canDoEditWhenBulkFire;
	}

	public boolean isDisplayCSVExportButton() {
		return displayCSVExportButton;
	}

	public void setDisplayCSVExportButton(boolean displayCSVExportButton) {
		this.displayCSVExportButton = displayCSVExportButton;
	}

	/**
	 * Groups and buttons are stored as raw strings; no parsing or checking happens here.
	 */
	public void setBulkOperationGroups(String bulkOperationGroups) {
		this.bulkOperationGroups = bulkOperationGroups;
	}

	public String getBulkOperationGroups() {
		return this.bulkOperationGroups;
	}

	public void setBulkOperationButtons(String bulkOperationButtons) {
		this.bulkOperationButtons = bulkOperationButtons;
	}

	public String getBulkOperationButtons() {
		return this.bulkOperationButtons;
	}

}
