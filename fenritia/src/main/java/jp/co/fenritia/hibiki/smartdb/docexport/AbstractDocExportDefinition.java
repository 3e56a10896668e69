/*
 * Holds the settings of one document export definition: the uploaded Excel template and its name,
 * the export file name and extension, password and display flags, registration and update audit
 * data, and a list of viewer account ids with a download restriction flag. Most methods are plain
 * field reads and writes. Only getRegAccount and getUpdAccount do work, resolving the stored ids
 * to Account objects through the application's account manager. Subclasses supply the viewer JSON,
 * the viewer account list and the whole-object JSON form.
 */
package jp.co.fenritia.hibiki.smartdb.docexport;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.system.Application;

import net.sf.json.JSONObject;

import org.apache.struts.upload.FormFile;

public abstract class AbstractDocExportDefinition {
    /**
     * Extension strings for the two Excel formats. No code in this class compares extension
     * against them.
     */
    public final static String XLS = "xls";
    public final static String XLSX = "xlsx";

    private int id = 0;
    //個別作成、一覧出力画面で出力ボタン要素になる
    private String exportButtonName;
    //アップロードされたExcelファイル
    private FormFile uploadFile;
    //説明書き
    private String description;
    //アップロードされたExcelファイル名
    private String templateFilename;
    //出力ファイル名
    private String exportFileName;
    //出力ファイルの拡張子
    private String extension;
    //編集したファイルかどうか
    private boolean fileEdited = true;
    //自由記入フラグ
    private boolean customExportFilename;
    //excel閲覧パスワード
    private String excelPassWord;
    //パスワード表示フラグ
    private boolean showPassWord;


    //削除されていないかどうか
    private boolean available = true;

    /**
     * Resolved to an Account anew on every getRegAccount call; the result is not kept.
     */
    private int regAccountId;
    private Date regDate;

    /**
     * Resolved to an Account anew on every getUpdAccount call; like accountId it starts at 0 until
     * set.
     */
    private int updAccountId = 0;
    private Date updDate;
    //閲覧制限
    private List<Integer> viewer = Lists.newArrayList();
    //閲覧制限ON/OFF フラグ
    private int restrictDownLoad = 0;

    public boolean isFileEdited() {
        return fileEdited;
    }

    public void setFileEdited(boolean fileEdited) {
        this.fileEdited = fileEdited;
    }

    public String getExportButtonName() {
        return exportButtonName;
    }

    public void setExportButtonName(String exportButtonName) {
        this.exportButtonName = exportButtonName;
    }

    public FormFile getUploadFile() {
        return uploadFile;
    }

    public void setUploadFile(FormFile uploadFile) {
        this.uploadFile = uploadFile;
    }

    public String getExportFileName() {
        return exportFileName;
    }

    public void setExportFileName(String exportFileName) {
        this.exportFileName = exportFileName;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getRegAccountId() {
        return regAccountId;
    }

    public void setRegAccountId(int regAccountId) {
        this.regAccountId = regAccountId;
    }

    public Date getRegDate() {
        return regDate;
    }

    public void setRegDate(Date regDate) {
        this.regDate = regDate;
    }

    public int getUpdAccountId() {
        return updAccountId;
    }

    public void setUpdAccountId(int updAccountId) {
        this.updAccountId = updAccountId;
    }

    public Date getUpdDate() {
        return updDate;
    }

    public void setUpdDate(Date updDate) {
        this.updDate = updDate;
    }

    /**
     * Each call goes back to the account manager. The result is null when that lookup throws.
     */
    public Account getUpdAccount() {
        return loadAccount(updAccountId);
    }

    public Account getRegAccount() {
        return loadAccount(regAccountId);
    }

    /**
     * Any exception from the account manager is swallowed and turned into null, so callers of
     * getRegAccount and getUpdAccount must handle a null Account.
     */
    private Account loadAccount(int accountId) {

        try {
            return Application.getHibikiApplication().getAccountManager().getAccountInstance(accountId);
        } catch (Exception e) {
            return null;
        }
    }

    public String getTemplateFilename() {
        return templateFilename;
    }

    public void setTemplateFilename(String templateFilename) {
        this.templateFilename = templateFilename;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public String getExcelPassWord() {
        return excelPassWord;
    }

    public void setExcelPassWord(String excelPassWord) {
        this.excelPassWord = excelPassWord;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Returns the held list itself, so a caller's changes alter this definition. setViewer can
     * also replace it with null, which the subclass's viewer methods check for.
     */
    public List<Integer> getViewer() {
        return viewer;
    }

    public void setViewer(List<Integer> viewer) {
        this.viewer = viewer;
    }

    /**
     * Subclasses render the viewer ids as a JSON string.
     */
    public abstract String getViewerJson() ;

    /**
     * Subclasses resolve the viewer ids to account beans.
     */
    public abstract List<AbstractDocExportAccount> getViewerAccount();

    /**
     * The getter implementation in this package treats only the value 1 as switching the viewer
     * check on; 0 is the default.
     */
    public int getRestrictDownLoad() {
        return restrictDownLoad;
    }

    public void setRestrictDownLoad(int restrictDownLoad) {
        this.restrictDownLoad = restrictDownLoad;
    }

    /**
     * Subclasses build the JSON form of the stored fields.
     */
    public abstract JSONObject toJSONObject();

    public boolean isShowPassWord() {
        return showPassWord;
    }

    public void setShowPassWord(boolean showPassWord) {
        this.showPassWord = showPassWord;
    }

    public boolean isCustomExportFilename() {
        return customExportFilename;
    }

    public void setCustomExportFilename(boolean customExportFilename) {
        this.customExportFilename = customExportFilename;
    }
}
