package jp.co.fenritia.insuite.brd.action;

import com.google.common.collect.Lists;

import java.io.File;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.audit.AuditBean;
import jp.co.fenritia.hibiki.audit.AuditConfig;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.hibiki.smartdb.api.service.ServerService;
import jp.co.fenritia.hibiki.smartdb.doclike.DocumentLikeBean;
import jp.co.fenritia.hibiki.smartdb.doclike.DocumentLikeUtils;
import jp.co.fenritia.hibiki.smartdb.docread.DocumentReadDAO;
import jp.co.fenritia.hibiki.smartdb.docread.DocumentReadDefinition;
import jp.co.fenritia.hibiki.smartdb.docread.DocumentReadUtils;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.form.DocumentForm;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.brd.service.ItemControlService;
import jp.co.fenritia.insuite.brd.service.SmartdbUtil;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.CAB;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetManager;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.ValueCheckControlTargetItem;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItemData;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordImpl;
import jp.co.fenritia.insuite.smartcab.impl.DynaChangeableLabelItem;
import jp.co.fenritia.insuite.smartcab.impl.NullData;
import jp.co.fenritia.insuite.smartcab.impl.ReferenceUtil;
import jp.co.fenritia.insuite.smartcab.impl.SmartDatabaseImpl;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.utils.DateUtil;
import jp.co.fenritia.insuite.system.velocity.ExtensionPointTool;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DocumentAction extends _BRDDispatchAction {

	private static Log log = LogFactory.getLog(DocumentAction.class);

	private static SmartCabinetManager smartCabinetManager = CAB.getInstance().getSmartCabinetManager();

	/**
	 * 画面上に表示するために、SmartCabinetを計算結果のJSONArrayに変更する
	 * @param resultMapForCabinet 計算対象とそのキャビネット
	 * @param resultMapForItemData 計算対象とその計算結果
	 * @return 計算結果をJSONArrayにまとめる
	 * @throws Exception
	 */
	public JSONArray convertDynaJSONArray(Map<FormItem,Long> resultMapForCabinet, Map<FormItem, FormItemData> resultMapForItemData) throws Exception {
		//抽象計算項目とそのキャビネット
		JSONArray dynaCalculateItemList = new JSONArray();
		for(FormItem dynaItem : resultMapForItemData.keySet()) {
			JSONObject jsonDynaItem = new JSONObject();
			// Every key of resultMapForItemData needs an entry in resultMapForCabinet, because
			// unboxing a missing entry to long throws NullPointerException.
			long cabinetId = resultMapForCabinet.get(dynaItem);
			SmartCabinet cabinet = smartCabinetManager.getCabinetFactory().loadCabinet(cabinetId);
			// The label branch is tested first, so a label item that is also auto-calculated is
			// sent as a plain string. Null or NullData values, and items in neither branch, still
			// add an empty object at the put below.
			if (dynaItem instanceof DynaChangeableLabelItem && resultMapForItemData.get(dynaItem) != null && !(resultMapForItemData.get(dynaItem) instanceof NullData)){
				jsonDynaItem.put("binderId", getBinderId(cabinet));
				jsonDynaItem.put("itemName", dynaItem.getHtmlFormName(cabinetId));
				jsonDynaItem.put("value", resultMapForItemData.get(dynaItem).toString());
			} else if (ReferenceUtil.isAutoCalculateItem(dynaItem) && resultMapForItemData.get(dynaItem) != null){
				jsonDynaItem.put("binderId", getBinderId(cabinet));
				jsonDynaItem.put("itemName", dynaItem.getHtmlFormName(cabinetId));
				JSONObject json = resultMapForItemData.get(dynaItem).toJSONObject();
				// When toJSONObject returns null, the entry keeps only binderId and itemName.
				if (json != null) {
					jsonDynaItem.put("jsonDataStr", json);
					jsonDynaItem.put("itemtype", dynaItem.getTypeDescriptor());
					// Auto-calculated items must extend AbstractFormItem, or this cast throws
					// ClassCastException.
					jsonDynaItem.put("allowEdit", ((AbstractFormItem)dynaItem).isAllowEdit());
				}
			}
			dynaCalculateItemList.put(jsonDynaItem);
		}

		return dynaCalculateItemList;
	}

	private String getBinderId(SmartCabinet cabinet) {
		// The binder ID is the last "_"-separated part of the table name; "brd_data_42" gives
		// "42", and a name without "_" is returned whole.
		String[] arr = cabinet.getDatabase().getTableName().split("_");
		return arr[arr.length - 1];
	}

	/**
	 * 取得選項與動態項目設定項目值、
	 *
	 */
	public Map<String, List<?>> getItemControlData(HttpServletRequest request, DataRecordImpl dataRecord, Binder binder)
			throws BinderException{
		Map<String, List<?>> itemControlData = new HashMap<>();
		Account account = SessionValidator.getAccount(request);
		Session session = SessionValidator.getRequestSession();
		boolean itemControlSwitch = false;
		String binderBase = Application.getHibikiApplication().getDataDirectory() + "/" + binder.getBaseDirectory() + "/";
		File dir = new File(binderBase);
		File[] files = dir.listFiles();
		for (File file : files){
			if(file.isFile() && (file.getName().endsWith(".display.icd") ||
					file.getName().endsWith(".mustInput.icd") ||
					file.getName().endsWith(".valueCheck.icd") ||
					file.getName().endsWith(".select.icd") )){
				itemControlSwitch = true;
				break;
			}
		}

		// Item control runs when any of the four .icd files exists in the binder directory or when
		// dynamicMustInputControlDatas is already on the request.
		if( itemControlSwitch || request.getAttribute("dynamicMustInputControlDatas") != null){
			SmartCabinet cabinet = binder.getSmartCabinet();
			SmartForm smartForm = cabinet.getForm();
			List<Integer> blockIds = new ArrayList<Integer>();
			for(FormBlock block : smartForm.getBlockList().getList()){
				blockIds.add(block.getId());
			}

			Map<String, List<Integer>> triggerItemControlBlockIdsMap = new HashMap<>();
			if(request.getAttribute("triggerItemList") != null){
				List<Integer> triggerItemIdList = new ArrayList<Integer>();
				for(String triggerItemName : (List<String>)request.getAttribute("triggerItemList")){
					// Trigger names have the form "i" + database ID + "_" + item ID, so index 1 is
					// the item ID; "i7_15" gives 15.
					triggerItemIdList.add(Integer.valueOf(triggerItemName.split("_")[1]));
				}
				triggerItemControlBlockIdsMap = getItemControlBlockList(request, null, cabinet, session, dataRecord, account, blockIds, triggerItemIdList);
				getItemValueControlData(request, null, cabinet, session, dataRecord, account, triggerItemControlBlockIdsMap, triggerItemIdList);
			}else{
				triggerItemControlBlockIdsMap = getItemControlBlockList(request, null, cabinet, session, dataRecord, account, blockIds);
				getItemValueControlData(request, null, cabinet, session, dataRecord, account, triggerItemControlBlockIdsMap);
			}
			//表示/非表示処理対象データ
			List<Integer> showBlockIds = triggerItemControlBlockIdsMap.get("showBlockIds");
			List<Integer> hideBlockIds = triggerItemControlBlockIdsMap.get("hideBlockIds");
			List<Integer> clearFlagIsTrueBlockIds = triggerItemControlBlockIdsMap.get("clearFlagIsTrueBlockIds");
			//必須項目IDと未必須項目IDからテンプレート項目Idを削除する
			List<String> mustInputItemIds = new ArrayList<>();
			List<String> notMustInputItemIds = new ArrayList<>();
			List<String> tempMustInputItemIds = (List<String>) request.getAttribute("mustInputItemIds");
			List<String> tempNotMustInputItemIds = (List<String>) request.getAttribute("notMustInputItemIds");
			Map<String, ValueCheckControlTargetItem> valueCheckControlTargetItemMap = (Map<String, ValueCheckControlTargetItem>)request.getAttribute("valueCheckControlTargetItemMap");
			// valueCheckControlTargetItemMap must already be on the request here, because it is
			// read without a null check.
			List<ValueCheckControlTargetItem> valueCheckControlTargetItems = (List) valueCheckControlTargetItemMap.get("effectiveValueCheck");
			List<ValueCheckControlTargetItem> notValueCheckControlTargetItems = (List) valueCheckControlTargetItemMap.get("invalidValueCheck");
			if(tempMustInputItemIds != null && tempMustInputItemIds.size() > 0){
				for(String mustInputItemId : tempMustInputItemIds){
					int itemId = Integer.valueOf(mustInputItemId.split("_")[1]);
					// Items whose form-level must-input flag is 1 are left out, so the lists hold
					// only items whose must-input state comes from item control.
					if(smartForm.findItem(itemId).getMustInputFlag() != 1 ){
						mustInputItemIds.add(mustInputItemId);
					}
				}
			}
			if(tempNotMustInputItemIds != null && tempNotMustInputItemIds.size() > 0){
				for(String notMustInputItemId : tempNotMustInputItemIds){
					int itemId = Integer.valueOf(notMustInputItemId.split("_")[1]);
					if( smartForm.findItem(itemId).getMustInputFlag() != 1){
						notMustInputItemIds.add(notMustInputItemId);
					}
				}
			}
			// Select-control lists are added only for display requests; for doInsert, doUpdate and
			// checkin those two keys are absent from the result.
			if(!"doInsert".equals(request.getAttribute("func")) && !"doUpdate".equals(request.getAttribute("func")) && !"checkin".equals(request.getAttribute("func"))){
				List<Map<String, String>> invalidSelectControlDataList =
						(List<Map<String, String>>)((Map) request.getAttribute("selectControlTargetItemOptionMap")).get("invalidSelectControlDataList");
				List<Map<String, String>> effectiveSelectControlDataList =
						(List<Map<String, String>>)((Map) request.getAttribute("selectControlTargetItemOptionMap")).get("effectiveSelectControlDataList");

				itemControlData.put("selectControlTargetItems", effectiveSelectControlDataList);
				itemControlData.put("notSelectControlTargetItems", invalidSelectControlDataList);
			}

			// These values are null when the block map lacks the matching key.
			itemControlData.put("hide", hideBlockIds);//非表示処理対象データ
			itemControlData.put("show", showBlockIds); //表示処理対象データ
			itemControlData.put("mustInputItemIds", mustInputItemIds);//必須制御項目
			itemControlData.put("notMustInputItemIds", notMustInputItemIds);//未必須制御項目
			itemControlData.put("valueCheckItems", valueCheckControlTargetItems);//値チェック制御項目
			itemControlData.put("notValueCheckItems", notValueCheckControlTargetItems);//値未チェック制御項目
			itemControlData.put("clearFlag", clearFlagIsTrueBlockIds);//クリア項目
		}
		return itemControlData;
	}

	private void setReadingStatus(HttpServletRequest request, Binder binder, DataRecord data, Account account)
			throws BinderException {
		SmartCabinet cabinet = binder.getSmartCabinet();
		if (cabinet == null || !DocumentReadUtils.isReadingEnabled(cabinet.getForm())) {
			return;
		}

		DocumentReadDefinition readDefns = DocumentReadUtils.getReadDefns(cabinet);

		// validDays is parsed as an integer. With "30", a document last updated more than 30 days
		// ago gets no read status and no autoRead attributes.
		Date validDateBefore = DateUtil.addDate(
				new Date(), -Integer.valueOf(readDefns.getValidDays()));
		if (data.getLastUpdDate().before(validDateBefore)) {
			return; // Don't mark anything
		}

		int delay = 0;
		if (readDefns.isAutoRead() && StringUtils.isNotBlank(readDefns.getAutoReadSeconds())) {
			delay = Integer.valueOf(readDefns.getAutoReadSeconds());
		}
		request.setAttribute("autoRead", readDefns.isAutoRead());
		// Seconds become milliseconds, so "5" gives 5000. The delay is 0 when auto-read is off or
		// the setting is blank.
		request.setAttribute("autoReadDelayMills", delay * 1000); // delay in millisecs

		try {
			Date readDate = DocumentReadDAO.getReadDate(
					account.getId(), binder.getId(), data.getRecordId());
			boolean isRead = false;
			if (readDate != null) {
				// A read date makes the document read, unless unread-on-update is set. In that
				// case the read date must not be earlier than the last update, and an equal time
				// counts as read.
				if (!readDefns.isUnreadWhenDocUpdate()) {
					isRead = true;
				} else {
					if (!readDate.before(data.getLastUpdDate())) {
						isRead = true;
					}
				}
			}
			// On SQLException this attribute is never set, and the page still renders.
			request.setAttribute("readingStatus", isRead ? "read" : "unread");
		} catch (SQLException e) {
			// Log the error but don't raise one that stops displaying data.
			log.error(String.format(
					"Failed to set read/unread status for document, binder_id=%d, record_id=%d; ignored.",
					binder.getId(), data.getRecordId()), e);
		}
	}

	/**
	 * ドキュメントのいいね！一覧をリクエストに設定する。
	 * @param request
	 * @param binder
	 * @param data
	 * @param account
	 */
	private void setDocumentLikeList (HttpServletRequest request, Binder binder, DataRecord data, Account account) throws Exception {
		SmartCabinet cabinet = binder.getSmartCabinet();
		// キャビネットが無い、ドキュメントいいね！機能が無効化の場合、処理を終わる
		if (cabinet == null || !DocumentLikeUtils.isDocumentLikeEnabled(cabinet.getForm())) {
			return;
		}
		List<DocumentLikeBean> list = DocumentLikeUtils.getEnabledDocumentLike(binder, data.getRecordId(), account.getId());
		request.setAttribute("documentLikeList", list);
	}

	/**
	 * 標記為已讀(或未讀)。
	 *
	 */
	public ActionForward markReadingStatus(ActionMapping mapping, ActionForm _actionForm,
			HttpServletRequest request, HttpServletResponse response)
					throws Exception {

		Account account = SessionValidator.getAccount(request);
		Date now = new Date();

		DocumentForm actionForm = (DocumentForm) _actionForm;
		long binderId = actionForm.getBinderId();
		long recordId = actionForm.getRecordId();

		String status = request.getParameter("markAs");
		// Update read-date status
		int result;
		// A missing or unknown markAs value writes 0 and touches no data.
		if (StringUtils.equals(status, "read")) {
			// Update DocumentReadTable
			result = DocumentReadDAO.upsertReadDate(account.getId(), binderId, recordId, now);
		} else if (StringUtils.equals(status, "unread")) {
			// Delete record from DocumentReadTable
			result = DocumentReadDAO.deleteReadDate(account.getId(), binderId, recordId);
		} else {
			result = 0; // Invalid(?) currently
		}

		// Response status (either of "0" or "1" is expected)
		response.setContentType("text/plain");
		PrintWriter o = response.getWriter();
		o.format("%d", result);
		o.flush();
		// A null forward tells Struts the response has already been written.
		return null; // means "handled already"
	}

	protected void setItemControlBlockListMapToRequest(HttpServletRequest request,
			DatabaseSession db, SmartCabinet cabinet, Session session, DataRecord data, Account account){
		Map<String, List<Integer>> itemControlBlockListMap = new HashMap<>();
		SmartForm form = cabinet.getForm();
		List<Integer> blockIds = new ArrayList<Integer>();
		for(FormBlock block : form.getBlockList().getList()){
			blockIds.add(block.getId());
		}
		itemControlBlockListMap = getItemControlBlockList(request, db, cabinet, session, data, account, blockIds);
		// The full map and its two lists are exposed separately, and allBlockIds is comma-joined,
		// for example "1,2,5".
		request.setAttribute("displayControlMap", itemControlBlockListMap);
		request.setAttribute("showBlockIds", itemControlBlockListMap.get("showBlockIds"));
		request.setAttribute("hideBlockIds", itemControlBlockListMap.get("hideBlockIds"));
		request.setAttribute("displayControlCabinetId",cabinet.getId());
		request.setAttribute("allBlockIds", StringUtils.join(blockIds, ","));
	}

	/**
	 * フォーム上の項目からトリガー項目を取得
	 * @param cabinet SmartCabinet
	 * @return List<String> トリガー項目名（"i" + データベースID + "_" + 項目ID）
	 */
	protected List<String> getTriggerItemList(SmartCabinet cabinet){
		List<String> triggerItemIdWithDBId = new ArrayList<String>();
		List<Integer> triggerIds = getTriggerItemIds(cabinet);
		if(triggerIds != null && triggerIds.size() > 0){
			for(Integer id : triggerIds){
				// For database 7 and item 15 the name is "i7_15", the format the item-control code
				// splits on "_".
				triggerItemIdWithDBId.add("i" + cabinet.getDatabase().getId() + "_" + id);
			}
		}
		return triggerItemIdWithDBId;
	}

	private String getDyanItemValueKey(String transactionId) {
		//セッションに格納するキーを生成
		String dynaItemValueKey = String.format("%s_dynaItemValue", transactionId);
		return dynaItemValueKey;
	}

	/**
	 * 画面上の「動的制御」メッセージを設定する
	 *
	 */
	public void setDyanMessageToSession(DataRecord dataRecord, Binder binder, DocumentForm actionForm, Session session, HttpServletRequest request) throws
			BinderException, Exception {
		// The dynamic values are stored in the session only when some ItemControlService reports a
		// control definition for this cabinet.
		if (hasAvailableItemControl(request, binder.getSmartCabinet())) {
			JSONArray dynaItemListJSON = convertDynaJSONArray(
					getResultMapForCabinetId(dataRecord, binder),
					getResultMapForItemData(dataRecord, binder));
			String dynaItemValueKey = getDyanItemValueKey(actionForm.getTransactionId());
			session.setAttribute(dynaItemValueKey, dynaItemListJSON.toString());
		}
	}

	private boolean hasAvailableItemControl(HttpServletRequest request, SmartCabinet cabinet) {
		boolean hasAvailableItemControl = false;
		// Without a request, no service is consulted and the result is false.
		if (request == null) {
			return hasAvailableItemControl;
		}

		ExtensionPointTool tool = new ExtensionPointTool();
		tool.init(null);
		try {
			for (ItemControlService service : tool.getInstances(ItemControlService.class)) {
				if (service.hasAvailableLayoutBlockControlDef(cabinet)
						|| service.hasAvailableMustInputControlDef(cabinet)
						|| service.hasAvailableSelectControlDef(cabinet)
						|| service.hasAvailableValueCheckControlDef(cabinet)) {
					hasAvailableItemControl = true;
					break;
				}
			}
		} catch (Exception e) {
			// Any failure is logged by message only and treated as no item control.
			log.error(e.getMessage());
		}

		return hasAvailableItemControl;
	}

	protected void itemControlForDocumentUpload (SmartCabinet cabinet, Map<String, List<?>> itemControlMap, DataRecordImpl dataRecord, Binder binder) throws Exception {
		//クリアチェックを行う。チェックされた項目は、実際にクリアする。
		if (dataRecord != null) {
			List<Integer> clearItemIdList = Lists.newArrayList();

			for (Integer itemId : dataRecord.getItemIdList()){
				((AbstractFormItemData)dataRecord.getData(itemId)).itemControlUploadCheck(itemControlMap, dataRecord, cabinet, clearItemIdList);
			}
			// The document is reloaded and its dynamic items recomputed only when at least one
			// item was actually cleared.
			if (clearItemIdList.size() > 0) {
				new SmartdbUtil(SessionValidator.getRequestAccount()).loadDocument(binder, dataRecord).updateDynaItems();
			}

			// This pass runs after the recompute, so hidden-input errors are removed against the
			// updated record.
			for (Integer itemId : dataRecord.getItemIdList()){
				((AbstractFormItemData)dataRecord.getData(itemId)).removeHiddenHTMLInputError(dataRecord, cabinet);
			}
		}
	}

	public ActionForward doRecover(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		DocumentForm actionForm = (DocumentForm) form;
		long binderId = actionForm.getBinderId();
		// recordId comes from the request parameter rather than the form; a missing or non-numeric
		// value throws NumberFormatException.
		long recordId = Long.valueOf(request.getParameter("recordId"));

		//set audit values
		AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "DocumentRecover",
				"BRD");
		AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective, String.valueOf(binderId),
				"BRD");
		AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.target, String.valueOf(recordId),
				"BRD");

		Binder binder = BRD.getBinderFactory().loadBinder(binderId);
		Account account = SessionValidator.getRequestAccount();

		boolean binderLockFree = BinderService.singleton.checkBinderLock(request, binder, account);
		// When the binder is locked, the same forward is returned without an OK result being
		// recorded.
		if(!binderLockFree){
			return mapping.findForward("doRecover");
		}

		boolean canRecover = false;
		BinderAuthorityChecker bac = binder.getAuthorityChecker(account);
		if (bac.canManageDocument()) {
			canRecover = true;
		} else {
			SmartDatabaseImpl db = (SmartDatabaseImpl) binder.getSmartCabinet().getDatabase();
			DataRecord dataRecord = db.getLazyLoadingRecord(recordId, account, true);
			// Users without document management rights may recover only records that they deleted
			// themselves.
			if (dataRecord != null && dataRecord.isDeleted() && dataRecord.getDelAccountId() == account.getId()) {
				// only same user can recover
				canRecover = true;
			}
		}

		if(canRecover) {
			SmartDatabaseImpl db = ServerService.getDatabase(binderId);
			// The session is closed by try-with-resources, and commit is reached only if recover
			// returns normally.
			try (DatabaseSession session = Application.getHibikiApplication().getDatabaseSession()) {
				session.beginTransaction();
				db.recover(session, recordId, account);
				session.commit();
			}
		} else {
			ActionErrorException e = new ActionErrorException("Error.message.accessDenied", "BRD");
			// The exception is recorded in the audit values before it is thrown, so the denial is
			// logged with the request.
			AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.exception, e, "BRD");
			throw e;
		}
		AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "BRD");
		return mapping.findForward("doRecover");
	}
}
