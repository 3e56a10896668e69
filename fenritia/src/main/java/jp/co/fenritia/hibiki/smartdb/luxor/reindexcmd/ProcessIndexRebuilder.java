/*
 * Queues a full-text index insert for every workflow process row selected by a reindex detail
 * command. The public prepareIndexQueueData first moves the queue-manager status for the command
 * from init to enqueue. It then has the shared IndexRebuildService parse the command into ids, and
 * loads the matching IPRC_ID values from TBL_WF_IPRC either as a range or as an explicit list.
 * Finally it adds one queue entry per id and reports how many were queued.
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

public class ProcessIndexRebuilder implements IndexRebuilder{
    private IndexRebuildService service = null;

    public ProcessIndexRebuilder(IndexRebuildService service){
        this.service = service;
    }

    @Override
    public int prepareIndexQueueData(Console console, String detailCmd, String command) throws SQLException {
        try{
            QueryRunner q = new DatabaseSessionQueryRunner();
            service.changeQueueMgrStatus(q, detailCmd, IndexRebuildService.IndexStatus.init,
                    IndexRebuildService.IndexStatus.enqueue);
    
            List<Long> iprcIds = new ArrayList<Long>();
            List<Long> cmdIds = new ArrayList<Long>();
            // analysisDetailCmd fills cmdIds; when it returns true, the first two entries are used
            // as the lower and upper range bounds, so cmdIds must then hold at least two values.
            boolean hasObjRange = service.analysisDetailCmd(detailCmd, cmdIds);
            if (hasObjRange) {
                iprcIds.addAll(service.findObjIdsByRange(q, "TBL_WF_IPRC", "IPRC_ID", cmdIds.get(0), cmdIds.get(1), false));
            } else {
                iprcIds.addAll(service.findObjIdsByIds(q,"TBL_WF_IPRC", "IPRC_ID", cmdIds, false));
            }
    
            prepareIndexQueueData(q, iprcIds, detailCmd);
            console.message("reindex.message.prepareend", iprcIds.size());
            return iprcIds.size();
        }catch(SQLException e){
            // The failure is reported on the console with the command text and then rethrown, so
            // the caller still sees the SQLException.
            console.error("reindex.error.prepareindex", detailCmd);
            throw e;
        }
    }

    private void prepareIndexQueueData(QueryRunner q,List<Long> iprcIds,String detailCmd) throws SQLException{

        for(long iprcId : iprcIds){
            prepareNewProcessIndex(q, iprcId,detailCmd);
        }
    }

    /**
     * Each process gets its own insert-type index parameter tagged with the process object type.
     */
    private void prepareNewProcessIndex(QueryRunner q,long iprcId,String detailCmd) throws SQLException{
        FullTextSearchExecutor.IndexParameter param = new FullTextSearchExecutor.IndexParameter(
                IndexRebuildCommand.IndexObjectType.process.toString(), FullTextSearchExecutor.Option.INSERT, iprcId);
        // The queue date is read per entry, so entries queued in one run carry non-decreasing
        // timestamps.
        param.setqDate(System.currentTimeMillis());
        service.addQueue(q,param,detailCmd);
    }


}
