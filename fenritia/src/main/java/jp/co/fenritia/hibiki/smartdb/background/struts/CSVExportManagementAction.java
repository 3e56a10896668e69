/*
 * Serves a user's background CSV export jobs as a Struts dispatch action: it lists them
 * (optionally as a portlet with notification polling data), deletes selected jobs, and streams a
 * finished job's output file. dispatchMethod wraps non-portlet list and delete calls so that
 * failures and a lost session come back as an escaped red HTML fragment with an ajaxStatus error
 * header instead of a forward. Both list and delete fill the form and request through
 * setCSVOperationList, which writes status flags and counts into a JSON object that the caller
 * sends in the X-JSON header. File lists are fetched only for completed jobs. fileDownload checks
 * that the job belongs to the caller's account and that the requested path is one of that job's
 * recorded files before streaming it.
 */
package jp.co.fenritia.hibiki.smartdb.background.struts;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.smartdb.background.JobCriteria;
import jp.co.fenritia.hibiki.smartdb.background.JobManager;
import jp.co.fenritia.hibiki.smartdb.background.bean.CSVExportBean;
import jp.co.fenritia.hibiki.smartdb.background.bean.CSVFileBean;
import jp.co.fenritia.hibiki.smartdb.background.jobnotification.JobNotificationChecker;
import jp.co.fenritia.hibiki.smartdb.background.jobnotification.JobNotificationResult;
import jp.co.fenritia.hibiki.smartdb.background.service.CSVExportService;
import jp.co.fenritia.insuite.brd.action._BRDDispatchAction;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.action.FileDownloadAction;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.system.utils.FileUtil;
import jp.co.fenritia.insuite.system.utils.StringFormatter;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.util.MessageResources;

/**
 *
 * CSVExportManagementAction is the controller for CSV Export Operation.
 *
 */
public class CSVExportManagementAction extends _BRDDispatchAction {

	@Override
	protected String defaultFunctionName() {
		return "list";
	}

	/**
	 * Writes the message into a red span in the response as is and returns null so Struts forwards
	 * nowhere, which is why every caller passes text that is already XML-escaped.
	 */
	private ActionForward forwardErrorMessage(String message, HttpServletResponse response) throws IOException {
		String result = "<span style='color:red'>" + message + "</span>";
		response.setHeader("ajaxStatus", "error");
		response.setContentType("text/html;charset=utf-8");
		PrintWriter out = response.getWriter();
		out.write(result);
		out.flush();
		return null;
	}

	@Override
	protected ActionForward dispatchMethod(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request, HttpServletResponse response,
			String methodName) throws Exception {
		// Portlet requests, and any function other than list or delete, skip this wrapping and get
		// the base dispatch behavior, exceptions included.
		boolean isPortlet = "true".equalsIgnoreCase(request.getParameter("portlet"));

		if (!isPortlet && ("list".equalsIgnoreCase(methodName) || "delete".equalsIgnoreCase(methodName)))
		{
			ActionForward forward = null;
			try {
				// ActionErrorException messages are shown escaped, while any other exception is
				// replaced with a generic localized message so its details do not reach the page.
				forward = super.dispatchMethod(mapping, _actionForm, request, response, methodName);
			} catch (ActionErrorException e) {
				return forwardErrorMessage(StringFormatter.escapeXml(e.getMessage()), response);
			} catch (Exception e) {
				String msg = new HibikiMessageTool().get(SessionValidator.getRequestLocale(), "error.message.exception", "HBK");
				return forwardErrorMessage(StringFormatter.escapeXml(msg), response);
			}

			// For these AJAX calls, a noSession forward from the base dispatcher becomes a
			// localized invalid-session message instead of a page forward.
			if (forward != null && "noSession".equalsIgnoreCase(forward.getName()))
			{
				String msg = new HibikiMessageTool().get(SessionValidator.getRequestLocale(), "error.logout.invalidSession", "HBK");
				return forwardErrorMessage(StringFormatter.escapeXml(msg), response);
			}

			return forward;

		} else {
			return super.dispatchMethod(mapping, _actionForm, request, response, methodName);
		}
	}

	public ActionForward list(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		CSVExportManagementForm actionForm = (CSVExportManagementForm)form;
		Account account = SessionValidator.getAccount(request);
		// if backgroud of 'CSVExport' is disable, throw ActionErrorException
		if (!CSVExportService.isBackground()) {
			throw new ActionErrorException("background.message.error.use.disable", "BRD_Background");
		}

		// portlet mode: pass the polling interval and current notifications to the view
		if (actionForm.isPortlet()) {
			// The service interval is scaled by 1000 before it goes to the view, so a value of 30
			// becomes 30000.
			int time = CSVExportService.getClientJobCheckInterval() * 1000;
			request.setAttribute("time", time);

			JobNotificationChecker checker = new JobNotificationChecker();
			JobNotificationResult result = checker.getNotifications(account);
			// The current notifications are serialized to a JSON string so the portlet starts from
			// the present state before it polls.
			JSONObject lastResult = JSONObject.fromBean(result);
			request.setAttribute("lastResult", lastResult.toString());
			request.setAttribute("jobType", "2");

			// With noDisplay set, only the notification portlet is rendered and the job list is
			// never loaded.
			if(actionForm.isNoDisplay()) {
				return mapping.findForward("notice_portlet");
			}
		}

		// setCSVOperationList fills this object with status_list and csvCounts, and it reaches the
		// client only through the X-JSON header.
		JSONObject result = new JSONObject();
		setCSVOperationList(actionForm, account, request, result);
		response.setHeader("X-JSON", result.toString());
		return mapping.findForward("list");
	}

