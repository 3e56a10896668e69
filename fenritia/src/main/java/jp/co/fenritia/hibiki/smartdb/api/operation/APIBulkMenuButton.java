/*
 * Turns a flat list of bulk-menu button descriptions into JSON arrays of tabs, subgroups and
 * buttons. addDisplayButtonListToJSON walks the list once, creating a Tab for each distinct
 * type_tabType key and a SubGroup for each distinct key beneath it, and links each button to the
 * innermost group it belongs to. Tab, SubGroup and Button wrap the first APIBulkMenuButton seen
 * for their key and read its public fields when serialized. Tabs are sorted by priority, while
 * subgroups and buttons keep the order in which they were first seen.
 */
package jp.co.fenritia.hibiki.smartdb.api.operation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 一括操作メニューのボタン。
 * ボタン項目、タブ項目、サブグループ項目、処理パターンリストで構成されています。
 */
public class APIBulkMenuButton {

    /**
     * Used only to warn about duplicate button ids.
     */
    private static Log log = LogFactory.getLog(APIBulkMenuButton.class);

    /** ボタン項目：ラベル項目 */
    public String label = null;
    /** ボタン項目：アイコン */
    public String img = null;
    /** ボタン項目：親キー */
    public String parentId = null;
    /** ボタン項目：当ボタンキー */
    public String id = null;
    /** ボタン項目：押下時に連携されるリソースパス */
    public String url = null;
    /** ボタン項目：詳細説明項目 */
    public String description = null;
    /** ボタン項目：CSSクラス */
    public String css = null;

    /** タブ項目：遷移キー */
    public String tabType = null;
    /** タブ項目：タブに表示するラベル */
    public String tabLabel = null;
    /** タブ項目：タブの表示優先順位値 */
    public float tabPriority;

    /** サブグループ項目：遷移キー */
    public String subGroupType = null;
    /** サブグループ項目：表示ラベル */
    public String subGroupLabel = null;

    /** 実際に開始される処理パターンリスト */
    public List<? extends APIBulkActionButton> execButtons = null;

    /** タブ・サブグループのIDの元になるキー項目 */
    public String type;

    /**
     * タブ項目のObject
     */
    private static class Tab implements Comparable<Tab> {

        /** 紐付き保持対象のAPIBulkMenuButton */
        private APIBulkMenuButton dbtn;

        /**
         * Copied from the first button that created this tab; later buttons with the same tab key
         * do not change it.
         */
        private float priority;

        public Tab(APIBulkMenuButton dbtn, String parentId) {
            this.dbtn = dbtn;
            priority = dbtn.tabPriority;
        }

        public JSONObject toJSONObject() {
            JSONObject json = new JSONObject();
            // Example: type "op" and tabType "edit" give "op_edit", the same key
            // addDisplayButtonListToJSON builds, so buttons and subgroups under this tab carry it
            // as their parentId.
            json.putOpt("id", dbtn.type + "_" + dbtn.tabType);
            json.putOpt("parentId", dbtn.type);
            json.putOpt("label", dbtn.tabLabel);
            return json;
        }

        /**
         * Ascending order, so a tab with priority 1.0 is listed before one with 2.5.
         */
        public int compareTo(Tab o) {
            return Float.compare(priority, o.priority);
        }
    }

    /**
     * サブグループ項目のObject
     */
    private static class SubGroup {
        /** サブグループの親キー */
        String parentId;

        APIBulkMenuButton dbtn;

        /**
         * parentId is the tab id when the button also has a tab, otherwise the bare type; e.g.
         * "op_edit" with subGroupType "bulk" gives the id "op_edit_bulk".
         */
        public SubGroup(APIBulkMenuButton dbtn, String parentId) {
            this.parentId = parentId;
            this.dbtn = dbtn;
        }

        public JSONObject toJSONObject() {
            JSONObject json = new JSONObject();
            json.putOpt("parentId", parentId);
            json.putOpt("id", parentId + "_" + dbtn.subGroupType);
            json.putOpt("label", dbtn.subGroupLabel);
            return json;
        }
    }

    /**
     * 当ボタンのObject
     */
    protected static class Button {

        APIBulkMenuButton dbtn;

        /** タブ・サブグループに属する場合の親キー */
        String parentId;

        public Button(APIBulkMenuButton dbtn) {
            this.dbtn = dbtn;
        }

