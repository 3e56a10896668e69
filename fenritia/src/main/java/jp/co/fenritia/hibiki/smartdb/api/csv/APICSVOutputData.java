package jp.co.fenritia.hibiki.smartdb.api.csv;

import java.io.File;

/**
 * 
 * <p>ダウンロードするCSVファイル等のデータを表します。</p>
 */
public interface APICSVOutputData {

    /**
     * ダウンロード用のCSVファイル等のコンテントタイプを表す列挙型。
     */
    public enum ContentType {
        /** EXCELコンテントタイプ */
        EXCEL("application/vnd.ms-excel"), 
        
        /** CSVコンテントタイプ */
        CSV("text/csv"),
        
        /** PDFコンテントタイプ */
        PDF("application/pdf"),
        
        /** ZIPコンテントタイプ */
        ZIP("application/zip");

        /**
         * MIME string sent for the download; toString returns it instead of the constant name.
         */
        private String contentType;

        private ContentType(String type) {
            this.contentType = type;
        }

        @Override
        public String toString() {
            // For example, CSV.toString() gives "text/csv" while CSV.name() still gives "CSV".
            // setContentType takes a String, so pass toString(), not name().
            return this.contentType;
        }
    };

    /**
     * エラー・メッセージを取得する
     *
     * @return エラー・メッセージ
     */
    public String getErrorMessage();

    /**
     * エラー・メッセージをセットする
     *
     * @param errorMessage エラー・メッセージ
     */
    public void setErrorMessage(String errorMessage);

    /**
     * 加工済みファイルを取得
     *
     * @return 加工済みファイル
     */
    public File getConvertedDataFile();

    /**
     * 加工済みファイルをセット
     *
     * @param exportDataFile 加工済みファイル
     */
    public void setConvertedDataFile(File exportDataFile);
    
    /**
     * 元ファイルを取得
     *
     * @return 元ファイル
     */
    public File getOrgDataFile();
    
    /**
     * ダウンロードするファイルのContentTypeを取得
     *
     * @return ContentType
     */
    public String getContentType();

    /**
     * ダウンロードするファイルのContentTypeをセット
     *
     * @param contentType ContentType
     */
    public void setContentType(String contentType);

    /**
     * ダウンロードするファイル名を取得
     * @return ファイル名
     */
    public String getFileName();

    /**
     * ダウンロードするファイル名をセット
     * @param fileName ファイル名
     */
    public void setFileName(String fileName);

    /**
     * ダウンロードするファイルの文字コードを取得
     * 
     * @return 文字コード
     */
    public String getCharset();

}
