/*
 * Serves the /session REST endpoints that read, create and delete the caller's session, each
 * delegating the real work to SessionUtil and writing one audit record per call. Every handler
 * builds an AuditBean and calls SessionUtil inside try, marking OK on success. On
 * RestErrorException it marks NG, passes the error to RestSessionFilter.sendError and then returns
 * null. In every case finally fills in time, remote address, account, module and operation before
 * AuditUtil.logWithoutReq. The POST handler also reads a _method parameter, so a client limited to
 * POST can ask for a read or a delete instead of a login.
 */
package jp.co.fenritia.hibiki.rest.v1.resources;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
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
import jp.co.fenritia.hibiki.rest.v1.bean.Session;
import jp.co.fenritia.hibiki.rest.v1.util.SessionUtil;
import jp.co.fenritia.insuite.common.session.SessionValidator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * REST API のセッション制御定義クラス.
 */
@Path("/session")
public class SessionResource {

	/**
	 * ログ.
	 */
	private static final Log log = LogFactory.getLog(SessionResource.class);

	/************************************************************************
	 * @Context annotation はJersey フレームワークにより注入される.
	 ***********************************************************************/
	@Context
	UriInfo uriInfo;

	/**
	 * Injected alongside uriInfo; the handlers use the HttpServletRequest passed to each method,
	 * which shadows this field.
	 */
	@Context
	Request request;

	/**
	 * セッション取得メソッド (指定 http method = GET URI 末尾が /session/session_id の場合).
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @param id セッションID
	 * @return セッション
	 * @throws Exception 検証エラー(null 返却)、それ以外の Exception は再スローする.
	 */
	@GET
	@Path("{session}")
	@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	public Session getSession(
			@Context HttpServletRequest request,
			@Context HttpServletResponse response,
			@PathParam("session") String id)
	throws Exception {
		// The audit bean is filled across try, catch and finally, so one record is written whether
		// the lookup succeeds, fails with RestErrorException, or throws anything else, which
		// propagates after finally runs.
		AuditBean auditBean = new AuditBean();
		String sessionId = "null";
		try {

			Session session = SessionUtil.selectSession(request, response);
			auditBean.setResult(OperationResult.OK);

			return session;
		} catch (RestErrorException e) {
			auditBean.setException(e);
			auditBean.setResult(OperationResult.NG);

			// sendError handles the error response; control then passes through finally and
			// reaches the return null below.
			RestSessionFilter.sendError(e, request, response);
		} finally {
			auditBean.setWhen(new Date());
			auditBean.setWhere(request.getRemoteAddr());
			// The account is looked up from the request rather than from the result, so the who
			// field does not depend on selectSession having succeeded.
			auditBean.setWho(SessionValidator.getAccount(request));
			auditBean.setModule("RESTAPI");
			auditBean.setOperation("restApiGetSession");
			auditBean.setTarget(sessionId);
			AuditUtil.logWithoutReq(auditBean);
		}

		return null;
	}

