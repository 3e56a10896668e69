/*
 * Holds one workflow step's settings: its name, ID, start date, current handler, handlers grouped
 * for parallel approval, how groups agree, operation type, buttons with their event handlers,
 * comment flags, editable-item settings, attachment settings and custom data. fromBean and toBean
 * convert it to and from a plain map, writing both enums as ordinals and decoding them with
 * fromOrd. Both addHandleButton overloads append to the button list and the handler list together,
 * so the two lists grow in step. getRowNumberCount and getOwnGroupId number the handlers in ppMap
 * iteration order, which the default LinkedHashMap keeps as group insertion order.
 */
package jp.co.fenritia.hibiki.workflow.smartdb;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.fenritia.hibiki.workflow.Workflow;
import jp.co.fenritia.hibiki.workflow.action.WfEventHandler;
import jp.co.fenritia.hibiki.workflow.activity.data.HandleButton;
import jp.co.fenritia.hibiki.workflow.instance.PrincipalAndProxy;
import jp.co.fenritia.hibiki.workflow.util.XMLEncodable;
import jp.co.fenritia.hibiki.workflow.velocity.ProcessTool;
import jp.co.fenritia.insuite.common.form.utils.ClassCastForActionFormMapUtils;

import org.apache.commons.lang.StringUtils;

/**
 * ステップ
 *
 */
public class ActivityStep implements Serializable, XMLEncodable {

    private static final long serialVersionUID = 1L;

    /** ステップ名 */
    private String stepName = "";
    /** ID */
    private long id = 0;
    /** 開始日時 */
    private java.lang.String startDate = "";
    /** 現在処理担当者＆代理者 */
    private PrincipalAndProxy pp = new PrincipalAndProxy();
    /**
     * 並列承認の担当者マップ<br>
     * [Key]グループID／[Value]そのグループの現在処理担当者＆代理者
     */
    private Map<Integer, List<PrincipalAndProxy>> ppMap = new LinkedHashMap<Integer, List<PrincipalAndProxy>>();
    /** 処理担当者設定画面における省略表示の開始行番号 */
    private Integer startRowNumber = null;

    /**
     * Defines how the groups of a parallel step must agree. toBean stores it by ordinal, so
     * reordering these constants would change the meaning of stored steps.
     */
    public static enum GroupConsentType {
        OR,
        AND;

        /**
         * Turns a stored ordinal back into its constant: 1 gives AND, while -1 or 2 throw
         * IllegalArgumentException rather than ArrayIndexOutOfBoundsException.
         */
        public static GroupConsentType fromOrd(int i) {
            if (i < 0 || i >= GroupConsentType.values().length) {
                throw new IllegalArgumentException("Invalid ordinal :" + i);
            }
            return GroupConsentType.values()[i];
        }
    };

    /** グループの合意タイプ */
    private GroupConsentType groupConsentType = GroupConsentType.OR;

    /**
     * Also stored by ordinal. When a bean has no such key, fromBean infers the value from the
     * buttons.
     */
    public static enum OperationType {
        /** 合意 */
        APPROVE,
        /** 確認 */
        CONFIRM,
        /** 決裁 */
        SANCTION;

        /**
         * Bounds-checked like GroupConsentType.fromOrd: 2 gives SANCTION and 3 throws
         * IllegalArgumentException.
         */
        public static OperationType fromOrd(int i) {
            if (i < 0 || i >= OperationType.values().length) {
                throw new IllegalArgumentException("Invalid ordinal :" + i);
            }
            return OperationType.values()[i];
        }
    }

    /**
     * 操作タイプ
     *
     * <p>ボタンの設定を元に決定する
     */
    private OperationType operationType = OperationType.APPROVE;

    /** ボタンの一覧 */
    private List<HandleButton> handleButtons = new ArrayList<HandleButton>();
    /** ボタンのイベントハンドラの一覧 */
    private List<WfEventHandler> eventHandlersForButton = new ArrayList<WfEventHandler>();
    /** 本ステップでのルール設定を個別に設定するかどうか */
    private boolean useIndividualSetting = false;
    /** 依頼メッセージ */
    private String message = "";
    /** 本ステップでのコメントの有効・無効 (デフォルト=有効) */
    private boolean comment = true;
    /** コメント通知の要求 */
    private boolean askedForComment = false;
    /** コメント通知の要求メール配信 */
    private boolean askedForCommentMail = ProcessTool
            .isSendAskForCommentMessageByDefault();
    /** 本ステップで編集可能／不可能な項目設定。キーは項目ID、値は編集可能／不可能の定数値 */
    private java.util.Map<String, String> layoutBlockSettings = new HashMap<String, String>();
    /** 外部文書のワークフローへの添付設定 */
    private String externalDocumentSettings = "";
    /** カスタムデータ */
    private Map<String, Object> customData = new HashMap<String, Object>();

