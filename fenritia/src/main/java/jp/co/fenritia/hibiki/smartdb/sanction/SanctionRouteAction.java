/*
 * Handles the approval route management screen as a Struts dispatch action: saving a route (add,
 * modify or delete), saving the steps of a route, changing a route's status and reloading the
 * route list. Every write goes through the hierarchy manager from the Sanction singleton. Each
 * write passes the form's generation id and the comma-split "lastUpdDate" tokens, and records
 * audit values in the request before and after the call. Errors come back as JSON written directly
 * to the response. Successful route saves and list reloads rebuild the list data through setData
 * and forward to "_list". setData loads the hierarchy either around one route or by category ids,
 * and exposes it as request attributes.
 */
package jp.co.fenritia.hibiki.smartdb.sanction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.audit.AuditBean;
import jp.co.fenritia.hibiki.audit.AuditConfig;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.hibiki.smartdb.sanction.common.SanctionAction;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionLevel;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRoute;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRouteApproval;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRouteBranch;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRouteBranchDetail;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRouteHierarchy;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRouteLevel;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRouteOptions;
import jp.co.fenritia.hibiki.smartdb.sanction.exception.SanctionException;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * 功能：稟議管理/ルート管理 Action
 *
 */
public class SanctionRouteAction extends SanctionAction {

	/*
	 * (非 Javadoc)
	 * @see jp.co.fenritia.hibiki.smartdb.sanction.common.SanctionAction#defaultFunctionName()
	 */
	@Override
	public String defaultFunctionName() {
		// Method run when the request names no function; it only forwards to the list screen.
		return "list";
	}

	/**
	 * ルート保存メソッド
	 *
	 * @param mapping mapping
	 * @param form form
	 * @param request request
	 * @param response response
	 * @return ActionForward
	 * @throws Exception
	 */
	public ActionForward saveRoute(
			ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response)
	throws Exception {
		SanctionRouteForm sform = (SanctionRouteForm) form;
		SanctionRoute route = new SanctionRoute();

		String [] approvalSpecLevelIdList=null;
		//承認
		if (sform.isSpecLevelsRadio()) {
			// The checked special levels are joined into one comma string, so ["3","7"] becomes
			// "3,7". If none are sent, the form keeps its previous value.
			approvalSpecLevelIdList = request.getParameterValues("specLevel");
			if(approvalSpecLevelIdList != null && approvalSpecLevelIdList.length > 0){
				String idStr = approvalSpecLevelIdList[0];
				if(approvalSpecLevelIdList.length > 1){
					for(int i = 1; i < approvalSpecLevelIdList.length; i++){
						idStr += "," + approvalSpecLevelIdList[i];
					}
				}
				sform.setApprovalSpecLevelIds(idStr);
			}
		}

		// This must run after the special-level ids are stored, because setRouteByForm copies them
		// into the route options.
		setRouteByForm(route, sform);

		SanctionRouteHierarchyManager manger = Sanction.getInstance().getSanctionRouteHierarchyManager();

		JSONObject resultJson = new JSONObject();
		// splitPreserveAllTokens keeps empty tokens, so "a,,b" gives ["a","","b"]. A missing
		// parameter gives null.
		String[] lastUpdDate = StringUtils.splitPreserveAllTokens(
				request.getParameter("lastUpdDate"), ",");
		try {
			// ユーザー操作ログ用値をリクエストパラメータに設定
			AuditUtil.setAuditValueToRequest(request,
					AuditConfig.AuditField.operation, "sanRouteHieSave",
					"SAN");
			AuditUtil.setAuditValueToRequest(request,
					AuditConfig.AuditField.objective, String.valueOf(route
							.getParentId()), "SAN");
			// For an add, the target logged here is the form's route id before the new id exists;
			// the form's default is -1.
			AuditUtil.setAuditValueToRequest(request,
					AuditConfig.AuditField.target, String.valueOf(route
							.getRouteId()), "SAN");

			// updateFlg 2 deletes, 1 adds and 3 modifies. The branch and branch-detail lists are
			// built only for add and modify. Any other value makes no manager call but still logs
			// OK and reloads the list.
			if(sform.getUpdateFlg() == 2){
				manger.deleteRoute(sform.getRouteId(), route.getGenerationId(), lastUpdDate);
			}else if(sform.getUpdateFlg() == 1){
				long newRouteId = manger.newSanctionRoute(route, getSanctionBranch(sform,request), getSanctionBranchDetail(sform,request), route.getGenerationId(), lastUpdDate);
				// The new id is written back to the form so that setData can load the hierarchy
				// around the route just created.
				sform.setRouteId(newRouteId);
			}else if(sform.getUpdateFlg() == 3){
				manger.modifySanctionRoute(route, getSanctionBranch(sform,request), getSanctionBranchDetail(sform,request), route.getGenerationId(), lastUpdDate);
			}

			// ユーザー操作ログ用値を設定
			AuditUtil.setAuditValueToRequest(request,
					AuditConfig.AuditField.result, AuditBean.OperationResult.OK,
					"SAN");
			// After a delete (updateFlg 2), setData only sets lastUpdDate and afterDel, then
			// returns.
			setData(request, sform);
		} catch (SanctionException e) {
			e.setObjectType("route");
			// The update flag is mapped onto the exception's operation type before its view
			// message is read: 1 to 1, 2 to 2, 3 to 6, and anything else to 5.
			switch (sform.getUpdateFlg()){
			case 1:
				e.setOperationType(1);
				break;
			case 2:
				e.setOperationType(2);
				break;
			case 3:
				e.setOperationType(6);
				break;
			default:
				e.setOperationType(5);
				break;
			}

			AuditUtil.setAuditValueToRequest(request,
					AuditConfig.AuditField.exception, e, "SAN");

			resultJson.put("errMsg", e.getMsgToView());
			// resetBuffer drops any buffered output so the body holds only the error JSON.
			// Returning null tells Struts the response is already complete.
			response.resetBuffer();
			response.setContentType("application/json;charset=UTF-8");
			response.getWriter().write(resultJson.toString());
			response.flushBuffer();
			return null;
		}
		return mapping.findForward("_list");
	}

