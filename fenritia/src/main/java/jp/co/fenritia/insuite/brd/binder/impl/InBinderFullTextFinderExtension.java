package jp.co.fenritia.insuite.brd.binder.impl;

import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.DataRecordSet;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

/**
 * (InSuiteBRDにおいて)全文検索を拡張するためのインタフェースです.
 */
public interface InBinderFullTextFinderExtension {

  /**
   * バインダ内該当キーワードの全文検索を行います.
   * アカウントが見る権限を持つレコードのみを取得項目含めて返します.
   *
   * @param binder データベースのバインダ
   * @param account レコードを閲覧するアカウント
   * @param db データベースセッション
   * @param keyword 全文検索キーワード
   * @param usingAND 全文検索における AND 検索を利用する場合は true
   * @param fromRecordId レコード ID の最小値
   * @param toRecordId レコード ID の最大値
   * @return バインダ内の該当データレコード
   * @throws Exception 検索処理において例外が発生した場合
   */
  public DataRecordSet find(Binder binder, Account account, DatabaseSession db,
      String keyword, boolean usingAND, Long fromRecordId, Long toRecordId) throws Exception;
}
