package jp.co.fenritia.hibiki.smartdb.sanction.data;

import java.io.Serializable;

import jp.co.fenritia.hibiki.smartdb.sanction.common.SanctionData;
import jp.co.fenritia.insuite.system.utils.StringUtil;

/**
 * 機能：起案ルートのノードの詳細情報を保持する
 */
public class SanctionRouteBranchDetail extends SanctionData implements Serializable
{
	private static final long serialVersionUID = 7387911765078697553L;

	/**
	 * キーID
	 */
	private long keyId = 0;

	/**
	 * ルートID
	 */
	private long routeId = 0;

	/**
	 * パラメータ１
	 */
	private String param1 = null;

	/**
	 * パラメータ２
	 */
	private String param2 = null;

	/**
	 * ソート順
	 */
	private int sort = 0;

	/**
	 * @return the keyId
	 */
	public long getKeyId() {
		return keyId;
	}

	/**
	 * @param keyId the keyId to set
	 */
	public void setKeyId(long keyId) {
		this.keyId = keyId;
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
	 * @return the param1
	 */
	public String getParam1() {
		return param1;
	}

	/**
	 * @param param1 the param1 to set
	 */
	public void setParam1(String param1) {
		this.param1 = StringUtil.wtrim(param1);
	}

	/**
	 * @return the param2
	 */
	public String getParam2() {
		return param2;
	}

	/**
	 * @param param2 the param2 to set
	 */
	public void setParam2(String param2) {
		this.param2 = StringUtil.wtrim(param2);
	}
	
	/**
	 * @return the sort
	 */
	public int getSort() {
		return sort;
	}

	/**
	 * @param sort the sort to set
	 */
	public void setSort(int sort) {
		this.sort = sort;
	}

	/**
	 * インスタンス系のチェック
	 * 
	 * @return チェック結果
	 */
	@Override
	public boolean isValid()
	{
		if(!super.isValid())
		{
			return false;
		}
		
		//ルートID
		if(routeId < 1 || routeId > 9999999999L){
			return false;
		}
		
		//パラメータ１
		int len = StringUtil.getUtf8Length(param1);
		// Length is counted in UTF-8 bytes, not characters, so 300 allows for example 100
		// three-byte Japanese characters but 300 ASCII ones.
		if(len > 300){
			return false;
		}
		
		//パラメータ２
		len = StringUtil.getUtf8Length(param2);
		if(len > 300){
			return false;
		}
		
		//パラメータ１・２が両方ない
		if(StringUtil.getUtf8Length(param1) == 0 && StringUtil.getUtf8Length(param2) == 0){
			return false;
		}
		
		//ソート順
		if(sort < 0){
			return false;
		}

		return true;
	}

}
