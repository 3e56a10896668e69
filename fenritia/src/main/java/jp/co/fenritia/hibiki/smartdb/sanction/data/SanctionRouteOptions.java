/*
 * Options for one route: a key ID, a route ID and a comma-separated string of IDs. The string is
 * stored exactly as set and is only split into a list when getApprovalSpecLevelIdList is called.
 */
package jp.co.fenritia.hibiki.smartdb.sanction.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.fenritia.hibiki.smartdb.sanction.common.SanctionData;

/**
 * 機能：起案ルートのオプションデータ
 */
public class SanctionRouteOptions extends SanctionData implements Serializable
{

	private static final long serialVersionUID = 1L;

	/**
	 * キーID
	 */
	private long keyId = 0;

	/**
	 * ルートID
	 */
	private long routeId = 0;

	/**
	 * 承認パスID群
	 */
	private String approvalSpecLevelIds = null;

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
	 * @return the approvaSpecLevelIdList
	 */
	public List<String> getApprovalSpecLevelIdList() {
		// If no ID string is set, the caller gets a new empty, modifiable ArrayList.
		List<String> approvaSpecLevelIdList = new ArrayList<String>();
		if(approvalSpecLevelIds != null){
			// The string is split on commas without trimming, so "12,34" gives ["12", "34"] but
			// "12, 34" gives ["12", " 34"].
			String[] array = approvalSpecLevelIds.split(",");
			// Arrays.asList returns a fixed-size list backed by the split array, so add or remove
			// on it throws UnsupportedOperationException, unlike the empty-list case.
			approvaSpecLevelIdList = Arrays.asList(array);
		}
		return approvaSpecLevelIdList;
	}

	public String getApprovalSpecLevelIds() {
		return approvalSpecLevelIds;
	}

	public void setApprovalSpecLevelIds(String approvalSpecLevelIds) {
		this.approvalSpecLevelIds = approvalSpecLevelIds;
	}
}
