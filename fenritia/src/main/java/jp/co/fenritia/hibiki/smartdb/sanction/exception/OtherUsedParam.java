package jp.co.fenritia.hibiki.smartdb.sanction.exception;

/**
 * 原議使用出力に使用するパラメータ
 */
public class OtherUsedParam {

    /**
     * All fields start null. For an ERR_OTHER_USED exception, getErrorMsg walks both arrays
     * without null checks, so both must be set, with non-null elements.
     */
    private Object[] beUsedObjName = null;
    /**
     * This value and beUsedObjType are message keys looked up in the BRD_Sanction resources, not
     * display text.
     */
    private String useObjType = null;
    private Object[] beUsedDetailObjsName = null;
    private String beUsedObjType = null;

    /**
     * 削除を拒否する行政区名/施策名/手続き名
     * @return Object[] 削除を拒否する行政区名/施策名/手続き名
     */
    public Object[] getBeUsedObjName() {
        return this.beUsedObjName;
    }

    /**
     * 削除を拒否する行政区名/施策名/手続き名 をセット
     * @param beUsedObjName  削除を拒否する行政区名/施策名/手続き名
     */
    public void setBeUsedObjName(Object beUsedObjName[]) {
        // The array reference is stored as given, so later changes by the caller show up in the
        // message.
        this.beUsedObjName = beUsedObjName;
    }

    /**
     * 削除を拒否する原議種別
     * @return String 削除を拒否する原議種別
     */
    public String getUseObjType() {
        return this.useObjType;
    }

    /**
     * 削除を拒否する原議種別 をセット
     * @param useObjType 削除を拒否する原議種別
     */
    public void setUseObjType(String useObjType) {
        this.useObjType = useObjType;
    }

    /**
     * 削除されようとしている詳細ルート/部署/申請先の行政区名/名称
     * @return Object[] 削除されようとしている詳細ルート/部署/申請先の行政区名/名称
     */
    public Object[] getBeUsedDetailObjsName() {
        return this.beUsedDetailObjsName;
    }

    /**
     * 削除されようとしている詳細ルート/部署/申請先の行政区名/名称 をセット
     * @param beUsedDetailObjsName 削除されようとしている詳細ルート/部署/申請先の行政区名/名称
     */
    public void setBeUsedDetailObjsName(Object[] beUsedDetailObjsName) {
        this.beUsedDetailObjsName = beUsedDetailObjsName;
    }

    /**
     * 削除されようとしているオブジェクトの種別
     * @return String 削除されようとしているオブジェクトの種別
     */
    public String getBeUsedObjType() {
        return this.beUsedObjType;
    }

    /**
     * 削除されようとしているオブジェクトの種別 をセット
     * @param beUsedObjType 削除されようとしているオブジェクトの種別
     */
    public void setBeUsedObjType(String beUsedObjType) {
        this.beUsedObjType = beUsedObjType;
    }
}
