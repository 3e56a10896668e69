package jp.co.fenritia.hibiki.smartdb.api.csv;

/**
 * CSVダウンロードボタンタイプ
 * このタイプによって、CSVダウンロードの出力方法が変わります。<br/>
 * <br/>
 * DIRECT:ユーザが選択したデータを直接出力する<br/>
 * POPUP:ユーザに入力させるポップアップを表示する<br/>
 */
public enum CSVButtonDisplayType {
    /** ユーザが選択したデータを直接出力する */
    DIRECT,
    
    /** ユーザに入力させるポップアップを表示する */
    POPUP;
}
