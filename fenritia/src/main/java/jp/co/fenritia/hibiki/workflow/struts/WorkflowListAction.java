/*
 * Serves the Struts pages that list workflow work: the pending list (my_working_list), the list of
 * work the user has already executed (my_done), and the single-activity screen (operation). Each
 * list handler first normalises the form, clamping the sort key to a whitelist and resetting
 * paging where needed. It then builds a SearchCondition and fetches rows either through a query
 * finder with its own database session or through WfStartedProcessManager, depending on
 * ProcessQueryUtils.isEnableTigerSearch(). Results and helper tools go into request attributes for
 * the view. The operation handler checks the user's relation to the activity and either hands off
 * to the activity definition's own button handler or falls back to executed(), which shows the
 * bound document or throws.
 */
package jp.co.fenritia.hibiki.workflow.struts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.module.LazyMenuManager;
import jp.co.fenritia.hibiki.smartdb.lookfeel.WorkflowDisplayTool;
import jp.co.fenritia.hibiki.toolbox.html.DateSpanPicker;
import jp.co.fenritia.hibiki.toolbox.widgets.TopMenu;
import jp.co.fenritia.hibiki.workflow.Workflow;
import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.activity.WfActivity_SimpleTask;
import jp.co.fenritia.hibiki.workflow.instance.AskedForCommenter;
import jp.co.fenritia.hibiki.workflow.instance.PrincipalAndProxy;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedActivity;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedExecutingRow;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcessManager;
import jp.co.fenritia.hibiki.workflow.process.WfIndividualActivity;
import jp.co.fenritia.hibiki.workflow.process.dao.StartedActivityDAO;
import jp.co.fenritia.hibiki.workflow.search.ProcessQueryResult;
import jp.co.fenritia.hibiki.workflow.search.ProcessQueryUtils;
import jp.co.fenritia.hibiki.workflow.search.StartedActivityQueryFinder;
import jp.co.fenritia.hibiki.workflow.search.StratedExecutingRowQueryFinder;
import jp.co.fenritia.hibiki.workflow.smartdb.BinderRecord;
import jp.co.fenritia.hibiki.workflow.smartdb.WfActivity_DocumentTask;
import jp.co.fenritia.hibiki.workflow.util.ProcessUtil;
import jp.co.fenritia.hibiki.workflow.util.SearchCondition;
import jp.co.fenritia.hibiki.workflow.velocity.ProcessTool;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.action.HibikiDispatchAction;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.menu.Menu;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.mobile.MobileUserAgent;
import jp.co.fenritia.insuite.system.mobile.MobileUserAgentManager;
import jp.co.fenritia.insuite.system.mobile.impl.InternetExplorer;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.utils.DateUtil;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

public class WorkflowListAction extends HibikiDispatchAction {
    
    /**
     * Config key whose page size is loaded into the pending list's PageBean through fromConfig.
     */
    private static final String CONF_WORK_PER_PAGE = "workflow.work-list.page-size";
    /**
     * Config key for the page size of the done list, used the same way as CONF_WORK_PER_PAGE.
     */
    private static final String CONF_DONE_PER_PAGE = "workflow.work-done.page-size";
    /**
     * Whitelist of SQL column names accepted as sort keys for my_working_list; any other key, or
     * none, is replaced with iactv_start_date.
     */
    private static List<String> sortKeysForMe = new ArrayList<String>();
    static {
        sortKeysForMe.add("tbl_wf_def_prc.prc_phonetic_title");
        sortKeysForMe.add("tbl_wf_iprc.iprc_title");
        sortKeysForMe.add("tbl_wf_def_actv.actv_title");
        sortKeysForMe.add("tbl_wf_iactv.iactv_start_date");
        sortKeysForMe.add("tbl_wf_worklist_accounts.owner_mid");
        sortKeysForMe.add("tbl_wf_iprc.iprc_starter");
        sortKeysForMe.add("tbl_wf_iprc.start_date");
    }
    
