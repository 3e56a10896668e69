/*
 * Serves the REST v1 workflow endpoints. It reads process instances and definitions through the
 * SmartdbAPI, runs paged and sorted list searches (finished, history, started, startable and
 * favorite processes), and wraps the results in REST beans. Each search turns request strings into
 * a SortBean, a PageBean and a SearchCondition: sort text such as "Key:ASC" is checked against the
 * static key tables and mapped to a column, comma lists of account ids become AccountList values,
 * and date bounds are reparsed in the request time zone. The static tables are filled once in
 * static initializers and are only read afterward. Other methods start processes, check sanction
 * routes and viewing rights, and add or remove favorites for the request account.
 */
package jp.co.fenritia.hibiki.rest.v1.util;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.UriInfo;

import jp.co.fenritia.hibiki.api.workflow.ProcessInstance;
import jp.co.fenritia.hibiki.api.workflow.ProcessManager;
import jp.co.fenritia.hibiki.api.workflow.StartProcessOptions;
import jp.co.fenritia.hibiki.insuite.history.AccountHistoryTool;
import jp.co.fenritia.hibiki.rest.system.RestErrorException;
import jp.co.fenritia.hibiki.rest.v1.bean.Binder;
import jp.co.fenritia.hibiki.rest.v1.bean.Categories;
import jp.co.fenritia.hibiki.rest.v1.bean.Category;
import jp.co.fenritia.hibiki.rest.v1.bean.Document;
import jp.co.fenritia.hibiki.rest.v1.bean.FinishedProcess;
import jp.co.fenritia.hibiki.rest.v1.bean.FinishedProcesses;
import jp.co.fenritia.hibiki.rest.v1.bean.HistoryProcess;
import jp.co.fenritia.hibiki.rest.v1.bean.HistoryProcesses;
import jp.co.fenritia.hibiki.rest.v1.bean.Processes;
import jp.co.fenritia.hibiki.rest.v1.bean.StartedProcess;
import jp.co.fenritia.hibiki.rest.v1.bean.StartedProcesses;
import jp.co.fenritia.hibiki.rest.v1.bean.View;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerFactory;
import jp.co.fenritia.hibiki.smartdb.processlist.ProcessListManager;
import jp.co.fenritia.hibiki.smartdb.processlist.favorite.FavoriteProcessManager;
import jp.co.fenritia.hibiki.workflow.authority.ProcessAuthorityManager;
import jp.co.fenritia.hibiki.workflow.instance.WfActivity_End;
import jp.co.fenritia.hibiki.workflow.instance.WfFinishedProcessAndActivity;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedActivity;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedExecutingRow;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcess;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcessAndActivity;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcessManager;
import jp.co.fenritia.hibiki.workflow.process.ProcessCategory;
import jp.co.fenritia.hibiki.workflow.process.ProcessCategoryManager;
import jp.co.fenritia.hibiki.workflow.process.WfActivityDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfIndividualActivityUtil;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionManager;
import jp.co.fenritia.hibiki.workflow.process.dao.ProcessDefinitionDAO;
import jp.co.fenritia.hibiki.workflow.search.ProcessDefinitionQueryFinder;
import jp.co.fenritia.hibiki.workflow.search.ProcessQueryResult;
import jp.co.fenritia.hibiki.workflow.search.ProcessQueryUtils;
import jp.co.fenritia.hibiki.workflow.smartdb.ServerProcessManager;
import jp.co.fenritia.hibiki.workflow.smartdb.StartProcessOptionsImpl;
import jp.co.fenritia.hibiki.workflow.struts.PageBean;
import jp.co.fenritia.hibiki.workflow.util.SearchCondition;
import jp.co.fenritia.hibiki.workflow.velocity.ProcessTool;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.bean.SortBean;
import jp.co.fenritia.insuite.common.role.RoleException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.utils.DateUtil;
import jp.co.fenritia.insuite.system.utils.LongSet;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds only static methods and the static lookup tables, with no per-call state, so each call
 * reads the user again from the API session or from SessionValidator.
 */
public class ProcessUtil {
	/**
	 * Written to only when the startable-process query finder fails.
	 */
	private static Log log = LogFactory.getLog(ProcessUtil.class);

	/** 実行者リストでのソート項目Key 変換MAP */
	private static final Map<String, String> APP_ITEM_SORT_KEY_MAP = new HashMap<String, String>();
	static {
		// Keys are the sort names accepted in the REST sort parameter, and values are the SQL
		// columns handed to SortBean. A name missing from this map is ignored, and the search
		// falls back to ProcessStartDate.
		APP_ITEM_SORT_KEY_MAP.put("ProcessInstanceName", "tbl_wf_iprc.iprc_title"); // プロセス名(プロセスインスタンスタイトル)
		APP_ITEM_SORT_KEY_MAP.put("ActivityStartDate", "tbl_wf_iactv.iactv_start_date"); // 開始日時
		APP_ITEM_SORT_KEY_MAP.put("ProcessName", "tbl_wf_def_prc.prc_title"); // 帳票名(プロセス定義タイトル)
		APP_ITEM_SORT_KEY_MAP.put("ProcessStartDate", "tbl_wf_iprc.start_date"); // 申請日
		APP_ITEM_SORT_KEY_MAP.put("ProcessEndDate", "tbl_wf_iprc.end_date"); // 完了日時
		APP_ITEM_SORT_KEY_MAP.put("ActivityName", "tbl_wf_def_actv.actv_title"); // アクティビティタイトル
		APP_ITEM_SORT_KEY_MAP.put("Status", "iprc.iprc_status");//ステータス
	}

	//申請書一覧でのソート項目Key
	private static List<String> sortKeysForList = new ArrayList<String>();
	static {
		// Gates the sort names accepted by the startable and favorite lists, and keyTranslate then
		// maps each one to its column. A name added here without a keyTranslate entry gives a null
		// key, which isBlank treats as missing, so the phonetic title is used.
		sortKeysForList.add("Title"); // 帳票名(プロセス定義タイトル)
		sortKeysForList.add("Memo"); // 備考
		sortKeysForList.add("UPDATE_DATE"); // 更新日時
	}

	//ソート項目Keyの変換
	private static HashMap<String, String> keyTranslate = new HashMap<String, String>();
	static {
		// Title sorts by the phonetic title column, which is also the default column when no
		// accepted sort name is given.
		keyTranslate.put("Title", "tbl_wf_def_prc.prc_phonetic_title");
		keyTranslate.put("Memo", "tbl_wf_def_prc.prc_memo");
		keyTranslate.put("UPDATE_DATE", "tbl_wf_def_prc.upd_date");
	}

