package jp.co.fenritia.hibiki.smartdb.sanction.data;

import java.io.Serializable;

import jp.co.fenritia.hibiki.smartdb.sanction.Sanction;
import jp.co.fenritia.hibiki.smartdb.sanction.common.SanctionData;
import jp.co.fenritia.hibiki.smartdb.sanction.exception.SanctionException;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.system.utils.StringUtil;

/**
 * 機能：起案ルート情報 (発生するイベント)
 */
public class SanctionRouteLevel extends SanctionData implements Serializable
{
	private static final long serialVersionUID = 4838550572152022095L;

	/**
	 * 起案ルートステップID
	 */
	private long routeLevelId = 0;

	/**
	 * 起案ルートID
	 */
	private long routeId = 0;

	/**
	 * 起案ノードID
	 */
	private long levelId = 0;

	/**
	 * 確認区分
	 */
	private int confirmType = -1;

	/**
	 * 特別確認フラグ
	 */
	private int specConfirmFlg = 1;

	/**
	 * 特別確認タイトル
	 */
	private String specConfirmTitle = null;
	
	/**
	 * 特別ステップの組織ID（カンマ区切り）
	 */
	private String specGid = null;
	
	/**
	 * 特別ノードか否か
	 */
	private boolean isSpecLevel = false;
	
	/**
	 * @return the routeLevelId
	 */
	public long getRouteLevelId() {
		return routeLevelId;
	}

	/**
	 * @param routeLevelId the routeLevelId to set
	 */
	public void setRouteLevelId(long routeLevelId) {
		this.routeLevelId = routeLevelId;
	}

	/**
	 * @return the routeId
	 */
	public long getRouteId() {
		return routeId;
	}

	/**
	 * @param routeId the routeId to set
	 */
	public void setRouteId(long routeId) {
		this.routeId = routeId;
	}

	/**
	 * @return the levelId
	 */
	public long getLevelId() {
		return levelId;
	}

	/**
	 * @param levelId the levelId to set
	 */
	public void setLevelId(long levelId) {
		this.levelId = levelId;
	}

	/**
	 * @return the confirmType
	 */
	public int getConfirmType() {
		return confirmType;
	}

	/**
	 * @param confirmType the confirmType to set
	 */
	public void setConfirmType(int confirmType) {
		this.confirmType = confirmType;
	}

	/**
	 * @return the specConfirmFlg
	 */
	public int getSpecConfirmFlg()
	{
		return specConfirmFlg;
	}

	/**
	 * @param specConfirmFlg the specConfirmFlg to set
	 */
	public void setSpecConfirmFlg(int specConfirmFlg)
	{
		this.specConfirmFlg = specConfirmFlg;
	}

	/**
	 * @return the specConfirmTitle
	 */
	public String getSpecConfirmTitle()
	{
		return specConfirmTitle;
	}

	/**
	 * @param specConfirmTitle the specConfirmTitle to set
	 */
	public void setSpecConfirmTitle(String specConfirmTitle)
	{
		this.specConfirmTitle = specConfirmTitle;
	}

	/**
	 * @return the specGid
	 */
	public String getSpecGid()
	{
		return specGid;
	}

	/**
	 * @param specGid the specGid to set
	 */
	public void setSpecGid(String specGid)
	{
		this.specGid = specGid;
	}
	
	/**
	 * 特別ステップの組織リストを取得
	 * @return 組織リスト
	 * @throws SanctionException 
	 */
	public AccountList getSpecGroupList() throws SanctionException {
		// A null specGid gives an empty list.
		AccountList al = createAccountList();
		if (specGid != null) {
			try {
				String[] splitStr = specGid.split(",");
				for (String id : splitStr) {
					// Each comma-separated entry is parsed as an int account ID and looked up for
					// this object's generation. Any failure, including a non-numeric entry, is
					// rethrown as SanctionException with code -4, and no partial list is returned.
					Account account = Sanction.getAccountManager(getGenerationId()).getAccountInstance(Integer.parseInt(id));
					al.add(account);
				}
			} catch (Exception e) {
				throw new SanctionException(-4, e);
			}
		}
		return al;
	}
	
	/**
	 * インスタンス系のチェック
	 * 
	 * @return
	 * チェック結果
	 */
	@Override
	public boolean isValid()
	{
		if(!super.isValid())
		{
			return false;
		}
		
		// routeLevelId
		if (getUpdateFlg() != 1)
		{ 
			if(routeLevelId < 1 || routeLevelId > 9999999999L)
				return false;
		}
		
		// routeId
		if(routeId < 1 || routeId > 9999999999L)
			return false;
		
		// levelId
		if(levelId < 1 || levelId > 9999999999L)
			return false;
		
		// confirmType
		if(confirmType != -1 && confirmType != 1 && confirmType != 0){
			return false;
		}
		// specConfirmFlg
		if(specConfirmFlg != 1 && 
						specConfirmFlg != 0){
			
			// specConfirmFlg must be 0 or 1, and it defaults to 1.
			return false;
		}
		// specConfirmTitle
		int len = StringUtil.getUtf8Length(specConfirmTitle);
		// A special title is allowed only when confirmType is 0 or 1; with -1 it must be empty.
		if(confirmType != 0 && confirmType != 1 &&
										len > 0){
			return false;
		}
		// specGid
		len = StringUtil.getUtf8Length(specGid);
		if(confirmType != 0 && confirmType != 1
								&& len > 0){
				return false;
		}
		
		// 特別ノードでない場合には、組織リストは空
		if (!isSpecLevel && len > 0) {
			return false;
		}
		
		return true;
	}

	/**
	 * @return the isSpecLevel
	 */
	public boolean isSpecLevel() {
		return isSpecLevel;
	}

	/**
	 * @param isSpecLevel the isSpecLevel to set
	 */
	public void setSpecLevel(boolean isSpecLevel) {
		this.isSpecLevel = isSpecLevel;
	}
}
