/*
 * Holds one target item of a value-check control: the control record id, the id of the controlled
 * item, the ids of the items that trigger it, prompt and error messages, and a constraints flag.
 * The setters store values without any validation.
 */
package jp.co.fenritia.insuite.smartcab;

public class ValueCheckControlTargetItem {
       private String valueCheckControlRecordId;  //  値チェック連携制御RecordId
    /**
     * The target id is a String while the trigger ids are ints, so comparing them needs a
     * conversion.
     */
    private String targetItemId;  //  制御される項目のID
       private int[] triggerItemIds;  //  制御を発動させる項目のID
    private String promptMessage;  //  プロンプト表示のメッセージ
    private String errorMessage;  //  エラーメッセージ
    private boolean constraintsFlag;  //  制限付きフラグ

    public String getTargetItemId() {
        return this.targetItemId;
    }

       /**
        * The array is returned and stored by reference, not copied, so changes a caller makes to
        * it are seen by this object.
        */
       public int[] getTriggerItemIds() {
               return triggerItemIds;
       }

       public void setTriggerItemIds(int[] trigggerItemIds) {
               this.triggerItemIds = trigggerItemIds;
       }

    public String getPromptMessage() {
        return this.promptMessage;
    }

    public void setPromptMessage(String promptMessage) {
        this.promptMessage = promptMessage;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public boolean isConstraintsFlag() {
        return this.constraintsFlag;
    }

    public void setConstraintsFlag(boolean constraintsFlag) {
        this.constraintsFlag = constraintsFlag;
    }

    /**
     * The field starts as null, so this throws NullPointerException until setTriggerItemIds has
     * been given a non-null array.
     */
    public int getTriggerItemIdLength(){
               return this.triggerItemIds.length;
       }
    public String getValueCheckControlRecordId() {
        return valueCheckControlRecordId;
    }
    public void setValueCheckControlRecordId(String valueCheckControlRecordId) {
        this.valueCheckControlRecordId = valueCheckControlRecordId;
    }
    public void setTargetItemId(String targetItemId) {
        this.targetItemId = targetItemId;
    }

}
