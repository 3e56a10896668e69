/*
 * Holds the search and tab state for a list of started workflow processes as a Struts form bean
 * built on ListForm. Every field is a plain property with a getter and a setter, and no method
 * here reads one field to compute another. Fields ending in 1 and 2 form two parallel sets of
 * conditions, each with a title, "me" and "anyone" flags, account lists and date strings. A static
 * list of ended status names is shared by all instances and can be replaced through a static
 * setter. The defaults select running processes: chkRunning and runOrEnd start true, chkEnded
 * starts false and nowMode starts at 0.
 */
package jp.co.fenritia.hibiki.workflow.struts;

import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcess;
import jp.co.fenritia.insuite.common.account.AccountList;

public class ApplicationListForm extends ListForm
{
	private static final long	serialVersionUID	= -19771041402377104L;

	/**
	 *
	 * 独自追加分
	 */
	// 進行中/終了の検索モードの時にtrue
	private boolean		searchKey					= false;

	// 検索条件_文書種別 ONE のチェックボックス
	// チェックが入っているとtrueに
	// デフォルトはtrue
	private boolean		chkRunning					= true;

	// 検索条件_文書種別 TWO のチェックボックス
	// チェックが入っているとtrueに
	// デフォルトはfalse
	private boolean		chkEnded					= false;

	// 検索条件_文書種別 ONEがtrueの時はtrue。
	// そうでないときはfalse。
	private boolean		runOrEnd					= true;

	// 代理人または担当者
	private boolean		chkCanAdmin1				= false;
	/**
	 * Second flag of the pair introduced by the comment above chkCanAdmin1, tied to the suffix-2
	 * conditions; it also defaults to false.
	 */
	private boolean		chkCanAdmin2				= false;

	// 進行中/終了の時に、進行中/終了のタブを選択中
	// に対応する数字を入れる
	// 進行中の時は 0
	// 終了の時は 1
	private int			nowMode						= 0;

	// 呼び出し検索時の文書名
	private String searchTitle1		= "";
	/**
	 * Flags that go with searchTitle1; both start false and are only stored and returned by this
	 * class.
	 */
	private boolean		chkSearchMeProc1			= false;
	private boolean		chkSearchAnyoneProc1		= false;

	// 管理中検索の文書名
	private String searchTitle2		= "";
	/**
	 * Suffix-2 counterparts of the two flags under searchTitle1, also false by default.
	 */
	private boolean		chkSearchMeProc2			= false;
	private boolean		chkSearchAnyoneProc2		= false;

	// 担当者・代理人の欄で操作者を検索対象とする　のチェックボックス
	// 担当者と代理人の両方の意味
	private boolean		chkSearchMeActvOwnerProxy1	= false;

	// 担当者の欄で　全員を検索対象とする　のチェックボック
	private boolean		chkSearchAnyoneActvOwner1	= false;

	// 代理人の欄で　全員を検索対象とする　のチェックボック
	private boolean		chkSearchAnyoneActvProxy1	= false;

	// 検索条件が　「本文書で対象の検索範囲の変更を行なった場合にtrue」
	// デフォルトはfalse
	private boolean		changeSearchMode			= false;

	//検索条件計算用に保存しておく文書起動者一覧
	private AccountList	anyoneProcStarterList1;

	//検索条件計算用に保存しておく担当者一覧
	private AccountList	anyoneActvOwnerList1;

	//検索条件計算用に保存しておく代理人一覧
	private AccountList	anyoneActvProxyList1;

	/**
	 * Suffix-2 counterpart of anyoneProcStarterList1; like the other account lists it stays null
	 * until a setter is called.
	 */
	private AccountList	anyoneProcStarterList2;

	//以下の4つの項目はStartDateを計算して入れておくだけで本項目では使わない
	private String searchProcStartDateFrom1;
	private String searchProcStartDateTo1;
	private String searchProcStartDateFrom2;
	private String searchProcStartDateTo2;
	/**
	 * Only the suffix-2 set has an end-date range besides its start-date range.
	 */
	private String searchProcEndDateFrom2;
	private String searchProcEndDateTo2;

