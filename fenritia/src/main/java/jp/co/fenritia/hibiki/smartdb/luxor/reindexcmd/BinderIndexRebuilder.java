/*
 * Queues each selected binder for full-text reindexing and returns how many were queued.
 * prepareIndexQueueData moves the queue status for the detail command from init to enqueue. It
 * then resolves binder IDs from the BINDER_ID column of TBL_BRD_BINDER, either by range or by
 * explicit list, and adds one INSERT entry of type binder per ID through the shared
 * IndexRebuildService. One DatabaseSessionQueryRunner is created per call and passed to every
 * query. An SQLException is reported with the detail command and rethrown.
 */
package jp.co.fenritia.hibiki.smartdb.luxor.reindexcmd;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.hibiki.smartdb.tool.Console;
import jp.co.fenritia.hibiki.smartdb.tool.fulltextsearch.IndexRebuilder;
import jp.co.fenritia.insuite.common.search.FullTextSearchExecutor;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;

import org.apache.commons.dbutils.QueryRunner;

public class BinderIndexRebuilder implements IndexRebuilder {
	private IndexRebuildService service = null;
	
	public BinderIndexRebuilder(IndexRebuildService service) {
		this.service = service;
	}
	
	@Override
	public int prepareIndexQueueData(Console console, String detailCmd, String command) throws SQLException {
		try {
			QueryRunner q = new DatabaseSessionQueryRunner();

			// Index状態をenqueueに切り替える
			service.changeQueueMgrStatus(q, detailCmd,
					IndexRebuildService.IndexStatus.init, IndexRebuildService.IndexStatus.enqueue);
			
			List<Long> binderIds = new ArrayList<Long>();
			
			List<Long> cmdIds = new ArrayList<Long>();
			
			// analysisDetailCmd fills cmdIds. When it returns true, the first two entries are the
			// range bounds; otherwise the list holds the IDs to look up directly.
			boolean hasObjRange = service.analysisDetailCmd(detailCmd, cmdIds);
			if (hasObjRange) {
				binderIds.addAll(service.findObjIdsByRange(q, "TBL_BRD_BINDER", "BINDER_ID", cmdIds.get(0), cmdIds.get(1), true));
			} else {
				binderIds.addAll(service.findObjIdsByIds(q, "TBL_BRD_BINDER", "BINDER_ID", cmdIds, true));
			}

			prepareIndexQueueData(q, binderIds, detailCmd);

			console.message("reindex.message.prepareend", binderIds.size());

			return binderIds.size();
		} catch (SQLException e) {
			console.error("reindex.error.prepareindex",  detailCmd);
			throw e;
		}
	}

	/**
	 * Queues the binders in the order of the ID list and returns the parameters it queued, one per
	 * binder.
	 */
	private List<FullTextSearchExecutor.IndexParameter> prepareIndexQueueData(QueryRunner q,
			List<Long> binderIds, String detailCmd) throws SQLException {
		List<FullTextSearchExecutor.IndexParameter> list = new ArrayList<>();
		for (long binderId : binderIds) {
			list.addAll(prepareNewBinderIndex(q, binderId, detailCmd));
		}
		return list;
	}

	/**
	 * Builds a single INSERT entry for the binder, stamps it with the current time in
	 * milliseconds, queues it, and returns it in a one-element list.
	 */
	private List<FullTextSearchExecutor.IndexParameter> prepareNewBinderIndex(QueryRunner q, long binderId, String detailCmd) throws SQLException {
		List<FullTextSearchExecutor.IndexParameter> list = new ArrayList<>();
		
        // note: BINDERのインデッキングでは、オプションはINSERTとする
        FullTextSearchExecutor.IndexParameter param = new FullTextSearchExecutor.IndexParameter(
        		IndexRebuildCommand.IndexObjectType.binder.toString(), FullTextSearchExecutor.Option.INSERT, binderId);
        param.setqDate(System.currentTimeMillis());

        service.addQueue(q, param, detailCmd);
        list.add(param);
       
		return list;
	}
}
