/*
 * Root resource at processes/proxySettings. GET lists the proxy settings of the account named by
 * the account query parameter, POST creates one from the request, and a {proxyId} segment is
 * handed to ProxySettingResource for per-setting operations. The list and create handlers write
 * one audit entry per call in a finally block; on a RestErrorException they pass it to
 * RestSessionFilter.sendError and return null.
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
import javax.ws.rs.core.Request;
import javax.ws.rs.core.UriInfo;

import jp.co.fenritia.hibiki.audit.AuditBean;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.hibiki.rest.system.RestErrorException;
import jp.co.fenritia.hibiki.rest.system.RestSessionFilter;
import jp.co.fenritia.hibiki.rest.v1.bean.ProxySetting;
import jp.co.fenritia.hibiki.rest.v1.util.ProxySettingUtil;
import jp.co.fenritia.insuite.common.session.SessionValidator;

@Path("processes/proxySettings")
public class ProxySettingsResource {
	
	/**
	 * Injected per request and forwarded to each ProxySettingResource built by the locator below.
	 */
	@Context UriInfo uriInfo;
	@Context Request request;

	/**
	 * A missing account parameter binds as 0, because the parameter is a primitive int.
	 */
	@GET
	@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	public List<ProxySetting> getProxySettings(@Context HttpServletRequest req, @Context HttpServletResponse res, @QueryParam("account") int accountId) throws Exception {
		AuditBean auditBean = new AuditBean();
		// Starts empty so that the audit loop in the finally block has a list to walk when the
		// lookup throws; the entry then carries no targets.
		List<ProxySetting> proxySettingList = new ArrayList<>();
		
		try {
			proxySettingList = ProxySettingUtil.getProxySettings(accountId);
			auditBean.setResult(AuditBean.OperationResult.OK);
			return proxySettingList;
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
			auditBean.setOperation("restApiGetProxySettings");
			auditBean.setObjective(String.valueOf(accountId));
			// Each returned setting id becomes one audit target; for settings 3 and 7 the targets
			// are "3" and "7".
			List<String> idList = new ArrayList<>();
			for (ProxySetting p : proxySettingList) {
				idList.add(String.valueOf(p.getId()));
			}
			auditBean.setTargets(idList.toArray(new String[0]));
			AuditUtil.logWithoutReq(auditBean);
		}
	}

	@POST
	@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	public ProxySetting insertProxySetting(@Context HttpServletRequest req, @Context HttpServletResponse res) throws Exception {
		AuditBean auditBean = new AuditBean();
		// Stays the literal text "null" when the insert fails, so the audit target is never
		// absent.
		String settingId = "null";
		try {
			ProxySetting setting = ProxySettingUtil.insertProxySetting(req);
			auditBean.setResult(AuditBean.OperationResult.OK);
			settingId = String.valueOf(setting.getId());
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
			auditBean.setOperation("restApiInsertProxySetting");
			// Read raw from the request; it is null when the caller sent no account parameter.
			auditBean.setObjective(req.getParameter("account"));
			auditBean.setTarget(settingId);
			AuditUtil.logWithoutReq(auditBean);
		}
	}

	/**
	 * This method has no HTTP method annotation, so it acts as a sub-resource locator: the request
	 * continues to the matching method of the returned ProxySettingResource.
	 */
	@Path("{proxyId}")
	@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	public ProxySettingResource postProxySetting(@Context HttpServletRequest req, @Context HttpServletResponse res, @PathParam("proxyId") int proxyId) throws Exception{
		try {
			return new ProxySettingResource(uriInfo, request, proxyId);
		} catch (RestErrorException e) {
			return null;
		} catch (Throwable e) {
			// 他の例外は上位へ
			throw e;
		}
	}

}
