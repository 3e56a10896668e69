/*
 * Holds the rows shown in the absence-proxy settings list, together with the proxy-in rows grouped
 * by proxied account. The action builds one around the row list and then passes the proxied rows
 * through addProxyInByList. That method routes each row into addProxyIn, so rows sharing a proxied
 * account end up under one map entry. The id helpers turn the rows into a comma-separated string
 * of row id strings and back, using ListItemData's negative_ encoding for negative ids.
 */
package jp.co.fenritia.hibiki.workflow.absenceproxy;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import jp.co.fenritia.insuite.common.account.Account;

/**
 * 出席代理設定一覧画面のリストのデータを取り扱うクラスです。
 *
 */
public class AbsenceProxyListTool {
    /** 出席代理設定一覧のリストのデータ */
    List<ListItemData> list;

    /**
     * 被代理者がキーで、その被代理者に設定されている出席代理の詳細データがvalueのLinkedHashMapです。
     * MapのキーとしてのintはAccount#getId()の値。
     */
    LinkedHashMap<Integer, ProxyInData> proxyInList = new LinkedHashMap<Integer, ProxyInData>();

    /**
     * コンストラクタです。
     * @param proxyList 出席代理設定一覧のリストのデータ
     */
    public AbsenceProxyListTool(List<ListItemData> proxyList) {
        // The list is kept by reference, not copied, so later changes the caller makes to it are
        // visible here.
        this.list = proxyList;
    }

    /**
     * 出席代理設定一覧のリストのデータを取得します。
     * @return 出席代理設定一覧のリストのデータ。
     */
    public List<ListItemData> getList() {
        return list;
    }

    /**
     * 出席代理設定一覧のリストのデータを設定します。
     * @param proxyList データ。
     */
    public void setList(List<ListItemData> proxyList) {
        list = proxyList;
    }

    /**
     * 出席代理データの識別文字列をカンマ区切りで返します。
     * 最後にカンマは付加しません。
     * @return 識別文字列のカンマ区切り。
     */
    public String toIdsString() {
        StringBuilder result = new StringBuilder();
        for (ListItemData item : list) {
            // A comma is written before every item except the first. Two rows with ids 5 and -3
            // give "5,negative_3", and an empty list gives an empty string.
            if (result.length() > 0)
                result.append(",");
            result.append(item.getIdStr());
        }
        return result.toString();
    }

    /**
     * 識別文字列のカンマ区切りを、識別値のリストに変換して返します。
     * @param _ids 識別文字列のカンマ区切り。
     * @return 識別値のリスト。
     */
    public List<Integer> convertIdsList(String _ids) {
        // _ids must not be null. Pieces are trimmed and blank ones dropped, so " 5, negative_3,,"
        // yields [5, -3]. A piece that is neither a number nor negative_ followed by a number
        // makes idStr2id throw NumberFormatException.
        String[] ids = _ids.split(",");
        List<Integer> result = new ArrayList<Integer>();
        for (String id : ids) {
            if (id != null && !id.trim().equals("")) {
                id = id.trim();
                result.add(Integer.valueOf(ListItemData.idStr2id(id)));
            }
        }
        return result;
    }

    /**
     * 識別文字列のカンマ区切りを、識別値の配列に変換して返します。
     * @param _ids 識別文字列のカンマ区切り。
     * @return 識別値の配列。
     */
    public int[] convertIdsArray(String _ids) {
        List<Integer> idsList = convertIdsList(_ids);
        int[] ids = new int[idsList.size()];
        for (int i = 0; i < ids.length; i++) {
            Integer id = idsList.get(i);
            // Unboxes each Integer; the list holds no nulls because convertIdsList only adds
            // Integer.valueOf results.
            ids[i] = id;
        }
        return ids;
    }

    /**
     * #getProxyInList()が返すリストの要素をすべて消去します。
     */
    public void clearProxyInList() {
        proxyInList.clear();
    }

    /**
     * #getProxyInList()が返す被代理情報のリストに、任意の被代理情報のリストを取り込みます。
     * @param proxyInItemList 被代理情報。
     */
    public void addProxyInByList(List<ListItemData> proxyInItemList) {
        for (ListItemData proxyInItem : proxyInItemList) {
            addProxyIn(proxyInItem);
        }
    }

    /**
     * #getProxyInList()が返す被代理情報のリストに、被代理情報を加えます。
     * @param proxyInItem 被代理情報。
     */
    public void addProxyIn(ListItemData proxyInItem) {
        // getProxied must be non-null. The map key is the proxied account's id, so several rows
        // for the same account share one ProxyInData. LinkedHashMap keeps the accounts in the
        // order they were first added.
        Account proxyIn = proxyInItem.getProxied();
        ProxyInData data = proxyInList.get(proxyIn.getId());
        if (data == null) {
            data = new ProxyInData(proxyIn);
            proxyInList.put(proxyIn.getId(), data);
        }
        // New and existing entries alike receive the row through appendInfo.
        data.appendInfo(proxyInItem);
    }

    /**
     * 被代理者がキーで、その被代理者に設定されている出席代理のデータがvalueのLinkedHashMapを返します。
     * #addProxyInByList()で情報を加えます。
     * @return 被代理者がキーで、その被代理者に設定されている出席代理のデータがvalueのLinkedHashMap。
     */
    public LinkedHashMap<Integer, ProxyInData> getProxyInList() {
        // Returns the live map, so clearProxyInList and later additions are seen by anyone holding
        // it.
        return proxyInList;
    }
}
