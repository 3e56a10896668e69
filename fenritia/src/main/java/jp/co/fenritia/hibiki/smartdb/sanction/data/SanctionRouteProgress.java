package jp.co.fenritia.hibiki.smartdb.sanction.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.hibiki.workflow.instance.PrincipalAndProxy;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;

/**
 * 機能：起案ワークフローの進捗状況
 */
public class SanctionRouteProgress implements Serializable
{
	/**
	 * The parent and children fields make this a node of a branch tree. Setting one side does not
	 * update the other, so callers must keep both links consistent.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * レコードID
	 */
	private long recordId = 0;
	
	public long getRecordId() {
		return recordId;
	}

	public void setRecordId(long recordId) {
		this.recordId = recordId;
	}

	public long getProcessId() {
		return processId;
	}

	public void setProcessId(long processId) {
		this.processId = processId;
	}

	public int getStartGid() {
		return startGid;
	}

	public void setStartGid(int startGid) {
		this.startGid = startGid;
	}

	public int getGenerationId() {
		return generationId;
	}

	public void setGenerationId(int generationId) {
		this.generationId = generationId;
	}

	public long getRouteId() {
		return routeId;
	}

	public void setRouteId(long routeId) {
		this.routeId = routeId;
	}

	public String getRouteTitle() {
		return routeTitle;
	}

	public void setRouteTitle(String routeTitle) {
		this.routeTitle = routeTitle;
	}

	public void setRouteState(RouteState routeState) {
		this.routeState = routeState;
	}

	public RouteState getRouteState() {
		return routeState;
	}
	
	/**
	 * プロセスID
	 */
	private long processId = 0;
	
	/**
	 * プロセス番号
	 */
	private int processNumber = 0;
	
	/**
	 * アクティビティID
	 */
	private long activityId = 0;
	 
	/**
	 * 開始グループID
	 */
	private int startGid = 0;
	/**
	 * 世代ID
	 */
	private int generationId = 0;

	/**
	 * 起案ルートのID
	 */
	private long routeId = 0;

	/**
	 * 審査後の起案ルートのID
	 */
	private long resultRouteId = 0;
	
	/**
	 * 起案ルートのタイトル
	 */
	private String routeTitle = null;

	/**
	 * ステップのリスト
	 */
	private List<SanctionRouteProgressStep> stepList = null;

	/**
	 * 起案ルートの状態
	 */
	private RouteState routeState = null;
	
	/**
	 * 起案ルートの種別
	 */
	private RouteType routeType = null;

	/**
	 * 分岐ルートの場合の親のルートID
	 */
	private long ancestorRouteId = 0;

	/**
	 * 分岐ルートの場合の親のルートタイトル
	 */
	private String ancestorRouteTitle = null;

	/**
	 * その他の情報
	 */
	private Map<String, String> extraInfo = new HashMap<String, String>();

	/**
	 * 分岐ツリーの親階層
	 */
	private SanctionRouteProgress parent = null;

	/**
	 * 分岐ツリーの子階層
	 */
	private List<SanctionRouteProgress> children = null;

	/**
	 * @return the ancestorRouteId
	 */
	public long getAncestorRouteId() {
		return ancestorRouteId;
	}

	/**
	 * @param ancestorRouteId the ancestorRouteId to set
	 */
	public void setAncestorRouteId(long ancestorRouteId) {
		this.ancestorRouteId = ancestorRouteId;
	}

	/**
	 * @return the ancestorRouteTitle
	 */
	public String getAncestorRouteTitle() {
		return ancestorRouteTitle;
	}

	/**
	 * @param ancestorRouteTitle the ancestorRouteTitle to set
	 */
	public void setAncestorRouteTitle(String ancestorRouteTitle) {
		this.ancestorRouteTitle = ancestorRouteTitle;
	}

	/**
	 * @return the parent
	 */
	public SanctionRouteProgress getParent() {
		return parent;
	}

	/**
	 * @param parent the parent to set
	 */
	public void setParent(SanctionRouteProgress parent) {
		this.parent = parent;
	}

	/**
	 * @return the children
	 */
	public List<SanctionRouteProgress> getChildren() {
		return children;
	}

