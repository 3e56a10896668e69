/*
 * Handles one activity, addressed by the id captured from /activities/{id}, with read, update and
 * delete plus three workflow actions: firing the activity, asking for a comment and answering one.
 * Every handler reads its inputs from RestParamContext, delegates to ActivityUtil, and in a
 * finally block writes an audit record with the time, remote address, session account and
 * operation name. A RestErrorException is passed to RestSessionFilter.sendError and answered with
 * null. For clients that send only POST, postActivity chooses the operation from the _method
 * parameter, and the PUT mappings of fire, askComment and answerComment forward to their POST
 * handlers.
 */
package jp.co.fenritia.hibiki.rest.v1.resources;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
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
import jp.co.fenritia.hibiki.rest.v1.bean.Activity;
import jp.co.fenritia.hibiki.rest.v1.bean.AskCommentInfo;
import jp.co.fenritia.hibiki.rest.v1.util.ActivityUtil;
import jp.co.fenritia.hibiki.workflow.instance.AskedForCommentInfo;
import jp.co.fenritia.insuite.common.session.SessionValidator;

public class ActivityResource extends _Resource {
	/**
	 * Activity id from the URL path, fixed for this instance and used both for the ActivityUtil
	 * calls and as the audit target.
	 */
	long id;

	/**
	 * Takes the UriInfo and Request injected into ActivitiesResource and passes them to the
	 * superclass.
	 */
	public ActivityResource(UriInfo uriInfo, Request request, long id) {
		super(uriInfo, request);
		this.id = id;
	}

	@GET
	@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	public Activity getActivity(@Context HttpServletRequest req, @Context HttpServletResponse res) throws Exception {
		AuditBean auditBean = new AuditBean();
		// Stays the literal string "null" in the audit objective when the lookup throws before the
		// process instance id is known.
		String prcId = "null";
		try {
			Activity activity = ActivityUtil.selectActivity(id);
			auditBean.setResult(OperationResult.OK);
			// Assigned after the result is marked OK; the audit objective links the activity to
			// its process instance.
			prcId = String.valueOf(activity.getProcessInstanceId());
			return activity;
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
			auditBean.setOperation("restApiGetActivity");
			auditBean.setObjective(prcId);
			auditBean.setTarget(String.valueOf(id));
			AuditUtil.logWithoutReq(auditBean);
		}
	}

	@PUT
	@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	public Activity putActivity(@Context HttpServletRequest req, @Context HttpServletResponse res, @Context HttpHeaders herders) throws Exception {
		AuditBean auditBean = new AuditBean();
		String prcId = "null";
		try {
			// The whole map is forwarded alongside comment and action, so ActivityUtil receives
			// every submitted parameter, not only those two.
			MultivaluedMap<String, String> params = RestParamContext.getParamMultiMap();
			String comment = RestParamContext.getParamStringValue("comment");
			String action = RestParamContext.getParamStringValue("action");
			Activity activity = ActivityUtil.updateActivity(id, comment, action, params);
			auditBean.setResult(OperationResult.OK);
			prcId = String.valueOf(activity.getProcessInstanceId());
			return activity;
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
			auditBean.setOperation("restApiPutActivity");
			auditBean.setObjective(prcId);
			auditBean.setTarget(String.valueOf(id));
			AuditUtil.logWithoutReq(auditBean);
		}
	}

	/**
	 * Deletes through ActivityUtil with the comment and the full parameter map; the returned
	 * activity supplies the process id for the audit record.
	 */
	@DELETE
	@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	public Activity deleteActivity(@Context HttpServletRequest req, @Context HttpServletResponse res) throws Exception {
		AuditBean auditBean = new AuditBean();
		String prcId = "null";
		try {
			MultivaluedMap<String, String> params = RestParamContext.getParamMultiMap();
			String comment = RestParamContext.getParamStringValue("comment");
			Activity activity = ActivityUtil.deleteActivity(id, comment, params);
			auditBean.setResult(OperationResult.OK);
			prcId = String.valueOf(activity.getProcessInstanceId());
			return activity;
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
			auditBean.setOperation("restApiDelActivity");
			auditBean.setObjective(prcId);
			auditBean.setTarget(String.valueOf(id));
			AuditUtil.logWithoutReq(auditBean);
		}
	}

	/**
	 * Lets a POST stand in for GET, PUT or DELETE through the case-insensitive _method parameter.
	 * For example, _method=put runs the update path and _method=Delete the delete path. An absent
	 * or unrecognised value such as PATCH falls back to a plain read.
	 */
	@POST
	@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	public Activity postActivity(@Context HttpServletRequest req, @Context HttpServletResponse res) throws Exception {
		AuditBean auditBean = new AuditBean();
		String prcId = "null";
		try {
			MultivaluedMap<String, String> params = RestParamContext.getParamMultiMap();
			String comment = RestParamContext.getParamStringValue("comment");
			String action = RestParamContext.getParamStringValue("action");
			String method = RestParamContext.getParamStringValue("_method");
			Activity activity = null;
			if ("GET".equalsIgnoreCase(method)) {
				activity = ActivityUtil.selectActivity(id);
			} else if ("PUT".equalsIgnoreCase(method)) {
				activity = ActivityUtil.updateActivity(id, comment, action, params);
			} else if ("DELETE".equalsIgnoreCase(method)) {
				activity = ActivityUtil.deleteActivity(id, comment, params);
			} else {
				activity = ActivityUtil.selectActivity(id);
			}
			// The result is checked before use, so a null activity leaves prcId as the string
			// "null" in the audit record.
			if (activity != null) {
				prcId = String.valueOf(activity.getProcessInstanceId());
			}
			auditBean.setResult(OperationResult.OK);
			return activity;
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
			// Audited under one operation name whatever _method selected, so the log does not tell
			// the emulated GET, PUT or DELETE apart.
			auditBean.setOperation("restApiPostActivity");
			auditBean.setObjective(prcId);
			auditBean.setTarget(String.valueOf(id));
			AuditUtil.logWithoutReq(auditBean);
		}
	}

