package jp.co.fenritia.hibiki.smartdb.dlcdefinition.impl;

import java.util.ArrayList;
import java.util.List;

/**
 * 定義情報クラス
 * DLCから読み込んだ定義情報を格納します
 * 
 * 
 */
public class DLCDefinition {

  /**
   * 表項目定義の種別列挙.
   */
  public enum ColumnDefType {

    /** 標準項目 */
    COMMON,
    /** 表項目 */
    ITEM
  };
  
  /**
   * 中間テーブルの区分
   */
  public enum CacheTableType {

    /** メイン中間テーブル */
    MAIN,
    /** 統合検索用中間テーブル */
    COMBINATION
  }
  

  private boolean isCacheTableExists = false;
  private boolean isCacheTableUseForSearch = false;
  
  /** 中間テーブル定義情報のリスト（メインテーブルと統合検索用テーブル） */
  private List<TableProperties> tableList = null;
  
  /** メイン中間テーブル定義情報 */
  private TableProperties mainCacheTable = null;
  
  /**
   * tableList を取得
   * @return tableList
   */
  public List<TableProperties> getTableList() {
    return tableList;
  }

  /**
   * tableList を設定
   * @param tableList
   */
  public void setTableList(List<TableProperties> tableList) {
    this.tableList = tableList;
  }

  /**
   * mainCacheTable を取得
   * @return mainCacheTable
   */
  public TableProperties getMainCacheTable() {
    return mainCacheTable;
  }

  /**
   * mainCacheTable を設定
   * @param mainCacheTable
   */
  public void setMainCacheTable(TableProperties mainCacheTable) {
    this.mainCacheTable = mainCacheTable;
  }

  /**
   * @return isExists
   */
  public boolean isCacheTableExists() {
    return isCacheTableExists;
  }

  /**
   * @param isExists セットする isExists
   */
  public void setCacheTableExists(boolean isExists) {
    this.isCacheTableExists = isExists;
  }

  /**
   * @param isCacheTableUseForSearch セットする isCacheTableUseForSearch
   */
  public void setCacheTableUseForSearch(boolean isCacheTableUseForSearch) {
    this.isCacheTableUseForSearch = isCacheTableUseForSearch;
  }

  /**
   * @return isCacheTableUseForSearch
   */
  public boolean isCacheTableUseForSearch() {
    return isCacheTableUseForSearch;
  }



  /**
   * DB 中間テーブル定義情報
   * 
   * 
   *
   */
  public static class TableProperties {
    
    /**
     * テーブル物理名
     */
    private String tableName = null;
    
    /**
     * テーブル定義情報名
     */
    private String tableDescription = null;
    
    /**
     * テーブル容量
     * 件数
     */
    private String tableSize = null;
    private String tableCounts = null;
    
    /**
     * テーブル区分情報
     */
    private CacheTableType tableType = null;
    
    /**
     * 中間テーブル定義情報のリスト
     */
    private List<ColumnProperties> columnProperties = null;
    
    /**
     * 索引定義情報のリスト
     */
    private List<IndexProperties> indexProperties = null;
    
    /**
     * tableName を取得
     * @return tableName
     */
    public String getTableName() {
      return tableName;
    }
    /**
     * tableName を設定
     * @param tableName
     */
    public void setTableName(String tableName) {
      this.tableName = tableName;
    }
    /**
     * tableDescription を取得
     * @return tableDescription
     */
    public String getTableDescription() {
      return tableDescription;
    }
    /**
     * tableDescription を設定
     * @param tableDescription
     */
    public void setTableDescription(String tableDescription) {
      this.tableDescription = tableDescription;
    }
     /**
     * columnProperties を取得
     * @return columnProperties
     */
    public List<ColumnProperties> getColumnProperties() {
      return columnProperties;
    }
    /**
     * columnProperties を設定
     * @param columnProperties
     */
    public void setColumnProperties(List<ColumnProperties> columnProperties) {
      this.columnProperties = columnProperties;
    }
    /**
     * indexProperties を取得
     * @return indexProperties
     */
    public List<IndexProperties> getIndexProperties() {
      return indexProperties;
    }
    /**
     * indexProperties を設定
     * @param indexProperties
     */
    public void setIndexProperties(List<IndexProperties> indexProperties) {
      this.indexProperties = indexProperties;
    }
    /**
     * @param tableSize セットする tableSize
     */
    public void setTableSize(String tableSize) {
      this.tableSize = tableSize;
    }
    /**
     * @return tableSize
     */
    public String getTableSize() {
      return tableSize;
    }
    /**
     * @param tableType セットする tableType
     */
    public void setTableType(CacheTableType tableType) {
      this.tableType = tableType;
    }
    /**
     * @return tableType
     */
    public CacheTableType getTableType() {
      return tableType;
    }
    /**
     * @param tableCounts セットする tableCounts
     */
    public void setTableCounts(String tableCounts) {
      this.tableCounts = tableCounts;
    }
    /**
     * @return tableCounts
     */
    public String getTableCounts() {
      return tableCounts;
    }

  }
  
  /**
   * DB 中間テーブル定義情報項目
   * 
   * 
   *
   */
  public static class ColumnProperties {
    
    /**
     * 項目名
     */
    private String columnName = null;
    
