/*
 * Holds the state of the item style edit screen: the target binder, the selected item and filter
 * identifiers, the decoration format, the AND/OR filter condition, a transaction id and several
 * mode flags. setBinder keeps the binder object and binderId in step. getBinder always reloads the
 * binder from the binder factory using binderId, so only the id has to survive between calls.
 * Every other member is a plain getter/setter pair.
 */
package jp.co.fenritia.hibiki.smartdb.itemstyle;

import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.form._BRDActionForm;

/**
 * アイテムスタイル情報を保存するフォームです。
 * 
 */
public class EditItemStyleForm extends _BRDActionForm {

    private static final long serialVersionUID = 7118606723506978105L;

    /**
     * Zero stands for no binder: setBinder writes 0 when given null, and getBinder passes this
     * value straight to loadBinder.
     */
    private long binderId = 0;

    private Binder binder;

    private String[] buhinSelector;

    private String[] filterSelector;

    /**
     * Starts as an empty instance, so getDecorationFormat returns non-null unless null is set
     * explicitly.
     */
    private DecorationFormat decorationFormat = new DecorationFormat();

    private int formatDataId;

    private String ctx = null;

    private int index = 0;

    /**
     * Defaults to 0, the same value as ItemStyleData.COND_AND. ItemStyleData.COND_OR is 1.
     */
    private int filterCondition = 0;

    /**
     * Starts as an empty string rather than null, so a read before any set returns "".
     */
    private String transactionId = "";

    // アイテムの選択性をリセットするフラグ
    private boolean isFirst = true;

    // アイテムスタイルを編集するフラグ
    private boolean editFlag = false;

    private String[] availableStyles;

    // 編集モード・表示モードのフラグ
    private boolean editMode = false;

    /**
     * @return the formatDataId
     */
    public int getFormatDataId() {
        return formatDataId;
    }

    /**
     * @param formatDataId the formatDataId to set
     */
    public void setFormatDataId(int formatDataId) {
        this.formatDataId = formatDataId;
    }

    /**
     * filterConditionを取得します。
     * 
     * @return filterCondition
     */
    public int getFilterCondition() {
        return filterCondition;
    }

    /**
     * filterConditionを設定します。
     * 
     * @param filterCondition filterCondition
     */
    public void setFilterCondition(int filterCondition) {
        this.filterCondition = filterCondition;
    }

    /**
     * transactionIdを取得します。
     * 
     * @return transactionId
     */
    public String getTransactionId() {
        return transactionId;
    }

    /**
     * transactionIdを設定します。
     * 
     * @param transactionId transactionId
     */
    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getCtx() {
        return ctx;
    }

    public void setCtx(String ctx) {
        this.ctx = ctx;
    }

    public DecorationFormat getDecorationFormat() {
        return decorationFormat;
    }

    public void setDecorationFormat(DecorationFormat decorationFormat) {
        this.decorationFormat = decorationFormat;
    }

    public String[] getBuhinSelector() {
        return buhinSelector;
    }

    public void setBuhinSelector(String[] buhinSelector) {
        this.buhinSelector = buhinSelector;
    }

    public String[] getFilterSelector() {
        return filterSelector;
    }

    public void setFilterSelector(String[] filterSelector) {
        this.filterSelector = filterSelector;
    }

    /**
     * @return the binderId
     */
    public long getBinderId() {
        return binderId;
    }

    /**
     * @param binderId the binderId to set
     */
    public void setBinderId(long binderId) {
        this.binderId = binderId;
    }

    /**
     * バインダを設定します。
     * 
     * @param binder バインダ
     */
    public void setBinder(Binder binder) {
        // The object and its id are updated together under the instance lock, which getBinder also
        // takes, so a thread holding that lock never sees one changed without the other.
        synchronized (this) {
            this.binder = binder;
            // A null binder resets the id to 0 instead of leaving the previous id behind.
            this.binderId = (binder != null) ? binder.getId() : 0;
        }
    }

    /**
     * バインダを取得します。
     * 
     * @return バインダ
     */
    public Binder getBinder() throws BinderException {
        synchronized (this) {
            // Reloads on every call from binderId and replaces whatever setBinder stored, so a
            // binder set directly is swapped for a fresh load of the same id. Any BinderException
            // from the factory propagates to the caller.
            this.binder = BRD.getBinderFactory().loadBinder(this.binderId);
        }
        return binder;
    }

    /**
     * インデックスを設定します。
     * 
     * @param index インデックス
     */
    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * インデックスを取得します。
     * 
     * @return インデックス
     */
    public int getIndex() {
        return this.index;
    }

    /**
     * @param isFirst the isFirst to set
     */
    public void setFirst(boolean isFirst) {
        this.isFirst = isFirst;
    }

    /**
     * @return isFirst
     */
    public boolean isFirst() {
        return isFirst;
    }

    /**
     * @param editFlag the editFlag to set
     */
    public void setEditFlag(boolean editFlag) {
        this.editFlag = editFlag;
    }

    /**
     * @return editFlag
     */
    public boolean isEditFlag() {
        return editFlag;
    }

    public void setAvailableStyles(String[] availableStyles) {
        this.availableStyles = availableStyles;
    }

    public String[] getAvailableStyles() {
        return this.availableStyles;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public boolean isEditMode() {
        return this.editMode;
    }

}
