/*
 * Form bean carrying the ID of the binder whose interface imports InterfaceImportAction loads,
 * checks and saves, plus an edited flag.
 */
package jp.co.fenritia.hibiki.smartdb.linkage.struts;

import jp.co.fenritia.insuite.brd.form._BRDActionForm;

public class InterfaceImportForm extends _BRDActionForm {
    private static final long serialVersionUID = 1L;

    /**
     * Stays 0 until a value is bound from the request.
     */
    private long binderId;

    private boolean edited;

    public long getBinderId() {
        return binderId;
    }

    public void setBinderId(long binderId) {
        this.binderId = binderId;
    }

    public boolean isEdited() {
        return edited;
    }
    public void setEdited(boolean edited) {
        this.edited = edited;
    }


}