    /** 決裁の表記 */
    private static final String KEYWORD_SANCTION = "決裁";
    /** 最終の表記 */
    private static final String KEYWORD_FINAL = "最終";

    /**
     * Leaves every field at its declared default (OR consent, APPROVE, an empty ppMap, comments
     * enabled). fromBean replaces some fields unconditionally and others only when their key is
     * present.
     */
    public ActivityStep() {
    }

    /**
     * コンストラクタ (名前のみ持つ)
     */
    public ActivityStep(String name) {
        this.stepName = name;
    }

    /**
     * @return stepName
     */
    public String getStepName() {
        return stepName;
    }

    /**
     * @param stepName セットする stepName
     */
    public void setStepName(String stepName) {
        this.stepName = stepName;
    }

    /**
     * @return ID
     */
    public long getId() {
        return id;
    }

    /**
     * @param id セットする ID
     */
    public void setId(long id) {
        this.id = id;
    }

    /**
     * @return 開始日時
     */
    public String getStartDate() {
        return startDate;
    }

    /**
     * @param startDate セットする 開始日時
     */
    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    /**
     * 並列承認の担当者マップを取得する
     *
     * @return 並列承認の担当者マップ
     */
    public Map<Integer, List<PrincipalAndProxy>> getPpMap() {
        // Returns the field itself, not a copy, so changes made by the caller affect this step and
        // its row numbering.
        return ppMap;
    }

    /**
     * グループの担当者マップに担当者を追加する
     *
     * @param gid グループID
     * @param pp 処理担当者
     */
    public void addPp(Integer gid, PrincipalAndProxy pp) {
        // Creates the group's list on first use. For example, addPp(2, a) then addPp(2, b) gives
        // {2=[a, b]}, and a new gid is appended after the existing groups.
        List<PrincipalAndProxy> setted = ppMap.get(gid);
        if (setted == null) {
            setted = new ArrayList<PrincipalAndProxy>();
        }
        setted.add(pp);
        // Putting an existing key again keeps that group's position in a LinkedHashMap, so
        // repeated adds do not reorder the rows.
        ppMap.put(gid, setted);
    }

    public Integer getStartRowNumber() {
        return startRowNumber;
    }

    public void setStartRowNumber(Integer startRowNumber) {
        this.startRowNumber = startRowNumber;
    }

    /**
     * グループの合意タイプを取得する
     *
     * @return グループの合意タイプ
     */
    public GroupConsentType getGroupConsentType() {
        return groupConsentType;
    }

    /**
     * グループの合意タイプを設定する
     *
     * @param groupConsentType グループの合意タイプ
     */
    public void setGroupConsentType(GroupConsentType groupConsentType) {
        this.groupConsentType = groupConsentType;
    }

    public OperationType getOperationType() {
        return operationType;
    }

    public void setOperationType(OperationType operationType) {
        this.operationType = operationType;
    }

    /**
     * @return handleButtons
     */
    public List<HandleButton> getHandleButtons() {
        return handleButtons;
    }

    /**
     * @param handleButtons セットする handleButtons
     */
    public void setHandleButtons(List<HandleButton> handleButtons) {
        this.handleButtons = handleButtons;
    }

    /**
     * @return layoutBlockSettings
     */
    public Map<String, String> getLayoutBlockSettings() {
        return ClassCastForActionFormMapUtils.<String, String> mapValueClassCast(layoutBlockSettings);
    }

    /**
     * @param layoutBlockSettings セットする layoutBlockSettings
     */
    public void setLayoutBlockSettings(Map<String, String> layoutBlockSettings) {
        this.layoutBlockSettings = layoutBlockSettings;
    }

    /**
     * 外部文書の添付設定をセットします
     */
    public void setExternalDocumentSettings(String externalDocumentSettings) {
        this.externalDocumentSettings = externalDocumentSettings;
    }

