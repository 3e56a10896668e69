/*
 * Builds and runs an approval activity whose steps come from a sanction route resolved by the
 * sanction subsystem, not from participants set by hand. Definition-time settings are read from
 * the edit form in resetForStrutsForm, saved by toBean and restored by fromBean, then checked by
 * validate. These settings are the route id, condition mappings per branch, display rules per
 * button and how the starter group is chosen. At run time generateSteps asks the route process
 * manager for a progress and turns each progress step into an ActivityStep with buttons and
 * per-level settings. convertToLiteStep and convertToActivityStep move steps to and from a
 * row-numbered light form, caching results in activityStepMap until reloadStepInfo clears it.
 * setButtonAndHandler pairs handle buttons, click handlers and buttonDisplays by shared index, so
 * the button edit methods here change all three together.
 */
package jp.co.fenritia.hibiki.workflow.smartdb;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.insuite.history.AccountHistoryTool;
import jp.co.fenritia.hibiki.smartdb.sanction.Sanction;
import jp.co.fenritia.hibiki.smartdb.sanction.SanctionRouteHierarchyManager;
import jp.co.fenritia.hibiki.smartdb.sanction.SanctionRouteProcessManager;
import jp.co.fenritia.hibiki.smartdb.sanction.condition.ChoiceItemConditionMapping;
import jp.co.fenritia.hibiki.smartdb.sanction.condition.NumberItemConditionMapping;
import jp.co.fenritia.hibiki.smartdb.sanction.condition.SanctionConditionMapping;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionLevel;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionOrg;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRoute;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRouteIPRC;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRouteLevel;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRouteProgress;
import jp.co.fenritia.hibiki.smartdb.sanction.exception.SanctionException;
import jp.co.fenritia.hibiki.smartdb.sanction.tool.SanctionTool;
import jp.co.fenritia.hibiki.workflow.Workflow;
import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.WorkflowDefinitionContext;
import jp.co.fenritia.hibiki.workflow.action.WfEventHandler;
import jp.co.fenritia.hibiki.workflow.action.statement.WfStatement_finishActivity;
import jp.co.fenritia.hibiki.workflow.activity.ButtonClickEvent;
import jp.co.fenritia.hibiki.workflow.activity.data.HandleButton;
import jp.co.fenritia.hibiki.workflow.authority.ProcessAuthorityManager;
import jp.co.fenritia.hibiki.workflow.event.WorkflowEventPublisher;
import jp.co.fenritia.hibiki.workflow.execinfer.BasicStepInfo;
import jp.co.fenritia.hibiki.workflow.execinfer.Participants;
import jp.co.fenritia.hibiki.workflow.instance.ExecutingStandpoint;
import jp.co.fenritia.hibiki.workflow.instance.PrincipalAndProxy;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedActivity;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedExecutingRow;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcess;
import jp.co.fenritia.hibiki.workflow.process.WfActivityDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionFacade;
import jp.co.fenritia.hibiki.workflow.process.dao.SkipSetting;
import jp.co.fenritia.hibiki.workflow.struts.ActivityDefinitionForm;
import jp.co.fenritia.hibiki.workflow.util.Validator;
import jp.co.fenritia.hibiki.workflow.velocity.ProcessTool;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.role.RoleException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.impl.AccountChoiceItem;
import jp.co.fenritia.insuite.smartcab.impl.AccountListItem;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.utils.DateUtil;
import jp.co.fenritia.insuite.system.utils.StringFormatter;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionMapping;
import org.hibernate.Session;

/**
 * 文書の決裁ルートに関する申請アクティビティ
 */
public class WfActivity_SanctionRoute extends WfActivity_DocumentApprovalMultiStep {

	/**
	 * @see Serializable
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Positions of the five buttons that initHandleButtons creates, in that order. The first three
	 * values are also stored as strings inside ButtonDisplaySetting, where setButtonAndHandler
	 * compares them with a step's confirm-type ordinal.
	 */
	public static final int BUTTON_INDEX_APPROVE = 0;// 承認ボタン
	public static final int BUTTON_INDEX_CONFIRM = 1;// 確認ボタン
	public static final int BUTTON_INDEX_SANCTION = 2;// 決裁ボタン
	public static final int BUTTON_INDEX_DENY = 3;// 否認ボタン
	public static final int BUTTON_INDEX_TURNDOWN = 4;// 差戻しボタン

	private static Log log = LogFactory.getLog(WfActivity_SanctionRoute.class);

	private static final HibikiMessageTool messages = new HibikiMessageTool();

	public static final long PRINCIPAL_APPROVE_LEVEL_ID = 0;// 起案者承認レベルId

	/**
	 * Starts at 0, and validate reports an error for any value below 1, so a new activity is
	 * invalid until a route is chosen.
	 */
	private long routeId = 0;// 決裁ルートID

	/**
	 * The keys are branch ids parsed from form parameter names in resetForStrutsForm. The map is
	 * stored in the bean by reference in toBean and taken back as stored in fromBean.
	 */
	private Map<Long, SanctionConditionMapping> conditionMappings = new HashMap<Long, SanctionConditionMapping>();// レベルID毎の条件 key：レベルID

	/**
	 * Holds one entry per handle button at the same index; setButtonAndHandler, the add and delete
	 * button methods and sortHandleButtons all depend on that alignment.
	 */
	private List<ButtonDisplaySetting> buttonDisplays = new ArrayList<ButtonDisplaySetting>(); // ボタンの表示タイミング。List<String>はハンドルボタンのindexリスト

	/**
	 * Caches converted steps under keys of the form "<started activity id>_<step id>". Entries
	 * live on this definition object until reloadStepInfo clears them.
	 */
	private final Map<String, ActivityStep> activityStepMap = new HashMap<String, ActivityStep>();

	public static final int REGAIN_DISABLE = 0;
	public static final int REGAIN_ENABLE_FIRST_LEVEL = 1;
	public static final int REGAIN_ENABLE_ALL_LEVELS = 2;
	/**
	 * Only stored and restored in this class through toBean and fromBean.
	 */
	private int regainEnablesAt = REGAIN_DISABLE;

	public static final int START_DEFAULT_STARTERGROUP = 0;
	public static final int START_DEFAULT_ACCOUNTITEM = 1;
	/**
	 * START_DEFAULT_STARTERGROUP pairs with startWithSelectableGroup. START_DEFAULT_ACCOUNTITEM
	 * pairs with startAccountItem, held as "binderId-formItemId", where "-1" means no item is
	 * chosen.
	 */
	private int startDefaultGroupFlag = START_DEFAULT_STARTERGROUP;
	private String startAccountItem = "-1";
	private boolean startWithSelectableGroup = true;

	/**
	 * System default key read by validate with a default of true. While it is true, handlers of
	 * DENY, REGAIN and TURNDOWN buttons must contain a finishActivity statement.
	 */
	private static final String CHECK_KEY = "hibiki.brd.sanction.activityDef.eventHandler.checkFinishActivityStatement";

	public long getRouteId() {
		return routeId;
	}

	public void setRouteId(long routeId) {
		this.routeId = routeId;
	}

	public String getRouteTitle() throws SanctionException {
		// The name is looked up in the active account generation; a missing name gives an empty
		// string, so callers never receive null.
		int generationId = Sanction.getInstance().getAccountGenerationManager().getActiveAccountGenerationId();
		SanctionRouteHierarchyManager manger = Sanction.getInstance().getSanctionRouteHierarchyManager();

		String title = manger.getSanctionRouteName(routeId, generationId);

		return title == null ? "" : title;

	}

	public Map<Long, SanctionConditionMapping> getConditionMappings() {
		return conditionMappings;
	}

	public void setConditionMappings(Map<Long, SanctionConditionMapping> conditionMappings) {
		this.conditionMappings = conditionMappings;
	}

	public List<ButtonDisplaySetting> getButtonDisplays() {
		return buttonDisplays;
	}

	public void setButtonDisplays(List<ButtonDisplaySetting> buttonDisplays) {
		this.buttonDisplays = buttonDisplays;
	}

	public int getRegainEnablesAt() {
		return regainEnablesAt;
	}

	public void setRegainEnablesAt(int regainEnablesAt) {
		this.regainEnablesAt = regainEnablesAt;
	}

	public int getStartDefaultGroupFlag() {
		return startDefaultGroupFlag;
	}

	public void setStartDefaultGroupFlag(int startDefaultGroupFlag) {
		this.startDefaultGroupFlag = startDefaultGroupFlag;
	}

	public String getStartAccountItem() {
		return startAccountItem;
	}

	public void setStartAccountItem(String startAccountItem) {
		this.startAccountItem = startAccountItem;
	}

	public boolean isStartWithSelectableGroup() {
		return startWithSelectableGroup;
	}

