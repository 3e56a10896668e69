/*
 * Struts dispatch action behind the activity definition screen of the workflow process editor.
 * Each handler fetches the process being edited from the session by the form's transaction id,
 * picks the activity by id, fills the form and request attributes, and forwards to
 * activity_definition. view, create and edit only read the definition into the form. update writes
 * form values back into the definition and stores the process in the session only when the option
 * is apply. An activity whose individual part is WfActivity_Null has no type yet, so update builds
 * a new definition from the chosen class; otherwise it passes the form data to the existing
 * individual activity.
 */
package jp.co.fenritia.hibiki.workflow.struts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.workflow.Workflow;
import jp.co.fenritia.hibiki.workflow.activity.data.PrincipalAndProxyDefinition;
import jp.co.fenritia.hibiki.workflow.instance.WfActivity_Null;
import jp.co.fenritia.hibiki.workflow.process.WfActivityDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfIndividualActivity;
import jp.co.fenritia.hibiki.workflow.process.WfIndividualActivityUtil;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionFacade;
import jp.co.fenritia.hibiki.workflow.role.RoleManager;
import jp.co.fenritia.hibiki.workflow.smartdb.Validations;
import jp.co.fenritia.hibiki.workflow.smartdb.WfActivity_DocumentTask;
import jp.co.fenritia.hibiki.workflow.struts.extension.ActivityDefinitionActionExtension;
import jp.co.fenritia.hibiki.workflow.util.HtmlRoleAccountPicker;
import jp.co.fenritia.hibiki.workflow.util.HtmlTool;
import jp.co.fenritia.hibiki.workflow.util.Validator;
import jp.co.fenritia.hibiki.workflow.velocity.ActivityTool;
import jp.co.fenritia.hibiki.workflow.velocity.ProcessTool;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.service.SmartdbUtil;
import jp.co.fenritia.insuite.common.action.HibikiDispatchAction;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.system.velocity.ExtensionPointTool;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

public class ActivityDefinitionAction extends HibikiDispatchAction {

	/**
	 * Maximum title length checked by both validateInput and validateFacade; a longer title adds a
	 * message, and the normalized title is then not copied into the form.
	 */
	public static final int NAMELINE_SIZE_MAX = 80;
	/**
	 * Maximum memo length; an over-long memo only adds a message, and update still writes the memo
	 * into the definition.
	 */
	public static final int MEMOLINE_SIZE_MAX = 1000;

	public String defaultFunctionName() {
		return "view";
	}

	/**
	 * Shows the activity with the form filled from the stored definition. Unlike edit, validation
	 * here runs on the form values after they are copied in, and both the participant lists and
	 * the must-input data are built only for document tasks.
	 */
	public ActionForward view(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request, HttpServletResponse response) throws Exception {

		ActivityDefinitionForm actionForm = (ActivityDefinitionForm)_actionForm;
		Session session = SessionValidator.getSession(request);
		SessionUtil su = new SessionUtil(session, actionForm.getTransactionId());
		WfProcessDefinitionFacade process = su.loadFromSession();
		// A null process means no process is held in the session under this transaction id, so the
		// request fails with error.invalidSession.
		if (null == process) {
			throw new ActionErrorException("error.invalidSession", "Wf");
		}

		request.setAttribute("process", process);
		WfActivityDefinition activityDefinition = process.getActivity(actionForm.getActivityId());

		request.setAttribute("activityDef", activityDefinition);
		request.setAttribute("rolePicker", new HtmlRoleAccountPicker());
		request.setAttribute("roleManager", new RoleManager());
		// A WfActivity_Null individual part means no type has been chosen, so the form's type and
		// individual data are left as submitted.
		if (!(activityDefinition.getIndividualActivity() instanceof WfActivity_Null)) {
			WfIndividualActivity iact = activityDefinition.getIndividualActivity();
			actionForm.setType(iact.getClass().getName());
			actionForm.setIndividualData(iact);
		}

		//default value
		actionForm.setTitle(activityDefinition.getTitle());
		actionForm.setMemo(activityDefinition.getMemo());

		// Passing true also validates the individual data copied above; messages are appended
		// rather than thrown, so the page still renders with them.
		Validator v = new Validator();
		this.validateInput(actionForm, process, activityDefinition, v, true);
		ActionMessages messages = this.getActionMessages(request);
		v.appendMessagesTo(messages);

		// Event settings start hidden unless the request carries its own hideEvent parameter.
		if (null == request.getParameter("hideEvent")) {
			actionForm.setHideEvent(true);
		}

		request.setAttribute("activityTool", new ActivityTool(session));
		if (activityDefinition.getIndividualActivity() instanceof WfActivity_DocumentTask) {
			this.setParticipateAndProxy(request, process, activityDefinition);
			this.setMustInputCheckInfo(process, activityDefinition);
		}

		return mapping.findForward("activity_definition");
	}

