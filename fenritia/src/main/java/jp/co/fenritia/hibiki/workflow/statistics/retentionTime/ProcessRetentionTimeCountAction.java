/*
 * Struts dispatch action behind the process retention-time statistics screens. It sets up the
 * count screen, passes result and graph data through to their views, opens the document or process
 * behind a row, and lists the processes or activities behind a counted value. Every public handler
 * first calls checkAuthority, which verifies the session and requires process statistics
 * permission. The listing handler parses an underscore-separated id string and loads the entities
 * through the thread-local Hibernate session in the order of those ids. It hands the list both to
 * the form's page bean for paging and to the request for the view.
 */
package jp.co.fenritia.hibiki.workflow.statistics.retentionTime;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.toolbox.html.DateSpanPicker;
import jp.co.fenritia.hibiki.workflow.Workflow;
import jp.co.fenritia.hibiki.workflow.authority.ProcessAuthorityManager;
import jp.co.fenritia.hibiki.workflow.instance.PrincipalAndProxy;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedActivity;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedActivity.StartedActivityStatus;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedExecutingRow;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcess;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcessManager;
import jp.co.fenritia.hibiki.workflow.process.ProcessDefinitionRole;
import jp.co.fenritia.hibiki.workflow.process.ProcessStatisticsPermission;
import jp.co.fenritia.hibiki.workflow.process.WfActivityDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionSmartDB;
import jp.co.fenritia.hibiki.workflow.smartdb.ActivityStep;
import jp.co.fenritia.hibiki.workflow.smartdb.LinkTables;
import jp.co.fenritia.hibiki.workflow.smartdb.WfActivity_DocumentApprovalMultiStep;
import jp.co.fenritia.hibiki.workflow.velocity.ProcessTool;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.action.HibikiDispatchAction;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.utils.ResponseWrapper;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

public class ProcessRetentionTimeCountAction extends HibikiDispatchAction {
	
	/**
	 * Fallback for the start-date range limit, used when the configured value is absent or not
	 * positive.
	 */
	private static final int DEFAULT_MAX_START_DATE_RANGE = 366;
	
	/**
	 * Function used when no function is requested.
	 */
	public String defaultFunctionName() {
		return "frame";
	}
	
	/**
	 * Throws ActionErrorException with the access-denied key when the session account lacks
	 * process statistics permission; each handler below calls it before reading any parameter.
	 */
	protected void checkAuthority(HttpServletRequest request) throws Exception {
		// verify the session
		SessionValidator.verifySession(request);
		
		// the user must be allowed to see process statistics
		Account account = SessionValidator.getRequestAccount();
		if (!ProcessStatisticsPermission.check(account)) {
			throw new ActionErrorException("Error.message.accessDenied", "BRD");
		}
		return;
	}
	
	/**
	 * Shows the retention time count screen.
	 */
	public ActionForward count(ActionMapping mapping, ActionForm _form, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		checkAuthority(request);
		
		request.setAttribute("dateSpanProcStartDate", new DateSpanPicker("dateSpanProcStartDate"));
		
		Configuration sysDefault = Application.getHibikiApplication().getSystemDefault();
		int maxStartDateRange = sysDefault.defaultInt("hibiki.process.statistics.retention-time.start-date.max-range", DEFAULT_MAX_START_DATE_RANGE);
		// A zero or negative setting is replaced by the default, so the view always receives a
		// positive limit.
		if (maxStartDateRange <= 0) {
			maxStartDateRange = DEFAULT_MAX_START_DATE_RANGE;
		}
		request.setAttribute("maxStartDateRange", maxStartDateRange);
		
		// process administrators may use the admin mode; other users are limited to these roles
		boolean useAdminMode = ProcessAuthorityManager.isProcessAdministrator(SessionValidator.getRequestAccount());
		request.setAttribute("useAdminMode", useAdminMode);
		// Comma-joined role ids, in the form "<adminId>,<instanceAdminId>", that limit which
		// processes a non-administrator can count.
		String userModeRoles = 
			ProcessDefinitionRole.ADMIN.getId()  + "," +
			ProcessDefinitionRole.INSTANCE_ADMIN.getId();
		request.setAttribute("userModeRoles", userModeRoles);
		request.setAttribute("showLatestOnly", true);
		
		return mapping.findForward("count");
	}
	
	/**
	 * Shows the count result.
	 */
	public ActionForward showResult(ActionMapping mapping, ActionForm _form, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		checkAuthority(request);
		request.setAttribute("hisRecordId", request.getParameter("hisRecordId"));
		
		int[] highlightProcessTimePoints = ProcessTool.getRetentionTimeHighlightProcessTimePoints();
		request.setAttribute("highlightProcessTimePoints", highlightProcessTimePoints);
		
		int[] higlightActivityTimePoints = ProcessTool.getRetentionTimeHighlightActivityTimePoints();
		request.setAttribute("highlightActivityTimePoints", higlightActivityTimePoints);
		
		return mapping.findForward("result");
	}
	
