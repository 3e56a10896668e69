/*
 * Struts dispatch action behind the route simulation screens, which writes its results into
 * request attributes or straight into the response. view settles the form's generation id, group
 * id and a comma-joined last-update string. isOtherChanged later receives such a string, splits it
 * on commas and answers in JSON whether it still holds, adding a fresh string when it does not.
 * routesView expands one route of a generation into levels, routes and branches, and
 * ajaxRouteProgress builds one progress entry per route bound to the latest revision of a process.
 * Both of these record audit operation, objective and result or exception on the request under
 * "SAN".
 */
package jp.co.fenritia.hibiki.smartdb.sanction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.audit.AuditBean;
import jp.co.fenritia.hibiki.audit.AuditConfig;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.hibiki.smartdb.sanction.common.SanctionAction;
import jp.co.fenritia.hibiki.smartdb.sanction.dao.SanctionRouteProcessDAO;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionOrg;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRouteHierarchy;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRouteProcess;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRouteProgress;
import jp.co.fenritia.hibiki.smartdb.sanction.exception.SanctionException;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionManager;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.Application;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * 審査経路シュミレーション Action
 *
 */
public class SanctionRouteSimulationAction extends SanctionAction {
	/**
	 * Same key under which ajaxRouteProgress stores its progress list, where it is written as a
	 * literal.
	 */
	protected static final String REQUEST_PROGRESS_LIST="routeProgressList";
	
	/**
	 * Overridden with an empty body, so nothing runs here before a dispatched method.
	 */
	@Override
	protected void beforeDispatch(ActionMapping mapping, ActionForm _actionForm,
			HttpServletRequest request, HttpServletResponse response, String methodName) {
	}

	@Override
	public String defaultFunctionName() {
		// Names view as this action's default function.
		return "view";
	}

	public ActionForward view(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request
			, HttpServletResponse response) throws Exception {
		SanctionRouteSimulationForm actionForm = (SanctionRouteSimulationForm)_actionForm;
		//世代Idが正常かどうかのチェック
		if(actionForm.getGenerationId()<=0){
			actionForm.setGenerationId(Sanction.getInstance().getAccountGenerationManager().getActiveAccountGenerationId());
		}
		// Built only after the generation id is settled, so the stamps belong to the generation
		// actually shown.
		actionForm.setLastUpdDate(getMaxUpdDateStr(actionForm.getGenerationId()));
		Account account = SessionValidator.getRequestAccount();
		// A group id of 0 is the form's unset default, and the signed-in account's primary
		// assigned account fills it.
		if(actionForm.getGroupId()==0){
			actionForm.setGroupId(account.getPrimaryAssignedAccount());
		}
		return mapping.findForward("view");
	}
	
	public ActionForward title(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request
			, HttpServletResponse response) throws Exception {
		String title=request.getParameter("title");
		// A missing or empty title parameter falls back to the forward named "title"; any other
		// value is itself used as the forward name.
		if(title==null || "".equals(title)){
			return mapping.findForward("title");
		}
		return mapping.findForward(title);
	}

