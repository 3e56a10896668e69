/*
 * Maintains the database link tables that tie binder records to workflow process instances,
 * subprocess trees, per-record activity permissions and worklist document notifications. Each
 * table's schema is declared as a TableDefinition, and init creates or checks them at startup; the
 * worklist document table is filled from existing worklist activities the first time it is
 * created. Writers take the caller's Hibernate Session, so their inserts and deletes join that
 * session's transaction, while readers open a new DatabaseSessionQueryRunner on each call. Several
 * readers join these tables to TBL_WF_IPRC and the definition tables to derive process status, the
 * newest process, the activity buttons and the form item finders for a binder.
 */
package jp.co.fenritia.hibiki.workflow.smartdb;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.fenritia.hibiki.platform.Platform;
import jp.co.fenritia.hibiki.soap.workflow.ProcessStatus;
import jp.co.fenritia.hibiki.workflow.Workflow;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedActivity;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcess;
import jp.co.fenritia.hibiki.workflow.process.WfActivityDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfIndividualActivity;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionManager;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.smartcab.impl.finder.SqlFormItemFinder;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.lock.Lock;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionJDBC;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedBeanListHandler;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarHandler;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarListHandler;
import jp.co.fenritia.insuite.system.rdb.TableDefinition;
import jp.co.fenritia.insuite.system.rdb.TableUtils;
import jp.co.fenritia.insuite.system.rdb.TwoScalars;
import jp.co.fenritia.insuite.system.rdb.WhereinClipper;

import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * A facade to manage workflow-related tables used to establish 
 * relations between documents and workflow. 
 */
public class LinkTables {
	/**
	 * Record-to-process link table; the three-column primary key lets one record link to many
	 * processes but rejects the same triple twice.
	 */
	private static final String TABLENAME_PROCESSES = "TBL_WF_SMARTDB_TO_IPRC";
	public static TableDefinition getTableDefinition_Processes(){
		TableDefinition tbl=new TableDefinition(TABLENAME_PROCESSES);
		tbl.addColumn("BINDER_ID","NUMBER(20)",false); // Binder id
		tbl.addColumn("RECORD_ID","NUMBER(20)",false); // Record index
		tbl.addColumn("IPRC_ID", "NUMBER(20)", false);  //  Process instance id
		tbl.setPrimaryKey(new String[]{"BINDER_ID","RECORD_ID","IPRC_ID"});
		
		tbl.setOrganizationIndex(true);
		return tbl;
	}
	/**
	 * Values are positional in column order BINDER_ID, RECORD_ID, IPRC_ID, so the bind order
	 * differs from the parameter order; inserting an existing triple breaks the primary key and
	 * the update fails.
	 */
	static void linkProcessToDocument(Session session, long iprcId, long binderId, long recordId ) throws SQLException{
		session.createSQLQuery("insert into "+TABLENAME_PROCESSES+" values (?,?,?)")
			.setLong(0, binderId)
			.setLong(1, recordId)
			.setLong(2, iprcId)
			.executeUpdate();
	}
	/**
	 * @return newest process instance linked to the document, <code>null</code> if none. 
	 */
	public static Long getNewestLinkedProcessId(long binderId, long recordId) throws SQLException{
		// max over no matching rows yields SQL NULL; the return maps both null and 0 to null.
		Long max=new DatabaseSessionQueryRunner().query(
			"select max(iprc_id) from "+TABLENAME_PROCESSES+" where binder_id = ? and record_id = ?",
			ImprovedScalarHandler.longHandler, binderId, recordId);
		// For example, links to processes 5 and 9 give 9, and a record with no links gives null.
		return max==null||max==0?null:max;
	}
	
	/**
	 * @return status of the newest process instance linked to the document, <code>null</code> if none. 
	 */
	public static String getNewestLinkedProcessStatus(long binderId, long recordId) throws SQLException{
		// The subquery always yields one row whose pid is the highest linked id, or NULL with no
		// links; the join then matches nothing and the result is null.
		String viewX=String.format("select max(iprc_id) pid from %s where binder_id=? and record_id=?", TABLENAME_PROCESSES);
		String sql=String.format("select w.iprc_status from (%s) x join %s w on x.pid=w.iprc_id", viewX, "TBL_WF_IPRC");
		String max=new DatabaseSessionQueryRunner().query(sql, ImprovedScalarHandler.stringHandler, binderId, recordId);
		return max;
	}
	
