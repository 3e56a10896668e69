/*
 * Runs the paged workflow searches behind a user's application lists: processes the user started,
 * and processes whose activities the user executed or commented on, plus two history searches
 * handed to finder objects. For the two lists built here, a private method turns the
 * SearchCondition into a FROM/WHERE fragment with binds. The public method prefixes a select of
 * process ids and appends an ORDER BY built from the sort key, and a paging builder wraps the
 * result. One database session then runs the id query, stores the total on the PageBean and loads
 * detail rows for only that page's ids.
 */
package jp.co.fenritia.hibiki.smartdb.processlist;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import jp.co.fenritia.hibiki.account.synchronize.Acct;
import jp.co.fenritia.hibiki.workflow.instance.WfFinishedProcessAndActivity;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedActivity;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcess;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcessAndActivity;
import jp.co.fenritia.hibiki.workflow.process.dao.StartedActivityDAO;
import jp.co.fenritia.hibiki.workflow.process.dao.StartedProcessAndActivityDAO;
import jp.co.fenritia.hibiki.workflow.process.dao.StartedProcessDAO;
import jp.co.fenritia.hibiki.workflow.search.ProcessQueryBuilder;
import jp.co.fenritia.hibiki.workflow.search.ProcessQueryHandler;
import jp.co.fenritia.hibiki.workflow.search.ProcessQueryResult;
import jp.co.fenritia.hibiki.workflow.search.ProcessQueryUtils;
import jp.co.fenritia.hibiki.workflow.search.StartedActivityQueryFinder;
import jp.co.fenritia.hibiki.workflow.search.StartedProcessQueryFinder;
import jp.co.fenritia.hibiki.workflow.struts.PageBean;
import jp.co.fenritia.hibiki.workflow.util.SearchCondition;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.bean.SortBean;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarHandler;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarListHandler;
import jp.co.fenritia.insuite.system.rdb.QueryBuilder;
import jp.co.fenritia.insuite.system.rdb.WhereinClipper;