	/**
	 * Returns one page of process instances as REST Process beans, in the order the ProcessManager
	 * returns them. A page below 1 counts as page 1. Example: page 3 with per 20 reads offset 40
	 * and limit 20, and page 0 with per 20 reads offset 0.
	 */
	public static List<jp.co.fenritia.hibiki.rest.v1.bean.Process> selectProcesses(final UriInfo uiInfo,
			final int page, final int per) throws Exception {
		SmartdbAPI api = APIUtil.getAPI();

		ProcessManager pm = api.getProcessManager();

		// One page of instances is read, with offset and limit taken from page and per, then
		// wrapped one by one. Without per (0) all instances, up to 10000000, are read.
		List<ProcessInstance> results = pm.getProcessInstanceList(true, true, true, true,
				per > 0 ? (Math.max(page, 1) - 1) * per : 0, per > 0 ? per : 10000000);

		List<jp.co.fenritia.hibiki.rest.v1.bean.Process> processes = new ArrayList<>();
		for (ProcessInstance result : results) {
			processes.add(new jp.co.fenritia.hibiki.rest.v1.bean.Process(result));
		}

		return processes;
	}

	/**
	 * Looks up one instance by id through the ProcessManager and wraps it in a Process bean. Any
	 * access rule rests with getProcessInstance, because this method adds none of its own.
	 */
	public static jp.co.fenritia.hibiki.rest.v1.bean.Process selectProcess(final long process_id) throws Exception {
		SmartdbAPI api = APIUtil.getAPI();
		ProcessManager pm = api.getProcessManager();
		return new jp.co.fenritia.hibiki.rest.v1.bean.Process(pm.getProcessInstance(process_id));
	}

	public static Document insertProcess(final Binder binder
			, final View view, final MultivaluedMap<String, String> params) throws Exception {
		return null;
	}

	public static Document updateProcess(final Binder binder
			, final View view, final MultivaluedMap<String, String> params, final String id) throws Exception {

		return null;
	}

	public static Document deleteProcess(final Binder binder, final View view, final String id) throws Exception {

		return null;
	}

	/**
	 * Searches with searchMeProcStarter always set, narrowed by title, starters, activity owners,
	 * proxies, start and end date ranges and statuses, then sorted and paged. Each hit is wrapped
	 * as a FinishedProcess, and the result carries the total count and page size from the
	 * PageBean.
	 */
	public static FinishedProcesses searchFinishedApplication(final String sort, final int pageNumber
			,final  String searchTitle, final  String starters, final  String principals
			, final  String proxies, final  String startDateFrom, final  String startDateTo
			, final  String endDateFrom, final  String endDateTo, final String status) throws Exception {

		//ページング条件
		PageBean page = new PageBean();
		// Page numbers below 1 become 1. The page size comes from the work-done configuration key,
		// not from the request.
		page.setNumber(Math.max(pageNumber, 1));
		page.fromConfig("workflow.work-done.page-size"); // 進捗一覧用設定

		//ソート項目、ソート順
		String sortKey = "";  // 一覧表のカラム名
		// デフォルト -1:降順 1:昇順
		int sortOrder = -1;
		// Sort text is "Key" or "Key:ASC". A key is kept only if APP_ITEM_SORT_KEY_MAP holds it,
		// and any order other than exactly "ASC" (for example "asc" or "DESC") keeps the default
		// of -1. Example: "ActivityName:ASC" gives tbl_wf_def_actv.actv_title with order 1, while
		// "Foo:ASC" falls back to ProcessStartDate with order -1.
		if (!StringUtils.isBlank(sort)) {
			String[] sort_params = sort.split(":");
			if (APP_ITEM_SORT_KEY_MAP.get(sort_params[0]) != null) {
				sortKey = sort_params[0];
				String order = (sort_params.length > 1) ? sort_params[1] : "";
				if ("ASC".equals(order)) {
					sortOrder = 1;
				}
			}
		}
		SortBean sortBean =null;;
		// This fallback makes sure the map lookup below never returns null.
		if(StringUtils.isBlank(sortKey)){
			sortKey = "ProcessStartDate";
		}
		sortBean = new SortBean(APP_ITEM_SORT_KEY_MAP.get(sortKey), sortOrder);

		//検索条件
		SearchCondition cond = new SearchCondition();
		// A null title adds no title filter, but an empty string is still passed to
		// putSearchTitle.
		if (searchTitle != null) cond.putSearchTitle(searchTitle);

		// Each comma-separated part is trimmed and kept only if StringUtils.isNumeric accepts it,
		// so "12, x, 34" becomes the AccountList "12,34". If no part survives, neither the list
		// nor its flag is set, so a list with only invalid ids applies no owner filter at all.
		if(principals != null && principals.length() > 0){
        	String[] idarray = principals.trim().split(",");
        	List<String> ids = new ArrayList<String>();
        	for(String element : idarray){
        		String strId = element.trim();
        		if (StringUtils.isNumeric(strId)){
        			ids.add(strId);
        		}
        	}
        	if(ids.size() > 0){
        		AccountList list = new AccountList(StringUtils.join(ids,","));
        		cond.putValue("anyoneActvOwnerList", list);
        		cond.putValue("searchAnyoneActvOwner", true);
        	}
    	}
    	// Proxy ids go through the same trim-and-digits filter as principals, but fill the proxy
    	// list and its flag.
    	if(proxies != null && proxies.length() > 0){
        	String[] idarray = proxies.trim().split(",");
        	List<String> ids = new ArrayList<String>();
        	for(String element : idarray){
        		String strId = element.trim();
        		if (StringUtils.isNumeric(strId)){
        			ids.add(strId);
        		}
        	}
        	if(ids.size() > 0){
        		AccountList list = new AccountList(StringUtils.join(ids,","));
        		cond.putValue("anyoneActvProxyList", list);
        		cond.putValue("searchAnyoneActvProxy", true);
        	}
    	}

    	// Starter ids use the same filter and, when any survive, turn on the any-starter search
    	// together with its list.
    	if(starters != null && starters.length() > 0){
        	String[] idarray = starters.trim().split(",");
        	List<String> ids = new ArrayList<String>();
        	for(String element : idarray){
        		String strId = element.trim();
        		if (StringUtils.isNumeric(strId)){
        			ids.add(strId);
        		}
        	}
        	if(ids.size() > 0){
        		AccountList list = new AccountList(StringUtils.join(ids,","));
        		cond.putValue("searchAnyoneProcStarter", true);
        		cond.putValue("anyoneProcStarterList", list);
        	}
    	}
    	// Set whatever the request sends, so every finished search carries this flag alongside any
    	// starter filter.
    	cond.putValue("searchMeProcStarter", true);

		// Each bound is stored only when non-empty, and convertDateString first reparses it in the
		// request time zone, so the condition holds DateUtil's serialized form instead of the raw
		// text.
		if(startDateFrom != null && startDateFrom.length() > 0){
			cond.putValue("searchProcStartDateFrom", convertDateString(startDateFrom));
		}
		if(startDateTo != null && startDateTo.length() > 0){
			cond.putValue("searchProcStartDateTo", convertDateString(startDateTo));
		}
		if(endDateFrom != null && endDateFrom.length() > 0){
			cond.putValue("searchProcEndDateFrom", convertDateString(endDateFrom));
		}
		if(endDateTo != null && endDateTo.length() > 0){
			cond.putValue("searchProcEndDateTo", convertDateString(endDateTo));
		}
	    // Status text passes through filterStatusList. If it drops every element, no status filter
	    // is set.
	    if (!StringUtils.isBlank(status)) {
	    	String statusList = filterStatusList(status);
	    	if (!StringUtils.isBlank(statusList)) cond.putValue("status", statusList);
	    }

    	// The account is loaded from the AccountManager by the session user's id, giving the
    	// Account that ProcessListManager is called with.
    	SmartdbAPI api = SmartdbAPI.getServerSmartdbAPI();
		Account user = Application.getHibikiApplication().getAccountManager().getAccountInstance(
				api.getSessionUser().getId());

	    ProcessListManager iprocMan = new ProcessListManager();

	    // The record count returned with the list is read from page after this call, so page must
	    // be the same object passed here.
	    List<WfFinishedProcessAndActivity> processes = iprocMan.searchFinishedApplication(user, cond, sortBean, page);
	    List<FinishedProcess> list = new ArrayList<FinishedProcess>();

	    for (WfFinishedProcessAndActivity p : processes) {
	        list.add(new FinishedProcess(p));
	    }
	    return new FinishedProcesses(list, page.getRecordCount(), page.getNumberPerPage());
	}

