/*
 * Collects what the item-style list template needs to print a binder and stores it as request
 * attributes. preparePrintView keeps the binder cabinet's item-style records that are not marked
 * deleted and sorts them. It then stores them with the form's item map. Finally it maps the
 * filters available to the current account by id and sets the printView flag.
 */
package jp.co.fenritia.hibiki.smartdb.itemstyle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.DataFilter;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;

public class BinderItemStyleViewPrinter implements ItemStyleViewPrinter {
    public String getVelocityTemplateName() {
        return "/template/smartdb/itemstyle/list.vm";
    }

    /**
     * Call this only while a request is being handled, since the request and account come from
     * SessionValidator; it sets four request attributes.
     */
    public void preparePrintView(Binder binder) throws Exception {
        HttpServletRequest req = SessionValidator.getRequestContext();
        Account account = SessionValidator.getRequestAccount();
        SmartCabinet smartCabinet = binder.getSmartCabinet();

        List<ItemStyleData> dataList = new ArrayList<ItemStyleData>();
        Map<Integer, ItemStyleData> dataMap = ItemStyleDAO
            .getAllItemStyleDataMap(smartCabinet);
        for (Map.Entry<Integer, ItemStyleData> entry : dataMap.entrySet()) {
            ItemStyleData data = entry.getValue();
            if (!data.isDeleted()) {
                dataList.add(data);
            }
        }
        // The order comes from ItemStyleData's own natural ordering, so the map's iteration order
        // does not matter.
        Collections.sort(dataList);
        req.setAttribute("itemStyleDataList", dataList);
        req.setAttribute("itemMap", smartCabinet.getForm().getItemMap());

        Map<Integer, DataFilter> result = new HashMap<Integer, DataFilter>();
        List<? extends DataFilter> filterList = smartCabinet.getManager()
            .getDataFilterFactory().getAvailableFilters(smartCabinet, account);
        for (DataFilter filter : filterList) {
            // If two filters share an id, the later one in list order replaces the earlier one.
            result.put(filter.getId(), filter);
        }

        req.setAttribute("filterMap", result);
        req.setAttribute("printView", true);
    }
}
