/*
 * Works out, for one record of a smart cabinet form, which item-control settings apply, and turns
 * the results into lists and maps keyed by the string constants below. Settings of four kinds
 * (block display, must-input, value check, option select) are read through ItemControlDAO, kept
 * only when available, and sorted. Block display is normally evaluated first, because its
 * "hideBlockIds" list is passed to the must-input, value-check and select evaluations so they skip
 * items in hidden blocks. Each setting's filters are combined into one AND or OR
 * FormItemFinderCriteria, and loaded DataFilters are cached in a map callers may share between
 * calls. The authority checks then narrow the must-input and value-check results to items the
 * account may create or edit, depending on the request's "func".
 */
package jp.co.fenritia.hibiki.smartdb.itemcontrol;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.smartcab.DataFilter;
import jp.co.fenritia.insuite.smartcab.DataFilterFactory;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormBlockList;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.FormItemFinder;
import jp.co.fenritia.insuite.smartcab.FormItemFinderCriteria;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.ValueCheckControlTargetItem;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItemData;
import jp.co.fenritia.insuite.smartcab.impl.AccountChoiceItem;
import jp.co.fenritia.insuite.smartcab.impl.AccountListData;
import jp.co.fenritia.insuite.smartcab.impl.ChoiceData;
import jp.co.fenritia.insuite.smartcab.impl.ChoiceItem;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordImpl;
import jp.co.fenritia.insuite.smartcab.impl.FormItemFinderCriteriaImpl;
import jp.co.fenritia.insuite.smartcab.impl.SelectItem;
import jp.co.fenritia.insuite.smartcab.impl.SimpleLayoutBlock;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 項目制御首尾Util.
 */
public class ItemControlUtil {

    /** log. */
    private static Log log = LogFactory.getLog(ItemControlUtil.class);
    /** 表示非表示 非表示ブロックID. */
    public static final String HIDE_BLOCKIDS = "hideBlockIds";
    /** 表示非表示 表示ブロックID. */
    public static final String SHOW_BLOCKIDS = "showBlockIds";
    /** 表示非表示 非表示時クリア設定ブロックID. */
    public static final String CLEAR_FLAG_IS_TRUE_BLOCKIDS = "clearFlagIsTrueBlockIds";
    /** 必須非必須 必須. */
    public static final String MUSTINPUT_ITEMIDS = "mustInputItemIds";
    /** 必須非必須 非必須. */
    public static final String NOT_MSUTINPUT_ITEMIDS = "notMustInputItemIds";
    /** 入力チェック 有効入力チェック. */
    public static final String EFFECTIVE_VALUECHECK = "effectiveValueCheck";
    /** 入力チェック 無効入力チェック. */
    public static final String INVALID_VALUECHECK = "invalidValueCheck";
    /** 項目制御用パラメータ. */
    public static final String FUNC_INSERT = "insert";
    /** 項目制御用パラメータ. */
    public static final String FUNC_UPDATE = "update";
    /** 項目制御用パラメータ. */
    public static final String FUNC_DOINSERT = "doInsert";
    /** 項目制御用パラメータ. */
    public static final String FUNC_DOUPDATE = "doUpdate";
    /** 項目制御用パラメータ. */
    public static final String FUNC_BUTTONREUSE = "buttonReuse";
    /** 項目制御用パラメータ. */
    public static final String FUNC_CHECKOUT = "checkout";
    /** 項目制御用パラメータ. */
    public static final String FUNC_PARENTDATAREUSE = "parentDataReuse";

    /**
     * 有効の項目制御情報を取得します.
     * @param cabinet キャビネット
     * @return 項目制御情報のデータリスト
     * @throws SmartCabinetException スマートキャビネット例外
     */
    public static List<DisplayControlData> getAvailableItemControlDataList(
            SmartCabinet cabinet) throws SmartCabinetException{
        // Reads every display-control setting keyed by its integer id and keeps only those whose
        // isAvailable() is true; disabled settings never reach the block evaluation below.
        Map<Integer, DisplayControlData> itemControlDataMap = ItemControlDAO.getAllDisplayControlDataMap(cabinet);
        List<DisplayControlData> itemControlDataList = new ArrayList<DisplayControlData>();
        for(Map.Entry<Integer, DisplayControlData> entry : itemControlDataMap.entrySet()){
            if(entry.getValue().isAvailable())
                itemControlDataList.add(entry.getValue());
        }
        // Sorting uses the data class's own compareTo, so the result order does not depend on the
        // DAO map's iteration order; evaluation loops later walk settings in this order.
        Collections.sort(itemControlDataList);
        return itemControlDataList;
    }

    /**
     * 有効の項目制御情報を取得します.
     * @param cabinet キャビネット
     * @return 項目制御情報のデータリスト
     * @throws SmartCabinetException スマートキャビネット例外
     */
    public static List<MustInputControlData> getAvailableMustInputControlDataList(
            SmartCabinet cabinet) throws SmartCabinetException{
        // Same filtering as the display list, applied to must-input settings: only entries
        // reporting isAvailable() are kept.
        Map<Integer, MustInputControlData> msutInputControlDataMap = ItemControlDAO.getAllMustInputControlDataMap(cabinet);
        List<MustInputControlData> itemControlDataList = new ArrayList<MustInputControlData>();
        for(Map.Entry<Integer, MustInputControlData> entry : msutInputControlDataMap.entrySet()){
            if(entry.getValue().isAvailable())
                itemControlDataList.add(entry.getValue());
        }
        // Sorted by MustInputControlData's natural order, which fixes the order the must-input
        // passes visit settings.
        Collections.sort(itemControlDataList);
        return itemControlDataList;
    }

    /**
     * 有効の項目制御情報を取得します.
     * @param cabinet キャビネット
     * @return 項目制御情報のデータリスト
     * @throws SmartCabinetException スマートキャビネット例外
     */
    public static List<ValueCheckControlData> getAvailableValueCheckControlDataList(
            SmartCabinet cabinet) throws SmartCabinetException{
        // Loads all value-check settings and keeps only available ones, ready for
        // getValueCheckControlTargetItems.
        Map<Integer, ValueCheckControlData> valueCheckControlDataMap = ItemControlDAO.getAllValueCheckControlDataMap(cabinet);
        List<ValueCheckControlData> itemControlDataList = new ArrayList<ValueCheckControlData>();
        for(Map.Entry<Integer, ValueCheckControlData> entry : valueCheckControlDataMap.entrySet()){
            if(entry.getValue().isAvailable())
                itemControlDataList.add(entry.getValue());
        }
        // Natural-order sort; the effective and invalid value-check lists are later filled in this
        // order.
        Collections.sort(itemControlDataList);
        return itemControlDataList;
    }

    /**
     * 選択肢表示制御データリスト取得.
     *
     * @param cabinet
     *            SmartCabinet
     * @return 選択肢表示制御データリスト
     * @throws SmartCabinetException
     *             スマートキャビネット例外
     */
    public static List<SelectControlData> getAvailableSelectControlDataList(
            SmartCabinet cabinet) throws SmartCabinetException {
        // Loads all option-select settings; a disabled one here is never seen by the
        // select-control evaluation or by getTriggerItemIds.
        Map<Integer, SelectControlData> selectControlDataMap = ItemControlDAO
                .getAllSelectControlDataMap(cabinet);
        List<SelectControlData> selectControlDataList = new ArrayList<SelectControlData>();
        for (Map.Entry<Integer, SelectControlData> entry : selectControlDataMap
                .entrySet()) {
            // Only available select settings are collected; the rest are dropped without logging.
            if (entry.getValue().isAvailable()) {
                selectControlDataList.add(entry.getValue());
            }
        }
        // Natural-order sort of the select settings, which is the order the trigger expansion and
        // getSelectControlResult see them.
        Collections.sort(selectControlDataList);
        return selectControlDataList;
    }

    /**
     * トリガー項目に関わる項目制御設定のデータを取得します.
     * @param cabinet キャビネット
     * @param triggerItemId トリガー項目ID
     * @return 項目制御情報のデータリスト
     * @throws SmartCabinetException スマートキャビネット例外
     */
    public static List<DisplayControlData> getTriggerItemControlsDataList(
            SmartCabinet cabinet, List<Integer> triggerItemId) throws SmartCabinetException{
        // Re-reads the available display settings on each call, then keeps those whose item ids
        // include any id in triggerItemId.
        List<DisplayControlData> availableControlDataList = getAvailableItemControlDataList(cabinet);
        List<DisplayControlData> triggerItemControlDataList = new ArrayList<DisplayControlData>();
        for(DisplayControlData itemControl : availableControlDataList){
            for(Integer id : triggerItemId){
                // For display settings the item ids act as the triggers. The inner break adds a
                // setting once even when several trigger ids hit it, e.g. triggers [3,5] and item
                // ids [5,3] yield one entry.
                if(convertItemIdsToIntegerList(itemControl.getItemIds()).contains(id)){
                    triggerItemControlDataList.add(itemControl);
                    break;
                }
            }
        }
        return triggerItemControlDataList;
    }

    /**
     * トリガー項目に関わる必須制御設定のデータを取得します.
     * @param cabinet キャビネット
     * @param triggerItemId トリガー項目ID
     * @return 項目制御情報のデータリスト
     * @throws SmartCabinetException スマートキャビネット例外
     */
    public static List<MustInputControlData> getTriggerMustInputControlsDataList(
            SmartCabinet cabinet, List<Integer> triggerItemId) throws SmartCabinetException{
        // Same selection as for display settings, but must-input settings are matched on their
        // trigger item ids instead of the item ids.
        List<MustInputControlData> availableControlDataList = getAvailableMustInputControlDataList(cabinet);
        List<MustInputControlData> triggerItemControlDataList = new ArrayList<MustInputControlData>();
        for(MustInputControlData itemControl : availableControlDataList){
            for(Integer id : triggerItemId){
                // A new Integer list is built for every trigger id tested; break keeps each
                // matching setting in the result only once.
                if(convertItemIdsToIntegerList(itemControl.getTriggerItemIds()).contains(id)){
                    triggerItemControlDataList.add(itemControl);
                    break;
                }
            }
        }
        return triggerItemControlDataList;
    }

    /**
     * トリガー項目に関わる入力チェック設定のデータを取得します.
     * @param cabinet キャビネット
     * @param triggerItemId トリガー項目ID
     * @return 項目制御情報のデータリスト
     * @throws SmartCabinetException スマートキャビネット例外
     */
    public static List<ValueCheckControlData> getTriggerValueCheckControlDataList(
            SmartCabinet cabinet, List<Integer> triggerItemId) throws SmartCabinetException{
        // Keeps the available value-check settings that name at least one of the given ids among
        // their trigger items.
        List<ValueCheckControlData> availableControlDataList = getAvailableValueCheckControlDataList(cabinet);
        List<ValueCheckControlData> triggerItemControlDataList = new ArrayList<ValueCheckControlData>();
        for(ValueCheckControlData valueCheckControl : availableControlDataList){
            for(Integer id : triggerItemId){
                // Matching on trigger ids; the break avoids adding the same setting twice when two
                // trigger ids both match.
                if(convertItemIdsToIntegerList(valueCheckControl.getTriggerItemIds()).contains(id)){
                    triggerItemControlDataList.add(valueCheckControl);
                    break;
                }
            }
        }
        return triggerItemControlDataList;
    }

