package jp.co.fenritia.hibiki.workflow.process.dao;

import java.util.Date;

/**
 * スキップ設定TBL用のクラスです。
 * 
 * TBL_WF_ACTIVITY_SKIP
 * 
 * インスタンス保持時、データの整合性チェックは行っていません。
 * TBL_WF_ACTIVITY_SKIPに該当データが無く、必要な値が設定されていない場合、エラーの対象となります。
 * 
 */
public class SkipSetting {

    /**
     * This is the type value for which param1 to param3 carry the source activity, comment and
     * method.
     */
    public static final int TYPE_RETURN_TO_SOURCE = 0;

    /** FK（TBL_WF_STARTED_PROCESS） スキップ設定に該当する起動プロセスID */
    private long processId;

    /** FK（TBL_WF_ACTIVITY） アクティビティのアクティビティID */
    private long activityId;

    /** TBL_WF_ACTIVITY.STEP_INDEX */
    private int stepIndex = -1;

    /** FK（TBL_WF_DEF_ACTIVITY） アクティビティのデータ定義ID */
    private long defActivityId;

    /** FK（TBL_WF_PROCESS_ARROW_BUTTON） タイプがボタンクリックの場合はNOT NULL */
    private int buttonIndex;

    /** タイプがボタンクリックの場合はNOT NULL */
    private String buttonExecutingType;

    /**
     * スキップできる処理の「実行者」。<br>
     * スキップの対象にはアクションの「実行者」とイベントの「条件」が同一の場合のみとなるため、主にイベント設定の際に利用する。
     */
    private int executor;

    /**
     * スキップ対象となったアクティビティ種類区分<br>
     * {@link SkipSetting#TYPE_RETURN_TO_SOURCE} など
     */
    private int type;

    /** スキップ対象のアクティビティを表すパス */
    private String activityPath;

    /** スキップが出来るアクティビティ（'0' or '1'が連結された文字列） */
    private String skipableActivity;

    /** スキップ状態 */
    private int status;

    /** type==0の場合、スキップ元アクティビティID */
    private String param1;

    /** type==0の場合、差戻しコメント */
    private String param2;

    /** type==0の場合、差戻し方 */
    private String param3;

    /** データ登録日時 */
    private Date regDate;

    /** 削除フラグ */
    private int deleteFlag;

    /**
     * @return processId
     */
    public long getProcessId() {
        return processId;
    }

    /**
     * @param processId セットする processId
     */
    public void setProcessId(long processId) {
        this.processId = processId;
    }

    /**
     * @return activityId
     */
    public long getActivityId() {
        return activityId;
    }

    /**
     * @param activityId セットする activityId
     */
    public void setActivityId(long activityId) {
        this.activityId = activityId;
    }

    /**
     * @return stepIndex
     */
    public int getStepIndex() {
        // Returns -1 until it is set, unlike the other numeric fields, which start at 0.
        return stepIndex;
    }

    /**
     * @param stepIndex セットする stepIndex
     */
    public void setStepIndex(int stepIndex) {
        this.stepIndex = stepIndex;
    }

    /**
     * @return defActivityId
     */
    public long getDefActivityId() {
        return defActivityId;
    }

    /**
     * @param defActivityId セットする defActivityId
     */
    public void setDefActivityId(long defActivityId) {
        this.defActivityId = defActivityId;
    }

    /**
     * @return executor
     */
    public int getExecutor() {
        return executor;
    }

    /**
     * @param executor セットする executor
     */
    public void setExecutor(int executor) {
        this.executor = executor;
    }

    /**
     * @return skipableActivity
     */
    public String getSkipableActivity() {
        return skipableActivity;
    }

    /**
     * @param skipableActivity セットする skipableActivity
     */
    public void setSkipableActivity(String skipableActivity) {
        this.skipableActivity = skipableActivity;
    }

    /**
     * @return regDate
     */
    public Date getRegDate() {
        return regDate;
    }

    /**
     * @param regDate セットする regDate
     */
    public void setRegDate(Date regDate) {
        this.regDate = regDate;
    }

    /**
     * @return deleteFlag
     */
    public int getDeleteFlag() {
        return deleteFlag;
    }

    /**
     * @param deleteFlag セットする deleteFlag
     */
    public void setDeleteFlag(int deleteFlag) {
        this.deleteFlag = deleteFlag;
    }

    /**
     * @return buttonIndex
     */
    public int getButtonIndex() {
        return buttonIndex;
    }

    /**
     * @param buttonIndex セットする buttonIndex
     */
    public void setButtonIndex(int buttonIndex) {
        this.buttonIndex = buttonIndex;
    }

    /**
     * @return type
     */
    public int getType() {
        return type;
    }

    /**
     * @param type セットする type
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * @return activityPath
     */
    public String getActivityPath() {
        return activityPath;
    }

    /**
     * @param activityPath セットする activityPath
     */
    public void setActivityPath(String activityPath) {
        this.activityPath = activityPath;
    }

    /**
     * @return status
     */
    public int getStatus() {
        return status;
    }

    /**
     * @param status セットする status
     */
    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * @return buttonExecutingType
     */
    public String getButtonExecutingType() {
        return buttonExecutingType;
    }

    /**
     * @param buttonExecutingType セットする buttonExecutingType
     */
    public void setButtonExecutingType(String buttonExecutingType) {
        this.buttonExecutingType = buttonExecutingType;
    }

    public String getParam1() {
        // The meaning of param1 to param3 depends on type; only TYPE_RETURN_TO_SOURCE is
        // described.
        return param1;
    }

    public void setParam1(String param1) {
        this.param1 = param1;
    }

    public String getParam2() {
        return param2;
    }

    public void setParam2(String param2) {
        this.param2 = param2;
    }

    public String getParam3() {
        return param3;
    }

    public void setParam3(String param3) {
        this.param3 = param3;
    }

}
