package jp.co.fenritia.hibiki.smartdb.itemcontrol;

import java.util.Date;

import jp.co.fenritia.insuite.common.account.Account;

/**
 * ItemControlDataのデータ構造 オブジェクトのインターフェース.
 *
 */
public interface ItemControlData {

    /**
     * ID。
     *
     * @return id ID
     */
    int getId();

    /**
     * ID。
     *
     * @param id ID
     */
    void setId(final int id);

    /**
     * 有効状態。
     *
     * @return available 有効フラグ
     */
    boolean isAvailable();

    /**
     * 有効状態。
     *
     * @param available 有効フラグ
     */
    void setAvailable(final boolean available);

    /**
     * 定義のファイル名。有効なファイル名でない場合、nullとする。
     *
     * @return definitionFileName 定義ファイル名
     */
    String getDefinitionFileName();

    /**
     * 定義のファイル名。有効なファイル名でない場合、nullとする。
     *
     * @param definitionFileName 定義ファイル名
     */
    void setDefinitionFileName(final String definitionFileName);

    /**
     * 削除状態。
     *
     * @return deleted 削除状態
     */
    boolean isDeleted();

    /**
     * 削除状態。
     *
     * @param deleted 削除状態
     */
    void setDeleted(final boolean deleted);

    /**
     * 編集状態。
     *
     * @return edited 編集状態
     */
    boolean isEdited();

    /**
     * 編集状態。
     *
     * @param edited 編集状態
     */
    void setEdited(final boolean edited);

    /**
     * 登録ユーザID。
     *
     * @return 登録ユーザID
     */
    int getRegAccountId();

    /**
     * 登録ユーザID。
     *
     * @param regAccountId 登録ユーザID
     */
    void setRegAccountId(final int regAccountId);

    /**
     * 登録日。
     *
     * @return 登録日
     */
    Date getRegDate();

    /**
     * 登録日。
     *
     * @param regDate 登録日
     */
    void setRegDate(final Date regDate);

    /**
     * 最終更新ユーザID。
     *
     * @return 最終更新ユーザID
     */
    int getUpdAccountId();

    /**
     * 最終更新ユーザID。
     *
     * @param updAccountId 最終更新ユーザID
     */
    void setUpdAccountId(final int updAccountId);

    /**
     * 最終更新日。
     *
     * @return 最終更新日
     */
    Date getUpdDate();

    /**
     * 最終更新日。
     *
     * @param updDate 最終更新日
     */
    void setUpdDate(final Date updDate);

    /**
     * 登録ユーザを取得する。.
     *
     * @return 登録ユーザ
     */
    Account getRegAccount();

    /**
     * セッションに一時保存されている定義であるかどうか.
     *
     * @return 一時保存定義の場合は true, そうでなければ false
     */
    boolean isTempSaveInSession();

}
