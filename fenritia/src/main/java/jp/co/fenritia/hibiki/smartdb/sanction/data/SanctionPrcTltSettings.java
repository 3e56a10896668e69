/*
 * Holds one application-template setting: a numeric ID and its string form, template name, file
 * name, memo, screen-definition XML, a default flag and an update flag. setSettingsId keeps the
 * string ID in step with the number through id2IdStr, and idStr2id reverses that mapping so
 * negative IDs survive as text. isValid checks the ID range and the UTF-8 byte lengths, and equals
 * compares only the content fields.
 */
package jp.co.fenritia.hibiki.smartdb.sanction.data;

import java.io.Serializable;

import jp.co.fenritia.hibiki.smartdb.sanction.common.SanctionData;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 申請テンプレート設定クラス<br>
 *
 */
public class SanctionPrcTltSettings extends SanctionData implements Serializable {

    /**
     * デフォルトシリアルID
     */
    private static final long serialVersionUID = 1L;

    /** 設定ID：0は未登録 */
    private long settingsId = 0L;

    /**
     * 設定ID文字列
     */
    private String idStr;


    /** テンプレート名 */
    private String templateName = null;

    /** ファイル名 */
    private String fileName = null;

    /** メモ */
    private String memo = null;

    /** 申請画面設定xml */
    private String processXmlData = null;

    /** デフォルトなテンプレート */
    private boolean defaultTemplate = false;

    /**  更新フラグ */
    private int updFlg = 3;


    /**
     * 設定ID取得
     * @return 設定ID
     */
    public long getSettingsId() {
        return settingsId;
    }


    /**
     * 設定ID設定
     * @param settingsId  設定ID
     */
    public void setSettingsId(long settingsId) {
        this.settingsId = settingsId;
        // Setting the numeric ID refreshes idStr; setIdStr does not touch settingsId, so calling
        // it afterwards can leave the two out of step.
        this.idStr = id2IdStr(settingsId);
    }




    /**
     * テンプレート名取得
     * @return テンプレート名
     */
    public String getTemplateName() {
        return templateName;
    }


    /**
     * テンプレート名設定
     * @param templateName テンプレート名
     */
    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }


    /**
     * ファイル名取得
     * @return ファイル名
     */
    public String getFileName() {
        return fileName;
    }


    /**
     * ファイル名設定
     * @param fileName ファイル名
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }


    /**
     * 申請画面設定xml取得
     * @return 申請画面設定xml
     */
    public String getProcessXmlData() {
        return processXmlData;
    }


    /**
     * 申請画面設定xml設定
     * @param processXmlData 申請画面設定xml
     */
    public void setProcessXmlData(String processXmlData) {
        this.processXmlData = processXmlData;
    }


    /**
     * デフォルトテンプレートか取得
     * @return true:デフォルトテンプレートである
     */
    public boolean isDefaultTemplate() {
        return defaultTemplate;
    }


    /**
     * デフォルトテンプレート設定
     * @param defaultTemplate true:デフォルトテンプレートである
     */
    public void setDefaultTemplate(boolean defaultTemplate) {
        this.defaultTemplate = defaultTemplate;
    }


    /**
     * 更新フラグ設定
     * @param updFlg 更新フラグ
     */
    public void setUpdFlg(int updFlg) {
        // The update flag starts at 3; only the value 1 changes validation, by skipping the ID
        // range check.
        this.updFlg = updFlg;
    }


    /**
     * 更新フラグ取得
     * @return　更新フラグ
     */
    public int getUpdFlg(){
        return this.updFlg;
    }


    /**
     * 設定ID→設定ID文字列
     * @param id 設定ID
     * @return 設定ID文字列
     */
    public static String id2IdStr(long id){
        // Negative IDs get a "negative_" prefix instead of a minus sign: -5 becomes "negative_5"
        // and 42 becomes "42".
        if (id < 0) {
            return "negative_"+Math.abs(id);
        } else {
            return id + "";
        }
    }


    /**
     * 設定ID文字列→設定ID
     * @param idStr 設定ID文字列
     * @return 設定ID
     */
    public static long idStr2id(String idStr){
        // Inverse of id2IdStr: "negative_5" gives -5 and "42" gives 42; any other text makes
        // Long.parseLong throw NumberFormatException.
        if (idStr.startsWith("negative_")) {
            return -1*Long.parseLong(idStr.replace("negative_", ""));
        } else {
            return Long.parseLong(idStr);
        }
    }


    @Override
    public boolean isValid() {
        /* null チェック */
        if (!super.isValid()) {
            return false;
        }

        /* 設定ID checl */
        if (getUpdFlg() != 1 && ((settingsId < 1) || (settingsId > 999999999999999999L))) {
            return false;
        }

        /* テンプレート名　文字長チェック */
        if (templateName == null) {
            return false;
        } else {
            int len = StringUtil.getUtf8Length(templateName);
            // Lengths are UTF-8 bytes: 100 three-byte characters reach the 300 limit exactly.
            if(len == 0 || len > 300){
                return false;
            }
        }

        /* ファイル名 文字長チェック */
        if (fileName == null){
            return false;
        } else {
            int len = StringUtil.getUtf8Length(fileName);
            if(len == 0 || len > 300){
                return false;
            }
        }

        /* 要点 文字長チェック */
        int len = StringUtil.getUtf8Length(memo);
        if( len > 4000){
            return false;
        }

        /* 申請画面設定xml null check */
        if (processXmlData == null) {
            return false;
        }

        return true;
    }


    /**
     * 設定ID文字列設定
     * @param idStr 設定ID文字列
     */
    public void setIdStr(String idStr) {
        this.idStr = idStr;
    }


    /**
     * 設定ID文字列取得
     * @return 設定ID文字列
     */
    public String getIdStr() {
        return idStr;
    }


    /**
     * 要点取得
     * @return 要点
     */
    public String getMemo() {
        return memo;
    }


    /**
     * 要点設定
     * @param memo　要点
     */
    public void setMemo(String memo) {
        this.memo = memo;
    }


    /**
     * equalsメソッド
     * @param template 比較対象のテンプレート設定
     * @return true:内容が等しい
     */
    public boolean equals(SanctionPrcTltSettings  template){
        // This overloads rather than overrides Object.equals, so collections and calls typed as
        // Object do not use it. It ignores settingsId, idStr and updFlg, so the same template
        // under two IDs compares equal, and StringUtils.equals counts two nulls as equal. The
        // argument itself must not be null.
        if (!StringUtils.equals(templateName, template.getTemplateName())) {
            return false;
        }
        if (!StringUtils.equals(processXmlData, template.getProcessXmlData())) {
            return false;
        }
        if (!StringUtils.equals(fileName, template.getFileName())) {
            return false;
        }
        if (!StringUtils.equals(memo, template.getMemo())) {
            return false;
        }
        if (defaultTemplate != template.isDefaultTemplate()) {
            return false;
        }
        return true;
    }

}
