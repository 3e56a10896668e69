/*
 * Builds workflow process definitions that carry a sanction-route (approval route) activity, and
 * works out who approves at each step of such a route for a given applicant. A definition is
 * either imported from a stored XML template or assembled from fixed activities and keyed arrows,
 * then saved as a draft together with a row linking route and process in one Hibernate
 * transaction. For progress, the organisation tree is flattened into a level → group → org map,
 * the levels are matched against the applicant's chain of parent groups, and the result is
 * combined with per-route confirm settings, delegates and principal approval into per-route org
 * maps. Branch routes are resolved to a leaf by document item values or by the applicant's role in
 * a group, and the chosen leaf's settings become numbered steps. Errors are reported through a
 * RouteState kept in a shared one-entry map rather than thrown.
 */
package jp.co.fenritia.hibiki.smartdb.sanction.impl;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.fenritia.hibiki.account.synchronize.Acct;
import jp.co.fenritia.hibiki.smartdb.sanction.Sanction;
import jp.co.fenritia.hibiki.smartdb.sanction.SanctionRouteProcessForm;
import jp.co.fenritia.hibiki.smartdb.sanction.SanctionRouteProcessManager;
import jp.co.fenritia.hibiki.smartdb.sanction.condition.ChoiceItemConditionMapping;
import jp.co.fenritia.hibiki.smartdb.sanction.condition.NumberItemConditionMapping;
import jp.co.fenritia.hibiki.smartdb.sanction.condition.SanctionConditionMapping;
import jp.co.fenritia.hibiki.smartdb.sanction.dao.SanctionCategoryDAO;
import jp.co.fenritia.hibiki.smartdb.sanction.dao.SanctionDelegationDAO;
import jp.co.fenritia.hibiki.smartdb.sanction.dao.SanctionHierarchyDAO;
import jp.co.fenritia.hibiki.smartdb.sanction.dao.SanctionRouteHierarchyDAO;
import jp.co.fenritia.hibiki.smartdb.sanction.dao.SanctionRouteProcessDAO;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionCategory;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionHierarchy;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionLevel;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionOrg;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionPrcTltSettings;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRoute;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRouteApproval;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRouteBranch;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRouteBranchDetail;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRouteHierarchy;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRouteIPRC;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRouteLevel;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRouteOptions;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRouteProcess;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRouteProgress;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRouteProgress.ApproveCondition;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRouteProgress.ApproveState;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRouteProgress.ConfirmType;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRouteProgress.RouteState;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRouteProgress.SanctionRouteProgressStep;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRouteProgress.StepType;
import jp.co.fenritia.hibiki.smartdb.sanction.exception.SanctionException;
import jp.co.fenritia.hibiki.workflow.Workflow;
import jp.co.fenritia.hibiki.workflow.activity.WfActivity_SimpleRobot;
import jp.co.fenritia.hibiki.workflow.activity.data.PrincipalAndProxyDefinition;
import jp.co.fenritia.hibiki.workflow.authority.ProcessAuthorityManager;
import jp.co.fenritia.hibiki.workflow.instance.PrincipalAndProxy;
import jp.co.fenritia.hibiki.workflow.process.ProcessDefinitionRole;
import jp.co.fenritia.hibiki.workflow.process.WfActivityDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfIndividualActivity;
import jp.co.fenritia.hibiki.workflow.process.WfIndividualActivityUtil;
import jp.co.fenritia.hibiki.workflow.process.WfIndividualSmartDB;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionFacade;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionManager;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionSmartDB;
import jp.co.fenritia.hibiki.workflow.process.WfTransitionArrow;
import jp.co.fenritia.hibiki.workflow.smartdb.BinderRecord;
import jp.co.fenritia.hibiki.workflow.smartdb.WfActivity_DocumentTask;
import jp.co.fenritia.hibiki.workflow.smartdb.WfActivity_SanctionRoute;
import jp.co.fenritia.hibiki.workflow.util.ProcessUtil;
import jp.co.fenritia.hibiki.workflow.util.WfAccountUtil;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.service.SmartdbUtil;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.account.insuite.AccountGroupSuperior;
import jp.co.fenritia.insuite.common.account.insuite.InsuiteAccountManager;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.role.RoleException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.util.MessageResources;
import org.hibernate.Session;
import org.hibernate.StaleObjectStateException;
import org.hibernate.Transaction;
import org.seasar.framework.util.StringUtil;

/**
 * 稟議経路と稟議経路に紐づく申請を管理する
 */