	/**
	 * ステップ情報更新
	 * 同時に複数条件入力も保存
	 * @param mapping mapping
	 * @param form form
	 * @param request request
	 * @param response response
	 * @return ActionForward
	 * @throws Exception
	 */
	public ActionForward updateStepsInfo(
			ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response)
	throws Exception {

		SanctionRouteForm sform = (SanctionRouteForm) form;
		// Each entry in stepList is expected to carry routeId, levelId, stepId, confirmType and
		// levelType.
		String stepList = request.getParameter("stepList");
		// This parameter is optional. Its entries carry routeId, levelId, conTitle, conConfirmFlg
		// and conGids, and they are matched to steps by routeId and levelId.
		String sepcConInfoList = request.getParameter("sepcConInfoList");
		JSONObject result = new JSONObject();

		// ユーザー操作ログ用値をリクエストパラメータに設定
		AuditUtil.setAuditValueToRequest(request,
				AuditConfig.AuditField.operation, "sanConfirmSave",
				"SAN");
		AuditUtil.setAuditValueToRequest(request,
				AuditConfig.AuditField.objective, String
						.valueOf(sform.getRouteId()), "SAN");

		// 稟議ステップ情報の取得
		if(StringUtils.isNotEmpty(stepList)){
			JSONArray objArray = JSONArray.fromString(stepList);
			JSONArray specInfos = new JSONArray();
			if(StringUtils.isNotEmpty(sepcConInfoList)){
				specInfos = JSONArray.fromString(sepcConInfoList);
			}
			int size = objArray.length();
			int length = specInfos.length();
			List<SanctionRouteLevel> list =new ArrayList<SanctionRouteLevel>();
			for(int i = 0; i < size; i++){
				SanctionRouteLevel step = new SanctionRouteLevel();
				JSONObject obj = (JSONObject) objArray.get(i);
				long routeId = obj.getLong("routeId");
				long levelId = obj.getLong("levelId");
				// Only steps that belong to the form's route are saved; entries for any other
				// route are skipped.
				if(routeId == sform.getRouteId()){
					long stepId = obj.getLong("stepId");
					// A positive stepId marks an existing step to update (flag 3). Otherwise the
					// step is inserted (flag 1) with id -1.
					if(stepId > 0){
						//ステップ情報を更新
						step.setUpdateFlg(3);
						step.setRouteLevelId(stepId);
					}else{
						//ステップ情報を新規追加
						step.setUpdateFlg(1);
						//新規の場合は-1を設定する
						step.setRouteLevelId(-1L);
					}
					step.setRouteId(routeId);
					step.setLevelId(levelId);
					step.setConfirmType(obj.getInt("confirmType"));
					// 0－通常、1－特別
					if(obj.getInt("levelType") == 0){
						step.setSpecLevel(false);
					}
					else {
						step.setSpecLevel(true);
					}


					// Every special entry whose route and level match is applied, so when several
					// match, the last one wins.
					for(int j=0; j < length; j++){
						JSONObject specInfo = (JSONObject) specInfos.get(j);
						if(specInfo.getLong("routeId") == routeId && specInfo.getLong("levelId") == levelId){
							step.setSpecConfirmTitle(specInfo.getString("conTitle"));
							step.setSpecConfirmFlg(specInfo.getInt("conConfirmFlg"));
							step.setSpecGid(specInfo.getString("conGids"));
						}
					}
					list.add(step);
				}
			}
			// The list is never null here. An empty list gives status 1, meaning there was nothing
			// to save.
			if(list != null && list.size() > 0){

				SanctionRouteHierarchyManager manger = Sanction.getInstance().getSanctionRouteHierarchyManager();
				Map<String, Long> newStepIdMap = new HashMap<String, Long>();

				try {
					// The returned map holds the ids of newly inserted steps. Its keys and values
					// are sent back to the client as "rId_lId" and "stepId".
					newStepIdMap = manger.saveSanctionRouteLevel(list, sform.getGenerationId(), StringUtils.splitPreserveAllTokens(
									request.getParameter("lastUpdDate"), ","));

					result.put("status", 0);
					// The fresh comma-joined update timestamps let the client send a current
					// lastUpdDate on its next save.
					result.put("updDate", getMaxUpdDateStr(sform.getGenerationId()));

					// ユーザー操作ログ用値を設定
					AuditUtil.setAuditValueToRequest(request,
							AuditConfig.AuditField.result,
							AuditBean.OperationResult.OK, "SAN");
				} catch (SanctionException e) {
					// Response status codes are 0 for saved, -1 for a manager error and 1 for
					// nothing to save.
					result.put("status", -1);
					e.setObjectType("confirm");
					e.setOperationType(5);
					result.put("errMsg", e.getMsgToView());

					AuditUtil.setAuditValueToRequest(request,
							AuditConfig.AuditField.exception, e, "SAN");
				}

				// On an exception the map stays as the empty one created above, so "newIds" is
				// left out of the result.
				JSONArray newIds = new JSONArray();

				if(!newStepIdMap.isEmpty()){
					JSONObject newStep;
					for(Iterator<?> it = newStepIdMap.entrySet().iterator(); it.hasNext(); ){
						newStep = new JSONObject();
						Map.Entry entry = (Map.Entry) it.next();

						newStep.put("rId_lId", entry.getKey().toString());
						newStep.put("stepId", entry.getValue().toString());

						newIds.put(newStep);
					}
					result.put("newIds", newIds);
				}

			}
			else {
				result.put("status", 1);
			}
		}
		else {
			result.put("status", 1);
		}

		response.resetBuffer();
		response.setContentType("application/json;charset=UTF-8");
		response.getWriter().write(result.toString());
		response.flushBuffer();

		return null;
	}