	public ActionForward delete (ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		CSVExportManagementForm actionForm = (CSVExportManagementForm)form;
		Account account = SessionValidator.getAccount(request);
		MessageResources resources = new HibikiMessageTool().getMessageResources("BRD_Background");
		Locale locale = SessionValidator.getRequestLocale();
		CSVExportService service = new CSVExportService();
		JSONObject result = new JSONObject();

		try {
			// A blank or whitespace-only deleteIds gives an error status without calling the
			// service.
			if (StringUtils.isBlank(actionForm.getDeleteIds())) {
				request.setAttribute("errMsg", resources.getMessage(locale, "background.message.bulk.delete.noSelete"));
				result.put("status_del", "ERR");
			} else {
				// The ids are comma-separated, and StringUtils.split drops empty tokens, so "3,,5"
				// deletes 3 and 5. A non-numeric id makes Long.valueOf throw; the catch below
				// handles it, ids deleted before the failure stay deleted, and the list is not
				// reloaded.
				String [] ids = StringUtils.split(actionForm.getDeleteIds(), ',');
				for (String id : ids ) {
					service.delete(Long.valueOf(id));
				}

				// The list is reloaded after deletion so the response shows the remaining jobs;
				// the status_list it sets is independent of status_del.
				setCSVOperationList(actionForm, account, request, result);
				result.put("status_del", "OK");
				request.setAttribute("okMsg", resources.getMessage(locale, "background.message.bulk.delete.success"));
			}
		} catch (Exception e) {
			result.put("status_del", "ERR");
			log.error("failed to delete csv operation.");
			request.setAttribute("errMsg", resources.getMessage(locale, "background.message.error.system"));
		}
		response.setHeader("X-JSON", result.toString());
		return mapping.findForward("list");
	}

	/**
	 * Exceptions are swallowed here: a failure only sets status_list to ERR and errMsg, so list
	 * and delete still return their forward.
	 */
	private void setCSVOperationList(CSVExportManagementForm actionForm, Account account, HttpServletRequest request, JSONObject result) {
		MessageResources resources = new HibikiMessageTool().getMessageResources("BRD_Background");
		Locale locale = SessionValidator.getRequestLocale();
		CSVExportService service = new CSVExportService();
		List<CSVExportBean> csvList = null;
		Map<Long, List<CSVFileBean>> fileMap = new HashMap<Long, List<CSVFileBean>>();
		JobCriteria criteria = new JobCriteria();
		// The criteria hold only the caller's account id, so each user sees just their own jobs.
		criteria.setAccountId(account.getId());

		try {
			csvList = service.getOperationList(criteria);
			actionForm.setCsvExportList(csvList);
			fileMap = getCSVFileBeanMap(csvList, service);
			result.put("status_list", "OK");
			result.put("csvCounts", service.getOperationCount(account.getId()));
			request.setAttribute("fileMap", fileMap);
			request.setAttribute("maxRetry", service.getMaxRetry());

		} catch (Exception e) {
			result.put("status_list", "ERR");
			log.error("failed to get csv operation list by userID = " + account.getId());
			request.setAttribute("errMsg", resources.getMessage(locale, "background.message.error.system"));
		}
	}

	/**
	 * Hands the message key and bundle to the filedown_error page as request attributes so the
	 * page can resolve the text.
	 */
	private ActionForward forwardFileDownloadError(ActionMapping mapping, HttpServletRequest request, String messageKey, String bundle) throws Exception
	{
		request.setAttribute("messageKey", messageKey);
		request.setAttribute("bundle", bundle);
		return mapping.findForward("filedown_error");

	}

