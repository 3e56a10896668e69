package jp.co.fenritia.hibiki.smartdb.api.itemdefns;

import java.util.List;

import jp.co.fenritia.hibiki.smartdb.api.APIItemDefn;

/**
 * プルダウン選択アイテム定義
 */
public interface SelectItemDefn extends APIItemDefn {

    /**
     * プルダウンの選択肢リストを返す
     * 
     * @return プルダウンの選択肢リスト
     */
    public List<OptionDefn> getOptionList();

    /**
     * プルダウンの選択肢リストを設定
     * 
     * @param optionList プルダウンの選択肢リスト
     */
    public void setOptionList(List<OptionDefn> optionList);
}
