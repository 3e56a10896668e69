/*
 * Form bean that adds a search root cabinet ID and a cabinet-collapse flag to the base binder
 * statistics form.
 */
package jp.co.fenritia.hibiki.smartdb.stats;

public class MyBinderStatsForm extends jp.co.fenritia.insuite.brd.form.MyBinderStatsForm 
{
    private static final long serialVersionUID = 1L;

    /**
     * 検索ルートキャビネットID
     */
    private long searchRoot;
    
    /**
     * 検索ルートキャビネットIDを取得
     * @return searchRoot
     */
    public long getSearchRoot() {
        return searchRoot;
    }

    /**
     * 検索ルートキャビネットIDをセット
     * @param searchRoot セットする searchRoot
     */
    public void setSearchRoot(long searchRoot) {
        this.searchRoot = searchRoot;
    }
    
    /**
     * キャビネットを折りたたむかどうか
     */
    private boolean collapseCabinets = true;

    /**
     * キャビネットを折りたたむかどうか
     * @return collapseCabinets
     */
    public boolean isCollapseCabinets() {
        return collapseCabinets;
    }

    /**
     * キャビネットを折りたたむかどうか
     * @param expand セットする collapseCabinets
     */
    public void setCollapseCabinets(boolean expand) {
        // The argument is stored unchanged, so true keeps cabinets collapsed. The field starts as
        // true until this setter is called.
        this.collapseCabinets = expand;
    }
 
    
}
