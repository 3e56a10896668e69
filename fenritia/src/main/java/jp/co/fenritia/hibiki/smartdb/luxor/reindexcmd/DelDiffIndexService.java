/*
 * Supplies the pieces for pruning stale full-text index entries: searchIdsFromDB lists the IDs in
 * the configured range from the table for the index object, searchIdsFromLuxorServer lists the IDs
 * the Luxor index holds for the same range, and deleteTrashIndex sends batch delete requests for a
 * given ID list. Every method branches on params.getIndexObject() ("binder", "document", "imp" or
 * "process"). "document" also uses params.getParentId() to pick the per-binder table, the query
 * and the delete request. For an unrecognised object, the DB search and the request builder return
 * null, and deleteTrashIndex then sends nothing.
 */
package jp.co.fenritia.hibiki.smartdb.luxor.reindexcmd;

import java.net.ConnectException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.hibiki.smartdb.luxor.LuxorClient;
import jp.co.fenritia.hibiki.smartdb.luxor.LuxorClient.SearchField;
import jp.co.fenritia.hibiki.smartdb.luxor.LuxorException;
import jp.co.fenritia.hibiki.smartdb.luxor.LuxorRequest;
import jp.co.fenritia.hibiki.smartdb.luxor.LuxorTool;
import jp.co.fenritia.hibiki.smartdb.luxor.impl.BinderRequestCreator;
import jp.co.fenritia.hibiki.smartdb.luxor.impl.DocumentRequestCreator;
import jp.co.fenritia.hibiki.smartdb.luxor.impl.IMPRequestCreator;
import jp.co.fenritia.hibiki.smartdb.luxor.impl.ProcessRequestCreator;
import jp.co.fenritia.hibiki.smartdb.tool.Console;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.TableUtils;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 删除多余的索引处理的Service服务类。
 *
 */
public class DelDiffIndexService{
	/**
	 * Used only by deleteTrashIndex, to log a failure before rethrowing it.
	 */
	private static Log log = LogFactory.getLog(DelDiffIndexService.class);
	/**
	 * Source of the index object, parent ID and from/to range for every method; assigned only in
	 * the constructor.
	 */
	private CommandParams params;

	public DelDiffIndexService(CommandParams params) {
		this.params = params;
	}

	/*
	 * 根据删除索引的ID的List，得到生成删除索引数据的LuxorRequest的List
	 *
	 * @param trashIds 包含需要从索引中删除的ID
	 * @return 返回一个LuxorRequest的List，删除索引ID在trashIds中的索引数据
	 */
	private List<LuxorRequest> createDeleteTrashIndexRequest(List<Long> trashIds) {
        // Stays null when the index object matches none of the four names; deleteTrashIndex treats
        // that as nothing to delete.
        List<LuxorRequest> result = null;

        if ("binder".equals(params.getIndexObject())) {
        	BinderRequestCreator creater = new BinderRequestCreator();
			result = creater.batchDelete(trashIds);
        } else if ("document".equals(params.getIndexObject())) {
        	// Document deletions also need the parent ID, so this uses the static creator rather
        	// than an instance.
        	result = DocumentRequestCreator.createBatchDeleteRequest(params.getParentId(), trashIds);
        } else if ("imp".equals(params.getIndexObject())) {
			IMPRequestCreator creater = new IMPRequestCreator();
			result = creater.batchDelete(trashIds);
        } else if ("process".equals(params.getIndexObject())) {
        	ProcessRequestCreator creater = new ProcessRequestCreator();
        	result = creater.batchDelete(trashIds);
        }

        return result;
    }

	/**
	 * 删除多余的索引数据
	 *
	 * @param trashIds 需要从索引中删除的ID集合
	 * @throws Exception 在删除索引的过程中发生错误
	 */
	public void deleteTrashIndex(List<Long> trashIds) throws Exception {
		try {
			List<LuxorRequest> dellist = createDeleteTrashIndexRequest(trashIds);
			// A null or empty request list sends nothing and returns normally.
			if (null != dellist && dellist.size() > 0) {
				for (LuxorRequest req : dellist) {
					if (null == req)
						continue;
					// Requests go out one at a time, so an exception leaves the earlier deletes
					// already sent and skips the rest.
					LuxorClient.update(req);
				}
			}

		} catch (Exception e) {
			log.error("some error happended when send luxor add info to luxor server!", e);
			// Rethrows the same exception, so callers see its original type.
			throw e;
		}
	}

	/**
	 * 从关系数据库中查询实际需要的索引数据ID集合
	 *
	 * @return 实际需要的索引数据ID集合
	 * @throws SQLException 查询数据库时发生错误
	 */
	public List<Long> searchIdsFromDB() throws SQLException {
		IndexRebuildService reindexService = new IndexRebuildService();
		QueryRunner q = new DatabaseSessionQueryRunner();
		List<Long> ids = null;
		if ("binder".equals(params.getIndexObject())) {
			// The trailing flag is true here and for document and imp, but false for process.
			ids = reindexService.findObjIdsByRange(q, "TBL_BRD_BINDER", "BINDER_ID",
					params.getFromId(), params.getToId(), true);
		} else if ("document".equals(params.getIndexObject())) {
			// Document rows live in a per-binder table; parentId 42 gives TBL_BRD_DATA_42_R. If
			// that table does not exist, ids stays null.
			String tblName = "TBL_BRD_DATA_" + params.getParentId() + "_R";
			if(TableUtils.tableExists(tblName))
			{
				ids = reindexService.findObjIdsByRange(q, tblName, "RECORD_ID",
						params.getFromId(), params.getToId(), true);
			}
		} else if ("imp".equals(params.getIndexObject())) {
			ids = reindexService.findObjIdsByRange(q, "TBL_IMP_APP", "ID",
					params.getFromId(), params.getToId(), true);
		} else if ("process".equals(params.getIndexObject())) {
			ids = reindexService.findObjIdsByRange(q, "TBL_WF_IPRC", "IPRC_ID",
					params.getFromId(), params.getToId(), false);
		}
		// Null for an unknown object or a missing document table, so callers must check before
		// comparing lists.
		return ids;
    }

