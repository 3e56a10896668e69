/*
 * Carries the same three must-input fields as MustInputControlData for a JSON form built on
 * ItemControlDataForJSON. Here the trigger and target item ids are single strings instead of int
 * arrays.
 */
package jp.co.fenritia.hibiki.smartdb.itemcontrol;

public class MustInputControlDataForJSON extends ItemControlDataForJSON {

    private String triggerItemIds;

    private String targetItemIds;

    private String itemControlActionType;

    public String getTriggerItemIds() {
        return triggerItemIds;
    }

    public void setTriggerItemIds(String triggerItemIds) {
        this.triggerItemIds = triggerItemIds;
    }

    public String getTargetItemIds() {
        return targetItemIds;
    }

    public void setTargetItemIds(String targetItemIds) {
        this.targetItemIds = targetItemIds;
    }

    public String getItemControlActionType() {
        return itemControlActionType;
    }

    public void setItemControlActionType(String itemControlActionType) {
        this.itemControlActionType = itemControlActionType;
    }

}