	/**
	 * Lists either running processes, one row per activity found, or finished processes, one row
	 * per process, depending on isRunning. Each row is then filled with binder and record ids.
	 * Every row gets the ids recorded at process start. It also gets the ids recorded when its
	 * activity ran, or, when none exist, the ids that loadBinderRecInfo returns for its process
	 * instance. The list in the result is null when nothing matched.
	 */
	public static HistoryProcesses searchHistoryApplication(final boolean isRunning, final String sort
			,final int pageNumber, final Boolean onlyRootProcess, final Boolean canAdminOnly
			,final String searchTitle, final Integer processNumber, final String starters
			,final boolean mePrincipalsOrProxies
			,final String principals, final String proxies, final String startDateFrom
			,final String startDateTo
			,final String endDateFrom, final String endDateTo, String status
			,final Boolean adminMode) throws Exception {

		//ページング条件
		PageBean page = new PageBean();
		// Page numbers below 1 become 1, and the page size comes from the started-list
		// configuration key.
		page.setNumber(Math.max(pageNumber, 1));
		page.fromConfig("workflow.started-list.page-size");

		//ソート項目、ソート順
		String sortKey = "";  // 一覧表のカラム名
		// デフォルト -1:降順 1:昇順
		int sortOrder = -1;
		if (!StringUtils.isBlank(sort)) {
			String[] sort_params = sort.split(":");
			// A sort key that does not fit the chosen mode is swapped for ProcessStartDate before
			// the map check: ProcessEndDate in running mode and ActivityStartDate in finished
			// mode. Example: running with "ProcessEndDate:ASC" sorts by tbl_wf_iprc.start_date in
			// order 1.
			if(isRunning){
				if(sort_params[0].equals("ProcessEndDate")){
					sort_params[0] = "ProcessStartDate";
				}
			}else{
				if(sort_params[0].equals("ActivityStartDate")){
					sort_params[0] = "ProcessStartDate";
				}
			}
			if (APP_ITEM_SORT_KEY_MAP.get(sort_params[0]) != null) {
				sortKey = sort_params[0];
				String order = (sort_params.length > 1) ? sort_params[1] : "";

				if ("ASC".equals(order)) {
					sortOrder = 1;
				}
			}
		}
		// At this point sortKey is either empty or a map key, so isEmpty is enough, and the lookup
		// below never returns null.
		if(StringUtils.isEmpty(sortKey)){
			sortKey = "ProcessStartDate";
		}
		SortBean sortBean = new SortBean(APP_ITEM_SORT_KEY_MAP.get(sortKey), sortOrder);

		//検索条件
		SearchCondition cond = new SearchCondition();
		// Stored in the condition and read back later with getBoolean to choose between the
		// running query and the finished query.
		cond.putValue("running", isRunning);

		// Null Boolean filters are not stored at all, while false is stored as a value.
		if (canAdminOnly != null) cond.putValue("canAdminOnly", canAdminOnly);
		if (onlyRootProcess != null) cond.putValue("onlyRootProcess", onlyRootProcess);
		if (searchTitle != null) cond.putSearchTitle(searchTitle);
		if (processNumber != null) cond.putProcessDefinitionNumber(processNumber);
		SmartdbAPI api = SmartdbAPI.getServerSmartdbAPI();
		Account user = Application.getHibikiApplication().getAccountManager().getAccountInstance(
				api.getSessionUser().getId());
		// adminMode is true only when the request asks for it and the user is a process
		// administrator. A non-administrator asking for true gets false, and null also gives
		// false.
		if (adminMode != null) {
			cond.putValue("adminMode", adminMode && ProcessAuthorityManager.isProcessAdministrator(user));
		} else {
			cond.putValue("adminMode", false);
		}
		// Owner filters, proxy filters and the meOwnerProxy flag apply only to running searches,
		// and they use the same trim-and-digits id parsing as the other lists.
		if (isRunning) {
			cond.putValue("searchMeActvOwnerProxy", mePrincipalsOrProxies); // 自分が担当者一覧の中に含まれている
			if(principals != null && principals.length() > 0){
	        	String[] idarray = principals.trim().split(",");
	        	List<String> ids = new ArrayList<String>();
	        	for(String element : idarray){
	        		String strId = element.trim();
	        		if (StringUtils.isNumeric(strId)){
	        			ids.add(strId);
	        		}
	        	}
	        	if(ids.size() > 0){
	        		AccountList list = new AccountList(StringUtils.join(ids,","));
	        		cond.putValue("anyoneActvOwnerList", list);
	        		cond.putValue("searchAnyoneActvOwner", true);
	        	}
	    	}
	    	if(proxies != null && proxies.length() > 0){
	        	String[] idarray = proxies.trim().split(",");
	        	List<String> ids = new ArrayList<String>();
	        	for(String element : idarray){
	        		String strId = element.trim();
	        		if (StringUtils.isNumeric(strId)){
	        			ids.add(strId);
	        		}
	        	}
	        	if(ids.size() > 0){
	        		AccountList list = new AccountList(StringUtils.join(ids,","));
	        		cond.putValue("anyoneActvProxyList", list);
	        		cond.putValue("searchAnyoneActvProxy", true);
	        	}
	    	}
	    	// Running searches are fixed to WAITING, so the status given in the request is not
	    	// used in this branch.
	    	cond.putValue("status", "WAITING");
    	}
		else {
			// Finished searches keep only well-formed status names. If nothing is left, or WORKING
			// appears anywhere in the text, the filter becomes the three finished statuses.
			// Example: "FINISHED,WORKING" becomes "'FINISHED','ABORTED','BROKEN'", while "ABORTED"
			// stays "ABORTED".
			if (status != null) {
				status = filterStatusList(status);
			}
			if (StringUtils.isBlank(status)||status.indexOf("WORKING")>=0) {
				// 完了済みプロセスのデフォルトステータス
				status = "'FINISHED','ABORTED','BROKEN'";
			}
			cond.putValue("status", status);
			// End-date bounds apply only in finished mode, and running searches ignore them.
			if (!StringUtils.isBlank(endDateFrom)) {
				cond.putValue("searchProcEndDateFrom", convertDateString(endDateFrom));
			}
			if (!StringUtils.isBlank(endDateTo)) {
				cond.putValue("searchProcEndDateTo", convertDateString(endDateTo));
			}
		}
    	// Starter ids and start-date bounds apply in both modes.
    	if(starters != null && starters.length() > 0){
        	String[] idarray = starters.trim().split(",");
        	List<String> ids = new ArrayList<String>();
        	for(String element : idarray){
        		String strId = element.trim();
        		if (StringUtils.isNumeric(strId)){
        			ids.add(strId);
        		}
        	}
        	if(ids.size() > 0){
        		AccountList list = new AccountList(StringUtils.join(ids,","));
        		cond.putValue("searchAnyoneProcStarter", true);
        		cond.putValue("anyoneProcStarterList", list);
        	}
    	}
		if(startDateFrom != null && startDateFrom.length() > 0){
			cond.putValue("searchProcStartDateFrom", convertDateString(startDateFrom));
		}
		if(startDateTo != null && startDateTo.length() > 0){
			cond.putValue("searchProcStartDateTo", convertDateString(startDateTo));
		}

	    ProcessListManager iprocMan = new ProcessListManager();
	    List<HistoryProcess> list = null;
	    List<Long> ids = new ArrayList<Long>();	// プロセスインスタンスIDs
	    Map<Long, Object[]> execActvBinderRecords = new HashMap<>();	// 実行アクティビティ(key)→データID,レコードID(objects: ActvID, binderID, recordID)

	    // 進行中のプロセス
	    if(cond.getBoolean("running", true)) {
		    // Running mode: one HistoryProcess per activity, and the activity ids and their
		    // process ids are collected in step. A process with several activities therefore
		    // appears once per activity in ids.
		    List<WfStartedActivity> activities = iprocMan.searchHistoryRunningApplication(user, cond, sortBean, page);

		    List<Long> iactvIds = new ArrayList<Long>();	// アクティビティインスタンスIDs

		    if(activities != null && activities.size() > 0){
		    	list = new ArrayList<HistoryProcess>();
		        for(WfStartedActivity a: activities) {
		        	iactvIds.add(a.getId());
		            list.add(new HistoryProcess(a));
		            ids.add(a.getStartedProcess().getId());
		        }

		        // 実行アクティビティのデータID、レコードIDを取得
		        List<Object[]> binderRecordInfoList = jp.co.fenritia.hibiki.workflow.util.ProcessUtil.
		        		loadActvExecBinderRecInfo(new DatabaseSessionQueryRunner(), iactvIds);
		        // Keys are converted to Long with LongSet.convertToLong, so the later lookups by
		        // activity instance id can match whatever numeric type the query returned.
		        if (binderRecordInfoList!=null){
		        	for (Object br[] : binderRecordInfoList) {
		        		execActvBinderRecords.put(LongSet.convertToLong(br[0]), br);
			        }
		        }
		    }

	    }
	    // 完了済みのプロセス
	    else {
		    // Finished mode: one HistoryProcess per process. execActvBinderRecords stays empty, so
		    // every row later falls through to the loadBinderRecInfo lookup.
		    List<WfStartedProcess> processes = iprocMan.searchHistoryFinishedApplication(user, cond, sortBean, page);
		    if(processes != null && processes.size() > 0){
	        	list = new ArrayList<HistoryProcess>();
	        	for(WfStartedProcess p : processes){
	        		list.add(new HistoryProcess(p));
	                ids.add(p.getId());
	            }
		    }
	    }

	    // プロセス開始時のデータID、レコードIDをList<HistoryProcess>に追加
	    if(ids.size() > 0){
	    	// When ids is non-empty, list has been built, so the loops over list below cannot meet
	    	// null. This single session serves all three lookups and is closed in finally even
	    	// when a lookup throws.
	    	DatabaseSession db = null;
		    try {
		    	db = Application.getHibikiApplication().getDatabaseSession();
		    	Map<Long, Object[]> mapInfoList = new HashMap<Long, Object[]>();

		    	//プロセス開始するときのバインダーのIDを取得する
		    	List<Long> binderIds = jp.co.fenritia.hibiki.workflow.util.ProcessUtil.loadBinderIdWhenPrcStartByIprcId(new DatabaseSessionQueryRunner(db), ids);

		    	// Start-time record rows are fetched only when start binder ids were found. Each
		    	// row is read as process instance id, binder id and record id, at indexes 0, 1 and
		    	// 2.
		    	if(binderIds != null && binderIds.size() > 0){
			    	//プロセス開始するときのバインダーRecordIDを取得する
			    	List<Object[]> binderRecordInfoList = jp.co.fenritia.hibiki.workflow.util.ProcessUtil.
			    			loadPrcStartBinderRecInfo(new DatabaseSessionQueryRunner(db), ids, binderIds);
			        if (binderRecordInfoList!=null){
				        for(Object[] info: binderRecordInfoList) {
				        	mapInfoList.put(LongSet.convertToLong(info[0]), info);
				        }
			        }
		    	}
	        	List<Long> iprcIds = new ArrayList<Long>();
	        	// For each row, the start-time ids are set when found. If the row's activity has
	        	// execution-time ids, those are set and the row is finished. Otherwise its process
	        	// id is queued for the fallback lookup.
	        	for(HistoryProcess h : list){
	    			if(mapInfoList.get(h.getProcessInstanceId()) != null){
	    				h.setBinderIdWhenPrcStart(LongSet.convertToLong(mapInfoList.get(h.getProcessInstanceId())[1]));
	    				h.setRecordIdWhenPrcStart(LongSet.convertToLong(mapInfoList.get(h.getProcessInstanceId())[2]));
					}
	    			if(execActvBinderRecords.size() > 0 && h.getActivityInstanceId() != null
	    					&& execActvBinderRecords.get(h.getActivityInstanceId()) != null) {
	    				// アクティビティ実行時のData(Binder)IDとRecordID
	    				h.setBinderIdWhenActvExec(LongSet.convertToLong(execActvBinderRecords.get(h.getActivityInstanceId())[1]));
	    				h.setRecordIdWhenActvExec(LongSet.convertToLong(execActvBinderRecords.get(h.getActivityInstanceId())[2]));
	    				continue;
	    			}
	        		iprcIds.add(h.getProcessInstanceId());
	        	}

	        	// Fallback for the queued rows: records keyed by process instance id supply the
	        	// execution-time binder and record ids.
	        	if(iprcIds.size() > 0){
				    List<Object[]> binderRecordInfoList = jp.co.fenritia.hibiki.workflow.util.ProcessUtil.
					    		loadBinderRecInfo(new DatabaseSessionQueryRunner(db), iprcIds);
	    			Map<Long, Object[]> map = new HashMap<Long, Object[]>();
				    if (binderRecordInfoList!=null){
				    	for (Object[] br : binderRecordInfoList) {
				    		map.put(LongSet.convertToLong(br[0]), br);
						}
				    }
				    // 値をHistoryProcessに入れ替え
				    for (HistoryProcess h : list) {
				    	if (map.get(h.getProcessInstanceId()) != null) {
							h.setBinderIdWhenActvExec(LongSet.convertToLong(map.get(h.getProcessInstanceId())[1]));
							h.setRecordIdWhenActvExec(LongSet.convertToLong(map.get(h.getProcessInstanceId())[2]));
						}
					}
	        	}
	    	}finally{
		    	if(db != null){
		    		db.close();
		    	}
	    	}
    	}

	    // list is null when the search matched nothing, and the count and page size come from page
	    // after the search.
	    return new HistoryProcesses(list, page.getRecordCount(),page.getNumberPerPage());
	}