    /**
     * 外部文書の添付設定を取得します
     */
    public String getExternalDocumentSettings() {
        return externalDocumentSettings;
    }

    /**
     * @return eventHandlersForButton
     */
    public List<WfEventHandler> getEventHandlersForButton() {
        return eventHandlersForButton;
    }

    /**
     * @param eventHandlersForButton セットする eventHandlersForButton
     */
    public void setEventHandlersForButton(List<WfEventHandler> eventHandlersForButton) {
        this.eventHandlersForButton = eventHandlersForButton;
    }

    /**
     * @return useIndividualSetting
     */
    public boolean getUseIndividualSetting() {
        return useIndividualSetting;
    }

    /**
     * @param useIndividualSetting セットする useIndividualSetting
     */
    public void setUseIndividualSetting(boolean useIndividualSetting) {
        this.useIndividualSetting = useIndividualSetting;
    }

    /**
     * @return message
     */
    public String getMessage() {
        return message;
    }

    /**
     * @param message セットする message
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * 本ステップでのコメント可否を取得する
     *
     * @return コメント可否
     */
    public boolean getComment() {
        return this.comment;
    }

    /**
     * 本ステップでのコメント可否を設定する
     *
     * @param comment コメント可否
     */
    public void setComment(boolean comment) {
        this.comment = comment;
    }

    /**
     * @return customData
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getCustomData() {
        return ClassCastForActionFormMapUtils.<String, Object>mapValueClassCast(this.customData);
    }

    /**
     * @param customData セットする customData
     */
    public void setCustomData(Map<String, Object> customData) {
        this.customData = customData;
    }

    /**
     * Uses the localized "arrow.defaultLabel" from the Wf messages when buttonName is null or
     * empty, and turns a null key or code into "". An empty WfEventHandler is appended so the
     * handler list matches the button list.
     */
    public void addHandleButton(String buttonName, String key, String executingTypeCode) {
        HandleButton button = new HandleButton();
        String defaultName = Workflow.MESSAGE_TOOL.get("arrow.defaultLabel", "Wf");
        button.setButtonName(StringUtils.defaultIfEmpty(buttonName, defaultName));
        button.setDefaultDestination(StringUtils.defaultString(key));
        button.setExecutingTypeCode(StringUtils.defaultString(executingTypeCode));
        this.handleButtons.add(button);

        WfEventHandler handler = new WfEventHandler();
        this.eventHandlersForButton.add(handler);
    }

    /**
     * Appends the button and its handler at the same index of their lists.
     */
    public void addHandleButton(HandleButton tag, WfEventHandler eventHandler) {
        this.handleButtons.add(tag);
        this.eventHandlersForButton.add(eventHandler);
    }