	public void setStartWithSelectableGroup(boolean startWithSelectableGroup) {
		this.startWithSelectableGroup = startWithSelectableGroup;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void resetForStrutsForm(ActionMapping mapping, HttpServletRequest request) {
		// Struts fills indexed properties after reset, so each list must already have enough
		// elements. The counts posted with the form decide how many empty entries are appended to
		// the lists as they stand. A count that is not a number throws NumberFormatException.
		super.resetForStrutsForm(mapping, request);
		String countStr = request.getParameter("individual_handleButtonCount");
		if (countStr != null) {
			// Appends the posted number of blank settings; it does not clear entries the list
			// already holds.
			int handleButtonCount = Integer.parseInt(countStr);
			// チェックボクッスのリセット
			for (int i = 0; i < handleButtonCount; i++) {
				getButtonDisplays().add(new ButtonDisplaySetting());
			}
		}

		// 決裁ルートレベルのリセット
		String countStr1 = request.getParameter("individual_stepDefsCount");
		// The same padding is done for level step definitions so indexed level fields can bind.
		if (countStr1 != null) {
			int count = Integer.parseInt(countStr1);// 選択されたレベルの数
			for (int i = 0; i < count; i++) {
				getStepDefs().add(new ActivityStep());
			}
		}

		// 決裁ルート条件分岐のリセット
		String strBingerId = request.getParameter("condition_binderId");
		// Condition parameters are read only when a binder id is posted. Each matching parameter
		// name holds a branch id after its prefix; for example "condition_number_r12_x" yields
		// "12_x", which splits to branch 12.
		if (!StringUtils.isEmpty(strBingerId)) {

			long binderId = Long.parseLong(strBingerId);

			Enumeration params = request.getParameterNames();
			while (params.hasMoreElements()) {
				String name = (String) params.nextElement();

				if (name.startsWith("condition_number_r")) {
					// 数値項目
					String[] values = StringUtils.substringAfter(name, "condition_number_r").split("_");

					// The parameter value is the item key. An empty value adds nothing, so any
					// mapping already in the map for that branch is kept.
					long branchId = Long.parseLong(values[0]);
					String itemKey = request.getParameter(name);

					if (!StringUtils.isEmpty(itemKey)) {
						// 条件分岐の条件が設定されている
						NumberItemConditionMapping condition = new NumberItemConditionMapping(branchId, itemKey);
						condition.setBinderId(binderId);

						conditionMappings.put(branchId, condition);
					}
				} else if (name.startsWith("condition_choice_r")) {
					// 選択項目
					String[] values = StringUtils.substringAfter(name, "condition_choice_r").split("_");// rタグ無し、_でsplitする

					// Choice conditions also carry a route per option, read from a second family
					// of parameters below.
					long branchId = Long.parseLong(values[0]);
					String itemKey = request.getParameter(name);

					if (!StringUtils.isEmpty(itemKey)) {
						// 条件分岐の条件が設定されている
						ChoiceItemConditionMapping condition = new ChoiceItemConditionMapping(branchId, itemKey);
						condition.setBinderId(binderId);

						// 選択肢毎の決裁ルートの取得
						String[] optIds = request.getParameterValues("condition_i" + itemKey + "_optId");
						// Option ids come from "condition_i<itemKey>_optId". For branch 12, item
						// key "5" and option 3, the route id is read from
						// "condition_choice_opt_r12_i5_o3". Options with an empty route are left
						// out of the map.
						Map<Integer, Long> optionMapping = new HashMap<Integer, Long>();
						if (optIds != null && optIds.length > 0) {
							for (String optId2 : optIds) {

								int optId = Integer.parseInt(optId2);
								String routeId = request.getParameter("condition_choice_opt_r" + branchId + "_i" + itemKey + "_o" + optId);
								if (!StringUtils.isEmpty(routeId)) {
									optionMapping.put(optId, Long.parseLong(routeId));
								}

							}
						}
						condition.setOptionMapping(optionMapping);

						conditionMappings.put(branchId, condition);
					}
				}
			}
		}
	}

	/**
	 * 条件分岐設定のViewを描画する。
	 * 
	 * @param facade
	 * @param isView
	 * @return
	 */
	public String renderConditionMapping(WfProcessDefinitionFacade facade, boolean isView) {
		// Rendering is delegated to SanctionTool, which reads this activity's mappings.
		SanctionTool tool = new SanctionTool();
		return tool.conditionMappingHtml(facade, this, isView);
	}

	/**
	 * 決裁レベルの設定Viewを描画する
	 * 
	 * @param facade
	 * @return
	 */
	public String renderLevelTabs(WfProcessDefinitionFacade facade) {
		// Rendering is delegated to SanctionTool, which reads this activity's levels.
		SanctionTool tool = new SanctionTool();
		return tool.levelTabsHtml(facade, this);
	}

	/**
	 * @see WfActivity_DocumentApprovalMultiStep#fromBean(Map)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void fromBean(Map<String, Object> bean) {
		super.fromBean(bean);

		// Settings sit under a nested map keyed by this class's full name, as written by toBean.
		// When that map is absent every field keeps its current value.
		Map<String, Object> myMap = (Map<String, Object>) bean.get(WfActivity_SanctionRoute.class.getName());
		if (myMap != null) {
			// Taken as stored; an empty map is used if the bean has no conditionMappings entry.
			this.conditionMappings = (Map<Long, SanctionConditionMapping>) myMap.get("conditionMappings");
			if (this.conditionMappings == null) {
				this.conditionMappings = new HashMap<Long, SanctionConditionMapping>();
			}

			// Each stored entry is a plain map rebuilt into a ButtonDisplaySetting. A missing list
			// gives the five initial settings.
			List<Map<String, Object>> buttonDisplays = (List<Map<String, Object>>) myMap.get("buttonDisplays");
			if (buttonDisplays == null) {
				// 過去バージョンからインポートの場合、デフォルト値の設定
				this.buttonDisplays = getInitialButtonDisplays();
			} else {
				this.buttonDisplays = new ArrayList<ButtonDisplaySetting>();
				for (Map<String, Object> data : buttonDisplays) {
					ButtonDisplaySetting setting = new ButtonDisplaySetting();
					setting.fromBean(data);
					this.buttonDisplays.add(setting);
				}
			}

			// A missing value keeps the current field value instead of resetting it.
			Integer temp = (Integer) myMap.get("regainEnablesAt");
			if (temp != null) {
				regainEnablesAt = temp;
			}

			// defaultgroup
			temp = (Integer) myMap.get("startDefaultGroupFlag");
			if (temp != null) {
				startDefaultGroupFlag = temp;
			}
			// The item is reset to none first and kept only if the binder still has that form
			// item. For "15-3" that means binder 15, item 3.
			startAccountItem = "-1";
			String sTemp = (String) myMap.get("startAccountItem");// binderId-formItemId
			if (sTemp != null && !sTemp.equals("-1")) {
				// 起案者グループの項目が存在するか確認する
				SanctionTool tool = new SanctionTool();
				// The string must contain a dash, or indexing the split result fails.
				long binderId = Long.parseLong(sTemp.split("-")[0]);
				long itemId = Long.parseLong(sTemp.split("-")[1]);
				FormItem item = tool.getStartAccountFormItem(binderId, itemId);
				if (item != null) {
					startAccountItem = sTemp;
				}
			}

			Boolean bTemp = (Boolean) myMap.get("startWithSelectableGroup");
			if (bTemp != null) {
				startWithSelectableGroup = bTemp;
			} else {
				// 旧バージョンからインポート等ないとnull値の場合、trueを設定する。
				startWithSelectableGroup = true;
			}

			// The id may come back as Integer or Long depending on how the bean was stored; any
			// other type leaves routeId unchanged.
			Object routeIdObj = myMap.get("routeId");
			if (routeIdObj instanceof Integer) {
				this.routeId = (Integer) routeIdObj;
			} else if (routeIdObj instanceof Long) {
				this.routeId = (Long) routeIdObj;
			}
		}
	}

	public String getStartAccountItemName() {
		// Parses "binderId-itemId" and returns the item's text. It returns an empty string when no
		// item is set, the binder or its form or the item is missing, or loading the binder throws
		// BinderException, which is logged at info level.
		if (startAccountItem != null && !startAccountItem.equals("-1")) {
			long binderId = Long.parseLong(startAccountItem.split("-")[0]);
			Integer itemId = Integer.parseInt(startAccountItem.split("-")[1]);

			try {
				Binder binder = BRD.getBinderFactory().loadBinder(binderId);

				if (binder == null || binder.getSmartCabinet().getForm() == null) {
					return "";
				}

				FormItem item = binder.getSmartCabinet().getForm().getItemMap().get(itemId);

				if (item == null) {
					return "";
				}

				return item.toString();

			} catch (BinderException e) {
				log.info("Failed load binder id:" + binderId);
				return "";
			}
		}

		return "";
	}

	protected List<ButtonDisplaySetting> getInitialButtonDisplays() {
		// Returns one setting per initial button in BUTTON_INDEX order. Approve, confirm and
		// sanction each appear only on their own confirm type, while deny and turndown appear on
		// the approve and sanction types but not on confirm.
		List<ButtonDisplaySetting> buttonDisplays = new ArrayList<ButtonDisplaySetting>();

		{
			buttonDisplays.add(new ButtonDisplaySetting(new String[] { String.valueOf(BUTTON_INDEX_APPROVE) }));// 承認
			buttonDisplays.add(new ButtonDisplaySetting(new String[] { String.valueOf(BUTTON_INDEX_CONFIRM) }));// 確認
			buttonDisplays.add(new ButtonDisplaySetting(new String[] { String.valueOf(BUTTON_INDEX_SANCTION) }));// 決裁
			buttonDisplays.add(new ButtonDisplaySetting(new String[] { String.valueOf(BUTTON_INDEX_APPROVE), String.valueOf(BUTTON_INDEX_SANCTION) }));// 否認
			buttonDisplays.add(new ButtonDisplaySetting(new String[] { String.valueOf(BUTTON_INDEX_APPROVE), String.valueOf(BUTTON_INDEX_SANCTION) }));// 差戻
		}

		return buttonDisplays;
	};

	/**
	 * @see WfActivity_DocumentApprovalMultiStep#toBean()
	 */
	@Override
	public Map<String, Object> toBean() {
		// Along with building the bean, this clears startAccountItem to "-1" on the object itself
		// whenever the starter-group mode is chosen, so a stale item never survives a save.
		Map<String, Object> bean = super.toBean();

		Map<String, Object> myMap = new HashMap<String, Object>();

		myMap.put("conditionMappings", this.conditionMappings);
		List<Object> buttonDisplays = new ArrayList<Object>();
		// Settings are stored as plain maps so fromBean can rebuild them.
		for (ButtonDisplaySetting setting : this.buttonDisplays) {
			buttonDisplays.add(setting.toBean());
		}
		myMap.put("buttonDisplays", buttonDisplays);
		myMap.put("regainEnablesAt", regainEnablesAt);

		myMap.put("startDefaultGroupFlag", startDefaultGroupFlag);
		if (startDefaultGroupFlag == START_DEFAULT_STARTERGROUP) {
			startAccountItem = "-1";
		}
		myMap.put("startAccountItem", startAccountItem);
		myMap.put("startWithSelectableGroup", startWithSelectableGroup);
		myMap.put("routeId", routeId);

		bean.put(WfActivity_SanctionRoute.class.getName(), myMap);

		return bean;
	}

	/**
	 * @see WfActivity_DocumentApprovalMultiStep#generateSteps(WorkflowContext)
	 */
	@Override
	protected List<ActivityStep> generateSteps(WorkflowContext context) {
		List<ActivityStep> steps = new ArrayList<ActivityStep>();

		// The starter, start group, binder record and route id are gathered first, then passed to
		// the route process manager. A start group that cannot be loaded stays null, and a missing
		// target record gives binder and record ids of 0.
		Account account = context.getStartedProcess().getStarter(); // 決裁ルートに基づく起案者を取得
		int startGid = getStartGroupId(context); // 起案グループを取得

		Account startGroup = null; // 決裁ルートから起案グループを取得
		try {
			startGroup = Application.getHibikiApplication().getAccountManager().getAccountInstance(startGid);
		} catch (Exception e) {
			log.error("Failed to getAccountInstance for startGroup, Id: " + startGid, e);
		}
		int processNumber = context.getStartedProcess().getProcessDefinition().getNumber();
		long processId = context.getStartedProcess().getProcessDefinition().getId();
		BinderRecord record = getTargetRecord(context);

		long binderId = 0;
		long recordId = 0;

		if (record != null) {
			binderId = record.getBinderId();
			recordId = record.getRecordId();
		}

		long routeId = this.routeId;
		long activityId = context.getStartedActivity().getActivityDefinition().getId();

		// The process lock is updated before the progress is computed and the result route id is
		// written into the activity data.
		SanctionRouteProcessManager manager = Sanction.getInstance().getSanctionRouteProcessManager();
		// プロセスをロックする
		context.updateProcessLock();

		SanctionRouteProgress progress = null;
		try {
			// The final true argument is passed the same way in generateBasicSteps. The result
			// route id stored under ".resultRouteId" is read back by getResultRouteId, which
			// isAdditionalSanctionerRequired uses.
			progress = manager.getSanctionRouteProgress(processId, routeId, binderId, recordId, processNumber, activityId, account, startGroup, true);
			context.getStartedActivity().getData().put(".resultRouteId", progress.getResultRouteId());
		} catch (SanctionException e) {
			log.error("Failed to generate sanction steps for routeId: " + routeId + ", startGid: " + startGid, e);
		}

		// The result is an empty step list when the progress lookup throws or when the route state
		// is anything other than ROUTE_ABLE.
		if (progress != null) {
			if (progress.getRouteState() == SanctionRouteProgress.RouteState.ROUTE_ABLE) {
				// 条件分岐がある場合、分岐後のステップを設定する
				steps = convertSanctionRouteProgressToActivityStep(progress);
			} else {
				// ルートが使用できない場合、stepは空のまま
				log.error("Failed to generate steps for route(id: " + getRouteId() + " , state: " + progress.getRouteState());
			}
		}

		return steps;
	}

	/**
	 * Computes the same route progress from a definition and a caller-supplied starter and group,
	 * without taking the process lock or writing activity data. Each progress step becomes a
	 * BasicStepInfo with one Participants entry per owner group, and an owner group that fails to
	 * load is left unset.
	 */
	@Override
	public List<BasicStepInfo> generateBasicSteps(WfProcessDefinition processDef, Account starter, Account startGroup, long binderId, long recordId) {

		List<BasicStepInfo> steps = new ArrayList<BasicStepInfo>(); // レベル数分のリストから取得

		SanctionRouteProcessManager manager = Sanction.getInstance().getSanctionRouteProcessManager();

		SanctionRouteProgress progress = null;
		try {
			progress = manager.getSanctionRouteProgress(processDef.getId(), routeId, binderId, recordId, processDef.getNumber(), getActivityDefinition().getId(), starter, startGroup, true);
		} catch (SanctionException e) {
			log.error("Failed to generate sanction steps for routeId: " + routeId + ", startGid: " + startGroup.getId(), e);
		}

		if (progress != null && progress.getRouteState() == SanctionRouteProgress.RouteState.ROUTE_ABLE) {
			for (SanctionRouteProgress.SanctionRouteProgressStep progressStep : progress.getStepList()) {
				BasicStepInfo step = new BasicStepInfo(getActivityDefinition());
				step.setGroupConsentType(ActivityStep.GroupConsentType.fromOrd(progressStep.getApproveCondition().ordinal()));
				step.setOperationType(ActivityStep.OperationType.fromOrd(progressStep.getConfirmType().ordinal()));

				Map<Integer, PrincipalAndProxy> ppMap = progressStep.getPpMap();
				for (Integer gid : ppMap.keySet()) {
					Participants participants = new Participants();
					PrincipalAndProxy pp = ppMap.get(gid);
					participants.addPrincipalAccounts(pp.getPrincipals());
					participants.addProxyAccounts(pp.getProxies());
					try {
						participants.setOwnerGroup(Application.getHibikiApplication().getAccountManager().getAccountInstance(gid));
					} catch (Exception e) {
						log.error("Failed to get owner group, id:" + gid, e);
					}
					step.addParticipants(participants);
				}

				steps.add(step);
			}

		}

		return steps;
	}

	/**
	 * SanctionRouteProgressをActivityStepのリストに変換する。
	 * 
	 * @param progress
	 * @return
	 */
	private List<ActivityStep> convertSanctionRouteProgressToActivityStep(SanctionRouteProgress progress) {

		// Start rows accumulate over the steps; with row counts of 2 and 3 the steps start at rows
		// 0 and 2, and a third step would start at 5. Buttons are picked by confirm-type ordinal,
		// and comment and message settings come from the level definition with the same id.
		List<ActivityStep> steps = new ArrayList<ActivityStep>();

		int rowNumber = 0;
		for (SanctionRouteProgress.SanctionRouteProgressStep progressStep : progress.getStepList()) {

			ActivityStep step = new ActivityStep();
			step.setStepName(progressStep.getStepName());
			step.setId(progressStep.getStepLevelId());
			step.setStartDate(DateUtil.serializeDate());

			int confirmType = progressStep.getConfirmType().ordinal();

			step.setOperationType(ActivityStep.OperationType.fromOrd(confirmType));
			setButtonAndHandler(step, confirmType);

			ActivityStep stepDef = getActivityStepDef(step.getId());
			setIndividualSetting(step, stepDef);

			step.setGroupConsentType(ActivityStep.GroupConsentType.fromOrd(progressStep.getApproveCondition().ordinal()));
			step.setStartRowNumber(rowNumber);

			for (Map.Entry<Integer, PrincipalAndProxy> entry : progressStep.getPpMap().entrySet()) {
				PrincipalAndProxy pp = entry.getValue();
				step.addPp(entry.getKey(), pp);
			}
			rowNumber += step.getRowNumberCount();
			steps.add(step);
		}

		return steps;
	}

	/**
	 * 個別設定をコピーする
	 * 
	 * @param step
	 * @param stepDef
	 */
	protected void setIndividualSetting(ActivityStep step, ActivityStep stepDef) {
		// Per-level settings are used only when a definition with the same id exists and has
		// individual settings turned on; otherwise the activity-wide values are copied.
		if (stepDef == null || !stepDef.getUseIndividualSetting()) {
			copyCommonSettings(this, step);
		} else {
			copyIndividualSettings(stepDef, step);
		}
	}

	/**
	 * アクティビティの共通設定をステップにコピーする
	 * 
	 * @param ind
	 * @param step
	 */
	protected void copyCommonSettings(WfActivity_SanctionRoute ind, ActivityStep step) {
		// Values are read from this activity's own getters. The step is then marked as not using
		// individual settings.
		step.setComment(isComment());
		step.setAskedForComment(isAskedForComment());
		step.setAskedForCommentMail(isAskedForCommentMail());
		step.setMessage(getMessage());
		step.setLayoutBlockSettings(getLayoutBlockSettings());
		step.setExternalDocumentSettings(getExternalDocumentSettings());
		step.setUseIndividualSetting(false);
	}

	/**
	 * レベル毎の個別設定をステップにコピーする
	 * 
	 * @param stepDef
	 * @param step
	 */
	protected void copyIndividualSettings(ActivityStep stepDef, ActivityStep step) {
		// Copies each per-level value and the individual flag from the level definition onto the
		// run-time step.
		step.setComment(stepDef.getComment());
		step.setAskedForComment(stepDef.isAskedForComment());
		step.setAskedForCommentMail(stepDef.isAskedForCommentMail());
		step.setMessage(stepDef.getMessage());
		step.setLayoutBlockSettings(stepDef.getLayoutBlockSettings());
		step.setExternalDocumentSettings(stepDef.getExternalDocumentSettings());
		step.setUseIndividualSetting(stepDef.getUseIndividualSetting());
	}

	/**
	 * Does a linear search over the level definitions, returns the first one with the id, and
	 * returns null when none matches.
	 */
	private ActivityStep getActivityStepDef(long id) {
		for (ActivityStep stepDef : getStepDefs()) {
			if (stepDef.getId() == id) {
				return stepDef;
			}
		}
		return null;
	}

	/**
	 * 起案グループのIDを取得します。
	 * 
	 * @return
	 */
	protected int getStartGroupId(WorkflowContext context) {

		// Reads the start group id stored for the process instance. It returns 0 when no record
		// exists or the lookup throws SanctionException.
		SanctionRouteProcessManager manager = Sanction.getInstance().getSanctionRouteProcessManager();
		SanctionRouteIPRC prc = null;
		long processInsId = context.getStartedActivity().getStartedProcess().getId();
		try {
			prc = manager.getSanctionRouteIPRC(new DatabaseSessionQueryRunner(), processInsId);
		} catch (SanctionException e) {
			log.error("Failed to get StartGroupId for processIns, id: " + processInsId);
		}
		return prc == null ? 0 : prc.getStartGid();
	}

	/**
	 * 最終承認者を判断する。
	 * 
	 * @param stepMap
	 * @param confirmMap
	 * @return
	 */
	protected long getFinalApproveLevelId(Map<Long, SanctionOrg> stepMap, Map<Long, SanctionRouteLevel> confirmMap) {
		// Returns the key of the last entry, in the map's iteration order, whose level has confirm
		// type 0, or -1 when none does. Every key of stepMap must also be present in confirmMap.
		long finalApproveLevelId = -1;
		for (Map.Entry<Long, SanctionOrg> org : stepMap.entrySet()) {
			if (confirmMap.get(org.getKey()).getConfirmType() == 0) {
				finalApproveLevelId = org.getKey();
			}
		}

		return finalApproveLevelId;
	}

	private Map<Long, SanctionRoute> getRouteMap(List<SanctionRoute> routes) {

		// LinkedHashMap keeps list order; a repeated route id replaces the value but keeps its
		// first position.
		Map<Long, SanctionRoute> result = new LinkedHashMap<Long, SanctionRoute>();
		for (SanctionRoute r : routes) {
			result.put(r.getRouteId(), r);
		}
		return result;
	}

	private Map<Long, SanctionLevel> getLevelMap(List<SanctionLevel> levels) {

		// LinkedHashMap keeps list order; a repeated level id replaces the value but keeps its
		// first position.
		Map<Long, SanctionLevel> result = new LinkedHashMap<Long, SanctionLevel>();
		for (SanctionLevel l : levels) {
			result.put(l.getLevelId(), l);
		}
		return result;
	}

	/**
	 * Adds to the step each button whose display setting contains the confirm type, together with
	 * the click handler at the same index. With the initial settings, confirm type 0 gives buttons
	 * 0, 3 and 4, and confirm type 1 gives only button 1. A null or empty display list adds no
	 * buttons.
	 */
	protected void setButtonAndHandler(ActivityStep step, long confirmType) {
		if (getButtonDisplays() == null || getButtonDisplays().size() == 0) {
			return;
		}

		int index = 0;
		for (ButtonDisplaySetting setting : getButtonDisplays()) {// ボタン毎
			if (setting.contains(confirmType)) {
				step.addHandleButton(getHandleButtons().get(index), getClickEventHandlers().get(index));
			}
			index++;
		}
	}

	/**
	 * Only delegates to the multi-step start.
	 */
	@Override
	public void start(WorkflowContext context) {
		super.start(context);
	}

	@Override
	protected void validatePrincipalAndProxy(WorkflowDefinitionContext context, Validator validator) {
		// 決裁ルートでは担当者の検証を行わない
	}

	/**
	 * Along with the base checks, this validates the step start and end handlers and the
	 * finishActivity rule, requires a chosen route and a usable starter-group item, and requires
	 * the same starter-group settings on every sanction route activity in the process.
	 */
	@Override
	public void validate(WorkflowDefinitionContext context, Validator validator) {
		super.validate(context, validator);

		// 開始イベント処理検証
		{
			// The numbers 2 and 3 passed for the start and end handlers sit below the button
			// handlers, whose numbers begin at 4.
			WfEventHandler handler = getEventHandler_onStepStart();
			String type = "onStepStart";
			String key = "activity.definition.eventHandler.sanctionStepStart";
			String name = Workflow.MESSAGE_TOOL.get(key, "Wf");

			validateEventHandler(context, validator, handler, 2, type, name);
		}
		// 終了イベント処理検証
		{
			WfEventHandler handler = getEventHandler_onStepEnd();
			String type = "onStepEnd";
			String key = "activity.definition.eventHandler.sanctionStepEnd";
			String name = Workflow.MESSAGE_TOOL.get(key, "Wf");

			validateEventHandler(context, validator, handler, 3, type, name);
		}
		// 否認、やり直し、差戻しイベント処理はfinishActivity文を含めたなければならない検証
		if (Application.getHibikiApplication().getSystemDefault().defaultBoolean(CHECK_KEY, true)) {
			// Button handler i is reported as "EventHandler.<i+4>", the same offset
			// initEventHandlers uses. A handler that already has parse errors is not flagged again
			// for a missing finishActivity.
			int i = 0;
			for (WfEventHandler handler : getClickEventHandlers()) {
				int num = i + 2 + 2;
				HandleButton button = getHandleButtons().get(i);
				String executingTypeCode = button.getExecutingTypeCode();
				if ("DENY".equals(executingTypeCode) || "REGAIN".equals(executingTypeCode) || "TURNDOWN".equals(executingTypeCode)) {
					if (!handler.containsError() && !handler.containsStatement(WfStatement_finishActivity.class)) {
						Validator.Property property = validator.createProperty("EventHandler." + num);
						String tagName = StringFormatter.escapeXml("<" + new WfStatement_finishActivity().getNodeName() + "/>");
						property.putError("Error.message.SanctionRoute.eventhandler.needFinishActivityStatement", "BRD_Sanction", tagName);
					}
				}

				i++;
			}
		}

		// 決裁ルート選択チェック
		if (routeId < 1) {
			// Any route id below 1, including the default 0, counts as no route chosen.
			ProcessTool processTool = new ProcessTool();
			String activityTitle = processTool.activityName(getActivityDefinition());

			validator.putError("sanctionRoute", "process.error.invalidActivityDefinition", "Wf", activityTitle);
		}

		// 起案者のグループチェック
		if (startDefaultGroupFlag == START_DEFAULT_ACCOUNTITEM) {
			// With account-item mode, an empty or "-1" item fails the not-empty check, while a set
			// item is parsed into binder and item ids and looked up.
			String tmp = null;
			if (StringUtils.isEmpty(startAccountItem) || startAccountItem.equals("-1")) {
				tmp = null;
				Validator.StringProperty property = validator.createStringProperty("startDefaultGroup", tmp);
				property.checkNotEmpty();
			} else {
				tmp = startAccountItem;
				Validator.StringProperty property = validator.createStringProperty("startDefaultGroup", tmp);

				long binderId = Long.parseLong(tmp.split("-")[0]);
				long itemId = Long.parseLong(tmp.split("-")[1]);
				SanctionTool tool = new SanctionTool();
				FormItem item = tool.getStartAccountFormItem(binderId, itemId);
				if (item != null) {
					// ユーザーのみ選択可能な項目はエラー
					if (item.getTypeDescriptor().equals("AccountList")) {

						// Items whose type descriptor is "AccountList" are checked by select type,
						// and every other item is cast to AccountChoiceItem and checked by its
						// account type filter. A value of 1 in either case is reported as an item
						// that is not a group.
						if (((AccountListItem) item).getSelectType() == 1) {
							property.putError("jp.co.fenritia.hibiki.workflow.util.Validator.BasicProperty.accountItemNotGroup", "Wf");
						}
					} else {
						if (((AccountChoiceItem) item).getAccountTypeFilter() == 1) {
							property.putError("jp.co.fenritia.hibiki.workflow.util.Validator.BasicProperty.accountItemNotGroup", "Wf");
						}
					}
				}

				// Returns early when the item check fails, so the cross-activity consistency check
				// is skipped for this call.
				if (property.isError()) {
					return;
				}
			}
		}

		// 決裁ルートアクティビティの起案者グループの設定制限チェック
		List<WfActivityDefinition> activityList = context.getProcessDefinitionFacade().getActivityUnmodifiableList();
		boolean hasError = false;// エラー状態を記録する
		String propertyName = null;
		for (WfActivityDefinition act : activityList) {
			if (!(act.getIndividualActivity() instanceof WfActivity_SanctionRoute)) {
				continue;
			}

			WfActivity_SanctionRoute individual = (WfActivity_SanctionRoute) act.getIndividualActivity();

			if (individual.getStartDefaultGroupFlag() != getStartDefaultGroupFlag()) {
				hasError = true;
				propertyName = "startDefaultGroup";
				break;
			} else {

				if (getStartDefaultGroupFlag() == START_DEFAULT_STARTERGROUP) {

					if (individual.isStartWithSelectableGroup() != isStartWithSelectableGroup()) {
						hasError = true;
						propertyName = "startDefaultGroup";
						break;
					}

				} else if (getStartDefaultGroupFlag() == START_DEFAULT_ACCOUNTITEM) {
					if (!getStartAccountItem().equals(individual.getStartAccountItem())) {
						propertyName = "startDefaultGroup";
						hasError = true;
						break;
					}
				}

			}
		}

		if (hasError) {
			Validator.Property property = validator.createProperty(propertyName);
			property.putError("jp.co.fenritia.hibiki.workflow.util.Validator.BasicProperty.StartGroupSettingsDifference", "Wf");
		}

	}

	/**
	 * The message key comes from the first role that matches, checked in the order comment asker,
	 * commenter, proxy, starter, with principal as the fallback.
	 */
	@Override
	public String renderStandPoint(WfStartedActivity ins, ExecutingStandpoint standpoint) {

		String key;
		if (standpoint.isCommeneAsker()) {
			key = "SanctionRoute.standpoint.commentAsker";
		} else if (standpoint.isCommenter()) {
			key = "SanctionRoute.standpoint.commenter";
		} else if (standpoint.isProxy()) {
			key = "SanctionRoute.standpoint.proxy";
		} else if (standpoint.isStarter()) {
			key = "jp.co.fenritia.hibiki.workflow.instance.ExecutingStandpoint.STARTER";
		} else {
			key = "SanctionRoute.standpoint.principal";
		}

		// Names of accounts that ProcessTool.shouldShow rejects are shown as "?".
		String pName = "?";
		Account principal = standpoint.getPrincipal();
		if (principal != null && ProcessTool.shouldShow(principal)) {
			pName = principal.getName();
		}

		// 起案者の場合はレベルと組織は表示しない
		if (standpoint.isStarter()) {
			return Workflow.MESSAGE_TOOL.get(key, "Wf", pName);
		}

		// Non-starter text uses the "BRD_Sanction" bundle with a 1-based step number, so step
		// index 0 shows as 1, followed by the group owning that row and the principal name.
		int stepIndex = getStepIndexByRowNumber(ins, standpoint.getRowNumber());
		ActivityStep step = getStep(ins, stepIndex);
		int ownGroupId = step.getOwnGroupId(standpoint.getRowNumber());
		Account ownGroup = null;
		try {
			ownGroup = Application.getHibikiApplication().getAccountManager().getAccountInstance(ownGroupId);
		} catch (Exception e) {
			log.error("Failed to get ownGroup, id:" + ownGroupId, e);
		}
		String groupName = "?";
		if (ownGroup != null && ProcessTool.shouldShow(ownGroup)) {
			groupName = ownGroup.getName();
		}

		return Workflow.MESSAGE_TOOL.get(key, "BRD_Sanction", stepIndex + 1, groupName, pName);
	}

	/**
	 * @see WfActivity_DocumentApprovalMultiStep#renderStandPoint(WfStartedActivity, ExecutingStandpoint, String)
	 */
	@Override
	public String renderStandPoint(WfStartedActivity ins, ExecutingStandpoint standpoint, String dateStr) throws Exception {
		// Opens its own database session for the history lookup and closes it in finally, whether
		// rendering succeeds or throws. SQLException is rethrown as it is.
		DatabaseSession dbSession = null;
		String result = null;

		try {
			dbSession = Application.getHibikiApplication().getDatabaseSession();
			result = renderStandPoint(dbSession, ins, standpoint, dateStr);
		} catch (SQLException e) {
			throw e;
		} finally {
			if (dbSession != null) {
				dbSession.close();
			}
		}
		return result;
	}

	/**
	 * @see WfActivity_SanctionRoute#renderStandPoint(WfStartedActivity, ExecutingStandpoint)
	 */
	@Override
	public String renderStandPoint(DatabaseSession dbSession, WfStartedActivity ins, ExecutingStandpoint standpoint, String dateStr) throws Exception {
		// This variant renders names as they were at dateStr through AccountHistoryTool instead of
		// the current names.
		if (standpoint == null) {
			log.error("renderStandPoint: standpoint is null");
		}
		String key;
		if (standpoint.isCommeneAsker()) {
			key = "SanctionRoute.standpoint.commentAsker";
		} else if (standpoint.isCommenter()) {
			key = "SanctionRoute.standpoint.commenter";
		} else if (standpoint.isProxy()) {
			key = "SanctionRoute.standpoint.proxy";
		} else if (standpoint.isStarter()) {
			key = "jp.co.fenritia.hibiki.workflow.instance.ExecutingStandpoint.STARTER";
		} else {
			key = "SanctionRoute.standpoint.principal";
		}

		// 表示可能な場合のみ、表示。
		String pName = "?";
		// The principal name uses history visibility rules and the account name as of the
		// execution date.
		Account principal = standpoint.getPrincipal();
		AccountHistoryTool historyTool = new AccountHistoryTool(SessionValidator.getRequestSession());
		if (principal != null && ProcessTool.shouldShowHistory(principal)) {
			pName = historyTool.accountName(dbSession, principal, DateUtil.parseDateString(dateStr));
		}

		// 起案者の場合はレベルと組織は表示しない
		if (standpoint.isStarter()) {
			return Workflow.MESSAGE_TOOL.get(key, "Wf", pName);
		}

		String groupName = "?";
		// When no step matches the row, index 0 is used so the text still shows step 1 with "?" as
		// the group.
		Integer stepIndex = getStepIndexByRowNumber(ins, standpoint.getRowNumber());
		if (stepIndex == null) {
			stepIndex = 0;
			log.error("renderStandPoint: stepIndex is null. StartedActivity:" + ins + ", rowNumber:" + standpoint.getRowNumber());
		} else {
			ActivityStep step = getStep(ins, stepIndex);
			if (step == null) {
				log.error("renderStandPoint: step is null. StartedActivity:" + ins + ", stepIndex:" + stepIndex);
			} else {
				int ownGroupId = step.getOwnGroupId(standpoint.getRowNumber());
				Account ownGroup = null;
				try {
					ownGroup = Application.getHibikiApplication().getAccountManager().getAccountInstance(ownGroupId);
				} catch (Exception e) {
					log.error("Failed to get ownGroup, id:" + ownGroupId, e);
				}

				if (ownGroup != null && ProcessTool.shouldShowHistory(ownGroup)) {
					groupName = historyTool.accountName(dbSession, ownGroup, DateUtil.parseDateString(dateStr));
				}
			}
		}

		return Workflow.MESSAGE_TOOL.get(key, "BRD_Sanction", stepIndex + 1, groupName, pName);
	}

	/**
	 * Shows only the name of the group owning the asker's row, or "?" when that group is hidden or
	 * cannot be loaded.
	 */
	@Override
	public String renderCommentAskerStandPoint(WfStartedActivity ins, ExecutingStandpoint standpoint) {

		String key = "SanctionRoute.standpoint.commentAsker1";

		int stepIndex = getStepIndexByRowNumber(ins, standpoint.getRowNumber());
		ActivityStep step = getStep(ins, stepIndex);
		int ownGroupId = step.getOwnGroupId(standpoint.getRowNumber());
		Account ownGroup = null;
		try {
			ownGroup = Application.getHibikiApplication().getAccountManager().getAccountInstance(ownGroupId);
		} catch (Exception e) {
			log.error("Failed to get ownGroup, id:" + ownGroupId, e);
		}
		String groupName = "?";
		if (ownGroup != null && ProcessTool.shouldShow(ownGroup)) {
			groupName = ownGroup.getName();
		}

		return Workflow.MESSAGE_TOOL.get(key, "BRD_Sanction", groupName);
	}

	@Override
	protected void initButtonByArrows(WfProcessDefinitionFacade facade) {
		// 決裁ルートは矢印ボタンを作成しない
	}

	/**
	 * The order of these calls must match the BUTTON_INDEX constants. The second argument is the
	 * default destination and the third is the executing type code, so approve, confirm and
	 * sanction share the "APPROVE" destination. The display settings are reset to match the five
	 * new buttons.
	 */
	@Override
	protected void initHandleButtons() {
		super.addHandleButton(Workflow.MESSAGE_TOOL.get("activity.definition.handleButton.executingType.approve", "Wf"), "APPROVE", "APPROVE");// 承認
		super.addHandleButton(Workflow.MESSAGE_TOOL.get("activity.definition.handleButton.executingType.confirm", "Wf"), "APPROVE", "CONFIRM");// 確認
		super.addHandleButton(Workflow.MESSAGE_TOOL.get("activity.button.sanction", "BRD_Sanction"), "APPROVE", "SANCTION");// 決裁
		super.addHandleButton(Workflow.MESSAGE_TOOL.get("activity.definition.handleButton.executingType.deny", "Wf"), "DENY", "DENY");// 否認

		// 差戻し
		super.addHandleButton(Workflow.MESSAGE_TOOL.get("activity.definition.handleButton.executingType.TURNDOWN", "Wf"), "TURNDOWN", "TURNDOWN");

		// ボタンの表示タイミング初期化
		buttonDisplays = getInitialButtonDisplays();
	}

	/**
	 * @see WfActivity_DocumentApprovalMultiStep#initEventHandlers(WfProcessDefinitionFacade)
	 */
	@Override
	protected void initEventHandlers(WfProcessDefinitionFacade facade) {
		// Button handlers sit four places after the start of the event handler list, so deny (3)
		// and turndown (4) are at positions 7 and 8. Both are given the force-stop XML.
		List<WfEventHandler> list = getEventHandlers();

		WfEventHandler deny = list.get(BUTTON_INDEX_DENY + 2 + 2);
		WfEventHandler turndown = list.get(BUTTON_INDEX_TURNDOWN + 2 + 2);
		deny.setXml(getForceStopXML());
		turndown.setXml(getForceStopXML());
	}

	/**
	 * The route id is read from the bean passed in, not from the field, and the level definitions
	 * are built from it. The nested map must be present in the bean.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected List<ActivityStep> getInitialStepDefs(Map<String, Object> bean) {
		// initialize stepDefs
		int generationId = Sanction.getInstance().getAccountGenerationManager().getActiveAccountGenerationId();

		long routeId = 0;
		Map<String, Object> myMap = (Map<String, Object>) bean.get(WfActivity_SanctionRoute.class.getName());
		Object routeIdObj = myMap.get("routeId");
		if (routeIdObj instanceof Integer) {
			routeId = (Integer) routeIdObj;
		} else if (routeIdObj instanceof Long) {
			routeId = (Long) routeIdObj;
		}

		return getDistinctStepDefs(routeId, generationId);
	};

	/**
	 * Builds level definitions from the route currently held in the field, in the active account
	 * generation.
	 */
	@Override
	protected List<ActivityStep> getInitialStepDefs() {
		// initialize stepDefs
		int generationId = Sanction.getInstance().getAccountGenerationManager().getActiveAccountGenerationId();

		return getDistinctStepDefs(routeId, generationId);
	};

	/**
	 * 重複なしの決裁レベルを取得する。
	 */
	public List<ActivityStep> getDistinctStepDefs(long routeId, int generationId) {
		// Returns one step definition per distinct level, holding only its title as step name and
		// its level id. When no levels come back the list is empty.
		List<SanctionLevel> levels = null;
		try {
			levels = Sanction.getInstance().getSanctionRouteHierarchyManager().getDistinctLevels(routeId, generationId);
		} catch (SanctionException e) {
			// The exception is tagged with object type "level" and operation type 3 before it is
			// logged and passed to ActionErrorException.fire.
			e.setObjectType("level");
			e.setOperationType(3);
			log.error(e.getMsgToView());
			log.error("Failed to getDistinctLevels for route, id:" + routeId, e);
			ActionErrorException.fire(e);
		}
		List<ActivityStep> stepDefs = new ArrayList<ActivityStep>();

		// A null level list gives an empty list, not null.
		if (levels == null) {
			return stepDefs;
		}

		// ActivityStepとしての重複なしのレベル
		for (SanctionLevel level : levels) {
			ActivityStep stepDef = new ActivityStep();
			stepDef.setStepName(level.getLevelTitle());
			stepDef.setId(level.getLevelId());
			stepDefs.add(stepDef);
		}

		return stepDefs;
	}

	/**
	 * @see WfActivity#isComment(WfStartedActivity)
	 */
	@Override
	public boolean isComment(WfStartedActivity ins) {
		// The current step's settings take priority; the activity-wide value is used only when
		// there is no current step. getAskedForComment and getMessage below follow the same rule.
		ActivityStep step = getCurrentStep(ins);
		return step == null ? isComment() : step.getComment();
	}

	/**
	 * @see WfActivity#isAskedForComment(WfStartedActivity)
	 */
	@Override
	public boolean isAskedForComment(WfStartedActivity ins) {
		ActivityStep step = getCurrentStep(ins);
		return step == null ? isAskedForComment() : step.isAskedForComment();
	}

	/**
	 * @see WfActivity#getMessage(WfStartedActivity)
	 */
	@Override
	public String getMessage(WfStartedActivity ins) {
		ActivityStep step = getCurrentStep(ins);
		return step == null ? getMessage() : step.getMessage();
	}

	/**
	 *
	 * @see ActivityStepHandler#getStepOperationIcon(ActivityStep)
	 */
	@Override
	public String getStepOperationIcon(ActivityStep step) {

		// Icons exist only for APPROVE, SANCTION and CONFIRM; any other operation type returns
		// null.
		switch (step.getOperationType()) {
			case APPROVE:
				return "images/smartdb/sanction/ico_approval_stamp.gif";
			case SANCTION:
				return "images/smartdb/sanction/ico_approval_finished.gif";
			case CONFIRM:
				return "images/smartdb/sanction/ico_approval_eye.gif";
			default:
				return null;
		}
	}

	/**
	 * @see ActivityStepHandler#getStepOperationTitle(ActivityStep)
	 */
	@Override
	public String getStepOperationTitle(ActivityStep step) {

		// The title starts with the operation name. A consent qualifier is appended only when the
		// step spans more than one group; for example, a sanction step with two groups under AND
		// becomes the sanction text followed by the AND text in full-width parentheses.
		HibikiMessageTool tool = new HibikiMessageTool();
		StringBuilder title = new StringBuilder();

		switch (step.getOperationType()) {
			case APPROVE:
				title.append(tool.get("SanctionRoute.message.approval", "BRD_Sanction"));
				break;
			case SANCTION:
				title.append(tool.get("SanctionRoute.message.sanction", "BRD_Sanction"));
				break;
			case CONFIRM:
				title.append(tool.get("SanctionRoute.message.check", "BRD_Sanction"));
				break;
			default:
				break;
		}

		if (step.getPpMap().size() > 1) {
			title.append("（");
			switch (step.getGroupConsentType()) {
				case AND:
					title.append(tool.get("activity.step.groupConsentType.AND", "Wf"));
					break;
				case OR:
					title.append(tool.get("activity.step.groupConsentType.OR", "Wf"));
					break;
				default:
					break;
			}
			title.append("）");
		}

		return title.toString();
	}

	/**
	 * Reads the id that generateSteps stored, cast to Long, and returns 0 when none was stored.
	 */
	public long getResultRouteId(WfStartedActivity ins) {
		Object id = ins.getData().get(".resultRouteId");
		return id != null ? (Long) id : 0;
	}

	/**
	 * 他の組織からの代理決裁者が必要かどうかを判断する。 代理起案の場合は、追加決裁者が不要。
	 * 
	 * @param ins
	 * @param user
	 * @param step
	 * @param button
	 * @return
	 */
	public boolean isAdditionalSanctionerRequired(WfStartedActivity ins, Account user, ActivityStep step, HandleButton button) {
		// 決裁、承認アクションのみ追加決裁者をみることが可能する
		if (!ins.getStartedProcess().getStarter().equals(user)) {
			// The method returns true only when all of these hold. The user is the process
			// starter, and the step's operation is SANCTION. The clicked button's type is SANCTION
			// or APPROVE, and the user is not among the global process proxies. The route is found
			// and does not allow self approval.
			return false;
		}

		if (step.getOperationType() != ActivityStep.OperationType.SANCTION) {
			return false;
		}
		if (!"SANCTION".equals(button.getExecutingTypeCode()) && !"APPROVE".equals(button.getExecutingTypeCode())) {
			return false;
		}
		// 代理起案者の場合は、追加決裁者が不要。
		AccountList globalProxies = null;
		// When loading the global proxies fails, the error is logged and the check goes on as if
		// there were no proxies.
		try {
			globalProxies = ProcessAuthorityManager.getProcessProxy();
		} catch (RoleException e) {
			log.error("Failed to get global proxies", e);
		}

		if (globalProxies != null && globalProxies.indirectlyContainsAccount(user)) {
			return false;
		}
		// 自己決裁の設定の場合も、追加決裁者が不要。
		SanctionRouteHierarchyManager manager = Sanction.getInstance().getSanctionRouteHierarchyManager();
		SanctionRoute route = null;
		try {
			// 前計算されたルートIDを取得する。
			long targetRouteId = getResultRouteId(ins);
			// Uses the route computed at generation time when one was stored, and falls back to
			// the configured route id otherwise.
			targetRouteId = targetRouteId > 0 ? targetRouteId : routeId;
			route = manager.getSanctionRoute(targetRouteId, Sanction.getInstance().getAccountGenerationManager().getActiveAccountGenerationId());
		} catch (SanctionException e) {
			log.error("Failed to get route id: " + routeId, e);
		}
		if (route != null && !route.getRouteApproval().isSelfApproval()) {
			return true;
		}

		return false;
	}

	/**
	 * 追加決裁者の名前を取得する。
	 * 
	 * @param ins
	 * @param user
	 * @param step
	 * @return
	 */
	public List<String> getAdditionalSanctionerNames(WfStartedActivity ins, Account user, ActivityStep step) {

		// Returns one comma-joined string of names per row group that has extra sanctioners, for
		// example "Sato, Ito" for two accounts. Lookups use the configured route id, not the
		// computed one.
		List<String> result = new ArrayList<String>();

		// 本人の担当手順を取得
		List<Integer> rowNumberList = new ArrayList<Integer>();
		// Collects every row the user serves in other than the starter role.
		for (ExecutingStandpoint standpoint : ExecutingStandpoint.getExecutingStandpointList(ins, user)) {

			if (!standpoint.isStarter()) {
				rowNumberList.add(standpoint.getRowNumber());
			}
		}

		SanctionRouteProcessManager manager = Sanction.getInstance().getSanctionRouteProcessManager();

		// 同じ組織の担当手順に関する追加決裁者を取得
		List<AccountList> sanctionerList = new ArrayList<AccountList>();
		// A failed lookup for one row is logged and skipped, so the other rows still yield names.
		for (Integer rowNumber : rowNumberList) {
			int ownGroupId = step.getOwnGroupId(rowNumber);
			try {
				AccountList sanctioner = manager.getAdditionalSanctioner(user.getId(), ownGroupId, routeId);
				if (sanctioner.size() > 0) {
					sanctionerList.add(sanctioner);
				}
			} catch (Exception e) {
				log.error("Failed to get Additional Sanctioner user: " + user.getId() + ", routeId: " + routeId + ", ownGroupId: " + ownGroupId, e);

			}
		}
		// String 変換
		for (AccountList sanctioners : sanctionerList) {
			String names = "";
			String sep = ", ";
			for (Account sanctioner : sanctioners.getObjectList()) {
				names += sanctioner.getName(user.getLocale());
				names += sep;
			}
			// Cuts the trailing separator after the last name.
			int index = names.lastIndexOf(sep);
			if (index > 0) {
				names = names.substring(0, index);
			}
			result.add(names);

		}
		return result;
	}

	/**
	 * Builds a map holding at most one entry, keyed by the group owning the row. It is empty when
	 * there are no sanctioners or the lookup throws.
	 */
	protected Map<Integer, AccountList> getAdditionalSanctioner(WfStartedActivity ins, Account user, ActivityStep step, int rowNumber) {
		Map<Integer, AccountList> result = new LinkedHashMap<Integer, AccountList>();

		int ownGroupId = step.getOwnGroupId(rowNumber);
		SanctionRouteProcessManager manager = Sanction.getInstance().getSanctionRouteProcessManager();
		try {
			AccountList sanctioner = manager.getAdditionalSanctioner(user.getId(), ownGroupId, routeId);
			if (sanctioner.size() > 0) {
				result.put(ownGroupId, sanctioner);
			}
		} catch (Exception e) {
			log.error("Failed to get Additional Sanctioner user: " + user.getId() + ", routeId: " + routeId + ", ownGroupId: " + ownGroupId, e);

		}
		return result;
	}

	/**
	 * When extra sanctioners are needed and found, the step gains their rows instead of running
	 * the normal click. Later rows are renumbered and the approve handler runs. The clicking row
	 * is recorded as executed and events are published. Only when no sanctioners are added does
	 * the base click handling run.
	 */
	@Override
	protected void doButtonClick(int rowNumber, Account executor, String comment, String execDate, Account sourcePrincipal, WorkflowContext context, WfStartedActivity activity, List<ActivityStep> steps,
			int stepIndex, HandleButton clicked, ButtonClickEvent bcEvent, int buttonIndex, Session session) {
		ActivityStep step = steps.get(stepIndex);

		// Sanctioners are fetched for the clicking row's own group only.
		if (isAdditionalSanctionerRequired(activity, executor, step, clicked)) {
			Map<Integer, AccountList> sanctioner = getAdditionalSanctioner(activity, executor, step, rowNumber);
			if (sanctioner.size() > 0) {
				// 代理決裁者が必要な場合は、ステップの実行担当者を増加する
				// 追加決裁者を設定
				AccountList additionalSanctioner = new AccountList();
				// The map from getAdditionalSanctioner has at most one entry, so addRows ends at 1
				// here.
				int addRows = 0;
				for (Map.Entry<Integer, AccountList> entry : sanctioner.entrySet()) {
					PrincipalAndProxy pp = new PrincipalAndProxy(entry.getValue(), null);
					additionalSanctioner.addAll(entry.getValue());
					step.addPp(entry.getKey(), pp);
					addRows++;
				}
				// 残り手順全部の開始番号を更新する；
				for (int i = stepIndex + 1; i < steps.size(); i++) {
					// Every later step starts addRows rows further on; a step that started at row
					// 12 now starts at 13.
					ActivityStep stepToUpdate = steps.get(i);
					int startRowNumber = stepToUpdate.getStartRowNumber();
					stepToUpdate.setStartRowNumber((startRowNumber + addRows));
				}
				// The added row ends its own group's rows, so the executed rows of the groups after
				// it move down with them, and the event names the added row.
				int addedRowNumber = step.getStartRowNumber() - 1;
				// For example, start row 10 with groups A (2 rows), B (1 row plus 1 added) and C
				// (2 rows): the sum runs 9+2=11, then 11+2=13, and stops at B, so the added row is
				// 13.
				for (Map.Entry<Integer, List<PrincipalAndProxy>> entry : step.getPpMap().entrySet()) {
					addedRowNumber += entry.getValue().size();
					if (sanctioner.containsKey(entry.getKey())) {
						break;
					}
				}
				// Goes from the last row down so a moved row never overwrites one not yet moved.
				// In the example the step now ends at 15, and executed rows 14 and 13 move to 15
				// and 14.
				for (int r = step.getStartRowNumber() + step.getRowNumberCount() - 1; r > addedRowNumber; r--) {
					WfStartedExecutingRow executedRow = activity.getExecutingRowMap().remove(r - addRows);
					if (executedRow != null) {
						executedRow.setRowNumber(r);
						activity.getExecutingRowMap().put(r, executedRow);
					}
				}
				// ステップ情報を更新する
				setSteps(activity, steps);

				// 自動的に承認ボタン（プライマリボタン)をクリックする。
				String executingTypeCode = "APPROVE";
				// The first button with type APPROVE is used; its position also selects its click
				// handler, since buttons and handlers share indexes.
				HandleButton approveButton = null;
				int approveButtonIndex = 0;
				for (HandleButton button : getHandleButtons()) {
					if (executingTypeCode.equals(button.getExecutingTypeCode())) {
						approveButton = button;
						break;
					}
					approveButtonIndex++;
				}

				// The optional string and click event are set on the context before the approve
				// handler runs.
				String optionalString = getOptionalString(context, approveButton, stepIndex, step);
				context.setButtonClickEvent(bcEvent);

				// 担当者の変更を処理しない、決裁ステップの終了だけを処理する。
				WfEventHandler handler = getClickEventHandlers().get(approveButtonIndex);
				context.executeEventHandler(handler, "onClick");
				// The clicker's row is recorded as an APPROVE, even when the button clicked was
				// SANCTION.
				activity.makeExecuted(rowNumber, executor, comment, execDate, sourcePrincipal, optionalString, executingTypeCode);
				// 決裁者が発生することを通知
				WorkflowEventPublisher.publishActivityStepGroupFinishedEvent(activity.getStartedProcess(), activity, step, executor, rowNumber, approveButton);
				// The addition event names the added row computed above, not the clicker's row.
				WorkflowEventPublisher.publishActivityStepSanctionerAdditionEvent(activity.getStartedProcess(), activity, step, additionalSanctioner, executor,
						addedRowNumber, approveButton);
				return;
			}
		}

		// Reached when no extra sanctioner is needed or none was found.
		super.doButtonClick(rowNumber, executor, comment, execDate, sourcePrincipal, context, activity, steps, stepIndex, clicked, bcEvent, buttonIndex, session);
	}

	/**
	 * 決裁アクティビティーリストを表示する
	 */
	@Override
	public List<WorkflowHistoryItem.WorkflowHistoryItemDisplayData> getTurnDownStepDisplayData(WfStartedActivity activity) {

		// Builds one display entry per step and one starter entry, listed in descending step order
		// when the system default is set. The current step is marked as in progress, and the step
		// just before it gets an empty link.
		WfStartedProcess process = activity.getStartedProcess();
		List<WorkflowHistoryItem.WorkflowHistoryItemDisplayData> result = new ArrayList<WorkflowHistoryItem.WorkflowHistoryItemDisplayData>();
		Boolean isDesc = Boolean.FALSE;
		try {
			isDesc = Application.getHibikiApplication().getSystemDefault().getBoolean("hibiki.workflow.sanction.activityStepOrder.desc", false);
		} catch (Exception e) {
			log.error("failed to load hibiki.workflow.sanction.activityStepOrder.desc from default.xml", e);
		}
		int currentStepIndex = getStepIndex(activity);
		List<ActivityStep> steps = getSteps(activity);
		int stepIndex = 0;
		// When descending, the steps are reversed and the index counts down, so each entry keeps
		// the step's real index; with three steps the ids run 2, 1, 0.
		if (isDesc) {
			Collections.reverse(steps);
			stepIndex = steps.size() - 1;
		}
		// The arrow icon marks the current step, steps already passed and steps still to come,
		// each in an up or down set.
		for (ActivityStep step : steps) {
			WorkflowHistoryItem.WorkflowHistoryItemDisplayData data = new WorkflowHistoryItem.WorkflowHistoryItemDisplayData();
			data.setActivityIcon(getStepOperationIcon(step));
			data.setActivityTitle(getStepOperationTitle(step));
			data.setStepId(stepIndex);
			if (currentStepIndex == stepIndex) {
				data.setProgressing(true);
			} // 現在のアクティビティーにはリンク文字色を変更するために用する
			// An empty href is set on the step just before the current one.
			if (currentStepIndex == stepIndex + 1) {// 現在のアクティビティーの上にあるアクティビティーにはリンク機能を無効する
				data.setActivityTitleHref(new String());
			}

			if (isDesc) {
				if (currentStepIndex == stepIndex) {// 現在のアクティビティーより前のアクティビティーにはアイコンを別に設定するために用する
					data.setArrowIcon("images/workflow/arrow_step02up.gif");
				} else if (currentStepIndex > stepIndex) {
					data.setArrowIcon("images/workflow/arrow_step01up.gif");
				} else {
					data.setArrowIcon("images/workflow/arrow_step03up.gif");
				}
			} else {
				if (currentStepIndex == stepIndex) {// 現在のアクティビティーより前のアクティビティーにはアイコンを別に設定するために用する
					data.setArrowIcon("images/workflow/arrow_step02.gif");
				} else if (currentStepIndex > stepIndex) {
					data.setArrowIcon("images/workflow/arrow_step01.gif");
				} else {
					data.setArrowIcon("images/workflow/arrow_step03.gif");
				}
			}

			Map<Integer, List<WorkflowHistoryItem.ActivityRowInfo>> map = new LinkedHashMap<Integer, List<WorkflowHistoryItem.ActivityRowInfo>>();
			// Row numbers advance only while checking rows of the current step; a missing start
			// row falls back to the step index.
			int rowNumber = step.getStartRowNumber() == null ? stepIndex : step.getStartRowNumber(); // デフォルトIndexを設定
			for (Map.Entry<Integer, List<PrincipalAndProxy>> entry : step.getPpMap().entrySet()) {
				List<WorkflowHistoryItem.ActivityRowInfo> list = new ArrayList<WorkflowHistoryItem.ActivityRowInfo>();

				int orgId = entry.getKey();
				List<PrincipalAndProxy> ppList = entry.getValue();
				for (PrincipalAndProxy pp : ppList) {
					WorkflowHistoryItem.ActivityRowInfo info = new WorkflowHistoryItem.ActivityRowInfo();
					info.setOwnerGroup(getAccountById(orgId));
					info.setPrincipals(pp.getPrincipals());

					// Rows in later steps and rows not yet executed in the current step are not
					// history; rows in earlier steps keep the flag ActivityRowInfo is created
					// with.
					if (currentStepIndex < stepIndex) {
						info.setHistory(false);
					} else if (currentStepIndex == stepIndex) {
						if (!activity.isExecutedRow(rowNumber++)) {
							info.setHistory(false);
						}
					}

					// A group keeps only its first row info, which takes the history flag of each
					// later row in turn, so the last row decides it.
					if (list.size() > 0) {
						list.get(0).setHistory(info.isHistory());
					} else {
						if (isDesc) {
							if (info.isHistory()) {
								list.add(info);
							} else {
								list.add(0, info);
							}
						} else {
							if (info.isHistory()) {
								list.add(0, info);
							} else {
								list.add(info);
							}
						}
					}
				}
				// Ascending order puts groups with history first. Descending order puts groups
				// without history first. Every group must have at least one row for list.get(0).
				if (isDesc) {
					if (list.get(0).isHistory()) {
						map.put(orgId, list);
					} else {
						Map<Integer, List<WorkflowHistoryItem.ActivityRowInfo>> newMap = new LinkedHashMap<Integer, List<WorkflowHistoryItem.ActivityRowInfo>>();
						newMap.put(orgId, list);
						newMap.putAll(map);
						map = newMap;
					}
				} else {

					if (list.get(0).isHistory()) {
						Map<Integer, List<WorkflowHistoryItem.ActivityRowInfo>> newMap = new LinkedHashMap<Integer, List<WorkflowHistoryItem.ActivityRowInfo>>();
						newMap.put(orgId, list);
						newMap.putAll(map);
						map = newMap;
					} else {
						map.put(orgId, list);
					}
				}

			}

			data.setInfo(map);
			if (isDesc) {
				stepIndex--;
			} else {
				stepIndex++;
			}

			result.add(data);
		}

		// プロセス情報を生成する
		WorkflowHistoryItem.WorkflowHistoryItemDisplayData start = new WorkflowHistoryItem.WorkflowHistoryItemDisplayData();
		start.setActivityIcon("images/workflow/ico_act_start.gif");
		start.setActivityTitle(new HibikiMessageTool().get("activity.button.TURNDOWN.start.label", "BRD_Sanction"));
		start.setActivityTitleHref(new String());
		start.setStepId(-1L);
		if (isDesc) {
			start.setArrowIcon("images/workflow/arrow_step01up.gif");
			result.add(start);
		} else {
			start.setArrowIcon("images/workflow/arrow_step01.gif");
			result.add(0, start);

		}

		Map<Integer, List<WorkflowHistoryItem.ActivityRowInfo>> map = new LinkedHashMap<Integer, List<WorkflowHistoryItem.ActivityRowInfo>>();
		List<WorkflowHistoryItem.ActivityRowInfo> list = new ArrayList<WorkflowHistoryItem.ActivityRowInfo>();

		WorkflowHistoryItem.ActivityRowInfo info = new WorkflowHistoryItem.ActivityRowInfo();
		// When the start group cannot be read, the error is logged and the entry is shown with no
		// owner group.
		try {
			SanctionRouteProcessManager manager = Sanction.getInstance().getSanctionRouteProcessManager();
			SanctionRouteIPRC prc = manager.getSanctionRouteIPRC(new DatabaseSessionQueryRunner(), process.getId());
			if (prc != null) {
				info.setOwnerGroup(getAccountById(prc.getStartGid()));
			}
		} catch (SanctionException e) {
			log.error("Failed to get StartGroupId for processIns, id: " + process.getId());
		}

		AccountList principals = new AccountList();
		principals.add(process.getStarter());
		info.setPrincipals(principals);

		list.add(info);
		map.put(0, list);

		start.setInfo(map);

		return result;
	}

	/**
	 * Returns null when the account cannot be loaded, after logging the error.
	 */
	private Account getAccountById(int id) {
		Account ownerGroup = null;
		try {
			ownerGroup = Application.getHibikiApplication().getAccountManager().getAccountInstance(id);
		} catch (Exception e) {
			log.error("Failed to get account, id:" + id, e);
		}
		return ownerGroup;
	}

	@Override
	public String renderTitle() {
		// The definition title is XML-escaped for output.
		return StringFormatter.escapeXml(getActivityDefinition().getTitle());
	}

	/**
	 * @see WfActivity#getTitle(WfStartedActivity, int)
	 */
	@Override
	public String getTitle(WfStartedActivity activity, int stepIndex) {
		// The system default "hibiki.brd.sanction.activity.stepNameShow" is false unless set. When
		// true, the title is the operation title of the given step; otherwise it is the definition
		// title, escaped in both cases.
		String title = null;
		boolean bStepNameShow = false;
		try {
			bStepNameShow = Application.getHibikiApplication().getSystemDefault().getBoolean("hibiki.brd.sanction.activity.stepNameShow", false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (bStepNameShow) {
			ActivityStep step = getStep(activity, stepIndex);
			title = getStepOperationTitle(step);
		} else {
			title = getActivityDefinition().getTitle();
		}
		title = StringFormatter.escapeXml(title);
		return title;
	}

	/**
	 * @see WfActivity#getTitle(WfStartedActivity, boolean)
	 */
	@Override
	public String getTitle(WfStartedActivity activity, boolean isHistory) {
		String title = null;
		boolean bStepNameShow = false;
		try {
			bStepNameShow = Application.getHibikiApplication().getSystemDefault().getBoolean("hibiki.brd.sanction.activity.stepNameShow", false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (bStepNameShow) {
			int currentStepIndex = getStepIndex(activity);
			// History views show the step before the current one, so current index 2 uses step 1;
			// index 0 is left as it is.
			if (isHistory && currentStepIndex > 0) {
				currentStepIndex--;
			}
			ActivityStep step = getStep(activity, currentStepIndex);
			title = getStepOperationTitle(step);
		} else {
			title = getActivityDefinition().getTitle();
		}
		title = StringFormatter.escapeXml(title);
		return title;
	}

	/**
	 * @see WfActivity#getTitle(WfStartedActivity, WfStartedExecutingRow)
	 */
	@Override
	public String getTitle(WfStartedActivity activity, WfStartedExecutingRow eRow) {
		String title = null;
		boolean bStepNameShow = false;
		try {
			bStepNameShow = Application.getHibikiApplication().getSystemDefault().getBoolean("hibiki.brd.sanction.activity.stepNameShow", false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (bStepNameShow) {
			// 目前のステップ名を取得
			int rowNumber = eRow.getRowNumber() == null ? 0 : eRow.getRowNumber();
			// A row with no number is treated as row 0, which belongs to the first step.
			int stepIndex = getStepIndexByRowNumber(activity, rowNumber);
			ActivityStep step = getStep(activity, stepIndex);
			title = getStepOperationTitle(step);
		} else {
			title = getActivityDefinition().getTitle();
		}
		title = StringFormatter.escapeXml(title);
		return title;
	}

	/**
	 * 決裁ルートを取得する
	 * 
	 * @return
	 */
	public SanctionRoute getSanctionRoute() {
		// Uses the configured route id in the active generation and returns null when the lookup
		// throws SanctionException.
		SanctionRouteHierarchyManager manager = Sanction.getInstance().getSanctionRouteHierarchyManager();
		SanctionRoute route = null;
		try {
			route = manager.getSanctionRoute(routeId, Sanction.getInstance().getAccountGenerationManager().getActiveAccountGenerationId());
		} catch (SanctionException e) {
			log.error("Failed to get route id: " + routeId, e);
		}

		return route;
	}

	/**
	 * @see WfActivity_Multistep#convertToActivityStep(WfStartedActivity,
	 *      ActivityLiteStep)
	 */
	@Override
	protected ActivityStep convertToActivityStep(WfStartedActivity ins, ActivityLiteStep liteStep) {
		// Each started activity and step id pair is converted once; later calls return the cached
		// instance, so changes to buttons or settings are not seen until reloadStepInfo runs.
		String key = makeActivityStepMapKey(ins, liteStep);
		ActivityStep step = activityStepMap.get(key);
		if (step != null) {
			return step;
		}

		step = new ActivityStep();
		step.setStepName(liteStep.getStepName());
		step.setId(liteStep.getId());
		step.setStartDate(liteStep.getStartDate());
		step.setStartRowNumber(liteStep.getStartRowNumber());
		step.setOperationType(liteStep.getOperationType());

		// Buttons are chosen by the operation type's ordinal, the same value
		// convertSanctionRouteProgressToActivityStep passes from the progress confirm type.
		int confirmType = liteStep.getOperationType().ordinal();

		step.setGroupConsentType(liteStep.getGroupConsentType());
		setButtonAndHandler(step, confirmType);

		ActivityStep stepDef = getActivityStepDef(liteStep.getId());
		setIndividualSetting(step, stepDef);
		step.setPpMap(liteStep.getPpMap(ins));

		activityStepMap.put(key, step);
		return step;
	}

	@Override
	public void reloadStepInfo() {
		activityStepMap.clear();
	}

	/**
	 * For started activity 42 and step 7 the key is "42_7".
	 */
	private String makeActivityStepMapKey(WfStartedActivity ins, ActivityLiteStep liteStep) {
		return "" + ins.getId() + "_" + liteStep.getId();
	}

	/**
	 * ActivityStepを行番号付きのActivityLiteStepに変換する。
	 * 
	 * @param ins
	 * @param step
	 * @return
	 */
	@Override
	protected ActivityLiteStep convertToLiteStep(WfStartedActivity ins, ActivityStep step) {
		// Rows are numbered in sequence from the step's start row across groups, in the order the
		// map yields them. Start row 3 with group A holding 2 entries and group B holding 1 gives
		// A rows 3 and 4 and B row 5.
		ActivityLiteStep liteStep = new ActivityLiteStep();
		liteStep.setStepName(step.getStepName());
		liteStep.setStartDate(step.getStartDate());
		liteStep.setId(step.getId());
		liteStep.setGroupConsentType(step.getGroupConsentType());
		liteStep.setOperationType(step.getOperationType());

		int i = step.getStartRowNumber();
		for (Map.Entry<Integer, List<PrincipalAndProxy>> entry : step.getPpMap().entrySet()) {
			List<PrincipalAndProxy> ppList = entry.getValue();
			for (PrincipalAndProxy pp : ppList) {
				liteStep.addPpRowNumber(entry.getKey(), i);
				i++;
			}
		}
		return liteStep;
	}

	/**
	 * Handles the regain and skip button commands here and passes any other method name to the
	 * parent. Adds are followed by a sort so skip buttons stay last, while deletes keep the
	 * existing order.
	 */
	@Override
	protected boolean executeIndividualMethodForSubclass(String methodName, String optionParam, ActionMapping mapping, ActivityDefinitionForm adForm, HttpServletRequest request, HttpServletResponse response,
			WfProcessDefinitionFacade facade) {
		if ("addRegainButton".equals(methodName)) {
			addRegainButton(facade);
			sortHandleButtons();
			return true;

		} else if ("deleteRegainButton".equals(methodName)) {
			deleteRegainButton(facade);
			return true;

		} else if ("addSkipButton".equals(methodName)) {
			addSkipButton(optionParam);
			sortHandleButtons();
			return true;

		} else if ("deleteSkipButton".equals(methodName)) {
			deleteSkipButton(optionParam);
			return true;

		} else {
			return super.executeIndividualMethodForSubclass(methodName, optionParam, mapping, adForm, request, response, facade);
		}
	}

	/**
	 * Adds nothing when a regain button already exists. Otherwise it appends the button, a
	 * force-stop handler and a display setting that covers the approve, confirm and sanction
	 * types, keeping the three lists aligned.
	 */
	private void addRegainButton(WfProcessDefinitionFacade facade) {
		if (!containsRegainButton()) {

			HandleButton button = new HandleButton();
			button.setButtonName(Workflow.MESSAGE_TOOL.get("activity.definition.handleButton.executingType.regain", "Wf"));
			button.setDefaultDestination("REGAIN");
			button.setExecutingTypeCode("REGAIN");
			getHandleButtons().add(button);

			WfEventHandler handler = new WfEventHandler();
			handler.setXml(getForceStopXML());
			getEventHandlersForButton().add(handler);

			buttonDisplays.add(new ButtonDisplaySetting(new String[] { String.valueOf(BUTTON_INDEX_APPROVE), String.valueOf(BUTTON_INDEX_CONFIRM), String.valueOf(BUTTON_INDEX_SANCTION) }));

		}
	}

	private void deleteRegainButton(WfProcessDefinitionFacade facade) {
		List<HandleButton> buttons = getHandleButtons();

		// Goes from the end so removing an index does not shift entries not yet checked, and
		// removes the same index from all three lists.
		for (int i = buttons.size() - 1; i >= 0; i--) {
			if (ProcessTool.isRegainButton(buttons.get(i))) {
				buttons.remove(i);
				getEventHandlersForButton().remove(i);
				buttonDisplays.remove(i);
			}
		}
	}

	/**
	 * Returns true as soon as ProcessTool.isRegainButton matches any handle button.
	 */
	private boolean containsRegainButton() {

		List<HandleButton> buttons = getHandleButtons();

		for (HandleButton button : buttons) {
			if (ProcessTool.isRegainButton(button)) {
				return true;
			}
		}

		return false;
	}

	/*
	 * 差戻しボタン追加
	 */
	@Override
	public void addSkipButton(String dest) {

		// Only the two known destinations add a button, with executing type "NONE" and display on
		// all three confirm types; any other value adds nothing.
		if ("RETURN_TO_TURNDOWN_ACTIVITY".equals(dest)) {
			addHandleButton(Workflow.MESSAGE_TOOL.get("activity.definition.handleButton.skipButton.defaultName.turndown", "Wf"), "RETURN_TO_TURNDOWN_ACTIVITY", "NONE");
			buttonDisplays.add(new ButtonDisplaySetting(new String[] { String.valueOf(BUTTON_INDEX_APPROVE), String.valueOf(BUTTON_INDEX_CONFIRM), String.valueOf(BUTTON_INDEX_SANCTION) }));
		}
		// やり直しボタン
		if ("RETURN_TO_REGAIN_ACTIVITY".equals(dest)) {
			addHandleButton(Workflow.MESSAGE_TOOL.get("activity.definition.handleButton.skipButton.defaultName.regain", "Wf"), "RETURN_TO_REGAIN_ACTIVITY", "NONE");
			buttonDisplays.add(new ButtonDisplaySetting(new String[] { String.valueOf(BUTTON_INDEX_APPROVE), String.valueOf(BUTTON_INDEX_CONFIRM), String.valueOf(BUTTON_INDEX_SANCTION) }));
		}
	}

	/**
	 * Removes every button whose default destination equals dest, along with its handler and
	 * display setting at the same index.
	 */
	private void deleteSkipButton(String dest) {
		List<HandleButton> buttons = getHandleButtons();

		for (int i = buttons.size() - 1; i >= 0; i--) {
			if (dest.equals(buttons.get(i).getDefaultDestination())) {
				buttons.remove(i);
				getEventHandlersForButton().remove(i);
				buttonDisplays.remove(i);
			}
		}
	}

	/**
	 * Each button carries its handler and display setting while it is sorted, and both lists are
	 * then rebuilt in the new order.
	 */
	@Override
	public void sortHandleButtons() {
		List<HandleButton> handleButtons = getHandleButtons();
		List<WfEventHandler> eventHandlersForButton = getEventHandlersForButton();

		for (int i = 0; i < handleButtons.size(); i++) {
			handleButtons.get(i).setRelatedObjs(new Object[] { eventHandlersForButton.get(i), buttonDisplays.get(i) });
		}

		// Ordinary buttons come first, then skip buttons, with RETURN_TO_REGAIN_ACTIVITY last;
		// Collections.sort is stable, so buttons that compare equal keep their order.
		Collections.sort(handleButtons, new Comparator<HandleButton>() {
			@Override
			public int compare(HandleButton o1, HandleButton o2) {
				boolean b1 = ProcessTool.isSkipButton(o1);
				boolean b2 = ProcessTool.isSkipButton(o2);
				if (b1 == b2) {
					if (b1) {
						boolean r1 = "RETURN_TO_REGAIN_ACTIVITY".equals(o1.getDefaultDestination());
						boolean r2 = "RETURN_TO_REGAIN_ACTIVITY".equals(o2.getDefaultDestination());
						return r1 == r2 ? 0 : (r1 ? 1 : -1);
					}
					return 0;
				} else {
					return b1 ? 1 : -1;
				}
			}
		});

		eventHandlersForButton.clear();
		buttonDisplays.clear();

		for (int i = 0; i < handleButtons.size(); i++) {
			eventHandlersForButton.add((WfEventHandler) handleButtons.get(i).getRelatedObjs()[0]);
			buttonDisplays.add((ButtonDisplaySetting) handleButtons.get(i).getRelatedObjs()[1]);
		}
	}

	@Override
	protected void setSkipExtraInfo(WfStartedActivity activity, SkipSetting skip) {
		super.setSkipExtraInfo(activity, skip);
		List<ActivityStep> steps = getSteps(activity);
		ActivityStep curStep = steps.get(getStepIndex(activity));
		skip.setParam3("" + curStep.getStepName());

		long routeId = getRouteId();

		BinderRecord binderRecord = getTargetRecord(activity);
		// Without a target record only param3 and the parent's values are set.
		if (binderRecord == null)
			return;
		long binderId = binderRecord.getBinderId();
		long recordId = binderRecord.getRecordId();

		int startGroupId = getStartGroupId(activity.getStartedProcess().getId().longValue());

		skip.setParam1(String.format("%d,%d,%d,%d", routeId, binderId, recordId, startGroupId));

		// 決裁レベル
		StringBuilder levels = new StringBuilder();
		for (ActivityStep step : steps) {
			levels.append(step.getId()).append(",");
		}

		// Drops the trailing comma; with no steps param2 is an empty string.
		if (levels.length() > 0) {
			levels.deleteCharAt(levels.length() - 1);
		}
		skip.setParam2(levels.toString());
	}

	/**
	 * Looks up the start group by process instance id, giving 0 when no record exists or the
	 * lookup fails.
	 */
	protected int getStartGroupId(long processInsId) {

		SanctionRouteProcessManager manager = Sanction.getInstance().getSanctionRouteProcessManager();
		SanctionRouteIPRC prc = null;
		try {
			prc = manager.getSanctionRouteIPRC(new DatabaseSessionQueryRunner(), processInsId);
		} catch (SanctionException e) {
			log.error("Failed to get StartGroupId for processIns, id: " + processInsId);
		}
		return prc == null ? 0 : prc.getStartGid();
	}
}