	/**
	 * Starts as three null entries; setProcessStatus swaps in the caller's array reference, so its
	 * length can then be anything, including null.
	 */
	private String[] processStatus = new String[3];

	/**
	 * processDef and tabName stay null until set, so readers must allow for null.
	 */
	private String processDef = null;

	private String tabName = null;

	private boolean onlyRootProcess = false;

	/**
	 * Null until set; getProcessSelected returns whatever array reference was last stored.
	 */
	private String[] processSelected = null;

	/**
	 * Static, so one list is shared by every form instance in the JVM, across all requests.
	 */
	private static List<String>endedStatusList = new ArrayList<String>();
	static{
		// Filled once at class load with the enum names of three statuses, in the order FINISHED,
		// ABORTED, BROKEN.
		endedStatusList.add(WfStartedProcess.StartedProcessStatus.FINISHED.name());
		endedStatusList.add(WfStartedProcess.StartedProcessStatus.ABORTED.name());
		endedStatusList.add(WfStartedProcess.StartedProcessStatus.BROKEN.name());
	}
	/**
	 * Returns the shared list itself, so adding to or removing from it changes the ended statuses
	 * for every form.
	 */
	public static List<String> getEndedStatusList() {
		return endedStatusList;
	}
	/**
	 * Replaces the shared list for all instances; a null argument is stored and later returned by
	 * getEndedStatusList.
	 */
	public static void setEndedStatusList(List<String> stat) {
		endedStatusList = stat;
	}

	/**
	 * Returns the stored array itself, so writes into it change this form's status conditions
	 * directly.
	 */
	public String[] getProcessStatus() {
		return processStatus;
	}
	public void setProcessStatus(String[] stat) {
		this.processStatus = stat;
	}
	public boolean isChkCanAdmin1() {
		return chkCanAdmin1;
	}
	public void setChkCanAdmin1(boolean b) {
		chkCanAdmin1 = b;
	}
	public boolean isChkCanAdmin2() {
		return chkCanAdmin2;
	}
	public void setChkCanAdmin2(boolean b) {
		chkCanAdmin2 = b;
	}
	public int getNowMode() {
		return nowMode;
	}
	public void setNowMode(final int i) {
		nowMode = i;
	}

