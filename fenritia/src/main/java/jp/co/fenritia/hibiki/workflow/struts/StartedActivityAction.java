/*
 * Serves the screens that show a running workflow instance's activity and its execution records,
 * as a Struts dispatch action whose default function is view. Each entry point first loads the
 * started process or activity and throws an access-denied error unless the current account may
 * view that instance. view then picks a range, gathers the matching started activities into
 * ExecutionInfo entries whose rows are sorted by execution date, and builds an
 * ActivityDefinitionForm for the definition shown. Everything reaches the page only as request
 * attributes, and the chosen range or activity type picks the named forward.
 */
package jp.co.fenritia.hibiki.workflow.struts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.insuite.history.AccountHistoryTool;
import jp.co.fenritia.hibiki.workflow.Workflow;
import jp.co.fenritia.hibiki.workflow.authority.ProcessAuthorityManager;
import jp.co.fenritia.hibiki.workflow.instance.WfActivity_Start;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedActivity;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedExecutingRow;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcess;
import jp.co.fenritia.hibiki.workflow.process.WfActivityDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfIndividualActivityUtil;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionFacade;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionManager;
import jp.co.fenritia.hibiki.workflow.role.RoleManager;
import jp.co.fenritia.hibiki.workflow.smartdb.WfActivity_DocumentTask;
import jp.co.fenritia.hibiki.workflow.util.HtmlTool;
import jp.co.fenritia.hibiki.workflow.util.ProcessUtil;
import jp.co.fenritia.hibiki.workflow.util.Validator;
import jp.co.fenritia.hibiki.workflow.velocity.ActivityTool;
import jp.co.fenritia.hibiki.workflow.velocity.ProcessTool;
import jp.co.fenritia.insuite.common.action.HibikiDispatchAction;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.Application;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

public class StartedActivityAction extends HibikiDispatchAction {

	/**
	 * Request attribute key under which view stores its list of ExecutionInfo entries, set on
	 * every range except "row".
	 */
	public static final String REQ_EXECUTION_INFO_LIST = "executionInfoList";

	/**
	 * Pairs one started activity with its non-null execution rows, already sorted by execution
	 * date; view creates one entry per started activity in the chosen range.
	 */
	public static final class ExecutionInfo {

		private WfStartedActivity startedActivity;

		/**
		 * Starts as an empty list, so an entry whose rows were never set still returns a list
		 * rather than null.
		 */
		private List<WfStartedExecutingRow> startedExecutingRowList = new ArrayList<WfStartedExecutingRow>();

		public WfStartedActivity getStartedActivity() {
			return startedActivity;
		}

		public void setStartedActivity(WfStartedActivity startedActivity) {
			this.startedActivity = startedActivity;
		}

		public List<WfStartedExecutingRow> getStartedExecutingRowList() {
			return startedExecutingRowList;
		}

		public void setStartedExecutingRowList(List<WfStartedExecutingRow> startedExecutingRowList) {
			this.startedExecutingRowList = startedExecutingRowList;
		}
	}

	@Override
	public String defaultFunctionName() {
		return "view";
	}

	/**
	 * Renders the principal and proxy fragment for one started activity, looked up by the form's
	 * activity id; the view check runs against the process that owns that activity.
	 */
	public ActionForward ajaxPrincipalAndProxy(ActionMapping mapping, ActionForm actionForm,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		Session session = SessionValidator.getSession(request);
		StartedActivityForm form = (StartedActivityForm) actionForm;
		long activityId = form.getActivityId();
		WfStartedActivity activity = ProcessUtil.getStartedActivity(activityId);
		// 参照権限をチェック
		if (!ProcessAuthorityManager.canViewInstance(activity.getStartedProcess(), SessionValidator.getAccount(request))) {
			throw new ActionErrorException("process.error.instance.accessDenied.view", "Wf");
		}
		request.setAttribute("processTool", new ProcessTool(session));
		request.setAttribute("historyTool", new AccountHistoryTool(session));
		request.setAttribute("startedActivity", activity);
		return mapping.findForward("ajaxPrincipalAndProxy");
	}

