/*
 * Mutable pair of flags passed with a process definition change; both start false, and each setter
 * returns this so calls can be chained.
 */
package jp.co.fenritia.hibiki.api.workflow;

public class ChangeProcessDefinitionOptions {

    private boolean latest;
    private boolean opened;

    public boolean isLatest() {
        return latest;
    }

    public ChangeProcessDefinitionOptions setLatest(boolean latest) {
        this.latest = latest;
        return this;
    }

    public boolean isOpened() {
        return opened;
    }

    public ChangeProcessDefinitionOptions setOpened(boolean opened) {
        this.opened = opened;
        return this;
    }
}
