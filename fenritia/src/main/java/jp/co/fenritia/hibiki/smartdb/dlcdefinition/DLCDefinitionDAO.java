package jp.co.fenritia.hibiki.smartdb.dlcdefinition;

import java.sql.SQLException;
import java.util.List;

import jp.co.fenritia.hibiki.smartdb.dlcdefinition.impl.DLCDefinition;
import jp.co.fenritia.hibiki.smartdb.dlcdefinition.impl.DLCDefinition.ColumnProperties;
import jp.co.fenritia.hibiki.smartdb.dlcdefinition.impl.DLCDefinition.IndexProperties;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import net.sf.json.JSONArray;

/**
 * DLCDefinition DAO本体
 * 
 */
public interface DLCDefinitionDAO {

    /** BinderPropertiesに保存されている「DLCで検索する」フラグの名前 */
    public static final String  BINDER_PROPERTIES_NAME_DLC      = "useDLCForSearch";

    /**
     * DLC定義情報をロードして、DLCDefinition形式で返す
     * 
     * @param session DBセッション
     * @param binder Document Library binder
     * @return DLC定義情報のDTO
     */
    public abstract DLCDefinition load(DatabaseSession session, Binder binder)
                    throws Exception;

    /**
     * インデックスの定義情報を取得し、それぞれをIndexProperty形式でリストに格納して返す
     * 
     * @param binder Document Library binder
     * @return インデックスの定義情報
     * @throws SQLException
     */
    public abstract List<IndexProperties> loadIndexProperties(DatabaseSession session, Binder binder)
                    throws SQLException;

    /**
     * 対象のBinderに対するメインキャッシュのテーブル名を作成して返す
     * 
     * @param binder DLC用Binder
     * @return DLCのメインキャッシュのテーブル名
     */
    public abstract String getMainCacheTableName(Binder binder);

    /**
     * 指定されたBinderに紐づくカラムのリストを返す
     * 
     * @param binder DLC用Binder
     * @return カラムのリスト
     * @throws Exception
     */
    abstract public List<ColumnProperties> loadColumnList(DatabaseSession session, Binder binder)
                    throws Exception;

    /**
     * 指定されたDBオブジェクトのサイズを取得して返す
     * 
     * @param objectNames DBオブジェクト名のリスト
     * @return オブジェクトのサイズ
     * @throws SQLException
     */
    public abstract JSONArray getObjectSizes(DatabaseSession session, List<String> objectNames)
                    throws SQLException;
}
