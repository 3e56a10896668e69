/*
 * Describes a serializable table view on a smart cabinet: paging and display settings, filter and
 * sort configuration, the displayed, searchable and aggregated columns, who may see it, audit data
 * and free-form string properties. Each view belongs to one of the two groups in the nested
 * ViewGroup enum, normal documents or deleted documents. New columns and aggregated columns can be
 * made through the view's own create methods. Visibility is checked against an account, optionally
 * with a group expression parser the caller supplies.
 */
package jp.co.fenritia.insuite.smartcab;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.GroupExpressionParser;
import jp.co.fenritia.insuite.common.session.Session;

/**
 * Because it extends Serializable, the fields of every implementing class must themselves be
 * serializable or transient for instances to serialize.
 */
public interface TableView extends Serializable {
    public SmartCabinet getCabinet();
    public void setCabinet(SmartCabinet value);
    public String getDefinitionFilename();
    public int getId();
    public void setId(int value);
    public String getName();
    public void setName(String value) throws SmartCabinetException;
    public String getDescription();
    public void setDescription(String value);
    public int getPageSize();
    public void setPageSize(int value);
    public int getPageNumberLocation();
    public void setPageNumberLocation(int value);
    public boolean isDisplayNumberOfRecords();
    public void setDisplayNumberOfRecords(boolean value);
    public boolean isUseCacheTable();
    public List<Integer> getFilterIdList(); 
    public FormItemFinderCriteria getFilterCriteria(SmartCabinet cabinet, Session session)
    throws SmartCabinetException;
    public boolean isSelectedFilterId(int itemId);
    public int getFilterOperator();
    public void setFilterOperator(int value);
    public int getSortLevel();
    public void setSortLevel(int value);
    public List<TableViewColumn> getColumnList();
    public TableViewColumn getDefaultSortColumn();
    public void setDefaultSortColumn(TableViewColumn value);
    /**
     * The default sort direction is a plain boolean, and nothing in the signature states which
     * value means ascending.
     */
    public boolean getDefaultSortColumnOrder();
    public void setDefaultSortColumnOrder(boolean value);
    public List<TableViewColumn> getSearchableColumnList();
    public List<TableViewAggregatedColumn> getAggregatedColumnList();
    public TableViewAggregatedColumn createNewAggregatedColumn(SmartForm form);
    public TableViewColumn createNewColumn() throws SmartCabinetException;
    public int getRestrictedFlag();
    public void setRestrictedFlag(int value);
    public String getViewerGroups();
    public void setViewerGroups(String value);
    public Date getRegDate();
    public int getRegAccountId();
    public Account getRegAccount();
    public Date getUpdDate();
    public int getUpdAccountId();
    public Account getUpdAccount();


    public boolean isVisible(Account account) throws SmartCabinetException;
    
    /**
     * The overload with a parser lets a caller checking many views or accounts build one
     * GroupExpressionParser and pass it to each call instead of using the single-argument form.
     */
    public boolean isVisible(Account account, GroupExpressionParser parser) throws SmartCabinetException;

    
    /**
     * プロパティを取得します。
     * @param key プロパティキー
     * @return プロパティ値
     */
    public String getProperty(final String key);
    
    /**
     * プロパティを取得します。プロパティが未設定の場合、defaultValueで指定された値を返します。
     * @param key プロパティキー
     * @param defaultValue プロパティが未設定の場合に返すデフォルト値
     * @return プロパティ値
     */
    public String getProperty(final String key, final String defaultValue);
    
    /**
     * プロパティを設定します。既に値が設定されている場合は上書きします。
     * @param key プロパティキー
     * @param value プロパティ値
     */
    public void setProperty(final String key, final String value);

  /**
   * 遅延検索を実行するかを返します。
   *
   * @return 遅延検索を実行する場合はtrue、そうでないならfalse
   */
  public boolean isLazySearch();
    
    public String getKey();
    public void setKey(String key);
    public boolean isDisplay();
    public void setDisplay(boolean display);
    public String getShowRowNumberMode();
    public void setShowRowNumberMode(String showRowNumberMode);
    public String getShowOperationPositionList();
    public void setShowOperationPositionList(String showOperationPositionList);
    public String getShowOperationPositionSelect();
    public void setShowOperationPositionSelect(String showOperationPositionSelect);
    public boolean isFreezeHeader();
    public void setFreezeHeader(boolean freezeHeader);
    public ViewGroup getGroup();
    public void setGroup(ViewGroup group);
    /**
     * No setter is declared for this flag, so setGroup is the only declared way to change which
     * group the view belongs to.
     */
    public boolean isDeletedGroup();

  /** ビュー種別定義 */
  public static enum ViewGroup {
    /**
     * TableViewFactory has separate list methods and default view ids for the normal and deleted
     * groups, so a new constant here would have no matching factory method.
     */
    NORMAL_DOC_VIEW, DELETED_DOC_VIEW;
  }

}
