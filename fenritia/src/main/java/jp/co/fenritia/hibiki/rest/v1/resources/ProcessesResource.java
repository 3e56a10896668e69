/*
 * Serves the JAX-RS endpoints under /processes: listing processes, the startable, started,
 * finished, history and favorite lists, checking whether a sanction route can start, starting a
 * process, and locating the per-process, per-activity and per-favorite sub-resources. Nearly every
 * endpoint follows one shape: create an AuditBean, delegate the query or action to ProcessUtil (or
 * a sub-resource constructor), mark OK and return on success, and on RestErrorException mark NG,
 * pass the error to RestSessionFilter.sendError and return null. A finally block then fills in
 * when, where, who, module, operation and targets and writes the entry with
 * AuditUtil.logWithoutReq. POST variants read the same filters from RestParamContext's form map
 * instead of query parameters and apply their own defaults. The injected uriInfo and request
 * fields are the only shared state, and they are handed to ProcessUtil list queries and to
 * sub-resource constructors.
 */
package jp.co.fenritia.hibiki.rest.v1.resources;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.UriInfo;

import jp.co.fenritia.hibiki.api.workflow.ProcessPriority;
import jp.co.fenritia.hibiki.api.workflow.StartProcessOptions;
import jp.co.fenritia.hibiki.audit.AuditBean;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.hibiki.rest.system.RestErrorException;
import jp.co.fenritia.hibiki.rest.system.RestParamContext;
import jp.co.fenritia.hibiki.rest.system.RestSessionFilter;
import jp.co.fenritia.hibiki.rest.v1.bean.Activity;
import jp.co.fenritia.hibiki.rest.v1.bean.FinishedProcess;
import jp.co.fenritia.hibiki.rest.v1.bean.FinishedProcesses;
import jp.co.fenritia.hibiki.rest.v1.bean.HistoryProcess;
import jp.co.fenritia.hibiki.rest.v1.bean.HistoryProcesses;
import jp.co.fenritia.hibiki.rest.v1.bean.Process;
import jp.co.fenritia.hibiki.rest.v1.bean.Processes;
import jp.co.fenritia.hibiki.rest.v1.bean.StartedProcess;
import jp.co.fenritia.hibiki.rest.v1.bean.StartedProcesses;
import jp.co.fenritia.hibiki.rest.v1.util.ActivityUtil;
import jp.co.fenritia.hibiki.rest.v1.util.ProcessUtil;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionManager;
import jp.co.fenritia.hibiki.workflow.smartdb.ServerProcessManager;
import jp.co.fenritia.insuite.common.session.SessionValidator;

import org.apache.commons.lang.StringUtils;

/**
 * 申請情報を処理する。
 */
@Path("/processes")
public class ProcessesResource {

	/**
	 * Injected by JAX-RS for the current request; forwarded to ProcessUtil list queries and to the
	 * ProcessResource, ActivityResource and FavoriteProcessResource constructors.
	 */
	@Context
	UriInfo uriInfo;
	/**
	 * Injected request context; used only to construct the sub-resources returned by the locator
	 * methods.
	 */
	@Context
	Request request;

	/**
	 * 申請情報を取得する。
	 *
	 * @param req
	 * @param res
	 * @param page ページ
	 * @param per 1ページあたりの件数
	 * @return process[] 申請情報
	 * @throws Exception
	 */
	@GET
	@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	public List<Process> getAProcesses(
			@Context final HttpServletRequest req ,
			@Context final HttpServletResponse res ,
			@QueryParam("page") int page , @QueryParam("per") int per)
			throws Exception {
		
		// 監査ログ
		AuditBean auditBean = new AuditBean();
		// Starts as an empty list rather than null so that the finally block's loop still has
		// something to iterate when selectProcesses throws before the assignment, leaving the
		// audit targets empty.
		List<Process> processes = new ArrayList<Process>();
		try {
			// page and per are primitive ints, so an absent query parameter reaches ProcessUtil as
			// 0; how 0 is treated is decided there.
			processes = ProcessUtil.selectProcesses(uriInfo, page, per);
			
			// The OK result is set only on this path. Any exception other than RestErrorException
			// skips both this line and the catch, so the audit entry is written without a result
			// being set.
			auditBean.setResult(AuditBean.OperationResult.OK);
			return processes;
			
		} catch (RestErrorException e) {	
			
			// The exception is stored on the audit bean before the error response is produced, so
			// the logged entry carries the failure cause.
			auditBean.setException(e);
			auditBean.setResult(AuditBean.OperationResult.NG);
			
			// The error is sent through the servlet response here and null is returned as the
			// entity, so callers never see a partial list on failure.
			RestSessionFilter.sendError(e, req, res);
			return null;
		
		} finally {
			
			// Runs on the success path, the RestErrorException path and when any other exception
			// propagates; the timestamp is therefore the completion time, not the arrival time.
			auditBean.setWhen(new Date());
			auditBean.setWhere(req.getRemoteAddr());
			auditBean.setWho(SessionValidator.getAccount(req));
			auditBean.setModule("RESTAPI");
			auditBean.setOperation("restApiGetProcesses");
			// Audit targets are the ids of the processes actually returned; after a failure this
			// is the initial empty list, giving an empty targets array.
			List<String> processIdList = new ArrayList<String>();
			for(Process p : processes){
				processIdList.add(p.getId());
			}
			auditBean.setTargets(processIdList.toArray(new String[0]));
			AuditUtil.logWithoutReq(auditBean);
		}
	}

