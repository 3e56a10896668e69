package jp.co.fenritia.hibiki.workflow.struts;

import com.google.common.collect.Lists;
import com.google.common.primitives.Longs;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.audit.AuditBean;
import jp.co.fenritia.hibiki.audit.AuditConfig;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.hibiki.insuite.history.AccountHistoryTool;
import jp.co.fenritia.hibiki.module.LazyMenuManager;
import jp.co.fenritia.hibiki.smartdb.lookfeel.WorkflowDisplayTool;
import jp.co.fenritia.hibiki.toolbox.html.DateSpanPicker;
import jp.co.fenritia.hibiki.toolbox.widgets.TopMenu;
import jp.co.fenritia.hibiki.workflow.Workflow;
import jp.co.fenritia.hibiki.workflow.authority.ProcessAuthorityManager;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedActivity;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcess;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcessManager;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionManager;
import jp.co.fenritia.hibiki.workflow.process.dao.ProcessDefinitionDAO;
import jp.co.fenritia.hibiki.workflow.process.dao.StartedActivityDAO;
import jp.co.fenritia.hibiki.workflow.process.dao.StartedProcessDAO;
import jp.co.fenritia.hibiki.workflow.search.ProcessDefinitionQueryFinder;
import jp.co.fenritia.hibiki.workflow.search.ProcessQueryResult;
import jp.co.fenritia.hibiki.workflow.search.ProcessQueryUtils;
import jp.co.fenritia.hibiki.workflow.search.StartedActivityQueryFinder;
import jp.co.fenritia.hibiki.workflow.search.StartedProcessQueryFinder;
import jp.co.fenritia.hibiki.workflow.util.SearchCondition;
import jp.co.fenritia.hibiki.workflow.util.WfStringUtil;
import jp.co.fenritia.hibiki.workflow.velocity.ProcessTool;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.action.HibikiDispatchAction;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.menu.Menu;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.action.SetToSessionHandler;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import net.sf.json.JSONObject;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * 同僚のステータス一覧のアクション。
 * 
 * 
 */
public class ApplicationListAction extends HibikiDispatchAction {
	/**
	 * Default cap on how many main processes one synchronous bulk delete may take. It is also the
	 * fallback whenever the configured cap cannot be read or lies out of range.
	 */
	private static final int DEFAULT_SIZE_SELECTABLE = 100;

	/**
	 * Upper bound accepted from hibiki.workflow.process.bulkDeleteMaxSelect. A configured value
	 * above this, or at or below zero, is replaced by DEFAULT_SIZE_SELECTABLE, so 800 becomes 100
	 * and 0 becomes 100.
	 */
	private static final int MAX_SIZE_SELECTABLE = 500;

	/**
	 * Fallback for hibiki.workflow.process.deletableAfterEndDays: how many days must pass after a
	 * process ends before the bulk-delete search may reach it.
	 */
	private static final int DELETABLE_AFTER_END_DAYS = 30;

	private static Log log = LogFactory.getLog(ApplicationListAction.class);

	// プロセス一覧用ソートキー
	private static List<String> sortKeysForList = new ArrayList<String>();
	/**
	 * Configuration keys handed to PageBean.fromConfig to size the pages of the definition list,
	 * the running/ended search, the history search and the bulk-delete search, in that order.
	 */
	private static final String CONF_APP_PER_PAGE = "workflow.app-list.page-size";
	private static final String CONF_RUNNING_ENDED_PER_PAGE = "workflow.running-ended.page-size";
	private static final String CONF_STARTED_PER_PAGE = "workflow.started-list.page-size";
	private static final String CONF_BULKDELETE_PER_PAGE = "hibiki.workflow.process.bulkDelete-list.page-size";
	// 検索(実行中)用ソートキー
	private static List<String> sortKeysForSearchRunning;
	// 検索(完了済み)用ソートキー
	private static List<String> sortKeysForSearchEnded;

	static {
		// Whitelist for list(). The sort key comes from the request, so any key not listed here,
		// including null, is replaced by the phonetic title before it reaches a query.
		sortKeysForList.add("tbl_wf_def_prc.prc_phonetic_title");
		sortKeysForList.add("tbl_wf_def_prc.prc_memo");
		sortKeysForList.add("tbl_wf_def_prc.upd_date");
	}

	static {
		// Whitelist for running-mode searches. everyone_work and search reset any other key to the
		// activity start date with direction 0.
		sortKeysForSearchRunning = new ArrayList<String>();
		sortKeysForSearchRunning.add("tbl_wf_def_prc.prc_phonetic_title");
		sortKeysForSearchRunning.add("tbl_wf_iprc.iprc_title");
		sortKeysForSearchRunning.add("tbl_wf_def_actv.actv_title");
		sortKeysForSearchRunning.add("tbl_wf_iactv.iactv_start_date");
		sortKeysForSearchRunning.add("tbl_wf_worklist_accounts.owner_mid");
		sortKeysForSearchRunning.add("tbl_wf_iprc.iprc_starter");
		sortKeysForSearchRunning.add("tbl_wf_iprc.start_date");
	}

	static {
		// Whitelist for ended/history searches. An unlisted key falls back to end_date in
		// everyone_work when TigerSearch is enabled, and to start_date otherwise and in search.
		sortKeysForSearchEnded = new ArrayList<String>();
		sortKeysForSearchEnded.add("tbl_wf_def_prc.prc_phonetic_title");
		sortKeysForSearchEnded.add("tbl_wf_iprc.iprc_title");
		sortKeysForSearchEnded.add("tbl_wf_iprc.iprc_starter");
		sortKeysForSearchEnded.add("tbl_wf_iprc.start_date");
		sortKeysForSearchEnded.add("tbl_wf_iprc.end_date");
		sortKeysForSearchEnded.add("tbl_wf_iprc.iprc_status");
	}

	@Override
	public String defaultFunctionName() {
		return "list";
	}