	/**
	 * Fires the activity with the full parameter map and returns the activity ActivityUtil
	 * reports; reachable by POST here and by PUT through putForFireActivity.
	 */
	@POST
	@Path("fire")
	@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	public Activity fireActivity(@Context HttpServletRequest req, @Context HttpServletResponse res) throws Exception {
		AuditBean auditBean = new AuditBean();
		String prcId = "null";
		try {
			MultivaluedMap<String, String> params = RestParamContext.getParamMultiMap();
			Activity r = ActivityUtil.fireActivity(id, params);

			auditBean.setResult(OperationResult.OK);
			prcId = String.valueOf(r.getProcessInstanceId());
			return r;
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
			// Uses the same operation name as postActivity, as do askComment and answerComment.
			auditBean.setOperation("restApiPostActivity");
			auditBean.setObjective(prcId);
			auditBean.setTarget(String.valueOf(id));
			AuditUtil.logWithoutReq(auditBean);
		}
	}
	
	/**
	 * Delegates to fireActivity, so a PUT is processed and audited exactly as a POST to fire.
	 */
	@PUT
	@Path("fire")
	@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	public Activity putForFireActivity(@Context HttpServletRequest req, @Context HttpServletResponse res) throws Exception {
		return fireActivity(req, res);
	}

	/**
	 * Requests a comment on this activity from the submitted parameters and wraps the resulting
	 * AskedForCommentInfo in an AskCommentInfo for rendering.
	 */
	@POST
	@Path("askComment")
	@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	public AskCommentInfo askComment(@Context HttpServletRequest req, @Context HttpServletResponse res) throws Exception {
		AuditBean auditBean = new AuditBean();
		try {
			MultivaluedMap<String, String> params = RestParamContext.getParamMultiMap();
			AskedForCommentInfo r = ActivityUtil.askComment(id, params);
			auditBean.setResult(OperationResult.OK);
			return new AskCommentInfo(r);
		} catch (RestErrorException e) {
			auditBean.setException(e);
			auditBean.setResult(OperationResult.NG);
			RestSessionFilter.sendError(e, req, res);
			return null;
		} finally {
			auditBean.setWhen(new Date());
			auditBean.setWhere(req.getRemoteAddr());
			// Unlike the handlers above, the audit objective here is the activity id, and no
			// target or process id is recorded.
			auditBean.setObjective(String.valueOf(id));
			auditBean.setWho(SessionValidator.getAccount(req));
			auditBean.setModule("RESTAPI");
			auditBean.setOperation("restApiPostActivity");
			AuditUtil.logWithoutReq(auditBean);
		}
	}
	
	/**
	 * PUT alias that forwards to askComment, sharing its processing and audit record.
	 */
	@PUT
	@Path("askComment")
	@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	public AskCommentInfo putForAskComment(@Context HttpServletRequest req, @Context HttpServletResponse res) throws Exception {
		return askComment(req, res);
	}

	/**
	 * Records an answer to a comment request on this activity; input handling, wrapping and
	 * auditing mirror askComment.
	 */
	@POST
	@Path("answerComment")
	@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	public AskCommentInfo answerComment(@Context HttpServletRequest req, @Context HttpServletResponse res) throws Exception {
		AuditBean auditBean = new AuditBean();
		try {
			MultivaluedMap<String, String> params = RestParamContext.getParamMultiMap();
			AskedForCommentInfo r = ActivityUtil.answerComment(id, params);
			auditBean.setResult(OperationResult.OK);
			return new AskCommentInfo(r);
		} catch (RestErrorException e) {
			auditBean.setException(e);
			auditBean.setResult(OperationResult.NG);
			RestSessionFilter.sendError(e, req, res);
			return null;
		} finally {
			auditBean.setWhen(new Date());
			auditBean.setWhere(req.getRemoteAddr());
			auditBean.setObjective(String.valueOf(id));
			auditBean.setWho(SessionValidator.getAccount(req));
			auditBean.setModule("RESTAPI");
			auditBean.setOperation("restApiPostActivity");
			AuditUtil.logWithoutReq(auditBean);
		}
	}
	
	/**
	 * PUT alias that forwards to answerComment, as putForAskComment does for askComment.
	 */
	@PUT
	@Path("answerComment")
	@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	public AskCommentInfo putForAnswerComment(@Context HttpServletRequest req, @Context HttpServletResponse res) throws Exception {
		return answerComment(req, res);
	}
}
