/*
 * Holds the search and filter state of the work list screen as a Struts form bean extending
 * ListForm. Most members are plain properties. The progress-status options come from the
 * ExecutingTypeUtil singleton, which supplies both the list of status codes and their labels. On a
 * new form the owner and running filters are on, the title filter is an empty string, searchKey
 * and changeSearchMode are false, and the account, date and sublist fields are null.
 */
package jp.co.fenritia.hibiki.workflow.struts;

import java.util.List;

import jp.co.fenritia.hibiki.workflow.util.ExecutingTypeUtil;
import jp.co.fenritia.insuite.common.account.AccountList;

/**
 * ワークリストForm
 */
public class WorkListForm extends ListForm {
    /**
     * A fixed serial version keeps serialized instances of this form compatible while the value is
     * unchanged.
     */
    private static final long serialVersionUID = -5274381005249560399L;

    /** 自分が起案者の案件 */
    public static final String SUBLIST_TYPE_ME_OWNER = "meOwner";
    /** 自分が代理起案者の案件 */
    public static final String SUBLIST_TYPE_ME_PROXY = "meProxy";
    /** 組織全体の管理案件 */
    public static final String SUBLIST_TYPE_ME_GLOBALPROXY = "meGlobalProxy";

    /** 検索キーを初期化したかどうか */
    private boolean searchKey = false;

    /** サブリストタイプ */
    private String subListType = null;

    /** 私が起案者の未完了案件だけを表示する */
    private boolean chkMeOwner = true;

    /** 進行中、承認待ちの案件だけを表示する */
    private boolean chkRunning = true;

    /** 検索モードを切り替えるかどうか */
    private boolean changeSearchMode = false;

    /** 案件タイトル */
    private String searchTitle = "";

    /** 申請者 */
    private AccountList searchStartUserList;

    /** 起案者 */
    private AccountList searchOwnerList;

    /** 案件受信日From */
    private String searchProcStartDateFrom;

    /** 案件受信日To */
    private String searchProcStartDateEnd;

    /** 進行状況 */
    private String[] executingTypeCode = new String[ExecutingTypeUtil.getInstance().getExecutingTypeCodeList().size()];

    /**
     * Reads the singleton's code list on every call. The size of that list when the form was built
     * also set the length of executingTypeCode, so each code had one slot.
     */
    public List<String> getExecutingTypeCodeList(){
        List<String> lst = this.getExecutingTypeUtil().getExecutingTypeCodeList();
        return lst;
    }

    /**
     * Lets the view turn each code from getExecutingTypeCodeList into its display label.
     */
    public String getLabel(String code){
        return this.getExecutingTypeUtil().getLabel(code);
    }

    public boolean isChangeSearchMode() {
        return changeSearchMode;
    }

    public void setChangeSearchMode(boolean changeSearchMode) {
        this.changeSearchMode = changeSearchMode;
    }

    public boolean isChkRunning() {
        return chkRunning;
    }

    public void setChkRunning(boolean chkRunning) {
        this.chkRunning = chkRunning;
    }

    /**
     * Nothing is cached in the form; every call goes back to ExecutingTypeUtil.getInstance().
     */
    public ExecutingTypeUtil getExecutingTypeUtil(){
        return ExecutingTypeUtil.getInstance();
    }

    /**
     * Until a setter runs, the array holds one null entry per status code known when the form was
     * built.
     */
    public String[] getExecutingTypeCode() {
        return executingTypeCode;
    }

    /**
     * Replaces the array whole, so its length then follows the caller, not the number of status
     * codes.
     */
    public void setExecutingTypeCode(String[] executingTypeCode) {
        this.executingTypeCode = executingTypeCode;
    }

    public boolean isChkMeOwner() {
        return this.chkMeOwner;
    }

    public void setChkMeOwner(boolean chkMeOwner) {
        this.chkMeOwner = chkMeOwner;
    }

    /**
     * Tells whether the search keys have been initialised; it starts false.
     */
    public boolean isSearchKey() {
        return searchKey;
    }

    public void setSearchKey(boolean searchKey) {
        this.searchKey = searchKey;
    }

    public String getSubListType() {
        return subListType;
    }

    public void setSubListType(String subListType) {
        this.subListType = subListType;
    }

    public String getSearchTitle() {
        return searchTitle;
    }

    public void setSearchTitle(String searchTitle) {
        this.searchTitle = searchTitle;
    }

    public AccountList getSearchStartUserList() {
        return searchStartUserList;
    }

    public void setSearchStartUserList(AccountList searchStartUserList) {
        this.searchStartUserList = searchStartUserList;
    }

    public AccountList getSearchOwnerList() {
        return searchOwnerList;
    }

    public void setSearchOwnerList(AccountList searchOwnerList) {
        this.searchOwnerList = searchOwnerList;
    }

    public String getSearchProcStartDateFrom() {
        return searchProcStartDateFrom;
    }

    public void setSearchProcStartDateFrom(String searchProcStartDateFrom) {
        this.searchProcStartDateFrom = searchProcStartDateFrom;
    }

    public String getSearchProcStartDateEnd() {
        return searchProcStartDateEnd;
    }

    public void setSearchProcStartDateEnd(String searchProcStartDateEnd) {
        this.searchProcStartDateEnd = searchProcStartDateEnd;
    }

}
