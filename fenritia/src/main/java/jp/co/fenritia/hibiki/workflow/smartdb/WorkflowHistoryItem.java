/*
 * Builds the workflow-history display for a smart-database form record and stores its display
 * settings with the form. The settings are the executing types, robot and subprocess visibility,
 * waiting-step display, asked-comment style, column lists and sort. They are read from XML in
 * createInstance, written back by marshalizeItem, changed from the designer form in setProperties
 * and copied in cloneFormItem. At display time the list and showWaiting methods find the processes
 * linked to a record. _list then fetches executing rows, adds abort or broken rows, and
 * loadDisplayData turns them into WorkflowHistoryItemDisplayData lines with owner-group rows and
 * asked-for-comment rows. Results are placed in request attributes and maps for the view.
 */
package jp.co.fenritia.hibiki.workflow.smartdb;

import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.sql.SQLException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.SortedMap;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.insuite.history.AccountHistoryTool;
import jp.co.fenritia.hibiki.workflow.Workflow;
import jp.co.fenritia.hibiki.workflow.activity.WfActivity_SimpleTask;
import jp.co.fenritia.hibiki.workflow.authority.ProcessAuthorityManager;
import jp.co.fenritia.hibiki.workflow.execinfer.BasicStepInfo;
import jp.co.fenritia.hibiki.workflow.execinfer.ExecInferUtil;
import jp.co.fenritia.hibiki.workflow.instance.AskedForComment;
import jp.co.fenritia.hibiki.workflow.instance.AskedForCommentInfo;
import jp.co.fenritia.hibiki.workflow.instance.AskedForCommenter;
import jp.co.fenritia.hibiki.workflow.instance.PrincipalAndProxy;
import jp.co.fenritia.hibiki.workflow.instance.PrincipalChangeDiffInfo;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedActivity;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedExecutingRow;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcess;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcessManager;
import jp.co.fenritia.hibiki.workflow.process.MultiStepActivityChecker;
import jp.co.fenritia.hibiki.workflow.process.WfActivityDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfIndividualActivity;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionFacade;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionManager;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionSmartDB;
import jp.co.fenritia.hibiki.workflow.role.RoleManager;
import jp.co.fenritia.hibiki.workflow.struts.HistoryListForm;
import jp.co.fenritia.hibiki.workflow.util.ExecutingTypeUtil;
import jp.co.fenritia.hibiki.workflow.util.ProcessUtil;
import jp.co.fenritia.hibiki.workflow.util.SearchCondition;
import jp.co.fenritia.hibiki.workflow.velocity.ProcessTool;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.impl.dao.BinderDAO;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.bean.SortBean;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItemFinderWorker;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItemData;
import jp.co.fenritia.insuite.smartcab.impl.NullData;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.plugin.ExtensionPoints;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.utils.ArrayUtil;
import jp.co.fenritia.insuite.system.utils.DateUtil;
import jp.co.fenritia.insuite.system.utils.XmlTools;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.CompareToBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * ワークフロー履歴のフォームアイテムです。
 */
public class WorkflowHistoryItem extends AbstractFormItem {

	private static Log log = LogFactory.getLog(WorkflowHistoryItem.class);

	/**
	 * Sort keys that _list accepts from the configuration; any other sortKey, including null,
	 * falls back to execution date ascending.
	 */
	private static List<String> sortKeys = new ArrayList<String>();

	/**
	 * Shared by static code and the nested ActivityRowInfo, which reads it from getRetentionTime,
	 * as well as by the abort and broken row titles.
	 */
	private static HibikiMessageTool msgTool = new HibikiMessageTool();

	static {
		sortKeys.add("tbl_wf_def_actv.actv_title");
		sortKeys.add("tbl_wf_iexec.iexec_exec_date");
	}

	/* ソート可能なカラム一覧 */
	private static final List<String> sortableColumns;

	static {
		// Holds the same two keys as sortKeys but is exposed through getSortableColumns, while
		// sortKeys is only checked inside _list.
		sortableColumns = new ArrayList<String>();
		sortableColumns.add("tbl_wf_def_actv.actv_title");
		sortableColumns.add("tbl_wf_iexec.iexec_exec_date");
	}

	/**
	 * Also forms the template file name, for example
	 * "/template/workflow/smartdb/item/WorkflowHistory.vm" for the design type.
	 */
	public static final String TYPE_DESCRIPTOR = "WorkflowHistory";

	/**
	 * 選択されたカラム一覧 ※この中に登録されたカラムが表示される
	 * 選択されて無いカラム一覧 ※この中に登録されたカラムが非表示となる
	 */
	private List<String> selectedColumns = new ArrayList<String>();
	/**
	 * The constructor fills this with all nine column keys; createInstance then removes whatever
	 * ends up selected.
	 */
	private List<String> unSelectedColumns = new ArrayList<String>();
	/**
	 * Maps each column key to a short property name, e.g. "tbl_wf_iexec.iexec_exec_date" to
	 * "execDate"; only the constructor fills it.
	 */
	private Map<String, String> columnsMapForExcel = new HashMap<String, String>();
	/**
	 * Execution date is the default; _list only honours this when it is one of sortKeys.
	 */
	private String sortKey = "tbl_wf_iexec.iexec_exec_date";
	/**
	 * 1 means ascending; code tests "== 1" for ascending and treats every other value as
	 * descending, while comparators multiply by it, so -1 flips the comparison.
	 */
	private int sortOrder = 1;

	/** 履歴表示時にヘッダを含めるかどうかのフラグです。 */
	private boolean displayHeader = false;
	/** 履歴表示時の業務処理担当ロボットの表示・非表示です。 */
	private boolean showRobot = false;
	/** 履歴表示時の業務処理担当者変更の表示・非表示です。 */
	private boolean showChangePrincipal = true;

	/** サブプロセスの表示有無です。 */
	private boolean showSubProcessDetails = false;
	/** サブプロセス表示の初期展開ですか？ */
	private boolean openSubProcessDetailsOnInit = false;

	/** 履歴表示時の担当者未割当サブプロセスの表示、非表示です。 */
	private boolean hideNoExecutorSubprocess = false;

	/** 履歴にこれから実施の処理業務を表示するかどうかです。 */
	private boolean showWaiting = false;

	/** 履歴にまだ未開始のプロセスの場合、初回実施予定処理業務を表示するかどうかです。 */
	private boolean showWaitingBeforeStart = false;

	/** 問合せ・回答識別を表示するスタイル、従来版はアクティビティの下に表示します。時系列版は履歴単独アイテムみたいに時系列で表示します。 */
	private AskedCommentStyle askedCommentStyle = AskedCommentStyle.ATTENDANT;

	/** 実行種別 */
	private String[] executingTypeCode;

	/**
	 * Instances are obtained through the static createInstance methods; the constructor sets every
	 * default that XML or form input may later override.
	 */
	protected WorkflowHistoryItem() {
		localizedTitleKey = "workflow.smartdb.item.Workflow";

		/** 非表示カラムの初期値 */
		unSelectedColumns.add("tbl_wf_def_actv.actv_title");
		// Each column key is registered twice: as hidden by default and with its spreadsheet
		// property name.
		columnsMapForExcel.put("tbl_wf_def_actv.actv_title", "actvTitle");

		unSelectedColumns.add("tbl_wf_iexec.iexec_exec_date");
		columnsMapForExcel.put("tbl_wf_iexec.iexec_exec_date", "execDate");

		unSelectedColumns.add("tbl_wf_iexec.iexec_executor");
		columnsMapForExcel.put("tbl_wf_iexec.iexec_executor", "executor");

		unSelectedColumns.add("comment");
		columnsMapForExcel.put("comment", "comment");

		unSelectedColumns.add("standPoint");
		columnsMapForExcel.put("standPoint", "standPoint");

		unSelectedColumns.add("action");
		columnsMapForExcel.put("action", "action");

		unSelectedColumns.add("executingType");
		columnsMapForExcel.put("executingType", "executingType");

		unSelectedColumns.add("ownerGroup");
		columnsMapForExcel.put("ownerGroup", "ownerGroup");

		unSelectedColumns.add("retentionTime");
		columnsMapForExcel.put("retentionTime", "retentionTime");

		/** 表示対象 */
		List<String> execTypeList = ExecutingTypeUtil.getInstance().getExecutingTypeCodeList();
		// A new item starts with every executing type code, so it shows all types until XML or the
		// design form narrows the list.
		executingTypeCode = new String[execTypeList.size()];
		execTypeList.toArray(executingTypeCode);

		/* 問合せ・回答スタイルはdefault.xmlで設定可能、デフォルトは従来版（内部的に”ATTENDANT”） */
		try {
			// The configured value is upper-cased, so "time" yields TIME; an unknown name makes
			// valueOf throw, which is logged below and leaves ATTENDANT in place.
			askedCommentStyle = AskedCommentStyle.valueOf(Application.getHibikiApplication().getSystemDefault()
					.getString("hibiki.brd.askedForComment.wfHistoryItem.style", AskedCommentStyle.ATTENDANT.toString()).toUpperCase());
		} catch (Exception e) {
			log.error("failed to load hibiki.brd.askedForComment.wfHistoryItem.style from default.xml", e);
		}
	}

	public boolean isHideNoExecutorSubprocess() {
		return hideNoExecutorSubprocess;
	}

	public void setHideNoExecutorSubprocess(boolean hideNoExecutorSubprocess) {
		this.hideNoExecutorSubprocess = hideNoExecutorSubprocess;
	}

	public List<String> getSelectedColumns() {
		return selectedColumns;
	}

	public void setSelectedColumns(List<String> selectedColumns) {
		this.selectedColumns = selectedColumns;
	}

	public String getSortKey() {
		return sortKey;
	}

	public void setSortKey(String sortKey) {
		this.sortKey = sortKey;
	}

	public int getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	public Map<String, String> getColumnsMapForExcel() {
		return columnsMapForExcel;
	}

	public List<String> getUnSelectedColumns() {
		return unSelectedColumns;
	}

	public void setUnSelectedColumns(List<String> unSelectedColumns) {
		this.unSelectedColumns = unSelectedColumns;
	}

	public static List<String> getSortableColumns() {
		return sortableColumns;
	}

	public boolean isShowChangePrincipal() {
		return showChangePrincipal;
	}

	public void setShowChangePrincipal(boolean showChangePrincipal) {
		this.showChangePrincipal = showChangePrincipal;
	}

	@Override
	public String getBundle() {
		return "Wf";
	}

	@Override
	public boolean isFullWidthHtml() {
		return true;
	}

	/**
	 * HibikiFormItemのインスタンスを生成します。
	 * @return HibikiFormItemのインスタンスです。
	 */
	public static WorkflowHistoryItem createInstance() {
		return new WorkflowHistoryItem();
	}

	/**
	 * True only when code equals one configured entry; a null or empty array gives false, null
	 * entries are skipped, and a null code never matches.
	 */
	public boolean executingTypeChecked(String code) {
		if (executingTypeCode == null || executingTypeCode.length == 0)
			return false;

		for (String str : executingTypeCode) {
			if (str != null && str.equals(code))
				return true;
		}
		return false;
	}