	/**
	 * Uses the same sort, page and filter handling as the finished search, with the running-ended
	 * page size and an optional root-only flag. There is no starter filter, and
	 * searchMeProcStarter is always set. The list in the result is null when nothing matched.
	 */
	public static StartedProcesses searchStartedApplication(final String sort, final int pageNumber
			,final String searchTitle, final String principals, final String proxies
			,final String startDateFrom, final String startDateTo, final String endDateFrom
			,final String endDateTo, final String status, final Boolean onlyRootProcess) throws Exception {

		//ページング条件
		PageBean page = new PageBean();
		page.setNumber(Math.max(pageNumber, 1));
		page.fromConfig("workflow.running-ended.page-size");

		//ソート項目、ソート順
		String sortKey = "";  // 一覧表のカラム名
		// デフォルト -1:降順 1:昇順
		int sortOrder = -1;
		// Same "Key" or "Key:ASC" rule as the finished search: unknown keys give ProcessStartDate,
		// and any order other than exactly "ASC" gives -1.
		if (!StringUtils.isBlank(sort)) {
			String[] sort_params = sort.split(":");

			if (APP_ITEM_SORT_KEY_MAP.get(sort_params[0]) != null) {
				sortKey = sort_params[0];
				String order = (sort_params.length > 1) ? sort_params[1] : "";

				if ("ASC".equals(order)) {
					sortOrder = 1;
				}
			}
		}
		if(StringUtils.isBlank(sortKey)){
			sortKey = "ProcessStartDate";
		}

		SortBean sortBean = new SortBean(APP_ITEM_SORT_KEY_MAP.get(sortKey), sortOrder);

		//検索条件
		SearchCondition cond = new SearchCondition();
		if (searchTitle != null) cond.putSearchTitle(searchTitle);
		if (!StringUtils.isBlank(status)) {
			String statusList = filterStatusList(status);
			if (!StringUtils.isBlank(statusList)) cond.putValue("status", statusList);
		}
		if(principals != null && principals.length() > 0){
        	String[] idarray = principals.trim().split(",");
        	List<String> ids = new ArrayList<String>();
        	for(String element : idarray){
        		String strId = element.trim();
        		if (StringUtils.isNumeric(strId)){
        			ids.add(strId);
        		}
        	}
        	if(ids.size() > 0){
        		AccountList list = new AccountList(StringUtils.join(ids,","));
        		cond.putValue("anyoneActvOwnerList", list);
        		cond.putValue("searchAnyoneActvOwner", true);
        	}
    	}
    	if(proxies != null && proxies.length() > 0){
        	String[] idarray = proxies.trim().split(",");
        	List<String> ids = new ArrayList<String>();
        	for(String element : idarray){
        		String strId = element.trim();
        		if (StringUtils.isNumeric(strId)){
        			ids.add(strId);
        		}
        	}
        	if(ids.size() > 0){
        		AccountList list = new AccountList(StringUtils.join(ids,","));
        		cond.putValue("anyoneActvProxyList", list);
        		cond.putValue("searchAnyoneActvProxy", true);
        	}
    	}
    	// Stored only when given, so a null leaves the root-only choice unset.
    	if (onlyRootProcess != null) {
    		cond.putValue("onlyRootProcess", onlyRootProcess);
    	}

    	cond.putValue("searchMeProcStarter", true);

		if(startDateFrom != null && startDateFrom.length() > 0){
			cond.putValue("searchProcStartDateFrom", convertDateString(startDateFrom));
		}
		if(startDateTo != null && startDateTo.length() > 0){
			cond.putValue("searchProcStartDateTo", convertDateString(startDateTo));
		}
		if(endDateFrom != null && endDateFrom.length() > 0){
			cond.putValue("searchProcEndDateFrom", convertDateString(endDateFrom));
		}
		if(endDateTo != null && endDateTo.length() > 0){
			cond.putValue("searchProcEndDateTo", convertDateString(endDateTo));
		}

		SmartdbAPI api = SmartdbAPI.getServerSmartdbAPI();
		Account user = Application.getHibikiApplication().getAccountManager().getAccountInstance(
				api.getSessionUser().getId());

	    ProcessListManager iprocMan = new ProcessListManager();
	    List<WfStartedProcessAndActivity> processes = iprocMan.searchStartedApplication(user, cond, sortBean, page);
	    List<StartedProcess> list = null;

	    if(processes != null && processes.size() > 0){
	    	list = new ArrayList<StartedProcess>();
	    	for(WfStartedProcessAndActivity p : processes){
	    		list.add(new StartedProcess(p));
	    	}
	    }

	    return new StartedProcesses(list, page.getRecordCount(),page.getNumberPerPage());
	}

