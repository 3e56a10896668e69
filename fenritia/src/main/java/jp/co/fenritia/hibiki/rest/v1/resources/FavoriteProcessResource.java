/*
 * Adds or removes one favourite process, identified by procNum, and returns the Process that
 * ProcessUtil gives back. DELETE removes it directly, while POST reads "_method" from
 * RestParamContext and inserts or removes accordingly. Both handlers pass the inherited uriInfo
 * and request along with procNum. Both send RestErrorException to RestSessionFilter.sendError and
 * return null. A finally block logs an AuditBean whose target is procNum and which sets no
 * objective.
 */
package jp.co.fenritia.hibiki.rest.v1.resources;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.DELETE;
import javax.ws.rs.POST;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.UriInfo;

import jp.co.fenritia.hibiki.audit.AuditBean;
import jp.co.fenritia.hibiki.audit.AuditBean.OperationResult;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.hibiki.rest.system.RestErrorException;
import jp.co.fenritia.hibiki.rest.system.RestParamContext;
import jp.co.fenritia.hibiki.rest.system.RestSessionFilter;
import jp.co.fenritia.hibiki.rest.v1.bean.Process;
import jp.co.fenritia.hibiki.rest.v1.util.ProcessUtil;
import jp.co.fenritia.insuite.common.session.SessionValidator;

public class FavoriteProcessResource extends _Resource {
	/**
	 * Passed to ProcessUtil, and recorded as text for the audit target: 7 gives "7".
	 */
	int procNum;

	public FavoriteProcessResource(UriInfo uriInfo, Request request, int procNum) {
		super(uriInfo, request);
		this.procNum = procNum;
	}

	@DELETE
	@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	public Process deleteFavoriteProcess(@Context HttpServletRequest req, @Context HttpServletResponse res)
			throws Exception {
		AuditBean auditBean = new AuditBean();
		try {
			// uriInfo and request here are the inherited JAX-RS fields, not the servlet req and
			// res.
			Process proc = ProcessUtil.deleteFavoriteProcess(uriInfo, request, procNum);
			auditBean.setResult(OperationResult.OK);
			return proc;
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
			auditBean.setOperation("restApiDelFavoriteProcess");
			auditBean.setTarget(String.valueOf(procNum));
			AuditUtil.logWithoutReq(auditBean);
		}
	}

	@POST
	@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	public Process postFavoriteProcess(@Context HttpServletRequest req, @Context HttpServletResponse res)
			throws Exception {
		// Read before the try, so an exception from this call escapes without an audit record
		// being written.
		String method = RestParamContext.getParamStringValue("_method");
		AuditBean auditBean = new AuditBean();
		try {
			Process proc = null;
			// Only "POST" and "DELETE", in any case, reach ProcessUtil. With any other value, proc
			// stays null.
			if ("POST".equalsIgnoreCase(method)) {
				proc = ProcessUtil.insertFavoriteProcess(uriInfo, request, procNum);
			} else if ("DELETE".equalsIgnoreCase(method)) {
				proc = ProcessUtil.deleteFavoriteProcess(uriInfo, request, procNum);
			}

			auditBean.setResult(OperationResult.OK);
			return proc;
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
			// Recorded as "restApiPostFavoriteProcess" even when "_method" asked for a delete.
			auditBean.setOperation("restApiPostFavoriteProcess");
			auditBean.setTarget(String.valueOf(procNum));
			AuditUtil.logWithoutReq(auditBean);
		}
	}
}
