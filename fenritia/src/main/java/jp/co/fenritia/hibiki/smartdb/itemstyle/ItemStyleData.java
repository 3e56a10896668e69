package jp.co.fenritia.hibiki.smartdb.itemstyle;

import java.io.Serializable;
import java.util.Date;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.system.Application;

/**
 * アイテムスタイルクラスです。
 * 
 * 
 */
public class ItemStyleData implements Comparable<ItemStyleData>, Serializable {

    /** 
     * シリアルバージョンＩＤです。 
     */
    private static final long serialVersionUID = 1L;

    /**
     * アイテム識別子です。
     */
    private int id = 0;

    /**
     * 表示順です。
     */
    private int sortOrder = 0;

    /**
     * フィルタの条件
     */
    private int filterCondition = 0;

    /**
     * フィルタの条件：AND
     */
    public static final int COND_AND = 0;
    /**
     * フィルタの条件：OR
     */
    public static final int COND_OR = 1;

    /**
     * 更新日時です。
     */
    private Date updDate = null;

    /**
     * 更新アカウント識別子です。
     */
    private int updAccountId = 0;

    /**
     * 登録日時です。
     */
    private Date regDate = null;

    /**
     * 登録アカウント識別子です。
     */
    private int regAccountId = 0;

    /**
     * 削除済みです。
     */
    private boolean deleted = false;

    /**
     * 定義ファイル名
     */
    private String definitionFilename  = null;

    /**
     * 表示アイテムのID一覧
     */
    private String[] itemIds;
    
    /**
     * フィルターID一覧
     */
    private int[] filterIds;

    /**
     * 書式タイプ
     */
    private String decorationFormatType;

    /**
     * 書式
     */
    private DecorationFormat decorationFormat;
    
    // 有効・無効
    private boolean available = true;

    // 他ユーザが同時に編集したかどうかの判断
    private boolean edited = false;


    /**
     * @return the available
     */
    public boolean isAvailable() {
        return available;
    }

    /**
     * @param available the available to set
     */
    public void setAvailable(boolean available) {
        this.available = available;
    }
    
    /**
     * @return the decorationFormat
     */
    public DecorationFormat getDecorationFormat() {
        return decorationFormat;
    }

    /**
     * @param decorationFormat
     *            the decorationFormat to set
     */
    public void setDecorationFormat(DecorationFormat decorationFormat) {
        this.decorationFormat = decorationFormat;
    }

    /**
     * @return the itemIds
     */
    public String[] getItemIds() {
        // Returns the stored array itself, so changes made by the caller change this style. The
        // value is null until set.
        return itemIds;
    }

    /**
     * @param itemIds
     *            the itemIds to set
     */
    public void setItemIds(String[] itemIds) {
        this.itemIds = itemIds;
    }

    /**
     * @return the filterIds
     */
    public int[] getFilterIds() {
        // Null until setFilterIds is called, and returned without copying.
        return filterIds;
    }

    /**
     * @param filterIds
     *            the filterIds to set
     */
    public void setFilterIds(int[] filterIds) {
        this.filterIds = filterIds;
    }

    /**
     * @return the decorationFormatType
     */
    public String getDecorationFormatType() {
        return decorationFormatType;
    }

    /**
     * @param decorationFormatType
     *            the decorationFormatType to set
     */
    public void setDecorationFormatType(String decorationFormatType) {
        this.decorationFormatType = decorationFormatType;
    }

    /**
     * @return the definitionFilename
     */
    public String getDefinitionFilename() {
        return definitionFilename;
    }

    /**
     * @param definitionFilename
     *            the definitionFilename to set
     */
    public void setDefinitionFilename(String definitionFilename) {
        this.definitionFilename = definitionFilename;
    }

    /**
     * IDを取得します。
     * 
     * @return ID
     */
    public int getId() {
        return id;
    }

    /**
     * IDを設定します。
     * 
     * @param id ID
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * filterConditionを取得します。
     * 
     * @return filterCondition
     */
    public int getFilterCondition() {
        // Expected to be COND_AND (0, the field default) or COND_OR (1). The setter stores any int
        // without checking it.
        return filterCondition;
    }