	/**
	 * Lists the process definitions the user can start, sorted by a translated list key and paged
	 * by the app-list size. It then marks each one with its favorite flag and, if asked, attaches
	 * the path of the selected category. When ProcessQueryUtils.isEnableTigerSearch is true, a
	 * query finder returns ids and a row count, and the definitions are loaded by id. Otherwise
	 * WfProcessDefinitionManager lists them, and the count is read from the PageBean.
	 */
	public static Processes selectStartableProcesses(UriInfo uiInfo, String order, final int pageNumber
			, String needCategory, String searchCategory, String searchTitle, long selectedCategory) throws Exception {
		SmartdbAPI api = APIUtil.getAPI();
		Account user = Application.getHibikiApplication().getAccountManager().getAccountInstance(
				api.getSessionUser().getId());

		// ページ数チェック
		int page = pageNumber > 1 ? pageNumber : 1;

		//ページング条件
		PageBean pageManager = new PageBean();
		pageManager.setNumber(page);
		pageManager.fromConfig("workflow.app-list.page-size"); // 申請一覧用設定

		SortBean sort = null;
		String sortKey = "";
		int sortOrder = -1;  // デフォルト -1:降順 1:昇順

		if (!StringUtils.isBlank(order)) {
			String[] sort_params = order.split(":");
			// Example: "Memo:ASC" gives tbl_wf_def_prc.prc_memo with order 1, "Memo" alone gives
			// the same column with -1, and "Name" falls back to the phonetic title with -1.
			if (sortKeysForList.contains(sort_params[0])) {
				sortKey = keyTranslate.get(sort_params[0]);
				String orderKey = (sort_params.length > 1) ? sort_params[1] : "";

				if ("ASC".equals(orderKey)) {
					sortOrder = 1;
				}
			}
		}
		if(StringUtils.isBlank(sortKey)){
			sortKey =  "tbl_wf_def_prc.prc_phonetic_title"; // デフォルトのソート項目
		}
		sort = new SortBean(sortKey, sortOrder);

		// *** 取得
		List<WfProcessDefinition> def = null;
		int recordCount = 0;
		if (ProcessQueryUtils.isEnableTigerSearch()) {

			ProcessDefinitionQueryFinder finder = ProcessQueryUtils.convertToProcessDefinitionQueryFinder(user,
					convertFormToCondition(searchCategory, searchTitle), sort, pageManager);
			// On any failure the session is rolled back and the exception is rethrown, and the
			// session is closed in every case.
			DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
			try {
			 	ProcessQueryResult queryResult = finder.search(db);
	            List<Long> idLists = queryResult.getIdListResult();
	            def = new ProcessDefinitionDAO().loadProcessDefinition(idLists, db);
	            recordCount = queryResult.foundRows;
			} catch (Exception e) {
				log.info("failed to get startable processes list", e);
				db.rollback();
				throw e;
			} finally {
				db.close();
			}
		}
		else {
			WfProcessDefinitionManager man = new WfProcessDefinitionManager();
			def = man.list(user, convertFormToCondition(searchCategory, searchTitle), sort, pageManager);
			recordCount = pageManager.getRecordCount();
		}

		// Collections2.transform gives a lazy view. ImmutableSet.copyOf then takes one
		// deduplicated snapshot of the definition numbers, so favorites are looked up in a single
		// call.
		final Collection<Integer> procNumbers = Collections2.transform(def, new Function<WfProcessDefinition, Integer>() {
			@Override
			public Integer apply(final WfProcessDefinition input) {
				return input.getNumber();
			}
		});;
		FavoriteProcessManager pman = new FavoriteProcessManager();
		Map<Integer, Boolean> favoriteFlagMap = pman.isFavoriteProcess(ImmutableSet.copyOf(procNumbers));

		List<jp.co.fenritia.hibiki.rest.v1.bean.Process> processList = Lists.newArrayList();;
		// If favoriteFlagMap has no entry for a number, get returns null, and that null is passed
		// straight to the Process constructor.
		for (WfProcessDefinition procDef : def) {
			jp.co.fenritia.hibiki.rest.v1.bean.Process proc
				= new jp.co.fenritia.hibiki.rest.v1.bean.Process(procDef, favoriteFlagMap.get(procDef.getNumber()));
			processList.add(proc);
		}
		// カテゴリ情報が必要の場合
		Processes processes = null;
		// Category data is added only for the exact text "true". Values such as "TRUE" or "1"
		// leave it out.
		if (!Strings.isNullOrEmpty(needCategory) && needCategory.equals("true")) {
			Categories categories = getCategoryInfo(selectedCategory);
			processes = new Processes(processList, recordCount, pageManager.getNumberPerPage(), categories);
		} else {
			processes = new Processes(processList, recordCount, pageManager.getNumberPerPage());
		}
		return processes;
	}

