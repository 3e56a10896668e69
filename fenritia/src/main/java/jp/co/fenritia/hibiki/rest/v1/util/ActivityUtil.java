/*
 * Serves the REST v1 activity endpoints. Each public entry point loads a workflow activity through
 * the ProcessManager that APIUtil.getAPI() returns, then checks what the request account may see
 * or do. The result is either an Activity bean or a comment record. Errors leave as
 * RestErrorException carrying an HTTP status, mostly 404. The work-list search builds a
 * SearchCondition, paging and sorting from request text. It then queries through one of two paths
 * and attaches waiting comment askers and binder/document ids to each bean. The only shared state
 * is the read-only ITEM_SORT_KEY_MAP and the logger.
 */
package jp.co.fenritia.hibiki.rest.v1.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;

import jp.co.fenritia.hibiki.api.workflow.ActivityInstance;
import jp.co.fenritia.hibiki.api.workflow.ProcessManager;
import jp.co.fenritia.hibiki.rest.system.RestErrorException;
import jp.co.fenritia.hibiki.rest.v1.bean.Activities;
import jp.co.fenritia.hibiki.rest.v1.bean.Activity;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.soap.workflow.ActivityStatus;
import jp.co.fenritia.hibiki.workflow.Workflow;
import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.activity.ButtonClickEvent;
import jp.co.fenritia.hibiki.workflow.authority.ProcessAuthorityManager;
import jp.co.fenritia.hibiki.workflow.instance.AskedForCommentInfo;
import jp.co.fenritia.hibiki.workflow.instance.AskedForCommenter;
import jp.co.fenritia.hibiki.workflow.instance.ExecutingStandpoint;
import jp.co.fenritia.hibiki.workflow.instance.PrincipalAndProxy;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedActivity;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcess;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcessManager;
import jp.co.fenritia.hibiki.workflow.process.SkipChecker;
import jp.co.fenritia.hibiki.workflow.process.dao.SkipSettingDAO;
import jp.co.fenritia.hibiki.workflow.process.dao.StartedActivityDAO;
import jp.co.fenritia.hibiki.workflow.search.ProcessQueryResult;
import jp.co.fenritia.hibiki.workflow.search.ProcessQueryUtils;
import jp.co.fenritia.hibiki.workflow.search.StartedActivityQueryFinder;
import jp.co.fenritia.hibiki.workflow.struts.AskedForCommentAction;
import jp.co.fenritia.hibiki.workflow.struts.PageBean;
import jp.co.fenritia.hibiki.workflow.util.SearchCondition;
import jp.co.fenritia.hibiki.workflow.velocity.ProcessTool;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.bean.SortBean;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.plugin.ExtensionPoints;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.utils.DateUtil;
import jp.co.fenritia.insuite.system.utils.SqlUtil;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seasar.framework.util.StringUtil;

public class ActivityUtil {

  /**
   * Config key that PageBean.fromConfig reads when the caller passes per <= 0 to the search work
   * list.
   */
  private static final String CONF_WORK_PER_PAGE = "workflow.work-list.page-size";

  /**
   * Maps the sort names accepted before ':' in the "sort" parameter to the column given to
   * SortBean. A name missing from this map is ignored, and the work list then sorts by
   * ActivityStartDate. It is filled once in the static block and only read afterwards.
   */
  private static final Map<String, String> ITEM_SORT_KEY_MAP =
      new HashMap<String, String>();

  static {
    ITEM_SORT_KEY_MAP.put("ActivityName", "tbl_wf_def_actv.actv_title");
    ITEM_SORT_KEY_MAP.put("ProcessInstanceName", "tbl_wf_iprc.iprc_title");
    ITEM_SORT_KEY_MAP.put("ActivityStartDate", "tbl_wf_iactv.iactv_start_date");
    ITEM_SORT_KEY_MAP.put("ProcessName", "tbl_wf_def_prc.prc_phonetic_title");
    ITEM_SORT_KEY_MAP.put("Starter", "tbl_wf_iprc.iprc_starter");
    ITEM_SORT_KEY_MAP.put("ProcessStartDate", "tbl_wf_iprc.start_date");
    ITEM_SORT_KEY_MAP.put("ProcessDateLimit", "tbl_wf_iprc_property.prc_date_limit");
    ITEM_SORT_KEY_MAP.put("ProcessPriority", "tbl_wf_iprc_property.prc_priority");
  }