    private static List<String> sortKeysForSearchRunning;
    private static List<String> sortKeysForSearchEnded;
    /**
     * Sort-key whitelist for my_done; any other key falls back to iexec_exec_date.
     */
    private static List<String> sortKeysForDone;
    static {
        sortKeysForSearchRunning = new ArrayList<String>();
        sortKeysForSearchRunning.add("tbl_wf_def_prc.prc_phonetic_title");
        sortKeysForSearchRunning.add("tbl_wf_iprc.iprc_title");
        sortKeysForSearchRunning.add("tbl_wf_def_actv.actv_title");
        sortKeysForSearchRunning.add("tbl_wf_iactv.iactv_start_date");
        sortKeysForSearchRunning.add("tbl_wf_worklist_accounts.owner_mid");
        sortKeysForSearchRunning.add("tbl_wf_iprc.iprc_starter");
        sortKeysForSearchRunning.add("tbl_wf_iprc.start_date");
        
        sortKeysForSearchEnded = new ArrayList<String>();
        sortKeysForSearchEnded.add("tbl_wf_def_prc.prc_phonetic_title");
        sortKeysForSearchEnded.add("tbl_wf_iprc.iprc_title");
        sortKeysForSearchEnded.add("tbl_wf_iprc.iprc_starter");
        sortKeysForSearchEnded.add("tbl_wf_iprc.start_date");
        sortKeysForSearchEnded.add("tbl_wf_iprc.end_date");
        sortKeysForSearchEnded.add("tbl_wf_iprc.iprc_status");
        
        sortKeysForDone = new ArrayList<String>();
        sortKeysForDone.add("tbl_wf_def_prc.prc_phonetic_title");
        sortKeysForDone.add("tbl_wf_def_actv.actv_title");
        sortKeysForDone.add("tbl_wf_iexec.iexec_exec_date");
        sortKeysForDone.add("tbl_wf_iexec.iexec_executor");
        sortKeysForDone.add("tbl_wf_iprc.iprc_title");
    }

    /**
     * Names the handler method used when no function is given, matching my_working_list below.
     */
    public String defaultFunctionName() {
        return "my_working_list";
    }
    
