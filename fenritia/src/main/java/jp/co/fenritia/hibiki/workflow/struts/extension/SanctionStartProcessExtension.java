/*
 * Adds sanction (approval route) handling to the workflow process start screens and start hooks.
 * beforeStart and beforeStartWithDocument load the route map for the process definition for the
 * active account generation and store it as the "routeMap" request attribute. When routes exist,
 * they also resolve a start group ID, store it as "startGroupId" and validate it.
 * prepareStart(WfStartedProcess, HttpServletRequest) later reads both attributes to insert the
 * record linking the instance to its start group, so it depends on a before-start call having run
 * on the same request. The remaining helpers read the first sanction-route activity of the latest
 * revision to find default or selectable start groups, and canStartProcess checks each route's
 * progress for a proposed start group.
 */
package jp.co.fenritia.hibiki.workflow.struts.extension;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.account.synchronize.Acct;
import jp.co.fenritia.hibiki.api.workflow.StartProcessOptions;
import jp.co.fenritia.hibiki.smartdb.api.service.ServerService;
import jp.co.fenritia.hibiki.smartdb.sanction.Sanction;
import jp.co.fenritia.hibiki.smartdb.sanction.SanctionRouteProcessManager;
import jp.co.fenritia.hibiki.smartdb.sanction.dao.SanctionRouteProcessDAO;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionOrg;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRouteHierarchy;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRouteIPRC;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRouteProcess;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRouteProgress;
import jp.co.fenritia.hibiki.smartdb.sanction.exception.SanctionException;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcess;
import jp.co.fenritia.hibiki.workflow.process.WfActivityDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionFacade;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionManager;
import jp.co.fenritia.hibiki.workflow.smartdb.WfActivity_SanctionRoute;
import jp.co.fenritia.hibiki.workflow.smartdb.WorkflowDocumentForm;
import jp.co.fenritia.hibiki.workflow.struts.StartConfirmForm;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.service.SmartdbUtil;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

public class SanctionStartProcessExtension implements StartProcessExtension {
	/**
	 * Result of confirmStartGroupAndRoute: a SanctionException gives FAILED_TO_CONFIRM, a null
	 * expansion gives NOT_IN_HIERARCHY, an empty one gives NOT_IN_STEP, and anything else gives
	 * NORMAL.
	 */
	public static enum ConfirmResult {
		/**
		 * 成功
		 */
		NORMAL,

		/**
		 * 稟議起票グループが辿り先組織階層に無い
		 */
		NOT_IN_HIERARCHY,

		/**
		 * 稟議起票グループが辿り先組織階層の中にあるが、可決済みもしくは組織所属段の中に無い
		 */
		NOT_IN_STEP,

		/**
		 * ルートを辿る時にエラーが発生した
		 */
		FAILED_TO_CONFIRM
	}

	private static Log log = LogFactory.getLog(SanctionStartProcessExtension.class);

	@Override
	public void beforeStart(long processDefId, ActionMapping mapping,
			ActionForm _form, HttpServletRequest request,
			HttpServletResponse response, ActionMessages messages) {
		if(!Sanction.isEnabled()){
			return;
		}

		// 先に、稟議機能を使ったワークフローのための起票画面を呼ぶセット
		int generationId = Sanction.getInstance().getAccountGenerationManager().getActiveAccountGenerationId();
		Map<Long, SanctionRouteHierarchy> routeMap = _beforeStart(processDefId, generationId, mapping, _form, request, response);

		// An empty map skips start-group resolution and validation, and "startGroupId" is then
		// never set. The map is empty when there are no routes.
		if(routeMap.size() > 0) {
			// This path expects a StartConfirmForm; any other form type fails here with a
			// ClassCastException.
			StartConfirmForm form = (StartConfirmForm)_form;
			int processNum = form.getNumber();
			// getStartGroupId gives 0 when no "startGroup_<number>" parameter was posted, and 0 is
			// still stored, so prepareStart reads it as the start group.
			int startGroupId = getStartGroupId(request, processNum);
			request.setAttribute("startGroupId", Integer.valueOf(startGroupId));
			if(startGroupId == 0){
				log.warn("Some error occured causing startGroupId to be 0. " +
						"processNum:" + processNum +". processDefId: " + processDefId);
			}

			// The ActionMessages variant: a rejected group is added to messages under the
			// "startGroup" property.
			validateInput(startGroupId, generationId, routeMap, messages);
		}
	}

