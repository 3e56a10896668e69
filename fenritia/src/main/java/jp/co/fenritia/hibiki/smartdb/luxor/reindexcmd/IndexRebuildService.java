/*
 * Plans and runs index rebuilds for binders, documents, importers and processes, tracked in a
 * manager table and a queue table. analysisMgrDetail queries the business tables to turn command
 * arguments into detail strings such as "binder 1-100" or "document binder:5 document:7,8", adding
 * expected object counts to preIndexCount. addQueueMgr stores each detail with status start, and
 * addQueue upserts one queue row per object, tagged with its detail. buildIndex moves a detail
 * from enqueue to dequeue, sends requests for each of its queue rows, deletes those rows and marks
 * the detail end. clearOldIndex builds delete requests from a detail string.
 */
package jp.co.fenritia.hibiki.smartdb.luxor.reindexcmd;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.hibiki.smartdb.luxor.LuxorClient;
import jp.co.fenritia.hibiki.smartdb.luxor.LuxorClient.Component;
import jp.co.fenritia.hibiki.smartdb.luxor.LuxorClient.UpdateField;
import jp.co.fenritia.hibiki.smartdb.luxor.LuxorRequest;
import jp.co.fenritia.hibiki.smartdb.luxor.LuxorRequestCreator;
import jp.co.fenritia.hibiki.smartdb.luxor.impl.BinderRequestCreator;
import jp.co.fenritia.hibiki.smartdb.luxor.impl.DocumentRequestCreator;
import jp.co.fenritia.hibiki.smartdb.luxor.impl.IMPRequestCreator;
import jp.co.fenritia.hibiki.smartdb.luxor.impl.ProcessRequestCreator;
import jp.co.fenritia.hibiki.smartdb.luxor.reindexcmd.IndexRebuildCommand.IndexObjectType;
import jp.co.fenritia.hibiki.smartdb.luxor.reindexcmd.IndexRebuildCommand.IndexRange;
import jp.co.fenritia.hibiki.smartdb.tool.Console;
import jp.co.fenritia.hibiki.smartdb.tool.MessageTool;
import jp.co.fenritia.insuite.brd.binder.impl.dao.BinderDAO;
import jp.co.fenritia.insuite.common.search.FullTextSearchExecutor.IndexParameter;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarListHandler;
import jp.co.fenritia.insuite.system.rdb.TableDefinition;
import jp.co.fenritia.insuite.system.rdb.TableUtils;
import jp.co.fenritia.insuite.system.rdb.WhereinClipper;
import jp.co.fenritia.insuite.system.utils.DateUtil;
import jp.co.fenritia.insuite.system.utils.LongSet;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.ArrayListHandler;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.NameValuePair;

/**
 * Holds the local host address and a running count of expected objects. Both are per instance, so
 * getPreIndexCount reports the total of every analysis call made on this instance since the last
 * setPreIndexCount.
 */
public class IndexRebuildService {

    /**
     * Written to the ADDRESS column of each manager row; it stays null when the constructor cannot
     * resolve the local host.
     */
    private String ip = null;
    
    private static Log log = LogFactory.getLog(IndexRebuildService.class);
    
    /**
     * Only ever increased by the analysis and merge methods; setPreIndexCount is the only way to
     * lower or reset it.
     */
    private long preIndexCount = 0L;
    
    /**
     * STATUS stores value rather than the constant name, so init is written as "start". In this
     * class addQueueMgr writes start, buildIndex moves enqueue to dequeue and then dequeue to end,
     * and cancelAllFromQueueMgr moves start, enqueue or dequeue to cancel.
     */
    public static enum IndexStatus {
    	init ("start"),
    	enqueue ("enqueue"),
    	dequeue ("dequeue"),
    	end ("end"),
    	cancel ("cancel");

        public final String value;

        private IndexStatus(String value) {
            this.value = value;
        }

        /**
         * Returning value lets string concatenation and bound SQL parameters both use the stored
         * text.
         */
        public String toString() {
            return value;
        }
    }

    /**
     * Resolves the host address once; a failure is only logged, so construction never throws.
     */
    public IndexRebuildService() {
        try {
            InetAddress addr = InetAddress.getLocalHost();
            ip = addr.getHostAddress().toString();
        } catch (UnknownHostException e) {
        	log.error("fail to get host ip.",e);
        }
    }
    
    /**
     * The two composite indexes cover both column orders of the INDEX_KEY and INDEX_TYPE pair,
     * which addQueue's UPDATE and removeFromQueue's DELETE both filter on. addQueue's positional
     * INSERT relies on the column order declared here: key, type, detail, date.
     */
    private TableDefinition getIndexQueueTmpTable() {

        TableDefinition def = new TableDefinition(getQueueTableName());

        def.addColumn("INDEX_KEY", "VARCHAR2(50)", false);
        def.addColumn("INDEX_TYPE", "VARCHAR2(50)", false);
        def.addColumn("DETAIL", "VARCHAR2(200)", false);
        def.addColumn("QDATE", "NUMBER(18)", false);
        def.addIndex(new String[] { "INDEX_KEY", "INDEX_TYPE" }, "IDX_HBK_INDEXER_QUEUE_TMP_1");
        def.addIndex(new String[] { "INDEX_TYPE", "INDEX_KEY" }, "IDX_HBK_INDEXER_QUEUE_TMP_2");

        return def;
    }
    
    /**
     * One row per detail string with no index; rows are located by DETAIL together with STATUS.
     */
    private TableDefinition getIndexQueueMgrTable() {

        TableDefinition def = new TableDefinition(getQueueMgrTableName());

        def.addColumn("DETAIL", "VARCHAR2(200)", false);
        def.addColumn("ADDRESS", "VARCHAR2(50)", false);
        def.addColumn("COMMAND", "VARCHAR2(2000)", false);
        def.addColumn("STATUS", "VARCHAR2(20)", false);
        def.addColumn("QDATE", "NUMBER(18)", false);
        
        return def;
    }
    
    /**
     * Returns one Object[] per active manager row in the column order DETAIL, ADDRESS, STATUS,
     * COMMAND, oldest QDATE first. Because changeQueueMgrStatus and cancelAllFromQueueMgr rewrite
     * QDATE, a row moves to the end of this order each time its status changes.
     */
    public List<Object[]> getQueueAvailableMgrList() throws SQLException{
    	
    	StringBuilder sql = new StringBuilder();

		ArrayList<String> statusList = new ArrayList<String>();
		// The values are wrapped in single quotes here because they go into WhereinClipper.makeSQL
		// as text rather than as bound parameters.
		statusList.add("'" + IndexStatus.init.toString() + "'");
		statusList.add("'" + IndexStatus.enqueue.toString() + "'");
		statusList.add("'" + IndexStatus.dequeue.toString() + "'");

		sql.append("SELECT ");
		sql.append("DETAIL,");
		sql.append("ADDRESS,");
		sql.append("STATUS,");
		sql.append("COMMAND ");
		sql.append("FROM ");
		sql.append(getQueueMgrTableName());
		sql.append(" WHERE ");
		sql.append(WhereinClipper.singleton.makeSQL(statusList, "STATUS"));
		sql.append(" ORDER BY QDATE");
		
		// Failures are logged and rethrown unchanged, so callers still see the SQLException.
		try {
			@SuppressWarnings("unchecked")
			List<Object[]>list = new DatabaseSessionQueryRunner().query(sql.toString(),
					new ArrayListHandler());
			
			return list;
		} catch (SQLException e) {
			log.error("fail to get avaiable manager list!", e);
			throw e;
		}
    }

    public void createQueueTable() throws Exception {

        TableUtils.requireTable(getIndexQueueTmpTable());
    }

    public void createQueueMgrTable() throws Exception {

        TableUtils.requireTable(getIndexQueueMgrTable());
    }

    /**
     * Every statement in this class builds its table name from these two fixed names.
     */
    private String getQueueTableName() {
        return "TBL_BRD_REINDEX_QUEUE";
    }

    private String getQueueMgrTableName() {
        return "TBL_BRD_REINDEX_MANAGER";
    }
    