    /**
     * Lists activities the user has executed: decides from config whether to show two tabs, builds
     * the executing-type filter, then loads one page of executed rows.
     */
    public ActionForward my_done(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        WorkListForm _form = (WorkListForm)form;
        Account user = SessionValidator.getAccount(request);
        
        String sortKey = _form.getSort().getKey();
        // An unknown or missing sort key becomes the execution date with direction 0, so only
        // whitelisted column names reach the query.
        if (sortKey == null || !sortKeysForDone.contains(sortKey)) {
            _form.setSort("tbl_wf_iexec.iexec_exec_date", 0);
        }
        
        SearchCondition cond = new SearchCondition();
        
        // Only these two tab names are accepted from the myDone display-tab setting.
        String[] Show_NewAndOld_ITEMS = {"process", "activity"};
        String isNewUI = String.valueOf(ProcessTool.isUseNewUI());
        request.setAttribute("isNewUI", isNewUI);
        String showNewAndOld = Application.getHibikiApplication().getSystemDefault().getString("hibiki.process.new-ui-setting.display-tab.myDone", "process");
        List<String> canNotDisplayItems = new ArrayList<String>();
        // Spaces are stripped before splitting, so "process, activity" becomes the two items
        // process and activity.
        showNewAndOld = showNewAndOld.replace(" ", "");
        String[] items =  showNewAndOld.split(",");
        String[] canDisplayItems = items;
        // When the setting is blank, split gives a single empty item and the loop is skipped, so
        // canDisplayItems has length 1 and the tabs end up hidden.
        if(!StringUtils.isBlank(showNewAndOld)){
            for (int i = 0; i < items.length; i++) {
                if(!Arrays.asList(Show_NewAndOld_ITEMS).contains(items[i])){
                    // Illegal items are dropped from the display list and kept for the warning
                    // below; for example "activity,foo" leaves only activity and records foo.
                    canDisplayItems = (String[])ArrayUtils.removeElement(canDisplayItems, items[i]);
                    canNotDisplayItems.add(items[i]);
                }
            }
        }
        
        // If every item was illegal, as with "foo", both tabs are restored in their default order,
        // so showNewAndOld becomes true with firstTab process.
        if(canDisplayItems.length == 0){
            canDisplayItems = "process,activity".split(",");
        }
        
        // With only two legal names and illegal ones removed, this length is reached only when a
        // legal name is repeated; it is logged, and the tab flags below then treat the setting as
        // not exactly two.
        if(canDisplayItems.length > 2){   
                log.warn("Only two legal values can be setted in hibiki.process.new-ui-setting.display-tab.myDone.");
        }
        
        if(canDisplayItems.length == 2){
            if(canDisplayItems[0].equals( canDisplayItems[1])){
                log.warn("The two values of hibiki.process.new-ui-setting.display-tab.myDone can't be the same.");
            }
        }
        
        if(canNotDisplayItems.size() > 0){
            log.warn("Illegal value of hibiki.process.new-ui-setting.display-tab.myDone " + canNotDisplayItems.toString()+ " exist in the default.xml");
        }
        
        // Both tabs are shown only when exactly two items survive, and the first one names the tab
        // opened first.
        if(canDisplayItems.length == 2){
            request.setAttribute("showNewAndOld", "true");
            request.setAttribute("firstTab", canDisplayItems[0]);
        } else {
            request.setAttribute("showNewAndOld", "false");
        }
        
        // 実行種別
        List<String> typeList = _form.getExecutingTypeCodeList();
        StringBuilder sb = new StringBuilder();
        boolean appendComma = false;
        // Builds a quoted, comma-separated list of the form's executing type codes, keeping only
        // non-null codes found in getExecutingTypeCodeList(); codes {"A", null, "B"} give 'A','B',
        // and no match gives an empty string.
        for (int i = 0; i < _form.getExecutingTypeCode().length; ++i) {
            if (_form.getExecutingTypeCode()[i] != null &&
                    typeList.contains(_form.getExecutingTypeCode()[i])) {
                // The flag puts a comma before every accepted code except the first, so there is
                // no leading or trailing comma.
                if (appendComma) {
                    sb.append(',');
                }
                else {
                    appendComma = true;
                }
                sb.append('\'');
                sb.append(_form.getExecutingTypeCode()[i]);
                sb.append('\'');
            }
        }
        cond.putValue("executingTypeCode", sb.toString());
        
        // Page size must be set before the search, since both branches below read the PageBean.
        _form.getPage().fromConfig(CONF_DONE_PER_PAGE);
        
        
        if (ProcessQueryUtils.isEnableTigerSearch()) {
            // Finder-based path: the finder returns the row objects together with a parallel list
            // of activity ids for one page.
            StratedExecutingRowQueryFinder f =
                ProcessQueryUtils.convertToStartedExecutingRowQueryFinder(user, cond, _form.getSort(), _form.getPage());
            DatabaseSession db = null;
            try {
                db = Application.getHibikiApplication().getDatabaseSession();
                ProcessQueryResult qr = f.search(db);
                
                // The total hit count goes into the PageBean so the view can draw page links.
                _form.getPage().setRecordCount(qr.foundRows);
                
                List<Object> startedExecutingRowList =  qr.getObjectListResult();
                List<Long> iactvIdList = qr.getIdListResult();
                List<WfStartedActivity> listStartedActivity = new StartedActivityDAO().loadStartedActivity(iactvIdList, db);
                
                // set WfStartedActivity for each WfStartedExecutingRow
                for (int i=0; i<startedExecutingRowList.size(); i++) {
                    WfStartedExecutingRow row = (WfStartedExecutingRow)startedExecutingRowList.get(i);
                    row.setStartedActivity(listStartedActivity.get(i));
                }
                request.setAttribute("startedExecutingRowList", startedExecutingRowList);
                request.setAttribute("isEnableTigerSearch", ProcessQueryUtils.isEnableTigerSearch());
            }
            finally {
                // The session is closed only if it was obtained; a failure in getDatabaseSession
                // leaves db null.
                if (db != null)
                    db.close();
            }
        }
        else {
            WfStartedProcessManager iprocMan = new WfStartedProcessManager();
            // Manager-based path, which takes the same user, condition, sort and page as the
            // finder path.
            List result = iprocMan.myDoneWorkList(user, cond, _form.getSort(), _form.getPage());
            request.setAttribute("startedExecutingRowList", result);
        }

        request.setAttribute("displayTool", new WorkflowDisplayTool());
        request.setAttribute("processTool", new ProcessTool(SessionValidator.getRequestSession()));
        
        return mapping.findForward("my_done_work");
    }

    
    /**
     * Builds the top menu for the pending list from the menu registered under Workflow.class as
     * WorkflowWorkList.
     */
    private TopMenu getTopMenu(Session session) throws Exception {
        LazyMenuManager man = Workflow.getInstance().getMenuRegistration();
        Menu menu = man.getMenu(Workflow.class, "WorkflowWorkList");
        return new TopMenu(session, menu);
    }
    
