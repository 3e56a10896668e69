package jp.co.fenritia.hibiki.smartdb.sanction.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.hibiki.smartdb.sanction.common.SanctionData;

/**
 * 機能：起案ルートのノード構造情報、および確定済みのノード情報を保持する
 */
public class SanctionRouteHierarchy extends SanctionData implements Serializable
{
	private static final long serialVersionUID = 2881231922568075072L;

	/**
	 * ノードのリスト
	 */
	private List<SanctionLevel> levels = null;

	/**
	 * ルートのリスト
	 */
	private List<SanctionRoute> routes = null;

	/**
	 * ノード構造のマップ
	 */
	private Map<Long, SanctionRouteBranch> branchs = null;

	/**
	 * ノードの詳細のマップ
	 */
	private Map<Long, List<SanctionRouteBranchDetail>> branchDetails = null;

	/**
	 * 確定済み情報のマップ<br>
	 * KEY : ルートID<br>
	 * VALUE : <br>
	 *              KEY : ノードID<br>
	 *              VALUE : 確定区分、コメント等の情報     
	 */
	private Map<Long, Map<Long, SanctionRouteLevel>> confirmInfo = null;
	
	/**
	 * ルートの数
	 */
	private int routeCount = 0;
	
	/**
	 * ルートページの数
	 */
	private int routePageNum = 0;

	/**
	 * @return the levels
	 */
	public List<SanctionLevel> getLevels() {
		return levels;
	}

	/**
	 * @param levels the levels to set
	 */
	public void setLevels(List<SanctionLevel> levels) {
		this.levels = levels;
	}

	/**
	 * @return the routes
	 */
	public List<SanctionRoute> getRoutes() {
		return routes;
	}

	/**
	 * @param routes the routes to set
	 */
	public void setRoutes(List<SanctionRoute> routes) {
		this.routes = routes;
	}

	/**
	 * @return the branchs
	 */
	public Map<Long, SanctionRouteBranch> getBranchs() {
		return branchs;
	}

	/**
	 * @param branchs the branchs to set
	 */
	public void setBranchs(Map<Long, SanctionRouteBranch> branchs) {
		this.branchs = branchs;
	}

	/**
	 * @return the branchDetails
	 */
	public Map<Long, List<SanctionRouteBranchDetail>> getBranchDetails() {
		return branchDetails;
	}

	/**
	 * @param branchDetails the branchDetails to set
	 */
	public void setBranchDetails(
			Map<Long, List<SanctionRouteBranchDetail>> branchDetails) {
		this.branchDetails = branchDetails;
	}

	/**
	 * @return the confirmInfo
	 */
	public Map<Long, Map<Long, SanctionRouteLevel>> getConfirmInfo() {
		return confirmInfo;
	}

	/**
	 * @param confirmInfo the confirmInfo to set
	 */
	public void setConfirmInfo(
			Map<Long, Map<Long, SanctionRouteLevel>> confirmInfo) {
		this.confirmInfo = confirmInfo;
	}

	/**
	 * 終了ステップIDのリストを取得して返す
	 * @return 終了ステップIDのリスト
	 */
	public List<Long> getFinishSteps()
	{
		// Routes that give no finish step (0) are skipped, so the list can be shorter than
		// confirmInfo. Order follows confirmInfo's iteration order, and the result is empty, never
		// null, when confirmInfo is null.
		List<Long> finishSteps = new ArrayList<Long>();
		if(confirmInfo != null)
		{
			// ルート毎にループ
			for(Map<Long, SanctionRouteLevel> confirmMap : confirmInfo.values())
			{
				long finishStepId = getFinishStep(confirmMap);
				if(finishStepId > 0){
					finishSteps.add(finishStepId);
				}
			}
		}
		return finishSteps;
	}

	/**
	 * 終了ステップIDを取得して返す
	 * 備考：最後のノードから遡り、確認区分が 0 の最初のステップを終了ステップとする
	 * @param confirmMap ノードID毎の確定済み情報
	 * @return ステップID（見つからない場合は 0）
	 */
	private long getFinishStep(Map<Long, SanctionRouteLevel> confirmMap)
	{
		// With levels null, every route yields 0 and is left out of getFinishSteps.
		if(levels != null)
		{
			// The walk goes from the last node to the first, so the latest node whose confirm type
			// is 0 wins. Example: levels [A, B, C] with types A=0, B=0, C=1 gives B. This returns
			// the step ID (routeLevelId), not the node ID.
			for(int i = levels.size() - 1; i >= 0; i--){
				SanctionRouteLevel step = confirmMap.get(levels.get(i).getLevelId());
				if(step != null && step.getConfirmType() == 0)
				{
					return step.getRouteLevelId();
				}
			}
		}
		return 0;
	}

	/**
	 * 指定ルートの終了ノードIDを取得して返す
	 * @param routeId ルートID
	 * @return ノードID（見つからない場合は 0）
	 */
	public long getFinishLevelId(long routeId){
		long finishLevelId = 0;
		if(confirmInfo != null)
		{
			// confirmInfo is keyed by route ID; an unknown route leaves the result at 0.
			Map<Long, SanctionRouteLevel> c = confirmInfo.get(routeId);
			if(c != null && levels != null)
			{
				// This is the same backward walk as getFinishStep, but it returns the node ID
				// (levelId) rather than the step ID.
				for(int i = levels.size() - 1; i >= 0; i--){
					SanctionRouteLevel step = c.get(levels.get(i).getLevelId());
					if(step != null && step.getConfirmType() == 0)
					{
						finishLevelId = step.getLevelId();
						break;
					}
				}
			}
		}
		return finishLevelId;
	}

	/**
	 * @return the routeCount
	 */
	public int getRouteCount() {
		return routeCount;
	}

	/**
	 * @param routeCount the routeCount to set
	 */
	public void setRouteCount(int routeCount) {
		this.routeCount = routeCount;
	}

	/**
	 * @return the routePageNum
	 */
	public int getRoutePageNum() {
		return routePageNum;
	}

	/**
	 * @param routePageNum the routePageNum to set
	 */
	public void setRoutePageNum(int routePageNum) {
		this.routePageNum = routePageNum;
	}

}
