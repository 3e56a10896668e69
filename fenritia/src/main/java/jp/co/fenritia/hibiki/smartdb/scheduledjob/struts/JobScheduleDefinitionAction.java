/*
 * Serves the job schedule screens: the list, new, edit, copy, save, delete-confirm and delete
 * actions, plus three AJAX calls that write JSON or text directly to the response. checkAuthority
 * requires view permission for every call, and each handler that touches a stored schedule also
 * checks edit permission for that schedule. Most handlers record audit operation, target and
 * result values on the request, set the schedule and a JobUtil as request attributes, and forward
 * to a named view. Saving writes through JobScheduleDAO and then registers with Quartz through
 * JobUtil, while doDelete removes the schedule from both and renders the list again. The list page
 * sends the visible schedule IDs as a comma string, and getScheduleStatus parses that string back.
 */
package jp.co.fenritia.hibiki.smartdb.scheduledjob.struts;

import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.audit.AuditBean;
import jp.co.fenritia.hibiki.audit.AuditConfig;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.hibiki.smartdb.helper.CronExpressionUtil;
import jp.co.fenritia.hibiki.smartdb.helper.CronProperties;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.JobExecuteRecord;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.JobSchedule;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.JobUtil;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.admin.JobSchedulePermission;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.dao.JobDAO;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.dao.JobExecuteRecordDAO;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.dao.JobScheduleDAO;
import jp.co.fenritia.insuite.brd.action._BRDDispatchAction;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.bean.SortBean;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.system.velocity.HibikiActionMessage;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

public class JobScheduleDefinitionAction extends _BRDDispatchAction {
	
	/**
	 * Passed as the second argument of every HibikiActionMessage this action creates.
	 */
	private static final String ScheduledJob = "ScheduledJob";
	
	/**
	 * Check authority.
	 */
	@Override
	protected ActionForward checkAuthority(final ActionMapping mapping, final ActionForm form,
			final HttpServletRequest request, final HttpServletResponse response, final String method)
			throws Exception {
		// The session is verified before the account is read from it, and a view-permission
		// failure throws instead of returning a forward.
		SessionValidator.verifySession(request);
		
		final Account account = SessionValidator.getAccount(request);

		// 権限チェック
		if (!JobSchedulePermission.canViewSchedules(account)) {
			throw new ActionErrorException("Error.message.accessDenied", "BRD");
		}
		
		return null;
	}
	
	/**
	 * ジョブスケジュール一覧画面.
	 */
	public ActionForward list(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request,
			final HttpServletResponse response) throws Exception {
		final JobScheduleDefinitionForm scheduleForm = (JobScheduleDefinitionForm) form;
		AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "listJobSchedule", "BRD");

		final List<JobSchedule> schedules = JobScheduleDAO.loadSchedules();
		
		// アカウントに編集権限があるスケジュールだけ編集可能状態とする
		final Account account = SessionValidator.getAccount(request);
		// Only schedules in the returned set are flagged editable, so an account without edit
		// rights sees every row read-only.
		final Set<JobSchedule> editableSchedules = JobSchedulePermission.getEditableSchedules(schedules, account);
		for (final JobSchedule schedule: editableSchedules){
			schedule.setEditable(true); 
		}
		
		// When a schedule's job has been deleted (flag 1), the job fields are cleared so the list
		// shows no job data for it: no key, name or type, binder 0 and not enabled.
		for(final JobSchedule schedule: schedules){
			if(schedule.getJobDelFlag() == 1){
				schedule.setJobKey(null);
				schedule.setJobName(null);
				schedule.setJobType(null);
				schedule.setJobBinderId(0);
				schedule.setJobEnabled(false);
			}
		}
		
		// 処理中ステータス取得
		if(!schedules.isEmpty()) {
			// The status map is fetched once and keyed by status name, with schedule IDs as
			// values, so each schedule needs only containsEntry lookups.
			Multimap<String, Long> statusMap = JobExecuteRecordDAO.getWaitingAndExecutingSchedules(null);
			for(JobSchedule schedule: schedules) {
				// 一覧表示時にステータスを設定
				if(statusMap.containsEntry(JobExecuteRecord.ExecuteStatus.QUEUING.toString(), schedule.getId()) ||
						statusMap.containsEntry(JobExecuteRecord.ExecuteStatus.DEQUEUED.toString(), schedule.getId())) {
					// QUEUING and DEQUEUED both show as QUEUING, and this test runs first, so it
					// wins over PROCESSING when a schedule appears under both. A schedule found
					// under none keeps its current status.
					schedule.setExecuteStatus(JobExecuteRecord.ExecuteStatus.QUEUING.toString());
				} else if(statusMap.containsEntry(JobExecuteRecord.ExecuteStatus.PROCESSING.toString(), schedule.getId())) {
					schedule.setExecuteStatus(JobExecuteRecord.ExecuteStatus.PROCESSING.toString());
				}
			}
		}
		
