/*
 * Holds the values Struts binds for master data requests: a binder id, a master key, an uploaded
 * file and a print value. Its accessors only store and return them, and binderId stays 0 until
 * set.
 */
package jp.co.fenritia.hibiki.smartdb.master.struts;

import jp.co.fenritia.insuite.common.form.HibikiActionForm;

import org.apache.struts.upload.FormFile;

/**
 * マスターデータの設定に関するアクションフォーム
 */
public class MasterForm extends HibikiActionForm {
	private static final long serialVersionUID = 2476397181451065306L;
	private long binderId;
    private String masterKey;
    
    /**
     * Struts fills this with the uploaded file part of a multipart request.
     */
    private FormFile file;
    
    private String print;

    public long getBinderId() {
        return binderId;
    }

    public void setBinderId(long binderId) {
        this.binderId = binderId;
    }

    public String getMasterKey() {
        return masterKey;
    }

    public void setMasterKey(String masterKey) {
        this.masterKey = masterKey;
    }
    
    //アップロードファイルを取得するメソッド
    public FormFile getFile() {
        return file;
    }

    //アップロードファイルを設定するメソッド
    public void setFile(FormFile file) {
        this.file = file;
    }

    public String getPrint() {
        return print;
    }

    public void setPrint(String print) {
        this.print = print;
    }

}
