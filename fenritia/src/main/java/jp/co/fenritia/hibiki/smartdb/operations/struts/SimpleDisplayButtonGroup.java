/*
 * Bulk-menu group that collects menu buttons made from operation buttons and renders itself, with
 * its display texts, as one JSON object. The constructor reads img, caption, description, headCss
 * and captionCss from the message bundle under keys "bulkOperationButton." plus getType() plus a
 * suffix. addButton and addBulkButtonList only append to the button list; toJSONObject writes the
 * group's own fields and then hands the list to DisplayButton to build the tabs, subGroups and
 * buttons arrays. Groups sort in ascending priority.
 */
package jp.co.fenritia.hibiki.smartdb.operations.struts;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.smartdb.api.operation.APIBulkMenuButton;
import jp.co.fenritia.hibiki.smartdb.api.operation.APIBulkMenuGroup;
import jp.co.fenritia.hibiki.smartdb.api.operation.APIBulkOperationButton;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;

import net.sf.json.JSONObject;

public class SimpleDisplayButtonGroup extends APIBulkMenuGroup {

    /**
     * タイプ記述子
     */
    private final static String typeDescriptor = "Simple";

    static final String resourcePrefix = "bulkOperationButton.";
    static final String bundle = "BRD_Operations";

    /**
     * 頭につけるCSS
     */
    private String headCss;
    /**
     * 画像
     */
    private String img;
    /**
     * キャプション
     */
    private String caption;

    /**
     * キャプション用CSS
     */
    private String captionCss;

    /**
     * 説明文
     */
    private String description;

    /**
     * プライオリティ
     */
    private float priority;

    /**
     * @return priority プライオリティ
     */
    @Override
    public float getPriority() {
        return priority;
    }

    /**
     * @param priority 設定する priority プライオリティ
     */
    public void setPriority(float priority) {
        this.priority = priority;
    }

    HibikiMessageTool tool;

    /**
     * Filled in insertion order; duplicate button ids are not filtered here but when DisplayButton
     * renders the list.
     */
    private List<APIBulkMenuButton> displayButtonList = new ArrayList<APIBulkMenuButton>();

    public SimpleDisplayButtonGroup() {
        // getType() and getBundle() are overridable; a subclass returning compile-time constants,
        // as WorkflowDisplayButtonGroup does, already sees its own values here, giving keys such
        // as "bulkOperationButton.Workflow.img".
        String resourceKey = resourcePrefix + getType();
        tool = new HibikiMessageTool();
        img = tool.get(resourceKey + ".img", getBundle());
        caption = tool.get(resourceKey + ".caption", getBundle());
        description = tool.get(resourceKey + ".description", getBundle());
        headCss = tool.get(resourceKey + ".headCss", getBundle());
        captionCss = tool.get(resourceKey + ".captionCss", getBundle());
    }

    @Override
    public String getType() {
        return typeDescriptor;
    }

    public String getBundle() {
        return bundle;
    }

    @Override
    public String getId() {
        // Fixed and separate from getType(), so a subclass must override both for its id and its
        // resource keys to change.
        return "Simple";
    }

    @Override
    public void addButton(APIBulkOperationButton button, HttpServletRequest request) {
        // Adds one menu button per operation button.
        displayButtonList.add(button.createBulkMenuButton(request));
    }

    @Override
    public void addBulkButtonList(APIBulkOperationButton button, HttpServletRequest request, List<String> settedButtons) {
        // An operation button may yield several menu buttons; settedButtons is handed through
        // unchanged.
        List<? extends APIBulkMenuButton> buttonList = button.createBulkButtonList(request, settedButtons);
        for (APIBulkMenuButton dispButton : buttonList) {
            displayButtonList.add(dispButton);
        }
    }

    @Override
    public int compareTo(APIBulkMenuGroup group) {
        // Ascending order; priority defaults to 0.0, so plain groups sort before
        // WorkflowDisplayButtonGroup at 1.0.
        return Float.compare(getPriority(), group.getPriority());
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        json.putOpt("id", getId());
        json.putOpt("caption", caption);
        json.putOpt("description", description);
        json.putOpt("img", img);
        json.putOpt("captionCss", captionCss);
        json.putOpt("headCss", headCss);
        DisplayButton.addDisplayButtonListToJSON(json, displayButtonList);
        return json;
    }

}
