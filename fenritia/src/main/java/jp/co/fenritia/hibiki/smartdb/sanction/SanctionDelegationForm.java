package jp.co.fenritia.hibiki.smartdb.sanction;

import jp.co.fenritia.hibiki.smartdb.sanction.common.SanctionForm;

/**
 * 承認経路設定フォームクラス
 * 	
 *
 */
public class SanctionDelegationForm extends SanctionForm {
	
	/**
     * serialVersionUID.
     */
    private static final long serialVersionUID = 5190671289886794391L; 
    
    /**
     * 委任を受ける人の選択コンボ用
     */
    private long groupId = 0;
	
	/**
	 * 選択した分類の分類IDをカンマ区切りの文字列
	 */
	private String selectedCategoryIds;
	
	/**
	 * 表示対象ページ
	 */
	private int currentPage = 1;
	
	/**
	 * 全体のページ数
	 */
	private int totalPage;	

	/**
	 * 承認段数
	 */
	private int sanctionLevelId;
	
	/**
	 * 編集対象の経路IDです
	 */
	private String routeId = "";

	/**
	 * 選択した委任相手を設定（委任設定時）
	 * @param groupId 選択した委任相手のグループアカウント
	 */
	public void setGroupId(long groupId) {
		// Stays 0 until a group is selected.
		this.groupId = groupId;
	}

	/**
	 * 選択した委任相手を取得（委任設定時）
	 * @return 選択した委任相手のグループアカウント
	 */
	public long getGroupId() {
		return groupId;
	}
	
	/**
	 * 選択した分類の分類IDを設定
	 * @param selectedCategoryIds 選択した分類の分類IDをカンマ区切りの文字列
	 */
	public void setSelectedCategoryIds(String selectedCategoryIds) {
		// null means no category is selected and makes patternright show the empty view.
		this.selectedCategoryIds = selectedCategoryIds;
	}

	/**
	 * 選択した分類の分類IDを取得
	 * @return 選択した分類の分類IDをカンマ区切りの文字列
	 */
	public String getSelectedCategoryIds() {
		return selectedCategoryIds;
	}
	
	/**
	 * ページを設定
	 * @param currentPage 選択ページ
	 */
	public void setCurrentPage(int currentPage) {
		// Starts at 1, the first page.
		this.currentPage = currentPage;
	}

	/**
	 * ページを取得
	 * @return 選択ページ
	 */
	public int getCurrentPage() {
		return currentPage;
	}
	
	/**
	 * 全ページ数を設定(レスポンスデータ設定用)
	 * @param totalPage 全ページ数
	 */
	public void setTotalPage(int totalPage) {
		// Set by the patterns action from the helper after the route list is read, not taken from
		// the request.
		this.totalPage = totalPage;
	}

	/**
	 * 全ページ数を取得(レスポンスデータ確認用)
	 * @return totalPage 全ページ数
	 */
	public int getTotalPage() {
		return totalPage;
	}
	
	/**
	 * 承認段数を設定
	 * @param sanctionLevelId 承認段数
	 */
	public void setSanctionLevelId(int sanctionLevelId) {
		this.sanctionLevelId = sanctionLevelId;
	}

	/**
	 * 承認段数を取得
	 * @return 承認段数
	 */
	public int getSanctionLevelId() {
		return sanctionLevelId;
	}

	/**
	 * 編集対象の経路IDを設定
	 * @param routeId 編集対象の経路
	 */
	public void setRouteId(String routeId) {
		// Starts as an empty string rather than null.
		this.routeId = routeId;
	}

	/**
	 * 編集対象の経路IDを取得
	 * @return 編集対象の経路ID
	 */
	public String getRouteId() {
		return routeId;
	}

}