    public boolean isQueueTableExists() throws SQLException {
        return TableUtils.tableExists(getQueueTableName());
    }
    
    public boolean isQueueMgrTableExists() throws SQLException {
        return TableUtils.tableExists(getQueueMgrTableName());
    }

    /**
	  * キューマネージャーに追加する
	  */
    public void addQueueMgr(DatabaseSession session, String detail, String command)
            throws SQLException {

        // Wraps the caller's session so that the insert runs on it.
        addQueueMgr(new DatabaseSessionQueryRunner(session), detail, command);
    }

    /**
     * Inserts a new row with status start and the current time as QDATE. Nothing checks for an
     * existing row with the same DETAIL, so adding a detail twice gives two rows, and a later
     * changeQueueMgrStatus for that detail updates both.
     */
    public void addQueueMgr(QueryRunner q, String detail, String command) throws SQLException {

        try {
            q.update("INSERT INTO " + getQueueMgrTableName() + "(DETAIL,ADDRESS,COMMAND,STATUS,QDATE) VALUES(?,?,?,?,?)",
            		detail,
                    ip,
                    command,
                    IndexStatus.init.toString(),
                    System.currentTimeMillis());

        } catch (SQLException e) {
        	log.error("fail to add data in the queue manager!", e);
            throw e;
        }
    }

    /**
      * ステータスの更新
      */
    public void changeQueueMgrStatus(DatabaseSession session, String detail, IndexStatus fromStatus, IndexStatus toStatus)
            throws SQLException {

        // Runs the transition on the caller's session.
        changeQueueMgrStatus(new DatabaseSessionQueryRunner(session), detail,fromStatus,toStatus);
    }

    /**
     * Transition guarded by the current status: only rows with this DETAIL that are now in
     * fromStatus change. When none match, the update changes zero rows and no error is raised, so
     * a wrong fromStatus goes unnoticed here.
     */
    public void changeQueueMgrStatus(QueryRunner q, String detail, IndexStatus fromStatus, IndexStatus toStatus) throws SQLException {

        try {
            q.update("UPDATE " + getQueueMgrTableName() + " SET STATUS=?,QDATE=? WHERE DETAIL=? AND STATUS = ?",
                    toStatus.toString(),
                    System.currentTimeMillis(),
                    detail,
                    fromStatus.toString());

        } catch (SQLException e) {
        	log.error("fail to check queue manager status!", e);
            throw e;
        }
    }

    public void addQueue(DatabaseSession session, IndexParameter param, String detailCmd)
            throws SQLException {

        // Runs the upsert on the caller's session.
        addQueue(new DatabaseSessionQueryRunner(session), param, detailCmd);
    }

    /**
     * Upsert keyed by INDEX_KEY and INDEX_TYPE: the UPDATE is tried first, and the INSERT runs
     * only when no row matched. Queuing an object that is already queued under another detail
     * therefore moves it to the new detail and date instead of adding a second row.
     */
    public void addQueue(QueryRunner q, IndexParameter param, String detailCmd)
            throws SQLException {

        try {
            int iUpdCnt = q.update("UPDATE " + getQueueTableName() + " SET DETAIL=?,QDATE=? WHERE INDEX_KEY=? AND INDEX_TYPE=?",
                    detailCmd,
                    param.getqDate(),
                    param.getIndexKey(),
                    param.getIndexType());
            
            // Zero updated rows means the object is not yet queued.
            if(iUpdCnt < 1){
            	q.update("INSERT INTO " + getQueueTableName() + " VALUES(?,?,?,?)",
                        param.getIndexKey(),
                        param.getIndexType(),
                        detailCmd,
                        param.getqDate());
            }

        } catch (SQLException e) {
        	log.error("fail to add data to the queue!", e);
            throw e;
        }
    }

    public void removeFromQueue(DatabaseSession session, String indexKey, String indexType)
            throws SQLException {

        removeFromQueue(new DatabaseSessionQueryRunner(session), indexKey, indexType);
    }

    /**
     * buildIndex calls this after each object, whether or not its requests were built.
     */
    private void removeFromQueue(QueryRunner q, String indexKey, String indexType) throws SQLException {

        try {
            q.update("DELETE FROM " + getQueueTableName() + " WHERE INDEX_KEY = ? AND INDEX_TYPE = ?",
                    indexKey,
                    indexType);

        } catch (SQLException e) {
        	log.error("fail to remove queue data!",e);
            throw e;
        }
    }

    /**
     * Deletes every queue row, whatever its detail.
     */
    public void removeAllFromQueue(QueryRunner q) throws SQLException {

        try {
            q.update("DELETE FROM " + getQueueTableName());

        } catch (SQLException e) {
        	log.error("fail to remove queue data!",e);
            throw e;
        }
    }

    /**
     * Stamps every manager row in start, enqueue or dequeue as cancel with the current time; rows
     * in end or cancel are left alone. Queue rows are not touched here, since removeAllFromQueue
     * clears those separately.
     */
    public void cancelAllFromQueueMgr(QueryRunner q) throws SQLException {

        try {
        
        	StringBuilder sql = new StringBuilder();

    		ArrayList<String> statusList = new ArrayList<String>();
    		statusList.add("'" + IndexStatus.init.toString() + "'");
    		statusList.add("'" + IndexStatus.enqueue.toString() + "'");
    		statusList.add("'" + IndexStatus.dequeue.toString() + "'");

    		sql.append("UPDATE ");
    		sql.append(getQueueMgrTableName());
    		sql.append(" SET ");
    		sql.append("STATUS=?,");
    		sql.append("QDATE=? ");
    		sql.append("WHERE ");
    		sql.append(WhereinClipper.singleton.makeSQL(statusList, "STATUS"));
    		
            q.update(sql.toString(),
            		IndexStatus.cancel.toString(),
                    System.currentTimeMillis());

        } catch (SQLException e) {
        	log.error("fail to cancel all the queue manager!",e);
            throw e;
        }
    }
    
    public void cancelAllFromQueueMgr(DatabaseSession session) throws SQLException {
    	cancelAllFromQueueMgr(new DatabaseSessionQueryRunner(session));
    }
    
    /**
     * Splits ids into chunks of getReindexCountOneTime ids and writes one detail per chunk as
     * header plus the chunk's first and last id. Only the ends are recorded, so ids must already
     * be ascending, as the ORDER BY queries return them. With a chunk size of 3 and ids
     * [2,5,7,9,11], the count is 2, the first chunk covers positions 0 to 2 and gives "h2-7", and
     * the last chunk covers positions 3 to 4 and gives "h9-11". The setting must be positive,
     * because a value of zero throws ArithmeticException at the modulo.
     */
    private List<String> mergeMgrDetails(String header, List<Long> ids) {
    	List<String> mgrDetails = new ArrayList<String>();
    	StringBuffer mgrDetail = new StringBuffer();
    	
    	if(ids == null || ids.size() == 0) return mgrDetails;
    	
    	int reindexCountOneTime = ReindexSettingsConfig.getInstance().getReindexCountOneTime();
    	
    	long startId = 0L;
    	long endId = 0L;
    	
    	int startPos = 0;
    	int endPos = reindexCountOneTime-1;
    	// Ceiling division: 5 ids in chunks of 3 give 2 details, and 6 ids also give 2.
    	int mgrDetailCnt = ids.size()%reindexCountOneTime == 0? ids.size()/reindexCountOneTime:ids.size()/reindexCountOneTime+1;
    	for(int i=0; i<mgrDetailCnt; i++) {
    		mgrDetail = new StringBuffer();
    		mgrDetail.append(header);
    		// The last chunk always ends at the final id, however many ids remain.
    		if(i == mgrDetailCnt-1) {
    			endPos = ids.size()-1;
    		}
    		
    		// A chunk that holds one id, such as [4], is written as "h4" instead of "h4-4".
    		if(startPos != endPos) {
        		startId = ids.get(startPos);
     	    	endId = ids.get(endPos);
     	    	mgrDetail.append(startId);
     	    	mgrDetail.append("-");
     	    	mgrDetail.append(endId);
        	}else {
        		startId = ids.get(startPos);
     	    	mgrDetail.append(startId);
        	}
	    	
	    	mgrDetails.add(mgrDetail.toString());
	    	// The next chunk starts right after this one and ends a full chunk later.
	    	startPos = endPos + 1;
	    	endPos = endPos +reindexCountOneTime;
    	}
    	
    	return mgrDetails;
    }
    