public class SanctionRouteProcessManagerImpl implements
		SanctionRouteProcessManager {

	/**
	 * DAO instances are fetched once when the manager is created and shared by every method, and
	 * each DAO call gets its query runner, connection or session from the caller.
	 */
	private final SanctionRouteProcessDAO srpDao = SanctionRouteProcessDAO
			.getInstance();
	
	private final SanctionRouteHierarchyDAO srhDao = SanctionRouteHierarchyDAO
			.getInstance();
	
	private final SanctionCategoryDAO scDao = SanctionCategoryDAO.getInstance();

	private final SanctionHierarchyDAO shDao = SanctionHierarchyDAO.getInstance();
	
	/**
	 * Static and shared by all instances; used for role-check, account-lookup and document-load
	 * failures.
	 */
	private static Log log = LogFactory.getLog(SanctionRouteProcessManagerImpl.class);

	/**
	 * テンプレートから経路定義を生成する
	 * @param form 稟議経路申請フォーム
	 * @param user 申請者
	 * @return 経路定義
	 * @throws SanctionException
	 */
	private WfProcessDefinitionFacade makeProcessFacadeByTemplate(SanctionRouteProcessForm form, Account user)
			throws SanctionException {

		// 権限チェック
		try {
			// A failing role check is treated the same as a refusal: both end in the same import
			// access-denied error.
			if (ProcessAuthorityManager.canImportDefinition(user) == false) {
				throw new ActionErrorException("process.error.definition.accessDenied.import", "Wf");
			}
		} catch (RoleException e) {
			log.error("role check error!", e);
			throw new ActionErrorException("process.error.definition.accessDenied.import", "Wf");
		}

		// The template's XML is looked up by the form's template id and parsed by
		// ProcessUtil.importXml into an editable facade, so the template itself is never changed.
		String xml = srpDao.getSanctionPrcTltSettingsXml(
				new DatabaseSessionQueryRunner(), form.getTemplateId());
		
		WfProcessDefinitionFacade process = null;
		
		// テンプレートをインポートする
		process = ProcessUtil.importXml(xml);

		// Title and phonetic title from the form replace those stored in the template.
		process.setTitle(form.getTitle());
		process.setPhoneticTitle(form.getPhoneticTitle());
		
		// Indexes are collected first and the activities edited in a second pass; activities are
		// recognised by comparing their type code with the sanction-route class name.
		List<WfActivityDefinition> activityList = process.getActivityUnmodifiableList();
		List<Integer> sanRouteIdxs = new ArrayList<Integer>();
		WfActivityDefinition activity = null;
		for (int i = 0; i < activityList.size(); i++) {
			activity = activityList.get(i);
			if (activity.getTypeCode().equals(WfActivity_SanctionRoute.class.getName())) {
				sanRouteIdxs.add(Integer.valueOf(i));
			}
		}
		
		// A template with no sanction-route activity is refused with code -12, since the route
		// could not be attached anywhere.
		if (sanRouteIdxs.size() == 0) {
			throw new SanctionException(-12);
		}
		
		// 稟議申請アクティビティ
		MessageResources resources = (new HibikiMessageTool()).getMessageResources("BRD_Sanction");
		Locale locale = SessionValidator.getRequestLocale();
		// Every sanction-route activity in the template gets the same title, the form's route id
		// and the same binder setting. With a positive binder id the process is bound to that
		// binder under the variable "doc01", the activity targets "doc01" and its condition
		// mappings start as an empty map; otherwise the process gets empty binder info and the
		// activity no target variable. Binder info is set on the process once per activity, with
		// the same outcome each time.
		for (Integer integer : sanRouteIdxs) {
			int idx = integer.intValue();
			activity = activityList.get(idx);
			
			String activityName = null;
			activityName = resources.getMessage(locale, "activity.button.approve");
			activity.setTitle(activityName);
			
			WfIndividualActivity individual = activity.getIndividualActivity();
			individual = activity.getIndividualActivity();
			WfProcessDefinitionSmartDB binderInfo = null;
			WfIndividualSmartDB instance = null;
			((WfActivity_SanctionRoute) individual).setRouteId(form.getRouteId());
			if (form.getBinderId() != null && form.getBinderId() > 0) {
				binderInfo = new WfProcessDefinitionSmartDB();
				instance = binderInfo.getIndividualSmartDB();
				instance.setBinderId(form.getBinderId());
				instance.setTargetPVarName("doc01");
				process.setBinderInfo(binderInfo);
				((WfActivity_SanctionRoute) individual).setTargetPVarName("doc01");
				((WfActivity_SanctionRoute) individual).setConditionMappings(new HashMap<Long, SanctionConditionMapping>());
			} else {
				binderInfo = new WfProcessDefinitionSmartDB();
				process.setBinderInfo(binderInfo);
				((WfActivity_SanctionRoute) individual).setTargetPVarName(null);
			}
			
			// The edited activity is written back into the facade by its id, so the changes above
			// take effect in the definition.
			process.changeActivity(activity.getId(), activity);
		}

		// 申請者に管理者権限を付与する
		WfAccountUtil.addAdminRole(process, user);

		return process;
	}
	
	/**
	 * 稟議アクティビティを含む経路定義を生成する
	 * @param man 経路定義管理人
	 * @param form 稟議処理申請フォーム
	 * @param user 申請者
	 * @return 経路定義
	 */
	private WfProcessDefinitionFacade makeNormalProcessFacade (
			WfProcessDefinitionManager man, SanctionRouteProcessForm form, Account user){

		// 新規の定義を作成する
		WfProcessDefinition def = man.createLatestRevisionCopy(-1);
		// 定義のコントローラ（これを通して定義の変更をおこなう）
		WfProcessDefinitionFacade	process = man.loadFacade(def);

		// 前提となる経路定義を作成
		makeProcessDefinition(form, process, user);

		// メッセージの取得
		MessageResources resources = (new HibikiMessageTool()).getMessageResources("BRD_Sanction");
		// Builds a fixed graph on a new definition: reapply task (-3), sanction route (-4), deny
		// robot (-5) and regain robot (-6), plus existing activities 1 and 2.
		// makeProcessDefinition must already have run, because the usesStartBinder checks below
		// read the binder info it sets.
		Locale locale = SessionValidator.getRequestLocale();
		// 各種文字列
		String activityName = null;
		String key = null;
		String label = null;
		// 各種アクティビティ
		WfActivityDefinition activity;
		WfIndividualActivity individual;

		// 再申請アクティビティ
		activity = new WfActivityDefinition<WfActivity_DocumentTask>(
				Long.valueOf(-3), WfActivity_DocumentTask.class);
		// The negative ids are only used to find these activities again when the arrows are drawn
		// further down.
		individual = activity.getIndividualActivity();

		activityName = resources.getMessage(locale,	"activity.button.REAPPLY");

		// 文書をとる場合指定しておく
		if (process.getBinderInfo().usesStartBinder()) {
			((WfActivity_DocumentTask) individual).setTargetPVarName("doc01");
		}
		// 作業対象者の設定
		PrincipalAndProxyDefinition pp = (PrincipalAndProxyDefinition) ((WfActivity_DocumentTask) individual)
				.getParticipantList().get(0);
		// The first participant entry is given the process-starter role, so the reapply task goes
		// back to whoever started the process.
		pp
				.setPrincipalRoleIds(new String[] { "jp.co.fenritia.hibiki.workflow.role.ProcessStarter" });

		activity.setTitle(activityName);

		// 再申請ボタン
		key = "APPLY";
		// The key "APPLY" is the same key used on the arrow from this activity to the sanction
		// activity below; CANCEL pairs with the arrow to activity 2.
		label = resources.getMessage(locale,
				"activity.button.REAPPLY");
		((WfActivity_DocumentTask) individual).addHandleButton(label, key,
				"APPLY");

		// キャンセルボタン
		key = "CANCEL";
		label = resources.getMessage(locale,
				"activity.button.CANCEL");
		((WfActivity_DocumentTask) individual)
				.addHandleButton(label, key, null);
		process.addActivity(1, activity);

		// 稟議アクティビティ
		activity = new WfActivityDefinition<WfActivity_SanctionRoute>(
				Long.valueOf(-4), WfActivity_SanctionRoute.class);

		// The sanction activity receives the form's route id and, when a start binder is used, the
		// "doc01" variable before initForNewInstance runs, so both are set when it is initialised.
		activityName = resources.getMessage(locale,
				"activity.button.approve");
		activity.setTitle(activityName);

		individual = activity.getIndividualActivity();
		((WfActivity_SanctionRoute) individual).setRouteId(form.getRouteId());
		// 文書をとるか取らないか
		if (process.getBinderInfo().usesStartBinder()) {
			((WfActivity_SanctionRoute) individual)
					.setTargetPVarName("doc01");
		}
		individual.initForNewInstance(process, activity);
		process.addActivity(2, activity);

		// 否認アクティビティ
		activity = new WfActivityDefinition<WfActivity_SimpleRobot>(
				Long.valueOf(-5), WfActivity_SimpleRobot.class);
		// The deny and regain activities are simple robots with only a title; their outgoing
		// arrows are added below.
		activityName = resources.getMessage(locale,
				"activity.button.deny");
		activity.setTitle(activityName);
		process.addActivity(3, activity);

		// 回収アクティビティ
		activity = new WfActivityDefinition<WfActivity_SimpleRobot>(
				Long.valueOf(-6), WfActivity_SimpleRobot.class);
		activity.setTitle(resources.getMessage(locale,
				"activity.name.REGAIN"));
		process.addActivity(4, activity);

		// アクション矢印
		WfActivityDefinition from = null;
		WfActivityDefinition to = null;
		WfTransitionArrow arrow = null;
		
		// 「申請」から「稟議」
		key = null;
		label = null;
		// The arrow out of activity 1 has no key and no label (both null), so it is the plain
		// transition from the application step into the sanction activity.
		from = process.getActivity(Long.valueOf(1));
		to = process.getActivity(Long.valueOf(-4));
		// キーがない場合はnull
		arrow = process.putArrow(from, to, key);
		arrow.setLabel(label);

		// 「再申請」から「稟議」
		key = "APPLY";
		label = resources.getMessage(locale,
				"activity.button.REAPPLY");
		from = process.getActivity(Long.valueOf(-3));
		to = process.getActivity(Long.valueOf(-4));
		arrow = process.putArrow(from, to, key);
		arrow.setLabel(label);

		// 再申請のキャンセルアクション
		key = "CANCEL";
		label = resources.getMessage(locale,
				"activity.button.CANCEL");
		from = process.getActivity(Long.valueOf(-3));
		to = process.getActivity(Long.valueOf(2));
		arrow = process.putArrow(from, to, key);
		arrow.setLabel(label);

		// 稟議の承認矢印
		key = "APPROVE";
		// The sanction activity has four keyed exits: APPROVE to 2, DENY to the deny robot,
		// TURNDOWN to the reapply task and REGAIN to the regain robot.
		label = resources.getMessage(locale,
				"activity.button.approve");
		from = process.getActivity(Long.valueOf(-4));
		to = process.getActivity(Long.valueOf(2));
		arrow = process.putArrow(from, to, key);
		arrow.setLabel(label);

		// 稟議の否認矢印
		key = "DENY";
		label = resources.getMessage(locale,
				"activity.button.deny");
		from = process.getActivity(Long.valueOf(-4));
		to = process.getActivity(Long.valueOf(-5));
		arrow = process.putArrow(from, to, key);
		arrow.setLabel(label);

		// 稟議の差し戻し矢印
		key = "TURNDOWN";
		label = resources.getMessage(locale,
				"activity.button.TURNDOWN");
		from = process.getActivity(Long.valueOf(-4));
		to = process.getActivity(Long.valueOf(-3));
		arrow = process.putArrow(from, to, key);
		arrow.setLabel(label);

		// 稟議の回収矢印
		key = "REGAIN";
		label = resources.getMessage(locale,
				"activity.button.REGAIN");
		from = process.getActivity(Long.valueOf(-4));
		to = process.getActivity(Long.valueOf(-6));
		arrow = process.putArrow(from, to, key);
		arrow.setLabel(label);

		// 否認アクティビティからの矢印
		from = process.getActivity(Long.valueOf(-5));
		to = process.getActivity(Long.valueOf(2));
		// The deny robot has a single unkeyed, unlabelled arrow to activity 2, so a denied request
		// ends at the same activity as an approved one.
		arrow = process.putArrow(from, to, null);

		// 回収アクティビティから再申請への矢印
		key = "TOREAPPLY";
		// The regain robot leads back to the reapply task under the key TOREAPPLY, labelled with
		// the REGAIN message.
		label = resources.getMessage(locale,
				"activity.button.REGAIN");
		from = process.getActivity(Long.valueOf(-6));
		to = process.getActivity(Long.valueOf(-3));
		arrow = process.putArrow(from, to, key);
		arrow.setLabel(label);

		// The facade is returned unsaved; createProcess stores it as a draft.
		return process;
	}

	/**
	 * Rejects an invalid form (-2) or a form whose account generation is not the active one (-8),
	 * builds the definition with or without a template, then saves the draft and the route-process
	 * link together. Example: a form with template id 0 goes through makeNormalProcessFacade, and
	 * any other id goes through makeProcessFacadeByTemplate.
	 */
	@Override
	public void createProcess(SanctionRouteProcessForm form, Account user)
			throws SanctionException {

		// 情報有効性チェック
		if (!form.isValid()) {
			// The exception is logged before it is thrown so the failed validation shows up in the
			// log.
			SanctionException e = new SanctionException(-2);
			log.error("route process data is not valid!", e);
			throw e;
		}
		
		// 選択した世代が最新かどうか
		if (form.getGenerationId() != Sanction.getInstance()
				.getAccountGenerationManager().getActiveAccountGenerationId()) {
			// A stale generation is refused because route and org data are kept per generation.
			throw new SanctionException(-8);
		}

		// 経路定義を生成する
		WfProcessDefinitionManager man = new WfProcessDefinitionManager();
		WfProcessDefinitionFacade process = null;
		
		// テンプレートがない場合
		if (form.getTemplateId() == 0) {
			process = makeNormalProcessFacade(man, form, user);
		} else {
			process = makeProcessFacadeByTemplate(form, user);
		}

		// revisionを取らずに下書きとして保存する
		String now = DateUtil.serializeDate();
		Session session = Workflow.getSession();

		Transaction t = null;

		try {
			// The draft save and the route-process insert run in one transaction;
			// session.connection() gives the insert the same JDBC connection, so both are
			// committed or neither.
			t = session.beginTransaction();

			man._saveAsDraftedRevision(session, now, t, process, user);
			
			// 稟議経路プロセスに書き込む
			SanctionRouteProcess routeProcess = new SanctionRouteProcess();
			routeProcess.setRouteProcessId(-1);
			routeProcess.setRouteId(form.getRouteId());
			routeProcess.setProcessId(process.getId());
			routeProcess.setUpdateFlg(1);
			// The linked activity id is that of the sanction-route activity the facade returns for
			// the class, and the route-process id is given as -1 for the insert.
			routeProcess.setActivityId(process.getActivity(WfActivity_SanctionRoute.class).getId());
			srpDao.insertSanctionRouteProcess(session.connection(), routeProcess);

			t.commit();
		} catch (StaleObjectStateException e) {
			if (t != null)
				t.rollback();
			throw new ActionErrorException("error.concurrentSave", "Wf");
		} finally {
			session.close();
		}

		return;
	}

	/**
	 * 経路定義を生成する
	 *
	 * @param form 稟議処理申請フォーム
	 * @param process 経路定義
	 * @param user 申請者
	 */
	private void makeProcessDefinition(SanctionRouteProcessForm form, WfProcessDefinitionFacade process, Account user) {
		
		// 稟議処理申請者のみが全ての操作権限を持つ
		AccountList aList = new AccountList();
		// The same one-account list is given five roles, so only the applicant can view,
		// administer, start and see instances of the new definition.
		aList.add(user);
		process.setAccountList(ProcessDefinitionRole.VIEWER, aList);    // 経路を表示
		process.setAccountList(ProcessDefinitionRole.ADMIN, aList);     // 経路の管理
		process.setAccountList(ProcessDefinitionRole.INSTANCE_ADMIN, aList);
		process.setAccountList(ProcessDefinitionRole.STARTER, aList);   // 経路実行
		process.setAccountList(ProcessDefinitionRole.INSTANCE_EXTRA_VIEWER, aList);

		process.setTitle(form.getTitle());
		process.setPhoneticTitle(form.getPhoneticTitle());

		// どの文書を扱う定義か
		WfProcessDefinitionSmartDB binderInfo = new WfProcessDefinitionSmartDB();
		// The binder id is used only when it is non-null and positive; zero or negative means the
		// definition handles no document.
		if (form.getBinderId() != null && form.getBinderId() > 0) {
			WfIndividualSmartDB instance = binderInfo.getIndividualSmartDB();
			instance.setBinderId(form.getBinderId());
			instance.setTargetPVarName("doc01");
		}
		// Binder info is always set, even when empty, so later getBinderInfo() calls on this
		// facade return an object.
		process.setBinderInfo(binderInfo);

	}

	/**
	 * The single route id is wrapped in a list because the DAO filters by a list of route ids
	 * together with the process id.
	 */
	@Override
	public List<SanctionRouteProcess> getSanctionRouteProcessList(long routeId, long processId)
			throws SanctionException {
		
		List<Long> routeIds = new ArrayList<Long>();
		routeIds.add(routeId);
		return srpDao.getSanctionRouteProcessList(routeIds, processId);
	}
	
	@Override
	public boolean hasSanctionRoute(long processDefId) throws SanctionException {
		// Passes no route-id list, so the answer depends only on whether any route-process row
		// exists for this definition id; a null or empty result means false.
		List<SanctionRouteProcess> rpList = srpDao.getSanctionRouteProcessList(null, processDefId);
		if (rpList == null || rpList.isEmpty()) {
			return false;
		}
		return true;
	}
	
	@Override
	public boolean hasSanctionRoute(WfProcessDefinitionFacade facade) throws SanctionException {
	    // Scans the facade's activities instead of the database, so it also works for a definition
	    // that is not saved yet; true when at least one activity has the sanction-route type code.
	    List<WfActivityDefinition> activityList = facade.getActivityUnmodifiableList();
	    List<Integer> sanRouteIdxs = new ArrayList<Integer>();
	    WfActivityDefinition activity = null;
	    for (int i = 0; i < activityList.size(); i++) {
	      activity = activityList.get(i);
	      if (activity.getTypeCode().equals(WfActivity_SanctionRoute.class.getName()))
	        sanRouteIdxs.add(Integer.valueOf(i));
	    }
	    if (sanRouteIdxs.size() > 0) {
	      return true;
	    } else {
	      return false;
	    }
	}
	
	/**
	 * The caller's connection is used as given, so the caller controls the transaction and closing
	 * the connection.
	 */
	@Override
	public void insertSanctionRouteProcess(Connection c, SanctionRouteProcess routeProcess) throws SanctionException{
		srpDao.insertSanctionRouteProcess(c, routeProcess);
	}
	
	/**
	 * Returns the DAO's count for the process id on the caller's connection.
	 */
	@Override
	public int deleteSanctionRouteProcess(Connection c, long processId) throws SanctionException {
		return srpDao.deleteSanctionRouteProcess(c, processId);
	}
	
	@Override
	public void getCategoryAndTopRouteList(int generationId, SanctionCategory topCategory, Map<Long, List<SanctionRoute>> topRoutes) throws SanctionException {
		// Fills the caller's objects instead of returning them: the category tree is copied into
		// topCategory by BeanUtils.copyProperties, and reflection failures become code -3.
		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner();
		try {
			SanctionCategory boTemp = scDao.getSanctionCategoryTree(q, generationId);
			BeanUtils.copyProperties(topCategory, boTemp);
		} catch (Exception e) {
			throw new SanctionException(-3, e);
		}
		
		// Top routes are added to the caller's map with putAll, so entries already there with the
		// same key are replaced.
		topRoutes.putAll(srhDao.getTopSanctionRoute(q, generationId));
	}
	
	@Override
	public void getRouteExpandHierarchy(long routeId, int generationId, SanctionRouteHierarchy srh, Map<Long, Map<Integer, SanctionOrg>> gOrg) throws SanctionException{
		// gOrg is filled as level id → group id → org before the route hierarchy is copied into
		// srh, with the same -3 wrapping for copy failures.
		SanctionHierarchy sh = shDao.getSanctionHierarchy(generationId);
		List<SanctionOrg> orgs = sh.getSanctionOrgs();
		this.makeOrgTreeToMap(gOrg, orgs);
		
		try {
			SanctionRouteHierarchy temp = srhDao.getSanctionRouteHierarchy(new DatabaseSessionQueryRunner(), routeId, 1, generationId);
			BeanUtils.copyProperties(srh, temp);
		} catch (Exception e) {
			throw new SanctionException(-3, e);
		}
	}
	
	/**
	 * 設定したlevelの情報をマッピング
	 * @param startGid
	 * @param levels
	 * @param gOrg
	 * @return 　level_id -> orgの位置
	 */
	private Map<Long, Integer> getOrgIds(int startGid, List<SanctionLevel> levels, Map<Long, Map<Integer, SanctionOrg>> gOrg){
		// Walks the levels in list order, climbing from the applicant's group to its parents. A
		// normal level that has an org for the current group records that group and moves on to
		// its parent; an individually specified level (type 1) always maps to -1. Example: levels
		// A, B, C; group 10 sits at A with parent 20, 20 sits at B with parent 30, C has no 30 →
		// {A:10, B:20}. A level with no org for the current group is skipped, and the next level
		// tries the same group.
		boolean orgInNormalLevel = false;
		
		Map<Long, Integer> orgIds = new HashMap<Long, Integer>();
		int gid = startGid;
		Map<Integer, SanctionOrg> orgs = null;
		for (SanctionLevel l : levels) {
			// 個別指定の場合
			if(l.getType() == 1){
				orgIds.put(Long.valueOf(l.getLevelId()), Integer.valueOf(-1));
			}else{
				orgs = gOrg.get(Long.valueOf(l.getLevelId()));
				if (orgs != null && orgs.size() > 0) {
					SanctionOrg org = orgs.get(Integer.valueOf(gid));
					if (org != null) {
						orgIds.put(Long.valueOf(l.getLevelId()), Integer.valueOf(gid));
						gid = org.getParentId();
						orgInNormalLevel = true;
					}
				}
			}
		}
		// 個別指定ランクだけで設定した場合
		// 未設定の状態にする（誰もできない状態で）
		if(!orgInNormalLevel){
			// If no normal level matched, the map is cleared; callers read an empty map as a route
			// nobody can run.
			orgIds.clear();
		}
		return orgIds;
	}
	
	/**
	 * ツリー構造から平面構造へ
	 * @param route 対象経路
	 * @return Map<routeId, 対象経路>
	 */
	Map<Long, SanctionRoute> treeRouteToMapRoute(SanctionRoute route) {
		// Flattens recursively; if two routes share an id, the one visited later replaces the
		// earlier in the map.
		Map<Long, SanctionRoute> mapRoutes = new HashMap<Long, SanctionRoute>();
		mapRoutes.put(Long.valueOf(route.getRouteId()), route);
		if (route.getChildren() != null) {
			for (SanctionRoute r : route.getChildren()) {
				mapRoutes.putAll(treeRouteToMapRoute(r));
			}
		}
		return mapRoutes;
	}

	/**
	 * Builds, per route id in confirm info, an insertion-ordered map level id → org that copies
	 * the shared gOrg entries and adds delegate and self-approval flags; principal approval is
	 * added at the end. Returns null when getOrgIds found no normal level on the applicant's
	 * chain, which getSRPStepList turns into ROUTE_START_ERROR.
	 */
	@Override
	public Map<Long, Map<Long, SanctionOrg>> getProcessExpandInfoWithOwner(int startGid, SanctionRouteHierarchy srh,
			Map<Long, Map<Integer, SanctionOrg>> gOrg) throws SanctionException {
		List<SanctionLevel> levels = srh.getLevels();
		// 各ランクに対応する所属番号
		Map<Long, Integer> orgIds = getOrgIds(startGid, levels, gOrg);
		if (orgIds.size() == 0) {
			// 設定がない場合
			return null;
		}

		Map<Long, Map<Long, SanctionOrg>> expandInfo = new HashMap<Long, Map<Long, SanctionOrg>>();
		Map<Long, Map<Long, SanctionRouteLevel>> confirmInfo = srh.getConfirmInfo();
		
		// 代理者情報
		SanctionDelegationDAO sddao = SanctionDelegationDAO.getInstance();
		// Delegates are loaded once for all routes with argument 0 and read below as route id →
		// level id → map.
		Map<Long, Map<Long, Map<Integer, AccountList>>> delegInfo = sddao.getDelegAccountHieraychy(new DatabaseSessionQueryRunner(), 0);
		
		// 確認情報が設定された場合
		if (confirmInfo != null) {
			// ツリーから平面構造へ
			Map<Long, SanctionRoute> mapRoute = treeRouteToMapRoute(srh.getRoutes().get(0));
			// Every route id key in confirm info must be present in the tree under the first
			// route, because the looked-up route is dereferenced directly.
			Iterator iter = confirmInfo.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				Long routeId = (Long) entry.getKey();
				// 当該経路の主管者チェックと担当者チェックの有無
				SanctionRouteApproval approval = mapRoute.get(routeId).getRouteApproval();
				SanctionRouteOptions options = mapRoute.get(routeId).getRouteOptions();
				// The spec-level list holds level ids as strings, hence String.valueOf in the
				// check below.
				List<String> approvalSpecLevelList = options.getApprovalSpecLevelIdList();
				
				Map<Long, SanctionRouteLevel> confirms = (Map<Long, SanctionRouteLevel>) entry.getValue();
				
				// 経路ごとの所属情報
				expandInfo.put(routeId, new LinkedHashMap<Long, SanctionOrg>());
				Map<Long, SanctionOrg> processOrgs = expandInfo.get(routeId);
				// Turns true once a normal level on the applicant's chain has been passed, whether
				// it is confirmed, skipped or unset. An individually specified level is kept only
				// after that point or when listed in the route options. Example: levels [N1 on the
				// chain, S1 specified] → N1 and S1 are both kept; with S1 listed first and not in
				// the list, S1 is dropped.
				boolean normalLevelNeedConfirm = false;
				for (SanctionLevel l : levels) {
					// 当該ランクに設定がない、またはスキップの場合
					SanctionRouteLevel confirm = confirms.get(Long.valueOf(l.getLevelId()));
					// A level with no setting or confirm type -1 gives no org; such a normal level
					// on the chain still enables later specified levels.
					if (confirm == null
							|| confirm.getConfirmType() == -1) {
						if (l.getType() == 0) {
							if (orgIds.get(Long.valueOf(l.getLevelId())) != null) {
								// 通常ランク
								normalLevelNeedConfirm = true;
							}
						}
					}
					// 申請者の所属系列にあるランクの場合
					else if (orgIds.get(Long.valueOf(l.getLevelId())) != null) {
						// 個別指定ランクの場合
						if (l.getType() == 1) {
							// Specified levels carry -1 in orgIds, so they reach this branch even
							// though they have no group on the chain.
							if (normalLevelNeedConfirm || approvalSpecLevelList.contains(String.valueOf(l.getLevelId()))) {
								SanctionOrg specOrg = new SanctionOrg();
								specOrg.setSpecAccountList(confirm.getSpecGroupList());
								specOrg.setLevelId(l.getLevelId());
								// Marks the org as individually specified; the step builder reads
								// this to create one entry per specified account.
								specOrg.setOrgSpec();
								// 代理者情報
								if (delegInfo.get(routeId) == null) {
									specOrg.setDelegAccountMap(null);
								} else {
									specOrg.setDelegAccountMap(delegInfo.get(routeId).get(l.getLevelId()));
								}
								// 主管者設定がある場合
								if (approval != null) {
									specOrg.setSelfApproval(approval.isSelfApproval());
								}
								processOrgs.put(l.getLevelId(), specOrg);
							}
						}
						// 通常ランクの場合
						else {
							// A copy of the shared gOrg entry is used, so the per-route delegate
							// and self-approval flags stay out of gOrg and other routes.
							SanctionOrg org = new SanctionOrg();
							try {
								BeanUtils.copyProperties(org, gOrg.get(l.getLevelId()).get(orgIds.get(l.getLevelId())));
							} catch (Exception e) {
								throw new SanctionException(-3, e);
							}
							// 代理者情報
							if (delegInfo.get(routeId) == null) {
								org.setDelegAccountMap(null);
							} else {
								org.setDelegAccountMap(delegInfo.get(routeId).get(l.getLevelId()));
							}
							// 主管者設定がある場合
							if (approval != null) {
								org.setSelfApproval(approval.isSelfApproval());
							}
							processOrgs.put(l.getLevelId(), org);
							normalLevelNeedConfirm = true;
						}
					}

				}
			}
		}
		// 主管者情報をセットする
		addRouteApprovalInfoToExpandInfo(startGid, srh.getRoutes().get(0), srh, gOrg, orgIds, delegInfo, expandInfo);
		// By here addRouteApprovalInfoToExpandInfo may have added principal-approval orgs and also
		// written new confirm entries into srh.
		return expandInfo;
	}
	
	/**
	 * 　ルートの主管者設定
	 * @param route 対象経路
	 * @param routeId 対象のroute_id
	 * @return ・routeIdは一致した場合、主管者設定
	 *         ・一致しない場合、nullを返す
	 */
	private SanctionRouteApproval getRouteApprovalByRouteId(
			SanctionRoute route,
			long routeId){
		// Searches depth-first and returns the first leaf whose id matches; an inner route is
		// never matched by its own id, only through its leaves.
		SanctionRouteApproval approval = null;
		// 子経路がある場合、子経路から検索する
		if(route.getChildren() != null && route.getChildren().size()>0){
			for(SanctionRoute r : route.getChildren()){
				approval = getRouteApprovalByRouteId(r, routeId);
				if(approval != null)
					break;
			}
		}else{
			// 末端の経路の場合
			if(route.getRouteId() == routeId){
				approval = route.getRouteApproval();
			}else{
				approval = null;
			}
		}
		return approval;
	}
	
	/**
	 * 主管者承認の情報を展開情報に追加する
	 * 
	 * 　a、該当の稟議経路に対して、主管者承認が設定された場合のみ
	 * 　b、且つ通常ランクの所属が申請者所属と一致する場合
	 * @param startGid 申請者所属
	 * @param route 稟議route
	 * @param srh 稟議route
	 * @param gOrg 組織情報
	 * @param orgIds ランクと所属の対応
	 * @param delegInfo 代理者情報
	 * @param expandInfo 経路ごとの所属情報
	 */
	private void addRouteApprovalInfoToExpandInfo(
			int startGid,
			SanctionRoute route,
			SanctionRouteHierarchy srh,
			Map<Long, Map<Integer, SanctionOrg>> gOrg,
			Map<Long, Integer> orgIds,
			Map<Long, Map<Long, Map<Integer, AccountList>>> delegInfo,
			Map<Long, Map<Long, SanctionOrg>> expandInfo){
		// Recurses down to the leaves; only leaves are processed. A leaf with principal approval
		// gets the first normal level whose mapped group equals the applicant's group, marked as
		// principal approval.
		List<SanctionLevel> levels = srh.getLevels();
		List<SanctionRoute> child = route.getChildren();
		if(child != null && child.size()>0){
			for(SanctionRoute r : child){
				addRouteApprovalInfoToExpandInfo(startGid, r, srh, gOrg, orgIds, delegInfo, expandInfo);
			}
		}
		// 最後のルートの場合
		else{
			Map<Long, Map<Long, SanctionRouteLevel>> confirmInfo;
			// Confirm info may be absent on srh; a new map is made and later stored back, so a
			// route with only principal approval still ends with confirm settings.
			if(srh.getConfirmInfo() != null){
				confirmInfo = srh.getConfirmInfo();
			}else{
				confirmInfo = new HashMap<Long, Map<Long, SanctionRouteLevel>>();
			}
			Map<Long, SanctionRouteLevel> confirms = confirmInfo.get(route.getRouteId());
			if(confirms == null){
				confirms = new HashMap<Long, SanctionRouteLevel>();
			}
			
			// Every leaf route must carry a route-approval object, since it is used here without a
			// null check.
			if(route.getRouteApproval().isPrincipalApproval()){
				// 申請者所属が該当する通常ランクを探す
				for(SanctionLevel l : levels){
					// 通常ランクの場合のみ
					if(l.getType() == 0){
						// ランクに対応する所属があり
						// 且つ
						// その所属=申請者所属の場合
						if(orgIds.get(l.getLevelId()) != null
								&& orgIds.get(l.getLevelId()).intValue() == startGid){
							// Copies the shared gOrg entry, so the per-route delegate and approval
							// flags set below do not leak into other routes.
							SanctionOrg org = new SanctionOrg();
							try {
								BeanUtils.copyProperties(org, gOrg.get(l.getLevelId()).get(orgIds.get(l.getLevelId())));
							} catch (Exception e) {
								throw new IllegalStateException(e);
							}
							// 代理者設定
							if(delegInfo.get(route.getRouteId()) == null){
								org.setDelegAccountMap(null);
							}else{
								org.setDelegAccountMap(delegInfo.get(route.getRouteId()).get(l.getLevelId()));
							}
							org.setPrincipalApproval(true);
							org.setSelfApproval(route.getRouteApproval().isSelfApproval());
							Map<Long, SanctionOrg> processOrgs = null;
							// An existing non-empty org map for the route is reused; otherwise a
							// new insertion-ordered map is made. Step order still follows the
							// levels list in getSRPStepList, not this map's order.
							if(expandInfo.get(route.getRouteId()) !=null && expandInfo.get(route.getRouteId()).size() != 0){
								processOrgs = expandInfo.get(route.getRouteId());
							}else{
								processOrgs = new LinkedHashMap<Long, SanctionOrg>();
							}
							processOrgs.put(l.getLevelId(), org);
							expandInfo.put(route.getRouteId(), processOrgs);
							
							// ランクの主管者承認をconfirmInfoに入れる
							SanctionRouteLevel confirm = new SanctionRouteLevel();
							// The principal level is recorded with confirm type 0, which the step
							// builder turns into an APPROVE step.
							confirm.setRouteId(route.getRouteId());
							confirm.setLevelId(l.getLevelId());
							confirm.setConfirmType(0);
							confirms.put(l.getLevelId(),confirm);
							// Written back because the confirms map or the confirm-info map may
							// have been created just above; getSRPStepList reads srh's confirm
							// info after this.
							confirmInfo.put(route.getRouteId(), confirms);
							srh.setConfirmInfo(confirmInfo);
							
							// At most one principal level is added per leaf route.
							break;
						}
					}
				}
			}
		}
	}

	// 申請者が当該所属の主管者かどうか
	private boolean isPrincipal(int accountId, int groupId) throws SanctionException{
		// Uses the active generation's account manager; a null or empty principal list means false
		// without looking up the account.
		int generationId = Sanction.getInstance().getAccountGenerationManager().getActiveAccountGenerationId();
		InsuiteAccountManager manager = Sanction.getAccountManager(generationId);
		AccountList principals = manager.getSuperior(Account.SuperiorType.PRINCIPAL, groupId);
		
		if (principals != null && principals.size() > 0) {
			try {
				// Failures while looking up the applicant's account are logged and wrapped as code
				// -4.
				if (principals.indirectlyContainsAccount(
						Sanction.getAccountManager(generationId).getAccountInstance(accountId))) {
					return true;
				} else {
					return false;
				}
			} catch (Exception e) {
				log.error("get insuite account error!", e);
				throw new SanctionException(-4, e);
			}
		} else {
			return false;
		}
	}
	
	@Override
	public Map<Integer, AccountList> getAdditionalSanctioner(int executorId, List<Integer> ownGroupIds, long routeId) throws Exception {
		// One entry per group id; a group id listed twice is computed twice and keeps the later
		// result.
		Map<Integer, AccountList> sancionerMap = new HashMap<Integer, AccountList>();
		AccountList sanctioner = null;
		for (int gid : ownGroupIds) {
			sanctioner = getAdditionalSanctioner(executorId, gid, routeId);
			sancionerMap.put(gid, sanctioner);
		}
		return sancionerMap;
	}
	
	
	@Override
	public AccountList getAdditionalSanctioner(int executorId, int ownGroupId, long routeId) throws Exception {
		// If the executor is a principal of the group, the search moves up to the parent group and
		// repeats; a parent id of 0 ends it with an empty list. Example: principal of group 30
		// with parent 20, not a principal of 20 → superiors of 20. Otherwise the group's own
		// superiors are used.
		AccountList sanctioner = new AccountList();
		Account group = null;
		int generationId = Sanction.getInstance().getAccountGenerationManager().getActiveAccountGenerationId();
		int groupId = 0;
		
		// 申請者は主管者の場合
		if (this.isPrincipal(executorId, ownGroupId)) {
			// 上位所属の承認者を対象にする
			// 当該所属の上位所属のidを取得する
			groupId = shDao.getGroupParentId(new DatabaseSessionQueryRunner(), ownGroupId, generationId);
			
			// 上位所属がない場合、承認者なし
			if (groupId == 0) {
				// A new empty list means the top of the group tree was reached with no one above.
				return new AccountList();
			} else {
				// Recursion climbs one level per call until the executor is not a principal of the
				// group.
				return getAdditionalSanctioner(executorId, groupId, routeId);
			}
		} else {
			// 当該所属の上長を取得する
			groupId = ownGroupId;
		}
		
		try {
			// Failures fetching the group are logged and wrapped as code -4.
			group = Sanction.getAccountManager(generationId)
				.getAccountInstance(groupId);
		} catch(Exception e) {
			log.error("get insuite account error!", e);
			throw new SanctionException(-4, e);
		}
		// The group's superiors are read through AccountGroupSuperior for the active generation.
		sanctioner = new AccountGroupSuperior().toAccountList(group, generationId);
		
		// 上長が例外アカウントのみの場合、主所属から承認者を探す
		if (group.getType() == Acct.TYPE_PROJECT
				&& sanctioner.size() == 1
				&& sanctioner.getAccount(0).getId() == Sanction.getAccountManager(generationId)
						.getSuperiorExceptionMid()) {
			// For a project group whose only superior is the account manager's superior-exception
			// account, approvers are taken from the executor's primary assigned group instead.
			int primary = Sanction.getAccountManager(generationId)
					.getAccountInstance(executorId)
					.getPrimaryAssignedAccount();
			return getPrimaryAssignedGroupSanctioner(executorId, primary);
		} else {
			// 申請者自身は除く
			if (sanctioner.contains(executorId)) {
				// The executor never approves their own request, so they are removed from the
				// list.
				sanctioner.removeId(executorId);
			}
			return sanctioner;
		}
	}
	
	/**
	 * 主所属グループの上長を取得する
	 * @param starterId
	 * @param primaryGroupId
	 * @return
	 * @throws SanctionException
	 */
	private AccountList getPrimaryAssignedGroupSanctioner(int starterId, int primaryGroupId) throws SanctionException {
		// Climbs from the primary group through each group's primary assigned account while the
		// only superior found is the starter; a group id of 0 ends with an empty list, and the
		// group 2000000 stops the climb. Any exception, including one from the recursive call, is
		// logged and rethrown as code -4.
		int generationId;
		try {
			generationId = Sanction.getInstance().getAccountGenerationManager().getActiveAccountGenerationId();
			Account primaryGroup = Sanction.getAccountManager(generationId)
					.getAccountInstance(primaryGroupId);
			AccountList sanctioner = new AccountGroupSuperior().toAccountList(primaryGroup, generationId);
			
			// The climb continues only when the starter is the sole superior, so removing them
			// would leave no approver.
			if (sanctioner.size() == 1 && sanctioner.getId(0) == starterId
					&& primaryGroupId != 2000000) {					
				primaryGroupId = primaryGroup.getPrimaryAssignedAccount();
				if (primaryGroupId == 0) {
					return new AccountList();
				} else {
					return getPrimaryAssignedGroupSanctioner(starterId, primaryGroupId);
				}
			} else {
				if (sanctioner.contains(starterId)) {
					sanctioner.removeId(starterId);
				}
				return sanctioner;
			}
		} catch (Exception e) {
			// Wrapping happens at each level of recursion, so a nested failure arrives as a -4
			// wrapping another -4.
			log.error("get insuite account error!", e);
			throw new SanctionException(-4, e);
		}
	}

	@Override
	public Map<Long, SanctionRouteHierarchy> getRouteExpandInfoWithoutOwner(
			long processId, int generationId) throws SanctionException {
		// Keyed by route id; route-process rows with the same route id overwrite each other's
		// entry with an equal hierarchy.
		Map<Long, SanctionRouteHierarchy> result = new HashMap<Long, SanctionRouteHierarchy>();
		SanctionRouteHierarchy srh = null;
		// No route-id filter is passed, so every route linked to the process is loaded.
		List<SanctionRouteProcess> rpList = srpDao.getSanctionRouteProcessList(null, processId);
		for (SanctionRouteProcess rp : rpList) {
			long routeId = rp.getRouteId();
			srh = srhDao.getSanctionRouteHierarchy(new DatabaseSessionQueryRunner(), 
					routeId, 1, generationId);
			result.put(Long.valueOf(routeId), srh);
		}
		return result;
	}
	
	@Override
	public void getSanctionRouteBranchAndDetail(long routeId, int generationId, 
			List<SanctionRouteBranch> branchs, Map<Long, List<SanctionRouteBranchDetail>> details) throws SanctionException {
		// Fills the caller's branch list and detail map instead of returning them.
		srhDao.getSanctionRouteBranchAndDetail(new DatabaseSessionQueryRunner(), routeId, generationId, branchs, details);
	}
	
	/**
	 * 職位ツリーから平面構造にする
	 * @param gOrg 
	 * @param orgs
	 */
	private void makeOrgTreeToMap(Map<Long, Map<Integer, SanctionOrg>> gOrg, List<SanctionOrg> orgs) {
		// Recursion flattens the tree into level id → group account id → org. Example: an org at
		// level 3 for group 10 with a child at level 2 for group 11 gives {3:{10:…}, 2:{11:…}};
		// the same level and group seen twice keeps the later org.
		Map<Integer, SanctionOrg> orgMap = null;
		for (SanctionOrg o : orgs) {
			orgMap = gOrg.get(Long.valueOf(o.getLevelId()));
			if (orgMap != null) {
				orgMap.put(Integer.valueOf(o.getAccount().getId()), o);
			} else {
				orgMap = new HashMap<Integer, SanctionOrg>();
				orgMap.put(Integer.valueOf(o.getAccount().getId()), o);
				gOrg.put(Long.valueOf(o.getLevelId()), orgMap);
			}
			
			// Children are visited after their parent is stored, so the whole subtree is in the
			// map when the call returns.
			if (o.getChildren() != null) {
				makeOrgTreeToMap(gOrg, o.getChildren());
			}
		}
	}
	
	@Override
	public long insertRouteIPRC(DatabaseSessionQueryRunner q, SanctionRouteIPRC rIprc) throws SanctionException {
		// Uses the caller's query runner and returns the id the DAO reports.
		return srpDao.insertRouteIPRC(q, rIprc);
	}
	
	@Override
	public SanctionRouteIPRC getSanctionRouteIPRC(DatabaseSessionQueryRunner q, long iprcId) throws SanctionException {
		// Reads through the caller's query runner.
		return srpDao.getSanctionRouteIPRC(q, iprcId);
	}
	
	private SmartdbUtil.ExtDocument getItemDoc(BinderRecord record){
		// A null record or any load failure returns null, and mapProcessRouteBranch then takes the
		// default route for item-based branches.
		if(null==record){
			return null;
		}
		
		try{
			SmartdbUtil util=new SmartdbUtil(null);
			Binder binder=BRD.getBinderFactory().loadBinder(record.getBinderId());
			return util.loadDocument(binder, record.getRecordId());
		}catch(Exception e){
			// The error is logged, not thrown, so a document that cannot be read leads to the
			// default route.
			log.error("failed to load doc in " + record, e);
			return null;
		}
	}
	
	private SanctionRoute searchRoute(long routeId, List<SanctionRoute> routes){
		// Searches only the given list, without descending into children; null when no route has
		// the id.
		for (SanctionRoute r : routes) {
			if (r.getRouteId() == routeId) {
				return r;
			}
		}
		return null;
	}
	
	private boolean isStartAccountInList(Account startAccount, AccountList list){
		// A null list counts as not containing the applicant.
		if(null!=list){
			if(list.indirectlyContainsAccount(startAccount)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 把所属与roleType对照，看申请者与该组织的关系是否与roleType对应。
	 * 例如申请者为该组织的主管或者其代理人，则角色类型为主管或者代理主管的情况下返回true;
	 * @param org 所属
	 * @param roleType 角色类型
	 * @param startAccount 申请者
	 * @return 是否对应
	 * @throws SanctionException
	 */
	private boolean isBranchRoleCanBeFind(SanctionOrg org, int roleType,
			Account startAccount) throws SanctionException{
		// Compares the applicant with the org's superiors: role type 0 matches anyone, 1 matches
		// someone who is neither principal nor proxy, 2 only a principal, 3 only a proxy, and any
		// other value never matches.
		PrincipalAndProxy pp = null;
		pp = org.getGroupSuperiorList();
		boolean isRoleCanBeFind = false;
		switch(roleType){
			case 0:
				isRoleCanBeFind = true;
				break;
			case 1:
				if (!isStartAccountInList(startAccount, pp.getPrincipals()) 
						&& !isStartAccountInList(startAccount, pp.getProxies())) {
					isRoleCanBeFind = true;
				}
				break;
			case 2:
				if(isStartAccountInList(startAccount, pp.getPrincipals())){
					isRoleCanBeFind = true;
				}
				break;
			case 3:
				if(isStartAccountInList(startAccount, pp.getProxies())){
					isRoleCanBeFind = true;
				}
				break;
			default:
				break;
		}
		return isRoleCanBeFind;
	}
	
	@Override
	public long mapProcessRouteBranch(SanctionRoute route, BinderRecord record,
			SanctionRouteHierarchy srh, Map<Long, SanctionConditionMapping> conditionMappings,
			Map<Long, Map<Integer, SanctionOrg>> gOrg, Account startAccount, Account startGroup) throws SanctionException{
		
		// Recursion ends at a normal route (option type 0) or one without children, whose id is
		// the resolved leaf. Branch type 0 splits on a number item, 1 on a choice item, 2 on the
		// applicant's role, and any other type takes the default child.
		if (route.getOptionType() == 0 || route.getChildren() == null) {
			return route.getRouteId();
		}
		SanctionConditionMapping condition = null;
		// A branch record must exist for every branching route; its default id and the detail list
		// are read without null checks, and chosen ids must be direct children, since
		// searchRoute's result is passed straight into the next call.
		SanctionRouteBranch branch = srh.getBranchs().get(Long.valueOf(route.getRouteId()));
		long defaultRouteId = branch.getDefaultRouteId();
		SmartdbUtil.ExtDocument doc = null;
		Map<Long, List<SanctionRouteBranchDetail>> detailMap = srh.getBranchDetails();
		List<SanctionRouteBranchDetail> details = detailMap.get(Long.valueOf(route.getRouteId()));
		switch(branch.getType()){
			case 0:
			case 1:
				// 文書項目の値で分岐
				doc = getItemDoc(record);
				// Without condition mappings or a readable document, item-based branches go to the
				// default child.
				if(null != conditionMappings && null !=doc ){
					condition = conditionMappings.get(Long.valueOf(route.getRouteId()));
					if (null == condition ) {
						return mapProcessRouteBranch(searchRoute(defaultRouteId, route.getChildren()), record,
								srh, conditionMappings, gOrg, startAccount, startGroup);
					}

					// The mapping value, as a string, is the item handle read from the document.
					String itemHandle = condition.getMappingValue().toString();
					if (branch.getType() == 0) {
						// 項目の型が一致しない場合
						if(!(condition instanceof NumberItemConditionMapping)){
							return mapProcessRouteBranch(searchRoute(defaultRouteId, route.getChildren()), record,
									srh, conditionMappings, gOrg, startAccount, startGroup);
						}
						double value;
						try{
							// An empty number item surfaces as NullPointerException and leads to
							// the default route; any other read failure becomes code -3.
							value = doc.getNumberDoubleData(itemHandle);
						}catch(NullPointerException e){
							// 数据为空
							log.warn("the value for item:" + itemHandle + " is empty, so go to the default route");
							return mapProcessRouteBranch(searchRoute(defaultRouteId, route.getChildren()), record,
									srh, conditionMappings, gOrg, startAccount, startGroup);
						} catch (Exception e) {
							throw new SanctionException(-3, e);
						}
						// Ranges are half-open [param1, param2), a blank bound is unbounded, and
						// the first matching detail in list order wins. Example: details [ , 100)
						// → A and [100, ) → B; value 99.5 → A, value 100 → B, and a value no
						// detail covers → default.
						for(SanctionRouteBranchDetail d : details){
							// 範囲の未指定側は無限大とする
							double param1 = StringUtil.isEmpty(d.getParam1())?
									Double.NEGATIVE_INFINITY : Double.valueOf(d.getParam1()).doubleValue();
							double param2 = StringUtil.isEmpty(d.getParam2())?
									Double.POSITIVE_INFINITY : Double.valueOf(d.getParam2()).doubleValue();
							if(param1 <= value && value < param2){
								return mapProcessRouteBranch(searchRoute(d.getRouteId(), route.getChildren()), record,
										srh, conditionMappings, gOrg, startAccount, startGroup);
							}
						}
						return mapProcessRouteBranch(searchRoute(defaultRouteId, route.getChildren()), record,
									srh, conditionMappings, gOrg, startAccount, startGroup);
					}else{
						// 項目の型が一致しない場合
						if(!(condition instanceof ChoiceItemConditionMapping)){
							return mapProcessRouteBranch(searchRoute(defaultRouteId, route.getChildren()), record,
									srh, conditionMappings, gOrg, startAccount, startGroup);
						}
						int value;
						try{
							value = doc.getChoiceData(itemHandle);
						}catch (Exception e) {
							throw new SanctionException(-3, e);
						}
						// The option mapping takes a choice value to a child route id; an unmapped
						// value, or an id not among the children, goes to the default route.
						Map<Integer, Long> choiceMap = ((ChoiceItemConditionMapping)condition).getOptionMapping();
						if(null == choiceMap.get(Integer.valueOf(value))){
							return mapProcessRouteBranch(searchRoute(defaultRouteId, route.getChildren()), record,
									srh, conditionMappings, gOrg, startAccount, startGroup);
						}
						SanctionRoute temp = searchRoute(choiceMap.get(Integer.valueOf(value)), route.getChildren());
						if(null == temp){
							// 該当する経路がない場合、デフォルト経路
							return mapProcessRouteBranch(searchRoute(defaultRouteId, route.getChildren()), record,
									srh, conditionMappings, gOrg, startAccount, startGroup);
						}
						return mapProcessRouteBranch(temp, record,
									srh, conditionMappings, gOrg, startAccount, startGroup);
					}
				}else{
					return mapProcessRouteBranch(searchRoute(defaultRouteId, route.getChildren()), record,
							srh, conditionMappings, gOrg, startAccount, startGroup);
				}
			case 2:
				// For role branches, param1 is a level id and param2 a role type, and details are
				// tried in list order. Only the org for the applicant's own group is checked;
				// level id 0 means each level of the hierarchy is tried in turn.
				for (SanctionRouteBranchDetail d : details) {
					long levelId = Long.valueOf(d.getParam1());
					int roleType = Integer.valueOf(d.getParam2()).intValue();
					Map<Integer, SanctionOrg> orgs = null;
					SanctionOrg org = null;
					// 申請者所属の情報のみ参照する
					orgs = gOrg.get(Long.valueOf(levelId));
					if (null != orgs) {
						org = orgs.get(Integer.valueOf(startGroup.getId()));
					}
					if (null != org) {
						if (isBranchRoleCanBeFind(org, roleType, startAccount)) {
							return mapProcessRouteBranch(searchRoute(d.getRouteId(), route.getChildren()),
									record, srh, conditionMappings, gOrg, startAccount, startGroup);
						}
					} else if (levelId == 0) {
						// 全レベルを対象とする
						for (SanctionLevel l : srh.getLevels()) {
							// With level id 0 the first level whose org for the applicant's group
							// matches the role decides the branch.
							orgs = gOrg.get(Long.valueOf(l.getLevelId()));
							if (orgs != null) {
								org = orgs.get(Integer.valueOf(startGroup.getId()));
								if (null != org) {
									if (isBranchRoleCanBeFind(org, roleType, startAccount)) {
										return mapProcessRouteBranch(searchRoute(d.getRouteId(), route.getChildren()),
												record, srh, conditionMappings, gOrg, startAccount, startGroup);
									}
								}
							}
						}

					}
				}
				// No detail matched, so the default child is used.
				return mapProcessRouteBranch(searchRoute(defaultRouteId, route.getChildren()), record,
						srh, conditionMappings, gOrg, startAccount, startGroup);
			default :
				return mapProcessRouteBranch(searchRoute(defaultRouteId, route.getChildren()), record,
						srh, conditionMappings, gOrg, startAccount, startGroup);
		}
	}

	@Override
	public SanctionRouteProgress getSanctionRouteProgress(long processId, long routeId, long binderId,
			long recordId, int processNumber, long defActivityId, Account startAccount,
			Account startGroup, boolean useDefaultBranch) throws SanctionException {
		// The result records the active generation, ids and start group before the steps are
		// computed, so error results carry them too.
		SanctionRouteProgress result = new SanctionRouteProgress();
		int generationId = Sanction.getInstance().getAccountGenerationManager().getActiveAccountGenerationId();
		DatabaseSessionQueryRunner query = new DatabaseSessionQueryRunner();
		result.setGenerationId(generationId);
		result.setProcessId(processId);
		result.setRecordId(recordId);
		result.setRouteId(routeId);
		result.setStartGid(startGroup.getId());
		result.setProcessNumber(processNumber);
		result.setActivityId(defActivityId);
		SanctionHierarchy sh = shDao.getSanctionHierarchy(generationId);
		SanctionRouteHierarchy srh = srhDao.getSanctionRouteHierarchy(query, routeId, 1, generationId);
		SanctionRoute route = srh.getRoutes().get(0);
		result.setRouteTitle(route.getRouteTitle());
		if(0 == route.getOptionType()){
			result.setRouteType(SanctionRouteProgress.RouteType.NORMAL);
		}else{
			result.setRouteType(SanctionRouteProgress.RouteType.BRANCH);
		}

		List<SanctionRouteProgressStep> stepList = null;
		// The map holds a single entry keyed by the RouteState class name; it lets getSRPStepList
		// report a state while returning the step list. It starts at ROUTE_ABLE and changes only
		// on an error or an uncertain branch.
		Map<String, SanctionRouteProgress.RouteState> state = new HashMap<String, SanctionRouteProgress.RouteState>();
		state.put(SanctionRouteProgress.RouteState.class.getName(), SanctionRouteProgress.RouteState.ROUTE_ABLE);
		stepList = getSRPStepList(state, sh, srh, route, generationId, binderId, recordId, defActivityId, startAccount, startGroup, useDefaultBranch, result);
		result.setStepList(stepList);
		
		result.setRouteState(state.get(SanctionRouteProgress.RouteState.class.getName()));

		return result;
	}
	
	private List<SanctionRouteProgressStep> getSRPStepList(
			Map<String, RouteState> state, SanctionHierarchy sh,
			SanctionRouteHierarchy srh, SanctionRoute route, int generationId,
			long binderId, long recordId, long defActivityId,
			Account startAccount, Account startGroup, boolean useDefaultBranch, SanctionRouteProgress result)
			throws SanctionException {
		// gOrg is rebuilt from the full hierarchy on every call and shared by the expand-info and
		// branch-mapping steps below.
		List<SanctionOrg> orgs = sh.getSanctionOrgs();
		int startGid = startGroup.getId();
		List<SanctionLevel> levels = srh.getLevels();
		Map<Long, Map<Integer, SanctionOrg>> gOrg = new HashMap<Long, Map<Integer, SanctionOrg>>();
		this.makeOrgTreeToMap(gOrg, orgs);
		// 各經路に対する所属の情報
		Map<Long, Map<Long, SanctionOrg>> expandInfo = getProcessExpandInfoWithOwner(startGid, srh, gOrg);
		// Null expand info means no normal level lies on the applicant's group chain, so the route
		// cannot start.
		if (expandInfo == null) {
			state.put(SanctionRouteProgress.RouteState.class.getName(), SanctionRouteProgress.RouteState.ROUTE_START_ERROR);
			return null;
		}
		// 確認設定があるか
		Map<Long, Map<Long, SanctionRouteLevel>> confirmInfo = srh.getConfirmInfo();
		// Read after the expand step, because principal approval may have added confirm settings
		// to srh.
		if (confirmInfo == null || confirmInfo.isEmpty()) {
			state.put(SanctionRouteProgress.RouteState.class.getName(), SanctionRouteProgress.RouteState.ROUTE_NOCONFIRM_ERROR);
			return null;
		}
		// 当routeに対する確認設定
		long resultRouteId = 0;
		Map<Long, SanctionRouteLevel> confiremMap = null;
		// Option type 0 uses the route's own settings. Type 1 either derives settings shared by
		// every leaf, when the branch cannot be decided (no default branch asked for, no positive
		// binder and record ids, and not decidable by role alone), or resolves the leaf through
		// mapProcessRouteBranch.
		if (0 == route.getOptionType()) {
			confiremMap = confirmInfo.get(Long.valueOf(route.getRouteId()));
			if (confiremMap == null || confiremMap.isEmpty()) {
				state.put(SanctionRouteProgress.RouteState.class.getName(), SanctionRouteProgress.RouteState.ROUTE_NOCONFIRM_ERROR);
				return null;
			}
			resultRouteId = route.getRouteId();
		} else if (1 == route.getOptionType()) {
			// 分岐先が確定できない場合
			if (!useDefaultBranch && (binderId <= 0 || recordId <= 0) && !onlyRouteBranchTypeRole(route, srh)) {
				// 全分岐で共通の確認設定を求める
				List<Long> allBranchRouteId = this.getAllBranchRouteId(route);
				// If no leaf has any confirm setting at all, the route has nothing to confirm.
				boolean allBranchConfirmNull = true;
				for (Long routeId : allBranchRouteId) {
					if (confirmInfo.get(routeId) != null && !(confirmInfo.get(routeId).isEmpty())) {
						allBranchConfirmNull = false;
						break;
					}
				}
				if (allBranchConfirmNull) {
					state.put(SanctionRouteProgress.RouteState.class.getName(), SanctionRouteProgress.RouteState.ROUTE_NOCONFIRM_ERROR);
					return null;
				}

				// For each level, every leaf's setting is compared with the first leaf's; the
				// first leaf is also compared with itself. A level is kept only when all agree and
				// a setting exists. Example: leaves X and Y; L1 is type 0 in both → kept; L2 is
				// type 0 in X and 1 in Y → ROUTE_UNCERTAINTY and the loop stops with only L1.
				confiremMap = new HashMap<Long, SanctionRouteLevel>();
				for (SanctionLevel l : levels) {
					SanctionRouteLevel confirm = null;
					long levelId = l.getLevelId();
					boolean first = true;
					boolean same = true;
					for (Long routeId : allBranchRouteId) {
						if (first) {
							first = false;
							if (confirmInfo.get(routeId) != null) {
								confirm = confirmInfo.get(routeId).get(Long.valueOf(levelId));
							}
						}
						SanctionRouteLevel compare = null;
						if (confirmInfo.get(routeId) != null) {
							compare = confirmInfo.get(routeId).get(Long.valueOf(levelId));
						}
						if (!this.sameLevelConfirm(compare, confirm)) {
							same = false;
							break;
						}
					}
					if (same && confirm != null) {
						confiremMap.put(confirm.getLevelId(), confirm);
					}
					// 分岐間で同じランクの設定が異なる場合
					if (!same) {
						// The state is set but the method goes on, so the caller gets the steps
						// for the levels that agreed before the difference.
						state.put(SanctionRouteProgress.RouteState.class.getName(), SanctionRouteProgress.RouteState.ROUTE_UNCERTAINTY);
						break;
					}
				}
				// No common level gives an empty list with the state left as it is, and no result
				// route id is set.
				if (confiremMap.isEmpty()) {
					return new ArrayList<SanctionRouteProgress.SanctionRouteProgressStep>();
				}
				// Org data of the first leaf is used for the shared steps.
				resultRouteId = allBranchRouteId.get(0);
			} else {
				// マッピングによる分岐先の決定
				WfProcessDefinitionManager man = new WfProcessDefinitionManager();
				// Condition mappings come from the stored activity definition; if it cannot be
				// loaded, mapping runs with null mappings, which sends item branches to the
				// default route.
				WfActivity_SanctionRoute activity = null;
				try {
					activity = (WfActivity_SanctionRoute) WfIndividualActivityUtil.create(man.loadActivityDefinition(defActivityId));
				} catch (Exception e) {
					// アクティビティが取得できない場合は条件マッピングなしで分岐する
				}
				// A record is passed only when both ids are positive; otherwise item branches fall
				// back to the default route, which is how useDefaultBranch works without a
				// document.
				BinderRecord record = null;
				if (binderId > 0 && recordId > 0) {
					record = new BinderRecord(binderId, recordId);
				}
				// The resolved leaf's own confirm settings are required; a leaf without them ends
				// with ROUTE_NOCONFIRM_ERROR.
				resultRouteId = mapProcessRouteBranch(route, record, srh, activity != null ? activity
						.getConditionMappings() : null, gOrg, startAccount, startGroup);
				confiremMap = confirmInfo.get(Long.valueOf(resultRouteId));
				if (confiremMap == null || confiremMap.isEmpty()) {
					state.put(SanctionRouteProgress.RouteState.class.getName(), SanctionRouteProgress.RouteState.ROUTE_NOCONFIRM_ERROR);
					return null;
				}
			}
		}
		// confiremMap は確認設定
		Map<Long, SanctionOrg> orgMap = expandInfo.get(Long.valueOf(resultRouteId));
		// 結果の稟議枝を設定
		result.setResultRouteId(resultRouteId);
		
		// A list that is empty or null after building still means the route cannot start.
		List<SanctionRouteProgressStep> stepList = getSRPStepList(orgMap, levels, confiremMap);
		if (stepList == null || stepList.isEmpty()) {
			state.put(SanctionRouteProgress.RouteState.class.getName(), SanctionRouteProgress.RouteState.ROUTE_START_ERROR);
		}
		return stepList;
	}
	
	/**
	 * Two nulls count as equal, one null as different; otherwise level id, confirm type, specified
	 * group and spec-confirm flag must all match.
	 */
	private boolean sameLevelConfirm(SanctionRouteLevel compare1, SanctionRouteLevel compare2) {
		if (compare1 == null && compare2 == null) {
			return true;
		} else if (compare1 != null && compare2 == null) {
			return false;
		} else if(compare1 == null && compare2 != null) {
			return false;
		} else {
			// The route id is not compared, so the same setting on two different leaves counts as
			// equal.
			if (compare1.getLevelId() == compare2.getLevelId()
					&& compare1.getConfirmType() == compare2.getConfirmType()
					&& compare1.getSpecGid() == compare2.getSpecGid()
					&& compare1.getSpecConfirmFlg() == compare2.getSpecConfirmFlg()) {
				return true;
			} else {
				return false;
			}
		}
	}
	
	/**
	 * 末端の分岐経路IDをすべて取得する
	 * 
	 * @param route
	 * @return 
	 */
	private List<Long> getAllBranchRouteId(SanctionRoute route) {
		// Leaves are returned depth-first in child order; a route with no children returns only
		// itself.
		List<Long> result = new ArrayList<Long>();
		
		if (route.getChildren() == null || route.getChildren().isEmpty()) {
			result.add(Long.valueOf(route.getRouteId()));
		} else {
			for (SanctionRoute child : route.getChildren()) {
				result.addAll(this.getAllBranchRouteId(child));
			}
		}
		
		return result;
	}
	
	/**
	 * 分岐が所属ランクによる分岐のみかどうか
	 * 
	 * @param route
	 * @param srh
	 * @return
	 */
	private boolean onlyRouteBranchTypeRole(SanctionRoute route,
			SanctionRouteHierarchy srh) {
		// The route must have a branch record. It counts as role-only when its branch type is 2
		// and, recursively, the first child that has its own branch record is role-only too; later
		// branching children are not examined.
		SanctionRouteBranch branch = srh.getBranchs().get(
				Long.valueOf(route.getRouteId()));
		if (branch.getType() != 2) {
			return false;
		} else {
			// A role branch with no branching child ends the check with true.
			if (route.getChildren() != null && route.getChildren().size() > 0) {
				for (SanctionRoute child : route.getChildren()) {
					if (srh.getBranchs().get(Long.valueOf(child.getRouteId())) != null) {
						return this.onlyRouteBranchTypeRole(child, srh);
					}
				}
			}
			return true;
		}
	}
	
	/**
	 * 所属情報と確認設定によってプロセス情報を生成する
	 * @param orgMap 所属情報
	 * @param levels レベル
	 * @param confiremMap 確認状態
	 * @return
	 * @throws SanctionException
	 */
	private List<SanctionRouteProgressStep> getSRPStepList(Map<Long, SanctionOrg> orgMap,
			List<SanctionLevel> levels, Map<Long, SanctionRouteLevel> confiremMap) throws SanctionException {
		// Steps follow the order of the levels list and are numbered from 1 without gaps. A level
		// is skipped when it has no org, no setting or confirm type -1. Types 0, 1 and 2 map to
		// APPROVE, CONFIRM and SANCTION; any other value leaves the confirm type unset.
		List<SanctionRouteProgressStep> stepList = new ArrayList<SanctionRouteProgressStep>();
		int index = 1;
		for (SanctionLevel l : levels) {
			SanctionOrg org = orgMap.get(Long.valueOf(l.getLevelId()));
			if (org == null) {
				continue;
			}
			SanctionRouteLevel routeLevel = confiremMap.get(Long.valueOf(l.getLevelId()));
			if (routeLevel == null) {
				continue;
			}
			long confirmType = routeLevel.getConfirmType();
			if (confirmType == -1L) {
				continue;
			}
			SanctionRouteProgressStep step = new SanctionRouteProgressStep();
			step.setStepLevelId(l.getLevelId());
			step.setStepNum(index++);
			step.setStepName(l.getLevelTitle());
			if (confirmType == 0L) {
				step.setConfirmType(ConfirmType.APPROVE);
			} else if (confirmType == 1L) {
				step.setConfirmType(ConfirmType.CONFIRM);
			} else if (confirmType == 2L) {
				step.setConfirmType(ConfirmType.SANCTION);
			} else if (confirmType == -1L) {
				step.setConfirmType(ConfirmType.NONE);
			}
			
			// check is special
			if (org.getOrgSpec()) {
				// A specified step gets one approver entry per specified account, each starting as
				// NOT_APPROVE, and the spec-confirm flag decides the condition: 1 requires every
				// account (AND), any other value accepts one (OR).
				step.setStepType(StepType.SPECIAL);
				// 個別指定の所属ごと
				for (Account specOrg : org.getSpecAccountList().getObjectList()) {
						PrincipalAndProxy pp = org.getAccountPrincipalAndProxy(specOrg.getId(), true, false);
						step.putPp(specOrg.getId(), pp);
						step.putApproveStateMap(specOrg.getId(), ApproveState.NOT_APPROVE);
				}
				if (routeLevel.getSpecConfirmFlg() == 1) {
					// 全部の個別設定したランクの確認必須
					step.setApproveCondition(ApproveCondition.AND);
				} else {
					step.setApproveCondition(ApproveCondition.OR);
				}
			} else {
				// A normal step has one entry keyed by the org's group account id and is satisfied
				// by that group's principal or proxy (OR).
				step.setStepType(StepType.NORMAL);
				step.putPp(org.getAccount().getId(), org.getAccountPrincipalAndProxy(true, false));
				step.putApproveStateMap(org.getAccount().getId(), ApproveState.NOT_APPROVE);
				step.setApproveCondition(ApproveCondition.OR);
			}
			stepList.add(step);
		}
		// The last APPROVE step is turned into the final SANCTION step. Example: APPROVE, CONFIRM,
		// APPROVE, CONFIRM → the third becomes SANCTION; a list with no APPROVE step is left
		// unchanged.
		if (!stepList.isEmpty()) {
			for (int i = stepList.size() - 1; i >= 0; i--) {
				if (stepList.get(i).getConfirmType() == ConfirmType.APPROVE) {
					stepList.get(i).setConfirmType(ConfirmType.SANCTION);
					break;
				}
			}
		}
		return stepList;
	}

	/**=================================================================================
	 *  プロセステンプレート
	 *=================================================================================*/
	@Override
	public List<SanctionPrcTltSettings> getSanctionPrcTltSettings()
			throws SanctionException {
		// Each call opens its own query runner, so the caller supplies no session.
		return srpDao.getSanctionPrcTltSettings(new DatabaseSessionQueryRunner());
	}
	
	@Override
	public String getSanctionPrcTltSettingsXml(long settingsId)
			throws SanctionException {
		// Returns the stored template XML for the id, the same text makeProcessFacadeByTemplate
		// imports.
		return srpDao.getSanctionPrcTltSettingsXml(new DatabaseSessionQueryRunner(), settingsId);
	}
	
	@Override
	public int saveSanctionProcTltSettings(List<SanctionPrcTltSettings> settingsList)
			throws SanctionException {
		// The database session is opened here and closed in finally whether the save succeeds or
		// throws; the DAO's return value is passed through.
		DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
		try {
			return srpDao.saveSanctionProcTltSettings(db, settingsList);
		} finally {
			db.close();
		}
	}

}