	/**
	 * Applies the submitted form to the activity. Without a type, a type chosen in the form
	 * creates a new definition that replaces the old one in the process; with a type, the form's
	 * individual data is pushed into the existing activity. Title and memo are written back even
	 * when validation adds messages. Option apply saves the process to the session, while
	 * downloadEventhandlerXml returns the download response at once and skips the request
	 * attributes below.
	 */
	public ActionForward update(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request, HttpServletResponse response) throws Exception {

		request.setAttribute("rolePicker", new HtmlRoleAccountPicker());
		request.setAttribute("roleManager", new RoleManager());
		ActivityDefinitionForm actionForm = (ActivityDefinitionForm)_actionForm;
		Session session = SessionValidator.getSession(request);

		SessionUtil su = new SessionUtil(session, actionForm.getTransactionId());
		WfProcessDefinitionFacade process = su.loadFromSession();

		if (null == process) {
			throw new ActionErrorException("error.invalidSession", "Wf");
		}

		WfActivityDefinition activityDefinition = process.getActivity(actionForm.getActivityId());

		// Decided before setupSelectType may replace the definition, so a type picked in this
		// request gets no individual validation until the next submission.
		boolean calledMethodIsSettledType = !(activityDefinition.getIndividualActivity() instanceof WfActivity_Null);

		boolean updateActivityFlag = false;
		if (calledMethodIsSettledType) {
			setupSettledType(mapping, actionForm, request, response, process, activityDefinition);
		} else {
			// Returns null when the form names no type; the request then gets typeNames instead
			// and the old definition is kept.
			WfActivityDefinition newActivityDef = setupSelectType(actionForm, request, process, activityDefinition);
			if (null != newActivityDef) {
				activityDefinition = newActivityDef;
				updateActivityFlag = true;
			}
		}
		Validator v = new Validator();
		this.validateInput(actionForm, process, activityDefinition, v, calledMethodIsSettledType);
		ActionMessages messages = this.getActionMessages(request);
		v.appendMessagesTo(messages);

		// Done before changeActivity so that a newly built definition also carries the submitted
		// title and memo.
		activityDefinition.setTitle(actionForm.getTitle());
		activityDefinition.setMemo(actionForm.getMemo());

		if (updateActivityFlag) {
			// Puts the new definition in place under the same activity id; without this the new
			// type would exist only in this request.
			process.changeActivity(actionForm.getActivityId(), activityDefinition);
		}

		if ("apply".equals(actionForm.getOption())) {
			// Only this option writes the edited process back to the session under the transaction
			// id.
			su.setToSession(process);
		} else if ("downloadEventhandlerXml".equals(actionForm.getOption())) {
			return activityDefinition.getIndividualActivity().getEventHandlerDownloadAction().download(log, mapping, actionForm, request, response, process);
		}

		request.setAttribute("process", process);
		request.setAttribute("activityDef", activityDefinition);
		request.setAttribute("refreshProcess", Boolean.TRUE);
		request.setAttribute("activityTool", new ActivityTool(session));
		request.setAttribute("processTool", new ProcessTool());
		if (activityDefinition.getIndividualActivity() instanceof WfActivity_DocumentTask) {
			this.setParticipateAndProxy(request, process, activityDefinition);
		}

		// Called for every type here; setMustInputCheckInfo does nothing unless the activity is a
		// document task.
		this.setMustInputCheckInfo(process, activityDefinition);
		return mapping.findForward("activity_definition");
	};