	/**
	 * 申請情報を処理する(process)。
	 *
	 * @param process_id
	 * @return processResource 申請情報
	 */
	@Path("{process}")
	public ProcessResource getProcess(
			@PathParam("process") long process_id) {

		// Sub-resource locator: JAX-RS matches the rest of the path against the returned
		// ProcessResource. Unlike the other locators here it writes no audit entry.
		return new ProcessResource(uriInfo, request, process_id);
	}

	
	/**
	 * Lists the activities of one process. The process is loaded first and then passed to
	 * ActivityUtil, so a failure in either step leaves activities empty and the audit entry with
	 * no targets, but still with the process id as objective.
	 */
	@GET
	@Path("{process}/activities")
	@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	public List<Activity> getActivities(
			@Context final HttpServletRequest req ,
			@Context final HttpServletResponse res ,
			@PathParam("process") long process_id) throws Exception
	{
		// 監査ログ
		AuditBean auditBean = new AuditBean();
		List<Activity> activities = new ArrayList<Activity>();
		try {
			// Resolves the path id to a Process; the activity query needs this object rather than
			// the bare id.
			Process process = ProcessUtil.selectProcess(process_id);
			activities = ActivityUtil.selectActivities(process, 0, 0); // URLからはtask_id, activity_idを特定しない
			
			auditBean.setResult(AuditBean.OperationResult.OK);
			return activities;
			
		} catch (RestErrorException e) {	
			
			auditBean.setException(e);
			auditBean.setResult(AuditBean.OperationResult.NG);
			
			RestSessionFilter.sendError(e, req, res);
			return null;
		
		} finally {
			
			auditBean.setWhen(new Date());
			auditBean.setWhere(req.getRemoteAddr());
			auditBean.setWho(SessionValidator.getAccount(req));
			auditBean.setModule("RESTAPI");
			auditBean.setOperation("restApiGetActivities");
			// The objective is taken from the path parameter, so it is recorded even when the
			// process lookup fails.
			auditBean.setObjective(String.valueOf(process_id));
			List<String> activityIdList = new ArrayList<String>();
			for(Activity a : activities){
				activityIdList.add(a.getId());
			}
			auditBean.setTargets(activityIdList.toArray(new String[0]));
			AuditUtil.logWithoutReq(auditBean);
		}
	}

	/**
	 * Audited sub-resource locator for one activity. process_id is used only as the audit
	 * objective and is not passed to ActivityResource, which receives the activity id alone.
	 */
	@Path("{process}/activities/{activity}")
	public ActivityResource getActivity(
			@Context final HttpServletRequest req ,
			@Context final HttpServletResponse res ,
			@PathParam("process") long process_id,
			@PathParam("activity") long activity_id) throws Exception
	{
		// 監査ログ
		AuditBean auditBean = new AuditBean();
		try {
			
			// Constructing the sub-resource is the only work in the try; a RestErrorException from
			// it is reported like any other endpoint error and null is returned as the locator
			// result.
			ActivityResource activityRes = new ActivityResource(uriInfo, request, activity_id);	
			auditBean.setResult(AuditBean.OperationResult.OK);
			return activityRes;	
			
		} catch (RestErrorException e) {	
			
			auditBean.setException(e);
			auditBean.setResult(AuditBean.OperationResult.NG);
			RestSessionFilter.sendError(e, req, res);
			return null;
			
		} finally {
			
			auditBean.setWhen(new Date());
			auditBean.setWhere(req.getRemoteAddr());
			auditBean.setWho(SessionValidator.getAccount(req));
			auditBean.setModule("RESTAPI");
			auditBean.setOperation("restApiGetActivityResource");
			auditBean.setObjective(String.valueOf(process_id));
			// A single target (the activity id) is recorded here instead of a targets array.
			auditBean.setTarget(String.valueOf(activity_id));
			AuditUtil.logWithoutReq(auditBean);
		}
	}

	/**
	 * 開始可能な申請情報を取得する。
	 *
	 * @param req
	 * @param res
	 * @param page ページ
	 * @return process[] 申請情報
	 * @throws Exception
	 */
	@GET
	@Path("/startable")
	@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	public Processes getStartableProcesses(
			@Context final HttpServletRequest req ,
			@Context final HttpServletResponse res ,
			@QueryParam("sort") String sort ,
			@QueryParam("page") int page ,
            @QueryParam("processName")String searchTitle ,
            @QueryParam("needCategory")String needCategory ,
            @QueryParam("searchCategory")String searchCategory ,
            @QueryParam("selectedCategory") long selectedCategory)
			throws Exception
	{
		// 監査ログ
		AuditBean auditBean = new AuditBean();
		// 変数初期化
		Processes processes = new Processes(new ArrayList<Process>());
		// The GET variant receives filters as query parameters: absent strings arrive as null,
		// while absent page and selectedCategory arrive as 0 because they are primitives.
		try {
						
			// Both GET and POST /startable end in this same call, so for equal inputs they return
			// the same list; they differ only in how absent or malformed values are defaulted.
			processes = ProcessUtil.selectStartableProcesses(uriInfo, sort, page , needCategory , searchCategory , searchTitle , selectedCategory);
			
			auditBean.setResult(AuditBean.OperationResult.OK);
			return processes;
			
		} catch (RestErrorException e) {
			
			auditBean.setException(e);
			auditBean.setResult(AuditBean.OperationResult.NG);
			RestSessionFilter.sendError(e, req, res);
			return null;
			
		} finally {
			
			auditBean.setWhen(new Date());
			auditBean.setWhere(req.getRemoteAddr());
			auditBean.setWho(SessionValidator.getAccount(req));
			auditBean.setModule("RESTAPI");
			auditBean.setOperation("restApiGetStartableProcesses");
			List<String> processIdList = new ArrayList<String>();
			// Audits the ids from the Processes wrapper's list; on failure this is the initial
			// empty wrapper, so no targets are logged.
			for(Process p : processes.getProcesses()){
				processIdList.add(p.getId());
			}
			auditBean.setTargets(processIdList.toArray(new String[0]));
			AuditUtil.logWithoutReq(auditBean);
		}
	}
	
