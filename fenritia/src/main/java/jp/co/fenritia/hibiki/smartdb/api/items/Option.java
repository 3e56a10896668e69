package jp.co.fenritia.hibiki.smartdb.api.items;

/**
 * 選択系アイテムの選択肢の一つの項目。
 */
public interface Option {

    /**
     * オプションの名前。
     * 
     * @return オプションの名前
     */
    public String getName();

    /**
     * オプションの値。
     * 
     * @return オプションの値
     */
    public Integer getValue();
}
