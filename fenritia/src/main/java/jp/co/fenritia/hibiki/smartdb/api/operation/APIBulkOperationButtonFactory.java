package jp.co.fenritia.hibiki.smartdb.api.operation;

import java.util.List;

import jp.co.fenritia.hibiki.api.common.account.Account;

/**
 * 一括処理ボタン作成用のファクトリクラス
 * 
 */
public interface APIBulkOperationButtonFactory {

    /**
     * ボタンのリストを取得します。
     * 
     * @param binderId バインダーID
     * @param account ログインアカウント情報
     * @return ボタンのリスト
     */
    public List<APIBulkOperationButton> getBulkOperationButton(long binderId, Account account);

    /**
     * 処理対象のボタンを返します。
     * 
     * @param binderId バインダーID
     * @param id 対象ID
     * @param account ログインアカウント情報
     * @return ボタン
     */
    public APIBulkOperationButton findBulkOperationButton(long binderId, String id, Account account);
}