    /**
     * 項目型
     */
    private String columnType = null;

    /**
     * 項目定義名
     * [項目ID:項目Handle] 項目名 
     */
    private String columnDefName = null;
    
    /**
     * 項目定義ID(項目ID)
     */
    private String columnDefId = null;
    
    /**
     * 項目定義キー(項目Handle)
     */
    private String columnDefKey = null;
    
    /**
     * 項目定義型
     */
    private String columnDefTypeDesc = null; 
    
    /**
     * 定義タイプ
     */
    private ColumnDefType columnDefType = null;
    
    /**
     * 定義情報として項目定義(表定義)と比較し、存在判定
     */
    private boolean isExistsInCacheTable = false;
    
    /**
     * columnName を取得
     * @return columnName
     */
    public String getColumnName() {
      return columnName;
    }
    /**
     * columnName を設定
     * @param columnName
     */
    public void setColumnName(String columnName) {
      this.columnName = columnName;
    }
    /**
     * columnType を取得
     * @return columnType
     */
    public String getColumnType() {
      return columnType;
    }
    /**
     * columnType を設定
     * @param columnType
     */
    public void setColumnType(String columnType) {
      this.columnType = columnType;
    }
    /**
     * @param columnDefTypeName セットする columnDefTypeName
     */
    public void setColumnDefName(String columnDefTypeName) {
      this.columnDefName = columnDefTypeName;
    }
    /**
     * @return columnDefTypeName
     */
    public String getColumnDefName() {
      return columnDefName;
    }
    /**
     * @param columnDefType セットする columnDefType
     */
    public void setColumnDefType(ColumnDefType columnDefType) {
      this.columnDefType = columnDefType;
    }
    /**
     * @return columnDefType
     */
    public ColumnDefType getColumnDefType() {
      return columnDefType;
    }
    /**
     * @return isExists
     */
    public boolean isExistsInCacheTable() {
      return isExistsInCacheTable;
    }
    /**
     * @param isExists セットする isExists
     */
    public void setExistsInCacheTable(boolean isExists) {
      this.isExistsInCacheTable = isExists;
    }
    /**
     * @param columnDefId セットする columnDefId
     */
    public void setColumnDefId(String columnDefId) {
      this.columnDefId = columnDefId;
    }
    /**
     * @return columnDefId
     */
    public String getColumnDefId() {
      return columnDefId;
    }
    /**
     * @param columnDefKey セットする columnDefKey
     */
    public void setColumnDefKey(String columnDefKey) {
      this.columnDefKey = columnDefKey;
    }
    /**
     * @return columnDefKey
     */
    public String getColumnDefKey() {
      return columnDefKey;
    }
    /**
     * @param columnDefTypeDesc セットする columnDefTypeDesc
     */
    public void setColumnDefTypeDesc(String columnDefTypeDesc) {
      this.columnDefTypeDesc = columnDefTypeDesc;
    }
    /**
     * @return columnDefTypeDesc
     */
    public String getColumnDefTypeDesc() {
      return columnDefTypeDesc;
    }
  }
  
  /**
   * DB 中間テーブル定義情報索引
   * 
   * 
   *
   */
  public static class IndexProperties {
    
    /**
     * 中間テーブル索引名
     */
    private String indexName = null;
    
    /**
     * 中間テーブル索引説明
     */
    private String indexDescription = null;
    
    /**
     * 索引状態
     */
    private String indexStatus = null;
    
    /**
     * 索引容量
     */
    private String indexSize = null;
    
    /**
     * 索引を構成する項目定義情報のリスト
     */
    private List<ColumnProperties> columnProperties = null;

    /**
     * indexName を取得
     * @return indexName
     */
    public String getIndexName() {
      return indexName;
    }

    /**
     * indexName を設定
     * @param indexName
     */
    public void setIndexName(String indexName) {
      this.indexName = indexName;
    }

    /**
     * @param indexDescription セットする indexDescription
     */
    public void setIndexDescription(String indexDescription) {
      this.indexDescription = indexDescription;
    }

    /**
     * @return indexDescription
     */
    public String getIndexDescription() {
      return indexDescription;
    }

    /**
     * columnProperties を取得
     * @return columnProperties
     */
    public List<ColumnProperties> getColumnProperties() {
      return columnProperties;
    }

    /**
     * columnProperties を設定
     * @param columnProperties
     */
    public void setColumnProperties(List<ColumnProperties> columnProperties) {
      this.columnProperties = columnProperties;
    }

    /**
     * 索引表項目情報追加
     * @param col
     */
    public void addColumnProperties(ColumnProperties col) {
      if(columnProperties == null )
        columnProperties = new ArrayList<ColumnProperties>();
      columnProperties.add(col );
    }

    /**
     * @param indexStatus セットする indexStatus
     */
    public void setIndexStatus(String indexStatus) {
      this.indexStatus = indexStatus;
    }

    /**
     * @return indexStatus
     */
    public String getIndexStatus() {
      return indexStatus;
    }

    /**
     * @param indexSize セットする indexSize
     */
    public void setIndexSize(String indexSize) {
      this.indexSize = indexSize;
    }

    /**
     * @return indexSize
     */
    public String getIndexSize() {
      return indexSize;
    }
  }

}
