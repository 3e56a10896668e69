/*
 * Turns a list of bulk menu buttons into the JSON menu model of one group, written as three flat
 * arrays (tabs, subGroups and buttons) linked by parentId. Ids are built as paths: a button's
 * type, then type_tabType when it has a tab, then a further _subGroupType segment when it has a
 * sub-group. The private Tab, SubGroup and Button classes each wrap the APIBulkMenuButton that
 * created them and render one array entry. The first button seen for a tab or sub-group id
 * supplies that entry's label and priority. addDisplayButtonListToJSON is the only public method.
 */
package jp.co.fenritia.hibiki.smartdb.operations.struts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.hibiki.smartdb.api.operation.APIBulkActionButton;
import jp.co.fenritia.hibiki.smartdb.api.operation.APIBulkMenuButton;
import jp.co.fenritia.hibiki.smartdb.operations.bulk.BulkOperationExecButton;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DisplayButton extends APIBulkMenuButton {

    /**
     * Used only to warn about duplicate button ids.
     */
    private static final Log log = LogFactory.getLog(DisplayButton.class);

    /**
     * Created from the first button that names this tab id; later buttons with the same tab id do
     * not change its label or priority.
     */
    private static class Tab implements Comparable<Tab> {
        private APIBulkMenuButton dbtn;
        private float priority;
        public LinkedHashMap<String, SubGroup> subGroupMap;

        public Tab(APIBulkMenuButton dbtn, String parentId) {
            this.dbtn = dbtn;
            this.priority = dbtn.tabPriority;
        }

        public JSONObject toJSONObject() {
            JSONObject json = new JSONObject();
            // Rebuilds the same id the builder used as the map key, so buttons and sub-groups that
            // name this tab as parent match it; for example type "Doc" and tabType "a" give
            // "Doc_a".
            json.putOpt("id", dbtn.type + "_" + dbtn.tabType);
            json.putOpt("parentId", dbtn.type);
            json.putOpt("label", dbtn.tabLabel);
            return json;
        }

        /**
         * Ascending by tabPriority; the builder below sorts the tabs with this, keeping first-seen
         * order for equal priorities.
         */
        @Override
        public int compareTo(Tab o) {
            return Float.compare(priority, o.priority);
        }
    }

    /**
     * Keeps the parent it was created under: the tab id when its first button had a tab, otherwise
     * the bare type.
     */
    private static class SubGroup {
        String parentId;
        APIBulkMenuButton dbtn;

        public SubGroup(APIBulkMenuButton dbtn, String parentId) {
            this.parentId = parentId;
            this.dbtn = dbtn;
        }

        public JSONObject toJSONObject() {
            JSONObject json = new JSONObject();
            json.putOpt("parentId", parentId);
            // For example a parentId of "Doc_a" and subGroupType "b" give "Doc_a_b", the same key
            // the builder stores it under.
            json.putOpt("id", parentId + "_" + dbtn.subGroupType);
            json.putOpt("label", dbtn.subGroupLabel);
            return json;
        }
    }

    private static class Button {
        APIBulkMenuButton dbtn;
        /**
         * Set by the builder only for buttons that sit under a tab or sub-group; otherwise left
         * null.
         */
        String parentId;

        public Button(APIBulkMenuButton dbtn) {
            this.dbtn = dbtn;
        }

        /**
         * Buttons without execButtons get no "execButtons" key; entries that are not
         * BulkOperationExecButton carry only a label. A button under a tab or sub-group gets that
         * tab or sub-group id as its parent, any other button its own parentId.
         */
        public JSONObject toJSONObject() {
            JSONObject json = new JSONObject();
            json.putOpt("parentId", parentId != null ? parentId : dbtn.parentId);
            json.putOpt("id", dbtn.id);
            json.putOpt("label", dbtn.label);
            json.putOpt("img", dbtn.img);
            json.putOpt("url", dbtn.url);
            json.putOpt("css", dbtn.css);
            json.putOpt("description", dbtn.description);
            if (dbtn.execButtons != null) {
                JSONArray arr = new JSONArray();
                for (APIBulkActionButton b : dbtn.execButtons) {
                    JSONObject ent = new JSONObject();
                    ent.putOpt("label", b.getLabel());
                    if (b instanceof BulkOperationExecButton) {
                        ent.putOpt("id", ((BulkOperationExecButton) b).getId());
                        ent.putOpt("url", ((BulkOperationExecButton) b).getUrl());
                        ent.putOpt("mustEdit", ((BulkOperationExecButton) b).isMustBulkEdit());
                        ent.putOpt("canEdit", ((BulkOperationExecButton) b).isCanBulkEdit());
                        ent.putOpt("canRecalculate", ((BulkOperationExecButton) b).isCanRecalculate());
                        ent.putOpt("vm", ((BulkOperationExecButton) b).getVelocityTemplate());
                    }
                    arr.put(ent);
                }
                json.putOpt("execButtons", arr);
            }
            return json;
        }
    }

    /**
     * LinkedHashMaps keep every JSON array in input order, tabs then sorted by priority; an empty
     * list adds no keys to json.
     */
    static public void addDisplayButtonListToJSON(JSONObject json, List<APIBulkMenuButton> displayButtonList) {
        Map<String, Tab> tabMap = new LinkedHashMap<String, Tab>();
        Map<String, SubGroup> subGroupMap = new LinkedHashMap<String, SubGroup>();
        Map<String, Button> buttonMap = new LinkedHashMap<String, Button>();
        for (APIBulkMenuButton dbtn : displayButtonList) {
            // parentId starts as the button's type and moves one level deeper for each of tab and
            // sub-group present.
            String parentId = dbtn.type;
            if (dbtn.tabType != null) {
                String tabId = parentId + "_" + dbtn.tabType;
                Tab tab = tabMap.get(tabId);
                if (tab == null) {
                    tab = new Tab(dbtn, parentId);
                    tabMap.put(tabId, tab);
                }
                parentId = tabId;
            }
            if (dbtn.subGroupType != null) {
                String subGroupId = parentId + "_" + dbtn.subGroupType;
                SubGroup subGroup = subGroupMap.get(subGroupId);
                if (subGroup == null) {
                    subGroup = new SubGroup(dbtn, parentId);
                    subGroupMap.put(subGroupId, subGroup);
                }
                // For example type "Doc", tabType "a" and subGroupType "b" give tab "Doc_a",
                // sub-group "Doc_a_b" and button parent "Doc_a_b"; with no tab, the sub-group is
                // "Doc_b" under parent "Doc".
                parentId = subGroupId;
            }
            String buttonId = dbtn.id;
            Button button = buttonMap.get(buttonId);
            if (button == null) {
                button = new Button(dbtn);
                // A button with neither tab nor sub-group keeps a null parentId, so
                // Button.toJSONObject falls back to the button's own parentId, not its type.
                if (dbtn.tabType != null || dbtn.subGroupType != null) {
                    button.parentId = parentId;
                }
                buttonMap.put(buttonId, button);
            } else {
                // The later button is dropped, but its tab and sub-group were already registered
                // above, so those entries still appear in the JSON.
                log.warn("Duplicated buttonId=" + buttonId + ", ignored.");
            }
        }

            if (!tabMap.isEmpty()) {
                JSONArray tabsObj = new JSONArray();
                List<Tab> tabs = new ArrayList<Tab>(tabMap.values());
                Collections.sort(tabs);
                for (Tab tab : tabs) {
                    tabsObj.put(tab.toJSONObject());
                }
                json.putOpt("tabs", tabsObj);
            }
            // Sub-groups are not sorted; they keep the order in which their first buttons arrived.
            if (!subGroupMap.isEmpty()) {
                JSONArray subGroupsObj = new JSONArray();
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
