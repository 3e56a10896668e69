/*
 * Serves the worklist screen and the data behind it. workList only prepares the page: it sets the
 * global-proxy flag, configuration switches and page sizes, filters the column list against ITEMS,
 * echoes optional search parameters, and forwards to the portlet or full view. sequent and navi
 * copy parameters or simply forward. worklistIds is the Ajax endpoint. It passes paging, sort and
 * filter parameters to getWorklistIds, which builds a SearchCondition and SortBean, narrows them
 * into a StartedActivityQueryFinder through _convertWorklistConditionToActivityQueryFinder, and
 * runs it on a database session. The activity ids, total count and comment-waiting ids are written
 * back as JSON, or errorMsg on failure.
 */
package jp.co.fenritia.hibiki.smartdb.processlist.struts;

import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.smartdb.processlist.ProcessListUtil;
import jp.co.fenritia.hibiki.toolbox.html.DateSpanPicker;
import jp.co.fenritia.hibiki.workflow.instance.AskedForCommenter;
import jp.co.fenritia.hibiki.workflow.instance.PrincipalAndProxy;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedActivity;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcess;
import jp.co.fenritia.hibiki.workflow.search.ProcessQueryResult;
import jp.co.fenritia.hibiki.workflow.search.ProcessQueryUtils;
import jp.co.fenritia.hibiki.workflow.search.StartedActivityQueryFinder;
import jp.co.fenritia.hibiki.workflow.struts.PageBean;
import jp.co.fenritia.hibiki.workflow.util.SearchCondition;
import jp.co.fenritia.hibiki.workflow.velocity.ProcessTool;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.action.HibikiDispatchAction;
import jp.co.fenritia.insuite.common.bean.SortBean;
import jp.co.fenritia.insuite.common.itsukushima.RedirectToRefrector;
import jp.co.fenritia.insuite.common.session.InsuiteSSO;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import net.sf.json.JSONObject;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * ワークリスト一覧
 */
public class WorkListAction extends HibikiDispatchAction {

    /**
     * Matched case-insensitively against the isPortlet parameter; anything other than "true" in
     * any case means the full page.
     */
    private static final String IS_PORTLET = "true";
    /**
     * Fallback for the prefetch page count, used when the setting is absent or negative.
     */
    private static final int DEFAULT_PREFETCHPAGES = 5;

    /**
     * Worklist一覧項目キーリスト
     */
	public static final String[] ITEMS = {
		"actv_title",
		"iprc_title",
		"iactv_start_date",
		"prc_title",
		"starter",
		"starter_group",
		"start_date",
		"owner",
		"princ_owner",
		"date_limit",
		"priority"
	};
    
    /* (非 Javadoc)
     * @see jp.co.fenritia.insuite.common.action.HibikiDispatchAction#defaultFunctionName()
     */
    @Override
    public String defaultFunctionName() {
        return "workList";
    }
    
