/*
 * Builds Oracle-style index DDL as text for a cache table: one CREATE INDEX over the given
 * columns, or a batch of DROP, REBUILD or UNUSABLE statements over the given index names. Names
 * are concatenated into the SQL exactly as passed.
 */
package jp.co.fenritia.hibiki.smartdb.dlcdefinition.impl;

import jp.co.fenritia.hibiki.smartdb.dlcdefinition.DLCDefinitionSQLGenerator;

/**
 * Abstract DLC定義 SQL Generator. <br>
 * 
 * 本中間テーブルとその索引(複数)に関して、SQL文を生成など。
 * 
 * 
 */
public abstract class AbstractDLCDefinitionSQLGenerator implements DLCDefinitionSQLGenerator {

  @Override
  public String generateIndexCreateSQL(String tableName, String indexName, String[] columnNames) {

    StringBuilder sql = new StringBuilder();
    sql.append("CREATE INDEX " + indexName + "\n");
    sql.append("  ON " + tableName + " (");
    for( String column : columnNames ){
      sql.append(column + ", " );
    }
    // Removes the comma of the final separator; with an empty column array there is no separator,
    // so nothing is removed and the column list stays empty.
    int index = sql.lastIndexOf(", ");
    if( index > 0 )
      sql.delete(index, index+1);
    sql.append(");" + "\n");

    return sql.toString();
  }

  @Override
  public String generateIndexManipulateSQL(String tableName, IndexExecuteMode mode,
      String[] indexNames) {
    StringBuilder sql = new StringBuilder();

    // Each index gets its own statement followed by a blank line; a mode other than the three
    // handled yields an empty string.
    if (mode == DLCDefinitionSQLGenerator.IndexExecuteMode.DROP) {
      for (String indexName : indexNames) {
        sql.append("DROP INDEX " + indexName + ";" + "\n" + "\n");
      }
    }
    else if (mode == DLCDefinitionSQLGenerator.IndexExecuteMode.REBUILD) {
      for (String indexName : indexNames) {
        sql.append("ALTER INDEX " + indexName + " REBUILD;" + "\n" + "\n");
      }
    }
    else if (mode == DLCDefinitionSQLGenerator.IndexExecuteMode.INVALIDATE) {
      for (String indexName : indexNames) {
        sql.append("ALTER INDEX " + indexName + " UNUSABLE;" + "\n" + "\n");
      }

    }

    return sql.toString();
  }

}
