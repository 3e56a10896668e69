/*
 * Struts form bean for a design-image download request, holding cabinet, binder, record and item
 * numbers plus token and action strings. Struts fills it through the setters by matching request
 * parameter names to property names, and the request handler reads the values back through the
 * getters; no field is checked or derived here.
 */
package jp.co.fenritia.insuite.smartcab.form;

import org.apache.struts.action.ActionForm;

public class DesignImageDownloadForm extends ActionForm {

    private static final long serialVersionUID = -1L;

    /**
     * cabinetId and binderId have no initializer, so like the explicitly zeroed numbers they read
     * as 0 when their parameter is absent; token and action stay null.
     */
    private long cabinetId;
 
 
    private int itemId    = 0;
    private String token = null;
    private long recordId = 0;
    private String action = null;
    
    private long binderId;

    public int getItemId() {
        return itemId;
    }
    public void setItemId(int itemId) {
        this.itemId = itemId;
    }
    public String getToken() {
        return token;
    }
    public void setToken(String token) {
        this.token = token;
    }
    public long getCabinetId() {
        return cabinetId;
    }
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
     * @param recordId the recordId to set
     */
    public void setRecordId(long recordId) {
        this.recordId = recordId;
    }
    /**
     * @return the recordId
     */
    public long getRecordId() {
        return recordId;
    }
    /**
     * @param action the action to set
     */
    public void setAction(String action) {
        this.action = action;
    }
    /**
     * @return the action
     */
    public String getAction() {
        return action;
    }
}
