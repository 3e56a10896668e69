/*
 * Serves the list and delete requests for the current account's background bulk operations. Both
 * handlers return results in an X-JSON response header and forward to "list". The shared
 * setBulkOperationList fills the form's list and adds the list status and operation count. For
 * non-portlet list and delete calls, dispatchMethod turns any exception, and the session-expired
 * forward, into a short red error fragment written straight to the response.
 */
package jp.co.fenritia.hibiki.smartdb.background.struts;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.smartdb.background.JobCriteria;
import jp.co.fenritia.hibiki.smartdb.background.bean.BulkOperationBean;
import jp.co.fenritia.hibiki.smartdb.background.jobnotification.JobNotificationChecker;
import jp.co.fenritia.hibiki.smartdb.background.jobnotification.JobNotificationResult;
import jp.co.fenritia.hibiki.smartdb.background.service.BulkOperationService;
import jp.co.fenritia.insuite.brd.action._BRDDispatchAction;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.system.utils.StringFormatter;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.util.MessageResources;

/**
 * 一括更新・削除管理画面のAction
 *
 */
public class BulkOperationManagementAction extends _BRDDispatchAction {

	@Override
	protected String defaultFunctionName() {
		return "list";
	}

	/**
	 * Returns null because the response body has already been written, so no forward follows.
	 * Callers pass text that is already XML-escaped, since it is inserted into the markup as is.
	 */
	private ActionForward forwardErrorMessage(String message,
			HttpServletResponse response) throws IOException {
		String result = "<span style='color:red'>" + message + "</span>";

		response.setHeader("ajaxStatus", "error");
		response.setContentType("text/plain; charset=utf-8");
		PrintWriter out = response.getWriter();
		out.write(result);
		out.flush();
		return null;
	}

	@Override
	protected ActionForward dispatchMethod(ActionMapping mapping,
			ActionForm _actionForm, HttpServletRequest request,
			HttpServletResponse response, String methodName)
			throws Exception {

		// Only a case-insensitive "true" in the request parameter counts as a portlet call.
		// Portlet calls and other method names go to the parent unchanged, so their exceptions
		// propagate.
		boolean isPortlet = "true".equalsIgnoreCase(request
				.getParameter("portlet"));

		if (!isPortlet && ("list".equalsIgnoreCase(methodName) || "delete"
				.equalsIgnoreCase(methodName))) {
			ActionForward forward = null;
			try {
				forward = super.dispatchMethod(mapping, _actionForm, request, response, methodName);
			} catch (ActionErrorException e) {
				// An ActionErrorException shows its own message, for example the
				// disabled-background error thrown by list. Any other exception shows a generic
				// localized message instead.
				return forwardErrorMessage(StringFormatter.escapeXml(e.getMessage()), response);
			} catch (Exception e) {
				String msg = new HibikiMessageTool().get(SessionValidator
						.getRequestLocale(), "error.message.exception", "HBK");
				return forwardErrorMessage(StringFormatter.escapeXml(msg), response);
			}

			// A "noSession" forward is not followed; it is replaced by the invalid-session
			// message, written the same way as other errors.
			if (forward != null && "noSession".equalsIgnoreCase(forward.getName())) {
				String msg = new HibikiMessageTool().get(SessionValidator
						.getRequestLocale(), "error.logout.invalidSession", "HBK");
				return forwardErrorMessage(StringFormatter.escapeXml(msg), response);
			}
			return forward;
		} else {
			return super.dispatchMethod(mapping, _actionForm, request, response, methodName);
		}
	}

