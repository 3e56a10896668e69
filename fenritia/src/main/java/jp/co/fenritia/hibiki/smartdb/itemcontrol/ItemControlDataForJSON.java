package jp.co.fenritia.hibiki.smartdb.itemcontrol;

/**
 * 表示制御定義・必須入力定義のデータ構造 抽象JSON用クラス.
 */
public abstract class ItemControlDataForJSON {

    /** 有効・無効を表す。 */
    private boolean available;

    /** 削除フラグ。 */
    private boolean deleted;

    /** 条件指定 : 0:全て一致する(AND条件)、1:いずれかに一致する(OR条件) */
    private int filterCondition;

    /** フィルタID一覧 */
    private String filterIds;

    /** 制御定義のID. */
    private int Id;

    /** 登録ユーザID */
    private int regAccountId;

    /** 登録日 */
    private String regDate;

    /** 最終更新ユーザID */
    private int updAccountId;

    /** 最終更新日 */
    private String updDate;

    /**
     * 条件指定。
     *
     * @return filterCondition 条件指定
     */
    public int getFilterCondition() {
        // 0 means AND and 1 means OR, the same values as AbstractItemControlData.COND_AND and
        // COND_OR.
        return filterCondition;
    }

    /**
     * フィルタID一覧。
     *
     * @return フィルタID一覧
     */
    public String getFilterIds() {
        // The filter ids are one string here, while AbstractItemControlData holds an int array.
        return filterIds;
    }

    /** 制御定義のID */
    public int getId() {
        // The field is named Id with a capital letter. The accessors are still getId and setId.
        return Id;
    }

    /**
     * 登録ユーザID。
     *
     * @return 登録ユーザID
     */
    public int getRegAccountId() {
        return regAccountId;
    }

    /**
     * 登録日。
     *
     * @return 登録日
     */
    public String getRegDate() {
        // Kept as a string with no parsing here, unlike AbstractItemControlData, which parses its
        // string into a Date.
        return regDate;
    }

    /**
     * 最終更新ユーザID。
     *
     * @return 最終更新ユーザID
     */
    public int getUpdAccountId() {
        return updAccountId;
    }

    /**
     * 最終更新日。
     *
     * @return 最終更新日
     */
    public String getUpdDate() {
        return updDate;
    }

    /**
     * 有効状態。
     *
     * @return available 有効フラグ
     */
    public boolean isAvailable() {
        // Defaults to false here, while AbstractItemControlData defaults to true. An instance
        // built without calling setAvailable reads as disabled.
        return available;
    }

    /**
     * 削除状態。
     *
     * @return deleted 削除状態
     */
    public boolean isDeleted() {
        return deleted;
    }

    /**
     * 有効状態。
     *
     * @param available 有効フラグ
     */
    public void setAvailable(final boolean available) {
        this.available = available;
    }

    /**
     * 削除状態。
     *
     * @param deleted 削除状態
     */
    public void setDeleted(final boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * 条件指定。
     *
     * @param filterCondition 条件指定
     */
    public void setFilterCondition(final int filterCondition) {
        this.filterCondition = filterCondition;
    }

    /**
     * フィルタID一覧。
     *
     * @param filterIds フィルタID一覧
     */
    public void setFilterIds(final String filterIds) {
        this.filterIds = filterIds;
    }

    /**
     * 制御定義のID
     *
     * @param id 制御定義のID
     */
    public void setId(final int id) {
        // Assigns the capitalized field Id, so no this prefix is needed to tell it apart from the
        // parameter.
        Id = id;
    }

    /**
     * 登録ユーザID。
     *
     * @param regAccountId 登録ユーザID
     */
    public void setRegAccountId(final int regAccountId) {
        this.regAccountId = regAccountId;
    }

    /**
     * 登録日。
     *
     * @param regDate 登録日
     */
    public void setRegDate(final String regDate) {
        this.regDate = regDate;
    }

    /**
     * 最終更新ユーザID。
     *
     * @param updAccountId 最終更新ユーザID
     */
    public void setUpdAccountId(final int updAccountId) {
        this.updAccountId = updAccountId;
    }

    /**
     * 最終更新日。
     *
     * @param updDate 最終更新日
     */
    public void setUpdDate(final String updDate) {
        this.updDate = updDate;
    }

}
