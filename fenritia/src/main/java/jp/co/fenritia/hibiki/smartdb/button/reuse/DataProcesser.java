/*
 * Builds the record shown by the reuse button from two records: insertData, the new record
 * produced by the insert flow, and updateData, the source record. makeReuseData starts from the
 * new record and puts in the source data of each reusable item the account can see; then, when
 * auto-calculated items could be affected, it recalculates dynamic and calculated values.
 * updateSessionData writes the merged values into the session for the transaction. Callers set the
 * setting accessor and both records before makeReuseData, and read getReuseData or call
 * updateSessionData only after it.
 */
package jp.co.fenritia.hibiki.smartdb.button.reuse;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.smartdb.api.service.ServerService;
import jp.co.fenritia.hibiki.smartdb.graph.FormItemGraph;
import jp.co.fenritia.insuite.brd.DataRecordSelectorItem;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.service.SmartdbUtil;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.DataRecordSource;
import jp.co.fenritia.insuite.smartcab.DynaChangeableItem;
import jp.co.fenritia.insuite.smartcab.DynaChangeableTriggerItem;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.action.SetToSessionHandler;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItemData;
import jp.co.fenritia.insuite.smartcab.impl.ContainerData;
import jp.co.fenritia.insuite.smartcab.impl.ContainerItem;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordImpl;
import jp.co.fenritia.insuite.smartcab.impl.NullData;
import jp.co.fenritia.insuite.smartcab.impl.ReferenceUtil;
import jp.co.fenritia.insuite.smartcab.impl.dyna.DynaChangeHandler;

import org.apache.struts.action.ActionMessages;

public class DataProcesser {

	//insertデータとupdateデータを分けて保持し、複写データを作成する
	private SettingFileAccesser settingFileAccesser;
	private DataRecordImpl updateData;
	private DataRecordImpl insertData;
	private DataRecordImpl reuseData;
	/**
	 * Returns null until makeReuseData has run.
	 */
	public final DataRecordImpl getReuseData() {
		return reuseData;
	}
	public final void setInsertData(DataRecordImpl insertData){
		this.insertData = insertData;
	}
	public final void setUpdateData(DataRecordImpl updateData){
		this.updateData = updateData;
	}
	
	
	public void makeReuseData(Binder binder) throws Exception{
		SmartCabinet sc = binder.getSmartCabinet();
		// Only items in this outer list can be copied; reusable ids with no entry in the list are
		// skipped below.
		List<FormItem> itemList = ServerService.getOuterItemList(binder);
		Map<Integer, FormItem> itemMap = new HashMap<Integer, FormItem>();
		for (FormItem formItem : itemList) {
			itemMap.put(formItem.getId(), formItem);
		}
		Account account = SessionValidator.getRequestAccount();
		// This is an assignment, not a copy, so every putData on reuseData also changes the record
		// set through setInsertData.
		reuseData = insertData;
		for (int itemId : settingFileAccesser.getReuseItemKeys()) {
			FormItem item = itemMap.get(new Integer(itemId));
			if (item == null) {
				continue;
			}
			// An item the account cannot display in the source record is not copied, and the new
			// record's value is kept.
			if (! item.canDisplayIt(account, sc, updateData)) {
				continue;
			}
			FormItemData data = updateData.getData(itemId);
			if(data instanceof AbstractFormItemData){
				AbstractFormItemData d = (AbstractFormItemData)data;
				// Keeps the database, item and definition ids, sets the second signature value to
				// 0, and marks the data dirty.
				d.setSignature(d.getDatabaseId(), 0, d.getItemId(), d.getDefId());
				d.setDirtyFlag(true);
			}
			// Container data is merged with the new record's container only when both sides are
			// ContainerData.
			if (data instanceof ContainerData) {
				FormItemData insertItemData = insertData.getData(itemId);
				if (insertItemData instanceof ContainerData) {
					((ContainerData) data).setReuseData(sc.getDatabase(), item, (ContainerData) insertItemData, account);
				}
			}
			reuseData.putData(data);
		}
		
		// Recalculation runs if any non-reused item is auto-calculated, or if any list-type block
		// holds an auto-calculated item, because copied values can change those results.
		if (unReusableContainsDynaChangeableItem(binder, reuseData) || containsDynaChangeableItemInListTypeItem(binder)) {
			updateUnReusableDynaChangeableData(binder);
		}
	}
	
	private boolean unReusableContainsDynaChangeableItem(Binder binder, DataRecordImpl reuseData)throws BinderException {
			SmartCabinet sc = binder.getSmartCabinet();
			SmartForm smartForm = sc.getForm();
	
			// Returns on the first auto-calculated item; an empty non-reused set gives false.
			for (int itemId : settingFileAccesser.getUnReuseItemKeys()) {
				FormItem formItem = smartForm.findItem(itemId);
				if (ReferenceUtil.isAutoCalculateItem(formItem)) {
					return true;
				}
			}
			return false;
	}
	
	private boolean containsDynaChangeableItemInListTypeItem(Binder binder)throws BinderException {
			SmartCabinet sc = binder.getSmartCabinet();
			SmartForm smartForm = sc.getForm();
	
			for (FormBlock formBlock : smartForm.getBlockList().getList()) {
				String name = formBlock.getTypeDescriptor();
				// The block type must match this descriptor string exactly.
				if ("ListTypeLayoutBlock".equals(name)) {
					for (FormItem formItem : formBlock.getFormItems()) {
						if (ReferenceUtil.isAutoCalculateItem(formItem)) {
							return true;
						}
					}
				}
			}
			return false;
	}
	
