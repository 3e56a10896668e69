/*
 * Supplies the shared lookups behind DLC definition DAOs: mapping between a binder's form items or
 * fixed common fields and the column names of its cache table, naming that table, and turning a
 * column name into a ColumnProperties for display. itemToColumn and columnToItem go opposite ways;
 * numeric keys go through the binder's form and DocumentListCache, other keys through the static
 * common-field maps. createColumnProperties builds on columnToItem and the two getColumnDefName
 * overloads. The static maps are filled once at class load and shared by every subclass instance.
 */
package jp.co.fenritia.hibiki.smartdb.dlcdefinition.impl;

import java.util.HashMap;
import java.util.Map;

import jp.co.fenritia.hibiki.smartcab.doclistcache.DocumentListCache;
import jp.co.fenritia.hibiki.smartdb.dlcdefinition.DLCDefinitionDAO;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.FormItem;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Abstract DLC定義 Data Access Object. <br>
 * 
 * 本中間テーブルとその索引(複数)に関して、
 * メタ定義情報の読み取りなど。
 * 
 * 
 */
public abstract class AbstractDLCDefinitionDAO implements DLCDefinitionDAO {

  /** ログ */
  private static final Log log = LogFactory.getLog(AbstractDLCDefinitionDAO.class);

  /** メッセージ参照の为的オブジェクター */
  protected static final HibikiMessageTool text = new HibikiMessageTool();

  /** 該当なしの場合の表示値 */
  public static final String NA = "-";
  
  /**
   * Common field key to physical column name; commonInfoColumnToKey below holds the exact inverse,
   * so a new common field needs an entry in both, plus its type in commonInfoKeyToColumnType.
   */
  protected static Map<String, String> commonInfoKeyToColumn = new HashMap<String, String>();
  
  /**
   * Common field key to its column's SQL type, written as Oracle types such as VARCHAR2; the keys
   * match those of commonInfoKeyToColumn.
   */
  protected static Map<String, String> commonInfoKeyToColumnType = new HashMap<String, String>();
  
  protected static Map<String, String> commonInfoColumnToKey = new HashMap<String, String>();
  static {
    commonInfoKeyToColumn.put("recordId", "RECORD_ID");
    commonInfoKeyToColumn.put("title", "TITLE");
    commonInfoKeyToColumn.put("updAccount", "UPD_ACCOUNT");
    commonInfoKeyToColumn.put("updDate", "UPD_DATE");
    commonInfoKeyToColumn.put("regAccount", "REG_ACCOUNT");
    commonInfoKeyToColumn.put("regDate", "REG_DATE");
    commonInfoKeyToColumn.put("lockAccount", "LOCK_ACCOUNT");
    commonInfoKeyToColumn.put("lockDate", "LOCK_DATE");
    commonInfoKeyToColumn.put("delFlag", "DEL_FLAG");
    
    commonInfoKeyToColumnType.put("recordId", "NUMBER(18)");
    commonInfoKeyToColumnType.put("title", "VARCHAR2(480)");
    commonInfoKeyToColumnType.put("updAccount", "NUMBER(10)");
    commonInfoKeyToColumnType.put("updDate", "VARCHAR2(19)");
    commonInfoKeyToColumnType.put("regAccount", "NUMBER(10)");
    commonInfoKeyToColumnType.put("regDate", "VARCHAR2(19)");
    commonInfoKeyToColumnType.put("lockAccount", "NUMBER(10)");
    commonInfoKeyToColumnType.put("lockDate", "VARCHAR2(19)");
    commonInfoKeyToColumnType.put("delFlag", "NUMBER(5)");
    
    commonInfoColumnToKey.put("RECORD_ID", "recordId");
    commonInfoColumnToKey.put("TITLE", "title");
    commonInfoColumnToKey.put("UPD_ACCOUNT", "updAccount");
    commonInfoColumnToKey.put("UPD_DATE", "updDate");
    commonInfoColumnToKey.put("REG_ACCOUNT", "regAccount");
    commonInfoColumnToKey.put("REG_DATE", "regDate");
    commonInfoColumnToKey.put("LOCK_ACCOUNT", "lockAccount");
    commonInfoColumnToKey.put("LOCK_DATE", "lockDate");
    commonInfoColumnToKey.put("DEL_FLAG", "delFlag");
    
  }
  
