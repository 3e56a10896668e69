/*
 * Holds one select control definition: trigger and target item ids, the option ids to offer,
 * default option ids, the target item type and an action type. The arrays are stored and returned
 * by reference. Apart from plain accessors, it offers one check of its target items against a map
 * of form items.
 */
package jp.co.fenritia.hibiki.smartdb.itemcontrol;

import java.util.Map;

import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;

import org.apache.commons.lang.ArrayUtils;

public class SelectControlData extends AbstractItemControlData {

    private int[] targetItemIds;

    private int[] triggerItemIds;

    private int[] selectOptionIds;

    private String itemControlActionType;

    private int[] defaultOptionIds;

    private String targetItemType;

    public int[] getTargetItemIds() {
        return targetItemIds;
    }

    public void setTargetItemIds(int[] targetItemIds) {
        this.targetItemIds = targetItemIds;
    }

    public int[] getTriggerItemIds() {
        return triggerItemIds;
    }

    public void setTriggerItemIds(int[] triggerItemIds) {
        this.triggerItemIds = triggerItemIds;
    }

    public int[] getSelectOptionIds() {
        return selectOptionIds;
    }

    public void setSelectOptionIds(int[] selectOptionIds) {
        this.selectOptionIds = selectOptionIds;
    }

    public String getItemControlActionType() {
        return itemControlActionType;
    }

    public void setItemControlActionType(String itemControlActionType) {
        this.itemControlActionType = itemControlActionType;
    }

    public int[] getDefaultOptionIds() {
        return defaultOptionIds;
    }

    public void setDefaultOptionIds(int[] defaultOptionIds) {
        this.defaultOptionIds = defaultOptionIds;
    }

    public String getTargetItemType() {
        return targetItemType;
    }

    public void setTargetItemType(String targetItemType) {
        this.targetItemType = targetItemType;
    }

    /**
     * Returns true as soon as one target id maps to an AbstractFormItem whose isUseAutoCalculate
     * is true. Ids missing from itemMap, items of other FormItem types, and a null or empty target
     * array all give false. Example: targets {4, 9}, where item 4 is absent and item 9 is an
     * AbstractFormItem with auto-calculate on, gives true at 9.
     */
    public boolean isTargetItemIsUseAutoCalculate(Map<Integer, FormItem> itemMap) {
        if (ArrayUtils.isNotEmpty(getTargetItemIds())) {
            for (int targetItemId : getTargetItemIds()) {
                FormItem targetItem = itemMap.get(targetItemId);
                if (targetItem instanceof AbstractFormItem) {
                    if (((AbstractFormItem) targetItem).isUseAutoCalculate()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