    /**
     * Shows the user's pending work in one of three modes (meOwner, meProxy, meGlobalProxy),
     * validates the global-proxy search dates, and loads one page of waiting activities with their
     * pending comment requests.
     */
    public ActionForward my_working_list(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        WorkListForm _form = (WorkListForm)form;
        Account user = SessionValidator.getAccount(request);
        Session session = SessionValidator.getRequestSession();
        
        // 全体プロキシ権限があるかどうかチェックする
        if ("meGlobalProxy".equals(_form.getSubListType())) {
            // The global-proxy mode is refused with an ActionErrorException unless the checker
            // passes for this user, before any other form processing.
            PrincipalAndProxy.GlobalProxyPermissionChecker checker
                = new PrincipalAndProxy.GlobalProxyPermissionChecker();
            
            if (!checker.check(user)) {
                throw new ActionErrorException("working.list.search.accessDenied", "Wf");
            }
        }
        
        String sortKey = _form.getSort().getKey();
        if (sortKey == null || !sortKeysForMe.contains(sortKey)) {
            _form.setSort("tbl_wf_iactv.iactv_start_date", 0);
        }
        // When the search mode changes, a new PageBean replaces the old one so paging starts over
        // rather than keeping a page number from the previous mode.
        if (_form.isChangeSearchMode()) {
            _form.setPage(new PageBean());
        }
        TopMenu menu = getTopMenu(session);
        // The sub-list type is forced to one of three values: meGlobalProxy is kept, otherwise the
        // owner checkbox picks meOwner, and anything else becomes meProxy.
        if ("meGlobalProxy".equals(_form.getSubListType())) {
            menu.setSelectedItem("meGlobalProxy");
        }
        else if (_form.isChkMeOwner()) {
            _form.setSubListType("meOwner");
            menu.setSelectedItem("meOwner");
        }
        else {
            _form.setSubListType("meProxy");
            menu.setSelectedItem("meProxy");
        }
        request.setAttribute("menu", menu);
        
        SearchCondition cond = new SearchCondition();
        cond.putValue("subListType", _form.getSubListType());
        cond.putValue("meOwner", _form.isChkMeOwner());
        
        // initForm must run before the global-proxy block because it creates the
        // dateSpanProcStartDate picker that the block reads back from the request.
        initForm(_form, request, response);
        
        if ("meGlobalProxy".equals(_form.getSubListType())) {
            DateSpanPicker dateSpanProcStartDate = (DateSpanPicker) request.getAttribute("dateSpanProcStartDate");
            
            // Search filters are applied only in global-proxy mode; other modes search without
            // title, user or date criteria.
            cond.putSearchTitle(_form.getSearchTitle());
            
            cond.putValue("searchStartUserList", _form.getSearchStartUserList());
            cond.putValue("searchOwnerList", _form.getSearchOwnerList());
            cond.putValue("searchProcStartDateFrom", getStartDateString(dateSpanProcStartDate));
            cond.putValue("searchProcStartDateEnd", getEndDateString(dateSpanProcStartDate));
            
            ActionMessages messages = getActionMessages(request);
            boolean valid = true;
            // The checks run in order and stop at the first failure, so only one date message is
            // added: incomplete start date, then incomplete end date, then start after end.
            if (!validateDate(dateSpanProcStartDate.getStartYear(), dateSpanProcStartDate.getStartMonth(),
                    dateSpanProcStartDate.getStartDayOfMonth())) {
                messages.add("dateSpanProcStartDate", new ActionMessage("working.list.search.message.errorProcStartDate"));
                valid = false;
            }
            else if (!validateDate(dateSpanProcStartDate.getEndYear(), dateSpanProcStartDate.getEndMonth(),
                    dateSpanProcStartDate.getEndDayOfMonth())) {
                messages.add("dateSpanProcStartDate", new ActionMessage("working.list.search.message.errorProcStartDate"));
                valid = false;
            }
            else if (!checkDateRange(dateSpanProcStartDate)) {
                messages.add("dateSpanProcStartDate", new ActionMessage("working.list.search.message.invalidRange"));
                valid = false;
            }

            // On invalid input no search runs; the list page is rendered with a null workList and
            // isSearchValid false so the view can show the messages.
            if (!valid) {
                request.setAttribute("isSearchValid", false);
                request.setAttribute("displayTool", new WorkflowDisplayTool());
                request.setAttribute("workList", null);
                request.setAttribute("processTool", new ProcessTool(SessionValidator.getRequestSession()));
                return mapping.findForward("worklist");
            }
        }
        
        // Comment requests addressed to the user are included only in owner mode.
        if (_form.isChkMeOwner()) {
            cond.putValue("meAskedForComment", true);
        }
        else {
            cond.putValue("meAskedForComment", false);
        }
        // Page size is loaded after the sort and any PageBean reset, so it applies to a replaced
        // PageBean too.
        _form.getPage().fromConfig(CONF_WORK_PER_PAGE);
        
        
        if (ProcessQueryUtils.isEnableTigerSearch()) {
            StartedActivityQueryFinder f = ProcessQueryUtils.convertWorklistConditionToActivityQueryFinder(user, cond, _form.getSort(), _form.getPage());
            DatabaseSession db = null;
            try {
                db = Application.getHibikiApplication().getDatabaseSession();
                ProcessQueryResult qr = f.search(db);
                
                _form.getPage().setRecordCount(qr.foundRows);
                
                List<Long> idList = qr.getIdListResult();
                // Loads the full activity objects for the page's ids, then adds their
                // comment-request data through a second DAO call on the same session.
                List<WfStartedActivity> list = new StartedActivityDAO().loadStartedActivity(idList, db);
                new StartedActivityDAO().loadAskedForCommentInfo(list, db);
                request.setAttribute("workList", list);
                
                // get all asked for comments waiting info
                List<AskedForCommenter> waitingCommenters = AskedForCommenter.getWaitingCommenter(idList);
                request.setAttribute("waitingCommenters", waitingCommenters);
                
            }
            finally {
                if (db != null)
                    db.close();
            }
            request.setAttribute("isEnableTigerSearch", ProcessQueryUtils.isEnableTigerSearch());
        }
        else {
            WfStartedProcessManager iprocMan = new WfStartedProcessManager();
            List result = iprocMan.getWorkList(user, cond, _form.getSort(), _form.getPage());
            List<Long> iactvList = new ArrayList<Long>();

            // In this path each result row is an Object[] whose element at index 2 is the
            // WfStartedActivity; the ids gathered here feed the commenter lookup.
            for (Object[] o : (List<Object[]>)result) {
                iactvList.add(((WfStartedActivity) o[2]).getId());
            }

            // get all asked for comments waiting info
            List<AskedForCommenter> waitingCommenters = AskedForCommenter.getWaitingCommenter(iactvList);
            request.setAttribute("waitingCommenters", waitingCommenters);

            request.setAttribute("workList", result);
        }
        request.setAttribute("displayTool", new WorkflowDisplayTool());
        request.setAttribute("processTool", new ProcessTool(SessionValidator.getRequestSession()));
        
        return mapping.findForward("worklist");
    }
    