  /**
   * Returns the cache column for a key: a positive integer string is a form item id, e.g. "12"
   * resolves item 12 through the binder's form and DocumentListCache.getColumnName; any other key,
   * such as "title", is looked up in the common map and gives "TITLE", or null if unknown.
   */
  protected String itemToColumn(Binder binder, String key) throws Exception {
    if (key == null) {
      return null;
    }
    // Stays 0 when the key is not numeric, so "0", negative numbers and non-numeric keys all take
    // the common-map path.
    int itemId = 0;
    try {
      itemId = Integer.valueOf(key);
    }
    catch (NumberFormatException e) {
    }

    if (itemId > 0) {
      FormItem item = binder.getSmartCabinet().getForm().findItem(itemId);
      return DocumentListCache.getColumnName(item);
    }

    return commonInfoKeyToColumn.get(key);
  }

  /**
   * Inverse of itemToColumn: yields an Integer item id when the id string from DocumentListCache
   * has at least two characters and parses to a positive number, otherwise the common key String
   * for the column, or null if neither matches; callers branch on the returned type.
   */
  protected Object columnToItem(Binder binder, String columnName) throws Exception {
    if (columnName == null) {
      return null;
    }
    String idStr = DocumentListCache.getItemId(columnName);
    if (idStr.length() > 1) {
      try {
        int itemId = Integer.valueOf(idStr);
        if (itemId > 0)
          return itemId;
      }
      catch (NumberFormatException e) {
      }
    }

    return commonInfoColumnToKey.get(columnName);
  }
  
  /**
   * @param binder バインダー
   * @return メイン中間テーブル名
   */
  @Override
  public String getMainCacheTableName(Binder binder) {
    // E.g. a binder with id 42 gives TBL_BRD_DOC_42.
    return "TBL_BRD_DOC_"+binder.getId();
  }

  /**
   * 表項目定義の情報を生成します
   * @param binder バインダー
   * @param columnName 項目名
   * @return 使用可能な表項目定義情報
   */
  protected DLCDefinition.ColumnProperties createColumnProperties(Binder binder, String columnName) {
    // Blank or null names yield null before any lookup.
    if (StringUtils.isBlank(columnName)) {
      return null;
    }

    DLCDefinition.ColumnProperties column = new DLCDefinition.ColumnProperties();
    try {
      // An Integer marks a form item column and a String a common field; any other result,
      // including null for an unrecognised name, returns the object with every field unset.
      Object item = columnToItem(binder, columnName);
      if (item instanceof Integer) {
        Integer itemId = (Integer)item;
        FormItem formItem = binder.getSmartCabinet().getForm().findItem(itemId);
        column.setColumnDefId(String.valueOf(formItem.getId()));
        column.setColumnDefKey(formItem.getHandle());
        column.setColumnDefName(getColumnDefName(formItem));
        column.setColumnDefType(DLCDefinition.ColumnDefType.ITEM);
        column.setColumnDefTypeDesc(formItem.getTypeDescriptor());
        column.setColumnName(columnName);
        column.setColumnType("TODO");
      }
      else if (item instanceof String) {
        String key = (String)item;
        // Common fields have no item id, handle or type descriptor, so these show the placeholder
        // "-".
        column.setColumnDefId(NA);
        column.setColumnDefKey(NA);
        column.setColumnDefName(getColumnDefName(key));
        column.setColumnDefType(DLCDefinition.ColumnDefType.COMMON);
        column.setColumnDefTypeDesc(NA);
        column.setColumnName(columnName);
        column.setColumnType("TODO");
      }
    }
    catch (Exception e) {
      // Any failure while resolving, such as in the form lookup, is logged and turns into a null
      // result instead of propagating.
      log.error(e);
      return null;
    }


    return column;
  }

  /**
   * @param item 定義アイテム情報
   * @return 項目定義名
   */
  public String getColumnDefName(FormItem item ) {
    // Builds "[id:handle] title", dropping ":handle" when the handle is blank; e.g. item 12 with
    // handle amount gives "[12:amount] " followed by its localized title.
    StringBuffer fullHandle = new StringBuffer();
    fullHandle.append("[");
    fullHandle.append(item.getId());
    if (StringUtils.isNotBlank(item.getHandle()))
      fullHandle.append(":" + item.getHandle());
    fullHandle.append("] ");
    fullHandle.append(item.getLocalizedTitle());
    return fullHandle.toString();
  }

  /**
   * @param key 標準項目キー
   * @return 項目定義名
   */
  public String getColumnDefName(String key) {
    StringBuffer fullHandle = new StringBuffer();
    // Reads the label under definition.table.column.<key>.label from the BRD_DLCDefinition
    // messages in the current request's locale, e.g. key updDate reads
    // definition.table.column.updDate.label.
    fullHandle.append(text.get(SessionValidator.getRequestLocale(), "definition.table.column."+ key + ".label", "BRD_DLCDefinition"));
    return fullHandle.toString();
  }
}