	/**
	 * 処理の一覧を取得
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	public ActionForward list(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		BulkOperationManagementForm actionForm = (BulkOperationManagementForm) form;
		Account account = SessionValidator.getAccount(request);

		if (!BulkOperationService.isBackground()) {
			throw new ActionErrorException("background.message.error.use.disable", "BRD_Background");
		}

		if (actionForm.isPortlet()) {
			// The configured interval is in seconds and is converted to milliseconds here, so 30
			// becomes 30000.
			int time = BulkOperationService.getClientJobCheckInterval() * 1000;
			request.setAttribute("time", time);

			JobNotificationChecker checker = new JobNotificationChecker();
			JobNotificationResult result = checker.getNotifications(account);
			JSONObject lastResult = JSONObject.fromBean(result);
			request.setAttribute("lastResult", lastResult.toString());
			// A jobType of "1" is the bulk-operation value used by the management page.
			request.setAttribute("jobType", "1");

			// This branch skips loading the list entirely, so no X-JSON header is set.
			if (actionForm.isNoDisplay()) {
				return mapping.findForward("notice_portlet");
			}
		}

		JSONObject result = new JSONObject();

		setBulkOperationList(actionForm, account, request, result);

		response.setHeader("X-JSON", result.toString());
		return mapping.findForward("list");
	}

	/**
	 * 処理を削除
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	public ActionForward delete(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		BulkOperationManagementForm actionForm = (BulkOperationManagementForm) form;
		Account account = SessionValidator.getAccount(request);
		MessageResources resources = new HibikiMessageTool().getMessageResources("BRD_Background");
		Locale locale = SessionValidator.getRequestLocale();
		BulkOperationService service = new BulkOperationService();

		JSONObject result = new JSONObject();
		try {
			// A blank selection reports an error and does not reload the list, so the result has
			// no "status_list" entry.
			if (StringUtils.isBlank(actionForm.getDeleteIds())) {
				request.setAttribute("errMsg", resources.getMessage(locale, "background.message.bulk.delete.noSelete"));
				result.put("status_del", "ERR");
			} else {
				
				// 削除IDで削除
				String[] ids = StringUtils.split(actionForm.getDeleteIds(), ',');
				// StringUtils.split drops empty tokens, so "3,,7" deletes 3 and 7. If an id is not
				// numeric, Long.valueOf throws; the ids before it are already deleted and the
				// catch reports an error.
				for( int i = 0; i < ids.length; i++) {
					service.delete(Long.valueOf(ids[i]));
				}

				request.setAttribute("okMsg", resources.getMessage(locale, "background.message.bulk.delete.success"));
				result.put("status_del", "OK");

				// After a successful delete, the list is reloaded into the same result, which then
				// carries both "status_del" and "status_list".
				setBulkOperationList(actionForm, account, request, result);
			}
		} catch (Exception e) {
			result.put("status_del", "ERR");
			log.error("failed to delete bulk operation.");

			request.setAttribute("errMsg",
					resources.getMessage(locale, "background.message.error.system"));
		}

		response.setHeader("X-JSON", result.toString());
		return mapping.findForward("list");
	}

	/**
	 * Loads every operation matching the account-id criteria into the form. It adds "status_list"
	 * and "operationCounts" to the caller's JSON, and the retry limit as a request attribute.
	 */
	private void setBulkOperationList(BulkOperationManagementForm actionForm,
			Account account, HttpServletRequest request, JSONObject result) {
		MessageResources resources = new HibikiMessageTool().getMessageResources("BRD_Background");
		Locale locale = SessionValidator.getRequestLocale();
		BulkOperationService service = new BulkOperationService();
		List<BulkOperationBean> opList = null;

		JobCriteria criteria = new JobCriteria();
		criteria.setAccountId(account.getId());

		try {
			opList = service.getOperationList(criteria);
			actionForm.setBulkOperationList(opList);
			result.put("status_list", "OK");
			result.put("operationCounts", service.getOperationCount(account.getId()));
			request.setAttribute("maxRetry", service.getMaxRetry());

		} catch (Exception e) {
			result.put("status_list", "ERR");
			log.error("failed to get bulk operation list by userID = "
					+ account.getId());
			request.setAttribute("errMsg",
					resources.getMessage(locale, "background.message.error.system"));
		}

	}

}
