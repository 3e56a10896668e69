/*
 * Carries the settings edited on a table view screen for one binder: identifiers, name and
 * description, paging, filters, sort order, tree layout, bulk operation and icon flags, plus a
 * free-form map of per-column detail strings. Nearly every member is a plain getter and setter
 * pair with no validation, so values come back exactly as set. The binder is the one piece of
 * linked state: setBinder keeps binderId in step with it, and getBinder reloads it from the binder
 * factory by that id. setDefaultColumnDetails merges a view's properties into the column map
 * without overriding keys already present.
 */
package jp.co.fenritia.hibiki.smartdb.editview;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.form._BRDActionForm;
import jp.co.fenritia.insuite.smartcab.TableView;

import org.apache.commons.lang.StringUtils;

public class EditViewForm extends _BRDActionForm {

  private static final long serialVersionUID = -3992642183766786916L;

  /**
   * Zero when no binder is set; setBinder writes 0 when given null.
   */
  private long binderId = 0;

  /**
   * Cached binder; getBinder overwrites it with a fresh load on every call, so a binder passed to
   * setBinder is kept only until the next getBinder.
   */
  private Binder binder = null;

  private int viewId = 0;

  /**
   * Stored as the enum constant's string form; setGroup accepts any string without checking it
   * against ViewGroup.
   */
  private String group = TableView.ViewGroup.NORMAL_DOC_VIEW.toString();

  private String name = null;

  private String description = null;

  /**
   * Defaults to 20; the setter accepts any int, including zero or a negative value.
   */
  private int countEachPage = 20;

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

  private String defaultSortColumn = null;

  /**
   * Preallocated with 100 false entries so an index below 100 can be read before any setter call;
   * setDefaultSortOrder replaces the whole array, after which the length is whatever was passed.
   */
  private boolean[] defaultSortOrder = new boolean[100];

  private boolean displayNumberOfRecords = false;

  private int row = 0;

  private int treeType = 0;

  private int workSetting = 0;

  private String treeRecKey = null;

  private String nextKey = null;

  private String[] treeSortColumn = null;

  /**
   * Same shape as defaultSortOrder: 100 false entries until setTreeSortOrder replaces the array.
   */
  private boolean[] treeSortOrder = new boolean[100];

  /**
   * Defaults to a one-element array holding an empty string rather than null.
   */
  private String[] btnDispPlace = {""};

  private String dsColumnKey = null;

  private String treeWidth;

  private String treeHeight;

  private boolean treeInheritPath;
  private int copyFromViewId = 0;
  
  private boolean edited = false;
  
  /**
   * Starts as an empty string, not null, unlike most String fields here.
   */
  private String transactionId = "";
  
  /**
   * Default false; in this class only setBulkOperationButtonVisible changes it.
   */
  private boolean bulkOperationButtonVisible = false;
  private int bulkOperationRecords;
  private boolean canDoEditWhenBulkFire ;
  
  // 「ヘルプ、グラフ、印刷」アイコン
  private boolean displayInfoIcon = false;
  
  private boolean displayGraphIcon = false;
  
  private boolean displayPrinterIcon = false;

  // CSV出力ボタン
  private boolean displayCSVExportButton = false;

  // 一括操作設定
  private String[] bulkOperationGroups;
  /**
   * Like bulkOperationGroups, stays null until its setter is called, and the getter hands back the
   * stored array itself.
   */
  private String[] bulkOperationButtons;

  // 表示位置
  private int pageNumberLocation = 0;
  
  /**
   * キャッシュテーブルを使用するか
   */
  private boolean useCacheTable;
  
  /**
   * 遅延検索を行うか
   */
  private boolean lazySearch;
  

  public int getPageNumberLocation() {
    return pageNumberLocation;
  }

  public void setPageNumberLocation(int pageNumberLocation) {
    this.pageNumberLocation = pageNumberLocation;
  }

  public String[] getBulkOperationGroups() {
    return bulkOperationGroups;
  }

  public String[] getBulkOperationButtons() {
    return bulkOperationButtons;
  }

