/*
 * Handles one proxy setting addressed by its numeric id: GET reads it, PUT updates it and DELETE
 * removes it through ProxySettingUtil, and POST chooses among those operations from a request
 * parameter. Every handler has the same shape. An audit record is created before the work, marked
 * OK or NG by the outcome, and completed and logged in a finally block, so one audit entry is
 * written per call whether the operation succeeds or fails. A RestErrorException is written to the
 * servlet response and the method returns null.
 */
package jp.co.fenritia.hibiki.rest.v1.resources;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HttpMethod;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.UriInfo;

import jp.co.fenritia.hibiki.audit.AuditBean;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.hibiki.rest.system.RestErrorException;
import jp.co.fenritia.hibiki.rest.system.RestParamContext;
import jp.co.fenritia.hibiki.rest.system.RestSessionFilter;
import jp.co.fenritia.hibiki.rest.v1.bean.ProxySetting;
import jp.co.fenritia.hibiki.rest.v1.util.ProxySettingUtil;
import jp.co.fenritia.insuite.common.session.SessionValidator;

public class ProxySettingResource extends _Resource {
	
	/**
	 * The id comes from the URL segment matched by the parent resource, stays fixed for this
	 * instance, and is also used as the audit target.
	 */
	private final int proxyId;
	
	public ProxySettingResource(UriInfo uriInfo, Request request, int proxyId) {
		super(uriInfo, request);
		this.proxyId = proxyId;
	}
	
	@GET
	@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	public ProxySetting getProxySetting(@Context HttpServletRequest req, @Context HttpServletResponse res) throws Exception{
		// Created outside the try so that the finally block can still fill and log it after a
		// failure.
		AuditBean auditBean = new AuditBean();
		try {
			ProxySetting setting = ProxySettingUtil.getProxySetting(proxyId);
			// Set only after the util call returns; any other exception leaves the result unset,
			// yet the finally block still logs the entry.
			auditBean.setResult(AuditBean.OperationResult.OK);
			return setting;
		} catch (RestErrorException e) {
			auditBean.setException(e);
			auditBean.setResult(AuditBean.OperationResult.NG);
			RestSessionFilter.sendError(e, req, res);
			return null;
		} finally {
			// Timestamp, client address and account are taken at the end of the call, after the
			// operation has run.
			auditBean.setWhen(new Date());
			auditBean.setWhere(req.getRemoteAddr());
			auditBean.setWho(SessionValidator.getAccount(req));
			auditBean.setModule("RESTAPI");
			auditBean.setOperation("restApiGetProxySetting");
			auditBean.setTarget(String.valueOf(proxyId));
			AuditUtil.logWithoutReq(auditBean);
		}
	}

	@PUT
	@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	public ProxySetting updateProxySetting(@Context HttpServletRequest req, @Context HttpServletResponse res) throws Exception{
		AuditBean auditBean = new AuditBean();
		try {
			// The whole request is passed, so the new values are read from the request itself.
			ProxySetting setting = ProxySettingUtil.updateProxySetting(proxyId, req);
			auditBean.setResult(AuditBean.OperationResult.OK);
			return setting;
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
			auditBean.setOperation("restApiPutProxySetting");
			auditBean.setTarget(String.valueOf(proxyId));
			AuditUtil.logWithoutReq(auditBean);
		}
	}
	
	@DELETE
	@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	public ProxySetting deleteProxySetting(@Context HttpServletRequest req, @Context HttpServletResponse res) throws Exception{
		AuditBean auditBean = new AuditBean();
		try {
			ProxySetting setting = ProxySettingUtil.deleteProxySetting(proxyId);
			auditBean.setResult(AuditBean.OperationResult.OK);
			return setting;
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
			auditBean.setOperation("restApiDelProxySetting");
			auditBean.setTarget(String.valueOf(proxyId));
			AuditUtil.logWithoutReq(auditBean);
		}
	}
	
	@POST
	@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	public ProxySetting postProxySetting(@Context HttpServletRequest req, @Context HttpServletResponse res) throws Exception{
		AuditBean auditBean = new AuditBean();
		try {
			ProxySetting setting = null;
			// The actual operation is chosen by the "_method" parameter
			String method = RestParamContext.getParamStringValue("_method");
			// The comparison ignores case, so _method=delete and _method=DELETE both delete.
			if (HttpMethod.GET.equalsIgnoreCase(method)) {
				setting = ProxySettingUtil.getProxySetting(proxyId);
			} else if (HttpMethod.POST.equalsIgnoreCase(method)) {
				// Insert does not use proxyId; the new setting is taken from the request alone.
				setting = ProxySettingUtil.insertProxySetting(req);
			} else if (HttpMethod.PUT.equalsIgnoreCase(method)) {
				setting = ProxySettingUtil.updateProxySetting(proxyId, req);
			} else if (HttpMethod.DELETE.equalsIgnoreCase(method)) {
				setting = ProxySettingUtil.deleteProxySetting(proxyId);
			} else {
				setting = ProxySettingUtil.getProxySetting(proxyId);
			}
			auditBean.setResult(AuditBean.OperationResult.OK);
			return setting;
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
			// Logged under the POST operation name whichever branch ran, and with proxyId as the
			// target even for an insert.
			auditBean.setOperation("restApiPostProxySetting");
			auditBean.setTarget(String.valueOf(proxyId));
			AuditUtil.logWithoutReq(auditBean);
		}
	}
}