	public boolean isChkSearchAnyoneProc1() {
		return chkSearchAnyoneProc1;
	}
	public void setChkSearchAnyoneProc1(final boolean b) {
		chkSearchAnyoneProc1 = b;
	}
	public boolean isChkSearchAnyoneProc2() {
		return chkSearchAnyoneProc2;
	}
	public void setChkSearchAnyoneProc2(final boolean b) {
		chkSearchAnyoneProc2 = b;
	}
	public boolean isChkSearchMeProc1() {
		return chkSearchMeProc1;
	}
	public void setChkSearchMeProc1(final boolean b) {
		chkSearchMeProc1 = b;
	}
	public boolean isChkSearchMeProc2() {
		return chkSearchMeProc2;
	}
	public void setChkSearchMeProc2(final boolean b) {
		chkSearchMeProc2 = b;
	}
	public boolean isRunOrEnd() {
		return runOrEnd;
	}
	public void setRunOrEnd(final boolean b) {
		runOrEnd = b;
	}
	public boolean isChkEnded() {
		return chkEnded;
	}
	public void setChkEnded(final boolean b) {
		chkEnded = b;
	}
	public boolean isChkRunning() {
		return chkRunning;
	}
	public void setChkRunning(final boolean b) {
		chkRunning = b;
	}
	public boolean isSearchKey() {
		return searchKey;
	}
	public void setSearchKey(final boolean b) {
		searchKey = b;
	}
	public String getSearchTitle1() {
		return searchTitle1;
	}
	public void setSearchTitle1(final String s) {
		searchTitle1 = s;
	}
	public String getSearchTitle2() {
		return searchTitle2;
	}
	public void setSearchTitle2(final String s) {
		searchTitle2 = s;
	}
	public AccountList getAnyoneActvOwnerList1() {
		return anyoneActvOwnerList1;
	}
	public void setAnyoneActvOwnerList1(final AccountList accountList) {
		anyoneActvOwnerList1 = accountList;
	}
	public AccountList getAnyoneActvProxyList1() {
		return anyoneActvProxyList1;
	}
	public void setAnyoneActvProxyList1(final AccountList accountList) {
		anyoneActvProxyList1 = accountList;
	}
	public AccountList getAnyoneProcStarterList1() {
		return anyoneProcStarterList1;
	}
	public void setAnyoneProcStarterList1(final AccountList accountList) {
		anyoneProcStarterList1 = accountList;
	}
	public AccountList getAnyoneProcStarterList2() {
		return anyoneProcStarterList2;
	}
	public void setAnyoneProcStarterList2(final AccountList accountList) {
		anyoneProcStarterList2 = accountList;
	}
	public boolean isChkSearchAnyoneActvOwner1() {
		return chkSearchAnyoneActvOwner1;
	}
	public void setChkSearchAnyoneActvOwner1(final boolean b) {
		chkSearchAnyoneActvOwner1 = b;
	}
	public boolean isChkSearchAnyoneActvProxy1() {
		return chkSearchAnyoneActvProxy1;
	}
	public void setChkSearchAnyoneActvProxy1(final boolean b) {
		chkSearchAnyoneActvProxy1 = b;
	}
	public boolean isChkSearchMeActvOwnerProxy1() {
		return chkSearchMeActvOwnerProxy1;
	}
	public void setChkSearchMeActvOwnerProxy1(final boolean b) {
		chkSearchMeActvOwnerProxy1 = b;
	}
	public boolean isChangeSearchMode() {
		return changeSearchMode;
	}
	public void setChangeSearchMode(final boolean b) {
		changeSearchMode = b;
	}

	public String getSearchProcStartDateFrom1() {
		return searchProcStartDateFrom1;
	}
	public void setSearchProcStartDateFrom1(final String s) {
		this.searchProcStartDateFrom1 = s;
	}

	public String getSearchProcStartDateFrom2() {
		return searchProcStartDateFrom2;
	}
	public void setSearchProcStartDateFrom2(final String s) {
		this.searchProcStartDateFrom2 = s;
	}

	public String getSearchProcStartDateTo1() {
		return searchProcStartDateTo1;
	}
	public void setSearchProcStartDateTo1(final String s) {
		this.searchProcStartDateTo1 = s;
	}

	public String getSearchProcStartDateTo2() {
		return searchProcStartDateTo2;
	}
	public void setSearchProcStartDateTo2(final String s) {
		this.searchProcStartDateTo2 = s;
	}

	public String getSearchProcEndDateFrom2() {
		return searchProcEndDateFrom2;
	}
	public void setSearchProcEndDateFrom2(final String s) {
		this.searchProcEndDateFrom2 = s;
	}

	public String getSearchProcEndDateTo2() {
		return searchProcEndDateTo2;
	}
	public void setSearchProcEndDateTo2(final String s) {
		this.searchProcEndDateTo2 = s;
	}

	public String getProcessDef() {
		return processDef;
	}
	public void setProcessDef(final String processDef) {
		this.processDef = processDef;
	}

	public String getTabName() {
		return tabName;
	}
	public void setTabName(final String tabName) {
		this.tabName = tabName;
	}

	public boolean isOnlyRootProcess() {
		return onlyRootProcess;
	}
	public void setOnlyRootProcess(final boolean onlyRootProcess) {
		this.onlyRootProcess = onlyRootProcess;
	}

	public String[] getProcessSelected() {
		return processSelected;
	}
	public void setProcessSelected(final String[] processSelected) {
		this.processSelected = processSelected;
	}

	/**
	 * Null until a setter supplies it; this class only stores it.
	 */
	private String transactionId = null;

	public String getTransactionId()
	{
		return transactionId;
	}

	public void setTransactionId(final String transactionId)
		{
		this.transactionId = transactionId;
	}

}
