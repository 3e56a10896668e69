/*
 * Implements a workflow task that is linked to a SmartDB document through a process variable of
 * type "brd_doc". It finds the binder and record behind that variable, restricts the layout blocks
 * of the document form by per-block permission settings, and sends the operation button to the
 * document update screen. Settings are kept in the `data` map, which `toBean` stores under this
 * class name and `fromBean` reads back, so `fromBean` must run before the getters reflect saved
 * values. Must-input check settings are added and deleted through individual methods, grown during
 * form reset, and pruned against the current form during `validate`.
 */
package jp.co.fenritia.hibiki.workflow.smartdb;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.workflow.Workflow;
import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.WorkflowDefinitionContext;
import jp.co.fenritia.hibiki.workflow.activity.WfActivity_SimpleTask;
import jp.co.fenritia.hibiki.workflow.activity.data.HandleButton;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedActivity;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedExecutingRow;
import jp.co.fenritia.hibiki.workflow.process.WfActivityDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfIndividualActivity;
import jp.co.fenritia.hibiki.workflow.process.WfIndividualSmartDB;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionFacade;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionManager;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionSmartDB;
import jp.co.fenritia.hibiki.workflow.struts.ActivityDefinitionForm;
import jp.co.fenritia.hibiki.workflow.util.Validator;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.FilterCondition;
import jp.co.fenritia.insuite.brd.service.SmartdbUtil;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.form.utils.ClassCastForActionFormMapUtils;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.DataFilter;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.impl.AbstractBlock;
import jp.co.fenritia.insuite.system.objectfilter.ObjectFilterCondition;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.hibernate.Session;

/**
 * 紐付いたSmartDBドキュメント情報をもつタスク
 */
public class WfActivity_DocumentTask extends WfActivity_SimpleTask {

	private static final long serialVersionUID = 1L;
	
	/**権限なし**/
	public static final String PERMISSION_NONE = "permission.none";
	/**読み書き可能**/
	public static final String PERMISSION_READ_WRITE = "permission.readWrite";
	/**読み取り専用**/
	public static final String PERMISSION_READ_ONLY = "permission.readOnly";
	/**SmartDB設定と同じ**/
	public static final String PERMISSION_INHERIT = "permission.useSdb";
	
	private static final Log log = LogFactory.getLog(WfActivity_DocumentTask.class);

	//settings held in bean
	private Map<String, Object> data = new HashMap<String, Object>();
	/**
	 * Keys are block ids as strings, matching `String.valueOf(block.getId())` in the lookup;
	 * values are the PERMISSION_* constants. A missing key is treated like PERMISSION_INHERIT.
	 */
	private Map<String, String> layoutBlockSettings = new HashMap<String, String>();
	/**
	 * Each entry names a handle button, a list of form item ids and a filter condition;
	 * `validateMustInputCheckSettings` removes ids that no longer exist in the binder's form.
	 */
	private List<MustInputCheckSetting> mustInputCheckSettings = Lists.newArrayList();

	//bean properties
	public String getTargetPVarName() {
		// The variable name lives inside `data` rather than in a field, so `toBean` carries it
		// without an explicit put and `fromBean` restores it by replacing the whole map.
		return (String) data.get("pVarName");
	}

	public void setTargetPVarName(String name) {
		data.put("pVarName", name);
	}

	/**
	 * @return キー:layoutBlockId, 値:権限設定
	 */
	public Map<String, String> getLayoutBlockSettings() {
		return ClassCastForActionFormMapUtils.mapValueClassCast(layoutBlockSettings);
	}

	public void setLayoutBlockSettings(Map<String, String> layoutBlockSettings) {
		this.layoutBlockSettings = layoutBlockSettings;
	}

	/**
	 * @param context
	 * @return 登録されたstringを解釈しBinderRecordを返す. ドキュメントが紐付けられていない/ドキュメントが既に削除されている場合、null
	 */
	public BinderRecord getTargetRecord(WorkflowContext context) {

		// A blank variable name means no document is linked, so the context is never read.
		if (StringUtils.isBlank(this.getTargetPVarName())) return null;

		try {
			// The variable holds a string that `BinderRecord` parses into binder and record ids. A
			// parse failure or a failing variable lookup is logged and yields null, the same
			// result as an unlinked task.
			String s = (String) context.getPVarValue("brd_doc", this.getTargetPVarName());

			if (s == null) return null;
			return new BinderRecord(s);
		}
		catch (Exception e) {
			log.error("failed to get recordId/binderId from WorkflowContext ", e);
			return null;
		}
	}