	/**
	 * ルート状態変更
	 *
	 * @param mapping mapping
	 * @param form form
	 * @param request request
	 * @param response response
	 * @return ActionForward
	 * @throws Exception
	 */
	public ActionForward changeRouteStatus(
			ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response)
	throws Exception {
		SanctionRouteForm sform = (SanctionRouteForm) form;

		SanctionRoute route = new SanctionRoute();
		// Status changes are always sent as updates (flag 3), carrying only the route id, status
		// and generation.
		route.setUpdateFlg(3);
		route.setRouteId(sform.getRouteId());
		route.setStatus(sform.getRouteStatus());
		route.setGenerationId(sform.getGenerationId());

		// ユーザー操作ログ用値をリクエストパラメータに設定
		AuditUtil.setAuditValueToRequest(request,
				AuditConfig.AuditField.operation, "sanConfirmSave",
				"SAN");
		AuditUtil.setAuditValueToRequest(request,
				AuditConfig.AuditField.objective, String
						.valueOf(sform.getRouteId()), "SAN");

		SanctionRouteHierarchyManager manger = Sanction.getInstance().getSanctionRouteHierarchyManager();

		try {
			manger.updateRouteStatic(route , route.getGenerationId(), StringUtils.splitPreserveAllTokens(
					request.getParameter("lastUpdDate"), ","));

			// ユーザー操作ログ用値を設定
			AuditUtil.setAuditValueToRequest(request,
					AuditConfig.AuditField.result, AuditBean.OperationResult.OK,
					"SAN");
		} catch (SanctionException e) {
			e.setObjectType("routestatic");
			e.setOperationType(6);
			JSONObject resultJson = new JSONObject();
			resultJson.put("errMsg", e.getMsgToView());

			AuditUtil.setAuditValueToRequest(request,
					AuditConfig.AuditField.exception, e, "SAN");

			response.resetBuffer();
			response.setContentType("application/json;charset=UTF-8");
			response.getWriter().write(resultJson.toString());
			response.flushBuffer();
			return null;
		}

		// No response body is written on success.
		return null;
	}

