/*
 * Runs a document approval activity split into ordered steps, where each step holds groups of
 * principal-and-proxy entries and each entry takes one executing row. start has the subclass build
 * the steps through generateSteps, stores them in the started activity's data map and sets the
 * current step index. handle then takes each button click: it records the row as executed, then
 * keeps waiting on the same step, moves on through prepareNextStep, or finishes the activity. The
 * step list, the current index and a resume (turn-down) index all live in the instance data under
 * keys prefixed with this class name, so they must be read and written through getSteps/setSteps,
 * getStepIndex/setStepIndex and the turn-down accessors. History rendering finds a row's step
 * again from its optional string, which has the form "buttonName;stepIndex".
 */
package jp.co.fenritia.hibiki.workflow.smartdb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import jp.co.fenritia.hibiki.insuite.history.AccountHistoryTool;
import jp.co.fenritia.hibiki.platform.entity.EntityEvent;
import jp.co.fenritia.hibiki.workflow.Workflow;
import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.absenceproxy.WfAbsenceProxyDefinitionManager;
import jp.co.fenritia.hibiki.workflow.action.AbortProcessException;
import jp.co.fenritia.hibiki.workflow.action.WfEventHandler;
import jp.co.fenritia.hibiki.workflow.activity.ButtonClickEvent;
import jp.co.fenritia.hibiki.workflow.activity.WfActivity_SimpleTask;
import jp.co.fenritia.hibiki.workflow.activity.data.HandleButton;
import jp.co.fenritia.hibiki.workflow.event.WorkflowEventPublisher;
import jp.co.fenritia.hibiki.workflow.execinfer.BasicStepInfo;
import jp.co.fenritia.hibiki.workflow.instance.ExecutingStandpoint;
import jp.co.fenritia.hibiki.workflow.instance.PrincipalAndProxy;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedActivity;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedExecutingRow;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcessManager;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionFacade;
import jp.co.fenritia.hibiki.workflow.process.dao.SkipSetting;
import jp.co.fenritia.hibiki.workflow.process.dao.SkipSettingDAO;
import jp.co.fenritia.hibiki.workflow.role.PreviousTaskExecutor;
import jp.co.fenritia.hibiki.workflow.velocity.ProcessTool;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.utils.DateUtil;
import jp.co.fenritia.insuite.system.utils.StringFormatter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;