	public ActionForward routesView(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request
			, HttpServletResponse response) throws Exception {
		SanctionRouteSimulationForm actionForm = (SanctionRouteSimulationForm)_actionForm;
		SanctionRouteProcessManager manager = Sanction.getInstance().getSanctionRouteProcessManager();
		long routeId = actionForm.getRouteId();
		int generationId=actionForm.getGenerationId();
		// Operation and objective are recorded before the expansion, so the audit entry names the
		// route even when the call fails.
		AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "sanRouteExp","SAN");
		AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective,String.valueOf(routeId),"SAN");
		SanctionRouteHierarchy routeHierarchy=new SanctionRouteHierarchy();
		Map<Long,Map<Integer,SanctionOrg>> gOrg=new HashMap<Long,Map<Integer,SanctionOrg>>();
		try{
			// Fills routeHierarchy in place. On SanctionException only the exception is audited,
			// with no result, and the method still publishes whatever the hierarchy holds and
			// forwards to routesView.
			manager.getRouteExpandHierarchy(routeId, generationId, routeHierarchy, gOrg);
			AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result,AuditBean.OperationResult.OK,"SAN");
		}catch(SanctionException e){
			e.setObjectType("route");
			e.setOperationType(9);
			e.getMsgToView();
			AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.exception,e,"SAN");
		}
		// Level and route lists fall back to new empty lists when null, so the page always gets a
		// list. The confirm info, finish steps and branch maps are set as returned, null included.
		request.setAttribute("levelList", routeHierarchy.getLevels()==null?new ArrayList<>():routeHierarchy.getLevels());
		request.setAttribute("routeList", routeHierarchy.getRoutes()==null?new ArrayList<>():routeHierarchy.getRoutes());
		request.setAttribute("routeLevelMap", routeHierarchy.getConfirmInfo());
		request.setAttribute("finishSteps", routeHierarchy.getFinishSteps());
		
		request.setAttribute("branchParentMap", routeHierarchy.getBranchs());
		request.setAttribute("branchesMap", routeHierarchy.getBranchDetails());
		String refreshByGroupId=request.getParameter("refreshByGroupId");
		// Echoed back only when the request carried it; otherwise the attribute is absent.
		if(refreshByGroupId!=null){
			request.setAttribute("refreshByGroupId", refreshByGroupId);
		}
		return mapping.findForward("routesView");
	}
	

	
	/**
	 * 職位/グループ構成で組織情報を取得
	 */
	public ActionForward getGroupTree(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request
			, HttpServletResponse response) throws Exception {
		return mapping.findForward("groupTree");
	}

	/**
	 * 他のユーザーが組織配置情報を変更されたかどうかをチェック
	 */
	public ActionForward isOtherChanged(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request
			, HttpServletResponse response) throws Exception {
		SanctionRouteSimulationForm actionForm = (SanctionRouteSimulationForm)_actionForm;
		SanctionRouteHierarchyManager manger=Sanction.getInstance().getSanctionRouteHierarchyManager();
		// splitPreserveAllTokens keeps empty fields, so "a,,b" gives three entries whose positions
		// line up with the array getMaxUpdDateStr joined. A missing parameter gives null.
		String[] lastUpdDate=StringUtils.splitPreserveAllTokens(request.getParameter("lastUpdDate"), ",");
		JSONObject resultJson = new JSONObject();
		// The manager's answer is used as is. When it is false, the reply also carries a freshly
		// built stamp string for the same generation.
		boolean isNoChanged=manger.isOtherUserUpd(lastUpdDate, actionForm.getGenerationId());
		if(!isNoChanged){
			resultJson.put("lastUpdDate", getMaxUpdDateStr(actionForm.getGenerationId()));
		}
		resultJson.put("isNoChanged", isNoChanged);
		// The buffer is reset before writing and the method returns null, so no forward follows
		// and the JSON object is the whole response body.
		response.resetBuffer();
		response.setContentType("application/json;charset=UTF-8");
		response.getWriter().write(resultJson.toString());
		response.flushBuffer();
		return null;
	}
	
	/**
	 * 最終更新日時をカンマ区切りの文字列で取得
	 */
	private String getMaxUpdDateStr(int generationId) throws SanctionException{
		SanctionRouteHierarchyManager manger=Sanction.getInstance().getSanctionRouteHierarchyManager();
		StringBuilder updDate=new StringBuilder();
		String[] ud = manger.getMaxUpdDate(generationId);
		// Joins the manager's strings with commas and no trailing separator: {"x","y"} gives
		// "x,y", and a single entry gives just that entry.
		for(int i=0;i<ud.length;i++){
			updDate.append(ud[i]);
			if(i<ud.length-1){
				updDate.append(",");
			}
		}
		return updDate.toString();
	}
	
	/**
	 * ajaxで使用されるrequest、経路の進行情報を取得
	 */
	public ActionForward ajaxRouteProgress (ActionMapping mapping, ActionForm _actionForm
			, HttpServletRequest request, HttpServletResponse response) {
		
		// Sets the noAuthorityCheck flag on the request before anything else runs.
		request.setAttribute("noAuthorityCheck", true);
		
		Account account = SessionValidator.getRequestAccount();
		
		// The four ids come from raw parameters. A missing or non-numeric one throws
		// NumberFormatException before the try, which only catches SanctionException.
		int processNum = Integer.valueOf(request.getParameter("processNum"));
		int startGid=Integer.valueOf(request.getParameter("startGid"));
		long binderId = Long.valueOf(request.getParameter("binderId"));
		long recordId = Long.valueOf(request.getParameter("recordId"));
		//最新のProcessIdを取得
		long processId = new WfProcessDefinitionManager().loadLatestRevision(processNum).getId();

		try {
			AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "sanRouteProgress","SAN");
			AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective,String.valueOf(processId),"SAN");
			
			
			// Looks up the route-process rows for the latest revision's id, with null as the first
			// argument.
			List<SanctionRouteProcess> rpList=SanctionRouteProcessDAO.getInstance().getSanctionRouteProcessList(null, processId);
			
			// With no rows, a null list goes to the progress page and no audit result is recorded.
			if(rpList==null||rpList.isEmpty()){
				request.setAttribute("routeProgressList", null);
				return mapping.findForward("progress");	
			}
			// The process number of the first row is used for every route in the loop.
			int processNumber=(int)rpList.get(0).getProcessnumber();
			
			Account startGroup = null;
			try{
				// A failed lookup is only logged; startGroup stays null and is still passed to
				// each progress call.
				startGroup = Application.getHibikiApplication().getAccountManager().getAccountInstance(startGid);
			}catch(Exception e){
				log.error("failed to get ise account!",e);
			}
			Boolean isDesc=false;
			try{
				// Step order comes from a system default setting. It is false when absent, and
				// also false when it can't be read, in which case the error is logged.
				isDesc=Application.getHibikiApplication().getSystemDefault().getBoolean("hibiki.workflow.sanction.activityStepOrder.desc",false);
			}catch(Exception e){
				log.error("failed to load hibiki.workflow.sanction.activityStepOrder.desc from default.xml",e);
			}
			SanctionRouteProcessManager manager = Sanction.getInstance().getSanctionRouteProcessManager();
			List<SanctionRouteProgress> result=new ArrayList<SanctionRouteProgress>();
			for(SanctionRouteProcess srp:rpList){
				long routeId=srp.getRouteId();
				long activityId=srp.getActivityId();
				SanctionRouteProgress progress=manager.getSanctionRouteProgress(processId, routeId, binderId, recordId, processNumber, activityId, account,startGroup,false);
				if(isDesc && progress.getStepList() != null){
					// Reverses the step list in place, so the progress object itself now holds the
					// descending order.
					Collections.reverse(progress.getStepList());
				}
				result.add(progress);
			}
			
			for(SanctionRouteProgress sanctionRouteProgress : result){
				// The header is set when any route is in the no-confirm error or start error
				// state. Several such routes just set it again with the same value.
				if(sanctionRouteProgress.getRouteState() == SanctionRouteProgress.RouteState.ROUTE_NOCONFIRM_ERROR
				     || sanctionRouteProgress.getRouteState() == SanctionRouteProgress.RouteState.ROUTE_START_ERROR ){
					response.setHeader("unableStartProcess", "true");
				}
			}
			//ActivityStepの表示順はisDescで判断する
			request.setAttribute("isDesc",isDesc);
			request.setAttribute("routeProgressList", result);
			AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result,AuditBean.OperationResult.OK,"SAN");
		} catch (SanctionException e) {
			// On failure, neither isDesc nor the list is set, and the exception is audited with
			// object type route and operation type 7.
			e.setObjectType("route");
			e.setOperationType(7);
			AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.exception,e,"SAN");
		}
		return mapping.findForward("progress");
	}
	
	
	
}
