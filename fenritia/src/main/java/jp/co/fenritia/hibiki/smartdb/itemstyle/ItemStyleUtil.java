/*
 * Works out per-record display styling for smart cabinet items. Each style rule's filters are
 * loaded, cached by filter id, and joined into one AND or OR criteria that is tested against a
 * record. Every displayed item a matching rule names gets that rule's decoration, unless an
 * earlier rule already styled it. Helpers list the available styles, convert integer ids to
 * strings, and add or order the common info items.
 */
package jp.co.fenritia.hibiki.smartdb.itemstyle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.smartcab.DataFilter;
import jp.co.fenritia.insuite.smartcab.DataFilterFactory;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemFinder;
import jp.co.fenritia.insuite.smartcab.FormItemFinderCriteria;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.impl.FormItemFinderCriteriaImpl;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import org.apache.commons.lang.StringUtils;

public class ItemStyleUtil {
	
	/**
	 * Returns decorations keyed by record id, then item id. Before styling, it appends the six
	 * common ids to displayItemIds, so the caller's list must be modifiable and gains those
	 * entries on every call.
	 */
	public static Map<Long, Map<String, ItemStyleDecoration>> getItemStyle(
			DatabaseSession db, SmartCabinet cabinet, Session session,
			List<ItemStyleData> styleList, List<DataRecord> dataRecordList, Account account,
			List<String> displayItemIds) throws SmartCabinetException {
		addCommonInfoItemIds(displayItemIds);
		Map<Long, Map<String, ItemStyleDecoration>> result = new HashMap<Long, Map<String,ItemStyleDecoration>>(dataRecordList.size());
		// One cache serves the whole record list, so a filter used by several styles or records is
		// loaded from the factory only once per call.
		Map<Integer, DataFilter> filterCacheMap = new HashMap<Integer, DataFilter>();
		for(DataRecord dataRecord : dataRecordList){
			result.put(dataRecord.getRecordId(), getItemStyle(db, cabinet, session,
					styleList, dataRecord, account, filterCacheMap, displayItemIds));
		}
		return result;
	}

	/**
	 * Single-record variant that takes integer item ids. It adds no common ids, so only the given
	 * form items can be styled, and its filter cache lasts for this call only.
	 */
	public static Map<String, ItemStyleDecoration> getItemStyle(
			DatabaseSession db, SmartCabinet cabinet, Session session,
			List<ItemStyleData> styleList, DataRecord record, Account account,
			List<Integer> displayItemIds) throws SmartCabinetException {
		Map<Integer, DataFilter> filterCacheMap = new HashMap<Integer, DataFilter>();
		return getItemStyle(db, cabinet, session, styleList, record, account,
				filterCacheMap, convertItemIdToString(displayItemIds));
	}

	/**
	 * Styles are tried in styleList order, and the first style that matches claims an item, so
	 * later styles never replace it.
	 */
	private static Map<String, ItemStyleDecoration> getItemStyle(DatabaseSession db, SmartCabinet cabinet,
			Session session,
			List<ItemStyleData> styleList, DataRecord record, Account account,
			Map<Integer, DataFilter> filterCacheMap,
			List<String> displayItemIds) throws SmartCabinetException {
		
		Map<String, ItemStyleDecoration> result = new HashMap<String, ItemStyleDecoration>();
		
		FormItemFinder formItemFinder = cabinet.getManager().getFormItemFinder();
		
		for(ItemStyleData itemStyle : styleList){
			// Result keys are all displayed ids, so equal sizes mean no later style can add
			// anything.
			if(result.size() == displayItemIds.size()){
				break;
			}

			FormItemFinderCriteria criteria = null;
			ItemStyleDecoration decoration = null;

			boolean matched = false;

			for(String itemId : itemStyle.getItemIds()){
				if(displayItemIds.contains(itemId) && !result.containsKey(itemId)){
					// The criteria are built lazily, only when the style names a displayed and
					// still unstyled item; a style touching none never loads its filters.
					if(criteria == null){
						criteria = getFormItemFinderCriteria(itemStyle, cabinet, session, 
									formItemFinder,filterCacheMap);
					}
					// The criteria do not depend on the item, so after the first match the record
					// is not tested again for this style, and on the first miss the style's
					// remaining items are skipped.
					if(matched || criteria.matches(db,record,account)){
						// One decoration object is shared by all items this style claims in this
						// record.
						if(decoration == null){
							decoration = getItemStyleDecoration(itemStyle);							
						}
						result.put(itemId, decoration);
						if(!matched) matched = true;
					}else{
						break;
					}
				}
			}
		}
		
		return result;
	}

	/**
	 * Rebuilt for every record and style; only the loaded DataFilter objects are reused through
	 * filterCacheMap.
	 */
	private static FormItemFinderCriteria getFormItemFinderCriteria(
			ItemStyleData itemStyle, SmartCabinet cabinet,
			Session session,
			FormItemFinder formItemFinder, Map<Integer, DataFilter> filterCacheMap)
			throws SmartCabinetException {
		FormItemFinderCriteria criteria = null;
		// A filter condition of 0 joins the filters with AND, and any other value joins them with
		// OR; for example, 1 makes a record match when any one filter matches.
		if(itemStyle.getFilterCondition() == 0){
			criteria = new FormItemFinderCriteriaImpl("AND");
		}else{		
			criteria = new FormItemFinderCriteriaImpl("OR");
		}
		
		DataFilter filter;
		DataFilterFactory factory = cabinet.getManager().getDataFilterFactory();
		for(int filterId : itemStyle.getFilterIds()){
			filter = filterCacheMap.get(filterId);
			if(filter == null){
				filter = factory.load(cabinet, filterId);
				filterCacheMap.put(filterId, filter);
			}
			FormItemFinderCriteria c = 
				(FormItemFinderCriteria) filter.getFormItemFilterCondition(formItemFinder,session,cabinet);
			criteria.addCondition(c);
		}

		return criteria;
	}

