/*
 * Handles one document over REST, reached either by binder, view and document id or by an Activity
 * that carries a binder id and a document id. Four constructors set the mode: plain lookup, lookup
 * that stamps a transaction id, activity-based access with a form function, and a binder-level
 * operation such as "format" that reformats submitted item values. GET, PUT, DELETE and a
 * "_method"-driven POST call DocumentUtil. PUT, DELETE and the matching POST branches use the
 * activity overload when an activity is set. Each handler sends RestErrorException through
 * RestSessionFilter.sendError and returns null. Each also logs an AuditBean in a finally block,
 * with the binder id as objective and the document id as target.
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
import jp.co.fenritia.hibiki.rest.system.RestParamContext;
import jp.co.fenritia.hibiki.rest.system.RestSessionFilter;
import jp.co.fenritia.hibiki.rest.v1.bean.Activity;
import jp.co.fenritia.hibiki.rest.v1.bean.Binder;
import jp.co.fenritia.hibiki.rest.v1.bean.Document;
import jp.co.fenritia.hibiki.rest.v1.bean.View;
import jp.co.fenritia.hibiki.rest.v1.util.DocumentUtil;
import jp.co.fenritia.hibiki.rest.v1.util.GetFormOption.GetFormFunc;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.action.SetToSessionHandler;

import org.apache.axis.utils.StringUtils;

public class DocumentResource extends _Resource {
	private Binder binder;

	private View view;

	private String id;

	/**
	 * Null for the three binder-based constructors. The activity constructor leaves binder, view
	 * and id null instead.
	 */
	private final Activity activity;

	/**
	 * Read only by getDocument, which then stamps the returned document with a freshly issued
	 * transaction id. It stays false unless a constructor that takes it sets it.
	 */
	private boolean needTransactionId;

	/**
	 * Form function for the activity-based select. Only the activity constructor sets it, and the
	 * binder path never reads it.
	 */
	private GetFormFunc func;

	/**
	 * Compared with FORMAT by getDocument and postDocument. Null or any other value leads to a
	 * normal select.
	 */
	private String operation;

	public static final String FORMAT = "format";

	/**
	 * Plain binder lookup: activity is null, needTransactionId is false and operation is null.
	 */
	public DocumentResource(UriInfo uriInfo, Request request, Binder binder, View view, String id) {
		super(uriInfo, request);
		this.binder = binder;
		this.view = view;
		this.id = id;
		this.activity = null;
	}

	/**
	 * Same lookup with view null, plus the flag that asks getDocument to issue a transaction id.
	 */
	public DocumentResource(UriInfo uriInfo, Request request, Binder binder, String id, boolean needTransactionId) {
		this(uriInfo, request, binder, null, id);
		this.needTransactionId = needTransactionId;
	}

	public DocumentResource(UriInfo uriInfo, Request request, Activity activity, boolean needTransactionId,
			String func) {
		super(uriInfo, request);
		this.activity = activity;
		this.needTransactionId = needTransactionId;
		// matches needs the whole string and is case-sensitive. "update" becomes UPDATE, while
		// "Update" or "preview" fall back to VIEW.
		if (!StringUtils.isEmpty(func) && (func.matches("insert|view|update"))) {
			this.func = GetFormFunc.valueOf(func.toUpperCase());
		} else {
			this.func = GetFormFunc.VIEW;
		}
	}

	/**
	 * Binder-level operation with view null and id fixed at "0". With FORMAT, GET formats values
	 * instead of selecting. The audit target then records "0".
	 */
	public DocumentResource(UriInfo uriInfo, Request request, Binder binder, String operation) {
		this(uriInfo, request, binder, null, "0");
		this.operation = operation;
	}

	@GET
	@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	public Document getDocument(@Context HttpServletRequest req, @Context HttpServletResponse res) throws Exception {
		AuditBean auditBean = new AuditBean();
		try {

			Document document = null;
			if (activity != null) {
				document = DocumentUtil.selectDocument(activity, func);
			} else {

				if (FORMAT.equals(operation)) {
					// Values come from RestParamContext here, whereas postDocument formats the
					// params passed to it.
					document = DocumentUtil.formatItemValues(binder, RestParamContext.getParamMultiMap());
				} else {
					document = DocumentUtil.selectDocument(binder, view, id);
				}
			}
			// Applied after the document is built, whichever lookup produced it.
			if (needTransactionId) {
				document.setTransactionId(SetToSessionHandler.issueTransactionId());
			}
			auditBean.setResult(OperationResult.OK);
			return document;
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
			auditBean.setOperation("restApiGetDocument");

			String binderId = null;
			String documentId = null;
			// The audit ids follow the same mode as the lookup. Activity ids are turned into text
			// with String.valueOf, while binder mode uses binder.getId() and id as they are.
			if (activity != null) {
				binderId = String.valueOf(activity.getBinderId());
				documentId = String.valueOf(activity.getDocumentId());
			} else {
				binderId = binder.getId();
				documentId = id;
			}
			auditBean.setObjective(binderId);
			auditBean.setTarget(documentId);
			AuditUtil.logWithoutReq(auditBean);
		}
	}

	@PUT
	@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	public Document putBinder(@Context HttpServletRequest req, @Context HttpServletResponse res,
			@Context HttpHeaders herders) throws Exception {

		AuditBean auditBean = new AuditBean();
		try {
			Document document = null;
			// PUT reads its fields from RestParamContext, not from an entity parameter, and passes
			// the same map to either update overload.
			MultivaluedMap<String, String> params = RestParamContext.getParamMultiMap();
			if (activity == null) {
				document = DocumentUtil.updateDocument(binder, view, params, id);
			} else {
				document = DocumentUtil.updateDocument(activity, params);
			}

			auditBean.setResult(OperationResult.OK);
			return document;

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
			auditBean.setOperation("restApiUpdDocument");

			String binderId = null;
			String documentId = null;
			if (activity != null) {
				binderId = String.valueOf(activity.getBinderId());
				documentId = String.valueOf(activity.getDocumentId());
			} else {
				binderId = binder.getId();
				documentId = id;
			}
			auditBean.setObjective(binderId);
			auditBean.setTarget(documentId);
			AuditUtil.logWithoutReq(auditBean);
		}
	}

	@DELETE
	@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	public Document deleteDocument(@Context HttpServletRequest req, @Context HttpServletResponse res) throws Exception {
		AuditBean auditBean = new AuditBean();
		try {
			// Delete goes through binder, view and id, or through the activity's binder and document.
			Document document = activity == null ? DocumentUtil.deleteDocument(binder, view, id)
					: DocumentUtil.deleteDocument(activity);
			auditBean.setResult(OperationResult.OK);
			return document;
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
			auditBean.setOperation("restApiDelDocument");
			// Same mode choice as the lookup, written inline for both objective and target.
			auditBean.setObjective(activity == null ? binder.getId() : String.valueOf(activity.getBinderId()));
			auditBean.setTarget(activity == null ? id : String.valueOf(activity.getDocumentId()));
			AuditUtil.logWithoutReq(auditBean);
		}
	}

	/**
	 * POST carrying a "_method" field, matched without regard to case. Only the PUT and DELETE
	 * branches consider the activity; every other verb uses binder, view and id. A missing or unknown
	 * value falls back to a select.
	 */
	@POST
	@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	public Document postDocument(@Context HttpServletRequest req, @Context HttpServletResponse res,
			MultivaluedMap<String, String> params, @FormParam("_method") String method) throws Exception {

		AuditBean auditBean = new AuditBean();
		try {
			Document document = null;
			if ("GET".equalsIgnoreCase(method)) {
				if (FORMAT.equals(operation)) {
					document = DocumentUtil.formatItemValues(binder, params);
				} else {
					document = DocumentUtil.selectDocument(binder, view, id);
				}
			} else if ("POST".equalsIgnoreCase(method)) {
				// Insert takes binder, view and the posted params, and uses neither id nor
				// activity.
				document = DocumentUtil.insertDocument(binder, view, params);
			} else if ("PUT".equalsIgnoreCase(method)) {

				if (activity == null) {
					document = DocumentUtil.updateDocument(binder, view, params, id);
				} else {
					document = DocumentUtil.updateDocument(activity, params);
				}

			} else if ("DELETE".equalsIgnoreCase(method)) {
				document = activity == null ? DocumentUtil.deleteDocument(binder, view, id)
						: DocumentUtil.deleteDocument(activity);
			} else {
				document = DocumentUtil.selectDocument(binder, view, id);
			}
			// This handler never reads needTransactionId, so it adds no transaction id even when
			// the flag is set.
			auditBean.setResult(OperationResult.OK);
			return document;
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
			// Recorded as "restApiPostDocument" whichever action "_method" chose.
			auditBean.setOperation("restApiPostDocument");

			String binderId = null;
			String documentId = null;
			if (activity != null) {
				binderId = String.valueOf(activity.getBinderId());
				documentId = String.valueOf(activity.getDocumentId());
			} else {
				binderId = binder.getId();
				documentId = id;
			}
			auditBean.setObjective(binderId);
			auditBean.setTarget(documentId);
			AuditUtil.logWithoutReq(auditBean);
		}
	}
}
