/*
 * Holds the request parameters for the rich-text file action: binder, record and item ids, the rte
 * editor identifier, the download name, the client filename, the uploaded file and a type. Numeric
 * ids left unset stay 0, which makes the action skip its item-level permission check.
 */
package jp.co.fenritia.hibiki.smartdb.richtext.struts;

import jp.co.fenritia.insuite.brd.form._BRDActionForm;

import org.apache.struts.upload.FormFile;

public class DocumentLocalFileForm extends _BRDActionForm {

    private static final long serialVersionUID = -8313736350239169067L;
    private long binderId;
    private long recordId;
    private int itemId;
    private String tranx;
    /**
     * リッチテキストエディタの識別子 ("i{バインダID}_{項目ID}" 形式)
     */
    private String rte;
    /**
     * The download name that the action parses back into a stored or temporary file.
     */
    private String name;
    private String clientFilename;

    private FormFile formFile;
    /**
     * Only the value "image" makes the action validate an upload by its extension and by decoding
     * it.
     */
    private String type;
    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
    }
    public FormFile getFormFile() {
        return formFile;
    }
    public void setFormFile(FormFile formFile) {
        this.formFile = formFile;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public long getBinderId() {
        return binderId;
    }
    public void setBinderId(long binderId) {
        this.binderId = binderId;
    }
    public long getRecordId() {
        return recordId;
    }
    public void setRecordId(long recordId) {
        this.recordId = recordId;
    }
    public int getItemId() {
        return itemId;
    }
    public void setItemId(int itemId) {
        this.itemId = itemId;
    }
    public String getTranx() {
        return tranx;
    }
    public void setTranx(String tranx) {
        this.tranx = tranx;
    }
    public String getClientFilename() {
        return clientFilename;
    }
    public void setClientFilename(String origFilename) {
        this.clientFilename = origFilename;
    }
    public String getRte() {
        return rte;
    }
    public void setRte(String rte) {
        this.rte = rte;
    }
}