    /**
     * トリガー項目制御に関わる項目IDを取得します.
     * @param cabinet キャビネット
     * @return トリガー項目ID
     * @throws SmartCabinetException スマートキャビネット例外
     */
    public static List<Integer> getTriggerItemIds(SmartCabinet cabinet) throws SmartCabinetException{
        // Collects every item id that can trigger any control, so the page knows which items must
        // react to changes; order is first appearance and duplicates are skipped.
        List<Integer> triggerItemIds = new ArrayList<Integer>();
        // Each of the four reads goes to the DAO again, so this method costs four full loads per
        // call.
        List<DisplayControlData> availableItemControlDataList = getAvailableItemControlDataList(cabinet);
        List<MustInputControlData> availableMustInputItemControlDataList = getAvailableMustInputControlDataList(cabinet);
        List<ValueCheckControlData> availableValueCheckItemControlDataList = getAvailableValueCheckControlDataList(cabinet);
        List<SelectControlData> availableSelectItemControlDataList = getAvailableSelectControlDataList(cabinet);

        // Display settings contribute their item ids; the other three kinds contribute their
        // trigger item ids.
        for(DisplayControlData itemControlData : availableItemControlDataList){
            for(int id : itemControlData.getItemIds()){
                // contains on an ArrayList makes deduplication linear per id; the list stays in
                // first-seen order.
                if(!triggerItemIds.contains(id))
                    triggerItemIds.add(id);
            }
        }
        // Must-input triggers are appended after the display ids, skipping any already present.
        for(MustInputControlData mustInputControlData : availableMustInputItemControlDataList){
            for(int itemId : mustInputControlData.getTriggerItemIds()){
                if(!triggerItemIds.contains(itemId))
                    triggerItemIds.add(itemId);
            }
        }
        // Value-check triggers are merged the same way.
        for(ValueCheckControlData valueCheckControlData : availableValueCheckItemControlDataList){
            for(int itemId : valueCheckControlData.getTriggerItemIds()){
                if(!triggerItemIds.contains(itemId))
                    triggerItemIds.add(itemId);
            }
        }
        // Select-control triggers are merged last, so an id already listed by an earlier kind
        // keeps its earlier position.
        for (SelectControlData selectControlData : availableSelectItemControlDataList) {
            for (int itemId : selectControlData.getTriggerItemIds()) {
                if (!triggerItemIds.contains(itemId))
                    triggerItemIds.add(itemId);
            }
        }
        // Empty when no available setting exists of any kind.
        return triggerItemIds;
    }

    /**
     * 非表示ブロックIDリストを取得します.
     * @param db ルデータベースセッション
     * @param cabinet キャビネット
     * @param session コネクトセッション
     * @param data データレコード
     * @param account アカウント
     * @param blockIds ブロックIDリスト
     * @param itemControlDataList 有効の項目制御情報のデータリスト
     * @return 項目制御データMap
     * @throws SmartCabinetException スマートキャビネット例外
     */
    public static Map<String, List<Integer>> getItemControlBlocks(
            DatabaseSession db,
            SmartCabinet cabinet,
            Session session,
            DataRecord data,
            Account account,
            List<Integer> blockIds,
            List<DisplayControlData> itemControlDataList
            ) throws SmartCabinetException{

        // A fresh cache means each DataFilter is loaded at most once within this call; callers
        // evaluating several control kinds can use the overload taking a cache to share loads
        // across them.
        Map<Integer, DataFilter> filterCacheMap = new HashMap<Integer, DataFilter>();
        return getItemControlBlocks(db,cabinet,session,data,account,blockIds,itemControlDataList, filterCacheMap);

    }

    /**
     * 必須項目IDリストを取得します.
     * @param db ルデータベースセッション
     * @param cabinet キャビネット
     * @param session コネクトセッション
     * @param data データレコード
     * @param account アカウント
     * @param itemControlDataList 必須制御データ
     * @param itemControlBlockIdsMap 項目制御データMap
     * @return 項目制御データMap
     * @throws SmartCabinetException スマートキャビネット例外
     */
    public static Map<String, List<String>> getMustInputControlItemIds(
            DatabaseSession db,
            SmartCabinet cabinet,
            Session session,
            DataRecord data,
            Account account,
            List<MustInputControlData> itemControlDataList,
            Map<String, List<Integer>> itemControlBlockIdsMap
            ) throws SmartCabinetException{
        // Convenience form with its own empty filter cache; the resulting lists are identical to
        // calling the full overload with an empty map.
        Map<Integer, DataFilter> filterCacheMap = new HashMap<Integer, DataFilter>();
        return getMustInputControlItemIds(db, cabinet, session, data, account, itemControlDataList, filterCacheMap, itemControlBlockIdsMap);
    }
    /**
     * 必須項目IDリストを取得します.
     * @param db ルデータベースセッション
     * @param cabinet キャビネット
     * @param session コネクトセッション
     * @param data データレコード
     * @param account アカウント
     * @param itemControlDataList 必須制御データ
     * @param itemControlBlockIdsMap 項目制御データMap
     * @param filterCacheMap データフィルターキャッシュマップ
     * @return 項目制御データMap
     * @throws SmartCabinetException スマートキャビネット例外
     */
    public static Map<String, List<String>> getMustInputControlItemIds(
            DatabaseSession db,
            SmartCabinet cabinet,
            Session session,
            DataRecord data,
            Account account,
            List<MustInputControlData> itemControlDataList,
            Map<Integer, DataFilter> filterCacheMap,
            Map<String, List<Integer>> itemControlBlockIdsMap
            ) throws SmartCabinetException{

        // Result has exactly two keys, MUSTINPUT_ITEMIDS and NOT_MSUTINPUT_ITEMIDS, whose lists
        // hold HTML form names of items rather than numeric ids.
        Map<String, List<String>> mustInputControlItemIdsMap = new HashMap<String, List<String>>();
        // The finder is fetched once and reused for every criteria built in this call.
        FormItemFinder formItemFinder = cabinet.getManager().getFormItemFinder();

        List<String> mustInputItemIdList =new ArrayList<String>();
        List<String> notMustInputItemIdList =new ArrayList<String>();

        // Ids of items present on the current form; settings that still name removed items are
        // ignored for those items.
        List<Integer> availableItemIds = new ArrayList<Integer>();
        for(FormItem item : cabinet.getForm().getItemList()){
            availableItemIds.add(item.getId());
        }

        // First pass: every target of every setting that exists and sits outside hidden blocks
        // starts as not mandatory. The second pass then promotes targets of settings whose
        // condition matches.
        for(MustInputControlData itemControlData : itemControlDataList){
            for(int i : itemControlData.getTargetItemIds()){
                Integer itemId = Integer.valueOf(i);
                // A missing or empty "hideBlockIds" list lets every existing item through;
                // otherwise the item's block id must not be in it. The cast to AbstractFormItem is
                // what exposes getBlock().
                if(availableItemIds.contains(itemId)
                        &&
                        (itemControlBlockIdsMap.get("hideBlockIds") == null || itemControlBlockIdsMap.get("hideBlockIds").isEmpty()
                            ||!itemControlBlockIdsMap.get("hideBlockIds").contains(((AbstractFormItem)cabinet.getForm().findItem(itemId)).getBlock().getId()))
                    ) {
                    // Dedup keeps each form name once even when several settings target the same
                    // item.
                    if(!notMustInputItemIdList.contains(cabinet.getForm().findItem(itemId).getHtmlFormName(cabinet.getId())))
                        notMustInputItemIdList.add(cabinet.getForm().findItem(itemId).getHtmlFormName(cabinet.getId()));
                }
            }

        }

        // Second pass: an item becomes mandatory when any matching setting targets it. Example:
        // setting A on item 10 does not match, setting B on item 10 does, so item 10 ends in the
        // must list and is removed from the not-must list.
        for (MustInputControlData itemControlData : itemControlDataList) {
            // Criteria is built lazily, so settings whose targets are all missing or hidden never
            // load their filters.
            FormItemFinderCriteria criteria = null;
            // Flag is per setting; it is reset for the next setting.
            boolean matched = false; //一度マッチしたら後続の各種インスタンス生成を行わなくて済むようにするためのフラグ
            for (int targetItemId : itemControlData.getTargetItemIds()){
                if(availableItemIds.contains(targetItemId)
                        && (itemControlBlockIdsMap.get("hideBlockIds") == null || itemControlBlockIdsMap.get("hideBlockIds").isEmpty()
                            ||!itemControlBlockIdsMap.get("hideBlockIds").contains(((AbstractFormItem)cabinet.getForm().findItem(targetItemId)).getBlock().getId()))
                    ) {
                    if(criteria == null)
                        criteria = getFormItemFinderCriteria(itemControlData, cabinet, session, formItemFinder, filterCacheMap);

                    // The condition is evaluated only for the first qualifying target; once
                    // matched, the remaining targets of the same setting are promoted without
                    // calling matches again.
                    if (matched || criteria.matches(db, data, account)) {

                        // Dedup keeps each form name once even when two matching settings share a
                        // target.
                        if(!mustInputItemIdList.contains(cabinet.getForm().findItem(targetItemId).getHtmlFormName(cabinet.getId())))
                            mustInputItemIdList.add(cabinet.getForm().findItem(targetItemId).getHtmlFormName(cabinet.getId()));

                        // remove(Object) drops the first equal name; the first pass stored each
                        // name once, so this takes the item fully out of the not-must list.
                        if(notMustInputItemIdList.size()>0)
                            notMustInputItemIdList.remove(cabinet.getForm().findItem(targetItemId).getHtmlFormName(cabinet.getId()));

                        matched = true;
                    }
                }
            }
        }
        // Items that passed neither test (missing or hidden) appear in neither list.
        mustInputControlItemIdsMap.put(MUSTINPUT_ITEMIDS, mustInputItemIdList);
        mustInputControlItemIdsMap.put(NOT_MSUTINPUT_ITEMIDS, notMustInputItemIdList);
        return mustInputControlItemIdsMap;
    }

    /**
     * 対象となる入力チェックデータリストを取得します.
     * @param db ルデータベースセッション
     * @param cabinet キャビネット
     * @param session コネクトセッション
     * @param data データレコード
     * @param account アカウント
     * @param itemControlDataList 入力チェックデータ
     * @param itemControlBlockIdsMap 項目制御データMap
     * @return 有効入力チェックデータリスト / 無効入力チェックデータリスト
     * @throws SmartCabinetException スマートキャビネット例外
     */
    public static Map<String, List<ValueCheckControlTargetItem>> getValueCheckControlTargetItems(
            DatabaseSession db,
            SmartCabinet cabinet,
            Session session,
            DataRecord data,
            Account account,
            List<ValueCheckControlData> itemControlDataList,
            Map<String, List<Integer>> itemControlBlockIdsMap
            ) throws SmartCabinetException{
        // Convenience overload with a private filter cache for this single evaluation.
        Map<Integer, DataFilter> filterCacheMap = new HashMap<Integer, DataFilter>();
        return getValueCheckControlTargetItems(db, cabinet, session, data, account, itemControlDataList, filterCacheMap, itemControlBlockIdsMap);

    }