    /**
     * Writes every id as a comma list after header, in the given order, and starts a new detail
     * whenever the next ",id" would bring the length to 200. This keeps each detail within DETAIL
     * VARCHAR2(200). For example, "imp 1" (5 characters) plus ",23" gives a length of 8, so "imp
     * 1,23" stays in one detail.
     */
    private List<String> mergeMgrDetailsNoRange(String header, List<Long> ids) {
    	List<String> mgrDetails = new ArrayList<String>();
    	StringBuffer mgrDetail = new StringBuffer();
    	
    	if(ids == null || ids.size() == 0) return mgrDetails;
    	
    	mgrDetail.append(header);
    	mgrDetail.append(ids.get(0));
    	for(int i=1; i< ids.size(); i++) {
    		// The check is strictly less than 200, so a detail is at most 199 characters unless
    		// the header and a single id already exceed that.
    		if((mgrDetail.toString().length()+ ",".length() + String.valueOf(ids.get(i)).length()) < 200) {
    			mgrDetail.append("," + ids.get(i));
    		}else {
    			mgrDetails.add(mgrDetail.toString());
        		mgrDetail = new StringBuffer();
        		mgrDetail.append(header);
        		mgrDetail.append(ids.get(i));
    		}
    	}
    	
    	// The last detail is added after the loop, since the loop only adds a detail when it
    	// starts a new one.
    	mgrDetails.add(mgrDetail.toString());
    	
    	return mgrDetails;
    }
    
    /**
     * Replaces the first 'T' with a space so that input with a T between date and time parses.
     * Input containing '+' is parsed with a trailing zone offset (Z), and other input without one.
     * The parsed date is returned through DateUtil.serializeDate, and a parse failure returns
     * null. Null input throws at replaceFirst.
     */
    public String formDateTimeFromArgs(String input) {
    	String date = null;
    	date = input.replaceFirst("T", " ");
    	String pattern = null;
    	if(input.contains("+")) {
    		pattern = "yyyy-MM-dd HH:mm:ssZ";
    	}else {
    		pattern = "yyyy-MM-dd HH:mm:ss";
    	}
    	SimpleDateFormat format = new SimpleDateFormat(pattern);
    	try {
			return DateUtil.serializeDate(format.parse(date));
		} catch (ParseException e) {
			return null;
		}
    }
    