	/**
	 * Only the process with the highest linked id is checked, so an older linked process still
	 * WORKING does not make this true; the stored status must equal the enum name exactly.
	 */
	public static boolean isInRunningProcess(long binderId, long recordId) throws SQLException {
		return ProcessStatus.WORKING.name().equals(getNewestLinkedProcessStatus(binderId, recordId));
	}
	
	/**
	 * @return the list of process instances using the document, empty if none. 
	 */
	public static List<Long> getLinkedProcessIds(long binderId, long recordId) throws SQLException{
	// Ascending order puts the id returned by getNewestLinkedProcessId last.
	List<Long> ids=new DatabaseSessionQueryRunner().query("select iprc_id from "+TABLENAME_PROCESSES
		+" where binder_id = ? and record_id = ? order by iprc_id",
		ImprovedScalarListHandler.longListHandler, binderId, recordId);
	return ids;
	}
	/**
	 * @return if the document is linked to any process instance(regardless of status).
	 */
	public static boolean isLinkedToProcess(long binderId, long recordId) throws SQLException{
		// Loads every linked id just to test for emptiness.
		return !getLinkedProcessIds(binderId, recordId).isEmpty();
	}
	/**
	 * 取得所有的文件和文件ID组合
	 */
	public static List<String> getLinkedBinderAndDocIds(long iPrcId) throws SQLException{
		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner();
		// Each linked record comes back as one string.
		List<String> bAndDIds = q.query("select binder_id,record_id from "+TABLENAME_PROCESSES
		+" where iprc_id = ? order by iprc_id",new ResultSetHandler<List<String>>(){
			public List<String> handle(ResultSet rs) throws SQLException {
				List<String> ids=new ArrayList<String>();
				while(rs.next()){
					String binderId = rs.getString("binder_id");
					String recordId = rs.getString("record_id");
					// The two ids are joined by a single space, for example binder 12 and record
					// 345 give "12 345"; callers must split on that space.
					ids.add(binderId+" "+recordId);
				}
				return ids;
			}
		},iPrcId);
		return bAndDIds;
	}
	private static final Log log=LogFactory.getLog(LinkTables.class.getName());
	/**
	 * One row per subprocess, holding its parent process, the parent activity that started it, the
	 * root of its tree and its depth.
	 */
	private static final String TABLENAME_SUBPROCESSES = "TBL_WF_SUBPROCESS";
	/**
	 * The binder id fills %s to name that binder's record data table, for example binder 7 gives
	 * TBL_BRD_DATA_7_R.
	 */
	private static final String TABLENAME_RELTABLE_PATTERN = "TBL_BRD_DATA_%s_R";
	public static TableDefinition getTableDefinition_Subprocess(){
		TableDefinition tbl=new TableDefinition(TABLENAME_SUBPROCESSES);
		tbl.addColumn("ISUB_PRC_ID","NUMBER(20)",false);  // sub process id
		tbl.setPrimaryKey("ISUB_PRC_ID");
		tbl.addColumn("IPARENT_PRC_ID", "NUMBER(20)", false);  // parent process id
		tbl.addColumn("IPARENT_ACT_ID", "NUMBER(20)",false);  // parent activity id
		
		tbl.addColumn("IROOT_PRC_ID", "NUMBER(20)", false); // root process id
		tbl.addColumn("TREE_LEVEL", "NUMBER(10)", false);  // tree level
		tbl.addIndex("IROOT_PRC_ID","IDX_WF_SUBPROCESS_ROOT");
		return tbl;
	}
	/**
	 * Returns 0 when there is no row, as for a root process that was never registered as a
	 * subprocess.
	 */
	public static long getParentProcessId(long proessInstanceId) throws SQLException{
		Long parentId = new DatabaseSessionQueryRunner().query("select iparent_prc_id from "+TABLENAME_SUBPROCESSES+" where isub_prc_id = ? ",
				ImprovedScalarHandler.longHandler,proessInstanceId);
		return parentId == null?0:parentId;
	}
	/**
	 * A root process has no row of its own, so its direct children get the parent as root and
	 * level 2; deeper children copy the parent's root and add one. For example, root 10, child 20
	 * stored as (root 10, level 2), then grandchild 30: the lookup of 20 finds (10, 2), so the row
	 * is (30, 20, activity, 10, 3).
	 */
	public static void linkParentToSubprocess(Session session,WfStartedActivity parentAct, WfStartedProcess childProcess) throws SQLException{
		WfStartedProcess parentProcess = parentAct.getStartedProcess();
		Long root = parentProcess.getId();
		// This lookup runs through DatabaseSessionQueryRunner, not the session passed in, while
		// the insert below uses the session.
		TwoScalars<Long, Integer> root_level = new DatabaseSessionQueryRunner().query("select IROOT_PRC_ID, TREE_LEVEL from "+TABLENAME_SUBPROCESSES+" where ISUB_PRC_ID = ?",ImprovedScalarHandler.longIntegerHandler,root);
		int level = 2;
		if (root_level != null) {
			root = root_level.getScalar1();
			level = root_level.getScalar2() + 1;
		}
		// Values in column order ISUB_PRC_ID, IPARENT_PRC_ID, IPARENT_ACT_ID, IROOT_PRC_ID,
		// TREE_LEVEL; a child registered twice breaks the primary key.
		session.createSQLQuery("insert into "+TABLENAME_SUBPROCESSES+" values (?,?,?,?,?)")
		.setLong(0, childProcess.getId())
		.setLong(1, parentProcess.getId())
		.setLong(2, parentAct.getId())
		.setLong(3, root)
		.setInteger(4, level)
		.executeUpdate();
	}
	/**
	 * Positional values in column order IACTV_ID, PRC_NO, DEF_ACTV_ID, BINDER_ID, RECORD_ID; used
	 * both by the initial fill and by notifyDocuments.
	 */
	private static final String INSERT_INTO_WORKLIST_DOCUMENTS = "insert into TBL_WF_WORKLIST_DOCUMENTS values (?,?,?,?,?)";
	static final String DOCUMENT_TABLENAME = "TBL_WF_WORKLIST_DOCUMENTS";
	/**
	 * Data migration
	 * @throws Exception 
	 */
	public static void requireWorklistDocumentTable() throws Exception{
		final TableDefinition t = new TableDefinition(DOCUMENT_TABLENAME);
		t.addColumn("IACTV_ID", "NUMBER(20)", false); // activity instance id
		t.addColumn("PRC_NO", "NUMBER(20)", false);  // process number
		t.addColumn("DEF_ACTV_ID", "NUMBER(20)", false); // activity definition id
		t.addColumn("BINDER_ID", "NUMBER(20)", false); // BINDER id
		t.addColumn("RECORD_ID", "NUMBER(20)", false); // document id
		t.addIndex("IACTV_ID", "IDX_WF_WORKLIST_DOCS_IACTV");
		t.addIndex(new String[]{"BINDER_ID","RECORD_ID","IACTV_ID"}, "IDX_WF_WORKLIST_DOCS_BRDID");
		// Fast path without the lock when the table exists; requireTable still runs to reconcile
		// the table with the definition.
		if(TableUtils.tableExists(t.getName())){
			TableUtils.requireTable(t);
			return;
		}
		Lock lock = Application.getHibikiApplication().getLockManager().getLock("data migration "+t.getName());
		lock.lock();
		try{
			// Checked again under the lock because another holder may have created and filled the
			// table meanwhile; without it the rows would be inserted twice.
			if(TableUtils.tableExists(t.getName())){
				TableUtils.requireTable(t);
				return;
			}
			// The table is created before filling, so if filling fails the empty table remains and
			// later calls take the fast path without filling it.
			TableUtils.requireTable(t);
			long started= System.currentTimeMillis();
			try{
				String sql;
				// The H2 branch spells the join with ON instead of USING; both select the distinct
				// pairs of activity instance and activity definition that have worklist accounts.
				if(DatabaseSessionJDBC.isH2()){
					sql=String.format("select distinct a.iactv_id, def_actv_id from %s l join %s a on a.iactv_id=l.iactv_id",
							"TBL_WF_WORKLIST_ACCOUNTS","TBL_WF_IACTV");
				}else{
					sql=String.format("select distinct iactv_id, def_actv_id from %s join %s using (iactv_id) ",
							"TBL_WF_WORKLIST_ACCOUNTS","TBL_WF_IACTV");
				}
				List<TwoScalars<Long,Long>> activityIds=new DatabaseSessionQueryRunner().query(sql,ImprovedScalarListHandler.longLongListHandler);
				int count=0;
				if(activityIds.isEmpty()==false){
					new WfProcessDefinitionManager(); // created only for its side effects
					// Caches definitions by id so activities sharing a definition load it once.
					Map<Long,WfActivityDefinition<?>> defs=new HashMap<Long, WfActivityDefinition<?>>();
					final Session session = Workflow.getSession();
					DatabaseSessionQueryRunner q=new DatabaseSessionQueryRunner();
					try{
						for(TwoScalars<Long,Long> iactv : activityIds){
							Long defId=iactv.getScalar2();
							WfActivityDefinition<?> actDef = defs.get(defId);
							if(actDef==null){
								actDef=(WfActivityDefinition<?>)session.get(WfActivityDefinition.class, defId);
								defs.put(defId, actDef);
							}
							if(actDef==null){
								log.warn("no activity definition iactv_id="+iactv.getScalar1()+" def_actv_id="+defId);
								continue;
							}
							WfIndividualActivity ia = actDef.getIndividualActivity();
							// Only document tasks with a non-blank target process variable produce
							// rows; other activities count toward the total in the log line but
							// not toward count.
							if(ia instanceof WfActivity_DocumentTask){
								WfActivity_DocumentTask docTask=(WfActivity_DocumentTask)ia;
								if(StringUtils.isNotBlank(docTask.getTargetPVarName())){
									Long iactvId = iactv.getScalar1();
									WfStartedActivity startedActivity=(WfStartedActivity)session.get(WfStartedActivity.class, iactvId);
									BinderRecord record = docTask.getTargetRecord(startedActivity);
									// Activities whose target record resolves to null are skipped
									// without a row.
									if(record != null){										
										q.update(INSERT_INTO_WORKLIST_DOCUMENTS, iactvId,
												startedActivity.getStartedProcess().getProcessDefinition().getNumber(),
												actDef.getId(),
												record.getBinderId(),
												record.getRecordId()
												);
										count++;
									}
								}
							}
						}
					}finally{
						// The session is closed even when a lookup or insert throws.
						session.close();
					}
				}
				log.info("created worklist document notifications for "+count+" out of "+activityIds.size()+" activities, took "
						+ (System.currentTimeMillis()-started)+" ms");
			}catch(Exception e){
				log.error("failed to load data into "+DOCUMENT_TABLENAME,e);
			}
		}finally{
			// Unlocking runs whether or not filling succeeded; an InterruptedException from unlock
			// is logged, not propagated.
			try {
				lock.unlock();
			} catch (InterruptedException e) {
				log.error("failed to unlock "+lock,e);
			}
		}
	}
	/**
	 * Get the activity instances with worklist document notifications
	 * for the given document.
	 */
	public static List<WfStartedActivity> getActivitiesForRecord(Session session, long binderId, long recordId){
		// One session.get per notification row; an id with no matching entity adds null to the
		// list, since Hibernate's get returns null for a missing entity.
		List<WfStartedActivity> r=new ArrayList<WfStartedActivity>();
		for(Object id: session.createSQLQuery("select iactv_id from "+DOCUMENT_TABLENAME+" where binder_id =? and record_id=?")
			.addScalar("iactv_id")
			.setLong(0, binderId)
			.setLong(1, recordId)
			.list()){
			// The scalar is cast through Number because its Java type depends on the database
			// driver.
			r.add((WfStartedActivity)session.get(WfStartedActivity.class, ((Number)id).longValue()));
		}
		return r;
	}
	/**
	 * Lists distinct activity definitions with notifications for records of one binder. meOwner
	 * picks the account filter: 1 owner, 2 proxy, 3 owner or proxy, any other value no account
	 * filter. The account set is the user plus their superordinate accounts; if those cannot be
	 * loaded the stack trace is printed and only the user's own id is used.
	 */
	public static List<WorklistDocumentBean> showActivityButtonListByDocument(long binderId,Account user,int meOwner)
	throws Exception{
		StringBuilder sql=new StringBuilder();
		List<Object> binds=new ArrayList<Object>();
		Set<Integer> idSet = new HashSet<Integer>();
		idSet.add(user.getId());
		try {
			AccountList supers = user.getSuperordinateAccountList(0);
			for(Integer superId : supers.getIdList()){
				idSet.add(superId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// select 
		sql.append("SELECT DISTINCT actv.DEF_ACTV_ID def_actv_id,def_actv.ACTV_TITLE actv_title,def_prc.PRC_NO prc_no,def_prc2.PRC_TITLE prc_title, def_actv.ACTV_TYPE actv_type"); 
		sql.append(",def_prc.UPD_DATE upd_date");
		// from 
		sql.append(" FROM "+DOCUMENT_TABLENAME+" doc");
		sql.append(" JOIN TBL_WF_WORKLIST_ACCOUNTS acc ON doc.IACTV_ID = acc.IACTV_ID");
		sql.append(" JOIN TBL_WF_IACTV actv ON doc.IACTV_ID= actv.IACTV_ID");
		sql.append(" JOIN TBL_WF_IPRC prc ON actv.IPRC_ID = prc.IPRC_ID");
		sql.append(" JOIN TBL_WF_DEF_ACTV def_actv ON def_actv.DEF_ACTV_ID = actv.DEF_ACTV_ID");
		sql.append(" JOIN TBL_WF_DEF_PRC def_prc ON def_prc.DEF_PRC_ID = prc.DEF_PRC_ID");
		// def_prc2 joins every revision sharing the process number; the LATEST filter below keeps
		// one, so the title shown is that revision's.
		sql.append(" JOIN TBL_WF_DEF_PRC def_prc2 ON def_prc.PRC_NO = def_prc2.PRC_NO");
		// Joining the binder's record table with DEL_FLAG = 0 drops notifications for deleted
		// records.
		sql.append(" JOIN "+ String.format(TABLENAME_RELTABLE_PATTERN, binderId)+" doc_data ON doc.RECORD_ID = doc_data.RECORD_ID");
		// where	
		sql.append(" WHERE BINDER_ID= ?");
		binds.add(binderId);
		sql.append(" AND doc_data.DEL_FLAG = 0"); 
		switch (meOwner) {
			case 1:{
				// The parentheses keep case 3's OR inside the AND chain.
				sql.append(" AND (");
				// WhereinClipper appends the column condition for the id set to sql and its values
				// to binds, so SQL text and bind order stay aligned.
				WhereinClipper.singleton.makeSQL(idSet,"acc.OWNER_MID", sql, binds);
				sql.append(")");
				break;
			}
			case 2: {				
				sql.append(" AND (");
				WhereinClipper.singleton.makeSQL(idSet,"acc.PROXY_MID", sql, binds);
				sql.append(")");
				break;
			}
			case 3:{
				sql.append(" AND (");
				WhereinClipper.singleton.makeSQL(idSet,"acc.OWNER_MID", sql, binds);
				sql.append(" OR ");
				WhereinClipper.singleton.makeSQL(idSet,"acc.PROXY_MID", sql, binds);
				sql.append(")");
				break;
			}
			default:{
				break;
			}
		}
		sql.append(" AND def_prc2.PRC_REV_STATUS = 'LATEST'");
		// order
		sql.append(" ORDER BY def_prc.PRC_NO ,actv.DEF_ACTV_ID");
		List<WorklistDocumentBean> list = (List<WorklistDocumentBean>) new DatabaseSessionQueryRunner().query(
			sql.toString(),new ImprovedBeanListHandler(WorklistDocumentBean.class),binds.toArray());
		return list;
	}
	/**
	 * Runs in the caller's session so the notification commits with the activity change; the table
	 * has only non-unique indexes, so calling twice adds a second row.
	 */
	static void notifyDocuments(Session session, WfStartedActivity activityIns, BinderRecord data){
		Query q = session.createSQLQuery(INSERT_INTO_WORKLIST_DOCUMENTS);
		q.setLong(0, activityIns.getId());
		q.setLong(1, activityIns.getStartedProcess().getProcessDefinition().getNumber());
		q.setLong(2, activityIns.getActivityDefinition().getId());
		q.setLong(3, data.getBinderId());
		q.setLong(4, data.getRecordId());
		q.executeUpdate();
	}
	/**
	 * Builds a finder over notified record ids in one binder; dbId is concatenated into the select
	 * as a constant column. actvId and prcId of zero or less mean no filter, and each used filter
	 * appends "X=? AND" so the BINDER_ID clause closes the chain. For example, actvId 5, prcId 0
	 * and binder 3 give "WHERE DEF_ACTV_ID=? AND BINDER_ID=?" with binds [5, 3].
	 */
	public static SqlFormItemFinder createFormItemFinder(long dbId,long binderId,long actvId,
			AccountList principal,AccountList proxy,long prcId,String method){
		StringBuilder sqlbuf=new StringBuilder();
		List<Object> binds=new ArrayList<Object>(); 
		sqlbuf.append("SELECT "+dbId+" DB_ID,RECORD_ID");
		sqlbuf.append(" FROM "+DOCUMENT_TABLENAME+" doc");
		sqlbuf.append(" JOIN TBL_WF_WORKLIST_ACCOUNTS acc");
		sqlbuf.append(" ON doc.IACTV_ID = acc.IACTV_ID");
		sqlbuf.append(" WHERE");
		if(actvId>0){
			sqlbuf.append(" DEF_ACTV_ID=? AND");
			binds.add(actvId);
		}
		if(prcId>0){
			sqlbuf.append(" PRC_NO=? AND");
			binds.add(prcId);
		}
		sqlbuf.append(" BINDER_ID=?");
		binds.add(binderId);
		// Include the superordinate accounts of each principal/proxy user when there is at least one principal/proxy.
		if (principal.size()>0 || proxy.size()>0) {
			sqlbuf.append(" AND (");
			if (principal.size()>0) {
				Set<Integer> idSet = new HashSet<Integer>();
				for (Account user : principal.getObjectList()) {
					idSet.add(user.getId());
					try {
						AccountList supers = user.getSuperordinateAccountList(0);
						for(Integer superId : supers.getIdList()){
							idSet.add(superId);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				WhereinClipper.singleton.makeSQL(idSet,"acc.OWNER_MID", sqlbuf, binds);
				
			}
			// OR is added only when both sets contribute a condition; with neither principal nor
			// proxy there is no account filter at all.
			if(principal.size()>0 && proxy.size()>0){
				sqlbuf.append(" OR ");
			}
			if (proxy.size()>0) {
				Set<Integer> idSet = new HashSet<Integer>();
				for (Account user : proxy.getObjectList()) {
					idSet.add(user.getId());
					try {
						AccountList supers = user.getSuperordinateAccountList(0);
						for(Integer superId : supers.getIdList()){
							idSet.add(superId);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				WhereinClipper.singleton.makeSQL(idSet,"acc.PROXY_MID", sqlbuf, binds);
			}
			sqlbuf.append(")");
		}
		return new SqlFormItemFinder(sqlbuf.toString(),binds.toArray());
	}
	/**
	 * Removes every notification row for the activity instance, within the caller's session.
	 */
	public static void clearNotifications(Session s, long activityInsId){
		s.createSQLQuery("delete from "+DOCUMENT_TABLENAME+" where iactv_id = ?")
			.setLong(0, activityInsId)
			.executeUpdate();
	}
	public static SqlFormItemFinder createInProcessFinder(long dbId)
	{
		// in process items template
		final String sql = "SELECT ? DB_ID, RECORD_ID FROM "+ TABLENAME_PROCESSES + " s " + 
				" JOIN " + "TBL_WF_IPRC"+ " w on (s.iprc_id = w.iprc_id) " +
				" WHERE BINDER_ID = (SELECT BINDER_ID FROM TBL_BRD_BINDER WHERE DB_ID = ?) AND iprc_status = ? ";
		
		// dbId is bound twice, first as the selected constant and then to resolve the binder; the
		// status compared is the string form of WORKING.
		SqlFormItemFinder newTable = new SqlFormItemFinder(sql,dbId,dbId,WfStartedProcess.StartedProcessStatus.WORKING.toString());
		return newTable;
	}
	public static void init() throws Exception{
		// The property defaults to "true", and Boolean.valueOf treats any value other than "true",
		// ignoring case, as false, which skips every step here.
		if(Boolean.valueOf(System.getProperty("hibiki.system.database.check-schema-on-startup","true"))){
			TableUtils.requireTable(getTableDefinition_Permissions());
			TableUtils.requireTable(getTableDefinition_Subprocess());
			TableUtils.requireTable(getTableDefinition_Processes());
			requireWorklistDocumentTable();
			// initialize the relation registry
			Platform.getRelationRegistry();
		}
	}
	/**
	 * At most one row per record, pointing to an activity instance; IACTV_ID may be null.
	 */
	private static final String TABLENAME_PERMISSIONS = "TBL_WF_SMARTDB_ACL";
	public static TableDefinition getTableDefinition_Permissions(){
		TableDefinition tbl=new TableDefinition(TABLENAME_PERMISSIONS);
		tbl.addColumn("BINDER_ID","NUMBER(20)",false); // binderId
		tbl.addColumn("RECORD_ID","NUMBER(20)",false); // recordId
		tbl.setPrimaryKey(new String[]{"BINDER_ID","RECORD_ID"});
		tbl.addColumn("IACTV_ID", "NUMBER(20)", true); // activity instance id
		return tbl;
	}
	/**
	 * Update first and insert only when no row matched, so each record keeps a single row holding
	 * the latest activity id.
	 */
	static void linkDocumentToPermissions(Session session, long binderId, long recordId, long iactvId) {
		int rowCount = session.createSQLQuery("update "+TABLENAME_PERMISSIONS+" set iactv_id = ? where binder_id = ? and record_id = ?")
			.setLong(0, iactvId)
			.setLong(1, binderId)
			.setLong(2, recordId)
			.executeUpdate();
		if(rowCount==0)
			session.createSQLQuery("insert into "+TABLENAME_PERMISSIONS+" values(?,?,?)")
				.setLong(0, binderId)
				.setLong(1, recordId)
				.setLong(2, iactvId)
				.executeUpdate();
	}
	public static Long getActivityIdWithDocumentPermissions(long binderId, long recordId) throws SQLException{
		return new DatabaseSessionQueryRunner().query("select iactv_id from "+TABLENAME_PERMISSIONS
			+" where binder_id = ? and record_id = ?",
			ImprovedScalarHandler.longHandler, binderId, recordId);
	}

	/**
	 * Every registered row stores its root, so this returns subprocesses at all depths under the
	 * root but not the root itself.
	 */
	public static List<Long> getSubProcessIdList(long iRootPrcId) throws SQLException{
		StringBuilder sql=new StringBuilder();
		List<Object> binds=new ArrayList<Object>();
		sql.append("select isub_prc_id from tbl_wf_subprocess where iroot_prc_id = ?");
		binds.add(iRootPrcId);
		List<Long> ids=new DatabaseSessionQueryRunner().query(sql.toString(),ImprovedScalarListHandler.longListHandler,binds.toArray());
		return ids;
	}
	/**
	 * get status of the given process if it is linked to the doc
	 */
	public static String getDocumentLinkedProcessStatus(long binderId, long recordId, long processId) throws SQLException{
		// The EXISTS subquery makes the result null when the process is not linked to the record,
		// even if the process exists.
		String viewX=String.format("select 1 from %s where binder_id=? and record_id=? and iprc_id=?", TABLENAME_PROCESSES);
		String sql=String.format("select iprc_status from %s where iprc_id=? and exists (%s)", "TBL_WF_IPRC", viewX);
		// Binds follow the placeholders in textual order: the outer iprc_id first, then binder,
		// record and process id for the subquery.
		String status=new DatabaseSessionQueryRunner().query(sql, ImprovedScalarHandler.stringHandler, processId, binderId, recordId, processId);
		return status;
	}
}
