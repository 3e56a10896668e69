/*
 * Manages the document-list cache definition of a binder by pairing an Oracle DAO with an Oracle
 * SQL generator, which are created once in the constructor and shared by every call. The load and
 * save methods each open their own database session from the application. Each one delegates to
 * the DAO, logs any exception instead of throwing it, and closes the session in a finally block,
 * so callers get null or an empty result on failure. The SQL-generating methods ask the DAO for
 * the main cache table name and pass it to the generator. For table-wide operations,
 * generateTableSQL first replaces the caller's column names with the item columns read from the
 * live cache table.
 */
package jp.co.fenritia.hibiki.smartdb.dlcdefinition.impl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.hibiki.smartdb.dlcdefinition.DLCDefinitionDAO;
import jp.co.fenritia.hibiki.smartdb.dlcdefinition.DLCDefinitionSQLGenerator;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.TableUtils;

import net.sf.json.JSONArray;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <pre>
 * SmartDB の文書一覧キャッシュの定義を管理するクラスです。
 * </pre>
 */
public class DLCDefinitionManager
{
    private static Log log = LogFactory.getLog(DLCDefinitionManager.class);
    private DLCDefinitionDAO dao = null;
    private DLCDefinitionSQLGenerator generator = null;

    /**
     * コンストラクタ
     */
    protected DLCDefinitionManager()
    {
        // Both collaborators are fixed to the Oracle implementations, and getDAO and getGenerator
        // hand out these same instances.
        dao = new OracleDLCDefinitionDAO();
        generator = new OracleDLCDefinitionSQLGenerator();
    }

    /**
     * DLCDefinitionDAOを取得します。
     * @return DLCDefinitionDAO
     */
    public DLCDefinitionDAO getDAO()
    {
        return dao;
    }

    /**
     * DLCDefinitionSQLGeneratorを取得します。
     * @return DLCDefinitionSQLGenerator
     */
    public DLCDefinitionSQLGenerator getGenerator()
    {
        return generator;
    }

    /**
     * 読み込みします。
     * @return DLCDefinition
     */
    public DLCDefinition load(Binder binder)
    {
        DLCDefinition result = null;
        DatabaseSession db = null;

        try
        {
            // A session is taken per call and closed in the finally block, so no connection is
            // held between calls.
            db = Application.getHibikiApplication().getDatabaseSession();

            result = dao.load(db, binder);
        }

        catch (Exception e)
        {
            // The exception is swallowed, so callers must treat a null result as a failed load
            // rather than as an empty definition.
            log.error(e.getMessage(), e);
        }

        finally
        {
            db.close();
        }

        return result;
    }

    /**
     * カラムを読み込みします。
     * @return カラム情報の一覧
     */
    public List<DLCDefinition.ColumnProperties> loadColumnList(Binder binder)
    {
        List<DLCDefinition.ColumnProperties> result = null;
        DatabaseSession db = null;

        try
        {
            db = Application.getHibikiApplication().getDatabaseSession();

            result = dao.loadColumnList(db, binder);
        }

        catch (Exception e)
        {
            log.error(e.getMessage(), e);
        }

        finally
        {
            db.close();
        }

        return result;
    }

    /**
     * 検索条件へのキャッシュの利用有無を保存します。
     * @param binder
     * @param isUseForSearch
     */
    public void saveDLCUseForSearch(Binder binder, String isUseForSearch)
    {
        DatabaseSession db = null;

        try
        {
            db = Application.getHibikiApplication().getDatabaseSession();

            // The DAO's load reads this same binder property back through Boolean.valueOf, so only
            // a value equal to "true" ignoring case is later seen as enabled.
            BRD.getBinderDAO().updateProperty(db, binder, "useDLCForSearch", isUseForSearch);
        }

        catch (Exception e)
        {
            log.error(e.getMessage(), e);
        }

        finally
        {
            db.close();
        }
    }

    /**
     * インデックスの一覧を読み込みします。
     * @return インデックス情報の一覧
     */
    public List<DLCDefinition.IndexProperties> loadIndexProperties(Binder binder)
    {
        List<DLCDefinition.IndexProperties> result = null;
        DatabaseSession db = null;

        try
        {
            db = Application.getHibikiApplication().getDatabaseSession();

            result = dao.loadIndexProperties(db, binder);
        }

        catch (Exception e)
        {
            log.error(e.getMessage(), e);
        }

        finally
        {
            db.close();
        }

        return result;
    }