    /**
     * Turns command arguments into detail strings in four branches: allObject, a whole single type
     * (range all), documents of named binders, and explicit ids. When no dates are given, rows are
     * filtered on DEL_FLAG=0 and details use the id-range form. When dates are given, rows are
     * filtered on UPD_DATE, and deleted and live objects get separate comma-list details, the
     * deleted ones prefixed "del:". Every branch adds expected objects to preIndexCount.
     */
    public List<String> analysisMgrDetail(IndexObjectType objType, IndexRange range, String[] args) throws SQLException {
    	List<String> mgrDetails = new ArrayList<String>();
    	
    	List<String> where = new ArrayList<String>();
    	List<String> whereIprc = new ArrayList<String>();
    	String from = null;
    	String to = null;
    	
    	QueryRunner q = new DatabaseSessionQueryRunner();
    	
    	if(objType.equals(IndexObjectType.allObject)) {
    		// For allObject, the from date is args[2] and the to date is args[4]. Three arguments
    		// set only a lower bound, five set an inclusive window, and any other count means no
    		// dates.
    		if(args.length == 3) {
	    		from = formDateTimeFromArgs(args[2]);
		    	where.add("UPD_DATE >= '"+from+"'");
		    	// Processes are matched on their activities' start or end dates in TBL_WF_IACTV
		    	// rather than on UPD_DATE.
		    	whereIprc.add("(IACTV_START_DATE>='"+from+"' OR IACTV_END_DATE>='"+from+"')");
	    	}else if(args.length == 5) {
	    		from = formDateTimeFromArgs(args[2]);
	    		to = formDateTimeFromArgs(args[4]);
	    		where.add("UPD_DATE between '" + from + "' and '" + to +"'");
	    		whereIprc.add("((IACTV_START_DATE between '" + from + "' and '" + to + "') or (IACTV_END_DATE between '" + from + "' and '" + to +"'))");
	    	}else {
	    		where.add("DEL_FLAG=0");
	    	}
	    	
    		// Binders are filtered by the same conditions, and a null from selects the range form
    		// of details.
    		List<Object[]> binderInfo = getBinderInfoToReindex(q, where);
    		//フォルダのインデックスを作成する。此のインデックスは単独でインデックスになっている
	    	if(binderInfo.size()>0) {
	    		// isCascade is false, so documents are not added here but collected below from all
	    		// live document binders.
	    		mgrDetails.addAll(mergeBinderMgrDetail(binderInfo, false, where, from == null?true:false));
	    	}

	    	//文書の処理-ＢＩＮＤＥＲで更新されたもの
    		List<String> whereBinderType = new ArrayList<String>();
	    	// Documents come from every live type-1 binder, while the date conditions in where
	    	// apply to each binder's record table. A document changed in the window is therefore
	    	// found even when its binder was not.
	    	whereBinderType.add("BINDER_TYPE=1");
	    	whereBinderType.add("DEL_FLAG=0");
	    	binderInfo = getBinderInfoToReindex(q, whereBinderType);
	    	mgrDetails.addAll(mergeDocMgrDetailByBinderList(binderInfo, where, from == null?true:false));
	    	// With dates, type-1 binders deleted in the window also yield del:document details for
	    	// all of their records. The empty condition list means deleted and live records alike
	    	// are included.
	    	if(from != null) {
	    		whereBinderType = new ArrayList<String>();
		    	whereBinderType.addAll(where);
		    	whereBinderType.add("BINDER_TYPE=1");
		    	whereBinderType.add("DEL_FLAG=1");
		    	binderInfo = getBinderInfoToReindex(q, whereBinderType);
		    	for(Object[] b : binderInfo) {
		    		// The record table name is the binder's TABLE_NAME with "_R" appended.
		    		List<Long> delDocIds = getObjIdsFromDB(q,b[2].toString()+"_R", "RECORD_ID", new ArrayList<String>());
		    		mgrDetails.addAll(mergeMgrDetails("del:document binder:" + b[0] + " document:", delDocIds));
		    	}
	    	}
	    	
	    	List<Long> impIds = null;
	    	List<Long> delImpIds = null;
	    	//IMP Listを取得する
	    	if(from == null) {
	    		// Without dates, where holds DEL_FLAG=0, so only live importers are listed in
	    		// range form.
	    		impIds = getObjIdsFromDB(q,"TBL_IMP_APP", "ID", where);
	    		mgrDetails.addAll(mergeMgrDetails("imp ", impIds));
	    	}else {
	    		List<String> whereDel = new ArrayList<String>();
	    		whereDel.addAll(where);
	    		whereDel.add("DEL_FLAG=1");
	    		delImpIds = getObjIdsFromDB(q,"TBL_IMP_APP", "ID", whereDel);
	    		mgrDetails.addAll(mergeMgrDetailsNoRange("del:imp ", delImpIds));
	    		
	    		List<String> whereNoDel = new ArrayList<String>();
	    		whereNoDel.addAll(where);
	    		whereNoDel.add("DEL_FLAG=0");
	    		impIds = getObjIdsFromDB(q,"TBL_IMP_APP", "ID", whereNoDel);
	    		mgrDetails.addAll(mergeMgrDetailsNoRange("imp ", impIds));
	    	}
	    	
	    	// Only live importer ids count toward preIndexCount; deleted ones do not.
	    	if(impIds != null && impIds.size()>0) {
	    		preIndexCount = preIndexCount + impIds.size();
	    	}
	    	
	    	//プロセスListを取得する
	    	List<Long> iProcessIds = null;
	    	if(from == null) {
	    		// Without dates the null condition list reads every TBL_WF_IPRC row, with no
	    		// DEL_FLAG filter.
	    		iProcessIds = getObjIdsFromDB(q,"TBL_WF_IPRC", "IPRC_ID", null);
	    		mgrDetails.addAll(mergeMgrDetails("process ", iProcessIds));
	    	}else {
	    		iProcessIds = getIprcIdsFromDB(q,whereIprc);
	    		mgrDetails.addAll(mergeMgrDetailsNoRange("process ", iProcessIds));
	    	}
	    	
	    	// No null check is needed, because both id queries return a list, possibly empty.
	    	preIndexCount = preIndexCount + iProcessIds.size();
    	}else if(range.equals(IndexRange.all)) {
    		//オブジェクトID指定なし
    		if(args.length == 4) {
	    		from = formDateTimeFromArgs(args[3]);
		    	where.add("UPD_DATE >= '"+from+"'");
		    	whereIprc.add("(IACTV_START_DATE>='"+from+"' OR IACTV_END_DATE>='"+from+"')");
	    	}else if(args.length == 6) {
	    		from = formDateTimeFromArgs(args[3]);
	    		to = formDateTimeFromArgs(args[5]);
	    		where.add("UPD_DATE between '" + from + "' and '" + to +"'");
	    		whereIprc.add("((IACTV_START_DATE between '" + from + "' and '" + to + "') or (IACTV_END_DATE between '" + from + "' and '" + to +"'))");
	    	}else {
	    		where.add("DEL_FLAG=0");
	    	}
	    	
    		// Same binder handling as allObject, but only for binders.
    		if(objType.equals(IndexObjectType.binder)) {
    			List<Object[]> binderIdsAndTypes = getBinderInfoToReindex(q, where);
    			if( binderIdsAndTypes != null && binderIdsAndTypes.size() > 0) {
    				mgrDetails.addAll(mergeBinderMgrDetail(binderIdsAndTypes, false, where, from == null? true:false));
    			}
    		}else if(objType.equals(IndexObjectType.document)) {
    			List<String> whereBinderType = new ArrayList<String>();
		    	whereBinderType.add("BINDER_TYPE=1");
		    	whereBinderType.add("DEL_FLAG=0");
    			List<Object[]> binderInfo = getBinderInfoToReindex(q, whereBinderType);
    	    	mgrDetails.addAll(mergeDocMgrDetailByBinderList(binderInfo, where, from == null?true:false));
    	    	if(from != null) {
    	    		whereBinderType = new ArrayList<String>();
    		    	whereBinderType.addAll(where);
    		    	whereBinderType.add("BINDER_TYPE=1");
    		    	whereBinderType.add("DEL_FLAG=1");
    		    	binderInfo = getBinderInfoToReindex(q, whereBinderType);
    		    	for(Object[] b : binderInfo) {
    		    		List<Long> delDocIds = getObjIdsFromDB(q,b[2].toString()+"_R", "RECORD_ID", new ArrayList<String>());
    		    		mgrDetails.addAll(mergeMgrDetails("del:document binder:" + b[0] + " document:", delDocIds));
    		    	}
    	    	}
    		}else if(objType.equals(IndexObjectType.imp)) {
    			List<Long> impIds = null;
        		List<Long> delImpIds = null;
        		//IMP Listを取得する
        		if(from == null) {
        			impIds = getObjIdsFromDB(q,"TBL_IMP_APP", "ID", where);
        			mgrDetails.addAll(mergeMgrDetails("imp ", impIds));
        		}else {
	        		List<String> whereDel = new ArrayList<String>();
		    		whereDel.addAll(where);
		    		whereDel.add("DEL_FLAG=1");
		    		delImpIds = getObjIdsFromDB(q,"TBL_IMP_APP", "ID", whereDel);
		    		mgrDetails.addAll(mergeMgrDetailsNoRange("del:imp ", delImpIds));
		    		
		    		List<String> whereNoDel = new ArrayList<String>();
		    		whereNoDel.addAll(where);
		    		whereNoDel.add("DEL_FLAG=0");
		    		impIds = getObjIdsFromDB(q,"TBL_IMP_APP", "ID", whereNoDel);
		    		mgrDetails.addAll(mergeMgrDetailsNoRange("imp ", impIds));
        		}
        		
        		if(impIds != null && impIds.size()>0) {
        			preIndexCount = preIndexCount + impIds.size();
    	    	}
    		}else if(objType.equals(IndexObjectType.process)) {
    			//プロセスListを取得する
    	    	List<Long> iProcessIds = null;
    	    	if(from == null) {
    	    		iProcessIds = getObjIdsFromDB(q,"TBL_WF_IPRC", "IPRC_ID", null);
    	    		mgrDetails.addAll(mergeMgrDetails("process ", iProcessIds));
    	    	}else {
    	    		iProcessIds = getIprcIdsFromDB(q,whereIprc);
    	    		mgrDetails.addAll(mergeMgrDetailsNoRange("process ", iProcessIds));
    	    	}
    	    	preIndexCount = preIndexCount + iProcessIds.size();
    		}
    	}else if(objType.equals(IndexObjectType.document)){
    		//folder_idの取得
    		String binderIdStr = StringUtils.split(args[1], ":")[1];
    		// Here the dates are at args[3] and args[5], and there is no process condition.
    		if(args.length == 4) {
	    		from = formDateTimeFromArgs(args[3]);
		    	where.add("UPD_DATE >= '"+from+"'");
	    	}else if(args.length == 6) {
	    		from = formDateTimeFromArgs(args[3]);
	    		to = formDateTimeFromArgs(args[5]);
	    		where.add("UPD_DATE between '" + from + "' and '" + to +"'");
	    	}else {
	    		where.add("DEL_FLAG=0");
	    	}
    		
    		//docIdの指定なし
    		if(( args.length == 2 ||( args.length > 3 ))) {
    			// The binder id text must parse: getIds returns null for malformed input.
    			List<CommandIds> cmdIds = getIds(binderIdStr);
    			List<Long> ids = null;
    			for(CommandIds cmdId : cmdIds) {
    				List<String> whereBinder = new ArrayList<String>();
    				List<String> whereDelBinder = new ArrayList<String>();
    				whereBinder.add("DEL_FLAG=0");
    				whereBinder.add("BINDER_TYPE=1");
    				ids = cmdId.getIds();
    				// A range entry holds exactly two ids, used as inclusive BETWEEN bounds, while
    				// a list entry becomes an IN clause.
    				if(cmdId.hasRange()) {
    					whereBinder.add("(BINDER_ID BETWEEN " + ids.get(0) + " AND " + ids.get(1) + ") ");
    				}else {
    					whereBinder.add(WhereinClipper.singleton.makeSQL(ids, "BINDER_ID"));
    				}
            		List<Object[]> binderInfo = getBinderInfoToReindex(q, whereBinder);
            		//文書の処理，文書のインデックスを起動する。
    		    	if( binderInfo != null && binderInfo.size() > 0) {
    		    		mgrDetails.addAll(mergeDocMgrDetailByBinderList(binderInfo, where, from == null?true:false));
    		    	} 
    		    	
    		    	// Only when dates were given are deleted binders in the named set also turned
    		    	// into del:document details.
    		    	if(args.length > 3) {
    		    		whereDelBinder.add("BINDER_TYPE=1");
    		    		whereDelBinder.add("DEL_FLAG=1");
    		    		whereDelBinder.addAll(where);
    		    		if(cmdId.hasRange()) {
	    					whereDelBinder.add("(BINDER_ID BETWEEN " + ids.get(0) + " AND " + ids.get(1) + ") ");
	    				}else {
	    					whereDelBinder.add(WhereinClipper.singleton.makeSQL(ids, "BINDER_ID"));
	    				}
    		    		binderInfo = getBinderInfoToReindex(q, whereDelBinder);
    			    	for(Object[] b : binderInfo) {
    			    		List<Long> delDocIds = getObjIdsFromDB(q, b[2].toString()+"_R", "RECORD_ID", new ArrayList<String>());
    			    		mgrDetails.addAll(mergeMgrDetails("del:document binder:" + b[0] + " document:", delDocIds));
    			    	}
    		    	}
    			}
    		}else if(args.length == 3) {
    			//フォルダID以外の条件指定あり
    			where.add("BINDER_TYPE=1");
    			where.add("BINDER_ID="+binderIdStr);
    			List<Object[]> binderInfo = getBinderInfoToReindex(q, where);
    			if(binderInfo != null && binderInfo.size() > 0) {
    				String docIdStr = StringUtils.split(args[2], ":")[1];
    	    		List<CommandIds> cmdIds = getIds(docIdStr);
    	    		// Column 2 of the binder row is its TABLE_NAME, from which the record table
    	    		// name is formed.
    	    		mgrDetails.addAll(mergeDocMgrDetailByDocIds(binderInfo.get(0)[2].toString(), binderIdStr, cmdIds));
    			}
    		}
    	}else {
    		// Explicit ids for binder, imp or process are handled only with exactly two arguments;
    		// any other count yields no details.
    		if(args.length == 2) {
    			List<CommandIds> cmdIds = getIds(args[1]);
    			for(CommandIds cmdId : cmdIds) {
    				// Ranges are checked against the database so that only existing ids are
    				// written, while id lists are written unchecked by mergeDetailStr.
    				if( cmdId.hasRange()) {
    					where = new ArrayList<String>();
    					where.add("DEL_FLAG=0");
    		    		long startId = cmdId.getIds().get(0);
    		            long endId = cmdId.getIds().get(1);
    		            
    		            if(objType.equals(IndexObjectType.imp)) {
    		            	//インポータのID取得
    		            	where.add("(ID BETWEEN " + startId + " AND " + endId + ") ");
    		            	List<Long> impIds = getObjIdsFromDB(q,"TBL_IMP_APP", "ID", where);
        		    		mgrDetails.addAll(mergeMgrDetails("imp ", impIds));
        		    		preIndexCount = preIndexCount + impIds.size();
    		            }else if(objType.equals(IndexObjectType.process)){
    		            	//プロセスListを取得する
        		    		where = new ArrayList<String>();
        		    		where.add("(IPRC_ID BETWEEN " + startId + " AND " + endId + ") ");
        		    		List<Long> iProcessIds = getObjIdsFromDB(q,"TBL_WF_IPRC", "IPRC_ID", where);
        		    		mgrDetails.addAll(mergeMgrDetails("process ", iProcessIds));
        		    		
        		    		preIndexCount = preIndexCount + iProcessIds.size();
    		            }else if(objType.equals(IndexObjectType.binder)){
    		            	where.add("(BINDER_ID BETWEEN " + startId + " AND " + endId + ") ");
    		            	//フォルダのインデックスを作成する。此のインデックスは単独でインデックスになっている
    		            	List<Object[]> binderIdsAndTypes = getBinderInfoToReindex(q, where);
    		    			if( binderIdsAndTypes != null && binderIdsAndTypes.size() > 0) {
    		    				List<String> whereNoDel = new ArrayList<String>();
    		    				whereNoDel.add("DEL_FLAG=0");
    		    				// The rows were already filtered to DEL_FLAG=0, and range mode
    		    				// writes only live binders as "binder a-b" chunks.
    		    				mgrDetails.addAll(mergeBinderMgrDetail(binderIdsAndTypes, false, whereNoDel , true));
    		    			}
    		            }
    				}else {
    					// args[0] plus a space becomes the header, so the detail starts with the
    					// command's own type word.
    					String head = args[0] + " ";
    					mgrDetails.add(mergeDetailStr(cmdId, head));
    				}
    			}
    		}
    	}
    	
    	return mgrDetails;
    }
    