import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProcessListManager {
	/**
	 * Shared by the account helpers to log lookups that fail.
	 */
	private static final Log log = LogFactory.getLog(ProcessListManager.class);
	
 	/**
 	 * Builds an IN clause on the column named by keyWord that matches the account or any of its
 	 * superordinate accounts, with the ids passed as binds through WhereinClipper. On any
 	 * exception the error is logged and the builder is returned with nothing appended.
 	 */
 	private QueryBuilder makeUserListQueryBuilder(Account user,String keyWord){
		QueryBuilder qs =new QueryBuilder();
		List<Object> binds = new ArrayList<Object>();
		try {
			AccountList supers = user.getSuperordinateAccountList(0);
			List<Integer> idList = new ArrayList<Integer>();
			idList.addAll(supers.getIdList());
			// The account's own id goes into the same list, so the clause matches the account as
			// well as those above it.
			int id =user.getId();
			idList.add(id);
			String accountIn = WhereinClipper.singleton.makeSQL(idList, keyWord, binds);
			qs.append(accountIn,binds);
		} catch (Exception e) {
			log.error("failed to get superordinate accounts for user " + user, e);
		}
 		return qs;
 	}

	/**
	 * Builds an IN clause on keyWord over user ids: user-type entries are taken as they are, and
	 * every other account is replaced by its subordinate user accounts. A null or empty list
	 * yields an empty builder. An exception while expanding any entry also yields an empty
	 * builder, dropping the entries gathered so far.
	 */
	private QueryBuilder makeStarterQueryBuilder(AccountList acList,String keyWord){
		QueryBuilder sb =new QueryBuilder();
		List<Object> binds = new ArrayList<Object>();
		if(acList!=null&&(!acList.isEmpty())){
			AccountList userList = new AccountList();
			try{
				for(int i=0;i<acList.size();i++){
					Account ac = acList.getAccount(i);
					if(ac.getType()==Acct.TYPE_USER){
						userList.add(ac);
					}else{
						userList.addAll(ac.getSubordinateUserAccountList(0));
					}
			}

			}catch(Exception e){
				log.error("there is exception ",e);
				return sb;
			}
			String accountIn = WhereinClipper.singleton.makeSQL(userList.getIdList(),keyWord, binds);
			sb.append(accountIn,binds);
		}
		return sb;
 	}
	
	/**
	 * Turns a comma-separated status string into " iprc.IPRC_STATUS IN (?,...)" with one bind per
	 * value. Each value is stripped of surrounding spaces and single or double quotes and skipped
	 * if nothing remains; for example "'WORKING', FINISHED" gives IN (?,?) with binds WORKING and
	 * FINISHED. Callers check that the string is not blank first, because StringUtils.split
	 * returns null for a null string and the loop would then fail.
	 */
	private QueryBuilder makeStatusQueryBuilder(String status){
		List<Object> binds = new ArrayList<Object>();
		StringBuilder marks = new StringBuilder();
		for (String value : StringUtils.split(status, ',')) {
			String v = StringUtils.strip(value, " '\"");
			if (StringUtils.isEmpty(v)) {
				continue;
			}
			if (marks.length() > 0) {
				marks.append(",");
			}
			marks.append("?");
			binds.add(v);
		}
		QueryBuilder qb = new QueryBuilder();
		qb.append(" iprc.IPRC_STATUS IN (" + marks + ")", binds);
		return qb;
	}

	/**
	 * Maps the requested sort key to a column reference for the id queries. The start date key and
	 * any key with characters other than letters, digits, underscore and dot both become
	 * iprc.iprc_id, so only plain column names reach the ORDER BY text. A null key fails at
	 * matches.
	 */
	private String getSortKey(SortBean sort){
		String key = sort.getKey();
		if("tbl_wf_iprc.start_date".equals(key)){
			return "iprc.iprc_id";
		}
		if(!key.matches("[A-Za-z0-9_.]+")){
			return "iprc.iprc_id";
		}
 		// Table names are rewritten to the aliases used in the FROM clauses, e.g.
 		// "tbl_wf_def_prc.prc_title" becomes "proc.prc_title". Callers compare the result
 		// case-sensitively against lowercase names, so the special sort branches apply only to
 		// lowercase keys.
 		return key.replaceFirst("tbl_wf_def_prc", "proc")
 						  .replaceFirst("tbl_wf_iprc", "iprc")
 						  .replaceFirst("tbl_wf_iactv", "iactv")
 						  .replaceFirst("tbl_wf_def_actv", "actv")
 						  .replaceFirst("tbl_wf_iexec", "iexec");
	}


	/**
	 * Lists running activities for the history view. The condition is converted into a
	 * StartedActivityQueryFinder, whose search yields the page's activity ids and the total found.
	 * The activities for those ids are then loaded on the same session, which is closed in finally
	 * even when a query throws.
	 */
	public List<WfStartedActivity> searchHistoryRunningApplication(Account user, SearchCondition cond, SortBean sort,
			PageBean page) throws SQLException {
		StartedActivityQueryFinder finder = ProcessQueryUtils.convertToActivityQueryFinder(user, cond, sort, page);

		DatabaseSession db = null;
		try {
			db = Application.getHibikiApplication().getDatabaseSession();
			ProcessQueryResult qr = finder.search(db);
			// The total across all pages is recorded, not the size of this page.
			page.setRecordCount(qr.foundRows);

			List<Long> idList = qr.getIdListResult();

			return new StartedActivityDAO().loadStartedActivity(idList, db);
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Same flow as searchHistoryRunningApplication, but through a StartedProcessQueryFinder and
	 * loading WfStartedProcess rows.
	 */
	public List<WfStartedProcess> searchHistoryFinishedApplication(Account user, SearchCondition cond, SortBean sort,
			PageBean page) throws SQLException {

		StartedProcessQueryFinder finder = ProcessQueryUtils.convertToProcessQueryFinder(user, cond, sort, page);

		DatabaseSession db = null;
		try {
			db = Application.getHibikiApplication().getDatabaseSession();
			ProcessQueryResult qr = finder.search(db);
			page.setRecordCount(qr.foundRows);

			List<Long> idList = qr.getIdListResult();
			return new StartedProcessDAO().loadStartedProcess(idList, db);
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Builds "from ... WHERE ..." for processes started by user, joining only the tables that the
	 * active conditions or the sort key reference. Each non-empty condition group is appended as "
	 * (group) AND", and the trailing AND is cut off at the end.
	 */
	private QueryBuilder searchStartedApplicationIdSQL(Account user,
			SearchCondition cond, String sortKey) {

		QueryBuilder sql = new QueryBuilder();

		// 标题
		QueryBuilder sqlTitle = new QueryBuilder();
		String searchTitle = cond.getSearchTitle();
		if (searchTitle != null && searchTitle.length() > 0) {
			sqlTitle.appendLike_substring("iprc.IPRC_TITLE", searchTitle);
			sqlTitle.append(" OR ");
			sqlTitle.appendLike_substring("proc.PRC_TITLE", searchTitle);
		}
		// 流程实例条件
		QueryBuilder sqlProc = new QueryBuilder();
		// The starter restriction is always added, so sqlProc is never empty and the WHERE always
		// holds at least one group ending in AND for the final trim to remove.
		sqlProc.append("iprc.IPRC_STARTER = ?", user.getId());

		if (StringUtils.isNotBlank(cond.getString("status"))) {
			// Side effect: the caller's condition is changed so that status WAITING is searched as
			// WORKING; makeStatusQueryBuilder strips the added quotes again.
			if (cond.getString("status").equals("WAITING")) {
				cond.putValue("status", "'WORKING'");
			}
			if (!sqlProc.isEmpty()) {
				sqlProc.append(" AND ");
			}
			QueryBuilder statusQb = makeStatusQueryBuilder(cond.getString("status"));
			sqlProc.append(statusQb.getSQL(), statusQb.getBinds());
		}

		QueryBuilder sqlActv = new QueryBuilder();
		// getBoolean gives a Boolean that may be null, so it is checked before unboxing. Each
		// selected owner account adds an EXISTS test on TBL_WF_WORKLIST_ACCOUNTS that matches
		// OWNER_MID against that account or its superordinates. The tests are joined with OR, so a
		// match on any one account is enough. anyoneActvOwnerList must be non-null when the flag
		// is set.
		if (cond.getBoolean("searchAnyoneActvOwner")!=null&&cond.getBoolean("searchAnyoneActvOwner")) {
			AccountList acList = cond.getAccountList("anyoneActvOwnerList");
			for(int i=0;i<acList.size();i++){
				Account ac = (Account) acList.get(i);
				QueryBuilder userList = this.makeUserListQueryBuilder(ac, "account.OWNER_MID");
				if (i != 0) {
					 sqlActv.append(" OR ");
				}
				sqlActv.append(" exists (SELECT * FROM TBL_WF_WORKLIST_ACCOUNTS account "
									+ "WHERE account.IACTV_ID = iactv.IACTV_ID AND "+ userList.getSQL() + ")",userList.getBinds());
			}
		}

		QueryBuilder sqlActv2 = new QueryBuilder();
		// Same as the owner filter, but matches PROXY_MID for the accounts in anyoneActvProxyList.
		if (cond.getBoolean("searchAnyoneActvProxy")!=null&&cond.getBoolean("searchAnyoneActvProxy")) {
			AccountList acList = cond.getAccountList("anyoneActvProxyList");
			for(int i=0;i<acList.size();i++){
				Account ac = (Account) acList.get(i);
				QueryBuilder userList = this.makeUserListQueryBuilder(ac, "account.PROXY_MID ");
				if (i != 0) {
					sqlActv2.append(" OR ");
				}
				sqlActv2
						.append(" exists (SELECT * FROM TBL_WF_WORKLIST_ACCOUNTS account WHERE account.IACTV_ID = iactv.IACTV_ID AND  "	+ userList.getSQL() + ")",userList.getBinds());
			}
		}

		// 只取根流程（排除子流程）
		QueryBuilder sqlTargetProcess = new QueryBuilder();
		// Root processes are those that never appear as ISUB_PRC_ID in TBL_WF_SUBPROCESS.
		if (BooleanUtils.isTrue(cond.getBoolean("onlyRootProcess"))) {
			sqlTargetProcess
					.append("not exists (SELECT 'x' FROM TBL_WF_SUBPROCESS WHERE iprc.IPRC_ID = ISUB_PRC_ID)");
		}

		// 日期条件
		QueryBuilder sqlDate = new QueryBuilder();
		// Lower date bounds are inclusive and upper bounds exclusive; the dates are bound as the
		// strings held in the condition.
		if (cond.getString("searchProcStartDateFrom") != null) {
			sqlDate.append("iprc.START_DATE >= ?",cond.getString("searchProcStartDateFrom") );
		}
		if (cond.getString("searchProcStartDateTo") != null) {
			if (!sqlDate.isEmpty())
				sqlDate.append(" AND ");
			sqlDate.append("iprc.START_DATE < ?",cond.getString("searchProcStartDateTo"));
		}
		if (cond.getString("searchProcEndDateFrom") != null) {
			if (!sqlDate.isEmpty())
				sqlDate.append(" AND ");
			sqlDate.append("iprc.END_DATE >= ?",cond.getString("searchProcEndDateFrom"));
		}
		if (cond.getString("searchProcEndDateTo") != null) {
			if (!sqlDate.isEmpty())
				sqlDate.append(" AND ");
			sqlDate.append("iprc.END_DATE < ?",cond.getString("searchProcEndDateTo"));
		}

		sql.append("from tbl_wf_iprc iprc ");

		// proc is joined only for the title filter or the title sort, the only places in this
		// query that use that alias.
		if (!sqlTitle.isEmpty() || sortKey.equals("proc.prc_title")) {
			sql.append("join tbl_wf_def_prc proc on iprc.def_prc_id = proc.def_prc_id " );
		}
		// The left join keeps only WAITING activities, so processes without one still appear with
		// null activity columns. The owner and proxy EXISTS tests and the two activity-based sort
		// keys need this join.
		if (!sqlActv.isEmpty() || sortKey.equals("iactv.iactv_start_date")||!sqlActv2.isEmpty() ||sortKey.equals("actv.actv_title")) {
			sql.append("left join tbl_wf_iactv iactv on (iprc.iprc_id =iactv.iprc_id and iactv.iactv_status = 'WAITING') ");
		}
		// actv hangs off iactv, which the previous condition already joins when sorting by
		// actv.actv_title.
		if(sortKey.equals("actv.actv_title")){
			sql.append(" LEFT JOIN tbl_wf_def_actv actv on (iactv.def_actv_id =actv.def_actv_id) ");
		}
		sql.append(" WHERE ");

		if (!sqlTitle.isEmpty()) {
			sql.append(" (").append(sqlTitle).append(") AND");
		}
		if (!sqlProc.isEmpty()) {
			sql.append(" (").append(sqlProc).append(") AND");
		}
		if (!sqlActv.isEmpty()) {
			sql.append(" (").append(sqlActv).append(") AND");
		}
		if(!sqlActv2.isEmpty()){
			sql.append(" (").append(sqlActv2).append(") AND");
		}
		if (!sqlTargetProcess.isEmpty()) {
			sql.append(" (").append(sqlTargetProcess).append(") AND");
		}
		if (!sqlDate.isEmpty()) {
			sql.append(" (").append(sqlDate).append(") AND");
		}
		// Every group ends in " AND" and the starter group is always present, so the last "AND" is
		// the trailing one. For example, " WHERE  (iprc.IPRC_STARTER = ?) AND" becomes " WHERE
		// (iprc.IPRC_STARTER = ?) ". The binds gathered in sql carry over to the trimmed builder.
		int splitIndex = sql.getSQL().lastIndexOf("AND");
		QueryBuilder qb = new QueryBuilder();
		qb.append(sql.getSQL().substring(0,splitIndex), sql.getBinds());
		return  qb;
	}

	/**
	 * Pages through the processes the user started. The id query is SELECT iprc.iprc_id plus any
	 * sort columns, followed by the fragment from searchStartedApplicationIdSQL and an ORDER BY.
	 * Details are loaded only when the total is positive, and the total is written to page even
	 * when it is zero.
	 */
	public List<WfStartedProcessAndActivity> searchStartedApplication(
			Account user, SearchCondition cond, SortBean sort, PageBean page) throws SQLException {
		String strSortKey = getSortKey(sort);
		QueryBuilder whereIdSqlBuilder = searchStartedApplicationIdSQL(user, cond, strSortKey);
 		String strPrcIdSql ="SELECT iprc.iprc_id ";
 		String orderSql =" ORDER BY ";
 		// Order 1 means ASC, anything else DESC. For example, with key iprc.end_date descending,
 		// the select gains sort_val and null_sort_val and the clause becomes " ORDER BY
 		// null_sort_val DESC,sort_val  DESC ". With key actv.actv_title ascending it becomes "
 		// ORDER BY  null_sort_val  ASC ,sort_val  ASC ,iprc.iprc_id DESC".
 		if(strSortKey.equals("iprc.iprc_status")){
 			strPrcIdSql+=", case iprc.iprc_status when 'WORKING' then 0 when 'FINISHED' then 1 when 'BROKEN' then 2 else 3 end ";
 			orderSql += strSortKey;
 		}else if(strSortKey.equals("iactv.iactv_start_date")){
 			// null_sort_val is 0 for BROKEN, FINISHED or ABORTED processes and for a missing or
 			// empty activity start date, else 1. Sorting it DESC places processes with a dated
 			// waiting activity first, whatever direction was chosen.
 			strPrcIdSql +=", iactv.iactv_start_date AS sort_val,CASE WHEN iprc.iprc_status='BROKEN' OR iprc.iprc_status='FINISHED' or iprc.iprc_status='ABORTED' THEN 0 WHEN iactv.IACTV_START_DATE IS NULL THEN 0 WHEN iactv.IACTV_START_DATE = '' THEN 0 ELSE 1  END AS null_sort_val ";
 			orderSql+=" null_sort_val DESC,";
 		}else if(strSortKey.equals("iprc.end_date")){
 			// Processes with an end date rank ahead of those without, whatever direction was
 			// chosen.
 			strPrcIdSql +=", iprc.end_date AS sort_val,CASE WHEN iprc.end_date IS NULL THEN 0 WHEN iprc.end_date = '' THEN 0 ELSE 1  END AS null_sort_val ";
 			orderSql+=" null_sort_val DESC,";
 		}else if(strSortKey.equals("iprc.start_date")){
 			orderSql+= " iprc.iprc_id ";
 		}else if(strSortKey.equals("actv.actv_title")){
 			// Here null_sort_val ranks by status: 0 for any other status, then FINISHED 1, BROKEN
 			// 2, ABORTED 3. It follows the chosen direction and comes before the activity title
 			// itself.
 			strPrcIdSql+=", actv.actv_title as sort_val,CASE WHEN iprc.iprc_status='FINISHED' THEN 1 WHEN iprc.iprc_status='BROKEN' THEN 2 WHEN iprc.iprc_status='ABORTED' THEN 3 else 0 END AS null_sort_val  ";
 			orderSql+=" null_sort_val "+ (sort.getOrder() == 1 ? " ASC ":" DESC ")+",";
 		}else{
 			orderSql += strSortKey;
 		}
 		String s = sort.getOrder() == 1? " ASC " : " DESC ";
 		if(strSortKey.equals("iactv.iactv_start_date")||strSortKey.equals("iprc.end_date")||strSortKey.equals("actv.actv_title")){
 			orderSql += "sort_val ";
 		}
 		orderSql += s;
 		// Every sort except end date ends with iprc.iprc_id DESC as a tiebreaker.
 		if(!strSortKey.equals("iprc.end_date")){
 			orderSql +=",iprc.iprc_id DESC";
 		}
		// The select and ORDER BY text hold no placeholders, so the WHERE fragment's binds are the
		// whole bind list for the id query.
		QueryBuilder sql = new QueryBuilder(strPrcIdSql).append(whereIdSqlBuilder);
		sql.append(orderSql);
		// Passes page.getFirstIndex() - 1 along with the page size; e.g. first index 21 with 20
		// per page passes 20 and 20.
		ProcessQueryBuilder builder = new ProcessQueryBuilder("iprc_id",page.getFirstIndex() - 1, page.getNumberPerPage());
		List<Object> idBinds = new ArrayList<Object>();
		Collections.addAll(idBinds, whereIdSqlBuilder.getBinds());
 		builder.build(sql.getSQL(), idBinds);
 		ProcessQueryHandler handler = new ProcessQueryHandler("iprc_id",builder.getExtraRowFlag());
 		DatabaseSession db =null;
 		try{
 			db = Application.getHibikiApplication().getDatabaseSession();
 			DatabaseSessionQueryRunner q =new DatabaseSessionQueryRunner(db);
 			ProcessQueryResult queryResult =null;
 			// On Oracle the handler reads the ids and the total from the paged result itself.
 			// Elsewhere the ids come from a plain list query, and the total comes from "select
 			// found_rows()", which reports on the previous statement of the same connection.
 			// Nothing may run on db between the two queries.
 			if (ProcessQueryUtils.isOracle()) {
 				queryResult = q.query(builder.getSql(), handler, builder.getBinds());
 			} else {
	 			queryResult = handler.getInstanceQueryResult();
	 			queryResult.getIdListResult().addAll((Collection<? extends Long>)q.query(builder.getSql(),(ResultSetHandler)ImprovedScalarListHandler.longListHandler,builder.getBinds()));
	 			queryResult.foundRows = (Integer)q.query("select found_rows()", (ResultSetHandler)ImprovedScalarHandler.integerHandler) ;
 			}
 			page.setRecordCount(queryResult.foundRows);
 			List<WfStartedProcessAndActivity> list =new ArrayList<WfStartedProcessAndActivity>();
 			// With no match the detail query is skipped and an empty list is returned.
 			if(queryResult.foundRows>0){
				StringBuffer baseSql = new StringBuffer();
				baseSql.append("SELECT iprc.iprc_id,");
				baseSql.append("proc.def_prc_id,");
				baseSql.append("proc.PRC_NO,");
				baseSql.append("iprc.iprc_status,");
				baseSql.append("iprc.iprc_title,");
				baseSql.append("proc.prc_title,");
				baseSql.append("iactv.iactv_id,");
				baseSql.append("actv.ACTV_TITLE,");
				baseSql.append("actv.actv_type,");
				baseSql.append("iactv.iactv_start_date,");
				baseSql.append("iprc.start_date,");
				baseSql.append("iprc.end_date,");
				// For root-only searches the parent id is the constant 0; otherwise a scalar
				// subquery on TBL_WF_SUBPROCESS finds it, giving null for a process with no parent
				// row.
				if (BooleanUtils.isTrue(cond.getBoolean("onlyRootProcess"))) {
					baseSql.append("iprc.iprc_starter,0 as iparent_process_id ");
				} else {
					baseSql.append("iprc.iprc_starter,");
					baseSql.append("(select subp.IPARENT_PRC_ID FROM TBL_WF_SUBPROCESS subp WHERE iprc.IPRC_ID = subp.ISUB_PRC_ID) as iparent_process_id ");
				}
				// The detail FROM always joins the definition, the waiting activity and its
				// definition, regardless of which joins the id query needed.
				StringBuffer whereSql = new StringBuffer(); // 流程实例信息取得。
				whereSql.append("FROM TBL_WF_IPRC iprc ");
				whereSql.append("JOIN TBL_WF_DEF_PRC PROC ");
				whereSql.append("ON iprc.DEF_PRC_ID = proc.DEF_PRC_ID ");
				whereSql.append("LEFT JOIN TBL_WF_IACTV iactv ");
				whereSql.append("ON (iprc.IPRC_ID       =iactv.IPRC_ID ");
				whereSql.append("AND iactv.IACTV_STATUS = 'WAITING') ");
				whereSql.append("LEFT JOIN TBL_WF_DEF_ACTV actv ");
				whereSql.append("ON actv.DEF_ACTV_ID = iactv.DEF_ACTV_ID WHERE 1=1 ");
				StartedProcessAndActivityDAO dao = new StartedProcessAndActivityDAO();
				// The page's ids restrict the detail rows; the extra bind list is empty because
				// this SQL has no placeholders.
				list = dao.loadStartedProcessAndActivity(baseSql.toString(),whereSql.toString(),queryResult.getIdListResult(), new ArrayList<Object>(), db);
			}
			return list;
 		}finally{
 			if(db!=null){
 				db.close();
 			}
 		}
	}

	/**
	 * Pages through processes the user executed or commented on. It uses the same ordering and
	 * paging steps as searchStartedApplication, with the fragment from
	 * searchFinishedApplicationIdSQL, then loads details for the page's ids.
	 */
	public List<WfFinishedProcessAndActivity> searchFinishedApplication(
			Account user, SearchCondition cond, SortBean sort,
			PageBean page) throws SQLException {
		String strSortKey = getSortKey(sort);
		QueryBuilder whereIdSqlBuilder = searchFinishedApplicationIdSQL(user, cond, strSortKey);
 		String strPrcIdSql ="SELECT iprc.iprc_id ";
 		String orderSql =" ORDER BY ";
 		// These ordering branches repeat those of searchStartedApplication, and the two must be
 		// kept in step for both lists to sort alike.
 		if(strSortKey.equals("iprc.iprc_status")){
 			strPrcIdSql+=", case iprc.iprc_status when 'WORKING' then 0 when 'FINISHED' then 1 when 'BROKEN' then 2 else 3 end ";
 			orderSql += strSortKey;
 		}else if(strSortKey.equals("iactv.iactv_start_date")){
 			strPrcIdSql +=", iactv.iactv_start_date AS sort_val,CASE WHEN iprc.iprc_status='BROKEN' OR iprc.iprc_status='FINISHED' or iprc.iprc_status='ABORTED' THEN 0 WHEN iactv.IACTV_START_DATE IS NULL THEN 0 WHEN iactv.IACTV_START_DATE = '' THEN 0 ELSE 1  END AS null_sort_val ";
 			orderSql+=" null_sort_val DESC,";
 		}else if(strSortKey.equals("iprc.end_date")){
 			strPrcIdSql +=", iprc.end_date AS sort_val,CASE WHEN iprc.end_date IS NULL THEN 0 WHEN iprc.end_date = '' THEN 0 ELSE 1  END AS null_sort_val ";
 			orderSql+=" null_sort_val DESC,";
 		}else if(strSortKey.equals("iprc.start_date")){
 			orderSql+= " iprc.iprc_id ";
 		}else if(strSortKey.equals("actv.actv_title")){
 			strPrcIdSql+=", actv.actv_title as sort_val,CASE WHEN iprc.iprc_status='FINISHED' THEN 1 WHEN iprc.iprc_status='BROKEN' THEN 2 WHEN iprc.iprc_status='ABORTED' THEN 3 else 0 END AS null_sort_val  ";
 			orderSql+=" null_sort_val "+ (sort.getOrder() == 1 ? " ASC ":" DESC ")+",";
 		}else{
 			orderSql += strSortKey;
 		}
 		String s = sort.getOrder() == 1? " ASC " : " DESC ";
 		if(strSortKey.equals("iactv.iactv_start_date")||strSortKey.equals("iprc.end_date")||strSortKey.equals("actv.actv_title")){
 			orderSql += "sort_val ";
 		}
 		orderSql += s;
 		if(!strSortKey.equals("iprc.end_date")){
 			orderSql +=",iprc.iprc_id DESC";
 		}
		QueryBuilder sql = new QueryBuilder(strPrcIdSql).append(whereIdSqlBuilder);
		sql.append(orderSql);
		ProcessQueryBuilder builder = new ProcessQueryBuilder("iprc_id",page.getFirstIndex() - 1, page.getNumberPerPage());
		List<Object> idBinds = new ArrayList<Object>();
		Collections.addAll(idBinds, whereIdSqlBuilder.getBinds());
 		builder.build(sql.getSQL(), idBinds);
 		ProcessQueryHandler handler = new ProcessQueryHandler("iprc_id",builder.getExtraRowFlag());
 		DatabaseSession db =null;
 		try{
 			db = Application.getHibikiApplication().getDatabaseSession();
 			DatabaseSessionQueryRunner q =new DatabaseSessionQueryRunner(db);
 			ProcessQueryResult queryResult =null;
 			if (ProcessQueryUtils.isOracle()) {
 				queryResult = q.query(builder.getSql(), handler, builder.getBinds());
 			} else {
	 			queryResult = handler.getInstanceQueryResult();
	 			queryResult.getIdListResult().addAll((Collection<? extends Long>)q.query(builder.getSql(),(ResultSetHandler)ImprovedScalarListHandler.longListHandler,builder.getBinds()));
	 			queryResult.foundRows = (Integer)q.query("select found_rows()", (ResultSetHandler)ImprovedScalarHandler.integerHandler) ;
 			}
 			page.setRecordCount(queryResult.foundRows);
 			List<WfFinishedProcessAndActivity> list =new ArrayList<WfFinishedProcessAndActivity>();
 			if(queryResult.foundRows>0){
				// binds is filled by WhereinClipper with the page's ids for the IN clause of
				// derived table A and is handed to the DAO with the SQL.
				List<Object> binds = new ArrayList<Object>();
				StringBuffer baseSql = new StringBuffer();
				baseSql.append("SELECT iprc.iprc_id,");
				baseSql.append("proc.def_prc_id,");
				baseSql.append("proc.PRC_NO,");
				baseSql.append("iprc.iprc_status,");
				baseSql.append("iprc.iprc_title,");
				baseSql.append("proc.prc_title,");
				baseSql.append("iactv.iactv_id,");
				baseSql.append("actv.ACTV_TITLE,");
				baseSql.append("actv.actv_type,");
				baseSql.append("iactv.iactv_start_date,");
				baseSql.append("iprc.start_date,");
				baseSql.append("iprc.end_date,");
				baseSql.append("doc.binder_id,");
				baseSql.append("iprc.iprc_starter ");
				StringBuffer whereSql = new StringBuffer();
				whereSql.append("From TBL_WF_IACTV iactv,");
				whereSql.append("TBL_WF_DEF_ACTV actv,");
				whereSql.append("TBL_WF_DEF_PRC PROC ");
				// The definition's SMARTDB mapping is left joined, so binder_id is null for
				// definitions without one.
				whereSql.append("LEFT JOIN TBL_WF_DEF_PRC_SMARTDB doc ON PROC.DEF_PRC_ID=doc.DEF_PRC_ID, ");
				whereSql.append("TBL_WF_IPRC iprc ,");

				// Derived table A picks, for each process on this page, the activity with the
				// highest iactv_id. The join on iactv.iactv_id = a.iactv_id then ties each process
				// to that single activity and its definition.
				whereSql.append("(select iactv.iprc_id , ");
				whereSql.append("max(iactv.iactv_id) as iactv_id ");
				whereSql.append("from TBL_WF_IACTV iactv ");
				whereSql.append("where ");
				whereSql.append(WhereinClipper.singleton.makeSQL(queryResult.getIdListResult(),"iactv.iprc_id", binds));

				whereSql.append("GROUP BY iactv.iprc_id) A ");

				whereSql.append("WHERE ");
				whereSql.append("actv.DEF_ACTV_ID = iactv.DEF_ACTV_ID AND ");
				whereSql.append("iprc.IPRC_ID = iactv.IPRC_ID AND ");
				whereSql.append("iprc.DEF_PRC_ID = proc.DEF_PRC_ID  AND iactv.iactv_id = a.iactv_id ");
				StartedProcessAndActivityDAO dao = new StartedProcessAndActivityDAO();
				list = dao.loadFinishedProcessAndActivity(baseSql.toString(),whereSql.toString(),queryResult.getIdListResult(), binds, db);
			}
			return list;
 		}finally{
 			if(db!=null){
 				db.close();
 			}
 		}
	}

	/**
	 * Builds " FROM ... WHERE iprc.iprc_id = a.iprc_id" plus " AND (group)" for each non-empty
	 * condition, so no trailing AND needs trimming. The user is tied in through derived table a,
	 * the distinct processes holding an activity the user executed or commented on, not through
	 * the starter column.
	 */
	private QueryBuilder searchFinishedApplicationIdSQL(Account user,
			SearchCondition cond, String strSortKey) {

		// 标题
		QueryBuilder sqlTitle = new QueryBuilder();
		String searchTitle = cond.getSearchTitle();
		if (searchTitle != null && searchTitle.length() > 0) {
			sqlTitle.appendLike_substring("iprc.IPRC_TITLE", searchTitle);
			sqlTitle.append(" OR ");
			sqlTitle.appendLike_substring("proc.PRC_TITLE", searchTitle);
		}

		// 流程实例条件
		QueryBuilder sqlProc = new QueryBuilder();
		// Starter filtering here is optional and by account list; makeStarterQueryBuilder expands
		// the list to user ids, and the result is wrapped in parentheses.
		if (cond.getBoolean("searchAnyoneProcStarter")!=null&&cond.getBoolean("searchAnyoneProcStarter")) {
			AccountList acList = cond.getAccountList("anyoneProcStarterList");

			QueryBuilder qb = makeStarterQueryBuilder(acList, "iprc.IPRC_STARTER");

			sqlProc.append("(" + qb.getSQL() + ")", qb.getBinds());
		}

		// Unlike the started search, a WAITING status is passed through unchanged.
		if (StringUtils.isNotBlank(cond.getString("status"))) {
			if (!sqlProc.isEmpty()) {
				sqlProc.append(" AND ");
			}
			QueryBuilder statusQb = makeStatusQueryBuilder(cond.getString("status"));
			sqlProc.append(statusQb.getSQL(), statusQb.getBinds());
		}

		// 任务的执行者
		QueryBuilder sqlActv2 = new QueryBuilder();
		// The same OR-joined EXISTS tests on owner and proxy as the started search, against the
		// iactv alias joined below.
		if (cond.getBoolean("searchAnyoneActvOwner")!=null&&cond.getBoolean("searchAnyoneActvOwner")) {
				AccountList acList = cond.getAccountList("anyoneActvOwnerList");
				for(int i=0;i<acList.size();i++){
					Account ac = (Account) acList.get(i);
					QueryBuilder userList =this.makeUserListQueryBuilder(ac,"account.OWNER_MID");
					if (i != 0) {
						sqlActv2.append(" OR ");
					}
					sqlActv2.append(" exists (SELECT 'x' FROM TBL_WF_WORKLIST_ACCOUNTS account WHERE account.IACTV_ID = iactv.IACTV_ID AND " +
						userList.getSQL() + ")",userList.getBinds());
					}
		}

		// 任务的代理人
		QueryBuilder sqlActv3 = new QueryBuilder();
		if (cond.getBoolean("searchAnyoneActvProxy")!=null&&cond.getBoolean("searchAnyoneActvProxy")) {
			AccountList acList = cond.getAccountList("anyoneActvProxyList");
			for(int i=0;i<acList.size();i++){
				Account ac = (Account) acList.get(i);
				QueryBuilder userList = this.makeUserListQueryBuilder(ac,"account.PROXY_MID");
				if (i != 0) {
					sqlActv3.append(" OR ");
				}
				sqlActv3.append(" exists (SELECT 'x' FROM TBL_WF_WORKLIST_ACCOUNTS account WHERE account.IACTV_ID = iactv.IACTV_ID AND " +
					userList.getSQL() + ")",userList.getBinds());
				}
		}

		// 日期条件
		QueryBuilder sqlDate = new QueryBuilder();
		if (cond.getString("searchProcStartDateFrom") != null) {
			sqlDate.append("iprc.START_DATE >= ?",cond.getString("searchProcStartDateFrom") );
		}
		if (cond.getString("searchProcStartDateTo") != null) {
			if (!sqlDate.isEmpty())
				sqlDate.append(" AND ");
			sqlDate.append("iprc.START_DATE < ?",cond.getString("searchProcStartDateTo"));
		}
		if (cond.getString("searchProcEndDateFrom") != null) {
			if (!sqlDate.isEmpty())
				sqlDate.append(" AND ");
			sqlDate.append("iprc.END_DATE >= ?",cond.getString("searchProcEndDateFrom"));
		}
		if (cond.getString("searchProcEndDateTo") != null) {
			if (!sqlDate.isEmpty())
				sqlDate.append(" AND ");
			sqlDate.append("iprc.END_DATE < ?",cond.getString("searchProcEndDateTo"));
		}

		// Comment rows for the executor union: ASK comments written by the user, plus ANSWER
		// comments by the user whose TBL_WF_WORKLIST_COMMENTERS row matches by activity, execution
		// row number and commenter and is FINISHED. ICOMMENTER is aliased IEXEC_EXECUTOR so the
		// columns line up with the TBL_WF_IEXEC branch. The int user id is concatenated into the
		// text.
		String commmentSql = "SELECT icomment.IACTV_ID IACTV_ID,icomment.ICOMMENTER IEXEC_EXECUTOR ";
		commmentSql+=" FROM TBL_WF_ICOMMENT icomment \n";
		commmentSql+=" WHERE icomment.ICOMMENT_TYPE='"+ "ASK"+"' \n";
		commmentSql+=" AND icomment.icommenter=" +user.getId();
		commmentSql+=" UNION ALL \n";
		commmentSql+="SELECT icomment.IACTV_ID IACTV_ID, icomment.ICOMMENTER IEXEC_EXECUTOR ";
		commmentSql+=" FROM TBL_WF_ICOMMENT icomment , TBL_WF_WORKLIST_COMMENTERS commenters \n";
		commmentSql+=" WHERE icomment.IACTV_ID=commenters.IACTV_ID and icomment.IEXEC_ROWNUM=commenters.EXEC_ROWNUM  and icomment.ICOMMENTER = commenters.COMMENTER_MID  and commenters.COMMENT_STATUS='FINISHED' and icomment.ICOMMENT_TYPE='"+"ANSWER"+"'";
		// The closing ") iexec" ends the parenthesis opened in execSql, so this string only forms
		// valid SQL when spliced there.
		commmentSql+=" AND icomment.icommenter=" +user.getId()+") iexec ";

		String execSql =" tbl_wf_iprc iprc ";
		// Each join is added only when a condition group or the sort column selected by
		// searchFinishedApplication uses its alias.
		if(StringUtils.isNotEmpty(searchTitle) || strSortKey.equals("proc.prc_title")) {
			execSql+=" JOIN tbl_wf_def_prc PROC ON iprc.def_prc_id = proc.def_prc_id ";
		}
		if((cond.getBoolean("searchAnyoneActvOwner")!=null&&cond.getBoolean("searchAnyoneActvOwner")) ||(cond.getBoolean("searchAnyoneActvProxy")!=null&&cond.getBoolean("searchAnyoneActvProxy")) || strSortKey.equals("iactv.iactv_start_date") || strSortKey.equals("actv.actv_title")) {
			execSql+=" LEFT JOIN tbl_wf_iactv iactv ON (iprc.iprc_id =iactv.iprc_id AND iactv.iactv_status = 'WAITING') ";
		}
		if(strSortKey.equals("actv.actv_title")){
			execSql+=" LEFT JOIN tbl_wf_def_actv actv ON (iactv.def_actv_id =actv.def_actv_id) ";
		}
		// a maps each activity id from the executor union to its process and removes duplicates
		// with DISTINCT, so a process appears once however often the user acted on it.
		execSql+=", (SELECT DISTINCT iactv.iprc_id AS iprc_id FROM tbl_wf_iactv iactv, (SELECT IACTV_ID,IEXEC_EXECUTOR FROM TBL_WF_IEXEC WHERE IEXEC_EXECUTOR="+user.getId()+" UNION ALL "+commmentSql+" WHERE iactv.iactv_id  = iexec.iactv_id ) a ";
		execSql+=" WHERE iprc.iprc_id =a.iprc_id  ";
		QueryBuilder sql = new QueryBuilder();
		sql.append(" FROM "+execSql);
		if (!sqlTitle.isEmpty()) {
			sql.append(" AND (").append(sqlTitle).append(")");
		}

		if (!sqlProc.isEmpty()) {//流程发起人或状态
			sql.append(" AND (").append(sqlProc).append(")");
		}
		if (!sqlActv2.isEmpty()) {//任务承办权限人
			sql.append(" AND (").append(sqlActv2).append(")");
		}
		if (!sqlActv3.isEmpty()) {//任务代理权限人
			sql.append(" AND (").append(sqlActv3).append(")");
		}

		if (!sqlDate.isEmpty()) {//日期条件
			sql.append(" AND (").append(sqlDate).append(")");
		}
		return sql;
	}

	/**
	 * A null list is passed on as a null array, which works only for SQL without placeholders.
	 */
	public static String fillSql(String sql, List<Object> binds) {
		return fillSql(sql, (binds != null) ? binds.toArray() : null);
	}

	/**
	 * Returns sql with each '?' replaced by the next bind in order. Numbers are inserted as they
	 * are, other non-null values in single quotes via toString, and null as NULL; e.g. "a = ? AND
	 * b = ?" with 5 and "x" gives "a = 5 AND b = 'x'". A null sql gives "".
	 */
	public static String fillSql(String sql, Object[] binds) {
		if (sql == null) return "";
		StringBuilder s = new StringBuilder();
		int count = 0;
		for (int index = 0; index < sql.length(); index++) {
			char ch = sql.charAt(index);
			// Every '?', including one inside a quoted literal, consumes a bind. More placeholders
			// than binds throws ArrayIndexOutOfBoundsException, and extra binds are ignored.
			if (ch == '?') {
				Object obj = binds[count];
				if (obj instanceof Number) {
					s.append(obj);
				} else if (obj instanceof CharSequence) {
					s.append('\'').append(obj).append('\'');
				} else if (obj != null) {
					s.append('\'').append(obj.toString()).append('\'');
				} else {
					s.append("NULL");
				}
				count++;
			} else {
				s.append(ch);
			}
		}
        return s.toString();
    }
}