	public ActionForward fileDownload (ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	throws Exception {

		CSVExportManagementForm actionForm = (CSVExportManagementForm)form;
		Account account = SessionValidator.getAccount(request);
		CSVExportService service = new CSVExportService();
		CSVExportBean exportBean = service.loadOperationBean(actionForm.getJobId());
		// Missing, unsaved (id <= 0), deleted (delFlag 1) and other-account jobs all get the same
		// job-deleted message, so a caller cannot tell these cases apart.
		if (exportBean == null || exportBean.getJobId() <= 0 || exportBean.getDelFlag() == 1 || exportBean.getAccountId() != account.getId()) {
			String key = "background.job.deleted";
			String bundle ="BRD_Operations";
			return forwardFileDownloadError(mapping,request,key,bundle);
		}

		String filePath = actionForm.getFilePath();
		String fileName = actionForm.getFileName();
		// only a file that the job wrote is served
		boolean isJobFile = false;
		// The requested path must equal one of the job's recorded paths exactly; fileName is not
		// matched against them and only sets the download name and content type.
		Map<Long, List<CSVFileBean>> jobFiles = service.getCSVFiles(Collections.singletonList(exportBean.getJobId()));
		if (jobFiles != null && jobFiles.get(exportBean.getJobId()) != null) {
			for (CSVFileBean fileBean : jobFiles.get(exportBean.getJobId())) {
				isJobFile = isJobFile || StringUtils.equals(fileBean.getPath(), filePath);
			}
		}
		if (StringUtils.isBlank(filePath) || StringUtils.isBlank(fileName) || !isJobFile) {
			log.warn("Invalid request for fileDownload in CSVExportManagementAction");
			String key = "background.file.noExist";
			String bundle ="BRD_Operations";
			return forwardFileDownloadError(mapping,request,key,bundle);
		}

		// The existence and isFile checks also reject a recorded path that now points to a
		// directory.
		File f = FileUtil.getSafeFile(filePath);
		if (!f.exists() || !f.isFile()) {
			log.warn(filePath + " is not found.");
			String key = "background.file.noExist";
			String bundle ="BRD_Operations";
			return forwardFileDownloadError(mapping,request,key,bundle);
		}

		// wait until the file has content (up to about 5 seconds)
		long contentLength = 0;
		// Reads the length up to 49 times with a 100 ms sleep after each zero read, so the wait is
		// about 4.9 seconds at most. If the file is still empty, contentLength stays 0 and
		// streaming goes ahead anyway.
		int tryCount = 1;
		do {
			contentLength = f.length();
			if(contentLength>0){
				break;
			}
			tryCount++;
			Thread.sleep(100);
		}while(tryCount<50);

		// Opening can still fail if the file disappears or becomes unreadable after the checks,
		// and that case gets the same no-exist message.
		FileInputStream in = null;
		try {
			in = new FileInputStream(f);
		} catch (FileNotFoundException e) {
			String key = "background.file.noExist";
			String bundle ="BRD_Operations";
			return forwardFileDownloadError(mapping,request,key,bundle);
		}

		// The finally block closes the input stream whether streaming ends normally, breaks or
		// throws.
		try {
		// set response for file download
		response.setContentLength((int) contentLength);
		// The suffix test is case-sensitive, so "a.ZIP" is sent as text/csv.
		if (fileName.endsWith(".zip")) {
			response.setContentType("application/octet-stream");
		}
		else {
			response.setContentType("text/csv");
		}

		FileDownloadAction.setupFileDownloadResponseHeader(request,response, fileName);

		// output
		OutputStream out = new BufferedOutputStream(response.getOutputStream());
		byte[] buf = new byte[8192];
		int count = 0;
		// Each pass writes the chunk read on the previous pass, so the first pass (count 0) writes
		// nothing. An IOException on write, such as a client disconnect, is logged at info and
		// ends streaming without an error response.
		do {
			if (count > 0) {
				try {
					out.write(buf, 0, count);
					if (log.isTraceEnabled()) {
						log.trace("count=" + String.valueOf(count) + "bytes sent.");
					}
				} catch (IOException e) {
					if (log.isInfoEnabled()) {
						log.info("CSVExportManagementAction" ,e);
					}
					break;
				}
			}
			count = in.read(buf, 0, buf.length);
		} while (count != -1);
		// A failed flush is ignored so that close is still reached.
		try {
			out.flush();
		}
		catch(IOException e) {
		}
		out.close();
		} finally {
			in.close();
		}

		// Returning null tells Struts the response body is already complete.
		return null;
	}

	/**
	 * Returns an empty map without calling the service when the list is empty or no job has
	 * COMPLETED status; otherwise it returns the service's map keyed by job id. Jobs in other
	 * statuses get no entry, so lookups for them return null.
	 */
	private Map<Long, List<CSVFileBean>> getCSVFileBeanMap (List<CSVExportBean> csvList, CSVExportService service) {
		Map<Long, List<CSVFileBean> > result = new HashMap<Long, List<CSVFileBean>>();
		if (csvList.size() == 0) {
			return result;
		}

		List<Long> idList = new ArrayList<Long>();
		for (CSVExportBean csv : csvList) {
			if (csv.getStatus() == JobManager.OperationStatus.COMPLETED.intValue()) {
				idList.add(csv.getJobId());
			}
		}

		if (idList.size() == 0) {
			return result;
		}

		result = service.getCSVFiles(idList);

		return result;
	}

}