    /**
     * Resolves document ids of one binder. A range entry keeps only the live records inside the
     * bounds, chunked by mergeMgrDetails, and counts them. A list entry is written as given by
     * mergeDetailStr, which counts it without querying.
     */
    private List<String> mergeDocMgrDetailByDocIds(String tblName, String strBinderId, List<CommandIds> docCmdIds) throws SQLException{
    	List<String> mgrDetails = new ArrayList<String>();
    	
    	String header = "document binder:" + strBinderId + " document:";
    	
    	if(docCmdIds != null && docCmdIds.size()>0) {
    		for(CommandIds cmdId : docCmdIds) {
    			if(cmdId.hasRange()) {
    				List<Long> docIds = null;
    				List<String> whereNoDel = new ArrayList<String>();
    				whereNoDel.add("DEL_FLAG=0");
    				whereNoDel.add("(RECORD_ID BETWEEN " + cmdId.getIds().get(0) + " AND " + cmdId.getIds().get(1) + ") ");
    				// A fresh query runner is created for each range entry.
    				QueryRunner q = new DatabaseSessionQueryRunner();
    				docIds = getObjIdsFromDB(q, tblName+"_R", "RECORD_ID", whereNoDel);
    				if(docIds != null && docIds.size()>0) {
    					preIndexCount = preIndexCount + docIds.size();
            	    	mgrDetails.addAll(mergeMgrDetails(header, docIds));
            	    }
    			}else {
    				mgrDetails.add(mergeDetailStr(cmdId, header));
    			}
    		}
    	}
    	
    	return mgrDetails;
    }
    
    /**
     * Each row is [BINDER_ID, BINDER_TYPE, TABLE_NAME, DEL_FLAG] as returned by
     * getBinderInfoToReindex, and only type-1 binders are processed. With range false (dates
     * given), deleted records become del: list details, and live records are listed only when the
     * binder itself is live. With range true, where is used as is (callers pass DEL_FLAG=0) and
     * live records become range chunks. Only live record ids add to preIndexCount.
     */
    private List<String> mergeDocMgrDetailByBinderList(List<Object[]> binderInfoList, List<String> where, boolean range) throws SQLException{
    	QueryRunner q = new DatabaseSessionQueryRunner();
    	List<String> mgrDetails = new ArrayList<String>();
    	
    	for(Object[] bInfo:binderInfoList) {
    		//文書の処理，文書のインデックスを再作成する。
	    	long binderType = LongSet.convertToLong(bInfo[1]);
	    	if(binderType == 1) {
	    		List<Long> docIds = null;
	    		List<Long> delDocIds = null;
	    		List<String> whereDel = new ArrayList<String>();
	    		List<String> whereNoDel = new ArrayList<String>();
	    		long binderId = LongSet.convertToLong(bInfo[0]);
	    		if(!range){
	    			//削除状態取得
		    		whereDel.addAll(where);
		    		whereDel.add("DEL_FLAG=1");
		    		delDocIds = getObjIdsFromDB(q, bInfo[2].toString()+"_R", "RECORD_ID", whereDel);
		    		mgrDetails.addAll(mergeMgrDetailsNoRange("del:document binder:" + binderId + " document:", delDocIds));
		    		
		    		// Column 3 is the binder's DEL_FLAG, so a deleted binder yields only its
		    		// del:document details here.
		    		if(LongSet.convertToLong(bInfo[3])==0) {
		    			//非削除状態
		    			whereNoDel.addAll(where);
		    			whereNoDel.add("DEL_FLAG=0");
		    			docIds = getObjIdsFromDB(q, bInfo[2].toString()+"_R", "RECORD_ID", whereNoDel);
		    		}
	    		}else {
	    			//非削除状態
	    			if(LongSet.convertToLong(bInfo[3])==0) {
	    				docIds = getObjIdsFromDB(q, bInfo[2].toString()+"_R", "RECORD_ID", where);
	    			}
	    		}
	    		
	    		// Both calls to getObjIdsFromDB above may be skipped, which leaves docIds null, so
	    		// this check also covers the case with no live list.
	    		if(docIds != null && docIds.size()>0) {
	    			String header = "document binder:" + binderId + " document:";
	    			if(range) {
	    				mgrDetails.addAll(mergeMgrDetails(header, docIds));
	    			}else {
	    				mgrDetails.addAll(mergeMgrDetailsNoRange(header, docIds));
	    			}
	    			preIndexCount = preIndexCount + docIds.size();
        	    }
	    	}
    	}
    	
    	return mgrDetails;
    }
    
