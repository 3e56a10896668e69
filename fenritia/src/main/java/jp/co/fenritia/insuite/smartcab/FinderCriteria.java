/*
 * Holds the shared constants and setters for record searches: sort direction flags, sort field
 * codes and full-text AND/OR flags. Callers pass these constants to setSortField, setSortOrder and
 * setFullTextSearchQuery.
 */
package jp.co.fenritia.insuite.smartcab;

/**
 * FinderCriteria インターフェース。
 *
 */
public interface FinderCriteria
{
    /** ソート順序 */
    public boolean ASCENDING          = false;
    /**
     * DESCENDING is true, so the boolean passed to setSortOrder reads as "sort descending"; the
     * default ASCENDING is false.
     */
    public boolean DESCENDING         = true;

    /** ソートフィールド */
    public int     ORDER_NATURAL      = 0; // 無意味
    /**
     * The sort field codes are plain ints passed to setSortField, so they must stay unique across
     * this interface and its sub-interfaces.
     */
    public int     ORDER_FORM_ITEM    = 1;
    public int     ORDER_REG_DATE     = 2;
    public int     ORDER_UPD_DATE     = 3;
    public int     ORDER_TITLE        = 4; // 未使用
    public int     ORDER_REG_ACCOUNT  = 5;
    public int     ORDER_UPD_ACCOUNT  = 6;
    public int     ORDER_LOCK_INFO    = 7;
    public int     ORDER_DEL_ACCOUNT  = 8;
    public int     ORDER_DEL_DATE     = 9;
    /**
     * The code jumps from 9 to 11 because DataRecordFinderCriteria.ORDER_RECORD_ID already uses
     * 10.
     */
    public int     ORDER_DOCUMENT_LIKE= 11;

    /** フルテキスト検索パラメータ */
    public boolean FULL_TEXT_SEARCH_USING_AND = true;
    /**
     * These match the isAnd parameter of setFullTextSearchQuery: passing false joins the generated
     * conditions with OR.
     */
    public boolean FULL_TEXT_SEARCH_USING_OR = false;

    /**
     * レコードのソートに使う値を指定する。
     * デフォルトではORDER_NATURALになっている。
     * @param kind order
     */
    public void setSortField (int kind);

    /**
     * ソート順序を指定する。デフォルトではASCENDINGになっている。
     * @param order - 必須
     */
    public void setSortOrder (boolean order);

    /**
     * 条件指定を消去する。
     */
    public void clear ();

    /**
     * フルテキスト検索を行う
     * @param query
     */
    public void setFullTextSearchQuery(String query);
    
    /**
     * フルテキスト検索を行う
     * @param query - クエリ
     * @param isAnd - このクエリで生成される条件をANDにするかORにするかを設定
     */
    public void setFullTextSearchQuery(String query, boolean isAnd);
}