	/**
	 * 開始可能な申請情報を取得する。
	 *
	 * @param req
	 * @param res
	 * @return process[] 申請情報
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
    @POST
	@Path("/startable")
	@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	public Processes getStartableProcesses(
			@Context final HttpServletRequest req ,
			@Context final HttpServletResponse res)
			throws Exception
	{
		// 監査ログ
		AuditBean auditBean = new AuditBean();
		
		// パラメータ取得
		Processes processes = new Processes(new ArrayList<Process>());
		// The form parameters come from RestParamContext rather than from method arguments; the
		// map is read before the try, so a failure here is not handled by the catch below.
		MultivaluedMap<String, String> formParams = RestParamContext.getParamMultiMap();
		try {
		    // Pattern used for every string filter: null when the key is absent, otherwise the
		    // first submitted value; further values for the same key are ignored.
		    String sort = formParams.get("sort") == null ? null : formParams.get("sort").get(0);
		    // page defaults to 1 when the key is absent, empty or not all digits, otherwise it is
		    // parsed. Examples: "3" gives 3, "" gives 1, "-2" gives 1 because isNumeric rejects
		    // the sign. A digit string beyond int range makes Integer.valueOf throw
		    // NumberFormatException, which is not a RestErrorException.
		    int page = formParams.get("page") == null ? 1 : StringUtils.isNotEmpty(formParams.get("page").get(0)) && StringUtils.isNumeric(formParams.get("page").get(0)) ? Integer.valueOf(formParams.get("page").get(0)) : 1;
		    String needCategory = formParams.get("needCategory") == null ? null : formParams.get("needCategory").get(0);
		    String searchCategory = formParams.get("searchCategory") == null ? null : formParams.get("searchCategory").get(0);
		    // The form key is processName but it feeds the searchTitle argument, matching the GET
		    // variant's processName query parameter.
		    String searchTitle = formParams.get("processName") == null ? null : formParams.get("processName").get(0);
		    // selectedCategory stays 0 unless the first value is a non-empty all-digit string, so
		    // "12" gives 12 and "abc" or an empty value gives 0, the same value an absent GET
		    // query parameter yields.
		    long selectedCategory = 0l;
		    if(formParams.get("selectedCategory") != null) {
                String temp = formParams.get("selectedCategory").get(0);
        		if(!StringUtils.isEmpty(temp) && StringUtils.isNumeric(temp)){
    		        selectedCategory = Long.parseLong(temp);		            
                }
            }

			// Same ProcessUtil call as the GET variant, with the parsed form values in the same
			// argument order.
			processes = ProcessUtil.selectStartableProcesses(uriInfo, sort, page , needCategory , searchCategory , searchTitle , selectedCategory);
			
			auditBean.setResult(AuditBean.OperationResult.OK);
			return processes;
		
		} catch (RestErrorException e) {
			
			auditBean.setException(e);
			auditBean.setResult(AuditBean.OperationResult.NG);
			RestSessionFilter.sendError(e, req, res);
			return null;
			
		} finally {
			
			auditBean.setWhen(new Date());
			auditBean.setWhere(req.getRemoteAddr());
			auditBean.setWho(SessionValidator.getAccount(req));
			auditBean.setModule("RESTAPI");
			// A distinct operation name lets the audit log tell POST /startable apart from GET
			// /startable.
			auditBean.setOperation("restApiPostStartableProcesses");
			List<String> processIdList = new ArrayList<String>();
			for(Process p : processes.getProcesses()){
				processIdList.add(p.getId());
			}
			auditBean.setTargets(processIdList.toArray(new String[0]));
			AuditUtil.logWithoutReq(auditBean);
		}
	}
	
	/**
	 * POST form of the started-process search. Each filter is read from the form map with the
	 * first-value-or-null rule, page uses the default-to-1 rule, and searchTargetProcess becomes a
	 * three-state Boolean before the search runs.
	 */
	@SuppressWarnings("unchecked")
    @POST
    @Path("/started")
    @Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
    public StartedProcesses getStartedProcesses(
            @Context final HttpServletRequest req ,
            @Context final HttpServletResponse res) 
            throws Exception {
        
        // 監査ログ
        AuditBean auditBean = new AuditBean();
        // Read once before the try; every filter below is taken from this map.
        MultivaluedMap<String, String> formParams = RestParamContext.getParamMultiMap();
        
        // 変数初期化
        StartedProcesses processes = new StartedProcesses(new ArrayList<StartedProcess>());
        
        try {
            String sort = formParams.get("sort") == null ? null : formParams.get("sort").get(0);
            int page = formParams.get("page") == null ? 1 : StringUtils.isNotEmpty(formParams.get("page").get(0)) && StringUtils.isNumeric(formParams.get("page").get(0)) ? Integer.valueOf(formParams.get("page").get(0)) : 1;
            // The form key title is passed as searchTitle; waitingActivityPrincipals and
            // waitingActivityProxies become principals and proxies.
            String searchTitle = formParams.get("title") == null ? null : formParams.get("title").get(0);
            String principals = formParams.get("waitingActivityPrincipals") == null ? null : formParams.get("waitingActivityPrincipals").get(0);
            String proxies = formParams.get("waitingActivityProxies") == null ? null : formParams.get("waitingActivityProxies").get(0);
            // Date bounds are passed on as raw strings; any parsing or validation is left to
            // ProcessUtil.
            String startDateFrom = formParams.get("startDateFrom") == null ? null : formParams.get("startDateFrom").get(0);
            String startDateTo = formParams.get("startDateTo") == null ? null : formParams.get("startDateTo").get(0);
            String endDateFrom = formParams.get("endDateFrom") == null ? null : formParams.get("endDateFrom").get(0);
            String endDateTo = formParams.get("endDateTo") == null ? null : formParams.get("endDateTo").get(0);
            String status = formParams.get("status") == null ? null : formParams.get("status").get(0);
            // Three-state flag: null when the key is absent or its first value is null, true only
            // for the exact, case-sensitive value "OnlyRootProcess", and false for any other
            // value, e.g. "All" gives false.
            Boolean onlyRootProcess = formParams.get("searchTargetProcess") == null ? null :
                                      formParams.get("searchTargetProcess").get(0) == null ? null : formParams.get("searchTargetProcess").get(0).equals("OnlyRootProcess");
            
            // The started search takes no uriInfo, unlike the startable and favorite queries.
            processes = ProcessUtil.searchStartedApplication(sort, 
                                                             page, 
                                                             searchTitle, 
                                                             principals, 
                                                             proxies, 
                                                             startDateFrom, 
                                                             startDateTo, 
                                                             endDateFrom, 
                                                             endDateTo, 
                                                             status,
                                                             onlyRootProcess);
            auditBean.setResult(AuditBean.OperationResult.OK);
            return processes;
            
        } catch (RestErrorException e) {
            
            auditBean.setException(e);
            auditBean.setResult(AuditBean.OperationResult.NG);
            RestSessionFilter.sendError(e, req, res);
            return null;
            
        } finally {
            auditBean.setWhen(new Date());
            auditBean.setWhere(req.getRemoteAddr());
            auditBean.setWho(SessionValidator.getAccount(req));
            auditBean.setModule("RESTAPI");
            auditBean.setOperation("restApiPostStartedProcesses");
            List<String> processIdList = new ArrayList<String>();
            // Started processes are audited by their process instance id converted to a string,
            // not by a process definition id.
            for(StartedProcess p : processes.getStartedProcesses()){
                processIdList.add(String.valueOf(p.getProcessInstanceId()));
            }
            auditBean.setTargets(processIdList.toArray(new String[0]));
            AuditUtil.logWithoutReq(auditBean);
        }
    }
	
