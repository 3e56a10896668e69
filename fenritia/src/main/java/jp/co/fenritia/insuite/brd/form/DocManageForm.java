/*
 * Holds the values of a document-management request: a binder id, a ctx string and a nested
 * LumpUpdateForm.
 */
package jp.co.fenritia.insuite.brd.form;

public class DocManageForm extends _BRDActionForm {

    private static final long serialVersionUID = -7036132638760744318L;
    
    private long binderId = 0;
    private String ctx = null;
    /**
     * Created with the form and has no setter, so getLumpUpdate always returns this one non-null
     * instance.
     */
    private LumpUpdateForm lumpUpdate = new LumpUpdateForm();
    
    public long getBinderId() {
        return binderId;
    }
    public void setBinderId(long binderId) {
        this.binderId = binderId;
    }
    
    public LumpUpdateForm getLumpUpdate() {
        return lumpUpdate;
    }
    
    public String getCtx() {
        return ctx;
    }
    public void setCtx(String ctx) {
        this.ctx = ctx;
    }

}