    /**
     * Splits binder rows by their DEL_FLAG column. Range mode writes only live binders as chunks,
     * and deleted ones are dropped, while list mode writes live and deleted binders as separate
     * "binder " and "del:binder " details. Only live binders add to preIndexCount. Every call in
     * this class passes isCascade false.
     */
    private List<String> mergeBinderMgrDetail(List<Object[]> binderInfoList, boolean isCascade, List<String> where, boolean range) throws SQLException{
    	List<String> mgrDetails = new ArrayList<String>();
    	
    	List<Long> binderIds = new ArrayList<Long>();
    	List<Long> delBinderIds = new ArrayList<Long>();
    	for(Object[] bInfo:binderInfoList) {
    		long binderId = LongSet.convertToLong(bInfo[0]);
            if(LongSet.convertToLong(bInfo[3])==0) {
            	binderIds.add(binderId);
            }else {
            	delBinderIds.add(binderId);
            }
    	}
    	
    	preIndexCount = preIndexCount + binderIds.size();
    	
    	//フォルダのインデックスを作成する。此のインデックスは単独でインデックスになっている
    	if(range) {
    		mgrDetails.addAll(mergeMgrDetails("binder ", binderIds));
		}else {
			mgrDetails.addAll(mergeMgrDetailsNoRange("binder ", binderIds));
			mgrDetails.addAll(mergeMgrDetailsNoRange("del:binder ", delBinderIds));
		}
    	
    	if(isCascade) {
    		//その下の連動して文書も更新する
    		mgrDetails.addAll(mergeDocMgrDetailByBinderList(binderInfoList, where, range));
    	}
    	
    	return mgrDetails;
    }
    
    /**
     * Builds one "batch:delete" request whose batch data comes from getBatchDelete("*:*"), with
     * the component chosen from objType. Documents also get a second request for
     * Component.document_item. For allObject, or any other type, the single request carries no
     * component field.
     */
    public List<LuxorRequest> getDeleteIndexReqByCore(IndexObjectType objType){
    	List<LuxorRequest> reqList = new ArrayList<LuxorRequest>();
    	LuxorRequest req = new LuxorRequest();
    	LuxorRequest reqItem = null;
    	req.addField(UpdateField.function, "batch:delete");
    	if(objType.equals(IndexObjectType.binder)) {
    		req.addField(UpdateField.component, Component.binder);
    	}else if(objType.equals(IndexObjectType.process)) {
    		req.addField(UpdateField.component, Component.process);
    	}else if(objType.equals(IndexObjectType.imp)) {
    		req.addField(UpdateField.component, Component.imp);
    	}else if(objType.equals(IndexObjectType.document)){
    		req.addField(UpdateField.component, Component.document);
    		
    		reqItem = new LuxorRequest();
        	reqItem.addField(UpdateField.component, Component.document_item);
    	}
    	
    	req.addField(UpdateField.batchData,LuxorRequestCreator.getBatchDelete("*:*"));
    	
    	reqList.add(req);
    	
    	if(reqItem != null) {
    		reqItem.addField(UpdateField.function, "batch:delete");
    		reqItem.addField(UpdateField.batchData,LuxorRequestCreator.getBatchDelete("*:*"));
    		reqList.add(reqItem);
    	}
    	
    	return reqList;
    }
    
    /**
     * The first whitespace token of the detail picks the type. A document detail is parsed by
     * analysisDocDetailCmd, and the others by analysisDetailCmd. A range maps to batchDelete(from,
     * to) and a list or single id to batchDelete(ids). For "binder 4-8", rIds becomes [4,8] and
     * BinderRequestCreator.batchDelete(4, 8) is used. A type word matching none of the four names
     * gives an empty list.
     */
    private List<LuxorRequest> clearOldIndex(String detailCmd){
    	List<LuxorRequest> resultList = new ArrayList<LuxorRequest>();
        List<Long> rIds = new ArrayList<Long>();
        String objType = StringUtils.split(detailCmd)[0];
        boolean hasObjRange = false;
        if(objType.equals(IndexObjectType.document.toString())){
        	DocumentRequestCreator creater = new DocumentRequestCreator();
        	
        	List<Long> binderId = new ArrayList<Long>();
        	hasObjRange = analysisDocDetailCmd(detailCmd, binderId, rIds);
        	if(hasObjRange){
        		//record idの指定なし
        		if(rIds.size() == 0){
                	// A document detail without record ids deletes the whole binder's entries.
                	resultList.addAll(creater.batchDelete(binderId.get(0)));
            	}else{
            		resultList.addAll(creater.batchDelete(binderId.get(0), rIds.get(0), rIds.get(1)));
            	}
        	}else {
        		// Reached only for explicit record ids, single or comma-separated, because
        		// analysisDocDetailCmd returns true when no record ids are given.
        		resultList.addAll(DocumentRequestCreator.createBatchDeleteRequest(binderId.get(0), rIds));
        	}
        }else {
        	hasObjRange = analysisDetailCmd(detailCmd, rIds);
        	if(hasObjRange){
        		if(objType.equals(IndexObjectType.binder.toString())){
        			BinderRequestCreator creater = new BinderRequestCreator();
        			resultList.addAll(creater.batchDelete(rIds.get(0), rIds.get(1)));
    			}else if(objType.equals(IndexObjectType.imp.toString())){
    				IMPRequestCreator creater = new IMPRequestCreator();
    				resultList.addAll(creater.batchDelete(rIds.get(0), rIds.get(1)));
    			}else if(objType.equals(IndexObjectType.process.toString())){
    				ProcessRequestCreator creater = new ProcessRequestCreator();
    				resultList.addAll(creater.batchDelete(rIds.get(0), rIds.get(1)));
    			}
        	}else {
        		if(objType.equals(IndexObjectType.binder.toString())){
        			BinderRequestCreator creater = new BinderRequestCreator();
        			resultList.addAll(creater.batchDelete(rIds));
    			}else if(objType.contentEquals(IndexObjectType.imp.toString())){
    				IMPRequestCreator creater = new IMPRequestCreator();
    				resultList.addAll(creater.batchDelete(rIds));
    			}else if(objType.equals(IndexObjectType.process.toString())){
    				ProcessRequestCreator creater = new ProcessRequestCreator();
    				resultList.addAll(creater.batchDelete(rIds));
    			}
        	}
        }
        
        return resultList;
    }
    
    /**
     * Sends each non-null delete request in order and then prints the completion message. The
     * first failure is logged and rethrown, and the remaining requests are not sent.
     */
    public void deleteIndexByDetailCmd(Console console, String detailCmd) throws Exception{
		try {
			List<LuxorRequest> dellist = clearOldIndex(detailCmd);
			if(dellist != null && dellist.size() > 0){
				for(LuxorRequest req : dellist){
					if(req == null){
						continue;
					}
					LuxorClient.update(req);
				}
			}
			
			console.message("reindex.message.deleteindexend");
			
		} catch (Exception e) {

			log.error("some error happended when send luxor add info to luxor server!", e);
			throw e;
		}
    }
    