	/**
	 * 開始済み申請情報を取得する。
	 *
	 * @param req
	 * @param res
	 * @param page ページ
	 * @return process[] 申請情報
	 * @throws Exception
	 */
	@GET
    @Path("/started")
    @Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
    public StartedProcesses getStartedProcesses(
            @Context final HttpServletRequest req , 
            @Context final HttpServletResponse res,
            @QueryParam("sort") String sort ,
            @QueryParam("page") int page ,
            @QueryParam("title") String searchTitle ,
            @QueryParam("waitingActivityPrincipals") String principals ,
            @QueryParam("waitingActivityProxies") String proxies ,
            @QueryParam("startDateFrom") String startDateFrom ,
            @QueryParam("startDateTo") String startDateTo ,
            @QueryParam("endDateFrom") String endDateFrom ,
            @QueryParam("endDateTo") String endDateTo ,
            @QueryParam("status") String status ,
            @QueryParam("searchTargetProcess") String searchTargetProcess)
        throws Exception
    {
        // 監査ログ
        AuditBean auditBean = new AuditBean();
        
        // 変数初期化
        StartedProcesses processes = new StartedProcesses(new ArrayList<StartedProcess>());
        
        try {
            // Same three-state rule as the POST variant: absent gives null, "OnlyRootProcess"
            // gives true, anything else gives false.
            Boolean onlyRootProcess = searchTargetProcess == null ? null : searchTargetProcess.equals("OnlyRootProcess");
            processes = ProcessUtil.searchStartedApplication(sort, 
                                                             page, 
                                                             searchTitle, 
                                                             principals, 
                                                             proxies, 
                                                             startDateFrom, 
                                                             startDateTo, 
                                                             endDateFrom, 
                                                             endDateTo, 
                                                             status,
                                                             onlyRootProcess);
            auditBean.setResult(AuditBean.OperationResult.OK);
            return processes;
            
        } catch (RestErrorException e) {
            
            auditBean.setException(e);
            auditBean.setResult(AuditBean.OperationResult.NG);
            RestSessionFilter.sendError(e, req, res);
            return null;
            
        } finally {
            auditBean.setWhen(new Date());
            auditBean.setWhere(req.getRemoteAddr());
            auditBean.setWho(SessionValidator.getAccount(req));
            auditBean.setModule("RESTAPI");
            auditBean.setOperation("restApiGetStartedProcesses");
            List<String> processIdList = new ArrayList<String>();
            // Target collection is skipped when the wrapper's list is null, so the audit entry
            // then carries an empty targets array.
            if(processes.getStartedProcesses() != null){
                for(StartedProcess p : processes.getStartedProcesses()){
                    processIdList.add(String.valueOf(p.getProcessInstanceId()));
                }
            }
            auditBean.setTargets(processIdList.toArray(new String[0]));
            AuditUtil.logWithoutReq(auditBean);
        }
    }

	/**
	 * 完了済み申請情報を取得する。
	 *
	 * @param req
	 * @param res
	 * @param page ページ
	 * @return process[] 申請情報
	 * @throws Exception
	 */
	@GET
	@Path("/finished")
	@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	public FinishedProcesses getFinishedProcesses(
	        @Context final HttpServletRequest req , 
	        @Context final HttpServletResponse res ,
	        @QueryParam("sort") String sort ,
            @QueryParam("page") int page ,
            @QueryParam("title") String searchTitle ,
            @QueryParam("starter") String starters,
            @QueryParam("waitingActivityPrincipals") String principals ,
            @QueryParam("waitingActivityProxies") String proxies ,
            @QueryParam("startDateFrom") String startDateFrom ,
            @QueryParam("startDateTo") String startDateTo ,
            @QueryParam("endDateFrom") String endDateFrom ,
            @QueryParam("endDateTo") String endDateTo ,
            @QueryParam("status") String status)
			throws Exception
	{
		// 監査ログ
		AuditBean auditBean = new AuditBean();
		
		// 変数初期化
		FinishedProcesses processes = new FinishedProcesses(new ArrayList<FinishedProcess>());
		// Finished search: unlike the started search it adds a starter filter and has no
		// root-process flag; page again arrives as 0 when absent.
		try  {		
			
			// starters is passed fourth, between searchTitle and principals; keep this order in
			// sync with searchFinishedApplication's signature.
			processes = ProcessUtil.searchFinishedApplication(sort, 
			                                                  page, 
			                                                  searchTitle, 
			                                                  starters,
			                                                  principals, 
			                                                  proxies, 
			                                                  startDateFrom, 
			                                                  startDateTo, 
			                                                  endDateFrom, 
			                                                  endDateTo, 
			                                                  status);
			
			auditBean.setResult(AuditBean.OperationResult.OK);
			return processes;
			
		} catch (RestErrorException e) {
			
			auditBean.setException(e);
			auditBean.setResult(AuditBean.OperationResult.NG);
			RestSessionFilter.sendError(e, req, res);
			return null;
			
		} finally {
			
			auditBean.setWhen(new Date());
			auditBean.setWhere(req.getRemoteAddr());
			auditBean.setWho(SessionValidator.getAccount(req));
			auditBean.setModule("RESTAPI");
			auditBean.setOperation("restApiGetFinishedProcesses");
			List<String> processIdList = new ArrayList<String>();
			// Finished processes are audited by process instance id, as in the started search.
			for(FinishedProcess p : processes.getFinishedProcesses()){
				processIdList.add(String.valueOf(p.getProcessInstanceId()));
			}
			auditBean.setTargets(processIdList.toArray(new String[0]));
			AuditUtil.logWithoutReq(auditBean);
		}
	}
	