	/**
	 * @param children the children to set
	 */
	public void setChildren(List<SanctionRouteProgress> children) {
		this.children = children;
	}

	/**
	 * @return the extraInfo
	 */
	public Map<String, String> getExtraInfo() {
		// This returns the live map, so a caller's changes go straight into this object.
		return extraInfo;
	}

	/**
	 * 追加情報を取得
	 * @param key キー
	 * @return 値
	 */
	public String getExtraInfo(String key)
	{
		return extraInfo.get(key);
	}

	/**
	 * 追加情報を設定
	 * @param key キー
	 * @param value 値
	 */
	public void setExtraInfo(String key, String value)
	{
		// A second value for the same key replaces the first.
		extraInfo.put(key,value);
	}

	/**
	 * 追加情報を削除
	 * @param key キー
	 */
	public void removeExtraInfo(String key)
	{
		extraInfo.remove(key);
	}
	/**
	 * 追加情報を全て削除
	 */
	public void removeExtraInfo()
	{
		// A new map is installed rather than clearing the old one. A map obtained earlier from
		// getExtraInfo() keeps its entries and is no longer seen by this object.
		extraInfo = new HashMap<String, String>();
	}

	/**
	 * @param stepList の stepList を更新
	 */
	public void setStepList(List<SanctionRouteProgressStep> stepList) {
		this.stepList = stepList;
	}

	/**
	 * @return stepList
	 */
	public List<SanctionRouteProgressStep> getStepList() {
		return stepList;
	}
	
	public void setProcessNumber(int processNumber) {
		this.processNumber = processNumber;
	}

	public int getProcessNumber() {
		return processNumber;
	}
	
	/**
	 * @param activityId の activityId を更新
	 */
	public void setActivityId(long activityId) {
		this.activityId = activityId;
	}

	/**
	 * @return activityId
	 */
	public long getActivityId() {
		return activityId;
	}

	public void setRouteType(RouteType routeType) {
		this.routeType = routeType;
	}

	public RouteType getRouteType() {
		return routeType;
	}

	public long getResultRouteId() {
		return resultRouteId;
	}

	public void setResultRouteId(long resultRouteId) {
		this.resultRouteId = resultRouteId;
	}

	/**
	 * Progress for one step. Every map here is keyed by system GID and uses LinkedHashMap, so
	 * iteration follows insertion order.
	 */
	static public class SanctionRouteProgressStep implements Serializable
	{
		private static final long serialVersionUID = 1L;

		/**
		 * ステップのノードID
		 */
		private long stepLevelId = 0;
		/**
		 * タイプ
		 */
		private ConfirmType confirmType = null;
		
		/**
		 * ステップ名
		 */
		private String stepName = null;
		
		/**
		 * ステップタイプ
		 */
		private StepType stepType = null;
		
		/**
		 * ステップ数（全体での）
		 */
		private int stepNum = 0;

		/**
		 * 当該ステップの担当者
		 * KEY:システムGID
		 * VALUE:PrincipalAndProxy
		 */
		private Map<Integer, PrincipalAndProxy> ppMap = new LinkedHashMap<Integer, PrincipalAndProxy>();
		
		/**
		 * 当該ステップの承認者
		 * KEY:システムGID
		 * VALUE:Account
		 */
		private Map<Integer, Account> approverMap = new LinkedHashMap<Integer, Account>();
		
		/**
		 * 承認時間
		 * KEY:システムGID
		 * VALUE:承認時間
		 */
		private Map<Integer, Date> approveDateMap = new LinkedHashMap<Integer, Date>();

		/**
		 * 承認状態
		 * KEY:システムGID
		 * VALUE:承認状態
		 */
		private Map<Integer, ApproveState> approveStateMap = new LinkedHashMap<Integer, ApproveState>();

		/**
		 * 承認条件（特別階段のみ）
		 */
		private ApproveCondition approveCondition = null;
		
		/**
		 * 確認種別を返す
		 * @return 確認種別
		 */
		public ConfirmType getConfirmType(){
			return confirmType;
		}
		