  private static Log log = LogFactory.getLog(ActivityUtil.class);

  /**
   * Select activities.
   *
   * @param process Process
   * @param page Page index
   * @param per Per page count
   * @return List of Activity
   */
  public static List<Activity> selectActivities(jp.co.fenritia.hibiki.rest.v1.bean.Process process,
      int page, int per) throws Exception {
    // A null process means the caller's own work list, paged by page and per; otherwise the
    // activities of that process instance are returned.
    if (process == null)
      return getWorklist(page, per);
    else
      return getActivities(process, page, per);
  }

  /**
   * Select activity by id.
   *
   * @param id Activity id
   * @return Activity
   */
  public static Activity selectActivity(long id) throws Exception {
    // getActivity already throws 404 for a missing activity when API authority checking is on;
    // this check covers the case where checking is off and it can return null.
    ActivityInstance activity = getActivity(id);
    if (activity == null) {
      throw new RestErrorException(404, "Not found activity by id " + id);
    }
    // Visibility is checked again against the started process whatever the API authority setting
    // is, so a hidden activity is reported the same way as a missing one (404).
    WfStartedActivity wfactivity = jp.co.fenritia.hibiki.workflow.util.ProcessUtil.getStartedActivity(id);
    if (!ProcessAuthorityManager.canViewInstance(
        wfactivity.getStartedProcess(), SessionValidator.getRequestAccount(), true)) {
      throw new RestErrorException(404, "Activity not visible " + id);
    }
    return new Activity(activity, wfactivity);
  }

  /**
   * Update activity.
   *
   * @param id Activity id
   * @param comment Comment
   * @param action Operation
   * @param params Parameters
   * @return Activity
   */
  public static Activity updateActivity(long id, String comment, String action,
      MultivaluedMap<String, String> params) throws Exception {
    ActivityInstance activity = getActivity(id);
    if (activity == null) {
      throw new RestErrorException(404, "Not found activity by id " + id);
    }
    return _updateActivity(activity, comment, action, params);
  }

  /**
   * Fire a button click event on the activity.
   *
   * @param id Activity id
   * @param params Parameters
   * @return Activity
   */
  public static Activity fireActivity(long id, MultivaluedMap<String, String> params)
      throws Exception {
    // selectActivity throws 404 for missing or hidden activities, so the bean returned here
    // carries the WfStartedActivity it was built from.
    Activity activity = selectActivity(id);
    if (activity == null) {
      throw new RestErrorException(404, "Not found activity by id " + id);
    }

    WfStartedActivity wfactivity = activity._getWfactivity();

    // Only buttonIndex is required. turnDownStepIndex and allowSkip are passed to the event
    // unchanged through the map below, and either may be null.
    String buttonIndexString = params.getFirst("buttonIndex");
    String turnDownStepIndex = params.getFirst("turnDownStepIndex");
    String allowSkip = params.getFirst("allowSkip");
    String activityStandpoint = params.getFirst("standPoint");
    String activityComment = params.getFirst("comment");

    if (StringUtils.isBlank(buttonIndexString)) {
      throw new RestErrorException(404, "The button index is not specified. Activity id: " + id);
    }

    // Resolves the standpoint (principal row or proxy) the request account acts from; the
    // standPoint parameter may pick one of several. A null result means the account cannot act on
    // this activity and is reported as 404.
    ExecutingStandpoint standpoint = ExecutingStandpoint.getExecutingStandpoint(wfactivity,
        SessionValidator.getRequestAccount(), activityStandpoint);

    if (standpoint == null) {
      throw new RestErrorException(404, "Not found activity by id " + id);
    }

    // A non-numeric index such as "2a" makes parseInt throw NumberFormatException, which reaches
    // the caller as is rather than as a RestErrorException.
    int buttonIndex = Integer.parseInt(buttonIndexString);
    ProcessTool.checkCompatibleForOldSkipSetting(wfactivity);
    // For a skip button, only the first registered SkipChecker extension is asked; with none
    // registered the skip goes ahead. A refusal clears the process's skip settings through
    // SkipSettingDAO.clear and is then reported as 404.
    if (ProcessTool.isSkipButton(wfactivity, buttonIndex)) {
      ExtensionPoints points = ExtensionPoints.getExtensionPoints();
      List<SkipChecker> skipCheckers = points.getInstances(SkipChecker.class, null);
      if (skipCheckers.size() > 0) {
        SkipChecker skipChecker = skipCheckers.get(0);
        if (!skipChecker.canSkip(wfactivity.getStartedProcess(), wfactivity)) {
          SkipSettingDAO.clear(wfactivity.getStartedProcess().getId(), 0);
          throw new RestErrorException(404, "Not found activity by id " + id);
        }
      }
    }

    // On MySQL, supplementary characters in the comment are replaced before the comment is passed
    // on.
    if (SqlUtil.isMySQL()) {
      activityComment = SqlUtil.replaceSupplementary(activityComment);
    }

    Map<String, String> p = new HashMap<String, String>();
    p.put("turnDownStepIndex", turnDownStepIndex);
    p.put("allowSkip", allowSkip);

    ButtonClickEvent bce = new ButtonClickEvent(wfactivity, buttonIndex,
        SessionValidator.getRequestAccount(), activityComment, standpoint, p);
    // The value from get() is not used. The method returns the bean loaded before the click, so
    // its fields show the state from before the event.
    Workflow.fire(bce).get();
    return activity;
  }

