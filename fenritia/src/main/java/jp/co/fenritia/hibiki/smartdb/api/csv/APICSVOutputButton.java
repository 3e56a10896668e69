package jp.co.fenritia.hibiki.smartdb.api.csv;

import jp.co.fenritia.hibiki.smartdb.hookpoints.ReturnType;

/**
 * CSVダウンロードメニューに表示するボタンを表すメタデータ
 * CSVダウンロード専用ボタンのメタデータ
 */
public abstract class APICSVOutputButton {

    /**
     * ボタンの表示タイプを指定します
     *
     * @return ボタンタイプ
     */
    public abstract CSVButtonDisplayType getType();

    /**
     * ボタンのID。他のボタンと重複しない一意のものである必要があります
     * 
     * @return ボタンID。他のボタンと重複しない一意のものである必要があります
     */
    public abstract String getId();

    /**
     * ボタンとして表示するラベル
     * 
     * @return ボタンとして表示するラベル
     */
    public abstract String getLabel();

    /**
     * 確認ダイアログに表示するメッセージを指定します。
     * 
     * @return メッセージ
     */
    public abstract String getConfirmMessage();

    /**
     * 選択されたデータに対しての処理を実装します
     *
     * @param binderId 処理対象文書の所属するバインダーID
     * @param sysAccountUserId システムアカウントユーザID
     * @param currentPage 現在のページ
     * @param outputData 出力データ
     * @return 処理の戻り値を表すオブジェクト
     */
    public abstract ReturnType convertExportDataFile(
            long binderId, String sysAccountUserId,
            int currentPage, APICSVOutputData outputData);
}