	/**
	 * ルート一覧画面表示
	 * @param mapping mapping
	 * @param form form
	 * @param request request
	 * @param response response
	 * @return ActionForward
	 * @throws Exception
	 */
	public ActionForward list(
			ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response)
	throws Exception {
		// No data is loaded here; the list contents come from refreshList.
		return mapping.findForward("list");
	}

	/**
	 * 一覧再取得(save/del/add 実行成功時、が強制一覧再取得)
	 * @param mapping mapping
	 * @param form form
	 * @param request request
	 * @param response response
	 * @return ActionForward
	 * @throws Exception
	 */
	public ActionForward refreshList(
			ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response)
	throws Exception {
		SanctionRouteForm sform = (SanctionRouteForm) form;

		JSONObject result = new JSONObject();
		try {
			// ユーザー操作ログ用値をリクエストパラメータに設定
			AuditUtil.setAuditValueToRequest(request,
					AuditConfig.AuditField.operation, "sanRouteHieList",
					"SAN");
			AuditUtil.setAuditValueToRequest(request,
					AuditConfig.AuditField.objective, String
							.valueOf(sform.getGenerationId()), "SAN");

			setData(request, sform);
			result.put("status", "OK");

			// ユーザー操作ログ用値を設定
			AuditUtil.setAuditValueToRequest(request,
					AuditConfig.AuditField.result, AuditBean.OperationResult.OK,
					"SAN");
		} catch (SanctionException e) {
			// On error the page still forwards to "_list". It gets hasErr and errMsg as request
			// attributes and "ERR" in the header.
			request.setAttribute("hasErr", true);
			result.put("status", "ERR");
			e.setObjectType("route");
			e.setOperationType(3);
			request.setAttribute("errMsg", e.getMsgToView());

			AuditUtil.setAuditValueToRequest(request,
					AuditConfig.AuditField.exception, e, "SAN");
		}
		// The status goes in the X-JSON header because the body is rendered by the "_list"
		// forward.
		response.setHeader("X-JSON", result.toString());
		return mapping.findForward("_list");
	}