	/**
	 * 参加者プロキシ設定に使用する情報をセットします.
	 * @param request リクエスト
	 * @param process プロセス定義情報
	 * @param act アクティビティ定義
	 * @throws BinderException バインダ情報取得に失敗した場合にスローされる例外
	 */
	public void setParticipateAndProxy(HttpServletRequest request, WfProcessDefinitionFacade process, WfActivityDefinition act) throws BinderException {

		// Builds account item choices from every document binder of the process, then resolves
		// each participant's stored principal and proxy keys into display strings. Each list entry
		// pairs a process variable name with its binder; entries without a binder or without a
		// form are skipped.
		List<Validations.PVarAndDocumentInfo> list					  = Validations.getPVarAndDocumentInfoList(process);
		List<String>				                 accountItems             = new ArrayList<String>();  //プルダウン用リスト
		List<String>                                 startBinderAccountItems  = new ArrayList<String>();	 //起動バインダ用
		// Comma list of the ids of binders that have at least one account item outside list
		// blocks, with a trailing comma, e.g. 12,15,.
		StringBuilder                                binderIds                = new StringBuilder();
		StringBuilder                                docPverPairs             = new StringBuilder();		 //[バインダID-処理変数]のペアのカンマ区切りリスト. バインダ情報構築用

		Long startBinderId = null;
		if (process.getBinderInfo() != null) {
			startBinderId = process.getBinderInfo().getBinderId();
		}

		// Reset after each binder, so a binder id is appended to binderIds at most once per entry,
		// however many account items it has.
		boolean hasAccountItem = false;
		if (list != null) {
			for (Validations.PVarAndDocumentInfo docInfo : list) {
				Binder binder = null;

				binder = docInfo.binder;
				if ((binder != null) && (binder.getSmartCabinet().getForm() != null)) {
					List<FormItem> items = binder.getSmartCabinet().getForm().getItemList();
					if (items != null) {

						// Appended for every binder with an item list, even one without account
						// items; binder 12 with variable doc1 gives 12-doc1,.
						docPverPairs.append(binder.getId()).append("-").append(docInfo.pVarName).append(",");

						for (FormItem item : items) {

							// Only account list and account choice items can serve as principal or
							// proxy items.
							if (item.getTypeDescriptor().equals("AccountList") || item.getTypeDescriptor().equals("AccountChoice")) {

								//リストブロック内のアカウント項目は除外します
								FormBlock containerBlock = ((AbstractFormItem)item).getBlock();
								if (!containerBlock.getClass().getName().equals("jp.co.fenritia.hibiki.smartdb.item.listtype.ListTypeLayoutBlock")) {
									//バインダID-アカウント項目IDのペアと、プルダウン表示用の文字列のリストを保持します。
									hasAccountItem = true;
									// Binder 12, item 5, variable doc1 and label Approver give
									// 12-5:[doc1] >> Approver; the leading key is what the
									// participant lists below are matched on.
									accountItems.add(String.valueOf(binder.getId()) + "-" + String.valueOf(item.getId()) + ":[" + docInfo.pVarName + "] >> " + item.toString());


									//起動バインダーにアカウントがあれば、ドロップダウンリスト用に保持しておく
									if (startBinderId != null && binder.getId() == startBinderId.longValue()) {
										// The same item without the variable part, e.g.
										// 12-5>>Approver, kept only for the binder the process is
										// started from.
										startBinderAccountItems.add(String.valueOf(binder.getId()) + "-" + String.valueOf(item.getId()) + ">>" + item.toString());
									}

								}
							}
						}
					}

					if (hasAccountItem) {
						binderIds.append(binder.getId()).append(",");
						hasAccountItem = false;
					}

				}
			}
		}


		// request may be null, in which case only the participant name lists are filled.
		if (request != null) {
			request.setAttribute("binderIds", binderIds.toString());
			request.setAttribute("docPverPairs",docPverPairs.toString());
		}

		//主体/主体代理の項目IDに対応する表示名を設定します
		List<PrincipalAndProxyDefinition> plist = ((WfActivity_DocumentTask) act.getIndividualActivity()).getParticipantList();
		if (plist != null) {
			for (PrincipalAndProxyDefinition p : plist) {
				List<String> nameItems = new ArrayList<String>();
				// Appending the colon or space after a key such as 12-5 keeps it from also
				// matching an entry that starts with 12-50.
				for (String s1 : p.getPrincipalItemList()){
					for (String s2 : accountItems) {
						// Stored item keys ("binder-item", or "binder-item:[variable]") are matched
						// against the whole key at the start of each entry.
						if (s2.startsWith(s1 + ":") || s2.startsWith(s1 + " ")) {
							nameItems.add(s2);
						}
					}
				}
				p.setPrincipalItemNameList(nameItems);

				//proxy
				nameItems.clear();
				for (String s1 : p.getProxyItemList()){
					for (String s2 : accountItems) {
						if (s2.startsWith(s1 + ":") || s2.startsWith(s1 + " ")) {
							nameItems.add(s2);
						}
					}
					p.setProxyItemNameList(nameItems);
				}
			}

		}

		// accountItems is set only when non-empty, while startBinderAccountItems is always set,
		// possibly as an empty list.
		if (request != null && accountItems.size() > 0) {
			request.setAttribute("accountItems",accountItems);
		}

		if (request != null ) {
			request.setAttribute("startBinderAccountItems", startBinderAccountItems);
		}

	}

