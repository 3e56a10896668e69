/*
 * Describes TBL_WF_DEF_PRC_PROPERTY, a name-to-value store per process definition, and reads and
 * writes it. A value whose UTF-8 form is at most 480 bytes goes in VALUE, and a longer one goes in
 * the CLOB column LONG_VALUE. Loading merges the two columns back into one map. Saving replaces a
 * definition's whole property set. Failures on both paths are rethrown wrapped in DAOException.
 */
package jp.co.fenritia.hibiki.workflow.process.dao;

import com.google.common.collect.Maps;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import jp.co.fenritia.insuite.system.rdb.DAOException;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.TableDefinition;
import jp.co.fenritia.insuite.system.rdb.TableUtils;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;

/**
 * プロセス定義の属性テーブルに対応するDAOです。
 * 
 *
 */
public class ProcessDefinitionPropertyDAO {
    /**
     * テーブル定義を確認、必要ならば更新します。
     * 
     * @throws Exception 
     *             更新に失敗したとき
     */
    public static void requireTable() throws Exception {
        TableUtils.requireTable(getTableDefinition());
    }
    
    public static TableDefinition getTableDefinition() {
        TableDefinition tbl = new TableDefinition("TBL_WF_DEF_PRC_PROPERTY");
        tbl.addColumn("DEF_PRC_ID", "NUMBER(18)", false); // プロセス定義ID
        tbl.addColumn("NAME", "VARCHAR2(480)", false); // 属性名
        tbl.addColumn("VALUE", "VARCHAR2(480)", true); // 属性値
        tbl.addColumn("LONG_VALUE", "CLOB", true); // 属性長値（値が長いときに使う）
        // One row per property name within a definition. The second index covers lookups by name
        // and value together.
        tbl.setPrimaryKey(new String[]{"DEF_PRC_ID", "NAME"});
        tbl.addIndex("DEF_PRC_ID", "IDX_WF_DEF_PRC_PROPERTY_1");
        tbl.addIndex(new String[]{"NAME", "VALUE"}, "IDX_WF_DEF_PRC_PROPERTY_2");
        
        return tbl;
    }
    
    /**
     * プロセス定義の属性情報を読み出します。
     * 
     * @param processId
     *            プロセス定義ID
     * @return プロセス定義の属性情報
     */
    public static Map<String, String> loadProperties(long processId) {
        try {
            // Runs through a query runner created without an explicit session, whereas
            // saveProperties writes through the caller's Hibernate session.
            return new DatabaseSessionQueryRunner()
                    .query("select * from TBL_WF_DEF_PRC_PROPERTY where DEF_PRC_ID=?", new ResultSetHandler<Map<String, String>>() {
                        @Override
                        public Map<String, String> handle(ResultSet rs) throws SQLException {
                            Map<String, String> properties = Maps.newHashMap();
                            while (rs.next()) {
                                String value = rs.getString("VALUE");
                                // A null or empty VALUE falls back to LONG_VALUE, which is where
                                // saveProperties puts long values.
                                if (StringUtils.isEmpty(value)) {
                                    value = rs.getString("LONG_VALUE");
                                }
                                properties.put(rs.getString("NAME"), value);
                            }
                            return properties;
                        }
                    }, processId);
        } catch (SQLException e) {
            throw new DAOException(e);
        }
    }
    
    /**
     * プロセス定義の属性情報を保存します。
     * 
     * @param session
     *            データベースセッション
     * @param processId
     *            属性を所有するプロセス定義のID
     * @param properties
     *            属性名と属性値の Map
     */
    public static void saveProperties(Session session, long processId, Map<String, String> properties) {
        try {
            // Every existing property of the definition is deleted first, so names missing from
            // the map, or mapped to null, are gone after saving.
            session.createSQLQuery("delete from TBL_WF_DEF_PRC_PROPERTY where DEF_PRC_ID=?").setLong(0, processId).executeUpdate();
            for (String name : properties.keySet()) {
                String value = properties.get(name);
                if (value == null) {
                    continue;
                }
                String longValue = null;
                // For example, 200 three-byte characters make 600 UTF-8 bytes, which is over 480,
                // so the text goes to LONG_VALUE and VALUE stays null. A value of 480 bytes or
                // fewer stays in VALUE.
                if (StringUtil.getUtf8Length(value) > 480) {
                    longValue = value;
                    value = null;
                }
                // The insert names no columns, so its four values rely on the table's column
                // order: DEF_PRC_ID, NAME, VALUE, LONG_VALUE.
                session.createSQLQuery("insert into TBL_WF_DEF_PRC_PROPERTY values(?, ?, ?, ?)")
                        .setLong(0, processId).setString(1, name).setString(2, value).setText(3, longValue).executeUpdate();
            }
        } catch (Exception e) {
            // Any failure, including one after the delete has run, is rethrown as DAOException.
            // All statements ran in the caller's session, so undoing the delete is up to the
            // caller's transaction handling.
            throw new DAOException(e);
        }
    }
}