		/**
		 * 確認種別を文字列にして返す
		 * @return title
		 */
		public String getConfirmName() {

			HibikiMessageTool tool = new HibikiMessageTool();
			
			StringBuilder title = new StringBuilder();
			// confirmType must be set before calling, since a switch on a null enum throws
			// NullPointerException. NONE adds no label.
			switch (this.confirmType) {
				case APPROVE:
					title.append(tool.get("SanctionRoute.message.approval", "BRD_Sanction"));
					break;
				case SANCTION:
					title.append(tool.get("SanctionRoute.message.sanction", "BRD_Sanction"));
					break;
				case CONFIRM:
					title.append(tool.get("SanctionRoute.message.check", "BRD_Sanction"));
					break;
				default:
					break;
			}

			// The AND/OR suffix appears only on special steps with more than one assignee group,
			// and approveCondition must then be set. Example: SANCTION, SPECIAL, two groups, AND
			// gives the sanction label followed by the AND label in full-width parentheses.
			if (stepType == StepType.SPECIAL) {
				if (ppMap.size() > 1) {
					title.append("（");
					switch (this.approveCondition) {
						case AND:
							title.append(tool.get("activity.step.groupConsentType.AND", "Wf"));
							break;
						case OR:
							title.append(tool.get("activity.step.groupConsentType.OR", "Wf"));
							break;
						default:
							break;
					}
					title.append("）");
				}
			}

			return title.toString();
		}
		
		/**
		 * アイコンファイル名を文字列にして返す
		 * @return アイコンファイル名
		 */
		public String getConfirmIcon() {
	
			// NONE returns null, so callers must handle a missing icon. confirmType must not be
			// null.
			switch (this.confirmType) {
				case APPROVE:
					return "images/smartdb/sanction/ico_approval_stamp.gif";
				case SANCTION:
					return "images/smartdb/sanction/ico_approval_finished.gif";
				case CONFIRM:
					return "images/smartdb/sanction/ico_approval_eye.gif";
				default:
					break;
			}
			
			return null;
		}
		
		/**
		 * 確認タイプを設定
		 * @param confirmType 確認タイプ
		 */
		public void setConfirmType(ConfirmType confirmType){
			this.confirmType = confirmType;
		}
		
		/**
		 * ステップ名を取得
		 * @return ステップ名
		 */
		public String getStepName(){
			return stepName;
		}
		
		/**
		 * ステップ名を設定
		 * @param stepName ステップ名
		 */
		public void setStepName(String stepName){
			this.stepName = stepName;
		}
		
		/**
		 * ステップ種別を取得
		 * @return ステップ種別
		 */
		public StepType getStepType() {
			return stepType;
		}

		/**
		 * ステップ種別を設定
		 * @param stepType ステップ種別
		 */
		public void setStepType(StepType stepType) {
			this.stepType = stepType;
		}

		/**
		 * ステップ数がgetする
		 */
		public int getStepNum() {
			return stepNum;
		}

		/**
		 * ステップ数が設定する
		 * @param stepNum セットする stepNum
		 */
		public void setStepNum(int stepNum) {
			this.stepNum = stepNum;
		}
		
		/**
		 * 【特別ステップ】グループの条件がgetする
		 * @return approveCondition
		 */
		public ApproveCondition getApproveCondition() {
			return approveCondition;
		}

		/**
		 * 【特別ステップ】グループの条件設定する
		 * @param approveCondition セットする approveCondition
		 */
		public void setApproveCondition(ApproveCondition approveCondition) {
			this.approveCondition = approveCondition;
		}

		/**
		 * 承認者が設定する
		 * @param gid グループ ＩＤ
		 * @param account 承認者アカウント
		 */
		public void putApproveMap(Integer gid, Account account)
		{
			// Putting a GID that is already present replaces its approver; the same holds for the
			// date and state maps.
			approverMap.put(gid, account);
		}
		
		/**
		 * 各組織の承認者を返す
		 * @return
		 */
		public Map<Integer, Account> getApproveMap() {
			return approverMap;
		}
		
		/**
		 * 承認時間が設定する
		 * @param gid グループ ＩＤ
		 * @param approveDate 承認時間
		 */
		public void putApproveDateMap(Integer gid, Date approveDate)
		{
			approveDateMap.put(gid, approveDate);
		}
		