  /**
   * Ask for comments on the activity.
   *
   * @param id Activity id
   * @param params Parameters
   * @return AskedForCommentInfo
   */
  public static AskedForCommentInfo askComment(long id, MultivaluedMap<String, String> params)
      throws Exception {
    Activity activity = selectActivity(id);
    if (activity == null) {
      throw new RestErrorException(404, "Not found activity by id " + id);
    }

    // フォームデータからパラメータ取得
    String addAskUser = params.getFirst("addAskUsers");
    String removeAskUser = params.getFirst("removeAskUsers");
    String comment = params.getFirst("comment");
    // Only the text "true", in any letter case, turns sendMessage on; a missing or other value
    // means false.
    boolean sendMessage =
        StringUtils.equalsIgnoreCase("true", params.getFirst("sendMessage"));
    int sendMailType = 0;

    // DB plugin処理
    if (SqlUtil.isMySQL()) {
      comment = SqlUtil.replaceSupplementary(comment);
    }
    // The same sanitized text is passed to doAskComment as both the message and the comment.
    String message = comment;

    String standPointStr = params.getFirst("standPoint");

    WfStartedActivity wfactivity = activity._getWfactivity();

    // 処理中ユーザ
    Account execUser = SessionValidator.getRequestAccount();

    WfStartedProcessManager manager = new WfStartedProcessManager();
    // The context ties the thread-local Hibernate session to this activity, so the comment request
    // runs in the request's own session.
    WorkflowContext context = new WorkflowContext(Workflow.getThreadLocalHibernateSession(),
        wfactivity);

    ExecutingStandpoint standpoint = ExecutingStandpoint.getExecutingStandpoint(wfactivity,
        SessionValidator.getRequestAccount(), standPointStr);
    if (standpoint == null) {
      throw new RestErrorException(404, "Not found activity by id " + id);
    }
    // The standpoint's row number tells doAskComment which principal group the request is made
    // for.
    AskedForCommentAction.doAskComment(execUser, manager, wfactivity, context, removeAskUser,
        addAskUser, standpoint.getRowNumber(), message, comment, sendMessage, sendMailType);

    // レスポンスとして
    String execDate = DateUtil.serializeDate();

    // The response is built from the inputs and the current time rather than reloaded; "ASK" marks
    // it as a request, against "ANSWER" in answerComment.
    AskedForCommentInfo askedForCommentInfo = new AskedForCommentInfo(id,
        standpoint.getRowNumber(), execUser.getId(), comment, "ASK", execDate);

    return askedForCommentInfo;
  }