    /**
     * インデックス作成ＳＱＬを生成します。
     * @param indexName
     * @param columnNames
     * @return SQL
     */
    public String generateIndexCreateSQL(Binder binder, String indexName, String[] columnNames)
    {
        // The table name comes from the DAO rather than being rebuilt here, which keeps it
        // consistent with the table the DAO inspects.
        return generator.generateIndexCreateSQL(
                dao.getMainCacheTableName(binder),
                indexName,
                columnNames);
    }

    /**
     * インデックス操作ＳＱＬを生成します。
     * @param binder バインダ
     * @param mode 操作指定
     * @param indexNames インデックス名配列
     * @return SQL
     */
    public String generateIndexManipulateSQL(
            Binder binder,
            DLCDefinitionSQLGenerator.IndexExecuteMode mode,
            String[] indexNames)
    {
        return generator.generateIndexManipulateSQL(
                dao.getMainCacheTableName(binder), mode, indexNames);
    }

    /**
     * テーブル操作ＳＱＬを生成します。
     * @param mode 操作指定
     * @return SQL
     * @throws Exception
     */
    public String generateTableSQL(Binder binder, DLCDefinitionSQLGenerator.TableExecuteMode mode,
            String[] columnNames) throws Exception
    {
        // Only these three modes ignore the columnNames argument; every other mode passes the
        // caller's array through unchanged.
        if (mode == DLCDefinitionSQLGenerator.TableExecuteMode.DELETE_TABLE
                || mode == DLCDefinitionSQLGenerator.TableExecuteMode.DELETE_DATA_ALL
                || mode == DLCDefinitionSQLGenerator.TableExecuteMode.CREATE_DATA_ALL)
        {
            // キャッシュテーブルに存在するカラムから対象カラム名を取得する
            String tableName = "TBL_BRD_DOC_" + binder.getId();
            if (TableUtils.tableExists(tableName))
            {
                try
                {
                    try (DatabaseSession db = Application.getHibikiApplication().getDatabaseSession())
                    {
                        List<String> columnNameList = new ArrayList<>();
                        // 共通カラムは除外
                        String[] commonKey = new String[] {
                                "RECORD_ID",
                                "TITLE",
                                "UPD_ACCOUNT",
                                "UPD_DATE",
                                "REG_ACCOUNT",
                                "REG_DATE",
                                "DEL_FLAG",
                                "LOCK_ACCOUNT",
                                "LOCK_DATE",
                        };
                        try(ResultSet resultSet = TableUtils.getColumnResultSet(db.getConnection().getMetaData(), tableName))
                        {
                            while (resultSet.next())
                            {
                                String columnName = resultSet.getString("COLUMN_NAME");
                                // For example, a table with columns RECORD_ID, TITLE and C1 yields
                                // columnNames = {"C1"}, so only item columns reach the generator.
                                if (!ArrayUtils.contains(commonKey, columnName))
                                {
                                    columnNameList.add(columnName);
                                }
                            }
                        }
                        columnNames = columnNameList.toArray(new String[columnNameList.size()]);
                    }
                }
                catch (Exception e)
                {
                    // A metadata failure is treated the same as a missing table: columnNames
                    // becomes null and the generator is still called.
                    log.error(e.getMessage(), e);
                    columnNames = null;
                }
            }
            else
            {
                // テーブル自体が存在しない場合
                columnNames = null;
            }
        }

        // At this point columnNames may be null for the three table-wide modes, and the generator
        // must accept that.
        return generator.generateTableSQL(binder, mode, columnNames);
    }

    /**
     * オブジェクトのサイズを取得します。
     * @return JSONArray
     * @throws SQLException
     */
    public JSONArray getObjectSizes(List<String> objectNames) throws SQLException
    {
        JSONArray result = new JSONArray();

        // A null or empty list returns an empty JSONArray without opening a session.
        if (objectNames != null && objectNames.size() != 0)
        {
            DatabaseSession db = null;
            try
            {
                db = Application.getHibikiApplication().getDatabaseSession();

                // If the query throws, result keeps the empty array created above, not null.
                result = dao.getObjectSizes(db, objectNames);
            }
            catch (Exception e)
            {
                log.error(e.getMessage(), e);
            }
            finally
            {
                db.close();
            }
        }

        return result;
    }
}
