/*
 * Holds the process list page's filters and view state on top of ListForm's sort and paging. It
 * stores the search checkboxes, the tab mode, title and category filters, the selected category
 * and the opened tree nodes. Every flag defaults to false, nowMode to 0, both text filters to
 * empty, selectedCategory to 0 and openedIds to "-1". checkCategory is the only method with logic:
 * it tests one category ID against the comma-separated category filter.
 */
package jp.co.fenritia.hibiki.workflow.struts;

import org.apache.commons.lang.ArrayUtils;

/**
 * プロセス一覧ページのForm
 * 
 */
public class ProcessListForm extends ListForm {

    /** serialVersionUID */
    private static final long serialVersionUID = -4476357569636610991L;

    /** 検索チェックボックスが押されたかどうか */
    private boolean searchKey = false;

    /**
     * 編集可能チェック
     */
    private boolean chkEditable = false;

    /** 自分こそを担当とする定義をみるか */
    private boolean chkMyself = false;

    /** 最新のみ表示かどうか */
    private boolean chkShowLatest = false;

    /** 公開中だけ表示かどうか */
    private boolean chkOpenStatus = false;

    /** 今開いているタブが、運用中か、管理モードなのか？（管理者権限があるユーザにのみ） */
    private int nowMode = 0;

    //検索条件-------------------------

    /** タイトル文字列検索 */
    private String searchTitle = "";

    /** カテゴリー検索 */
    private String searchCategory = "";

    /** カテゴリのツリーの中で選択されている値 **/
    private long selectedCategory = 0;

    /** カテゴリのツリーの中で開いているIDのリスト **/
    private String openedIds = "-1";

    //---------------------------------

    /**
     * 管理モード、運用モードをかえす
     * 
     * @return 1=管理モード それ以外=運用モード
     */
    public int getNowMode() {
        // ProcessListAction treats 1 as admin mode only for process administrators; every other
        // value, including the default 0, means operation mode.
        return nowMode;
    }

    /**
     * @param nowMode 管理モード、または運用モードをいれる
     */
    public void setNowMode(int nowMode) {
        this.nowMode = nowMode;
    }

    /**
     * @return タイトル文字列検索
     */
    public String getSearchTitle() {
        return searchTitle;
    }

    /**
     * @param searchTitle タイトル文字列検索をいれる
     */
    public void setSearchTitle(String searchTitle) {
        this.searchTitle = searchTitle;
    }

    /**
     * @return 公開のみ表示か
     */
    public boolean isChkOpenStatus() {
        return chkOpenStatus;
    }

    /**
     * @param chkStatus 公開のみ表示かどうかをいれる
     */
    public void setChkOpenStatus(boolean chkStatus) {
        chkOpenStatus = chkStatus;
    }

    /**
     * @return 最新版のみ表示かどうか
     */
    public boolean isChkShowLatest() {
        return chkShowLatest;
    }

    /**
     * @param chkShowLatest 最新版のみ表示かどうかをいれる
     */
    public void setChkShowLatest(boolean chkShowLatest) {
        this.chkShowLatest = chkShowLatest;
    }

    /**
     * @return 編集可能チェック
     */
    public boolean isChkEditable() {
        return chkEditable;
    }

    /**
     * @param chkEditable 編集可能のみ表示か否か
     */
    public void setChkEditable(boolean chkEditable) {
        this.chkEditable = chkEditable;
    }

    /**
     * @return 自分を管理にするチェック
     */
    public boolean isChkMyself() {
        return chkMyself;
    }

    /**
     * @param chkMyself 自分を管理にするかどうか
     */
    public void setChkMyself(boolean chkMyself) {
        this.chkMyself = chkMyself;
    }

    /**
     * @return 検索ボタンがおされたか
     */
    public boolean isSearchKey() {
        return searchKey;
    }

    /**
     * @param v 検索ボタンが押されたかどうかをいれる
     */
    public void setSearchKey(boolean v) {
        searchKey = v;
    }

    /**
     * ProcessListAction passes this string to ProcessCategoryManager.loadTree without change.
     */
    public String getOpenedIds() {
        return openedIds;
    }

    /**
     * @param openedIds カテゴリのツリーの中で開いているIDのリスト
     */
    public void setOpenedIds(String openedIds) {
        this.openedIds = openedIds;
    }

    /**
     * Returns the raw comma-separated string, which ProcessListAction puts into the search
     * condition without change.
     */
    public String getSearchCategory() {
        return searchCategory;
    }

    /**
     * カテゴリー検索の値(カンマ区切り)に指定のカテゴリが含まれるか。 未指定の場合はカテゴリ0のみ該当する。
     */
    public boolean checkCategory(long category) {
        // A null or empty filter matches only category 0, so with no filter set, checkCategory(0)
        // is true and checkCategory(5) is false.
        if (searchCategory == null || searchCategory.length() == 0) {
            return category == 0;
        }
        // The filter is split on commas and compared as strings, without trimming. For example,
        // "3,5" matches 5, but "3, 5" does not, because the second piece is " 5".
        String[] split = searchCategory.split(",");
        if (ArrayUtils.contains(split, String.valueOf(category))) {
            return true;
        } else {
            return false;
        }
    }

    public void setSearchCategory(String searchCategory) {
        this.searchCategory = searchCategory;
    }

    /**
     * ProcessListAction looks this ID up in the tree's viewable map to build the selected path;
     * the default is 0.
     */
    public long getSelectedCategory() {
        return selectedCategory;
    }

    public void setSelectedCategory(long selectedCategory) {
        this.selectedCategory = selectedCategory;
    }
}