	/**
	 * プロセスの一覧画面を表示します。
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward list(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		// This function takes a ListForm, while the other functions here cast to
		// ApplicationListForm.
		ListForm _form = (ListForm) form;
		Account user = SessionValidator.getAccount(request);
		Session session = SessionValidator.verifySession(request);

		// Rejects a sort key that is not in sortKeysForList and sets the phonetic title with
		// direction 1 instead.
		String sortKey = _form.getSort().getKey();
		if (sortKey == null || !sortKeysForList.contains(sortKey)) {
			_form.setSort("tbl_wf_def_prc.prc_phonetic_title", 1);
		}
		// The page size must be set before either search runs, because both paths page by this
		// bean.
		_form.getPage().fromConfig(CONF_APP_PER_PAGE);

		List<WfProcessDefinition> result;
		// In the finder path the query returns only one page of ids plus the total match count,
		// and the DAO then loads those definitions. In the manager path, list() does the paging
		// itself. Both paths set the same request attributes for the view.
		if (ProcessQueryUtils.isEnableTigerSearch() == true) {
			ProcessDefinitionQueryFinder finder = ProcessQueryUtils
					.convertToProcessDefinitionQueryFinder(user,
							convertFormToCondition(), _form.getSort(),
							_form.getPage());
			// The session is opened here and closed in finally, so a failing search or load still
			// releases it.
			DatabaseSession db = null;
			try {
				db = Application.getHibikiApplication().getDatabaseSession();
				ProcessQueryResult queryResult = finder.search(db);
				List<Long> idLists = queryResult.getIdListResult();
				result = new ProcessDefinitionDAO().loadProcessDefinition(
						idLists, db);

				// foundRows is the total number of matches, not the page length, so the page bean
				// can work out how many pages exist.
				_form.getPage().setRecordCount(queryResult.foundRows);
				request.setAttribute("isProcessAdmin",
						ProcessAuthorityManager.isProcessAdministrator(user));
				request.setAttribute("applicationList", result);
				request.setAttribute("processTool", new ProcessTool(session));
				request.setAttribute("historyTool", new AccountHistoryTool(
						session));
			} finally {
				if (db != null) {
					db.close();
				}
			}
		} else {
			// The manager path opens no session here. It passes the fixed condition from
			// convertFormToCondition() together with the form's sort and page.
			WfProcessDefinitionManager man = new WfProcessDefinitionManager();
			result = man.list(user, convertFormToCondition(), _form.getSort(),
					_form.getPage());
			request.setAttribute("applicationList", result);

			request.setAttribute("processTool", new ProcessTool(session));
			request.setAttribute("historyTool", new AccountHistoryTool(session));
			request.setAttribute("isProcessAdmin",
					ProcessAuthorityManager.isProcessAdministrator(user));
		}
		return mapping.findForward("list");
	}
	
	/**
	 * 一括削除を実行します。
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	public ActionForward doBulkDelete(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		// Handles both the confirmed-id delete and the delete of everything the current search
		// finds. Both end at the doBulkDelete forward unless validation fails in the search case.
		ApplicationListForm _form = (ApplicationListForm) form;
		Session session = SessionValidator.getRequestSession();
		Account user = SessionValidator.getAccount(request);

		// The administrator check is repeated here because this function deletes data. A
		// non-administrator gets the noAuthority error before anything is read.
		if (!ProcessAuthorityManager.isProcessAdministrator(user)) {
			throw new ActionErrorException(
					"application.list.bulkDelete.noAuthority",
					"Wf");
		}

		// StringUtils.join returns null when the parameter is absent, so the starter list is
		// replaced only when the request carries anyoneProcStarters2.
		String str = StringUtils.join(request
				.getParameterValues("anyoneProcStarters2"), ',');
		if (str != null) {
			_form.setAnyoneProcStarterList2(new AccountList(str));
		}
		// The raw date-picker values are passed back under their own names so the screen can show
		// them again.
		request.setAttribute("searchProcStartDate2_from", request
				.getParameterValues("searchProcStartDate2_from"));
		request.setAttribute("searchProcStartDate2_to", request
				.getParameterValues("searchProcStartDate2_to"));
		request.setAttribute("searchProcEndDate2_from", request
				.getParameterValues("searchProcEndDate2_from"));
		request.setAttribute("searchProcEndDate2_to", request
				.getParameterValues("searchProcEndDate2_to"));

		// okIds is present after the confirm page, which writes okIds, ng_working and
		// ng_beforeEndDate as comma-joined lists under the same names. When okIds is absent, the
		// processes matched by the current search are deleted in a background thread.
		if (request.getParameter("okIds") != null) {
			log.debug(String.format("========== %s start ==========",
					"doBulkDeleteCheckedProcess"));
			AuditUtil.setAuditValueToRequest(request,
					AuditConfig.AuditField.operation, "doProcBulkDelete",
					"Wf");
			AuditUtil.setAuditValueToRequest(request,
					AuditConfig.AuditField.view, "doProcBulkDelete",
					"Wf");

			// An empty okIds value gives an empty list, and "3,5" gives [3, 5]. A non-numeric part
			// throws NumberFormatException before any database work. The two ng lists below are
			// parsed the same way and are used only for counts.
			List<Long> okIds = new ArrayList<Long>();
			if (request.getParameter("okIds") != null
					&& request.getParameter("okIds").length() > 0) {
				for (String s : request.getParameter("okIds").split(",")) {
					okIds.add(Long.valueOf(s));
				}
			}
			List<Long> ng_working = new ArrayList<Long>();
			if (request.getParameter("ng_working") != null
					&& request.getParameter("ng_working").length() > 0) {
				for (String s : request.getParameter("ng_working").split(",")) {
					ng_working.add(Long.valueOf(s));
				}
			}
			List<Long> ng_beforeEndDate = new ArrayList<Long>();
			if (request.getParameter("ng_beforeEndDate") != null
					&& request.getParameter("ng_beforeEndDate").length() > 0) {
				for (String s : request.getParameter("ng_beforeEndDate").split(
						",")) {
					ng_beforeEndDate.add(Long.valueOf(s));
				}
			}
			// The number of sub-processes under the OK ids as counted on the confirm page. A
			// missing or non-numeric value throws NumberFormatException here.
			long okSubCount = Long.valueOf(request
					.getParameter("okSubCount"));

			// These counts come from the request and are set before the deletion. For example,
			// okSubCount 4 with two ok ids gives okAllCount 6.
			request.setAttribute("okSubCount", okSubCount);
			request.setAttribute("okMainCount", okIds.size());
			request.setAttribute("okAllCount", okSubCount + okIds.size());
			request.setAttribute("ngMainCount", ng_working.size()
					+ ng_beforeEndDate.size());

			// bulk Delete
			WfStartedProcessManager manager = new WfStartedProcessManager();
			DatabaseSession db = null;
			try {
				db = Application.getHibikiApplication().getDatabaseSession();
				// One transaction covers the cap check, the sub-process lookup and the purge, so
				// on any failure nothing from this request's selection stays deleted.
				db.beginTransaction();

				/*
				 * 1.check okid selected count
				 */
				// How many user can select once? 100 is the default value
				int bulkDeleteMaxSelect = DEFAULT_SIZE_SELECTABLE;
				// If the setting cannot be read, the default 100 is kept. An out-of-range value is
				// reset to 100 with a warning.
				try {
					bulkDeleteMaxSelect = Application.getHibikiApplication()
							.getSystemDefault().getInt(
									"hibiki.workflow.process.bulkDeleteMaxSelect",
									DEFAULT_SIZE_SELECTABLE);
					if (bulkDeleteMaxSelect <= 0
							|| bulkDeleteMaxSelect > MAX_SIZE_SELECTABLE) {
						bulkDeleteMaxSelect = DEFAULT_SIZE_SELECTABLE;
						log
								.warn("default.xml, bulkDeleteMaxSelect > 500 or bulkDeleteMaxSelect <= 0, use the default value 100.");
					}
				} catch (Exception e) {
					log
							.warn(
									"error occurred when read hibiki.workflow.process.bulkDeleteMaxSelect from default.xml",
									e);
				}
				// The whole request is refused when more ids arrive than the cap allows, or when
				// hasSubProcess reports true for the selection. The ActionErrorException is thrown
				// inside the try, so the catch below rolls back, records NG and raises an error
				// with the same key.
				if (okIds.size() > bulkDeleteMaxSelect
						|| manager.hasSubProcess(db, okIds) == true) {
					// can't delete more than the max count of processes once
					// or there is subprocess in the selected processes.
					throw new ActionErrorException(
							"application.list.bulkDelete.exception",
							"Wf");
				}
				
