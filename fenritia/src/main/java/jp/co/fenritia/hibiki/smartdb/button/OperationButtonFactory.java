package jp.co.fenritia.hibiki.smartdb.button;

import java.util.List;

import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.DataRecord;

/**
 * 動的に OperationButton を生成する機能を提供するための factory 系拡張のインタフェース。
 *
 */
public interface OperationButtonFactory {

    /**
     * 特定ユーザーに対して有効な OperationButton の一覧を取得
     * @param binder バインダー
     * @param record 現在選択されたレコード
     * @param isPopup ポップアップ表示であれば true
     * @param account アカウント
     * @return ボタンのリスト。表示すべきボタンが無い場合は null を返却
     */
    public List<OperationButton> getOperationButtonList(Binder binder, DataRecord record, Boolean isPopup, Boolean isPortlet, Account account);

    /**
     * パラメータで指定された ID に該当する OperationButton を取得する。
     * 指定された ID のボタンがこのファクトリーに存在しない場合は null を返却する。
     * @param buttonId ボタンID
     * @param binder バインダー
     * @param record レコード
     * @param account ユーザー
     * @return OperationButton
     */
    public OperationButton getOperationButton(
            String buttonId,
            Binder binder,
            DataRecord record,
            Account account);

    /**
     * OperationButton の設定画面に表示するボタン一覧を返す
     * @param binder 業務データ格納バインダ
     * @return OperationButtonの設定画面に表示するボタンの一覧
     */
    public List<OperationButton> getOperationButtonsForSetting(Binder binder);
}
