/*
 * Implements ItemControlService for a SmartCabinet by loading control definitions through
 * ItemControlUtil and publishing the evaluated results as request attributes. It covers four kinds
 * of control: display (layout blocks), must-input, value-check and select. The block-list method
 * and each of the three publishing methods come in two overloads: one evaluates all available
 * definitions of the cabinet, the other only those tied to the given trigger item ids. The
 * publishing methods take a block id map of the same shape getItemControlBlockList returns.
 * copyBinderItemControl copies all four kinds of definition from a template binder to a copied
 * binder through ItemControlDAO.
 */
package jp.co.fenritia.hibiki.smartdb.itemcontrol;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.service.ItemControlService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.ValueCheckControlTargetItem;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import org.apache.commons.lang.ArrayUtils;

public class ItemControlServiceImpl implements ItemControlService {
    
    /**
     * Same name as the request attribute holding the must-input target ids; both
     * setMustInputItemIdsToRequest overloads write that attribute and read the map from
     * mustInputAuthorityCheck using this name as a literal rather than through the constant.
     */
    public static final String MUSTINPUT_ITEMIDS = "mustInputItemIds";

    /**
     * Same name as the request attribute for items that are not must-input, written by both
     * must-input overloads with a literal string.
     */
    public static final String NOT_MSUTINPUT_ITEMIDS = "notMustInputItemIds";

    public static final String EFFECTIVE_VALUECHECK = "effectiveValueCheck";

    public static final String INVALID_VALUECHECK = "invalidValueCheck";

    /**
     * Matches the request attribute name under which both setValueCheckControlListToRequest
     * overloads publish their filtered map.
     */
    public static final String VALUECHECKCON_TROLTARGETITEMMAP = "valueCheckControlTargetItemMap";

    /**
     * Matches the request attribute name under which both setSelectControlListToRequest overloads
     * publish the option map.
     */
    public static final String SELECTCON_TROLTARGETITEMMAP = "selectControlTargetItemOptionMap";

    /**
     * Takes every available display control of the cabinet and lets
     * ItemControlUtil.getItemControlBlocks evaluate it against the record, account and session,
     * returning block id lists grouped by key. The request argument is not read here.
     */
    @Override
    public Map<String, List<Integer>> getItemControlBlockList(HttpServletRequest request,
        DatabaseSession db,
        SmartCabinet cabinet,
        Session session,
        DataRecord data,
        Account account,
        List<Integer> blockIds) throws Exception {

        Map<String, List<Integer>> itemControlBlockIdsMap = new HashMap<>();
        List<DisplayControlData> itemControlDataList = ItemControlUtil.getAvailableItemControlDataList(cabinet);

        itemControlBlockIdsMap = ItemControlUtil.getItemControlBlocks(db, cabinet, session, data, account, blockIds, itemControlDataList);
        return itemControlBlockIdsMap;
    }

    /**
     * Delegates to ItemControlUtil.getTriggerItemIds and returns that list as given.
     */
    @Override
    public List<Integer> getTriggerItemIds(SmartCabinet cabinet) throws SmartCabinetException {
        List<Integer> triggerItemIds = new ArrayList<>();
        triggerItemIds = ItemControlUtil.getTriggerItemIds(cabinet);
        return triggerItemIds;
    }

    /**
     * Same evaluation as the overload above, but limited to the display controls that
     * ItemControlUtil.getTriggerItemControlsDataList picks for the given trigger item ids.
     */
    @Override
    public Map<String, List<Integer>> getItemControlBlockList(HttpServletRequest request,
        DatabaseSession db,
        SmartCabinet cabinet,
        Session session,
        DataRecord data,
        Account account,
        List<Integer> blockIds,
        List<Integer> triggerItemId) throws Exception {

        Map<String, List<Integer>> itemControlBlockIdsMap = new HashMap<>();
        List<DisplayControlData> itemControlDataList = ItemControlUtil.getTriggerItemControlsDataList(cabinet, triggerItemId);

        itemControlBlockIdsMap = ItemControlUtil.getItemControlBlocks(db, cabinet, session, data, account, blockIds, itemControlDataList);
        return itemControlBlockIdsMap;
    }