	/**
	 * 最大更新日時取得
	 *
	 * @param generationId
	 * @return String
	 */
	private String getMaxUpdDateStr(int generationId) throws SanctionException{
		SanctionRouteHierarchyManager manger = Sanction.getInstance().getSanctionRouteHierarchyManager();
		StringBuilder updDate = new StringBuilder();
		// The manager's timestamps are joined with commas, so ["a","b"] gives "a,b" and an empty
		// array gives "". saveRoute and the other writes split this same format.
		String[] ud = manger.getMaxUpdDate(generationId);
		for (int i = 0; i < ud.length; i++) {
			updDate.append(ud[i]);
			if (i < ud.length - 1) {
				updDate.append(",");
			}
		}
		return updDate.toString();
	}

	/**
	 * 各種データ設定
	 *
	 * @param request
	 * @param form
	 * @throws SanctionException
	 *
	 */
	@SuppressWarnings("unchecked")
	private void setData(HttpServletRequest request, SanctionRouteForm form) throws SanctionException {
		int generationId = form.getGenerationId();
		boolean isActiveGen = true;
		// isActiveGen is false when the form's generation differs from the active account
		// generation.
		if(generationId != Sanction.getInstance().getAccountGenerationManager().getActiveAccountGenerationId()){
			isActiveGen = false;
		}

		//最大更新日設定
		request.setAttribute("lastUpdDate", getMaxUpdDateStr(generationId));
		//削除の場合
		if(form.getUpdateFlg() == 2){
			request.setAttribute("afterDel" , true);
			return;
		}

		SanctionRouteHierarchyManager manger = Sanction.getInstance().getSanctionRouteHierarchyManager();
		int defaultSort = 9;
		// Each comma-separated category token must parse as a long when the category branch is
		// taken.
		String[] cIds = form.getCategoryIds().split(",");
		SanctionRouteHierarchy routeHierarchy;
		// Loading is based on a single route only when a route id is set and no categories are
		// given; otherwise it loads by category.
		if((form.getRouteId() > 0) && StringUtils.isEmpty(form.getCategoryIds())){
			//指定ルートを基準
			int depth = 1;
			String strDepth = request.getParameter("depth");
			if(!StringUtils.isEmpty(strDepth)){
				depth = Integer.valueOf(strDepth);
			}
			// A depth above 1 switches to the top route of the tree. Depth is reset to 1, the
			// parent to 0, and the top route's option type is copied into the form.
			if(depth > 1){
				//最上位のルートを基準にする
				SanctionRoute route = manger.getTopRoute(form.getRouteId(), generationId);
				form.setRouteId(route.getRouteId());
				depth = 1;
				form.setParentRouteId(0);
				form.setOptionType(route.getOptionType());
			}
			routeHierarchy = manger.getSanctionRouteHierarchy(form.getRouteId(), depth, generationId);

		}else{
			//カテゴリで取得
			Long[] catgoryIDs = new Long[cIds.length];
			for(int i = 0; i < cIds.length; i++){
				catgoryIDs[i] = Long.parseLong(cIds[i]);
			}
			// The category load passes sort 9, -1 and the current page, and it flags the request
			// with isGetList.
			routeHierarchy = manger.getSanctionRouteHierarchy(generationId, defaultSort, catgoryIDs, -1L, form.getCurPage());
			request.setAttribute("isGetList" , true);
		}

		//検索結果のデフォルト設定
		boolean optionAllChecked = SanctionConfig.getDefaultRouteOptionAllChecked();
		//number of routes
		int allRoutesNum = routeHierarchy.getRouteCount();
		//number of one page
		int numOnePage = SanctionConfig.getDefaultRoutePageSize();
		// Page count rounds up: 25 routes at 10 per page gives 2, and the remainder 5 adds one
		// page, for 3.
		int routePages = allRoutesNum / numOnePage;
		if(allRoutesNum % numOnePage != 0) routePages++;

		//check curpage number
		if(form.getCurPage() > routePages) form.setCurPage(routePages);
		//levels
		request.setAttribute("levelList", routeHierarchy.getLevels()==null ? new ArrayList<SanctionLevel>() : routeHierarchy.getLevels());
		//normal levels and special levels
		List<SanctionLevel> normalLevels = new ArrayList<SanctionLevel>();
		List<SanctionLevel> specLevels = new ArrayList<SanctionLevel>();
		if (routeHierarchy.getLevels() != null) {
			for (SanctionLevel level : routeHierarchy.getLevels()) {
				// Levels of type 0 are normal; every other type goes to the special list.
				if (level.getType() == 0)
					normalLevels.add(level);
				else
					specLevels.add(level);
			}
		}
		request.setAttribute("normalLevelList", normalLevels);
		request.setAttribute("specLevelList", specLevels);
		request.setAttribute("routeList", routeHierarchy.getRoutes()==null ? new ArrayList<SanctionRoute>() : routeHierarchy.getRoutes());
		// Null levels, routes or confirm info are replaced by empty collections. Finish steps and
		// the branch maps are passed on as returned.
		request.setAttribute("routeLevelMap", routeHierarchy.getConfirmInfo()==null ? new HashMap<>() : routeHierarchy.getConfirmInfo());
		request.setAttribute("finishSteps", routeHierarchy.getFinishSteps());
		request.setAttribute("branchParentMap", routeHierarchy.getBranchs());
		request.setAttribute("branchesMap", routeHierarchy.getBranchDetails());
		request.setAttribute("allRoutesNum", allRoutesNum);
		request.setAttribute("NumOnePage", numOnePage);
		request.setAttribute("isActiveGen", isActiveGen);
		request.setAttribute("optionAllChecked", optionAllChecked);
	}

