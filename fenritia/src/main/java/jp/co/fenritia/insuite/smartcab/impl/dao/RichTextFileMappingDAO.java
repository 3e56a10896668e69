/*
 * Maps each rich text file ID to the database, binder, record and item it belongs to, along with
 * its size, using the table TBL_BRD_RICHTEXT_FILE. init describes that table, with FILE_ID as
 * primary key and an index on binder and record, and hands it to TableUtils.requireTable. add
 * inserts one row and get reads one row back by file ID. Each call builds its own
 * DatabaseSessionQueryRunner, and the class offers static methods only.
 */
package jp.co.fenritia.insuite.smartcab.impl.dao;

import java.sql.ResultSet;
import java.sql.SQLException;

import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.TableDefinition;
import jp.co.fenritia.insuite.system.rdb.TableUtils;

import org.apache.commons.dbutils.ResultSetHandler;

/**
 * DAOオブジェクト。
 *
 * ファイルID、データベースID、バインダーID、レコードID、項目ID、ファイルサイズ
 * を管理する。
 */
public class RichTextFileMappingDAO {

    private RichTextFileMappingDAO() {
    }
    
    /**
     * ファイルIDを登録する。
     * 
     * @param bean ファイルID、データベースID、バインダーID、レコードID、項目ID、ファイルサイズ(byte)
     * @throws SQLException
     */
    public static void add(RichTextFileMappingBean bean) throws SQLException{

        final DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner();
        // The insert names no columns, so the argument order must match the column order declared
        // in init: FILE_ID, DB_ID, BINDER_ID, RECORD_ID, ITEM_ID, FILE_SIZE. A repeated file ID
        // conflicts with the primary key.
        q.update("insert into TBL_BRD_RICHTEXT_FILE values(?,?,?,?,?,?)", bean.getFileId(),
                bean.getDbId(), bean.getBinderId(), bean.getRecordId(), bean.getItemId(), bean.getFileSize());
        
    }

    /**
     * ファイルIDから、データベース、バインダー、レコード、項目ID情報を取得する。
     * @param fileId ファイルID
     * @return 該当する情報。存在しない場合はnull
     * @throws SQLException
     */
    public static RichTextFileMappingBean get(final String fileId) throws SQLException{

        final DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner();

        return q.query(
                // SQL文
                "select * from TBL_BRD_RICHTEXT_FILE where FILE_ID=?", 
                // SQLの結果を処理するハンドラ
                new ResultSetHandler<RichTextFileMappingBean>() {
                    @Override
                    public RichTextFileMappingBean handle(ResultSet rs) throws SQLException {
                        // FILE_ID is the primary key, so at most one row is read; no row gives
                        // null. The file ID is taken from the argument, not from the result set.
                        if(rs.next()){
                            RichTextFileMappingBean mapBean = new RichTextFileMappingBean();
                            mapBean.setFileId(fileId);
                            mapBean.setDbId(rs.getLong("DB_ID"));
                            mapBean.setBinderId(rs.getLong("BINDER_ID"));
                            mapBean.setRecordId(rs.getLong("RECORD_ID"));
                            mapBean.setItemId(rs.getInt("ITEM_ID"));
                            mapBean.setFileSize(rs.getLong("FILE_SIZE"));

                            return mapBean;
                        }
                        return null;
                    }
                },

                // SQL文の中の「?」に、その順番に対応した値
                fileId
                
        );

    }

    /**
     * 初期設定を行なう
     */
    public static void init() throws Exception {
        // All six columns are declared not null, and FILE_SIZE is NUMBER(10), which caps sizes at
        // ten digits.
        final TableDefinition tbl = new TableDefinition("TBL_BRD_RICHTEXT_FILE");
        tbl.addColumn("FILE_ID", "VARCHAR2(120)", false);
        tbl.addColumn("DB_ID", "NUMBER(18)", false);
        tbl.addColumn("BINDER_ID", "NUMBER(18)", false);
        tbl.addColumn("RECORD_ID", "NUMBER(18)", false);
        tbl.addColumn("ITEM_ID", "NUMBER(18)", false);
        tbl.addColumn("FILE_SIZE", "NUMBER(10)", false);
        tbl.setPrimaryKey("FILE_ID");
        // This secondary index covers BINDER_ID and RECORD_ID, separate from the FILE_ID primary
        // key.
        tbl.addIndex(new String[]{"BINDER_ID", "RECORD_ID"}, "IDX_RICHTEXT_FILE_1");
        TableUtils.requireTable(tbl);
    }


}
