/*
 * Struts form bean for a recalculation request, carrying an item string and the record and cabinet
 * numbers.
 */
package jp.co.fenritia.insuite.smartcab.form;

import org.apache.struts.action.ActionForm;

public class RecalcHandlerForm extends ActionForm {

    private static final long serialVersionUID = 8422767384818404307L;
    private String item = null;
    private long recordId = 0;
    private long cabinetId = 0;

    public String getItem() {
        // Returns an empty string instead of null when no item was set, so callers can use it
        // without a null check.
        return item == null ? "" : item;
    }
    public void setItem(String item) {
        this.item = item;
    }
    public long getRecordId() {
        return recordId;
    }
    public void setRecordId(long recordId) {
        this.recordId = recordId;
    }
    public long getCabinetId() {
        return cabinetId;
    }
    public void setCabinetId(long cabinetId) {
        this.cabinetId = cabinetId;
    }
}
