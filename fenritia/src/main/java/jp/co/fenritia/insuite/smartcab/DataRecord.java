package jp.co.fenritia.insuite.smartcab;

import java.util.Date;
import java.util.Set;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.system.objectfilter.ObjectFilterCondition;

/**
 * DataRecord インターフェース。
 */
public interface DataRecord extends Comparable
{
    /** 検索用プロクシ */
    public static final ObjectFilterCondition<DataRecord, Long> getRecordId = new ObjectFilterCondition.AbstractFilterCondition<DataRecord, Long>() {
        // Autoboxes the primitive record ID, so the Long passed to the condition is never null. A
        // null input record throws NullPointerException here.
        public Long filter (DataRecord in) { return in.getRecordId(); }
    };

    /**
     * ＤＢの主キーを返す。
     */
    public long getDbId ();


    /**
     * レコードＩＤを返す。
     */
    public long getRecordId ();


    /**
     * レコードＩＤを設定する。
     */
    public void setRecordId (long id);


    /**
     * DataRecord が持っている FormItem の ID のリストを返す。
     */
    public Set<Integer> getItemIdList ();


    /**
     * フォーム・アイテムの ID に対応するデータを返す。
     */
    public FormItemData getData (int itemId);


    /**
     * フォーム・アイテムの ID に対応するデータを返す。
     */
    public FormItemData getData (Integer itemId);


    /**
     * フォーム・アイテムに対応するデータを返す。
     */
    public FormItemData getData (FormItem formItem);


    /**
     * 最終更新日付を返す。
     */
    public Date getLastUpdDate ();


    /**
     * 最終更新アカウント ID を返す。
     */
    public int getLastUpdAccountId ();


    /**
     * 最終更新アカウントを返す。
     */
    public Account getLastUpdAccount ();


    /**
     * 登録日付を返す。
     */
    public Date getRegDate ();


    /**
     * 登録アカウント ID を返す。
     */
    public int getRegAccountId ();


    /**
     * 登録アカウントを返す。
     */
    public Account getRegAccount ();


    /**
     * 削除アカウント ID を返す。
     */
    public int getDelAccountId ();


    /**
     * 削除アカウントを返す。
     */
    public Account getDelAccount ();


    /**
     * 削除日付を返す。
     */
    public Date getDelDate ();


    /**
     * DbId を設定する。
     */
    public void setDbId (long dbId);


    /**
     * コンストラクタでのフィールドの検証結果を返す
     * @return - 検証結果
     */
    public boolean isValid();

    /**
     * コンストラクタでのフィールドの検証スタッフに影響したExceptionを取得する
     * @return - 例外が出ていなければnull
     */
    public Exception getValidationException();

    /**
     * SmartRecordからのフラグの取得
     * @return - 取得する
     */
    public boolean isDeleted();
}