	/**
	 * Stores the route map under "routeMap" for every call, empty or not; isProcessContainsRoutes
	 * reads it back when the instance is prepared.
	 */
	protected Map<Long, SanctionRouteHierarchy> _beforeStart(long processDefId, int generationId, ActionMapping mapping,
			ActionForm _form, HttpServletRequest request,
			HttpServletResponse response) {
		Map<Long, SanctionRouteHierarchy> routeMap =
				getSanctionRouteMap(processDefId, generationId);
		request.setAttribute("routeMap", routeMap);
		return routeMap;
	}

	/**
	 * 稟議ルートのルート階層と組織階層のマップを取得
	 * @param processDefId
	 * @return
	 */
	private Map<Long, SanctionRouteHierarchy> getSanctionRouteMap(long processDefId, int generationId) {
		SanctionRouteProcessManager manager =
				Sanction.getInstance().getSanctionRouteProcessManager();
		// On SanctionException the error is logged and rethrown unchecked, so a failure is not
		// treated as having no routes.
		Map<Long, SanctionRouteHierarchy> routeMap = new HashMap<Long, SanctionRouteHierarchy>();
		try {
			routeMap = manager.getRouteExpandInfoWithoutOwner(processDefId, generationId);
		} catch (SanctionException e) {
			log.error("Failed to getRouteExpandInfoWithoutOwner, " +
					"processDefId: " + processDefId +", generationId: " + generationId, e);
			throw new IllegalStateException("Failed to getRouteExpandInfoWithoutOwner, " +
					"processDefId: " + processDefId +", generationId: " + generationId, e);
		}
		return routeMap;
	}

	/**
	 * Uses the currently active generation; prepareStart(WfStartedProcess, Account) relies on this
	 * because it has no request to read a generation from.
	 */
	private Map<Long, SanctionRouteHierarchy> getSanctionRouteMap(long processDefId) {
		int generationId = Sanction.getInstance().getAccountGenerationManager().getActiveAccountGenerationId();
		return getSanctionRouteMap(processDefId, generationId);
	}

	@Override
	public void beforeStartWithDocument(long processDefId, ActionMapping mapping,
			ActionForm _form, HttpServletRequest request,
			HttpServletResponse response, List<String> checkErrors) {

		if(!Sanction.isEnabled()){
			return;
		}

		// 先に、稟議機能を使ったワークフローのための起票画面を呼ぶセット
		int generationId = Sanction.getInstance().getAccountGenerationManager().getActiveAccountGenerationId();
		Map<Long, SanctionRouteHierarchy> routeMap = _beforeStart(processDefId, generationId, mapping, _form, request, response);
		if(routeMap.size() > 0) {
			String startProcessNo = request.getParameter("startProcessNo");
			// Integer.parseInt throws NumberFormatException when "startProcessNo" is missing or
			// not numeric, so the document start screen must always post it.
			int processNum = Integer.parseInt(startProcessNo);
			int startGroupId = getStartGroupId(request, processNum);
			// When no group was posted and a saved record exists (recordId > 0), the start group
			// is derived from the record or the starter's primary group via getDefaultStartGroups.
			if(startGroupId == 0){
				WorkflowDocumentForm actionForm = (WorkflowDocumentForm)_form;
				long recordId = actionForm.getRecordId();
				if(recordId > 0){
					Account account = SessionValidator.getAccount(request);
					AccountList startGroups = getDefaultStartGroups(processNum, recordId, account);
					// A candidate is used only when exactly one is found; none or two leave 0, and
					// the warning below is logged.
					if(startGroups.size() == 1){
						startGroupId = startGroups.getId(0);
					}
				}
			}
			request.setAttribute("startGroupId", Integer.valueOf(startGroupId));

			if(startGroupId == 0){
				log.warn("Some error occured causing startGroupId to be 0. " +
						"processNum:" + processNum +". processDefId: " + processDefId);
			}

			// The List variant: a rejected group is added to checkErrors as resolved message text
			// instead of a message key.
			validateInput(startGroupId, generationId, routeMap, checkErrors);
		}
	}