	/**
	 * POST form of the finished-process search, reading the same filters as the GET variant from
	 * the form map with the same first-value-or-null and default-to-1 rules.
	 */
	@SuppressWarnings("unchecked")
    @POST
    @Path("/finished")
    @Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
    public FinishedProcesses getFinishedProcesses(
            @Context final HttpServletRequest req , 
            @Context final HttpServletResponse res)
            throws Exception
    {
        // 監査ログ
        AuditBean auditBean = new AuditBean();
        
        // 変数初期化
        MultivaluedMap<String, String> formParams = RestParamContext.getParamMultiMap();
        FinishedProcesses processes = new FinishedProcesses(new ArrayList<FinishedProcess>());
        try  {      
            
            String sort = formParams.get("sort") == null ? null : formParams.get("sort").get(0);
            // Same page rule as the other POST endpoints: absent, empty or non-digit values give
            // 1.
            int page = formParams.get("page") == null ? 1 : StringUtils.isNotEmpty(formParams.get("page").get(0)) && StringUtils.isNumeric(formParams.get("page").get(0)) ? Integer.valueOf(formParams.get("page").get(0)) : 1;
            String searchTitle = formParams.get("title") == null ? null : formParams.get("title").get(0);
            String principals = formParams.get("waitingActivityPrincipals") == null ? null : formParams.get("waitingActivityPrincipals").get(0);
            String proxies = formParams.get("waitingActivityProxies") == null ? null : formParams.get("waitingActivityProxies").get(0);
            String startDateFrom = formParams.get("startDateFrom") == null ? null : formParams.get("startDateFrom").get(0);
            String startDateTo = formParams.get("startDateTo") == null ? null : formParams.get("startDateTo").get(0);
            String endDateFrom = formParams.get("endDateFrom") == null ? null : formParams.get("endDateFrom").get(0);
            String endDateTo = formParams.get("endDateTo") == null ? null : formParams.get("endDateTo").get(0);
            String status = formParams.get("status") == null ? null : formParams.get("status").get(0);
            // The form key is starter (singular) while the variable and argument are starters.
            String starters = formParams.get("starter") == null ? null : formParams.get("starter").get(0);
            
            processes = ProcessUtil.searchFinishedApplication(sort, 
                                                              page, 
                                                              searchTitle, 
                                                              starters,
                                                              principals, 
                                                              proxies, 
                                                              startDateFrom, 
                                                              startDateTo, 
                                                              endDateFrom, 
                                                              endDateTo, 
                                                              status);
            
            auditBean.setResult(AuditBean.OperationResult.OK);
            return processes;
            
        } catch (RestErrorException e) {
            
            auditBean.setException(e);
            auditBean.setResult(AuditBean.OperationResult.NG);
            RestSessionFilter.sendError(e, req, res);
            return null;
            
        } finally {
            
            auditBean.setWhen(new Date());
            auditBean.setWhere(req.getRemoteAddr());
            auditBean.setWho(SessionValidator.getAccount(req));
            auditBean.setModule("RESTAPI");
            auditBean.setOperation("restApiPostFinishedProcesses");
            List<String> processIdList = new ArrayList<String>();
            for(FinishedProcess p : processes.getFinishedProcesses()){
                processIdList.add(String.valueOf(p.getProcessInstanceId()));
            }
            auditBean.setTargets(processIdList.toArray(new String[0]));
            AuditUtil.logWithoutReq(auditBean);
        }
    }
	
	/**
	 * 申請書の過去情報を取得する。
	 *
	 * @param req
	 * @param res
	 * @param page ページ
	 * @return process[] 申請情報
	 * @throws Exception
	 */
	@GET
	@Path("/history")
	@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	public HistoryProcesses getHistoryProcesses(
        @Context final HttpServletRequest req , 
        @Context final HttpServletResponse res,
        @QueryParam("searchStatus") String searchStatus ,
        @QueryParam("sort") String sort ,
        @QueryParam("page") int page ,
        @QueryParam("searchTargetProcess") String searchTargetProcess ,
        @QueryParam("searchTargetAdmin") String searchTargetAdmin ,
        @QueryParam("title") String searchTitle ,
        @QueryParam("processNumber") Integer processNumber ,
        @QueryParam("starter") String starters,
        @QueryParam("searchMeActvOwnerProxy") Integer searchMeActvOwnerProxy ,
        @QueryParam("waitingActivityPrincipals") String principals ,
        @QueryParam("waitingActivityProxies") String proxies ,
        @QueryParam("startDateFrom") String startDateFrom ,
        @QueryParam("startDateTo") String startDateTo ,
        @QueryParam("endDateFrom") String endDateFrom ,
        @QueryParam("endDateTo") String endDateTo ,
        @QueryParam("status") String status,
        @QueryParam("mode") String mode)
		throws Exception
	{
		// 監査ログ
		AuditBean auditBean = new AuditBean();
		
		// 変数初期化
		HistoryProcesses processes = new HistoryProcesses(new ArrayList<HistoryProcess>());

		// History search: the string flags are turned into Booleans before the call so ProcessUtil
		// receives typed filters.
		try {
			// onlyRootProcess and canAdminOnly are three-state: null when the parameter is absent,
			// true only for the exact values "OnlyRootProcess" and "CanAdminOnly", false
			// otherwise.
			Boolean onlyRootProcess = searchTargetProcess == null ? null : searchTargetProcess.equals("OnlyRootProcess");
			Boolean canAdminOnly = searchTargetAdmin == null ? null : searchTargetAdmin.equals("CanAdminOnly");
			// adminMode is true only for the exact value "Admin"; absent gives null, so the callee
			// can tell "not given" from "given but different".
			Boolean adminMode = mode == null ? null : mode.equals("Admin");
			// isRunning defaults to true when searchStatus is absent and is true only for
			// "Running"; e.g. "Finished" gives false.
			boolean isRunning = searchStatus == null ? true : searchStatus.equals("Running");
			// True only when the parameter is present and not zero: 1 gives true, 0 gives false,
			// absent (null) gives false.
			boolean mePrincipalsOrProxies = searchMeActvOwnerProxy != null && searchMeActvOwnerProxy != 0 ? true : false;
			
			// processNumber is an Integer here, so an absent query parameter reaches the search as
			// null, unlike page which becomes 0.
			processes = ProcessUtil.searchHistoryApplication(isRunning,
											                 sort, 
											                 page, 
											                 onlyRootProcess, 
											                 canAdminOnly,
											                 searchTitle,
											                 processNumber,
											                 starters,
											                 mePrincipalsOrProxies,
											                 principals, 
											                 proxies, 
											                 startDateFrom, 
											                 startDateTo, 
											                 endDateFrom, 
											                 endDateTo, 
											                 status,
											                 adminMode);
			auditBean.setResult(AuditBean.OperationResult.OK);
			return processes;

		} catch (RestErrorException e) {

			auditBean.setException(e);
			auditBean.setResult(AuditBean.OperationResult.NG);
			RestSessionFilter.sendError(e, req, res);
			return null;
			
		} finally {
			
			auditBean.setWhen(new Date());
			auditBean.setWhere(req.getRemoteAddr());
			auditBean.setWho(SessionValidator.getAccount(req));
			auditBean.setModule("RESTAPI");
			auditBean.setOperation("restApiGetHistoryProcesses");
			List<String> processIdList = new ArrayList<String>();
			// A null list is replaced with an empty one on the same object that was just returned,
			// so the serialized response carries an empty list instead of null.
			if(processes.getHistoryProcesses() == null) { processes.setHistoryProcesses(new ArrayList<HistoryProcess>()); }
			for(HistoryProcess p : processes.getHistoryProcesses()){
				processIdList.add(String.valueOf(p.getProcessInstanceId()));
			}
			auditBean.setTargets(processIdList.toArray(new String[0]));
			AuditUtil.logWithoutReq(auditBean);
		}
	}	
	
