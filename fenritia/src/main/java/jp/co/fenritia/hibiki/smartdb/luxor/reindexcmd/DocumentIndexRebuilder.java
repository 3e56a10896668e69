/*
 * Queues the document records of one binder for re-indexing. prepareIndexQueueData first moves the
 * command's queue status from init to enqueue. It then parses the detail command into a binder ID
 * plus either a record range or an explicit ID list, and looks up that binder with BINDER_TYPE=1.
 * It reads the matching record IDs from the binder's _R table and adds one INSERT queue entry per
 * record. If no matching binder is found, the status moves on to end and 0 is returned.
 */
package jp.co.fenritia.hibiki.smartdb.luxor.reindexcmd;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.hibiki.smartdb.tool.Console;
import jp.co.fenritia.hibiki.smartdb.tool.fulltextsearch.IndexRebuilder;
import jp.co.fenritia.insuite.brd.binder.impl.dao.BinderDAO;
import jp.co.fenritia.insuite.common.search.FullTextSearchExecutor;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;

import org.apache.commons.dbutils.QueryRunner;

public class DocumentIndexRebuilder implements IndexRebuilder {

	/**
	 * Shared with the caller; it performs all queue and table access.
	 */
	private IndexRebuildService service = null;

	public DocumentIndexRebuilder(IndexRebuildService service) {
		// 由外部传入共用的service对象
		this.service = service;
	}

	@Override
	public int prepareIndexQueueData(Console console, String detailCmd,
			String command) throws SQLException {
		try {
			QueryRunner q = new DatabaseSessionQueryRunner();
			// The status moves to enqueue before any lookup, and the empty-binder path later
			// advances it to end.
			service.changeQueueMgrStatus(q, detailCmd,
					IndexRebuildService.IndexStatus.init,
					IndexRebuildService.IndexStatus.enqueue);

			// 取得Document索引对象，批量创建入索引队列的数据
			List<Long> recordIds = new ArrayList<Long>();
			List<Long> cmdBinderId = new ArrayList<Long>();
			List<Long> cmdrecordIds = new ArrayList<Long>();
			// When this returns true, cmdrecordIds holds [from, to]; otherwise it holds the
			// explicit record IDs read below.
			boolean hasObjRange = service.analysisDocDetailCmd(detailCmd,
					cmdBinderId, cmdrecordIds);

			List<String> whereBinderType = new ArrayList<String>();
			whereBinderType.add("BINDER_TYPE=1");
			// Only the first parsed binder ID is used.
			whereBinderType.add("BINDER_ID=" + cmdBinderId.get(0));

			// 需要找出的Binder和binderID一致，类型为Document类型的binder（实际该binder应该有且只有一个）
			List<Object[]> binderInfo = service.getBinderInfoToReindex(q,
					whereBinderType);
			if (binderInfo == null || binderInfo.size() == 0) {
				service.changeQueueMgrStatus(q, detailCmd,
						IndexRebuildService.IndexStatus.enqueue,
						IndexRebuildService.IndexStatus.end);
				console.message("reindex.message.prepareend", 0);
				return 0;
			}

			// The table name is column 2 of the first binder row plus "_R".
			if (hasObjRange)
				recordIds
						.addAll(service.findObjIdsByRange(q, binderInfo.get(0)[2]
								.toString() + "_R", "RECORD_ID", cmdrecordIds
								.get(0), cmdrecordIds.get(1), true));
			else
				recordIds.addAll(service.findObjIdsByIds(q, binderInfo.get(0)[2]
						.toString()
						+ "_R", "RECORD_ID", cmdrecordIds, true));

			// Each queue entry records the database ID that owns this binder.
			long dbId = new BinderDAO().getDbIdFromBinderId(cmdBinderId.get(0));
			prepareIndexQueueData(q, dbId, recordIds, detailCmd);
			console.message("reindex.message.prepareend", recordIds.size());
			return recordIds.size();

		} catch (SQLException e) {
			// SQL failures are reported with the detail command and rethrown; no status is changed
			// here.
			console.error("reindex.error.prepareindex", detailCmd);
			throw e;
		}
	}


	/**
	 * Adds one queue entry per record ID, in list order.
	 */
	private void prepareIndexQueueData(QueryRunner q, long dbId,
			List<Long> recordIds, String detailCmd)
		throws SQLException {

		for (long recordId : recordIds) {
			prepareNewDocIndex(q, dbId, recordId, detailCmd);
		}
	}

	private void prepareNewDocIndex(QueryRunner q, long dbId,
			long recordId, String detailCmd) throws SQLException {
		// Each entry is a DataRecord INSERT stamped with the current time as its queue date.
		String indexType = "DataRecord";
		FullTextSearchExecutor.IndexParameter param = new FullTextSearchExecutor.IndexParameter(indexType,
				FullTextSearchExecutor.Option.INSERT, dbId, recordId);
		param.setqDate(System.currentTimeMillis());
		service.addQueue(q, param, detailCmd);
	}

}
