package jp.co.fenritia.hibiki.smartdb.sanction.data;

import java.io.Serializable;

import jp.co.fenritia.insuite.system.utils.StringUtil;

/**
 * This class does not extend SanctionData, so its isValid has no inherited checks to run first.
 */
public class SanctionRouteIPRC implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * IPRCID
	 */
	private long iprcId = 0;
	
	/**
	 * ルートの開始グループID
	 */
	private int startGid = 0;
	
	/**
	 * パラメータ１
	 */
	private String param1 = null;
	
	/**
	 * パラメータ２
	 */
	private String param2 = null;

	/**
	 * @return the iprcId
	 */
	public long getIprcId() {
		return iprcId;
	}

	/**
	 * @param iprcId the iprcId to set
	 */
	public void setIprcId(long iprcId) {
		this.iprcId = iprcId;
	}

	/**
	 * @return the startGid
	 */
	public int getStartGid() {
		return startGid;
	}

	/**
	 * @param startGid the startGid to set
	 */
	public void setStartGid(int startGid) {
		this.startGid = startGid;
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
	 * インスタンス系のチェック
	 * 
	 * @return
	 * チェック結果
	 */
	public boolean isValid()
	{
		// Only the two IDs are checked, and each must be at least 1. The lengths of param1 and
		// param2 are not limited here.
		if (iprcId < 1)
			return false;
		if (startGid < 1)
			return false;
		return true;
	}
}