	@SuppressWarnings("unchecked")
    @POST
    @Path("/history")
    @Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
    public HistoryProcesses getHistoryProcesses(
            @Context final HttpServletRequest req , 
            @Context final HttpServletResponse res)
            throws Exception
    {
        // 監査ログ
        AuditBean auditBean = new AuditBean();
        
        // 変数初期化
        MultivaluedMap<String, String> formParams = RestParamContext.getParamMultiMap();
        HistoryProcesses processes = new HistoryProcesses(new ArrayList<HistoryProcess>());

        try {
            // page uses the shared rule: absent, empty or non-digit values give 1.
            int page = formParams.get("page") == null ? 1 : StringUtils.isNotEmpty(formParams.get("page").get(0)) && StringUtils.isNumeric(formParams.get("page").get(0)) ? Integer.valueOf(formParams.get("page").get(0)) : 1;
            String sort = formParams.get("sort") == null ? null : formParams.get("sort").get(0);
            // Same three-state parsing as the GET variant, with an extra null check on the first
            // form value before comparing it.
            Boolean onlyRootProcess = formParams.get("searchTargetProcess") == null ? null :
                                      formParams.get("searchTargetProcess").get(0) == null ? null : formParams.get("searchTargetProcess").get(0).equals("OnlyRootProcess");
            Boolean canAdminOnly = formParams.get("searchTargetAdmin") == null ? null :
                                   formParams.get("searchTargetAdmin").get(0) == null ? null : formParams.get("searchTargetAdmin").get(0).equals("CanAdminOnly");
            Boolean adminMode = formParams.get("mode") == null ? null : formParams.get("mode").get(0) == null ? null : formParams.get("mode").get(0).equals("Admin");
            // isRunning is true when the key is absent, when its first value is null, or when that
            // value is exactly "Running".
            boolean isRunning = formParams.get("searchStatus") == null ? true : formParams.get("searchStatus").get(0) == null ? true : formParams.get("searchStatus").get(0).equals("Running");
            // True only when the key is present and its first value is a non-empty digit string
            // whose parsed value is not zero: "2" gives true, "0" gives false, "x" or "" gives
            // false.
            boolean mePrincipalsOrProxies = formParams.get("searchMeActvOwnerProxy") != null && StringUtils.isNotEmpty(formParams.get("searchMeActvOwnerProxy").get(0)) && StringUtils.isNumeric(formParams.get("searchMeActvOwnerProxy").get(0)) && Integer.valueOf(formParams.get("searchMeActvOwnerProxy").get(0)) != 0 ? true : false;

            String searchTitle = formParams.get("title") == null ? null : formParams.get("title").get(0);
            // processNumber stays null when absent, empty or not all digits; otherwise it is
            // parsed, e.g. "15" gives 15.
            Integer processNumber = formParams.get("processNumber") == null ? null : StringUtils.isNotEmpty(formParams.get("processNumber").get(0)) && StringUtils.isNumeric(formParams.get("processNumber").get(0)) ? Integer.valueOf(formParams.get("processNumber").get(0)) : null;
            String starters = formParams.get("starter") == null ? null : formParams.get("starter").get(0);
            String principals = formParams.get("waitingActivityPrincipals") == null ? null : formParams.get("waitingActivityPrincipals").get(0);
            String proxies = formParams.get("waitingActivityProxies") == null ? null : formParams.get("waitingActivityProxies").get(0);
            
            // Date bounds and status are forwarded as raw strings, as in the GET variant.
            String startDateFrom = formParams.get("startDateFrom") == null ? null : formParams.get("startDateFrom").get(0);
            String startDateTo = formParams.get("startDateTo") == null ? null : formParams.get("startDateTo").get(0);
            String endDateFrom = formParams.get("endDateFrom") == null ? null : formParams.get("endDateFrom").get(0);
            String endDateTo = formParams.get("endDateTo") == null ? null : formParams.get("endDateTo").get(0);
            String status = formParams.get("status") == null ? null : formParams.get("status").get(0);
            
            // Same argument order as the GET variant's call; isRunning comes first and adminMode
            // last.
            processes = ProcessUtil.searchHistoryApplication(isRunning,
                                                             sort, 
                                                             page, 
                                                             onlyRootProcess, 
                                                             canAdminOnly,
                                                             searchTitle,
                                                             processNumber,
                                                             starters,
                                                             mePrincipalsOrProxies,
                                                             principals, 
                                                             proxies, 
                                                             startDateFrom, 
                                                             startDateTo, 
                                                             endDateFrom, 
                                                             endDateTo, 
                                                             status,
                                                             adminMode);
            auditBean.setResult(AuditBean.OperationResult.OK);
            return processes;
            
        } catch (RestErrorException e) {
            
            auditBean.setException(e);
            auditBean.setResult(AuditBean.OperationResult.NG);
            RestSessionFilter.sendError(e, req, res);
            return null;
            
        } finally {
            
            auditBean.setWhen(new Date());
            auditBean.setWhere(req.getRemoteAddr());
            auditBean.setWho(SessionValidator.getAccount(req));
            auditBean.setModule("RESTAPI");
            auditBean.setOperation("restApiPostHistoryProcesses");
            List<String> processIdList = new ArrayList<String>();
            // Same null-to-empty replacement as the GET variant, applied to the object being
            // returned.
            if(processes.getHistoryProcesses() == null) { processes.setHistoryProcesses(new ArrayList<HistoryProcess>()); }
            for(HistoryProcess p : processes.getHistoryProcesses()){
                processIdList.add(String.valueOf(p.getProcessInstanceId()));
            }
            auditBean.setTargets(processIdList.toArray(new String[0]));
            AuditUtil.logWithoutReq(auditBean);
        }
    }
	