	/**
	 * Rejects the group when the lookup throws (logged, leaving startGroup null), when no account
	 * is returned, or when the account is a user or invalidated; any other account type passes
	 * with no message.
	 */
	protected void validateInput(int startGroupId, int generationId,
			Map<Long, SanctionRouteHierarchy> routeMap, Object messages) {
		Account startGroup = null;
		try {
			startGroup = Application.getHibikiApplication().getAccountManager().getAccountInstance(startGroupId);
		} catch (Exception e) {
			log.error("Failed to getAccountInstance, id:" + startGroupId);
		}
		// The message tool is used only when messages is a List, to turn the key into text from
		// the "BRD_Sanction" resources.
		HibikiMessageTool msgTool = new HibikiMessageTool();
		if(startGroup == null || startGroup.getType() == Acct.TYPE_USER
				|| startGroup.getType() == Acct.TYPE_INVALIDATE) {
			addMessage(messages, "startGroup", "Error.message.process.notValidStartGroup", msgTool);
		}
	}

	/**
	 * Dispatches on the runtime type of messages; an object that is neither ActionMessages nor a
	 * List is left unchanged, and the error is dropped.
	 */
	private void addMessage(Object messages, String title, String messageKey, HibikiMessageTool msgTool) {
		if(messages instanceof ActionMessages) {
			ActionMessages actionMessages = (ActionMessages)messages;
			actionMessages.add(title, new ActionMessage(messageKey));
		} else if(messages instanceof List<?>) {
			@SuppressWarnings("unchecked")
			List<String> checkErrors = (List<String>)messages;
			checkErrors.add(msgTool.get(messageKey, "BRD_Sanction"));
		}
	}

	/**
	 * Collects every value posted under "startGroup_<processNum>" into an AccountList, sorts it
	 * with AccountList.sort and returns the ID of the first entry, or 0 when the list is empty.
	 */
	private Integer getStartGroupId(HttpServletRequest request, long processNum) {
		String key = "startGroup_" + processNum;
		AccountList startGroups = new AccountList();
		// Commons Lang join returns null for a null array, so a missing parameter skips the block
		// and yields 0; for example, the values "12" and "7" become "12,7".
		String groupIds = StringUtils.join(request.getParameterValues(key), ',');
		if(groupIds != null) {
			startGroups.addAll(new AccountList(groupIds));
			// The list is marked unsorted before AccountList.sort, so the sort runs and the ID
			// returned is the first entry after sorting, not the first value posted.
			startGroups.setSorted(false);
			AccountList.sort(startGroups, true);
		}
		return Integer.valueOf(startGroups.size() > 0 ? startGroups.getId(0) : 0);
	}

	@Override
	public String getExtraStartTemplates() {
		return "/template/workflow/process/start/SanctionExtraStart.vm";
	}

	@Override
	public String getExtraStartTemplatesWithDocument() {
		return "/template/workflow/process/start/SanctionExtraStartWithDocument.vm";
	}

	/**
	 * insert default data into sanction structure related tables
	 * @param processIns
	 * @param startGroup
	 */
	@Override
	public void prepareStart(WfStartedProcess processIns, Account startGroup){
		if(!Sanction.isEnabled()){
			return;
		}

		// This overload has no request, so it looks the route map up again with the active
		// generation instead of reading the "routeMap" attribute.
		Map<Long, SanctionRouteHierarchy> routeMap = getSanctionRouteMap(processIns.getProcessDefinition().getId());
		if(routeMap == null){
			return;
		}

		// The ID of the given account is stored as the start group, without the validation that
		// the before-start path applies.
		prepareStart(processIns, startGroup.getId());
	}


	@Override
	public void prepareStart(WfStartedProcess processIns, HttpServletRequest request) {
		if(!Sanction.isEnabled()){
			return;
		}

		// A null request inserts nothing, and neither does a request whose "routeMap" attribute is
		// absent or empty.
		if(request != null){
			if(!isProcessContainsRoutes(request)) {
				return;
			}

			// Set by beforeStart or beforeStartWithDocument on this request; it may be 0 when no
			// group was resolved.
			Integer startGroupId = (Integer)request.getAttribute("startGroupId");
			prepareStart(processIns, startGroupId);
		}
	}

