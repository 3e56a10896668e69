package jp.co.fenritia.hibiki.smartdb.api.items;

/**
 * URLアイテムの値の一つ分を表すための構造体。
 */
public interface UrlLink {

    /**
     * URLアイテム値のタイトル値を返す。
     * 
     * @return タイトル値
     */
    public String getLinkTitle();

    /**
     * URLアイテム値のURL値を返す。
     * 
     * @return URL値
     */
    public String getLinkUrl();

    /**
     * URLアイテム値のインデックス番号を返す。複数値の場合の順番を表す。
     * 
     * @return インデックス番号
     */
    public int getIndex();
}