    /**
     * For each kind in turn (display, must-input, value-check, select), reads every definition
     * from the template binder's cabinet and saves it into the copied binder's cabinet under
     * updAccount. If one save throws, the later kinds are not copied. saveSelectControlDataMap
     * takes the cabinet before the map, the reverse of the other three calls.
     */
    @Override
    public void copyBinderItemControl(Binder.CopiedBinder copiedBinder, Binder templateBinder, Account updAccount) throws Exception {
        ItemControlDAO.saveDisplayControlDataMap(ItemControlDAO.getAllDisplayControlDataMap(templateBinder.getSmartCabinet()), copiedBinder.getSmartCabinet(), updAccount);
        ItemControlDAO.saveMustInputControlDataMap(ItemControlDAO.getAllMustInputControlDataMap(templateBinder.getSmartCabinet()), copiedBinder.getSmartCabinet(), updAccount);
        ItemControlDAO.saveValueCheckControlDataMap(ItemControlDAO.getAllValueCheckControlDataMap(templateBinder.getSmartCabinet()), copiedBinder.getSmartCabinet(), updAccount);
        ItemControlDAO.saveSelectControlDataMap(copiedBinder.getSmartCabinet(), ItemControlDAO.getAllSelectControlDataMap(templateBinder.getSmartCabinet()), updAccount);

    }

    /**
     * Builds the must-input and not-must-input item id lists for the given blocks. All available
     * definitions, plus any dynamic ones on the request, go through getMustInputControlItemIds and
     * then mustInputAuthorityCheck, and the two resulting lists are stored on the request.
     */
    @Override
    public void setMustInputItemIdsToRequest(HttpServletRequest request, DatabaseSession db, SmartCabinet cabinet,
        Session session, DataRecord data, Account account,
        Map<String, List<Integer>> itemControlBlockIdsMap) throws Exception {

        Map<String, List<String>> itemControlItemIdsMap = new HashMap<>();

        List<MustInputControlData> itemControlDataList = ItemControlUtil.getAvailableMustInputControlDataList(cabinet);

        // リクエストに設定された動的必須制御情報も対象にする
        @SuppressWarnings("unchecked")
        List<MustInputControlData> dynamicMustInputControlDatas = (List<MustInputControlData>) request.getAttribute("dynamicMustInputControlDatas");
        // Dynamic definitions are appended only when the request carries them. The returned list
        // is first copied into a new ArrayList, so appending leaves the list ItemControlUtil
        // returned unchanged.
        if (dynamicMustInputControlDatas != null) {
            itemControlDataList = Lists.newArrayList(itemControlDataList);
            itemControlDataList.addAll(dynamicMustInputControlDatas);
        }

        // Resolves which item ids each definition marks, using the record, session, account and
        // the block map passed in.
        itemControlItemIdsMap = ItemControlUtil.getMustInputControlItemIds(db, cabinet, session, data, account, itemControlDataList, itemControlBlockIdsMap);

        Map<String, List<String>> mustInputControlItemIdsMap = new HashMap<>();
        // Second pass that filters the resolved ids using the request, record and account,
        // producing the map read by the two setAttribute calls.
        mustInputControlItemIdsMap = ItemControlUtil.mustInputAuthorityCheck(request, cabinet, data, account, itemControlItemIdsMap);

        // If the filtered map has no entry for a key, the attribute is set to null, which the
        // servlet API treats as removing that attribute.
        request.setAttribute("mustInputItemIds",mustInputControlItemIdsMap.get("mustInputItemIds"));
        request.setAttribute("notMustInputItemIds",mustInputControlItemIdsMap.get("notMustInputItemIds"));
    }

