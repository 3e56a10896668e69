/*
 * Struts form carrying the simulation's route id, group id and comma-joined last-update string;
 * the generation id the action reads comes from SanctionForm.
 */
package jp.co.fenritia.hibiki.smartdb.sanction;

import jp.co.fenritia.hibiki.smartdb.sanction.common.SanctionForm;

/**
 * 経路シミュレーションForm
 */
public class SanctionRouteSimulationForm extends SanctionForm {

	private static final long serialVersionUID = -1313809350978967534L;

	private long routeId;
	/**
	 * 0 means unset, and view then fills in the account's primary assigned account.
	 */
	private long groupId=0;
	private String lastUpdDate;

	public void setRouteId(long routeId) {
		this.routeId = routeId;
	}

	public long getRouteId() {
		return routeId;
	}

	public void setGroupId(long groupId) {
		this.groupId = groupId;
	}

	public long getGroupId() {
		return groupId;
	}

	public void setLastUpdDate(String lastUpdDate) {
		this.lastUpdDate = lastUpdDate;
	}

	public String getLastUpdDate() {
		return lastUpdDate;
	}
}