	/**
	 * 通过LuxorServer查询已经索引的ID集合
	 *
	 * @param console 输出错误信息用的命令行
	 * @return 通过命令参数指定的对象的已经索引的ID集合
	 * @throws Exception 通过LuxorServer查询时发生错误
	 */
	public List<Long> searchIdsFromLuxorServer(Console console) throws Exception {

    	// Built from the same params as searchIdsFromDB, so both ID lists cover the same object
    	// and range.
    	LuxorRequest req = createSearchLuxorRequest(params);

        JSONArray array = null;
        try {
        	// Connection and Luxor errors each print a localized console message and are rethrown;
        	// any other exception propagates without console output.
        	array = LuxorClient.search(req);
		} catch (ConnectException e) {
			//SearchServer无法连接
			String msg = LuxorTool.getErrorMessage(10101);
			console.println("ERROR: " + msg);
			throw e;
		} catch (LuxorException e) {
			//Luxorアクセス過負荷のエラー
			HibikiMessageTool tool = new HibikiMessageTool();
			String msg = tool.get("FullTextSearch.OverAccess.message", "BRD");
			console.println("ERROR: " + msg);
			throw e;
		}
        //查询Luxor失败处理
        JSONArray statusArray = array.optJSONArray(0);
        // Element 0 of the response is an array whose first object carries the status; element 1
        // holds the hits. A nonzero status prints the query and the raw response, then throws.
        int status = statusArray.optJSONObject(0).optInt("status");
        if (status != 0) {
			String msg = String.format("%s luxor-search failed.q:[%s] result:[%s]",
					this.params.getIndexObject(), req.getFirstFieldValue(SearchField.q.toString()), array.toString());
			console.println("ERROR: " + msg);
        	throw new Exception("luxor-search failed.");
        }
        JSONArray resultArray = array.optJSONArray(1);

		return parseResult(resultArray, this.params.getIndexObject());
    }

	/*
	 * 解析Luxor Server返回的搜索结果
	 *
	 * @param array 存储搜索结果的JSON数组
	 * @param indexObject 查询结果的对象名
	 * @return 返回已经解析结果后的LONG型ID集合
	 */
	private List<Long> parseResult(JSONArray array, String indexObject) {
		List<Long> ids = new ArrayList<Long>();

		for (int i = 0; i < array.length(); ++i) {
			JSONObject result = array.optJSONObject(i);
			// Document hits look like "12_345", and split("_")[1] yields 345; a non-numeric part
			// throws NumberFormatException.
			String idStr = result.optString("id");
			long id;
			if ("document".equals(indexObject))
				// document的ID形式为"前缀_记录ID"
				id = Long.valueOf(idStr.split("_")[1]);
			else {
				id = Long.valueOf(idStr);
			}
			ids.add(id);
		}

		return ids;
	}

	/*
	 * 生成指定对象的搜索请求
	 *
	 * @param params 实行有效过滤命令的命令行参数
	 * @return 返回生成的LuxorRequest对象
	 */
    private LuxorRequest createSearchLuxorRequest(CommandParams params) {

    	LuxorRequest luxorRequest = new LuxorRequest();
    	// Every search sends these fixed admin, role, loginId and authCheck values; component and
    	// q then narrow it to the index object and the ID range.
    	luxorRequest.addField(SearchField.admin, true);
    	luxorRequest.addField(SearchField.role, 1000000);
    	luxorRequest.addField(SearchField.loginId, 1000000);
    	luxorRequest.addField(SearchField.authCheck, false);
    	luxorRequest.addField(SearchField.searchForIds, true);
    	luxorRequest.addField(SearchField.component, params.getIndexObject());
    	luxorRequest.addField(SearchField.q, getQueryString(params));

        return luxorRequest;
    }

    /*
     * 根据实行有效过滤命令的命令行参数生成针对Luxor Server的查询用索引字符串
     * @param params 实行有效过滤命令的命令行参数
     * @return 返回生成的查询用索引字符串
     */
    private String getQueryString(CommandParams params){

    	// Brackets make the range inclusive: binder with from 10 and to 20 gives "binder_id:[10 TO
    	// 20] AND type:1", and document with parent 42 adds "binder_id:42". Any other object
    	// returns null.
    	if ("imp".equals(params.getIndexObject())) {
    		return String.format("app_id:[%d TO %d] AND type:%d", params.getFromId(), params.getToId(), 1);
    	} else if ("binder".equals(params.getIndexObject())) {
    		return String.format("binder_id:[%d TO %d] AND type:%d", params.getFromId(), params.getToId(), 1);
    	} else if ("process".equals(params.getIndexObject())) {
    		return String.format("process_id:[%d TO %d] AND type:%d", params.getFromId(), params.getToId(), 1);
    	} else if ("document".equals(params.getIndexObject())) {
    		return String.format("record_id:[%d TO %d] AND binder_id:%d AND type:%d",
    							params.getFromId(), params.getToId(), params.getParentId(), 1);
    	} else {
    		return null;
    	}
    }
}
