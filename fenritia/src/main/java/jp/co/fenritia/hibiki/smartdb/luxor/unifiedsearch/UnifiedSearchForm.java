/*
 * Struts form for unified search, holding the selected group, the selected IMP category (both
 * start at -1) and the AND/OR keyword mode. The constructor reads
 * system.unifiedSearch.fullTextSearch-method once per form instance. Exactly "OR" sets both
 * isUsingAND and defaultUsingAnd to false. Any other value, the "AND" default, or an exception
 * while reading sets both to true. defaultUsingAnd keeps the configured mode, while isUsingAND can
 * later be overwritten through setUsingAND.
 */
package jp.co.fenritia.hibiki.smartdb.luxor.unifiedsearch;

import jp.co.fenritia.insuite.brd.form._BRDActionForm;
import jp.co.fenritia.insuite.system.Application;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UnifiedSearchForm extends _BRDActionForm {

    private static final long serialVersionUID = 8074619764084392857L;

    private static Log log = LogFactory.getLog(UnifiedSearchForm.class);

    /**
     * 検索対象グループ
     */
    private int searchTarget = -1;

    /**
     * IMPカテゴリ
     */
    private int impSearchTarget = -1;

    /*
     * and検索か、それともor検索か
     */
    private boolean isUsingAND = true;
    /**
     * Holds the configured mode separately, so a later setUsingAND does not lose what the system
     * default was.
     */
    private boolean defaultUsingAnd = true;

    /**
     * フォームの初期化
     */
    public UnifiedSearchForm() {
        // トップページナビ表示
        getParts().setVisible("topPageNavi", Boolean.TRUE);

        try {
            final String searchCondition = Application.getHibikiApplication().getSystemDefault().getString("system.unifiedSearch.fullTextSearch-method", "AND");
            // The comparison is case-sensitive, so "or" falls through to AND.
            if (searchCondition.equals("OR")) {
                isUsingAND = false;
                setDefaultUsingAnd(false);
            } else {
                isUsingAND = true;
                setDefaultUsingAnd(true);
            }
        } catch (Exception e) {
            log.warn("failed to get system.unifiedSearch.fullTextSearch.fullTextSearch-method value");
            // Any failure while reading the configuration falls back to AND for both fields.
            isUsingAND = true;
            setDefaultUsingAnd(true);
        }
    }

    /**
     * @return 検索対象グループ
     */
    public int getSearchTarget() {
        return searchTarget;
    }
    /**
     * @param searchTarget セットする 検索対象グループ
     */
    public void setSearchTarget(int searchTarget) {
        this.searchTarget = searchTarget;
    }

    /**
     * @param impSearchTarget セットする IMP カテゴリ
     */
    public void setImpSearchTarget(int impSearchTarget) {
        this.impSearchTarget = impSearchTarget;
    }
    /**
     * @return IMP カテゴリ
     */
    public int getImpSearchTarget() {
        return impSearchTarget;
    }


    /**
     * @param isUsingAND
     *          and検索方法の設定
     */
    public void setUsingAND(boolean isUsingAND) {
        this.isUsingAND = isUsingAND;
    }

    /**
     * @return
     *         and検索方法の戻り値
     */
    public boolean isUsingAND() {
        return isUsingAND;
    }

    /**
     * @param defaultUsingAnd セットする defaultUsingAnd
     */
    public void setDefaultUsingAnd(boolean defaultUsingAnd) {
        this.defaultUsingAnd = defaultUsingAnd;
    }

    /**
     * @return defaultUsingAnd
     */
    public boolean isDefaultUsingAnd() {
        return defaultUsingAnd;
    }
}