public abstract class WfActivity_DocumentApprovalMultiStep extends
		WfActivity_DocumentApprovalTask {
	private static Log log = LogFactory
			.getLog(WfActivity_DocumentApprovalMultiStep.class);

	private static final long serialVersionUID = -8028683588274528200L;

	// Step定義。
	private List<ActivityStep> stepDefs = new ArrayList<ActivityStep>();

	// ステップ開始時イベント。
	public static final String ON_STEP_START = "onStepStart";

	// ステップ終了時イベント。
	public static final String ON_STEP_END = "onStepEnd";

	// ステップ開始時イベントハンドラとコード。
	private WfEventHandler onStepStart = new WfEventHandler();

	// ステップ終了時イベントハンドラとコード。
	private WfEventHandler onStepEnd = new WfEventHandler();

	/**
	 * The XML goes to the handler object that exists right now. fromBean replaces that object with
	 * a new one, so XML set before a later fromBean call is lost.
	 */
	public void setEventHandlerXML_onStepStart(String xml) {
		onStepStart.setXml(xml);
	}

	public void setEventHandlerXML_onStepEnd(String xml) {
		onStepEnd.setXml(xml);
	}

	/**
	 * Returns the live handler object. start and handle run it under the ON_STEP_START name each
	 * time a step becomes current.
	 */
	public WfEventHandler getEventHandler_onStepStart() {
		return onStepStart;
	}

	public WfEventHandler getEventHandler_onStepEnd() {
		return onStepEnd;
	}

	/**
	 * The two step names are inserted at positions 2 and 3, the same positions getEventHandlers
	 * uses for the handlers, so names and handlers stay matched by index. The superclass list must
	 * already hold at least two entries or List.add throws IndexOutOfBoundsException.
	 */
	@Override
	public List<String> getEventHandlerNames() {
		//このアクティビティは、スーパークラスが扱うイベントを拡張する。
		List<String> list = super.getEventHandlerNames();
		//新たなイベントをリストに挿入する。
		{
			String key = "activity.definition.eventHandler.sanctionStepStart";
			String name =  Workflow.MESSAGE_TOOL.get(key, "Wf");
			list.add(2, name);
		}	
			
		{
			String key = "activity.definition.eventHandler.sanctionStepEnd";
			String name =  Workflow.MESSAGE_TOOL.get(key, "Wf");
			list.add(3, name);
		}	
		return list;
	}

	/**
	 * Inserts at the same indexes as getEventHandlerNames so that position i in both lists refers
	 * to the same event.
	 */
	@Override
	public List<WfEventHandler> getEventHandlers() {
		//スーパークラスからイベントリストを取得する。
		List<WfEventHandler> list = super.getEventHandlers();
		//新たなイベントをリストに挿入する。
		list.add(2,onStepStart);
		list.add(3,onStepEnd);
		
		return list;
	}
	

	/**
	 * These are definition-time step templates that toBean and fromBean persist. The per-instance
	 * steps of a running activity are read through getSteps instead.
	 */
	public List<ActivityStep> getStepDefs() {
		return stepDefs;
	}

	public void setStepDefs(List<ActivityStep> stepDefs) {
		this.stepDefs = stepDefs;
	}

	/**
	 * The stored value is cast to Integer and unboxed, so this throws NullPointerException for an
	 * instance whose index was never set. start sets it before any step is read.
	 */
	public int getStepIndex(WfStartedActivity ins) {
		return (Integer) ins.getData().get(
				WfActivity_DocumentApprovalMultiStep.class.getName()
						+ ".stepIndex");
	}

	/**
	 * prepareNextStep may store steps.size() here, and the rest of the class treats that value as
	 * "past the last step".
	 */
	protected void setStepIndex(WfStartedActivity ins, int stepIndex) {
		ins.getData().put(
				WfActivity_DocumentApprovalMultiStep.class.getName()
						+ ".stepIndex", stepIndex);
	}

	/**
	 * 各のステップ承認者を生成する
	 *
	 * @param context
	 *            コンテキスト {@link WorkflowContext}
	 * @return 承認者リスト
	 */
	@SuppressWarnings("rawtypes")
	abstract List<ActivityStep> generateSteps(WorkflowContext context);

	/**
	 * 各のステップ承認者を生成する
	 *
	 * @param procDef
	 *            {@link WfProcessDefinition} プロセス定義
	 * @param approver
	 *            {@link Account} ユーザー
	 * @param proxy
	 *            {@link Account} 代理人
	 * @param startDepartmentId
	 *            プロセスの起動ユーザーの部署ID
	 * @param startRoleId
	 *            プロセスの起動ユーザーのロールID
	 *
	 */
	public abstract List<BasicStepInfo> generateBasicSteps(
			WfProcessDefinition procDef, Account approver, Account proxy,
			long startDepartmentId, long startRoleId);

	/**
	 * 現在のステップの承認者を取得する
	 */
	@Override
	public SortedMap<Integer, PrincipalAndProxy> getWaitingPrincipalAndProxy(
			WfStartedActivity ins) {
		// A TreeMap keyed by row number, so callers get the waiting entries in row order.
		SortedMap<Integer, PrincipalAndProxy> result = new TreeMap<Integer, PrincipalAndProxy>();
		int stepIndex = getStepIndex(ins);
		ActivityStep step = getStep(ins, stepIndex);
		if (step != null && step.getPpMap() != null) {
			// Rows are numbered from the step's start row. When that is null, the step index
			// itself is used as the first row number.
			int rowNumber = step.getStartRowNumber() == null ? stepIndex : step.getStartRowNumber();
			int ppMapSize = step.getPpMap().size();
			for (List<PrincipalAndProxy> ppList : step.getPpMap().values()) {
				// Executed rows are filtered out whenever the step has more than one group or its
				// single group has more than one member. Example: start row 3 with groups [A,B]
				// and [C,D] gives rows 3 to 6; if rows 3 and 5 are executed, only 4 (B) and 6 (D)
				// are returned. A lone group with a lone member is always returned, executed or
				// not.
				if(ppMapSize != 1 || ppList.size() != 1) {
					for (PrincipalAndProxy pp: ppList) {
						if (!ins.isExecutedRow(rowNumber)) {
							result.put(rowNumber, pp);
						}
						rowNumber++;
					}
				} else {
					//ステップが一つで回しが一人の場合はその人を返す
					result.put(rowNumber, ppList.get(0));
					rowNumber++;
				}
			}
		}
		return result;
	}

	/**
	 * ドキュメント処理プロセスを開始する。
	 *
	 * @param context
	 *            実行時コンテキスト
	 */
	@Override
	public void start(WorkflowContext context) {
		// AbortProcessException is rethrown unchanged, so an abort raised by an event handler
		// stops start without the later steps running.
		try {

			Session session = context.getHibernateSession();
			WfStartedActivity activityIns = context.getStartedActivity();

			// プロセスインスタンスをロックする。
			context.updateProcessLock();

			// 静的ステップの生成。
			List<ActivityStep> steps = generateSteps(context);

			// The turn-down index is set by handle when an override-restore or skip button was
			// pressed. It is null on a first start, which then begins at step 0.
			Integer turnDownStepIndex = getTurnDownStepIndex(activityIns);

			// An empty step list marks the activity broken but does not return, so the empty list
			// and the step index are still saved below.
			if (steps == null || steps.size() == 0) {
				//ステップの生成に失敗した場合、アクティビティを中断する。
				activityIns.broken(new ActionErrorException(
						"process.instance.message.noApproversAbort",
						"BRD_Sanction"));
				log.warn("The steps of DocumentApprovalMultiStep are empty, so broken it."
						+ "(id: "
						+ activityIns.getId()
						+ ", title: "
						+ activityIns.getTitle() + ")");
			} else {
				// Absence proxies are added only to the step that starts now. prepareNextStep adds
				// them to each later step when it becomes current.
				if (turnDownStepIndex == null) {
					// 初回ステップに関して、欠席代理設定の反映。
					applyAbsenceProxy(steps.get(0));
				} else {
					// 再開ステップに関して、欠席代理設定の反映。
					applyAbsenceProxy(steps.get(turnDownStepIndex));
				}
			}

			// The process lock is refreshed again before the steps and their principal/proxy rows
			// are written to the instance.
			context.updateProcessLock();
			// ステップの設定。
			setSteps(activityIns, steps);

			// The onStart handler runs only on a first start. A resume at a turn-down step sets
			// that index and skips onStart.
			if (turnDownStepIndex == null) {
				// ステップ番号の設定。
				setStepIndex(activityIns, 0);

				// 開始時スクリプト実行。
				context.executeEventHandler(getEventHandler_onStart(),
						"onStart");

				// 再開ステップが設定されている場合、そのステップから処理を再開する。
			} else {
				// 上書き復旧ボタンの押下されたステップ番号の設定。
				setStepIndex(activityIns, turnDownStepIndex);
			}

			// アクティビティのステータスチェックし、RUNNABLEではない場合、
			// ステップの開始処理を行わないようにする。
			if (context.getStartedActivity().getStatus() != WfStartedActivity.StartedActivityStatus.RUNNABLE) {
				// If the activity is not RUNNABLE at this point, the step-start handler, the
				// waiting state and both start events are all skipped.
				return;
			}

			// ステップ開始時イベント。
			context.executeEventHandler(getEventHandler_onStepStart(),
					ON_STEP_START);

			// 承認待ち状態に設定。
			startWaiting(session, activityIns);

			//アクティビティ開始イベントを発行する
			WorkflowEventPublisher.publishActivityStartedEvent(
					activityIns.getStartedProcess(),
					activityIns,
					new PreviousTaskExecutor().getAccount(context));
			//ステップ開始イベントを発行する
			WorkflowEventPublisher.publishActivityStepStartedEvent(
					activityIns.getStartedProcess(),
					activityIns,
					getCurrentStep(activityIns),
					new PreviousTaskExecutor().getAccount(context));
		} catch (AbortProcessException e) {
			throw e;
		}
	}

	/**
	 * 各のステップの回し者を取得する。
	 *
	 * @param steps
	 *            ステップのリスト
	 * @return 承認者リスト
	 */
	protected PrincipalAndProxy[] getStepsPrincipalAndProxy(
			List<ActivityStep> steps) {
		// Flattens the entries in step, then group, then member order, which is the same order
		// getWaitingPrincipalAndProxy uses when it numbers rows.
		List<PrincipalAndProxy> ppList = new ArrayList<PrincipalAndProxy>();
		if (steps != null) {
			for (ActivityStep step : steps) {
				for (List<PrincipalAndProxy> pps: step.getPpMap().values()) {
					for(PrincipalAndProxy pp: pps) {
						ppList.add(pp);
					}
				}
			}
		}
		return ppList.toArray(new PrincipalAndProxy[ppList.size()]);
	}

	/**
	 * 承認ボタン/否認ボタン/取戻ボタンのクリック処理を行う。
	 *
	 * @param session
	 *            セッション
	 * @param event
	 *            イベント
	 * @param activity
	 *            アクティビティプロセス
	 */
	@Override
	public void handle(Session session, EntityEvent event, WfStartedActivity activity) {
		// Set only for an override-restore click. When the activity then finishes, the onEnd
		// handler is not run.
		boolean isActivityInnerTurnDown = false;

		if (event instanceof ButtonClickEvent) {
			ButtonClickEvent bcEvent = (ButtonClickEvent) event;

			ExecutingStandpoint exec = bcEvent.getExecutingStandpoint();
			// If the event has no executing standpoint, the one standpoint of the clicking user is
			// looked up. If none is found, the click is logged and the activity goes back to
			// waiting without any change.
			if(exec == null){
				exec = ExecutingStandpoint.getOnlyStandpoint(activity, bcEvent.getUser());
				if(exec == null){
					activity.error("missing executing standpoint in click event:" + event);
					startWaiting(session, activity);
					return;
				}
			}

			int rowNumber = exec.getRowNumber();

			Account executor = bcEvent.getUser();
			// One timestamp is used for the context, the executed row and a possible makeFinished,
			// so all three carry the same time.
			String execDate = DateUtil.serializeDate();

			WorkflowContext context = new WorkflowContext();
			context.put(WfActivity_SimpleTask.class.getName() + ".execDate", execDate);
			context.setHibernateSession(session);
			context.setStartedActivity(activity);

			int buttonIndex = bcEvent.buttonIndex();

			// 押したのは上書き復旧ボタン
			if (bcEvent.getParams() != null
					&& bcEvent.getParams().get("turnDownStepIndex") != null
					&& Integer.valueOf(bcEvent.getParams().get("turnDownStepIndex")) >= 0) {
				// A non-negative turnDownStepIndex parameter marks an override-restore click. The
				// index is stored so that a later start of this activity resumes from that step.
				setTurnDownStepIndex(activity,
						Integer.valueOf(bcEvent.getParams().get("turnDownStepIndex")));
				isActivityInnerTurnDown = true;
			}
			// 押したのはスキップボタン
			else {
				// The value -1 means no skip target was found.
				int skipToStepIndex = -1;
				if (ProcessTool.isSkipButton(activity, bcEvent.buttonIndex())) {
					try {
						long processId = activity.getStartedProcess().getId();
						// Reads the skip reservation for this process under slot 0. It applies
						// only when it names this activity; otherwise the finishing flag is set so
						// the click completes the activity.
						SkipSetting skipSetting = SkipSettingDAO.get(
								processId, 0);
						if (skipSetting != null && skipSetting.getActivityId() == activity.getId()) {
							// The reserved step becomes the resume index, and the reservation is
							// cleared so it is used only once.
							skipToStepIndex = skipSetting.getStepIndex();
							// スキップ後は予約を解除しますので情報削除
							SkipSettingDAO.clear(processId, 0);
						} else {
							// アクティビティ完了フラグをセットします。
							setActivityFinishingFlag(context, true);
						}
					} catch (Exception e) {
						// If the reservation lookup fails, nothing is recorded and the activity
						// goes back to waiting.
						log.error("failed to check skip info.", e);
						startWaiting(session, activity);
						return;
					}
				}
				if (skipToStepIndex != -1) {
					setTurnDownStepIndex(activity, skipToStepIndex);
				}
				// 通常ボタン	
				else {
					// A normal click removes any resume index, so a later start of this activity
					// begins at step 0 and runs onStart again.
					setTurnDownStepIndex(activity, null);
				}
			}

			// 代理実行時の認可ユーザー。
			Account sourcePrincipal = null;
			// The original principal is passed on only when the user is acting as a proxy, so the
			// executed row can show on whose behalf the action was taken.
			if (exec.isProxy()) {
				sourcePrincipal = exec.getPrincipal();
			}

			// 実行者によるコメント。
			String comment = bcEvent.getComment();

			// Steps are rebuilt from the instance data on every click. Changes to them are kept
			// only when setSteps is called again, as prepareNextStep does.
			List<ActivityStep> steps = getSteps(activity);
			int stepIndex = getStepIndex(activity);
			ActivityStep step = steps.get(stepIndex);
			HandleButton clicked = null;
			try {
				// The button index refers to the current step's button list. An index outside that
				// list is logged and ignored, and the activity goes back to waiting.
				clicked = step.getHandleButtons().get(buttonIndex);
			} catch (IndexOutOfBoundsException e) {
				activity.error("got and ignored unexpected click buttonIndex:" + buttonIndex);
				startWaiting(session, activity);
				return;
			}
			//クリックボタンのデフォルト遷移先を設定する
			context.setEndCode(clicked.getDefaultDestination());

			//回し中でなく、取戻しボタンでもなければエラー
			if (!activity.includesInWaitingPrincipalAndProxy(rowNumber, executor) &&
					!ProcessTool.isRegainButton(clicked)) {
				// Reached when the executor is not waiting on this row and the button is not a
				// regain button. Regain buttons are exempt from the waiting check.
				activity.error("got and ignored unauthorized click buttonIndex:" + buttonIndex + " by user " + executor);
				//エラーが発生した場合でも、承認待ち状態に設定。
				startWaiting(session, activity);
				return;
			}

			// The end code was seeded just above with the button's default destination. Handlers
			// run inside doButtonClick may change it before makeFinished reads it. An
			// IndexOutOfBoundsException from the per-button handler lookup is turned into a logged
			// error and a return to waiting.
			try {
				//ボタンクリック処理時イベントソース呼び出し
				doButtonClick(
						rowNumber,executor,
						comment,
						execDate,
						sourcePrincipal,
						context, activity,
						steps,stepIndex,clicked, bcEvent, buttonIndex, session);
			} catch (AbortProcessException e) {
				throw e;
			} catch (IndexOutOfBoundsException e) {
				activity.error("got and ignored unexpected buttonIndex -1 on click buttonIndex:" + buttonIndex);
				startWaiting(session, activity);
				return;
			}
			
			// 押したボタンがスキップボタンが再設定する必要があるかをチェックします。
			if (hasSkipInfo(bcEvent, clicked)) {
				saveSkipInfo(activity, bcEvent, clicked); 	
			}

			int nextStepIndex = stepIndex;
			
			// 現在のステップの回しが完結したかどうか
			boolean stepExecutedAllRows = isStepExecutedAllRows(
					context, activity, step);
			
			// The completion check runs after makeExecuted, so the row just clicked already counts
			// as executed.
			WfStartedProcessManager manager = new WfStartedProcessManager();
			// ステップの回しが完結した場合、または
			// アクティビティ完了フラグが設定されている場合、または
			// 最後のステップを超えている場合
			// 完了予定者の選択記録済みデータ削除
			if (stepExecutedAllRows || getActivityFinishingFlag(context) || nextStepIndex >= steps.size()) {
				manager.clearAskedForCommenter(bcEvent, activity.getId());
			}
			// それ以外の場合、
			// 実行した行の選択記録済みデータを削除
			else {
				manager.clearAskedForCommenter(bcEvent, activity.getId(), rowNumber);
			}

			// On step completion the order is: onStepEnd handler, step-finished event, then
			// prepareNextStep, which saves the next step and its index.
			if (stepExecutedAllRows) {
				// ステップ終了イベント。
				context.executeEventHandler(getEventHandler_onStepEnd(),
						ON_STEP_END);
				
				//ステップを終了するイベントを発行する
				WorkflowEventPublisher.publishActivityStepFinishedEvent(
						activity.getStartedProcess(),
						activity,
						step,
						executor,
						clicked);

				nextStepIndex = prepareNextStep(context, activity, steps,
						stepIndex);
			}

			// アクティビティ完了フラグが設定されていない かつ 
			// 最後のステップを超えていない場合
			// 承認待ち状態に設定
			if (!getActivityFinishingFlag(context)
					&& nextStepIndex < steps.size()) {

				// onStepStart runs only after the activity has moved to a new step. A click that
				// leaves the current step incomplete just returns to waiting.
				if(stepExecutedAllRows){
					// ステップ開始時イベント。
					context.executeEventHandler(getEventHandler_onStepStart(),
							ON_STEP_START);
				}

				// 承認待ち状態に設定。
				startWaiting(session, activity);

				//次のステップのアクティビティステップを開始する
				if(stepExecutedAllRows && nextStepIndex < steps.size()){
					// The nextStepIndex bound check keeps the start event from reading past the
					// step list.
					WorkflowEventPublisher.publishActivityStepStartedEvent(
							activity.getStartedProcess(),
							activity,
							steps.get(nextStepIndex),
							new PreviousTaskExecutor().getAccount(context));
				}
			}
			// それ以外の場合はアクティビティを完了する。
			// 上書き復旧ボタンで完了した場合は完了時スクリプトを実行しない。
			else {
				// 上書き復旧ボタンでない場合
				if (!isActivityInnerTurnDown) {
					// Reached when the finishing flag is set or the index has run past the last
					// step. onEnd runs first, and an abort it raises propagates before
					// makeFinished is called.
					try {
						// 完了時スクリプト実行。
						context.executeEventHandler(getEventHandler_onEnd(),
								"onEnd");
					} catch (AbortProcessException e) {
						throw e;
					}
				}

				// Finishes with the end code left in the context, which may differ from the
				// button's default destination if a handler changed it.
				activity.makeFinished(executor, execDate,
						context.getEndCode(), clicked);
			}
		} else {
			// Any event other than a button click is logged as a warning, and the activity stays
			// waiting.
			activity.warn("got and ignored unexpected event " + event);
			startWaiting(session, activity);
		}
	}

	protected void doButtonClick(
			int rowNumber,
			Account executor,
			String comment,
			String execDate,
			Account sourcePrincipal,
			WorkflowContext context,
			WfStartedActivity activity,
			List<ActivityStep> steps,
			int stepIndex,HandleButton clicked,
			ButtonClickEvent bcEvent,
			int buttonIndex,
Session session) {
		//ボタンクリック処理。
		context.setButtonClickEvent(bcEvent);
		// The event is placed in the context first so the button's handler can read it. The
		// handler is chosen by button index from the current step's per-button handler list.
		WfEventHandler handler = getCurrentStep(activity).getEventHandlersForButton().get(buttonIndex);
		context.executeEventHandler(handler,"onClick");

		ActivityStep step = steps.get(stepIndex);
		//回し者実行履歴の結果を構造する
		String optionalString = getOptionalString(context,clicked,stepIndex,step);
		//ステップにクリックボタンを実行する
		String executingTypeCode = clicked.getExecutingTypeCode();
		// Marks the row executed and stores "buttonName;stepIndex" as its optional string, which
		// the history renderers later parse to find the row's step.
		activity.makeExecuted(rowNumber, executor, comment, execDate, sourcePrincipal, optionalString,executingTypeCode);

		//ステップ回しボタン実行後に通知する
		WorkflowEventPublisher.publishActivityStepGroupFinishedEvent(
				activity.getStartedProcess(),
				activity,
				step,
				executor,
				rowNumber,
				clicked);
	}

	/**
	 * Reads the system default and falls back to true both when the setting is absent and when
	 * reading it throws.
	 */
	public boolean isSendMailToPrincipalsOfStep() {
		try {
			return Application.getHibikiApplication().getSystemDefault()
						.getBoolean("hibiki.brd.sanction.sendMailToPrincipalsOfStep", true);
		} catch(Exception e) {
			log.warn("failed to get system default hibiki.brd.sanction.sendMailToAllPrincipals", e);
			return true;
		}
	}

	/**
	 * 現在のステップの回しが完結かを判断する。
	 *
	 * ステップの回し方法によって、完結を判断する。
	 * @param context
	 *            {@link WorkflowContext}
	 * @param activity
	 *            {@link WfStartedActivity}
	 * @param step
	 *            {@link ActivityStep}
	 * @return　ステップの回しが完結かどうかの判定結果
	 */
	protected boolean isStepExecutedAllRows(WorkflowContext context,
			WfStartedActivity activity, ActivityStep step) {
		// A step's rows are contiguous, starting at startRowNumber and running for
		// getRowNumberCount rows.
		int startRowNumber = step.getStartRowNumber();
		// AND consent requires every row of the step. Example: start row 4 with a count of 3
		// checks rows 4, 5 and 6, and returns false at the first row that is not executed.
		if (step.getGroupConsentType() == ActivityStep.GroupConsentType.AND) {
			// 標準処理。
			// 承認待ち者全員が実行済みかどうかの判断。
			for(int i = 0;i < step.getRowNumberCount(); i++) {
				if (!activity.isExecutedRow(startRowNumber + i)) {
					return false;
				}
			}
		} else {
			// いずれかのグループの全員が実行済みの場合は完結とする。
			int index = 0;
			// Any other consent type completes the step once any single group has executed all its
			// rows. index runs across groups: for groups [A,B] and [C] starting at row 5, the
			// first group owns rows 5 and 6 and the second owns row 7, so an executed row 7 alone
			// completes the step.
			for (List<PrincipalAndProxy> ppList : step.getPpMap().values()) {
				//各グループ毎の完了フラグ
				boolean isOwnGroupFinished = true;
				for (PrincipalAndProxy pp: ppList) {
					if (!activity.isExecutedRow(startRowNumber + index)) {
						isOwnGroupFinished = false;
					}					
					index++;
				}
				//どちらかのグループの回しが終わっている場合は完結する
				if (isOwnGroupFinished) {
					return true;
				}
			}
			//どのグループの回しも終わっていない場合は完結していない
			return false;
		}
		// Reached only for AND consent once every row has been executed.
		return true;
	}

	protected String getOptionalString(WorkflowContext context,HandleButton clicked,int stepIndex, ActivityStep step) {
		// Produces, for example, "Approve;2". parseOptionalString reads the part after the
		// semicolon back as the step index, and renderExecutingRowOptinalString shows the part
		// before it.
		return clicked.getButtonName() + ";" + stepIndex;
	}

	/**
	 * Returns null for a null string or one without a semicolon. "Approve;2" gives 2. Callers take
	 * null to mean the row has no step index and fall back to the superclass behaviour.
	 */
	protected Integer parseOptionalString(String optionalString) {
		if (optionalString == null) {
			return null;
		}
		String[] options = optionalString.split(";");
		if (options.length > 1) {
			return Integer.valueOf(options[1]);
		}
		return null;
	}

	/**
	 * 行番号でステップ番号を取得する
	 *
	 * @param ins
	 *            {@link WfStartedActivity}
	 * @param rowNumber
	 *            行番号
	 * @return ステップ番号
	 */
	protected Integer getStepIndexByRowNumber(WfStartedActivity ins,
			int rowNumber) {
		// Searches half-open row ranges [start, start + count). Example: step 0 covers rows 0 to 1
		// and step 1 covers rows 2 to 4, so row 3 maps to step 1. A row outside every range gives
		// null.
		List<ActivityStep> steps = getSteps(ins);
		if (steps == null) {
			return null;
		}
		// An empty step list maps every row to step 0.
		if (steps.size() == 0) {
			return 0;
		}
		for (int i = 0; i < steps.size(); i++) {
			int startRowNumber = steps.get(i).getStartRowNumber();
			int endRowNumber = startRowNumber
					+ steps.get(i).getRowNumberCount();
			if (rowNumber >= startRowNumber && rowNumber < endRowNumber) {
				return i;
			}
		}
		return null;
	}

	/**
	 * 行番号でステップを取得する
	 *
	 * @param ins
	 *            {@link WfStartedActivity}
	 * @param rowNumber
	 *            行番号
	 * @return {@link ActivityStep}
	 */
	public ActivityStep getStepByRowNumber(WfStartedActivity ins, int rowNumber) {
		// getStep returns null for an index at or past the end of the list, so this can return
		// null even when an index was found.
		Integer stepIndex = getStepIndexByRowNumber(ins, rowNumber);
		return stepIndex == null ? null : getStep(ins, stepIndex);
	}

	/**
	 * 次ステップを準備する。
	 *
	 * @param context
	 *            実行時コンテキスト。
	 * @param activity
	 *            アクテイビティ
	 * @param steps
	 *            ステップ
	 * @param stepIndex
	 *            ステップ番号。
	 */
	protected int prepareNextStep(WorkflowContext context,
			WfStartedActivity activity, List<ActivityStep> steps, int stepIndex) {
		// Moves to the next step. Past the last step, nothing is saved except the index, which
		// then equals steps.size() and marks the end.
		stepIndex++; // 次のステップ。
		if (stepIndex < steps.size()) {
			// The same timestamp becomes both the new step's start date and the activity's start
			// date.
			String now = DateUtil.serializeDate();

			// 次ステップの開始日時設定。
			steps.get(stepIndex).setStartDate(now);

			// アクティビティの開始日時を更新。
			activity.setStartDate(now);

			// Absence proxies are added before setSteps, so the saved principal/proxy rows already
			// include them.
			applyAbsenceProxy(steps.get(stepIndex));

			// セーブ。
			setSteps(activity, steps);
		}
		// ステップ番号設定。
		setStepIndex(activity, stepIndex);

		// Returns the advanced index. handle compares it with steps.size() to decide between
		// waiting and finishing.
		return stepIndex++;
	}

	/**
	 * 欠席代理依頼の反映処理
	 *
	 * @param step
	 */
	protected void applyAbsenceProxy(ActivityStep step) {
		// For each entry, the absence proxies of its principals are appended to its proxies. The
		// entries are changed in place, so the caller must save the step afterwards.
		for (Map.Entry<Integer, List<PrincipalAndProxy>> entry : step.getPpMap().entrySet()) {
			List<PrincipalAndProxy> ppList = entry.getValue();
			for(PrincipalAndProxy pp: ppList) {
				AccountList absenceProxies = new AccountList();
				// If the lookup fails, the empty list created above is appended, so the proxies
				// stay as they were.
				try {
					absenceProxies = WfAbsenceProxyDefinitionManager.getInstance().getAbsenceProxies(pp.getPrincipals());
				} catch(Exception e) {
					log.error("Failed to get absence proxies.", e);
				}
				pp.getProxies().addAll(absenceProxies);
			}
		}
	}

	/**
	 * 現在のステップにタイトルを取得する。
	 *
	 * @param step
	 *            ActivityStep
	 * @return タイトル
	 */
	public abstract String getStepOperationTitle(ActivityStep step);

	/**
	 * 現在のステップにアイコンを取得する。
	 *
	 * @param step
	 *            ActivityStep
	 * @return アイコン
	 */
	public abstract String getStepOperationIcon(ActivityStep step);

	/**
	 * ステップの情報を取得する
	 *
	 * @param ins
	 *            {@link WfStartedActivity}
	 * @param stepIndex ステップの順番号
	 * @return {@link ActivityStep}
	 */
	public ActivityStep getStep(WfStartedActivity ins, int stepIndex) {
		// Returns null for an index at or past the end, such as after the last step has completed.
		// A negative index throws.
		List<ActivityStep> steps = getSteps(ins);
		if (stepIndex < steps.size()) {
			return steps.get(stepIndex);
		} else {
			return null;
		}
	}

	/**
	 * 現在のステップの情報を取得する
	 *
	 * @param ins
	 *            {@link WfStartedActivity}
	 * @return {@link ActivityStep}
	 */
	public ActivityStep getCurrentStep(WfStartedActivity ins) {
		// Null once prepareNextStep has moved past the last step.
		int stepIndex = getStepIndex(ins);

		return getStep(ins,stepIndex);
	}

	/**
	 * ステップのリストを取得する
	 *
	 * @param ins
	 *            {@link WfStartedActivity}
	 * @return List<ActivityStep>{@link ActivityStep}
	 */
	public List<ActivityStep> getSteps(WfStartedActivity ins) {
		// Lite steps (string form first, then bean form) win and are converted through the
		// subclass. Only when none exist is the older ".steps" bean list read. With neither
		// present, an empty list is returned.
		List<ActivityStep> steps = new ArrayList<ActivityStep>();
		List<ActivityLiteStep> liteSteps = getLiteSteps(ins);
		if (liteSteps.size() > 0) {
			steps = convertToActivitySteps(ins, liteSteps);
		} else {
			Object stepObj = ins.getData().get(WfActivity_DocumentApprovalMultiStep.class.getName() + ".steps");
			if (stepObj != null) {
				for (Map<String, Object> data : (List<Map<String, Object>>) stepObj) {
					ActivityStep step = new ActivityStep();
					step.fromBean(data);
					steps.add(step);
				}
			}
		}
		return steps;
	}

	/**
	 * An empty hook that subclasses may override.
	 */
	public void reloadStepInfo() {
	}

	/**
	 * ステップ毎に回し者と代理者の履歴表示用HTMLを生成する。
	 *
	 * @param steps
	 *            ステップ。
	 * @param tool
	 *            アカウント履歴ツール。
	 */
	public Map<Long, Map<String, String>> getHistorylayoutAccountList(List<ActivityStep> steps,
			AccountHistoryTool tool) throws Exception {
		// Keyed by step id. Each inner map is keyed by the string form of an account id list and
		// holds the rendered HTML, so entries with the same accounts share one key and the later
		// one overwrites the earlier.
		Map<Long, Map<String, String>> result = new HashMap<Long, Map<String, String>>();
		DatabaseSession dbSession = null;

		// The database session is closed in finally even when rendering throws.
		try {
			// DBセッションを取得。
			dbSession = Application.getHibikiApplication().getDatabaseSession();
	
			for (ActivityStep step : steps) {
				Map<String, String> map = new HashMap<String, String>();
				for (List<PrincipalAndProxy> ppList : step.getPpMap().values()) {
					for (PrincipalAndProxy pp : ppList) {
						//回し者のHTMLを保存する。
						AccountList principals = pp.getPrincipals();
						// Accounts are rendered as of the step's start date, so the history shows
						// names as they were when the step began.
						map.put(principals.getIdList().toString(),
								tool.layoutAccountListEdit(dbSession, principals,
										1,
										"",
										0,
										DateUtil.parseDateString(step.getStartDate())));
						//代理者のHTMLを保存する。
						AccountList proxies = pp.getProxies();
						map.put(proxies.getIdList().toString(),
								tool.layoutAccountListEdit(dbSession, proxies,
										1,
										"", 0,
										DateUtil.parseDateString(step.getStartDate())));
					}
				}
				result.put(step.getId(), map);
			}
		} finally {
			if (dbSession != null) {
				dbSession.close();
			}
		}
		return result;
	}

	/**
	 * ステップのリストを保存する
	 *
	 * @param ins
	 *            {@link WfStartedActivity}
	 * @param steps
	 *            List<ActivityStep>{@link ActivityStep}
	 */
	public void setSteps(WfStartedActivity ins, List<ActivityStep> steps) {
		// The instance's principal/proxy array is rebuilt in step, group, member order so that its
		// positions match the row numbering used elsewhere in this class.
		PrincipalAndProxy[] ppArray = getStepsPrincipalAndProxy(steps);
		ins.setPrincipalAndProxy(ppArray);
		// Only the ".stringLiteSteps" form is written. getLiteSteps reads that key first, so a
		// saved list takes precedence over any older ".liteSteps" or ".steps" data.
		List<String> stepsBean = new ArrayList<String>();
		for(ActivityStep step : steps) {
			stepsBean.add(convertToLiteStep(ins, step).toString());
		}
		ins.getData().put(
				WfActivity_DocumentApprovalMultiStep.class.getName() + ".stringLiteSteps", stepsBean);
	}

	// 実行欄注釈行。
	@Override
	public String renderExecutingRowOptinalString(WfStartedExecutingRow row) {
		// Rows written by doButtonClick carry "name;index", and only the escaped button name is
		// shown. Other rows use the superclass rendering.
		if (row.getOptionalString() != null) {
			String[] options = row.getOptionalString().split(";");
			if (options.length > 1) {
				return StringFormatter.escapeXml(options[0]);
			}
		}
		return super.renderExecutingRowOptinalString(row);
	}

	// 回し者。
		@Override
		public String renderPrincipalAndProxyArray(ProcessTool processTool,
				WfStartedActivity ins) throws Exception {
			// Shows the principals and proxies still waiting on the current step.
			return processTool.renderPrincipalAndProxyArray(
					ins.getWaitingPrincipalAndProxy());
		}

	@Override
	public String renderPrincipalAndProxyArrayHistory(ProcessTool processTool,
			WfStartedExecutingRow row) throws Exception {
		WfStartedActivity ins = row.getStartedActivity();
		// When the instance has no principal/proxy rows, a non-breaking space is returned so the
		// table cell is not empty.
		Map<Integer, PrincipalAndProxy> ppMap = ins.getPrincipalAndProxy();

		// 回し者リストが空の場合。
		if (ppMap == null || ppMap.size() == 0) {
			return "&nbsp;";
		}

		jp.co.fenritia.insuite.common.session.Session session = SessionValidator.getRequestSession();
		AccountHistoryTool historyTool = new AccountHistoryTool(session);

		StringBuilder sb = new StringBuilder();

		// Rows without a step index, for example those not written by doButtonClick, are rendered
		// by the superclass.
		Integer stepIndex = parseOptionalString(row.getOptionalString());
		if (stepIndex == null) {
			// ステップ番号がない場合、スーパークラスの処理を行う。
			return super.renderPrincipalAndProxyArrayHistory(processTool, row);
		}
		// The step is looked up through the individual activity of the row's own instance
		// definition, so it matches the activity that recorded the row.
		WfActivity_DocumentApprovalMultiStep ind = (WfActivity_DocumentApprovalMultiStep) ins
				.getActivityDefinition().getIndividualActivity();
		ActivityStep step = ind.getStep(ins, stepIndex);
		String date = step.getStartDate();
		// The principal-and-proxy map is keyed by row number, so the row's own entry is read.
		AccountList owner = ppMap.get(row.getRowNumber()).getPrincipals();
		AccountList proxy = ppMap.get(row.getRowNumber()).getProxies();
		ProcessTool.adjustInvalidateAccountWhenNoHistory(owner);
		ProcessTool.adjustInvalidateAccountWhenNoHistory(proxy);
		// 認可ユーザーを出力する。
		for (int j = 0; j < owner.size(); j++) {
			if (j != 0) {
				sb.append(',');
			}
			// Principals are joined with commas and proxies follow in parentheses, for example
			// "A,B(C,D)". Each name is linked as of the step's start date.
			sb.append(historyTool.accountNameLink(owner.getAccount(j), date));
		}

		// 代理人が選ばれている場合。
		if (proxy != null && proxy.size() > 0) {
			sb.append("(");
			for (int k = 0; k < proxy.size(); k++) {
				if (k != 0) {
					sb.append(',');
				}
				sb.append(historyTool.accountNameLink(proxy.getAccount(k), date));
			}
			sb.append(')');
		}

		// Falls back to a non-breaking space when no names were written.
		return sb.length() == 0 ? "&nbsp;" : sb.toString();
	}


	@Override
	public String renderStartDate(ProcessTool processTool, WfStartedActivity ins) {
		// Uses the current step's start date, which prepareNextStep updates each time the activity
		// moves to a new step.
		ActivityStep step = getCurrentStep(ins);
		return processTool.formatDate(step.getStartDate());
	}

	@Override
	public String renderStartDateHistory(ProcessTool processTool,
			WfStartedActivity activity, WfStartedExecutingRow row) {
		// With no row, the activity itself is used, and the step index stays null so the
		// superclass rendering applies.
		WfStartedActivity ins = row == null ? activity : row.getStartedActivity();

		Integer stepIndex = row == null ? null : parseOptionalString(row.getOptionalString());
		if(stepIndex == null){
			return super.renderStartDateHistory(processTool, activity, row);
		}else{
			ActivityStep step = getStep(ins, stepIndex);
			return processTool.formatDate(step.getStartDate());
		}
	}

	/**
	 * Beanに変換する。
	 *
	 * @return Beanマップ。
	 */
	@Override
	public Map<String, Object> toBean() {
		// The step-event handlers are stored under their event names. The step definitions are
		// nested under a map keyed by this class name, in a "stepDefs" list.
		Map<String, Object> bean = super.toBean();

		bean.put(ON_STEP_START, onStepStart.toBean());
		bean.put(ON_STEP_END, onStepEnd.toBean());

		Map<String, Object> myMap = new HashMap<String, Object>();
		List<Object> stepDefs = new ArrayList<Object>();
		for (ActivityStep stepDef : this.stepDefs) {
			stepDefs.add(stepDef.toBean());
		}
		myMap.put("stepDefs", stepDefs);
		bean.put(WfActivity_DocumentApprovalMultiStep.class.getName(), myMap);

		return bean;
	}

	/**
	 * Beanから復元する。
	 *
	 * @param bean
	 *            Beanマップ。
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void fromBean(Map<String, Object> bean) {
		// If the nested map or its "stepDefs" list is missing, the step definitions come from the
		// getInitialStepDefs(bean) hook, which here yields an empty list.
		super.fromBean(bean);

		// Steps定義。
		Map<String, Object> myMap = (Map<String, Object>) bean
				.get(WfActivity_DocumentApprovalMultiStep.class.getName());

		if (myMap == null) {
			stepDefs = getInitialStepDefs(bean);
		} else {
			List<Map<String, Object>> stepDefs = (List<Map<String, Object>>) myMap
					.get("stepDefs");

			if (stepDefs == null) {
				this.stepDefs = getInitialStepDefs(bean);
			} else {
				//自身のstepDefs定義を保存
				this.stepDefs = new ArrayList<ActivityStep>();

				for (Map<String, Object> data : stepDefs) {
					ActivityStep stepDef = new ActivityStep();
					stepDef.fromBean(data);
					this.stepDefs.add(stepDef);
				}
			}
		}
		//ステップ開始時イベント関連設定
		onStepStart = new WfEventHandler();
		// Both step handlers are recreated before reading, so a bean without these keys leaves
		// empty handlers rather than keeping the earlier ones.
		if (bean.get(ON_STEP_START) != null) {
			onStepStart.fromBean((Map<String, Object>) bean.get(ON_STEP_START));
		}
		//ステップ終了時イベント関連設定
		onStepEnd = new WfEventHandler();
		if (bean.get(ON_STEP_END) != null) {
			onStepEnd.fromBean((Map<String, Object>) bean.get(ON_STEP_END));
		}
	}

	/**
	 * A hook used by fromBean when the bean holds no step definitions. The default is an empty
	 * list.
	 */
	protected List<ActivityStep> getInitialStepDefs(Map<String,Object> bean) {
		return new ArrayList<ActivityStep>();
	}

	/**
	 * A hook used by initForNewInstance. The default is an empty list.
	 */
	protected List<ActivityStep> getInitialStepDefs() {
		return new ArrayList<ActivityStep>();
	}

	@Override
	protected void initForNewInstance(WfProcessDefinitionFacade facade) {
		super.initForNewInstance(facade);
		// A newly created definition starts with the hook's step definitions instead of those it
		// may have held before.
		stepDefs = getInitialStepDefs();
	}

	@Override
	public void adjustLayoutBlockPermissions_InternalDocument(WfStartedActivity ins, FormBlock block) {
		// Before an instance exists, the activity-level block settings apply. Afterwards, the
		// current step's settings apply, falling back to the activity-level ones once the index is
		// past the last step.
		String id = String.valueOf(block.getId());
		String setting = "";
		if (ins == null) {
			setting = getLayoutBlockSettings().get(id);
		} else {
			ActivityStep step = getCurrentStep(ins);
			if (step != null) {
				setting = step.getLayoutBlockSettings().get(id);
			} else {
				setting = getLayoutBlockSettings().get(id);
			}
		}
		_adjustLayoutBlockPermissions_InternalDocument(block, setting);
	}

	@Override
	public boolean externalDocumentIsReadOnly(WfStartedActivity ins) {
		String externalDocumentSettings = "";
		if (ins == null) {
			externalDocumentSettings = getExternalDocumentSettings();
		} else {
			ActivityStep step = getCurrentStep(ins);
			if (step != null) {
				externalDocumentSettings = step.getExternalDocumentSettings();
			} else {
				externalDocumentSettings = getExternalDocumentSettings();
			}
		}
		// Only an exact "permission.readOnly" setting makes the document read-only. A null or any
		// other value leaves it editable.
		return "permission.readOnly".equals(externalDocumentSettings);
	}

	@Override
	public void adjustLayoutBlockPermissions_InternalDocumentReceipt(
			WfStartedExecutingRow row, FormBlock block) {
		WfStartedActivity ins = row.getStartedActivity();
		String id = String.valueOf(block.getId());

		// Receipt rows carry their step index, so block permissions follow the step in which the
		// row was executed rather than the current step.
		Integer stepIndex = parseOptionalString(row.getOptionalString());
		if (stepIndex == null) {
			super.adjustLayoutBlockPermissions_InternalDocumentReceipt(row, block);
		} else {
			ActivityStep step = getStep(ins, stepIndex);
			String setting = "";
			if (step != null) {
				setting = step.getLayoutBlockSettings().get(id);
			} else {
				setting = getLayoutBlockSettings().get(id);
			}
			_adjustLayoutBlockPermissions_InternalDocument(block, setting);
		}
	}

	/**
	 * 押したのは上書き復旧ボタンの場合、上書き復旧のステップ番号設定。
	 *
	 * @param ins
	 *            {@link WfStartedActivity}
	 * @param turnDownStepIndex
	 *            ステップ番号。nullの場合は削除する。
	 */
	public void setTurnDownStepIndex(WfStartedActivity ins, Integer turnDownStepIndex) {
		// Null removes the key, which makes the next start begin at step 0 and run onStart.
		if (turnDownStepIndex != null) {
			ins.getData().put(WfActivity_DocumentApprovalMultiStep.class.getName() + ".turnDownStepIndex", turnDownStepIndex);
		} else {
			ins.getData().remove(WfActivity_DocumentApprovalMultiStep.class.getName() + ".turnDownStepIndex");
		}
	}

	/**
	 * 押したのは上書き復旧ボタンの場合、上書き復旧のステップ番号を取得。
	 *
	 * @param ins
	 *            {@link WfStartedActivity}
	 * @return ステップ番号。
	 */
	public Integer getTurnDownStepIndex(WfStartedActivity ins) {
		// Null when no override-restore or skip target is pending.
		return (Integer) ins.getData().get(WfActivity_DocumentApprovalMultiStep.class.getName() + ".turnDownStepIndex");
	}

	/**
	 * 再開起算ステップの表示名称。
	 *
	 * @param ins
	 *            {@link WfStartedActivity}
	 */
	public abstract List<WorkflowHistoryItem.WorkflowHistoryItemDisplayData> getTurnDownStepDisplayData(
			WfStartedActivity ins);
	
	/**
	 * {@link ActivityStep}のリストを{@link ActivityLiteStep}のリストに変換する。
	 * 
	 * @param ins
	 *            {@link WfStartedActivity}
	 * @param steps
	 *            {@link ActivityStep}
	 * @return {@link ActivityLiteStep}
	 */
	protected List<ActivityLiteStep> convertToLiteSteps(WfStartedActivity ins, List<ActivityStep> steps) {
		// Keeps the order of the input list, converting each step through the subclass.
		List<ActivityLiteStep> liteSteps = new ArrayList<ActivityLiteStep>();
		for (ActivityStep step : steps) {
			liteSteps.add(convertToLiteStep(ins, step));
		}
		return liteSteps;
	}

	/**
	 * {@link ActivityStep}を{@link ActivityLiteStep}に変換する。
	 * 
	 * @param ins
	 *            {@link WfStartedActivity}
	 * @param step
	 *            {@link ActivityStep}
	 */
	protected abstract ActivityLiteStep convertToLiteStep(WfStartedActivity ins, ActivityStep step);

	/**
	 * {@link ActivityLiteStep}のリストを
	 * 
	 * {@link ActivityStep}のリストに変換する。
	 * 
	 * @param liteSteps
	 *            {@link ActivityLiteStep}
	 */
	protected List<ActivityStep> convertToActivitySteps(WfStartedActivity ins, List<ActivityLiteStep> liteSteps) {
		// Keeps the order of the input list, converting each lite step back through the subclass.
		List<ActivityStep> activityStep = new ArrayList<ActivityStep>();
		for (ActivityLiteStep liteStep : liteSteps) {
			activityStep.add(convertToActivityStep(ins, liteStep));
		}
		return activityStep;
	}

	/**
	 * {@link ActivityLiteStep}を
	 * 
	 * {@link ActivityStep}に変換する。
	 * 
	 * @param liteStep
	 *            {@link ActivityLiteStep}
	 */
	protected abstract ActivityStep convertToActivityStep(WfStartedActivity ins, ActivityLiteStep liteStep);
	
	/**
	 * The string form written by setSteps is preferred. The bean form under ".liteSteps" is read
	 * only when no string list is stored, and an empty list means neither exists.
	 */
	public List<ActivityLiteStep> getLiteSteps(WfStartedActivity ins) {
		//先にStringリストを取得する。
		List<ActivityLiteStep> stringLiteSteps = getStringLiteSteps(ins);

		if (stringLiteSteps != null) {
			return stringLiteSteps;
		}
		
		//Stringリストがない場合、Bean定義を取得する。
		List<ActivityLiteStep> liteSteps = new ArrayList<ActivityLiteStep>();
		Object liteStepObj = ins.getData().get(WfActivity_DocumentApprovalMultiStep.class.getName()
								+ ".liteSteps");
		if (liteStepObj != null) {
			for (Map<String, Object> data : (List<Map<String, Object>>) liteStepObj) {
				ActivityLiteStep step = new ActivityLiteStep();
				step.fromBean(data);
				liteSteps.add(step);
			}
		}
		return liteSteps;
	}

	/**
	 * 
	 * 保存した文字列から、ActivityLiteStepリストを復元する。
	 * 
	 * @param ins
	 * @return 保存されていない場合はnull
	 */
	private List<ActivityLiteStep> getStringLiteSteps(WfStartedActivity ins) {
		// Returns null rather than an empty list when the key is absent, which lets getLiteSteps
		// tell "never saved" apart from "saved empty".
		List<ActivityLiteStep> liteSteps = null;
		
		Object liteStepObj = ins.getData().get(WfActivity_DocumentApprovalMultiStep.class.getName()
				+ ".stringLiteSteps");
		
		if (liteStepObj != null) {
			liteSteps = new ArrayList<ActivityLiteStep>();
			for (String data : (List<String>) liteStepObj) {
				ActivityLiteStep step = new ActivityLiteStep();
				step.fromString(data);
				liteSteps.add(step);
			}
		}
		
		return liteSteps;
	}
}
