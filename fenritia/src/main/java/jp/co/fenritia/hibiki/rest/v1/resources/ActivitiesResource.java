/*
 * Exposes the /activities REST collection: a paged activity list, a worklist reachable by GET with
 * query parameters or by POST with form parameters, and a per-activity sub-resource. Each listing
 * method fetches through ActivityUtil and returns the result for XML or JSON rendering. In a
 * finally block it writes one audit record holding the time, remote address, session account,
 * operation name and the ids of the returned activities. A RestErrorException is handed to
 * RestSessionFilter.sendError and the method returns null; other exceptions propagate, and the
 * audit record is still written.
 */
package jp.co.fenritia.hibiki.rest.v1.resources;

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

import jp.co.fenritia.hibiki.audit.AuditBean;
import jp.co.fenritia.hibiki.audit.AuditBean.OperationResult;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.hibiki.rest.system.RestErrorException;
import jp.co.fenritia.hibiki.rest.system.RestParamContext;
import jp.co.fenritia.hibiki.rest.system.RestSessionFilter;
import jp.co.fenritia.hibiki.rest.v1.bean.Activities;
import jp.co.fenritia.hibiki.rest.v1.bean.Activity;
import jp.co.fenritia.hibiki.rest.v1.util.ActivityUtil;
import jp.co.fenritia.insuite.common.session.SessionValidator;

import org.apache.commons.lang.StringUtils;

@Path("/activities")
public class ActivitiesResource {
	/**
	 * Injected by JAX-RS and handed on to each ActivityResource built by the sub-resource locator
	 * below.
	 */
	@Context
	UriInfo uriInfo;
	@Context
	Request request;

	/**
	 * Because page and per are primitive ints, JAX-RS binds an absent query parameter to 0. The
	 * POST worklist handles this differently and defaults a missing page to 1.
	 */
	@GET
	@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	public List<Activity> getActivities(@Context HttpServletRequest req, @Context HttpServletResponse res, @QueryParam("page") int page, @QueryParam("per") int per) throws Exception {
		AuditBean auditBean = new AuditBean();
		// Starts as an empty list so the finally block can iterate it even when selectActivities
		// throws before assigning; on failure the audit targets are then empty.
		List<Activity> activities = new ArrayList<Activity>();
		try {
			activities = ActivityUtil.selectActivities(null , page, per);
			auditBean.setResult(OperationResult.OK);
			return activities;
		} catch (RestErrorException e) {
			auditBean.setException(e);
			auditBean.setResult(OperationResult.NG);
			// Producing the error output is left to RestSessionFilter.sendError; the null return
			// gives JAX-RS no entity of its own to render.
			RestSessionFilter.sendError(e, req, res);
			return null;
		} finally {
			// Runs on success and failure alike, so the audit targets are the ids of whatever list
			// activities holds at this point: the fetched list, or the initial empty one.
			auditBean.setWhen(new Date());
			auditBean.setWhere(req.getRemoteAddr());
			auditBean.setWho(SessionValidator.getAccount(req));
			auditBean.setModule("RESTAPI");
			auditBean.setOperation("restApiGetActivities");
			List<String> idList = new ArrayList<String>();
			for (Activity a : activities) {
				idList.add(a.getId());
			}
			auditBean.setTargets(idList.toArray(new String[0]));
			AuditUtil.logWithoutReq(auditBean);
		}
	}

	/**
	 * Sub-resource locator: with no HTTP method annotation, JAX-RS routes requests under
	 * /activities/{id} to the returned ActivityResource, which then picks the handler by HTTP
	 * method and remaining path. The path segment is converted to long, so a non-numeric id fails
	 * before this method runs.
	 */
	@Path("{activity}")
	public ActivityResource getActivity(@Context HttpServletRequest req, @Context HttpServletResponse res, @PathParam("activity") long id) {
		return new ActivityResource(uriInfo, request, id);
	}