    /**
     * Trigger variant: starts only from the definitions tied to triggerItemId and, unlike the
     * overload above, does not merge dynamicMustInputControlDatas from the request.
     */
    @Override
    public void setMustInputItemIdsToRequest(HttpServletRequest request,
        DatabaseSession db,
        SmartCabinet cabinet,
        Session session,
        DataRecord data,
        Account account,
        Map<String, List<Integer>> itemControlBlockIdsMap,
        List<Integer> triggerItemId) throws Exception {

        Map<String, List<String>> itemControlItemIdsMap = new HashMap<>();

        List<MustInputControlData> itemControlDataList = ItemControlUtil.getTriggerMustInputControlsDataList(cabinet, triggerItemId);
        itemControlItemIdsMap = ItemControlUtil.getMustInputControlItemIds(db, cabinet, session, data, account, itemControlDataList, itemControlBlockIdsMap);

        Map<String, List<String>> mustInputControlItemIdsMap = new HashMap<>();
        mustInputControlItemIdsMap = ItemControlUtil.mustInputAuthorityCheck(request, cabinet, data, account, itemControlItemIdsMap);

        request.setAttribute("mustInputItemIds",mustInputControlItemIdsMap.get("mustInputItemIds"));
        request.setAttribute("notMustInputItemIds",mustInputControlItemIdsMap.get("notMustInputItemIds"));

    }

    /**
     * Resolves the value-check target items of all available definitions for the given blocks,
     * filters them with valueCheckAuthorityCheck and publishes the whole filtered map as one
     * request attribute.
     */
    @Override
    public void setValueCheckControlListToRequest(HttpServletRequest request, DatabaseSession db, SmartCabinet cabinet,
        Session session, DataRecord data, Account account,
        Map<String, List<Integer>> itemControlBlockIdsMap) throws Exception {

        Map<String, List<ValueCheckControlTargetItem>> valueCheckControlTargetItemMap = new HashMap<>();
        List<ValueCheckControlData> valueCheckControlDataList = ItemControlUtil.getAvailableValueCheckControlDataList(cabinet);

        valueCheckControlTargetItemMap = ItemControlUtil.getValueCheckControlTargetItems(db, cabinet, session, data, account, valueCheckControlDataList, itemControlBlockIdsMap);

        Map<String, List<ValueCheckControlTargetItem>> valueCheckControlItemMap = new HashMap<>();
        valueCheckControlItemMap = ItemControlUtil.valueCheckAuthorityCheck(request, cabinet, data, account, valueCheckControlTargetItemMap);

        request.setAttribute("valueCheckControlTargetItemMap",valueCheckControlItemMap);
    }

    /**
     * Trigger variant: starts from the value-check definitions that
     * getTriggerValueCheckControlDataList picks for triggerItemId, then follows the same resolve,
     * filter and publish steps.
     */
    @Override
    public void setValueCheckControlListToRequest(HttpServletRequest request,
        DatabaseSession db,
        SmartCabinet cabinet,
        Session session,
        DataRecord data,
        Account account,
        Map<String, List<Integer>> itemControlBlockIdsMap,
        List<Integer> triggerItemId) throws Exception {

        Map<String, List<ValueCheckControlTargetItem>> valueCheckControlTargetItemMap = new HashMap<>();

        List<ValueCheckControlData> valueCheckControlDataList = ItemControlUtil.getTriggerValueCheckControlDataList(cabinet, triggerItemId);
        valueCheckControlTargetItemMap = ItemControlUtil.getValueCheckControlTargetItems(db, cabinet, session, data, account, valueCheckControlDataList, itemControlBlockIdsMap);

        Map<String, List<ValueCheckControlTargetItem>> valueCheckControlItemMap = new HashMap<>();
        valueCheckControlItemMap = ItemControlUtil.valueCheckAuthorityCheck(request, cabinet, data, account, valueCheckControlTargetItemMap);

        request.setAttribute("valueCheckControlTargetItemMap",valueCheckControlItemMap);
    }