	/**
	 * Builds the activity detail page: checks access, loads the definition facade, decides what to
	 * show from the range, then adds the attributes shared by every range before forwarding.
	 */
	public ActionForward view(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		Session session = SessionValidator.getSession(request);
		StartedActivityForm form = (StartedActivityForm) actionForm;

		// 参照権限をチェック
		WfStartedProcess process = ProcessUtil.getStartedProcessInfo(form.getProcessId());
		if (!ProcessAuthorityManager.canViewInstance(process, SessionValidator.getAccount(request))) {
			throw new ActionErrorException("process.error.instance.accessDenied.view", "Wf");
		}

		WfProcessDefinition def = process.getProcessDefinition();
		WfProcessDefinitionManager man = new WfProcessDefinitionManager();
		WfProcessDefinitionFacade facade = man.loadFacade(def);
		request.setAttribute("process", facade);
		request.setAttribute("roleManager", new RoleManager());
		request.setAttribute("processTool", new ProcessTool(session));
		request.setAttribute("enableAskedForComment", Workflow.isEnabledAskedForComment());
		HtmlTool.setToRequest(request);

		// Each of the five display switches is read from the system defaults with true as the
		// fallback, so a section shows unless its key is set to false.
		boolean isNeedDisplayDetailedExecInfo = Application
				.getHibikiApplication()
				.getSystemDefault()
				.getBoolean("hibiki.workflow.execute-confirm-screen.display-detailed-exec-info", true);
		request.setAttribute("isNeedDisplayDetailedExecInfo", isNeedDisplayDetailedExecInfo);
		boolean isNeedDisplayResentDocumentInfo = Application
				.getHibikiApplication()
				.getSystemDefault()
				.getBoolean("hibiki.workflow.execute-confirm-screen.display-resent-document-info", true);
		request.setAttribute("isNeedDisplayResentDocumentInfo", isNeedDisplayResentDocumentInfo);
		boolean isNeedDisplayRealExecutorInfo = Application.getHibikiApplication().getSystemDefault()
				.getBoolean("hibiki.workflow.execute-confirm-screen.display-real-executor-info", true);
		request.setAttribute("isNeedDisplayRealExecutorInfo", isNeedDisplayRealExecutorInfo);
		boolean isNeedDisplayExecInfo = Application.getHibikiApplication().getSystemDefault()
				.getBoolean("hibiki.workflow.execute-confirm-screen.display-exec-info", true);
		request.setAttribute("isNeedDisplayExecInfo", isNeedDisplayExecInfo);
		boolean isNeedDisplaySubprocessInfo = Application.getHibikiApplication().getSystemDefault()
				.getBoolean("hibiki.workflow.execute-confirm-screen.display-subprocess-info", true);
		request.setAttribute("isNeedDisplaySubprocessInfo", isNeedDisplaySubprocessInfo);

		List<ExecutionInfo> executionInfoList = new ArrayList<ExecutionInfo>();

		WfActivityDefinition definition = null;
		String forward;
		String range;

		// The range comes from getRange rather than the raw form value: "row" with no matching row
		// is turned into "one", and "one", null or any unknown value all land in the
		// single-activity branch below.
		range = getRange(form);
		if (StringUtils.equals(range, "row")) {
			definition = facade.getActivity(form.getActivityId());
			request.setAttribute("activity", definition);
			request.setAttribute("activityDef", definition);
			request.setAttribute("appTitle", (definition != null) ? definition.getTitle() : "-");
			// findExecRow runs a second time here; getRange already found a match for the same
			// form values, so this is the same row.
			request.setAttribute("row", findExecRow(form));
			forward = "row";

		} else {
			if (StringUtils.equals(range, "all")) {
				definition = facade.getActivity(form.getActivityId());

				// Lists every started run of this definition in the process; the definition comes
				// from the facade and its id is read directly, so the activity id must name a
				// definition in it.
				List<WfStartedActivity> list = ProcessUtil.getStartedActivityList(form.getProcessId(), definition.getId());
				for (WfStartedActivity activity : list) {
					ExecutionInfo info = new ExecutionInfo();

					info.setStartedActivity(activity);
					info.setStartedExecutingRowList(getExecutionRows(activity));

					executionInfoList.add(info);
				}

			} else if (StringUtils.equals(range, "history")) {
				WfStartedActivity act = ProcessUtil.getStartedActivity(form.getActivityId());
				definition = act.getActivityDefinition();
				// Takes the started activities of the process up to the given activity, giving a
				// history view; the definition shown is that of the requested activity itself.
				List<WfStartedActivity> list = ProcessUtil.getStartedActivityListUntil(form.getProcessId(),
						form.getActivityId());
				for (WfStartedActivity activity : list) {
					ExecutionInfo info = new ExecutionInfo();

					info.setStartedActivity(activity);
					info.setStartedExecutingRowList(getExecutionRows(activity));

					executionInfoList.add(info);
				}
			} else {

				// Single-activity case: one ExecutionInfo for the requested activity, which is
				// also exposed as iactv.
				WfStartedActivity activity = ProcessUtil.getStartedActivity(form.getActivityId());

				request.setAttribute("iactv", activity);

				definition = activity.getActivityDefinition();

				ExecutionInfo info = new ExecutionInfo();

				info.setStartedActivity(activity);
				info.setStartedExecutingRowList(getExecutionRows(activity));

				executionInfoList.add(info);
			}

			request.setAttribute("activity", definition);
			request.setAttribute("activityDef", definition);

			// The definition form is built only when a definition was found; without one no form,
			// validation or must-input info is set.
			if (definition != null) {
				ActivityDefinitionForm adform = new ActivityDefinitionForm();
				adform.setType(definition.getIndividualActivity().getClass().getName());

				WfStartedActivity activity = ProcessUtil.getStartedActivity(form.getActivityId());
				// Title choice: with no func, getTitle gets true unless a handle button was
				// clicked; with a func, a clicked button still means false, while otherwise a
				// close-refresh request may pick a step index and a row request may pick one
				// execution row.
				if(form.getFunc() == null){
					if (request.getParameter("clickedHandleButtonType") == null) {
						adform.setTitle(definition.getIndividualActivity().getTitle(activity, true));
					} else {
						adform.setTitle(definition.getIndividualActivity().getTitle(activity, false));
					}
				}
				else{
					if (request.getParameter("clickedHandleButtonType") == null) {
						if(request.getParameter("closeRefresh") != null){
							if (request.getParameter("clickedStepIndex") != null) {
										// clickedStepIndex must hold a decimal integer here, since
										// Integer.valueOf throws NumberFormatException on other
										// text.
										int stepIndex = Integer.valueOf(request.getParameter("clickedStepIndex"));
										adform.setTitle(definition.getIndividualActivity().getTitle(activity, stepIndex));
							}
							else{
								adform.setTitle(definition.getIndividualActivity().getTitle(activity, true));
							}
						}
						else{
				            // Tests the raw form range, not range: this code runs outside the
				            // "row" branch, so true here means a "row" request whose row number
				            // matched no execution row and was turned into "one".
				            if("row".equals(form.getRange())){
				                if(request.getParameter("rowNumber") != null && request.getParameter("rowNumber").length() > 0){
                	                int rowNum = Integer.valueOf(request.getParameter("rowNumber"));
                	                // IDが行番号に一致する実行行のタイトルを使う（一致しなければ設定しない）
                	                List<WfStartedExecutingRow> rows = getExecutionRows(activity);
                	                for(WfStartedExecutingRow r : rows){
                						if(r.getId().longValue() == rowNum){
                							adform.setTitle(definition.getIndividualActivity().getTitle(activity, r));
                						    break;
                						}
                	                }
				                }
				                else{
                	            	adform.setTitle(definition.getIndividualActivity().getTitle(activity, true));
				                }

                	        }
                	        else{
                	            // Requests with a func, no clicked button and no close refresh,
                	            // other than "row", fall back to the definition's own title rather
                	            // than one computed from the started activity.
                	            adform.setTitle(definition.getTitle());
                	        }
						}
					} else {
						adform.setTitle(definition.getIndividualActivity().getTitle(activity, false));
					}
				}
				adform.setMemo(definition.getMemo());

				if (definition.getIndividualActivity() instanceof WfActivity_DocumentTask) {
					ActivityDefinitionAction definitionAction = new ActivityDefinitionAction();

					definitionAction.setParticipateAndProxy(null, facade, definition);
				}

				adform.setIndividualData(definition.getIndividualActivity());

				adform.setFunc("view");
				adform.setHideBasic(form.isHideBasic());
				adform.setHideIndividual(form.isHideIndividual());
				adform.setHideEvent(form.isHideEvent());
				// Unless the request names hideEvent explicitly, the event section is hidden
				// whatever the form flag copied just above says.
				if (request.getParameter("hideEvent") == null) {
					adform.setHideEvent(true);
				}

				request.setAttribute("actionForm", adform);

				// Validation runs unless an earlier step stored isNeedDisplayEventHandlerInfo as
				// false; its messages are added to the request's action messages so the page can
				// list the definition's problems.
				if (request.getAttribute("isNeedDisplayEventHandlerInfo") == null
						|| (Boolean) request.getAttribute("isNeedDisplayEventHandlerInfo")) {
					Validator validator = new Validator();

					validateFacade(adform, facade, definition, validator, true);

					ActionMessages messages = getActionMessages(request);

					validator.appendMessagesTo(messages);
				}
			}

			request.setAttribute(REQ_EXECUTION_INFO_LIST, executionInfoList);

			// Start activities get their own page with the started process and activity exposed as
			// iprc and iactv; others go to popup when vmode is "popup", else to view.
			if (WfIndividualActivityUtil.isType(definition, WfActivity_Start.class)) {
				WfStartedActivity act = ProcessUtil.getStartedActivity(form.getActivityId());

				request.setAttribute("iprc", act.getStartedProcess());
				request.setAttribute("iactv", act);

				forward = "actv_start";
			} else {

				forward = StringUtils.equals(form.getVmode(), "popup") ? "popup" : "view";
			}
		}

		// Same rule as for the definition form, applied to the request's own form so every range,
		// including "row", hides events by default.
		if (request.getParameter("hideEvent") == null) {
			form.setHideEvent(true);
		}

		// クリックされたハンドルボタンの情報をリクエストに設定
		String clickedHandleButtonIndex = request.getParameter("clickedHandleButtonIndex");
		// The index parameters are stored as Integer only when present, so the page can tell an
		// absent value from zero.
		if (clickedHandleButtonIndex != null) {
			request.setAttribute("clickedHandleButtonIndex", Integer.parseInt(clickedHandleButtonIndex));
		}

		String clickedHandleButtonType = request.getParameter("clickedHandleButtonType");
		request.setAttribute("clickedHandleButtonType", clickedHandleButtonType);
		// startedActivity is set on every range, including those where the activity is also
		// exposed as iactv.
		request.setAttribute("startedActivity", ProcessUtil.getStartedActivity(form.getActivityId()));

		// 必須入力チェック情報を設定
		if (definition != null) {
			ActivityDefinitionAction def2 = new ActivityDefinitionAction();
			def2.setMustInputCheckInfo(facade, definition);
		}

		String clickedStepIndex = request.getParameter("clickedStepIndex");
		if (clickedStepIndex != null) {
			request.setAttribute("clickedStepIndex", Integer.parseInt(clickedStepIndex));
		}
		request.setAttribute("historyTool", new AccountHistoryTool(session));
		request.setAttribute("activityTool", new ActivityTool(session));

		return mapping.findForward(forward);
	}