  /**
   * Answer a comment request on the activity.
   *
   * @param id Activity id
   * @param params Parameters
   * @return AskedForCommentInfo
   */
  public static AskedForCommentInfo answerComment(long id, MultivaluedMap<String, String> params)
      throws Exception {
    Activity activity = selectActivity(id);
    if (activity == null) {
      throw new RestErrorException(404, "Not found activity by id " + id);
    }

    WfStartedActivity wfactivity = activity._getWfactivity();
    // パラメータ取得
    String standPointStr = params.getFirst("standPoint");
    String comment = params.getFirst("comment");
    // Here a standPoint is required, whereas askComment accepts an empty one.
    if (StringUtil.isEmpty(standPointStr)) {
      throw new RestErrorException(404, "Invaild parameter. " + standPointStr + "should be not empty");
    }
    ExecutingStandpoint standpoint = null;
    // Only standpoints from which the account has been asked to comment are candidates, matched by
    // their id string.
    for (ExecutingStandpoint sp : ExecutingStandpoint.getCommentStandpointList(wfactivity,
        SessionValidator.getRequestAccount())) {
      if (sp.getId().equals(standPointStr)) {
        standpoint = sp;
      }
    }
    if (standpoint == null) {
      throw new RestErrorException(404, "Not found activity by id " + id);
    }
    // An answer is refused once the standpoint's row has been executed.
    if (wfactivity.isExecutedRow(standpoint.getRowNumber())) {
      throw new RestErrorException(404, "Activity by id " + id + "has been executed");
    }
    WorkflowContext context = new WorkflowContext(Workflow.getThreadLocalHibernateSession(),
        wfactivity);

    // The activity definition's individual activity stores the answer, through the context bound
    // to the thread-local session.
    wfactivity.getActivityDefinition().getIndividualActivity()
        .saveProvideComment(context, wfactivity, standpoint, comment);

    // コメントをレスポンスとして返す
    Account executor = SessionValidator.getRequestAccount();
    // 日付を返す
    String execDate = DateUtil.serializeDate();
    AskedForCommentInfo askedForCommentInfo = new AskedForCommentInfo(wfactivity.getId(),
        standpoint.getRowNumber(), executor.getId(), comment, "ANSWER", execDate);

    return askedForCommentInfo;
  }

  /**
   * Delete activity.
   *
   * @param id Activity id
   * @param comment Comment
   * @param params Parameters
   * @return Activity
   */
  public static Activity deleteActivity(long id, String comment, MultivaluedMap<String, String> params)
      throws Exception {
    ActivityInstance activity = getActivity(id);
    if (activity == null) {
      throw new RestErrorException(404, "Not found activity by id " + id);
    }
    // Deleting an activity aborts its whole process instance; see _deleteActivity.
    return _deleteActivity(activity, comment, params);
  }

  /**
   * Clicks the button named by action as a principal. When API authority checking is on, the
   * activity must be WAITING and the account must have the execute-representative right. A
   * RestErrorException passes through with its status kept; any other exception becomes a 500 that
   * names only the activity id.
   */
  private static Activity _updateActivity(ActivityInstance activity, String comment, String action,
      MultivaluedMap<String, String> params) {
    SmartdbAPI api = APIUtil.getAPI();
    ProcessManager pm = api.getProcessManager();
    try {
      if (APIUtil.isAPIAuthorityCheck()) {
        if (activity.getStatus() != ActivityStatus.WAITING) {
          throw new RestErrorException(404, String.format(
              "Not executable activity %d, process %d, status %s, user %d.", activity.getId(),
              activity.getProcessInstance().getId(), activity.getStatus().toString(),
              SessionValidator.getRequestAccount().getId()));
        }
        if (!pm.isExecuteRepresentative(activity.getId(), SessionValidator.getRequestAccount()
            .getId())) {
          throw new RestErrorException(404, String.format(
              "User can not execute the activity, activity %d, process %d, user %d.", activity
                  .getId(), activity.getProcessInstance().getId(), SessionValidator
                  .getRequestAccount().getId()));
        }
      }
      // rowNumber picks the principal group and defaults to 1. A non-numeric value throws inside
      // the try and so is reported as 500.
      int principalGroup = 1;
      String rowNumber = params.getFirst("rowNumber");
      if (rowNumber != null) {
        principalGroup = Integer.parseInt(rowNumber);
      }
      pm.fireButtonClickEventAsPrincipal(activity, action, comment, principalGroup);
    } catch (RestErrorException e) {
      throw e;
    } catch (Exception e) {
      // TODO エラーチェックを付け加える
      throw new RestErrorException(500, "Has exception when update activity id " + activity.getId());
    }
    // The bean is built from the instance loaded before the button was fired.
    return new Activity(activity);
  }

