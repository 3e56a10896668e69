package jp.co.fenritia.hibiki.smartdb.luxor;

import java.util.List;

import jp.co.fenritia.insuite.common.search.FullTextSearchExecutor;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * LuxorRequestCreator <br/>
 */
public abstract class LuxorRequestCreator
{
    /**
     * LuxorRequest取得 <br/>
     * @param db        DB接続
     * @param param     リクエスト情報
     * @return List<LuxorRequest>   LuxorRequest取得リスト
     * @throws Exception
     */
    public abstract List<LuxorRequest> getLuxorRequests(DatabaseSession db,  FullTextSearchExecutor.IndexParameter param)
        throws Exception;

    /**
     * 設定したタイプ名の取得 <br/>
     * @return String タイプ名
     */
    public abstract String getIndexType();
    
    /**
     * DeleteBatchCreate <br/>
     * @param q
     * @return JSONArray
     */
    public static JSONArray getBatchDelete(String q)
    {
        // Builds a one-element batch [{"q":["<q>"]}]. The query is wrapped in an array because
        // jsonAddField always stores arrays.
        JSONObject data = new JSONObject();
        LuxorRequest.jsonAddField(data, "q", q);
        JSONArray batchData = new JSONArray();
        batchData.put(data);
        return batchData;
    }
}