	/**
	 * 行指定で該当する実行行がない場合は "one" として扱う。
	 */
	private String getRange(StartedActivityForm form) {
		if ("row".equals(form.getRange()) && (findExecRow(form) == null)) {
			return "one";
		}

		return form.getRange();
	}

	/**
	 * Scans the started activities listed for the form's process and activity id, returning the
	 * first non-null execution row whose row number equals the form's, or null if none, for
	 * example when rowNumber is left at 0 and no row has number 0.
	 */
	private WfStartedExecutingRow findExecRow(StartedActivityForm form) {
		List<WfStartedActivity> list = ProcessUtil.getStartedActivityList(form.getProcessId(), form.getActivityId());

		for (WfStartedActivity activity : list) {
			Map<Integer, WfStartedExecutingRow> map = activity.getExecutingRowMap();

			for (WfStartedExecutingRow row : map.values()) {
				if ((row != null) && (row.getRowNumber() == form.getRowNumber())) {
					return row;
				}
			}
		}

		return null;
	}

	/**
	 * Collects the activity's non-null execution rows, replaces the comment of each row with type
	 * code SKIP by the no-account message, and returns them sorted by date; the comment is changed
	 * on the row objects themselves, so later readers in the request see it too.
	 */
	private List<WfStartedExecutingRow> getExecutionRows(WfStartedActivity activity) {
		List<WfStartedExecutingRow> rows = new ArrayList<WfStartedExecutingRow>();
		Map<Integer, WfStartedExecutingRow> map = activity.getExecutingRowMap();

		for (WfStartedExecutingRow row : map.values()) {
			if (row != null) {
				if ("SKIP".equals(row.getExecutingTypeCode())) {
					row.setComment(Workflow.MESSAGE_TOOL.get("jp.co.fenritia.hibiki.workflow.activity.WfActivity_SimpleTask.comment.noAccount", "Wf"));
				}
				rows.add(row);
			}
		}

		return sortExecutionRowsByDate(rows);
	}

