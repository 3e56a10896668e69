/*
 * Holds three independent access flags for an XML response: view, edit and delete. The argument
 * constructor sets them through the setters, and the no-argument constructor leaves all three
 * false until set.
 */
package jp.co.fenritia.hibiki.rest.v1.bean;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class Permission {
    private boolean viewable;
    private boolean editable;
    private boolean deleteable;

    public Permission() {
    }

    public Permission(boolean viewable, boolean editable, boolean deleteable) {
        setViewable(viewable);
        setEditable(editable);
        setDeleteable(deleteable);
    }

    public boolean getViewable() {
        return this.viewable;
    }

    public void setViewable(boolean viewable) {
        this.viewable = viewable;
    }

    public boolean getEditable() {
        return this.editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean getDeleteable() {
        return this.deleteable;
    }

    public void setDeleteable(boolean deleteable) {
        this.deleteable = deleteable;
    }
}