    /**
     * Resolves, for all available select definitions, the option maps per key for the given blocks
     * and publishes them unfiltered. There is no separate authority pass here, and only
     * SmartCabinetException is declared.
     */
    @Override
    public void setSelectControlListToRequest(HttpServletRequest request, DatabaseSession db, SmartCabinet cabinet,
        Session session, DataRecord data, Account account,
        Map<String, List<Integer>> itemControlBlockIdsMap) throws SmartCabinetException {

        Map<String, List<Map<String,String>>> selectControlTargetOptionMap = new HashMap<>();
        List<SelectControlData> selectControlDataList = ItemControlUtil.getAvailableSelectControlDataList(cabinet);

        selectControlTargetOptionMap = ItemControlUtil.getSelectControlTargetItems(db, cabinet, session, data, account, request, selectControlDataList, itemControlBlockIdsMap);

        request.setAttribute("selectControlTargetItemOptionMap",selectControlTargetOptionMap);
    }

    /**
     * Unlike the other trigger variants, this does not narrow the definitions by trigger
     * beforehand. It passes all available select definitions together with triggerItemId to a
     * getSelectControlTargetItems overload whose argument order differs, with request after the
     * trigger ids.
     */
    @Override
    public void setSelectControlListToRequest(HttpServletRequest request,
        DatabaseSession db,
        SmartCabinet cabinet,
        Session session,
        DataRecord data,
        Account account,
        Map<String, List<Integer>> itemControlBlockIdsMap,
        List<Integer> triggerItemId) throws SmartCabinetException {

        Map<String, List<Map<String,String>>> selectControlTargetOptionMap = new HashMap<>();

        List<SelectControlData> allSelectControlDataList = ItemControlUtil.getAvailableSelectControlDataList(cabinet);
        selectControlTargetOptionMap = ItemControlUtil.getSelectControlTargetItems(db,
                                                                            cabinet,
                                                                            session,
                                                                            data,
                                                                            account,
                                                                            allSelectControlDataList,
                                                                            triggerItemId,
                                                                            request,
        																	itemControlBlockIdsMap);

        request.setAttribute("selectControlTargetItemOptionMap",selectControlTargetOptionMap);
    }

    /**
     * Returns true as soon as any available select definition lists itemId among its target ids.
     * For example, targets {3, 7} and itemId 7 give true. A null list gives false, and so does a
     * definition whose target array is null, because ArrayUtils.contains returns false for a null
     * array.
     */
    @Override
    public boolean isDefinedInSelectControl(SmartCabinet cabinet, int itemId) throws SmartCabinetException {
        List<SelectControlData> allSelectControlDataList = ItemControlUtil.getAvailableSelectControlDataList(cabinet);
        if (allSelectControlDataList != null) {
            for (SelectControlData data : allSelectControlDataList) {
                if (ArrayUtils.contains(data.getTargetItemIds(), itemId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A null list and an empty list both count as having no display control definition.
     */
    @Override
    public boolean hasAvailableLayoutBlockControlDef(SmartCabinet cabinet) throws SmartCabinetException {
        List<DisplayControlData> availableItemControlDataList = ItemControlUtil.getAvailableItemControlDataList(cabinet);

        return availableItemControlDataList != null && !availableItemControlDataList.isEmpty();
    }

    /**
     * Same null-or-empty rule, applied to must-input definitions.
     */
    @Override
    public boolean hasAvailableMustInputControlDef(SmartCabinet cabinet)
        throws SmartCabinetException {
        List<MustInputControlData> mustInputControlDataList = ItemControlUtil.getAvailableMustInputControlDataList(cabinet);
        return mustInputControlDataList != null && !mustInputControlDataList.isEmpty();
    }

    /**
     * Same null-or-empty rule, applied to value-check definitions.
     */
    @Override
    public boolean hasAvailableValueCheckControlDef(SmartCabinet cabinet) throws SmartCabinetException {
        List<ValueCheckControlData> valueControlDataList = ItemControlUtil.getAvailableValueCheckControlDataList(cabinet);
        return valueControlDataList != null && !valueControlDataList.isEmpty();
    }

    /**
     * Same null-or-empty rule, applied to select definitions.
     */
    @Override
    public boolean hasAvailableSelectControlDef(SmartCabinet cabinet) throws SmartCabinetException {
        List<SelectControlData> selectControlDataList = ItemControlUtil.getAvailableSelectControlDataList(cabinet);
        return selectControlDataList != null && !selectControlDataList.isEmpty();
    }
}