	/**
	 * Returns a new list; null or empty input gives an empty list.
	 */
	private List<WfStartedExecutingRow> sortExecutionRowsByDate(List<WfStartedExecutingRow> target) {
		List<WfStartedExecutingRow> result = new ArrayList<WfStartedExecutingRow>();

		if ((target == null) || (target.size() == 0)) {
			return result;
		}

		WfStartedExecutingRow[] rows = new WfStartedExecutingRow[target.size()];
		target.toArray(rows);

		// Arrays.sort on objects is stable, so rows with equal dates keep their map order.
		// Example: exec dates 10:05, none, 09:00 sort to none, 09:00, 10:05.
		Arrays.sort(rows, new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
				WfStartedExecutingRow row1 = (WfStartedExecutingRow) o1;
				WfStartedExecutingRow row2 = (WfStartedExecutingRow) o2;

				// Null rows sort first; getExecutionRows has already dropped nulls before calling
				// this.
				if ((row1 == null) || (row2 == null)) {
					return (row1 == null) ? -1 : 1;
				}

				// 実行日時のない行を先頭にする
				if (row1.getExecDate() == null) {
					return (row2.getExecDate() == null) ? 0 : -1;
				}
				if (row2.getExecDate() == null) {
					return 1;
				}
				return row1.getExecDate().compareTo(row2.getExecDate());
			}
		});

		for (int i = 0; i < rows.length; i++) {
			result.add(rows[i]);
		}

		return result;
	}

	/**
	 * Checks the definition for the event-handler display: a type, a non-empty title, then the
	 * activity's own rules. With calledMethodIsSettledType false the type stays null, so the
	 * noType check fails and the activity's own validate is skipped.
	 */
	private void validateFacade(ActivityDefinitionForm adform, WfProcessDefinitionFacade facade,
			WfActivityDefinition activityDef, Validator validator, boolean calledMethodIsSettledType) {
		String type = null;

		if (calledMethodIsSettledType) {
			type = activityDef.getIndividualActivity().getClass().getName();
		}

		Validator.StringProperty property = validator.createStringProperty("type", type);
		property.useMessage("activity.definition.validate.message.noType", "Wf").checkNotEmpty()
				.resetMessage();

		String title = adform.getTitle();
		// The definition's title stands in when the form's title is null or empty.
		if (title == null || title.length() == 0) {
			title = activityDef.getTitle();
		}
		property = validator.createStringProperty("title", title);
		property.useMessage("activity.definition.validate.message.noTitle", "Wf").checkNotEmpty()
				.resetMessage();

		// On success the form keeps the validator's normalized title, which may differ from the
		// value checked.
		if (!property.isError()) {
			adform.setTitle(property.getNormarizedValue());
		}

		if (calledMethodIsSettledType) {
			activityDef.getIndividualActivity().validate(facade, activityDef, validator);
		}
	}
}