	/**
	 * Handles an activity with no type yet. A non-empty type in the form is loaded as a class and
	 * used to build a fresh definition with the same activity id. Extensions may swap its
	 * individual activity, which is then initialized against the process and the old definition
	 * and put into the form. Returns the new definition, or null when no type was given.
	 */
	private WfActivityDefinition setupSelectType(ActivityDefinitionForm actionForm, HttpServletRequest request, WfProcessDefinitionFacade process, WfActivityDefinition activityDefinition) throws Exception {

		//未定義の時
		WfActivityDefinition newActivityDef = null;
		if (StringUtils.isNotEmpty(actionForm.getType())) {
			Class iActivity = loadIndividualActivityClass(actionForm.getType());
			newActivityDef = new WfActivityDefinition(Long.valueOf(actionForm.getActivityId()), iActivity);
			WfIndividualActivity iact = newActivityDef.getIndividualActivity();

			ExtensionPointTool tool = new ExtensionPointTool();
			tool.init(null);
			// Each extension receives the previous one's result, so the last returned instance is
			// the one initialized and put into the form.
			List<ActivityDefinitionActionExtension> targets = tool.getInstances(ActivityDefinitionActionExtension.class);
			if (targets != null && targets.size() > 0) {
				for (ActivityDefinitionActionExtension extension : targets) {
					iact = extension.resetIndividualActivity(iact, request);
				}
			}

			iact.initForNewInstance(process, activityDefinition);
			actionForm.setIndividualData(iact);
		} else {
			request.setAttribute("typeNames", WfIndividualActivityUtil.getIndividualActivityNames());
		}
		return newActivityDef;
	}

	/**
	 * Loads the class without running its static initializers and throws ClassNotFoundException
	 * for anything that is not a WfIndividualActivity, so a type name from the form never yields
	 * any other class.
	 */
	private static Class<?> loadIndividualActivityClass(String name) throws ClassNotFoundException {
		Class<?> clazz = Class.forName(name, false, ActivityDefinitionAction.class.getClassLoader());
		if (!WfIndividualActivity.class.isAssignableFrom(clazz)) {
			throw new ClassNotFoundException(name);
		}
		return clazz;
	}