				/*
				 * 2.delete selected processes with their sub processes
				 */
				okIds.addAll(manager.getSubProcessIds(db, okIds));
				// Sub-process ids were appended to okIds on the line above, so purge removes the
				// main and sub processes together, and the audit targets after the commit list
				// both.
				manager.purge(db, okIds);
				db.commit();
			} catch (Exception e) {
				// Every failure ends here, the cap check included. The transaction is rolled back,
				// the ids are logged, NG is written to the audit and a generic error is raised, so
				// the underlying cause appears only in the log.
				if (db != null) {
					db.rollback();
				}
				log.error(
						"error occurred when bulk delete process of selected, selected ids:"
								+ StringUtils.join(okIds.toArray(), ","), e);
				AuditUtil.setAuditValueToRequest(request,
						AuditConfig.AuditField.result,
						AuditBean.OperationResult.NG, "Wf");
				throw new ActionErrorException(
						"application.list.bulkDelete.exception",
						"Wf");
			} finally {
				if (db != null) {
					db.close();
				}
			}
			// Reached only after a successful commit. okIds now holds both the main and the
			// sub-process ids.
			AuditUtil.setAuditValueToRequest(request,
					AuditConfig.AuditField.targets,
					StringUtils.join(okIds, ",").split(","), "Wf");
			AuditUtil.setAuditValueToRequest(request,
					AuditConfig.AuditField.result, AuditBean.OperationResult.OK,
					"Wf");
			log.debug(String.format("========== %s finished ==========",
					"doBulkDeleteCheckedProcess"));
		} else {
			// delete searched processes in a worker thread
			reformActionForm(false, _form, request);
			// The messages go into a new container that is then discarded. On invalid input the
			// history screen is rendered instead, and it validates again and shows its own
			// messages.
			if (!validateInput(false, request, _form, new ActionMessages())) {
				AuditUtil.setAuditValueToRequest(request,
						AuditConfig.AuditField.result,
						AuditBean.OperationResult.OK, "Wf");
				return everyone_work(mapping, _form, request, response);
			}

			// nowMode and the end-date-to are overridden only while the condition is built, then
			// restored, so the form shown again keeps what the user entered.
			int nowMode = _form.getNowMode();
			String endDateTo = _form.getSearchProcEndDateTo2();

			// With nowMode 1, convertFormToCondition turns adminMode on for an administrator.
			// onlyRootProcess limits the match to root processes, whose sub-processes the thread
			// then purges with them.
			_form.setNowMode(1);
			_form.setOnlyRootProcess(true);

			int deleteableDays = Application.getHibikiApplication()
					.getSystemDefault().getInt(
							"hibiki.workflow.process.deletableAfterEndDays",
							DELETABLE_AFTER_END_DAYS);
			// The end-date-to is capped at the cutoff. With 30 days, a request for end dates up to
			// 10 days ago is narrowed to 30 days ago, while a request up to 60 days ago is kept as
			// it is. A setting of zero or below applies no cap.
			if (deleteableDays > 0) {
				Date deleteableDate = DateUtil.addDate(new Date(),
						-deleteableDays);
				String deleteableDateString = DateUtil
						.serializeDate(deleteableDate);
				if (StringUtils.isNotBlank(_form.getSearchProcEndDateTo2())) {
					Date endDate = DateUtil.parseDateString(_form
							.getSearchProcEndDateTo2(), SessionValidator
							.getRequestTimeZone());
					if (endDate.before(deleteableDate)) {
						deleteableDateString = _form.getSearchProcEndDateTo2();
					}
				}

				_form.setSearchProcEndDateTo2(deleteableDateString);
			}

			// The condition captures the overridden nowMode and end date before the next lines
			// restore the form.
			SearchCondition cond = convertFormToCondition(false, user, _form);

			_form.setNowMode(nowMode);
			_form.setSearchProcEndDateTo2(endDateTo);

			// The transaction id keys the thread's progress entry in the session. checkStatus
			// reads it back with the same id.
			_form.setTransactionId(SetToSessionHandler.issueTransactionId());
			// save session, account and condition to thread
			BulkDeleteProcessThread thread = new BulkDeleteProcessThread(_form
					.getTransactionId(), session, user, cond, request
					.getRemoteAddr());
			// The thread keeps working after this response is sent. Its outcome reaches the client
			// only through checkStatus and the audit log it writes itself.
			thread.start();

			Thread.sleep(100);
		}
		return mapping.findForward("doBulkDelete");
	}

	/**
	 * Reads the progress snapshot that BulkDeleteProcessThread stored in the session for this
	 * transaction id and writes it as JSON. It returns null because the response body is already
	 * written, so Struts performs no forward.
	 */
	public ActionForward checkStatus(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		ApplicationListForm _form = (ApplicationListForm) form;
		Session session = SessionValidator.getRequestSession();
		Map<String, Serializable> info = BulkDeleteProcessThread.getAttributes(
				_form.getTransactionId(), session);

		// convert to JSON
		JSONObject json = JSONObject.fromMap(info);
		// The entry is removed only once its status is end. The final result is therefore
		// delivered to one poll, and a later poll for the same id no longer finds it. Entries in
		// start or exception status stay in the session.
		if (BulkDeleteProcessThread.END.equals(json
				.getString(BulkDeleteProcessThread.KEY_STATUS))) {
			BulkDeleteProcessThread.destoryAttributes(_form.getTransactionId(),
					session);
		}

		response.setContentType("application/json; charset=utf-8");
		PrintWriter out = response.getWriter();
		out.write(json.toString());
		out.flush();
		return null;
	}

	/**
	 * Runs a search-condition bulk delete away from the request thread. It records each progress
	 * step in the user's Session under a key built from the transaction id, and checkStatus reads
	 * that key.
	 */
	private static class BulkDeleteProcessThread extends Thread {
		private String transactionId = null;
		private Session session = null;
		private Account user = null;
		private SearchCondition cond = null;
		private String remoteAddr = null;

		/**
		 * The done value of the last snapshot written to the session. It starts at 0, so the first
		 * save(START, 1) from the constructor is always written.
		 */
		private int lastNum;

		/**
		 * Working copy of status, done and info. Only copies of it go into the session, so a later
		 * put never changes a snapshot already stored.
		 */
		private final Map<String, Serializable> attributes = new HashMap<String, Serializable>();

		/**
		 * Keys and status values shared with checkStatus. status is start, end or exception; done
		 * runs from 0 to 100; info holds the final counts and messages.
		 */
		public static final String KEY_STATUS = "status";
		public static final String START = "start";
		public static final String END = "end";
		public static final String EXCEPTION = "exception";
		public static final String KEY_DONE = "done";
		public static final String KEY_DONE_INFO = "info";

		public BulkDeleteProcessThread(String transactionId, Session session,
				Account user, SearchCondition cond, String remoteAddr) {
			this.transactionId = transactionId;
			this.session = session;
			this.user = user;
			this.cond = cond;
			this.remoteAddr = remoteAddr;
			// An initial snapshot (start, 1) is published before the thread starts, so a poll that
			// arrives early still finds an entry.
			save(START, 1);
		}

		/**
		 * Returns the latest snapshot for the id, or null when none is stored.
		 */
		@SuppressWarnings("unchecked")
		public static Map<String, Serializable> getAttributes(
				String transactionId, Session session) throws Exception {
			return (Map<String, Serializable>) session
					.getAttribute("bulkDeleteProcessThread_attributes_"
							+ transactionId);
		}

		/**
		 * Removes the snapshot so a finished run does not stay in the session.
		 */
		public static void destoryAttributes(String transactionId,
				Session session) throws Exception {
			session.removeAttribute("bulkDeleteProcessThread_attributes_"
					+ transactionId);
		}

		/**
		 * Skips the session write while status is start and done equals the last value written.
		 * For example, two save(START, 53) calls write only once. end and exception snapshots are
		 * always written.
		 */
		private void save(String status, int done) {
			attributes.put(KEY_STATUS, status);
			attributes.put(KEY_DONE, done);
			// skip storing to the session while in progress and the count has not increased
			if (START.equals(status) == true && lastNum == done) {
				return;
			}
			lastNum = done;
			session.setAttribute(
					"bulkDeleteProcessThread_attributes_" + transactionId,
					new HashMap<String, Serializable>(attributes));
		}

		private void save(String status, int done,
				Map<String, Serializable> info) {
			// The info map stays in attributes, so any later snapshot carries it as well.
			attributes.put(KEY_DONE_INFO, (Serializable) info);
			save(status, done);
		}

		@Override
		public void run() {
			log.debug(String.format("========== %s start ==========",
					"doProcBulkDelete"));
			// Copies the session and user into this thread's thread-local values so that code
			// reading them there works. The matching clear is in finally.
			SessionValidator.copyThreadLocalValues(session, user);
			// This thread has no request, so the audit record is built here and written with
			// logWithoutReq in finally, after success and after failure alike.
			AuditBean auditBean = new AuditBean();
			auditBean.setWhen(new Date());
			auditBean.setWhere(remoteAddr);
			auditBean.setWho(user);
			auditBean.setModule("Wf");
			auditBean.setOperation("doProcBulkDelete");

			WfStartedProcessManager manager = new WfStartedProcessManager();
			HibikiMessageTool tool = new HibikiMessageTool(session.getLocale());
			// Used only to fill the message that explains the ng_beforeEndDate rejections. A read
			// failure keeps 30.
			int deleteableDays = DELETABLE_AFTER_END_DAYS;
			try {
				deleteableDays = Application.getHibikiApplication()
						.getSystemDefault().getInt(
								"hibiki.workflow.process.deletableAfterEndDays",
								DELETABLE_AFTER_END_DAYS);
			} catch (Exception e) {
				log
						.warn(
								"error occurred when read hibiki.workflow.process.deletableAfterEndDays from default.xml",
								e);
			}

			DatabaseSession db = null;
			try {
				db = Application.getHibikiApplication().getDatabaseSession();
				List<Long> processInsIds = null;
				// Both paths collect the ids matching the condition. The finder receives null for
				// sort and page, unlike the finders the screen searches build.
				if (ProcessQueryUtils.isEnableTigerSearch()) {
					StartedProcessQueryFinder finder = ProcessQueryUtils
							.convertToProcessQueryFinder(user, cond, null,
									null);

					processInsIds = finder.searchIds(db); // 条件から抽出されたプロセス履歴のID一覧を取得
				} else {
					processInsIds = manager.searchApplicationIds(db, user, cond);
				}
				// Progress steps: 1 on creation, 15 after the id search, 30 after the deletable
				// check, then up to 100 across the batches.
				save(START, 15);
				/*
				 * 1.get main process deletable list
				 */
				Map<String, List<Long>> map = manager.processDeletableCheck(db,
						processInsIds);
				save(START, 30);

				// Only the ok ids are deleted. The two ng lists are reported back only as counts
				// and messages.
				List<Long> okIds = map.get("ok");
				List<Long> ng_working = map.get("ng_working");
				List<Long> ng_beforeEndDate = map.get("ng_beforeEndDate");
				
				List<Long> okSubIds = new ArrayList<Long>();
				// Deletion runs in batches of 1000 main ids, each deleted with its sub-processes
				// in its own transaction. A failing batch is rolled back and its exception
				// rethrown, but batches already committed stay deleted.
				int batchSize = 1000;
				List<List<Long>> subs = Lists.partition(okIds, batchSize);
				int index = 1;
				for (List<Long> oneTime : subs) {
					try {
						db.beginTransaction();
						List<Long> subOneTime = manager.getSubProcessIds(db , oneTime);
						okSubIds.addAll(subOneTime);
						subOneTime.addAll(oneTime);
						manager.purge(db, subOneTime);
						db.commit();
						// 70 progress points are spread over the batches, with index starting at
						// 1. With 3 batches the values written are 53, 76 and 100. With no ok ids
						// the loop never runs, and progress jumps from 30 to the end snapshot.
						save(START, (int)(30 + 70.0f/subs.size()*index++));
					} catch (Exception e) {
						db.rollback();
						throw e;
					}
				}
				
				// The counts are taken before okIds is extended with the sub ids, so okMainCount
				// counts main processes only.
				Map<String, Serializable> info = new HashMap<String, Serializable>();
				
				info.put("okSubCount", okSubIds.size());
				info.put("okMainCount", okIds.size());
				info.put("okAllCount", okSubIds.size() + okIds.size());
				info.put("ngMainCount", ng_working.size() + ng_beforeEndDate.size());

				// messages for processes that could not be deleted
				List<String> ngMessage = new ArrayList<String>();
				// One localized line is added for each kind of rejection present, and the end-date
				// line is filled with deleteableDays.
				if (ng_working.size() > 0) {
					ngMessage
							.add(tool
									.get(
											"application.list.bulkDeleteConfirm.nglist.error.unFinished",
											"Wf"));
				}

				if (ng_beforeEndDate.size() > 0) {
					ngMessage
							.add(tool
									.get(
											"application.list.bulkDeleteConfirm.nglist.error.beforeEndDate",
											"Wf",
											new Object[] { deleteableDays }));
				}
				info.put("ngMessage", (Serializable) ngMessage);

				// The end snapshot with info is always written, and checkStatus removes it after
				// delivering it.
				save(END, 100, info);

				// The audit targets list the main and the sub-process ids.
				okIds.addAll(okSubIds);
				auditBean.setTargets(Longs.toArray(okIds));
				auditBean.setResult(AuditBean.OperationResult.OK);
			} catch (Exception e) {
				log.error("error occurred when bulk delete process of searched",
						e);
				// Status becomes exception and done drops to 0. A failure in a later batch leaves
				// the earlier batches deleted.
				save(EXCEPTION, 0);
				auditBean.setResult(AuditBean.OperationResult.NG);
				auditBean.setException(e);
			} finally {
				AuditUtil.logWithoutReq(auditBean);
				if (db != null) {
					db.close();
				}
				SessionValidator.clearThreadLocalValues();
				log.debug(String.format("========== %s finished ==========",
						"doProcBulkDelete"));
			}
		}
	}

	/**
	 * Shows which selected processes can be deleted and which cannot, with sub-process counts. It
	 * also puts the id lists into the request for the next step, doBulkDelete.
	 */
	public ActionForward bulkDeleteConfirm(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		ApplicationListForm _form = (ApplicationListForm) form;
		Session session = SessionValidator.getRequestSession();
		Locale locale = SessionValidator.getRequestLocale();
		Account user = SessionValidator.getAccount(request);

		HibikiMessageTool tool = new HibikiMessageTool(locale);

		// The noAuthority error is raised before any parameter is read or any database session is
		// opened.
		if (!ProcessAuthorityManager.isProcessAdministrator(user)) {
			throw new ActionErrorException(
					"application.list.bulkDelete.noAuthority",
					"Wf");
		}

		AuditUtil.setAuditValueToRequest(request,
				AuditConfig.AuditField.operation, "procBulkDeleteConfirm",
				"Wf");
		AuditUtil.setAuditValueToRequest(request,
				AuditConfig.AuditField.view, "procBulkDeleteConfirm", "Wf");

		String str = StringUtils.join(request
				.getParameterValues("anyoneProcStarters2"), ',');
		if (str != null) {
			_form.setAnyoneProcStarterList2(new AccountList(str));
		}
		request.setAttribute("searchProcStartDate2_from", request
				.getParameterValues("searchProcStartDate2_from"));
		request.setAttribute("searchProcStartDate2_to", request
				.getParameterValues("searchProcStartDate2_to"));
		request.setAttribute("searchProcEndDate2_from", request
				.getParameterValues("searchProcEndDate2_from"));
		request.setAttribute("searchProcEndDate2_to", request
				.getParameterValues("searchProcEndDate2_to"));

		// The selected ids arrive as strings. A non-numeric one throws NumberFormatException here,
		// before the try, so it bypasses the NG audit path below.
		List<Long> processInsIds = new ArrayList<Long>();
		for (String processId : _form.getProcessSelected()) {
			processInsIds.add(Long.valueOf(processId));
		}

		List<Map<String, Object>> okList = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> ngList = new ArrayList<Map<String, Object>>();

		WfStartedProcessManager manager = new WfStartedProcessManager();
		DatabaseSession db = null;
		Map<String, Integer> countInfo = new HashMap<String, Integer>();
		try {
			db = Application.getHibikiApplication().getDatabaseSession();

			// processDeletableCheck sorts the ids into the lists ok, ng_working and
			// ng_beforeEndDate. The rows from getProcessListForBulkDeleteConfirm carry at least id
			// as a Long and subCount as an Integer.
			Map<String, List<Long>> map = manager.processDeletableCheck(db,
					processInsIds);

			List<Map<String, Object>> all = manager
					.getProcessListForBulkDeleteConfirm(db, processInsIds);

			int allSubCount = 0;
			int count = 0;
			int okSubCount = 0;

			String errorMessageWorking = tool
					.get(
							"application.list.bulkDeleteConfirm.nglist.error.unFinished",
							"Wf");
			// Read only for the message text. A failed read is logged at error level and keeps 30.
			int deleteableDays = DELETABLE_AFTER_END_DAYS;
			try {
				deleteableDays = Application.getHibikiApplication()
						.getSystemDefault().getInt(
								"hibiki.workflow.process.deletableAfterEndDays",
								DELETABLE_AFTER_END_DAYS);
			} catch (Exception e) {
				log
						.error(
								"error occurred when read hibiki.workflow.process.deletableAfterEndDays from default.xml",
								e);
			}
			String errorMsgBeforendDate = tool
					.get(
							"application.list.bulkDeleteConfirm.nglist.error.beforeEndDate",
							"Wf", new Object[] { deleteableDays });

			// Each row is checked against every list separately, so a row counts once for each
			// list it appears in. Example: two ok rows with subCount 1 and 3 plus one ng_working
			// row with subCount 0 give count 3, allSubCount 4 and okSubCount 4, and countInfo all
			// becomes 7.
			List<Long> okIds = new ArrayList<Long>();
			for (Map<String, Object> line : all) {
				long id = ((Long) line.get("id")).longValue();
				if (map.get("ok").contains(id)) {
					count++;
					allSubCount += (Integer) line.get("subCount");
					okSubCount += (Integer) line.get("subCount");
					okList.add(line);
					okIds.add(id);
				}
				if (map.get("ng_working").contains(id)) {
					count++;
					allSubCount += (Integer) line.get("subCount");
					line.put("errorMsg", errorMessageWorking);
					ngList.add(line);
				}
				if (map.get("ng_beforeEndDate").contains(id)) {
					count++;
					allSubCount += (Integer) line.get("subCount");
					line.put("errorMsg", errorMsgBeforendDate);
					ngList.add(line);
				}
			}

			// The joined lists use the same names that doBulkDelete reads as request parameters.
			// An empty list joins to an empty string, which doBulkDelete parses as no ids.
			request.setAttribute("okIds", StringUtils.join(okIds, ','));
			request
					.setAttribute("ng_working", StringUtils.join(map.get("ng_working"),
							','));
			request.setAttribute("ng_beforeEndDate", StringUtils.join(map
					.get("ng_beforeEndDate"), ','));

			// main is the number of ids selected. checked counts matched rows, so the two can
			// differ.
			countInfo.put("main", _form.getProcessSelected().length);
			countInfo.put("checked", count);
			countInfo.put("all", count + allSubCount);
			countInfo.put("sub", allSubCount);
			countInfo.put("okSubCount", okSubCount);
		} catch (Exception e) {
			// Any failure is logged with the selected ids, recorded as NG and replaced by a
			// generic error. The session is still closed in finally.
			log.error(
					"error occurred when confirm bulk delete process, ids:"
							+ StringUtils.join(processInsIds.toArray(), ","),
					e);
			AuditUtil.setAuditValueToRequest(request,
					AuditConfig.AuditField.result,
					AuditBean.OperationResult.NG, "Wf");
			throw new ActionErrorException(
					"application.list.bulkDelete.exception",
					"Wf");
		} finally {
			if (db != null) {
				db.close();
			}
		}

		request.setAttribute("strUtil", new WfStringUtil());
		request.setAttribute("historyTool", new AccountHistoryTool(session));
		request.setAttribute("OKList", okList);
		request.setAttribute("NGList", ngList);
		request.setAttribute("countInfo", countInfo);

		AuditUtil.setAuditValueToRequest(request,
				AuditConfig.AuditField.targets,
				StringUtils.join(processInsIds, ",").split(","), "Wf");
		AuditUtil.setAuditValueToRequest(request,
				AuditConfig.AuditField.result, AuditBean.OperationResult.OK,
				"Wf");
		return mapping.findForward("bulkDeleteConfirm");
	}

	/**
	 * 一括削除画面を表示します。
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	public ActionForward bulkDelete(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		// Displays the bulk-delete search. Validation errors re-render the screen without
		// searching, with the audit result still set to OK.
		ApplicationListForm _form = (ApplicationListForm) form;
		Account user = SessionValidator.getAccount(request);
		Session session = SessionValidator.getRequestSession();


		// Only process administrators may open this screen. Every other user gets the noAuthority
		// error.
		if (!ProcessAuthorityManager.isProcessAdministrator(user)) {
			throw new ActionErrorException(
					"application.list.bulkDelete.noAuthority",
					"Wf");
		}

		// Fixes the search to the history side: chkRunning false makes the condition use the
		// selected end statuses instead of WAITING.
		_form.setTabName("bulkDelete");
		_form.setRunOrEnd(false);
		_form.setChkRunning(false);
		// On a first visit with no search submitted, the defaults are the user's own processes
		// sorted by end date with direction 0.
		if (!_form.isSearchKey()) {
			_form.setChkSearchMeProc2(true);
			_form.setSort("tbl_wf_iprc.end_date", 0);
		}

		AuditUtil.setAuditValueToRequest(request,
				AuditConfig.AuditField.operation, "procBulkDelete", "Wf");
		AuditUtil.setAuditValueToRequest(request,
				AuditConfig.AuditField.view, "procBulkDelete", "Wf");

		// Must run before validateInput, which reads the date pickers it stores.
		reformActionForm(false, _form, request);

		// How many user can select once? 100 is the default value
		int bulkDeleteMaxSelect = DEFAULT_SIZE_SELECTABLE;
		try {
			bulkDeleteMaxSelect = Application.getHibikiApplication()
					.getSystemDefault().getInt(
							"hibiki.workflow.process.bulkDeleteMaxSelect",
							DEFAULT_SIZE_SELECTABLE);
			if (bulkDeleteMaxSelect <= 0
					|| bulkDeleteMaxSelect > MAX_SIZE_SELECTABLE) {
				bulkDeleteMaxSelect = DEFAULT_SIZE_SELECTABLE;
				log
						.warn("default.xml, bulkDeleteMaxSelect > 500 or bulkDeleteMaxSelect <= 0, use the default value 100.");
			}
		} catch (Exception e) {
			log
					.warn(
							"error occurred when read hibiki.workflow.process.bulkDeleteMaxSelect from default.xml",
							e);
		}
		// Both values are passed to the view under these names. They are read the same way, and
		// with the same fallbacks, as in doBulkDelete.
		request.setAttribute("bulkDeleteMaxSelect", bulkDeleteMaxSelect);
		// processes whose end date is within the deleteable days are not
		// searched for 一括削除
		int deleteableDays = DELETABLE_AFTER_END_DAYS;
		try {
			deleteableDays = Application.getHibikiApplication()
					.getSystemDefault().getInt(
							"hibiki.workflow.process.deletableAfterEndDays",
							DELETABLE_AFTER_END_DAYS);
		} catch (Exception e) {
			log
					.warn(
							"error occurred when read hibiki.workflow.process.deletableAfterEndDays from default.xml",
							e);
		}
		// The view receives the same deletable-days value that caps the end date below.
		request.setAttribute("deleteableAfterEndDateDays", deleteableDays);

		request.setAttribute("displayTool", new WorkflowDisplayTool());
		request.setAttribute("processTool", new ProcessTool(session));
		request.setAttribute("historyTool", new AccountHistoryTool(session));
		request.setAttribute("strUtil", new WfStringUtil());
		ActionMessages messages = getActionMessages(request);
		// On invalid input the screen shows the messages and no search runs.
		if (!validateInput(false, request, _form, messages)) {
			saveMessages(request, messages);
			AuditUtil.setAuditValueToRequest(request,
					AuditConfig.AuditField.result, AuditBean.OperationResult.OK,
					"Wf");
			return mapping.findForward("bulkDelete");
		}

		// Applies the same cap as doBulkDelete. Here the form keeps the capped value, so the shown
		// end-date-to becomes the cutoff whenever the entered date was later.
		if (deleteableDays > 0) {
			// use the deleteable date as end date to, unless an earlier end
			// date to is given
			Date deleteableDate = DateUtil.addDate(new Date(), -deleteableDays);
			String deleteableDateString = DateUtil
					.serializeDate(deleteableDate);
			if (StringUtils.isNotBlank(_form.getSearchProcEndDateTo2())) {
				Date endDate = DateUtil.parseDateString(_form
						.getSearchProcEndDateTo2(), SessionValidator
						.getRequestTimeZone());
				if (endDate.before(deleteableDate)) {
					deleteableDateString = _form.getSearchProcEndDateTo2();
				}
			}
			
			_form.setSearchProcEndDateTo2(deleteableDateString);
		}

		// prepare
		_form.setNowMode(1);
		// nowMode was set to 1 just above, so an administrator gets adminMode. Only root processes
		// are listed, which are the ones the delete steps then act on.
		_form.setOnlyRootProcess(true);
		SearchCondition cond = convertFormToCondition(false, user, _form);

		_form.getPage().fromConfig(CONF_BULKDELETE_PER_PAGE);

		// The finder path stores startedProcessList and returns ids for the audit. The manager
		// path stores appList and builds the ids itself.
		if (ProcessQueryUtils.isEnableTigerSearch() == true) {
			String[] auditStartedProcessIds = null;
			auditStartedProcessIds = searchByStartedProcessQueryFinder(user,
					cond, _form, request, auditStartedProcessIds);
			request.setAttribute("isEnableTigerSearch", ProcessQueryUtils
					.isEnableTigerSearch());
			// Targets are recorded only when detailed list auditing is on for Wf and at least one
			// id was found.
			if ((AuditUtil.isProcListDetails("Wf")
					&& null != auditStartedProcessIds
					&& null != auditStartedProcessIds
					&& auditStartedProcessIds.length > 0)) {
				AuditUtil.setAuditValueToRequest(request,
						AuditConfig.AuditField.targets,
						auditStartedProcessIds, "Wf");
			}
		} else {
			// The first element of each result row is the WfStartedProcess. Its id is what the
			// audit records.
			WfStartedProcessManager iprocMan = new WfStartedProcessManager();
			List<Object[]> result = iprocMan.searchApplication(user, cond,
					_form.getSort(), _form.getPage());

			request.setAttribute("appList", result);

			// AuditLog
			if (AuditUtil.isProcListDetails("Wf")
					&& null != result) {
				String ids[] = new String[result.size()];
				for (int i = 0; i < result.size(); i++) {
					Object[] arrObject = result.get(i);
					WfStartedProcess iprc = (WfStartedProcess) arrObject[0];
					ids[i] = String.valueOf(iprc.getId());
				}
				if (null != ids && ids.length > 0) {
					AuditUtil.setAuditValueToRequest(request,
							AuditConfig.AuditField.targets, ids, "Wf");
				}
			}
		}
		AuditUtil.setAuditValueToRequest(request,
				AuditConfig.AuditField.result, AuditBean.OperationResult.OK,
				"Wf");

		return mapping.findForward("bulkDelete");
	}

	/**
	 * 世間の仕事の画面を表示します。
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	public ActionForward everyone_work(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		// Shows the running/history search across all users. It is also where doBulkDelete falls
		// back when its input is invalid.
		request.setAttribute("strUtil", new WfStringUtil());
		ApplicationListForm _form = (ApplicationListForm) form;
		// runOrEnd false lets convertFormToCondition use the form's starter and owner/proxy
		// choices instead of fixing them to the user.
		_form.setRunOrEnd(false);
		Account user = SessionValidator.getAccount(request);
		Session session = SessionValidator.getRequestSession();

		// Auditログ
		AuditUtil.setAuditValueToRequest(request,
				AuditConfig.AuditField.operation, "procList", "Wf");
		AuditUtil.setAuditValueToRequest(request,
				AuditConfig.AuditField.view, "history", "Wf");

		// Must precede the date preset and exchangeDate below, which both use the pickers this
		// call stores in the request.
		reformActionForm(false, _form, request);

		// 検索モード変更時に履歴検索期間に初期値設定
		if (ProcessQueryUtils.isEnableTigerSearch() == true) {
			// When switching to history with the range limit on, the end-date picker is preset to
			// the span from initDay days ago until today. For example, initDay 7 gives a week
			// ending today, computed in the request time zone.
			if (_form.isChangeSearchMode() && !_form.isChkRunning()) {
				if (ProcessQueryUtils.isEnableLimitEndDateRange() == true) {
					DateSpanPicker processEndDatePicker = (DateSpanPicker) request
							.getAttribute("dateSpanSearchProcEndDate2");
					if (null != processEndDatePicker) {
						int initDay = ProcessQueryUtils
								.getInitLimitEndDateRange();
						Calendar cal = Calendar.getInstance(SessionValidator
								.getRequestTimeZone());
						Date today = cal.getTime();
						cal.add(Calendar.DATE, -initDay);
						Date pastDate = cal.getTime();
						SimpleDateFormat format = new SimpleDateFormat(
								"yyyy-MM-dd");
						processEndDatePicker.setValues(format
								.format(pastDate), format.format(today));
					}
				}
			}

			// 開始プロセス数の制限を超えた場合に警告メッセージを表示するフラグをセット
			if (_form.isChkRunning() == false) {
				// displayAttention is set once the total count of started processes reaches the
				// threshold.
				int threshold = ProcessQueryUtils.getAttentionThreshold();
				StartedProcessDAO dao = new StartedProcessDAO();
				if (dao.getStartedProcessDataCount() >= threshold) {
					request.setAttribute("displayAttention", true);
				}
			}
		}

		// 検索条件の初期化等
		if (!_form.isSearchKey()) {
			// No search submitted: the screen starts on the running tab with the user's own
			// processes and proxied activities, sorted by activity start date, on a fresh page.
			_form.setTabName("running");
			_form.setChkRunning(true);
			_form.setChkSearchMeActvOwnerProxy1(true);
			_form.setChkSearchMeProc1(true);
			_form.setSort("tbl_wf_iactv.iactv_start_date", 0);
			_form.setPage(new PageBean());
		} else if (_form.isChangeSearchMode() && !_form.isChkRunning()) {
			// Switching to history copies the running-mode fields (suffix 1) into the history
			// fields (suffix 2), carries the start-date picker across and restarts paging.
			_form.setChkCanAdmin2(_form.isChkCanAdmin1());
			_form.setSearchTitle2(_form.getSearchTitle1());
			_form.setChkSearchMeProc2(_form.isChkSearchMeProc1());
			_form.setChkSearchAnyoneProc2(_form.isChkSearchAnyoneProc1());
			_form.setAnyoneProcStarterList2(_form.getAnyoneProcStarterList1());
			exchangeDate(true, request);
			_form.setPage(new PageBean());
		} else if (_form.isChangeSearchMode() && _form.isChkRunning()) {
			// Switching to running is the reverse copy. The owner/proxy checkbox is turned back
			// on.
			_form.setChkCanAdmin1(_form.isChkCanAdmin2());
			_form.setSearchTitle1(_form.getSearchTitle2());
			_form.setChkSearchMeProc1(_form.isChkSearchMeProc2());
			_form.setChkSearchAnyoneProc1(_form.isChkSearchAnyoneProc2());
			_form.setAnyoneProcStarterList1(_form
					.getAnyoneProcStarterList2());
			exchangeDate(false, request);
			_form.setChkSearchMeActvOwnerProxy1(true);
			_form.setPage(new PageBean());
		}

		// The sort key is checked against the whitelist of the current mode, because it comes from
		// the request.
		String sortKey = _form.getSort().getKey();
		if (_form.isChkRunning()) {
			if (sortKey == null || !sortKeysForSearchRunning.contains(sortKey)) {
				_form.setSort("tbl_wf_iactv.iactv_start_date", 0);
			}
		} else {
			if (sortKey == null || !sortKeysForSearchEnded.contains(sortKey)) {
				if (ProcessQueryUtils.isEnableTigerSearch() == true) {
					_form.setSort("tbl_wf_iprc.end_date", 0);
				} else {
					_form.setSort("tbl_wf_iprc.start_date", 0);
				}
			}
		}
		request.setAttribute("displayTool", new WorkflowDisplayTool());
		request.setAttribute("processTool", new ProcessTool(session));
		request.setAttribute("historyTool", new AccountHistoryTool(session));
		// The highlighted tab follows the form's tab name.
		TopMenu menu = getTopMenu(session);
		menu.setSelectedItem(_form.getTabName());
		request.setAttribute("menu", menu);

		ActionMessages messages = getActionMessages(request);
		// Invalid input re-renders this screen with messages and runs no search.
		if (!validateInput(false, request, _form, messages)) {
			saveMessages(request, messages);
			// Auditログ
			AuditUtil.setAuditValueToRequest(request,
					AuditConfig.AuditField.result, AuditBean.OperationResult.OK,
					"Wf");
			return mapping.findForward("everyone_work");
		}

		// The date strings used here were written into the form by validateInput a few lines
		// above.
		SearchCondition cond = convertFormToCondition(false, user, _form);

		// The page size is set before the search runs, so both back ends page by it.
		_form.getPage().fromConfig(CONF_STARTED_PER_PAGE);

		if (ProcessQueryUtils.isEnableTigerSearch() == true) {
			String[] auditStartedProcessIds = null;
			// A running condition searches activities, and the audit gets the ids of their
			// processes. Otherwise started processes are searched.
			if (BooleanUtils.isTrue(cond.getBoolean("running"))) {
				auditStartedProcessIds = searchByStartedActvityQueryFinder(
						user, cond, _form, request, auditStartedProcessIds);
			} else {
				auditStartedProcessIds = searchByStartedProcessQueryFinder(
						user, cond, _form, request, auditStartedProcessIds);
			}
			request.setAttribute("isEnableTigerSearch", ProcessQueryUtils
					.isEnableTigerSearch());
			if ((AuditUtil.isProcListDetails("Wf")
					&& null != auditStartedProcessIds
					&& null != auditStartedProcessIds
					&& auditStartedProcessIds.length > 0)) {
				AuditUtil.setAuditValueToRequest(request,
						AuditConfig.AuditField.targets,
						auditStartedProcessIds, "Wf");
			}
		} else {
			// Manager path: results go to appList, and each row's first element supplies a process
			// id for the audit.
			WfStartedProcessManager iprocMan = new WfStartedProcessManager();
			List<Object[]> result = iprocMan.searchApplication(user, cond,
					_form.getSort(), _form.getPage());

			request.setAttribute("appList", result);

			// AuditLog
			if (AuditUtil.isProcListDetails("Wf")
					&& null != result) {
				String ids[] = new String[result.size()];
				for (int i = 0; i < result.size(); i++) {
					Object[] arrObject = result.get(i);
					WfStartedProcess iprc = (WfStartedProcess) arrObject[0];
					// Auditログ
					ids[i] = String.valueOf(iprc.getId());
				}
				if (null != ids && ids.length > 0) {
					AuditUtil.setAuditValueToRequest(request,
							AuditConfig.AuditField.targets, ids, "Wf");
				}
			}
		}
		// Auditログ
		AuditUtil.setAuditValueToRequest(request,
				AuditConfig.AuditField.result, AuditBean.OperationResult.OK,
				"Wf");

		return mapping.findForward("everyone_work");
	}

	/**
	 * 同僚のプロセス状況の画面を表示します。
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward search(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		// Shows the running and ended searches limited to processes the user started.
		// convertFormToCondition is called with runOrEnd true, which sets adminMode on, fixes the
		// starter to the user and clears canAdminOnly.
		request.setAttribute("strUtil", new WfStringUtil());
		ApplicationListForm _form = (ApplicationListForm) form;
		_form.setRunOrEnd(true);
		Account user = SessionValidator.getAccount(request);
		Session session = SessionValidator.getRequestSession();

		// Auditログ
		AuditUtil.setAuditValueToRequest(request,
				AuditConfig.AuditField.operation, "procList", "Wf");
		AuditUtil.setAuditValueToRequest(request,
				AuditConfig.AuditField.view, "started", "Wf");

		// Must run before exchangeDate and validateInput, which read the pickers it stores.
		reformActionForm(true, _form, request);

		// 検索条件の初期化等
		if (!_form.isSearchKey()) {
			// Same first-visit defaults as everyone_work.
			_form.setTabName("running");
			_form.setChkRunning(true);
			_form.setChkSearchMeActvOwnerProxy1(true);
			_form.setChkSearchMeProc1(true);
			_form.setSort("tbl_wf_iactv.iactv_start_date", 0);
			_form.setPage(new PageBean());
		} else if (_form.isChangeSearchMode() && !_form.isChkRunning()) {
			// Unlike everyone_work, the own-process checkbox is not copied, because
			// convertFormToCondition ignores it when runOrEnd is true.
			_form.setChkCanAdmin2(_form.isChkCanAdmin1());
			_form.setSearchTitle2(_form.getSearchTitle1());
			_form.setChkSearchAnyoneProc2(_form.isChkSearchAnyoneProc1());
			_form.setAnyoneProcStarterList2(_form.getAnyoneProcStarterList1());
			exchangeDate(true, request);
			_form.setPage(new PageBean());
		} else if (_form.isChangeSearchMode() && _form.isChkRunning()) {
			_form.setChkCanAdmin1(_form.isChkCanAdmin2());
			_form.setSearchTitle1(_form.getSearchTitle2());
			_form.setChkSearchAnyoneProc1(_form.isChkSearchAnyoneProc2());
			_form.setAnyoneProcStarterList1(_form
					.getAnyoneProcStarterList2());
			exchangeDate(false, request);
			_form.setPage(new PageBean());
		}

		// Here an unlisted ended-mode key always falls back to start_date, whichever search back
		// end is used.
		String sortKey = _form.getSort().getKey();
		if (_form.isChkRunning()) {
			if (sortKey == null || !sortKeysForSearchRunning.contains(sortKey)) {
				_form.setSort("tbl_wf_iactv.iactv_start_date", 0);
			}
		} else {
			if (sortKey == null || !sortKeysForSearchEnded.contains(sortKey)) {
				_form.setSort("tbl_wf_iprc.start_date", 0);
			}
		}

		TopMenu menu = getTopMenu(session);
		// The highlighted tab is chosen from the mode rather than from the form's tab name.
		if (_form.isChkRunning()) {
			menu.setSelectedItem("running");
		} else {
			menu.setSelectedItem("ended");
		}
		request.setAttribute("menu", menu);

		ActionMessages messages = getActionMessages(request);
		if (!validateInput(true, request, _form, messages)) {
			saveMessages(request, messages);
			// Auditログ
			AuditUtil.setAuditValueToRequest(request,
					AuditConfig.AuditField.result, AuditBean.OperationResult.OK,
					"Wf");
			return mapping.findForward("search");
		}

		SearchCondition cond = convertFormToCondition(true, user, _form);

		_form.getPage().fromConfig(CONF_RUNNING_ENDED_PER_PAGE);
		// Filled by whichever back end runs and audited once below, when detailed list auditing is
		// on.
		String[] auditStartedProcessIds = null;
		if (ProcessQueryUtils.isEnableTigerSearch() == true) {
			if (BooleanUtils.isTrue(cond.getBoolean("running"))) {
				auditStartedProcessIds = searchByStartedActvityQueryFinder(
						user, cond, _form, request, auditStartedProcessIds);
			} else {
				auditStartedProcessIds = searchByStartedProcessQueryFinder(
						user, cond, _form, request, auditStartedProcessIds);
			}
			request.setAttribute("isEnableTigerSearch", ProcessQueryUtils
					.isEnableTigerSearch());
		} else {
			WfStartedProcessManager iprocMan = new WfStartedProcessManager();
			List<Object[]> result = iprocMan.searchApplication(user, cond,
					_form.getSort(), _form.getPage());

			request.setAttribute("appList", result);

			// AuditLog
			if (AuditUtil.isProcListDetails("Wf")
					&& null != result) {
				// Manager path: an id is taken from the WfStartedProcess in the first element of
				// each row.
				auditStartedProcessIds = new String[result.size()];
				for (int i = 0; i < result.size(); i++) {
					Object[] arrObject = result.get(i);
					WfStartedProcess iprc = (WfStartedProcess) arrObject[0];
					auditStartedProcessIds[i] = String.valueOf(iprc.getId());
				}
			}
		}

		request.setAttribute("displayTool", new WorkflowDisplayTool());
		request.setAttribute("processTool", new ProcessTool(session));
		request.setAttribute("historyTool", new AccountHistoryTool(session));
		if ((AuditUtil.isProcListDetails("Wf")
				&& null != auditStartedProcessIds
				&& null != auditStartedProcessIds
				&& auditStartedProcessIds.length > 0)) {
			AuditUtil.setAuditValueToRequest(request,
					AuditConfig.AuditField.targets, auditStartedProcessIds,
					"Wf");
		}

		// Auditログ
		AuditUtil.setAuditValueToRequest(request,
				AuditConfig.AuditField.result, AuditBean.OperationResult.OK,
				"Wf");

		return mapping.findForward("search");
	}

	/**
	 * Runs one page of the process search. The finder returns the page's ids and the total count,
	 * and the DAO loads the processes into startedProcessList. Returns their ids as strings, or
	 * the array passed in, unchanged, when nothing was found. All callers pass null.
	 */
	private String[] searchByStartedProcessQueryFinder(Account user,
			SearchCondition cond, ApplicationListForm _form,
			HttpServletRequest request, String[] auditStartedProcessIds)
			throws SQLException {
		StartedProcessQueryFinder finder = ProcessQueryUtils
				.convertToProcessQueryFinder(user, cond, _form.getSort(), _form
						.getPage());
		DatabaseSession db = null;
		try {
			db = Application.getHibikiApplication().getDatabaseSession();

			ProcessQueryResult qr = finder.search(db);// 条件から抽出されたプロセス履歴のID一覧を取得
			_form.getPage().setRecordCount(qr.foundRows); // 1ページ当たり項目数と、検索で見つかった総数をもとにページ数を計算
			List<Long> idList = qr.getIdListResult();
			List<WfStartedProcess> list = new StartedProcessDAO()
					.loadStartedProcess(idList, db);
			request.setAttribute("startedProcessList", list);
			// AuditLog
			if (CollectionUtils.isNotEmpty(list)) {
				auditStartedProcessIds = new String[list.size()];
				for (int i = 0; i < list.size(); i++) {
					auditStartedProcessIds[i] = String.valueOf(list.get(i)
							.getId());
				}
			}
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return auditStartedProcessIds;
	}

	/**
	 * Same as the process search, but for activities stored in startedActivityList. The returned
	 * ids are those of each activity's process, so a process with several listed activities
	 * appears more than once.
	 */
	private String[] searchByStartedActvityQueryFinder(Account user,
			SearchCondition cond, ApplicationListForm _form,
			HttpServletRequest request, String[] auditStartedProcessIds)
			throws SQLException {
		StartedActivityQueryFinder finder = ProcessQueryUtils
				.convertToActivityQueryFinder(user, cond, _form.getSort(), _form
						.getPage());
		DatabaseSession db = null;
		try {
			db = Application.getHibikiApplication().getDatabaseSession();

			ProcessQueryResult qr = finder.search(db); // 条件から抽出されたアクティビティ履歴のID一覧を取得
			_form.getPage().setRecordCount(qr.foundRows); // 1ページ当たり項目数と、検索で見つかった総数をもとにページ数を計算
			List<Long> idList = qr.getIdListResult();
			List<WfStartedActivity> list = new StartedActivityDAO()
					.loadStartedActivity(idList, db);
			request.setAttribute("startedActivityList", list);
			// AuditLog
			if (CollectionUtils.isNotEmpty(list)) {
				auditStartedProcessIds = new String[list.size()];
				for (int i = 0; i < list.size(); i++) {
					auditStartedProcessIds[i] = String.valueOf(list.get(i)
							.getStartedProcess().getId());
				}
			}
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return auditStartedProcessIds;
	}

	/**
	 * Builds the top tab menu from the menu registered for Workflow under WorkflowApplicationList,
	 * bound to the session.
	 */
	private TopMenu getTopMenu(Session session) throws Exception {
		// Menuの構築を行います。
		LazyMenuManager man = Workflow.getInstance().getMenuRegistration();
		Menu menu = man.getMenu(Workflow.class, "WorkflowApplicationList");
		return new TopMenu(session, menu);
	}

	/**
	 * Fixed condition for the definition list, taking no form input: only the latest startable,
	 * open definitions, not in admin mode.
	 */
	private SearchCondition convertFormToCondition() {
		SearchCondition cond = new SearchCondition();
		cond.putValue("editable", false);
		cond.putValue("myself", false);
		cond.putValue("showLatestOnly", true);
		cond.putValue("openStatus", true);
		cond.putValue("adminMode", false);
		cond.putValue("startableOnly", true);
		return cond;
	}

	/**
	 * フォーム情報から、 検索条件（SearchCondition）を生成します。
	 * 
	 * @param form
	 * @return
	 */
	private SearchCondition convertFormToCondition(boolean runOrEnd,
			Account user, ApplicationListForm form) throws Exception {
		// Translates the form into the condition keys that the finders and WfStartedProcessManager
		// read. It reads the dates validateInput wrote into the form.
		SearchCondition cond = new SearchCondition();
		cond.putValue("running", form.isChkRunning());
		// adminMode: an administrator with nowMode 1 gets true. Otherwise it is true only when
		// runOrEnd is true. A non-administrator on the history screen therefore gets false.
		if (ProcessAuthorityManager.isProcessAdministrator(user)
				&& form.getNowMode() == 1) {
			cond.putValue("adminMode", true);
		} else {
			if (runOrEnd) {
				cond.putValue("adminMode", true);
			} else {
				cond.putValue("adminMode", false);
			}
		}
		// Only the first comma-separated part is used, so "12,3" selects definition number 12. A
		// non-numeric part throws NumberFormatException.
		if (!StringUtils.isEmpty(form.getProcessDef())) {
			cond.putProcessDefinitionNumber(Integer.valueOf((form
					.getProcessDef().split(","))[0]));
		}
		cond.putValue("onlyRootProcess", form
				.isOnlyRootProcess());

		// On the search screen canAdminOnly is always false. Otherwise it follows the checkbox of
		// the active mode.
		if (runOrEnd) {
			cond.putValue("canAdminOnly", false);
		} else {
			cond.putValue("canAdminOnly",
					form.isChkRunning() ? form.isChkCanAdmin1() : form
							.isChkCanAdmin2());
		}

		// Running mode uses the suffix-1 fields. With runOrEnd true, the starter is fixed to the
		// user and the owner/proxy flag is off, whatever the form says.
		if (form.isChkRunning()) {
			cond.putValue("searchTitle", form.getSearchTitle1());
			if (!runOrEnd) {
				cond.putValue("searchMeProcStarter", form
						.isChkSearchMeProc1());
				if (form.isChkSearchAnyoneProc1()) {
					cond.putValue("searchAnyoneProcStarter",
							true);
					cond.putValue("anyoneProcStarterList",
							form.getAnyoneProcStarterList1());
				} else {
					cond.putValue("searchAnyoneProcStarter",
							false);
				}
			} else {
				cond.putValue("searchMeProcStarter", true);
				cond.putValue("searchAnyoneProcStarter", false);
			}
			if (!runOrEnd) {
				cond.putValue("searchMeActvOwnerProxy",
						form.isChkSearchMeActvOwnerProxy1());
			} else {
				cond
						.putValue("searchMeActvOwnerProxy",
								false);
			}
			if (form.isChkSearchAnyoneActvOwner1()) {
				cond
						.putValue("searchAnyoneActvOwner", true);
				cond.putValue("anyoneActvOwnerList", form
						.getAnyoneActvOwnerList1());
			} else {
				cond.putValue("searchAnyoneActvOwner",
						false);
			}
			if (form.isChkSearchAnyoneActvProxy1()) {
				cond
						.putValue("searchAnyoneActvProxy", true);
				cond.putValue("anyoneActvProxyList", form
						.getAnyoneActvProxyList1());
			} else {
				cond.putValue("searchAnyoneActvProxy",
						false);
			}
			cond.putValue("searchProcStartDateFrom", form
					.getSearchProcStartDateFrom1());
			cond.putValue("searchProcStartDateTo", form
					.getSearchProcStartDateTo1());
			// Running mode matches only the WAITING status. Ended mode builds its status list
			// below.
			cond.putValue("status", "WAITING");
		} else {
			cond.putValue("searchTitle", form.getSearchTitle2());
			if (!runOrEnd) {
				cond.putValue("searchMeProcStarter", form
						.isChkSearchMeProc2());
				if (form.isChkSearchAnyoneProc2()) {
					cond.putValue("searchAnyoneProcStarter",
							true);
					cond.putValue("anyoneProcStarterList",
							form.getAnyoneProcStarterList2());
				} else {
					cond.putValue("searchAnyoneProcStarter",
							false);
				}
			} else {
				cond.putValue("searchMeProcStarter", true);
				cond.putValue("searchAnyoneProcStarter", false);
			}
			cond.putValue("searchProcStartDateFrom", form
					.getSearchProcStartDateFrom2());
			cond.putValue("searchProcStartDateTo", form
					.getSearchProcStartDateTo2());
			cond.putValue("searchProcEndDateFrom", form
					.getSearchProcEndDateFrom2());
			cond.putValue("searchProcEndDateTo", form
					.getSearchProcEndDateTo2());

			// Builds a quoted, comma-separated status list, skipping null entries and any
			// containing a quote or a backslash. FINISHED and ABORTED give 'FINISHED','ABORTED'.
			String strStatus = "";
			for (String status : form.getProcessStatus()) {
				if (status != null && StringUtils.containsNone(status, "'\\")) {
					if (!strStatus.equals("")) {
						strStatus += ",";
					}
					strStatus += "'" + status + "'";
				}
			}
			// When no status survived, all three end states are used.
			if (strStatus == "") {
				strStatus = "'FINISHED','ABORTED','BROKEN'";
			}

			cond.putValue("status", strStatus);
		}
		return cond;
	}

	/**
	 * A date is accepted when year, month and day are all left on their placeholders or all
	 * chosen. A year picked with the month left on "--" fails.
	 */
	private boolean validateDate(String year, String month, String day) {
		if ((year.equals("----") && month.equals("--") && day.equals("--"))
				|| (!year.equals("----") && !month.equals("--") && !day
						.equals("--"))) {
			return true;
		} else {
			// 入力項目が足りていないと判断し入力エラーを吐く
			// 「年」「月」「日」のプルダウンのうち一部だけを選択している
			return false;
		}
	}

	/**
	 * 履歴/実行中切り替え時に日付範囲選択部分の入れ物を入れ替えする
	 * 
	 * @param runToEnd
	 */
	private void exchangeDate(boolean runToEnd, HttpServletRequest request) {
		// Renames the picker so it renders as the other mode's field and stores it under that
		// mode's attribute, carrying the entered start dates across. The picker must already be in
		// the request from reformActionForm.
		if (runToEnd) {
			DateSpanPicker d = (DateSpanPicker) request
					.getAttribute("dateSpanSearchProcStartDate1");
			d.setName("searchProcStartDate2");
			request.setAttribute("dateSpanSearchProcStartDate2", d);
		} else {
			DateSpanPicker d = (DateSpanPicker) request
					.getAttribute("dateSpanSearchProcStartDate2");
			d.setName("searchProcStartDate1");
			request.setAttribute("dateSpanSearchProcStartDate1", d);
		}
	}

	/**
	 * 入力値の妥当性を確認します。
	 * 
	 * @param form
	 * @param messages
	 * @return 妥当な場合にはtrue
	 */
	private boolean validateInput(boolean runOrEnd, HttpServletRequest request,
			ApplicationListForm form, ActionMessages messages) {
		// Collects every error instead of stopping at the first. For each picker that passes, it
		// writes the normalized dates into the form for convertFormToCondition. Only the fields of
		// the active mode are checked.
		boolean valid = true;
		if (form.isChkRunning()) {
			// The starter list is required only on everyone_work (runOrEnd false) when searching
			// by other starters. The search screen fixes the starter to the user.
			if (!runOrEnd && form.isChkSearchAnyoneProc1()) {
				if (form.getAnyoneProcStarterList1() == null
						|| form.getAnyoneProcStarterList1().size() <= 0) {
					messages.add("anyoneProcStarters1", new ActionMessage(
							"application.search.message.requireIprocStarter"));
					valid = false;
				}
			}
			if (form.isChkSearchAnyoneActvOwner1()) {
				if (form.getAnyoneActvOwnerList1() == null
						|| form.getAnyoneActvOwnerList1().size() <= 0) {
					messages.add("anyoneActvOwners1", new ActionMessage(
							"application.search.message.requireActvOwner"));
					valid = false;
				}
			}
			if (form.isChkSearchAnyoneActvProxy1()) {
				if (form.getAnyoneActvProxyList1() == null
						|| form.getAnyoneActvProxyList1().size() <= 0) {
					messages.add("anyoneActvProxys1", new ActionMessage(
							"application.search.message.requireActvProxy"));
					valid = false;
				}
			}
			DateSpanPicker d1 = (DateSpanPicker) request
					.getAttribute("dateSpanSearchProcStartDate1");
			// The start side is checked first, then the end side. A partly filled side skips the
			// range check and leaves the form dates unchanged.
			if (!validateDate(d1.getStartYear(), d1.getStartMonth(), d1
					.getStartDayOfMonth())) {
				messages.add("searchProcStartDate1", new ActionMessage(
						"application.search.message.errorProcStartDate"));
				valid = false;
			} else if (!validateDate(d1.getEndYear(), d1.getEndMonth(), d1
					.getEndDayOfMonth())) {
				messages.add("searchProcStartDate1", new ActionMessage(
						"application.search.message.errorProcStartDate"));
				valid = false;
			} else {
				// getStartDayOfMonthからStartDateを作成しまう
				if (!checkDateRange(d1)) {
					messages.add("searchProcStartDate1", new ActionMessage(
							"application.search.message.invalidRange"));
					valid = false;
				}
				form.setSearchProcStartDateFrom1(getStartDateString(d1));
				form.setSearchProcStartDateTo1(getEndDateString(d1));
			}
		} else {
			if (!runOrEnd && form.isChkSearchAnyoneProc2()) {
				if (form.getAnyoneProcStarterList2() == null
						|| form.getAnyoneProcStarterList2().size() <= 0) {
					messages.add("anyoneProcStarters2", new ActionMessage(
							"application.search.message.requireIprocStarter"));
					valid = false;
				}
			}
			DateSpanPicker d2 = (DateSpanPicker) request
					.getAttribute("dateSpanSearchProcStartDate2");
			DateSpanPicker d3 = (DateSpanPicker) request
					.getAttribute("dateSpanSearchProcEndDate2"); // searchProcEndDate2

			if (!validateDate(d2.getStartYear(), d2.getStartMonth(), d2
					.getStartDayOfMonth())) {
				messages.add("searchProcStartDate2", new ActionMessage(
						"application.search.message.errorProcStartDate"));
				valid = false;
			} else if (!validateDate(d2.getEndYear(), d2.getEndMonth(), d2
					.getEndDayOfMonth())) {
				messages.add("searchProcStartDate2", new ActionMessage(
						"application.search.message.errorProcStartDate"));
				valid = false;
			} else {
				if (!checkDateRange(d2)) {
					messages.add("searchProcStartDate2", new ActionMessage(
							"application.search.message.invalidRange"));
					valid = false;
				}
				form.setSearchProcStartDateFrom2(getStartDateString(d2));
				form.setSearchProcStartDateTo2(getEndDateString(d2));
			}

			// The end-date picker follows the same order and writes searchProcEndDateFrom2/To2,
			// which the bulk-delete cap then reads.
			if (!validateDate(d3.getStartYear(), d3.getStartMonth(), d3
					.getStartDayOfMonth())) {
				messages.add("searchProcEndDate2", new ActionMessage(
						"application.search.message.errorProcEndDate"));
				valid = false;
			} else if (!validateDate(d3.getEndYear(), d3.getEndMonth(), d3
					.getEndDayOfMonth())) {
				messages.add("searchProcEndDate2", new ActionMessage(
						"application.search.message.errorProcEndDate"));
				valid = false;
			} else {
				if (!checkDateRange(d3)) {
					messages.add("searchProcEndDate2", new ActionMessage(
							"application.search.message.invalidRange"));
					valid = false;
				}
				form.setSearchProcEndDateFrom2(getStartDateString(d3));
				form.setSearchProcEndDateTo2(getEndDateString(d3));
			}
		}
		return valid;
	}

	/**
	 * Returns null when no year is chosen. Otherwise it normalizes the picked day with
	 * normalizeStartDateString, parses it in the request time zone and serializes it back.
	 */
	private String getStartDateString(DateSpanPicker picker) {
		if (picker.getStartYear().equals("----")) {
			return null;
		}
		String result = DateUtil.normalizeStartDateString(picker.getStartYear()
				+ picker.getStartMonth() + picker.getStartDayOfMonth());
		Date date = DateUtil.parseDateString(result, SessionValidator
				.getRequestTimeZone());
		result = DateUtil.serializeDate(date);
		return result;
	}

	/**
	 * Compares the two normalized dates as strings and fails only when both sides are set and the
	 * start sorts after the end. An empty side always passes.
	 */
	private boolean checkDateRange(DateSpanPicker picker) {
		String[] rtn = new String[2];
		if (picker.getStartYear().equals("----")) {
			rtn[0] = null;
		} else {
			rtn[0] = DateUtil.normalizeDateString(picker.getStartYear()
					+ picker.getStartMonth() + picker.getStartDayOfMonth());
		}
		if (picker.getEndYear().equals("----")) {
			rtn[1] = null;
		} else {
			rtn[1] = DateUtil.normalizeDateString(picker.getEndYear()
					+ picker.getEndMonth() + picker.getEndDayOfMonth());
		}
		if (rtn[0] != null && rtn[1] != null && rtn[0].compareTo(rtn[1]) > 0) {
			return false;
		}
		return true;
	}

	/**
	 * End-side counterpart of getStartDateString, using normalizeEndDateString. It returns null
	 * when no end year is chosen.
	 */
	private String getEndDateString(DateSpanPicker picker) {
		if (picker.getEndYear().equals("----")) {
			return null;
		}

		String result = DateUtil.normalizeEndDateString(picker.getEndYear()
				+ picker.getEndMonth() + picker.getEndDayOfMonth());
		Date date = DateUtil.parseDateString(result, SessionValidator
				.getRequestTimeZone());
		result = DateUtil.serializeDate(date);
		return result;
	}

	/**
	 * Rebuilds the form's account lists from multi-valued request parameters joined with commas.
	 * An absent parameter leaves its list as it was. It then creates the three date pickers from
	 * the request and stores them under the attribute names that validateInput, exchangeDate and
	 * everyone_work read.
	 */
	private void reformActionForm(boolean runOrEnd,
			ApplicationListForm form, HttpServletRequest request) {
		char separator = ',';
		String str = StringUtils.join(request
				.getParameterValues("anyoneProcStarters1"), separator);
		if (str != null) {
			form.setAnyoneProcStarterList1(new AccountList(str));
		}
		str = StringUtils
				.join(request.getParameterValues("anyoneActvOwners1"),
						separator);
		if (str != null) {
			form.setAnyoneActvOwnerList1(new AccountList(str));
		}
		str = StringUtils
				.join(request.getParameterValues("anyoneActvProxys1"),
						separator);
		if (str != null) {
			form.setAnyoneActvProxyList1(new AccountList(str));
		}
		str = StringUtils.join(request
				.getParameterValues("anyoneProcStarters2"), separator);
		if (str != null) {
			form.setAnyoneProcStarterList2(new AccountList(str));
		}

		DateSpanPicker d1 = new DateSpanPicker("searchProcStartDate1");
		request.setAttribute("dateSpanSearchProcStartDate1", d1);
		d1.setValues(request, true);

		DateSpanPicker d2 = new DateSpanPicker("searchProcStartDate2");
		request.setAttribute("dateSpanSearchProcStartDate2", d2);
		d2.setValues(request, true);

		// searchProcEndDate2
		DateSpanPicker d3 = new DateSpanPicker("searchProcEndDate2");
		d3.setValues(request, true);
		request.setAttribute("dateSpanSearchProcEndDate2", d3);
	}
}
