/*
 * Struts form bean for binder CSV import and export. It adds several properties to the inherited
 * CSV form: import type codes, a transaction id, selected common keys, an attachment flag, a
 * password, a view id and an origin string. Every added property is a plain field with a getter
 * and setter and has no other logic.
 */
package jp.co.fenritia.hibiki.smartdb.csv;

public class CSVForm extends jp.co.fenritia.insuite.brd.form.CSVForm {

    private static final long serialVersionUID = 1L;
    /**
     * Both import type codes start at 0 and keep that value when the request does not set them.
     */
    private int importBinderType = 0;
    private int importFileType = 0;
    private String transactionId;
    /**
     * The setter stores the caller's array and the getter returns that same reference, so later
     * changes to the array show through the form.
     */
    private int[] selectedCommonKeys;
    private boolean includeFileAttachment;

    private String password;

    /**
     * Being primitive, viewId reads 0 when nothing has set it.
     */
    private int viewId;

    private String from;

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getImportBinderType() {
        return importBinderType;
    }

    public void setImportBinderType(int importBinderType) {
        this.importBinderType = importBinderType;
    }

    public int getImportFileType() {
        return importFileType;
    }

    public void setImportFileType(int importFileType) {
        this.importFileType = importFileType;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public int getViewId() {
        return viewId;
    }

    public void setViewId(int viewId) {
        this.viewId = viewId;
    }

    public int[] getSelectedCommonKeys() {
        return selectedCommonKeys;
    }

    public void setSelectedCommonKeys(int[] selectedCommonKeys) {
        this.selectedCommonKeys = selectedCommonKeys;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public boolean isIncludeFileAttachment() {
        return includeFileAttachment;
    }

    public void setIncludeFileAttachment(boolean includeFileAttachment) {
        this.includeFileAttachment = includeFileAttachment;
    }
}