    /**
     * Opens its own session and closes it in finally. The manager row must be in enqueue for the
     * first transition to match, but processing goes on even when it is not. Each queue row for
     * the detail, in QDATE order, becomes an IndexParameter, its requests are sent and the row is
     * deleted. The return value counts objects whose request list was built, not requests sent.
     */
    public int buildIndex(Console console, String detailCmd, String command, LuxorRequestCreator creater) throws Exception {
		
		int idxCount = 0;
		
		DatabaseSession session = Application.getHibikiApplication().getDatabaseSession();
        QueryRunner q = new DatabaseSessionQueryRunner(session);

		try {
			String sql = "SELECT INDEX_KEY, INDEX_TYPE, QDATE FROM " + getQueueTableName() +
					" WHERE DETAIL=?  ORDER BY QDATE";
			
			String key = null;
			String type =  null;
			long qdate = 0;
			
			// Marks the detail as being processed before its rows are read.
			changeQueueMgrStatus(q, detailCmd, IndexStatus.enqueue, IndexStatus.dequeue);
			
			List<Object[]> rows = q.query(sql.toString(), 
    				new ArrayListHandler(), detailCmd);
            if(rows != null && rows.size() != 0){
			
				Long binderId = null;
		        for(Object[] result : rows){
		        	
		        	key = (String)result[0];
		        	type = (String)result[1];
			    	qdate = ((Number)result[2]).longValue();
	
			    	// IndexParameter takes the type first and then the key.
			    	IndexParameter param = new IndexParameter(type,key);
			    	param.setqDate(qdate);
		        	
		        	List<LuxorRequest> list = null;
		        	// With the continue setting on, a failing object only produces a type-specific
		        	// warning. Its list stays null, so it is neither sent nor counted, but its
		        	// queue row is still removed below. With the setting off, the exception
		        	// reaches the outer catch.
		        	try {
		        		list = creater.getLuxorRequests(session, param);
					} catch (Exception e) {
						if(ReindexSettingsConfig.getInstance().isContinueWhenException()) {
							MessageTool HMT = new MessageTool();
							// The key is split on ',' and element 1 is the id. For DataRecord,
							// element 1 is a database id mapped to a binder id, and element 2 is
							// the document id.
							String[] splits = StringUtils.split(key,",");
							String id = splits[1];
							if(type.equals(IndexObjectType.process.toString())) {
								console.message("reindex.warn.processhasexecption", id);
								log.error(HMT.get("reindex.warn.processhasexecption","BRD_Tool", id), e);
							}else if(type.equals(IndexObjectType.binder.toString())) {
								console.message("reindex.warn.binderhasexecption", id);
								log.error(HMT.get("reindex.warn.binderhasexecption","BRD_Tool", id), e);
							}else if(type.equals(IndexObjectType.imp.toString())) {
								console.message("reindex.warn.imphasexecption", id);
								log.error(HMT.get("reindex.warn.imphasexecption","BRD_Tool", id), e);
							}else if(type.equals("DataRecord")) {
								BinderDAO dao = new BinderDAO();
								Long bId = dao.getBinderIdFromDbId(Long.valueOf(id));
								Object[] args = new Object[2];
								console.message("reindex.warn.documenthasexecption", String.valueOf(bId), splits[2]);
								args[0] = bId;
								args[1] = splits[2];
								log.error(HMT.get("reindex.warn.documenthasexecption","BRD_Tool", args), e);
							}else {
								log.error(e);
							}
						}else {
							throw e;
						}
					}
		        	if(list != null) {
		        		idxCount++;
				        for(LuxorRequest req : list){
				        	if(req == null){
				        		continue;
				        	}
				        	
				        	// Once a delete request has been seen for a DataRecord, this and every
				        	// later object sends nothing, although their queue rows are still
				        	// removed.
				        	if(binderId != null) {
				        		break;
				        	}
				        	
				        	// For DataRecord, a request whose function is "delete" stops sending
				        	// before it goes out. The first index argument is a database id that
				        	// is mapped to the binder reported below.
				        	if(type.equals("DataRecord")) {
				        		NameValuePair valuePair = req.getFirstField(UpdateField.function.toString());
					        	if(valuePair.getValue().equals("delete")){
					        		String[] ids =  param.getIndexArgs();
							        long dbId = Long.valueOf(ids[0]).longValue();
					        		binderId = new BinderDAO().getBinderIdFromDbId(dbId);
					        		break;
					        	}
				        	}
				        	
				        	
			    			LuxorClient.update(req);
				        }
			        }
			    	removeFromQueue(q,key,type);
		        }
		        
		        // In the delete case the message names the excluded binder and the count returned
		        // is 0.
		        if(binderId != null) {
		        	console.message("reindex.message.indexexclude", String.valueOf(binderId));
		        	//実のindex数を返さない
		        	idxCount = 0;
		        }else {
		        	console.message("reindex.message.rebuildindexend", idxCount);
		        }
            }
	        
			// Reached only when nothing has thrown; on failure the end transition is skipped.
			changeQueueMgrStatus(q, detailCmd, IndexStatus.dequeue, IndexStatus.end);
			
		} catch (Exception e) {
			log.error("some error happended when send luxor add info to luxor server!", e);
			console.error("reindex.error.buildindex");
			throw e;
		} finally{
			if(session != null){
				session.close();
	        }
		}
		return idxCount;
	}
    
    /**
     * Parses id text into CommandIds. All single ids are gathered into one non-range entry, placed
     * first, followed by one range entry per hyphen term in input order. "3,10-20,5" gives [{list
     * [3,5]}, {range [10,20]}]. The result is null if any part is not a long or a hyphen term does
     * not split into exactly two parts.
     */
    public List<CommandIds> getIds(String cmdIdStr){
    	List<CommandIds> cIdsList = new ArrayList<CommandIds>();
    	String[] idStrs = null;
    	List<String> idStrs1 = new ArrayList<String>();
    	List<String> idStrs2 = new ArrayList<String>();
    	
    	if(cmdIdStr.contains(",")) {
			// StringUtils.split drops empty tokens, so "3,,5" reads as 3 and 5.
			idStrs = StringUtils.split(cmdIdStr,',');
			
			for(String idStr : idStrs) {
				if(idStr.contains("-")) {
					idStrs2.add(idStr);
				}else {
					idStrs1.add(idStr);
				}
				
			}
		}else if (cmdIdStr.contains("-")) {
			idStrs2.add(cmdIdStr);
		}else {
			idStrs1.add(cmdIdStr);
		}
    	
    	if(idStrs1.size()>0) {
    		//単独のｉｄを全部listに加え，一つのコマンドＩｄに纏める
    		CommandIds cIds = new CommandIds();
    		List<Long> ids = new ArrayList<Long>();
    		for(String id :idStrs1) {
				if(!StringUtil.isLongString(id)){
					return null;
				}else {
					ids.add(Long.valueOf(id));
				}
    		}
    		cIds.setRange(false);
			cIds.setIds(ids);
			cIdsList.add(cIds);
    	}
    	
    	if(idStrs2.size()>0) {
    		//一つちゃうなら，ハイフン”ー”を利用し，用途範囲を指定されたかとかんがえます
			for(String str : idStrs2) {
				// Empty tokens are dropped here too, so "-5" gives one part and returns null,
				// while "5--9" reads as the range 5 to 9.
				idStrs = StringUtils.split(str, '-');
				if(idStrs.length != 2){
					return null;
				}else {
					CommandIds cIds = new CommandIds();
					List<Long> ids = new ArrayList<Long>();
					for(String id :idStrs) {
						if(!StringUtil.isLongString(id)){
							return null;
						}else {
							ids.add(Long.valueOf(id));
						}
					}
					cIds.setRange(true);
					cIds.setIds(ids);
					cIdsList.add(cIds);
				}
			}
    	}
		
		return cIdsList;
    }
    
    /**
     * idのレンジが指定されていない場合、対象のデータが存在するかしないかを確認する
     */
    public List<Long> findObjIdsByIds(QueryRunner q, String tblName, String idName, List<Long> ids, boolean hasDelflg) throws SQLException{
    	List<Long> idList = new ArrayList<Long>();
    	
    	StringBuffer sql = new StringBuffer();	
    	
    	sql.append("SELECT ");
    	sql.append(idName);
    	sql.append(" FROM ");
    	sql.append(tblName);
    	sql.append(" WHERE ");

    	if(hasDelflg) {
    		sql.append("DEL_FLAG=0 AND ");
    	}
    	
    	sql.append(WhereinClipper.singleton.makeSQL(ids, idName));

		try {
			idList = q.query(sql.toString(), 
    				ImprovedScalarListHandler.longListHandler);
			
		} catch (SQLException e) {
			log.error("faile to find obj ids!",e);
			throw e;
		}
		
		return idList;
    }
    