	/**
	 * Shows the graph for the passed data.
	 */
	public ActionForward graph(ActionMapping mapping, ActionForm _form, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		checkAuthority(request);

		request.setAttribute("dataStr", request.getParameter("dataStr"));
		
		return mapping.findForward("graph");
	}
	
	/**
	 * Opens the document linked to the process, or the process itself when no document is linked.
	 */
	public ActionForward openDoc(ActionMapping mapping, ActionForm _form, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		checkAuthority(request);

		// Long.parseLong throws NumberFormatException when processId is missing or not numeric.
		long processId = Long.parseLong(request.getParameter("processId"));
		
		// entries are "binderId recordId"
		List<String> binderDocList = LinkTables.getLinkedBinderAndDocIds(processId);
		String targetBinderRecord = null;
		
		// One linked document is opened directly; with several, the code prefers the one in the
		// process definition's binder. When that binder is set but none of the entries uses it,
		// targetBinderRecord stays null and the process view is shown instead.
		if (binderDocList.size() == 1) {
			targetBinderRecord = binderDocList.get(0);
		} else if (binderDocList.size() > 1) {
			
			// several linked documents: prefer the one in the process definition's binder
			WfStartedProcessManager manager = new WfStartedProcessManager();
			WfStartedProcess process = manager.getStartedProcessInfo(jp.co.fenritia.hibiki.workflow.Workflow.getThreadLocalHibernateSession(), processId);
			WfProcessDefinitionSmartDB binderInfo = process.getProcessDefinition().getBinderInfo();
			
			
			if (binderInfo != null) {
				long binderId = binderInfo.getBinderId();
				
				for (String temp : binderDocList) {
					String[] arr = temp.split(" ");
					// The binder id is compared as a string against the first space-separated
					// field. For example, with entries "12 345" and "7 89" and binderId 7, "7 89"
					// is chosen.
					if (arr[0].equals(binderId + "")) {
						targetBinderRecord = temp; 
						break;
					}
				}
				
			} else {
				targetBinderRecord = binderDocList.get(0); 
			}
		}
		
		if (targetBinderRecord != null) {
			String[] arr = targetBinderRecord.split(" ");
			// With the example "7 89" this forwards to
			// /BRDDocument.do?func=view&binderId=7&recordId=89&processId=<processId> inside the
			// server, keeping the same request.
			String url = String.format("/BRDDocument.do?func=view&binderId=%s&recordId=%s&processId=%d", arr[0], arr[1], processId);
			request.getRequestDispatcher(url).forward(request, response);
		} else {
			String url = String.format("WfStartedProcess.do?func=view&processId=%d", processId);
			// Without a linked document the browser is redirected to the started-process view
			// instead of being forwarded.
			ResponseWrapper.sendAbsoluteRedirect(response, url);
		}
		
		// Returns null because the response has already been forwarded or redirected above.
		return null;
	}
	