    /**
     * 一覧表示
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return ActionForward
     * @throws Exception
     */
    public ActionForward workList(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {
    	boolean isPortlet = IS_PORTLET.equalsIgnoreCase(request.getParameter("isPortlet"));
		request.setAttribute("isPortlet", isPortlet);

		boolean isPortletUrlSetted = true;

        // 自分がグローバル代理人かどうかチェック
        Account user = SessionValidator.getAccount(request);

        // The same checker runs again in getWorklistIds before a meGlobalProxy search, so this
        // attribute alone does not open that list.
        PrincipalAndProxy.GlobalProxyPermissionChecker checker =
            new PrincipalAndProxy.GlobalProxyPermissionChecker ();
        if(!checker.check(user)) {
            request.setAttribute("isGlobalProxy", false);
        } else {
            request.setAttribute("isGlobalProxy", true);
        }
        
    	// 詳細検索の「開く」「閉じる」
        boolean isDetailSearchOpened = Application.getHibikiApplication()
        .getSystemDefault().getBoolean("hibiki.process.new-ui-setting.detail-search-opened.worklist", false);
    	request.setAttribute("isDetailSearchOpened", isDetailSearchOpened);

    	// 検索結果を最初に表示するかどうか
        boolean isDefaultClickSearchButton = Application.getHibikiApplication()
            .getSystemDefault().getBoolean("hibiki.process.new-ui-setting.display-search-result.worklist", true);
    	request.setAttribute("isDefaultClickSearchButton", isDefaultClickSearchButton);

        // 連続承認が有効化されているかどうかチェックする
        boolean sequentApproveEnabled = ProcessTool.enableNavigationBar();
        request.setAttribute("sequentApproveEnabled", sequentApproveEnabled);

        int preFetchPages = Application.getHibikiApplication().getSystemDefault()
    		.defaultInt("hibiki.process.new-ui-setting.worklist.navigationBar.preFetchPages", DEFAULT_PREFETCHPAGES);

        // Only negative values are replaced; zero is kept as configured. For example, -1 becomes
        // 5.
        if(preFetchPages < 0) preFetchPages = DEFAULT_PREFETCHPAGES;
        request.setAttribute("preFetchPages", preFetchPages);

        // Read from the same key and default as the pageSize fallback further down, so both agree
        // when nothing is configured.
        int defaultPageSize = Application.getHibikiApplication().getSystemDefault()
            .defaultInt("workflow.work-list.page-size", 20);

        request.setAttribute("defaultPageSize", defaultPageSize);

    	// 文書一覧名称のマップを渡す
        request.setAttribute("ITEM_NAME_MAP", ProcessListUtil.ITEM_NAME_MAP);

		// 表示項目指定取得
		String displayItems = request.getParameter("displayItems"); 

        // 画面から指定項目がない場合、既定値または設定ファイルから取得
        if(StringUtils.isBlank(displayItems)) {
        	// Marks the column list as coming from defaults, so a rejected key is logged as a
        	// configuration problem rather than a URL problem.
        	isPortletUrlSetted = false;
        	if(isPortlet)
        		displayItems = "actv_title,iprc_title,priority,date_limit,iactv_start_date,prc_title";
        	else
                displayItems = Application.getHibikiApplication().getSystemDefault()
                    .getString("hibiki.process.new-ui-setting.list-view.worklist",
                        "actv_title,iprc_title,priority,date_limit,iactv_start_date,prc_title,starter,start_date");
        }
        
    	List<String> canNotDisplayItems = new ArrayList<String>();
		// Spaces are removed before the split so that "actv_title, owner" yields "owner"; keys are
		// then checked against ITEMS one occurrence at a time.
		displayItems = displayItems.replace(" ", "");
    	String[] items = displayItems.split(",");
    	String[] canDisplayItems = items;

		if(!StringUtils.isBlank(displayItems)) {
	    	for(int i=0; i<items.length; i++) {
				if(!Arrays.asList(ITEMS).contains(items[i])) {
					// Only the first match is removed per call, which is enough because each
					// occurrence of an invalid key is visited; repeated valid keys survive.
					canDisplayItems = (String[])ArrayUtils.removeElement(canDisplayItems, items[i]);
					canNotDisplayItems.add(items[i]);
				}
			}
		}

    	// Applies when every requested key was invalid; the lists repeat the defaults used above
    	// for the portlet and full-page cases.
    	if(canDisplayItems.length == 0) {
    		// どの引数でも取れない場合デフォルト
    		if(isPortlet)
    			canDisplayItems = "actv_title,iprc_title,priority,date_limit,iactv_start_date,prc_title".split(",");
    		else
	    		canDisplayItems = "actv_title,iprc_title,priority,date_limit,iactv_start_date,prc_title,starter,start_date".split(",");
    	}

    	if(canDisplayItems.length > 0)
    		request.setAttribute("items", StringUtils.join(canDisplayItems, ","));
    	
    	// Invalid keys are dropped quietly for the user and only logged.
    	if(canNotDisplayItems.size() > 0) {
    		if(isPortletUrlSetted)
				log.warn("Illegal param 'displayItems':" + canNotDisplayItems.toString() + " exist in the portlet url");
    		else
    			log.warn("Illegal value of worklist " + canNotDisplayItems.toString() + " exist in the default.xml");
    	}
    	
		// PortletのパラメータからpageSizeを取得
		String pageSize = request.getParameter("pageSize");

        // 数値でない場合、設定ファイルから取得(未設定の場合20)
        if(!StringUtils.isBlank(pageSize)) {
        	// The pageSize attribute is set only when the parameter is non-blank. A non-numeric
        	// value such as "abc" or " 10" falls back to the configured page size, which is 20
        	// when unset. A numeric value such as "0" or "-5" is passed on unchanged.
        	int pSize = 0;
        	try{
        		pSize = Integer.parseInt(pageSize);
        	}catch(Exception e){
        		pSize = Application.getHibikiApplication().getSystemDefault()
                    .defaultInt("workflow.work-list.page-size", 20);
        	}
    		request.setAttribute("pageSize", pSize);
        }
        
        // 文書開始日
        DateSpanPicker dateSpanProcStartDate = new DateSpanPicker("dateSpanProcStartDate");
        // The picker is stored before setValues is called; because the same object is stored,
        // anything setValues fills in is still seen by the view.
        request.setAttribute("dateSpanProcStartDate", dateSpanProcStartDate);
        dateSpanProcStartDate.setValues(request, true);

        request.setAttribute("displayProcessTitleWithLink",
            ProcessListUtil.displayProcessTitleWithLink());

        // 時間表示関連の追加処理
        request.setAttribute("userTimezone", DateUtil.getCustomTimeZoneId(SessionValidator.getRequestTimeZone()));
        request.setAttribute("isDisplaySeconds",
            Application.getHibikiApplication().getSystemDefault()
                .getBoolean("hibiki.brd.workflow.date.displaySeconds",false));

        // iSS連携
        if (InsuiteSSO.isInsuiteSSO()) {
            SessionValidator.startLiaison(request);
            String location = RedirectToRefrector.getRedirectURL(request);
            request.setAttribute("redirectIseLogin", location);
        }

        // Each optional search parameter is copied only when non-empty, so an absent or empty
        // value leaves its attribute unset.
        String title = request.getParameter("title");
        if(StringUtils.isNotEmpty(title)) {
        	request.setAttribute("title", title);
        }
        
        String starter = request.getParameter("starter");
        if(StringUtils.isNotEmpty(starter)) {
			request.setAttribute("starter", starter);
        }
        
        String startDate = request.getParameter("startDate");
        if(StringUtils.isNotEmpty(startDate)) {
			// Date-only inputs are widened into a full range before being exposed; see
			// startDateFormat and endDateFormat.
			request.setAttribute("startDate", startDateFormat(startDate));
        }
        
        String endDate = request.getParameter("endDate");
        if(StringUtils.isNotEmpty(endDate)) {
			request.setAttribute("endDate", endDateFormat(endDate));
        }

        String prcNo = request.getParameter("prcNo");      
        if(StringUtils.isNotEmpty(prcNo)) {
        	request.setAttribute("prcNo", prcNo);
        }
        
        // フォワード処理
        if(isPortlet)
			return mapping.findForward("workListPortlet");
		else
			return mapping.findForward("workList");

    }
    
    /**
     * Any input exactly 10 characters long gets " 00:00:00" appended so the range starts at the
     * beginning of that day; every other length is returned unchanged, and the content is not
     * checked.
     */
    private String startDateFormat(String input) {
    	if(input.length() == 10)
    		input = input + " 00:00:00";
    	return input;
    }
    
    /**
     * The end-side counterpart: a 10-character input gets " 23:59:59" so the range covers the
     * whole day; longer or shorter inputs pass through as they are.
     */
    private String endDateFormat(String input) {
    	if(input.length() == 10)
    		input = input + " 23:59:59";
    	return input;
    }

    /**
     * Copies the sequence-approval parameters to request attributes unchanged as strings; a
     * missing parameter gives null, which setAttribute treats as removing that attribute.
     */
    public ActionForward sequent(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        request.setAttribute("operation", request.getParameter("operation"));
        request.setAttribute("activityId", request.getParameter("activityId"));
        request.setAttribute("startPageNum", request.getParameter("startPageNum"));
        request.setAttribute("pageSize", request.getParameter("pageSize"));
        request.setAttribute("totalCount", request.getParameter("totalCount"));
        request.setAttribute("activityIds", request.getParameter("activityIds"));
        request.setAttribute("commentIds", request.getParameter("commentIds"));
        return mapping.findForward("frameset");
    }

    /**
     * Performs no work of its own and only forwards to the navi view.
     */
    public ActionForward navi(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        return mapping.findForward("navi");
    }
    
    /**
     * Ajax用アクション メソッド
     * Worklist一覧からActivityIdを取得
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public ActionForward worklistIds(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // セッションチェック
        SessionValidator.verifySession(request);
        // offset and limit are parsed outside the try block, so a missing or non-numeric value
        // throws NumberFormatException out of the action instead of producing an errorMsg reply.
        int offset = Integer.parseInt(request.getParameter("offset"));
        int limit = Integer.parseInt(request.getParameter("limit"));
        String sort = request.getParameter("sort");
        String subListType = request.getParameter("subListType");
        String title = request.getParameter("title");
        String starter = request.getParameter("starter");
        String owner = request.getParameter("owner");
        String startDate = request.getParameter("startDate");
        String endDate = request.getParameter("endDate");
        JSONObject json = new JSONObject();
        try {
            // result[0] holds the activity id list and result[1] the total count, as built at the
            // end of getWorklistIds.
            Object[] result = getWorklistIds(offset,limit,sort,subListType,title,starter,owner,startDate,endDate);
            // 一覧
            List<Long> iactvList = (List<Long>) result[0];
            // コメント依頼待ちのActivityId一覧
            List<Long> commentIds = Lists.transform(AskedForCommenter.getWaitingCommenter(iactvList), new Function<AskedForCommenter, Long>() {
                // Lists.transform returns a lazy view; this function runs as the view is iterated,
                // here when json.put converts the list.
                @Override
                public Long apply(AskedForCommenter from) {
                    return from.getActivityId();
                }
            });
            json.put("activityIds",iactvList);
            json.put("totalCount",result[1]);
            json.put("commentIds",commentIds);
        } catch (Exception e) {
            // Exceptions from getWorklistIds carry localized messages, so the client receives
            // readable text in errorMsg while the full exception is logged.
            json.put("errorMsg", e.getMessage());
            log.error(e);
        }
        response.setContentType("application/x-json");

        PrintWriter writer = response.getWriter();
        writer.write(json.toString());
        writer.flush();
        writer.close();
        // Returning null tells Struts that the response has already been written and no forward
        // should follow.
        return null;
    }

    /**
     * Maps the sort names a client may send to the column expressions given to SortBean; a name
     * not in this map is ignored and the default ActivityStartDate is used.
     */
    private static final Map<String, String> ITEM_SORT_KEY_MAP =
        new HashMap<String, String>();
    static{
        ITEM_SORT_KEY_MAP.put("ActivityName", "tbl_wf_def_actv.actv_title");
        ITEM_SORT_KEY_MAP.put("ProcessInstanceName", "tbl_wf_iprc.iprc_title");
        ITEM_SORT_KEY_MAP.put("ActivityStartDate", "tbl_wf_iactv.iactv_start_date");
        ITEM_SORT_KEY_MAP.put("ProcessName", "tbl_wf_def_prc.prc_phonetic_title");
        ITEM_SORT_KEY_MAP.put("Starter", "tbl_wf_iprc.iprc_starter");
        ITEM_SORT_KEY_MAP.put("ProcessStartDate", "tbl_wf_iprc.start_date");
        ITEM_SORT_KEY_MAP.put("ProcessDateLimit", "tbl_wf_iprc_property.prc_date_limit");
        ITEM_SORT_KEY_MAP.put("ProcessPriority", "tbl_wf_iprc_property.prc_priority");
    }

    /**
     * ワークリストのActivityIdと総件数の取得
     * @param offset
     * @param limit
     * @param sort
     * @param subListType
     * @param title
     * @param starter
     * @param owner
     * @param startDate
     * @param endDate
     * @return
     * @throws Exception
     */
    private Object[] getWorklistIds(int offset, int limit, String sort, String subListType, String title, String starter, String owner, String startDate, String endDate) throws Exception {
        List<Long> ids = Lists.newArrayList();
        int totalCount = 0;

        // A blank sub-list type means the user's own items as principal.
        if(StringUtils.isBlank(subListType)){
            subListType = "meOwner";
        }

        // A meGlobalProxy request from an account that fails the global-proxy check stops here
        // with a localized error, which worklistIds returns as errorMsg.
        if("meGlobalProxy".equals(subListType)
            && !new PrincipalAndProxy.GlobalProxyPermissionChecker().check(SessionValidator.getRequestAccount())){
            String errorMessage = new HibikiMessageTool().get("working.list.request.error", "BRD_ProcessList");
            throw new Exception(errorMessage);
        }

        // Only "meProxy" turns meOwner off; every other value, including "meGlobalProxy" and
        // unknown strings, counts as owner.
        boolean meOwner;
        if("meProxy".equals(subListType)){
            meOwner = false;
        }else{
            meOwner = true;
        }

        String sortKey = "";
        // The order is -1 unless the second part is exactly "ASC". "ProcessName:ASC" gives
        // ProcessName with 1, "ProcessName:asc" or "ProcessName" gives -1, and "Foo:ASC" drops
        // both key and order, falling back to ActivityStartDate with -1.
        int sortOrder = -1;

        if(!StringUtils.isBlank(sort)){
            String [] sort_params = sort.split(":");
            if(ITEM_SORT_KEY_MAP.get(sort_params[0])!=null){
                sortKey = sort_params[0];
                String order = sort_params.length > 1 ? sort_params[1] : "";
                if("ASC".equals(order)){
                    sortOrder = 1;
                }
            }
        }

        if(StringUtils.isBlank(sortKey)){
            sortKey = "ActivityStartDate";
        }

        SortBean sortBean = new SortBean(ITEM_SORT_KEY_MAP.get(sortKey), sortOrder);

        // 検索条件の内部表現を作成
        SearchCondition cond = new SearchCondition();

        cond.putSearchTitle(title);
        cond.putValue("subListType", subListType);
        cond.putValue("meOwner", meOwner);

        // A blank bound becomes null, meaning no limit on that side; otherwise getDateString
        // parses it in the request time zone and serializes it, or throws a localized error.
        if(StringUtils.isBlank(startDate))startDate = null;
        else startDate = getDateString(startDate);

        if(StringUtils.isBlank(endDate))endDate = null;
        else endDate = getDateString(endDate);

        // The check compares the serialized strings, not Date values; equal bounds pass. Only the
        // order is checked here, not the span length.
        if(startDate != null && endDate != null){
            // ここでは前後関係のみ確認する。
            if(startDate.compareTo(endDate) > 0){
                String message = new HibikiMessageTool().get("working.list.search.message.invalidRange", "BRD_ProcessList");
                throw new Exception(message);
            }
        }
        cond.putValue("searchProcStartDateFrom", startDate);
        cond.putValue("searchProcStartDateEnd", endDate);

        // Account lists are built directly from the raw parameter strings and only when the
        // parameter is non-blank.
        if(!StringUtils.isBlank(starter)){
            cond.putValue("searchStartUserList", new AccountList(starter));
        }
        if(!StringUtils.isBlank(owner)){
            cond.putValue("searchOwnerList", new AccountList(owner));
        }

        // The comment-waiting flag mirrors meOwner, so comment requests are included for the owner
        // view but not for meProxy.
        if(meOwner){
            cond.putValue("meAskedForComment", true);
        }else{
            cond.putValue("meAskedForComment", false);
        }

        // An empty PageBean is passed, and paging is applied afterwards through withOffsetLimit
        // using the request's offset and limit.
        StartedActivityQueryFinder finder = this._convertWorklistConditionToActivityQueryFinder(
            SessionValidator.getRequestAccount(),cond,sortBean,new PageBean());
        finder.withOffsetLimit(offset, limit);
        // The session is opened inside the try so finally can close it whenever it was obtained.
        // Any search failure is replaced by the generic request-error message, and the original
        // exception is not attached.
        DatabaseSession db = null;
        try{
            db = Application.getHibikiApplication().getDatabaseSession();
            ProcessQueryResult qr = finder.search(db);
            ids = qr.getIdListResult();
            totalCount = qr.foundRows;
        }catch(Exception e){
        	String errorMessage = new HibikiMessageTool().get("working.list.request.error", "BRD_ProcessList");
            throw new Exception(errorMessage);
        }finally{
            if(db!=null)db.close();
        }
        return new Object[]{ids,totalCount};
    }

    /**
     * Worklist用のActivityQueryFinderにコンバートする
     *
     * @param user
     * @param cond
     * @param sorter
     * @param pageBean
     * @return
     */
    private StartedActivityQueryFinder _convertWorklistConditionToActivityQueryFinder(Account user, SearchCondition cond, SortBean sorter, PageBean pageBean){

        // The generic conversion is narrowed below to waiting activities of working processes in
        // the worklist target.
        StartedActivityQueryFinder finder = ProcessQueryUtils.convertToActivityQueryFinder(user, cond, sorter, pageBean);

        finder.withSearchTarget(StartedActivityQueryFinder.ActivitySearchTarget.WORKLIST);

        finder.withProcessStatus(WfStartedProcess.StartedProcessStatus.WORKING);
        finder.withActivityStatus(WfStartedActivity.StartedActivityStatus.WAITING);

        // 開始者欄での検索
        finder.withStarters(cond.getAccountList("searchStartUserList"));

        // 担当者・代行者での検索
        if("meGlobalProxy".equals(cond.getString("subListType"))) {
            // For meGlobalProxy the principal filter comes from the owner parameter instead of the
            // current user, and the comment-waiting filter is not applied in this branch.
            finder.withActivityPrincipalAccounts(cond.getAccountList("searchOwnerList"));
        }else{
            // Outside global-proxy mode, the current user alone is the principal for owner views
            // or the proxy for meProxy.
            AccountList al = new AccountList();
            al.add(user);
        	if(BooleanUtils.isTrue(cond.getBoolean("meOwner"))) {
                // 担当者での検索
                finder.withActivityPrincipalAccounts(al);
            }else{
                // 代行者での検索
                finder.withActivityProxyAccounts(al);
            }

            // コメント依頼待ちの検索
            if(BooleanUtils.isTrue(cond.getBoolean("meAskedForComment"))) {
                // Set only when meAskedForComment is true, which follows meOwner from
                // getWorklistIds.
                finder.withWaitingCommenter(user);
            }
        }

        // Either bound may be null when its date was blank.
        finder.withStartDateRange(cond.getString("searchProcStartDateFrom"),
                cond.getString("searchProcStartDateEnd"));

        return finder;
    }

    /**
     * 日付パースルーチン
     * @param dateStr
     * @return シリアライズされた日付文字列
     * @throws Exception
     */
    private String getDateString(String dateStr) throws Exception{
        String result = "";
        try{

            // Parsing uses the request's time zone, so the same text can give different instants
            // for users in different zones. Any parse or serialize failure is replaced by the
            // localized start-date error message.
            Date date = DateUtil.parseDateString(dateStr, SessionValidator.getRequestTimeZone());
            result = DateUtil.serializeDate(date);

        }catch(Exception e){
        	String errorMessage = new HibikiMessageTool().get("working.list.search.message.errorProcStartDate", "BRD_ProcessList");
            throw new Exception(errorMessage);
        }

        return result;
    }
}
