package jp.co.fenritia.hibiki.smartdb.api.itemdefns;

import java.util.List;

import jp.co.fenritia.hibiki.smartdb.api.APIItemDefn;

/**
 * ラジオボタンアイテム定義
 */
public interface RadioItemDefn extends APIItemDefn {

    /**
     * 選択肢のオプションリストを返す
     * 
     * @return オプションリスト
     */
    public List<OptionDefn> getOptionList();

    /**
     * 選択肢のオプションリストを設定
     * 
     * @param optionList オプションリスト
     */
    public void setOptionList(List<OptionDefn> optionList);
}