	/**
	 * Loads the category tree from its root and records the selected id with its path up to the
	 * top. An id that the tree does not show gives an empty path.
	 */
	private static Categories getCategoryInfo(long selectedCategory) {
		// ルートを取得
		ProcessCategory root = ProcessCategoryManager.loadTree(null);

		// カテゴリ情報を生成
		Categories categories = new Categories();
		categories.setSelectedCategory(selectedCategory);
		categories.setSelectedCategoryPathIds(getCategoryPath(root, selectedCategory));

		return categories;
	}

	/**
	 * カテゴリーパスの取得
	 * @param root
	 * @param categoryId
	 * @return カテゴリーパス
	 */
	private static List<Category> getCategoryPath(ProcessCategory root,long categoryId) {
		// The id is looked up only in the root's viewable map, so an unknown id gives an empty
		// list instead of an error.
		List<Category> result = new ArrayList<Category>();
		ProcessCategory selected = root.getViewableMap().get(categoryId);
		if (selected != null) getCategoryPath(selected, result);
		return result;
	}

	/**
	 * カテゴリーパスの取得
	 * @param selected
	 * @param list
	 */
	private static void getCategoryPath(ProcessCategory selected, List<Category> list) {

		// Adds the selected category first and then each parent in turn until getParent returns
		// null, so the list runs from the selected category upward. Example: C under B under A
		// gives C, B, A.
		Category category = new Category();
		category.setId(Long.valueOf(selected.getId()));
		category.setName(selected.getTitle());
		category.setParent_id(Long.valueOf(selected.getParentId()));

		list.add(category);

		if (selected.getParent() != null) {
			getCategoryPath(selected.getParent() , list);
		}
	}