		/**
		 * 各組織の承認時間を返す
		 * @return
		 */
		public Map<Integer, Date> getApproveDateMap() {
			return approveDateMap;
		}

		/**
		 * 承認状態が設定する
		 * @param gid グループ ＩＤ
		 * @param state 承認状態
		 */
		public void putApproveStateMap(Integer gid, ApproveState state)
		{
			approveStateMap.put(gid, state);
		}
		
		/**
		 * 各組織の承認状態返す
		 * @return
		 */
		public Map<Integer, ApproveState> getApproveStateMap() {
			return approveStateMap;
		}
		
		/**
		 * 当該ステップの担当者を取得
		 * @return 
		 */
		public Map<Integer, PrincipalAndProxy> getPpMap() {
			return ppMap;
		}

		/**
		 * 当該ステップの担当者を設定
		 * @param gid グループ ＩＤ
		 * @param pp 担当者
		 */
		public void putPp(Integer gid, PrincipalAndProxy pp) {
			this.ppMap.put(gid,pp);
		}
		
		/**
		 * 指定組織の担当者リストを取得する
		 * @return
		 */
		public List<Account> getPrincipalListByStepOrgId(int gid){
			List<Account> result = new ArrayList<Account>();
			if (ppMap != null) {
				// Precondition: gid must be a key of ppMap. The check above guards only ppMap
				// itself.
				for (Account principal : ppMap.get(gid).getPrincipals().getObjectList()) {
					result.add(principal);
				}
			}
			return result;
		}
		
		/**
		 * 担当者グループリストgetする
		 * @return
		 */
		public List<Integer> getStepOrgIdList() {
			List<Integer> result = new ArrayList<Integer>();
			if (ppMap != null) {
				// The result is a copy of the keys in insertion order, so changing it does not
				// affect ppMap.
				for (Integer key : ppMap.keySet()) {
					result.add(key);
				}
			}
			return result;
		}
		
		/**
		 * @param stepLevelId セットする stepLevelId
		 */
		public void setStepLevelId(long stepLevelId) {
			this.stepLevelId = stepLevelId;
		}

		/**
		 * @return stepLevelId
		 */
		public long getStepLevelId() {
			return stepLevelId;
		}

	}
	
	/**
	 * ルートの状態
	 */
	public enum RouteState
	{
		/**
		 * インスタンスの発生が可能
		 */
		ROUTE_ABLE,
		/**
		 * インスタンスの発生が不可能なモード（1：ルートを始める処のロールには、担当者を指定されていないの）
		 */
		ROUTE_START_ERROR,
		/**
		 * インスタンスの発生が不可能なモード（2：ステップがないすの）
		 */
		ROUTE_NOCONFIRM_ERROR,
		/**
		 * インスタンスの発生が不可能なモード（3：起案ルート情報取得失敗）
		 */
		ROUTE_UNCERTAINTY		
	}

	/**
	 * 起案ルートの種別
	 */
	public enum RouteType
	{
		/**
		 * 主ルート
		 */
		NORMAL,
		/**
		 * 分岐ルート
		 */
		BRANCH
	}

	/**
	 * 起案ステップの承認状態
	 */
	public enum ApproveState
	{
		/**
		 * 当該ステップはまだ未承認
		 */
		NOT_APPROVE,
		/**
		 * 当該ステップ進行中
		 */
		APPROVE_BEGIN,
		/**
		 * 当該ステップ承認済
		 */
		APPROVE_END
	}

	/**
	 * 確認種別
	 */
	public enum ConfirmType
	{
		/**
		 * 承認待ち
		 */
		APPROVE,
		/**
		 * 閲覧待ち
		 */
		CONFIRM,
		/**
		 * 審査状態
		 */
		SANCTION,
		/**
		 * なし
		 */
		NONE
	}
	
	/**
	 * ステップ種別
	 */
	public enum StepType
	{
		/**
		 * 共通ステップ
		 */
		NORMAL,
		/**
		 * 特別ステップ（会議など）
		 */
		SPECIAL
	}
	
	/**
	 * 承認条件
	 */
	public enum ApproveCondition
	{
		/**
		 * グループ中の誰か承認
		 */
		OR,
		/**
		 * グループ中の全員承認
		 */
		AND
	}

}
