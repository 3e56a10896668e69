/*
 * Fills the request with what the print previews of four kinds of item control definitions need:
 * display, must-input, value-check and select controls. For each kind, one method names its
 * Velocity template. A prepare method loads every definition of that kind for the binder's cabinet
 * through ItemControlDAO and copies it from the id-keyed map into a list. It then sorts the list
 * and stores it in the request, along with the form's item map, the available filters keyed by id
 * and a printView flag. Each prepare method reads the request and account from SessionValidator
 * and throws on any failure.
 */
package jp.co.fenritia.hibiki.smartdb.itemcontrol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.DataFilter;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;

/**
 * テンプレート部品制御定義印刷プレビュー表示クラス.
 */
public class BinderItemControlViewPrinter implements ItemControlViewPrinter {

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDisplayControlVelocityTemplateName() {
        return "/template/smartdb/itemcontrol/list.vm";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void displayControlPreparePrintView(final Binder binder)
            throws Exception {
        HttpServletRequest request = SessionValidator.getRequestContext();
        SessionValidator.getRequestSession();
        Account account = SessionValidator.getRequestAccount();
        // binder からテンプレートを取得して画面表示用のデータを生成する
        SmartCabinet cabinet = binder.getSmartCabinet();
        // 表示制御定義一覧を取得
        Map<Integer,DisplayControlData> allItemControlDataMap = ItemControlDAO.getAllDisplayControlDataMap(cabinet);
        // 表示制御定義を格納
        List<DisplayControlData> displayControlDataList = new ArrayList<DisplayControlData>();
        // Only display definitions not marked deleted are listed; the other three prepare methods
        // copy every definition, deleted or not.
        if (!allItemControlDataMap.isEmpty()) {
            for(Integer displayControlId: allItemControlDataMap.keySet()){
                if (allItemControlDataMap.get(displayControlId).isDeleted() == false) {
                    displayControlDataList.add(allItemControlDataMap.get(displayControlId));
                }
            }
        }
        // Sorted through AbstractItemControlData.compareTo, so the highest id comes first whatever
        // order the map's keys had.
        Collections.sort(displayControlDataList);
        // フォームブロック情報のマップ表示
        Map<Integer, FormBlock> blockMap = ItemControlUtil.convertTypeBlockMap(cabinet.getForm().getBlockList());
        request.setAttribute("blockMap", blockMap);
        request.setAttribute("displayControlDataList", displayControlDataList);
        Map<Integer, FormItem> itemMap = cabinet.getForm().getItemMap();
        request.setAttribute("itemMap", itemMap);
        // Filters are looked up again for this cabinet and account; a SmartCabinetException from
        // that lookup leaves the method, and no further attributes are set.
        request.setAttribute("filterMap", getAvailableFiltersMap(binder.getSmartCabinet(), account));
        // Set to true at the end of each of the four prepare methods.
        request.setAttribute("printView", true);
     }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMustInputControlVelocityTemplateName() {
        return "/template/smartdb/itemcontrol/mustInputControlList.vm";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void mustInputControlPreparePrintView(final Binder binder)
            throws Exception {
        HttpServletRequest request = SessionValidator.getRequestContext();
        SessionValidator.getRequestSession();
        Account account = SessionValidator.getRequestAccount();
        // binder からテンプレートを取得して画面表示用のデータを生成する
        SmartCabinet cabinet = binder.getSmartCabinet();
        // 必須入力定義一覧を取得
        Map<Integer,MustInputControlData> mustInputControlDataMap = ItemControlDAO.getAllMustInputControlDataMap(cabinet);
        // 必須入力定義を格納
        List<MustInputControlData> mustInputControlDataList = new ArrayList<MustInputControlData>();
        // An empty map leaves an empty list, and the attributes below are still set.
        if (!mustInputControlDataMap.isEmpty()) {
            for(Integer mustInputControlId: mustInputControlDataMap.keySet()){
                // Every definition is copied, including ones marked deleted.
                mustInputControlDataList.add(mustInputControlDataMap.get(mustInputControlId));
            }
        }
        // Sorted by the natural order these definitions implement.
        Collections.sort(mustInputControlDataList);
        // フォームのアイテムを格納
        Map<Integer, FormItem> itemMap = binder.getSmartCabinet().getForm().getItemMap();
        request.setAttribute("itemMap", itemMap);
        request.setAttribute("filterMap", getAvailableFiltersMap(binder.getSmartCabinet(), account));
        request.setAttribute("mustInputControlDataList", mustInputControlDataList);
        request.setAttribute("printView", true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getValueCheckControlVelocityTemplateName() {
        return "/template/smartdb/itemcontrol/valueCheckControlList.vm";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void valueCheckControlPreparePrintView(final Binder binder)
            throws Exception {
        HttpServletRequest request = SessionValidator.getRequestContext();
        SessionValidator.getRequestSession();
        Account account = SessionValidator.getRequestAccount();
        // binder からテンプレートを取得して画面表示用のデータを生成する
        SmartCabinet cabinet = binder.getSmartCabinet();
        // 比較チェック定義一覧を取得
        Map<Integer,ValueCheckControlData> valueCheckControlDataMap = ItemControlDAO.getAllValueCheckControlDataMap(cabinet);
        // 比較チェック定義を格納
        List<ValueCheckControlData> valueCheckControlDataList = new ArrayList<ValueCheckControlData>();
        if (!valueCheckControlDataMap.isEmpty()) {
            for(Integer valueControlId: valueCheckControlDataMap.keySet()){
                valueCheckControlDataList.add(valueCheckControlDataMap.get(valueControlId));
            }
        }
        Collections.sort(valueCheckControlDataList);
        // フォームのアイテムを格納
        Map<Integer, FormItem> itemMap = binder.getSmartCabinet().getForm().getItemMap();
        request.setAttribute("itemMap", itemMap);
        request.setAttribute("filterMap", getAvailableFiltersMap(binder.getSmartCabinet(), account));
        request.setAttribute("valueCheckControlDataList", valueCheckControlDataList);
        request.setAttribute("printView", true);
    }

    /**
     * フィルタを取得し、フィルタIDをキーとするマップを返す.
     *
     * @param cabinet キャビネット
     * @param account アカウント
     * @return フィルタIDをキーとするマップ
     */
    public Map<Integer, DataFilter> getAvailableFiltersMap(final SmartCabinet cabinet, final Account account) throws SmartCabinetException {
        // LinkedHashMap keeps the order the filter factory returned. If two filters share an id,
        // the later one replaces the earlier but keeps the first one's position.
        Map<Integer, DataFilter> result = new LinkedHashMap<Integer, DataFilter>();
        List<? extends DataFilter> filterList =
            cabinet.getManager().getDataFilterFactory().getAvailableFilters(cabinet, account);
        for (DataFilter filter : filterList) {
            result.put(filter.getId(), filter);
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSelectControlVelocityTemplateName() {
        return "/template/smartdb/itemcontrol/selectControlList.vm";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void selectControlPreparePrintView(final Binder binder)
            throws Exception {
        HttpServletRequest request = SessionValidator.getRequestContext();
        Account account = SessionValidator.getRequestAccount();
        // binder からテンプレートを取得して画面表示用のデータを生成する
        SmartCabinet cabinet = binder.getSmartCabinet();
        // 選択肢生成定義一覧を取得
        Map<Integer,SelectControlData> selectControlDataMap = ItemControlDAO.getAllSelectControlDataMap(cabinet);
        // 選択肢生成定義を格納
        List<SelectControlData> selectControlDataList = new ArrayList<SelectControlData>();
        // With no select definitions the list stays empty, but the item map, filters and printView
        // flag are still set.
        if (!selectControlDataMap.isEmpty()) {
            for(Integer selectControlId: selectControlDataMap.keySet()){
                selectControlDataList.add(selectControlDataMap.get(selectControlId));
            }
        }
        // Sorted by the natural order that SelectControlData implements.
        Collections.sort(selectControlDataList);
        // フォームのアイテムを格納
        Map<Integer, FormItem> itemMap = binder.getSmartCabinet().getForm().getItemMap();
        request.setAttribute("itemMap", itemMap);
        request.setAttribute("filterMap", getAvailableFiltersMap(binder.getSmartCabinet(), account));
        request.setAttribute("selectControlDataList", selectControlDataList);
        request.setAttribute("printView", true);

    }

}