  private static Activity _deleteActivity(ActivityInstance activity, String comment,
      MultivaluedMap<String, String> params) throws Exception {
    SmartdbAPI api = APIUtil.getAPI();
    ProcessManager pm = api.getProcessManager();
    try {
      // The stop permission is checked on the process rather than the activity, and only when API
      // authority checking is enabled.
      if (APIUtil.isAPIAuthorityCheck()
          && !pm.canStopProcess(activity.getProcessInstance().getId(), SessionValidator
              .getRequestAccount().getId())) {
        throw new RestErrorException(404, String.format(
            "User can not stop the process, activity %d, process %d, user %d.", activity.getId(),
            activity.getProcessInstance().getId(), SessionValidator.getRequestAccount().getId()));
      }
      // The caller's comment is recorded with the abort; as in _updateActivity, other failures
      // become 500.
      pm.abortProcess(activity.getProcessInstance(), comment);
    } catch (RestErrorException e) {
      throw e;
    } catch (Exception e) {
      // TODO エラーチェックを付け加える
      throw new RestErrorException(500, "Has exception when delete activity id " + activity.getId());
    }
    return new Activity(activity);
  }

  private static List<Activity> getActivities(jp.co.fenritia.hibiki.rest.v1.bean.Process process,
      int page, int per) throws Exception {
    // Converts each activity of the process's instance, in the order getActivities returns them.
    List<ActivityInstance> results = process._getInstance().getActivities();
    List<Activity> activities = new ArrayList<Activity>();
    for (ActivityInstance result : results) {
      activities.add(new Activity(result));
    }
    return activities;
  }

  private static List<Activity> getWorklist(int page, int per) throws Exception {
    // The page is raised to at least 1 and per defaults to 20. The offset is (page - 1) * per, so
    // page 3 with per 20 asks for 20 rows starting at row 40.
    page = Math.max(page, 1);
    if (per <= 0)
      per = 20;

    SmartdbAPI api = APIUtil.getAPI();
    ProcessManager pm = api.getProcessManager();
    List<ActivityInstance> list = pm.getWorklist((page - 1) * per, per);
    List<Activity> result = new ArrayList<Activity>();
    for (ActivityInstance activity : list) {
      result.add(new Activity(activity));
    }
    return result;
  }

  /**
   * With authority checking off, this returns whatever getActivityInstance gives, null included,
   * and skips the visibility check; callers do their own null checks.
   */
  private static ActivityInstance getActivity(long id) throws Exception {
    SmartdbAPI api = APIUtil.getAPI();
    ProcessManager pm = api.getProcessManager();
    ActivityInstance activity = pm.getActivityInstance(id);
    if (APIUtil.isAPIAuthorityCheck()) {
      if (activity == null) {
        throw new RestErrorException(404, "Not found activity by id " + id);
      }
      long processId = activity.getProcessInstance().getId();
      if (!pm.canViewInstance(processId, SessionValidator.getRequestAccount().getId(), true)) {
        throw new RestErrorException(404, "Not visible activity by id " + id);
      }
    }

    return activity;
  }

