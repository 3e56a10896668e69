/*
 * Holds one must-input control definition on top of AbstractItemControlData: trigger item ids,
 * target item ids and an action type string, each stored and returned by reference. The service
 * passes lists of these to ItemControlUtil to work out which items must be input.
 */
package jp.co.fenritia.hibiki.smartdb.itemcontrol;

public class MustInputControlData extends AbstractItemControlData {
    private static final long serialVersionUID = 1L;

    private int[]             targetItemIds;

    private int[]             triggerItemIds;

    private String            itemControlActionType;

    public int[] getTargetItemIds() {
        return targetItemIds;
    }

    public void setTargetItemIds(int[] targetItemIds) {
        this.targetItemIds = targetItemIds;
    }

    public int[] getTriggerItemIds() {
        return triggerItemIds;
    }

    public void setTriggerItemIds(int[] triggerItemItemIds) {
        this.triggerItemIds = triggerItemItemIds;
    }

    public String getItemControlActionType() {
        return itemControlActionType;
    }

    public void setItemControlActionType(String itemControlActionType) {
        this.itemControlActionType = itemControlActionType;
    }

}