	/**
	 * お気に入り登録された申請書一覧を取得する。
	 *
	 * @param req
	 * @param res
	 * @param page ページ
	 * @return process[] 申請情報
	 * @throws Exception
	 */
	@GET
	@Path("/favorites")
	@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	public Processes getFavoriteProcesses(@Context final HttpServletRequest req ,
	                                      @Context final HttpServletResponse res , 
	                                      @QueryParam("sort") String sort , 
	                                      @QueryParam("page") int page)
			throws Exception
	{
		// 監査ログ
		AuditBean auditBean = new AuditBean();
		
		// 変数初期化
		Processes processes = new Processes(new ArrayList<Process>());
		// Favorites list: page is a primitive, so an absent page reaches ProcessUtil as 0.
		try {
			// Passes uriInfo along with sort and page; the wrapper from ProcessUtil replaces the
			// empty one created above.
			processes = ProcessUtil.selectFavoriteProcesses(uriInfo, sort, page);
			
			auditBean.setResult(AuditBean.OperationResult.OK);
			return processes;
			
		} catch (RestErrorException e) {
			
			auditBean.setException(e);
			auditBean.setResult(AuditBean.OperationResult.NG);
			RestSessionFilter.sendError(e, req, res);
			return null;
			
		} finally {
			
			auditBean.setWhen(new Date());
			auditBean.setWhere(req.getRemoteAddr());
			auditBean.setWho(SessionValidator.getAccount(req));
			auditBean.setModule("RESTAPI");
			auditBean.setOperation("restApiGetFavoriteProcess");
			List<String> processIdList = new ArrayList<String>();
			for(Process p : processes.getProcesses()){
				// Ids are converted with String.valueOf, so a null id is recorded as the text
				// "null" rather than causing an exception.
				processIdList.add(String.valueOf(p.getId()));
			}
			auditBean.setTargets(processIdList.toArray(new String[0]));
			AuditUtil.logWithoutReq(auditBean);
		}
	}
   
	/**
	 * Audited sub-resource locator for one favorite, addressed by an int number in the path rather
	 * than by process id.
	 */
	@Path("/favorites/{number}")
	public FavoriteProcessResource getFavoriteProcess(
			@Context final HttpServletRequest req ,
            @Context final HttpServletResponse res ,
			@PathParam("number") int procNum)
			throws Exception {
		
		// 監査ログ
		AuditBean auditBean = new AuditBean();
		
		try {
			// The favorite number is passed unchanged to the sub-resource together with the
			// injected context fields.
			FavoriteProcessResource favProcRes = new FavoriteProcessResource(uriInfo, request, procNum);
			auditBean.setResult(AuditBean.OperationResult.OK);
			return favProcRes;
			
		} catch (RestErrorException e) {
			
			auditBean.setException(e);
			auditBean.setResult(AuditBean.OperationResult.NG);
			RestSessionFilter.sendError(e, req, res);
			return null;
			
		} finally {
			
			auditBean.setWhen(new Date());
			auditBean.setWhere(req.getRemoteAddr());
			auditBean.setWho(SessionValidator.getAccount(req));
			auditBean.setModule("RESTAPI");
			auditBean.setOperation("restApiGetFavoriteProcessResource");
			// The favorite number is the audit target, recorded even when construction fails.
			auditBean.setTarget(String.valueOf(procNum));
			AuditUtil.logWithoutReq(auditBean);
		}
	}
    
    /**
     * Checks whether a sanction route can start for a process number and start group without
     * starting anything. Validation runs in a fixed order (start group, process number, definition
     * lookup, option building, route check); the first failure raises a RestErrorException with
     * status 404 and ends the request. On success it returns a Process built from the latest
     * definition.
     */
    @POST
    @Path("/canStartSanctionRoute")
    @Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
    public Process canStartSanctionRoute(@Context final HttpServletRequest req ,
                                         @Context final HttpServletResponse res)
                                         throws Exception {
        
        // 監査ログ
        AuditBean auditBean = new AuditBean();
        // Parameters are read before the try; getFirst yields the first value for a key or null
        // when it is absent.
        MultivaluedMap<String, String> params = RestParamContext.getParamMultiMap();
        String strProcessNumber = params.getFirst("processNumber");
        // Only emptiness is checked here; prepareStartProcessOptions applies a start group only
        // when the value is all digits, so a non-empty non-numeric value passes this check but
        // sets no start group.
        String startGroupId = params.getFirst("startGroupId");
        
        try {
            
            // パラメータチェック
            // startGroupId
            if(StringUtils.isEmpty(startGroupId)) {
                // Every validation failure in this method uses status 404 with a message, and the
                // catch below turns it into the error response.
                throw new RestErrorException(404, "StartGroup is necessary");
            }
            // processNumber
            if(StringUtils.isEmpty(strProcessNumber) || !StringUtils.isNumeric(strProcessNumber)) {
                // Rejects empty or non-digit numbers before parsing, so Integer.valueOf below can
                // only fail for digit strings beyond int range.
                throw new RestErrorException(404, ServerProcessManager.INVALID_PROCESSNUMBER);
            }
            int processNumber = Integer.valueOf(strProcessNumber);
            WfProcessDefinitionManager manager = new WfProcessDefinitionManager();
            // The latest revision of the definition is used; a null result means no definition
            // exists for that number.
            WfProcessDefinition processDef = manager.loadLatestRevision(processNumber);
            if(processDef == null) {
                throw new RestErrorException(404, "Failed to start process cause of " + ServerProcessManager.INVALID_PROCESSNUMBER);
            }
            // Options are built from the same parameter map, so binder, document, dateLimit and
            // priority influence the route check. A malformed dateLimit or priority throws from
            // here with an exception that is not a RestErrorException.
            StartProcessOptions options = prepareStartProcessOptions(params);
            if(!ProcessUtil.canStartSanctionRoute(processDef, options)) {
                throw new RestErrorException(404, "Can't start this sanctionRoute");
            }
            // The returned Process describes the definition, since nothing has been started.
            Process process = new Process(processDef);
            auditBean.setResult(AuditBean.OperationResult.OK);
            return process;
            
        } catch (RestErrorException e) {
            
            auditBean.setException(e);
            auditBean.setResult(AuditBean.OperationResult.NG);
            RestSessionFilter.sendError(e, req, res);
            return null;
            
        } finally {
            
            auditBean.setWhen(new Date());
            auditBean.setWhere(req.getRemoteAddr());
            auditBean.setWho(SessionValidator.getAccount(req));
            auditBean.setModule("RESTAPI");
            auditBean.setOperation("restApiCanStartSanctionRoute");
            // The audit target is the raw startGroupId string, which is null or empty when the
            // request failed on the first check.
            auditBean.setTarget(startGroupId);
            AuditUtil.logWithoutReq(auditBean);
        }
    }
    