	/**
	 * Handles an activity whose type is already set. The submitted individual data is copied into
	 * the stored individual activity, extensions may replace it, and a non-blank option goes to
	 * the individual activity's executeIndividualMethod. The form then gets the resulting activity
	 * and its class name back.
	 */
	private void setupSettledType(ActionMapping mapping, ActivityDefinitionForm actionForm, HttpServletRequest request, HttpServletResponse response, WfProcessDefinitionFacade process, WfActivityDefinition activityDefinition) throws Exception {

		//タイプが設定済の時
		WfIndividualActivity iact = activityDefinition.getIndividualActivity();
		iact.setIndividualData(actionForm.getIndividualData());

		ExtensionPointTool tool = new ExtensionPointTool();
		tool.init(null);
		List<ActivityDefinitionActionExtension> targets = tool.getInstances(ActivityDefinitionActionExtension.class);
		if (targets != null && targets.size() > 0) {
			for (ActivityDefinitionActionExtension extension : targets) {
				iact = extension.resetIndividualActivity(iact, request);
			}
		}

		//Individualの処理は別
		if (StringUtils.isNotBlank(actionForm.getOption())) {
			// Any non-blank option reaches the individual activity, including apply and
			// downloadEventhandlerXml, before update acts on it.
			iact.executeIndividualMethod(actionForm.getOption(), actionForm.getOptionParam(), mapping, actionForm, request, response, process, activityDefinition);
		}
		actionForm.setType(iact.getClass().getName());
		actionForm.setIndividualData(iact);
	}

	/**
	 * Opens the definition for editing. Validation runs on the stored definition through
	 * validateFacade, and the form is filled from it afterwards, so messages describe what is
	 * saved rather than what was typed.
	 */
	public ActionForward edit(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request, HttpServletResponse response) throws Exception {

		request.setAttribute("rolePicker", new HtmlRoleAccountPicker());
		request.setAttribute("roleManager", new RoleManager());
		ActivityDefinitionForm actionForm = (ActivityDefinitionForm)_actionForm;
		Session session = SessionValidator.getSession(request);
		SessionUtil su = new SessionUtil(session, actionForm.getTransactionId());
		WfProcessDefinitionFacade process = su.loadFromSession();
		if (null == process) {
			throw new ActionErrorException("error.invalidSession", "Wf");
		}

		WfActivityDefinition activityDefinition = process.getActivity(actionForm.getActivityId());

		//アクティビティで主体/主体代理になるドキュメント/アカウント項目情報を取得
		if (activityDefinition.getIndividualActivity() instanceof WfActivity_DocumentTask) {
			this.setParticipateAndProxy(request,  process, activityDefinition);
		}

		request.setAttribute("process", process);
		request.setAttribute("activityDef", activityDefinition);
		actionForm.setFunc("update");

		if (null == request.getParameter("hideEvent")) {
			actionForm.setHideEvent(true);
		}

		// Same no-type test as update; with no type, validateFacade adds the missing-type message
		// and skips the individual validation.
		boolean calledMethodIsSettledType = !(activityDefinition.getIndividualActivity() instanceof WfActivity_Null);
		Validator v = new Validator();
		this.validateFacade(actionForm, process, activityDefinition, v, calledMethodIsSettledType);
		ActionMessages messages = this.getActionMessages(request);
		v.appendMessagesTo(messages);

		this.copyDefinitionToForm(activityDefinition, actionForm, request);

		this.setMustInputCheckInfo(process, activityDefinition);

		request.setAttribute("activityTool", new ActivityTool(session));
		request.setAttribute("processTool", new ProcessTool());
		return mapping.findForward("activity_definition");
	}

	/**
	 * Item type descriptors that are never offered as must-input check targets.
	 */
	private static final String[] MUSTINPUT_NOSUPPORT_TARGETITEM_TYPE = {"Label", "DesignImage", "DesignLink", "Counter", "DynaChangeableLabel", "Template", "WorkflowHistory", "SubForm"};

