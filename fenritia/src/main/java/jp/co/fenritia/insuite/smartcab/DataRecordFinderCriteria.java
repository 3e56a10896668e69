package jp.co.fenritia.insuite.smartcab;

import java.util.Date;
import java.util.Set;

import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.insuite.common.account.AccountList;

/**
 * DataRecordFinderCriteria インターフェース。
 *
 */
public interface DataRecordFinderCriteria extends FinderCriteria
{
    /** レコード ID ソート拡張用*/
    public static final int ORDER_RECORD_ID = 10;

    /**
     * FormItemFinderCriteria を設定する。
     */
    public void setFormItemFinderCriteria (FormItemFinderCriteria formItemFinderCriteria);


    /**
     * FormItemFinderCriteria を取得する。
     */
    public FormItemFinderCriteria getFormItemFinderCriteria ();


    /**
     * テーブルを指定する。
     */
    public void addTable (String table);


    /**
     * 登録日の期間を設定する。
     */
    public void setRegPeriod (Date from, Date to);


    /**
     * 更新日の期間を設定する。
     */
    public void setUpdPeriod (Date from, Date to);


    /**
     * 登録アカウントを設定する。
     */
    public void addRegAccountId (int regAccountId);


    /**
     * 登録アカウントを設定する。
     */
    public void addRegAccountList (AccountList accounts);


    /**
     * 登録アカウントを設定する。
     * @param regAccountId - reg id
     */
    public void setRegAccountId(int regAccountId);
    

    /**
     * 更新アカウントを設定する。
     */
    public void addUpdAccountId (int updAccountId);


    /**
     * 更新アカウントを設定する。
     */
    public void addUpdAccountList (AccountList accounts);


    /**
     * 表示対象を限定する。
     */
    public void setDisplayOnlyFrom (int displayOnlyFrom);


    /**
     * 表示対象を限定する。
     */
    public void setDisplayOnlyTo (int displayOnlyTo);


    /**
     * 取得数を限定する。
     */
    public void setCountOnlyUntil (int countOnlyUntil);


    /**
     * 範囲でレコード ID を限定する。
     */
    public void setRecordIdRange (Long from, Long to);


    /**
     * set に含まれるレコード ID だけを対象にする。
     */
    public void setRecordIds (Set<Long> recordIds);


    /**
     * 意味のある条件が設定されているかを返す。
     */
    public boolean isImpossible ();


    /**
     * View の削除フラグ付きの権限を設定する。
     */
    public void setDelFlag (DelFlag flag);


    /**
     * View の削除フラグ付きの権限を取得する。
     */
    public DelFlag getDelFlag ();


    /**
     * 削除アカウントを設定する。
     */
    public void addDelAccountId (int delAccountId);


    /**
     * 削除アカウントを設定する。
     */
    public void addDelAccountList (AccountList accounts);


    /**
     * 削除日の期間を設定する。
     */
    public void setDelPeriod (Date from, Date to);
}