    /**
     * Builds start options from the optional form values, starting from ProcessUtil's defaults and
     * applying each value only when present. Binder and document are applied only as a pair of
     * non-empty digit strings, e.g. binder "4" with document "9" attaches that document, while
     * binder alone is ignored. dateLimit is parsed with LocalDate.parse, which expects ISO
     * year-month-day text and throws DateTimeParseException otherwise; priority goes through
     * Integer.parseInt, which throws NumberFormatException for non-digits. Both exceptions
     * propagate past the callers' RestErrorException handlers.
     */
    private StartProcessOptions prepareStartProcessOptions(MultivaluedMap<String, String> params) throws Exception {
        StartProcessOptions options = ProcessUtil.newStartProcessOptions();
        String binderId = params.getFirst("binder");
        String documentId = params.getFirst("document");
        String startGroupId = params.getFirst("startGroupId");
        String dateLimit = params.getFirst("dateLimit");
        String priority = params.getFirst("priority");
        
        // Both ids must be non-empty and all digits; if either fails, no document is attached and
        // no error is raised.
        if(StringUtils.isNotEmpty(binderId) && StringUtils.isNumeric(binderId) &&
            (StringUtils.isNotEmpty(documentId) && StringUtils.isNumeric(documentId))) {
            options.withDocument(Long.valueOf(binderId), Long.valueOf(documentId));
        }
        if(StringUtils.isNotEmpty(startGroupId) && StringUtils.isNumeric(startGroupId)) {
            // The numeric start group id is resolved to an account through SmartdbAPI before being
            // set on the options.
            options.setStartGroup(SmartdbAPI.getAccount(Integer.valueOf(startGroupId)));
        }
        if(StringUtils.isNotEmpty(dateLimit)) {
            // Only emptiness is checked before parsing, so any non-empty value must already be a
            // valid ISO date.
            LocalDate date = LocalDate.parse(dateLimit);
            options.setDateLimit(date);
        }
        if(StringUtils.isNotEmpty(priority)) {
            // The integer is converted to a ProcessPriority through its valueOf(int) factory.
            ProcessPriority prio = ProcessPriority.valueOf(Integer.parseInt(priority));
            options.setPriority(prio);
        }
        return options;
    }
    
    /**
     * 申請書を開始する。
     *
     * @param req
     * @param res
     * @return process 申請情報
     * @throws Exception
     */
    @POST
    @Path("/start")
    @Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
    public Process startProcess(@Context final HttpServletRequest req ,
                                @Context final HttpServletResponse res) 
                                throws Exception {
        
        // 監査ログ
        AuditBean auditBean = new AuditBean();
        // Parameters are read before the try, so processNumberStr is available to the finally
        // block for the audit target.
        MultivaluedMap<String, String> params = RestParamContext.getParamMultiMap();
        
        String processNumberStr = params.getFirst("processNumber");
        String title = params.getFirst("title");
        // comment is optional and may be null; only processNumber and title are required.
        String comment = params.getFirst("comment");

        try {
            
            // パラメータチェック
            // processNumber
            if(StringUtils.isEmpty(processNumberStr) || !StringUtils.isNumeric(processNumberStr)) {
                // An empty or non-digit process number is rejected before any work, with status
                // 404 and the invalid-number message.
                throw new RestErrorException(404, "Failed to start process cause of " + ServerProcessManager.INVALID_PROCESSNUMBER);
            }
            // title
            if(StringUtils.isEmpty(title)) {
                // A missing or empty title is rejected after the number check, so a request
                // lacking both reports the process number error.
                throw new RestErrorException(404, "Failed to start process cause of " + ServerProcessManager.NO_TITLE_ERROR_MESSAGE);
            }
            // Options are built before the start call, so a malformed dateLimit or priority aborts
            // the request before any process is started.
            StartProcessOptions options = prepareStartProcessOptions(params);
            
            // ProcessUtil.startProcess receives the parsed number, title, comment and options; its
            // result is wrapped in a Process for the response.
            Process process = new Process(ProcessUtil.startProcess(Integer.valueOf(processNumberStr), title, comment, options));
            auditBean.setResult(AuditBean.OperationResult.OK);
            return process;
            
        } catch (RestErrorException e) {
        	
            auditBean.setException(e);
            auditBean.setResult(AuditBean.OperationResult.NG);
            RestSessionFilter.sendError(e, req, res);
            return null;
            
        } finally {
            
            auditBean.setWhen(new Date());
            auditBean.setWhere(req.getRemoteAddr());
            auditBean.setWho(SessionValidator.getAccount(req));
            auditBean.setModule("RESTAPI");
            auditBean.setOperation("restApiStartProcess");
            // The audit target is the raw processNumber text as submitted, which may be null or
            // non-numeric when validation failed.
            auditBean.setTarget(processNumberStr);
            AuditUtil.logWithoutReq(auditBean);
        }
    }
}