	/**
	 * ドキュメントタスクの対象が内部ドキュメントの場合、
	 * 必須入力チェック設定に関する情報をリクエストにセットします.
	 * @param process プロセス定義情報
	 * @param activityDef 人間系アクティビティー単位の定義
	 * @throws Exception 情報の構築に失敗した場合
	 */
	public void setMustInputCheckInfo(WfProcessDefinitionFacade process, WfActivityDefinition<?> activityDef)throws Exception {

		// Fills the request only for a document task on an internal document whose target binder
		// exists; in every other case it returns without setting anything. The request comes from
		// SessionValidator.getRequestContext rather than from a parameter.
		if (activityDef.getIndividualActivity() instanceof WfActivity_DocumentTask) {
			WfActivity_DocumentTask docTask = (WfActivity_DocumentTask)activityDef.getIndividualActivity();
			if (docTask.isInternalDocument(process)) {
				Binder binder = docTask.getTargetBinder(process);
				if (binder == null) {
					return;
				}

				HttpServletRequest request = SessionValidator.getRequestContext();
				Map<Integer, FormItem> itemMap = binder.getSmartCabinet().getForm().getItemMap();
				request.setAttribute("itemMap", itemMap);
				request.setAttribute("filterMap", SmartdbUtil.getFiltersMapWithoutDelTypeRecord(binder.getSmartCabinet()));
				request.setAttribute("mustInputCheckSettings", docTask.getMustInputCheckSettings());
				request.setAttribute("docBinderId", binder.getId());

				List<Integer> targetItemIdList = new ArrayList<Integer>();
				List<String> noSupportItemType = new ArrayList<String>();
				for (String itemType : MUSTINPUT_NOSUPPORT_TARGETITEM_TYPE) {
					  noSupportItemType.add(itemType);
				}

				// Target items leave out two fixed item ids, the unsupported types, items inside
				// list or sub-form blocks and items in mode 1; the rest are kept by id.
				for (Map.Entry<Integer, FormItem> itemSet : itemMap.entrySet()) {
					AbstractFormItem item  = (AbstractFormItem)itemSet.getValue();
					if (Integer.valueOf(9001).equals(itemSet.getKey())) { continue; }
					if (Integer.valueOf(9002).equals(itemSet.getKey())) { continue; }
					if (noSupportItemType.contains(itemSet.getValue().getTypeDescriptor())) { continue; }
					//リスト項目は編集対象外
					if ("ListTypeLayoutBlock".equals(item.getBlock().getTypeDescriptor())) { continue; }
					//サブフォーム内項目
					if ("SubFormBlock".equals(item.getBlock().getTypeDescriptor())) { continue; }

					if (item.getMode() != 1) {	//readでなければ
						targetItemIdList.add(itemSet.getKey());
					}
				}

				if (targetItemIdList != null) {
					// Sorted so that targetItemIds is in ascending id order whatever order the map
					// iterates, e.g. keys 30, 4, 12 become 4, 12, 30.
					Collections.sort(targetItemIdList);
				}
				request.setAttribute("targetItemIds", targetItemIdList);
			}
		}
	}

	/**
	 * Shows the definition without validating it and without building document task data; an
	 * activity with no type gets the typeNames list through copyDefinitionToForm.
	 */
	public ActionForward create(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request, HttpServletResponse response) throws Exception {

		request.setAttribute("rolePicker", new HtmlRoleAccountPicker());
		request.setAttribute("roleManager", new RoleManager());
		ActivityDefinitionForm actionForm = (ActivityDefinitionForm)_actionForm;
		Session session = SessionValidator.getSession(request);
		SessionUtil su = new SessionUtil(session, actionForm.getTransactionId());
		WfProcessDefinitionFacade process = su.loadFromSession();
		if (null == process) {
			throw new ActionErrorException("error.invalidSession", "Wf");
		}
		request.setAttribute("process", process);

		WfActivityDefinition activityDefinition = process.getActivity(actionForm.getActivityId());

		request.setAttribute("activityDef", activityDefinition);
		actionForm.setFunc("update");

		if (null == request.getParameter("hideEvent")) {
			actionForm.setHideEvent(true);
		}

		this.copyDefinitionToForm(activityDefinition, actionForm, request);

		request.setAttribute("activityTool", new ActivityTool(session));
		return mapping.findForward("activity_definition");
	}

