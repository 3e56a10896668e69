package jp.co.fenritia.insuite.smartcab;

import java.util.Date;

import jp.co.fenritia.insuite.common.account.Account;

/**
 * データのバージョンを保持するクラスのインターフェース。<br>
 * <br>
 * アイテムごとの単位、レコード単位のそれぞれに、バージョンをカウントしている。<br>
 * いずれも最初のバージョンは0。セットするたびに+1されていく。
 */
public interface DataRecordVersion {
    
    /**
     * レコード単位のバージョンを返す。
     * @return レコード単位のバージョン
     */
    public int getRecordVersion();
    
    /**
     * 更新日を返す。
     * @return 更新日
     */
    public Date getUpdDate();
    
    /**
     * 更新アカウントIDを返す。
     * @return 更新アカウントID
     */
    public int getUpdAccountId();
    
    /**
     * 更新アカウントを返す。
     * @return 更新アカウント
     */
    public Account getUpdAccount();
    
    /** 指定されたアイテムのバージョンを返す。<br>
     * @param target アイテム
     * @return アイテムのバージョン
     */
    public int getItemVersion(FormItem target);
    
    /**
     * クローンを作成する。
     * @return クローンされたインスタンス
     */
    public DataRecordVersion cloneDataRecordVersion();
}
