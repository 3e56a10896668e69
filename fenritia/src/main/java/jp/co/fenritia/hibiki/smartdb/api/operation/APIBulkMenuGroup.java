/*
 * Base for one group in the bulk-operation menu: it holds display attributes, a priority and the
 * menu buttons added to it, and serializes them to JSON. addButton asks an APIBulkOperationButton
 * to build its APIBulkMenuButton for the request and appends the result; toJSONObject writes the
 * group fields and then hands the collected buttons to
 * APIBulkMenuButton.addDisplayButtonListToJSON. Groups compare by priority, so sorting a list of
 * them orders it ascending.
 */
package jp.co.fenritia.hibiki.smartdb.api.operation;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONObject;

/**
 * 一括操作メニューのボタングループに相当するAPI群
 */
public abstract class APIBulkMenuGroup implements Comparable<APIBulkMenuGroup> {

    private String typeDescriptor;

    private String headCss;

    private String img;

    private String caption;

    private String captionCss;

    private String description;

    /** 優先順番を指定できます。複数項目の場合は値が小さいものから大きいものへ一覧に表示されます */
    private float priority;

    /**
     * 表示ボタンのリスト
     */
    private List<APIBulkMenuButton> displayButtonList = new ArrayList<APIBulkMenuButton>();

    /**
     * グループのタイプ
     * @return タイプ
     */
    public String getType() {
        return typeDescriptor;
    }

    /**
     * グループのタイプを設定
     * @param type
     */
    public void setType(String type) {
        this.typeDescriptor = type;
    }

    /**
     * The id is the type value, so getId and getType always agree.
     */
    public String getId() {
        return typeDescriptor;
    }

    public abstract String getBundle();

    public float getPriority() {
        return priority;
    }

    /**
     * 一括操作一覧で展開される項目のソート順序を判定
     * 値の小さい順に、一覧に表示されていきます。
     *
     * @param priority
     */
    public void setPriority(float priority) {
        this.priority = priority;
    }

    /**
     * アイコンを設定
     * @param img
     */
    public void setImg(String img) {
        this.img = img;
    }

    /**
     * タイトル値を設定
     * @param caption
     */
    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setCaptionCss(String captionCss) {
        this.captionCss = captionCss;
    }

    public void setHeadCss(String headCss) {
        this.headCss = headCss;
    }

    /**
     * 説明コメントを設定
     * @param description
     */
    public void setDescription(String description) {
        this.description = description;
    }

    public void addButton(APIBulkOperationButton button, HttpServletRequest request) {
        // Buttons are kept in the order added; that order decides subgroup and button order in the
        // JSON, and the first of any duplicate ids wins.
        displayButtonList.add(button.createBulkMenuButton(request));
    }

    public abstract void addBulkButtonList(APIBulkOperationButton button, HttpServletRequest request, List<String> ids);

    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        json.putOpt("id", getId());
        json.putOpt("caption", caption);
        json.putOpt("description", description);
        json.putOpt("img", img);
        json.putOpt("captionCss", captionCss);
        json.putOpt("headCss", headCss);
        // Adds tabs, subGroups and buttons keys beside the group fields, each only when it has
        // entries.
        APIBulkMenuButton.addDisplayButtonListToJSON(json, displayButtonList);
        return json;
    }

    public int compareTo(APIBulkMenuGroup group) {
        // Ascending by priority; equal priorities compare as 0.
        return Float.compare(getPriority(), group.getPriority());
    }
}