    /**
     * 対象となる入力チェックデータリストを取得します.
     * @param db ルデータベースセッション
     * @param cabinet キャビネット
     * @param session コネクトセッション
     * @param data データレコード
     * @param account アカウント
     * @param itemControlDataList 入力チェックデータ
     * @param itemControlBlockIdsMap 項目制御データMap
     * @param filterCacheMap データフィルターキャッシュマップ
     * @return 有効入力チェックデータリスト / 無効入力チェックデータリスト
     * @throws SmartCabinetException スマートキャビネット例外
     */
    public static Map<String, List<ValueCheckControlTargetItem>> getValueCheckControlTargetItems(
            DatabaseSession db,
            SmartCabinet cabinet,
            Session session,
            DataRecord data,
            Account account,
            List<ValueCheckControlData> itemControlDataList,
            Map<Integer, DataFilter> filterCacheMap,
            Map<String, List<Integer>> itemControlBlockIdsMap
            ) throws SmartCabinetException{
        // Result has the keys EFFECTIVE_VALUECHECK and INVALID_VALUECHECK; a setting whose
        // execution condition holds lands in the first list, otherwise in the second.
        Map<String, List<ValueCheckControlTargetItem>> valueCheckTargetItemMap = new HashMap<String, List<ValueCheckControlTargetItem>>();
        List<ValueCheckControlTargetItem> valueCheckControlTargetItems = new ArrayList<ValueCheckControlTargetItem>();
        List<ValueCheckControlTargetItem> noValueCheckControlTargetItems = new ArrayList<ValueCheckControlTargetItem>();
        FormItemFinder formItemFinder = cabinet.getManager().getFormItemFinder();
        // One ValueCheckControlTargetItem per setting, keyed by the setting id as a string, so
        // both passes share the same object.
        Map<String, ValueCheckControlTargetItem> valueCheckItemMap = new HashMap<String, ValueCheckControlTargetItem>();

        // Ids of items on the current form, used to skip settings whose target was removed.
        List<Integer> availableItemIds = new ArrayList<Integer>();
        for(FormItem item : cabinet.getForm().getItemList()){
            availableItemIds.add(item.getId());
        }

        // First pass builds the message holder for each setting whose first target still exists;
        // only element 0 of the target ids is used, so each setting is expected to carry at least
        // one target id.
        for (ValueCheckControlData itemControlData : itemControlDataList) {
            if (availableItemIds.contains(itemControlData.getTargetItemIds()[0])) {
                ValueCheckControlTargetItem temp = new ValueCheckControlTargetItem();
                // The holder stores the item's HTML form name, not its numeric id; the authority
                // check later recovers the id from this name.
                String targetItemId = cabinet.getForm().findItem(itemControlData.getTargetItemIds()[0]).getHtmlFormName(cabinet.getId());
                temp.setTargetItemId(targetItemId);
                temp.setTriggerItemIds(itemControlData.getTriggerItemIds());
                temp.setPromptMessage(itemControlData.getPromptMessage());
                temp.setErrorMessage(itemControlData.getErrorMessage());
                // Starts false; it is set true only when the value-check filters match in the
                // second pass.
                temp.setConstraintsFlag(false);
                // Keeps the setting id on the holder so the page can tell which setting produced
                // it.
                temp.setValueCheckControlRecordId(String.valueOf(itemControlData.getId()));
                valueCheckItemMap.put(String.valueOf(itemControlData.getId()), temp);
            }
        }

        // Second pass decides, per setting, whether the check runs (execution condition) and
        // whether its constraint is on (value-check condition); these are two separate filter
        // sets.
        for (ValueCheckControlData itemControlData : itemControlDataList) {
            FormItemFinderCriteria criteria = null;
            FormItemFinderCriteria valueCheckCriteria = null;
            // Declared per setting, not per target, so once true it stays true for the setting's
            // remaining targets.
            boolean isExecute = false;
            for (int targetItemId : itemControlData.getTargetItemIds()){
                // Targets that are missing from the form or inside a hidden block contribute to
                // neither list.
                if(availableItemIds.contains(targetItemId)
                        && (itemControlBlockIdsMap.get("hideBlockIds") == null || itemControlBlockIdsMap.get("hideBlockIds").isEmpty()
                            ||!itemControlBlockIdsMap.get("hideBlockIds").contains(((AbstractFormItem)cabinet.getForm().findItem(targetItemId)).getBlock().getId()))
                    ) {
                    // A setting flagged with no execution condition always runs, without loading
                    // its execution filters.
                    if (itemControlData.isNoExecCondition()) {
                        isExecute = true;
                    }  else {
                        // Execution criteria are built once per setting, on its first qualifying
                        // target.
                        if(criteria == null)
                            criteria = getFormItemFinderCriteria(itemControlData, cabinet, session, formItemFinder, filterCacheMap);
                        if (criteria.matches(db, data, account)) {
                            isExecute = true;
                        }
                    }

                    // The value-check criteria are built even when the setting will not run,
                    // because this step sits outside the isExecute branch.
                    if(valueCheckCriteria == null)
                        valueCheckCriteria = getFormItemFinderCriteriaForValueCheck(itemControlData, cabinet, session, formItemFinder, filterCacheMap);
                    if(isExecute) {
                        // When the value-check filters match, the shared holder's constraints flag
                        // is set before it is listed.
                        if (valueCheckCriteria.matches(db, data, account)) {
                            valueCheckItemMap.get(String.valueOf(itemControlData.getId())).setConstraintsFlag(true);
                        }
                        // The same holder object is appended once per qualifying target, so a
                        // setting with two visible targets appears twice in the list.
                        valueCheckControlTargetItems.add(valueCheckItemMap.get(String.valueOf(itemControlData.getId())));
                    } else {
                        // Non-running settings are listed as invalid so the page can switch their
                        // check off.
                        noValueCheckControlTargetItems.add(valueCheckItemMap.get(String.valueOf(itemControlData.getId())));
                    }
                }
            }
        }
        // Lists may be empty but are never null in the returned map.
        valueCheckTargetItemMap.put(EFFECTIVE_VALUECHECK, valueCheckControlTargetItems);
        valueCheckTargetItemMap.put(INVALID_VALUECHECK, noValueCheckControlTargetItems);
        return valueCheckTargetItemMap;

    }

    /**
     * 有効選択肢コントロールの対象項目情報と無効選択肢コントロールの対象項目を取得します.
     *
     * @param db
     *            ルートデータベース
     * @param cabinet
     *            SmartCabinet
     * @param session
     *            セッション
     * @param data
     *            DataRecord
     * @param account
     *            ログインのアカウント情報
     * @param request
     *            リクエスト
     * @param itemControlDataList
     *            選択肢コントロール設定データリスト
     * @param itemControlBlockIdsMap
     *            項目制御データMap
     * @return 有効選択肢制御設定データリスト と 無効選択肢制御設定データリストを保有するMap
     * @throws SmartCabinetException
     *             スマートキャビネット例外
     */
    public static Map<String, List<Map<String, String>>> getSelectControlTargetItems(
            DatabaseSession db,
            SmartCabinet cabinet,
            Session session,
            DataRecord data,
            Account account,
            HttpServletRequest request,
            List<SelectControlData> itemControlDataList,
            Map<String, List<Integer>> itemControlBlockIdsMap
          ) throws SmartCabinetException {
        // Wraps the private overload that evaluates every given setting, with a fresh filter
        // cache.
        Map<Integer, DataFilter> filterCacheMap = new HashMap<Integer, DataFilter>();
        return getSelectControlTargetItems(db, cabinet, session, data, account, request, itemControlDataList, filterCacheMap, itemControlBlockIdsMap);
    }

    /**
     * 有効選択肢コントロールの対象項目情報と無効選択肢コントロールの対象項目を取得します.
     *
     * @param db
     *            ルートデータベース
     * @param cabinet
     *            SmartCabinet
     * @param session
     *            セッション
     * @param data
     *            DataRecord
     * @param account
     *            ログインのアカウント情報
     * @param request
     *            リクエスト
     * @param itemControlDataList
     *            選択肢コントロール設定データリスト
     * @param triggerItemId
     *            トリガーとなる項目のIDリスト
     * @param itemControlBlockIdsMap
     *            項目制御データMap
     * @return 有効選択肢制御設定データリスト と 無効選択肢制御設定データリストを保有するMap
     * @throws SmartCabinetException
     *             スマートキャビネット例外
     */
    public static Map<String, List<Map<String, String>>> getSelectControlTargetItems(
            DatabaseSession db,
            SmartCabinet cabinet,
            Session session,
            DataRecord data,
            Account account,
            List<SelectControlData> itemControlDataList,
            List<Integer> triggerItemId,
            HttpServletRequest request,
            Map<String, List<Integer>> itemControlBlockIdsMap
          ) throws SmartCabinetException {
        Map<Integer, DataFilter> filterCacheMap = new HashMap<Integer, DataFilter>();
        // Wraps the private overload that first narrows the settings to those reachable from the
        // given trigger items, again with a fresh cache.
        return getSelectControlTargetItems(db, cabinet, session, data, account, itemControlDataList, triggerItemId, request, filterCacheMap, itemControlBlockIdsMap);
    }

    /**
     * 有効選択肢コントロールの対象項目情報と無効選択肢コントロールの対象項目を取得します.
     *
     * @param db
     *            ルートデータベース
     * @param cabinet
     *            SmartCabinet
     * @param session
     *            セッション
     * @param data
     *            DataRecord
     * @param account
     *            ログインのアカウント情報
     * @param request
     *            リクエスト
     * @param allSelectControlDataList
     *            選択肢コントロール設定データリスト
     * @param filterCacheMap
     *            フィルタ条件のMap
     * @param itemControlBlockIdsMap
     *            項目制御データMap
     * @return 有効選択肢制御設定データリスト と 無効選択肢制御設定データリストを保有するMap
     * @throws SmartCabinetException
     *             スマートキャビネット例外
     */
    private static Map<String, List<Map<String, String>>> getSelectControlTargetItems(
            DatabaseSession db,
            SmartCabinet cabinet,
            Session session,
            DataRecord data,
            Account account,
            HttpServletRequest request,
            List<SelectControlData> allSelectControlDataList,
            Map<Integer, DataFilter> filterCacheMap,
            Map<String, List<Integer>> itemControlBlockIdsMap
           ) throws SmartCabinetException{
        // With nothing to evaluate, both keys map to empty immutable lists, so callers must not
        // try to add to them.
        if(allSelectControlDataList == null || allSelectControlDataList.isEmpty()) {
            Map<String, List<Map<String, String>>> selectControlDataMap = Maps.newHashMap();
            selectControlDataMap.put("effectiveSelectControlDataList", ImmutableList.<Map<String, String>>of());
            selectControlDataMap.put("invalidSelectControlDataList", ImmutableList.<Map<String, String>>of());
            return selectControlDataMap;
        }

        // No trigger narrowing on this path: every setting passed in is evaluated.
        return getSelectControlResult(db, cabinet, session, data, account, request, allSelectControlDataList, filterCacheMap, itemControlBlockIdsMap);
    }

    /**
     * 選択中の選択肢IDリストを選択肢IDをカンマ区分にして取得する.
     * @param itemData 該当項目データ
     * @param type 項目種類
     * @return カンマ区分の現在選択肢ID文字列
     */
    public static String getSelectedOptionIdList(FormItemData itemData, String type) {
        // AccountChoice data yields the selected account ids; all other types are cast to
        // ChoiceData and yield the keys of the selected map, e.g. selected options 3 and 7 give
        // "3,7" in key-set order.
        if ("AccountChoice".equals(type)) {
            return StringUtils.join(((AccountListData)itemData).getAccountDataList().getIdList(), ",");
        } else {
            return StringUtils.join(((ChoiceData)itemData).getSelectedMap().keySet(), ",");
        }
    }

    /**
     * int配列の要素を重複なしでIntegerのリストに変換します
     * @param list
     *            int配列
     * @return IDリスト
     */
    public static List<Integer> changeToIntegerList(int[] list) {
        // Keeps first occurrences in order and drops repeats, e.g. [4,4,2] gives [4,2].
        List<Integer> result = new ArrayList<Integer>();
        for(int id : list) {
            if(!result.contains(id)) {
                result.add(id);
            }
        }
        return result;
    }