	/**
	 *分岐を取得
	 * @param form
	 * @param request
	 * @return
	 * @throws Exception
	 */
	private SanctionRouteBranch getSanctionBranch(SanctionRouteForm form, HttpServletRequest request) throws Exception{

		SanctionRouteBranch branch = new SanctionRouteBranch();
		// For option type "1" a branch is saved. A positive branchRouteId updates it; otherwise it
		// is inserted with id -1. branchType and defaultRoute must parse as numbers.
		if(Integer.toString(1).equals(request.getParameter("optionType"))){
			Long rid = Long.parseLong(request.getParameter("branchRouteId"));
			if(rid != null && rid > 0){
				//保存
				branch.setUpdateFlg(3);
			}
			else {
				//新規
				rid = Long.valueOf(-1);
				branch.setUpdateFlg(1);
			}
			branch.setRouteId(rid);
			branch.setGenerationId(form.getGenerationId());
			branch.setTitle(request.getParameter("branchTitle"));
			branch.setType(Integer.parseInt(request.getParameter("branchType")));
			branch.setDefaultRouteId(Long.parseLong(request.getParameter("defaultRoute")));
		}
		else {
			// For any other option type, an existing branch (id above 0) is marked for deletion.
			// Otherwise null is returned, meaning there is no branch change.
			Long rid = Long.parseLong(request.getParameter("branchRouteId"));
			if(rid <= 0){
				return null;
			}
			branch.setRouteId(rid);
			//削除
			branch.setUpdateFlg(2);
			branch.setGenerationId(form.getGenerationId());
		}

		return branch;
	}