        public JSONObject toJSONObject() {
            JSONObject json = new JSONObject();
            // A button under a tab or subgroup gets the tab or subgroup id built in
            // addDisplayButtonListToJSON; any other button keeps its own parentId field.
            json.putOpt("parentId", parentId != null ? parentId : dbtn.parentId);
            json.putOpt("id", dbtn.id);
            json.putOpt("label", dbtn.label);
            json.putOpt("img", dbtn.img);
            json.putOpt("url", dbtn.url);
            json.putOpt("css", dbtn.css);
            json.putOpt("description", dbtn.description);

            // The execButtons key is added only when the list is non-null; an empty list still
            // yields an empty array, and each pattern becomes an object with label and vm.
            if (dbtn.execButtons != null) {
                // 処理パターンの配列
                JSONArray arr = new JSONArray();
                // 処理パターンの追加
                for (APIBulkActionButton b : dbtn.execButtons) {
                    JSONObject ent = new JSONObject();
                    ent.putOpt("label", b.getLabel());
                    ent.putOpt("vm", b.getVelocityTemplate());
                    arr.put(ent);
                }
                json.putOpt("execButtons", arr);
            }
            return json;
        }
    }

    /**
     * 引数jsonにボタンリストのタブ・サブグループ・ボタンを付加する
     * @param json 出力先のObject
     * @param displayButtonList 一括操作メニューボタン項目
     */
    public static void addDisplayButtonListToJSON(JSONObject json, List<APIBulkMenuButton> displayButtonList) {

        // タブ項目のMap
        Map<String, Tab> tabMap = new LinkedHashMap<String, Tab>();

        // グループ項目のMap
        Map<String, SubGroup> subGroupMap = new LinkedHashMap<String, SubGroup>();

        // 当ボタンのMap
        Map<String, Button> buttonMap = new LinkedHashMap<String, Button>();

        // ボタン項目からデータを取り出す＆仕分け
        for (APIBulkMenuButton dbtn : displayButtonList) {
            // Starts as the bare type and is widened to the tab id, then to the subgroup id, as
            // each level applies, so it ends as the innermost container's id.
            String parentId = dbtn.type;

            // タブ値を保持していた場合
            if (dbtn.tabType != null) {
                // タイプ名とタブキーから一意のキーを作成
                String tabId = parentId + "_" + dbtn.tabType;
                // タブ生成済みチェック
                Tab tab = tabMap.get(tabId);
                // 未生成の場合
                if (tab == null) {
                    // タブ生成・Map保持
                    tab = new Tab(dbtn, parentId);
                    // LinkedHashMap keeps first-seen order. Tabs are sorted by priority on
                    // output, keeping this order for equal priorities.
                    tabMap.put(tabId, tab);
                }
                parentId = tabId;
            }

            // グループ項目の値を保持していた場合
            if (dbtn.subGroupType != null) {
                // 一意キーを作成
                String subGroupId = parentId + "_" + dbtn.subGroupType;
                // サブグループ生成済みチェック
                SubGroup subGroup = subGroupMap.get(subGroupId);

                // 未生成の場合
                if (subGroup == null) {
                    // サブグループ生成・Map保持
                    subGroup = new SubGroup(dbtn, parentId);
                    // Buttons sharing the same parent and subGroupType share this one SubGroup,
                    // whose label comes from the first of them.
                    subGroupMap.put(subGroupId, subGroup);
                }
                parentId = subGroupId;
            }

            // 最後にIDごとに最終的なボタンデータを作成
            String buttonId = dbtn.id;
            // A later button with a duplicate id is dropped here, but any new tab or subgroup it
            // names has already been created by the steps above.
            Button button = buttonMap.get(buttonId);
            // 同じIDがあれば先勝ち。重複時は警告を出力して無視する
            if (button == null) {
                button = new Button(dbtn);
                // Example: type "op", tabType "edit" and no subGroupType give parentId "op_edit".
                if (dbtn.tabType != null || dbtn.subGroupType != null) {
                    button.parentId = parentId;
                }
                buttonMap.put(buttonId, button);
            } else {
                log.warn("Duplicated buttonId=" + buttonId + ", ignored.");
            }
        }

        // Each of the tabs, subGroups and buttons keys is set only when at least one entry exists,
        // so an empty input list adds nothing to json.
        if (!tabMap.isEmpty()) {
            JSONArray tabsObj = new JSONArray();
            List<Tab> tabs = new ArrayList<Tab>(tabMap.values());
            Collections.sort(tabs);
            for (Tab tab : tabs) {
                tabsObj.put(tab.toJSONObject());
            }
            json.putOpt("tabs", tabsObj);
        }

        if (!subGroupMap.isEmpty()) {
            JSONArray subGroupsObj = new JSONArray();
            // Subgroups are not sorted; they come out in the order their key was first seen.
            for (SubGroup subGroup : subGroupMap.values()) {
                subGroupsObj.put(subGroup.toJSONObject());
            }
            json.putOpt("subGroups", subGroupsObj);
        }

        if (!buttonMap.isEmpty()) {
            JSONArray buttonsObj = new JSONArray();
            for (Button b : buttonMap.values()) {
                buttonsObj.put(b.toJSONObject());
            }
            json.putOpt("buttons", buttonsObj);
        }
    }
}