  /**
   * Get worklist with search conditions.
   */
  public static Activities getWorklist(int pageNumber, int per, String sort, String subListType,
      String title, String starter, String owner, String startDate, String endDate,
      String activityStartDateFrom, String activityStartDateTo, String prcNo) throws Exception {
    // The search work list runs for the server API's session user, reloaded as an Account; every
    // filter below applies to that account.
    SmartdbAPI api = SmartdbAPI.getServerSmartdbAPI();
    Account user =
        Application.getHibikiApplication().getAccountManager()
            .getAccountInstance(api.getSessionUser().getId());

    // subListType defaults to "meOwner". Only "meProxy" makes meOwner false; any other value,
    // including "meGlobalProxy" or an unknown string, leaves it true.
    if(StringUtils.isBlank(subListType)){
      subListType = "meOwner";
    }
    boolean meOwner;
    if ("meProxy".equals(subListType)) {
      meOwner = false;
    } else {
      meOwner = true;
    }
    String errorMessage = "";
    // "meGlobalProxy" needs the global proxy permission. Without it, the localized access-denied
    // message is logged and returned as 404.
    if ("meGlobalProxy".equals(subListType)) {
      PrincipalAndProxy.GlobalProxyPermissionChecker checker =
          new PrincipalAndProxy.GlobalProxyPermissionChecker();
      if (!checker.check(user)) {
        errorMessage =
            new HibikiMessageTool().get("working.list.search.accessDenied", "BRD_ProcessList");
        log.error(errorMessage);
        throw new RestErrorException(404,errorMessage);
      }
    }

    PageBean page = new PageBean();
    // The page number is raised to at least 1. A per of zero or less takes the page size from the
    // CONF_WORK_PER_PAGE setting.
    page.setNumber(Math.max(pageNumber, 1));
    if (per > 0) {
      page.setNumberPerPage(per);
    } else {
      page.fromConfig(CONF_WORK_PER_PAGE);
    }
    String sortKey = "";
    // The order is -1 unless the sort text ends in exactly ":ASC" (case-sensitive), which gives 1.
    // So "ProcessPriority:ASC" sorts tbl_wf_iprc_property.prc_priority with 1,
    // "ProcessPriority:asc" gives -1, and "Foo:ASC" falls back to ActivityStartDate with -1.
    int sortOrder = -1;

    if (!StringUtils.isBlank(sort)) {
      String[] sort_params = sort.split(":");
      if (ITEM_SORT_KEY_MAP.get(sort_params[0]) != null) {
        sortKey = sort_params[0];
        String order = "";
        if (sort_params.length > 1) {
          order = sort_params[1];
        }
        if ("ASC".equals(order)) {
          sortOrder = 1;
        }
      }
    }
    if (StringUtils.isBlank(sortKey)) {
      sortKey = "ActivityStartDate";
    }
    SortBean sortBean = new SortBean(ITEM_SORT_KEY_MAP.get(sortKey), sortOrder);

    // cond holds every filter under a string key. The query paths below read it, including
    // _convertWorklistConditionToActivityQueryFinder.
    SearchCondition cond = new SearchCondition();
    cond.putSearchTitle(title);

    // Information for different list type
    cond.putValue("subListType", subListType);
    cond.putValue("meOwner", meOwner);

    // process start date filter
    if (StringUtils.isBlank(startDate)) {
      // A blank date means no filter (null). Other input is normalized by getDateString, which
      // throws 404 when it cannot parse it.
      startDate = null;
    } else {
      startDate = getDateString(startDate);
    }
    if (StringUtils.isBlank(endDate)) {
      endDate = null;
    } else {
      endDate = getDateString(endDate);
    }
    // The range is compared as text on the serialized forms; a start after the end is rejected
    // with the invalid-range message as 404.
    if (startDate != null && endDate != null && startDate.compareTo(endDate) > 0) {
      errorMessage =
          new HibikiMessageTool()
              .get("working.list.search.message.invalidRange", "BRD_ProcessList");
      log.error(errorMessage);
      throw new RestErrorException(404,errorMessage);      
    }
    cond.putValue("searchProcStartDateFrom", startDate);
    cond.putValue("searchProcStartDateEnd", endDate);

    // activity date filter
    if (StringUtils.isBlank(activityStartDateFrom)) {
      activityStartDateFrom = null;
    } else {
      activityStartDateFrom =
          getDateString(activityStartDateFrom);
    }
    if (StringUtils.isBlank(activityStartDateTo)) {
      activityStartDateTo = null;
    } else {
      activityStartDateTo = getDateString(activityStartDateTo);
    }
    // Activity start dates follow the same rule as process start dates: blank means no bound, and
    // a reversed range is rejected.
    if (activityStartDateFrom != null && activityStartDateTo != null
        && activityStartDateFrom.compareTo(activityStartDateTo) > 0) {
      errorMessage =
          new HibikiMessageTool()
              .get("working.list.search.message.invalidRange", "BRD_ProcessList");
      log.error(errorMessage);
      throw new RestErrorException(404,errorMessage);	    
    }
    cond.putValue("searchActivityStartDateFrom", activityStartDateFrom);
    cond.putValue("searchActivityStartDateTo", activityStartDateTo);

    if (!StringUtils.isBlank(starter)) {
      // Starter and owner are passed as AccountList text; blank means no filter on that field.
      cond.putValue("searchStartUserList", new AccountList(starter));
    }
    if (!StringUtils.isBlank(owner)) {
      cond.putValue("searchOwnerList", new AccountList(owner));
    }

    // meAskedForComment simply follows meOwner, so it is false only for "meProxy".
    if (meOwner) {
      cond.putValue("meAskedForComment", true);
    } else {
      cond.putValue("meAskedForComment", false);
    }

    // This uses isNotEmpty, so a whitespace-only prcNo is still applied, unlike the blank checks
    // above.
    if (StringUtils.isNotEmpty(prcNo)) {
      cond.putValue("prcNo", prcNo);
    }

    List<Activity> activitylist = new ArrayList<Activity>();

    // Both branches fill activitylist with beans that carry their waiting comment askers. The
    // first takes ids from a finder query and loads the activities by id. The second reads rows
    // from WfStartedProcessManager.getWorkList.
    if (ProcessQueryUtils.isEnableTigerSearch()) {
      StartedActivityQueryFinder finder =
          _convertWorklistConditionToActivityQueryFinder(user, cond, sortBean, page);

      DatabaseSession db = null;
      try {
        db = Application.getHibikiApplication().getDatabaseSession();
        ProcessQueryResult qr = finder.search(db);
        // foundRows sets the total record count for paging, apart from how many rows this page
        // holds.
        page.setRecordCount(qr.foundRows);

        List<Long> idList = qr.getIdListResult();
        // 検索された全てのアクティビティのインスタンスをロード
        List<WfStartedActivity> wfStartedActivityList =
            new StartedActivityDAO().loadStartedActivity(idList, db);
        // 相談フラグを持つもののフラグと相談先のリストを取得
        new StartedActivityDAO().loadAskedForCommentInfo(wfStartedActivityList, db);

        // 相談中の相談先を取得
        List<AskedForCommenter> waitingCommenters = AskedForCommenter.getWaitingCommenter(idList);
        // For each loaded activity, the accounts still waiting on its comment request are turned
        // into REST Account beans and attached.
        for (WfStartedActivity act : wfStartedActivityList) {
          Activity tmpAct = new Activity(act);
          List<Account> askers = act.getWaitingCommentAsker(waitingCommenters);
          List<jp.co.fenritia.hibiki.rest.v1.bean.Account> tmpAskers = new ArrayList<jp.co.fenritia.hibiki.rest.v1.bean.Account>();
          for(int i = 0;i<askers.size();i++){
            tmpAskers.add(new jp.co.fenritia.hibiki.rest.v1.bean.Account(askers.get(i)));
          }
          tmpAct.setCommentAskers(tmpAskers);
          

          activitylist.add(tmpAct);
        }
      } catch (Exception e) {
        // Any failure in this path is logged with its cause and reported as 404 with a generic
        // message; the database session is still closed in finally.
        errorMessage =
            new HibikiMessageTool()
                .get("working.list.request.error", "BRD_ProcessList");
        log.error(errorMessage, e);
        throw new RestErrorException(404,errorMessage);
      } finally {
        // db stays null if getDatabaseSession itself failed, hence the check before close.
        if (db != null) {
          db.close();
        }
      }
    } else {
      try {
        WfStartedProcessManager iprocMan = new WfStartedProcessManager();
        // Each row is an Object[] whose third element (index 2) is the WfStartedActivity; the
        // other elements are not read here.
        List<Object[]> result = iprocMan.getWorkList(user, cond, sortBean, page);

        // The ids are gathered first so that the waiting commenters for the whole page load in one
        // call.
        List<Long> iactvList = new ArrayList<Long>();
        for (Object[] o : result) {
          iactvList.add(((WfStartedActivity) o[2]).getId());
        }

        // take out asker and waitings
        List<AskedForCommenter> waitingCommenters = AskedForCommenter.getWaitingCommenter(iactvList);
        for (Object[] o : result) {
          WfStartedActivity act = (WfStartedActivity) o[2];
          Activity tmpAct = new Activity(act);

          List<Account> askers = act.getWaitingCommentAsker(waitingCommenters);
	  List<jp.co.fenritia.hibiki.rest.v1.bean.Account> tmpAskers = new ArrayList<jp.co.fenritia.hibiki.rest.v1.bean.Account>();
	  for(int i = 0;i<askers.size();i++){
	    tmpAskers.add(new jp.co.fenritia.hibiki.rest.v1.bean.Account(askers.get(i)));
	  }
	  tmpAct.setCommentAskers(tmpAskers);

          activitylist.add(tmpAct);
        }
      } catch (Exception e) {
        errorMessage =
            new HibikiMessageTool()
                .get("working.list.request.error", "BRD_ProcessList");
        log.error(errorMessage, e);
        throw new RestErrorException(404,errorMessage);
      }
    }

    // Binder and document ids for every listed activity are loaded in one query, keyed by activity
    // id.
    if (!activitylist.isEmpty()) {
      // アクティビティのバインダID・ドキュメントIDを取得する
      Map<Long, Activity> iactvMap = Maps.newHashMap();
      for (Activity actv : activitylist) {
        // The bean's id is a string and is parsed back to long for the map key.
        iactvMap.put(Long.parseLong(actv.getId()), actv);
      }

      List<Object[]> docInfoList = jp.co.fenritia.hibiki.workflow.util.ProcessUtil.loadActvExecBinderRecInfo(
          new DatabaseSessionQueryRunner(), Lists.newArrayList(iactvMap.keySet()));
      // Each row is read as [activity id, binder id, document id] and written onto the matching
      // bean.
      for(Object[] docInfo : docInfoList) {
        Activity actv = iactvMap.get(Long.parseLong(docInfo[0].toString()));
        actv.setBinderId(Long.parseLong(docInfo[1].toString()));
        actv.setDocumentId(Long.parseLong(docInfo[2].toString()));
      }
    }

    // The total count and the page size go back together so callers can work out the number of
    // pages.
    return new Activities(activitylist, page.getRecordCount(), page.getNumberPerPage());
  }

