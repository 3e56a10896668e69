package jp.co.fenritia.insuite.smartcab.form;

import jp.co.fenritia.insuite.common.form.HibikiActionForm;

/**
 * Request parameters for a file or folder download. Struts binds them by property name, so every
 * id stays 0 and filename stays null when its parameter is absent.
 */
public class FileFolderDownloadForm extends HibikiActionForm {

    private static final long serialVersionUID = 6455306508560146211L;

    private long cabinetId   = 0;
    private long binderId	 = 0;
    private long recordId   = 0;
    private int itemId     = 0;
    private long memberId 	= 0;
    private int defId      = 0;
    private int idx        = 0;
    private int ver		= 0;
    private boolean iframe = false;
    private String filename = null;
    
    // access token
    private long at;
    
    /**
     * @return at を戻します。
     */
    public long getAt() {
        return at;
    }
    /**
     * @param at at を設定します。
     */
    public void setAt(long at) {
        this.at = at;
    }
    /**
     * @return the cabinetId
     */
    public long getCabinetId() {
        return cabinetId;
    }
    /**
     * @param cabinetId the cabinetId to set
     */
    public void setCabinetId(long cabinetId) {
        this.cabinetId = cabinetId;
    }
    
    /**
     * @return binderId を戻します。
     */
    public long getBinderId() {
        return binderId;
    }
    /**
     * @param binderId binderId を設定します。
     */
    public void setBinderId(long binderId) {
        this.binderId = binderId;
    }
    
    /**
     * @return the defId
     */
    public int getDefId() {
        return defId;
    }
    /**
     * @param defId the defId to set
     */
    public void setDefId(int defId) {
        this.defId = defId;
    }
    /**
     * @return the itemId
     */
    public int getItemId() {
        return itemId;
    }
    /**
     * @param itemId the itemId to set
     */
    public void setItemId(int itemId) {
        this.itemId = itemId;
    }
    /**
     * @return the memberId
     */
    public long getMemberId() {
        return memberId;
    }
    /**
     * @param memberId the memberId to set
     */
    public void setMemberId(long memberId) {
        this.memberId = memberId;
    }
    public long getRecordId() {
        return this.recordId;
    }

    public void setRecordId(long recordId) {
        this.recordId = recordId;
    }

    public int getIdx() {
        return idx;
    }
    public void setIdx(int idx) {
        this.idx = idx;
    }
    public int getVer()
    {
    	return ver;
    }
    public void setVer(int ver)
    {
    	this.ver = ver;
    }
    /**
     * @return the iframe
     */
    public boolean isIframe() {
        return iframe;
    }
    /**
     * @param iframe the iframe to set
     */
    public void setIframe(boolean iframe) {
        this.iframe = iframe;
    }
    /**
     * @return the filename
     */
    public String getFilename() {
        return filename;
    }
    /**
     * @param filename the filename to set
     */
    public void setFilename(String filename) {
        this.filename = filename;
    }

    /**
     * Only the fields listed here appear in the output: binderId, memberId, ver and at are not
     * printed, so add them here if a log needs them.
     */
    @Override
    public String toString() {
        // 200 is only the starting capacity; the builder grows when a long filename needs more
        // room.
        StringBuilder buf = new StringBuilder(200);
        buf.append("cabinetId=");
        buf.append(this.cabinetId);
        buf.append(", recordId=");
        buf.append(this.recordId);
        buf.append(", itemId=");
        buf.append(this.itemId);
        buf.append(", defId=");
        buf.append(this.defId);
        buf.append(", idx=");
        buf.append(this.idx);
        buf.append(", iframe=");
        buf.append(this.iframe);
        buf.append(", filename=");
        buf.append(this.filename);
        return buf.toString();
    }
}
