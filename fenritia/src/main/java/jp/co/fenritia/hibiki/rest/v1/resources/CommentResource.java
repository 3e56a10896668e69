/*
 * Serves one comment under a binder's document over REST. It answers GET, PUT, DELETE, and a POST
 * whose "_method" form field picks the action. Each handler passes the work to CommentUtil and
 * returns the resulting Comment as XML or JSON. When CommentUtil throws RestErrorException, the
 * handler passes it to RestSessionFilter.sendError and returns null instead of a comment. A
 * finally block then fills an AuditBean and writes it with AuditUtil.logWithoutReq, so the handler
 * logs a record whether it succeeds or fails.
 */
package jp.co.fenritia.hibiki.rest.v1.resources;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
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
import jp.co.fenritia.hibiki.rest.system.RestSessionFilter;
import jp.co.fenritia.hibiki.rest.v1.bean.Binder;
import jp.co.fenritia.hibiki.rest.v1.bean.Comment;
import jp.co.fenritia.hibiki.rest.v1.bean.Document;
import jp.co.fenritia.hibiki.rest.v1.bean.View;
import jp.co.fenritia.hibiki.rest.v1.util.CommentUtil;
import jp.co.fenritia.insuite.common.session.SessionValidator;

public class CommentResource extends _Resource {
	Binder binder;
	View view;
	Document doc;
	/**
	 * Comment id as received. If it is null, String.valueOf records the text "null" as the audit
	 * target.
	 */
	Long id;

	/**
	 * uriInfo and request go to the base class, and the rest are stored as given without null
	 * checks. Every handler's audit block dereferences binder and doc.
	 */
	public CommentResource(UriInfo uriInfo, Request request, Binder binder, View view, Document doc, Long id) {
		super(uriInfo, request);
		this.binder = binder;
		this.view = view;
		this.doc = doc;
		this.id = id;
	}

	@GET
	@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	public Comment getComment(@Context HttpServletRequest req, @Context HttpServletResponse res) throws Exception {
		// The bean is created before the try so the finally block can log it on success and on
		// failure. Only a RestErrorException sets NG, so any other exception leaves the result
		// unset, though the record is still logged.
		AuditBean auditBean = new AuditBean();
		try {
			Comment comment = CommentUtil.selectComment(binder, doc, id);
			auditBean.setResult(OperationResult.OK);
			return comment;
		} catch (RestErrorException e) {
			auditBean.setException(e);
			auditBean.setResult(OperationResult.NG);
			// The error goes out through sendError with the servlet request and response, and the
			// handler then returns null as its body.
			RestSessionFilter.sendError(e, req, res);
			return null;
		} finally {
			auditBean.setWhen(new Date());
			auditBean.setWhere(req.getRemoteAddr());
			auditBean.setWho(SessionValidator.getAccount(req));
			auditBean.setModule("RESTAPI");
			auditBean.setOperation("restApiGetComment");
			// The objective joins the two ids with a slash: binder "12" and document "34" give
			// "12/34". The comment id goes into the target.
			auditBean.setObjective(binder.getId() + "/" + doc.getId());
			auditBean.setTarget(String.valueOf(id));
			AuditUtil.logWithoutReq(auditBean);
		}
	}

	@PUT
	@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	public Comment putComment(@Context HttpServletRequest req, @Context HttpServletResponse res,
			@Context HttpHeaders herders) throws Exception {
		AuditBean auditBean = new AuditBean();
		try {
			Comment comment = CommentUtil.updateComment();
			auditBean.setResult(OperationResult.OK);
			return comment;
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
			auditBean.setOperation("restApiPutComment");
			auditBean.setObjective(binder.getId() + "/" + doc.getId());
			auditBean.setTarget(String.valueOf(id));
			AuditUtil.logWithoutReq(auditBean);
		}
	}

	@DELETE
	@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	public Comment deleteComment(@Context HttpServletRequest req, @Context HttpServletResponse res) throws Exception {
		AuditBean auditBean = new AuditBean();
		try {
			Comment comment = CommentUtil.deleteComment(binder, doc, id);
			auditBean.setResult(OperationResult.OK);
			return comment;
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
			auditBean.setOperation("restApiDelComment");
			auditBean.setObjective(binder.getId() + "/" + doc.getId());
			auditBean.setTarget(String.valueOf(id));
			AuditUtil.logWithoutReq(auditBean);
		}
	}

	/**
	 * Picks the action from the "_method" form field, compared without regard to case. A missing
	 * or unrecognised value falls back to a select, so a POST without "_method" reads a comment
	 * rather than creating one.
	 */
	@POST
	@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	public Comment postComment(@Context HttpServletRequest req, @Context HttpServletResponse res,
			MultivaluedMap<String, String> params, @FormParam("_method") String method) throws Exception {
		AuditBean auditBean = new AuditBean();
		try {
			Comment comment = null;
			if ("GET".equalsIgnoreCase(method)) {
				comment = CommentUtil.selectComment(binder, doc, id);
			} else if ("POST".equalsIgnoreCase(method)) {
				// Insert builds from the posted params and does not use id.
				comment = CommentUtil.insertComment(binder, doc, params);
			} else if ("PUT".equalsIgnoreCase(method)) {
				comment = CommentUtil.updateComment();
			} else if ("DELETE".equalsIgnoreCase(method)) {
				comment = CommentUtil.deleteComment(binder, doc, id);
			} else {
				comment = CommentUtil.selectComment(binder, doc, id);
			}

			auditBean.setResult(OperationResult.OK);
			return comment;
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
			// Recorded as "restApiPostComment" whichever action "_method" chose.
			auditBean.setOperation("restApiPostComment");
			auditBean.setObjective(binder.getId() + "/" + doc.getId());
			auditBean.setTarget(String.valueOf(id));
			AuditUtil.logWithoutReq(auditBean);
		}
	}
}