	private void updateUnReusableDynaChangeableData(Binder binder)throws BinderException {
		SmartCabinet sc = binder.getSmartCabinet();
		SmartForm smartForm = sc.getForm();
		HashMap<FormItem, Object> currentValueMap   = new HashMap<FormItem, Object>();
		HashMap<FormItem, Object> lookupValueMap = new HashMap<FormItem, Object>();

		// Sets the selector flag on every reusable item that selects data records, before anything
		// is recalculated.
		for (int itemId : settingFileAccesser.getReuseItemKeys()) {
			FormItem formItem = smartForm.findItem(itemId);
			if (formItem instanceof DataRecordSelectorItem) {
				((DataRecordSelectorItem)formItem).setDirtyFlag(sc.getDatabase());
			}
		}

		for (int itemId : settingFileAccesser.getAllItemKeys()) {
			FormItem item = smartForm.findItem(itemId);
			if (item == null) {
				continue;
			}
			// Only outer simple items are added to the value maps that the recalculation reads.
			if (! SmartdbUtil.isOuterSimpleItem(item)) {
				continue;
			}
			FormItemData data = reuseData.getData(item.getId());
			if (data != null) {
				if (item instanceof DynaChangeableTriggerItem) {
					if (! (data instanceof NullData)) {												//NullData(未コピー対象項目)は対象外とする
						currentValueMap.put(item, ((DynaChangeableTriggerItem) item).genericValueOf(data));
					}
				}
					
				// Lookup sources pass their raw data, while trigger items pass a generic value.
				if (item instanceof DataRecordSource) {
					lookupValueMap.put(item, data);
				}		
			}
			
		}

		Account account = SessionValidator.getRequestAccount();
		// Dynamic parameters stay set for the list-block and graph recalculations and are cleared
		// at the end of the method.
		DynaChangeHandler.setDynaParams(sc, reuseData,account);
		for (FormBlock formBlock : smartForm.getBlockList().getList()) {
			if (! SmartdbUtil.isListTypeBlock(formBlock)) {
				continue;
			}
			// List-type blocks are treated as ContainerItem, and each block is recalculated with
			// the merged record and the two value maps.
			ContainerItem containerItem = (ContainerItem) formBlock;
			try {
				containerItem.calculateDynaChangeableItems(true, account, null, sc, 0, null, reuseData, currentValueMap, lookupValueMap, true ,true, null);
			} catch (Exception e) {
				//ignore
			}
		}

		FormItemGraph graph = sc.getGraph();
		if (graph != null) {
			try{
				FormItemGraph calTargetGraph = graph.getSubGraphByEndVertices(null);
				// Cyclic items are removed before the calculation order is requested, so that an
				// order can be produced.
				if (calTargetGraph.detectCycles()) {
					calTargetGraph.deleteCyclicItems();
				}
				List<FormItem> calSortList = calTargetGraph.getCalculateOrderList();
				
				// Keeps the calculation order but limits it to non-reused items; reused items keep
				// their copied values.
				List<FormItem> calTagetItemList = Lists.newArrayList(Iterators.filter(calSortList.iterator(), new Predicate<FormItem>(){
					public boolean apply(FormItem input) {
						return settingFileAccesser.getUnReuseItemKeys().contains(input.getId());
					}
				}));
				
				// The same result map is passed to each calculation in order, so later items are
				// calculated after the items before them.
				Map resultMap = new HashMap();
				for (FormItem item : calTagetItemList) {
					if (! ReferenceUtil.isAutoCalculateItem(item)) {
						continue;
					}
					if (! SmartdbUtil.isOuterSimpleItem(item)) {
						continue;
					}
					FormItemData data = ((DynaChangeableItem)item).getDynamicChangeResult(sc, 0, null, currentValueMap, lookupValueMap, resultMap, true);
					// Each calculated result replaces that item's data in the merged record.
					reuseData.putData(data);
				}
			} catch (Throwable e) {
				//例外は握りつぶす
			}
		}
		DynaChangeHandler.clearParams();
	}
	/**
	 * Non-reused items are handled first: each gets a postLoad event for the transaction with its
	 * merged data, and then reads its own values from the request parameters. Reused items then
	 * get only the postLoad event, with their copied data.
	 */
	public void updateSessionData(String transcationId, Binder binder,HttpServletRequest request, ActionMessages actionMessages)throws Exception {
		SmartCabinet sc = binder.getSmartCabinet();
		SmartForm smartForm = sc.getForm();
		
		HttpFormParameters param = HttpFormParameters.create(request, actionMessages);
	
		//最初に複写しない項目をリクエストセッションパラメーターにセットする
		SmartDatabase database = sc.getDatabase();
	
		for (int itemId : settingFileAccesser.getUnReuseItemKeys()) {
			// Each non-reused id must resolve to an item, since the item is used directly below.
			FormItem item = smartForm.findItem(itemId);
			FormItemData data = reuseData.getData(item);
			SetToSessionHandler eventHandler = new SetToSessionHandler(transcationId);
			//データを取り出す、セッションキーにデータをセットする
			if (eventHandler != null) {
				eventHandler.fireEvent("postLoad", item, data);
			}
			item.parseHttpFormParameters(param, database, false);
		}
		//次にデータをコピーするデータをリクエストセッションパラメーターにセットする
		for (int itemId : settingFileAccesser.getReuseItemKeys()) {
			FormItem item = smartForm.findItem(itemId);
			FormItemData data = reuseData.getData(itemId);
			SetToSessionHandler eventHandler = new SetToSessionHandler(transcationId);
			//データを取り出す、セッションキーにデータをセットする
			if (eventHandler != null) {
				eventHandler.fireEvent("postLoad", item, data);
			}
		}
	
	}
	//設定ファイルアクセサをセットする
	public void setSettingFileAccesser(SettingFileAccesser settingFileAccesser){
		this.settingFileAccesser = settingFileAccesser;
		
	}
}
