package jp.co.fenritia.hibiki.smartdb.api.items;

/**
 * 分類アイテムの選択肢。最上位の分類から下位の分類の順番を木構造に表す。
 */
public interface Category {

    /**
     * 分類のIDを返す。
     * 
     * @return 分類のID
     */
    public Long getId();

    /**
     * 分類の名前を返す。
     * 
     * @return 分類の名前
     */
    public String getName();

    /**
     * 分類の親分類を返す。 これはこの分類が属する上位分類となる。
     * 
     * @return 親分類
     * @throws Exception 親の分類取得時エラーが発生
     */
    public Category getParent() throws Exception;
}