    /**
     * filterConditionを設定します。
     * 
     * @param filterCondition
     *            filterCondition
     */
    public void setFilterCondition(int filterCondition) {
        this.filterCondition = filterCondition;
    }

    /**
     * 更新日時を取得します。
     * 
     * @return 更新日時
     */
    public Date getUpdDate() {
        return updDate;
    }

    /**
     * 更新日時を設定します。
     * 
     * @param updDate 更新日時
     */
    public void setUpdDate(Date updDate) {
        this.updDate = updDate;
    }

    /**
     * 更新アカウント識別子を取得します。
     * 
     * @return 更新アカウント識別子
     */
    public int getUpdAccountId() {
        return updAccountId;
    }

    /**
     * 更新アカウント識別子を設定します。
     * 
     * @param updAccountId 更新アカウント識別子
     */
    public void setUpdAccountId(int updAccountId) {
        this.updAccountId = updAccountId;
    }

    /**
     * 作成日時を取得します。
     * 
     * @return 作成日時
     */
    public Date getRegDate() {
        return regDate;
    }

    /**
     * 作成日時を設定します。
     * 
     * @param regDate 作成日時
     */
    public void setRegDate(Date regDate) {
        this.regDate = regDate;
    }

    /**
     * 作成アカウント識別子を取得します。
     * 
     * @return 作成アカウント識別子
     */
    public int getRegAccountId() {
        return regAccountId;
    }

    /**
     * 作成アカウント識別子を設定します。
     * 
     * @param regAccountId 作成アカウント識別子
     */
    public void setRegAccountId(int regAccountId) {
        this.regAccountId = regAccountId;
    }

    /**
     * 削除フラグを取得します。
     * 
     * @return 削除フラグ
     */
    public boolean isDeleted() {
        return deleted;
    }

    /**
     * 削除フラグを設定します。
     * 
     * @param deleted 削除フラグ
     */
    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * @return the sortOrder
     */
    public int getSortOrder() {
        return sortOrder;
    }

    /**
     * @param sortOrder
     *            the sortOrder to set
     */
    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * 作成アカウントを取得します。
     * 
     * @return 作成アカウント
     */
    public Account getRegAccount() {
        // Any exception from the account lookup is swallowed and gives null, so callers must
        // handle null. While regAccountId is still 0, the lookup is made with id 0.
        try {
            return Application.getHibikiApplication().getAccountManager().getAccountInstance(regAccountId);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 更新アカウントを取得します。
     * 
     * @return 更新アカウント
     */
    public Account getUpdAccount() {
        // Same as getRegAccount: a failed lookup yields null rather than an exception.
        try {
            return Application.getHibikiApplication().getAccountManager().getAccountInstance(updAccountId);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 比較（表示順＞ID）
     */
    @Override
    public int compareTo(ItemStyleData formatData) {
        // Orders by sortOrder ascending, then by id. For example, sortOrder 2 against 5 gives -3,
        // so the first sorts ahead. With equal sortOrder and ids 10 and 7 the result is 3, so id 7
        // comes first. Zero needs both fields equal.
        int cmp = this.sortOrder - formatData.getSortOrder();
        if (cmp == 0) {
            cmp = this.id - formatData.getId();
        }
        return cmp;
    }

    /**
     * 登録アカウントと登録日時が未設定（セッションに一時保存されたもの）かどうかを返します。
     */
    public boolean isTempSaveInSession() {
        // A style counts as held only in the session when regAccountId is 0 and regDate is null
        // together. Either one set means it has been registered. Both are the field defaults, so a
        // freshly created instance answers true.
        boolean result = false;
        if (this.regAccountId == 0 && this.regDate == null) {
            result = true;
        }
        return result;
    }

    /**
     * @param edited
     *            the edited to set
     */
    public void setEdited(boolean edited) {
        this.edited = edited;
    }

    /**
     * @return edited
     */
    public boolean isEdited() {
        return edited;
    }
}
