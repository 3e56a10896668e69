/*
 * Queues each selected app record for full-text reindexing and returns how many were queued.
 * prepareIndexQueueData first moves the queue status for the detail command from init to enqueue.
 * It then reads the target IDs from the ID column of TBL_IMP_APP, either as a from/to range or as
 * an explicit list, and adds one INSERT entry of type imp per ID through the shared
 * IndexRebuildService. One DatabaseSessionQueryRunner is created per call and passed to every
 * query.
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

public class AppIndexRebuilder implements IndexRebuilder {

	private IndexRebuildService service = null;
	
	public AppIndexRebuilder(IndexRebuildService service) {
		this.service = service;
	}

	@Override
	public int prepareIndexQueueData(Console console, String detailCmd, String command) throws SQLException {
		try {
			QueryRunner q = new DatabaseSessionQueryRunner();

			// Index状態をenqueueに切り替える
			service.changeQueueMgrStatus(q, detailCmd,
					IndexRebuildService.IndexStatus.init, IndexRebuildService.IndexStatus.enqueue);

			List<Long> appIds = new ArrayList<Long>();
			
			List<Long> cmdIds = new ArrayList<Long>();
			// analysisDetailCmd fills cmdIds. When it returns true, the first two entries are the
			// range bounds; otherwise the list holds the IDs to look up directly.
			boolean hasObjRange = service.analysisDetailCmd(detailCmd, cmdIds);
			if (hasObjRange) {
				appIds.addAll(service.findObjIdsByRange(q, "TBL_IMP_APP", "ID", cmdIds.get(0), cmdIds.get(1), true));
			} else {
				appIds.addAll(service.findObjIdsByIds(q, "TBL_IMP_APP", "ID", cmdIds, true));
			}

			prepareIndexQueueData(q, appIds, detailCmd);

			console.message("reindex.message.prepareend", appIds.size());

			return appIds.size();
		} catch (SQLException e) {
			// The failure is logged to the console with the detail command and then rethrown, so
			// the caller still gets the SQLException.
			console.error("reindex.error.prepareindex",  detailCmd);
			throw e;
		}
	}

	private void prepareIndexQueueData(QueryRunner q,
			List<Long> appIds, String detailCmd) throws SQLException {
		for (long id : appIds) {
			prepareNewAppIndex(q, id, detailCmd);
		}
	}

	private void prepareNewAppIndex(QueryRunner q, long appId, String detailCmd) throws SQLException {
		// note: Appのインデッキングでは、APPのオプションはINSERTとする
		FullTextSearchExecutor.IndexParameter param = new FullTextSearchExecutor.IndexParameter(
				IndexRebuildCommand.IndexObjectType.imp.toString(), FullTextSearchExecutor.Option.INSERT, appId);
		param.setqDate(System.currentTimeMillis());

		service.addQueue(q, param, detailCmd);
	}
}