	/**
	 * Lists the processes or activities behind a counted value.
	 */
	public ActionForward max100(ActionMapping mapping, ActionForm _form, HttpServletRequest request, HttpServletResponse response)
		throws Exception {
		checkAuthority(request);
		
		ProcessRetentionTimeCountForm form = (ProcessRetentionTimeCountForm) _form;
		// The listing shows ten entries per page; the sanction branch uses this size to compute
		// which entries get step details.
		form.getPage().setNumberPerPage(10);
		
		// ids separated by "_"
		String dataStr = request.getParameter("dataStr");
		List<Long> idList = Lists.newArrayList();
		// For example, "5_9_3" gives [5, 9, 3]; an empty or non-numeric segment makes parseLong
		// throw.
		for (String idStr : dataStr.split("_")) {
			idList.add(Long.parseLong(idStr));
		}
		String type = request.getParameter("type");
		List<?> resultList = null;
		
		WfProcessDefinition processDef = null;
		WfActivityDefinition activityDef = null;
		String levelTitle = null;
		
		if ("process".equals(type)) {
			resultList = this.loadProcessMax100(idList);
			if (!resultList.isEmpty()) {
				WfStartedProcess process = (WfStartedProcess) resultList.get(0);
				processDef = process.getProcessDefinition();
			}
			
		} else {
			// A stepId of zero or more selects a sanction step; a negative one selects a plain
			// activity listing.
			long stepId = Long.parseLong(request.getParameter("stepId"));
			
			if (stepId >= 0) {
				// sanction activity: only the current page is filled in
				int pageNumber = form.getPage().getNumber();
				int pageSize = form.getPage().getNumberPerPage();
				
				// Page numbers are 1-based, so page 2 of size 10 gives fromIndex 11 and toIndex
				// 20, matching the 1-based counter in loadSanctionActivityMax100.
				int fromIndex = (pageNumber - 1) * pageSize + 1;
				int toIndex = fromIndex + pageSize - 1;
				
				resultList = this.loadSanctionActivityMax100(idList, stepId, fromIndex, toIndex);
				// The title map may have no entry for this step; trimToEmpty below then turns the
				// null into "".
				levelTitle = RetentionTimeCountDAO.getSanctionLevelTitles().get(stepId);
			} else {
				resultList = this.loadSimpleActivityMax100(idList);
			}
			
			if (!resultList.isEmpty()) {
				// Both activity loaders put the WfStartedActivity first in each entry, so element
				// 0 of any entry is the activity.
				List<Object> actvInfo = (List<Object>) resultList.get(0);
				WfStartedActivity activity = (WfStartedActivity) actvInfo.get(0);
				processDef = activity.getStartedProcess().getProcessDefinition();
				activityDef = activity.getActivityDefinition();
			}
		}
		
		// The full list goes to the page bean even in the sanction case, because entries outside
		// the current page are kept as one-element lists.
		form.getPage().setCollection(resultList);
		request.setAttribute("resultList", resultList);
		
		request.setAttribute("dataStr", dataStr);
		request.setAttribute("stepId", request.getParameter("stepId"));
		request.setAttribute("type", type);
		request.setAttribute("processDef", processDef);
		request.setAttribute("activityDef", activityDef);
		request.setAttribute("levelTitle", StringUtils.trimToEmpty(levelTitle));
		request.setAttribute("processTool", new ProcessTool());
		
		return mapping.findForward("max100");
	}
	
	/**
	 * Loads the processes in the order of the given ids.
	 */
	private List<WfStartedProcess> loadProcessMax100(final List<Long> idList) {
		
		// Uses the thread-local session, which this method does not close.
		Session session = jp.co.fenritia.hibiki.workflow.Workflow.getThreadLocalHibernateSession();
		Criteria criteria = session.createCriteria(WfStartedProcess.class);
		criteria.add(Restrictions.in("id", idList));
		
		// keep the order of idList
		List<WfStartedProcess> processList = criteria.list();
		// The query returns rows in database order. Sorting by position in idList restores the
		// caller's order, so ids [5, 9, 3] yield processes 5, 9, 3.
		Collections.sort(processList, new Comparator<WfStartedProcess>() {
			@Override
			public int compare(WfStartedProcess o1, WfStartedProcess o2) {
				return Long.compare(idList.indexOf(o1.getId()), idList.indexOf(o2.getId()));
			}
		});
		
		return processList;
	}
	
	/**
	 * Loads the activities in the order of the given ids, each with its executors.
	 */
	private List<List<Object>> loadSimpleActivityMax100(final List<Long> idList) {
		
		Session session = jp.co.fenritia.hibiki.workflow.Workflow.getThreadLocalHibernateSession();
		Criteria criteria = session.createCriteria(WfStartedActivity.class);
		criteria.add(Restrictions.in("id", idList));
		
		// keep the order of idList
		List<WfStartedActivity> activityList = criteria.list();
		Collections.sort(activityList, new Comparator<WfStartedActivity>() {
			@Override
			public int compare(WfStartedActivity o1, WfStartedActivity o2) {
				return Long.compare(idList.indexOf(o1.getId()), idList.indexOf(o2.getId()));
			}
		});
		
		List<List<Object>> resultList = Lists.newArrayList();
		for (WfStartedActivity activity : activityList) {
			StartedActivityStatus status = activity.getStatus();
			
			AccountList executors = new AccountList();
			switch (status) {
				case FINISHED:
				case ABORTED:					
					executors.add(activity.getFinisher());
					break;
					
				case WAITING:
					// principals of the rows not yet executed
					SortedMap<Integer, PrincipalAndProxy> ppMap = activity.getPrincipalAndProxy();
					// Only rows the activity has not executed contribute principals, so people who
					// already acted on a waiting activity are not listed.
					for (Entry<Integer, PrincipalAndProxy> entry : ppMap.entrySet()) {
						if (!activity.isExecutedRow(entry.getKey())) {
							executors.addAll(entry.getValue().getPrincipals());
						}
					}
					break;
					
				default: 
					break;
			}

			List<Object> actvInfo = Lists.newArrayList();
			actvInfo.add(activity);
			actvInfo.add(executors);
			
			resultList.add(actvInfo);
		}
		
		return resultList;
	}
	