    /**
     * Rebuilds the step from a map in the form toBean writes. "comment", "handleButtons" and
     * "eventHandlersForButton" must be present, because the first is unboxed and the other two are
     * iterated. id, startRowNumber, groupConsentType, operationType, useIndividualSetting and both
     * askedForComment flags keep their current values when their keys are missing.
     */
    @Override
    public void fromBean(Map<String, Object> bean) {
        this.stepName = (String) bean.get("stepName");

        Object idObj = bean.get("id");
        if (idObj != null) {
            // The stored id must be a Long; an Integer value would throw ClassCastException here.
            this.id = (Long) idObj;
        }

        this.startDate = (String) bean.get("startDate");

        Object objStartRowNumber = bean.get("startRowNumber");
        if (objStartRowNumber != null) {
            this.startRowNumber = (Integer) objStartRowNumber;
        }

        Object objGroupConsentType = bean.get("groupConsentType");
        if (objGroupConsentType != null) {
            this.groupConsentType = GroupConsentType.fromOrd((Integer) objGroupConsentType);
        }

        // The single handler is rebuilt from the "pp" entry every time, whatever the bean
        // contains.
        PrincipalAndProxy pp = new PrincipalAndProxy();
        pp.fromBean((Map<String, Object>) bean.get("pp"));
        this.pp = pp;
        // A group's value may be one handler map or a list of handler maps; either shape becomes a
        // list.
        if (bean.get("ppMap") != null) {
        Object ppMapObj = bean.get("ppMap");
            for (Map.Entry<Integer, Object> entry : ((Map<Integer, Object>) ppMapObj)
                    .entrySet()) {
                Object ppObj = entry.getValue();
                List<PrincipalAndProxy> ppList = new ArrayList<PrincipalAndProxy>();
                if (ppObj instanceof Map) {
                    Map<String, Object> ppBean = (Map<String, Object>) ppObj;
                    PrincipalAndProxy value = new PrincipalAndProxy();
                    value.fromBean(ppBean);
                    ppList.add(value);
                } else {
                    List<Map<String, Object>> ppObjList = (List<Map<String, Object>>) ppObj;
                    for (Map<String, Object> ppBean : ppObjList) {
                        PrincipalAndProxy value = new PrincipalAndProxy();
                        value.fromBean(ppBean);
                        ppList.add(value);
                    }
                }
                // Entries are added to the existing ppMap without clearing it, so any group
                // already on this step that the bean lacks is kept.
                this.ppMap.put(entry.getKey(), ppList);
            }
        } else {
            // With no "ppMap" key, the lone handler becomes the only member of group 0.
            List<PrincipalAndProxy> ppList = new ArrayList<PrincipalAndProxy>();
            ppList.add(pp);
            this.ppMap.put(0/* default gid */, ppList);
        }

        // The button list is replaced, not merged, so the inference below sees only the stored
        // buttons.
        this.handleButtons = new ArrayList<HandleButton>();
        for (Map<String, Object> data : (List<Map<String, Object>>) bean.get("handleButtons")) {
            HandleButton button = new HandleButton();
            button.fromBean(data);
            this.handleButtons.add(button);
        }

        // 後方互換のため、項目が無い場合は operationType を設定する

        Object objOperationType = bean.get("operationType");
        // Without a stored operationType: no buttons keeps the current value, and exactly one
        // button gives CONFIRM. With two or more, the result is SANCTION if the first button's
        // executing type code is "SANCTION" or its name contains KEYWORD_SANCTION or
        // KEYWORD_FINAL; otherwise the current value stays. For example, a fresh step with buttons
        // [最終承認, 差戻し] becomes SANCTION, and [承認, 差戻し] stays APPROVE.
        if (objOperationType != null) {
            this.operationType = OperationType.fromOrd((Integer) objOperationType);

        } else {
            int size = this.handleButtons.size();
            if (size > 0) {
                if (size == 1) {
                    this.operationType = OperationType.CONFIRM;
                } else {
                    if (this.handleButtons.get(0).getExecutingTypeCode().equals("SANCTION")) {
                        this.operationType = OperationType.SANCTION;
                    } else {
                        String buttonName = this.handleButtons.get(0).getButtonName();
                        if (buttonName.indexOf(KEYWORD_SANCTION) >= 0
                                || buttonName.indexOf(KEYWORD_FINAL) >= 0) {
                            this.operationType = OperationType.SANCTION;
                        }
                    }
                }
            }

        }

        // Replaced alongside handleButtons so that index i of each list still refers to the same
        // button.
        this.eventHandlersForButton = new ArrayList<WfEventHandler>();
        for (Map<String, Object> map : (List<Map<String, Object>>) bean
                .get("eventHandlersForButton")) {
            WfEventHandler handler = new WfEventHandler();
            handler.fromBean(map);
            this.eventHandlersForButton.add(handler);
        }

        Object useIndividualSetting = bean.get("useIndividualSetting");
        if (useIndividualSetting != null) {
            this.useIndividualSetting = (Boolean) useIndividualSetting;
        }

        // Unboxed directly, so a missing "comment" key throws NullPointerException.
        this.comment = (Boolean) bean.get("comment");

        if (bean.get("askedForComment") != null) {
            this.askedForComment = (Boolean) bean.get("askedForComment");
        }

        if (bean.get("askedForCommentMail") != null) {
            this.askedForCommentMail = (Boolean) bean
                    .get("askedForCommentMail");
        }

        this.message = (String) bean.get("message");

        // The bean's map object becomes the field itself, not a copy, so the bean and this step
        // share it.
        Object lbsObj = bean.get("layoutBlockSettings");
        if (lbsObj != null) {
            this.layoutBlockSettings = (Map<String, String>) lbsObj;
        } else {
            // for compatibility
            this.layoutBlockSettings = new HashMap<String, String>();
        }

        // A missing value becomes "", matching the field's default.
        externalDocumentSettings = StringUtils.defaultString((String) bean.get("externalDocumentSettings"));

        // Taken as is, so the field is null when the key is absent.
        this.customData = (Map<String, Object>) bean.get("customData");
    }