    /**
     * Returns true only for a POST whose standpoint parameter names a row the activity has already
     * executed; the part before the first underscore is the row number, so "3_x" checks row 3.
     */
    private boolean isExecuted(WfStartedActivity activityIns, HttpServletRequest request) {
        if ("POST".equals(request.getMethod())) {
            String standpoint = request.getParameter("standpoint");
            if (standpoint != null && standpoint.split("_") != null) {
                int rowNumber = Integer.valueOf(standpoint.split("_")[0]);
                if (activityIns.isExecutedRow(rowNumber)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Returns 6, 7 or 8 when the agent manager classifies the client as InternetExplorer and the
     * User-Agent contains the matching MSIE token, else 0; an MSIE 9.0 header therefore gives 0.
     */
    private int getIeVersion(HttpServletRequest request) {
        MobileUserAgent ua = MobileUserAgentManager.getMobileUserAgent(request);

        if (ua != null && (ua instanceof InternetExplorer)) {
            String userAgent = request.getHeader("User-Agent");
            if (userAgent != null) {
                if (userAgent.contains("MSIE 6.0"))
                    return 6;
                else if (userAgent.contains("MSIE 7.0"))
                    return 7;
                else if (userAgent.contains("MSIE 8.0"))
                    return 8;
            }
        }
        return 0;
    }
    
    /**
     * Prefix of the per-version wrap setting; the IE version is appended, giving for example the
     * key ending in ie7.
     */
    private static final String WRAP_KEY = "hibiki.workflow.worklist.popup.wrap.ie";
    
    /**
     * Opens one started activity: it may first wrap the page for old IE, then decides from the
     * activity's state and the user's role whether to show the executed view, raise an error, or
     * hand off to the activity definition's button handler.
     */
    public ActionForward operation(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {

        boolean isSequent = (request.getParameter("sequent") != null);
        
        // wrap for IE6, IE7, IE8
        if (!isSequent && request.getParameter("wrapped") == null && "GET".equalsIgnoreCase(request.getMethod())) {
            int version = getIeVersion(request);
            if (version != 0) {
                boolean doWrap = false;
                try {
                    // A failure reading the setting is logged and leaves doWrap false, so the page
                    // is served unwrapped.
                    doWrap = Application.getHibikiApplication().getSystemDefault().getBoolean(WRAP_KEY + version, false);
                }
                catch (Exception e) {
                    log.error(e);
                }
                if (doWrap) {
                    request.setAttribute("url", request.getContextPath() + "/WfWorkflowList.do?wrapped=true&" + request.getQueryString());
                    return mapping.findForward("wrap");
                }
            }
        }
        // A missing or non-numeric activityId makes Long.valueOf throw NumberFormatException.
        long activityId = Long.valueOf(request.getParameter("activityId"));
        WfStartedActivity activityIns = ProcessUtil.getStartedActivity(activityId);
        Account user = SessionValidator.getRequestAccount();
        String operation = request.getParameter("operation");
        
        // Re-posting for a row already executed is rejected before any state check.
        if (isExecuted(activityIns, request)) {
            throw new ActionErrorException("Error.message.accessDenied", "BRD");
        }
        
        // Any activity no longer waiting goes straight to the executed view, so the authority
        // checks below only see waiting activities.
        if (activityIns.getStatus() != WfStartedActivity.StartedActivityStatus.WAITING) {
            return executed(request, response, activityIns);
        }
        
        // A readyComment request that carries the executed parameter also goes to the executed
        // view.
        if ("readyComment".equals(operation) && request.getParameter("executed") != null) {
            return executed(request, response, activityIns);
        }
        // 実行者をチェックする。
        if (!activityIns.includesInWaitingPrincipalAndProxy(user)) {
            // 起案者とコメント依頼者をチェックする。
            if (activityIns.getStartedProcess().getStarter().getId() == user.getId() &&
                    ProcessUtil.canRegain(activityIns) && "readyComment".equals(operation) == false) {
                // 起案者が回収可能なアクティビティをシリアルでチェックする場合はここで弾く
                if (isSequent) {
                    return executed(request, response, activityIns);
                }
                else {
                    // A starter who can regain falls through to the normal screen with this flag
                    // set.
                    request.setAttribute("onlyRegainProcess", true);
                }
            }
            else if (activityIns.includesInWaitingAskedForComment(user.getId())) {
                // コメント依頼で権限があるかどうかをチェックする。
                // アクティビティは待機中の状態になっているかどうかも合わせてチェック。
                if (("readyComment".equals(operation) == false && "provideComment".equals(operation) == false) ||
                        activityIns.getStatus() != WfStartedActivity.StartedActivityStatus.WAITING) {
                    if (isSequent) {
                        return executed(request, response, activityIns);
                    }
                    else {
                        throw new ActionErrorException("activity.task.simple.error.noAuthority", "Wf");
                    }
                }
            }
            else if (activityIns.getExecutorList().contains(user.getId())) {
                // 実行者のリストに入っている場合はアクティビティはすでに実行済み
                return executed(request, response, activityIns);
            }
            else {
                if (isSequent) {
                    return executed(request, response, activityIns);
                }
                else {
                    throw new ActionErrorException("activity.task.simple.error.noAuthority", "Wf");
                }
            }
        }

        // 「回答済みのコメント依頼を表示する」設定が有効かどうかを取得。
        boolean displayAnswer = Workflow.isDisplayAskedForCommentAnswer();
        request.setAttribute("displayAskedForCommentAnswer", displayAnswer);

        // The context is stored in the request before either button handler runs, since they
        // receive the same context.
        WorkflowContext context = new WorkflowContext(Workflow.getThreadLocalHibernateSession(), activityIns);
        WfActivity_SimpleTask.setContextToRequest(context, request);

        if ("readyComment".equals(operation)) {
            request.setAttribute("readyComment", true);
        }
        else {
            request.setAttribute("readyComment", false);
        }
        
        String strDefaultRow = request.getParameter("defaultRowNumber");
        // defaultRowNumber is exposed only when it is an integer string; other values are ignored.
        if (StringUtil.isIntegerString(strDefaultRow)) {
            request.setAttribute("defaultRowNumber", Integer.valueOf(strDefaultRow));
        }
        // provideComment goes to the comment-answer handler, and every other operation goes to the
        // normal operation handler of the activity's individual definition.
        if ("provideComment".equals(operation)) {
            // 業務文書操作タスクかどうか、対象PVarが設定されているかどうかを取得する
            boolean includeDoc = false;
            WfIndividualActivity ind = activityIns.getActivityDefinition().getIndividualActivity();
            // includeDoc is true only for a document task with a non-blank target PVar name.
            if (ind instanceof WfActivity_DocumentTask) {
                WfActivity_DocumentTask task = (WfActivity_DocumentTask)ind;
                if (StringUtils.isNotBlank(task.getTargetPVarName())) {
                    includeDoc = true;
                }
            }
            request.setAttribute("includeDoc", includeDoc);
            return activityIns.getActivityDefinition().getIndividualActivity().struts_askedForCommentButton(
                    context, mapping, form, request, response);
        }
        else {
            return activityIns.getActivityDefinition().getIndividualActivity().struts_operationButton(
                    context, mapping, form, request, response);
        }
    }

    /**
     * Shows an already handled activity. Only document tasks are shown, and only to an executor, a
     * comment requestee, or a starter who can regain; everything else ends in noAuthority.
     */
    private ActionForward executed(HttpServletRequest request,
            HttpServletResponse response, WfStartedActivity activityIns) {
        boolean isSequent = (request.getParameter("sequent") != null);
        try {
            WfIndividualActivity individual = activityIns.getActivityDefinition().getIndividualActivity();

            if (individual instanceof WfActivity_DocumentTask) {
                WfActivity_DocumentTask docTask = (WfActivity_DocumentTask)individual;
                BinderRecord br = docTask.getTargetRecord(activityIns);

                Account user = SessionValidator.getAccount(request);

                // 実行者、コメント依頼先、または回収可能な起案者であれば文書を表示する
                if (activityIns.getExecutorList().contains(user.getId())
                        || activityIns.includesAskedForComment(user.getId())
                        || activityIns.getStartedProcess().getStarter().getId() == user.getId() &&
                                ProcessUtil.canRegain(activityIns)) {
                    // With a target record, the request is forwarded to the document view with
                    // binder, record and activity ids and the sequential flag; null is returned
                    // because the forward has already written the response.
                    if (br != null) {
                        String url = "/BRDDocument.do?func=view&binderId=%d&recordId=%d&activityId=%d&showListButton=true&showActDetail=true&sequentExecuted=" + isSequent;
                        url = String.format(url, br.getBinderId(), br.getRecordId(), activityIns.getId());
                        request.getRequestDispatcher(url).forward(request, response);
                        return null;
                    }
                    else {
                        WorkflowContext context = new WorkflowContext(Workflow.getThreadLocalHibernateSession(), activityIns);
                        WfActivity_SimpleTask.setContextToRequest(context, request);
                        request.getRequestDispatcher("/template/workflow/task/simple/error.vm").forward(request, response);
                        return null;
                    }
                }
            }
        } catch (Exception e) {
            log.error(e);
        }

        // Reached by non-document tasks, unauthorised users and caught failures alike.
        throw new ActionErrorException("activity.task.simple.error.noAuthority", "Wf");
    }

    /** フォームの検索用コンポーネントの初期化 */
    private void initForm(WorkListForm _form, HttpServletRequest request, HttpServletResponse response) {
        // リクエストパラメータの文字列配列を処理
        char separator = ',';
        // StringUtils.join returns null for an absent parameter, leaving the form list as it was;
        // values ["u1","u2"] become "u1,u2" for AccountList.
        String temp = StringUtils.join(request.getParameterValues("searchStartUser"), separator);
        if (temp != null) {
            _form.setSearchStartUserList(new AccountList(temp));
        }

        temp = StringUtils.join(request.getParameterValues("searchOwner"), separator);
        if (temp != null) {
            _form.setSearchOwnerList(new AccountList(temp));
        }

        // DateSpanPicker
        DateSpanPicker dateSpanProcStartDate = new DateSpanPicker("dateSpanProcStartDate");
        request.setAttribute("dateSpanProcStartDate", dateSpanProcStartDate);
        dateSpanProcStartDate.setValues(request, true);
    }

    /** 期間コントロールから開始日を取得する
     * @param picker DateSpanPicker
     * @return 開始日の日付文字列(GMT日付) */
    private String getStartDateString(DateSpanPicker picker) {
        // A year of "----" marks an unset start, which yields null so the condition carries no
        // lower bound.
        if (picker.getStartYear().equals("----"))
            return null;

        // Year, month and day are joined and normalised, then parsed in the request's time zone
        // and serialised again, so the stored value no longer depends on the user's zone.
        String result = DateUtil.normalizeStartDateString(picker.getStartYear()
                + picker.getStartMonth() + picker.getStartDayOfMonth());
        Date date = DateUtil.parseDateString(result, SessionValidator.getRequestTimeZone());
        result = DateUtil.serializeDate(date);

        return result;
    }

    /** 期間コントロールから終了日を取得する
     * @param picker DateSpanPicker
     * @return 終了日の日付文字列(GMT日付) */
    private String getEndDateString(DateSpanPicker picker) {
        // Mirrors getStartDateString but uses the end-of-range normaliser; an unset year gives
        // null.
        if (picker.getEndYear().equals("----"))
            return null;

        String result = DateUtil.normalizeEndDateString(picker.getEndYear()
                + picker.getEndMonth() + picker.getEndDayOfMonth());
        Date date = DateUtil.parseDateString(result, SessionValidator.getRequestTimeZone());
        result = DateUtil.serializeDate(date);

        return result;
    }

    /** 期間コントロールの期間設定をチェックする
    *
    * @return true期間指定は正しい false期間指定に不整合がある */
    private boolean checkDateRange(DateSpanPicker picker) {
        // Slot 0 holds the normalised start and slot 1 the end; either stays null when its year is
        // "----".
        String[] rtn = new String[2];

        if (picker.getStartYear().equals("----")) {
            rtn[0] = null;
        }
        else {
            rtn[0] = DateUtil.normalizeDateString(picker.getStartYear()
                    + picker.getStartMonth() + picker.getStartDayOfMonth());
        }

        if (picker.getEndYear().equals("----")) {
            rtn[1] = null;
        }
        else {
            rtn[1] = DateUtil.normalizeDateString(picker.getEndYear()
                + picker.getEndMonth() + picker.getEndDayOfMonth());
        }

        // Only a range with both ends set can fail; an open range on either side always passes.
        // The normalised strings are compared lexicographically.
        if (rtn[0] != null &&
                rtn[1] != null &&
                    rtn[0].compareTo(rtn[1]) > 0)
            return false;

        return true;
    }

    /** 日付選択の入力値が正しいかどうかを確認する
     * @param year 年
     * @param month 月
     * @param day 日
     * @return true:正しい false:正しくない */
    private boolean validateDate(String year, String month, String day) {
        // A date is accepted when all three parts are unset ("----", "--", "--") or all three are
        // set; a year with an unset month, for example, returns false. Real calendar days are not
        // checked here.
        if ((year.equals("----") && month.equals("--") && day.equals("--")) ||
                (!year.equals("----") && !month.equals("--") && !day.equals("--")))
            return true;

        return false;
    }

}
