/*
 * Struts form bean that carries the binder, item and record ids and the display mode for an
 * action-button request.
 */
package jp.co.fenritia.insuite.brd.button;

import org.apache.struts.action.ActionForm;

/**
 * A form for action-buttons.
 */
public class ButtonForm extends ActionForm {

    private static final long serialVersionUID = 2793190847370702563L;

    private long binderId;

    private long recordId;

    private int itemId;

    /**
     * Request values must match these constant names exactly, since setMode resolves them with
     * valueOf.
     */
    public enum DisplayMode {
        edit, view, design, list
    }

    private DisplayMode mode;

    public ButtonForm() {}

    public long getBinderId() {
        return this.binderId;
    }

    public void setBinderId(long binderId) {
        this.binderId = binderId;
    }

    public int getItemId() {
        return this.itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public long getRecordId() {
        return this.recordId;
    }

    public void setRecordId(long recordId) {
        this.recordId = recordId;
    }

    public DisplayMode getDisplayMode() {
        return this.mode;
    }

    /**
     * An unknown name throws IllegalArgumentException and a null one throws NullPointerException,
     * so an invalid mode fails binding.
     */
    public void setMode(String mode) {
        this.mode = DisplayMode.valueOf(mode);
    }

}