    /**
     * list1にlist2の要素が一つでも含まれるかを判定します
     *
     * @param list1
     *            IDリスト
     * @param list2
     *            IDリスト
     * @return true 同じなリストの要素があります
     */
    public static boolean isContainsElementOfList(List<Integer> list1, List<Integer> list2) {
        // Returns true when the lists share at least one element, e.g. [1,2] and [3,2] give true;
        // a null list gives false. The loop does not stop at the first hit, but the result is the
        // same.
        boolean isContainsElementOfList = false;
        if (list1 != null && list2 != null) {
            for (Integer item : list2) {
                if (list1.contains(item)) {
                    isContainsElementOfList = true;
                }
            }
        }

        return isContainsElementOfList;
    }

    /**
     * 該当項目の選択肢コントロール可の選択肢リストを取得する.
     *
     * @param abstractFormItem
     *            該当項目
     * @return 選択可能な選択肢IDリスト
     */
    public static List<Integer> getSelectAbleOptionList(AbstractFormItem abstractFormItem) {
        // Returns the option ids the item currently offers, in display order; 0 is used here as
        // the id of the blank choice.
        List<Integer> selectAbleOptionList = new ArrayList<Integer>();
        // Account choice: 0 is placed first, then the extracted selectable account ids; with no
        // extracted accounts the result is an empty list, without the 0.
        if ("AccountChoice".equals(abstractFormItem.getTypeDescriptor())) {
            if (((AccountChoiceItem) abstractFormItem).getExtractedSelectableAccounts() != null) {
                selectAbleOptionList.add(0);
                for (Integer optionId : ((AccountChoiceItem) abstractFormItem).getExtractedSelectableAccounts().getIdList()) {
                    selectAbleOptionList.add(optionId);
                }
            }
        } else if ("Select".equals(abstractFormItem.getTypeDescriptor())) {
            // Drop-down: 0 is prepended only when the item has a blank option, then the selectable
            // option ids follow in sorted order.
            SelectItem selectItem = (SelectItem) abstractFormItem;
            if (selectItem != null) {
                if (selectItem.isHaveBlankOption()) {
                    selectAbleOptionList.add(0);
                }
                for (Integer optionId : selectItem.getSelectableSortedOptionIdList()) {
                    selectAbleOptionList.add(optionId);
                }
            }
        } else {
            // Other choice types hand back the list the item returns as is, with no 0 added.
            selectAbleOptionList = ((ChoiceItem)abstractFormItem).getSelectableSortedOptionIdList();
        }
        return selectAbleOptionList;
    }

    /**
     * 選択肢の列数を求める.
     *
     * @param abstractFormItem
     *            該当項目
     * @return 列数
     */
    public static String getColumns(AbstractFormItem abstractFormItem) {
        // Account choice has no column layout and reports "0"; every other type is cast to
        // ChoiceItem and reports its column count as text.
        if ("AccountChoice".equals(abstractFormItem.getTypeDescriptor())) {
            return "0";
        } else {
            return String.valueOf(((ChoiceItem)abstractFormItem).getColumns());
        }
    }

    /**
     * 有効選択肢コントロールの対象項目情報と無効選択肢コントロールの対象項目を取得します.
     *
     * @param db
     *            ルートデータベース
     * @param cabinet
     *            SmartCabinet
     * @param session
     *            セッション
     * @param data
     *            DataRecord
     * @param account
     *            ログインのアカウント情報
     * @param allSelectControlDataList
     *            選択肢コントロール設定データリスト
     * @param triggerItemId
     *            トリガーとなる項目のIDリスト
     * @param request
     *            リクエスト
     * @param filterCacheMap
     *            フィルタ条件のMap
     * @param itemControlBlockIdsMap
     *            項目制御データMap
     * @return 有効選択肢制御設定データリスト と 無効選択肢制御設定データリストを保有するMap
     * @throws SmartCabinetException
     *             スマートキャビネット例外
     */
    private static Map<String, List<Map<String, String>>> getSelectControlTargetItems(
            DatabaseSession db,
            SmartCabinet cabinet,
            Session session,
            DataRecord data,
            Account account,
            List<SelectControlData> allSelectControlDataList,
            List<Integer> triggerItemId,
            HttpServletRequest request,
            Map<Integer, DataFilter> filterCacheMap,
            Map<String, List<Integer>> itemControlBlockIdsMap
           ) throws SmartCabinetException{
        // Same empty-input result as the other overload, except the map is a concurrent map; the
        // lists are still immutable.
        if(allSelectControlDataList == null || allSelectControlDataList.isEmpty()) {
            Map<String, List<Map<String, String>>> selectControlDataMap = Maps.newConcurrentMap();
            selectControlDataMap.put("effectiveSelectControlDataList", ImmutableList.<Map<String, String>>of());
            selectControlDataMap.put("invalidSelectControlDataList", ImmutableList.<Map<String, String>>of());
            return selectControlDataMap;
        }
        // 有効かつ対象項目の選択肢コントロールを汲みだす
        List<SelectControlData> availableSelectControlData = Lists.newArrayList();
        // Insertion-ordered set of items reached so far, seeded with the trigger items; new
        // targets are appended as the expansion goes on.
        LinkedHashSet<FormItem> tmpItems = Sets.newLinkedHashSet();
        for (Integer triggerId : triggerItemId) {
            tmpItems.add(cabinet.getForm().findItem(triggerId));
        }

        // Fixed-point expansion: each round collects settings triggered by any item reached so far
        // and adds their first target as a new trigger. Example: trigger 1; A (1 to 2), B (2 to
        // 3). Round 1 adds A and item 2, round 2 adds B and item 3, and round 3 finds nothing new
        // and stops.
        boolean needNextRound;
        do {
            needNextRound = false;
            // The id snapshot is taken at the start of each round, so a target added mid-round is
            // only used as a trigger in the next round.
            List<Integer> forNextRound = Lists.newArrayList();
            for (FormItem nextRoundItem : tmpItems) {
                forNextRound.add(nextRoundItem.getId());
            }
            for (SelectControlData tmpData : allSelectControlDataList) {
                // A setting is taken at most once because of the contains test; that bound on the
                // setting list is what makes the loop end.
                if (isContainsElementOfList(changeToIntegerList(tmpData.getTriggerItemIds()), forNextRound) && !availableSelectControlData.contains(tmpData)) {
                    availableSelectControlData.add(tmpData);
                    needNextRound = true;
                    // Only the first target id of a setting extends the chain; a target missing
                    // from the form does not.
                    FormItem targetItem = cabinet.getForm().findItem(tmpData.getTargetItemIds()[0]);
                    if (targetItem != null) {
                        tmpItems.add(targetItem);
                    }
                }
            }
        } while (needNextRound);
        // Only the settings reached from the triggers are evaluated, so unrelated select controls
        // are left untouched.
        return getSelectControlResult(db, cabinet, session, data, account, request, availableSelectControlData, filterCacheMap, itemControlBlockIdsMap);
    }

    /**
     * 有効選択肢コントロールの対象項目情報と無効選択肢コントロールの対象項目を取得します.
     *
     * @param db
     *            ルートデータベース
     * @param cabinet
     *            SmartCabinet
     * @param session
     *            セッション
     * @param data
     *            DataRecord
     * @param account
     *            ログインのアカウント情報
     * @param request
     *            リクエスト
     * @param availableSelectControlData
     *            選択肢コントロール設定データリスト
     * @param filterCacheMap
     *            フィルタ条件のMap
     * @param itemControlBlockIdsMap
     *            項目制御データMap
     * @return 有効選択肢制御設定データリスト と 無効選択肢制御設定データリストを保有するMap
     * @throws SmartCabinetException
     *             スマートキャビネット例外
     */
    private static Map<String, List<Map<String, String>>> getSelectControlResult(
            DatabaseSession db,
            SmartCabinet cabinet,
            Session session,
            DataRecord data,
            Account account,
            HttpServletRequest request,
            List<SelectControlData> availableSelectControlData,
            Map<Integer, DataFilter> filterCacheMap,
            Map<String, List<Integer>> itemControlBlockIdsMap
           ) throws SmartCabinetException {
        // Result holds "effectiveSelectControlDataList" and "invalidSelectControlDataList", each a
        // list of string maps keyed by "targetItemId" and option data.
        Map<String, List<Map<String, String>>> selectControlDataMap = Maps.newHashMap();
        List<Map<String, String>> effectiveSelectControlData = Lists.newArrayList();
        List<Map<String, String>> invalidSelectControlData = Lists.newArrayList();
        // Shared with executionSelectControl through the SelectControlItem call: it records which
        // targets already have an effective entry, so later settings merge instead of adding
        // duplicates.
        List<Integer> effectiveTargetItemId = new ArrayList<Integer>();
        FormItemFinder formItemFinder = cabinet.getManager().getFormItemFinder();

        List<Integer> targetItemIds = new ArrayList<Integer>();
        // Lists.transform is a lazy view, so each contains call walks the form's item list again
        // and reflects the form as it is at that moment.
        List<Integer> availableItemIds = Lists.transform(cabinet.getForm().getItemList(), new Function<FormItem, Integer>() {
            @Override
            public Integer apply(FormItem input) {
                return input.getId();
            }
        });

        // 該当選択肢制御設定の対象項目の無効制御
        for (SelectControlData selectControlData : availableSelectControlData) {
            // First loop lists every existing select-type target as invalid, with its full
            // selectable options; targets whose control later takes effect are removed from this
            // list again.
            if (selectControlData.getTargetItemIds() != null && selectControlData.getTargetItemIds().length > 0) {
                for (int i : selectControlData.getTargetItemIds()) {
                    Integer targetItemId = i;
                    if (!targetItemIds.contains(targetItemId)) {
                        // Every target id is gathered, even one missing from the form; the second
                        // loop skips those.
                        targetItemIds.add(targetItemId);
                    }
                    if (availableItemIds.contains(targetItemId) && isSelectControlTargetType(selectControlData.getTargetItemType())) {
                        AbstractFormItem abstractFormItem = (AbstractFormItem)cabinet.getForm().findItem(targetItemId);
                        List<Integer> availableOptionIdList = getSelectAbleOptionList(abstractFormItem);

                        Map<String, String> invalidDataMap = new HashMap<String, String>();
                        // The key is "i", the cabinet id, "_" and the item id;
                        // executionSelectControl compares against the same form when matching
                        // entries.
                        invalidDataMap.put("targetItemId", "i" + cabinet.getId() + "_" + targetItemId);
                        invalidDataMap.put("selectableSortedOptionIds", StringUtils.join(availableOptionIdList, ","));
                        invalidDataMap.put("columns", getColumns(abstractFormItem));
                        // Currently selected options are sent with the entry; an item with no data
                        // sends an empty string.
                        if (data.getData(targetItemId) != null) {
                            invalidDataMap.put("selectedOptionId", getSelectedOptionIdList(data.getData(targetItemId), selectControlData.getTargetItemType()));
                        } else {
                            invalidDataMap.put("selectedOptionId", "");
                        }

                        // Map equality dedups the entry, so two settings on the same item add it
                        // once as long as the item's data is the same.
                        if (!invalidSelectControlData.contains(invalidDataMap)) {
                            invalidSelectControlData.add(invalidDataMap);
                        }
                    }
                }
            }
        }

        // 有効制御の対象項目を取得し、最後から有効制御および無効制御をJSに設定する
        for (Integer targetItemId : targetItemIds) {
            // Items no longer on the form are skipped.
            if (!availableItemIds.contains(targetItemId)) {
                continue;
            }

            AbstractFormItem targetItem = (AbstractFormItem)cabinet.getForm().findItem(targetItemId);
            // Targets in a hidden block or of a non-select type are skipped; an empty hide list
            // contains nothing, so it behaves like a missing one.
            if ((itemControlBlockIdsMap.get("hideBlockIds") != null && itemControlBlockIdsMap.get("hideBlockIds").contains(targetItem.getBlock().getId()))
                    || !isSelectControlTargetType(targetItem.getTypeDescriptor())) {
                continue;
            }
            // Holds settings already processed while this one target is resolved; it is fresh for
            // each target.
            List<SelectControlData> beenExecutedSelectControlDataList = new ArrayList<SelectControlData>();
            SelectControlItem selectControlItem = new SelectControlItem((AbstractFormItem) cabinet.getForm().findItem(targetItemId));
            List<Integer> selectControlPathItemIds = new ArrayList<Integer>();
            // The path starts with the target itself; it is passed to the parent-trigger lookup
            // and the evaluation below.
            selectControlPathItemIds.add(selectControlItem.getId());
            // Resolves, from the settings still under consideration, which items trigger this
            // target, using the current record.
            selectControlItem.setParentTriggerItem(availableSelectControlData, cabinet, selectControlPathItemIds, data);
            // Hands the shared result lists, caches and request to the SelectControlItem so this
            // target's evaluation can update them; it returns settings to drop from further
            // consideration.
            List<SelectControlData> toBeDeletedSelectControlDataList = selectControlItem.setSelectItemEndFlag(selectControlItem, cabinet, session, availableSelectControlData,
                itemControlBlockIdsMap, beenExecutedSelectControlDataList, availableItemIds, selectControlPathItemIds, filterCacheMap, invalidSelectControlData, effectiveSelectControlData,
                effectiveTargetItemId, request, formItemFinder, data, db, account);

            // Dropped settings are removed from availableSelectControlData, which is the caller's
            // list on the all-settings path, so later targets in this loop and the caller no
            // longer see them.
            if (toBeDeletedSelectControlDataList != null && toBeDeletedSelectControlDataList.size() > 0) {
                for(SelectControlData deletedSelectControlData : toBeDeletedSelectControlDataList) {
                    if (availableSelectControlData != null && availableSelectControlData.size() > 0) {
                        availableSelectControlData.remove(deletedSelectControlData);
                    }
                }
            }
        }

        // Both lists are mutable here, unlike the empty-input result.
        selectControlDataMap.put("effectiveSelectControlDataList", effectiveSelectControlData);
        selectControlDataMap.put("invalidSelectControlDataList", invalidSelectControlData);
        return selectControlDataMap;
    }