	/**
	 * @param exec
	 * @return 登録されたstringを解釈しBinderRecordを返す. ドキュメントが紐付けられていない場合、null
	 */
	public BinderRecord getTargetRecord(WfStartedExecutingRow exec) {
		// Builds a new context on the thread-local Hibernate session, so this must be called on a
		// thread that has that session bound.
		return getTargetRecord(new WorkflowContext(Workflow.getThreadLocalHibernateSession(), exec.getStartedActivity()));
	}

	/**
	 * @param startedActivity
	 * @return 登録されたstringを解釈しBinderRecordを返す. ドキュメントが紐付けられていない/ドキュメントが既に削除されている場合、null
	 */
	public BinderRecord getTargetRecord(WfStartedActivity startedActivity) {
		return getTargetRecord(new WorkflowContext(Workflow.getThreadLocalHibernateSession(), startedActivity));
	}

	/**
	 * 非表示ブロックを除いたSmartDBレイアウト情報を返す
	 * @param pdef
	 * @return
	 */
	public List<FormBlock> getTargetLayoutBlocks(WfProcessDefinitionFacade pdef) {
		String pVarName = this.getTargetPVarName();
		Binder b = findBinderForPVar(pVarName, pdef);
		List<FormBlock> blocks = new ArrayList<FormBlock>();
		// With no resolvable binder, or a binder whose form is null, the result is an empty list
		// rather than null.
		if (b == null) return blocks;

		try {
			SmartForm form = b.getSmartCabinet().getForm();
			if(form == null) return blocks;
			// Filters the display list through `skipMetaBlock`, so blocks flagged invisible are
			// dropped from the layout offered for permission settings.
			return skipMetaBlock.grep(b.getSmartCabinet().getForm().getBlockList().getDisplayList());
		}
		catch (Exception e) {
			log.error("failed to get layout block list for binder " + b, e);
			return blocks;
		}
	}

	/**
	 * documentPVarNameに登録されているBinderを返す
	 * @param pdef
	 * @return ブログラム変数が指定されていない/SmartDB連係設定/SmartDBロボットで指定されたBinderが消えている場合、null
	 */
	public Binder getTargetBinder(WfProcessDefinitionFacade pdef) {
		String pVarName = this.getTargetPVarName();
		return findBinderForPVar(pVarName, pdef);
	}

	/**
	 * documentPVarNameに登録されているBinderを返す
	 * @param targetPVarName
	 * @param pdef
	 * @return ブログラム変数が指定されていない/SmartDB連係設定/SmartDBロボットで指定されたBinderが消えている場合、null
	 */
	public static Binder findBinderForPVar(String targetPVarName, WfProcessDefinitionFacade pdef){
		// A blank name never matches, so it short-circuits before any lookup.
		if (StringUtils.isBlank(targetPVarName)) return null;

		// The process-level SmartDB link is checked first and wins over any document-creating
		// robot bound to the same variable.
		if (pdef.getBinderInfo() != null
				&& pdef.getBinderInfo().getIndividualSmartDB() != null) {
			WfProcessDefinitionSmartDB binderInfo = pdef.getBinderInfo();
			WfIndividualSmartDB individualSmartDB = binderInfo.getIndividualSmartDB();
			if (targetPVarName.equals(individualSmartDB.getTargetPVarName())) {
				return individualSmartDB.getBinder();
			}
		}

		// Otherwise the first create-document robot, in activity list order, whose variable
		// matches supplies the binder; if none matches, the result is null.
		for (WfActivityDefinition<?> act: pdef.getActivityUnmodifiableList()) {

			if (!(act.getIndividualActivity() instanceof WfActivity_CreateDocumentRobot)) continue;
			WfActivity_CreateDocumentRobot robot = (WfActivity_CreateDocumentRobot) act.getIndividualActivity();

			String p = robot.getTargetPVarName();
			if (targetPVarName.equals(p)) return robot.getBinder();
		}
		return null;
	}