    /**
     * idのレンジが指定されている場合、対象のデータが存在するかしないかを確認する
     */
    public List<Long> findObjIdsByRange(QueryRunner q, String tblName, String idName, long fromId, long toId, boolean hasDelflg) throws SQLException{
    	List<Long> idList = new ArrayList<Long>();
    	
    	StringBuffer sql = new StringBuffer();
    	
    	sql.append("SELECT ");
    	sql.append(idName);
    	sql.append(" FROM ");
    	sql.append(tblName);
    	sql.append(" WHERE ");
    	if(hasDelflg) {
    		sql.append("DEL_FLAG=0 AND ");
    	}
    	sql.append("(");
    	sql.append(idName);
    	sql.append(" BETWEEN ? AND ?)");
    	
    	try {
    		idList = q.query(sql.toString(),
    				ImprovedScalarListHandler.longListHandler,
    				fromId,
    				toId);
		} catch (SQLException e) {
			log.error("faile to find obj ids by range!", e);
			throw e;
		}
    	return idList;
    }
    
    /**
     * Reads the second whitespace token of the detail. A token with a comma is a list (false), one
     * with a hyphen is a range (true) giving two ids, and anything else is a single id (false).
     * The comma is tested first, so a token with both is treated as a list. "binder 4-8" adds
     * [4,8] and returns true, while "binder 4" adds [4] and returns false.
     */
    public boolean analysisDetailCmd(String detailCmd, List<Long> rIds) {
    	boolean hasObjRange = false;
    	
    	String IdStr = StringUtils.split(detailCmd)[1];
        String[] ids = null;
        if(IdStr.contains(","))
		{
			hasObjRange = false;
			ids = StringUtils.split(IdStr,',');
		}else if(IdStr.contains("-"))
		{
			hasObjRange = true;
			ids = StringUtils.split(IdStr,'-');
	    }else
	    {
	    	ids = new String[1];
	    	ids[0] = IdStr;
        }
		
		for(String id : ids){
			rIds.add(LongSet.convertToLong(id));
		}
		
		return hasObjRange;
    }
    
    /**
     * "document binder:5 document:7-9" adds 5 to binderId and [7,9] to docIds and returns true.
     * The text after ':' in the second and third tokens holds the ids. With only two tokens,
     * docIds stays empty and true is returned, which clearOldIndex treats as deleting the whole
     * binder.
     */
    public boolean analysisDocDetailCmd(String detailCmd, List<Long> binderId, List<Long> docIds) {
    	boolean hasObjRange = false;
    	
    	String[] split = StringUtils.split(detailCmd);
    	
    	//binder idを取得する
    	String binderIdStr = split[1];
    	binderIdStr = StringUtils.split(binderIdStr,":")[1];
        binderId.add(LongSet.convertToLong(binderIdStr));
    	
    	if(split.length == 2) {
    		//record idの指定なし
    		return true;
    	}
    		
    	// The detail is split again; this gives the same tokens as split above.
    	String docIdStr = StringUtils.split(detailCmd)[2];
    	docIdStr = StringUtils.split(docIdStr,":")[1];
    	
    	String[] ids = null;
		if(docIdStr.contains(","))
		{
			hasObjRange = false;
			ids = StringUtils.split(docIdStr,',');
		}else if(docIdStr.contains("-"))
		{
			hasObjRange = true;
			ids = StringUtils.split(docIdStr,'-');
		}else
		{
			ids = new String[1];
			ids[0] = docIdStr;
		}
	
		for(String id : ids){
			docIds.add(LongSet.convertToLong(id));
		}
		
		return hasObjRange;
    }
    
    
    /**
     * binderIdとbinder type、データテーブル名、削除フラグの一列を取得する
     */
    public List<Object[]> getBinderInfoToReindex(QueryRunner q, List<String> where) throws SQLException{
    	StringBuffer sql = new StringBuffer();	
		sql.append("SELECT ");
		sql.append("BINDER_ID,");
		sql.append("BINDER_TYPE,");
		sql.append("TABLE_NAME, ");
		sql.append("DEL_FLAG ");
		sql.append("FROM ");
		sql.append("TBL_BRD_BINDER ");
		sql.append("WHERE ");
		if(where != null) {
			for(String w : where) {
				sql.append(w);
				sql.append(" AND ");
			}
		}
		// "1=1" closes the trailing AND, and it also keeps the query valid when where is null or
		// empty.
		sql.append("1=1 ");
		sql.append(" ORDER BY ");
		sql.append("BINDER_ID");
		
		try {
			return q.query(sql.toString(), 
    				new ArrayListHandler());
			
		} catch (SQLException e) {
			log.error("failed to get binder info to reindex!",e);
			throw e;
		}
    }
    
    /**
     * プロセス一列を取得する
     */
    public List<Long> getIprcIdsFromDB(QueryRunner q, List<String> where) throws SQLException{
    	List<Long> ids = new ArrayList<Long>();
    	
    	StringBuffer sql = new StringBuffer();	
		sql.append("SELECT ");
		sql.append("DISTINCT IPRC_ID ");
		sql.append(" FROM ");
		sql.append("TBL_WF_IACTV ");
		sql.append(" WHERE ");
		if(where != null) {
			for(String w : where) {
				sql.append(w);
				sql.append(" AND ");
			}
		}
		sql.append("1=1 ");
		sql.append(" ORDER BY IPRC_ID ");
		
		try {
			List<Object[]> rows = q.query(sql.toString(), 
    				new ArrayListHandler());
			
			if(rows != null && rows.size()>0) {
				for(Object[] o : rows) {
					ids.add(LongSet.convertToLong(o[0]));
				}
			}
			
		} catch (SQLException e) {
			log.error("failed to get iprc_id list of table TBL_WF_IACTV!",e);
			throw e;
		}
		
		return ids;
    }
    
    /**
     * 指定テーブルのID一列を取得する
     */
    public List<Long> getObjIdsFromDB(QueryRunner q, String tblName, String idField, List<String> where) throws SQLException{
    	List<Long> ids = new ArrayList<Long>();
    	
    	StringBuffer sql = new StringBuffer();	
		sql.append("SELECT ");
		sql.append(idField);
		sql.append(" FROM ");
		sql.append(tblName);
		sql.append(" WHERE ");
		if(where != null) {
			for(String w : where) {
				sql.append(w);
				sql.append(" AND ");
			}
		}
		sql.append("1=1 ");
		sql.append(" ORDER BY ");
		sql.append(idField);
		
		try {
			List<Object[]> rows = q.query(sql.toString(), 
    				new ArrayListHandler());
			
			if(rows != null && rows.size()>0) {
				for(Object[] o : rows) {
					ids.add(LongSet.convertToLong(o[0]));
				}
			}
			
		} catch (SQLException e) {
			log.error("failed to get " + idField +" list of table " +tblName + "!",e);
			throw e;
		}
		
		return ids;
    }

    /**
     * Joins cmdName and every argument with single spaces: "c" with ["a","b"] gives "c a b".
     * args[0] is added before the loop, which skips index 0. An empty args array throws
     * ArrayIndexOutOfBoundsException.
     */
    public String getCommandString(String cmdName, String[] args){
    	String cmd = cmdName + " " + args[0];
		int i = 0;
    	for(String arg : args) {
    		if(i>0) {
    			cmd = cmd + " " + arg;
    		}
    		i++;
    	}
    	
    	return cmd;
    }

	/**
	 * Writes ids after detailHead without checking them against the database. A range adds end
	 * minus start plus one to preIndexCount, so 5-9 adds 5 and a reversed range adds 0; a list adds its
	 * size.
	 */
	private String mergeDetailStr(CommandIds cmdId, String detailHead) {
		String detail = detailHead;
		List<Long> ids = cmdId.getIds();
		if(cmdId.hasRange()) {
			detail = detail + ids.get(0) + "-" + ids.get(1);
			
			long preCount = ids.get(1) - ids.get(0) + 1;
			preIndexCount = preIndexCount + (preCount>0?preCount:0);
		}else {
			int i = 0;
			// The first id is written before the loop, so the loop adds ",id" only from the second
			// id on.
			detail = detail + ids.get(0);
			
			for(long id : ids) {
				if(i>0) {
					detail = detail + "," + id ;
				}
				i++;
			}
			preIndexCount = preIndexCount + ids.size();
		}
		
		return detail;
	}

	public long getPreIndexCount() {
		return preIndexCount;
	}

	/**
	 * The only way to reset or lower the running total.
	 */
	public void setPreIndexCount(long preIndexCount) {
		this.preIndexCount = preIndexCount;
	}

}