	/**
	 * Inserts one SanctionRouteIPRC row that pairs the process instance ID with the start group
	 * ID; a SanctionException is only logged, so callers continue as if the row had been written.
	 */
	private void prepareStart(WfStartedProcess processIns, Integer startGroupId) {
		SanctionRouteProcessManager manager =
				Sanction.getInstance().getSanctionRouteProcessManager();

		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner();
		SanctionRouteIPRC prc = new SanctionRouteIPRC();
		prc.setIprcId(processIns.getId());
		prc.setStartGid(startGroupId);
		try {
			manager.insertRouteIPRC(q, prc);
		} catch (SanctionException e) {
			log.error("Failed to insertRouteIPRC. " +
					"processInsId: " + processIns.getId() + " startGid: " + startGroupId, e);
		}
	}

	/**
	 * True only when the "routeMap" attribute set by _beforeStart is present and non-empty; the
	 * cast relies on that attribute holding the map type _beforeStart stores.
	 */
	protected boolean isProcessContainsRoutes(HttpServletRequest request) {
		Object routeMapObj = request.getAttribute("routeMap");
		if(routeMapObj == null) {
			return false;
		}

		@SuppressWarnings("unchecked")
		Map<Long, SanctionRouteHierarchy> routeMap = (Map<Long, SanctionRouteHierarchy>)routeMapObj;
		return routeMap.size() > 0 ;
	}

	@Deprecated
	public boolean hasSanctionRoute(long processDefId) throws SanctionException {
		if(!Sanction.isEnabled()){
			return false;
		}

		return Sanction.getInstance().getSanctionRouteProcessManager().hasSanctionRoute(processDefId);
	}


	@Override
	public boolean hasSanctionRouteByNum(int processNum) throws SanctionException {
		if(!Sanction.isEnabled()){
			return false;
		}

		// Checks the latest revision with this process number, not a particular revision;
		// loadLatestRevision must find one, or getId() is called on its result.
		long processDefId = (new WfProcessDefinitionManager()).loadLatestRevision(processNum).getId();
		return Sanction.getInstance().getSanctionRouteProcessManager().hasSanctionRoute(processDefId);
	}

	public int getActiveGenerationId() {
		return Sanction.getInstance().getAccountGenerationManager().getActiveAccountGenerationId();
	}

	/**
	 * Returns the primary assigned account first, then the accounts from
	 * getSuperordinateAccountList(1); if a call throws, the error is logged and whatever was
	 * already added is returned.
	 */
	public List<Account> getStarterOwnerGroups(Account account) {
		AccountList result = new AccountList();
		try {
			result.add(account.getPrimaryAssignedAccount());
			AccountList allGroup = account.getSuperordinateAccountList(1);
			if(allGroup != null){
				result.addAll(allGroup);
			}
		} catch (Exception e) {
			log.error("Failed to getPrimaryAssignedAccount for account:" + account);
		}

		result.setSorted(true);
		return result.getObjectList();
	}

	/**
	 * Returns null on any failure to load the binder or the record, after logging it;
	 * getDefaultStartGroups treats null as no candidates.
	 */
	private SmartdbUtil.ExtDocument getItemDoc(long binderId, long recordId) {
		try {
			SmartdbUtil util = new SmartdbUtil(null);
			Binder binder = BRD.getBinderFactory().loadBinder(binderId);
			return util.loadDocument(binder, recordId);
		} catch (Exception e) {
			log.error("failed to load doc in " + recordId, e);
		}
		return null;
	}

	/**
	 * Only the first activity whose individual activity is a WfActivity_SanctionRoute decides. Its
	 * start-default-group flag of 1 gives false, and otherwise its own selectable setting is
	 * returned. A process with no such activity gives false.
	 */
	public boolean isStartWithSelectableGroup(int processNum) {
		WfProcessDefinitionManager man = new WfProcessDefinitionManager();
		WfProcessDefinitionFacade process = man.loadFacade((new WfProcessDefinitionManager()).loadLatestRevision(processNum));

		List<WfActivityDefinition> activityList = process.getActivityUnmodifiableList();
		for(WfActivityDefinition act: activityList) {
			if(act.getIndividualActivity() instanceof WfActivity_SanctionRoute) {
				WfActivity_SanctionRoute individual = (WfActivity_SanctionRoute)act.getIndividualActivity();

				if(individual.getStartDefaultGroupFlag() == 1) {
					return false;
				}

				return individual.isStartWithSelectableGroup();
			}
		}
		return false;
	}

