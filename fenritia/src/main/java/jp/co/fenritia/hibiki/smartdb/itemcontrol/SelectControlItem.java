/*
 * Models one form item in a chain of select-option links: its id, its type descriptor, a stack of
 * parent trigger items, and an end flag for an item that has no further parents.
 * setParentTriggerItem(list, ...) fills the parent stack from the settings whose first target id
 * is this item. setSelectItemEndFlag walks up through the parents recursively and records the path
 * of ids in selectControlPathItemIds. When it reaches a trigger that no setting targets, it marks
 * that trigger as an end, then unwinds the path two ids at a time and passes each matching setting
 * to ItemControlUtil.executionSelectControl. beenExecutedSelectControlDataList is shared across
 * the whole recursion, so each setting is queued for execution at most once.
 */
package jp.co.fenritia.hibiki.smartdb.itemcontrol;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.smartcab.DataFilter;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormItemFinder;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItemData;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 選択肢連動ロジック用選択肢項目Bean
 *
 */
public class SelectControlItem {
	/**
	 * 親要素終端フラグ
	 */
	protected boolean isEndFlag = false;
	
	public String typeDescriptor;
	
	public int Id;
	
	/**
	 * コンストラクタ
	 * @param item
	 */
	public SelectControlItem(AbstractFormItem item) {
		// Only the id and the type descriptor are copied. The parent stack starts empty and the
		// end flag starts false.
		this.setId(item.getId());
		this.setTypeDescriptor(item.getTypeDescriptor());
	}
	/**
	 * 選択肢項目Id
	 * @return
	 */
	public int getId() {
		return Id;
	}

	public void setId(int id) {
		Id = id;
	}

	/**
	 * 選択肢項目レイアウト素材Type
	 * @return
	 */
	public String getTypeDescriptor() {
		return typeDescriptor;
	}

	public void setTypeDescriptor(String typeDescriptor) {
		this.typeDescriptor = typeDescriptor;
	}

	/**
	 * ロガー
	 */
	private static Log log = LogFactory.getLog(SelectControlItem.class);
	
	/**
	 * 親トリガー監視項目bean
	 */
	protected List<SelectControlItem> parentTriggerItem = new ArrayList<SelectControlItem>();

	
	/**
	 * 親要素終端フラグ取得
	 * @return
	 */
	public boolean isEndFlag() {
		return isEndFlag;
	}
	

	/**
	 * 親要素終端フラグ格納
	 * @param isEndFlag
	 */
	public void setEndFlag(boolean isEndFlag) {
		this.isEndFlag = isEndFlag;
	}
	
	/**
	 * 親トリガー監視項目Bean格納
	 * @param parentTriggerItem
	 */
	public void setParentTriggerItem(List<SelectControlItem> parentTriggerItem) {
		this.parentTriggerItem = parentTriggerItem;
	}

	/**
	 * 親トリガー監視項目Bean取得
	 * @return
	 */
	public List<SelectControlItem> getParentTriggerItem() {
		return parentTriggerItem;
	}
	
	
	/**
	 * 親トリガー監視項目Id群取得
	 * @return
	 */
	public List<Integer> getParentTriggerItemIds() {
		// Duplicate ids are skipped and first-appearance order is kept; for example, parents with
		// ids 5, 7, 5 give [5, 7].
		List<Integer> parentTriggerItemId = new ArrayList<Integer>();
		for (SelectControlItem item : this.getParentTriggerItem()) {
			if (!parentTriggerItemId.contains(item.getId())) {
				parentTriggerItemId.add(item.getId());
			}
		}
		
		return parentTriggerItemId;
	}
	
	/**
	 * 親トリガー監視項目Bean登録
	 * @param item
	 */
	public void pushParentTriggerItem(SelectControlItem item) {
		// Inserting at size() appends, so the list works as a stack with the most recently pushed
		// item at the end.
		parentTriggerItem.add(parentTriggerItem.size(), item);
	}

