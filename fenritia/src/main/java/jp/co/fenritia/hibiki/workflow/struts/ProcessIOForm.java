package jp.co.fenritia.hibiki.workflow.struts;

import jp.co.fenritia.insuite.common.form.HibikiActionForm;

import org.apache.struts.upload.FormFile;

/**
 * 入出力画面のForm
 * 
 * 
 */
public class ProcessIOForm extends HibikiActionForm {

    /** serialVersionUID */
    private static final long serialVersionUID = -8756905824972599538L;

    /**
     * プロセス定義番号。 新しく、インポートをするときは、 この値は常に0でなければならない。
     */
    private int number;

    /**
     * セッション保存用のトランザクションID
     */
    private String transactionId;

    /**
     * 状態（種別） 下書き、公開、など
     */
    private String revisionStatus;

    /** アップロードファイル */
    private transient FormFile uploadFile;

    /**
     * ProcessIOAction sets this from number != 0 on every import request, so any value sent with
     * the request is overwritten.
     */
    public boolean isExists() {
        return exists;
    }

    public void setExists(boolean exists) {
        this.exists = exists;
    }

    /**
     * 既に存在するもとのか否かのフラグ
     * 
     * ＜説明＞ exists = true のとき、管理者権限などの扱いにおいて「追加」には実施されない操作を含むことになる。 以下の場合にtrue
     * ・上書きインポートの場合
     * 
     *　false : 　・新規インポート
     */
    private boolean exists;

    /**
     * @return the number
     */
    public int getNumber() {
        // 0 means a new import; a nonzero value selects the existing definition to export or
        // overwrite.
        return number;
    }

    /**
     * @param number the number to set
     */
    public void setNumber(int number) {
        this.number = number;
    }

    /**
     * @return the transactionId
     */
    public String getTransactionId() {
        return transactionId;
    }

    /**
     * @param transactionId the transactionId to set
     */
    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    /**
     * @return the revisionStatus
     */
    public String getRevisionStatus() {
        // Passed as-is to loadProcessFacade during export to choose which revision is loaded.
        return revisionStatus;
    }

    /**
     * @param revisionStatus the revisionStatus to set
     */
    public void setRevisionStatus(String revisionStatus) {
        this.revisionStatus = revisionStatus;
    }

    /**
     * @return the uploadFile
     */
    public FormFile getUploadFile() {
        return uploadFile;
    }

    /**
     * @param uploadFile the uploadFile to set
     */
    public void setUploadFile(FormFile uploadFile) {
        this.uploadFile = uploadFile;
    }

}