  public void setBulkOperationGroups(String[] bulkOperationGroups) {
    this.bulkOperationGroups = bulkOperationGroups;
  }

  public void setBulkOperationButtons(String[] bulkOperationButtons) {
    this.bulkOperationButtons = bulkOperationButtons;
  }

  public String getTransactionId(){
	  return this.transactionId;
  }
  public void setTransactionId( String transactionId ){
	  this.transactionId = transactionId;
  }

  public int getCopyFromViewId() {
    return copyFromViewId;
  }

  public void setCopyFromViewId(int copyFromViewId) {
    this.copyFromViewId = copyFromViewId;
  }
  //レコード編集エリア -------
  private final Map<String,String> columnDetails = new HashMap<String,String>();
  /**
   * Returns the live map, not a copy, so changes made through it alter this form's column details
   * directly.
   */
  public Map<String,String> getColumnDetails(){
      return columnDetails;
  }
  public void setColumnDetail(String key,String value){
      // Overwrites any existing value for the key; a null value is stored as a mapping.
      this.columnDetails.put(key, value);
  }
  public String getColumnDetail(String key){
      // Returns null both when the key is missing and when it maps to null.
      return this.columnDetails.get( key );
  }
  public String getColumnDetail(String key,String defaultValue){
      // StringUtils.defaultString substitutes defaultValue only for null, so a stored empty string
      // is returned as empty, not replaced.
      return StringUtils.defaultString( this.columnDetails.get( key ) , defaultValue);
  }
  /**
   * Package-private merge that fills in only the keys absent from columnDetails, so values already
   * set via setColumnDetail win; e.g. existing {a=1} and view properties {a=2, b=3} yield {a=1,
   * b=3}.
   */
  void setDefaultColumnDetails( TableViewImpl view ){
      // このビューにだけ 独自設定として登録する。
      for ( Map.Entry<?,?> e : view.getProperties().entrySet()){
          // Keys and values are cast to String, so a non-String entry in the view's properties
          // throws ClassCastException.
          String k = (String)e.getKey();
          // containsKey also counts a key mapped to null as present, so such a key is not filled
          // from the view.
          if ( ! columnDetails.containsKey( k ) )
              columnDetails.put( k, (String)e.getValue() );
      }
  }
  //-------------------------------


  public long getBinderId() {
    return binderId;
  }

  public void setBinderId(long binderId) {
    this.binderId = binderId;
  }

  public Binder getBinder() throws BinderException {
    synchronized(this){
      // Reloads on every call through the binder factory using binderId, and a BinderException
      // from the load propagates to the caller; the lock is this form, the same one setBinder
      // takes.
      binder = BRD.getBinderFactory().loadBinder(binderId);
    }
    return binder;
  }

  public void setBinder(Binder binder){
    synchronized(this){
      this.binder = binder;
      // Keeps binderId in step with the binder so the next getBinder reloads the same one; null
      // resets the id to 0.
      this.binderId = binder!=null ? binder.getId() : 0;
    }
  }

  public int getViewId() {
    return viewId;
  }

  public void setViewId(int filterId) {
    // The parameter is named filterId but is stored as viewId.
    this.viewId = filterId;
  }

  public String getAction() {
    return action;
  }

  public void setAction(String action) {
    this.action = action;
  }

  public String getParam() {
    return param;
  }