	private static ItemStyleDecoration getItemStyleDecoration(
			ItemStyleData itemStyle) {
		ItemStyleDecoration result = new ItemStyleDecoration();
		DecorationFormat format = itemStyle.getDecorationFormat();
		result.setFontSize(format.getFontSize());
		result.setFontStyle(format.getFontStyle());
		result.setFontWeight(format.getFontWeight());
		result.setFontStyleColor(format.getColor());
		result.setBackgroundColor(format.getBgColor());
		result.setTextDecoration(format.getTextDecoration());
		return result;
	}

	/**
	 * Keeps only the styles marked available and sorts them by their natural order; that order is
	 * the precedence getItemStyle applies when given this list.
	 */
	public static List<ItemStyleData> getAvailablItemStyleList(SmartCabinet cabinet) throws Exception{
		List<ItemStyleData> result = new ArrayList<ItemStyleData>();
		Map<Integer, ItemStyleData> allItemStyle = ItemStyleDAO.getAllItemStyleDataMap(cabinet);
		for(Map.Entry<Integer, ItemStyleData> entry : allItemStyle.entrySet()){
			if(entry.getValue().isAvailable()){
				result.add(entry.getValue());
			}
		}
		Collections.sort(result);
		return result;
	}

	/**
	 * A null input yields an empty map, and keys become decimal strings, so 12 becomes "12".
	 */
	public static Map<String, FormItem> convertTypeItemMap(
			Map<Integer, FormItem> itemMap) {
		Map<String, FormItem> sItemMap = new HashMap<String, FormItem>();
		if(itemMap != null){
			for(Integer itemId : itemMap.keySet()){
				sItemMap.put(String.valueOf(itemId), itemMap.get(itemId));
			}
		}
		return sItemMap;
	}

	public static List<String> convertItemIdToString(List<Integer> iIds) {
		List<String> sIds = new ArrayList<String>();
		if(iIds != null){
			for(Integer itemId : iIds){
				sIds.add(String.valueOf(itemId));
			}
		}
		return sIds;
	}

	public static void addCommonInfoItemIds(List<String> itemIds) {
		
		if(itemIds == null)return;
		
		itemIds.add("title");
		itemIds.add("recordId");
		itemIds.add("updDate");
		itemIds.add("updAccount");
		itemIds.add("regDate");
		itemIds.add("regAccount");
	}
	
	public static void addCommonInfoItems(Map<String, FormItem> sItemMap, SmartForm form){
		// The title entry is offered only when the form has a title item; otherwise the document
		// title item id is removed from the map.
		if(BinderService.singleton.getTitleItem(form) != null){
			CommonInfoItem docTitleItem = new CommonInfoItem("title", "ItemStyle.item.DocTitle");
			sItemMap.put(docTitleItem.getKey(),docTitleItem);
		}else{
			sItemMap.remove(Binder.DOCUMENT_TITLE_ITEM_ID);
		}

		CommonInfoItem updDateItem = new CommonInfoItem("updDate", "ItemStyle.item.UpdDate");
		sItemMap.put(updDateItem.getKey(),updDateItem);
		CommonInfoItem recordIdItem = new CommonInfoItem("recordId", "ItemStyle.item.RecordId");
		sItemMap.put(recordIdItem.getKey(),recordIdItem);
		CommonInfoItem updAccountItem = new CommonInfoItem("updAccount", "ItemStyle.item.UpdAccount");
		sItemMap.put(updAccountItem.getKey(),updAccountItem);
		CommonInfoItem regDateItem = new CommonInfoItem("regDate", "ItemStyle.item.RegDate");
		sItemMap.put(regDateItem.getKey(),regDateItem);				
		CommonInfoItem regAccountItem = new CommonInfoItem("regAccount", "ItemStyle.item.RegAccount");
		sItemMap.put(regAccountItem.getKey(),regAccountItem);
	}
	
	/**
	 * Builds a fixed order: recordId, then title only if present, then the four date and account
	 * ids, then the numeric ids. Those common ids are added even when absent, and other
	 * non-numeric ids are dropped.
	 */
	public static List<String> sortItemIdKeys(List<String> ids){
		List<String> result = new ArrayList<String>();
		List<String> numberIds = new ArrayList<String>();
		for(String id : ids){
			if(StringUtils.isNumeric(id)){
				numberIds.add(id);
			}
		}
		// Sorted as strings, not numbers, so ["9", "10", "2"] becomes ["10", "2", "9"].
		Collections.sort(numberIds);
		result.add("recordId");
		if(ids.contains("title")){
			result.add("title");
		}
		result.add("updDate");
		result.add("updAccount");
		result.add("regDate");
		result.add("regAccount");
		result.addAll(numberIds);
		return result;
	}
}