	/**
	 * Takes the same filters as the POST variant below, but from the query string. The strings go
	 * to ActivityUtil.getWorklist unparsed, and an absent page or per arrives as 0.
	 */
	@GET
	@Path("worklist")
	@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	public Activities getWorkList(
			@Context HttpServletRequest req,
			@Context HttpServletResponse res,
			@QueryParam("page") int page,
			@QueryParam("per") int per,
			@QueryParam("sort") String sort,
			@QueryParam("subListType") String subListType,
			@QueryParam("title") String title,
			@QueryParam("starter") String starter,
			@QueryParam("owner") String owner,
			@QueryParam("startDate") String startDate,
			@QueryParam("endDate") String endDate,
			@QueryParam("activityStartDateFrom") String activityStartDateFrom,
			@QueryParam("activityStartDateTo") String activityStartDateTo,
			@QueryParam("prcNo") String prcNo)
			throws Exception {

		AuditBean auditBean = new AuditBean();
		// Holds an empty Activities so the audit loop in finally works when getWorklist throws.
		Activities worklist = new Activities(new ArrayList<Activity>());
		try {
			worklist = ActivityUtil.getWorklist(page, per, sort,
					subListType, title, starter, owner, startDate, endDate,
					activityStartDateFrom, activityStartDateTo, prcNo);

			auditBean.setResult(OperationResult.OK);
			return worklist;
		} catch (RestErrorException e) {
			auditBean.setException(e);
			auditBean.setResult(OperationResult.NG);
			RestSessionFilter.sendError(e, req, res);
			return null;
		} finally {
			auditBean.setWhen(new Date());
			auditBean.setWhere(req.getRemoteAddr());
			auditBean.setWho(SessionValidator.getAccount(req));
			auditBean.setModule("RESTAPI");
			auditBean.setOperation("restApiGetWorklist");
			List<String> idList = new ArrayList<String>();
			for (Activity a : worklist.getActivities()) {
				idList.add(a.getId());
			}
			auditBean.setTargets(idList.toArray(new String[0]));
			AuditUtil.logWithoutReq(auditBean);
		}
	}

	@POST
	@Path("worklist")
	@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	public Activities getWorkList(
			@Context HttpServletRequest req,
			@Context HttpServletResponse res)
			throws Exception {

		AuditBean auditBean = new AuditBean();
		Activities worklist = new Activities(new ArrayList<Activity>());
		// This lookup sits outside the try block, so a failure here is not caught by the
		// RestErrorException handler and the finally audit does not cover it.
		MultivaluedMap<String, String> formParams = RestParamContext.getParamMultiMap();

		try {
			// StringUtils.isNumeric accepts "", so empty values must fall back to the default too
			int page = formParams.get("page") == null ? 1 : StringUtils.isNotEmpty(formParams.get("page").get(0)) && StringUtils.isNumeric(formParams.get("page").get(0)) ? Integer.valueOf(formParams.get("page").get(0)) : 1;
			// per follows the same rule but falls back to 0 instead of 1, matching what the GET
			// variant receives for a missing per.
			int per = formParams.get("per") == null ? 0 : StringUtils.isNotEmpty(formParams.get("per").get(0)) && StringUtils.isNumeric(formParams.get("per").get(0)) ? Integer.valueOf(formParams.get("per").get(0)) : 0;
			// Each text filter keeps only its first value and stays null when absent; an empty
			// string passes through unchanged.
			String sort = formParams.get("sort") == null ? null : formParams.get("sort").get(0);
			String subListType = formParams.get("subListType") == null ? null : formParams.get("subListType").get(0);
			String title = formParams.get("title") == null ? null : formParams.get("title").get(0);
			String starter = formParams.get("starter") == null ? null : formParams.get("starter").get(0);
			String owner = formParams.get("owner") == null ? null : formParams.get("owner").get(0);
			String startDate = formParams.get("startDate") == null ? null : formParams.get("startDate").get(0);
			String endDate = formParams.get("endDate") == null ? null : formParams.get("endDate").get(0);
			String activityStartDateFrom = formParams.get("activityStartDateFrom") == null ? null : formParams.get("activityStartDateFrom").get(0);
			String activityStartDateTo = formParams.get("activityStartDateTo") == null ? null : formParams.get("activityStartDateTo").get(0);
			String prcNo = formParams.get("prcNo") == null ? null : formParams.get("prcNo").get(0);

			worklist = ActivityUtil.getWorklist(page, per, sort,
					subListType, title, starter, owner, startDate, endDate,
					activityStartDateFrom, activityStartDateTo, prcNo);

			auditBean.setResult(OperationResult.OK);
			return worklist;
		} catch (RestErrorException e) {
			auditBean.setException(e);
			auditBean.setResult(OperationResult.NG);
			RestSessionFilter.sendError(e, req, res);
			return null;
		} finally {
			auditBean.setWhen(new Date());
			auditBean.setWhere(req.getRemoteAddr());
			auditBean.setWho(SessionValidator.getAccount(req));
			auditBean.setModule("RESTAPI");
			auditBean.setOperation("restApiPostWorklist");
			List<String> idList = new ArrayList<String>();
			for (Activity a : worklist.getActivities()) {
				idList.add(a.getId());
			}
			auditBean.setTargets(idList.toArray(new String[0]));
			AuditUtil.logWithoutReq(auditBean);
		}
	}
}
