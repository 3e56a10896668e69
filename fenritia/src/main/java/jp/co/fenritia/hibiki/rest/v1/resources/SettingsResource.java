/*
 * Serves the daily summary notification settings of the logged-in account under /settings, letting
 * clients read them or update them from request parameters through SummaryNotifySettingsUtil. Each
 * handler resolves the account with SessionValidator.getAccount before its try block so that
 * finally can record it in an AuditBean. AuditUtil.logWithoutReq then writes that bean on success,
 * on RestErrorException, and when another exception propagates. A RestErrorException is marked NG
 * and handed to RestSessionFilter.sendError, after which the handler returns null. The POST
 * handler dispatches on _method, the PUT at /summaryNotify reuses it, and the PUT at /settings
 * always updates.
 */
package jp.co.fenritia.hibiki.rest.v1.resources;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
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
import jp.co.fenritia.hibiki.rest.v1.bean.SummaryNotifySettings;
import jp.co.fenritia.hibiki.rest.v1.util.SummaryNotifySettingsUtil;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.SessionValidator;

/**
 * REST API のsettings定義クラス.
 */
@Path("/settings")
public class SettingsResource {

	/************************************************************************
	 * @Context はJersey フレームワークにより注入される.
	 ***********************************************************************/
	@Context
	UriInfo uriInfo;

	/**
	 * Injected alongside uriInfo; the handlers use the HttpServletRequest parameters instead.
	 */
	@Context
	Request request;

	/**
	 * 集計日報送信設定情報取得(method = GET の場合, URI 末尾が /settings/summaryNotify の場合).
	 * @param req HttpServletRequest
	 * @param res HttpServletResponse
	 * @return SummaryNotifySettings
	 * @throws Exception 検証エラー(null 返却)、それ以外の Exception は再スローする.
	 */
	@GET
	@Path("/summaryNotify")
	@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	public SummaryNotifySettings getSummaryNotifySettings(
			@Context HttpServletRequest req,
			@Context HttpServletResponse res)
	throws Exception {
		AuditBean auditBean = new AuditBean();

		// ログインユーザ情報取得
		Account user = SessionValidator.getAccount(req);

		// The account is obtained outside the try, so if getAccount itself throws, the exception
		// leaves before any audit record is written.
		try {

			SummaryNotifySettings settings = SummaryNotifySettingsUtil.getSummaryNotifySettings(user);
			auditBean.setResult(OperationResult.OK);
			return settings;
		} catch (RestErrorException e) {
			auditBean.setException(e);
			auditBean.setResult(OperationResult.NG);
			RestSessionFilter.sendError(e, req, res);
		} finally {
			auditBean.setWhen(new Date());
			auditBean.setWhere(req.getRemoteAddr());
			auditBean.setWho(user);
			auditBean.setModule("RESTAPI");
			// The operation name recorded here is what distinguishes this read from the POST and
			// PUT handlers in the audit log.
			auditBean.setOperation("restApiGetSummaryNofitySettings");
			AuditUtil.logWithoutReq(auditBean);
		}
		return null;
	}

