package jp.co.fenritia.hibiki.smartdb.dlcdefinition.form;

import jp.co.fenritia.insuite.brd.form._BRDActionForm;

/**
 * Form class of DLCDefinitionForm. <br>
 * This class is implementation of {@link _BRDActionForm}.
 */
public class DLCDefinitionForm extends _BRDActionForm {

  private static final long serialVersionUID = 1L;

  private long binderId = 0;

  private String[] tableNames = null;

  private String[] indexNames = null;

  private String newIndexName = null;

  private int indexExecuteMode = 0;
  
  private int tableExecuteMode = 0;
  
  private String[] selected_table_column = null;
  
  private String[] selected_index_column = null;
  
  private String isUseForSearch = null;
  
  /**
   * @return indexNames
   */
  public String[] getIndexNames() {
    return indexNames;
  }

  /**
   * @param indexNames indexNames to set
   */
  public void setIndexNames(String[] indexNames) {
    this.indexNames = indexNames;
  }

  /**
   * @return newIndexName
   */
  public String getNewIndexName() {
    return newIndexName;
  }

  /**
   * @param newIndexName newIndexName to set
   */
  public void setNewIndexName(String newIndexName) {
    this.newIndexName = newIndexName;
  }

  /**
   * @return indexExecuteMode
   */
  public int getIndexExecuteMode() {
    return indexExecuteMode;
  }

  /**
   * @param indexExecuteMode indexExecuteMode to set
   */
  public void setIndexExecuteMode(int indexExecuteMode) {
    this.indexExecuteMode = indexExecuteMode;
  }

  /**
   * BinderId
   * @param binderId
   */
  public void setBinderId(long binderId) {
    this.binderId = binderId;
  }

  /**
   * Get binderId
   * @return binderId
   */
  public long getBinderId() {
    return binderId;
  }

  /**
   * @param selected_table_column selected_table_column to set
   */
  public void setSelected_table_column(String[] selected_table_column) {
    this.selected_table_column = selected_table_column;
  }

  /**
   * @return selected_table_column
   */
  public String[] getSelected_table_column() {
    return selected_table_column;
  }

  /**
   * @param selected_index_column selected_index_column to set
   */
  public void setSelected_index_column(String[] selected_index_column) {
    this.selected_index_column = selected_index_column;
  }

  /**
   * @return selected_index_column
   */
  public String[] getSelected_index_column() {
    return selected_index_column;
  }

  /**
   * @param isUseForSearch isUseForSearch to set
   */
  public void setIsUseForSearch(String isUseForSearch) {
    this.isUseForSearch = isUseForSearch;
  }

  /**
   * @return isUseForSearch
   */
  public String getIsUseForSearch() {
    return isUseForSearch;
  }

  /**
   * @param tableExecuteMode tableExecuteMode to set
   */
  public void setTableExecuteMode(int tableExecuteMode) {
    this.tableExecuteMode = tableExecuteMode;
  }

  /**
   * @return tableExecuteMode
   */
  public int getTableExecuteMode() {
    return tableExecuteMode;
  }

  /**
   * @return tableNames
   */
  public String[] getTableNames() {
    return tableNames;
  }

  /**
   * @param tableNames tableNames to set
   */
  public void setTableNames(String[] tableNames) {
    this.tableNames = tableNames;
  }
  
  
}