    /**
	 * セッション追加メソッド (指定 http method = POST URI 末尾が /session の場合).
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @return セッション
	 * @throws Exception 検証エラー(null 返却)、それ以外の Exception は再スローする.
	 */
    @POST
	@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	public Session postSession(
			@Context HttpServletRequest request,
			@Context HttpServletResponse response)
	throws Exception {

		AuditBean auditBean = new AuditBean();

		Session session = null;
		// The audit target starts as the string "null" and is replaced only when a session comes
		// back successfully.
		String sessionId = "null";

		// The parameters are read before the try so that they stay visible in the catch blocks for
		// logging.
		String method   = RestParamContext.getParamStringValue("_method");
		String loginid  = RestParamContext.getParamStringValue("loginid");
		String password = RestParamContext.getParamStringValue("password");

		try {

			// Only _method and loginid go into the trace message; the password is read but kept
			// out of it.
			if (log.isTraceEnabled()) {
				log.trace(String.format(
						"postSession. method: %s, loginid: %s",
						method, loginid));
			}

			// Dispatch on _method, compared case-insensitively: _method=delete runs deleteSession,
			// _method=Get runs selectSession, and a missing or unrecognised value falls to the
			// last branch, which logs in exactly like POST.
			if ("GET".equalsIgnoreCase(method)) { // _method == GET の場合はセッション取得
				session = SessionUtil.selectSession(request, response);

			} else if ("POST".equalsIgnoreCase(method)) {  // _method == POST の場合はセッション追加
				session = SessionUtil.insertSession(request, response, loginid, password);

			} else if ("DELETE".equalsIgnoreCase(method)) {  // _method == DELETE の場合はセッション削除
				session = SessionUtil.deleteSession(request, response);

			} else { // _method == 指定なし method = POST の場合
				if (log.isTraceEnabled()) {
					log.trace("postSession. Begin SessionUtil.insertSession");
				}
				session = SessionUtil.insertSession(request, response, loginid, password);
			}
			auditBean.setResult(OperationResult.OK);

			// Copying the id here makes the audit target the session that was read, created or
			// deleted.
			sessionId = session.getId();
			return session;
		} catch (RestErrorException e) {
			if (log.isTraceEnabled()) {
				log.trace(String.format(
						"Rest handled exception occured. method: %s, loginid: %s",
						method, loginid), e);
			}

			auditBean.setException(e);
			auditBean.setResult(OperationResult.NG);

			RestSessionFilter.sendError(e, request, response);
		} catch (Exception e) {
			log.error(String.format(
					"Rest unhandled exception occured. method: %s, loginid: %s",
					method, loginid), e);

			throw e;
		} finally {
			auditBean.setWhen(new Date());
			auditBean.setWhere(request.getRemoteAddr());
			// The account id is taken from the returned session instead of from the request as the
			// other handlers do; when the call failed, session is null and who is left unset.
			if (session != null) auditBean.setWho(session.getAccount().getId());
			auditBean.setModule("RESTAPI");
			auditBean.setOperation("restApiPostSession");
			auditBean.setTarget(sessionId);
			AuditUtil.logWithoutReq(auditBean);
		}

		return null;
    }

	/**
	 * セッション取得メソッド (指定 http method = GET URI 末尾が /session の場合).
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @return セッション
	 * @throws Exception 検証エラー(null 返却)、それ以外の Exception は再スローする.
	 */
	@GET
	@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	public Session getSession(
			@Context HttpServletRequest request,
			@Context HttpServletResponse response)
	throws Exception {
		AuditBean auditBean = new AuditBean();
		String sessionId = "null";
		try {
			Session session = SessionUtil.selectSession(request, response);
			auditBean.setResult(OperationResult.OK);

			// Unlike the path-id variant, the returned session's id becomes the audit target on
			// success.
			sessionId = session.getId();
			return session;
		} catch (RestErrorException e) {
			auditBean.setException(e);
			auditBean.setResult(OperationResult.NG);

			RestSessionFilter.sendError(e, request, response);
		} finally {

			auditBean.setWhen(new Date());
			auditBean.setWhere(request.getRemoteAddr());
			auditBean.setWho(SessionValidator.getAccount(request));
			auditBean.setModule("RESTAPI");
			auditBean.setOperation("restApiGetSession");
			auditBean.setTarget(sessionId);
			AuditUtil.logWithoutReq(auditBean);
		}

		return null;
	}

	/**
	 * セッション削除メソッド (指定 http method = DELETE の場合).
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @return セッション
	 * @throws Exception 検証エラー(null 返却)、それ以外の Exception は再スローする.
	 */
	@DELETE
	@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	public Session deleteSession(
			@Context HttpServletRequest request,
			@Context HttpServletResponse response)
	throws Exception {
		AuditBean auditBean = new AuditBean();
		String sessionId = "null";
		try {
			// セッションを削除する
			Session session = SessionUtil.deleteSession(request, response);
			auditBean.setResult(OperationResult.OK);
			return session;
		} catch (RestErrorException e) {
			auditBean.setException(e);
			auditBean.setResult(OperationResult.NG);

			RestSessionFilter.sendError(e, request, response);
		} finally {
			auditBean.setWhen(new Date());
			auditBean.setWhere(request.getRemoteAddr());
			// The account is read from the request in finally, after SessionUtil.deleteSession has
			// already run; the operation is recorded as restApiDelSession.
			auditBean.setWho(SessionValidator.getAccount(request));
			auditBean.setModule("RESTAPI");
			auditBean.setOperation("restApiDelSession");
			auditBean.setTarget(sessionId);
			AuditUtil.logWithoutReq(auditBean);
		}

		return null;
	}
}
