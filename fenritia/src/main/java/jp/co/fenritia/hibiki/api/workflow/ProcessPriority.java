/*
 * Three process priority levels, each bound to a numeric code (5, 7, 9) and a localized label
 * looked up by that code.
 */
package jp.co.fenritia.hibiki.api.workflow;

import jp.co.fenritia.hibiki.api.common.HbkMessage;

public enum ProcessPriority {

    NORMAL(5),
    HIGH(7),
    HIGHEST(9);

    private int priority;

    private ProcessPriority(int priority) {
        this.priority = priority;
    }

    public int getValue() {
        return priority;
    }

    /**
     * Builds the message key from the code, so HIGH reads application.list.confirm.priority.7,
     * passing Wf as the second argument.
     */
    public String getLabel() {
        return HbkMessage.get("application.list.confirm.priority." + getValue(), "Wf");
    }

    /**
     * Linear search over the three constants; any other code, such as 6, throws
     * IllegalArgumentException, so check with isValidValue first if the input is untrusted.
     */
    public static ProcessPriority valueOf(int priority) {
        for(ProcessPriority pp : values()) {
            if(pp.getValue() == priority) {
                return pp;
            }
        }
        throw new IllegalArgumentException("Invalid priority code : " + priority);
    }

    public static boolean isValidValue(int priority) {
        for(ProcessPriority pp : values()) {
            if(pp.getValue() == priority) {
                return true;
            }
        }
        return false;
    }

    public boolean isNormal() {
        return NORMAL.equals(this);
    }
}