	public boolean hasStartGroupByAccountItem(int processNum) {
		WfProcessDefinitionManager man = new WfProcessDefinitionManager();
		WfProcessDefinitionFacade process = man.loadFacade((new WfProcessDefinitionManager()).loadLatestRevision(processNum));

		List<WfActivityDefinition> activityList = process.getActivityUnmodifiableList();
		for(WfActivityDefinition act: activityList) {
			// Matches on the activity's type code string rather than instanceof, and only the
			// first match counts: a flag of 1 returns true, and anything else stops the loop and
			// returns false.
			if(act.getTypeCode().equals(WfActivity_SanctionRoute.class.getName())) {
				WfActivity_SanctionRoute individual = (WfActivity_SanctionRoute)act.getIndividualActivity();
				if(individual.getStartDefaultGroupFlag() == 1) {
					return true;
				}
				break;
			}
		}

		return false;
	}

	/**
	 * If the first sanction-route activity has a start-default-group flag of 1, the answer comes
	 * only from the record's account item. Otherwise the starter's primary assigned account is
	 * returned as the single default.
	 */
	@Override
	public AccountList getDefaultStartGroups(int processNum, long recordId, Account account) {
		AccountList result = new AccountList();
		WfProcessDefinitionManager man = new WfProcessDefinitionManager();
		WfProcessDefinitionFacade process = man.loadFacade((new WfProcessDefinitionManager()).loadLatestRevision(processNum));

		List<WfActivityDefinition> activityList = process.getActivityUnmodifiableList();
		for(WfActivityDefinition act: activityList) {
			if(act.getIndividualActivity() instanceof WfActivity_SanctionRoute) {
				WfActivity_SanctionRoute individual = (WfActivity_SanctionRoute)act.getIndividualActivity();

				if(individual.getStartDefaultGroupFlag() == 1) {
					String startAccountItem = individual.getStartAccountItem();
					// Null or "-1" means no account item is configured, so an empty list is
					// returned and the primary-group fallback is not used.
					if(startAccountItem == null || startAccountItem.equals("-1")){
						return result;
					}

					// The item reference has the form "<binderId>-<itemId>", e.g. "120-3" gives
					// binder 120 and item 3; this parsing sits outside the try, so a malformed
					// value throws out of the method.
					long binderId = Long.parseLong(startAccountItem.split("-")[0]);
					int itemId = Integer.parseInt(startAccountItem.split("-")[1]);


					SmartdbUtil.ExtDocument doc = getItemDoc(binderId, recordId);
					if(doc != null) {
						try {
							AccountList list = doc.getAccountList(Integer.valueOf(itemId));
							if(list != null) {
								for(int i = 0; i < list.size(); i++) {
									Account candidate = list.getAccount(i);
									// Returns as soon as the first group or project account in the
									// item is found, so the result never holds more than one
									// candidate; a user-only item leaves it empty.
									if(candidate.getType() == Acct.TYPE_GROUP || candidate.getType() == Acct.TYPE_PROJECT) {
										result.add(candidate);
										return result;
									}
								}
							}
						} catch (Exception e) {
							log.error("Failed to the value of accountItem:" + itemId);
						}
					}
					return result;
				}
				// A sanction-route activity whose flag is not 1 ends the search, and later
				// activities are not examined.
				break;
			}
		}

		// Reached when there is no sanction-route activity or its flag is not 1; if the lookup
		// throws, the error is logged and an empty list is returned.
		try {
			result.add(account.getPrimaryAssignedAccount());
		} catch (Exception e) {
			log.error("Failed to getPrimaryAssignedAccount for account:" + account);
		}
		return result;
	}

