/*
 * Filters a SmartForm's items into candidate lists for binder look-and-feel settings. The
 * candidates are items usable as node names, items usable as common ID keys, and items that can be
 * inherited or are configured per block. The list methods walk the form's outer item list, and the
 * map methods walk its block list. Each item is tested by instanceof checks or by exact matches on
 * its type-descriptor string. The per-item predicates are public so a single item can be tested by
 * the same rule. All methods are static, keep no state and return newly built lists or
 * insertion-ordered maps.
 */
package jp.co.fenritia.hibiki.smartdb.lookfeel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.hibiki.smartdb.item.binderlink.BinderLinkItem;
import jp.co.fenritia.insuite.brd.CommentAreaItem;
import jp.co.fenritia.insuite.brd.DataRecordSelectorItem;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.cab.DocLinkItem;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormBlockList;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.helper.CABHelper;
import jp.co.fenritia.insuite.smartcab.impl.AccountChoiceItem;
import jp.co.fenritia.insuite.smartcab.impl.AccountListItem;
import jp.co.fenritia.insuite.smartcab.impl.CheckBoxItem;
import jp.co.fenritia.insuite.smartcab.impl.CounterItem;
import jp.co.fenritia.insuite.smartcab.impl.DateItem;
import jp.co.fenritia.insuite.smartcab.impl.DesignImageItem;
import jp.co.fenritia.insuite.smartcab.impl.DesignLinkItem;
import jp.co.fenritia.insuite.smartcab.impl.DynaChangeableLabelItem;
import jp.co.fenritia.insuite.smartcab.impl.FileFolderItem;
import jp.co.fenritia.insuite.smartcab.impl.ImageItem;
import jp.co.fenritia.insuite.smartcab.impl.LabelItem;
import jp.co.fenritia.insuite.smartcab.impl.LinkItem;
import jp.co.fenritia.insuite.smartcab.impl.LongTextItem;
import jp.co.fenritia.insuite.smartcab.impl.NullItem;
import jp.co.fenritia.insuite.smartcab.impl.NumberItem;
import jp.co.fenritia.insuite.smartcab.impl.RadioItem;
import jp.co.fenritia.insuite.smartcab.impl.RichTextItem;
import jp.co.fenritia.insuite.smartcab.impl.SelectInputItem;
import jp.co.fenritia.insuite.smartcab.impl.SelectItem;
import jp.co.fenritia.insuite.smartcab.impl.TextItem;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class BinderAttributeUtil {
	/**
	 * ノード名に設定可能な値のリストを取得
	 * 
	 * @param smartForm
	 * @return List
	 */
	public static List<FormItem> grepNodeNameStyleableItems(SmartForm smartForm) {
		// Copies the whole outer list and then removes excluded items, so survivors keep form
		// order. This variant excludes fewer types than isNodeNameableItem; long text,
		// select-input, link and checkbox items stay in.
		List<FormItem> nodeNameItems = new ArrayList<FormItem>();
		nodeNameItems.addAll(CABHelper.getOuterItemList(smartForm));
		
		boolean removeTitle = false;
		// タイトル設定がなければタイトル要素も除外する
		FormItem titleItem = BinderService.singleton.getTitleItem(smartForm);
		// With no title item configured, the item whose id equals Binder.DOCUMENT_TITLE_ITEM_ID is
		// removed as well, even if it passes the type test.
		if(titleItem == null) {
			removeTitle = true;
		}
		
		for(FormItem formItem : CABHelper.getOuterItemList(smartForm)) {
			// matches needs the whole descriptor to fit the pattern, so only a descriptor exactly
			// "SubForm", "ListType", "WorkflowHistory" or "Template" is excluded; "SubForm2" would
			// stay.
			if(formItem == null
					|| formItem instanceof NullItem
					|| formItem instanceof CommentAreaItem
					|| formItem instanceof LabelItem
					|| formItem instanceof DesignImageItem
					|| formItem instanceof DesignLinkItem
					|| formItem instanceof RichTextItem
					|| formItem instanceof ImageItem
					|| formItem.getTypeDescriptor().matches("^SubForm$")
					|| formItem.getTypeDescriptor().matches("^ListType$")
					|| formItem.getTypeDescriptor().matches("^WorkflowHistory$")
					|| formItem.getTypeDescriptor().matches("^Template$")){
				nodeNameItems.remove(formItem);
			}
			if(removeTitle && formItem.getId() == Binder.DOCUMENT_TITLE_ITEM_ID) {
				nodeNameItems.remove(formItem);
			}
		}
		return nodeNameItems;
	}
	
	/**
	 * 共通IDの選択肢を構成する要素を取得
	 * 
	 * @param smartForm
	 * @return List
	 */
	public static List<FormItem> grepCommonKeyableItems(SmartForm smartForm) {
		List<FormItem> keyItemList = new ArrayList<FormItem>();
		for(FormItem formItem : CABHelper.getOuterItemList(smartForm)) {
			// Keeps only items with a non-empty handle that also pass keyableFormItem, in form
			// order; an empty form gives an empty list.
			if (StringUtils.isNotEmpty(formItem.getHandle()) && keyableFormItem(formItem)) {
				keyItemList.add(formItem);
			}
		}
		return keyItemList;
	}
	
	/**
	 * Tests with instanceof, so subclasses of the four allowed types also qualify. The id test is
	 * strict, so an item whose id equals RESERVED_ITEM_ID_MAX still counts as reserved and is
	 * rejected.
	 */
	public static boolean keyableFormItem(FormItem formItem) {
		// 共通ID設定が可能な項目は 文字、数値、採番、計算項目に限る
		if(formItem != null
				&& formItem.getId() > Binder.RESERVED_ITEM_ID_MAX // システム予約IDを除外
				&& (formItem instanceof TextItem
				|| formItem instanceof NumberItem
				|| formItem instanceof CounterItem
				|| formItem instanceof DynaChangeableLabelItem)){
			return true;
		}
		return false;
	}
	
	/**
	 * ノード名に設定可能な値のリストを取得
	 * 
	 * @param smartForm
	 * @return List
	 */
	public static List<FormItem> grepNodeNameableItems(SmartForm smartForm) {
		List<FormItem> nodeNameItems = new ArrayList<FormItem>();
		// Uses the same copy-then-remove approach and title rule as grepNodeNameStyleableItems,
		// but delegates the type test to isNodeNameableItem.
		nodeNameItems.addAll(CABHelper.getOuterItemList(smartForm));
		
		boolean removeTitle = false;
		// タイトル設定がなければタイトル要素も除外する
		FormItem titleItem = BinderService.singleton.getTitleItem(smartForm);
		if(titleItem == null) {
			removeTitle = true;
		}
		
		for(FormItem formItem : CABHelper.getOuterItemList(smartForm)) {
			if(!isNodeNameableItem(formItem)){
				nodeNameItems.remove(formItem);
			}

			if(removeTitle && formItem.getId() == Binder.DOCUMENT_TITLE_ITEM_ID) {
				nodeNameItems.remove(formItem);
			}
		}
		return nodeNameItems;
	}
	
	/**
	 * 指定されたアイテムがノード名にできるかを判定する。
	 * 
	 * @param formItem
	 *           　　アイテム
	 * @return true／false
	 */
	public static boolean isNodeNameableItem(FormItem formItem){
		// The null test comes first, so getTypeDescriptor is never called on a null item.
		if(formItem == null
				|| formItem instanceof NullItem
				|| formItem instanceof CommentAreaItem
				|| formItem instanceof LabelItem
				|| formItem instanceof DesignImageItem
				|| formItem instanceof DesignLinkItem
				|| formItem instanceof LongTextItem
				|| formItem instanceof SelectInputItem
				|| formItem instanceof FileFolderItem
				|| formItem instanceof ImageItem
				|| formItem instanceof AccountListItem
				|| formItem instanceof LinkItem
				|| formItem instanceof DocLinkItem
				|| formItem instanceof BinderLinkItem
				|| formItem instanceof DataRecordSelectorItem
				|| formItem instanceof RichTextItem
				|| formItem instanceof CheckBoxItem
				|| formItem.getTypeDescriptor().matches("^SubForm$")
				|| formItem.getTypeDescriptor().matches("^ListType$")
				|| formItem.getTypeDescriptor().matches("^WorkflowHistory$")
				|| formItem.getTypeDescriptor().matches("^Template$")){
			return false;
		}
		
		// Any non-null item that is none of the types above and has none of the four descriptors
		// counts as nameable.
		return true;
	}
	
	
	/**
	 * ルックアンドフィールの「継承可能」をチェックするメソッド
	 * 
	 * @param formItem
	 * @return
	 */
	public static boolean isInheritableItem(FormItem formItem) {
		// Unlike the node-name checks, this is an allowlist: an item passes only if it is one of
		// these types or its descriptor is exactly "Category".
		if (!(formItem instanceof TextItem || formItem instanceof NumberItem
				|| formItem instanceof LongTextItem
				|| formItem instanceof RichTextItem
				|| formItem instanceof CheckBoxItem
				|| formItem instanceof RadioItem
				|| formItem instanceof SelectItem
				|| formItem instanceof SelectInputItem
				|| formItem instanceof DateItem
				|| formItem instanceof AccountListItem
				|| formItem instanceof AccountChoiceItem
				|| formItem instanceof LinkItem
				|| formItem instanceof DocLinkItem
				|| formItem instanceof BinderLinkItem
				|| formItem instanceof FileFolderItem
				|| formItem instanceof ImageItem
				|| formItem instanceof DataRecordSelectorItem
				|| "Category".equals(formItem.getTypeDescriptor()))) {
			return false;
		}
		
		// Even an allowed type is rejected unless getMode() returns exactly 0.
		if(formItem.getMode() != 0) {
			return false;
		}

		return true;

	}

	/**
	 * ルックアンドフィールの継承可能項目一覧を取得する
	 * 
	 * @param smartForm
	 * @return
	 */
	public static Map<FormBlock, List<FormItem>> grepInheritableItem(
			SmartForm smartForm) {
		FormBlockList blockList = smartForm.getBlockList();
		Map<FormBlock, List<FormItem>> blockMap = new LinkedHashMap<FormBlock, List<FormItem>>();
		// Only blocks whose descriptor is "SimpleLayoutBlock" are considered; other blocks and
		// their items are skipped entirely.
		for (FormBlock block : blockList.getList()) {
			if (block.getTypeDescriptor().equals("SimpleLayoutBlock")) {
				List<FormItem> items = block.getFormItems();
				// Filters a copy so the block's own list is not modified while it is being
				// iterated.
				List<FormItem> itemList = new ArrayList<FormItem>(items);
				for (FormItem item : items) {
					if (!isInheritableItem(item)) {
						itemList.remove(item);
					}
				}
				// Blocks left with no inheritable items are omitted, so every map value is
				// non-empty. The LinkedHashMap keeps blocks in form order.
				if (itemList.size() > 0) {
					blockMap.put(block, itemList);
				}
			}
		}
		return blockMap;
	}
	
	/**
	 * ルックアンドフィールの設定対象ブロック/項目一覧を取得する
	 * 
	 * @param smartForm
	 * @param hInfo HierarchyInfo
	 * @return
	 */
	public static Map<FormBlock, List<FormItem>> grepInheritableBlockMap(
			SmartForm smartForm, HierarchyInfo hInfo) {
		FormBlockList blockList = smartForm.getBlockList();
		Map<FormBlock, List<FormItem>> blockMap = new LinkedHashMap<FormBlock, List<FormItem>>();
		// 設定項目のブロック単位
		for (FormBlock block : blockList.getList()) {
			if (block.getTypeDescriptor().equals("SimpleLayoutBlock")) {
				List<FormItem> items = block.getFormItems();
				List<FormItem> itemList = new ArrayList<FormItem>();
				// 項目単位
				for (FormItem item : items) {
					// Selects items by id membership in hInfo.getFreeItems() instead of by type.
					// With free items {12, 15} and a block holding ids 10, 12 and 15, that block
					// maps to the items 12 and 15. ArrayUtils.contains returns false for a null
					// array, so null free items yield an empty map.
					if (ArrayUtils.contains(hInfo.getFreeItems(), item.getId())) {
						itemList.add(item);
					}
				}
				if (itemList.size() > 0) {
					// 設定対象項目を含む場合のみ反映
					blockMap.put(block, itemList);
				}
			}
		}
		return blockMap;
	}
}