	@Override
	public ActionForward struts_operationButton(WorkflowContext context, ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		// Without a linked document the button behaves exactly like a plain simple task.
		if (StringUtils.isBlank(this.getTargetPVarName())) {
			return super.struts_operationButton(context, mapping, form, request, response);
		}
		else {
			try {
				BinderRecord r = getTargetRecord(context);

				// A missing record is an error when the variable is bound to an internal document.
				// Otherwise the task shows a warning and falls back to the simple task button.
				if (r == null) {
					WfProcessDefinitionManager pMan = new WfProcessDefinitionManager();
					if (Validations.getPVarAndDocumentInfo(pMan.loadFacade(context.getStartedProcess().getProcessDefinition()), this.getTargetPVarName()) != null) {
						throw new ActionErrorException("Document.message.noDocument", "BRD");
					} else {
						request.setAttribute("taskWarningMessage", new HibikiMessageTool().get("Document.message.noDocument", "BRD"));
						return super.struts_operationButton(context, mapping, form, request, response);
					}
				}

				// Forwards to the document update action with the process id and the record's own
				// query parameters. Null is returned because the forward has already produced the
				// response.
				request.getRequestDispatcher("/WfDocument.do?func=update&processId=" + context.getStartedProcess().getId() + "&" + r.getUrl()).forward(request, response);
				return null;
			}
			catch (RuntimeException e) {
				// Runtime exceptions, including the ActionErrorException above, pass through
				// unchanged; checked exceptions from the forward are wrapped.
				throw e;
			}
			catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	@Override
	public void fromBean(Map<String, Object> bean) {
		super.fromBean(bean);
		// Replaces `data` with the sub-map that `toBean` stored under this class name, so the bean
		// must contain that entry.
		data = (Map<String, Object>) bean.get(WfActivity_DocumentTask.class.getName());
		layoutBlockSettings = ClassCastForActionFormMapUtils.mapValueClassCast((Map<String, String>) data.get("layoutBlockSettings"));
		externalDocumentSettings = (String) data.get("externalDocumentSettings");
		// An absent list becomes a new empty list, so add, delete and validate can rely on a
		// non-null list.
		mustInputCheckSettings = (List<MustInputCheckSetting>) data.get("mustInputCheckSettings");
		if (mustInputCheckSettings == null) {
			mustInputCheckSettings = Lists.newArrayList();
		}
	}

	@Override
	public Map<String, Object> toBean() {
		final Map<String, Object> result = super.toBean();
		// Fields are copied into `data` on every call. The same map instance is then put into the
		// result, so it is shared with the returned bean.
		data.put("layoutBlockSettings", layoutBlockSettings);
		data.put("externalDocumentSettings", externalDocumentSettings);
		data.put("mustInputCheckSettings", mustInputCheckSettings);
		result.put(WfActivity_DocumentTask.class.getName(), data);
		return result;
	}

	/**
	 * ブロックIDに対応する権限設定をレイアウトブロックに反映する。
	 * @see WfActivity_DocumentTask#adjustLayoutBlockPermissions_InternalDocument(FormBlock)
	 */
	public void adjustLayoutBlockPermissions_InternalDocument(WfStartedActivity ins, FormBlock block) {
		// Delegates to the block-only overload, so the result depends only on the block id and the
		// stored settings.
		this.adjustLayoutBlockPermissions_InternalDocument(block);
	}

	/**
	 * ブロックIDに対応する権限設定をレイアウトブロックに反映する。
	 * @see WfActivity_DocumentTask#adjustLayoutBlockPermissions_InternalDocument(FormBlock)
	 */
	public void adjustLayoutBlockPermissions_InternalDocumentReceipt(WfStartedExecutingRow row, FormBlock block) {
		this.adjustLayoutBlockPermissions_InternalDocument(block);
	}

	/**
	 * 権限設定に従い、編集/閲覧権限の無いフィールドやテーブル行を非表示にする
	 */
	@Deprecated
	public void adjustLayoutBlockPermissions_InternalDocument(FormBlock block) {
		// The id is turned into a string because the settings map is keyed by strings.
		String id = String.valueOf(block.getId());
		String setting = this.layoutBlockSettings.get(id);
		_adjustLayoutBlockPermissions_InternalDocument(block, setting);
	}

	protected void _adjustLayoutBlockPermissions_InternalDocument(FormBlock block, String setting) {
		AbstractBlock ab = block instanceof AbstractBlock ? (AbstractBlock) block : null;

		// Null or inherit leaves every flag, group and filter on the block untouched.
		if (setting == null || WfActivity_DocumentTask.PERMISSION_INHERIT.equals(setting)) {
			// SmartDBの設定をそのまま使う
		}
		else if (WfActivity_DocumentTask.PERMISSION_NONE.equals(setting)) {
			// Restricting both edit and view with empty group lists and cleared condition filters
			// hides the block from everyone.
			block.setRestrictEditFlag(true);
			block.setRestrictViewFlag(true);
			block.setEditableGroups("");
			block.setViewableGroups("");
			if (ab != null) {
				ab.setEditableConditionFilter(null, false, null);
				ab.setViewableConditionFilter(null, false, null);
			}
		}
		else {
			// Display control is switched off for every non-none, non-inherit value, including
			// unsupported ones, before the value is examined.
			if (ab != null) ab.setDisplayControll(false);

			// Read-only restricts editing to no groups, keeps the edit condition filter, and opens
			// viewing by clearing the view restriction and its filter.
			if (WfActivity_DocumentTask.PERMISSION_READ_ONLY.equals(setting)) {
				block.setRestrictEditFlag(true);
				block.setEditableGroups("");
				block.setRestrictViewFlag(false);
				if (ab != null) ab.setViewableConditionFilter(null, false, null);
			}
			else if (WfActivity_DocumentTask.PERMISSION_READ_WRITE.equals(setting)) {
				// Read-write lifts both restrictions and clears both condition filters; the
				// existing group lists are left as they are.
				block.setRestrictEditFlag(false);
				block.setRestrictViewFlag(false);
				if (ab != null) {
					ab.setEditableConditionFilter(null, false, null);
					ab.setViewableConditionFilter(null, false, null);
				}
			}
			else {
				log.warn("unsupported layout block permission setting " + setting + " for layout block " + block.getId());
			}
		}
	}

	/**
	 * Returns null for invisible blocks so that `grep` in `getTargetLayoutBlocks` leaves them out;
	 * visible blocks are returned as they are.
	 */
	private static final ObjectFilterCondition<FormBlock, FormBlock> skipMetaBlock = new ObjectFilterCondition.AbstractFilterCondition<FormBlock, FormBlock>() {
		@Override
		public FormBlock filter(FormBlock in) {
			if (in.isInvisibleBlock()) return null;
			else return in;
		}
	};

	@Override
	public void validate(WorkflowDefinitionContext context, Validator validator) {
		super.validate(context, validator);
		final String target = this.getTargetPVarName();
		if (!StringUtils.isBlank(target)) {
			try {
				// A failed variable check is recorded as a field error on `targetPVarName` instead
				// of being thrown, so validation goes on to the must-input settings.
				Validations.checkPVar(context, target, "brd_doc");
			}
			catch (ActionErrorException e) {
				validator.putError("targetPVarName", e.getKey(), e.getBundle(), e.getError().getValues());
			}
		}
		try {
			//バインダーが内部設定にならない場合、特殊設定はすべて無効となる。
			validateMustInputCheckSettings(context, validator);
		}
		catch (Exception e) {
			// Checked exceptions from binder or form access are wrapped.
			throw new RuntimeException(e);
		}
	}

	private void validateMustInputCheckSettings(final WorkflowDefinitionContext context,
			final Validator validator) throws Exception {
		// With no settings there is nothing to check, and the binder is never loaded.
		if (mustInputCheckSettings.isEmpty()) return;
		WfProcessDefinitionFacade facade = context.getProcessDefinitionFacade();
		// When the variable is not an internal document, all settings are discarded and no errors
		// are reported.
		if (!isInternalDocument(facade)) {
			//内部文書以外が選択されている場合設定値を全て無視する。
			mustInputCheckSettings.clear();
			return;
		}
		Binder binder = getTargetBinder(facade);
		// Item ids and filter ids from the binder's form serve as the reference sets for pruning
		// the settings below.
		Map<Integer, FormItem> itemMap = binder.getSmartCabinet().getForm().getItemMap();
		Map<Integer, DataFilter> filterMap = SmartdbUtil.getFiltersMapWithoutDelTypeRecord(binder.getSmartCabinet());
		List<String> buttonNames = Lists.newArrayList();
		// Only non-blank button names count, so a setting that names a blank button is always
		// treated as unmatched.
		for (HandleButton button : getHandleButtons()) {
			if (StringUtils.isBlank(button.getButtonName())) continue;
			buttonNames.add(button.getButtonName());
		}
		int i=0;
		for (MustInputCheckSetting setting : mustInputCheckSettings) {
			String buttonName = setting.getButtonName();
			// An unknown button name is cleared, and an empty required property keyed by position
			// is checked. For example, the first setting produces an error on
			// `mustInputCheckSettings_handleButtonName0`.
			if (!buttonNames.contains(buttonName)) {
				setting.setButtonName(null);
				Validator.StringProperty property = validator.createStringProperty(
						"mustInputCheckSettings_handleButtonName" + i, null);
				property.checkNotEmpty();
			}
			List<Integer> itemIds = setting.getItemIds();
			// Removes item ids that no longer exist in the form. For example, with ids [3, 7] and
			// only item 3 left in the form, [3] remains; if neither exists, the list is empty and
			// `mustInputCheckSettings_item` plus the index is flagged.
			for (Iterator<Integer> iterator = itemIds.iterator(); iterator.hasNext();) {
				if (!itemMap.containsKey(iterator.next())) {
					iterator.remove();
				}
			}
			if (itemIds.isEmpty()) {
				Validator.StringProperty property = validator.createStringProperty(
						"mustInputCheckSettings_item" + i, null);
				property.checkNotEmpty();
			}
			FilterCondition filterCondition = setting.getFilterCondition();
			List<Integer> filterIds = filterCondition.getFilterIdList();
			// Stale filter ids are removed silently, with no validation error.
			for (Iterator<Integer> iterator = filterIds.iterator(); iterator.hasNext();) {
				if (!filterMap.containsKey(iterator.next())) {
					iterator.remove();
				}
			}
			// The index advances for every setting, so error keys line up with list positions.
			i++;
		}
	}

	/**
	 * @return 文書が紐づいているかどうか。
	 */
	public boolean hasTargetDocument() {
		// Only checks that a variable name is set; it does not check whether a record or binder
		// exists.
		return StringUtils.isNotBlank(getTargetPVarName());
	}

	/**
	 * @param facade
	 * @return 内部文書が選択されているかどうか。
	 */
	public boolean isInternalDocument(WfProcessDefinitionFacade facade) {
		// True when `Validations` finds document information for the variable in this process
		// definition.
		return Validations.getPVarAndDocumentInfo(facade, getTargetPVarName()) != null;
	}

	/*
	 * 外部文書設定の編集可否。PERMISSION_READ_ONLY の場合は読み取り専用となる。
	 */
	private String externalDocumentSettings;

	public void setExternalDocumentSettings(String externalDocumentSettings) {
		this.externalDocumentSettings = externalDocumentSettings;
	}

	public String getExternalDocumentSettings() {
		return this.externalDocumentSettings;
	}

	/**
	 * 更新権限の有無を反映させるために、SmartFormの更新権限を設定し直す。 そして実際に更新権限を編集したかを返す。
	 */
	public boolean adjustLayoutBlockPermissions_ExternalDocument(
			WfStartedActivity ins, SmartForm form) {

		if (externalDocumentIsReadOnly(ins)) {
			// Every block from the full list, not just the displayed ones, loses edit rights; view
			// settings are unchanged. Returning true tells the caller the form was modified.
			for (FormBlock block : form.getBlockList().getList()) {
				block.setRestrictEditFlag(true);
				block.setEditableGroups("");
			}
			return true;
		}
		return false;
	}

	/**
	 * @return 外部文書が読み取り専用かどうか。
	 */
	public boolean externalDocumentIsReadOnly(WfStartedActivity ins) {
		// The document is read-only only when the setting equals PERMISSION_READ_ONLY; null or any
		// other value means editable.
		return WfActivity_DocumentTask.PERMISSION_READ_ONLY.equals(this.externalDocumentSettings);
	}

	/**
	 * 表示・更新権限の有無を反映させるために、SmartFormの表示・更新権限を設定し直す。 そして実際に更新権限を編集したかを返す。
	 */
	@Deprecated
	boolean adjustLayoutBlockPermissions_ExternalDocument(
			SmartForm form) {

		if (externalDocumentIsReadOnly()) {
			// Unlike the non-deprecated variant, this one also turns off display control on each
			// AbstractBlock.
			for (FormBlock block : form.getBlockList().getList()) {
				AbstractBlock ab = (block instanceof AbstractBlock ? (AbstractBlock) block
						: null);
				block.setRestrictEditFlag(true);
				block.setEditableGroups("");
				if (ab != null) {
					ab.setDisplayControll(false);
				}
			}
			return true;
		}

		return false;
	}

	/**
	 * @return true if the document in this task is read-only
	 */
	@Deprecated
	public boolean externalDocumentIsReadOnly() {
		return WfActivity_DocumentTask.PERMISSION_READ_ONLY.equals(this.externalDocumentSettings);
	}

	/**
	 * 紐付けられたドキュメントのSevice通知設定をアクティビティ実行開始時に送信する
	 * (ドキュメントが紐づいている場合)
	 */
	@Override
	public void startWaiting(Session session, WfStartedActivity activityIns) {
		super.startWaiting(session, activityIns);

		WfActivityDefinition actDef = activityIns.getActivityDefinition();
		WfIndividualActivity ind = actDef.getIndividualActivity();
		// Reads the task configured on the activity definition, so the notification uses that
		// instance's variable rather than this object's.
		if (!(ind instanceof WfActivity_DocumentTask)) return;
		WfActivity_DocumentTask task = (WfActivity_DocumentTask) ind;
		// Without a linked variable no notification is sent.
		if (!StringUtils.isNotBlank(task.getTargetPVarName())) return;
		// The record is null if the variable is unset or cannot be parsed; it is passed to
		// `notifyDocuments` as is.
		BinderRecord r = task.getTargetRecord(activityIns);
		LinkTables.notifyDocuments(session, activityIns, r);
	}

	@Override
	public void abort(WfStartedActivity activityIns) {
		super.abort(activityIns);
	}

	public List<MustInputCheckSetting> getMustInputCheckSettings() {
		return mustInputCheckSettings;
	}

	public void setMustInputCheckSettings(
			List<MustInputCheckSetting> mustInputCheckSettings) {
		this.mustInputCheckSettings = mustInputCheckSettings;
	}

	@Override
	protected boolean executeIndividualMethodForSubclass(String methodName,
			String optionParam, ActionMapping mapping,
			ActivityDefinitionForm adForm, HttpServletRequest request,
			HttpServletResponse response, WfProcessDefinitionFacade facade) {
		// Each handled method edits the settings list and then still falls through to the
		// superclass, which receives the same method name.
		if ("addMustInputCheckSetting".equals(methodName)) {
			addMustInputCheckSetting();
		} else if ("deleteMustInputCheckSetting".equals(methodName)) {
			// `optionParam` must be a decimal index within the list; otherwise `parseInt` or
			// `remove` throws.
			int index = Integer.parseInt(optionParam);
			deleteMustInputCheckSetting(index);
		}
		return super.executeIndividualMethodForSubclass(methodName, optionParam, mapping, adForm, request, response, facade);
	}

	private void addMustInputCheckSetting() {
		MustInputCheckSetting setting = new MustInputCheckSetting();
		mustInputCheckSettings.add(setting);
	}

	private void deleteMustInputCheckSetting(int index) {
		mustInputCheckSettings.remove(index);
	}

	@Override
	public void resetForStrutsForm(ActionMapping mapping,
			HttpServletRequest request) {
		super.resetForStrutsForm(mapping, request);
		// Grows the list to the submitted count so that Struts can bind indexed properties; it
		// never shrinks. For example, with a count of 3 and a current size of 1, two empty
		// settings are added.
		String countStr = request.getParameter("individual_mustInputCheckSettingCount");
		if (countStr != null) {
			int mustInputCheckSettingCount = Integer.parseInt(countStr);
			for (int i = mustInputCheckSettings.size(); i < mustInputCheckSettingCount; i++) {
				addMustInputCheckSetting();
			}
		}
	}

}