    /**
     * 該当項目に作成ボタンを連携して呼び出されて機能の初回データ設定を行う.
     * @param cabinet キャビネット
     * @param defaultOptionIdList デフォルト選択肢IDリスト
     * @param data データレコード
     * @param targetFormItem 初回データ設定を行う対象項目
     */
    public static void setDataDefaultValue(SmartCabinet cabinet, List<Integer> defaultOptionIdList, DataRecord data, AbstractFormItem targetFormItem) {
        // With defaults given, the field is set to them; with none, existing data is cleared. The
        // value 0 stands for the blank choice added in getSelectAbleOptionList.
        if(defaultOptionIdList != null && defaultOptionIdList.size() > 0) {
            // Account choice with existing data: both branches break, so only the first default id
            // is used. Example: [0,5] clears the field; [5,0] sets it to account 5 alone.
            if ("AccountChoice".equals(targetFormItem.getTypeDescriptor())) {
                if (data.getData(targetFormItem) != null) {
                    AccountList accountList = new AccountList();
                    for (int index = 0; index < defaultOptionIdList.size(); index++) {
                        if (defaultOptionIdList.get(index).intValue() == 0) {
                            ((AccountListData)data.getData(targetFormItem)).clear();
                            break;
                        } else {
                            // The account is looked up among the item's extracted selectable
                            // accounts; if it is absent, an empty list is stored, which clears the
                            // field.
                            AccountList accountListForDefaultOption = ((AccountChoiceItem)targetFormItem).getExtractedSelectableAccounts();
                            if (accountListForDefaultOption != null) {
                                Account optionAccount = accountListForDefaultOption.getAccount(accountListForDefaultOption.indexOfId(defaultOptionIdList.get(index)));
                                if (optionAccount != null) {
                                    accountList.add(optionAccount);
                                }
                            }

                            ((AccountListData)data.getData(targetFormItem)).setDataList(accountList);
                            break;
                        }
                    }
                } else {
                    // Account choice without data: the ids are joined with commas and parsed into
                    // new data, which is stored only when the record is a DataRecordImpl. Failures
                    // are logged, not thrown.
                    try {
                        AccountListData accountChoiceData =
                                (AccountListData) ((AccountChoiceItem)targetFormItem).parseFromValue(StringUtils.join(defaultOptionIdList, ","), cabinet.getDatabase());
                        if (data instanceof DataRecordImpl) {
                            try {
                                ((DataRecordImpl) data).putData(accountChoiceData);
                            } catch (Exception e) {
                                log.error("selectControl set data failed!", e);
                            }
                        }
                    } catch (Exception e) {
                        log.error("selectControl set default value failed!", e);
                    }
                }
            } else {
                // Choice item without data: the same parse-and-store path, with only the store
                // step guarded by the try.
                if (data.getData(targetFormItem) == null) {
                    ChoiceData choiceData = (ChoiceData) ((ChoiceItem)targetFormItem).parseFromValue(StringUtils.join(defaultOptionIdList, ","), cabinet.getDatabase());
                    if (data instanceof DataRecordImpl) {
                        try {
                            ((DataRecordImpl)data).putData(choiceData);
                        } catch (Exception e) {
                            log.error("selectControl set data failed!", e);
                        }
                    }
                } else {
                    ((AbstractFormItemData) data.getData(targetFormItem)).clear();
                    // Existing choice data is cleared, then each non-zero default is checked; 0 is
                    // skipped because it is the blank choice, not a real option.
                    for (Integer opId : defaultOptionIdList) {
                        if (!opId.equals(0)) {
                            ((ChoiceData) data.getData(targetFormItem)).setChecked(((ChoiceItem)targetFormItem).getOption(opId));
                        }
                    }
                }
            }
        } else {
            // An empty or null default list clears data that already exists and leaves a missing
            // field missing.
            if (data.getData(targetFormItem) != null) {
                ((AbstractFormItemData) data.getData(targetFormItem)).clear();
            }
        }
    }

    /**
     * 該当項目に機能によってデータ設定を行う.
     * 項目制御設定の場合、パラメータfuncが「itemControl」で、DBに設定ファイルに従ってデータ設定を行う
     * 項目制御設定の場合、パラメータfuncが「insert」の場合,保存ボタンによって保存された場合,作成ボタンから連携して呼び出すされた場合
     * パラメータfuncが「parentDataReuse」の場合、親ドキュメントをクリップして
     * パラメータfuncが「buttonReuse」の場合、input欄で入力して
     * @param func 機能番号
     * @param cabinet キャビネット
     * @param defaultOptionIdList デフォルト選択肢IDリスト
     * @param optionIdList 対象項目の選択可能な選択肢IDリスト
     * @param data データレコード
     * @param targetFormItem 初回データ設定を行う対象項目
     */
    public static void setDataDefaultValue(String func, SmartCabinet cabinet, List<Integer> defaultOptionIdList, List<Integer> optionIdList, DataRecord data, AbstractFormItem targetFormItem) {
        // "itemControl" forces the defaults; insert, parentDataReuse and buttonReuse keep valid
        // existing values first; any other func, including update and a null func, leaves the
        // record unchanged.
        if ("itemControl".equals(func)) {
            setDataDefaultValue(cabinet, defaultOptionIdList, data, targetFormItem);
        } else if (FUNC_INSERT.equals(func) || "parentDataReuse".equals(func) || "buttonReuse".equals(func)) {
            setValueForDocumentLoad(cabinet, defaultOptionIdList, optionIdList, data, targetFormItem);
        }
    }