	/**
	 * XMLタグからフォームアイテムを生成します。
	 * @param form フォーム
	 * @param block フォームブロック
	 * @param itemElement " input "タグの要素
	 * @return フォームアイテム
	 */
	public static WorkflowHistoryItem createInstance(SmartForm form, FormBlock block, Element itemElement) {
		// Starts from constructor defaults, so any setting missing from the XML keeps its default
		// value.
		WorkflowHistoryItem _item = new WorkflowHistoryItem();
		_item.setCommonProperties(form, block, itemElement);
		// Only direct children are read; text and whitespace nodes fail the ELEMENT_NODE test and
		// are skipped.
		NodeList elements = itemElement.getChildNodes();

		for (int i = 0; i < elements.getLength(); i++) {
			Node node = elements.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				String nodeName = node.getNodeName();
				if (nodeName.equals("executingTypeCode")) {
					String str = XmlTools.getTextContent(node);
					if (!StringUtils.isEmpty(str)) {
						// Split on commas without trimming, so "A, B" gives "A" and " B"; empty
						// text keeps the constructor's full list of codes.
						_item.setExecutingTypeCode(str.split(","));
					}
				}

				if (nodeName.equals("displayHeader")) {
					// new Boolean(String) is true only for "true" ignoring case; any other text,
					// or none, gives false.
					_item.setDisplayHeader(new Boolean(XmlTools.getTextContent(node)));
				}

				if (nodeName.equals("showRobot")) {
					_item.setShowRobot(new Boolean(XmlTools.getTextContent(node)));
				}

				if (nodeName.equals("showChangePrincipal")) {
					_item.setShowChangePrincipal(new Boolean(XmlTools.getTextContent(node)));
				}

				if (nodeName.equals("showSubProcessDetails")) {
					_item.setShowSubProcessDetails(new Boolean(XmlTools.getTextContent(node)));
				}

				if (nodeName.equals("openSubProcessDetailsOnInit")) {
					_item.setOpenSubProcessDetailsOnInit(new Boolean(XmlTools.getTextContent(node)));
				}

				if (nodeName.equals("hideNoExecutorSubprocess")) {
					_item.setHideNoExecutorSubprocess(new Boolean(XmlTools.getTextContent(node)));
				}

				if (nodeName.equals("showWaiting")) {
					_item.setShowWaiting(new Boolean(XmlTools.getTextContent(node)));
				}

				if (nodeName.equals("showWaitingBeforeStart")) {
					_item.setShowWaitingBeforeStart(new Boolean(XmlTools.getTextContent(node)));
				}

				if (nodeName.equals("askedCommentStyle")) {
					// valueOf here is case-sensitive, unlike the constructor's upper-casing, and
					// an unknown name throws IllegalArgumentException out of createInstance.
					_item.setAskedCommentStyle(AskedCommentStyle.valueOf(XmlTools.getTextContent(node)));
				}

				if (nodeName.equals("selectedColumns")) {
					String str = XmlTools.getTextContent(node);
					if (!StringUtils.isEmpty(str)) {
						_item.setSelectedColumns(ArrayUtil.asList(str.split(",")));
					} else {
						// An empty selectedColumns element means no visible columns rather than
						// keeping defaults.
						_item.setSelectedColumns(new ArrayList<String>());
					}
				}

				// Runs after every child element, so once selectedColumns has been read the hidden
				// list is the constructor's nine keys minus the selected ones; the
				// unSelectedColumns element written by marshalizeItem is not read back here.
				_item.unSelectedColumns.removeAll(_item.selectedColumns);

				if (nodeName.equals("sortKey")) {
					_item.setSortKey(XmlTools.getTextContent(node));
				}
				if (nodeName.equals("sortOrder")) {
					try {
						// A non-numeric value is logged and the previous sortOrder, 1 by default,
						// is kept.
						int intValue = Integer.parseInt(XmlTools.getTextContent(node));
						_item.setSortOrder(intValue);
					} catch (NumberFormatException e) {
						log.error(null, e);
					}
				}
			}
		}
		return _item;
	}

	@Override
	public AbstractFormItemData createNewDataObject(SmartDatabase database) {
		NullData data = new NullData();
		// The item stores no record data; a null database gives database id 0 in the signature.
		data.setSignature(database != null ? database.getId() : 0, data.getRecordId(), getId(), getDefId());
		return data;
	}

	@Override
	public String getTypeDescriptor() {
		return TYPE_DESCRIPTOR;
	}

	@Override
	protected Element marshalizeItem(Document dom) throws Exception {
		// Writes each setting as a child element under the same tag name createInstance looks for.
		Element itemElement = super.createItemElement(dom);

		// executingTypeCode
		Element executingTypeCodeElement = dom.createElement("executingTypeCode");
		// Codes are joined with commas, matching the split in createInstance.
		XmlTools.setTextContent(executingTypeCodeElement, StringUtils.join(executingTypeCode, ","));
		itemElement.appendChild(executingTypeCodeElement);

		// displayHeader
		Element displayHeaderElement = dom.createElement("displayHeader");
		XmlTools.setTextContent(displayHeaderElement, String.valueOf(displayHeader));
		itemElement.appendChild(displayHeaderElement);

		// showRobot
		Element showRobotElement = dom.createElement("showRobot");
		XmlTools.setTextContent(showRobotElement, String.valueOf(showRobot));
		itemElement.appendChild(showRobotElement);

		// showChangePrincipal
		Element showChangePrincipalElement = dom.createElement("showChangePrincipal");
		XmlTools.setTextContent(showChangePrincipalElement, String.valueOf(showChangePrincipal));
		itemElement.appendChild(showChangePrincipalElement);

		// showSubProcessDetails
		Element showSubProcessDetailsElement = dom.createElement("showSubProcessDetails");
		XmlTools.setTextContent(showSubProcessDetailsElement, String.valueOf(showSubProcessDetails));
		itemElement.appendChild(showSubProcessDetailsElement);

		// openSubProcessDetailsOnInit
		Element openSubProcessDetailsOnInitElement = dom.createElement("openSubProcessDetailsOnInit");
		XmlTools.setTextContent(openSubProcessDetailsOnInitElement, String.valueOf(openSubProcessDetailsOnInit));
		itemElement.appendChild(openSubProcessDetailsOnInitElement);

		// hideNoExecutorSubprocess
		Element hideNoExecutorSubprocessElement = dom.createElement("hideNoExecutorSubprocess");
		XmlTools.setTextContent(hideNoExecutorSubprocessElement, String.valueOf(hideNoExecutorSubprocess));
		itemElement.appendChild(hideNoExecutorSubprocessElement);

		// showWaiting
		Element showWaitingElement = dom.createElement("showWaiting");
		XmlTools.setTextContent(showWaitingElement, String.valueOf(showWaiting));
		itemElement.appendChild(showWaitingElement);

		// showWaitingBeforeStart
		Element showWaitingBeforeStartElement = dom.createElement("showWaitingBeforeStart");
		XmlTools.setTextContent(showWaitingBeforeStartElement, String.valueOf(showWaitingBeforeStart));
		itemElement.appendChild(showWaitingBeforeStartElement);

		// askedCommentStyle
		Element askedCommentStyleElement = dom.createElement("askedCommentStyle");
		XmlTools.setTextContent(askedCommentStyleElement, String.valueOf(askedCommentStyle));
		itemElement.appendChild(askedCommentStyleElement);

		// unSelectedColumns
		Element unSelectedElement = dom.createElement("unSelectedColumns");
		// Written for completeness, although createInstance rebuilds the hidden list from defaults
		// and the selected columns.
		XmlTools.setTextContent(unSelectedElement, ArrayUtil.asTokenString(unSelectedColumns, ","));
		itemElement.appendChild(unSelectedElement);

		// selectedColumns
		Element selectedElement = dom.createElement("selectedColumns");
		XmlTools.setTextContent(selectedElement, ArrayUtil.asTokenString(selectedColumns, ","));
		itemElement.appendChild(selectedElement);

		// sortKey
		Element sortKeyElement = dom.createElement("sortKey");
		XmlTools.setTextContent(sortKeyElement, sortKey);
		itemElement.appendChild(sortKeyElement);

		// sortOrder
		Element sortOrderElement = dom.createElement("sortOrder");
		XmlTools.setTextContent(sortOrderElement, String.valueOf(sortOrder));
		itemElement.appendChild(sortOrderElement);

		return itemElement;
	}

	@Override
	public AbstractFormItemData parseHttpFormParameters(HttpFormParameters param, SmartDatabase database,
			boolean isFirstTime) throws Exception {
		// The item accepts no user input on a record, so there is never form data to parse.
		return null;
	}

	@Override
	public void setProperties(HttpFormParameters param, SmartForm form, boolean isFirstTime) {

		// Only later submissions of the design form change settings; on the first call the current
		// values stay.
		if (!isFirstTime) {
			executingTypeCode = param.getParameterValues("executingTypeCode");
			// Checkboxes count as set whenever their parameter is non-empty, so an unchecked box,
			// which sends nothing, turns the flag off.
			displayHeader = !StringUtils.isEmpty(param.getParameter("displayHeader"));
			showRobot = !StringUtils.isEmpty(param.getParameter("showRobot"));
			showChangePrincipal = !StringUtils.isEmpty(param.getParameter("showChangePrincipal"));
			showSubProcessDetails = !StringUtils.isEmpty(param.getParameter("showSubProcessDetails"));
			// The two subprocess options are forced off whenever subprocess details are off,
			// whatever the form sent.
			openSubProcessDetailsOnInit = showSubProcessDetails
					&& !StringUtils.isEmpty(param.getParameter("openSubProcessDetailsOnInit"));
			hideNoExecutorSubprocess = showSubProcessDetails
					&& !StringUtils.isEmpty(param.getParameter("hideNoExecutorSubprocess"));
			showWaiting = !StringUtils.isEmpty(param.getParameter("showWaiting"));
			showWaitingBeforeStart = !StringUtils.isEmpty(param.getParameter("showWaitingBeforeStart"));
			// An absent style parameter keeps the current style; a present one must match an enum
			// name exactly.
			if (StringUtils.isNotEmpty(param.getParameter("askedCommentStyle")))
				askedCommentStyle = AskedCommentStyle.valueOf(param.getParameter("askedCommentStyle"));

			// 非表示、表示カラム
			String invisibleItemsStr = param.getParameter("invisibleItemsStr");
			String visibleItemsStr = param.getParameter("visibleItemsStr");
			// Null column strings are replaced with "" so split never sees null; split of ""
			// yields one empty string.
			if (invisibleItemsStr == null) {
				invisibleItemsStr = "";
			}
			if (visibleItemsStr == null) {
				visibleItemsStr = "";
			}

			unSelectedColumns = ArrayUtil.asList(invisibleItemsStr.split(","));
			selectedColumns = ArrayUtil.asList(visibleItemsStr.split(","));
			sortKey = param.getParameter("sortKey");
			sortOrder = param.getIntParameter("sortOrder");
		}
	}

	@Override
	public boolean isValid(ActionMessages messages) {
		// At least one executing type is required; a null or empty array adds an error under
		// "ExecutingType" and fails validation.
		if (executingTypeCode == null || executingTypeCode.length == 0) {
			messages.add("ExecutingType",
					new ActionMessage("workflow.item.WorkflowHistory.error.noExecutingType"));
			return false;
		} else {
			return true;
		}
	}

	@Override
	public boolean isSortable() {
		return false;
	}

	@Override
	public boolean isSearchable() {
		return false;
	}

	@Override
	public boolean isStaticItem() {
		return true;
	}

	@Override
	public boolean isListable() {
		return true;
	}

	@Override
	protected Class<? extends FormItemFinderWorker> getFinderWorkerClass() {
		return null;
	}

	public boolean isDisplayHeader() {
		return displayHeader;
	}

	public void setDisplayHeader(boolean displayHeader) {
		this.displayHeader = displayHeader;
	}

	public boolean isShowRobot() {
		return showRobot;
	}

	public void setShowRobot(boolean showRobot) {
		this.showRobot = showRobot;
	}

	public boolean isShowSubProcessDetails() {
		return showSubProcessDetails;
	}

	public void setShowSubProcessDetails(boolean showSubProcessDetails) {
		this.showSubProcessDetails = showSubProcessDetails;
	}

	public boolean isOpenSubProcessDetailsOnInit() {
		return openSubProcessDetailsOnInit;
	}

	public void setOpenSubProcessDetailsOnInit(boolean openSubProcessDetailsOnInit) {
		this.openSubProcessDetailsOnInit = openSubProcessDetailsOnInit;
	}

	@Override
	public AbstractFormItem cloneFormItem(SmartForm form, FormBlock block, int newItemId) {
		// Fields are copied by reference, so the clone shares the executingTypeCode array and both
		// column lists with this item.
		AbstractFormItem _item = (AbstractFormItem) createFormItem(form, block);
		WorkflowHistoryItem item = (WorkflowHistoryItem) _item;
		item.executingTypeCode = this.executingTypeCode;
		item.displayHeader = this.displayHeader;
		item.showRobot = this.showRobot;
		item.showChangePrincipal = this.showChangePrincipal;
		item.showSubProcessDetails = this.showSubProcessDetails;
		item.openSubProcessDetailsOnInit = this.openSubProcessDetailsOnInit;
		item.hideNoExecutorSubprocess = this.hideNoExecutorSubprocess;
		item.showWaiting = this.showWaiting;
		item.showWaitingBeforeStart = this.showWaitingBeforeStart;
		item.askedCommentStyle = this.askedCommentStyle;
		item.unSelectedColumns = this.unSelectedColumns;
		item.selectedColumns = this.selectedColumns;
		item.sortKey = this.sortKey;
		item.sortOrder = this.sortOrder;
		return item;
	}

	@Override
	public String getVelocityTemplateName(String type) {
		// A custom prefix wins, e.g. prefix P and type "view" give "Pview.vm"; otherwise the
		// design type maps to "WorkflowHistory.vm" and type "view" to "WorkflowHistory_view.vm"
		// under the item template folder.
		if (this.customTemplatePrefix != null) {
			return this.customTemplatePrefix + type + ".vm";

		} else {
			String prefix = "/template/workflow/smartdb/item/";

			if ("design".equals(type))
				return prefix + this.getTypeDescriptor() + ".vm";
			else
				return prefix + this.getTypeDescriptor() + "_" + type + ".vm";
		}
	}

	/**
	 * 履歴情報を表示します。
	 *
	 * @param request
	 *            リクエスト情報
	 * @param databaseId
	 *            databaseId
	 * @param recordId
	 *            recordId
	 * @throws Exception
	 */
	public boolean list(HttpServletRequest request, long databaseId, long recordId) throws Exception {

		// Without a valid session nothing is placed on the request and false tells the caller
		// there is no history to render.
		Session session = SessionValidator.verifySession(request);
		if (session == null)
			return false;

		try {
			// Uses the binder resolved for this database; when the record has no linked process,
			// the steps of the process that would start may be shown instead.
			List<Long> pids = LinkTables.getLinkedProcessIds(getBinderId(request, databaseId), recordId);
			if (pids.isEmpty()) {
				return showWaitingBeforeStart(request, databaseId, recordId);
			}

			// 履歴情報の取得
			List<Map<String, Object>> historyInfo = getHistoryInfoList(request, pids);

			request.setAttribute("showWaiting", showWaiting);
			// Tells the view whether asked comments are drawn under their activities (ATTENDANT)
			// rather than as a time-ordered list.
			request.setAttribute("askedCommentAttendant", AskedCommentStyle.ATTENDANT.equals(askedCommentStyle));
			request.setAttribute("historyList", historyInfo);
			request.setAttribute("processTool", new ProcessTool(session));
			request.setAttribute("roleManager", new RoleManager());
			request.setAttribute("historyTool", new AccountHistoryTool(session));

			return true;
		} catch (Exception e) {
			log.error("Failed to get workflow history.", e);
			return false;
		}
	}

	/**
	 * Builds one result map per process id through _list; a process the user may not view raises
	 * SecurityException and is skipped with a warning, other failures are logged and skipped, and
	 * a null process makes _list throw IllegalArgumentException, also logged.
	 */
	public List<Map<String, Object>> getHistoryInfoList(HttpServletRequest request, List<Long> pids) {
		List<Map<String, Object>> historyInfo = new ArrayList<Map<String, Object>>(pids.size());
		for (Long pid : pids) {
			WfStartedProcess process = ProcessUtil.getStartedProcessInfo(pid);
			try {
				historyInfo.add(_list(request, process));
			} catch (SecurityException e) {
				log.warn(e.getMessage());
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
		// The maps come out in reverse order of the given ids, e.g. ids [10, 11, 12] give maps for
		// 12, 11, 10.
		Collections.reverse(historyInfo);
		return historyInfo;
	}

	/**
	 * 未開始過程の履歴情報を表示します。
	 *
	 * @param request
	 *            リクエスト情報
	 * @param processDef
	 *            プロセス定義
	 * @throws Exception
	 */
	public boolean list(HttpServletRequest request, WfProcessDefinition processDef) throws Exception {

		Session session = SessionValidator.verifySession(request);
		if (session == null)
			return false;

		// Becomes false when a multi-step approval activity cannot show its steps before start, or
		// when step inference fails.
		boolean flag = true;
		WfProcessDefinitionManager defMan = new WfProcessDefinitionManager();
		WfProcessDefinitionFacade processDefFacade = defMan.loadFacade(processDef);
		List<WfActivityDefinition> activityList = processDefFacade.getActivityUnmodifiableList();
		ExtensionPoints points = ExtensionPoints.getExtensionPoints();
		// Takes the first registered MultiStepActivityChecker; get(0) throws if none is
		// registered.
		MultiStepActivityChecker checker = points.getInstances(MultiStepActivityChecker.class,
				null).get(0);
		for (WfActivityDefinition activityDef : activityList) {
			WfIndividualActivity individual = activityDef.getIndividualActivity();
			if (!(individual instanceof WfActivity_DocumentApprovalMultiStep)) {
				continue;
			}
			WfActivity_DocumentApprovalMultiStep multiStep = (WfActivity_DocumentApprovalMultiStep) individual;
			// One activity that cannot show its steps before start is enough to skip future steps
			// for the whole process.
			if (!checker.canShowStepsBeforeStart(multiStep)) {
				flag = false;
				log.warn("Failed to get workflow history."
						+ "There are branches in activity " + activityDef.toShortString());
				break;
			}
		}
		if (flag) {
			try {
				// Stays 0 unless the process definition uses a start binder.
				long binderId = 0;
				WfProcessDefinitionSmartDB subProcessBinderInfo = processDef.getBinderInfo();
				if (subProcessBinderInfo.usesStartBinder()) {
					Binder binder = subProcessBinderInfo.getBinder();
					binderId = binder.getId();
				}
				// Steps are inferred for the request user's primary assigned account with record
				// id 0, since no record exists yet.
				List<BasicStepInfo> futureSteps = ExecInferUtil.getFutureBasicSteps(processDef, SessionValidator.getRequestAccount().getPrimaryAssignedAccount(),
						binderId, 0, true);
				if (!showRobot) {
					removeRobots(futureSteps);
				}
				// Inferred steps come in ascending order, so they are reversed for any sortOrder
				// other than 1.
				if (sortOrder != 1) {
					Collections.reverse(futureSteps);
				}
				request.setAttribute("futureSteps", futureSteps);
			} catch (Exception e) {
				flag = false;
				log.error("failed to get waitting activities", e);
			}
		}

		// These attributes are set even when flag is false, so the view always has its tools.
		request.setAttribute("showWaiting", showWaiting);
		request.setAttribute("showWaitingBeforeStart", showWaitingBeforeStart);
		request.setAttribute("processTool", new ProcessTool(session));
		request.setAttribute("roleManager", new RoleManager());
		request.setAttribute("historyTool", new AccountHistoryTool(session));

		return flag;
	}

	private boolean showWaitingBeforeStart(HttpServletRequest request, long databaseId, long recordId) throws Exception {
		// A missing listMode attribute counts as false; in list mode, or with the option off,
		// nothing is shown.
		Boolean listMode = (Boolean) request.getAttribute("listMode");
		listMode = (listMode == null) ? false : listMode;
		if (!showWaitingBeforeStart || listMode) {
			return false;
		}
		Session session = SessionValidator.verifySession(request);
		long binderId = getBinderId(request, databaseId);
		Account user = SessionValidator.getRequestAccount();
		WfProcessDefinitionManager defMan = new WfProcessDefinitionManager();
		List<WfProcessDefinitionSmartDB> processList = defMan.findProcessDefinitionSmartDBList(binderId, user);
		// プロセス定義が複数ある場合は開始されるプロセスを特定できないため表示しない
		if (processList.size() == 1) {
			// Exactly one definition must match this binder and user; with zero or several the
			// process that would start is unknown.
			WfProcessDefinition processDef = processList.get(0).getDef();
			boolean flag = true;
			// The multi-step check only runs when there is no saved record yet (recordId of 0 or
			// less).
			if (recordId <= 0) {
				WfProcessDefinitionFacade processDefFacade = defMan.loadFacade(processDef);
				List<WfActivityDefinition> activityList = processDefFacade.getActivityUnmodifiableList();
				ExtensionPoints points = ExtensionPoints.getExtensionPoints();
				MultiStepActivityChecker checker = points.getInstances(
						MultiStepActivityChecker.class, null).get(0);
				for (WfActivityDefinition activityDef : activityList) {
					WfIndividualActivity individual = activityDef.getIndividualActivity();
					if (individual instanceof WfActivity_DocumentApprovalMultiStep) {
						WfActivity_DocumentApprovalMultiStep multiStep = (WfActivity_DocumentApprovalMultiStep) individual;
						if (!checker.canShowStepsBeforeStart(multiStep)) {
							flag = false;
							break;
						}
					}
				}
			}
			if (flag) {
				try {
					// The record id is passed so inference can take the existing record into
					// account.
					List<BasicStepInfo> futureSteps = ExecInferUtil.getFutureBasicSteps(processDef, user.getPrimaryAssignedAccount(),
							binderId, recordId, true);
					if (!showRobot) {
						removeRobots(futureSteps);
					}
					if (sortOrder != 1) {
						Collections.reverse(futureSteps);
					}
					request.setAttribute("futureSteps", futureSteps);
				} catch (Exception e) {
					log.error("failed to get waitting activities", e);
				}
			}

			request.setAttribute("showWaiting", showWaiting);
			request.setAttribute("showWaitingBeforeStart", showWaitingBeforeStart);
			request.setAttribute("processTool", new ProcessTool(session));
			request.setAttribute("roleManager", new RoleManager());
			request.setAttribute("historyTool", new AccountHistoryTool(session));
			return true;
		}
		return false;
	}

	/**
	 * Removes each robot step, except subprocess robots while showSubProcessDetails is on: a plain
	 * robot is always removed, and a subprocess robot only when details are hidden.
	 */
	private void removeRobots(List<BasicStepInfo> futureSteps) {
		Iterator<BasicStepInfo> iterator = futureSteps.iterator();
		while (iterator.hasNext()) {
			WfActivityDefinition<?> def = iterator.next().getActivityDef();
			if (ProcessTool.isRobot(def)) {
				if (!ProcessTool.isSubprocessRobot(def) || !showSubProcessDetails) {
					iterator.remove();
				}
			}
		}
	}

	/**
	 * Single-process variant of list: wraps one _list map in a list so the same view attributes
	 * can be used.
	 */
	public boolean list(HttpServletRequest request, WfStartedProcess process) {
		try {
			Session session = SessionValidator.verifySession(request);
			if (session == null)
				return false;

			List<Map<String, Object>> historyInfo = new ArrayList<Map<String, Object>>(1);
			historyInfo.add(_list(request, process));
			request.setAttribute("showWaiting", showWaiting);
			request.setAttribute("askedCommentAttendant", AskedCommentStyle.ATTENDANT.equals(askedCommentStyle));
			request.setAttribute("historyList", historyInfo);
			request.setAttribute("processTool", new ProcessTool(session));
			request.setAttribute("roleManager", new RoleManager());
			request.setAttribute("historyTool", new AccountHistoryTool(session));

			return true;
		} catch (SecurityException e) {
			// A user without view rights gets a warning and false instead of an error page.
			log.warn(e.getMessage());
			return false;
		} catch (Exception e) {
			log.warn("Failed to get workflow history." + e.getMessage());
			return false;
		}
	}

	/**
	 * Prefers the binder on the request when its cabinet id equals databaseId; without that
	 * attribute, with another cabinet, or on BinderException the id is looked up from the database
	 * id.
	 */
	private long getBinderId(HttpServletRequest request, long databaseId) {
		Binder b = (Binder)request.getAttribute("binder");
		try {
			if (b != null && b.getSmartCabinet().getId() == databaseId) {
				return b.getId();
			}
		} catch (BinderException e) {
			//NOP
		}
		return new BinderDAO().getBinderIdFromDbId(databaseId);
	}

	/**
	 * Builds the data for one process. The map holds process, objectList, displayInfoList,
	 * historyList, historyListForm and, only for a working process with showWaiting, futureSteps.
	 */
	private Map<String, Object> _list(HttpServletRequest request, WfStartedProcess process) throws Exception {
		Map<String, Object> result = new HashMap<String, Object>();

		HistoryListForm _form = new HistoryListForm();
		Account user = SessionValidator.getAccount(request);
		// The user is read before this check, but nothing uses it until the authority check below.
		if (process == null)
			throw new IllegalArgumentException("process is null");
		_form.setIprcId(process.getId().intValue());

		// セキュリティチェック
		if (!ProcessAuthorityManager.canViewInstance(process, user, true)) {
			// Thrown so callers can tell a refused view (logged at warn) from other failures.
			throw new SecurityException(String.format("user %s cannot view process %s", user, process));
		}

		WfStartedProcessManager iman = new WfStartedProcessManager();
		result.put("process", process);

		// ソート
		if (sortKey != null && sortKeys.contains(sortKey)) {
			// The fallback ignores the configured sortOrder and always sorts ascending by
			// execution date.
			_form.setSort(sortKey, sortOrder);
		} else {
			_form.setSort("tbl_wf_iexec.iexec_exec_date", 1);
		}

		/** 検索条件 */
		SearchCondition cond = new SearchCondition();
		cond.putValue("iprcId", String.valueOf(_form.getIprcId()));
		cond.putValue("showRobot", showRobot);
		// Includes waiting activities in the query, which lets loadDisplayData build progressing
		// lines.
		cond.putValue("waitingActv", true);

		// Builds a quoted SQL list, doubling single quotes; e.g. ["COMMENT", "A'B"] gives
		// 'COMMENT','A''B'. Null entries are skipped, and a null or empty array gives "".
		StringBuilder sb = new StringBuilder();
		boolean appendComma = false;
		for (int i = 0; executingTypeCode != null && i < executingTypeCode.length; i++) {
			if (executingTypeCode[i] != null) {
				if (appendComma) {
					sb.append(',');
				} else {
					appendComma = true;
				}
				sb.append('\'');
				sb.append(StringUtils.replace(executingTypeCode[i], "'", "''"));
				sb.append('\'');
			}
		}

		cond.putValue("executingTypeCode", sb.toString());

		// Each row is an Object[] of activity definition, executing row and started activity, the
		// layout loadDisplayData reads.
		List<Object[]> _result = iman.historyExecList(user, cond, _form.getSort());

		// An aborted process gets one extra row with the abort title, the aborted activity's start
		// date and finisher, the process end date and the abort reason as comment.
		if (process.getStatus() == WfStartedProcess.StartedProcessStatus.ABORTED) {
			// 中断処理の場合
			WfStartedActivity abortedActivity = ProcessUtil.getAbortedActivity(process.getId());
			if (abortedActivity != null) {
				DummyStartedActivity actv = new DummyStartedActivity();
				actv.setTitle(msgTool.get("workflow.item.WorkflowHistory.Abort.title", "Wf"));
				actv.setStartDate(abortedActivity.getStartDate());
				actv.setEndDate(process.getEndDate());
				actv.setFinisher(abortedActivity.getFinisher());
				actv.setComment(abortedActivity.getAbortReason());
				// After this the raw list may hold a DummyStartedActivity besides Object[] rows;
				// loadDisplayData tells them apart with instanceof.
				_result = addSingleActivity(_result, actv, _form.getSort());
			}
		} else if (process.getStatus() == WfStartedProcess.StartedProcessStatus.BROKEN) {
			// 不正ステータスの場合
			DummyStartedActivity actv = new DummyStartedActivity();
			actv.setTitle(msgTool.get("workflow.item.WorkflowHistory.Broken.title", "Wf"));
			actv.setEndDate(process.getEndDate());
			_result = addSingleActivity(_result, actv, _form.getSort());

		}
		DatabaseSession dbSession = null;
		List<WorkflowHistoryItemDisplayData> displayData = new ArrayList<WorkflowHistoryItemDisplayData>();
		try {
			// The database session is always closed in finally; an SQLException is logged and
			// rethrown to the caller.
			dbSession = Application.getHibikiApplication().getDatabaseSession();
			displayData = loadDisplayData(dbSession, _result, _form, process);
		} catch (SQLException e) {
			log.error("Failed to get workflowHistoryItemDisplayData.", e);
			throw e;
		} finally {
			if (dbSession != null)
				dbSession.close();
		}
		HibikiMessageTool tool = new HibikiMessageTool();
		// Only with a title sort, the COMMENT executing type and the TIME style are activities and
		// asked comments merged into one list; otherwise display data goes out as is.
		if (_form.getSort().getKey().equals("tbl_wf_def_actv.actv_title") && ArrayUtils.contains(executingTypeCode, "COMMENT") && AskedCommentStyle.TIME.equals(askedCommentStyle)) {

			List<Map.Entry<String, Object>> objectList = new ArrayList<Map.Entry<String, Object>>();
			for (final WorkflowHistoryItemDisplayData data : displayData) {
				// Activity lines are keyed by title and comment lines by their type label, so
				// comments sort among activities by that label text.
				Map.Entry<String, Object> activityData = new AbstractMap.SimpleEntry<String, Object>(data.getActivityTitle(), data);
				objectList.add(activityData);

				for (List<AskedCommentRowInfo> commentList : data.getAskedComment().values()) {
					for (AskedCommentRowInfo comment : commentList) {
						// Starts with the waiting label; ASK and ANSWER rows replace it, so any
						// other type keeps the waiting label.
						String name = tool.get("workflowHistoryItem.askedForComment.waiting.label", "Wf");
						if (AskedCommentRowInfo.CommentType.ASK.equals(comment.getType())) {
							name = tool.get("workflowHistoryItem.askedForComment.ask.label", "Wf");

						} else if (AskedCommentRowInfo.CommentType.ANSWER.equals(comment.getType())) {
							name = tool.get("workflowHistoryItem.askedForComment.answer.label", "Wf");

						}
						Map.Entry<String, Object> commentData = new AbstractMap.SimpleEntry<String, Object>(name, comment);
						objectList.add(commentData);
					}
				}
			}

			final int order = _form.getSort().getOrder();
			// Sorts by key text and multiplies by the order, so -1 reverses; Collections.sort is
			// stable, so equal keys keep insertion order.
			Collections.sort(objectList, new Comparator<Map.Entry<String, Object>>() {

				public int compare(Map.Entry<String, Object> arg0, Map.Entry<String, Object> arg1) {
					CompareToBuilder titleBuilder = new CompareToBuilder();
					int result = titleBuilder.append(arg0.getKey(), arg1.getKey()).toComparison();
					return result * order;
				}
			});

			result.put("objectList", objectList);
			// The branch not used gets an empty string instead of a list, which tells the view
			// which form to render.
			result.put("displayInfoList", "");

		} else {
			result.put("objectList", "");
			result.put("displayInfoList", displayData);
		}

		try {
			// Future steps are only inferred for a working process with showWaiting on; failures
			// are logged and the history is still returned.
			if (process.getStatus() == WfStartedProcess.StartedProcessStatus.WORKING && this.showWaiting) {
				List<BasicStepInfo> futureSteps = ExecInferUtil.getFutureBasicSteps(process, true);
				if (!showRobot) {
					removeRobots(futureSteps);
				}
				if (sortOrder != 1) {
					Collections.reverse(futureSteps);
				}
				result.put("futureSteps", futureSteps);
			}
		} catch (Exception e) {
			log.error("failed to get waitting activities", e);
		}
		// The raw rows go out as well, including any abort or broken row.
		result.put("historyList", _result);
		result.put("historyListForm", _form);

		return result;
	}

	/**
	 * 結果をdisplayDataとして、内部のActivityRowInfoはresultの[Object[]|DummyStartedActivity]の[index]を参照する。
	 */
	@SuppressWarnings("unchecked")
	public List<WorkflowHistoryItemDisplayData> loadDisplayData(DatabaseSession dbSession, List<Object[]> result,
			HistoryListForm form, WfStartedProcess process) throws Exception {

		// The returned list is empty when result is null or empty.
		List<WorkflowHistoryItemDisplayData> allData = new ArrayList<WorkflowHistoryItemDisplayData>();

		if (result != null && result.size() > 0) {
			Session session = SessionValidator.getRequestSession();
			ProcessTool tool = new ProcessTool(session);
			HibikiMessageTool message = new HibikiMessageTool();
			AccountHistoryTool historyTool = new AccountHistoryTool(session);
			// Only a working process can have a partly executed current activity, so only then may
			// a placeholder row be added for its remaining rows.
			if (process.getStatus() == WfStartedProcess.StartedProcessStatus.WORKING) {
				setExcutingRowForNon_MultiStepActivity(form.getSort().getOrder(), result, process);
			}
			for (int i = 0; i < result.size(); i++) {
				Object object = result.get(i);
				// Abort and broken rows become one finished line with a single row stored under
				// key 0.
				if (object instanceof DummyStartedActivity) {
					DummyStartedActivity activity = (DummyStartedActivity) object;
					WorkflowHistoryItemDisplayData data = new WorkflowHistoryItemDisplayData();
					if (form.getSort().getOrder() == 1) {
						data.setArrowIcon("images/workflow/arrow_step01.gif");
					} else {
						data.setArrowIcon("images/workflow/arrow_step01up.gif");
					}
					data.setActivityIcon("images/workflow/ico_act_end.gif");
					data.setActivityTitle(activity.getTitle());

					Map<Integer, List<ActivityRowInfo>> infoMap = new LinkedHashMap<Integer, List<ActivityRowInfo>>();
					List<ActivityRowInfo> infoList = new ArrayList<ActivityRowInfo>();
					ActivityRowInfo info = new ActivityRowInfo();
					info.setOldData(activity);
					info.setStartDate(activity.getStartDate());
					info.setEndDate(activity.getEndDate());
					info.setExecDate(tool.formatLongDate(activity.getEndDate()));
					info.setExecDateGMT(activity.getEndDate());
					// The executor is only shown when shouldShowHistory allows that account.
					if (ProcessTool.shouldShowHistory(activity.getFinisher())) {
						info.setExecutorInstance(activity.getFinisher());
						info.setExecutor(historyTool.accountNameLink(dbSession,
								activity.getFinisher(), DateUtil.parseDateString(activity.getEndDate())));
					}
					info.setComment(activity.getComment());
					info.setStandPoint(activity.getStandPoint());
					info.setAction(activity.getAction());
					info.setExecutingType(activity.getExecutingType());
					infoList.add(info);
					infoMap.put(0, infoList);
					data.setInfo(infoMap);

					allData.add(data);

				} else {
					Object[] oldData = (Object[]) object;
					WfActivityDefinition aDef = (WfActivityDefinition) oldData[0];
					WfStartedExecutingRow eRow = (WfStartedExecutingRow) oldData[1];
					WfStartedActivity activity = (WfStartedActivity) oldData[2];

					WfIndividualActivity iActivity = aDef.getIndividualActivity();
					// Robot rows are skipped unless showRobot is on, except subprocess robots
					// while showSubProcessDetails is on, the same rule as removeRobots.
					if (ProcessTool.isRobot(aDef)) {
						if (!showRobot) {
							if (!ProcessTool.isSubprocessRobot(aDef)
									|| !showSubProcessDetails) {
								continue;
							}
						}
					}
					// Rows of a multi-step activity are merged into one line per step, found by a
					// linear search on activity id and step id.
					if (iActivity instanceof WfActivity_DocumentApprovalMultiStep) {
						/* 複数段アクティビティの場合 */
						WfActivity_DocumentApprovalMultiStep msActivity = (WfActivity_DocumentApprovalMultiStep) iActivity;
						// A null row number counts as 0 when finding the step.
						int rowNumber = eRow.getRowNumber() == null ? 0 : eRow.getRowNumber();
						int stepIndex = msActivity.getStepIndexByRowNumber(activity, rowNumber);
						ActivityStep step = msActivity.getStep(activity, stepIndex);
						WorkflowHistoryItemDisplayData data = null;
						Map<Integer, List<ActivityRowInfo>> infoMap = null;

						for (WorkflowHistoryItemDisplayData wfd : allData) {
							if (wfd.getActivityId() == activity.getId() && wfd.getStepId() == step.getId()) {
								data = wfd;
								infoMap = wfd.getInfo();
								break;
							}
						}
						if (data == null) {
							data = new WorkflowHistoryItemDisplayData();
							infoMap = new LinkedHashMap<Integer, List<ActivityRowInfo>>();

							// A step counts as progressing only while not all of its rows are
							// executed and the activity is still waiting.
							boolean executed = msActivity.isStepExecutedAllRows(null, activity, step);

							// With showWaiting, progressing steps get the step02 arrow and other
							// steps step01, with "up" variants for descending; without it no arrow
							// is set but the progressing flag still is.
							if (showWaiting) {
								if (!executed && activity.getStatus() == WfStartedActivity.StartedActivityStatus.WAITING) {
									if (form.getSort().getOrder() == 1) {
										data.setArrowIcon("images/workflow/arrow_step02.gif");
									} else {
										data.setArrowIcon("images/workflow/arrow_step02up.gif");
									}
									data.setProgressing(true);
								} else {
									if (form.getSort().getOrder() == 1) {
										data.setArrowIcon("images/workflow/arrow_step01.gif");
									} else {
										data.setArrowIcon("images/workflow/arrow_step01up.gif");
									}
								}
							} else {
								if (!executed && activity.getStatus() == WfStartedActivity.StartedActivityStatus.WAITING) {
									data.setProgressing(true);
								}
							}

							data.setActivityId(activity.getId());
							data.setStepId(step.getId());
							data.setStepIndex(stepIndex);
							data.setActivityIcon(msActivity.getStepOperationIcon(step));
							data.setActivityTitle(msActivity.getStepOperationTitle(step));
							// End activities get no link; the step at the activity's current
							// executing point links to operation, every other step to the activity
							// instance with process, activity and row ids.
							if (!tool.isEndActivity(aDef)) {
								if (tool.hasExecutingPoint(activity)
										&& msActivity.getStepIndex(activity) == stepIndex) {
									data.setActivityTitleHref("javascript:operation(" + activity.getId() + ")");
								} else {
									data.setActivityTitleHref("javascript:openActivityInstance("
											+ form.getIprcId() + ", " + activity.getId() + "," + eRow.getId()
											+ ")");
								}
							}
							allData.add(data);
						}

						// Rows are grouped by owner group id in arrival order, e.g. two rows of
						// group 5 both go into the list under key 5.
						int ownerGroupId = step.getOwnGroupId(rowNumber);
						List<ActivityRowInfo> infoList = null;
						if (infoMap.get(ownerGroupId) == null) {
							infoList = new ArrayList<ActivityRowInfo>();
						} else {
							infoList = infoMap.get(ownerGroupId);
						}
						ActivityRowInfo info = new ActivityRowInfo();
						info.setOldData(oldData);
						info.setOwnerGroup(getAccountById(ownerGroupId));
						info.setStartDate(step.getStartDate());
						// A waiting row without an executor shows the working label and is marked
						// pending, which makes the line progressing.
						if (activity.getStatus() == WfStartedActivity.StartedActivityStatus.WAITING && eRow.getExecutor() == null) {
							info.setExecDate(message.get("process.status.working", "Wf"));
							info.setHistory(false);
						} else {
							info.setEndDate(eRow.getExecDate());
							info.setExecDate(tool.formatLongDate(eRow.getExecDate()));
							info.setExecDateGMT(eRow.getExecDate());
						}
						if (ProcessTool.shouldShowHistory(eRow.getExecutor())) {
							info.setExecutorInstance(eRow.getExecutor());
							info.setExecutor(historyTool.accountNameLink(dbSession,
									eRow.getExecutor(), DateUtil.parseDateString(eRow.getExecDate())));
						}

						if (eRow.isProxy()) {
							info.setSourcePrincipal(eRow.getSourcePrincipal());
						}

						// Each later row in a group records the first row's executor as source
						// staff; the first row itself gets none.
						if (infoList.size() > 0) {
							info.setSourceStaff(infoList.get(0).getExecutorInstance());
						}

						info.setActivityId(data.getActivityId());
						info.setRowNumber(rowNumber);
						info.setComment(eRow.getComment());
						info.setStandPoint(eRow.getExecutingStandpointTextHistory(dbSession));
						info.setAction(iActivity.renderExecutingRowOptinalString(eRow));
						info.setExecutingType(getExecutingTypeUtil().getLabel(eRow.getExecutingTypeCode()));
						infoList.add(info);
						infoMap.put(ownerGroupId, infoList);
						data.setInfo(infoMap);

						// Asked comments are recomputed each time a row joins the step, over the
						// rows from startRowNumber for rowNumberCount rows; a step without a start
						// row number starts at its step index.
						int startRowNumber = step.getStartRowNumber() == null ? stepIndex : step.getStartRowNumber();
						int rowNumberCount = step.getRowNumberCount();
						data.setAskedComment(getAskedCommentRowInfo(startRowNumber, rowNumberCount, infoMap,
								activity, step, form.getSort().getOrder()));
					} else {
						// Single-step activities produce one line per executing row, with the row
						// stored under key 0.
						WorkflowHistoryItemDisplayData data = new WorkflowHistoryItemDisplayData();
						data.setActivityId(activity.getId());
						data.setActivityIcon("images/" + tool.activityIcon(aDef) + ".gif");
						data.setActivityTitle(aDef.getTitle());
						if (!tool.isEndActivity(aDef)) {
							if (tool.hasExecutingPoint(activity)) {
								data.setActivityTitleHref("javascript:operation(" + activity.getId() + ")");
							} else {

								data.setActivityTitleHref("javascript:openActivityInstance("
										+ form.getIprcId() + ", " + activity.getId() + ", " + eRow.getId() + ")");
							}
						}

						if (activity.getStatus() == WfStartedActivity.StartedActivityStatus.WAITING) {
							data.setProgressing(true);
						}

						Map<Integer, List<ActivityRowInfo>> infoMap = new LinkedHashMap<Integer, List<ActivityRowInfo>>();
						List<ActivityRowInfo> infoList = new ArrayList<ActivityRowInfo>();
						ActivityRowInfo info = new ActivityRowInfo();
						info.setOldData(oldData);
						info.setStartDate(activity.getStartDate());

						if (activity.getStatus() == WfStartedActivity.StartedActivityStatus.WAITING && eRow.getExecutor() == null) {
							info.setExecDate(message.get("process.status.working", "Wf"));
							info.setHistory(false);

							// With showWaiting, the principals of every row not yet executed are
							// listed so the view can show who still has to act.
							if (showWaiting) {
								AccountList list = new AccountList();
								SortedMap<Integer, PrincipalAndProxy> ppMap = activity.getPrincipalAndProxy();
								for (Map.Entry<Integer, PrincipalAndProxy> entry : ppMap.entrySet()) {
									if (!activity.isExecutedRow(entry.getKey())) {
										list.addAll(entry.getValue().getPrincipals());
									}
								}
								info.setPrincipals(list);
							}
						} else {
							info.setEndDate(eRow.getExecDate());
							info.setExecDate(tool.formatLongDate(eRow.getExecDate()));
							info.setExecDateGMT(eRow.getExecDate());
						}

						// The start activity row ends at the process end date and the end activity
						// row has no start date; getRetentionTime works from these two dates.
						if (aDef.isStartActivity()) {
							info.setEndDate(process.getEndDate());
						} else if (aDef.isEndActivity()) {
							info.setStartDate(null);
						}

						if (ProcessTool.isRobot(aDef)) {
							if (ProcessTool.isSubprocessRobot(aDef)
									&& !showRobot) {
								info.setExecutor("");
							} else {
								// The robot's executor text is the message for its activity class
								// name, or empty for a subprocess robot while showRobot is off.
								info.setExecutor(message.get(iActivity.getClass().getName(), "Wf"));
							}
							// Once the robot activity is no longer waiting, the standpoint names
							// the finisher as of the row's execution date.
							if (activity.getStatus() != WfStartedActivity.StartedActivityStatus.WAITING) {
								if (activity.getFinisher() != null) {
									String accountName = historyTool.accountName(dbSession,
											activity.getFinisher(), DateUtil.parseDateString(eRow.getExecDate()));
									info.setStandPoint(message.get("jp.co.fenritia.hibiki.workflow.instance.ExecutingStandpoint.ROBOT", "Wf", accountName));
								}
							}
						} else {
							if (ProcessTool.shouldShowHistory(eRow.getExecutor())) {
								info.setExecutorInstance(eRow.getExecutor());
								info.setExecutor(historyTool.accountNameLink(dbSession,
										eRow.getExecutor(), DateUtil.parseDateString(eRow.getExecDate())));
							}

							if (eRow.isProxy()) {
								info.setSourcePrincipal(eRow.getSourcePrincipal());
							}
							info.setComment(eRow.getComment());
							info.setStandPoint(eRow.getExecutingStandpointTextHistory(dbSession));

							info.setAction(iActivity.renderExecutingRowOptinalString(eRow));
							info.setExecutingType(getExecutingTypeUtil().getLabel(eRow.getExecutingTypeCode()));
						}

						int rowNumber = eRow.getRowNumber() == null ? 0 : eRow.getRowNumber();
						info.setActivityId(data.getActivityId());
						info.setRowNumber(rowNumber);
						infoList.add(info);
						infoMap.put(0, infoList);
						// setInfo must come before isProgressing is called, since isProgressing
						// reads the info map.
						data.setInfo(infoMap);

						/* アロー */
						if (showWaiting) {
							if (data.isProgressing()) {
								if (form.getSort().getOrder() == 1) {
									data.setArrowIcon("images/workflow/arrow_step02.gif");
								} else {
									data.setArrowIcon("images/workflow/arrow_step02up.gif");
								}
							} else {
								if (form.getSort().getOrder() == 1) {
									data.setArrowIcon("images/workflow/arrow_step01.gif");
								} else {
									data.setArrowIcon("images/workflow/arrow_step01up.gif");
								}
							}
						}

						if (data.isProgressing()) {
							// A progressing activity covers its remaining standpoints plus its
							// executed rows, e.g. 2 pending standpoints and 1 executed row give 3
							// rows from rowNumber; the executed rows are then dropped from the
							// comment map.
							int rowNumberCount = 1;
							List<Integer> executedRowNumber = new ArrayList<Integer>();
							if (activity.getExecutingStandpointList() != null && activity.getExecutingStandpointList().size() > 0) {
								for (Map.Entry<Integer, WfStartedExecutingRow> entry : activity.getExecutingRowMap().entrySet()) {
									executedRowNumber.add(entry.getValue().getRowNumber());
								}
								rowNumberCount = activity.getExecutingStandpointList().size() + executedRowNumber.size();
							}

							Map<Integer, List<AskedCommentRowInfo>> map = getAskedCommentRowInfo(rowNumber, rowNumberCount, infoMap, activity, null, form.getSort().getOrder());
							for (Integer integer : executedRowNumber) {
								map.remove(integer);
							}
							data.setAskedComment(map);
						} else {
							// A finished line only gathers asked comments for its own single row.
							data.setAskedComment(getAskedCommentRowInfo(rowNumber, 1, infoMap, activity, null, form.getSort().getOrder()));
						}
						/* 履歴行 */
						allData.add(data);
					}
				}
			}

			// For a working process the last row in display order (last index ascending, first
			// index descending) is checked, so a waiting multi-step activity can get its current
			// step's pending rows.
			if (process.getStatus() == WfStartedProcess.StartedProcessStatus.WORKING) {

				int lastResultIndex = 0;
				int lastDataIndex = 0;
				if (form.getSort().getOrder() == 1) {
					lastResultIndex = result.size() - 1;
					lastDataIndex = allData.size() - 1;
				}
				// Abort and broken rows are only added for aborted or broken processes, so the
				// Object[] cast here never meets one.
				WfStartedActivity activity = (WfStartedActivity) result.get(lastResultIndex)[2];
				WfIndividualActivity iActivity = activity.getActivityDefinition().getIndividualActivity();
				WfStartedExecutingRow eRow = (WfStartedExecutingRow) result.get(lastResultIndex)[1];
				if (iActivity instanceof WfActivity_DocumentApprovalMultiStep && activity.getStatus() == WfStartedActivity.StartedActivityStatus.WAITING) {
					// A waiting row without an executor has already become a line of its own; it
					// is removed here and rebuilt below with all pending rows.
					if (activity.getStatus() == WfStartedActivity.StartedActivityStatus.WAITING && eRow.getExecutor() == null) {
						allData.remove(lastDataIndex);
						if (lastDataIndex > 0) {
							lastDataIndex--;
						}
					}

					WfActivity_DocumentApprovalMultiStep msActivity = (WfActivity_DocumentApprovalMultiStep) iActivity;
					int index = msActivity.getStepIndex(activity);
					List<ActivityStep> steps = msActivity.getSteps(activity);

					// The bound makes the loop run once, for the current step only.
					int maxIndex = index + 1;

					for (int i = index; i < maxIndex; i++) {
						WorkflowHistoryItemDisplayData data = null;
						Map<Integer, List<ActivityRowInfo>> infoMap = null;
						ActivityStep step = steps.get(i);
						// If the last line already belongs to the current step, pending rows are
						// merged into it; otherwise a new line is created.
						if (allData.get(lastDataIndex).getActivityId() == activity.getId()
								&& allData.get(lastDataIndex).getStepId() == step.getId()) {
							data = allData.get(lastDataIndex);

							Map<Integer, List<ActivityRowInfo>> oldInfoMap = data.getInfo();
							infoMap = new LinkedHashMap<Integer, List<ActivityRowInfo>>();
							// Row numbers run across all groups in map order and advance for every
							// principal-and-proxy entry, executed or not, e.g. start 3 with two
							// entries in group A and one in B gives rows 3 and 4 for A and 5 for
							// B.
							int rowNumber = step.getStartRowNumber() == null ? index : step.getStartRowNumber();
							for (Map.Entry<Integer, List<PrincipalAndProxy>> ppListEntry : step.getPpMap().entrySet()) {
								List<ActivityRowInfo> infoList = new ArrayList<ActivityRowInfo>();
								for (PrincipalAndProxy pp : ppListEntry.getValue()) {
									if (!activity.isExecutedRow(rowNumber)) {
										ActivityRowInfo info = new ActivityRowInfo();
										info.setHistory(false);
										info.setStartDate(step.getStartDate());
										info.setOwnerGroup(getAccountById(ppListEntry.getKey()));
										// With showWaiting a pending row lists its principals;
										// otherwise it shows the working label and the label for a
										// null executing type.
										if (showWaiting) {
											info.setPrincipals(pp.getPrincipals());
										} else {
											info.setExecDate(message.get("process.status.working", "Wf"));
											info.setExecutingType(getExecutingTypeUtil().getLabel(null));
										}
										info.setActivityId(data.getActivityId());
										info.setRowNumber(rowNumber);
										infoList.add(info);
									}
									rowNumber++;
								}

								infoMap.put(ppListEntry.getKey(), infoList);
							}

							// Ascending order appends pending rows after existing rows of the same
							// group and adds new groups at the end.
							if (form.getSort().getOrder() == 1) {
								for (Map.Entry<Integer, List<ActivityRowInfo>> entry : oldInfoMap.entrySet()) {
									if (infoMap.get(entry.getKey()) != null) {
										entry.getValue().addAll(infoMap.get(entry.getKey()));
										infoMap.remove(entry.getKey());
									}
								}
								oldInfoMap.putAll(infoMap);

								data.setInfo(oldInfoMap);
							} else {
								// Descending order puts pending rows before existing rows of the
								// same group, and new groups come before the old ones.
								for (Map.Entry<Integer, List<ActivityRowInfo>> entry : oldInfoMap.entrySet()) {
									if (infoMap.get(entry.getKey()) != null) {
										entry.getValue().addAll(0, infoMap.get(entry.getKey()));
										infoMap.remove(entry.getKey());
									}
								}
								infoMap.putAll(oldInfoMap);

								data.setInfo(infoMap);
							}

							// After merging, source staff is set again on every row after the
							// first in each group, but only with showWaiting.
							for (Map.Entry<Integer, List<ActivityRowInfo>> entry : data.getInfo().entrySet()) {
								if (showWaiting && entry.getValue().size() > 0) {
									for (int j = 1; j < entry.getValue().size(); j++) {
										entry.getValue().get(j).setSourceStaff(entry.getValue().get(0).getExecutorInstance());
									}
								}
							}

							int startRowNumber = step.getStartRowNumber() == null ? index : step.getStartRowNumber();
							int rowNumberCount = step.getRowNumberCount();
							data.setAskedComment(getAskedCommentRowInfo(startRowNumber, rowNumberCount, data.getInfo(),
									activity, step, form.getSort().getOrder()));
						} else {
							data = new WorkflowHistoryItemDisplayData();
							infoMap = new LinkedHashMap<Integer, List<ActivityRowInfo>>();
							if (i == index) {
								if (form.getSort().getOrder() == 1) {
									data.setArrowIcon("images/workflow/arrow_step02.gif");
								} else {
									data.setArrowIcon("images/workflow/arrow_step02up.gif");
								}
								data.setActivityTitleHref("javascript:operation(" + activity.getId() + ")");
								data.setProgressing(true);
							} else {
								if (form.getSort().getOrder() == 1) {
									data.setArrowIcon("images/workflow/arrow_step03.gif");
								} else {
									data.setArrowIcon("images/workflow/arrow_step03up.gif");
								}
							}
							data.setActivityId(activity.getId());
							data.setStepId(step.getId());
							data.setStepIndex(i);
							data.setActivityIcon(msActivity.getStepOperationIcon(step));
							data.setActivityTitle(msActivity.getStepOperationTitle(step));
							int startRowNumber = step.getStartRowNumber() == null ? index : step.getStartRowNumber();

							// A new current-step line goes to the end when ascending and to the
							// front when descending.
							if (form.getSort().getOrder() == 1) {
								allData.add(data);
							} else {
								allData.add(0, data);
							}
							for (Map.Entry<Integer, List<PrincipalAndProxy>> ppListEntry : step.getPpMap().entrySet()) {
								List<ActivityRowInfo> infoList = new ArrayList<ActivityRowInfo>();
								for (PrincipalAndProxy pp : ppListEntry.getValue()) {
									if (!activity.isExecutedRow(startRowNumber)) {
										ActivityRowInfo info = new ActivityRowInfo();
										info.setHistory(false);
										info.setStartDate(step.getStartDate());
										info.setOwnerGroup(getAccountById(ppListEntry.getKey()));
										if (showWaiting) {
											info.setPrincipals(pp.getPrincipals());
											if (infoList.size() > 0) {
												info.setSourceStaff(infoList.get(0).getExecutorInstance());
											}
										} else {
											info.setExecDate(message.get("process.status.working", "Wf"));
											info.setExecutingType(getExecutingTypeUtil().getLabel(null));
										}
										info.setActivityId(data.getActivityId());
										info.setRowNumber(startRowNumber);
										infoList.add(info);
									}
									startRowNumber++;
								}
								infoMap.put(ppListEntry.getKey(), infoList);

							}
							data.setInfo(infoMap);
							startRowNumber = step.getStartRowNumber() == null ? index : step.getStartRowNumber();
							int rowNumberCount = step.getRowNumberCount();
							data.setAskedComment(getAskedCommentRowInfo(startRowNumber, rowNumberCount, infoMap,
									activity, step, form.getSort().getOrder()));
						}
					}
				}
			}

			// Sorting by title happens after all lines exist; the sort is stable and its direction
			// is set by multiplying with the order.
			if (form.getSort().getKey().equals("tbl_wf_def_actv.actv_title")) {
				final int order = form.getSort().getOrder();
				Collections.sort(allData, new Comparator<WorkflowHistoryItemDisplayData>() {
					@Override
					public int compare(WorkflowHistoryItemDisplayData arg0, WorkflowHistoryItemDisplayData arg1) {
						CompareToBuilder titleBuilder = new CompareToBuilder();
						int result = titleBuilder.append(arg0.getActivityTitle(), arg1.getActivityTitle()).toComparison();
						return result * order;
					}
				});
			}

			// Principal changes are attached after sorting so each line claims the changes made
			// before its latest execution.
			if (showChangePrincipal) {
				mergePrincipalChangeInfo(process, allData, form.getSort().getOrder() == 1);
			}

		}

		return allData;
	}

	/**
	 * Attaches principal change records to lines, walking them oldest first; when descending, a
	 * reversed copy is walked so the caller's list keeps its order.
	 */
	private void mergePrincipalChangeInfo(WfStartedProcess process, List<WorkflowHistoryItemDisplayData> allData,
			boolean orderAsc) {
		if (!orderAsc) {
			allData = Lists.newArrayList(allData);
			Collections.reverse(allData);
		}
		Multimap<Long, PrincipalChangeDiffInfo> ppChangeMap = ProcessTool.getPrincipalChangeDiff(process);
		allData.forEach(data -> {
			List<PrincipalChangeDiffInfo> rowPpChangeInfo = Lists.newArrayList();
			data.setPrincipalChangeInfo(rowPpChangeInfo);
			Date maxRowDate = getMaxExecDate(data);
			// Each change of this activity and step dated before the line's latest execution is
			// moved to the line and removed from the multimap view, so a later line of the same
			// step cannot claim it again. E.g. with changes at 10:00 and 12:00 and rows executed
			// at 11:00, only 10:00 goes to this line.
			for (Iterator<PrincipalChangeDiffInfo> ppChangeIterator = ppChangeMap.get(data.getActivityId()).iterator();
					ppChangeIterator.hasNext();) {
				PrincipalChangeDiffInfo changeInfo = ppChangeIterator.next();
				if (changeInfo.getDate().compareTo(maxRowDate) < 0 && changeInfo.getStepIndex() == data.getStepIndex()) {
					ppChangeIterator.remove();
					rowPpChangeInfo.add(changeInfo);
				}
			}
		});
	}

	/**
	 * Picks the greatest execDateGMT string among the line's rows, compared as strings, with a
	 * null date replaced by DateUtil.serializeDate(); a line without rows falls back to the
	 * current time.
	 */
	private Date getMaxExecDate(WorkflowHistoryItemDisplayData data) {
		Optional<String> opt = data.getInfo().values().stream().flatMap(e -> e.stream())
				.map(e -> e.getExecDateGMT() == null ? DateUtil.serializeDate() : e.getExecDateGMT())
				.max(Comparator.naturalOrder());
		if (opt.isPresent()) {
			return DateUtil.parseDateString(opt.get());
		}
		return new Date();// fallback: current
	}

	/**
	 * For a working process whose last row belongs to a waiting single-step activity that already
	 * has executed rows, adds a row without an executor so loadDisplayData builds a pending line
	 * for the rest.
	 */
	private void setExcutingRowForNon_MultiStepActivity(int order, List<Object[]> result, WfStartedProcess process) {
		int lastResultIndex = 0;
		if (order == 1) {
			lastResultIndex = result.size() - 1;
		}
		WfStartedActivity activity = (WfStartedActivity) result.get(lastResultIndex)[2];
		WfIndividualActivity iActivity = activity.getActivityDefinition().getIndividualActivity();
		WfStartedExecutingRow startedRow = (WfStartedExecutingRow) result.get(lastResultIndex)[1];
		if (process.getStatus() == WfStartedProcess.StartedProcessStatus.WORKING && !(iActivity instanceof WfActivity_DocumentApprovalMultiStep)) {
			if (activity.getStatus() == WfStartedActivity.StartedActivityStatus.WAITING) {
				if (activity.getExecutingRowMap().size() > 0 && startedRow.getRowNumber() != null) {
					Object[] excuting = new Object[3];
					excuting[0] = activity.getActivityDefinition();
					// The far-future execution date keeps this row after any real execution when
					// sorting by date.
					WfStartedExecutingRow row = new WfStartedExecutingRow(0, null, null, null, "9999-12-31 00:00:00", null, null, null);
					row.setExecDate("9999-12-31 00:00:00");
					excuting[1] = row;
					excuting[2] = activity;
					// Appended when ascending and put first when descending, matching where the
					// last row sits.
					if (order == 1) {
						result.add(excuting);
					} else {
						result.add(0, excuting);
					}
				}
			}
		}
	}

	/**
	 * Returns null when the account cannot be loaded; the error is logged and the view shows no
	 * owner group.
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

	/**
	 * Builds asked-comment rows keyed by row number for rows startRowNumber to startRowNumber +
	 * rowNumberCount - 1; rows with no asked comments are skipped.
	 */
	private Map<Integer, List<AskedCommentRowInfo>> getAskedCommentRowInfo(int startRowNumber,
			int rowNumberCount, Map<Integer, List<ActivityRowInfo>> infoMap, WfStartedActivity activity,
			ActivityStep step, final int order)
			throws Exception {
		Map<Integer, List<AskedCommentRowInfo>> commentRowMap = new LinkedHashMap<Integer, List<AskedCommentRowInfo>>();
		// Returns an empty map when asked comments are off for this item or activity.
		if (!isAskedForComment(step, activity)) {
			return commentRowMap;
		}
		for (int count = 0; count < rowNumberCount; count++) {
			int currentRowNumber = startRowNumber + count;
			List<AskedCommentRowInfo> commentRowList = new ArrayList<AskedCommentRowInfo>();
			List<AskedForComment> commentList = activity.getAskedForComment(currentRowNumber);
			if (commentList == null || commentList.isEmpty()) {
				continue;
			}
			List<AskedForCommentInfo> commentInfoList = activity.getAskedForCommentInfo(currentRowNumber);
			for (AskedForCommentInfo commentInfo : commentInfoList) {
				AskedCommentRowInfo commentRow = new AskedCommentRowInfo();

				if (order == 1) {
					commentRow.setArrowIcon("images/workflow/arrow_step01.gif");
				} else {
					commentRow.setArrowIcon("images/workflow/arrow_step01up.gif");
				}
				// The first row of each row number is flagged so the view can start a new comment
				// block.
				if (commentRowList.isEmpty()) {
					commentRow.setFirstAskLine(true);
				}
				commentRow.setActivityId(commentInfo.getActivityId());
				commentRow.setComment(commentInfo.getComment());
				commentRow.setCommentDate(commentInfo.getCommentDate());
				commentRow.setCommenter(commentInfo.getCommenter());
				commentRow.setId(commentInfo.getId());
				// Owner groups exist only for multi-step steps; single-step rows leave it null,
				// which changes the standpoint text.
				if (step != null) {
					commentRow.setOwnerGroup(getAccountById(step.getOwnGroupId(currentRowNumber)));
				}
				commentRow.setRowNumber(currentRowNumber);
				// The stored comment type must be one of the CommentType names, or valueOf throws.
				commentRow.setType(AskedCommentRowInfo.CommentType.valueOf(commentInfo.getCommentType()));
				setStandPointForAskedComment(commentRow, getAsker(commentList, commentInfo.getCommenter()));
				commentRowList.add(commentRow);
			}
			// A pending row (not yet history) with asked comments gets one extra WAITING row
			// naming the commenters still waiting, joined with " / ", e.g. "X / Y" and count 2; it
			// is added only when at least one commenter waits.
			if (!isHistoryByRowNumber(infoMap, currentRowNumber) && commentRowList.size() > 0) {
				AskedCommentRowInfo commentRow = new AskedCommentRowInfo();
				commentRow.setActivityId(activity.getId());
				commentRow.setRowNumber(currentRowNumber);
				commentRow.setType(AskedCommentRowInfo.CommentType.WAITING);
				StringBuilder sb = new StringBuilder();
				int waitingCount = 0;
				for (AskedForComment askedComment: commentList){
					for (AskedForCommenter commenter : askedComment.getCommenters()) {
						if (AskedForCommenter.COMMENT_STATUS_WAITING.equals(commenter.getCommentStatus()) && commenter.getCommenter() != null) {
							if (sb.length() > 0) {
								sb.append(" / ");
							}
							sb.append(commenter.getCommenter().getName());
							waitingCount++;
						}
					}
				}
				commentRow.setWaitingCommenter(sb.toString());
				commentRow.setWaitingCommenterCount(waitingCount);
				if (waitingCount > 0) {
					commentRowList.add(commentRow);
				}
			}
			commentRowMap.put(currentRowNumber, commentRowList);
		}

		// Rows with no entries are dropped before sorting.
		List<Map.Entry<Integer, List<AskedCommentRowInfo>>> sorted = new ArrayList<Map.Entry<Integer, List<AskedCommentRowInfo>>>();
		for (Map.Entry<Integer, List<AskedCommentRowInfo>> entry : commentRowMap.entrySet()) {
			if (entry.getValue().size() > 0) {
				sorted.add(entry);
			}
		}
		// Row numbers are ordered by the date of their first entry, never a WAITING row, since
		// that is only added after other entries. The TIME style multiplies by the order;
		// ATTENDANT is always ascending.
		Collections.sort(sorted, new Comparator<Map.Entry<Integer, List<AskedCommentRowInfo>>>() {

			public int compare(Map.Entry<Integer, List<AskedCommentRowInfo>> arg0, Map.Entry<Integer, List<AskedCommentRowInfo>> arg1) {
				CompareToBuilder builder = new CompareToBuilder();
				String date0 = arg0.getValue().get(0).getCommentDate();
				String date1 = arg1.getValue().get(0).getCommentDate();
				int result = builder.append(date0, date1).toComparison();
				if (AskedCommentStyle.TIME.equals(askedCommentStyle)) {
					result = result * order;
				}
				return result;
			}
		});
		Map<Integer, List<AskedCommentRowInfo>> result = new LinkedHashMap<Integer, List<AskedCommentRowInfo>>();
		for (Map.Entry<Integer, List<AskedCommentRowInfo>> entry : sorted) {
			// In TIME style with descending order, entries within each row are also reversed so
			// the newest comes first.
			if (AskedCommentStyle.TIME.equals(askedCommentStyle) && order == -1) {
				Collections.reverse(entry.getValue());
			}
			result.put(entry.getKey(), entry.getValue());
		}

		return result;
	}

	/**
	 * Returns the history flag of the first row with this number; a row number with no row counts
	 * as history, so it gets no waiting line.
	 */
	private boolean isHistoryByRowNumber(Map<Integer, List<ActivityRowInfo>> infoMap, int currentRowNumber) {
		for (Map.Entry<Integer, List<ActivityRowInfo>> entry : infoMap.entrySet()) {
			for (ActivityRowInfo info : entry.getValue()) {
				if (info.getRowNumber() == currentRowNumber) {
					return info.isHistory();
				}
			}
		}
		return true;
	}

	/**
	 * Requires the global asked-for-comment switch and the COMMENT executing type; multi-step
	 * steps carry their own flag, and among other activities only simple tasks can have one.
	 */
	private boolean isAskedForComment(ActivityStep step, WfStartedActivity activity) {
		boolean result = false;
		if (Workflow.isEnabledAskedForComment() && ArrayUtils.contains(executingTypeCode, "COMMENT")) {

			if (step != null) {
				result = step.isAskedForComment();

			} else {
				WfIndividualActivity iactivity = activity.getActivityDefinition().getIndividualActivity();
				if (iactivity instanceof WfActivity_SimpleTask) {
					result = ((WfActivity_SimpleTask) iactivity).isAskedForComment();
				}
			}
		}
		return result;
	}

	/**
	 * ASK rows without an owner group use a standpoint with the 1-based row number (row 0 shows
	 * 1); with a group the group name is used. ANSWER rows also name the asker or "no asker";
	 * other types get null.
	 */
	private void setStandPointForAskedComment(AskedCommentRowInfo commentRow, Account asker) {
		HibikiMessageTool tool = Workflow.MESSAGE_TOOL;
		String standPoint = null;
		if (AskedCommentRowInfo.CommentType.ASK.equals(commentRow.getType())) {
			if (commentRow.getOwnerGroup() == null) {
				standPoint = tool.get("jp.co.fenritia.hibiki.workflow.instance.ExecutingStandpoint.commentAsker","Wf", (commentRow.getRowNumber() + 1));
			} else {
				standPoint = tool.get("SanctionRoute.standpoint.commentAsker","BRD_Sanction", 0, commentRow.getOwnerGroup().getName());
			}
		} else if (AskedCommentRowInfo.CommentType.ANSWER.equals(commentRow.getType())) {
			if (commentRow.getOwnerGroup() == null) {
				standPoint = tool.get("jp.co.fenritia.hibiki.workflow.instance.ExecutingStandpoint.COMMENTER","Wf", (commentRow.getRowNumber() + 1), asker != null ? asker.getName() : "no asker");
			} else {
				standPoint = tool.get("SanctionRoute.standpoint.commenter","BRD_Sanction", 0, commentRow.getOwnerGroup().getName(), asker != null ? asker.getName() : "no asker");
			}
		}
		commentRow.setStandPoint(standPoint);
	}

	/**
	 * Returns the executor recorded on the commenter entry that matches the account, or null when
	 * no entry matches.
	 */
	private Account getAsker(List<AskedForComment> commentList, Account account) {
		for (AskedForComment comment : commentList) {
			for (AskedForCommenter commenter: comment.getCommenters()) {
				if (commenter.getCommenter() != null && commenter.getCommenter().equals(account)) {
					return commenter.getExecutor();
				}
			}
		}
		return null;
	}

	/**
	 * One displayed line: a single-step activity row, one step of a multi-step activity, or an
	 * abort or broken row. Its rows are grouped by owner group id, using 0 outside multi-step
	 * steps, in a LinkedHashMap that keeps insertion order.
	 */
	public static class WorkflowHistoryItemDisplayData {
		private boolean progressing = false;
		private String arrowIcon = null;
		private String activityIcon = null;
		private String activityTitle = null;
		private String activityTitleHref = null;
		private long stepId = 0;
		private int stepIndex = 0;
		private long activityId = 0;
		private Map<Integer, List<ActivityRowInfo>> info = null;
		private List<PrincipalChangeDiffInfo> principalChangeInfo;
		private Map<Integer, List<AskedCommentRowInfo>> askedComment = null;

		/**
		 * False as soon as any row is pending; info must be set before calling.
		 */
		public boolean isHistory() {

			for (Map.Entry<Integer, List<ActivityRowInfo>> entry : info.entrySet()) {
				for (ActivityRowInfo value : entry.getValue()) {
					if (!value.isHistory()) {
						return false;
					}
				}
			}
			return true;
		}

		/**
		 * Counts rows across all groups, e.g. groups 5 with two rows and 7 with one give 3.
		 */
		public int getRowspan() {
			int rowspan = 0;
			for (Map.Entry<Integer, List<ActivityRowInfo>> entry : info.entrySet()) {
				rowspan += entry.getValue().size();
			}
			return rowspan;
		}

		/**
		 * Only valid for a group id present in info; a missing id fails on null.
		 */
		public int getRowspanByOrg(int orgId) {
			return info.get(orgId).size();
		}

		/**
		 * True only when the line is progressing and this group has a pending row.
		 */
		public boolean isProgressingByOrg(int orgId) {
			if (isProgressing()) {
				for (ActivityRowInfo one : info.get(orgId)){
					if(!one.isHistory()){
						return true;
					}
				}
			}
			return false;
		}

		public Map<Integer, List<ActivityRowInfo>> getInfo() {
			return info;
		}

		public void setInfo(Map<Integer, List<ActivityRowInfo>> info) {
			this.info = info;
		}

		public String getArrowIcon() {
			return arrowIcon;
		}

		public void setArrowIcon(String arrowIcon) {
			this.arrowIcon = arrowIcon;
		}

		public String getActivityIcon() {
			return activityIcon;
		}

		public void setActivityIcon(String activityIcon) {
			this.activityIcon = activityIcon;
		}

		public String getActivityTitle() {
			return activityTitle;
		}

		public void setActivityTitle(String activityTitle) {
			this.activityTitle = activityTitle;
		}

		public void setActivityTitleHref(String activityTitleHref) {
			this.activityTitleHref = activityTitleHref;
		}

		public String getActivityTitleHref() {
			return activityTitleHref;
		}

		public void setStepId(long stepId) {
			this.stepId = stepId;
		}

		public long getStepId() {
			return stepId;
		}

		public void setProgressing(boolean progressing) {
			this.progressing = progressing;
		}

		/**
		 * The flag alone is not enough: a line flagged progressing whose rows are all history
		 * returns false.
		 */
		public boolean isProgressing() {
			if (progressing) {
				for (Map.Entry<Integer, List<ActivityRowInfo>> entry : info.entrySet()) {
					for (ActivityRowInfo row : entry.getValue()) {
						if (!row.isHistory()) {
							return true;
						}
					}
				}
			}
			return false;
		}

		public void setActivityId(long activityId) {
			this.activityId = activityId;
		}

		public long getActivityId() {
			return activityId;
		}

		public void setAskedComment(Map<Integer, List<AskedCommentRowInfo>> askedComment) {
			this.askedComment = askedComment;
		}

		public Map<Integer, List<AskedCommentRowInfo>> getAskedComment() {
			return askedComment;
		}

		public List<PrincipalChangeDiffInfo> getPrincipalChangeInfo() {
			// Created lazily so readers always get a list, never null.
			if (principalChangeInfo == null) {
				principalChangeInfo = Lists.newArrayList();
			}
			return this.principalChangeInfo;
		}

		/**
		 * Returns a reversed copy; the stored list keeps its order.
		 */
		public List<PrincipalChangeDiffInfo> getReversedPrincipalChangeInfo() {
			ArrayList<PrincipalChangeDiffInfo> list = Lists.newArrayList(getPrincipalChangeInfo());
			Collections.reverse(list);
			return list;
		}

		public void setPrincipalChangeInfo(List<PrincipalChangeDiffInfo> principalChangeInfo) {
			this.principalChangeInfo = principalChangeInfo;
		}

		public int getStepIndex() {
			return stepIndex;
		}

		public void setStepIndex(int stepIndex) {
			this.stepIndex = stepIndex;
		}
	}

	// 問合せ情報
	public static class AskedCommentRowInfo {
		/**
		 * getAskedCommentRowInfo parses stored comment types with valueOf, so their names must
		 * match these constants.
		 */
		public static enum CommentType {
			ASK, ANSWER, WAITING
		}

		private String arrowIcon = null;
		/**
		 * Set on the first entry of each row number only.
		 */
		private boolean firstAskLine = false;
		private long id = 0;
		private long activityId = 0;
		private int rowNumber = 0;
		private CommentType type = null;
		/**
		 * Only filled on WAITING rows, together with waitingCommenter.
		 */
		private int waitingCommenterCount = 0;
		private String waitingCommenter = null;
		private Account ownerGroup = null;
		private Account commenter = null;
		private String standPoint = null;
		private String comment = null;
		private String commentDate = null;

		public int getWaitingCommenterCount() {
			return waitingCommenterCount;
		}

		public void setWaitingCommenterCount(int waitingCommenterCount) {
			this.waitingCommenterCount = waitingCommenterCount;
		}

		public String getWaitingCommenter() {
			return waitingCommenter;
		}

		public void setWaitingCommenter(String waitingCommenter) {
			this.waitingCommenter = waitingCommenter;
		}

		public Account getOwnerGroup() {
			return ownerGroup;
		}

		public void setOwnerGroup(Account ownerGroup) {
			this.ownerGroup = ownerGroup;
		}

		public Account getCommenter() {
			return commenter;
		}

		public void setCommenter(Account commenter) {
			this.commenter = commenter;
		}

		public String getComment() {
			return comment;
		}

		public void setComment(String comment) {
			this.comment = comment;
		}

		public String getCommentDate() {
			return commentDate;
		}

		public void setCommentDate(String commentDate) {
			this.commentDate = commentDate;
		}

		public long getId() {
			return id;
		}

		public void setId(long id) {
			this.id = id;
		}

		public long getActivityId() {
			return activityId;
		}

		public void setActivityId(long activityId) {
			this.activityId = activityId;
		}

		public int getRowNumber() {
			return rowNumber;
		}

		public void setRowNumber(int rowNumber) {
			this.rowNumber = rowNumber;
		}

		public void setType(CommentType type) {
			this.type = type;
		}

		public CommentType getType() {
			return type;
		}

		public void setArrowIcon(String arrowIcon) {
			this.arrowIcon = arrowIcon;
		}

		public String getArrowIcon() {
			return arrowIcon;
		}

		public void setFirstAskLine(boolean firstAskLine) {
			this.firstAskLine = firstAskLine;
		}

		public boolean isFirstAskLine() {
			return firstAskLine;
		}

		public void setStandPoint(String standPoint) {
			this.standPoint = standPoint;
		}

		public String getStandPoint() {
			return standPoint;
		}
	}

	/**
	 * One executing or pending row within a line, holding text prepared for the view plus the
	 * source row in oldData.
	 */
	public static class ActivityRowInfo {
		private long activityId = 0;
		private int rowNumber = 0;
		/**
		 * Rows default to history; pending rows set this to false, and that drives progressing and
		 * waiting-comment logic.
		 */
		private boolean history = true;
		private Account ownerGroup = null;
		private AccountList principals = null;
		private String executor = null;
		private Account executorInstance = null;
		private Account sourcePrincipal = null;
		private Account sourceStaff = null;
		private String startDate = null;
		private String endDate = null;
		/**
		 * Formatted date for display or the working label; execDateGMT keeps the raw string used
		 * when comparing dates.
		 */
		private String execDate = null;
		private String execDateGMT = null;

		private String standPoint = null;
		private String comment = null;
		private String action = null;
		private String executingType = null;
		/**
		 * Holds the source Object[] row or a DummyStartedActivity; isStart relies on telling these
		 * apart.
		 */
		private Object oldData = null;

		/**
		 * Combines activity id and row number, e.g. 42 and 3 give "42_3".
		 */
		public String getPrimaryKey() {
			return activityId + "_" + rowNumber;
		}

		public Object getOldData() {
			return oldData;
		}

		public void setOldData(Object oldData) {
			this.oldData = oldData;
		}

		public void setExecDate(String execDate) {
			this.execDate = execDate;
		}

		public String getExecDate() {
			return execDate;
		}

		public void setOwnerGroup(Account ownerGroup) {
			this.ownerGroup = ownerGroup;
		}

		public Account getOwnerGroup() {
			return ownerGroup;
		}

		public void setExecutor(String executor) {
			this.executor = executor;
		}

		public String getExecutor() {
			return executor;
		}

		public void setStandPoint(String standPoint) {
			this.standPoint = standPoint;
		}

		public String getStandPoint() {
			return standPoint;
		}

		public void setSourcePrincipal(Account sourcePrincipal) {
			this.sourcePrincipal = sourcePrincipal;
		}

		public Account getSourcePrincipal() {
			return sourcePrincipal;
		}

		public void setSourceStaff(Account sourceStaff) {
			this.sourceStaff = sourceStaff;
		}

		public Account getSourceStaff() {
			return sourceStaff;
		}

		public void setComment(String comment) {
			this.comment = comment;
		}

		public String getComment() {
			return comment;
		}

		public void setAction(String action) {
			this.action = action;
		}

		public String getAction() {
			return action;
		}

		public void setExecutingType(String executingType) {
			this.executingType = executingType;
		}

		public String getExecutingType() {
			return executingType;
		}

		public void setHistory(boolean history) {
			this.history = history;
		}

		public boolean isHistory() {
			return history;
		}

		public void setExecutorInstance(Account executorInstance) {
			this.executorInstance = executorInstance;
		}

		public Account getExecutorInstance() {
			return executorInstance;
		}

		public void setPrincipals(AccountList principals) {
			this.principals = principals;
		}

		public AccountList getPrincipals() {
			return principals;
		}

		public void setRowNumber(int rowNumber) {
			this.rowNumber = rowNumber;
		}

		public int getRowNumber() {
			return rowNumber;
		}

		public void setActivityId(long activityId) {
			this.activityId = activityId;
		}

		public long getActivityId() {
			return activityId;
		}

		public String getExecDateGMT() {
			return execDateGMT;
		}

		public void setExecDateGMT(String execDateGMT) {
			this.execDateGMT = execDateGMT;
		}
		/* 当該アクティビティ担当における開始日 */
		public String getStartDate() {
			return startDate;
		}

		/* 当該アクティビティ担当における開始日 */
		public void setStartDate(String startDate) {
			this.startDate = startDate;
		}

		/* 当該アクティビティ担当における終了日 */
		public String getEndDate() {
			return endDate;
		}

		/* 当該アクティビティ担当における終了日 */
		public void setEndDate(String endDate) {
			this.endDate = endDate;
		}

		/* 保留時間を表示（開始アクティビティの場合は延べ時間） */
		public String getRetentionTime() {
			// Start activity rows are prefixed with the total label, since their end date was set
			// to the process end date.
			String prefix = "";
			if (isStart()) {
				prefix = msgTool.get("history.list.retentionTime.total.label", "Wf") + " ";
			}
			return prefix + ProcessTool.getRetentionTime(this.startDate, this.endDate);
		}

		/* 保留時間の日数に応じたスタイルクラスを表示 */
		public String getRetentionTimeCssClass() {
			return ProcessTool.getRetentionTimeCssClass(isStart(), this.startDate, this.endDate);
		}

		/* 開始アクティビティの行かどうかの判定 */
		public boolean isStart() {
			boolean isStart = false;
			try {
				// Abort and broken rows are not arrays and never count as start; a failed cast or
				// access is logged and gives false.
				if (oldData == null || !oldData.getClass().isArray()) {
					return false;
				}

				Object[] dataArr = (Object[]) oldData;
				WfActivityDefinition<?> activityDef = (WfActivityDefinition<?>) dataArr[0];
				isStart = activityDef.isStartActivity();

			} catch (Exception e) {
				log.warn("Faied to check activity type.");
			}
			return isStart;
		}
	}

	/**
	 * ログインユーザのWorkFlowにおけるWF未完了行のみを表示します
	 *
	 * @param request
	 *            リクエスト情報
	 * @param databaseId
	 *            レコードを保持するデータベースのID
	 * @param recordId
	 *            対象としているレコードのID
	 * @return 未完了の担当行、または完了・中断・不正ステータスのダミー行を表示する場合：true それ以外の場合：false
	 * @throws Exception
	 */
	public boolean showWaiting(HttpServletRequest request, long databaseId, long recordId)
			throws Exception {

		// Shows only the current state of the newest process linked to the record: its first
		// waiting activity, or a closing row for a finished, aborted or broken process.
		HistoryListForm _form = new HistoryListForm();
		WfStartedProcessManager iman = new WfStartedProcessManager();

		Account user = SessionValidator.getAccount(request);

		/* 当該レコードにより把握したプロセスID取得 */
		Session session = SessionValidator.verifySession(request);
		Long iprcId;
		try {
			// Any lookup failure hides the section instead of raising an error.
			iprcId = LinkTables.getNewestLinkedProcessId(getBinderId(request, databaseId), recordId);
		} catch (Exception e) {
			return false;
		}
		if (iprcId == null) {
			return false;
		}

		_form.setIprcId(iprcId.intValue());

		WfStartedProcess process = ProcessUtil.getStartedProcessInfo(iprcId);
		if (process == null) {
			return false;
		}
		// セキュリティチェック
		 if (!ProcessAuthorityManager.canViewInstance(process, user)) {
			 // Without view rights the section is just hidden; unlike _list, no exception is
			 // thrown.
			 return false;
		 }

		request.setAttribute("process", process);
		request.setAttribute("processTool", new ProcessTool(session));
		request.setAttribute("historyTool", new AccountHistoryTool(session));

		// When activities are waiting, only the first one returned goes to the view.
		List<WfStartedActivity> waitingList = iman.getStartedActivityInfo(Workflow.getSession(), iprcId,
				WfStartedActivity.StartedActivityStatus.WAITING);

		/* 未完了の担当行が1件でも存在する場合は、担当行のリターンする */
		if (waitingList.size() > 0) {
			request.setAttribute("onlyWaitingActv", waitingList.get(0));
			return true;
		} else {
			/*
			 * 未完了の担当行が0件の場合はプロセスの状態に応じて、ダミー行に終了日を表示。
			 * タイトル、担当者は状態により変わる。
			 */
			DummyStartedActivity actv = new DummyStartedActivity();
			Configuration conf = Application.getHibikiApplication().getSystemDefault();
			// 完了処理の場合
			if (process.getStatus() == WfStartedProcess.StartedProcessStatus.FINISHED) {
				actv.setTitle("End");
				actv.setEndDate(process.getEndDate());

				// 担当者についてはコンフィグ切り替え（未設定とスターターのみ表示）
				String displayUser = conf.defaultString("hibiki.brd.workflowHistory.finishedProcess.display-user", "none");
				if ("starter".equals(displayUser)) {
					actv.setFinisher(process.getStarter());
				}
				request.setAttribute("onlyWaitingActv", actv);
				return true;

			} else if (process.getStatus() == WfStartedProcess.StartedProcessStatus.ABORTED) {
				// 中断処理の場合
				WfStartedActivity abortedActivity = ProcessUtil.getAbortedActivity(process.getId());
				// The aborted row shows the finisher of the aborted activity when there is one.
				actv.setTitle(msgTool.get("workflow.item.WorkflowHistory.Abort.title", "Wf"));
				actv.setEndDate(process.getEndDate());
				if (abortedActivity != null) {
					actv.setFinisher(abortedActivity.getFinisher());
				}
				request.setAttribute("onlyWaitingActv", actv);
				return true;

			} else if (process.getStatus() == WfStartedProcess.StartedProcessStatus.BROKEN) {
				// 不正ステータスの場合
				actv.setTitle(msgTool.get("workflow.item.WorkflowHistory.Broken.title", "Wf"));
				actv.setEndDate(process.getEndDate());

				// 担当者についてはコンフィグ切り替え（未設定とスターターのみ表示）
				String displayUser = conf.defaultString("hibiki.brd.workflowHistory.finishedProcess.display-user", "none");
				if ("starter".equals(displayUser)) {
					actv.setFinisher(process.getStarter());
				}
				request.setAttribute("onlyWaitingActv", actv);
				return true;

			}
			// A working process with no waiting activity, or any other status, shows nothing.
			return false;
		}
	}

	/**
	 * ダミー行をソート順に応じた位置に追加します。
	 */
	@SuppressWarnings("unchecked")
	public List addSingleActivity(List result, DummyStartedActivity singleActivity, SortBean sort) {
		// Inserts one abort or broken row by sort order and returns the same list, or null for a
		// null list.
		if (result == null) {
			return null;
		}

		int pos = -1;
		// Every existing entry must be an Object[]; _list adds at most one extra row, so none is
		// present yet.
		if (sort.getKey().equals("tbl_wf_def_actv.actv_title")) {
			String title;
			for (int i = 0; i < result.size(); i++) {
				Object[] row = (Object[]) result.get(i);
				title = ((WfActivityDefinition) row[0]).getTitle();
				if (sort.getOrder() == 1) {
					// Ascending puts the row before the first greater title and descending before
					// the first smaller one, e.g. titles [A, C] ascending with B give [A, B, C];
					// no match appends.
					if (title.compareTo(singleActivity.getTitle()) > 0) {
						pos = i;
						break;
					}
				} else {
					if (title.compareTo(singleActivity.getTitle()) < 0) {
						pos = i;
						break;
					}
				}
			}
		} else {
			// For date sorts the row goes last when ascending and first when descending, where the
			// latest entries sit.
			if (sort.getOrder() == 1) {
				pos = -1;
			} else {
				pos = 0;
			}
		}

		if (pos == -1) {
			result.add(singleActivity);
		} else {
			result.add(pos, singleActivity);
		}
		return result;
	}

	// カラムの表示名を取得
	public static String getColumnName(String key) {
		// Maps a column key to its label; an empty or unknown key gives "".
		if (StringUtils.isEmpty(key)) {
			return "";
		}
		if ("tbl_wf_def_actv.actv_title".equals(key)) {
			return msgTool.get("history.list.name.label", "Wf");
		} else if ("tbl_wf_iexec.iexec_exec_date".equals(key)) {
			return msgTool.get("history.list.execDate.label", "Wf");
		} else if ("tbl_wf_iexec.iexec_executor".equals(key)) {
			return msgTool.get("history.list.executor.label", "Wf");
		} else if ("comment".equals(key)) {
			return msgTool.get("history.list.comment.label", "Wf");
		} else if ("standPoint".equals(key)) {
			return msgTool.get("history.list.standPoint.label", "Wf");
		} else if ("action".equals(key)) {
			return msgTool.get("history.list.action.label", "Wf");
		} else if ("executingType".equals(key)) {
			return msgTool.get("history.list.executingType.label", "Wf");
		} else if ("ownerGroup".equals(key)) {
			return msgTool.get("history.list.ownerGroup.label", "Wf");
		} else if ("retentionTime".equals(key)) {
			return msgTool.get("history.list.retentionTime.label", "Wf");
		}

		return "";
	}

	public ExecutingTypeUtil getExecutingTypeUtil() {
		return ExecutingTypeUtil.getInstance();
	}

	public String[] getExecutingTypeCode() {
		return executingTypeCode;
	}

	public void setExecutingTypeCode(String[] executingTypeCode) {
		this.executingTypeCode = executingTypeCode;
	}

	public void setShowWaiting(boolean showWaiting) {
		this.showWaiting = showWaiting;
	}

	public boolean isShowWaiting() {
		return this.showWaiting;
	}

	public boolean isShowWaitingBeforeStart() {
		return showWaitingBeforeStart;
	}

	public void setShowWaitingBeforeStart(boolean showWaitingBeforeStart) {
		this.showWaitingBeforeStart = showWaitingBeforeStart;
	}

	public boolean isEnabledAskedComment() {
		return Workflow.isEnabledAskedForComment();
	}

	public AskedCommentStyle getAskedCommentStyle() {
		return askedCommentStyle;
	}

	public void setAskedCommentStyle(AskedCommentStyle askedCommentStyle) {
		this.askedCommentStyle = askedCommentStyle;
	}

	/**
	 * DummyStartedActivity is an inner class tied to an item, so this gives other code a way to
	 * create one.
	 */
	public DummyStartedActivity getDummyStartedActivityInstance() {
		return new DummyStartedActivity();
	}

	/**
	 * A synthetic row for abort, broken and finished states; comment, standpoint, action and
	 * executing type default to "" so the view prints nothing.
	 */
	public class DummyStartedActivity {
		private String title = null;
		private Account finisher = null;
		private String startDate = null;
		private String endDate = null;
		private String comment = "";
		private String standPoint = "";
		private String action = "";
		private String executingType = "";

		public Account getFinisher() {
			return finisher;
		}

		public void setFinisher(Account finisher) {
			this.finisher = finisher;
		}

		public String getAction() {
			return action;
		}

		public void setAction(String action) {
			this.action = action;
		}

		public String getComment() {
			return comment;
		}

		public void setComment(String comment) {
			this.comment = comment;
		}

		public String getEndDate() {
			return endDate;
		}

		public void setEndDate(String endDate) {
			this.endDate = endDate;
		}

		public String getExecutingType() {
			return executingType;
		}

		public void setExecutingType(String executingType) {
			this.executingType = executingType;
		}

		public String getStandPoint() {
			return standPoint;
		}

		public void setStandPoint(String standPoint) {
			this.standPoint = standPoint;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getStartDate() {
			return startDate;
		}

		public void setStartDate(String startDate) {
			this.startDate = startDate;
		}
	}

	/**
	 * The constructor accepts either case from configuration, while createInstance and
	 * setProperties need the exact upper-case name.
	 */
	public static enum AskedCommentStyle {
		ATTENDANT, TIME;
	}
}