	/**
	 * 親トリガー監視項目Bean取出
	 * @return
	 */
	public SelectControlItem popParentTriggerItem() {
		// On an empty stack this returns null instead of throwing.
		if (parentTriggerItem.size() - 1 >= 0) {
			return parentTriggerItem.remove(parentTriggerItem.size() - 1);
		}
		
		return null;
	}
	
	/**
	 * 値格納を行った選択肢項目の親要素格納処理
	 * @param itemControlDataList
	 * @param cabinet
	 * @param selectControlPathItemIds
	 * @param dataRecord
	 */
	public void setParentTriggerItem(List<SelectControlData> itemControlDataList,
			SmartCabinet cabinet, List<Integer> selectControlPathItemIds, DataRecord dataRecord) {

		List<Integer> triggerItemIds = new ArrayList<Integer>();
		
		// Only the first target id of each setting is compared, so a setting with several targets
		// matches this item only through its first one.
		for (SelectControlData data : itemControlDataList) {
			//項目制御設定データ群の操作対象項目IDが自身と同一の場合は
			if (data.getTargetItemIds()[0] == this.getId()) {
				//トリガーIDのリストを作成
				for (int triId : data.getTriggerItemIds()) {
					if (!triggerItemIds.contains(triId)) {
						triggerItemIds.add(triId);
					}
				}
			}
		}
		
		for (int triggerItemId : triggerItemIds) {
			//トリガーIDの選択肢項目Beanを作成
			SelectControlItem parentItem = new SelectControlItem((AbstractFormItem) cabinet.getForm().findItem(triggerItemId));
			
			// Ids already on the stack are skipped, so calling this again does not push the same
			// parent twice.
			if (!this.getParentTriggerItemIds().contains(parentItem.getId())) {
				//選択肢項目Beanに親要素Beanとして登録
				this.pushParentTriggerItem(parentItem);
			}
		}
	}
	
	
	public List<SelectControlData> setSelectItemEndFlag(SelectControlItem item, SmartCabinet cabinet,
			Session session, List<SelectControlData> itemControlDataList,
			Map<String, List<Integer>> itemControlBlockIdsMap,
			List<SelectControlData> beenExecutedSelectControlDataList,
			List<Integer> availableItemIds, List<Integer> selectControlPathItemIds,
			Map<Integer, DataFilter> filterCacheMap, List<Map<String,String>> invalidSelectControlData,
			List<Map<String,String>> effectiveSelectControlData, List<Integer> effectiveTargetItemId,
			HttpServletRequest request, FormItemFinder formItemFinder, DataRecord data, DatabaseSession db, Account account) throws SmartCabinetException {
		
		// With no settings, nothing runs and the executed list comes back unchanged.
		if (itemControlDataList.size() <= 0) {
			return beenExecutedSelectControlDataList;
		}
		
		//実行対象の選択肢項目群
		List<Integer> targetItemIdRealTime = new ArrayList<Integer>();
		
		// Collects every id that some setting targets. A trigger missing from this list has no
		// parents of its own and is treated as an end.
		for (SelectControlData selectControlData : itemControlDataList) {
			if (!targetItemIdRealTime.contains(selectControlData.getTargetItemIds()[0])) {
				targetItemIdRealTime.add(selectControlData.getTargetItemIds()[0]);
			}
		}
		
		// Snapshot of the incoming path. Each parent iteration restores the path from it, because
		// the recursive call and the unwinding loop both change the shared list.
		List<Integer> tempRootPath = new ArrayList<Integer>();
		for (Integer pathItemId : selectControlPathItemIds) {
			tempRootPath.add(pathItemId);
		}

		for (SelectControlItem triItem : item.getParentTriggerItem()) {
			
			//終端要素が収まる余地を作る（前回のループで残っている可能性があるため）
			selectControlPathItemIds.clear();
			for (Integer pathItemId : tempRootPath) {
				selectControlPathItemIds.add(pathItemId);
			}
			
			// If the trigger is already on the path, the settings form a cycle, so a warning is
			// logged and the remaining parents are not processed.
			if (selectControlPathItemIds.contains(triItem.getId())) {
				log.warn("This is a Loop here, Loop setting is unusable!");
				break;
			}
			
			selectControlPathItemIds.add(triItem.getId());
			
			//終端要素でない場合、完成したループの各要素について親要素の再帰調査を行う＝これ以上の親要素がない場合、ループなし。
			
			
			if (!targetItemIdRealTime.contains(triItem.getId())) {
				triItem.setEndFlag(true);
				
				// The end flag is also set on the record's item data, because the executability
				// check below reads it from there and not from the bean.
				if (data.getData(triItem.getId()) != null) {
					((AbstractFormItemData)data.getData(triItem.getId())).setEndFlag(true);
				}
				
			}
			
			if (triItem.isEndFlag()) {
				// Unwinds the path in pairs. With path [10, 20, 30], where 30 is the end: the
				// first pass removes 30 and runs settings triggered by 30 that target 20; the
				// second removes 20 and handles target 10; it stops when only [10] is left.
				while (selectControlPathItemIds.size() >= 2) {
					
					List<SelectControlData> triggerItemSelectControlDataList = new ArrayList<SelectControlData>();
					
					//親要素Idを取得
					int parentItemId = selectControlPathItemIds.remove(selectControlPathItemIds.size() - 1);
					//対象要素Idを取得
					int targetItemId = selectControlPathItemIds.get(selectControlPathItemIds.size() - 1);
					
					for (SelectControlData controlData : itemControlDataList) {
						
						boolean isExecutable = true;
						List<Integer> triggerIds = new ArrayList<Integer>();
						
						for (Integer triggerItemId : controlData.getTriggerItemIds()) {
							triggerIds.add(triggerItemId);
							// A setting can run only when every trigger that has data in the
							// record carries the end flag. Triggers with no data in the record do
							// not block it.
							if (data.getData(triggerItemId) != null && !((AbstractFormItemData)data.getData(triggerItemId)).isEndFlag()) {
								isExecutable = false;
							}
						}
						
						if (triggerIds.contains(parentItemId) && controlData.getTargetItemIds()[0] == targetItemId && isExecutable) {
							// A setting already executed earlier in the recursion is skipped, so
							// it is not run again from another path.
							if (beenExecutedSelectControlDataList.contains(controlData)) {
								continue;
							}
							
							triggerItemSelectControlDataList.add(controlData);
							
							beenExecutedSelectControlDataList.add(controlData);
						}
						
					}
					
					
					//項目制御動作を実行
					ItemControlUtil.executionSelectControl(cabinet, session, triggerItemSelectControlDataList,
							itemControlBlockIdsMap, targetItemIdRealTime, availableItemIds,
							filterCacheMap, invalidSelectControlData, effectiveSelectControlData,
							effectiveTargetItemId, request, formItemFinder, data, db, account);
				}
			} else {

				// The trigger has parents of its own, so they are loaded and the walk recurses
				// with the trigger as the item, on the same path list that now ends with this
				// trigger.
				triItem.setParentTriggerItem(itemControlDataList, cabinet,
						selectControlPathItemIds, data);
				//再帰
				triItem.setSelectItemEndFlag(triItem, cabinet, session, itemControlDataList,
						itemControlBlockIdsMap, beenExecutedSelectControlDataList, availableItemIds,
						selectControlPathItemIds, filterCacheMap, invalidSelectControlData,
						effectiveSelectControlData, effectiveTargetItemId, request, formItemFinder, data, db, account);
			}
		}
		
		// Returns the same list that was passed in, now including the settings executed during
		// this walk.
		return beenExecutedSelectControlDataList;
	}
}
