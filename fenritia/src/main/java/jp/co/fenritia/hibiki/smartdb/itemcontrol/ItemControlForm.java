/*
 * Holds the state of an item-control editing form as JavaBean properties. These are id selector
 * arrays for trigger items, target items, layout blocks, filters, value-check filters, select
 * options and default options, plus the action type, edit flags, record id and value-check
 * messages. Each getter and setter reads or stores its field directly, so arrays are shared with
 * the caller rather than copied. The binder is the only property with behaviour: setBinder stores
 * a binder and its id together, while getBinder reloads the binder from the factory by binderId on
 * every call, so binderId decides which binder getBinder returns.
 */
package jp.co.fenritia.hibiki.smartdb.itemcontrol;

import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.form._BRDActionForm;

public class ItemControlForm extends _BRDActionForm {
    
    private static final long serialVersionUID = 1L;

    private String[] availableControls;

    /**
     * Cache of the last binder set or loaded; getBinder overwrites it on each call, so it is not
     * read back directly.
     */
    private Binder binder                       = null;

    /**
     * Id that getBinder loads by; stays 0 until setBinderId or setBinder gives it a value.
     */
    private long binderId                       = 0L;

    private String[] burokkuSelector;

    private String ctx                          = null;

    private boolean editFlag                    = false;

    private boolean editMode                    = false;

    /**
     * Plain int with no range check here; 0 is its starting value, as it is for
     * valueCheckFilterCondition, which has no initialiser.
     */
    private int filterCondition                 = 0;

    private String[] filterSelector;

    /**
     * Starts true; because the accessors are isFirst() and setFirst(), bean introspection exposes
     * this as the property "first", not "isFirst".
     */
    private  boolean isFirst = true;

    private String itemControlActionType;
    
    private int itemControlRecordId;

    private String[] targetItemSelector;
    
    /**
     * Starts as an empty string rather than null, unlike ctx and the other String fields.
     */
    private String transactionId = "";
    

    /**
     * トリガー項目ID
     */
    private String[] triggerItemSelector;

    private String valueCheckErrorMessage;

    private String[] valueCheckFilterSelector;

    private int    valueCheckFilterCondition;

    private String valueCheckPromptMessage;
    
    private String[] selectOptionSelector;

    private String targetItemTypeForSelectControl;

    private String[] defaultOptionIdSelector;
    
    /**
     * Starts true, as isFirst does, whereas editFlag and editMode start false.
     */
    private boolean clearFlag = true;

    public boolean isClearFlag() {
        return clearFlag;
    }

    public void setClearFlag(boolean clearFlag) {
        this.clearFlag = clearFlag;
    }

    public String getTargetItemTypeForSelectControl() {
        return targetItemTypeForSelectControl;
    }

    public void setTargetItemTypeForSelectControl(String targetItemTypeForSelectControl) {
        this.targetItemTypeForSelectControl = targetItemTypeForSelectControl;
    }

    public String[] getDefaultOptionIdSelector() {
        return defaultOptionIdSelector;
    }

    public void setDefaultOptionIdSelector(String[] defauleOptionIds) {
        this.defaultOptionIdSelector = defauleOptionIds;
    }

    public String[] getAvailableControls()
    {
        return availableControls;
    }

    /**
     * Ignores the cached binder and asks BRD's binder factory for binderId each time, storing the
     * result before returning it. A binder handed to setBinder is therefore replaced by a fresh
     * load of the same id, and if no id was ever set the factory is asked for id 0. A
     * BinderException from the load propagates to the caller.
     */
    public Binder getBinder()
        throws BinderException
    {
        // Uses the same monitor as setBinder, so this write of the field cannot interleave with
        // setBinder's paired update of binder and binderId.
        synchronized (this) {
            binder = BRD.getBinderFactory().loadBinder(binderId);
        }
        return binder;
    }

    public long getBinderId()
    {
        return binderId;
    }

    /**
     * レイアウト名セレクタを返す
     */
    public String[] getBurokkuSelector()
    {
        return burokkuSelector;
    }

    /**
     * セッション接続コンテキストを返す
     *
     * @return セッション接続コンテキスト
     */
    public String getCtx()
    {
        return ctx;
    }

    public int getFilterCondition()
    {
        return filterCondition;
    }