	/**
	 * Copies title and memo; with no type set, the form keeps its type and individual data and the
	 * request gets the typeNames list instead.
	 */
	private void copyDefinitionToForm(WfActivityDefinition activityDefinition, ActivityDefinitionForm actionForm, ServletRequest request) {

		//default value
		actionForm.setTitle(activityDefinition.getTitle());
		actionForm.setMemo(activityDefinition.getMemo());

		if (activityDefinition.getIndividualActivity() instanceof WfActivity_Null) {
			request.setAttribute("typeNames", WfIndividualActivityUtil.getIndividualActivityNames());
		} else {
			WfIndividualActivity iact = activityDefinition.getIndividualActivity();
			actionForm.setType(iact.getClass().getName());
			actionForm.setIndividualData(iact);
		}
	}

	/**
	 * Validates what was submitted: type and title must be non-empty, the title may have at most
	 * 80 characters and the memo at most 1000. A valid title is replaced in the form by its
	 * normalized value. Individual data is validated only for a settled type, and only if the form
	 * holds any.
	 */
	private void validateInput(ActivityDefinitionForm actionForm, WfProcessDefinitionFacade process, WfActivityDefinition activityDef, Validator v, boolean calledMethodIsSettledType) {

		Validator.StringProperty type = v.createStringProperty("type", actionForm.getType());
		type.useMessage("activity.definition.validate.message.noType", "Wf").checkNotEmpty().resetMessage();
		Validator.StringProperty name = v.createStringProperty("title", actionForm.getTitle());
		name.useMessage("activity.definition.validate.message.noTitle", "Wf").checkNotEmpty().resetMessage();
		name.checkLength(NAMELINE_SIZE_MAX);
		if (!name.isError()) { actionForm.setTitle(name.getNormarizedValue()); }
		Validator.StringProperty memo = v.createStringProperty("memo", actionForm.getMemo());
		memo.checkLength(MEMOLINE_SIZE_MAX);

		if (calledMethodIsSettledType) {
			WfIndividualActivity iact = actionForm.getIndividualData();
			if (iact != null) {
				iact.validate(process, activityDef, v);
			}
		}
	}

	/**
	 * Same checks as validateInput, but on the stored definition. The type is the individual
	 * activity's class name, or null when no type is set, so the missing-type message is added.
	 * Only the normalized title is written into the form.
	 */
	private void validateFacade(ActivityDefinitionForm actionForm, WfProcessDefinitionFacade process, WfActivityDefinition activityDef, Validator v, boolean calledMethodIsSettledType) {

		String type = null;
		if (calledMethodIsSettledType) {
			type = activityDef.getIndividualActivity().getClass().getName();
		}

		Validator.StringProperty typeProp = v.createStringProperty("type", type);
		typeProp.useMessage("activity.definition.validate.message.noType", "Wf").checkNotEmpty().resetMessage();
		Validator.StringProperty name = v.createStringProperty("title", activityDef.getTitle());
		name.useMessage("activity.definition.validate.message.noTitle", "Wf").checkNotEmpty().resetMessage();
		name.checkLength(NAMELINE_SIZE_MAX);
		if (!name.isError()) { actionForm.setTitle(name.getNormarizedValue()); }
		Validator.StringProperty memo = v.createStringProperty("memo", activityDef.getMemo());
		memo.checkLength(MEMOLINE_SIZE_MAX);

		if (calledMethodIsSettledType) {
			activityDef.getIndividualActivity().validate(process, activityDef, v);
		}
	}

	/**
	 * Runs before every handler, so each page gets HtmlTool and the enableAskedForComment flag
	 * whatever function is dispatched.
	 */
	@Override
	protected void beforeDispatch(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request, HttpServletResponse response, String methodName) {
		super.beforeDispatch(mapping, _actionForm, request, response, methodName);
		HtmlTool.setToRequest(request);
		request.setAttribute("enableAskedForComment", Workflow.isEnabledAskedForComment());
	}
}