	/**
	 * Lists the user's favorite definitions, accepting the same sort keys as the startable list,
	 * and marks every result as a favorite. The record count is read from the manager's own page
	 * after the fetch. The page size reported comes from a separate PageBean: the request's
	 * pageSize when it is above 0, otherwise the app-list configuration.
	 */
	public static Processes selectFavoriteProcesses(final UriInfo uiInfo, final String order, final int pageNumber) throws Exception {

		List<jp.co.fenritia.hibiki.rest.v1.bean.Process> processList = new ArrayList<jp.co.fenritia.hibiki.rest.v1.bean.Process>();

		SmartdbAPI api = APIUtil.getAPI();
		Account user = Application.getHibikiApplication().getAccountManager().getAccountInstance(
				api.getSessionUser().getId());
		// Sets the user as the request account, so later code that calls
		// SessionValidator.getRequestAccount sees this user.
		SessionValidator.setRequestAccount(user);

		FavoriteProcessManager pman = new FavoriteProcessManager();

		String sortKey = "";
		int sortOrder = -1;  // デフォルト -1:降順 1:昇順

		if (!StringUtils.isBlank(order)) {
			String[] sort_params = order.split(":");
			if (sortKeysForList.contains(sort_params[0])) {
				sortKey = keyTranslate.get(sort_params[0]);
				String orderKey = (sort_params.length > 1) ? sort_params[1] : "";

				if ("ASC".equals(orderKey)) {
					sortOrder = 1;
				}
			}
		}

		if(StringUtils.isBlank(sortKey)){
			sortKey =  "tbl_wf_def_prc.prc_phonetic_title"; // デフォルトのソート項目
		}
		int pageSize = 0;
		if (uiInfo.getQueryParameters().getFirst("pageSize") != null) {
			// A pageSize that is not a number throws NumberFormatException out of this method.
			// When the parameter is absent, 0 is passed to the manager.
			pageSize = Integer.valueOf(uiInfo.getQueryParameters().getFirst("pageSize"));
		}
		List<WfProcessDefinition> def = pman.getFavoriteProcessList(sortKey, sortOrder, pageNumber, pageSize);
		for(WfProcessDefinition result : def){
			processList.add(new jp.co.fenritia.hibiki.rest.v1.bean.Process(result, true));
		}

		//ページング条件
		PageBean page = new PageBean();
		if (pageSize > 0){
			page.setNumberPerPage(pageSize);
		}else{
			page.fromConfig("workflow.app-list.page-size"); // 申請一覧用設定
		}

		// The total comes from the manager's page, which getFavoriteProcessList has just filled.
		Processes Processes = new Processes(processList, pman.getPage().getRecordCount(),page.getNumberPerPage());

		return Processes;
	}

	/**
	 * When the manager reports success, returns a bean that carries only the number and a false
	 * favorite flag. When it reports failure, returns null, so callers must handle null.
	 */
	public static jp.co.fenritia.hibiki.rest.v1.bean.Process deleteFavoriteProcess(final UriInfo uriInfo
			, final Request request, final int procNum) throws Exception {

		SmartdbAPI api = APIUtil.getAPI();
		Account user = Application.getHibikiApplication().getAccountManager().getAccountInstance(
				api.getSessionUser().getId());
		SessionValidator.setRequestAccount(user);

		FavoriteProcessManager pman = new FavoriteProcessManager();

		jp.co.fenritia.hibiki.rest.v1.bean.Process process = new jp.co.fenritia.hibiki.rest.v1.bean.Process();

		if(pman.deleteFavoriteProcess(procNum)){
			process.setNumber(procNum);
			process.setFavoriteFlag(false);
			return process;
		}else{
			return null;
		}
	}

	/**
	 * Mirrors deleteFavoriteProcess: on success, a bean with only the number and a true favorite
	 * flag, otherwise null.
	 */
	public static jp.co.fenritia.hibiki.rest.v1.bean.Process insertFavoriteProcess(final UriInfo uriInfo
			, final Request request, final int procNum) throws Exception {

		SmartdbAPI api = APIUtil.getAPI();
		Account user = Application.getHibikiApplication().getAccountManager().getAccountInstance(
				api.getSessionUser().getId());
		SessionValidator.setRequestAccount(user);

		FavoriteProcessManager pman = new FavoriteProcessManager();

		jp.co.fenritia.hibiki.rest.v1.bean.Process process = new jp.co.fenritia.hibiki.rest.v1.bean.Process();

		if(pman.insertFavoriteProcess(procNum)){
			process.setNumber(procNum);
			process.setFavoriteFlag(true);
			return process;
		}else{
			return null;
		}
	}

	/**
	 * Loads the execution history of one process instance, sorted by execution date in order 1,
	 * and attaches it to the Process bean for that instance. Robot activities show a localized
	 * robot name and standpoint, SKIP rows show a no-account comment and the option text, end
	 * activities show only the date, and every other row shows executor, comment, standpoint,
	 * action and date.
	 */
	public static jp.co.fenritia.hibiki.rest.v1.bean.Process selectExecHistoryList(final long process_id) throws Exception {
		SearchCondition cond = new SearchCondition();
		cond.putValue("iprcId", String.valueOf(process_id));
    	// Reads the request account from SessionValidator, so it must already be set for this
    	// request.
    	List<Object[]> result=new WfStartedProcessManager().historyList(
    			SessionValidator.getRequestAccount(), cond, new SortBean("tbl_wf_iexec.iexec_exec_date", 1));
		HibikiMessageTool tool = new HibikiMessageTool();
		List<jp.co.fenritia.hibiki.rest.v1.bean.Process.ExecHistory> execHistorys
			= new ArrayList<jp.co.fenritia.hibiki.rest.v1.bean.Process.ExecHistory>();
		for (Object[] obj : result) {
			// Each result row is an array of activity definition, execution row and started
			// activity, at indexes 0, 1 and 2.
			WfActivityDefinition aDef = (WfActivityDefinition)obj[0];
			WfStartedExecutingRow execRow = (WfStartedExecutingRow)obj[1];
			WfStartedActivity activity = (WfStartedActivity)obj[2];
			jp.co.fenritia.hibiki.rest.v1.bean.Process.ExecHistory row
				= new jp.co.fenritia.hibiki.rest.v1.bean.Process.ExecHistory();
			row.setActivityName(aDef.getIndividualActivity().getTitle(activity, execRow));

			// The branches are tested in order, so a robot activity with a SKIP row takes the
			// robot branch.
			if (ProcessTool.isRobot(aDef)) {
				// The message key for the robot's display name is the class name of its individual
				// activity.
				row.setExecUserName(tool.get(aDef.getIndividualActivity().getClass().getName(), "Wf"));
				// The standpoint message is filled with the name the finisher's account had on the
				// execution date, taken from AccountHistoryTool.
				row.setExecStandPoint(tool.get(
						"jp.co.fenritia.hibiki.workflow.instance.ExecutingStandpoint.ROBOT", "Wf",
						AccountHistoryTool.getAccountHistoryItem(activity.getFinisher(),
								DateUtil.parseDateString(execRow.getExecDate())).getName()));
				row.setExecDate(DateUtil.parseDateString(execRow.getExecDate()));
			} else if ("SKIP".equals(execRow.getExecutingTypeCode())) {
				row.setComment(tool.get("jp.co.fenritia.hibiki.workflow.activity.WfActivity_SimpleTask.comment.noAccount", "Wf"));
				row.setExecAction(aDef.getIndividualActivity().renderExecutingRowOptinalString(execRow));
			} else if (WfIndividualActivityUtil.isType(aDef, WfActivity_End.class)) {
				row.setExecDate(DateUtil.parseDateString(execRow.getExecDate()));
			} else {
				row.setExecUserName(AccountHistoryTool.getAccountHistoryItem(execRow.getExecutor(),
						DateUtil.parseDateString(execRow.getExecDate())).getName());
				row.setComment(execRow.getComment());
				row.setExecStandPoint(execRow.getExecutingStandpointTextHistory());
				row.setExecAction(aDef.getIndividualActivity().renderExecutingRowOptinalString(execRow));
				row.setExecDate(DateUtil.parseDateString(execRow.getExecDate()));
			}

			execHistorys.add(row);
		}
		// The Process bean is loaded after the history, by the same id, and the history list is
		// attached to it.
		SmartdbAPI api = APIUtil.getAPI();

		ProcessManager pm = api.getProcessManager();
		jp.co.fenritia.hibiki.rest.v1.bean.Process p
			= new jp.co.fenritia.hibiki.rest.v1.bean.Process(pm.getProcessInstance(process_id));
		p.setExecHistorys(execHistorys);
		return p;
	}