	/**
	 * Loads the sanction activities in the order of the given ids; step details are filled in
	 * only for the entries between fromIndex and toIndex.
	 */
	private List<List<Object>> loadSanctionActivityMax100(final List<Long> idList, final long stepId, final int fromIndex, final int toIndex) {

		Session session = jp.co.fenritia.hibiki.workflow.Workflow.getThreadLocalHibernateSession();
		Criteria criteria = session.createCriteria(WfStartedActivity.class);
		criteria.add(Restrictions.in("id", idList));

		// keep the order of idList
		List<WfStartedActivity> activityList = criteria.list();
		Collections.sort(activityList, new Comparator<WfStartedActivity>() {
			@Override
			public int compare(WfStartedActivity o1, WfStartedActivity o2) {
				return Long.compare(idList.indexOf(o1.getId()), idList.indexOf(o2.getId()));
			}
		});
		
		List<List<Object>> resultList = Lists.newArrayList();
		int index = 0;
		for (WfStartedActivity activity : activityList) {
			StartedActivityStatus status = activity.getStatus();
			// Skipped activities do not advance the index, so paging counts only the activities
			// that are listed.
			if (WfStartedActivity.StartedActivityStatus.BROKEN.equals(status)
					|| WfStartedActivity.StartedActivityStatus.ABORTED.equals(status)) {
				// broken and aborted activities are not listed
				continue;
			}
			
			// The counter is pre-incremented, so the first listed activity has position 1, in line
			// with the 1-based fromIndex computed in max100.
			if (++index >= fromIndex && index <= toIndex) {
				
				WfActivity_DocumentApprovalMultiStep multiStep = (WfActivity_DocumentApprovalMultiStep) activity.getActivityDefinition().getIndividualActivity();
				ActivityStep targetStep = null;
				int stepIndex = 0;
				// stepIndex ends as the position of the step whose id equals stepId, counted from
				// 0 in the order returned by getSteps.
				for (ActivityStep step : multiStep.getSteps(activity)) {
					if (step.getId() == stepId) {
						targetStep = step;
						break;
					}
					stepIndex++;
				}
				
				String stepTitle = multiStep.getStepOperationTitle(targetStep);
				String startDate = targetStep.getStartDate();
				String endDate = "";
				
				AccountList executors = new AccountList();
				AccountList ownGroups = new AccountList();
				
				int curStepIndex = multiStep.getStepIndex(activity); 
				// The step counts as done when the activity is finished or its current step index
				// has passed this step's position.
				if (StartedActivityStatus.FINISHED.equals(status) || curStepIndex > stepIndex) {
					// the step is done: take the latest executed row of the step
					int startRowNumber = targetStep.getStartRowNumber();
					Map<Integer,WfStartedExecutingRow> rowMap = activity.getExecutingRowMap();
					
					WfStartedExecutingRow max = null;
					// The step owns rows startRowNumber through startRowNumber + count - 1; for
					// example, start 3 and count 2 checks rows 3 and 4. The row with the greatest
					// exec date is kept.
					for (int i=0; i<targetStep.getRowNumberCount(); i++) {
						WfStartedExecutingRow execRow = rowMap.get(startRowNumber+i);
						if (execRow != null) {
							if (max == null) {
								max = execRow;
							} else {
								if (execRow.getExecDate().compareTo(max.getExecDate()) > 0) {
									max = execRow;
								}
							}
						}
					}
					
					endDate = max.getExecDate();
					executors.add(max.getExecutor());
					
					int rowNumber = max.getRowNumber();
					int ownGroupId = targetStep.getOwnGroupId(rowNumber);
					// A group id of 0 means the row has no owning group, so nothing is added.
					if (ownGroupId != 0)
						ownGroups.add(ownGroupId);
					
				} else {
					// the step is not done yet: take the waiting principals
					Set<Entry<Integer,PrincipalAndProxy>> ppSet = multiStep.getWaitingPrincipalAndProxy(activity).entrySet();
					for (Entry<Integer, PrincipalAndProxy> entry : ppSet) {
						int rowNumber = entry.getKey();
						
						int ownGroupId = targetStep.getOwnGroupId(rowNumber);
						if (ownGroupId != 0)
							ownGroups.add(ownGroupId);
						
						PrincipalAndProxy pp = entry.getValue();
						executors.addAll(pp.getPrincipals());
					}
				}
				
				List<Object> stepInfo = Lists.newArrayList();
				stepInfo.add(activity);
				stepInfo.add(stepTitle);
				stepInfo.add(startDate);
				stepInfo.add(endDate);
				stepInfo.add(executors);
				stepInfo.add(ownGroups);
				resultList.add(stepInfo);
				
			} else {
				// outside the current page only the activity is kept
				List<Object> stepInfo = Lists.newArrayList();
				stepInfo.add(activity);
				resultList.add(stepInfo);
			}
		}
		
		return resultList;
	}
}