    /**
     * Writes every field under the keys fromBean reads. Enums go out as ordinals and operationType
     * is always written, so reading the bean back needs no inference from buttons.
     * layoutBlockSettings and customData are stored by reference.
     */
    @Override
    public Map<String, Object> toBean() {
        Map<String, Object> bean = new HashMap<String, Object>();
        bean.put("stepName", this.stepName);
        bean.put("id", this.id);
        bean.put("startDate", this.startDate);
        bean.put("startRowNumber", this.startRowNumber);
        bean.put("groupConsentType", this.groupConsentType.ordinal());
        bean.put("operationType", this.operationType.ordinal());
        if (this.pp != null) {
            bean.put("pp", this.pp.toBean());
        }
        // Always written as a list per group, in ppMap order. fromBean adds the groups back in
        // this map's iteration order, which keeps the row numbering.
        Map<Integer, Object> ppMap = new LinkedHashMap<Integer, Object>();
        for (Map.Entry<Integer, List<PrincipalAndProxy>> ppEntry : this.ppMap.entrySet()) {
            List<Object> ppList = new ArrayList<Object>();
            for (PrincipalAndProxy pp : ppEntry.getValue()) {
                ppList.add(pp.toBean());
            }
            ppMap.put(ppEntry.getKey(), ppList);
        }
        bean.put("ppMap", ppMap);
        List<Object> handleButtons = new ArrayList<Object>();
        for (HandleButton button : this.handleButtons) {
            handleButtons.add(button.toBean());
        }
        bean.put("handleButtons", handleButtons);

        List<Object> eventHandlers = new ArrayList<Object>();
        for (WfEventHandler handler : this.eventHandlersForButton) {
            eventHandlers.add(handler.toBean());
        }
        bean.put("eventHandlersForButton", eventHandlers);

        bean.put("useIndividualSetting", this.useIndividualSetting);
        bean.put("comment", this.comment);
        bean.put("askedForComment", this.askedForComment);
        bean.put("askedForCommentMail", this.askedForCommentMail);
        bean.put("message", this.message);
        bean.put("layoutBlockSettings", this.layoutBlockSettings);
        bean.put("externalDocumentSettings", this.externalDocumentSettings);

        bean.put("customData", this.customData);

        return bean;
    }

    public boolean isAskedForComment() {
        return this.askedForComment;
    }

    public void setAskedForComment(boolean askedForComment) {
        this.askedForComment = askedForComment;
    }

    public boolean isAskedForCommentMail() {
        return this.askedForCommentMail;
    }

    public void setAskedForCommentMail(boolean askedForCommentMail) {
        this.askedForCommentMail = askedForCommentMail;
    }

    /**
     * count of row number.
     *
     * @return number of principals in all groups
     */
    public int getRowNumberCount() {
        // Counts one row per handler across all groups; for example, {0=[a, b], 3=[c]} gives 3.
        int count = 0;
        for (List<PrincipalAndProxy> ppList : ppMap.values()) {
            for (@SuppressWarnings("unused") PrincipalAndProxy pp : ppList) {
                count++;
            }
        }
        return count;
    }

    /**
     * get group id from row number.
     *
     * @param rowNumber row number
     * @return group id
     */
    public int getOwnGroupId(int rowNumber) {
        // Rows are numbered consecutively from startRowNumber, which must be set because it is
        // unboxed into an int here. With startRowNumber 5 and {0=[a, b], 3=[c]}, rows 5 and 6 give
        // group 0 and row 7 gives 3. A row outside that range also returns 0.
        int i = this.startRowNumber;
        for (Map.Entry<Integer, List<PrincipalAndProxy>> entry : getPpMap()
                .entrySet()) {
            for (@SuppressWarnings("unused") PrincipalAndProxy pp : entry.getValue()) {
                if (rowNumber == i) {
                    return entry.getKey();
                }
                i++;
            }
        }
        return 0;
    }

    /**
     * @param ppMap the ppMap to set
     */
    public void setPpMap(Map<Integer, List<PrincipalAndProxy>> ppMap) {
        // Replaces the map by reference; addPp and row numbering then follow this map's own
        // iteration order.
        this.ppMap = ppMap;
    }


}