  public void setParam(String param) {
    this.param = param;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public int getRestrictedFlag() {
    return restrictedFlag;
  }

  public void setRestrictedFlag(int restrictedFlag) {
    this.restrictedFlag = restrictedFlag;
  }

  public String[] getInvisibleItems() {
    return invisibleItems;
  }

  public void setInvisibleItems(String[] invisibleItems) {
    this.invisibleItems = invisibleItems;
  }

  public String[] getVisibleItems() {
    return visibleItems;
  }

  public void setVisibleItems(String[] visibleItems) {
    this.visibleItems = visibleItems;
  }

  public String getSelectorEvent() {
    return selectorEvent;
  }

  public void setSelectorEvent(String selectorEvent) {
    this.selectorEvent = selectorEvent;
  }

  public String getSelectorName() {
    return selectorName;
  }

  public void setSelectorName(String selectorName) {
    this.selectorName = selectorName;
  }

  public String getSelectorParam() {
    return selectorParam;
  }

  public void setSelectorParam(String selectorParam) {
    this.selectorParam = selectorParam;
  }

  public String getCtx() {
    return ctx;
  }

  public void setCtx(String ctx) {
    this.ctx = ctx;
  }

  public int[] getSelectedFilter() {
    return selectedFilter;
  }

  public void setSelectedFilter(int[] selectedFilter) {
    this.selectedFilter = selectedFilter;
  }

  public String[] getTableViewViewer() {
    return tableViewViewer;
  }

  public void setTableViewViewer(String[] tableViewViewer) {
    this.tableViewViewer = tableViewViewer;
  }

  public Set<String> getTableViewViewerSet(){
      // Returns null, not an empty set, when no viewers were set.
      if ( tableViewViewer == null )
          return null;
      // Builds a new set on each call and drops duplicates: {"u1","u2","u1"} gives a two-element
      // set, and edits to it do not reach the stored array.
      return new HashSet<String>( Arrays.asList( tableViewViewer ) );
  }

  public int getFilterOperator() {
    return filterOperator;
  }

  public void setFilterOperator(int filterOperator) {
    this.filterOperator = filterOperator;
  }

  public String getSortColumn() {
    return sortColumn;
  }

  public void setSortColumn(String sortColumn) {
    this.sortColumn = sortColumn;
    // Besides storing the value, each call prints it to standard output.
    System.out.println( "EditViewForm.setSortColumn sortColumn = "
        + sortColumn );
  }

  public boolean isSortOrder() {
    return sortOrder;
  }

  public void setSortOrder(boolean sortOrder) {
    this.sortOrder = sortOrder;
    // Also prints the new order to standard output on every call.
    System.out.println( "EditViewForm.setSortOrder sortOrder = " + sortOrder );
  }

  public String getDefaultSortColumn() {
    return defaultSortColumn;
  }

  public void setDefaultSortColumn(String defaultSortColumn) {
    this.defaultSortColumn = defaultSortColumn;
  }

  public boolean[] getDefaultSortOrder() {
    return defaultSortOrder;
  }

  public void setDefaultSortOrder(boolean[] defaultSortOrder) {
    // Replaces the preallocated array, so after this call its length is that of the argument, or
    // the field is null if null is passed.
    this.defaultSortOrder = defaultSortOrder;
  }

  public int getRow() {
    return row;
  }

  public void setRow(int row) {
    this.row = row;
  }

  public int getTreeType(){
      return this.treeType;
  }

  public void setTreeType( int treeType){
      this.treeType = treeType ;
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
    // Like setDefaultSortOrder, this discards the 100-entry default array.
    this.treeSortOrder = treeSortOrder;
  }

  public String[] getBtnDispPlace() {
    return btnDispPlace;
  }

  public void setBtnDispPlace(String[] btnDispPlace) {
    // Passing null here replaces the non-null default.
    this.btnDispPlace = btnDispPlace;
  }

  public String getDsColumnKey() {
    return dsColumnKey;
  }

  public void setDsColumnKey(String dsColumnKey) {
    this.dsColumnKey = dsColumnKey;
  }

  public int getWorkSetting() {
    return workSetting;
  }

  public void setWorkSetting(int settingType) {
    // The parameter is named settingType but is stored as workSetting.
    this.workSetting = settingType;
  }

  public int getCountEachPage() {
    return countEachPage;
  }

  public void setCountEachPage(int countEachPage) {
    this.countEachPage = countEachPage;
  }

  // 「カテゴリ始まり」のID id、カテゴリ種別区分
  private int categoryID = 0;

  /**
   * Paired with categoryID above; both default to 0 and are stored as given.
   */
  private int categoryKbn = 0;

  public int getCategoryID() {
    return categoryID;
  }

  public void setCategoryID(int cid) {
    this.categoryID = cid;
  }

  public int getCategoryKbn() {
    return categoryKbn;
  }

  public void setCategoryKbn(int categoryKbn) {
    this.categoryKbn = categoryKbn;
  }

  public boolean isDisplayNumberOfRecords() {
    return displayNumberOfRecords;
  }

  public void setDisplayNumberOfRecords(boolean displayNumberOfRecords) {
    this.displayNumberOfRecords = displayNumberOfRecords;
  }

  private String defaultOrganization;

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

  public boolean isEdited() {
    return edited;
  }

  public void setEdited(boolean edited) {
    // Only stored here; nothing in this class sets it apart from this setter.
    this.edited = edited;
  }

  public boolean isBulkOperationButtonVisible(){
    return this.bulkOperationButtonVisible;
  }
  public void setBulkOperationButtonVisible( boolean visible ){
    this.bulkOperationButtonVisible = visible;
  }
  
  public int getBulkOperationRecords(){
    return this.bulkOperationRecords;
  }
  public void setBulkOperationRecords( int records ){
    // Stored without any bound check; defaults to 0.
    this.bulkOperationRecords = records;
  }

  public boolean isCanDoEditWhenBulkFire() {
    return canDoEditWhenBulkFire;
  }

  public void setCanDoEditWhenBulkFire(boolean canDoEditWhenBulkFire) {
    this.canDoEditWhenBulkFire = canDoEditWhenBulkFire;
  }

  public boolean isDisplayInfoIcon() {
      return displayInfoIcon;
  }

  public void setDisplayInfoIcon (boolean displayInfoIcon) {
      this.displayInfoIcon = displayInfoIcon;
  }

  public boolean isDisplayGraphIcon() {
      return displayGraphIcon;
  }

  public void setDisplayGraphIcon (boolean displayGraphIcon) {
      this.displayGraphIcon = displayGraphIcon;
  }

  public boolean isDisplayPrinterIcon() {
      return displayPrinterIcon;
  }

  public void setDisplayPrinterIcon (boolean displayPrinterIcon) {
      this.displayPrinterIcon = displayPrinterIcon;
  }

  public boolean isDisplayCSVExportButton() {
    return displayCSVExportButton;
  }

  public void setDisplayCSVExportButton(boolean displayCSVExportButton) {
    this.displayCSVExportButton = displayCSVExportButton;
  }

  public boolean isUseCacheTable() {
	return useCacheTable;
  }

  public void setUseCacheTable(boolean useCacheTable) {
	this.useCacheTable = useCacheTable;
  }

public boolean isLazySearch() {
	return lazySearch;
}

public void setLazySearch(boolean lazySearch) {
	this.lazySearch = lazySearch;
}

private String key;

public String getKey() {
	return key;
}

public void setKey(String key) {
	this.key = key;
}

/**
 * Defaults to true, unlike every other boolean flag in this form, which all start false.
 */
private boolean display = true;

public boolean isDisplay() {
	return display;
}

public void setDisplay(boolean display) {
	this.display = display;
}

/**
 * Null until set; the setter accepts any string, as do those of the two operation-position fields
 * below.
 */
private String showRowNumberMode;

public String getShowRowNumberMode() {
	return showRowNumberMode;
}

public void setShowRowNumberMode(String showRowNumberMode) {
	this.showRowNumberMode = showRowNumberMode;
}

private String showOperationPositionList;

public String getShowOperationPositionList() {
	return showOperationPositionList;
}

public void setShowOperationPositionList(String showOperationPositionList) {
	this.showOperationPositionList = showOperationPositionList;
}


private String showOperationPositionSelect;

public String getShowOperationPositionSelect() {
	return showOperationPositionSelect;
}

public void setShowOperationPositionSelect(String showOperationPositionSelect) {
	this.showOperationPositionSelect = showOperationPositionSelect;
}


// ヘッダを固定
private boolean freezeHeader = false;

public boolean isFreezeHeader() {
	return freezeHeader;
}

public void setFreezeHeader(boolean freezeHeader) {
	this.freezeHeader = freezeHeader;
}


public String getGroup() {
	return group;
}

/**
 * Overwrites the NORMAL_DOC_VIEW default with any string, including null.
 */
public void setGroup(String group) {
	this.group = group;
}


}
