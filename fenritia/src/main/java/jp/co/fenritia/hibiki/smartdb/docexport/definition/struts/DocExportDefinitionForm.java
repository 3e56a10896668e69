/*
 * Carries the fields of a document export definition between a Struts request and its action: the
 * definition and binder ids, button and output file names, the uploaded template, an Excel
 * password with its display flag, viewers, a download restriction, and edit and availability
 * flags. Nearly every member is a plain getter or setter over one field, with no checks. Only
 * getBinderHandle does any work: it looks the binder up to turn the stored id into a key.
 */
package jp.co.fenritia.hibiki.smartdb.docexport.definition.struts;

import jp.co.fenritia.hibiki.smartdb.api.service.ServerService;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.form._BRDActionForm;

import org.apache.struts.upload.FormFile;

public class DocExportDefinitionForm extends _BRDActionForm {

    private static final long serialVersionUID = 1L;

    /**
     * Primitive int, so it reads 0 until the request or the action sets it.
     */
    private int docExportDefinitionId;

    private String exportButtonName;

    /**
     * Null until Struts binds an uploaded file part to it.
     */
    private FormFile uploadFile;

    private String description;

    /**
     * Excelファイル名
     */
    private String exportFileName;

    /**
     * ファイルが編集されているか否かの識別子
     */
    private boolean fileEdited = true;

    /**
     * Excelファイル名カスタマイズフラグ
     */
    private boolean customExportFilename;
    
    /**
     * 暗号化のパスワード
     */
    private String excelPassWord;
    
    /**
     * パスワードの表示のフラグ
     */
    private boolean showPassWord;

    /**
     * バインダID
     */
    private long binderId;

    /**
     * 編集モードか否かの区分。
     */
    private boolean edited;
    
    /**
     * 有効・無効フラグ
     */
    private boolean available = true;
        
    /**
     * Starts as null rather than an empty array, so callers of getViewer must handle null. The
     * setter stores the caller's array itself, and the getter returns that same array.
     */
    private String[] viewer = null;
    
    /**
     * Starts at 0. No range check is applied, so any integer bound from the request is kept as is.
     */
    private int restrictDownLoad = 0;

    public long getBinderId() {
        return binderId;
    }

    public void setBinderId(long binderId) {
        this.binderId = binderId;
    }
    
    /**
     * Gives a printable handle for the binder: its key when the lookup succeeds and the key is
     * non-null, otherwise the numeric id as text. For example, binder 42 with a failed lookup or
     * no key yields "42". Each call queries ServerService again, and a BinderException is
     * swallowed rather than passed on.
     */
    public String getBinderHandle() {
        Binder binder = null;
        try {
            binder = ServerService.getBinder(binderId);
        } catch (BinderException e) {
            return String.valueOf(binderId);
        }
        if (binder.getKey() != null) {
            return binder.getKey();
        }
        return String.valueOf(binderId);
    }


    public boolean isEdited() {
        return edited;
    }

    public void setEdited(boolean edited) {
        this.edited = edited;
    }

    /**
     * Defaults to true, so a fresh form counts the file as edited until setFileEdited(false) is
     * called.
     */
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

    public int getDocExportDefinitionId() {
        return docExportDefinitionId;
    }

    public void setDocExportDefinitionId(int docExportDefinitionId) {
        this.docExportDefinitionId = docExportDefinitionId;
    }
    
    /**
     * Defaults to true, as fileEdited does; the other boolean flags start false.
     */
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

    public String[] getViewer() {
        return viewer;
    }

    public void setViewer(String[] viewer) {
        this.viewer = viewer;
    }

    public int getRestrictDownLoad() {
        return restrictDownLoad;
    }

    public void setRestrictDownLoad(int restrictDownLoad) {
        this.restrictDownLoad = restrictDownLoad;
    }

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
