/*
 * Carries the details of a button press on a started workflow activity as an entity event. The
 * activity goes to the EntityEvent superclass. The pressing account, button index, comment,
 * executing standpoint and an optional map of string parameters are kept in fields and read back
 * through getters.
 */
package jp.co.fenritia.hibiki.workflow.activity;

import java.util.Map;

import jp.co.fenritia.hibiki.platform.entity.EntityEvent;
import jp.co.fenritia.hibiki.workflow.instance.ExecutingStandpoint;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedActivity;
import jp.co.fenritia.insuite.common.account.Account;

public class ButtonClickEvent extends EntityEvent {
    private Account user;
    private int buttonIndex;
    private String comment;
    private ExecutingStandpoint standpoint;
    /**
     * Package-private and never set by the five-argument constructor, so getParams returns null
     * unless the six-argument constructor built the event.
     */
    Map<String, String> params;
    private static final long serialVersionUID = 1L;

    public Map<String, String> getParams() {
        return params;
    }

    public ButtonClickEvent(WfStartedActivity activity, int buttonIndex,
            Account user, String comment, ExecutingStandpoint standpoint) {
        super(activity);
        this.user = user;
        this.buttonIndex = buttonIndex;
        this.comment = comment;
        this.standpoint = standpoint;
    }

    public ButtonClickEvent(WfStartedActivity activity, int buttonIndex,
            Account user, String comment, ExecutingStandpoint standpoint,
            Map<String, String> params) {
        super(activity);
        this.user = user;
        this.buttonIndex = buttonIndex;
        this.comment = comment;
        this.standpoint = standpoint;
        this.params = params;
    }

    /**
     * Only the activity carries meaning here; the index is 0 and user, comment and standpoint are
     * null, so no caller may rely on those values from this instance.
     */
    static EntityEvent getInstanceForUnsubscribing(WfStartedActivity activittyIns) {
        return new ButtonClickEvent(activittyIns, 0, null, null, null);
    }

    public int buttonIndex() {
        return buttonIndex;
    }

    public Account getUser() {
        return user;
    }

    public String getComment() {
        return comment;
    }

    public ExecutingStandpoint getExecutingStandpoint() {
        return standpoint;
    }
}
