/*
 * Declares how SQL text for a binder's DLC tables and indexes is built, plus two enums that turn
 * the integer mode codes sent by callers into operation constants. Each enum constant carries a
 * fixed code starting at 1. fromInt scans values() to map a code back to a constant and rejects
 * any code with no match, so 0 is never a valid mode. Table SQL takes a binder, a table mode and
 * column names. Index creation takes a table name, a new index name and columns, while other index
 * operations take a mode and existing index names.
 */
package jp.co.fenritia.hibiki.smartdb.dlcdefinition;

import jp.co.fenritia.insuite.brd.binder.Binder;

public interface DLCDefinitionSQLGenerator {

    /**
     * Codes 1 to 8 are what the action reads from the form. Lookup compares these numbers, not the
     * enum ordinal, so reordering constants is harmless but changing a code breaks existing
     * callers.
     */
    public static enum TableExecuteMode {
        CREATE_TABLE(1), // テーブル作成
        CREATE_DATA_ALL(2), //データ作成（全て）
        CREATE_DATA_COLUMN(3), //データ作成（部分）
        CREATE_COLUMN(4), //カラム追加
        DELETE_TABLE(5), //テーブル削除
        DELETE_DATA_ALL(6), //データ削除（全て）
        DELETE_DATA_COLUMN(7), //データ削除（部分）
        DELETE_COLUMN(8); //カラム削除

        private int ord;

        TableExecuteMode(int i) {
            ord = i;
        }

        public int getOrd() {
            return ord;
        }

        /**
         * Linear search over all constants: fromInt(3) returns CREATE_DATA_COLUMN, while
         * fromInt(0) or fromInt(9) reaches the throw below.
         */
        public static TableExecuteMode fromInt(int ord) {
            for (TableExecuteMode v : values()) {
                if (v.ord == ord) {
                    return v;
                }
            }
            throw new IllegalArgumentException("Not valid ord number:" + ord);
        }
    }

    public static enum IndexExecuteMode {
        CREATE(1), //作成
        DROP(2), //削除
        REBUILD(3), //再作成
        INVALIDATE(4); //無効化

        private int ord;

        IndexExecuteMode(int i) {
            ord = i;
        }

        public int getOrd() {
            return ord;
        }

        /**
         * Same lookup for index modes: fromInt(2) gives DROP, and any code outside 1 to 4 throws
         * IllegalArgumentException.
         */
        public static IndexExecuteMode fromInt(int ord) {
            for (IndexExecuteMode v : values()) {
                if (v.ord == ord) {
                    return v;
                }
            }
            throw new IllegalArgumentException("Not valid ord number:" + ord);
        }
    }

    /**
     * @param binder
     * @param mode テーブル操作の種類
     * @param columnNameList カラム名
     * @return SQL文
     * @throws Exception 
     */
    public abstract String generateTableSQL(Binder binder, TableExecuteMode mode,
                                            String[] columnNameList)
                                                            throws Exception;

    /**
     * 
     * @param tableName テーブル名
     * @param newIndexName インデックス名 
     * @param indexNames カラム名
     * @return SQL文
     */
    public abstract String generateIndexCreateSQL(String tableName, String newIndexName,
                                                  String[] indexNames);

    /**
     * Unlike generateIndexCreateSQL, this takes a mode and the names of existing indexes instead
     * of a new name plus columns.
     */
    public abstract String generateIndexManipulateSQL(String tableName, IndexExecuteMode mode,
                                                      String[] indexName);
}
