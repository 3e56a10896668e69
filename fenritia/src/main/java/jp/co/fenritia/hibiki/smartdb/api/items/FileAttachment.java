package jp.co.fenritia.hibiki.smartdb.api.items;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * ファイル添付（ファイル/フォルダアイテム）からファイルを読み出すためのインタフェース。
 */
public interface FileAttachment {

    /**
     * ファイル名を返す。
     * 
     * @return ファイル名
     */
    public String getName();

    /**
     * ファイルのサイズを返す。
     * 
     * @return ファイルのサイズ（バイト）
     */
    public long getSize();

    /**
     * ファイルの中身を取得するためのストリームを返す。
     * 
     * @return 中身を保持するストリーム
     * @throws FileNotFoundException ファイルがない場合
     */
    public InputStream openFile() throws FileNotFoundException;
}