    /**
     * 該当項目の選択肢コントロールの初回の値、キャッシュにデータがある場合、キャッシュデータの選択肢リストは項目の選択肢ＩＤリストに含まない場合
     * 初回の値を設定する
     * @param cabinet キャビネット
     * @param defaultOptionIdList デフォルト選択肢IDリスト
     * @param optionIdList 対象項目の選択可能な選択肢IDリスト
     * @param dataRecord データレコード
     * @param targetItem 選択肢コントロールの対象項目
     */
    public static void setValueForDocumentLoad(SmartCabinet cabinet, List<Integer> defaultOptionIdList, List<Integer> optionIdList, DataRecord dataRecord, AbstractFormItem targetItem) {
        // Keeps the selections that are still allowed and applies the defaults only when none
        // survive or there is no data.
        if(targetItem instanceof ChoiceItem) {
            // 該当のチェックボックス、ラジオボタン項目のキャッシュ値
            ChoiceData choiceTypeData = (ChoiceData)dataRecord.getData(targetItem);
            if (choiceTypeData != null) {
                // Removes through the selected map's own iterator so entries can be dropped while
                // iterating. Example: selected {2,9}, allowed [2,3] keeps 2 and adds no defaults.
                Iterator<Map.Entry<Long, String>> it = choiceTypeData.getSelectedMap().entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<Long, String> selectEntry = it.next();
                    // キャッシュ値の選択肢リストは項目の選択肢ＩＤリストに含まない場合、削除
                    if (!optionIdList.contains(selectEntry.getKey().intValue())) {
                        // Option keys are Long and the allowed list holds Integer, hence
                        // intValue() in the test above.
                        it.remove();
                    }
                }

                // キャッシュのデータがクリアされて、初回データを設定する
                if (choiceTypeData.getSelectedMap().isEmpty()) {
                    // Example: selected {9} with allowed [2,3] becomes empty here, so the defaults
                    // are applied.
                    setDataDefaultValue(cabinet, defaultOptionIdList, dataRecord, targetItem);
                }
            } else {
                // キャッシュクリア時、初回データを設定する
                setDataDefaultValue(cabinet, defaultOptionIdList, dataRecord, targetItem);
            }
        } else if(targetItem instanceof AccountChoiceItem) {
            // 該当アカウント選択項目のキャッシュ値
            AccountListData accountListData = (AccountListData)dataRecord.getData(targetItem);
            // Account choice: account ids not among the allowed option ids are dropped, then the
            // list is rebuilt from the surviving ids.
            if (accountListData != null) {
                // キャッシュ値のアカウント選択リスト
                AccountList accountList = accountListData.getAccountDataList();
                if (accountList != null) {
                    // Copied into a new list so the iterator can remove from it freely.
                    List<Integer> idList = Lists.newArrayList(accountList.getIdList());
                    // キャッシュ値の選択肢リストは項目の選択肢ＩＤリストに含まない場合、削除
                    for (Iterator<Integer> it = idList.iterator(); it.hasNext();){
                        Integer accountId = it.next();
                        if (!optionIdList.contains(accountId)) {
                            it.remove();
                        }
                    }

                    // The filtered ids replace the stored list; with none left the data is empty
                    // and the next test applies the defaults.
                    accountListData.setDataList(new AccountList(idList));
                }

                // データがクリアされて、. 初回データを設定する
                if (accountListData.isEmpty()) {
                    // Defaults are applied only after every cached account was rejected, or when
                    // there were none.
                    setDataDefaultValue(cabinet, defaultOptionIdList, dataRecord, targetItem);
                }
            } else {
                // キャッシュクリア時、初回データを設定する
                setDataDefaultValue(cabinet, defaultOptionIdList, dataRecord, targetItem);
            }
        }
    }

    /**
     * 該当項目の有効制御および無効制御処置を実行する.
     *
     * @param cabinet
     *            SmartCabinet
     * @param session
     *            セッション
     * @param data
     *            DataRecord
     * @param db
     *            ルートデータベース
     * @param account
     *            ログインのアカウント情報
     * @param itemControlDataList
     *            選択肢コントロール設定データリスト
     * @param itemControlBlockIdsMap
     *            項目制御データMap
     * @param availableItemIds
     *            有効ID
     * @param targetItemIds
     *            対象項目IDリスト
     * @param invalidSelectControlData
     *            無効選択肢コントロール対象項目
     * @param effectiveSelectControlData
     *            有効選択肢コントロール対象項目
     * @param filterCacheMap
     *            フィルタ条件のMap
     * @param effectiveTargetItemId
     *            有効選択肢コントロール対象項目の項目ID
     * @param request
     *            リクエスト
     * @param formItemFinder
     *            FormItemFinderCriteria取得用オブジェクト
     * @throws SmartCabinetException
     *             スマートキャビネット例外
     */
    public static void executionSelectControl(
            SmartCabinet cabinet,
            Session session,
            List<SelectControlData> itemControlDataList,
            Map<String, List<Integer>> itemControlBlockIdsMap,
            List<Integer> targetItemIds,
            List<Integer> availableItemIds,
            Map<Integer, DataFilter> filterCacheMap,
            List<Map<String, String>> invalidSelectControlData,
            List<Map<String, String>> effectiveSelectControlData,
            List<Integer> effectiveTargetItemId,
            HttpServletRequest request,
            FormItemFinder formItemFinder,
            DataRecord data,
            DatabaseSession db,
            Account account
           ) throws SmartCabinetException{
        // For each setting and each visible select-type target, evaluates the setting's condition
        // once; on a match the target gets or extends an effective entry, its defaults are applied
        // and its invalid entry is dropped.
        for (SelectControlData selectControlData : itemControlDataList) {
            FormItemFinderCriteria criteria = null;
            // Items that are missing from the form, or inside hidden blocks, are neither made
            // effective nor marked.
            for (int targetItemId : selectControlData.getTargetItemIds()){
                // 選択肢コントロールの項目がフォームに存在しない場合または項目が非表示の場合、選択肢コントロールを実行しない
                if(availableItemIds.contains(targetItemId)
                        && (itemControlBlockIdsMap.get("hideBlockIds") == null || itemControlBlockIdsMap.get("hideBlockIds").isEmpty()
                            ||!itemControlBlockIdsMap.get("hideBlockIds").contains(((AbstractFormItem)cabinet.getForm().findItem(targetItemId)).getBlock().getId()))
                    ) {
                    // These lists are fresh for each target, so one target's merge does not leak
                    // into the next.
                    List<Integer> availableOptionIdList = null;
                    List<Integer> optionIdList = new ArrayList<Integer>();
                    List<Integer> defaultOptionIdList = new ArrayList<Integer>();
                    // 対象項目の種類が選択肢を持つ項目の場合のみ実行する
                    if ("CheckBox".equals(cabinet.getForm().findItem(targetItemId).getTypeDescriptor()) ||
                        "Radio".equals(cabinet.getForm().findItem(targetItemId).getTypeDescriptor()) ||
                        "Select".equals(cabinet.getForm().findItem(targetItemId).getTypeDescriptor()) ||
                        "AccountChoice".equals(cabinet.getForm().findItem(targetItemId).getTypeDescriptor())) {
                        AbstractFormItem targetFormItem = (AbstractFormItem)cabinet.getForm().findItem(targetItemId);
                        // Selectable options in display order, including 0 for a blank where one
                        // applies; every output list below follows this order.
                        availableOptionIdList = getSelectAbleOptionList(targetFormItem);

                        // Built once per setting, on its first select-type target.
                        if(criteria == null) {
                            criteria = getFormItemFinderCriteria(selectControlData, cabinet, session, formItemFinder, filterCacheMap);
                        }

                        if (criteria.matches(db, data, account)) {
                            // 有効制御はDBから選択制御の対象項目の選択肢IDをそのまま設定する
                            Map<String, String> effectiveSelectDataMap = new HashMap<String, String>();
                            effectiveSelectDataMap.put("targetItemId", "i" + cabinet.getId() + "_" + targetItemId);
                            // Allowed and default ids come from the setting; each is kept only if
                            // the item still offers it. Example: available [0,4,2,7], setting
                            // options [7,4], defaults [7] give "4,7" and "7".
                            List<Integer> settedOptionIdList = changeToIntList(selectControlData.getSelectOptionIds());
                            List<Integer> settedDefaultOptionIdList = changeToIntList(selectControlData.getDefaultOptionIds());
                            if (availableOptionIdList != null && availableOptionIdList.size() > 0) {
                                for (Integer optionId : availableOptionIdList) {
                                    if (settedOptionIdList != null && settedOptionIdList.contains(optionId)) {
                                        optionIdList.add(optionId);
                                    }

                                    if (settedDefaultOptionIdList != null && settedDefaultOptionIdList.contains(optionId)) {
                                        defaultOptionIdList.add(optionId);
                                    }
                                }
                            }

                            // Comma-joined strings are what the page receives; the merge branch
                            // below parses them back.
                            effectiveSelectDataMap.put("optionIds", StringUtils.join(optionIdList, ","));
                            effectiveSelectDataMap.put("columns", getColumns(targetFormItem));
                            effectiveSelectDataMap.put("selectableSortedOptionIds", StringUtils.join(availableOptionIdList, ","));
                            effectiveSelectDataMap.put("defaultSortedOptions", StringUtils.join(defaultOptionIdList, ","));

                            if (data.getData(targetItemId) != null) {
                                effectiveSelectDataMap.put("selectedOptionId", getSelectedOptionIdList(data.getData(targetItemId), selectControlData.getTargetItemType()));
                            } else {
                                effectiveSelectDataMap.put("selectedOptionId", "");
                            }

                            // First effective setting for this target: store the entry, remember
                            // the target, apply defaults according to the request's func, then
                            // mark the item's data as done.
                            if (!effectiveTargetItemId.contains(targetItemId)) {
                                effectiveSelectControlData.add(effectiveSelectDataMap);
                                effectiveTargetItemId.add(targetItemId);
                                // 初回値を設定する
                                setDataDefaultValue((String)request.getAttribute("func"), cabinet, defaultOptionIdList, optionIdList, data, targetFormItem);

                                if((AbstractFormItemData)data.getData(targetItemId) != null)
                                    ((AbstractFormItemData)data.getData(targetItemId)).setEndFlag(true);
                            } else {
                                // A later matching setting on the same target merges into the
                                // stored entry, so the allowed and default options become unions.
                                for (Map<String, String> effectiveData : effectiveSelectControlData) {
                                    if (effectiveData.get("targetItemId").equals("i" + cabinet.getId() + "_" + targetItemId)) {
                                        // An empty stored string splits to [""], which
                                        // changeToIntList skips, giving an empty list instead of a
                                        // parse error.
                                        List<Integer> effectiveDataOptionList = changeToIntList(effectiveData.get("optionIds").split(","));
                                        List<Integer> effectiveDataDefaultOptionList = changeToIntList(effectiveData.get("defaultSortedOptions").split(","));

                                        // Removing overlap before addAll keeps the unions free of
                                        // duplicates.
                                        defaultOptionIdList.removeAll(effectiveDataDefaultOptionList);
                                        effectiveDataDefaultOptionList.addAll(defaultOptionIdList);

                                        optionIdList.removeAll(effectiveDataOptionList);
                                        effectiveDataOptionList.addAll(optionIdList);

                                        // Unions are put back into display order. Example: stored
                                        // "4,7", new [2,4], available [0,4,2,7] give "4,2,7".
                                        List<Integer> sortedUnionOptionIdList = new ArrayList<Integer>();
                                        List<Integer> sortedUnionDefaultOptionIdList = new ArrayList<Integer>();
                                        if (availableOptionIdList != null && availableOptionIdList.size() > 0) {
                                            for (Integer optionId : availableOptionIdList) {
                                                if (effectiveDataOptionList.contains(optionId)) {
                                                    sortedUnionOptionIdList.add(optionId);
                                                }

                                                if (effectiveDataDefaultOptionList.contains(optionId)) {
                                                    sortedUnionDefaultOptionIdList.add(optionId);
                                                }
                                            }
                                        }

                                        effectiveData.put("optionIds", StringUtils.join(sortedUnionOptionIdList, ","));
                                        effectiveData.put("defaultSortedOptions", StringUtils.join(sortedUnionDefaultOptionIdList, ","));

                                        // 選択リストタイプ：アカウント選択、ドロップダウンリスト、ラジオボタン場合：デフォルト選択肢の最初のもののみを選択
                                        if ("AccountChoice".equals(targetFormItem.getTypeDescriptor()) ||
                                            "Select".equals(targetFormItem.getTypeDescriptor()) ||
                                            "Radio".equals(targetFormItem.getTypeDescriptor())) {

                                            if (sortedUnionDefaultOptionIdList != null && sortedUnionDefaultOptionIdList.size() > 0) {
                                                setDataDefaultValue((String)request.getAttribute("func"), cabinet, sortedUnionDefaultOptionIdList.subList(0, 1), sortedUnionOptionIdList, data, targetFormItem);
                                            } else {
                                                setDataDefaultValue((String)request.getAttribute("func"), cabinet, sortedUnionDefaultOptionIdList, sortedUnionOptionIdList, data, targetFormItem);
                                            }
                                        } else {
                                            setDataDefaultValue((String)request.getAttribute("func"), cabinet, sortedUnionDefaultOptionIdList, sortedUnionOptionIdList, data, targetFormItem);
                                        }

                                        if (data.getData(targetItemId) != null) {
                                            ((AbstractFormItemData)data.getData(targetItemId)).setEndFlag(true);
                                        }
                                    }
                                }
                            }

                            // Removes this target's invalid entry so the item is not reported as
                            // both effective and invalid.
                            if (invalidSelectControlData != null && invalidSelectControlData.size() > 0) {
                                for (int index = 0; index < invalidSelectControlData.size(); index++) {
                                    if (invalidSelectControlData.get(index).get("targetItemId").equals("i" + cabinet.getId() + "_" + targetItemId)) {
                                        if (invalidSelectControlData.size() > 0) {
                                            invalidSelectControlData.remove(invalidSelectControlData.get(index));
                                        }
                                    }
                                }
                            }
                        } else {
                            // On no match the data is still marked done, and the invalid entry
                            // from getSelectControlResult stays in place.
                            if (data.getData(targetItemId) != null) {
                                ((AbstractFormItemData)data.getData(targetItemId)).setEndFlag(true);
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * 項目制御設定のブロックを取得してする.
     * @param db ルデータベースセッション
     * @param cabinet キャビネット
     * @param session コネクトセッション
     * @param data データレコード
     * @param account アカウント
     * @param blockIds ブロックIDリスト
     * @param itemControlDataList 有効の項目制御情報のデータリスト
     * @param filterCacheMap データフィルターキャッシュマップ
     * @return 項目制御データMap
     * @throws SmartCabinetException スマートキャビネット例外
     */
    public static Map<String, List<Integer>> getItemControlBlocks(
            DatabaseSession db,
            SmartCabinet cabinet,
            Session session,
            DataRecord data,
            Account account,
            List<Integer> blockIds,
            List<DisplayControlData> itemControlDataList,
            Map<Integer, DataFilter> filterCacheMap
            ) throws SmartCabinetException{
        // Result keys are HIDE_BLOCKIDS, SHOW_BLOCKIDS and CLEAR_FLAG_IS_TRUE_BLOCKIDS. A block is
        // shown when any matching setting names it and it is among blockIds; every other
        // controlled block stays hidden.
        Map<String, List<Integer>> itemControlBlockIdsMap = new HashMap<String, List<Integer>>();
        FormItemFinder formItemFinder = cabinet.getManager().getFormItemFinder();
        List<Integer> showBlockList = new ArrayList<Integer>();
        List<Integer> hideBlockList = new ArrayList<Integer>();
        List<Integer> clearFlagIsTrueBlockList = new ArrayList<Integer>();
        // Collects, without duplicates, the blocks of every setting that has its clear flag on,
        // whether or not its condition matches.
        for(DisplayControlData itemControlData : itemControlDataList){
            if(itemControlData.isClearFlag()){
                for(int blockId : itemControlData.getBlockIds()){
                    if(!clearFlagIsTrueBlockList.contains(blockId)){
                        clearFlagIsTrueBlockList.add(blockId);
                    }
                }
            }
        }

        // Every block named by any setting starts out hidden; blocks that no setting controls
        // appear in neither list.
        for(DisplayControlData itemControlData : itemControlDataList){
            for(int blockId : itemControlData.getBlockIds()){
                if(!hideBlockList.contains(blockId)){
                    hideBlockList.add(blockId);
                }
            }
        }

        // Example: A names blocks [10,11] and matches; B names [11,12] and does not; with all
        // three in blockIds, shown is [10,11] and hidden is [12].
        for (DisplayControlData itemControlData : itemControlDataList) {
            FormItemFinderCriteria criteria = null;
            boolean matched = false; //一度マッチしたら後続の各種インスタンス生成を行わなくて済むようにするためのフラグ
            for (int blockId : itemControlData.getBlockIds()){
                // Blocks absent from blockIds are never shown, so they stay hidden.
                if(!blockIds.contains(blockId))//入力項目にないブロックは取得しない
                    continue;
                // Criteria are built only when the setting has at least one block in blockIds.
                if(criteria == null)
                    criteria = getFormItemFinderCriteria(itemControlData, cabinet, session, formItemFinder, filterCacheMap);
                // The condition is tested once per setting; once it matches, its remaining blocks
                // are shown without another evaluation.
                if (matched || criteria.matches(db, data, account)) {
                    if(!showBlockList.contains(blockId)) {
                        showBlockList.add(blockId);
                        // Integer.valueOf makes this remove(Object); a plain int would pick
                        // remove(int index) and drop the wrong entry.
                        hideBlockList.remove(Integer.valueOf(blockId));
                    }
                    matched = true;
                }
            }
        }

        itemControlBlockIdsMap.put(HIDE_BLOCKIDS, hideBlockList);
        itemControlBlockIdsMap.put(SHOW_BLOCKIDS, showBlockList);
        itemControlBlockIdsMap.put(CLEAR_FLAG_IS_TRUE_BLOCKIDS, clearFlagIsTrueBlockList);
        return itemControlBlockIdsMap;
    }

    /**
     * 項目制御設定の条件チェックをしてする.
     * @param itemControlData 項目制御設定データ
     * @param cabinet キャビネット
     * @param session コネクトセッション
     * @param formItemFinder FormItemFinderCriteria取得用オブジェクト
     * @param filterCacheMap データフィルターキャッシュマップ
     * @return FormItemFinderCriteria
     * @throws SmartCabinetException スマートキャビネット例外
     */
    public static FormItemFinderCriteria getFormItemFinderCriteria(AbstractItemControlData itemControlData,
            SmartCabinet cabinet, Session session, FormItemFinder formItemFinder,
            Map<Integer, DataFilter> filterCacheMap) throws SmartCabinetException {
        // Filter condition 0 combines the setting's filters with AND; any other value uses OR.
        FormItemFinderCriteria criteria = null;
        if(itemControlData.getFilterCondition()==0){
            criteria = new FormItemFinderCriteriaImpl("AND");
        }else{
            criteria = new FormItemFinderCriteriaImpl("OR");
        }
        DataFilterFactory factory = cabinet.getManager().getDataFilterFactory();
        // Each filter id is loaded through the factory only when it is missing from the cache, and
        // the cache is filled for later calls sharing the same map.
        for (int filterId : itemControlData.getFilterIds()){
            DataFilter filter = filterCacheMap.get(filterId);
            if(filter == null){
                filter = factory.load(cabinet, filterId);
                filterCacheMap.put(filterId,filter);
            }
            // Each loaded filter is turned into a finder condition for this session and cabinet
            // and added to the combined criteria.
            FormItemFinderCriteria c = (FormItemFinderCriteria) filter.getFormItemFilterCondition(formItemFinder, session, cabinet);
            criteria.addCondition(c);
        }
        return criteria;
    }

    /**
     * 入力チェック設定の条件チェックをしてする.
     * @param itemControlData 入力チェック設定データ
     * @param cabinet キャビネット
     * @param session コネクトセッション
     * @param formItemFinder FormItemFinderCriteria取得用オブジェクト
     * @param filterCacheMap データフィルターキャッシュマップ
     * @return FormItemFinderCriteria
     * @throws SmartCabinetException スマートキャビネット例外
     */
    public static FormItemFinderCriteria getFormItemFinderCriteriaForValueCheck(ValueCheckControlData itemControlData, SmartCabinet cabinet, Session session, FormItemFinder formItemFinder, Map<Integer, DataFilter> filterCacheMap) throws SmartCabinetException {
        // Same construction as getFormItemFinderCriteria, but from the value-check condition and
        // filter ids; both share the cache keyed by filter id.
        FormItemFinderCriteria criteria = null;
        if(itemControlData.getValueCheckFilterCondition()==0){
            criteria = new FormItemFinderCriteriaImpl("AND");
        }else{
            criteria = new FormItemFinderCriteriaImpl("OR");
        }
        DataFilterFactory factory = cabinet.getManager().getDataFilterFactory();
        // A filter id used by both the execution and value-check conditions is loaded only once
        // when the same cache map is passed.
        for (int filterId : itemControlData.getValueCheckFilterIds()){
            DataFilter filter = filterCacheMap.get(filterId);
            if(filter == null){
                filter = factory.load(cabinet, filterId);
                filterCacheMap.put(filterId,filter);
            }
            FormItemFinderCriteria c = (FormItemFinderCriteria) filter.getFormItemFilterCondition(formItemFinder, session, cabinet);
            criteria.addCondition(c);
        }
        return criteria;
    }

    /**
     * Integerリスト型のブロックIdをStringリストに変換します.
     *
     * @param iIds 項目または表示項目の配列
     * @return 変換されたリスト
     */
    public static List<String> convertBlockIdToString(List<Integer> iIds){
        // Null gives an empty list; each id becomes its decimal string, in order.
        List<String> sIds = new ArrayList<String>();
        if(iIds != null){
            for(Integer blockId : iIds){
                sIds.add(String.valueOf(blockId));
            }
        }
        return sIds;
    }

    /**
     * Int配列型の項目Id配列をInteger配列に的にします.
     *
     * @param itemIds 項目または表示項目の配列
     * @return 変換されたリスト
     */
    public static List<Integer> convertItemIdsToIntegerList(int[] itemIds){
        // Copies in order with no deduplication, e.g. {5,5} gives [5,5]; the array must be
        // non-null, since only its length is tested.
        List<Integer> sIds = new ArrayList<Integer>();
        if(itemIds.length>0){
            for(int itemId : itemIds){
                sIds.add(itemId);
            }
        }
        return sIds;
    }

    /**
     * Stringリスト型の項目Id配列をInteger配列に的にします.
     *
     * @param iIds 項目または表示項目の配列
     * @return 変換されたリスト
     */
    public static List<Integer> convertBlockIdToInteger(List<String> iIds){
        // Parses each string with Integer.valueOf, so a non-numeric id throws
        // NumberFormatException; null gives an empty list.
        List<Integer> sIds = new ArrayList<Integer>();
        if(iIds != null){
            for(String blockId : iIds){
                sIds.add(Integer.valueOf(blockId));
            }
        }
        return sIds;
    }

    /**
     * 表示ブロックのうちSimpleLayoutBlockのみをブロックIDをキーとするMapに変換します.
     *
     * @param blockList ブロックリスト
     * @return 変換されたMap
     */
    public static Map<Integer, FormBlock> convertTypeBlockMap(FormBlockList blockList){
        // Returns only SimpleLayoutBlock entries from the display list, keyed by block id in
        // display order; an empty block list gives an empty map.
        Map<Integer, FormBlock> sBlockMap = new LinkedHashMap<Integer, FormBlock>();
        if(!blockList.getList().isEmpty()){
            for(FormBlock block : blockList.getDisplayList()){
                if(block instanceof SimpleLayoutBlock)
                    sBlockMap.put(block.getId(), block);
            }
        }
        return sBlockMap;
    }

    /**
     * String配列型の項目Id配列をint配列に変換します.
     *
     * @param Ids 項目または表示項目の配列
     * @return 変換された配列
     */
    public int[] changeToInt(String[] Ids){
        // Unlike the other helpers this is an instance method; a null array gives a zero-length
        // result.
        int size = Ids!=null? Ids.length:0;
        int[] sIds = new int[size];
        for(int i=0; i<size; i++)
            sIds[i] = Integer.valueOf(Ids[i]);
        return sIds;
    }

    /**
     * 必須権限チェック処理.
     *
     * @param request
     *            リクエスト
     * @param cabinet
     *            SmartCabinet
     * @param data
     *            DataRecord
     * @param account
     *            ログインアカウント
     * @param itemControlItemIdsMap
     *            入力チェック必須・非必須の対応項目および有効表示のクラス
     * @return 入力チェック必須・非必須の対応項目および有効表示のクラス
     */
    public static Map<String, List<String>> mustInputAuthorityCheck(
            HttpServletRequest request,
            SmartCabinet cabinet,
            DataRecord data,
            Account account,
            Map<String, List<String>> itemControlItemIdsMap
            ){
        // Keeps only the controlled items the account may actually fill in on this page; for any
        // other func both lists come back empty.
        Map<String, List<String>> mustInputControlItemIdMap = new HashMap<String, List<String>>();
        List<String> mustInputTargetItemIds = new ArrayList<String>();
        List<String> notMustInputTargetItemIds = new ArrayList<String>();
        // Insert-like pages are the insert, doInsert, buttonReuse and parentDataReuse funcs, or
        // the "pageTypeForItemControl" parameter set to insert.
        if(FUNC_INSERT.equals(request.getAttribute("func"))||
                FUNC_DOINSERT.equals(request.getAttribute("func")) ||
                FUNC_BUTTONREUSE.equals(request.getAttribute("func"))||
                FUNC_PARENTDATAREUSE.equals(request.getAttribute("func"))||
                (request.getParameter("pageTypeForItemControl") != null && FUNC_INSERT.equals(request.getParameter("pageTypeForItemControl")))){
            if(itemControlItemIdsMap.get(MUSTINPUT_ITEMIDS) != null && itemControlItemIdsMap.get(MUSTINPUT_ITEMIDS).size()>0){
                for(String mustInputTargetItemId : itemControlItemIdsMap.get(MUSTINPUT_ITEMIDS)){
                    // The numeric item id is read from the second underscore-separated piece of
                    // the stored form name; the item must allow creation by this account and be
                    // displayable in the ADD view.
                    if(cabinet.getForm().findItem(Integer.valueOf(mustInputTargetItemId.split("_")[1])).canCreateIt(account, cabinet) &&
                       ((AbstractFormItem)cabinet.getForm().findItem(Integer.valueOf(mustInputTargetItemId.split("_")[1]))).isDisplayableFor(FormBlock.DisplayView.ADD) ){
                        mustInputTargetItemIds.add(mustInputTargetItemId);
                    }
                }
            }

            if(itemControlItemIdsMap.get(NOT_MSUTINPUT_ITEMIDS) != null && itemControlItemIdsMap.get(NOT_MSUTINPUT_ITEMIDS).size()>0){
                for(String notMustInputTargetItemId : itemControlItemIdsMap.get(NOT_MSUTINPUT_ITEMIDS)){
                    if(cabinet.getForm().findItem(Integer.valueOf(notMustInputTargetItemId.split("_")[1])).canCreateIt(account, cabinet) &&
                       ((AbstractFormItem)cabinet.getForm().findItem(Integer.valueOf(notMustInputTargetItemId.split("_")[1]))).isDisplayableFor(FormBlock.DisplayView.ADD) ){
                        notMustInputTargetItemIds.add(notMustInputTargetItemId);
                    }
                }
            }
        } else if(FUNC_UPDATE.equals(request.getAttribute("func")) ||
                FUNC_DOUPDATE.equals(request.getAttribute("func")) ||
                FUNC_CHECKOUT.equals(request.getAttribute("func")) ||
                (request.getParameter("pageTypeForItemControl") != null && FUNC_UPDATE.equals(request.getParameter("pageTypeForItemControl")))){
            // Update-like pages check edit rights against the stored record, loaded fresh by id
            // for this account.
            DataRecord checkData = null;
            try {
                checkData = cabinet.getDatabase().get(data.getRecordId(), account, null);
            } catch (Exception e) {
                log.error("get datarecord error!",e);
                // A load failure is logged and rethrown unchecked, so the caller gets no partial
                // result.
                throw new RuntimeException(e);
            }
            if(itemControlItemIdsMap.get(MUSTINPUT_ITEMIDS) != null && itemControlItemIdsMap.get(MUSTINPUT_ITEMIDS).size()>0){
                for(String mustInputTargetItemId : itemControlItemIdsMap.get(MUSTINPUT_ITEMIDS)){
                    // On edit pages the item must be editable for this account and record and
                    // displayable in the EDIT view.
                    if(cabinet.getForm().findItem(Integer.valueOf(mustInputTargetItemId.split("_")[1])).canEditIt(account, cabinet, checkData) &&
                       ((AbstractFormItem)cabinet.getForm().findItem(Integer.valueOf(mustInputTargetItemId.split("_")[1]))).isDisplayableFor(FormBlock.DisplayView.EDIT)){
                        mustInputTargetItemIds.add(mustInputTargetItemId);
                    }
                }
            }

            if(itemControlItemIdsMap.get(NOT_MSUTINPUT_ITEMIDS) != null && itemControlItemIdsMap.get(NOT_MSUTINPUT_ITEMIDS).size()>0){
                for(String notMustInputTargetItemId : itemControlItemIdsMap.get(NOT_MSUTINPUT_ITEMIDS)){
                    if(cabinet.getForm().findItem(Integer.valueOf(notMustInputTargetItemId.split("_")[1])).canEditIt(account, cabinet, checkData) &&
                       ((AbstractFormItem)cabinet.getForm().findItem(Integer.valueOf(notMustInputTargetItemId.split("_")[1]))).isDisplayableFor(FormBlock.DisplayView.EDIT)){
                        notMustInputTargetItemIds.add(notMustInputTargetItemId);
                    }
                }
            }
        }

        // Same two keys as the input, holding the filtered form names in their original order.
        mustInputControlItemIdMap.put(MUSTINPUT_ITEMIDS, mustInputTargetItemIds);
        mustInputControlItemIdMap.put(NOT_MSUTINPUT_ITEMIDS, notMustInputTargetItemIds);
        return mustInputControlItemIdMap;
    }

    /**
     * 入力チェック権限チェック処理.
     *
     * @param request
     *            リクエスト
     * @param cabinet
     *            SmartCabinet
     * @param data
     *            DataRecord
     * @param account
     *            ログインアカウント
     * @param valueCheckControlTargetItemMap
     *            入力チェック有効・無効の対応項目およびエラーメッセージのクラス
     * @return 入力チェック有効・無効の対応項目およびエラーメッセージのクラス
     */
    public static Map<String, List<ValueCheckControlTargetItem>> valueCheckAuthorityCheck(
            HttpServletRequest request,
            SmartCabinet cabinet,
            DataRecord data,
            Account account,
            Map<String, List<ValueCheckControlTargetItem>> valueCheckControlTargetItemMap
            ){
        // Mirrors mustInputAuthorityCheck for value checks, filtering ValueCheckControlTargetItem
        // holders instead of form names.
        Map<String, List<ValueCheckControlTargetItem>> valueCheckControlItemMap = new HashMap<String, List<ValueCheckControlTargetItem>>();
        List<ValueCheckControlTargetItem> effectiveValueCheckControlTargetItemList = new ArrayList<ValueCheckControlTargetItem>();
        List<ValueCheckControlTargetItem> invalidValueCheckControlTargetItemList = new ArrayList<ValueCheckControlTargetItem>();
        if(FUNC_INSERT.equals(request.getAttribute("func"))||
                FUNC_DOINSERT.equals(request.getAttribute("func")) ||
                FUNC_BUTTONREUSE.equals(request.getAttribute("func"))||
                FUNC_PARENTDATAREUSE.equals(request.getAttribute("func"))||
                (request.getParameter("pageTypeForItemControl") != null && FUNC_INSERT.equals(request.getParameter("pageTypeForItemControl")))){
            if(valueCheckControlTargetItemMap.get(EFFECTIVE_VALUECHECK) != null && valueCheckControlTargetItemMap.get(EFFECTIVE_VALUECHECK).size()>0){
                for(ValueCheckControlTargetItem item : valueCheckControlTargetItemMap.get(EFFECTIVE_VALUECHECK)){
                    // The item id is parsed from the holder's target form name, split on
                    // underscores, element 1.
                    if(cabinet.getForm().findItem(Integer.valueOf(item.getTargetItemId().split("_")[1])).canCreateIt(account, cabinet) &&
                       ((AbstractFormItem)cabinet.getForm().findItem(Integer.valueOf(item.getTargetItemId().split("_")[1]))).isDisplayableFor(FormBlock.DisplayView.ADD) ){
                        effectiveValueCheckControlTargetItemList.add(item);
                    }
                }
            }

            if(valueCheckControlTargetItemMap.get(INVALID_VALUECHECK) != null && valueCheckControlTargetItemMap.get(INVALID_VALUECHECK).size()>0){
                for(ValueCheckControlTargetItem item : valueCheckControlTargetItemMap.get(INVALID_VALUECHECK)){
                    if(cabinet.getForm().findItem(Integer.valueOf(item.getTargetItemId().split("_")[1])).canCreateIt(account, cabinet) &&
                       ((AbstractFormItem)cabinet.getForm().findItem(Integer.valueOf(item.getTargetItemId().split("_")[1]))).isDisplayableFor(FormBlock.DisplayView.ADD) ){
                        invalidValueCheckControlTargetItemList.add(item);
                    }
                }
            }
        }else if(FUNC_UPDATE.equals(request.getAttribute("func")) ||
                FUNC_DOUPDATE.equals(request.getAttribute("func")) ||
                FUNC_CHECKOUT.equals(request.getAttribute("func")) ||
                (request.getParameter("pageTypeForItemControl") != null && FUNC_UPDATE.equals(request.getParameter("pageTypeForItemControl")))){
            // Edit permission needs the stored record; a load failure becomes a RuntimeException.
            DataRecord checkData = null;
            try {
                checkData = cabinet.getDatabase().get(data.getRecordId(), account, null);
            } catch (Exception e) {
                log.error("get datarecord error!",e);
                throw new RuntimeException(e);
            }
            if(valueCheckControlTargetItemMap.get(EFFECTIVE_VALUECHECK) != null && valueCheckControlTargetItemMap.get(EFFECTIVE_VALUECHECK).size()>0){
                for(ValueCheckControlTargetItem item : valueCheckControlTargetItemMap.get(EFFECTIVE_VALUECHECK)){
                    // Edit rights and EDIT-view display decide which effective checks stay active.
                    if(cabinet.getForm().findItem(Integer.valueOf(item.getTargetItemId().split("_")[1])).canEditIt(account, cabinet, checkData) &&
                       ((AbstractFormItem)cabinet.getForm().findItem(Integer.valueOf(item.getTargetItemId().split("_")[1]))).isDisplayableFor(FormBlock.DisplayView.EDIT)){
                        effectiveValueCheckControlTargetItemList.add(item);
                    }
                }
            }

            if(valueCheckControlTargetItemMap.get(INVALID_VALUECHECK) != null && valueCheckControlTargetItemMap.get(INVALID_VALUECHECK).size()>0){
                for(ValueCheckControlTargetItem item : valueCheckControlTargetItemMap.get(INVALID_VALUECHECK)){
                    if(cabinet.getForm().findItem(Integer.valueOf(item.getTargetItemId().split("_")[1])).canEditIt(account, cabinet, checkData) &&
                       ((AbstractFormItem)cabinet.getForm().findItem(Integer.valueOf(item.getTargetItemId().split("_")[1]))).isDisplayableFor(FormBlock.DisplayView.EDIT)){
                        invalidValueCheckControlTargetItemList.add(item);
                    }
                }
            }
        }

        // Any other func leaves both lists empty.
        valueCheckControlItemMap.put(EFFECTIVE_VALUECHECK, effectiveValueCheckControlTargetItemList);
        valueCheckControlItemMap.put(INVALID_VALUECHECK, invalidValueCheckControlTargetItemList);
        return valueCheckControlItemMap;
    }

    /**
     * コレクションの要素をIntegerのリストに変換します
     * @param list int配列
     * @return IDリスト
     */
    public static List<Integer> changeToIntList(int[] list) {
        // Null gives an empty list; order and duplicates are preserved.
        List<Integer> intList = new ArrayList<Integer>();
        if (list != null) {
            for(int id : list) {
                intList.add(Integer.valueOf(id));
            }
        }
        return intList;
    }

    /**
     * コレクションの要素をIntegerのリストに変換します
     * @param list String配列
     * @return IDリスト
     */
    public static List<Integer> changeToIntList(String[] list) {
        // Empty strings are skipped, e.g. "4,,7".split(",") gives [4,7] and "".split(",") gives
        // []; any other non-numeric string throws NumberFormatException.
        List<Integer> intList = new ArrayList<Integer>();
        if (list != null && list.length > 0) {
            for(String id : list) {
                if (!"".equals(id)) {
                    intList.add(Integer.valueOf(id));
                }
            }
        }
        return intList;
    }

    /**
     * 選択肢コントロールの対象となる項目種類かを判定します.
     * @param itemType 項目種類
     * @return TRUE 利用可能 / FALSE 利用不可
     */
    private static boolean isSelectControlTargetType(String itemType) {
        if (itemType == null) {
            return false;
        }

        // The four type descriptors that carry selectable options; a null type gives false.
        ImmutableList<String> targetItemType = ImmutableList.of("CheckBox", "Radio", "Select", "AccountChoice");
        return targetItemType.contains(itemType);
    }

    /**
     * ItemControlUtil.
     */
    public ItemControlUtil() {
    }
}