	/**
	 * 稟議起票グルプの所属する組織の階層と稟議ルートの階層をチェックする
	 * @param routeId
	 * @param generationId
	 * @param startGid
	 * @return ConfirmResult
	 */
	protected ConfirmResult confirmStartGroupAndRoute(long routeId, int generationId, int startGid) {
		SanctionRouteProcessManager manager = Sanction.getInstance().getSanctionRouteProcessManager();
		ConfirmResult ret;
		SanctionRouteHierarchy routeHierarchy = new SanctionRouteHierarchy();
		Map<Long, Map<Integer, SanctionOrg>> gOrg = new HashMap<Long, Map<Integer, SanctionOrg>>();
		Map<Long, Map<Long, SanctionOrg>> expandInfo = null;
		try {
			// 稟議ルートの階層を取得する
			manager.getRouteExpandHierarchy(routeId, generationId, routeHierarchy, gOrg);
			expandInfo = manager.getProcessExpandInfoWithOwner(startGid, routeHierarchy, gOrg);
		} catch (SanctionException e) {
			log.error("Failed to confirmStartGroupAndRoute, " +
					"startGroupId: " + startGid + "routeId: " + routeId, e);
			return ConfirmResult.FAILED_TO_CONFIRM;
		}

		//table にあるが、ステップが存在しない場合
		if (expandInfo == null) {
			return ConfirmResult.NOT_IN_HIERARCHY;

		} else if((expandInfo.size() == 0)||(expandInfo.values().size() == 0)){
			//構造は登録されいるが、本人あるいは自身の上位職を含有しない構造をみつかって、または該当組織段の中に可決済みがある場合
			return ConfirmResult.NOT_IN_STEP;

		} else {//正常の場合
			ret = ConfirmResult.NORMAL;
		}

		return ret;
	}

	/**
	 * Checks run in order: no route on the latest revision allows the start; no options, no start
	 * group, or a user, invalidated or unknown account refuses it; no route-process rows allow it;
	 * otherwise every route's progress is checked.
	 */
	@Override
	public boolean canStartProcess(WfProcessDefinition processDef,
			Account starter, StartProcessOptions options) throws Exception {

		// 稟議ルートが設定されていない場合、常に起票可能
		if(!this.hasSanctionRouteByNum(processDef.getNumber())){
			return true;
		}

		// 稟議が設定されいて、処理を実行するユーザーは起票したがる
		if(options == null){
			return false;
		}

		// 稟議が設定されいて、処理を実行するユーザーは起票したいが、予定起票グルプが設定されていない場合
		if(options.getStartGroup() == null){
			return false;
		}

		// すべてのルートが予定起票グルプに起票可能
		Account startGroup = ServerService.getInsuiteAccount(options.getStartGroup());
		if(startGroup == null || startGroup.getType() == Acct.TYPE_USER
				|| startGroup.getType() == Acct.TYPE_INVALIDATE) {
			return false;
		}
		
		List<SanctionRouteProcess> rpList = SanctionRouteProcessDAO.getInstance().getSanctionRouteProcessList(null, processDef.getId());
		// Routes configured on the activity but with no rows saved for this definition ID still
		// allow the start.
		if(rpList == null || rpList.isEmpty()) {
			return true;
		}

		// The process number from the first row is passed for every route in the loop below.
		int processNumber = (int) rpList.get(0).getProcessnumber();
		SanctionRouteProcessManager manager =
				Sanction.getInstance().getSanctionRouteProcessManager();
		List<SanctionRouteProgress> result = new ArrayList<SanctionRouteProgress>();
		//各ルートについて、予定起票グルプでの稟議ルートの進捗を取得する
		for (SanctionRouteProcess srp : rpList) {
			long routeId = srp.getRouteId();
			long activityId = srp.getActivityId();
			SanctionRouteProgress progress = manager.getSanctionRouteProgress(processDef.getId(), routeId,
					options.getBinderId(), options.getRecordId(), processNumber,
					activityId, starter, startGroup, false);
			result.add(progress);
		}

		// いずれかのルートが未確認エラーまたは起票エラーの場合、起票不可
		for (SanctionRouteProgress sanctionRouteProgress : result) {
			if(sanctionRouteProgress.getRouteState() == SanctionRouteProgress.RouteState.ROUTE_NOCONFIRM_ERROR
					|| sanctionRouteProgress.getRouteState() == SanctionRouteProgress.RouteState.ROUTE_START_ERROR) {
				return false;
			}

		}
		return true;
	}
}
