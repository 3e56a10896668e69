package jp.co.fenritia.hibiki.smartdb.sanction;

import jp.co.fenritia.hibiki.smartdb.sanction.common.SanctionForm;

/**
 * 功能：稟議管理/ルート管理 Form
 *
 */
public class SanctionRouteForm extends SanctionForm {
	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 5810726451223990254L;

	/** Category Ids */
	private String categoryIds = "";
	//稟議ルートのカテゴリID
	private long routeCategoryId = 0;
	//稟議ルートID
	private long routeId = -1;
	//親ルートID
	private long parentRouteId = 0;
	//稟議ルート名
	private String routeTitle;
	//経路タイプ
	private int optionType = 0;
	//上司承認権限
	private boolean principalApproval = false;
	//自己承認権限
	private boolean selfApproval = false;
	//特別承認権限レベル
	private boolean specLevelsRadio=false;
	//経路状態
	private int routeStatus = 0;
	//経路更新タイプ（通常、新規、更新、削除）
	private int updateFlg = 0;
	//ページ番号
	private int curPage = 1;
	//特別承認権限レベル
	private String approvalSpecLevelIds=null;

	/**
	 * @return categoryIds
	 */
	public String getCategoryIds() {
		// The default is empty. setData lists by route only when this is empty; otherwise it must
		// hold comma-separated numeric IDs.
		return categoryIds;
	}

	/**
	 * @param categoryIds セットする categoryIds
	 */
	public void setCategoryIds(String categoryIds) {
		this.categoryIds = categoryIds;
	}

	/**
	 * @return routeCategoryId
	 */
	public long getRouteCategoryId() {
		return routeCategoryId;
	}

	/**
	 * @param routeCategoryId セットする routeCategoryId
	 */
	public void setRouteCategoryId(long routeCategoryId) {
		this.routeCategoryId = routeCategoryId;
	}

	/**
	 * @return routeId
	 */
	public long getRouteId() {
		// The default is -1. setData treats only positive values as a route to list by.
		return routeId;
	}

	/**
	 * @param routeId セットする routeId
	 */
	public void setRouteId(long routeId) {
		this.routeId = routeId;
	}

	/**
	 * @return parentRouteId
	 */
	public long getParentRouteId() {
		return parentRouteId;
	}

	/**
	 * @param parentRouteId セットする parentRouteId
	 */
	public void setParentRouteId(long parentRouteId) {
		this.parentRouteId = parentRouteId;
	}

	/**
	 * @return routeTitle
	 */
	public String getRouteTitle() {
		return routeTitle;
	}

	/**
	 * @param routeTitle セットする routeTitle
	 */
	public void setRouteTitle(String routeTitle) {
		this.routeTitle = routeTitle;
	}

	/**
	 * @return optionType
	 */
	public int getOptionType() {
		// 0 copies approval flags and spec level IDs into the route. 1 makes branch details get
		// created or updated.
		return optionType;
	}

	/**
	 * @param optionType セットする optionType
	 */
	public void setOptionType(int optionType) {
		this.optionType = optionType;
	}


	/**
	 * @return routeStatus
	 */
	public int getRouteStatus() {
		return routeStatus;
	}

	/**
	 * @param routeStatus セットする routeStatus
	 */
	public void setRouteStatus(int routeStatus) {
		this.routeStatus = routeStatus;
	}

	public int getUpdateFlg() {
		// saveRoute acts on 1 (create), 2 (delete) and 3 (modify). setData also stops early on 2.
		return updateFlg;
	}

	public void setUpdateFlg(int updateFlg) {
		this.updateFlg = updateFlg;
	}

	/**
	 * @return curPage
	 */
	public int getCurPage() {
		// Starts at 1. setData lowers it to the page count, which can make it 0.
		return curPage;
	}

	/**
	 * @param curPage セットする curPage
	 */
	public void setCurPage(int curPage) {
		this.curPage = curPage;
	}


	/**
	 * @param principalApproval セットする principalApproval
	 */
	public void setPrincipalApproval(boolean principalApproval) {
		this.principalApproval = principalApproval;
	}


	/**
	 * @return principalApproval
	 */
	public boolean isPrincipalApproval() {
		return principalApproval;
	}


	/**
	 * @param selfApproval セットする selfApproval
	 */
	public void setSelfApproval(boolean selfApproval) {
		this.selfApproval = selfApproval;
	}


	/**
	 * @return selfApproval
	 */
	public boolean isSelfApproval() {
		return selfApproval;
	}

	/**
	 * @param approvalSpecLevelIds セットする approvalSpecLevelIds
	 * @return approvalSpecLevelIds
	 */
	public String setApprovalSpecLevelIds(String approvalSpecLevelIds) {
		this.approvalSpecLevelIds = approvalSpecLevelIds;
		// Returns the value it stored. saveRoute ignores the return value.
		return approvalSpecLevelIds;
	}


	/**
	 * @return approvalSpecLevelIds
	 */
	public String getApprovalSpecLevelIds() {
		// Comma-joined IDs, e.g. "3,5". Stays null unless specLevelsRadio is on and at least one
		// specLevel is sent.
		return approvalSpecLevelIds;
	}
	/**
	 * @param specLevelsRadio セットする specLevelsRadio
	 */
	public void setSpecLevelsRadio(boolean specLevelsRadio) {
		this.specLevelsRadio = specLevelsRadio;
	}


	/**
	 * @return specLevelsRadio
	 */
	public boolean isSpecLevelsRadio() {
		// When true, saveRoute reads the specLevel parameters into approvalSpecLevelIds.
		return specLevelsRadio;
	}
}
