package jp.co.fenritia.insuite.smartcab.impl.finder;

import jp.co.fenritia.insuite.smartcab.FinderCriteria;

/**
 * 検索条件の抽象クラスです。
 * 並び順と全文検索の条件を保持します。
 */

public abstract class AbstractFinderCriteria implements FinderCriteria {

    /**
     * 並び順を指定するフィールド。
     *
     * @see #setSortField
     * @see #getSortField
     * @see #setSortOrder
     * @see #getSortOrder
     */
    private int sortField = 3;

    /**
     * 並び順を指定する。
     *
     * @see #setSortField
     * @see #getSortField
     * @see #setSortOrder
     * @see #getSortOrder
     */
    private boolean sortOrder = true;

    /**
     * 全文検索で AND 検索を使うかどうかを表す。
     *
     */
    private boolean fullTextSearchMode = false;

    /**
     * 全文検索のクエリ。
     *
     */
    protected String fulltextSearchQuery = null;

    /**
     * ソートする条件項目のIDを指定する
     *
     * @see #getSortField
     * @see #setSortOrder
     *
     * @param field 並び順を決める条件項目のID。
     */
    @Override
    public void setSortField(int field) {
        // Stored without a range check; the value before any call is 3.
        sortField = field;
    }

    /**
     * 現在ソートする条件項目のIDを返す
     *
     * @see #setSortField
     * @return sortField ソートする条件項目のID。
     */
    public int getSortField() {
        return sortField;
    }

    /**
     * ソート順を設定します。
     *
     * @see #getSortOrder
     * @see #setSortField
     *
     * @param order ソート順をあらわす値。
     */
    @Override
    public void setSortOrder(boolean order) {
        sortOrder = order;
    }

    /**
     * ソート順を取得します。
     *
     * @see #setSortOrder
     * @see #getSortField
     * @return order ソート順を表す値。
     */
    public boolean getSortOrder() {
        return sortOrder;
    }

    /**
     * 全文検索条件（OR 検索）をセットします。
     *
     * @see #getFulltextSearchQuery()
     *
     * @param query 全文検索条件となる文字列
     */
    @Override
    public void setFullTextSearchQuery(String query) {
        // The one-argument form always resets AND mode to false, so it undoes an earlier
        // setFullTextSearchQuery(query, true).
        setFullTextSearchQuery(query, false);
    }

    /**
     * 全文検索条件 (AND 検索に対応) を設定します。
     *
     * @see #getFulltextSearchQuery()
     *
     * @param query 全文検索条件となる文字列
     * @param usingAnd AND 検索を使うかどうか。
     */
    @Override
    public void setFullTextSearchQuery(String query, boolean usingAnd) {
        // Query and mode are always replaced together; a null query is stored as given and
        // returned by getFulltextSearchQuery.
        this.fulltextSearchQuery = query;
        this.fullTextSearchMode = usingAnd;
    }

    /**
     * 現在セットされている全文検索条件を取得します。
     *
     * @see jp.co.fenritia.insuite.smartcab.FinderCriteria#setFullTextSearchQuery(String, boolean)
     *
     * @return 現在セットされている全文検索条件を文字列で返します。
     */
    public String getFulltextSearchQuery() {
        return fulltextSearchQuery;
    }

    /**
     * 全文検索の AND 検索モードが有効な場合は true を返します。
     *
     * @see jp.co.fenritia.insuite.smartcab.FinderCriteria#setFullTextSearchQuery(String, boolean)
     *
     * @return AND 検索モード有効化されていれば true
     */
    public boolean getFulltextSearchMode() {
        // Stays false until the two-argument setter is called with true.
        return fullTextSearchMode;
    }

}