		// sort
		sort(schedules, scheduleForm.getSort());
		
		// paging
		scheduleForm.getPage().setCollection(schedules);
		// Only valid schedules on the current page are listed, each followed by a comma, for
		// example "3,7,". The status AJAX call splits this string on commas.
		StringBuffer scheduleIdsStr = new StringBuffer();
		for(JobSchedule schedule: scheduleForm.getPage().getSubCollection()) {
			if(schedule.isValid()) {
				scheduleIdsStr.append(schedule.getId()).append(",");
			}
		}
		
		// The whole sorted list is exposed here, not only the page subset.
		request.setAttribute("schedules", schedules);
		request.setAttribute("scheduleIdsStr", scheduleIdsStr.toString());
		request.setAttribute("jobUtil", new JobUtil());
		AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "BRD");
		
		return mapping.findForward("list");
	}
	
	/**
	 * Whitelist of bean properties a sort may use. Any other key, including null, falls back to
	 * SORT_KEY_DEFAULT.
	 */
	private static final List<String> SORT_KEYS;
	static {
		final String[] keys = {
			"id", "enabled", "name", "cron", "editable", "jobName", "jobKey", "jobType", "executeStatus", "updAccount", "updDate"
		};
		SORT_KEYS = Lists.newArrayList(keys);
	}

	/**
	 * ソート条件のデフォルトキー
	 */
	public static final String SORT_KEY_DEFAULT = "id";
	
	/**
	 * スケジュールをソートします。
	 * 
	 * @param list
	 * @param sortBean
	 * @return
	 */
	public static List<JobSchedule> sort(final List<JobSchedule> list, final SortBean sortBean) {
		// An unknown key rewrites the caller's SortBean to "id" with ascending order, so the form
		// reflects the sort actually applied.
		if (!SORT_KEYS.contains(sortBean.getKey())) {
			sortBean.setKey(SORT_KEY_DEFAULT);
			sortBean.setOrder(1);
		}

		final String sortKey = sortBean.getKey();

		// Collections.sort is stable and always sorts ascending; descending order comes only from
		// the reversal after it.
		Collections.sort(list, new Comparator<JobSchedule>() {
			@SuppressWarnings({ "rawtypes", "unchecked" })
			@Override
			public int compare(final JobSchedule o1, final JobSchedule o2) {
				int result = 0;
				try {
					Comparable val1 = null;
					Comparable val2 = null;
					// Cron schedules compare as zero-padded "HHMM" strings, so 9:05 gives "0905"
					// and sorts before 13:00 ("1300"). Day settings play no part.
					if ("cron".equals(sortKey)) {
						final CronProperties cp1 = o1.getCronProperties();
						final CronProperties cp2 = o2.getCronProperties();
						val1 = String.format("%02d%02d", cp1.getHour(), cp1.getMinute());
						val2 = String.format("%02d%02d", cp2.getHour(), cp2.getMinute());
					} else {
						// Any other key is read through the bean getter named by the key and cast
						// to Comparable.
						val1 = (Comparable) PropertyUtils.getProperty(o1, sortKey);
						val2 = (Comparable) PropertyUtils.getProperty(o2, sortKey);
					}

					// A null value sorts before a non-null one in ascending order.
					if (val1 != null && val2 != null) {
						result = val1.compareTo(val2);
					} else if (val1 == null && val2 == null) {
						result = 0;
					} else {
						result = val1 == null ? -1 : 1;
					}
				} catch (Exception e) {
					// Any failure, such as missing cron properties or a value that is not
					// Comparable, is logged, and that pair is treated as equal.
					log.warn("Failed to sort.", e);
				}
				return result;
			}
		});

		// Only -1 means descending. Reversing after the stable sort also reverses the order of
		// equal elements.
		if (sortBean.getOrder() == -1) {
			Collections.reverse(list);
		}

		return list;
	}
	
	/**
	 * ジョブスケジュール登録画面.
	 */
	public ActionForward insert(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request,
			final HttpServletResponse response) throws Exception {
		AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "insertJobSchedule", "BRD");
		
		// 新規作成
		final JobSchedule schedule = new JobSchedule();
		
		// The insert view starts from a JobSchedule built with the no-argument constructor, with
		// nothing loaded.
		request.setAttribute("schedule", schedule);
		request.setAttribute("jobUtil", new JobUtil());
		AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "BRD");
		
		return mapping.findForward("insert");
	}
	
	/**
	 * ジョブスケジュール編集画面.
	 */
	public ActionForward edit(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request,
			final HttpServletResponse response) throws Exception {
		final JobScheduleDefinitionForm scheduleForm = (JobScheduleDefinitionForm) form;
		AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "editJobSchedule", "BRD");
		AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective, String.valueOf(scheduleForm.getScheduleId()),"BRD");
		
		// 削除されたジョブに紐づくスケジュールでも読み込む
		final JobSchedule schedule = JobScheduleDAO.loadScheduleWithDeletedJob(scheduleForm.getScheduleId());
		
		// 権限チェック　スケジュールの編集権があるか
		final Account account = SessionValidator.getAccount(request);
		// The check throws before any request attribute is set, so no schedule data reaches the
		// view.
		if (!JobSchedulePermission.canEditSchedule(schedule, account)) {
			throw new ActionErrorException("Error.message.accessDenied", "BRD");
		}
		
		request.setAttribute("schedule", schedule);
		request.setAttribute("jobUtil", new JobUtil());
		AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "BRD");
		
		return mapping.findForward("edit");
	}
	
	/**
	 * ジョブスケジュール複製画面.
	 */
	public ActionForward reuse(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request,
			final HttpServletResponse response) throws Exception {
		final JobScheduleDefinitionForm scheduleForm = (JobScheduleDefinitionForm) form;
		AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "reuseJobSchedule", "BRD");
		AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective, String.valueOf(scheduleForm.getScheduleId()),"BRD");
		
		// Unlike edit and delete, this loads the schedule with loadSchedule rather than
		// loadScheduleWithDeletedJob.
		final JobSchedule schedule = JobScheduleDAO.loadSchedule(scheduleForm.getScheduleId());
		
		// 権限チェック　スケジュールの編集権があるか
		final Account account = SessionValidator.getAccount(request);
		if (!JobSchedulePermission.canEditSchedule(schedule, account)) {
			throw new ActionErrorException("Error.message.accessDenied", "BRD");
		}

		// スケジュールIDを０に設定してコピーとみなす（登録時にInsertされる）
		schedule.setId(0);
		// コピーを作成した旨を付与
		schedule.setName(new HibikiMessageTool().get("prefix.copy", "HBK") + schedule.getName());

		// キーの重複を避ける
		if (!StringUtils.isEmpty(schedule.getKey())) {
			// Tries key_1 through key_10 and takes the first that is not in use. For example, if
			// "daily_1" exists the result is "daily_2". If all ten exist, newKey stays null and
			// the copy's key is cleared.
			String newKey = null;
			for (int i = 1; i <= 10; i++) {
				final String tmpKey = schedule.getKey() + "_" + i;
				if(!JobScheduleDAO.isKeyExist(tmpKey)) {
					newKey = tmpKey;
					break;
				}
				
			}

			schedule.setKey(newKey);
		}

		request.setAttribute("schedule", schedule);
		request.setAttribute("jobUtil", new JobUtil());
		// Records the source ID and marks the form edited; the copy opens in the edit view even
		// though its ID is 0.
		scheduleForm.setCopyFromScheduleId(scheduleForm.getScheduleId());
		// 変更されたものとみなす
		scheduleForm.setEdited(true);
		AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "BRD");

		return mapping.findForward("edit");
	}
	
	/**
	 * ジョブスケジュール保存.
	 */
	public ActionForward save(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request,
			final HttpServletResponse response) throws Exception {
		final Account account = SessionValidator.getAccount(request);
		final JobScheduleDefinitionForm scheduleForm = (JobScheduleDefinitionForm) form;
		// The weekday selection must be merged into the form's cron properties before they are
		// copied onto the schedule below.
		scheduleForm.parseCronProperties(request);
		AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "saveJobSchedule", "BRD");
		AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective, String.valueOf(scheduleForm.getScheduleId()),"BRD");
		
		final JobSchedule schedule = new JobSchedule();
		// The schedule is rebuilt from request parameters. ID 0 skips the permission check; a
		// nonzero ID is checked against the stored record, including one whose job is deleted.
		schedule.parseHttpParameters(request);
		// 権限チェック　既存スケジュールの編集権があるか
		if (schedule.getId() != 0
				&& !JobSchedulePermission.canEditSchedule(JobScheduleDAO.loadScheduleWithDeletedJob(schedule.getId()), account)) {
			throw new ActionErrorException("Error.message.accessDenied", "BRD");
		}
		schedule.setCronProperties(scheduleForm.getCronProperties());
		
		// An empty result means the schedule is valid. The same messages object then carries the
		// receipt message for the view.
		final ActionMessages messages = schedule.validate();
		if (messages.isEmpty()) {
			// スケジュールを保存
			JobScheduleDAO.save(schedule, account);
			
			// スケジュールをクォーツシェジュールに登録
			try {
				// The database save has already happened, so if Quartz registration fails the row
				// stays saved and only the failure message and NG audit result are recorded.
				JobUtil.registQuartzSchedule(schedule);
				messages.add("receipt", new HibikiActionMessage("ScheduledJob.schedule.message.save.success", ScheduledJob));
				AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "BRD");
			} catch (Exception e) {
				log.warn(String.format("Failed to registQuartzSchedule for %s. Cause: %s", schedule.toString(), e.getMessage()));
				messages.add("receipt", new HibikiActionMessage("ScheduledJob.schedule.message.save.failed", ScheduledJob));
				AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.NG, "BRD");
			}
			
			// The edited flag and copy source are reset after any valid save, even when Quartz
			// registration failed.
			scheduleForm.setEdited(false);
			// コピーフラグをリセット
			scheduleForm.setCopyFromScheduleId(0L);
		} else {
			messages.add("receipt", new HibikiActionMessage("ScheduledJob.schedule.message.save.failed", ScheduledJob));
			scheduleForm.setEdited(true);
			AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.NG, "BRD");
		}
		
		saveMessages(request, messages);

		request.setAttribute("schedule", schedule);
		request.setAttribute("jobUtil", new JobUtil());
		
		// The view is chosen from the schedule's ID after saving: "insert" for 0, "edit"
		// otherwise.
		return mapping.findForward(schedule.getId() == 0 ? "insert" : "edit");
	}
	
	/**
	 * ジョブスケジュール削除画面.
	 */
	public ActionForward delete(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request,
			final HttpServletResponse response) throws Exception {
		final JobScheduleDefinitionForm scheduleForm = (JobScheduleDefinitionForm) form;
		AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "deleteJobSchedule", "BRD");
		AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective, String.valueOf(scheduleForm.getScheduleId()),"BRD");
		
		// 削除されたジョブに紐づくスケジュールでも読み込む
		final JobSchedule schedule = JobScheduleDAO.loadScheduleWithDeletedJob(scheduleForm.getScheduleId());
		
		// 権限チェック　スケジュールの編集権があるか
		final Account account = SessionValidator.getAccount(request);
		if (!JobSchedulePermission.canEditSchedule(schedule, account)) {
			throw new ActionErrorException("Error.message.accessDenied", "BRD");
		}
		
		request.setAttribute("schedule", schedule);
		request.setAttribute("jobUtil", new JobUtil());
		
		// Only adds a confirmation message; the deletion itself happens in doDelete.
		final ActionMessages messages = new ActionMessages();
		messages.add("confirm", new HibikiActionMessage("ScheduledJob.schedule.message.delete", ScheduledJob));
		saveMessages(request, messages);
		AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "BRD");
		
		return mapping.findForward("delete");
	}

	/**
	 * ジョブスケジュール削除.
	 */
	public ActionForward doDelete(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request,
			final HttpServletResponse response) throws Exception {
		final JobScheduleDefinitionForm scheduleForm = (JobScheduleDefinitionForm) form;
		AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "doDeleteJobSchedule", "BRD");
		AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective, String.valueOf(scheduleForm.getScheduleId()),"BRD");

		// 削除されたジョブに紐づくスケジュールでも読み込む
		final JobSchedule schedule = JobScheduleDAO.loadScheduleWithDeletedJob(scheduleForm.getScheduleId());
		
		// 権限チェック　スケジュールの編集権があるか
		final Account account = SessionValidator.getAccount(request);
		if (!JobSchedulePermission.canEditSchedule(schedule, account)) {
			throw new ActionErrorException("Error.message.accessDenied", "BRD");
		}
		
		// スケジュールを削除
		JobScheduleDAO.deleteSchedule(scheduleForm.getScheduleId(), account);
		// クォーツシェジュールから削除
		JobUtil.unregistQuartzSchedule(schedule);
		
		// スケジュール一覧を表示
		AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "BRD");

		// Runs list with the same form, so the current sort and page settings apply to the
		// refreshed list.
		return list(mapping, form, request, response);
	}
	
	/**
	 * Cron 定義値からCron文のリテラルを生成します。（AJAX)
	 */
	public ActionForward expression(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request,
			final HttpServletResponse response) throws Exception {
		final JobScheduleDefinitionForm scheduleForm = (JobScheduleDefinitionForm) form;
		
		// Cron文を生成する。
		scheduleForm.parseCronProperties(request);
		// The cron text is built for the session's request locale from the cron properties merged
		// just above.
		final CronExpressionUtil cronUtil = new CronExpressionUtil(SessionValidator.getRequestLocale());
		final String literal = cronUtil.makeExpression(scheduleForm.getCronProperties());
		
		// When no expression can be built, nothing is written and no content type is set, so the
		// response is empty.
		if (literal != null) {
			response.setContentType("application/json");
			final Writer writer = new OutputStreamWriter(response.getOutputStream(), "UTF8");
			writer.write(literal);
			writer.flush();
		}
		
		return null;
	}
	
	/**
	 * ジョブ検索（AJAX).
	 */
	public ActionForward searchJob(final ActionMapping mapping, final ActionForm form,
			final HttpServletRequest request, final HttpServletResponse response) throws Exception {
		JSONArray arr = null;
		
		// ジョブ名で検索する。
		final String keyword = request.getParameter("name");
		// An empty or missing name returns "[]" without querying jobs.
		if (StringUtils.isEmpty(keyword)) {
			arr = new JSONArray();
		} else {
			final List<JobDAO.SimpleJobBean> list = JobDAO.searchBinderJobs(keyword);
			
			// 権限チェック
			final Account account = SessionValidator.getAccount(request);
			// The search results are reduced to the jobs JobUtil.getUsableJobs allows for this
			// account.
			arr = JSONArray.fromCollection(JobUtil.getUsableJobs(list, account));
		}
		
		response.setContentType("application/json");
		final Writer writer = new OutputStreamWriter(response.getOutputStream(), "UTF8");
		writer.write(arr.toString());
		writer.flush();

		return null;
	}
	
	/**
	 * ジョブスケジュールステータス取得.
	 */
	public ActionForward getScheduleStatus(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request,
			final HttpServletResponse response) throws Exception {
		List<Long> scheduleIds = Lists.newArrayList();
		// The parameter must be present. Empty pieces are skipped, and a non-numeric piece throws
		// NumberFormatException.
		String scheduleIdsStr = request.getParameter("scheduleIdsStr");
		for(String scheduleId: scheduleIdsStr.split(",")){
			if(!StringUtils.isEmpty(scheduleId)){
				scheduleIds.add(Long.parseLong(scheduleId));
			}
		}
		
		// 処理中ステータス取得
		Multimap<String, Long> waitingAndExecutingJobs = JobExecuteRecordDAO.getWaitingAndExecutingSchedules(scheduleIds);
		
		// Each status name maps to an array of schedule IDs, and statuses with no entries are left
		// out.
		final JSONObject json = new JSONObject();
		for(String status: waitingAndExecutingJobs.keySet()){
			Collection<Long> ids = waitingAndExecutingJobs.get(status);
			json.put(status, JSONArray.fromCollection(ids));
		}
		// A fixed checkStatus entry is always added, so the JSON object is never empty.
		json.put("checkStatus", "checkStatus");
		
		response.setContentType("application/json");
		// This call writes through getWriter, unlike the other AJAX calls, which wrap the output
		// stream in a UTF-8 writer.
		final PrintWriter out = response.getWriter();
		out.write(json.toString());
		out.flush();
		
		return null;
	}
}