	/**
	 * 分岐先を取得
	 * @param form
	 * @param request
	 * @return
	 * @throws Exception
	 */
	private List<SanctionRouteBranchDetail> getSanctionBranchDetail(SanctionRouteForm form, HttpServletRequest request) throws Exception{
		List<SanctionRouteBranchDetail> branches = new ArrayList<SanctionRouteBranchDetail>();

		//削除の分岐先
		String[] delRouteIds = request.getParameterValues("del_brRoute");
		// Ids listed in del_brRoute become deletions when positive; others are dropped.
		if (delRouteIds != null && delRouteIds.length > 0) {
			int l = delRouteIds.length;
			for (int i = 0; i < l; i++) {
				//有効
				Long rid = Long.parseLong(delRouteIds[i]);
				if (rid != null && rid> 0) {
					SanctionRouteBranchDetail br = new SanctionRouteBranchDetail();
					br.setRouteId(rid);
					br.setGenerationId(form.getGenerationId());
					br.setUpdateFlg(2);
					branches.add(br);
				}
			}
		}

		String[] updRouteIds = request.getParameterValues("upd_brRoute");
		if (updRouteIds != null && updRouteIds.length > 0) {
			int l = updRouteIds.length;
			for (int i = 0; i < l; i++) {
				Long rid = Long.parseLong(updRouteIds[i]);
				if (rid != null) {
					SanctionRouteBranchDetail br = new SanctionRouteBranchDetail();
					br.setRouteId(rid);
					br.setGenerationId(form.getGenerationId());
					// With option type 1, positive ids update and others insert. Fields are read
					// from prefixed parameters, so id -2 reads "br-2_sort", "br-2_para1" and
					// "br-2_para2". With any other type, existing details are deleted and new ones
					// are ignored.
					if(form.getOptionType() == 1){
						//新規or更新
						if(rid > 0){
							br.setUpdateFlg(3);
						}
						else {
							br.setUpdateFlg(1);
						}
						br.setSort(Integer.parseInt(request.getParameter(getBranchPreFix(rid)+ "sort")));
						br.setParam1(request.getParameter(getBranchPreFix(rid)+ "para1"));
						br.setParam2(request.getParameter(getBranchPreFix(rid)+ "para2"));
						branches.add(br);
					}
					else {
						//削除or無視
						if(rid > 0) {
							br.setUpdateFlg(2);
							branches.add(br);
						}
					}
				}
			}
		}

		return branches;
	}

	/**
	 * カスタムのプレフィクスを取得
	 *
	 * @param rid
	 * @return String
	 */
	private String getBranchPreFix(long rid){
		// Builds the per-branch parameter prefix, so 15 gives "br15_".
		return "br" + Long.toString(rid) + "_";
	}

	/**
	 * 経路をFormにより設定
	 * @param route
	 * @param form
	 */
	private void setRouteByForm(SanctionRoute route, SanctionRouteForm form){
		route.setRouteId(form.getRouteId());
		route.setParentId(form.getParentRouteId());
		route.setUpdateFlg(form.getUpdateFlg());
		route.setCategoryId(form.getRouteCategoryId());
		route.setRouteTitle(form.getRouteTitle());
		route.setGenerationId(form.getGenerationId());
		route.setOptionType(form.getOptionType());

		SanctionRouteApproval routeApproval=new SanctionRouteApproval();
		routeApproval.setRouteId(form.getRouteId());
		routeApproval.setGenerationId(form.getGenerationId());

		SanctionRouteOptions routeOptions=new SanctionRouteOptions();
		routeOptions.setRouteId(form.getRouteId());
		routeOptions.setGenerationId(form.getGenerationId());

		// Approval flags and special-level ids are copied only for option type 0. Other types get
		// approval and option objects that carry only the route and generation ids.
		if(form.getOptionType()==0){
			routeApproval.setPrincipalApproval(form.isPrincipalApproval());
			routeApproval.setSelfApproval(form.isSelfApproval());
			routeOptions.setApprovalSpecLevelIds(form.getApprovalSpecLevelIds());
		}

		route.setRouteApproval(routeApproval);
		route.setRouteOptions(routeOptions);
	}
}