	/**
	 * 集計日報送信設定情報取得・更新(外部インタフェース用).
	 * paramsとして _methodにGETを指定した場合は取得、それ以外の場合は更新を行う.
	 * paramsはAuditLog出力時には無視される.
	 * @param req HttpServletRequest
	 * @param res HttpServletResponse
	 * @param herders HttpHeaders
	 * @return 集計日報送信設定情報
	 * @throws Exception 検証エラー(null 返却)、それ以外の Exception は再スローする.
	 */
	@POST
	@Path("/summaryNotify")
	@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	public SummaryNotifySettings postSummaryNotifySettings(
            @Context HttpServletRequest req,
            @Context HttpServletResponse res,
            @Context HttpHeaders herders)
	throws Exception {
		AuditBean auditBean = new AuditBean();

		// ログインユーザ情報取得
		Account user = SessionValidator.getAccount(req);

		// _method is read before the try so that finally can store it with setMethod, letting the
		// audit show which action a POST requested.
		String method   = RestParamContext.getParamStringValue("_method");

		try {
			// The parameter map supplies the new setting values to the update branches; it is not
			// written into the audit record.
			MultivaluedMap<String, String> params = RestParamContext.getParamMultiMap();

		    SummaryNotifySettings settings = null;

			// Only GET, compared case-insensitively, reads; PUT and every other value, including
			// none, update. For example, _method=get returns the current settings, while a POST
			// without _method applies params.
			if ("GET".equalsIgnoreCase(method)) { // _method == GET の場合
				settings = SummaryNotifySettingsUtil.getSummaryNotifySettings(user);

			} else if ("PUT".equalsIgnoreCase(method)) { // _method == PUT の場合
				settings = SummaryNotifySettingsUtil.updateSummaryNotifySettings(params, user);

			} else { // _method == 指定なし method = PUT の場合
				settings = SummaryNotifySettingsUtil.updateSummaryNotifySettings(params, user);
			}
			auditBean.setResult(OperationResult.OK);

			return settings;
		} catch (RestErrorException e) {
			auditBean.setException(e);
			auditBean.setResult(OperationResult.NG);

			RestSessionFilter.sendError(e, req, res);
		} finally {
			auditBean.setWhen(new Date());
			auditBean.setWhere(req.getRemoteAddr());
			auditBean.setWho(user);
			auditBean.setModule("RESTAPI");
			auditBean.setOperation("restApiPostSummaryNofitySettings");
			auditBean.setMethod(method);
			AuditUtil.logWithoutReq(auditBean);
		}

		return null;
	}

	/**
	 * 集計日報送信設定情報更新(外部インタフェース用, method = PUT の場合, URI 末尾が /settings/summaryNotify の場合).
	 * PUTメソッド用
	 * (postSummaryNotifySettingsを呼ぶためparamsはログ出力時に無視される).
	 * @see #postSummaryNotifySettings(HttpServletRequest, HttpServletResponse, HttpHeaders)
	 * @param req HttpServletRequest
	 * @param res HttpServletResponse
	 * @param headers HttpHeaders
	 * @return SummaryNotifySettings
	 * @throws Exception 検証エラー(null 返却)、それ以外の Exception は再スローする.
	 */
	@PUT
	@Path("/summaryNotify")
	@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	public SummaryNotifySettings putForSummaryNotifySettings(
            @Context HttpServletRequest req,
            @Context HttpServletResponse res,
            @Context HttpHeaders headers)
	throws Exception {
		// Because this delegates, a PUT here is audited as restApiPostSummaryNofitySettings and
		// still honours _method, so a PUT carrying _method=GET reads rather than updates.
		return postSummaryNotifySettings(req, res, headers);
	}


	/**
	 * 集計日報送信設定情報更新(method = PUT の場合, URI 末尾が /settings の場合).
	 * @param req HttpServletRequest
	 * @param res HttpServletResponse
	 * @param herders HttpHeaders
	 * @return SummaryNotifySettings
	 * @throws Exception 検証エラー(null 返却)、それ以外の Exception は再スローする.
	 */
	@PUT
	@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	public SummaryNotifySettings putSummaryNotifySettings(
			@Context HttpServletRequest req,
			@Context HttpServletResponse res,
			@Context HttpHeaders herders)
	throws Exception {
		AuditBean auditBean = new AuditBean();

		// ログインユーザ情報取得
		Account user = SessionValidator.getAccount(req);
		try {

			// Unlike the /summaryNotify handlers, this one ignores _method and always updates with
			// the request parameters, auditing as restApiPutSummaryNofitySettings.
			MultivaluedMap<String, String> params = RestParamContext.getParamMultiMap();
			SummaryNotifySettings settings = SummaryNotifySettingsUtil.updateSummaryNotifySettings(params, user);
			auditBean.setResult(OperationResult.OK);
			return settings;
		} catch (RestErrorException e) {
			auditBean.setException(e);
			auditBean.setResult(OperationResult.NG);

			RestSessionFilter.sendError(e, req, res);
		} finally {
			auditBean.setWhen(new Date());
			auditBean.setWhere(req.getRemoteAddr());
			auditBean.setWho(user);
			auditBean.setModule("RESTAPI");
			auditBean.setOperation("restApiPutSummaryNofitySettings");
			AuditUtil.logWithoutReq(auditBean);
		}
		return null;
	}
}