  /**
   * Limits the finder to waiting activities in working processes, matched by starters and the
   * process start-date range. With "meGlobalProxy", the principals are the request's owner list.
   * Otherwise the user is matched as principal when meOwner is true, or as proxy when it is false.
   * When meAskedForComment is set, the user is also matched as a waiting commenter.
   */
  private static StartedActivityQueryFinder _convertWorklistConditionToActivityQueryFinder(
      Account user, SearchCondition cond, SortBean sorter, PageBean pageBean) {
    StartedActivityQueryFinder finder =
        ProcessQueryUtils.convertToActivityQueryFinder(user, cond, sorter, pageBean);
    finder.withSearchTarget(StartedActivityQueryFinder.ActivitySearchTarget.WORKLIST);
    finder.withProcessStatus(WfStartedProcess.StartedProcessStatus.WORKING);
    finder.withActivityStatus(WfStartedActivity.StartedActivityStatus.WAITING);
    finder.withStarters(cond.getAccountList("searchStartUserList"));
    if ("meGlobalProxy".equals(cond.getString("subListType"))) {
      finder.withActivityPrincipalAccounts(cond.getAccountList("searchOwnerList"));
    } else {
      AccountList al = new AccountList();
      al.add(user);
      if (BooleanUtils.isTrue(cond.getBoolean("meOwner"))) {
        finder.withActivityPrincipalAccounts(al);
      } else {
        finder.withActivityProxyAccounts(al);
      }

      if (BooleanUtils.isTrue(cond.getBoolean("meAskedForComment"))) {
        finder.withWaitingCommenter(user);
      }
    }

    finder.withStartDateRange(cond.getString("searchProcStartDateFrom"),
        cond.getString("searchProcStartDateEnd"));
    return finder;
  }

  /**
   * Parses the text in the request's time zone and serializes it again with
   * DateUtil.serializeDate, so every date filter shares one format. Any parse failure becomes 404
   * with the process-start-date error message, whichever field the text came from.
   */
  private static String getDateString(String dateStr) {
    String result = "";
    try {
      Date date =
          DateUtil.parseDateString(dateStr, SessionValidator.getRequestTimeZone());
      result = DateUtil.serializeDate(date);
    } catch (Exception e) {
      String errorMessage =
          new HibikiMessageTool().get("working.list.search.message.errorProcStartDate",
              "BRD_ProcessList");

      log.error(errorMessage);
      throw new RestErrorException(404,errorMessage);	
    }
    return result;
  }

}