    public String[] getFilterSelector()
    {
        return filterSelector;
    }

    /**
     * アクションタイプを返す
     */
    public String getItemControlActionType()
    {
        return itemControlActionType;
    }
    
    public int getItemControlRecordId() {
        return itemControlRecordId;
    }

    /**
     * 対象項目名セレクタを返す
     */
    public String[] getTargetItemSelector()
    {
        return targetItemSelector;
    }

    /**
     * トランザクションIDを返す
     */
    public String getTransactionId() {
        return transactionId;
    }

    /**
     * トリガー項目名セレクタを返す
     */
    public String[] getTriggerItemSelector()
    {
        return triggerItemSelector;
    }
    
    public String getValueCheckErrorMessage() {
        return valueCheckErrorMessage;
    }

    public String[] getValueCheckFilterSelector() {
        return valueCheckFilterSelector;
    }

    public String getValueCheckPromptMessage() {
        return valueCheckPromptMessage;
    }

    public boolean isEditFlag()
    {
        return editFlag;
    }

    public boolean isEditMode()
    {
        return editMode;
    }

    public boolean isFirst() {
        return isFirst;
    }

    public void setAvailableControls(String[] availableControls)
    {
        this.availableControls = availableControls;
    }

    /**
     * Updates the binder and its id under one lock so the pair stays consistent; a null binder
     * resets the id to 0, e.g. setBinder(null) after a binder with id 42 leaves binderId at 0.
     */
    public void setBinder(Binder binder)
    {
        synchronized (this) {
            this.binder = binder;
            this.binderId = binder != null ? binder.getId() : 0;
        }
    }

    /**
     * Changes only the id, outside the lock and without touching the cached binder; the next
     * getBinder call loads the binder for this new id.
     */
    public void setBinderId(long binderId)
    {
        this.binderId = binderId;
    }

    /**
     * レイアウト名セレクタを設定する
     */
    public void setBurokkuSelector(String[] burokkuSelector)
    {
        this.burokkuSelector = burokkuSelector;
    }

    public void setCtx(String ctx)
    {
        this.ctx = ctx;
    }

    public void setEditFlag(boolean editFlag)
    {
        this.editFlag = editFlag;
    }

    public void setEditMode(boolean editMode)
    {
        this.editMode = editMode;
    }

    public void setFilterCondition(int filterCondition)
    {
        this.filterCondition = filterCondition;
    }

    public void setFilterSelector(String[] filterSelector)
    {
        this.filterSelector = filterSelector;
    }

    public void setFirst(boolean isFirst) {
        this.isFirst = isFirst;
    }

    /**
     * アクションタイプを設定する
     */
    public void setItemControlActionType(String itemControlActionType)
    {
        this.itemControlActionType = itemControlActionType;
    }
    
    public void setItemControlRecordId(int itemControlRecordId) {
        this.itemControlRecordId = itemControlRecordId;
    }

    /**
     * 対象項目名セレクタを設定する
     */
    public void setTargetItemSelector(String[] targerItemSelector)
    {
        this.targetItemSelector = targerItemSelector;
    }

    /**
     * トランザクションIDを設定する
     */
    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    /**
     * トリガー項目名セレクタを設定する
     */
    public void setTriggerItemSelector(String[] buhinSelector)
    {
        this.triggerItemSelector = buhinSelector;
    }

    public void setValueCheckErrorMessage(String valueCheckErrorMessage) {
        this.valueCheckErrorMessage = valueCheckErrorMessage;
    }

    public void setValueCheckFilterSelector(String[] valueCheckFilterIds) {
        this.valueCheckFilterSelector = valueCheckFilterIds;
    }

    public void setValueCheckPromptMessage(String valueCheckPromptMessage) {
        this.valueCheckPromptMessage = valueCheckPromptMessage;
    }
    
    public int getValueCheckFilterCondition() {
        return valueCheckFilterCondition;
    }

    public void setValueCheckFilterCondition(int valueCheckFilterCondition) {
        this.valueCheckFilterCondition = valueCheckFilterCondition;
    }
    
    public String[] getSelectOptionSelector() {
        return selectOptionSelector;
    }

    public void setSelectOptionSelector(String[] selectOptionSelector) {
        this.selectOptionSelector = selectOptionSelector;
    }

}