	//検索条件
	private static SearchCondition convertFormToCondition(String searchCategory, String searchTitle) {
	    // Besides the fixed flags, category and title are stored only when non-null, as raw
	    // strings under their own keys.
	    SearchCondition cond = new SearchCondition();

	    // only startable processes
	    cond.putValue("editable", false);
	    cond.putValue("myself", false);
	    cond.putValue("showLatestOnly", true);
	    cond.putValue("openStatus", true);
	    cond.putValue("adminMode", false);
	    cond.putValue("startableOnly", true);

	    if(searchCategory != null) cond.putValue("searchCategory", searchCategory);
	    if(searchTitle != null) cond.putValue("searchTitle", searchTitle);

	    return cond;
	}

	/**
	 * ステータス指定(カンマ区切り、各要素は STATUS または 'STATUS')から
	 * 英数字とアンダースコアのみのステータス名の要素だけを残す
	 * @param status
	 * @return ステータス指定
	 */
	private static String filterStatusList(String status) {
		// Example: "'FINISHED', WAITING, X-1, ''" becomes "'FINISHED',WAITING". A quoted element
		// is tested without its quotes but kept with them. X-1 fails \w+, and '' strips to an
		// empty name, which fails.
		List<String> values = new ArrayList<String>();
		for (String element : status.split(",")) {
			String value = element.trim();
			String name = value;
			if (value.length() > 1 && value.startsWith("'") && value.endsWith("'")) {
				name = value.substring(1, value.length() - 1);
			}
			if (name.matches("\\w+")) {
				values.add(value);
			}
		}
		return StringUtils.join(values, ",");
	}

	private static String convertDateString (String dateStr) {
		// Parses in the request's time zone and then serializes with DateUtil, so the stored bound
		// reflects the time zone of the request.
		Date date = DateUtil.parseDateString(dateStr,SessionValidator.getRequestTimeZone());
		return DateUtil.serializeDate(date);
	}

	/**
	 * Builds a new SmartdbAPI for the request account instead of using APIUtil, then starts the
	 * process. Any exception, including one thrown while building the API, becomes a
	 * RestErrorException with status 404 and the original message. Only the message is carried
	 * over, not the exception itself.
	 */
	public static ProcessInstance startProcess(int processNumber,String title,String comment,StartProcessOptions options) throws Exception{
		ProcessManager pm;
		ProcessInstance pi;

		try{
			SmartdbAPI api = new SmartdbAPI(new ServerFactory(), SmartdbAPI.getAccount(SessionValidator.getRequestAccount().getId()));
			pm = api.getProcessManager();
			pi = pm.startProcess(processNumber, title, comment, options);
		}
		catch(Exception e){
			 throw new RestErrorException(404 , "Failed to start process cause of " + e.getMessage());
		}
		return pi;
	}

	/**
	 * Gives a new StartProcessOptionsImpl for callers to fill in and pass to startProcess or
	 * canStartSanctionRoute.
	 */
	public static StartProcessOptions newStartProcessOptions() {
		return new StartProcessOptionsImpl();
	}

	public static boolean hasSanctionRouteByNum(int processDefNumber){
		// Uses a SmartdbAPI built for the request account and passes the question straight to its
		// ProcessManager.
		SmartdbAPI api = new SmartdbAPI(new ServerFactory(), SmartdbAPI.getAccount(SessionValidator.getRequestAccount().getId()));
		ProcessManager pm = api.getProcessManager();
		return pm.hasSanctionRouteByNum(processDefNumber);
	}

	/**
	 * Asks the favorite manager about a single number. A missing entry counts as not a favorite.
	 */
	public static boolean getFavoriteFlagByProcNum(int processDefNumber){
		FavoriteProcessManager pman = new FavoriteProcessManager();
		List<Integer> pNumberList = Lists.newArrayList();
		pNumberList.add(processDefNumber);
		Map<Integer, Boolean> favoriteFlagMap = pman.isFavoriteProcess(ImmutableSet.copyOf(pNumberList));
		Boolean fFlag = favoriteFlagMap.get(processDefNumber);
		if(null == fFlag){
			return false;
		}else{
			return fFlag;
		}
	}

	/**
	 * True when the user is a process administrator or may view the definition without that role.
	 * If either check throws RoleException, both values are reset to false, so an administrator
	 * whose second check throws still gets false.
	 */
	public static boolean getCanViewDefinitionFlag(WfProcessDefinition definition){
		boolean isProcessAdmin = false;
		boolean canViewProcDef = false;

		try {
			isProcessAdmin = ProcessAuthorityManager.isProcessAdministrator(SessionValidator.getRequestAccount());
			canViewProcDef = ProcessAuthorityManager.canViewDefinitionWithoutProcessAdmin(definition, SessionValidator.getRequestAccount());
		} catch (RoleException e) {
			  isProcessAdmin =false;
			  canViewProcDef =false;
		}
		if (!isProcessAdmin && !canViewProcDef) {
			return false;
		}
		return true;
	}

	/**
	 * Casts the manager from a ServerFactory-built API to ServerProcessManager. A manager of any
	 * other type would throw ClassCastException. The check runs against the request account.
	 */
	public static boolean canStartSanctionRoute(WfProcessDefinition processDef,StartProcessOptions options) throws Exception {
		        SmartdbAPI api = new SmartdbAPI(new ServerFactory(), SmartdbAPI.getAccount(SessionValidator.getRequestAccount().getId()));
				ProcessManager pm = api.getProcessManager();
				ServerProcessManager serverPm = (ServerProcessManager) pm;
				return serverPm.canStartSanctionRoute(processDef, SessionValidator.getRequestAccount(), options);
		}
}
